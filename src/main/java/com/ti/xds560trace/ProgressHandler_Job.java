/*
 * Reports channel-server progress as Eclipse background Jobs, one per operationId, tracked in
 * allJobs. Each callback looks up the job for its id and creates and schedules one if none is
 * found. Jobs register themselves in the map when constructed and remove themselves when their
 * loop ends. A job's run polls once a second under the handler's lock, reporting the percent
 * gained since the last poll, until it is stopped or 30 s pass. The map is read and written only
 * while the handler's monitor is held, either in synchronized methods or inside run's synchronized
 * block.
 */
package com.ti.xds560trace;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ProgressHandler_Job implements JChannelServerProgress {

    /**
     * Maps an operationId to its latest job; a new job for the same id overwrites the entry.
     */
    private Map<Integer,TraceProgressJob> allJobs = new HashMap<Integer,ProgressHandler_Job.TraceProgressJob>();
    
    private final int TIME_OUT = 30000; // determines how long a task can be
                                        // active

    private static final boolean ENABLE_DEBUGGING = true;

    /**
     * Keeps the same increment bookkeeping as the dialog version: absolute percentages come in and
     * increments go out to the monitor.
     */
    private class TraceProgressJob extends Job {

        private String operationMessage = "";
        private int operationId;
        private int percentage = 0;
        private int percentageIncrement = 0;
        private volatile boolean stop = false;        

        public TraceProgressJob(String name, int operationId) {
            super(name);
            this.operationId = operationId;
            // Registering in the constructor makes the job findable before it is scheduled.
            allJobs.put(operationId, this);
        }

        public boolean setPercentage(int percentage, String operationMessage) {
            this.operationMessage = operationMessage;
            // Example: at 40 with nothing unreported, 60 gives an increment of 20; 30 gives -10,
            // which is reset to 0 and reported as false.
            percentageIncrement = percentageIncrement + (percentage - this.percentage);
            this.percentage = percentage;
            if (percentageIncrement < 0) {
                percentageIncrement = 0;
                logDebugInfo("Percentage Increment negative: not updating");
                return false;
            } else {
                return true;
            }
        }

        public void stop() {
            this.stop = true;
        }
        
        /**
         * Polls the job state every 500 ms, at most 10 times, so it gives up after about 5 s; it
         * returns true once the job is RUNNING or SLEEPING.
         */
        private boolean waitForJobToStart() {
            int i = 0;
            int state = this.getState();
            while ((state != Job.RUNNING && state != Job.SLEEPING) && i < 10) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                state = this.getState();
                i++;
            }
            if (state != Job.RUNNING && state != Job.SLEEPING)
                return false;
            return true;
            
        }

        protected IStatus run(IProgressMonitor monitor) {
            try {
                // wait needs the handler's monitor; each one-second wait releases it so callbacks
                // can update this job and other jobs can run their loops.
                synchronized (ProgressHandler_Job.this) {
                    long previousTime = System.currentTimeMillis();
                    monitor.beginTask(operationMessage, 100);
                    while (true) {
                        if (System.currentTimeMillis() - previousTime > TIME_OUT) {
                            logDebugInfo("Progress Job timed out");
                            break;
                        }
                        if (stop) {
                            logDebugInfo("Progress Job stop requested");
                            break;
                        }
                        monitor.setTaskName(operationMessage);
                        monitor.worked(percentageIncrement);
                        percentageIncrement = 0;
                        ProgressHandler_Job.this.wait(1000); // wait 1 sec
                    }
                    monitor.done();
                    // The two-argument remove drops the entry only if it still maps to this job,
                    // so a replacement job for the same id stays registered.
                    allJobs.remove(operationId, this);
                }
            } catch (InterruptedException e) {
            }
            // Reports OK in every case, including after a timeout or an interrupt.
            return Status.OK_STATUS;
        }

    }

    private synchronized TraceProgressJob newTraceProgressJob(final int operationId, final String operationMsg) {
        final TraceProgressJob traceProgress = new TraceProgressJob("Trace", operationId);
        // SHORT priority and a user job, so the platform treats it as user-initiated and shows its
        // progress.
        traceProgress.setPriority(Job.SHORT);
        traceProgress.setUser(true);
        // Sets only the message; the increment stays 0.
        traceProgress.setPercentage(0, operationMsg);
        traceProgress.schedule();        
        return traceProgress;
    }

    /**
     * Schedules a job, waits up to about 5 s for it to run, then pauses one more second whether or
     * not it started.
     */
    public void preStartProgressJob(int operationId, String operationMsg) {
        final TraceProgressJob traceProgressJob = newTraceProgressJob(operationId, operationMsg);
        traceProgressJob.waitForJobToStart();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public synchronized void OnProgressStart(int operationId, String operationMsg) {
            logDebugInfo("OnProgressStart called with operationId " + operationId + " and message " + operationMsg);
            TraceProgressJob job = allJobs.get(operationId);
             // An existing job for this id is left as it is; otherwise one is created and
             // scheduled.
             if (job == null)
                    newTraceProgressJob(operationId, operationMsg);
            logDebugInfo("OnProgressStart: scheduled job with operation id " + operationId);
    }

    @Override
    public synchronized void OnProgressContinue(int operationId, String operationMsg, int percentage) {
        logDebugInfo("OnProgressContinue: operation Id " + operationId + " operationMsg " + operationMsg + " percentage " + percentage);
        TraceProgressJob job = allJobs.get(operationId);
        if (job == null)
            job = newTraceProgressJob(operationId, operationMsg);
        boolean success = job.setPercentage(percentage, operationMsg);
        // On a drop the old job is stopped and replaced in the map by the new one, whose first
        // increment is the whole new percentage.
        if (!success) {
            job.stop();
            TraceProgressJob newJob = newTraceProgressJob(operationId, operationMsg);
            newJob.setPercentage(percentage, operationMsg);
        }
    }

    @Override
    public synchronized void OnProgressEnd(int operationId, String operationMsg) {
        logDebugInfo("OnProgressEnd: operation Id " + operationId + " operationMsg " + operationMsg);
        TraceProgressJob job = allJobs.get(operationId);
        // Only ends the loop; the job removes its own map entry when run finishes.
        if (job != null) {
            job.stop();
        }
    }


    private void logDebugInfo(String str) {
        if (ENABLE_DEBUGGING) {
            System.out.println(str);
        }
    }

}
