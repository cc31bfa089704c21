package com.ti.dvt.analysis.traceviewer;

import com.ti.dvt.analysis.traceviewer.activity.OpenFile;
import com.ti.dvt.datamodel.metadata.Level;
import com.ti.dvt.datamodel.metadata.StatusInfo;
import com.ti.dvt.datamodel.metadata.target.ProgramLoadedEvent;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.dvt.xds560trace.TraceDataSource;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Decides what to do with a channel event
 */
public class TraceEventHandler {

	private static final boolean DEBUG = false;

	/** "true" when the "scripting" system property is set to "true" */
	private static boolean scripting = Boolean.valueOf(System.getProperty("scripting"));

	/** "true" when currently processing a tracesystemshutdown event */
	private static boolean processingTraceSystemShutdown = false;

	/** Store CPU Name here if event occurs while processing TraceSystemShutdown */
	private static String missedEventCpuName = "";

	/**
	 * A single thread runs the queued tasks one at a time, in submission order. The synchronized
	 * methods below read event data on the caller's thread and hand the slow work to this thread.
	 */
	static final ExecutorService traceEventHandlerThread = Executors.newSingleThreadExecutor();

	/**
	 * Callback for XDS560TRACE Channel Server Event
	 */
	static public synchronized void traceEventHandler() {
		// The event codes are 0 = channel event, 1 = update object file, 2 = trace system
		// shutdown, 3 = file loaded.
		int eventType = JTRACE.TraceEventGetEventType();

		switch (eventType) {
		case 0: // channel event
			onChannelEvent();
			break;
		case 1: // update object file
			onUpdateObjectFile();
			break;
		case 2: // trace system shutdown
			onTraceSystemShutDown();
			break;
		case 3: // file loaded
			onFileLoaded();
			break;
		default:
			Logger.error("traceEventHandler: Illegal Event Type " + eventType);
		}
	}

	/**
	 * processed on XDS560TRACE.TRACE_SYSTEM_SHUTDOWN - processed on EventHandlerThread
	 */
	private static synchronized void onTraceSystemShutDown() {
		// The flag is set here on the caller's thread and cleared on the executor thread. Shutdown
		// requests that arrive while one is queued or running are dropped.
		if (processingTraceSystemShutdown) {
			return; // Let the first instance run to completion
		}
		processingTraceSystemShutdown = true;
		traceEventHandlerThread.execute(
				new Runnable() {

					public void run() {
						try {
							// The list size is re-read on every pass rather than cached.
							for (int i = 0; i < TraceViewerManager.getDefault().getTraceViewerList().size(); i++) {

								TraceViewer traceViewer = TraceViewerManager.getDefault().getTraceViewerList().get(i);
								traceViewer.reset();

							}
							// The trace system is shut down only after every viewer has been
							// reset.
							JTRACE.ShutdownTrace();
						}
						catch (RuntimeException e) {
							Logger.error("Exception during onTraceSystemShutDown()", e);
						}
						finally {
							// The flag is cleared in finally, so a failed shutdown does not block
							// later ones.
							processingTraceSystemShutdown = false;
							// Was there a request for a channel status event that was
							// initiated while processing TraceSystemShutdown ?
							if (!missedEventCpuName.equals("")) {
								// This replays the latest status for a CPU whose channel event was
								// skipped during shutdown. Only one name is kept, so a later
								// missed event overwrites an earlier one.
								requestLastChannelStatusEvent(missedEventCpuName);
								missedEventCpuName = "";
							}
						}
					}
				});
	}

	/** File name chosen to replace a program file that was not found */
	private static String updatedFilename;

	/**
	 * processed on XDS560TRACE.TRACE_UPDATE_OBJECT_FILE - processed on Caller's Thread
	 */
	private static synchronized void onUpdateObjectFile() {
		// This whole method runs on the caller's thread. syncExec blocks until the dialog is
		// closed.
		final String coffFilePath = JTRACE.getDeviceConfigManagerCoffFile();
		updatedFilename = null;

		if (OpenFile.getScriptingAlternateOutFilenames() != null) {
			// Only the name after the last separator is matched, e.g. "C:\dir\app.out" gives
			// "app.out". The first scripting name that ends with it wins.
			String coffFileName = coffFilePath.substring(coffFilePath.lastIndexOf(File.separatorChar) + 1);
			for (String scriptingOutFilename : OpenFile.getScriptingAlternateOutFilenames()) {
				if (scriptingOutFilename.endsWith(coffFileName)) {
					updatedFilename = scriptingOutFilename;
					break;
				}
			}
		}
		else if (!scripting) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(
					new Runnable() {

						public void run() {
							IWorkbench wb = PlatformUI.getWorkbench();
							IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
							FileDialog outFileDialog = new FileDialog(window.getShell());
							outFileDialog.setFileName(coffFilePath);
							outFileDialog.setFilterExtensions(new String[] {
									"*.out"
							});
							outFileDialog.setText("Program file not found.");

							if (outFileDialog.open() != null) {
								// The chosen name is joined to the filter path when there is one;
								// otherwise the bare file name is used.
								if (outFileDialog.getFilterPath().length() > 0) {
									updatedFilename = outFileDialog.getFilterPath() + File.separatorChar + outFileDialog.getFileName();
								}
								else if (outFileDialog.getFileName().length() > 0) {
									updatedFilename = outFileDialog.getFileName();
								}
							}
						}
					});
		}
		// The coff file is always written back: the replacement if one was chosen, otherwise the
		// original path, even when the dialog was cancelled.
		if (updatedFilename != null) {
			JTRACE.setDeviceConfigManagerCoffFile(updatedFilename);
		}
		else {
			JTRACE.setDeviceConfigManagerCoffFile(coffFilePath);
		}
	}

	/**
	 * processed on XDS560TRACE.TRACE_FILE_LOADED - processed on EventHandlerThread
	 */
	private static synchronized void onFileLoaded() {
		// The CPU name is read here, while this event is current, before the work moves to the
		// executor thread.
		final String cpuName = JTRACE.TraceEventGetCPUName();

		traceEventHandlerThread.execute(
				new Runnable() {

					public void run() {
						TraceViewer traceViewer;
						traceViewer = TraceViewerManager.getDefault().findTraceViewerByConnectedCpuName(cpuName);
						if (traceViewer == null) {
							return;
						}

						// Reset, then fill in sourcePaths from the channel server
						traceViewer.resetDataProvider();

						// The client handle is destroyed on both the failure path and the success
						// path.
						int traceClientHandle = JTRACE.CreateTraceClient();
						if (!JTRACE.FillCPUInfoFromChannelServer(traceClientHandle, cpuName)) {
							Logger.error("Failed to fill CPU Info from Channel Server.");
							JTRACE.DestroyTraceClient(traceClientHandle);
							return;
						}

						String sourcePaths = JTRACE.GetSourcePaths(traceClientHandle);
						JTRACE.DestroyTraceClient(traceClientHandle);

						if (traceViewer.isAutoDiscoverSourcePaths()) {
							traceViewer.getSymbolicTranslator().set03_SourcePath(sourcePaths);
						}
						if (!scripting) {
							traceViewer.getSourceCodeLookupAction().setSearchPaths(sourcePaths);
						}

						// Allows external clients to know the data is available.
						traceViewer.setEndpointInfo(cpuName, null, sourcePaths);
						// The endpoint info and metadata are sent before the decoder is created,
						// so the decoder starts with the source paths in place.
						traceViewer.getTraceDataSource().sendMetadata(new ProgramLoadedEvent(cpuName, null, sourcePaths));

						traceViewer.getTraceDataSource().createTraceDecoder(false);
					}
				});

	}

	/**
	 * Requests the last channel status event for the given CPU and processes it with
	 * 'onChannelEvent()'
	 * 
	 * @param cpuName
	 */
	public static void requestLastChannelStatusEvent(String cpuName) {
		// The lock is held while the last status event is fetched and its fields are copied by
		// onChannelEvent. That copy happens before queuing, so unlocking afterwards is enough.
		JTRACE.TraceEventLock();
		JTRACE.GetLastChannelStatusEvent(cpuName);
		onChannelEvent();
		JTRACE.TraceEventUnlock();
	}

	/**
	 * processed on XDS560TRACE.TRACE_CHANNEL_EVENT - processed on EventHandlerThread
	 */
	synchronized static public void onChannelEvent() {
		// All event fields are copied into finals here, because the queued task runs after this
		// event has been replaced.
		final String cpuName = JTRACE.TraceEventGetCPUName();
		final int channelState = JTRACE.TraceEventGetState();
		final String stateDescription = JTRACE.TraceEventGetStateDescription();
		final boolean channelInitialized = JTRACE.TraceEventGetInitialized();
		final boolean canStart = JTRACE.TraceEventGetCanStart();
		final boolean canResume = JTRACE.TraceEventGetCanResume();
		final boolean canStop = JTRACE.TraceEventGetCanStop();
		final boolean canUploadData = JTRACE.TraceEventGetCanUploadData();

		traceEventHandlerThread.execute(
				new Runnable() {

					public void run() {
						if (cpuName == null) {
							return;
						}
						if (cpuName.equals("")) {
							return;
						}
						// Events for a newly added CPU are ignored.
						if (channelState == JTRACE.eChannelState.eCPUAdded.ordinal()) {
							return;
						}
						// The event is dropped only when the IDE knows this CPU and reports it as
						// not connected. An unknown IDE or CPU lets it through.
						if (IDEAdapterManager.getCurrentIDE() != null && IDEAdapterManager.getCurrentIDE().getCPUByName(cpuName) != null) {
							if (!IDEAdapterManager.getCurrentIDE().getCPUByName(cpuName).isTargetConnected()) {
								return;
							}
						}

						// A status event seen during shutdown is not handled now. Its CPU name is
						// saved and replayed once shutdown finishes.
						if (processingTraceSystemShutdown) {
							// We need the latest status info after TraceSystem Shutdown completes, so
							// let's save the name and handle that event once the shutdown
							// processing has finished
							missedEventCpuName = cpuName;
							return;
						}

						TraceViewer traceViewer;
						traceViewer = TraceViewerManager.getDefault().findTraceViewerByConnectedCpuName(cpuName);
						if (traceViewer == null) {
							return;
						}
						TraceDataSource traceDataSource = traceViewer.getTraceDataSource();

						if (channelState == JTRACE.eChannelState.eChannelError.ordinal()) {
							// Newlines are replaced so the error stays on a single status line.
							traceDataSource.sendMetadata(new StatusInfo(Level.ERROR, "Channel error: " + stateDescription.replace('\n', ' '), "TDS_STATUS"));
							return;
						}

						if (channelState == JTRACE.eChannelState.eUnInitialized.ordinal() ||
								!channelInitialized) {
							traceViewer.reset();
							return;
						}

						// No trace client handle yet
						if (traceDataSource.GetTraceClientHandle() == -1) {
							return;
						}

						if (!scripting) {
							String newStateDescription = stateDescription;
							if (channelState == JTRACE.eChannelState.eRecording.ordinal()) {
								// Check if 0% full, adjust the message to explain why the trace isn't there yet
								if (stateDescription.contains("0% full")) {
									newStateDescription = "Ready to record - Data is shown when recording stops.";
								}
								else {
									newStateDescription += " - Data is shown when recording stops.";
								}
							}
							traceViewer.getTraceDisplayStatusBar().setStatusField(TraceViewer.DISPLAY_STATUS_FIELD_TRACE_SERVER_MSG, newStateDescription);
						}

						// A new recording that follows an upload clears the shown data. An upload
						// not yet shown is loaded once. The new-data flag keeps each branch from
						// repeating.
						if (channelState == JTRACE.eChannelState.eRecording.ordinal() &&
								traceViewer.isNewTraceDataUploaded()) {
							// The keep-decoder-alive setting is turned on only for the duration of
							// the reset.
							traceDataSource.setKeepDecoderAlive(true);
							traceViewer.resetDataProvider();
							traceDataSource.setKeepDecoderAlive(false);
							traceViewer.setNewTraceDataUploaded(false);
						}
						else if (canUploadData && !traceViewer.isNewTraceDataUploaded()) {
							traceDataSource.setKeepDecoderAlive(true);
							traceViewer.resetDataProvider();
							traceDataSource.setKeepDecoderAlive(false);

							int traceClientHandle = traceDataSource.GetTraceClientHandle();
							JTRACE.DataSourceReset(traceClientHandle);
							traceDataSource.sendMetadata(traceDataSource.getEndpointInfo());

							if (!traceViewer.isMultiTdf()) {
								traceViewer.startIndexing();
							}
							else {
								traceViewer.runAll();
							}
							traceViewer.setNewTraceDataUploaded(true);

							// Save the uploaded data to a tdf file in the auto-save folder
							if (traceViewer.isMultiTdf()) {
								TraceViewerManager traceViewerManager = TraceViewerManager.getDefault();
								String autoDir = traceViewerManager.getAutoSaveFolder();
								String workingSessionName = traceViewerManager.getWorkingSessionName();
								String tdfFileName = autoDir + File.separator + workingSessionName + " - ";
								if (traceViewer.isSTM()) {
									tdfFileName += "CSSTM.tdf";
								}
								else {
									// The part of the CPU name after the last "/" is used, e.g.
									// "Emulator/C66xx_0" gives "<autoDir>/<session> -
									// C66xx_0.tdf". A name with no "/" is used whole.
									tdfFileName += cpuName.substring(cpuName.lastIndexOf("/") + 1, cpuName.length()) + ".tdf";
								}
								JTRACE.SaveTDF(traceClientHandle, tdfFileName);
								traceViewer.saveUserProperties(tdfFileName, true);
							}
						}

						if (!scripting) {
							// Set the Start/Stop button as appropriate
							traceViewer.getTraceDataActionSet().getStartTraceAction().setEnabled(canStart);
							traceViewer.getTraceDataActionSet().getStopTraceAction().setEnabled(canStop);
						}

					}// end run
				});
	}// end onChannelEvent()

}
