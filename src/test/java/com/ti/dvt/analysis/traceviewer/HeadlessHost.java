/*
 * Base of the headless tests, holding a JUnit temporary folder, a handler on the com.ti.dvt logger
 * that adds each logged message to errors, and a list of the activities it enabled. @Before
 * attaches the handler. @After disables each listed activity, detaches the handler and clears
 * trace.target, so no setting leaks into the next test. Subclasses enable an activity, write input
 * with file, tdf and programFile, and read results with records.
 */
package com.ti.dvt.analysis.traceviewer;

import static org.junit.Assert.assertTrue;

import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivityProvider;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Does the DVT host's part for the tests: enables Trace Viewer activities, writes trace files,
 * waits for the viewer's records and collects the errors logged.
 */
public abstract class HeadlessHost {

	/**
	 * Addresses 0x1000, 0x1004 and 0x1010 lie below compute's start and 0x1100, 0x1108 at or above
	 * it, so under programFile records 0 to 4 map to main, main, compute, compute, main.
	 */
	static final String FIVE_RECORDS = "Cycle,Program Address,Load Address,Trace Status\n"
			+ "1,0x1000,0x1000,\n2,0x1004,0x1004,\n3,0x1100,0x1100,\n4,0x1108,0x1108,\n5,0x1010,0x1010,\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final Logger log = Logger.getLogger("com.ti.dvt");

	/**
	 * Tests search it for expected error texts.
	 */
	protected final List<String> errors = new ArrayList<String>();
	private final List<TraceViewerActivity> enabled = new ArrayList<TraceViewerActivity>();
	private final Handler errorCollector = new Handler() {
		public void publish(LogRecord record) {
			errors.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@Before
	public void collectErrors() {
		log.addHandler(errorCollector);
	}

	@After
	public void disableActivities() {
		for (TraceViewerActivity activity : enabled)
			activity.disable();
		log.removeHandler(errorCollector);
		// Clearing trace.target makes the next test read only the settings it writes itself.
		System.clearProperty("trace.target");
	}

	/** Creates the activity through its provider and enables it, as the DVT host does. */
	protected TraceViewerActivity enableActivity() {
		TraceViewerActivity activity = (TraceViewerActivity) new TraceViewerActivityProvider().getActivities().get(0);
		assertTrue(activity.enable());
		enabled.add(activity);
		return activity;
	}

	/** Waits until the trace events handed to the event handler's thread so far have been handled. */
	protected static void handleEvents() throws Exception {
		// The empty task is queued after every event already handed over, so get() returns once
		// they have run, given one thread runs them in order; events that handling queues in turn
		// need another call.
		TraceEventHandler.traceEventHandlerThread.submit(() -> { }).get();
	}

	protected static TraceViewer lastViewer() {
		List<TraceViewer> viewers = TraceViewerManager.getDefault().getTraceViewerList();
		// Tests call it right after enabling, to reach that activity's viewer.
		return viewers.get(viewers.size() - 1);
	}

	protected File file(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		// Writes UTF-8, replacing any file of that name in the temporary folder.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A program file of two functions: main at 0x1000 and compute at 0x1100. */
	protected File programFile() throws IOException {
		return file("app.out", "0x1000 main main.c 10\n0x1100 compute main.c 42\n");
	}

	private static void section(ByteArrayOutputStream out, String name, String payload) {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		byte[] p = payload.getBytes(StandardCharsets.UTF_8);
		// Each section starts with three little-endian ints: total length including this 12-byte
		// header, the value 3, and the name's length; "Trace Header" with "CPUType=STM\n" gives 12
		// + 12 + 12 = 36.
		out.writeBytes(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(12 + n.length + p.length).putInt(3).putInt(n.length).array());
		out.writeBytes(n);
		out.writeBytes(p);
	}

	protected File tdf(String name, String header, String data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A TDF is the ASCII tag TDF2, then the header section, then the data section.
		out.writeBytes("TDF2".getBytes(StandardCharsets.US_ASCII));
		section(out, "Trace Header", header);
		section(out, "Trace Data", data);
		// name may include a subfolder only if it already exists, such as the session folder of
		// EtbDrainTest.
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	protected static String dspHeader(String outFile) {
		// Each backslash is doubled so a Windows path keeps its backslashes in the key=value
		// header.
		return "CPUName=C66xx_0\nCPUType=DSP\nCPUID=6600\nOutFile=" + outFile.replace("\\", "\\\\") + "\n";
	}

	/** Waits until the buffer holds at least the records wanted, the data flow ended and the proxy buffer's indexing completed. */
	protected static List<String> records(TraceViewer viewer, String bufferName, int wanted) throws InterruptedException {
		IBuffer buffer = (IBuffer) viewer.getDataProvider().getDataProcessor(bufferName);
		// Only the proxy buffer is indexed, so only it waits for indexing, and not when wanted is
		// 0.
		boolean proxy = bufferName.equals(TraceViewer.PROXY_BUFFER_NAME);
		// Polls every 20 ms for at most 10 seconds; on timeout it returns what the buffer holds
		// and the caller's assertions report the shortfall.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (buffer.getRecordCount() >= wanted && !viewer.getDataProvider().isRunning()
					&& (wanted == 0 || !proxy || viewer.getTraceDataSource().isIndexingComplete()))
				break;
		List<String> records = new ArrayList<String>();
		// Every record in the buffer is returned, even beyond wanted.
		for (long i = 0; i < buffer.getRecordCount(); i++) {
			IDataField[] record = buffer.getRecord(i);
			IChannelDescriptor format = buffer.getFormat();
			StringBuilder line = new StringBuilder();
			for (int f = 0; f < record.length; f++)
				line.append(f == 0 ? "" : ", ").append(format.fieldName(f)).append("=").append(record[f]);
			records.add(line.toString());
		}
		return records;
	}
}
