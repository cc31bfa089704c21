/*
 * Opens trace files in an enabled activity's viewer and checks the records that reach its buffers.
 * Cases cover a TDF whose header names the program file, a TDF given a replacement program file, a
 * file that is not a TDF, and CSV files. TDF records are read from the proxy buffer and CSV
 * records from the virtual buffer, each through the base class's records wait. Further tests rerun
 * a loaded viewer and disable the activity to see the viewer torn down.
 */
package com.ti.dvt.analysis.traceviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.datamodel.core.IBuffer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Opening a TDF file and a CSV file, and closing the viewer. */
public class OpenTraceFileTest extends HeadlessHost {

	@Test
	public void tdfRecordsAreIndexedWithTheFunctionsOfTheHeadersProgramFile() throws Exception {
		TraceViewerActivity activity = enableActivity();
		File tdf = tdf("five.tdf", dspHeader(programFile().getPath()), FIVE_RECORDS);

		// Null program file and source paths leave the header's OutFile in force.
		activity.openFile(tdf.getPath(), null, null);

		assertTrue(activity.isFileOpenSuccessful());
		assertEquals(tdf.getPath(), activity.getFile());
		List<String> records = records(lastViewer(), TraceViewer.PROXY_BUFFER_NAME, 5);
		assertEquals(5, records.size());
		// Record 0, at 0x1000, falls in main and record 3, at 0x1108, in compute.
		assertTrue(records.get(0), records.get(0).startsWith("Cycle=1, Program Address=0x1000, Load Address=0x1000"));
		assertTrue(records.get(0).endsWith("Function=main"));
		assertTrue(records.get(3).endsWith("Function=compute"));
		// The data set context is the file's name without its folder.
		assertEquals("five.tdf", lastViewer().getDataSetContext());
	}

	@Test
	public void theEndOfARunReachesTheBufferThatShowsTheRecords() throws Exception {
		TraceViewerActivity activity = enableActivity();
		TraceViewer viewer = lastViewer();
		activity.openFile(tdf("five.tdf", dspHeader(programFile().getPath()), FIVE_RECORDS).getPath(), null, null);
		records(viewer, TraceViewer.PROXY_BUFFER_NAME, 5);
		// The listener is added only after the first run ended, so the End of Data it must see
		// comes from the rerun below.
		List<String> discontinuities = new CopyOnWriteArrayList<String>();
		((IBuffer) viewer.getDataProvider().getDataProcessor(TraceViewer.PROXY_BUFFER_NAME)).addDiscontinuityEventListener(discontinuities::add);

		viewer.resetDataProvider();
		viewer.runAll();

		// Waiting for 0 records only waits for the rerun's data flow to stop.
		records(viewer, TraceViewer.PROXY_BUFFER_NAME, 0);
		assertTrue(discontinuities.toString(), discontinuities.contains("End of Data"));
	}

	@Test
	public void theGivenProgramFileStandsInForAMissingOne() throws Exception {
		TraceViewerActivity activity = enableActivity();
		String programFile = programFile().getPath();
		// The header names a program file that does not exist, so only the one passed to openFile
		// can supply the function names.
		File tdf = tdf("moved.tdf", dspHeader("/nowhere/app.out"), FIVE_RECORDS);

		activity.openFile(tdf.getPath(), programFile, null);

		assertTrue(activity.isFileOpenSuccessful());
		assertEquals(programFile, lastViewer().getSymbolicTranslator().get01_SymbolFiles());
		assertTrue(records(lastViewer(), TraceViewer.PROXY_BUFFER_NAME, 5).get(2).endsWith("Function=compute"));
	}

	@Test
	public void aFileThatIsNoTdfIsRefusedWithAnError() throws Exception {
		TraceViewerActivity activity = enableActivity();
		File text = file("notes.tdf", "just some text\n");

		// A file without the TDF2 tag fails to open, logs the error checked below and leaves the
		// proxy buffer empty.
		activity.openFile(text.getPath(), null, null);

		assertFalse(activity.isFileOpenSuccessful());
		assertTrue(errors.toString(), errors.contains("Not a trace data file (TDF): " + text.getPath()));
		assertEquals(0, records(lastViewer(), TraceViewer.PROXY_BUFFER_NAME, 0).size());
	}

	@Test
	public void csvRecordsReachTheVirtualBuffer() throws Exception {
		enableActivity();
		TraceViewer viewer = lastViewer();
		File csv = file("stm.csv", "Time,Channel,Data\n1,5,0x10\n2,6,0x20\n3,7,0x30\n");

		// CSV records go through the CSV reader into the virtual buffer, not the proxy buffer.
		viewer.getOpenFile().openCSV(csv.getPath());

		List<String> records = records(viewer, TraceViewer.VIRTUAL_BUFFER_NAME, 3);
		assertEquals(3, records.size());
		assertEquals("Time=3, Channel=7, Data=0x30", records.get(2));
		assertEquals("stm.csv", viewer.getDataSetContext());
	}

	@Test
	public void csvRecordsAreTranslatedOnceAProgramFileIsSet() throws Exception {
		enableActivity();
		TraceViewer viewer = lastViewer();
		viewer.getOpenFile().openCSV(file("dsp.csv", FIVE_RECORDS).getPath());
		records(viewer, TraceViewer.VIRTUAL_BUFFER_NAME, 5);

		// what Set Program File does for a CSV data source
		viewer.resetDataProvider();
		// The program file is set before the data source is reselected and run, so the rerun
		// translates addresses.
		viewer.getSymbolicTranslator().set01_SymbolFiles(programFile().getPath());
		viewer.selectDataSource(TraceViewer.TRACE_DATA_SOURCE_NAME);
		viewer.selectDataSource(TraceViewer.TRACE_CSV_FILE_READER_NAME);
		viewer.runAll();

		assertTrue(records(viewer, TraceViewer.VIRTUAL_BUFFER_NAME, 5).get(2).endsWith("Function=compute"));
	}

	@Test
	public void disablingTheActivityDestroysItsViewer() throws Exception {
		TraceViewerActivity activity = enableActivity();
		TraceViewer viewer = lastViewer();
		activity.openFile(tdf("five.tdf", dspHeader(programFile().getPath()), FIVE_RECORDS).getPath(), null, null);
		records(viewer, TraceViewer.PROXY_BUFFER_NAME, 5);

		// Disabling removes the viewer from the manager's list and resets it, with no data set
		// context and no data available.
		activity.disable();

		assertFalse(TraceViewerManager.getDefault().getTraceViewerList().contains(viewer));
		assertEquals(TraceViewer.NO_DATA, viewer.getDataSetContext());
		assertFalse(viewer.getDataProvider().isDataAvailable());
	}
}
