/*
 * Registers the trace JNI layer when enabled, then builds a trace viewer through
 * TraceViewerManager once its data provider is added. It may auto-open either a live connection or
 * an auto-saved trace file, chosen by properties, and shows the trace display view unless told to
 * hide it. traceViewer is null until postAddDataProvider runs, so connectTo, both openFile
 * methods, isFileOpenSuccessful and getFile depend on that call having happened first. Static
 * helpers forward to TraceJNI, and isDeviceMatch2 answers are cached in a static map that the
 * nested IDEListener clears on IDE event 1.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.analysis.traceviewer.TraceViewerManager;
import com.ti.dvt.control.engine.activities.DataProviderActivity;
import com.ti.dvt.control.engine.types.ContextMenu;
import com.ti.dvt.control.engine.types.ViewShow;
import com.ti.dvt.control.engine.types.properties.util.Pair;
import com.ti.dvt.datamodel.metadata.target.EndpointInfo;
import com.ti.dvt.datamodel.metadata.target.EndpointInfoStore;
import com.ti.dvt.datamodel.metadata.target.TargetMetadataStore;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.util.File.FileUtil;
import com.ti.xds560trace.JTraceException;
import com.ti.xds560trace.TraceJNI;

import java.io.File;
import java.util.HashMap;

import org.eclipse.ui.PlatformUI;

public class TraceViewerActivity extends DataProviderActivity
{
	/**
	 * Read once at class load; Boolean.valueOf yields true only for a case-insensitive "true", so
	 * a missing property means interactive mode.
	 */
	private static boolean scripting = Boolean.valueOf(System
			.getProperty("scripting")).booleanValue();

	/**
	 * Shared by every instance: results are keyed by the (deviceID, deviceMask) pair and cleared
	 * by IDEListener.onIDEEvent.
	 */
	private static HashMap<Pair<Integer, Integer>, Boolean> m_deviceMatch2 = new HashMap<Pair<Integer, Integer>, Boolean>();
	/**
	 * Built at class load, so it can only attach to an IDE that is current at that moment or that
	 * a later adapter event supplies.
	 */
	private static IDEListener m_ideListener = new IDEListener();

	private String name = "Trace Viewer";
	private String viewName = "Trace Display";
	private TraceViewer traceViewer;
	private ContextMenu contextMenu;

	public static final String STM_ENDPOINT = "CSSTM";
	/**
	 * Passed to createTraceViewer, so disableOpenAction must be called before postAddDataProvider
	 * to have any effect.
	 */
	private boolean noOpenAction = false;
	private String saveAndRestoreDir;

	public TraceViewerActivity()
	{
		// The default data type covers all three kinds; configureDataType can narrow it after
		// construction.
		dvt_activity_name = "Viewers/" + this.name;
		dvt_activity_description = "Connect to live trace (XDS560T, XDS560V2 or ETB) or open a trace file (TDF)";
		dataProviderName = "TraceViewer";

		setProperty("dvt.data.type", "STM,PCTrace,ITM");
		create();
	}

	/**
	 * When cleared, enable() refuses before registering the JNI layer or calling the superclass.
	 */
	boolean enable = true;

	public boolean enable()
	{
		if (!enable)
		{
			return false;
		}

		// JNI registration is done before super.enable() so native support exists when the base
		// activity enables.
		TraceJNI.register();

		return super.enable();
	}

	protected void preAddDataProvider()
	{
	}

	protected void postAddDataProvider() throws Exception
	{
		if (!scripting)
		{
			// syncExec blocks until the viewer is built on the UI thread, so traceViewer is set
			// before it is read below; in scripting mode the call runs directly on this thread.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					createTraceViewer();
				}
			});
		}
		else
		{
			createTraceViewer();
		}

		// Display it!
		Boolean hide = (Boolean) getProperty("hide_view");

		// An absent property or false shows the view; only an explicit true hides it.
		if (hide == null || hide == false)
		{
			ViewShow viewShow = new ViewShow();

			viewShow.setAnalysisFeature(getDataProvider());
			viewShow.setView(traceViewer.getTraceDisplayViewId());
			viewShow.setActivity(this);

			try
			{
				viewShow.execute();
			}
			catch (Exception e1)
			{
				// A failure to show the view is printed and does not abort the activity.
				e1.printStackTrace();
			}
		}
	}

	private void createTraceViewer() {
		traceViewer = TraceViewerManager.getDefault().createTraceViewer(
				getDataProvider(), this, noOpenAction);

		// Only "LIVE" and "AUTO_SAVED_FILE" trigger an action; any other value, or none, leaves
		// the viewer idle.
		String autoOpen = (String) getProperty("auto_open");
		if (autoOpen != null) {
			String endpointName = (String) getProperty("auto_open.endpoint_name");
			if (endpointName == null)
				endpointName = STM_ENDPOINT;

			if (autoOpen.equals("LIVE")) {
				String[] cpuNames = JTRACE.GetConnectedCPUNames();
				boolean connected = false;
				// Case-insensitive substring match, and the first hit wins: with the default
				// "CSSTM", a CPU name containing "csstm" in any case is connected.
				for (String cpuName : cpuNames) {
					if (cpuName.toLowerCase().contains(
							endpointName.toLowerCase())) {
						traceViewer.connectToCpu(cpuName);
						connected = true;
						break;
					}
				}

				// connect to live ETB trace
				if (!connected) {
					// Fallback when no live CPU matched: connect only if the endpoint is a known
					// ETB drain, by registering the viewer with the ETB snapshot monitor;
					// otherwise nothing happens.
					EndpointInfoStore endpointInfoStore = TargetMetadataStore
							.getInstance().getEndpointInfoStore();
					EndpointInfo endpointInfo = endpointInfoStore
							.findEndpointInfoByName(endpointName);
					if (endpointInfo != null && endpointInfo.isEtbDrain()) {
						traceViewer.setConnectedCpuName(endpointName);
						TraceViewerManager.getDefault()
								.startEtbSnapshotMonitor()
								.addTraceViewer(traceViewer);
					}
				}

			} else if (autoOpen.equals("AUTO_SAVED_FILE")) {
				TraceViewerManager traceViewerManager = TraceViewerManager
						.getDefault();
				String autoDir = traceViewerManager.getAutoSaveFolder();
				String autoEtbDrainDir = traceViewerManager.getEtbDrainFolder();
				String workingSessionName = traceViewerManager
						.getWorkingSessionName();
				// Example: auto-save folder "/a", session "S" and endpoint "CSSTM" give "/a/S -
				// CSSTM.tdf".
				String tdfFilePath = autoDir + File.separator
						+ workingSessionName + " - " + endpointName + ".tdf";
				String tdfsFilePath = autoEtbDrainDir + File.separator
						+ traceViewerManager.makeTdfsFileName(workingSessionName, endpointName) + ".tdfs";

				// A single .tdf file is preferred over a .tdfs snapshot series; if neither exists,
				// nothing is opened.
				if (FileUtil.fileExist(tdfFilePath))
					traceViewer.getOpenFile().openTDF(tdfFilePath, false);
				else if (FileUtil.fileExist(tdfsFilePath))
					traceViewer.getOpenFile().openEtbSnapshotSeries(
							tdfsFilePath, false);
			}
		}
	}

	protected void createStandardContextMenu() throws Exception
	{
	}

	protected void createContextMenu() throws Exception
	{
	}

	protected void createConfigurationActions()
	{
	}

	protected void preDisable()
	{
		if (contextMenu != null)
		{
			try
			{
				contextMenu.dispose();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The viewer is handed back to the manager whether or not a context menu was disposed.
		TraceViewerManager.getDefault().destroyTraceViewer(traceViewer);
	}

	public void connectTo(String cpuName)
	{
		// set the status interval on every CPU before connecting
		for ( IDECPU cpu : IDEAdapterManager.getCurrentIDE().getCPUList())
		{
			try
			{
				// A failed evaluation on one CPU is printed and the loop moves on, so the
				// remaining CPUs are still configured and the connection below is still attempted.
				evalExpr(cpu,"GEL_SetStatusInterval(5000,100)");
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		traceViewer.connectToCpu(cpuName);
	}

	/**
	 * Returns false only for a null CPU; otherwise it returns true or throws, because evaluate
	 * must return 0 and any exception it raises counts as failure.
	 */
	private boolean evalExpr (IDECPU ideCpu, String expr) throws IllegalArgumentException
	{
		if ( ideCpu == null )
		{
			return false;
		}

		boolean succeed = false;

		try {
			long[] result = new long[1];
			StringBuffer symbol = new StringBuffer();
			succeed = (ideCpu.evaluate (expr, result, symbol, -1) == 0);
		}
		catch (Exception e) {
			succeed = false;
		}

		if ( ! succeed )
		{
			throw new IllegalArgumentException("Could not evaluate expression " + expr);
		}

		return succeed;
	}

	private void openFile()
	{
		// Runs the viewer's interactive open action on the UI thread and blocks until it returns.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				traceViewer.getOpenFileAction().run();
			}
		});
	}

	public void openFile(String tdfFilename, String outFilename,
			String sourcePaths)
	{
		// In interactive mode all three arguments are ignored and the user picks through dialogs;
		// in scripting mode the dialog answers are preset before opening the TDF directly.
		if (!scripting)
		{
			openFile();
		} else
		{
			OpenFile.bypassOutFilenameDialog(outFilename);
			OpenFile.bypassSourcePathsDialog(sourcePaths);
			traceViewer.getOpenFile().openTDF(tdfFilename, false);
		}
	}

	public boolean isFileOpenSuccessful()
	{
		return traceViewer.getOpenFile().isFileOpenSuccessful();
	}

	public String getFile()
	{
		return traceViewer.getOpenFile().getFile();
	}

	public static String[] getConnectedTraceNames()
	{
		return JTRACE.GetConnectedCPUNames();
	}

	public void disableOpenAction()
	{
		noOpenAction = true;
	}

	public void configureDataTypeCSV()
	{
		setProperty("dvt.data.type", "STM,PCTrace,ITM");
	}

	public void configureDataType(boolean isSTM, boolean isITM)
	{
		// Clears the property first, then sets exactly one type: isSTM wins over isITM, and both
		// false gives PCTrace.
		setProperty("dvt.data.type", null);
		if (isSTM)
			setProperty("dvt.data.type", "STM");
		else if (isITM)
			setProperty("dvt.data.type", "ITM");
		else
			setProperty("dvt.data.type", "PCTrace");
	}

	/**
	 * Run TraceJNI.deviceMatchAvailable()
	 *
	 * @return true if the current version of XDS560Trace driver supports
	 *         deviceMatch, false if not.
	 */
	public static boolean deviceMatchAvailable()
	{
		return TraceJNI.deviceMatchAvailable();
	}

	/**
	 * Convenience method that calls TraceJNI.isDeviceMatch.
	 */
	public static boolean isDeviceMatch(int deviceID, int deviceMask)
			throws JTraceException
	{
		return TraceJNI.isDeviceMatch(deviceID, deviceMask);
	}

	/**
	 * Convenience method that calls TraceJNI.isDeviceMatch2 and caches
	 * the result per device ID and mask.
	 */
	public static boolean isDeviceMatch2(int deviceID, int deviceMask)
			throws JTraceException
	{
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(deviceID,
				deviceMask);
		// Both true and false answers are cached; if TraceJNI throws, nothing is stored and the
		// next call queries the driver again.
		if (m_deviceMatch2.containsKey(key))
			return m_deviceMatch2.get(key);
		boolean isDeviceMatch = TraceJNI.isDeviceMatch2(deviceID, deviceMask);
		m_deviceMatch2.put(key, isDeviceMatch);
		return isDeviceMatch;
	}

	public static boolean isChannelServerConnected()
	{
		return true;
	}

	public static String getChannelServerError()
	{
		return TraceJNI.getConnectionError();
	}

	/**
	 * Starts the Trace progress monitor ahead of actual trace usage,
	 * for use from scripts.
	 * <p>
	 * After calling this function, <code>stopTraceProgressMonitor</code> should also be called if
	 * the progress monitoring is not needed any longer.
	 */
	public static void preStartTraceProgressMonitor()
	{
		TraceJNI.preStartProgress();
	}

	/**
	 * Stops the progress monitor started by preStartTraceProgressMonitor().
	 */
	public static void stopTraceProgressMonitor()
	{
		TraceJNI.stopProgress();
	}

	public void setSaveAndRestoreDir(String dir)
	{
		this.saveAndRestoreDir = dir;
	}

	public String getSaveAndRestoreDir()
	{
		return this.saveAndRestoreDir;
	}

	/**
	 * Respond to various IDE Events.
	 *
	 */
	protected static class IDEListener implements
			IDE.IIDEEventListener,
			com.ti.dvt.ideadapter.IDEAdapterManager.IIDEAdapterManagerEventListener
	{

		/**
		 * Stays null until initialize finds a current IDE, and terminate only acts when it is set.
		 */
		IDE ide;

		protected IDEListener()
		{
			initialize();
		}

		protected void initialize()
		{
			if ( ide == null ) {
				ide = IDEAdapterManager.getCurrentIDE();
				if ( ide != null ) {
					ide.addEventListener (this);
				}
			}
		}

		protected void terminate()
		{
			if ( ide != null ) {
				ide.removeEventListener (this);
			}
		}

		/**
		 * Respond to IDEAdapterManager events
		 */
		public void onIDEAdapterManagerEvent(int event) {
			switch (event) {
			case 0: // adapter activated
				initialize();
				break;
			case 1: // adapter deactivated
				terminate();
				break;
			case 2: // adapter switched
				terminate();
				initialize();
				break;
			}
		}

		/**
		 * Respond to IDE Adapter events
		 */
		public void onIDEEvent(int event, String data)
		{
			switch (event) {
			// Clearing the cache forces isDeviceMatch2 to query the driver afresh after this
			// event.
			case 1:

				// Flush any cached information about run-time configuration.
				m_deviceMatch2.clear();

				break;
			}
		}

	}
}
