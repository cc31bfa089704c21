/*
 * Static gateway to the native channel server used for trace. register brings it up in three
 * steps: loading the native libraries, connecting, and installing a progress handler. Each step
 * has a flag, so a later call resumes at the first step that has not succeeded. Errors from
 * connecting, disconnecting or installing the handler are stored for getConnectionError instead of
 * being thrown. isDeviceMatch waits up to 40 s for the server to be ready, then refuses further
 * calls until a disconnect clears the timeout.
 */
package com.ti.xds560trace;

import com.ti.dvt.analysis.traceviewer.TraceEventHandler;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.util.File.FileUtil;

public class TraceJNI {
    /**
     * True only when the system property is "true" in any case; an unset property gives false and
     * selects the dialog-based ProgressHandler.
     */
    private static boolean scripting = Boolean.valueOf(System.getProperty("scripting"));
    private static boolean initialized = false;
    private static boolean connected = false;
    private static boolean registered = false;

    /**
     * A ProgressHandler unless scripting, otherwise a ProgressHandlerDummy; the casts in
     * preStartProgress and stopProgress depend on this.
     */
    private static JChannelServerProgress progressHandler;

    private static String connectionError;

    /**
     * Set once a device-match wait runs past 40 s; cleared only by disconnectFromChannelServer.
     */
    private static boolean timedOut = false;

    /**
     * Can be called repeatedly; once all three flags are set it does nothing.
     */
    public static synchronized void register() {
        if (!initialized) {
            init();
            if (initialized) {
                final IDE ide = IDEAdapterManager.getCurrentIDE();
                
                if (ide != null) {
                    // The listener is added only on the call where init succeeds, so it is
                    // installed once.
                    ide.addEventListener(new  IDE.IIDEEventListener()  {
                        
                        public void onIDEEvent(int event, String data) {
                            
                            // disconnect once the CPU list becomes empty
                            if (event == 7 && (ide.getCPUList() == null || ide.getCPUList().length == 0)) {
                                // Clearing the flags here makes the next register call reconnect
                                // and install a new handler.
                                disconnectFromChannelServer();
                            }
                            
                        }                    
                    });
                }
            }
        }

        if (initialized && !connected) {
            connectToChannelServer();
        }

        if (connected && !registered) {
            registerProgressHandler();
        }
    }

    public static synchronized void disconnectFromChannelServer() {
        try {
            JChannelServer.Disconnect();
        } catch (JTraceException e) {
            // The error is recorded, but the flags below are cleared anyway.
            TraceJNI.connectionError = "Error disconnecting channel server: " + e.getMessage(); //$NON-NLS-1$
        }

        connected = false;
        registered = false;
        timedOut = false;
    }

    public static synchronized String getConnectionError() {
        return connectionError;
    }

    private static synchronized void init() {
        // If neither native factory library exists, the method returns with initialized still
        // false, so register tries again on its next call.
        if (!FileUtil.fileExist(JTRACE.getEmuTraceLibPath() + "TraceFactory.dll") && !FileUtil.fileExist(JTRACE.getEmuTraceLibPath() + "libTraceFactory.so")) { //$NON-NLS-1$ //$NON-NLS-2$

            return;
        }

        JTRACE.checkAndInitialize();

        if (!JTRACE.isInitialized()) {
            return;
        }

        // Unlike the checks above, a failed handler registration is thrown rather than left for a
        // retry.
        if (!JTRACE.TraceEventRegisterHandler(TraceEventHandler.class, "traceEventHandler")) { //$NON-NLS-1$
            throw new RuntimeException("Could not register Java Trace Event Handler");
        }

        final String libPath = JTRACE.getEmuTraceLibPath();
        final boolean bWin;
        String osname = System.getProperty("os.name");
        osname = osname.toLowerCase();
        // os.name is lowercased first, so "windows" in any capitalization selects the .dll; every
        // other system loads the .so.
        bWin = osname.contains("windows");
        if (bWin) {
            try {
                JChannelServer.Initialize(libPath + "TraceJNI.dll"); //$NON-NLS-1$
            } catch (UnsatisfiedLinkError e) {
                // Rethrown with the full library path added to the message.
                throw new UnsatisfiedLinkError(libPath + "TraceJNI.dll could not be found.  " + e.getMessage()); //$NON-NLS-1$
            }
        } else {
            try {
                JChannelServer.Initialize(libPath + "libTraceJNI.so"); //$NON-NLS-1$
            } catch (UnsatisfiedLinkError e) {
                throw new UnsatisfiedLinkError(libPath + "libTraceJNI.so could not be found.  " + e.getMessage()); //$NON-NLS-1$
            }
        }

        initialized = true;
    }

    private static synchronized void connectToChannelServer() {
        try {
            JChannelServer.Connect(true);
        } catch (JTraceException e) {
            TraceJNI.connectionError = "An error occurred connecting to Channel Server: " + e.getMessage(); //$NON-NLS-1$
            // connected stays false, so the next register call retries the connection.
            return;
        }

        connected = true;
    }

    private static synchronized void registerProgressHandler() {
        try {
            if (!scripting) {
                progressHandler = new ProgressHandler();
            } else {
                progressHandler = new ProgressHandlerDummy();
            }

            // If this throws, registered stays false and the next register call builds a new
            // handler.
            JChannelServer.SetProgresshandler(progressHandler);
        } catch (JTraceException e) {
            TraceJNI.connectionError = "An error occurred setting progress handler: " + e.getMessage(); //$NON-NLS-1$
            return;
        }

        registered = true;
    }

    /**
     * Precondition: register must already have installed the handler, otherwise the field is null.
     */
    public static void preStartProgress() {
        if (!scripting) {
            ((ProgressHandler) progressHandler).preStartProgress();
        }
    }

    public static void stopProgress() {
        if (!scripting) {
            ((ProgressHandler) progressHandler).stopProgress();
        }
    }

    public static boolean isDeviceMatch(int DeviceID, int DeviceMask) throws JTraceException {
        boolean result = false;
        long startTime;

        if (timedOut) {
            throw new JTraceException();
        }

        startTime = System.currentTimeMillis();
        boolean available = false;
        // Thrown if the loop ends without the server becoming available; each exception from the
        // availability check replaces it with the most recent one.
        JTraceException exc = new JTraceException(); // default exception in case
                                                          // negative conditions found in
                                                          // the while loop
        while (!available && !timedOut) {

            // This avoids a single call to isDeviceMatch hanging
            // indefinitely. It is up to each caller to decide whether or not
            // to call this method again in the case of an exception.
            // timedOut is reset when the TraceJNI is disconnected.

            try {
                available = JChannelServer.DeviceMatchAvailable();
            }
            catch (JTraceException e) {
                available = false;
                exc = e;
            }

            // Polls without pausing. Example: if the server is still unavailable 40,001 ms after
            // the start, timedOut becomes true, the loop exits and the last exception is thrown;
            // every later call then throws at once.
            timedOut = !available && (System.currentTimeMillis() - startTime) > 40000L;
        }

        if (available) {
            result = JChannelServer.DeviceMatch(DeviceID, DeviceMask);
        } else {
            throw exc;
        }

        return result;
    }
    
    /**
     * One availability check with no waiting; an exception counts as not available.
     */
    public static boolean deviceMatchAvailable() {
            boolean available;
            try {
                available = JChannelServer.DeviceMatchAvailable();
            }
            catch (JTraceException e) {
                available = false;
             }                
            return available;
        }

    /**
     * Calls DeviceMatch directly, with no availability wait, timeout or timedOut check.
     */
    public static boolean isDeviceMatch2(int DeviceID, int DeviceMask) throws JTraceException {
        return JChannelServer.DeviceMatch(DeviceID, DeviceMask);
    }
}
