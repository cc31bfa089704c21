/*
 * Builds and drives a trace table over a data model. It looks up the trace source, the CSV reader,
 * the symbol translator and two buffers in the analysis feature, then wires them into a pipeline.
 * Unless the scripting system property is set, it also registers toolbar, context-menu and
 * status-bar UI. connectToCpu collects CPU details through JTRACE on the trace event thread,
 * resets state, and routes the live source through the translator into the indexed proxy buffer;
 * selectDataSource and selectBuffer can instead route the CSV reader into the virtual buffer. Pane
 * properties are saved as XML bean encodings, optionally inside TDF2 sections, and are decoded
 * only after a SAX pass accepts the classes and methods they name, while the inner
 * ProxyBufferAssistant runs every index build and record fetch under one fair lock.
 */
package com.ti.dvt.analysis.traceviewer;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.analysis.framework.AnalysisPlugin;
import com.ti.dvt.analysis.framework.DataSourceEventListener;
import com.ti.dvt.analysis.traceviewer.activity.ConnectToAction;
import com.ti.dvt.analysis.traceviewer.activity.DiagnosticsAction;
import com.ti.dvt.analysis.traceviewer.activity.New;
import com.ti.dvt.analysis.traceviewer.activity.OpenFile;
import com.ti.dvt.analysis.traceviewer.activity.OpenFileAction;
import com.ti.dvt.analysis.traceviewer.activity.OverlayAction;
import com.ti.dvt.analysis.traceviewer.activity.SaveAsAction;
import com.ti.dvt.analysis.traceviewer.activity.SetProgramFileAction;
import com.ti.dvt.analysis.traceviewer.activity.SetSourcePathsAction;
import com.ti.dvt.analysis.traceviewer.activity.SourceCodeLookupAction;
import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.datamodel.core.CSVFileReader;
import com.ti.dvt.datamodel.core.DataFlowException;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IFlowControl;
import com.ti.dvt.datamodel.core.SymbolicTranslator;
import com.ti.dvt.datamodel.core.proxybuffer.IProxyBufferAssistant;
import com.ti.dvt.datamodel.core.proxybuffer.ProxyBuffer;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBuffer;
import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.Level;
import com.ti.dvt.datamodel.metadata.StatusInfo;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.datamodel.metadata.target.EndpointInfo;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ui.views.DVTActionManager;
import com.ti.dvt.ui.views.IActionProvider;
import com.ti.dvt.ui.views.IViewInfo;
import com.ti.dvt.ui.views.IViewModel;
import com.ti.dvt.ui.views.core.TableProp;
import com.ti.dvt.ui.views.core.ViewConnection;
import com.ti.dvt.ui.views.core.ViewConnectionMgr;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.dvt.xds560trace.TraceDataSource;
import com.ti.util.File.FileUtil;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives XMLDecoder exceptions and data-source run events. One instance holds the pipeline
 * processors, the CPU type flags, the snapshot list and the UI action providers for a single trace
 * view; everything except the constructor relies on fields that init fills.
 */
public class TraceViewer implements ExceptionListener, DataSourceEventListener {

	public static final boolean DEBUG = false;

	/**
	 * Read once, when the class loads. Boolean.valueOf(null) is false, so the UI path runs unless
	 * the property is present and true. In scripting mode no preferences, actions, status bar or
	 * pane properties are touched, and the getters for those objects return null.
	 */
	private static boolean scripting = Boolean.valueOf(System.getProperty("scripting"));

	/**
	 * Indices into the TraceStatusBar fields; the snapshots field receives the "Showing N
	 * Snapshots" text from the discontinuity listener set up in init.
	 */
	public static final int DISPLAY_STATUS_FIELD_TRACE_SERVER_MSG = 0;
	public static final int DISPLAY_STATUS_FIELD_FILE_MSG = 1;
	public static final int DISPLAY_STATUS_FIELD_ETB_SNAPSHOTS = 2;

	/** Instance names for data provider process components */
    public static final String TRACE_DISPLAY_NAME = "Trace Viewer";
    /**
     * Names that init looks these processors up under; a missing one makes init fail.
     * PROXY_BUFFER_NAME holds the same text as TRACE_DISPLAY_NAME, but one names a processor and
     * the other a view.
     */
    public static final String TRACE_DATA_SOURCE_NAME = "Trace Data Source";
    public static final String TRACE_CSV_FILE_READER_NAME = "Trace CSV File Reader";
    public static final String PROXY_BUFFER_NAME = "Trace Viewer";
    public static final String VIRTUAL_BUFFER_NAME = "VirtualBuffer";
    public static final String SYMBOLIC_TRANSLATOR_NAME = "Symbols";

	/**
	 * Data context that reset sets, so the view reads as not connected until a CPU or file is
	 * chosen.
	 */
	public static final String NO_DATA = "<Not connected>";
	/**
	 * Tracks which producer feeds the translator or buffers. selectDataSource returns early when
	 * the requested name equals this one, so it starts as the live trace source to match that
	 * default.
	 */
	private String dataSourceName = TRACE_DATA_SOURCE_NAME;
	/**
	 * Stays empty until selectBuffer runs, so onPostRunAnalysisFeature posts no "End of Data"
	 * marker before a buffer has been chosen.
	 */
	private String bufferName = "";

	/**
	 * Cleared by reset; only the setter and getter below touch it here.
	 */
	private boolean newTraceDataUploaded = false;

	/** Data provider for this analysis solution. */
	private AnalysisFeature dataProvider;
	private TraceDataSource traceDataSource;
	private CSVFileReader traceCsvFileReader;
	private SymbolicTranslator symbolicTranslator;
	private VirtualBuffer virtualBuffer;
	private ProxyBuffer proxyBuffer;
	private ProxyBufferAssistant proxyBufferAssistant;
	private String traceDisplayPaneId;
	private String traceDisplayViewId;

	/** String containing the name of the CPU the TraceViewer currently is connected to */
	private String connectedCpuName = "";
	/**
	 * Display strings such as "1000.0 MHz" or "n/a", which connectToCpu fills and reset clears to
	 * the empty string.
	 */
	private String connectedCpuMHzFrequency;
	private String traceDataMHzFrequency;

	/** Reference to the trace table action set. */
	private TraceTableActions traceDisplayActionSet;

	/** Reference to the trace display's status bar object. */
	private TraceStatusBar traceDisplayStatusBar;

	/** Action provider for live trace actions. */
	private IActionProvider liveTraceActionProvider;

	/** Action provider for view context menu actions. */
	private IActionProvider viewContextMenuActionProvider;

	/** Action provider for the New and Connect actions. */
	private IActionProvider openNewActionProvider;

	/** Action provider for Save As action. */
	private IActionProvider saveActionProvider;

	/** true if the currently connected CPU is an STM device */
	private boolean STM = false;

	/** true if the currently connected CPU is an ITM device */
	private boolean ITM = false;

	/** true if the currently connected CPU is an ARM CPU */
	private boolean ARM = false;

	/** true if the currently connected CPU is a DSP */
	private boolean DSP = false;

	/** true if multiple TDF snapshots are loaded */
	private boolean multiTdf = false;

	/** If true, auto-discover source paths is enabled */
	private boolean autoDiscoverSourcePaths;

	/**
	 * The getter hands out this same list, so callers add to it in place. Its size feeds the
	 * snapshots status text, and reset clears it.
	 */
	private ArrayList<String> loadedSnapshotFiles = new ArrayList<String>();

	/**
	 * Created only outside scripting mode; in scripting mode openFile is built directly instead.
	 */
	private OpenFileAction openFileAction;
	private OpenFile openFile;
	private SaveAsAction saveAsAction;
	private SourceCodeLookupAction sourceCodeLookupAction;

	public TraceViewerActivity traceViewerActivity;

	/**
	 * Stays null in scripting mode, because only the UI path reads preferences. init passes it to
	 * the symbolic translator in both modes.
	 */
	String pseudoFunctionNamesXmlFilePath;

    /**
     * Constructor, reads the source path and pseudo function name preferences
     * unless running in scripting mode.
     */
	public TraceViewer()
    {

		// The preference stores the opposite flag, so "disableAutoSourcePaths" true means no
		// auto-discovery. In scripting mode autoDiscoverSourcePaths keeps its default of false,
		// which makes init post the "auto-discovery disabled" notice.
		if (!scripting)
		{
			IPreferenceStore store = TraceViewerUIPlugin.getDefault().getPreferenceStore();
			autoDiscoverSourcePaths = !store.getBoolean("disableAutoSourcePaths");
			pseudoFunctionNamesXmlFilePath = store.getString("pseudoFunctionNamesXmlFilePath");
		}
    }

    /**
     * Returns the viewer to the not-connected state and turns off the live-trace and
     * multi-snapshot modes. It needs proxyBufferAssistant, because resetDataProvider takes that
     * object's lock, so it may run only after init has created the assistant.
     */
    public void reset()
    {
    	resetDataProvider();
    	getTextTraceDataSource().reset();
    	setDataSetContext(NO_DATA);
    	setConnectedCpuName("");
    	setConnectedCpuMHzFrequency("");
    	setTraceDataMHzFrequency("");
    	// The status bar exists only outside scripting mode.
    	if (!scripting)
    		getTraceDisplayStatusBar().clearAllStatusFields();
    	newTraceDataUploaded = false;
    	setLiveTraceActionsEnabled(false);
    	setMultiTdf(false);
    	loadedSnapshotFiles.clear();
    }

	/**
	 * Stops at the first processor that cannot be found, logs its name and returns false; all
	 * later lookups and the UI setup are then skipped. noOpenNewAction keeps New and Connect off
	 * the toolbar, but Save As and the live-trace actions are still registered.
	 */
	public boolean init(AnalysisFeature dataProvider, TraceViewerActivity traceViewerActivity, boolean noOpenNewAction) {
		this.traceViewerActivity = traceViewerActivity;

        traceDataSource = (TraceDataSource) dataProvider.getDataProcessor(TRACE_DATA_SOURCE_NAME);
		if(traceDataSource == null) {
			Logger.error("Could not initialize Trace Viewer: TraceDataSource with name '" + TRACE_DATA_SOURCE_NAME + "' not found in Data Provider " + dataProvider.getInstanceName());
			return false;
		}

		traceCsvFileReader = (CSVFileReader) dataProvider.getDataProcessor(TRACE_CSV_FILE_READER_NAME);
		if (traceCsvFileReader == null) {
			Logger.error("Could not create Trace Solution: CSVFileReader with name '" + TRACE_CSV_FILE_READER_NAME + "' not found in Data Provider " + dataProvider.getInstanceName());
			return false;
		}

		symbolicTranslator = (SymbolicTranslator) dataProvider.getDataProcessor(SYMBOLIC_TRANSLATOR_NAME);
		if (symbolicTranslator == null) {
			Logger.error("Could not create Trace Solution: SymbolicTranslator with name '" + SYMBOLIC_TRANSLATOR_NAME + "' not found in Data Provider " + dataProvider.getInstanceName());
			return false;
		}

		proxyBuffer = (ProxyBuffer) dataProvider.getDataProcessor(PROXY_BUFFER_NAME);
		if(proxyBuffer == null) {
			Logger.error("Could not initialize Trace Viewer: ProxyBuffer with name '" + PROXY_BUFFER_NAME + "' not found in Data Provider " + dataProvider.getInstanceName());
			return false;
		}

		virtualBuffer = (VirtualBuffer) dataProvider.getDataProcessor(VIRTUAL_BUFFER_NAME);
		if(virtualBuffer == null) {
			Logger.error("Could not initialize Trace Viewer: VirtualBuffer with name '" + VIRTUAL_BUFFER_NAME + "' not found in Data Provider " + dataProvider.getInstanceName());
			return false;
		}

		// Stored only after all five processors are found, so a failed init leaves the previous
		// provider in place.
		this.dataProvider = dataProvider;

		if (scripting) {
			openFile = new OpenFile(this);
		}

		if (!scripting) {
			// Prepare 'Open File' action which will be used in the context menu
			openFileAction = new OpenFileAction(this);
			// Taking openFile from the action keeps the context-menu action and getOpenFile on one
			// shared instance.
			openFile = openFileAction.getOpenFile();

			traceDisplayViewId = dataProvider.getViewIdByViewName(TRACE_DISPLAY_NAME);
			traceDisplayPaneId = dataProvider.getPaneIdByViewName(TRACE_DISPLAY_NAME);

			// Both IDs are needed later for action registration, the status bar and source lookup,
			// so init stops here without them.
			if (traceDisplayViewId == null || traceDisplayPaneId == null)
			{
				Logger.error("Could not initialize Trace Viewer: No View with title '" + TRACE_DISPLAY_NAME + "' found in Data Provider " + dataProvider.getInstanceName());
				return false;
			}

			/* Setup action set for trace table */
			traceDisplayActionSet = new TraceTableActions(this);

			Action connectAction = new ConnectToAction(this);
			Action newAction = new New();
			saveAsAction = new SaveAsAction(this);

			/* create action provider for toolbar items */
			liveTraceActionProvider = DVTActionManager.createActionProvider(
					traceDisplayActionSet.getLiveTraceActions(),
					"LiveTraceActions",
					null,		// image
					null,		// tooltiptext
					IActionProvider.TOOL_BAR_MENU,
					0,			// menuItemId
					null);		// menuPath
			// New and Connect share one toolbar provider, so noOpenNewAction adds or leaves out
			// the two together.
			openNewActionProvider = DVTActionManager.createActionProvider(
					new Action[] { newAction, connectAction },
					"openNewAction", null, null, IActionProvider.TOOL_BAR_MENU, 0, null);
			saveActionProvider = DVTActionManager.createActionProvider(
					new Action[] {saveAsAction},
					"saveAction", null, null, IActionProvider.TOOL_BAR_MENU, 0, null);

			// Any registration failure makes init return false. Providers already registered
			// earlier in this block stay registered.
			try {
				/* add the toolbar items to the Trace Table View */
				if(!noOpenNewAction)
					DVTActionManager.getDefault().registerActions(traceDisplayViewId, openNewActionProvider);
				DVTActionManager.getDefault().registerActions(traceDisplayViewId, saveActionProvider);
				DVTActionManager.getDefault().registerActions(traceDisplayViewId, liveTraceActionProvider);
			}
			catch (Exception e) {
				Logger.error("Could not add toolbar actions.", e);
				return false;
			}

			/* Prepare source code lookup action which will be used as popup menu item */
			sourceCodeLookupAction = new SourceCodeLookupAction(traceDisplayPaneId, this);

			/* Combine all actions for context menu items */
			Action[] contextMenuActions = new Action[] {
					openFileAction,
					saveAsAction,
					new SetProgramFileAction(this),
					new SetSourcePathsAction(this),
					new OverlayAction(this),
					sourceCodeLookupAction,
					sourceCodeLookupAction.getSourceCodeTrackingAction(),
					new DiagnosticsAction(this),
				};

			/* create action provider for view context menu items*/
			viewContextMenuActionProvider = DVTActionManager.createActionProvider(
					contextMenuActions,
					"ViewContextMenuActions",
					null,  // image
					null,  // tooltiptext
					IActionProvider.CONTEXT_MENU,
					0,     // menuItemId
					TRACE_DISPLAY_NAME);  /* yes, the menu path is static, i.e. fixed */

			/* register the context menu actions with the trace table view */
			try {
				DVTActionManager.getDefault().registerActions(traceDisplayViewId, viewContextMenuActionProvider);
			} catch (Exception e) {
				Logger.error("Could not add context menu actions.", e);
				return false;
			}

			/* Construct status bar */
			traceDisplayStatusBar = new TraceStatusBar(traceDisplayPaneId, traceDisplayViewId);
			// Lets the status bar trigger the status-info action from the table action set.
			traceDisplayStatusBar.setStatusInfoAction(traceDisplayActionSet.getStatusInfoAction());

			/* Set up discontinuity listener */
			IBuffer.IDiscontinuityEvent traceDisplayBufferEventListener = new IBuffer.IDiscontinuityEvent() {
				@Override
				public void onDiscontinuity(String discontinuityMessage) {

					// Updates the count only when a request completes, the selected source is not
					// the live trace source, and several snapshots are loaded. For example, 3
					// loaded files show "Showing 3 Snapshots" in a field at least 15 characters
					// wide.
					if (discontinuityMessage.equals("Request Complete")
							&& !getDataSourceName().equals(TRACE_DATA_SOURCE_NAME)
							&& TraceViewer.this.isMultiTdf()) {

						TraceViewer.this.traceDisplayStatusBar.setStatusFieldMinLength(DISPLAY_STATUS_FIELD_ETB_SNAPSHOTS, 15);
						TraceViewer.this.traceDisplayStatusBar.setStatusField(
								DISPLAY_STATUS_FIELD_ETB_SNAPSHOTS,
								"Showing " + TraceViewer.this.getLoadedSnapshotFiles().size() + " Snapshots"
								);
					}
				}
			};

			//Add discontinuity listener to proxy buffer and virtual buffer
			proxyBuffer.addDiscontinuityEventListener(traceDisplayBufferEventListener);
			// The same listener goes on both buffers, so the count updates whichever buffer
			// selectBuffer has put in the view's path.
			virtualBuffer.addDiscontinuityEventListener(traceDisplayBufferEventListener);
		}

		/* Set up data source event listener. */
		dataProvider.getAnalysisSolution().addDataSourceEventListener(traceDataSource, this);

		// repeat cycle field value
		traceDataSource.setRepeatCycleFieldValue(true);

		// The assistant's constructor sets up the trace source for 10000-record blocks with
		// indexing and block processing on. Registering it lets the proxy buffer fetch records on
		// demand through fetchRecords.
		proxyBufferAssistant = new ProxyBufferAssistant(traceDataSource, proxyBuffer);
        proxyBuffer.registerAssistant(proxyBufferAssistant);

        // Posts a notice through the data source's metadata when the preference disables
        // auto-discovery, and always in scripting mode, where the flag stays false.
        if (!autoDiscoverSourcePaths)
        {
        	traceDataSource.sendMetadata(
        		new StatusInfo(
        			Level.INFO,
        			// source file auto-discovery disabled
        			"Auto-discovery of source files disabled. Use Set Source File Search Paths to configure manually.",
        			"SOURCE_FILE_LOOKUP",
        			true
        		)
        	);
        }

        // enable auto-generation of pseudo function names
        getSymbolicTranslator().set19_GenerateFunction(true);
        // Sets pseudo-function generation and passes the user pseudo-function XML path, which may
        // be null in scripting mode.
        getSymbolicTranslator().set20_UserFunctions(pseudoFunctionNamesXmlFilePath);

        // reset comes last because it uses the assistant lock, the CSV reader and the status bar,
        // all created above.
        reset();
		return true;
	}

	/**
	 * Expects a successful init. Outside scripting mode it saves the view layout, removes the
	 * actions and disposes the status bar before resetting and detaching the listeners.
	 */
	public void tearDown() {

		if(!scripting) {
			// Replace the saved pane properties with the current ones
			String saveAndRestoreDir = this.traceViewerActivity.getSaveAndRestoreDir();
			if (FileUtil.fileExist(saveAndRestoreDir)) {
				// The old file is deleted first because savePaneProperties appends at the end of
				// the file. Without the delete, each teardown would add another copy after the
				// previous ones, and connectToCpu reads the first document from offset 0.
				String fileName = saveAndRestoreDir + File.separator + "traceviewer.xml";
				FileUtil.delete(fileName);
				// Written without TDF headers, so the file holds only the XML documents of the
				// views, one after another.
				saveUserProperties(fileName, false);
			}

			try
			{
				DVTActionManager.getDefault().deRegisterActions(traceDisplayViewId, openNewActionProvider);
				DVTActionManager.getDefault().deRegisterActions(traceDisplayViewId, liveTraceActionProvider);
				DVTActionManager.getDefault().deRegisterActions(traceDisplayViewId, viewContextMenuActionProvider);
				DVTActionManager.getDefault().deRegisterActions(traceDisplayViewId, saveActionProvider);
			}
			catch (Exception e)
			{
				Logger.error("Couldn't deregister toolbar actions", e);
			}
			traceDisplayStatusBar.dispose();
		}

		// reset runs while the assistant and its lock are still in use, and the data-source
		// listener is removed only afterwards.
		reset();
		dataProvider.getAnalysisSolution().removeDataSourceEventListener(traceDataSource, this);
		proxyBufferAssistant.tearDown();
	}

	/**
	 * Keeps the text after the first slash. For example, "board/core0" becomes "core0", while a
	 * name with no slash, an empty name or null is returned unchanged.
	 */
	private String makeCpuNameShort(String longCpuName) {
		String cpuNameShort = longCpuName;
		if (longCpuName != null && !longCpuName.equals("")) {
			int i = longCpuName.indexOf("/");
			if (i != -1)
				cpuNameShort = longCpuName.substring(i + 1);
		}
		return cpuNameShort;
	}

    /**
     * Save the pane properties of all trace views.
     * When writing the property packages, <code>writeTDF2ComponentHeader</code>
     * determines whether a TDF component header (name and length) is written as well.
     *
     * @param fileName name of file to which the view configuration shall be saved.
     * @param writeTDF2ComponentHeader <code>true</code> if a TDF component header is to be written.
     */
	public void saveUserProperties(String fileName, boolean writeTDF2ComponentHeader)
    {
		// Each view appends its own section to the same file, in the order getViewNames returns
		// them.
		for (String viewName : dataProvider.getViewNames())
			savePaneProperties(fileName, viewName, writeTDF2ComponentHeader);
    }

    /**
     * Load the view properties for all trace displays from the specified TDF file.
     *
     * @param tdfFileName name of TDF file with settings
     */
	public void loadUserProperties(String tdfFileName)
    {
		// Views that have no matching TDF section keep their current properties.
		for (String viewName : dataProvider.getViewNames())
		{
			loadPanePropertiesFromTDF(tdfFileName, viewName);
		}
    }

	/**
	 * Encodes the view's pane properties with XMLEncoder and appends them to the file, after a
	 * little-endian TDF section header when requested. Does nothing in scripting mode, and any I/O
	 * failure is only logged.
	 */
	public void savePaneProperties(String fileName, String viewName, boolean writeTDFComponentHeader) {

		if (scripting)
			return;

		RandomAccessFile file = null;
		int sectionSizeInBytes = 0;

		String viewId = dataProvider.getViewIdByViewName(viewName);
		String paneId = dataProvider.getPaneIdByViewName(viewName);
		IViewInfo.IPaneInfo paneInfo = dataProvider.getAnalysisSolution().getSolution().getViewModel()
				.getViewInfo(viewId).getPaneInfo(paneId);
		Object paneProperties = paneInfo.getProperties();

		try {
			/* prepare serialization of property object */
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The properties are encoded into memory first, so the XML length is known before the
			// header's size field is written.
			XMLEncoder xmlEncoder = new XMLEncoder(byteArrayOutputStream);
			xmlEncoder.writeObject(paneProperties);
			xmlEncoder.close();

			file = new RandomAccessFile(fileName, "rw");
			long initialFileLength = file.length();

			// Seeking to the current length turns the "rw" open into an append; existing sections
			// are kept.
			file.seek(initialFileLength);

			FileImageOutputStream fileStream = new FileImageOutputStream(file);
			// Little-endian to match the FileImageInputStream settings in
			// loadPanePropertiesFromTDF.
			fileStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);

			if (writeTDFComponentHeader) {
				// Write number of bytes for TDF section with leading component header
				// 12 byte TDF header <sectionSize(uint32), tdfVersion(uint32), componentNameLen(uint32)>
				// + component name + serialized object
				String componentName = "com.ti.dvt.analysis.traceviewer:" + viewName;
				int componentNameLength = componentName.getBytes().length;
				// The size counts the 12-byte header too, so a reader can skip from a section's
				// first byte straight to the next one. For example, view "Trace Viewer" gives a
				// 44-byte component name, and with 2000 bytes of XML the size is 12 + 44 + 2000 =
				// 2056.
				sectionSizeInBytes = 12 + componentNameLength + byteArrayOutputStream.size();
				fileStream.writeInt(sectionSizeInBytes);

				// Write TDF version
				fileStream.writeInt(TraceViewerManager.VERSION);

				// Write component name
				fileStream.writeInt(componentNameLength);
				fileStream.writeBytes(componentName);
			}
			// Write object
			fileStream.write(byteArrayOutputStream.toByteArray());

			fileStream.close();

			file.close();

		} catch (IOException e) {
			Logger.error("I/O Exception: " + fileName);
			e.printStackTrace();
		}
	}

    /**
     * This function looks for the given view within the given TDF file. The section has to be named
     * "com.ti.dvt.analysis.traceviewer:<View Name>" or "com.ti.dvt.trace:<View Name>". If it is found,
     * it deserializes it and sets the pane-level user properties based on it. If the file isn't a TDF2
     * file or the section isn't found, it's ignored.
     *
     * @param tdfFileName the pathname of the TDF file.
     * @param viewName the view whose pane properties shall be loaded.
     */
	public void loadPanePropertiesFromTDF(String tdfFileName, String viewName)
    {
		// Returns without reading in scripting mode.
		if (scripting)
			return;

        File file = null;
        byte[] tdf2Marker = new byte[4];
        long version = 0;
		try
		{
			file = new File(tdfFileName);

			// Check first four byte for TDF2 marker
			FileImageInputStream fileStream = new FileImageInputStream(file);
			fileStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
			fileStream.read(tdf2Marker);
			// A file that does not start with these four bytes is not TDF2 and is ignored without
			// a message.
			if (!new String(tdf2Marker).equals("TDF2")) {
				fileStream.close();
				return; // Do nothing
			}

			// Go through components to find property section for current view
			String sComponentName = "";
			long sectionSizeInBytes = 0;
			boolean found = false;
			int trials = 0;
			// Each pass reads one section header and either stops at a match or jumps to the next
			// section. The 1000-pass cap stops the search on a corrupt size field, for example a
			// size of 0, which would otherwise reread the same header forever.
			while (!found && trials < 1000) {

				try {
					trials++;

					// The mark lets reset return to the start of the section. Since the stored
					// size includes the header, skipping that many bytes from there lands on the
					// next section.
					fileStream.mark();

					sectionSizeInBytes = fileStream.readUnsignedInt();
					version = fileStream.readUnsignedInt();
					int componentNameLength = fileStream.readInt();
					// The cap limits the byte array to 255. A longer name is read only in part and
					// cannot match, and the skip still uses sectionSizeInBytes, so the walk stays
					// aligned.
					if (componentNameLength > 255) {
						Logger.warn("componentNameLength of TDF section exceeds 255 characters. " +
								"Truncating to avoid OutOfMemory condition.");
						componentNameLength = 255;
					}
					byte[] componentName = new byte[componentNameLength];
					fileStream.read(componentName);
					sComponentName = new String(componentName);

					if (sComponentName.equals("com.ti.dvt.analysis.traceviewer:" + viewName) ||
						sComponentName.equals("com.ti.dvt.trace:" + viewName)) {
						found = true;
						break;
					}
					else {
						fileStream.reset();
						fileStream.skipBytes(sectionSizeInBytes);
					}
				} catch (EOFException e) {
					break;
				}
		    }
			// Logged when the loop has run 1000 passes.
			if (trials >= 1000)
				Logger.warn("User properties for " + viewName + " could not be loaded. " +
						"Search aborted after " + trials + " trials. " +
						"(sComponentName=" + sComponentName + ", " +
						"sectionSizeInBytes=" + sectionSizeInBytes + ")");

			// After a match the stream sits just past the component name, on the first byte of the
			// XML. That offset is passed on as the skip count.
			long fileBytePosition = fileStream.getStreamPosition();
			fileStream.close();

			// Load pane properties from XML
			if (found) {
	    		String viewId = dataProvider.getViewIdByViewName(viewName);
	    		String paneId = dataProvider.getPaneIdByViewName(viewName);

	    		// A view name with no view ID is skipped without loading.
	    		if (viewId == null)
	    			return;

	        	// Load properties
	    		loadPaneProperties(file, fileBytePosition, viewId, paneId, false);
	        }
		}
		catch (FileNotFoundException e)
        {
            Logger.error("File not found: " + tdfFileName);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Logger.error("I/O Exception: " + tdfFileName);
            e.printStackTrace();
        }
    }

	/**
	 * Checks the XML at the offset first, then decodes it on the UI thread and applies it to the
	 * pane when it is a TableProp. Failing to open the file or skip throws to the caller, as
	 * connectToCpu expects.
	 */
	public void loadPaneProperties(File file, long skipBytes, String viewId, String paneId, boolean hideColumnsByDefault) throws FileNotFoundException, IOException {

		if (scripting)
			return;

		// Runs before any XMLDecoder is created, so refused content is never decoded.
		if (!new PanePropertiesCheck().isAllowed(file, skipBytes)) {
			Logger.error("Pane properties not loaded, they name classes or methods that view properties do not use: " + file);
			return;
		}

		// Read XML form file input stream
		InputStream inputStream = new FileInputStream(file);
		// Skipping to the section start lets the decoder read the same bytes the check accepted.
		inputStream.skip(skipBytes);
		final XMLDecoder xmlDecoder = new XMLDecoder(inputStream);

		// syncExec blocks this thread until the UI thread has decoded and applied the properties,
		// so the decoder and stream can be closed right after it returns.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// Decoding errors go to exceptionThrown instead of being thrown from readObject.
				xmlDecoder.setExceptionListener(TraceViewer.this);
				Object properties;
				try {
					properties = xmlDecoder.readObject();
				} catch (ArrayIndexOutOfBoundsException e) {
					// readObject throws this when the stream holds no further object, so an empty
					// document leaves properties null and nothing is applied.
					properties = null;
				}

				// Set loaded properties to pane properties
				if (properties != null && properties instanceof TableProp) {
					if (hideColumnsByDefault)
						((TableProp) properties).setHideColumnsByDefault(true);
					((TableProp) properties).setAllowSort(false);

					if (isSTM() || isITM())
						((TableProp) properties).setXFieldName("Time");
					else
						((TableProp) properties).setXFieldName("Cycle");

					if (viewId != null) {
						IViewInfo.IPaneInfo paneInfo = dataProvider.getAnalysisSolution().getSolution().getViewModel().getViewInfo(viewId).getPaneInfo(paneId);
						paneInfo.setProperties(properties);
						// A pane that does not exist yet gets the properties stored in its info
						// without a reload.
						if (paneInfo.getPane() != null)
							paneInfo.getPane().loadProperties();
					}
				}
			}
		});

		xmlDecoder.close();
		inputStream.close();

    }

	/**
	 * Reads pane properties as the bean decoder does and tells whether they name only the classes and methods
	 * that view properties use, so that decoding them creates and calls nothing else.
	 */
	private static class PanePropertiesCheck extends DefaultHandler {

		/** The view property beans, and what XMLEncoder writes for their values */
		private static final String PANE_PROPERTIES_PACKAGE = "com.ti.dvt.ui.views.";
		/**
		 * Exact names allowed besides anything under PANE_PROPERTIES_PACKAGE; the primitive names
		 * cover the class attributes XMLEncoder writes for primitive values.
		 */
		private static final List<String> PANE_PROPERTIES_CLASSES = Arrays.asList("java.beans.XMLDecoder",
				"java.lang.String", "java.lang.Enum", "java.util.ArrayList", "java.util.HashMap",
				"boolean", "byte", "char", "short", "int", "long", "float", "double");
		/**
		 * Only these method names may appear in a method attribute or as the name of a method
		 * element.
		 */
		private static final List<String> PANE_PROPERTIES_METHODS = Arrays.asList("add", "put", "valueOf");

		/**
		 * started separates an empty or element-free stream, which is rejected, from one that was
		 * actually read; refused records the first rule broken.
		 */
		private boolean started = false;
		private boolean refused = false;
		/**
		 * Non-null only while a class element is open, gathering its text so the class name can be
		 * checked when the element ends.
		 */
		private StringBuilder className = null;

		/**
		 * Returns true only when at least one element was read and no rule was broken. Parsing
		 * stops at the first refused element or at the first XML error.
		 */
		boolean isAllowed(File file, long skipBytes) throws IOException {
			try (InputStream inputStream = new FileInputStream(file)) {
				inputStream.skip(skipBytes);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Doctype declarations are refused. If the parser does not support this feature,
				// setFeature throws a SAXException subclass, which is caught below with started
				// still false, so the method returns false.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.newSAXParser().parse(inputStream, this);
			} catch (SAXException e) {
				// The bean decoder stops where this parser stops, as at the section that follows in a TDF file
			} catch (ParserConfigurationException e) {
				return false;
			}
			return started && !refused;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			started = true;
			check(className == null);
			String type = attributes.getValue("class");
			// Method elements carry the method in their name attribute, and other elements in a
			// method attribute.
			String method = attributes.getValue(qName.equals("method") ? "name" : "method");
			check(type == null || isAllowedClass(type));
			check(method == null || PANE_PROPERTIES_METHODS.contains(method));
			if (qName.equals("class"))
				className = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (className != null)
				className.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (className != null) {
				String type = className.toString();
				className = null;
				check(isAllowedClass(type));
			}
		}

		private static boolean isAllowedClass(String type) {
			return type.startsWith(PANE_PROPERTIES_PACKAGE) || PANE_PROPERTIES_CLASSES.contains(type);
		}

		/**
		 * Throwing stops the parser at once, and the refused flag then makes isAllowed return
		 * false.
		 */
		private void check(boolean allowed) throws SAXException {
			if (!allowed) {
				refused = true;
				throw new SAXException("Not allowed in pane properties");
			}
		}
	}

    // ListenerInterface for XMLDecoder.
	@Override
    public void exceptionThrown(Exception e) {
        // SAXParseException is ignored and ConfigurationException is logged with the data context;
        // other exceptions are dropped.
        if (!(e instanceof SAXParseException)) {
            if (e instanceof DataModel.ConfigurationException)
                Logger.error("Field Format Error", e, AnalysisPlugin.getDefault().getDataContext(dataProvider));
        }
    }

    /**
     * Enables or disables the start and stop trace actions together; does nothing in scripting
     * mode.
     */
    public void setLiveTraceActionsEnabled(boolean enabled) {
       	if (scripting) return;
       	getTraceDataActionSet().getStartTraceAction().setEnabled(enabled);
       	getTraceDataActionSet().getStopTraceAction().setEnabled(enabled);
    }

    /**
	 * runAll
	 * Runs all the data providers in the analysis.
	 */
	public void runAll() {

		// Starts the feature with a null record count, then turns off Save As, which startIndexing
		// turns back on.
		AnalysisPlugin.getDefault().startAnalysisFeature(dataProvider, null, false);
		requestEnableSaveAction(false);
	}

	private long totalNanosStart;
	private double seekReadSecsStart;

    /**
     * Start the indexing process, does nothing if it is already running.
     */
	public void startIndexing() {

		// These baselines let printPerf report the time spent since indexing started.
		totalNanosStart = System.nanoTime();
		seekReadSecsStart = traceDataSource.GetSeekReadSeconds();

		// Starts the index builder only if none is running; the progress bar is then reset to 0 of
		// 100.
		proxyBufferAssistant.checkAndStartIndexingThread();
		requestEnableSaveAction(true);
		traceDataSource.updateProgress(0, 100);
	}

	/**
	 * Stop the indexing process in the data provider for this perspective instance
	 */
	public void abortIndexing()
	{
		proxyBufferAssistant.stopIndexing();
	}

	@Override
	public void onPreRunAnalysisFeature(IFlowControl.ISource dataSource)
	{
	}

	@Override
	public void onPostRunAnalysisFeature(IFlowControl.ISource2 dataSource)
	{
	    // Posts the end-of-data marker only to the buffer selectBuffer last chose; an empty or
	    // unknown name posts nothing.
	    if(bufferName.equals(PROXY_BUFFER_NAME)) {
	        proxyBuffer.processDiscontinuity("End of Data");
	    } else if (bufferName.equals(VIRTUAL_BUFFER_NAME)) {
	        virtualBuffer.processDiscontinuity("End of Data");
	    }
	}

    /**
     * Reset the analysis feature of the data provider while holding the indexing lock.
     */
    public void resetDataProvider()
    {
        proxyBufferAssistant.lock.lock();
        try
        {
        	requestEnableSaveAction(false);
    		AnalysisPlugin.getDefault().resetAnalysisFeature(dataProvider);
        }
        finally {
            proxyBufferAssistant.lock.unlock();
        }
    }

    public TraceDataSource getTraceDataSource()
   	{
   		return traceDataSource;
   	}

	/**
	 * Returns the CSV file reader, which reset also clears.
	 */
	public CSVFileReader getTextTraceDataSource() {
		return traceCsvFileReader;
	}

	public SymbolicTranslator getSymbolicTranslator() {
		return symbolicTranslator;
	}

	public SourceCodeLookupAction getSourceCodeLookupAction() {
		return sourceCodeLookupAction;
	}

	public String getTraceDisplayViewId() {
		return traceDisplayViewId;
	}

	public String getConnectedCpuName() {
       	return connectedCpuName;
       }
       public void setConnectedCpuName(String connectedCpuName) {
       	this.connectedCpuName = connectedCpuName;
       }

       /**
        * Sets the context text that AnalysisPlugin shows for this provider; connectToCpu uses the
        * short CPU name.
        */
       public void setDataSetContext(String dataSetContext)
       {
    	   AnalysisPlugin.getDefault().setDataContext(dataProvider, dataSetContext);
       }

       public String getDataSetContext()
       {
      	   return AnalysisPlugin.getDefault().getDataContext(dataProvider);
       }

       public boolean isNewTraceDataUploaded() {
       	return newTraceDataUploaded;
       }
       public void setNewTraceDataUploaded(boolean newTraceDataUploaded) {
       	this.newTraceDataUploaded = newTraceDataUploaded;
       }
       public String getConnectedCpuMHzFrequency() {
       	return connectedCpuMHzFrequency;
       }
       public void setConnectedCpuMHzFrequency(String connectedCpuMHzFrequency) {
       	this.connectedCpuMHzFrequency = connectedCpuMHzFrequency;
       }

	public String getTraceDataMHzFrequency() {
		return traceDataMHzFrequency;
	}

	public void setTraceDataMHzFrequency(String traceDataMHzFrequency) {
		this.traceDataMHzFrequency = traceDataMHzFrequency;
	}

	public TraceStatusBar getTraceDisplayStatusBar() {
		return traceDisplayStatusBar;
	}

	public TraceTableActions getTraceDataActionSet() {
		return traceDisplayActionSet;
	}

	public AnalysisFeature getDataProvider() {
		return dataProvider;
	}

	public void setSTM(boolean sTM) {
		STM = sTM;
	}

	public boolean isSTM() {
		return STM;
	}

	public void setARM(boolean aRM) {
		ARM = aRM;
	}

	public boolean isARM() {
		return ARM;
	}

	public void setITM(boolean iTM) {
		ITM = iTM;
	}

	public boolean isITM() {
		return ITM;
	}

	public void setDSP(boolean dSP) {
		DSP = dSP;
	}

	public boolean isDSP() {
		return DSP;
	}

	public boolean isMultiTdf() {
		return multiTdf;
	}

	public void setMultiTdf(boolean multiTdf) {
		this.multiTdf = multiTdf;
	}

	public void addLoadedSnapshotFile(String file) {
		loadedSnapshotFiles.add(file);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getLoadedSnapshotFiles() {
		return loadedSnapshotFiles;
	}

	/**
	 * @return the openFileAction (null for scripting)
	 */
	public OpenFileAction getOpenFileAction() {
		return openFileAction;
	}

	/**
	 * @return the openFile
	 */
	public OpenFile getOpenFile() {
		return openFile;
	}

	public boolean isAutoDiscoverSourcePaths() {
		return autoDiscoverSourcePaths;
	}

	/**
	 * In scripting mode there is no Save As action to enable or disable.
	 */
	void requestEnableSaveAction(boolean enable)
	{
		if (scripting) return;
		saveAsAction.setEnabled(enable);
	}

	/**
	 * Rewires the data model input to the live trace source or to the CSV reader, and does nothing
	 * when that source is already selected. Other names leave the wiring and dataSourceName
	 * unchanged.
	 */
	public void selectDataSource(String dataSourceName) {

		if (this.dataSourceName.equals(dataSourceName))
			return;

		DataModel dataModel = dataProvider.getAnalysisSolution().getSolution().getDataModel();

		if (dataSourceName.equals(TRACE_DATA_SOURCE_NAME)) {
			// Removing the CSV reader's output first frees the translator's input before the trace
			// source is connected to it.
			DataModel.Connection connection = dataModel.getConnection(traceCsvFileReader.getOutput(0));
			if (connection != null)
				connection.remove();
			dataModel.connectOutput(traceDataSource.getOutput(0), symbolicTranslator);
			this.dataSourceName = TRACE_DATA_SOURCE_NAME;
		}
		else if (dataSourceName.equals(TRACE_CSV_FILE_READER_NAME)) {
			DataModel.Connection connection;
			// With symbol files set, the CSV data goes through the translator into the virtual
			// buffer. With an empty symbol-file list, the translator's output is removed and the
			// CSV reader feeds the virtual buffer directly.
			if (!(getSymbolicTranslator().get01_SymbolFiles().equals(""))) {
				connection = dataModel.getConnection(traceDataSource.getOutput(0));
				if (connection != null)
					connection.remove();
				dataModel.connectOutput(traceCsvFileReader.getOutput(0), symbolicTranslator);
				dataModel.connectOutput(symbolicTranslator.getOutput(0), virtualBuffer.getInput(0));
			}
			else {
				connection = dataModel.getConnection(symbolicTranslator.getOutput(0));
				if (connection != null)
					connection.remove();
				dataModel.connectOutput(traceCsvFileReader.getOutput(0), virtualBuffer.getInput(0));
			}
			this.dataSourceName = TRACE_CSV_FILE_READER_NAME;
		}
	}

	/**
	 * Points the end of the pipeline and the view at the chosen buffer, then sets indexing to
	 * match: off for the virtual buffer, and on with 10000-record pages for the proxy buffer.
	 * bufferName is stored for any value passed in.
	 */
	public void selectBuffer(String bufferName) {
		DataModel dataModel = dataProvider.getAnalysisSolution().getSolution().getDataModel();
		ViewConnectionMgr vcm = null;
		if(!scripting) {
			IViewModel viewModel = dataProvider.getAnalysisSolution().getSolution().getViewModel();
			vcm = (ViewConnectionMgr)viewModel.getConnectionMgr();
		}

		if (bufferName.equals(VIRTUAL_BUFFER_NAME)) {
			// The translator's output connection is redirected when it exists; otherwise the CSV
			// reader's output is used, as in the direct CSV route.
			DataModel.Connection connection = dataModel.getConnection(symbolicTranslator.getOutput(0));
			if (connection == null)
				connection = dataModel.getConnection(traceCsvFileReader.getOutput(0));
			connection.setInput(virtualBuffer.getInput(0));

			if(!scripting) {
				ArrayList<ViewConnection> viewConnections = vcm.getTargetConnections(traceDisplayViewId);
				// Only the view's first target connection is switched to the new buffer.
				vcm.reconnectSource(viewConnections.get(0), virtualBuffer.getName());
			}
			traceDataSource.disableIndexing();
			traceDataSource.enableBlockProcessing(false);
		}
		else if (bufferName.equals(PROXY_BUFFER_NAME)) {
			// Creates the translator-to-proxy connection if none exists; otherwise it redirects
			// the existing one.
			DataModel.Connection connection = dataModel.getConnection(symbolicTranslator.getOutput(0));
			if (connection == null)
				dataModel.connectOutput(symbolicTranslator.getOutput(0), proxyBuffer.getInput(0));
			else
				connection.setInput(proxyBuffer.getInput(0));

			if (!scripting) {
				ArrayList<ViewConnection> viewConnections = vcm.getTargetConnections(traceDisplayViewId);
				vcm.reconnectSource(viewConnections.get(0), proxyBuffer.getName());
			}
			traceDataSource.enableIndexing(ProxyBufferAssistant.NUMBER_OF_RECORDS_PER_INDEX_PAGE);
			traceDataSource.enableBlockProcessing(true);
		}
		this.bufferName = bufferName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	boolean firstConnect = true;

	/**
	 * Returns at once and does the work on the trace event handler thread, so callers cannot
	 * assume the connection is done when the method returns. Each call uses its own trace client,
	 * which is destroyed on every path through run.
	 */
	public void connectToCpu(final String cpuName)
	{
		TraceEventHandler.traceEventHandlerThread.execute(new Runnable() {

		@Override
		public void run() {

			JTRACE.GetConnectedCPUNames();

			// Create TraceClient and try connecting to chosen CPU
			int traceClientHandle = JTRACE.CreateTraceClient();
			// On failure the client is destroyed and nothing is reset, so the previous connection
			// state stays in place.
			if (!JTRACE.FillCPUInfoFromChannelServer(traceClientHandle, cpuName)) {
				Logger.error("Failed to fill CPU Info from Channel Server.");
				JTRACE.DestroyTraceClient(traceClientHandle);
				return;
			}

			String sourcePaths = JTRACE.GetSourcePaths(traceClientHandle);
			boolean isSTM = JTRACE.isSTM(traceClientHandle);
			boolean isITM = JTRACE.isITM(traceClientHandle);
			boolean isARM = JTRACE.isARM(traceClientHandle);
			boolean isDSP = JTRACE.isDSP(traceClientHandle);

			// reset happens only after the JTRACE queries succeed, and it clears the frequency
			// strings and CPU name that are set again just below.
			TraceViewer.this.reset();

			TraceViewer.this.setConnectedCpuName(cpuName);

			// Set MHz frequency
			if (JTRACE.FillCPUClockFromChannelServer(traceClientHandle, cpuName)) {
				double cpuHz = JTRACE.GetCPUHzFrequency(traceClientHandle);
				double traceDataHz = JTRACE.GetTraceDataFrequency(cpuName);
				// Converts Hz to a MHz string. For example, a cpuHz of 1.0E9 gives 1000.0, shown
				// as "1000.0 MHz".
				TraceViewer.this.setConnectedCpuMHzFrequency(Double.toString(cpuHz / 1E6) + " MHz");
				TraceViewer.this.setTraceDataMHzFrequency(Double.toString(traceDataHz / 1E6) + " MHz");
			} else {
				TraceViewer.this.setConnectedCpuMHzFrequency("n/a");
				TraceViewer.this.setTraceDataMHzFrequency("n/a");
			}

			// Determine CPU type
			TraceViewer.this.setSTM(isSTM);
			TraceViewer.this.setITM(isITM);
			TraceViewer.this.setARM(isARM);
			TraceViewer.this.setDSP(isDSP);

			// Configure trace data source for the connected CPU
			TraceViewer.this.getTraceDataSource().setTraceSourceMode(TraceDataSource.TRACE_SOURCE_MODE_CPU);
			TraceViewer.this.getTraceDataSource().setConnectedCPU(cpuName);

			// Send metadata to data source
			IMetadata info = setEndpointInfo(cpuName, null, sourcePaths);

			// STM sources skip CPU family, symbol and source-lookup setup.
			if (!isSTM)
			{

				// Get CPU info
				if (info instanceof CpuInfo)
					setCpuFamilyInfo(traceClientHandle, (CpuInfo) info);

				getSymbolicTranslator().set02_IDEDevice(cpuName);
				// Source paths reach the translator only when auto-discovery is on.
				if (isAutoDiscoverSourcePaths())
					getSymbolicTranslator().set03_SourcePath(sourcePaths);

				// source code lookup
				if (!scripting) {
					IDECPU ideCpu = IDEAdapterManager.getCurrentIDE().getCPUByName(cpuName);
					TraceViewer.this.getSourceCodeLookupAction().setAddressFieldName("Program Address");
					TraceViewer.this.getSourceCodeLookupAction().setIdeCpu(ideCpu);
					TraceViewer.this.getSourceCodeLookupAction().setSymbolFileName(null);
					TraceViewer.this.getSourceCodeLookupAction().setSearchPaths(sourcePaths);
				}
			}

			// A CPU connection always uses the live source into the translator and the indexed
			// proxy buffer.
			TraceViewer.this.selectDataSource(TRACE_DATA_SOURCE_NAME);
			TraceViewer.this.selectBuffer(PROXY_BUFFER_NAME);

			if (!scripting) {
				// clear status fields
				TraceViewer.this.getTraceDisplayStatusBar().clearAllStatusFields();

				// The data context gets the short CPU name; for example, "board/core0" shows as
				// "core0".
				AnalysisPlugin.getDefault().setDataContext(TraceViewer.this.getDataProvider(), TraceViewer.this.makeCpuNameShort(cpuName));
				TraceViewer.this.setLiveTraceActionsEnabled(true);

				// Configure the activity for the trace data type
				TraceViewer.this.traceViewerActivity.configureDataType(isSTM, isITM);

				// Load saved or default pane properties on first connect
				if (firstConnect) {
					firstConnect = false;

					String panePropertiesXmlFile = TraceViewer.this.traceViewerActivity.getSaveAndRestoreDir() + File.separator + "traceviewer.xml";
					if (!FileUtil.fileExist(panePropertiesXmlFile)) {
						String path = TraceViewer.this.dataProvider.getAbsoluteLibraryPath() + File.separator;
						if (isSTM)
							panePropertiesXmlFile = path + "defaultTraceDisplayPropertiesForStmTrace.xml";
						else if (isARM)
							panePropertiesXmlFile = path + "defaultTraceDisplayPropertiesForArmTrace.xml";
						else if (isITM)
							panePropertiesXmlFile = path + "defaultTraceDisplayPropertiesForItmTrace.xml";
						else
							panePropertiesXmlFile = path + "defaultTraceDisplayPropertiesForDspTrace.xml";
					}

					try {
						// Offset 0 reads the first XML document in the file. hideColumnsByDefault
						// true is passed only here.
						TraceViewer.this.loadPaneProperties(
								new File(panePropertiesXmlFile), 0,
								traceDisplayViewId,
								traceDisplayPaneId,
								true);
					} catch (FileNotFoundException e) {
						 Logger.warn("Default settings for Trace Display not found", new Throwable());
					} catch (IOException e) {
						 Logger.warn("Default settings for Trace Display not found", new Throwable());
					}
				}
			}

			if (isSTM)
				TraceViewerManager.getDefault().configureDataExport(TraceViewer.this.getTraceDataSource());

			// The client is destroyed before the decoder is created; all values needed from it
			// were read above.
			JTRACE.DestroyTraceClient(traceClientHandle);

			TraceViewer.this.getTraceDataSource().createTraceDecoder(false);

			TraceEventHandler.requestLastChannelStatusEvent(cpuName);

		} // end run()
		});
	}

	/**
	 * For non-STM sources it sends a CpuInfo with program and source paths, and for STM an
	 * EndpointInfo with program paths only, both with ID 0. Null arguments leave the matching
	 * paths unset. The returned object is what connectToCpu passes to setCpuFamilyInfo.
	 */
	public IMetadata setEndpointInfo(String name, String outFileName, String sourcePaths) {

		if (!isSTM()) {
			CpuInfo cpuInfo = new CpuInfo(0);
			cpuInfo.setName(name);
			if (outFileName != null)
				cpuInfo.setOutFilesPaths(outFileName);
			if (sourcePaths != null)
				cpuInfo.setSourceFilesPaths(sourcePaths);
			getTraceDataSource().setEndpointInfo(cpuInfo);
			return cpuInfo;
		} else {
			EndpointInfo endpointInfo = new EndpointInfo(0);
			endpointInfo.setName(name);
			if (outFileName != null)
				endpointInfo.setOutFilesPaths(outFileName);
			getTraceDataSource().setEndpointInfo(endpointInfo);
			return endpointInfo;
		}
	}

	/**
	 * Fills family, sub family and revision in cpuInfo, sends it to the data source again, and
	 * gives the same three values to the symbolic translator.
	 */
	public void setCpuFamilyInfo(int traceClientHandle, CpuInfo cpuInfo) {

		 int cpuFamily = JTRACE.GetCPUFamily(traceClientHandle);
		 int cpuSubFamily = JTRACE.GetCPUSubFamily(traceClientHandle);
		 int cpuRevision = JTRACE.GetCPURevision(traceClientHandle);

		 if (cpuSubFamily != 0) {

			 // Sub family values above 100 carry a revision digit in the last place
			 if (cpuSubFamily > 100) {

				 // The last digit moves into the hundreds of the revision. For example, sub family
				 // 645 with revision 2 becomes sub family 64 and revision 2 + 500 = 502.
				 int revisionDigit = cpuSubFamily % 10;
				 cpuSubFamily /= 10;
				 cpuRevision += 100 * revisionDigit;
			 }
		 }
		 else {
			 // No sub family available: derive CPU type from the CPU ID,
			 // falling back to C66x ISA type
			 int cpuId = JTRACE.GetCPUID(traceClientHandle);
			 // A sub family of 0 triggers a lookup by CPU ID. For example, ID 6455 gives family
			 // 320, sub family 64 and revision 55; an unknown ID gives 320, 66, 127 plus a
			 // warning.
			 if (cpuId == 6600) {
				 cpuFamily = 320;
				 cpuSubFamily = 66;
				 cpuRevision = 127;
			 }
			 else if (cpuId == 6455) {
				 cpuFamily = 320;
				 cpuSubFamily = 64;
				 cpuRevision = 55;
			 }
			 else if (cpuId == 6416) {
				 cpuFamily = 320;
				 cpuSubFamily = 64;
				 cpuRevision = 16;
			 }
			 else if (cpuId == 47012) {
				 cpuFamily = 470;
				 cpuSubFamily = 9;
				 cpuRevision = 127;
			 }
			 else {
				 cpuFamily = 320;
				 cpuSubFamily = 66;
				 cpuRevision = 127;
				 Logger.warn("TDF appears to be created by bin2tdf. Could not recognize CPU ID " + cpuId + ". Assuming C66x ISA type for disassembly.");
			 }
		 }

		 cpuInfo.setCpuFamily(cpuFamily);
		 cpuInfo.setCpuSubFamily(cpuSubFamily);
		 cpuInfo.setCpuRevision(cpuRevision);

		 getTraceDataSource().setEndpointInfo(cpuInfo);
		 getSymbolicTranslator().set16_Family(cpuFamily);
		 getSymbolicTranslator().set17_SubFamily(cpuSubFamily);
		 getSymbolicTranslator().set18_Revision(cpuRevision);
	}

	/**
	 * Prints timings since startIndexing; otherSecs is what is left over. For example, 10 s total
	 * with 4 s of seek/read and 3 s of sending leaves 3 s.
	 */
	void printPerf()
	{
		double totalSecs = ((double) (System.nanoTime() - totalNanosStart)) / 1000000000;
		double seekReadSecs = traceDataSource.GetSeekReadSeconds() - seekReadSecsStart;
		double sendTraceDataSecs = traceDataSource.getSendTraceDataSeconds();
		double otherSecs = totalSecs - seekReadSecs - sendTraceDataSecs;

		System.out.printf("SeekRead secs: %.2f, SendTrace secs: %.2f, Other secs: %.2f, Total secs: %.2f",
				seekReadSecs, sendTraceDataSecs, otherSecs, totalSecs);
	}

	/**
	 * Serves the proxy buffer's record requests and builds the index in the background against one
	 * trace data source. Every request runs under lock and blocks until the source reports
	 * "Request Complete".
	 */
	class ProxyBufferAssistant implements IProxyBufferAssistant {

		/**
		 * Used both as the block capacity and as the index page size. fetchRecords rejects any
		 * request larger than the capacity, and selectBuffer reuses this value when it turns
		 * indexing back on.
		 */
		private static final int NUMBER_OF_RECORDS_PER_INDEX_PAGE = 10000;

		TraceDataSource traceDataSource;
		ProxyBuffer proxyBuffer;

		AnalysisPlugin analysisPlugin = AnalysisPlugin.getDefault();

		/**
		 * Guards the wait flag. The requester waits on it, and the "Request Complete" listener
		 * notifies it.
		 */
		Object monitor = new Object();

		boolean requestActive = false;

		long timeLastRequestComplete;

		IndexBuilderThread indexBuilderThread;
		boolean indexThreadStarted = false;

		/**
		 * Runs at minimum priority, building one index page per pass until the source reports
		 * indexing complete or stopIndexing is set.
		 */
		class IndexBuilderThread extends Thread {

			boolean stopIndexing = false;

			@Override
			public void run() {
				/* Run indexing thread. */
				while (!traceDataSource.isIndexingComplete() && !stopIndexing) {
				  	indexRecords();
				}
			}

		}

		/**
		 * Both arguments are required. The listeners are registered before the source is
		 * configured, so the first request can already be answered.
		 */
		ProxyBufferAssistant(TraceDataSource traceDataSource, ProxyBuffer proxyBuffer) {
			if (traceDataSource == null || proxyBuffer == null)
				throw new IllegalArgumentException();

			this.traceDataSource = traceDataSource;
			this.proxyBuffer = proxyBuffer;

			registerTraceDataSourceRequestCompleteListener();
			registerAvailableRecordsUpdateListener();

			traceDataSource.configureRecordStorageBlockCapacity(NUMBER_OF_RECORDS_PER_INDEX_PAGE);
			traceDataSource.enableBlockProcessing(true);
			traceDataSource.enableIndexing(NUMBER_OF_RECORDS_PER_INDEX_PAGE);
		}

		void tearDown() {
			unregisterTraceDataSourceRequestCompleteListener();
			unregisterAvailableRecordsUpdateListener();
		}

		private void registerAvailableRecordsUpdateListener() {
			traceDataSource.addDiscontinuityEventListener(proxyBuffer);
		}

		private void unregisterAvailableRecordsUpdateListener() {
			traceDataSource.removeDiscontinuityEventListener(proxyBuffer);
		}

		/**
		 * The flag under lock ensures only one builder thread is started; stopIndexing clears the
		 * flag, so a later call starts a fresh thread.
		 */
		private void checkAndStartIndexingThread() {

			lock.lock();
			try {
				if (! indexThreadStarted) {
					indexBuilderThread = new IndexBuilderThread();
					indexBuilderThread.setName("Trace Index Builder for Proxy Buffer");
					indexBuilderThread.setPriority(Thread.MIN_PRIORITY);
					indexBuilderThread.start();
					indexThreadStarted = true;
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Sets the stop flag on the current thread and clears indexThreadStarted; it does not wait
		 * for the thread to end.
		 */
		private void stopIndexing() {

			lock.lock();
			try {
				/* Ensure indexing thread is stopped. */
				if (indexBuilderThread != null)
					indexBuilderThread.stopIndexing = true;
				indexThreadStarted = false;
			}
			finally {
				lock.unlock();
			}
		}

		/**
		 * The lock is reentrant, so calling stopIndexing while holding it does not deadlock.
		 */
		public void clearRecords() {
			lock.lock();
			try {
				stopIndexing();
			    traceDataSource.clearRecords();
			}
			finally {
				lock.unlock();
			}
		}

        public long getRecordCount() {
			return traceDataSource.getRecordCount();
		}

		/**
		 * A fair lock, so the index builder and record fetches take turns in arrival order and one
		 * cannot starve the other.
		 */
		ReentrantLock lock = new ReentrantLock(true);
		/**
		 * True while a request is outstanding; it is only read and cleared inside synchronized
		 * blocks on monitor.
		 */
		boolean wait;
		IBuffer.IDiscontinuityEvent tdsRequestCompleteEventListener;

		/**
		 * Reads one index page under the lock, then puts the source back into its normal state. A
		 * DataFlowException stops indexing, and the source is still restored.
		 */
		private void indexRecords() {
			lock.lock();
			try {
				// The stop flag is checked again under the lock, because stopIndexing may have run
				// while this thread was waiting for the lock.
				if (indexBuilderThread.stopIndexing)
					return;

				traceDataSource.configureForIndexing();

				try {
					// DSP sources ask for one more record than the page size, 10001 instead of
					// 10000.
					if (isDSP())
						startAndWaitForDataProvider(NUMBER_OF_RECORDS_PER_INDEX_PAGE + 1);
					else
						startAndWaitForDataProvider(NUMBER_OF_RECORDS_PER_INDEX_PAGE);
				} catch (DataFlowException e) {
					stopIndexing();
				}

				traceDataSource.restoreFromIndexing();
			} finally {
				lock.unlock();
			}

			// Runs after the lock is released, and only when decoding has moved past the furthest
			// record decoded so far.
			if (traceDataSource.isFurthestDecodedRecordUpdated())
				proxyBuffer.updateAvailableNumberOfRecords();
		}

		@Override
		public boolean fetchRecords(long startRecord, long numRecords, String[] fieldNames, String dataSetType, int recordStorageBlockIndex) {

			lock.lock();
			try {
				if (numRecords > traceDataSource.getRecordStorageBlockCapacity()) {
					throw new RuntimeException("Requested number of records exceeds the Record Storage Block Capacity");
				}

				if (startRecord >= getRecordCount()) {
					return false;
				}

				traceDataSource.configureRecordStorageBlock(recordStorageBlockIndex);

				// Select the required symbol fields
				boolean needAddress = symbolicTranslator.getSymbolicOperator().selectFields(fieldNames);

				// When the translator needs addresses, the two address fields are added. For
				// example, ["Cycle"] becomes ["Cycle", "Load Address", "Program Address"]. A null
				// field list is passed on unchanged.
				if (fieldNames != null && needAddress) {
					// Always add address fields which are necessary to calculate symbols
					ArrayList<String> fieldNamesList = new ArrayList<String>();
					fieldNamesList.addAll(Arrays.asList(fieldNames));
					fieldNamesList.add("Load Address");
					fieldNamesList.add("Program Address");
					fieldNames = fieldNamesList.toArray(new String[0]);
				}

				// Select the required trace fields
				traceDataSource.selectFields(fieldNames);

				// Setup position of traceDataSource
				traceDataSource.goToRecord(startRecord);

				// copy the required trace records into the given record buffer
				startAndWaitForDataProvider(numRecords);
			}
			finally {
				lock.unlock();
			}

			if (traceDataSource.isFurthestDecodedRecordUpdated())
				proxyBuffer.updateAvailableNumberOfRecords();

			return true;
		}

		/**
		 * Sets wait before starting and holds the monitor until wait() releases it, so a "Request
		 * Complete" notification cannot arrive before this thread is waiting. An interrupt prints
		 * the stack trace and returns before the request has completed.
		 */
		private void startAndWaitForDataProvider(long numRecords) {

			// Block the calling thread until the request complete event has fired
			wait = true;
			try {
				synchronized (monitor) {
					analysisPlugin.startAnalysisFeature(getDataProvider(), numRecords, true);
					while (wait)
						monitor.wait();
				}

			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		private void registerTraceDataSourceRequestCompleteListener()
		{
			tdsRequestCompleteEventListener = new IBuffer.IDiscontinuityEvent() {

				@Override
				public void onDiscontinuity(String discontinuityMessage) {
					// Other discontinuity messages are ignored; only the completion message
					// releases the waiting thread.
					if (discontinuityMessage.equals("Request Complete")) {
						synchronized (monitor) {
							wait = false;
							monitor.notifyAll();
						}
					}
				}

			};

			traceDataSource.addDiscontinuityEventListener(tdsRequestCompleteEventListener);
		}

		private void unregisterTraceDataSourceRequestCompleteListener() {
			traceDataSource.removeDiscontinuityEventListener(tdsRequestCompleteEventListener);
		}

	}
}
