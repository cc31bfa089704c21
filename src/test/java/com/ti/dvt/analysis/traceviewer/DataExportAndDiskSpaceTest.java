/*
 * Two tests on a headless viewer. The first opens an STM TDF while System.out is redirected into a
 * byte stream, then reads that stream for the channels handed to the UIA input. The second writes
 * a 25000-record ARM TDF and holds the run's end with a latch. It forces a low disk space check on
 * another thread, then checks that the proxy buffer stopped short with indexing incomplete.
 */
package com.ti.dvt.analysis.traceviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.analysis.framework.AnalysisFeatureEventListener;
import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.util.diskspacemonitor.DiskSpaceMonitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** STM data export to UIA, and the low disk space warning. */
public class DataExportAndDiskSpaceTest extends HeadlessHost {

	@Test
	public void stmRecordsOfTheExportRangeReachTheUiaInput() throws Exception {
		TraceViewerActivity activity = enableActivity();
		PrintStream out = System.out;
		ByteArrayOutputStream uia = new ByteArrayOutputStream();
		System.setOut(new PrintStream(uia, true));
		// Output is captured only inside try, and the finally restores System.out even when the
		// open or the wait fails, so later tests print normally.
		try {
			activity.openFile(tdf("stm.tdf", "CPUType=STM\n", "Time,Channel,Data\n1,5,0x10\n2,300,0x20\n3,255,0x30\n").getPath(), null, null);
			assertEquals(3, records(lastViewer(), TraceViewer.PROXY_BUFFER_NAME, 3).size());
		} finally {
			System.setOut(out);
		}
		String received = uia.toString();
		// Channels 5 and 255 of the file must appear in the captured output and channel 300 must
		// not, so a record outside the export range never reaches the UIA input.
		assertTrue(received, received.contains("Channel: 5\n"));
		assertTrue(received.contains("Channel: 255\n"));
		assertFalse(received.contains("Channel: 300\n"));
	}

	@Test
	public void lowDiskSpaceStopsTheIndexing() throws Exception {
		TraceViewerActivity activity = enableActivity();
		TraceViewer viewer = lastViewer();
		StringBuilder data = new StringBuilder("Cycle,Program Address,Load Address,Trace Status\n");
		for (int i = 0; i < 25000; i++)
			data.append(i).append(",0x1000,0x1000,\n");
		// The listener blocks onDone until release opens, so the run cannot end before the low
		// disk space check below has run.
		final CountDownLatch release = new CountDownLatch(1);
		viewer.getDataProvider().addAnalysisFeatureEventListener(new AnalysisFeatureEventListener() {
			public void onDone() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		IBuffer buffer = (IBuffer) viewer.getDataProvider().getDataProcessor(TraceViewer.PROXY_BUFFER_NAME);

		activity.openFile(tdf("long.tdf", "CPUType=ARM\n", data.toString()).getPath(), programFile().getPath(), null);
		// Waits up to 10 seconds for the first record, so the check starts while indexing is under
		// way.
		for (long end = System.currentTimeMillis() + 10000; buffer.getRecordCount() == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		// With the minimum set to Long.MAX_VALUE any free space counts as low, so the check must
		// warn; the finally clears the property for other tests.
		System.setProperty("diskspace.minimum", Long.toString(Long.MAX_VALUE));
		Thread warning = new Thread(() -> DiskSpaceMonitor.getInstance().check());
		try {
			warning.start();
			release.countDown();
			warning.join(10000);
		} finally {
			System.clearProperty("diskspace.minimum");
		}
		Thread.sleep(300);

		// Of the 25000 records written, the buffer is expected to hold 20000.
		assertEquals(20000, buffer.getRecordCount());
		assertFalse(viewer.getTraceDataSource().isIndexingComplete());
	}
}
