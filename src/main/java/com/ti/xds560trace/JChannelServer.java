/*
 * Loads a native library from a path and exposes static native calls to connect, disconnect,
 * register a progress handler and check a device ID with a mask. Initialize must succeed before
 * any native method runs, and the class-level lock serializes every native call.
 */
package com.ti.xds560trace;

public class JChannelServer {

    static boolean Initialize(String libname) throws UnsatisfiedLinkError {
        try {
            System.load(libname);
        } catch (UnsatisfiedLinkError err) {
            String s = err.getMessage();
            // A library already bound in another class loader is accepted, so Initialize still
            // returns true; any other link error is rethrown.
            if (!s.contains("already loaded in another classloader")) {
                throw err;
            }
        }

        return true;
    }

    // throw JTraceException for reason of failure;
    public synchronized static native void Connect(boolean waitForConnection) throws JTraceException;

    public synchronized static native void Disconnect() throws JTraceException;

    public synchronized static native void SetProgresshandler(JChannelServerProgress progresshandler) throws JTraceException;

    public synchronized static native boolean DeviceMatchAvailable() throws JTraceException;
    public synchronized static native boolean DeviceMatch(int DeviceID, int DeviceMask) throws JTraceException;

}
