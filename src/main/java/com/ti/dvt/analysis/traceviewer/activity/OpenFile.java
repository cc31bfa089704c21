package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.framework.AnalysisFeatureEventListener;
import com.ti.dvt.analysis.framework.AnalysisPlugin;
import com.ti.dvt.analysis.traceviewer.Bin2TdfUtil;
import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.analysis.traceviewer.TraceViewerManager;
import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.util.install.Install;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.dvt.xds560trace.TraceDataSource;
import com.ti.util.File.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Opens trace files (TDF, BIN and CSV file types).
 * BIN files will be converted to TDF files.
 * 
 */

public class OpenFile {
	/**
	 * Read once when the class loads. When true, openTDF does not configure the source code lookup
	 * action.
	 */
	private static boolean scripting = Boolean.valueOf(System
			.getProperty("scripting"));

	public static final String ALL_FILE_EXTENSION = "*.*";

	//Open Dialog Format:
	//
	//[descriptor for the filter] (extension supported by the filter)
	//(tdf files) (*.tdf)
	//(bin files) (*.bin)
	//(csv files) (*.csv)

	public static final String[] SYMBOL_FILE_EXTENSIONS = { "*.out",
		ALL_FILE_EXTENSION };
	public static final String[] OPEN_FILE_EXTENSIONS = { "*.tdf", "*.bin", "*.csv" };
	public static final String[] OPEN_FILE_EXTENSIONS_NAMES = {
		"Trace data file (*.tdf)", 
		"Binary trace data file (*.bin)", 
		"CSV trace data file (*.csv)" };
	private static String[] scriptingAlternateOutFilenames = null;
	private static String scriptingAdditionalSourcePaths = null;

	private boolean fileOpenedSuccessfully = false;

	/**
	 * Static, so the last opened file type becomes the default filter for every OpenFile instance.
	 */
	private static int filterExtensionIndex = 0;  // Dialog default to OPEN_FILE_EXTENSIONS[0]=".tdf"

	private TraceViewer traceViewer;

	/**
	 * @return true if file successfully opened, false otherwise.
	 */
	public boolean isFileOpenSuccessful() {
		return fileOpenedSuccessfully;
	}
	
	/**
	 * Return the current file name, whether or not it has been opened.
	 * @return the current file name
	 */
	public String getFile() {
		return (fileName);
	}

	/**
	 * Constructor
	 */
	public OpenFile(TraceViewer traceViewer) {
		this.traceViewer = traceViewer;
	}

	boolean enabledState = true;

	public void run() {
		fileOpenedSuccessfully = false;
		FileDialog fileDialog = new FileDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		fileDialog.setFilterExtensions(OPEN_FILE_EXTENSIONS);
		fileDialog.setFilterNames(OPEN_FILE_EXTENSIONS_NAMES);
		fileDialog.setFilterIndex(filterExtensionIndex); 
		fileDialog.setText("Open Trace File");
		if (fileDialog.open() == null) {
			return;
		}
		fileName = null;
		if (fileDialog.getFilterPath().length() > 0) {
			fileName = fileDialog.getFilterPath() + File.separatorChar
			+ fileDialog.getFileName();
		} else if (fileDialog.getFileName().length() > 0) {
			fileName = fileDialog.getFileName();
		}
		if (fileName == null) {
			return;
		}
		try {
			// Opening and closing the file only checks that it exists and can be read.
			new FileInputStream(fileName).close();
		} catch (IOException e) {
			Logger.error("File not found: " + fileName);
			return;
		}

		//disables the autoSnapshotMonitor for this windows - make another independent call to open etb Snapshots if the user wants to do so
		TraceViewerManager.EtbSnapshotMonitor etbSnapshotMonitor = TraceViewerManager.getDefault().getEtbSnapshotMonitor();
		if(etbSnapshotMonitor != null){//remove the tracer window from monitor list
			etbSnapshotMonitor.removeTraceViewer(traceViewer);
		}

		// substring(1) drops the "*", so this compares against ".tdf". The match is
		// case-sensitive.
		if (fileName.endsWith(OPEN_FILE_EXTENSIONS[0].substring(1))) {
			fileOpenedSuccessfully = openTDF(fileName, false);
			filterExtensionIndex = 0;  // Dialog default to OPEN_FILE_EXTENSIONS[0]=".tdf"
		} else if (fileName.endsWith(OPEN_FILE_EXTENSIONS[1].substring(1))) {
			fileOpenedSuccessfully  = openBIN(fileName);
			filterExtensionIndex = 1;  // Dialog default to OPEN_FILE_EXTENSIONS[1]=".bin"
		} else if (fileName.endsWith(OPEN_FILE_EXTENSIONS[2].substring(1))) {
			openCSV(fileName);
			fileOpenedSuccessfully = true;
			filterExtensionIndex = 2;  // Dialog default to OPEN_FILE_EXTENSIONS[2]=".csv"

		} else {
			Logger
			.error("File extension must be one of the following: "
					+ Arrays.deepToString(OPEN_FILE_EXTENSIONS));
			return;
		}
	}

	/**
	 * Loads a CSV trace file into the viewer.
	 * 
	 * @param fileName
	 */
	public void openCSV(String fileName) {
		traceViewer.reset();

		traceViewer
		.setDataSetContext((new File(fileName)).getName());

		traceViewer.getTextTraceDataSource().setFileName(fileName);

		traceViewer.getSymbolicTranslator().set01_SymbolFiles("");

		traceViewer.selectDataSource("Trace CSV File Reader");

		traceViewer.selectBuffer("VirtualBuffer");
		traceViewer.traceViewerActivity.configureDataTypeCSV();
		traceViewer.runAll();
	}

	EtbSnapshotLoadedListener listener = new EtbSnapshotLoadedListener();
	/**
	 * Volatile so that the wait at the start of openEtbSnapshotSeries sees the flag cleared by
	 * endSnapshotSeries, even if that runs on another thread.
	 */
	volatile boolean activeListener = false;
	int snapshotFileIndex;
	String snapshotsDir;

	public void openEtbSnapshotSeries(String tdfsPath, boolean live) {
		while(activeListener); //wait if there is already another snapshot attempt active
		// At this point no other snapshot series is being loaded.
		File file = new File(tdfsPath);

		String tdfsFileName = file.getName();
		// The series file name must look like "<anything> - ETB_<name>.tdfs". For example, "run -
		// ETB_etb0.tdfs" gives etbName "etb0", and snapshots are read from the "etb0" folder next
		// to it.
		String etbName = tdfsFileName.substring(tdfsFileName.indexOf( " - ETB_") + " - ETB_".length(), tdfsFileName.indexOf(".tdfs"));
		snapshotsDir = file.getParent() + File.separator + etbName;

		snapshotFiles = FileUtil.getChildren(snapshotsDir, new FilenameFilter(){ public boolean accept(File dir, String name) { if(name.endsWith(".tdf")) return true; else return false; } });
		if(snapshotFiles == null || snapshotFiles.length == 0) {
			Logger.error("No ETB Drain Snapshot files found for " + tdfsPath);
			return;
		}

		// Sorting by name fixes the load order, and the first entry is opened directly.
		Arrays.sort(snapshotFiles);

		ArrayList<String> loadedSnapshotFiles;
		if(live){
			loadedSnapshotFiles = traceViewer.getLoadedSnapshotFiles();
			ArrayList<String> newSnapshotFiles = new ArrayList<String>();
			for(String snapshotFile : snapshotFiles){
				// Files already recorded through addLoadedSnapshotFile are skipped, so a live
				// refresh only loads new snapshots.
				if(loadedSnapshotFiles.contains(snapshotFile)) continue;
				newSnapshotFiles.add(snapshotFile);
			}
			if(newSnapshotFiles.isEmpty()) return; //no etb snapshots to load
			snapshotFiles = newSnapshotFiles.toArray(new String[0]);
		}else{
			traceViewer.reset();
			loadedSnapshotFiles = traceViewer.getLoadedSnapshotFiles();
		}

		// Index 0 is opened directly below, so the listener starts at 1. It is registered before
		// that open so it sees that load finish, and each of its appends chains the next one.
		// Multi-TDF mode also keeps OverlayAction disabled.
		if(snapshotFiles.length >= 1){
			snapshotFileIndex = 1;
				traceViewer.getDataProvider().addAnalysisFeatureEventListener(listener);
				activeListener = true;
				traceViewer.setMultiTdf(true); //prevents the auto snapshot load
		}

		//skip the program file dialog
		bypassOutFilenameDialog("");

		// The alternate name set just before this makes openTDF use it instead of showing the
		// program-file dialog if the program file is missing. Null clears it afterwards.
		String tdfFileName = snapshotsDir + File.separator + snapshotFiles[0];
		// Live mode with snapshots already shown appends to the current data. Otherwise the file
		// is opened without resetting the viewer; the non-live path has already reset it above.
		if(!loadedSnapshotFiles.isEmpty() && live){
			success = appendTDF(tdfFileName);
		}else{
			success = openTDF(tdfFileName, true);
		}
		
		//cleanup pre-set options
		bypassOutFilenameDialog(null);

		if(success){
			traceViewer.addLoadedSnapshotFile(snapshotFiles[0]);
		}
		else{Logger.warn("Error opening " + tdfFileName);
			endSnapshotSeries();
		};
	}

	boolean success;
	String[] snapshotFiles;

	/** Stops waiting for snapshots of the series, so that another series can be opened. */
	private void endSnapshotSeries() {
		traceViewer.getDataProvider().removeAnalysisFeatureEventListener(listener);
		activeListener = false;
	}

	/**
	 * This method is supposed to be called when a single etb snapshot has finished loading. 
	 * The method checks if there are more snapshots to append.
	 */
	class EtbSnapshotLoadedListener implements AnalysisFeatureEventListener{
		/**
		 * Runs each time an analysis run finishes. Every append starts another run, so the
		 * snapshots are loaded one after another until the list ends or an append fails, which
		 * ends the series.
		 */
		public void onDone() {
			if(snapshotFileIndex < snapshotFiles.length){
				//skip the program file dialog
				bypassOutFilenameDialog("");

				String tdfFileName = snapshotsDir + File.separator + snapshotFiles[snapshotFileIndex];
				success = appendTDF(tdfFileName);
				
				//cleanup pre-set options
				bypassOutFilenameDialog(null);

				if(success){
					traceViewer.addLoadedSnapshotFile(snapshotFiles[snapshotFileIndex]);
				}
				else{Logger.warn("Error opening " + tdfFileName);
					endSnapshotSeries();
				};
				snapshotFileIndex++;
			}
			else{
				endSnapshotSeries();
			}
		}
	}


	/**
	 * Attempts to open a TDF file. If it fails, it may not be a TDF file.
	 * @param fileName File to open
	 * @param etbSnapshot true when the file is an ETB snapshot loaded into the current viewer
	 * @return True if the TDF file was successfully open, false otherwise.
	 */
	public boolean openTDF(String fileName, boolean etbSnapshot) {
		// fileName is recorded even if the open fails, so getFile still returns it.
		fileOpenedSuccessfully = false;
		this.fileName = fileName;

		JTRACE.GetConnectedCPUNames();

		if(!TraceDataSource.checkTDFFile(fileName, true)){
			//If there is a problem, just return and don't open the file
			return false;
		}

		// Every return after this point must call DestroyTraceClient on this handle.
		int traceHandle = JTRACE.CreateTraceClient();
		if (!JTRACE.ReadTDFHeader(traceHandle, fileName)) {
			// couldn't read file
			Logger.error("Failed to read TDF header.");
			JTRACE.DestroyTraceClient(traceHandle);
			return false;
		}

		String programFileName = JTRACE.GetOutFileName(traceHandle);
		String sourcePaths = JTRACE.GetSourcePaths(traceHandle);
		boolean isSTM = JTRACE.isSTM(traceHandle);
		boolean isITM = JTRACE.isITM(traceHandle);
		boolean isARM = JTRACE.isARM(traceHandle);
		boolean isDSP = JTRACE.isDSP(traceHandle);

		// STM traces carry no program file, so the lookup is skipped. The pending extra source
		// paths are not consumed on this path; they stay set for the next non-STM open.
		if (isSTM) {
			programFileName = "";

		} else {
			// try opening the file
			try {
				new FileInputStream(programFileName).close();
			} catch (IOException e) {
				// Only the first alternate name is used, and it is then cleared, so each bypass
				// applies to a single open.
				if (scriptingAlternateOutFilenames != null) {
					programFileName = scriptingAlternateOutFilenames[0];
					scriptingAlternateOutFilenames = null;
				} else {
					// prompt for the OUT file
					FileDialog outFileDlg = new FileDialog(PlatformUI
							.getWorkbench().getActiveWorkbenchWindow()
							.getShell());
					outFileDlg.setFilterExtensions(SYMBOL_FILE_EXTENSIONS);
					outFileDlg.setText("Program file not found");
					if (outFileDlg.open() == null) {
						JTRACE.DestroyTraceClient(traceHandle);
						return false;
					}
					if (outFileDlg.getFilterPath().length() > 0) {
						programFileName = outFileDlg.getFilterPath()
						+ File.separatorChar + outFileDlg.getFileName();
					} else if (outFileDlg.getFileName().length() > 0) {
						programFileName = outFileDlg.getFileName();
					}
					if (programFileName == null) {
						JTRACE.DestroyTraceClient(traceHandle);
						return false;
					}
				}
				// The chosen or alternate program file is checked the same way before use.
				try {
					new FileInputStream(programFileName).close();
				} catch (IOException e1) {
					Logger.error("File not found.");
					JTRACE.DestroyTraceClient(traceHandle);
					return false;
				}
			}
			if (scriptingAdditionalSourcePaths != null
					&& scriptingAdditionalSourcePaths.equals("") == false) {
				sourcePaths = sourcePaths.concat(";").concat(
						scriptingAdditionalSourcePaths);
			}
			// Cleared after each use, so bypassSourcePathsDialog applies to one open only.
			scriptingAdditionalSourcePaths = null;
		}
		if (!etbSnapshot) { //if this is an Etb Snapshot, do not reset the viewer
			traceViewer.reset();
		}

		String dataSetContextName = (new File(fileName)).getName();
		if(etbSnapshot){
			// Snapshot names are cut at the first "_S" so that all snapshots share one context.
			// For example, "core_S003.tdf" gives "core". The name must contain "_S".
			dataSetContextName = dataSetContextName.substring(0, dataSetContextName.indexOf("_S")); //this section is needed to group the multiple tdf etb snapshots in a single context
		}
		traceViewer.setDataSetContext(dataSetContextName);
		traceViewer.setSTM(isSTM);
		traceViewer.setARM(isARM);
		traceViewer.setITM(isITM);
		traceViewer.setDSP(isDSP);

		// Set source mode to TDF
		traceViewer.getTraceDataSource().setTraceSourceMode(
				TraceDataSource.TRACE_SOURCE_MODE_FILE);
		traceViewer.getTraceDataSource().setTraceDataFileName(fileName);
		traceViewer.getTraceDataSource().setProgramFileName(programFileName);

		//set the options "not seen by user" - could be available from the TDF file
		IMetadata md =
			traceViewer.setEndpointInfo(null, programFileName, sourcePaths);
		if (md instanceof CpuInfo) {
			CpuInfo cpuInfo = (CpuInfo) md;
			traceViewer.setCpuFamilyInfo(traceHandle, cpuInfo);
		}
		//end set options

		JTRACE.DestroyTraceClient(traceHandle);

		traceViewer.getSymbolicTranslator().set01_SymbolFiles(programFileName);

		if (traceViewer.isAutoDiscoverSourcePaths()) {

			traceViewer.getSymbolicTranslator().set03_SourcePath(sourcePaths);
		}
		if (scripting == false) {
			traceViewer.getSourceCodeLookupAction().setAddressFieldName(
			"Program Address");
			traceViewer.getSourceCodeLookupAction().setSymbolFileName(
					programFileName);
			traceViewer.getSourceCodeLookupAction().setSearchPaths(sourcePaths);
		}
		// The data source must be selected before loadUserProperties, which depends on the
		// settings made above.
		traceViewer.selectDataSource("Trace Data Source");  //set before loadUserProperties="Trace Data Source"
		traceViewer.loadUserProperties(fileName); //This callback relies on lots of the above stuff!
		traceViewer.traceViewerActivity.configureDataType(isSTM, isITM);

		if(isSTM){
			TraceViewerManager.getDefault().configureDataExport(traceViewer.getTraceDataSource());
		}

		// A single file is indexed into the "Trace Viewer" buffer. Snapshots go into the
		// VirtualBuffer and run at once, which fires the series listener.
		if(!etbSnapshot){
			traceViewer.selectBuffer("Trace Viewer");
			traceViewer.startIndexing();
		}else{
			traceViewer.selectBuffer("VirtualBuffer");
			traceViewer.runAll();
		}
		fileOpenedSuccessfully = true;
		return true;
	}

	/**
	 * Converts a BIN file into TDF and then calls {@link #openTDF(String, boolean)} to show the converted TDF data.
	 * 
	 * @param fileName BIN file to convert to TDF.
	 * @return True if the converted TDF file was successfully opened, false otherwise.
	 */
	private boolean openBIN(String fileName) {
		Bin2TdfDialog bin2TdfDialog = new Bin2TdfDialog(null);

		//initialize the dialogs fields for the chosen bin file:
		bin2TdfDialog.setBinFileName(fileName);

		//let the user override / set the possible fields:
		if (bin2TdfDialog.open() != Window.OK) return false;

		int extensionIndex = fileName.lastIndexOf(".");
		if (extensionIndex == -1)
			extensionIndex = fileName.length();


		int separatorIndex = fileName.lastIndexOf(File.separator);
		// The converted file goes to the user temp directory, named after the BIN file's base
		// name. For example, ".../run.bin" gives "run.tdf". A name with no dot keeps its whole
		// base name.
		final String tdfFileName = Install.getUserTempDirectory() + (fileName.substring(separatorIndex + 1, extensionIndex)) + ".tdf";

		// convert from bin to tdf
		Bin2TdfDialog.ConfigProperties configProperties = bin2TdfDialog.getConfigProperties();
		String error = Bin2TdfUtil.bin2tdf(fileName, 
				configProperties.getOutfile(),
				configProperties.getProcId(),
				configProperties.getReceiver(),
				configProperties.getSourcePaths(),
				configProperties.getDeviceKey(),
				configProperties.getDcmFile(),
				configProperties.getOverlayFile(),
				tdfFileName);
		if (error != null) {
			ErrorDialog.openError(null, "Error", "Could not open " + fileName, new Status(IStatus.ERROR, "unknown", error));
			return false;
		}
		return openTDF(tdfFileName, false); //true if the converted TDF file was opened
	}
	
	public boolean appendTDF(String fileName){
		if(!TraceDataSource.checkTDFFile(fileName, true)){
			//If there is a problem, just return and don't open the file
			return false;
		}

		// Channel format is kept only while the appended file is loaded into the current data
		// source, so its channels match what is already shown. It is turned off again afterwards.
		traceViewer.getTraceDataSource().setKeepChannelFormat(true);
		traceViewer.getTraceDataSource().setTraceDataFileName(fileName);

		//rather than using a new dataSource, use the current one for loading the new tdf file:
		AnalysisPlugin.getDefault().startAnalysisFeature(traceViewer.getDataProvider(), null, true);
		traceViewer.getTraceDataSource().setKeepChannelFormat(false);
		return true;
	}

	/**
	 * Simulates user input for the program file dialog shown when the program file of a TDF file is not found.
	 * NOTE: The string received should be properly formated with file names separated by ";". 
	 * But keep in mind this will skip name verification for these dialogs, so make sure the files are available in the locations specified
	 * @param filenames replacement paths to the output file, or null to clear them
	 */
	public static void bypassOutFilenameDialog(String filenames) {
		if(filenames != null){
			// Names are split on ";". openTDF uses only element 0.
			scriptingAlternateOutFilenames = filenames.split(";");
		}else{
			scriptingAlternateOutFilenames = null;
		}
	}

	public static String[] getScriptingAlternateOutFilenames(){
		return scriptingAlternateOutFilenames;
	}


	/**
	 * Sets additional source paths that are appended to the source paths of the next TDF file opened.
	 * @param paths additional source paths
	 */
	public static void bypassSourcePathsDialog(String paths) {
		// Null is stored as "", which openTDF treats as nothing to append.
		if(paths == null){
			paths = "";
		}
		scriptingAdditionalSourcePaths = paths;
	}
	private String fileName;
}
