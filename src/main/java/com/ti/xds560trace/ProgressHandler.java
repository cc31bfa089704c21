/*
 * Shows channel-server progress in a modal Eclipse progress dialog. The server calls the three On*
 * callbacks, which create, feed and stop a single TraceProgress runnable held in traceProgress;
 * the dialog runs that runnable on a forked thread. The runnable polls once a second under the
 * handler's lock, passing the percent gained since the last poll and the latest message to the
 * monitor, until it is stopped or 30 s pass. Each wait releases the lock, so the synchronized
 * callbacks can update the runnable between polls. preStartProgress opens the dialog before any
 * server callback arrives.
 */
package com.ti.xds560trace;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public class ProgressHandler implements JChannelServerProgress {

    TraceProgress traceProgress;
    /**
     * Created with no parent shell and shared by every runnable this handler starts.
     */
    final ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);

    /**
     * Milliseconds counted from the start of run; the poll loop ends after about 30 s even if no
     * stop arrives.
     */
    private final int TIME_OUT = 30000; // determines how long a task can be
                                        // active

    private static final boolean ENABLE_DEBUGGING = true;

    /**
     * Callers report absolute percentages but the monitor takes increments, so this keeps the last
     * percentage and the increment not yet reported.
     */
    private class TraceProgress implements IRunnableWithProgress {

        private String operationMessage = "";
        private int percentage = 0;
        private int percentageIncrement = 0;
        /**
         * Volatile because callback threads set it while run reads it on the dialog's forked
         * thread.
         */
        private volatile boolean stop = false;

        public boolean setPercentage(int percentage, String operationMessage) {
            this.operationMessage = operationMessage;
            // Adds the change since the last call to any unreported increment. Example: at 30 with
            // 10 unreported, a call with 50 gives 10+20=30; a call with 5 gives 10-25=-15, which
            // is reset to 0 and reported as false.
            percentageIncrement = percentageIncrement + (percentage - this.percentage);
            this.percentage = percentage;
            if (percentageIncrement < 0) {
                percentageIncrement = 0;
                logDebugInfo("Percentage Increment negative: not updating");
                return false;
            }
            else {
                return true;
            }
        }

        public void stop() {
            stop = true;
        }

        public void run(IProgressMonitor monitor) {
            try {
                // The handler's monitor must be held to call wait on it; each one-second wait
                // releases it so the callbacks can change the percentage and message.
                synchronized (ProgressHandler.this) {
                    long previousTime = System.currentTimeMillis();
                    monitor.beginTask(operationMessage, 100);
                    while (true) {
                        if (System.currentTimeMillis() - previousTime > TIME_OUT) {
                            logDebugInfo("Progress timed out");
                            break;
                        }
                        if (stop) {
                            logDebugInfo("Progress stop requested");
                            break;
                        }
                        monitor.setTaskName(operationMessage);
                        monitor.worked(percentageIncrement);
                        // Clearing after each report keeps worked from counting the same gain
                        // twice.
                        percentageIncrement = 0;
                        ProgressHandler.this.wait(1000); // wait 1 sec
                    }
                    monitor.done();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private TraceProgress newTraceProgress(String operationMsg) {

        // Replaces the field; a runnable stored there before is not stopped here.
        traceProgress = new TraceProgress();
        // With percentage 0 this only sets the message and leaves the increment at 0.
        traceProgress.setPercentage(0, operationMsg);
        final TraceProgress progress = traceProgress;

        // The dialog must be driven from the UI thread; asyncExec returns at once, so the runnable
        // may start after this method has returned it.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                try {
                    // Forked and not cancelable, so the progress ends only through stop or the
                    // timeout.
                    dialog.run(true, false, progress);
                } catch (InterruptedException e) {
                    logDebugInfo("OnProgressStart: InterruptedException");
                } catch (InvocationTargetException e) {
                    logDebugInfo("OnProgressStart: InvocationTargetException");
                }
            }

        });
        return traceProgress;
    }

    public synchronized void preStartProgress() {
        // syncExec blocks until the dialog is open, so it exists before the runnable is queued.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                logDebugInfo("Opening progress dialog");
                dialog.open();
            }
        });
        newTraceProgress("Waiting");
    }

    public synchronized void stopProgress() {
        // Stopping leaves the field set, so a later OnProgressStart does not create a new
        // runnable.
        if (traceProgress != null)
            traceProgress.stop();
    }

    @Override
    public synchronized void OnProgressStart(int operationId, String operationMsg) {
        logDebugInfo("OnProgressStart called with operationId " + operationId + " and message " + operationMsg);

        // Only the first start creates a runnable; the operationId is only logged.
        if (traceProgress == null) {
            newTraceProgress(operationMsg);
        }

    }

    @Override
    public synchronized void OnProgressContinue(int operationId, String operationMsg, int percentage) {
        logDebugInfo("OnProgressContinue: operation Id " + operationId + " operationMsg " + operationMsg + " percentage " + percentage);
        if (traceProgress == null) {
            traceProgress = newTraceProgress(operationMsg);
        }
        // if setPercentage returns false stop current job and start new one
        boolean setPercentSuccess = traceProgress.setPercentage(percentage, operationMsg);
        // A drop below the last percentage cannot be shown as a negative step, so the old runnable
        // is stopped and a fresh one starts.
        if (!setPercentSuccess) {
            traceProgress.stop();
            traceProgress = newTraceProgress(operationMsg);
            // The fresh runnable starts from 0, so the whole new percentage becomes its first
            // increment; for example, 20 reports 20.
            traceProgress.setPercentage(percentage, operationMsg);
        }
    }

    @Override
    public synchronized void OnProgressEnd(int operationId, String operationMsg) {
        logDebugInfo("OnProgressEnd: operation Id " + operationId + " operationMsg " + operationMsg);
        // stop progress updates
        if (traceProgress != null) {
            traceProgress.stop();
        }
    }

    private void logDebugInfo(String str) {
        // ENABLE_DEBUGGING is a compile-time true, so every message goes to standard output.
        if (ENABLE_DEBUGGING) {
            System.out.println(str);
        }
    }

}
