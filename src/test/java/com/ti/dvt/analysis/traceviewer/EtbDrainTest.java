/*
 * Feeds ETB drain packets to the first UIA stub's data stream and checks what the Trace Viewer
 * makes of them. A static block registers one STM ETB endpoint in the shared target metadata
 * store. Before each test, an auto-save folder and a device id are set through trace.target.
 * snapshot() builds one snapshot's words and sends them split over two packets. Drained snapshots
 * land as numbered TDFs under etb_drain with a .tdfs series file beside them. Tests open that
 * series directly or through a second activity's auto_open property, or send packets that must be
 * refused.
 */
package com.ti.dvt.analysis.traceviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.datamodel.metadata.target.EndpointInfo;
import com.ti.dvt.datamodel.metadata.target.StmInfo;
import com.ti.dvt.datamodel.metadata.target.TargetMetadataStore;
import com.ti.dvt.datamodel.streamingchannel.EtbDrainDataPacket;
import com.ti.dvt.datamodel.streamingchannel.IDataPacket;
import com.ti.dvt.datamodel.streamingchannel.StmChannelDataPacket;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** ETB drain snapshots from the UIA stream, their series, and auto-open. */
public class EtbDrainTest extends HeadlessHost {

	/** The UIA metadata of an ETB that drains the STM trace; packets name it by its id + 1. */
	private static final EndpointInfo ETB = new StmInfo(41);

	static {
		// Naming the endpoint STM_ENDPOINT, marking it an ETB drain and adding it to the store
		// lets packets that name its id + 1 be resolved; it runs once per class load, so all tests
		// share it.
		ETB.setName(TraceViewerActivity.STM_ENDPOINT);
		ETB.setEtbDrain(true);
		TargetMetadataStore.getInstance().getEndpointInfoStore().add(ETB);
	}

	private File session;

	@Before
	public void autoSaveFolder() throws Exception {
		session = folder.newFolder("session");
		TraceViewerManager.getDefault().setAutoSaveFolder(session.getPath());
		// This device id is the DeviceKey the snapshot headers are checked for.
		System.setProperty("trace.target", file("target.properties", "deviceId = 0x0009E02F\n").getPath());
	}

	private static void send(IDataPacket packet) {
		UiaStub.getInstance(0).getDataStreamOutput(null).send(packet);
	}

	/** Sends an STM snapshot in two packets; each word names the snapshot (channel) and its index (data), the last is the DCM word. */
	private static void snapshot(int number, int words, int dcm) {
		// One extra word holds the DCM value: 3 words take 16 bytes.
		ByteBuffer data = ByteBuffer.allocate(4 * words + 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < words; i++)
			data.putInt(number << 24 | i);
		// flip sets the limit to the bytes written and the position to 0, ready for the two views
		// below.
		data.putInt(dcm).flip();
		// duplicate and slice do not keep the byte order, so it is set again on each; the first
		// packet carries the first 8 bytes, two words.
		ByteBuffer first = data.duplicate().order(ByteOrder.LITTLE_ENDIAN).limit(8);
		// position(8) moves data itself, after the duplicate was taken, so the second packet gets
		// the remaining words and the DCM word.
		ByteBuffer rest = data.position(8).slice().order(ByteOrder.LITTLE_ENDIAN);
		send(new EtbDrainDataPacket(new int[] { ETB.getId() + 1 }, number, true, false, EtbDrainDataPacket.DataType.STM_TRACE, first));
		send(new EtbDrainDataPacket(new int[] { ETB.getId() + 1 }, number, false, true, EtbDrainDataPacket.DataType.STM_TRACE, rest));
	}

	private File tdfs() {
		return new File(session, "etb_drain/session - ETB_CSSTM.tdfs");
	}

	@Test
	public void snapshotsBecomeTdfsOfASeriesThatOpensInSnapshotOrder() throws Exception {
		enableActivity();
		TraceViewer viewer = lastViewer();

		// Snapshot 10 is sent before 9, so the file names and the opened records must follow
		// snapshot numbers, not arrival order.
		snapshot(10, 3, 0);
		snapshot(9, 7, 0x1005B);
		snapshot(11, 3, 0);

		File drained = new File(session, "etb_drain/CSSTM");
		assertEquals("[session - ETB_CSSTM_S0000000009.tdf, session - ETB_CSSTM_S0000000010.tdf, session - ETB_CSSTM_S0000000011.tdf]",
				Arrays.toString(Arrays.stream(drained.list()).sorted().toArray()));
		assertTrue(tdfs().isFile());
		// Only snapshot 9 had a nonzero DCM word, so its header is the one checked for the DCM
		// fields.
		String header = new String(Files.readAllBytes(new File(drained, "session - ETB_CSSTM_S0000000009.tdf").toPath()));
		for (String value : new String[] { "DCM.STM_Buffer_Wrapped=1", "DCM.HEAD_Present_0=1", "DCM.HEAD_Pointer_0=3",
				"DCM.HEAD_Present_1=0", "DCM.HEAD_Pointer_1=5", "DeviceKey=0x0009E02F", "Receiver=ETB", "CPUType=STM" })
			assertTrue(value, header.contains(value));

		viewer.getOpenFile().openEtbSnapshotSeries(tdfs().getPath(), false);

		// 7 + 3 + 3 words give 13 records; index 6 is word 6 of snapshot 9 and index 7 the first
		// word of snapshot 10, which shows snapshot order.
		List<String> records = records(viewer, TraceViewer.VIRTUAL_BUFFER_NAME, 13);
		assertEquals(13, records.size());
		assertEquals("Time=6, Channel=9, Data=0x6", records.get(6));
		assertEquals("Time=0, Channel=10, Data=0x0", records.get(7));
		assertEquals("Time=2, Channel=11, Data=0x2", records.get(12));

		// Clearing the capture removes the whole etb_drain folder.
		TraceViewerManager.getDefault().clearEtbDrainCapture();
		assertFalse(new File(session, "etb_drain").exists());
	}

	/**
	 * The timeout fails the test instead of hanging if the failed series blocks the next open.
	 */
	@Test(timeout = 30000)
	public void aSeriesWhoseFirstSnapshotFailsToOpenLetsTheNextSeriesOpen() throws Exception {
		enableActivity();
		TraceViewer viewer = lastViewer();
		// The BAD series holds one file that is not a TDF, so its open fails.
		File broken = new File(session, "etb_drain/BAD");
		assertTrue(broken.mkdirs());
		Files.write(new File(broken, "session - ETB_BAD_S0000000001.tdf").toPath(), "no trace data\n".getBytes());
		viewer.getOpenFile().openEtbSnapshotSeries(new File(session, "etb_drain/session - ETB_BAD.tdfs").getPath(), false);

		snapshot(1, 3, 0);
		// The CSSTM series must still open after the failed one, with all 3 records.
		viewer.getOpenFile().openEtbSnapshotSeries(tdfs().getPath(), false);

		assertEquals(3, records(viewer, TraceViewer.VIRTUAL_BUFFER_NAME, 3).size());
	}

	@Test
	public void theLiveMonitorOpensNewSnapshotsOfTheEtbViewer() throws Exception {
		enableActivity();
		// The base class disables only activities from enableActivity, so this live one is
		// disabled in the finally.
		TraceViewerActivity live = (TraceViewerActivity) new com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivityProvider().getActivities().get(0);
		live.setProperty("auto_open", "LIVE");
		assertTrue(live.enable());
		try {
			TraceViewer viewer = lastViewer();
			assertEquals(TraceViewerActivity.STM_ENDPOINT, viewer.getConnectedCpuName());

			snapshot(1, 3, 0);
			assertEquals(3, records(viewer, TraceViewer.VIRTUAL_BUFFER_NAME, 3).size());
			snapshot(2, 4, 0);
			// Each new snapshot adds to the open viewer: 3 words, then 4 more, make 7; index 6 is
			// word 3 of snapshot 2.
			List<String> records = records(viewer, TraceViewer.VIRTUAL_BUFFER_NAME, 7);
			assertEquals(7, records.size());
			assertEquals("Time=3, Channel=2, Data=0x3", records.get(6));
		} finally {
			live.disable();
		}
	}

	@Test
	public void autoOpenReopensTheAutoSavedSeriesOrFile() throws Exception {
		enableActivity();
		// The snapshot is auto-saved as a one-file series before a new activity is enabled to
		// reopen it.
		snapshot(1, 5, 0);
		TraceViewerActivity reopened = (TraceViewerActivity) new com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivityProvider().getActivities().get(0);
		reopened.setProperty("auto_open", "AUTO_SAVED_FILE");
		assertTrue(reopened.enable());
		assertEquals(5, records(lastViewer(), TraceViewer.VIRTUAL_BUFFER_NAME, 5).size());
		reopened.disable();

		// A plain TDF in the session folder, named after the CSSTM endpoint, is reopened and read
		// through the proxy buffer instead of the virtual one.
		tdf("session/session - CSSTM.tdf", "CPUType=STM\n", "Time,Channel,Data\n1,2,3\n2,2,4\n");
		reopened = (TraceViewerActivity) new com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivityProvider().getActivities().get(0);
		reopened.setProperty("auto_open", "AUTO_SAVED_FILE");
		assertTrue(reopened.enable());
		assertEquals("Time=2, Channel=2, Data=0x4", records(lastViewer(), TraceViewer.PROXY_BUFFER_NAME, 2).get(1));
		reopened.disable();
	}

	@Test
	public void packetsOfAnotherTypeOrOfAnUnknownEndpointAreRefused() throws Exception {
		enableActivity();

		// A packet of the wrong class, then an ETB drain packet naming 1000, which no registered
		// endpoint matches; each must log its error and write nothing.
		send(new StmChannelDataPacket("C64XP_0", 0, 5, new byte[4]));
		send(new EtbDrainDataPacket(new int[] { 1000 }, 1, true, true, EtbDrainDataPacket.DataType.STM_TRACE, ByteBuffer.allocate(8)));

		assertTrue(errors.toString(), errors.contains("Expected EtbDrainDataPacket but received StmChannelDataPacket"));
		assertTrue(errors.contains("ETB/endpoint name must not be null or empty!"));
		assertFalse(new File(session, "etb_drain").exists());
	}
}
