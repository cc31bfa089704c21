/*
 * Drives live trace through the JTRACE layer and a target settings file. Before each test the
 * settings name a DSP source fed by dsp.csv and an STM source, the program file is written, JTRACE
 * is shut down and an activity is enabled. Tests then connect to the DSP, raise trace events or
 * call recording functions. Each waits for the event handler thread with handleEvents before
 * checking the proxy buffer and the viewer. The last test reads TDF headers into fresh trace
 * clients and checks the CPU family the viewer derives from them.
 */
package com.ti.dvt.analysis.traceviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.analysis.traceviewer.activity.OpenFile;
import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivityProvider;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.xds560trace.JTRACE;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

/** Live trace from the Channel Server, its events, and the rules they rest on. */
public class LiveTraceTest extends HeadlessHost {

	private static final String DSP = "C66xx_0";

	private TraceViewerActivity activity;
	private TraceViewer viewer;

	/** Target settings: a DSP source whose receiver holds 4 records, and an STM source. */
	protected File target(String outFile, String sourcePaths) throws Exception {
		// Four records, cycles 10 to 13; the third, at 0x1100, falls in compute of programFile.
		file("dsp.csv", "Cycle,Program Address,Load Address,Trace Status\n10,0x1000,0x1000,\n11,0x1004,0x1004,\n12,0x1100,0x1100,\n13,0x1104,0x1104,\n");
		// cpuHz 1000000000 and traceHz 250000000 come back as 1000.0 MHz and 250.0 MHz; relative
		// paths such as src are resolved against the folder holding this file, as the source path
		// test checks.
		File settings = file("target.properties", "cpus = " + DSP + "\nsources = " + DSP + ", CSSTM_0\ndeviceId = 0x0009D02F\n"
				+ DSP + ".type = DSP\n" + DSP + ".cpuHz = 1000000000\n" + DSP + ".traceHz = 250000000\n" + DSP + ".cpuID = 6600\n"
				+ DSP + ".outFile = " + outFile + "\n" + DSP + ".sourcePaths = " + sourcePaths + "\n" + DSP + ".data = dsp.csv\nCSSTM_0.type = STM\n");
		System.setProperty("trace.target", settings.getPath());
		return settings;
	}

	@Before
	public void connectedTarget() throws Exception {
		target("app.out", "src");
		programFile();
		// JTRACE is shut down before enabling, so the connection starts from that state and not
		// from one an earlier test left.
		JTRACE.ShutdownTrace();
		activity = enableActivity();
		viewer = lastViewer();
	}

	private int handle() {
		// The viewer's trace client handle, which the JTRACE recording and file name calls act on.
		return viewer.getTraceDataSource().GetTraceClientHandle();
	}

	@Test
	public void aConnectedSourcesRecordsAreUploadedAndIndexed() throws Exception {
		assertArrayEquals(new String[] { DSP, "CSSTM_0" }, TraceViewerActivity.getConnectedTraceNames());

		activity.connectTo(DSP);

		// Connecting is expected to have the DSP evaluate exactly this GEL expression.
		assertEquals("[GEL_SetStatusInterval(5000,100)]", IDEAdapterManager.getCurrentIDE().getCPUByName(DSP).getEvaluatedExpressions().toString());
		// The upload runs on the event handler thread, so it is awaited before the records are
		// read.
		handleEvents();
		assertEquals(4, records(viewer, TraceViewer.PROXY_BUFFER_NAME, 4).size());
		assertTrue(records(viewer, TraceViewer.PROXY_BUFFER_NAME, 4).get(2).startsWith("Cycle=12, Program Address=0x1100"));
		assertTrue(records(viewer, TraceViewer.PROXY_BUFFER_NAME, 4).get(2).endsWith("Function=compute"));
		assertEquals(DSP, viewer.getConnectedCpuName());
		assertEquals("1000.0 MHz", viewer.getConnectedCpuMHzFrequency());
		assertEquals("250.0 MHz", viewer.getTraceDataMHzFrequency());
	}

	@Test
	public void autoOpenConnectsToTheConfiguredEndpoint() throws Exception {
		// The base class does not list this activity, so the finally disables it.
		TraceViewerActivity live = (TraceViewerActivity) new TraceViewerActivityProvider().getActivities().get(0);
		live.setProperty("auto_open", "LIVE");
		live.setProperty("auto_open.endpoint_name", DSP);
		assertTrue(live.enable());
		try {
			handleEvents();
			assertEquals(DSP, lastViewer().getConnectedCpuName());
		} finally {
			live.disable();
		}
	}

	@Test
	public void recordingClearsTheUploadAndStoppingUploadsAgain() throws Exception {
		activity.connectTo(DSP);
		handleEvents();
		assertEquals(4, records(viewer, TraceViewer.PROXY_BUFFER_NAME, 4).size());

		// Starting a recording empties the proxy buffer and clears the uploaded flag; stopping it
		// uploads the 4 records again.
		JTRACE.StartRecording(handle());
		handleEvents();
		assertFalse(viewer.isNewTraceDataUploaded());
		assertEquals(0, records(viewer, TraceViewer.PROXY_BUFFER_NAME, 0).size());

		JTRACE.StopRecording(handle());
		handleEvents();
		assertTrue(viewer.isNewTraceDataUploaded());
		assertEquals(4, records(viewer, TraceViewer.PROXY_BUFFER_NAME, 4).size());
	}

	@Test
	public void aMultiTdfViewerAutoSavesTheUpload() throws Exception {
		TraceViewerManager.getDefault().setAutoSaveFolder(folder.newFolder("session").getPath());
		activity.connectTo(DSP);
		handleEvents();
		// A multi-TDF viewer with its uploaded flag cleared auto-saves the next upload as session
		// - C66xx_0.tdf in the session folder.
		viewer.setMultiTdf(true);
		viewer.setNewTraceDataUploaded(false);

		JTRACE.StopRecording(handle());
		handleEvents();

		File saved = new File(folder.getRoot(), "session/session - " + DSP + ".tdf");
		assertTrue(com.ti.dvt.xds560trace.TraceDataSource.checkTDFFile(saved.getPath(), false));
		// The saved file must hold the last CSV row, showing the whole upload was written.
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("13,0x1104,0x1104,"));
	}

	@Test
	public void aMissingProgramFileIsReplacedByTheScriptingAlternate() throws Exception {
		target("missing/app.out", "src");
		String alternate = new File(folder.getRoot(), "app.out").getPath();
		// The settings name missing/app.out, which does not exist; the bypass supplies the
		// alternate instead of a dialog, and is reset afterwards so later connects do not get it.
		OpenFile.bypassOutFilenameDialog(alternate);

		activity.connectTo(DSP);
		handleEvents();
		OpenFile.bypassOutFilenameDialog(null);

		assertEquals(alternate, JTRACE.GetOutFileName(handle()));
	}

	@Test
	public void aLoadedProgramRefreshesTheSourcePaths() throws Exception {
		activity.connectTo(DSP);
		handleEvents();
		// The rewritten settings take effect only through the event raised below.
		target("app.out", "src;lib");

		JTRACE.raiseTraceEvent(3, DSP, null);
		handleEvents();

		// Each path is resolved against the settings folder and the two are joined with a
		// semicolon.
		assertEquals(new File(folder.getRoot(), "src") + ";" + new File(folder.getRoot(), "lib"),
				viewer.getTraceDataSource().getEndpointInfo().getSourceFilesPaths());
	}

	@Test
	public void shutdownResetsTheViewersAndThenHandlesTheStatusEventThatCameMeanwhile() throws Exception {
		activity.connectTo(DSP);
		handleEvents();
		CountDownLatch busy = new CountDownLatch(1);
		// The handler thread is kept busy so both events below queue before either is handled.
		TraceEventHandler.traceEventHandlerThread.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});

		JTRACE.raiseTraceEvent(0, DSP, null);
		JTRACE.raiseTraceEvent(2, null, null);
		busy.countDown();
		// The second wait covers work that handling the queued events hands to the thread in turn.
		handleEvents();
		handleEvents();

		// The viewer is reset by the shutdown, while JTRACE's current event is still the one
		// raised first, for C66xx_0.
		assertEquals("", viewer.getConnectedCpuName());
		assertEquals(TraceViewer.NO_DATA, viewer.getDataSetContext());
		assertEquals(0, JTRACE.TraceEventGetEventType());
		assertEquals(DSP, JTRACE.TraceEventGetCPUName());
	}

	@Test
	public void cpuFamilyComesFromTheSubFamilyOrTheCpuId() throws Exception {
		String[][] cases = {
				// header: CPUFamily, CPUSubFamily, CPURevision, CPUID; expected family, sub-family, revision
				{ "320", "664", "2", "0", "320", "66", "402" },
				{ "0", "0", "0", "6455", "320", "64", "55" },
				{ "0", "0", "0", "47012", "470", "9", "127" },
				{ "0", "0", "0", "1234", "320", "66", "127" } };
		// Each row's CPUID also labels its assertion, so a failure names its case.
		for (String[] c : cases) {
			// Each case overwrites family.tdf with its header and a data section of a single
			// column name.
			File tdf = tdf("family.tdf", "CPUType=DSP\nCPUFamily=" + c[0] + "\nCPUSubFamily=" + c[1] + "\nCPURevision=" + c[2] + "\nCPUID=" + c[3] + "\n", "Cycle\n");
			// A fresh trace client reads the header, and setCpuFamilyInfo fills the CpuInfo from
			// it.
			int handle = JTRACE.CreateTraceClient();
			JTRACE.ReadTDFHeader(handle, tdf.getPath());
			CpuInfo cpuInfo = new CpuInfo(0);

			viewer.setCpuFamilyInfo(handle, cpuInfo);

			assertEquals(c[3], c[4] + "/" + c[5] + "/" + c[6], cpuInfo.getCpuFamily() + "/" + cpuInfo.getCpuSubFamily() + "/" + cpuInfo.getCpuRevision());
		}
		// CPUID 1234 is the last case, so its unrecognised-ID message is the final error, though
		// it still yields 320/66/127.
		assertTrue(errors.toString(), errors.get(errors.size() - 1).contains("Could not recognize CPU ID 1234"));
	}
}
