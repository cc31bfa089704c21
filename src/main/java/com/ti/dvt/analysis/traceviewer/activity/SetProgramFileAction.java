package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.dvt.xds560trace.TraceDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Lets the user choose a new program (.out) file and reloads symbol information for the active
 * data source.
 */
public class SetProgramFileAction extends Action {

	private TraceViewer traceViewer;

	public SetProgramFileAction(TraceViewer traceViewer) {
		this.traceViewer = traceViewer;
		setText("Set Program File");
	}

	public void run() {

		String outFileName = traceViewer.getSymbolicTranslator().get01_SymbolFiles();

		String newOutFileName = null;
		FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		fd.setFileName(outFileName);
		fd.setFilterExtensions(new String[] { "*.out" });
		fd.setText("Set Program File");

		if (fd.open() == null) {
			return;
		}

		if (fd.getFilterPath().length() > 0) {
			newOutFileName = fd.getFilterPath() + File.separatorChar + fd.getFileName();
		} else if (fd.getFileName().length() > 0) {
			newOutFileName = fd.getFileName();
		}

		// Cancelling, an empty choice or picking the same file changes nothing.
		if (newOutFileName == null || newOutFileName.equals(outFileName)) {
			return;
		}

		// Make sure file is valid.
		try {
			// Opening and closing the file checks that it can be read before any state changes. On
			// failure only a log entry is written.
			new FileInputStream(newOutFileName).close();
		} catch (IOException e) {
			Logger.error("File not found: " + newOutFileName);
			return;
		}

		traceViewer.getSourceCodeLookupAction().setSymbolFileName(newOutFileName);

		// Changing program file name has different effects based on the data
		// source.
		if (traceViewer.getDataSourceName().equals("Trace Data Source")) {

			traceViewer.resetDataProvider();

			// Store change in trace data source.
			traceViewer.getTraceDataSource().setProgramFileName(newOutFileName);

			// Get the family ID of the target from the TDF header.
			String tdfFileName = traceViewer.getTraceDataSource().getTraceDataFileName();
			// A separate, short-lived trace client is used only to read the TDF header. It is
			// destroyed on both the failure and the success path.
			int traceClientHandle = JTRACE.CreateTraceClient();
			boolean ok = JTRACE.ReadTDFHeader(traceClientHandle, tdfFileName);
			if (!ok) {
				Logger.error("Failed to read TDF header.");
				JTRACE.DestroyTraceClient(traceClientHandle);
				return;
			}
			IMetadata info = traceViewer.setEndpointInfo(null, newOutFileName, traceViewer.getSymbolicTranslator().get03_SourcePath());
			if (info instanceof CpuInfo) {
				CpuInfo cpuInfo = (CpuInfo) info;
				// Must run before DestroyTraceClient, because it uses the header read into this
				// client.
				traceViewer.setCpuFamilyInfo(traceClientHandle, cpuInfo);
			}
			JTRACE.DestroyTraceClient(traceClientHandle);

			// Store change in symbolic translator.
			traceViewer.getSymbolicTranslator().set01_SymbolFiles(newOutFileName);

			// Restart indexing.
			traceViewer.startIndexing();

		} else if (traceViewer.getDataSourceName().equals("Trace CSV File Reader")) {

			// Re-open CSV file and re-read all the data.
			traceViewer.resetDataProvider();

			// Store change in symbolic translator.
			traceViewer.getSymbolicTranslator().set01_SymbolFiles(newOutFileName);

			// Selecting the other source and then the CSV reader again re-selects the reader after
			// the symbol file change.
			traceViewer.selectDataSource("Trace Data Source");
			traceViewer.selectDataSource("Trace CSV File Reader");
			
			traceViewer.setEndpointInfo(null, newOutFileName, traceViewer.getSymbolicTranslator().get03_SourcePath());

			traceViewer.runAll();
		}
	}

	/**
	 * Disabled for live CPU trace, while running, when no data is loaded, or with multiple TDFs.
	 */
	public boolean isEnabled() {
		boolean enabledState = true;
		if (traceViewer.getTraceDataSource().getTraceSourceMode().equals(TraceDataSource.TRACE_SOURCE_MODE_CPU)) {
			// No effect if data is coming from the target.
			enabledState = false;
		}
		else if (traceViewer.getDataProvider().isRunning()) {
			// No effect if running.
			enabledState = false;
		} else if (!traceViewer.getDataProvider().isDataAvailable()) {
			// Disabled if no data is loaded.
			enabledState = false;
		} 
		else if (traceViewer.isMultiTdf()) {
			enabledState = false;
		}
		return enabledState;
	}
}
