/*
 * Progress listener whose start, continue and end callbacks all do nothing. It can be passed to
 * JChannelServer.SetProgresshandler when no progress reporting is wanted.
 */
package com.ti.xds560trace;

public class ProgressHandlerDummy implements JChannelServerProgress {

    @Override
    public void OnProgressStart(int operationId, String operationMsg) {
    }

    @Override
    public void OnProgressContinue(int operationId, String operationMsg, int percentage) {
    }

    @Override
    public void OnProgressEnd(int operationId, String operationMsg) {
    }

}
