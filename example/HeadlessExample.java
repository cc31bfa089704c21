import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.analysis.traceviewer.TraceViewerManager;
import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivityProvider;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.xds560trace.TraceDataSource;

/**
 * Runs the Trace Viewer headless, doing the DVT host's part: creates the activity through its provider,
 * enables it, opens a trace (a .tdf with an optional program file and source paths, a .csv, or the name of
 * a live trace source of the target settings), prints its records, disables the activity and exits.
 */
public class HeadlessExample {

	public static void main(String[] args) throws Exception {
		System.setProperty("scripting", "true");
		if (args.length == 0) {
			System.err.println("usage: HeadlessExample <file.tdf [program.out [source paths]] | file.csv | live trace source>");
			System.exit(2);
		}
		TraceViewerActivity activity = (TraceViewerActivity) new TraceViewerActivityProvider().getActivities().get(0);
		if (!activity.enable())
			System.exit(1);
		TraceViewer viewer = TraceViewerManager.getDefault().getTraceViewerList().get(0);

		String name = args[0];
		String bufferName = TraceViewer.PROXY_BUFFER_NAME;
		if (name.endsWith(".csv")) {
			viewer.getOpenFile().openCSV(name);
			bufferName = TraceViewer.VIRTUAL_BUFFER_NAME;
		} else if (name.endsWith(".tdf")) {
			activity.openFile(name, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
			if (!activity.isFileOpenSuccessful()) {
				System.out.println("Could not open " + name + ": 0 records");
				activity.disable();
				System.exit(1);
			}
		} else {
			activity.connectTo(name);
		}

		IBuffer buffer = (IBuffer) viewer.getDataProvider().getDataProcessor(bufferName);
		TraceDataSource source = viewer.getTraceDataSource();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			boolean indexed = source.isIndexingComplete() && buffer.getRecordCount() == source.getRecordCount();
			boolean done = !viewer.getDataProvider().isRunning() && (bufferName.equals(TraceViewer.VIRTUAL_BUFFER_NAME) || indexed);
			if (buffer.getRecordCount() > 0 && done)
				break;
		}

		long count = buffer.getRecordCount();
		System.out.println(name + ": " + count + " records");
		for (long i = 0; i < Math.min(count, 10); i++) {
			IDataField[] record = buffer.getRecord(i);
			IChannelDescriptor format = buffer.getFormat();
			StringBuilder line = new StringBuilder("#" + i);
			for (int f = 0; f < record.length; f++)
				line.append(f == 0 ? ": " : ", ").append(format.fieldName(f)).append(" = ").append(record[f]);
			System.out.println(line);
		}

		activity.disable();
		System.exit(0);
	}
}
