/*
 * Enables the activity against target settings written to a temporary file, then checks the device
 * match answers of TraceViewerActivity's static methods. Each test rewrites the file with
 * target(), and the base class clears trace.target afterwards.
 */
package com.ti.dvt.analysis.traceviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.ideadapter.IDEAdapterManager;

import org.junit.Test;

/** The Channel Server connection that enabling the activity makes, and device match. */
public class DeviceMatchTest extends HeadlessHost {

	/**
	 * Writes cpus, one source C66xx_0 and the device id, and makes trace.target name that file, so
	 * the next enable or event reads them.
	 */
	private void target(String cpus, String deviceId) throws Exception {
		System.setProperty("trace.target", file("target.properties", "cpus = " + cpus + "\nsources = C66xx_0\ndeviceId = " + deviceId + "\n").getPath());
	}

	@Test
	public void enablingConnectsSoThatTheDeviceIsMatched() throws Exception {
		target("C66xx_0", "0x0009D02F");
		enableActivity();

		assertTrue(TraceViewerActivity.deviceMatchAvailable());
		assertTrue(TraceViewerActivity.isDeviceMatch(0x0009D02F, 0xFFFFFFFF));
		assertFalse(TraceViewerActivity.isDeviceMatch(0x0B96202F, 0xFFFFFFFF));
		// The second argument masks the id before comparing: 0x1009D02F & 0x0FFFFFFF is
		// 0x0009D02F, the target's id.
		assertTrue(TraceViewerActivity.isDeviceMatch(0x0009D02F | 0x10000000, 0x0FFFFFFF));
	}

	@Test
	public void deviceMatch2IsCachedUntilTheDebuggerFlushesIt() throws Exception {
		target("C66xx_0", "0x0009D02F");
		enableActivity();
		IDEAdapterManager.getCurrentIDE().fireEvent(1, "");
		assertTrue(TraceViewerActivity.isDeviceMatch2(0x0009D02F, 0xFFFFFFFF));

		// Rewriting the device id alone leaves the cached answer unchanged; only the event fired
		// below refreshes it.
		target("C66xx_0", "0x0B96202F");
		assertTrue(TraceViewerActivity.isDeviceMatch2(0x0009D02F, 0xFFFFFFFF));

		IDEAdapterManager.getCurrentIDE().fireEvent(1, "");
		assertFalse(TraceViewerActivity.isDeviceMatch2(0x0009D02F, 0xFFFFFFFF));
	}

	@Test
	public void theConnectionDropsWithTheLastCpuAndAFailedConnectIsReported() throws Exception {
		target("C66xx_0", "0x0009D02F");
		enableActivity();
		assertTrue(TraceViewerActivity.deviceMatchAvailable());

		target("", "0x0009D02F");
		// With cpus now empty, this event is expected to drop the connection, so device match
		// becomes unavailable.
		IDEAdapterManager.getCurrentIDE().fireEvent(7, "");
		assertFalse(TraceViewerActivity.deviceMatchAvailable());

		// Without trace.target the enable still succeeds but cannot connect, and the error text is
		// kept for getChannelServerError.
		System.clearProperty("trace.target");
		enableActivity();
		assertFalse(TraceViewerActivity.deviceMatchAvailable());
		assertTrue(TraceViewerActivity.getChannelServerError(), TraceViewerActivity.getChannelServerError().startsWith("An error occurred connecting to Channel Server"));
	}
}
