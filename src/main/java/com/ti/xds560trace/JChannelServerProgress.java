package com.ti.xds560trace;

/**
 * Receives the progress of the Channel Server's operations, as set with
 * JChannelServer.SetProgresshandler.
 */
public interface JChannelServerProgress {

    /**
     * operationId ties together the start, continue and end calls of one operation.
     */
    void OnProgressStart(int operationId, String operationMsg);

    void OnProgressContinue(int operationId, String operationMsg, int percentage);

    void OnProgressEnd(int operationId, String operationMsg);

}
