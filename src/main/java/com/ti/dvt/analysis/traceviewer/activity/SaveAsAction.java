/*
 * Saves the trace data behind a TraceViewer to a TDF file that the user chooses. run first picks a
 * default file name based on the trace source mode. It also pushes the translator's source paths
 * to the trace client so they are saved with the data. It then loops on a save dialog until the
 * user cancels or a file is written. setEnabled and isEnabled share the enabledState field, and
 * isEnabled can only clear it, so a true result needs setEnabled(true) to set it first.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.analysis.traceviewer.TraceViewerUIPlugin;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.dvt.xds560trace.TraceDataSource;
import com.ti.util.File.FileUtil;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class SaveAsAction extends Action {

	private TraceViewer traceViewer;
	private boolean enabledState;

	public SaveAsAction(TraceViewer traceViewer) {
		this.traceViewer = traceViewer;
		setText("Save");
		setImageDescriptor(TraceViewerUIPlugin.getImageDescriptor("icons/save.gif"));
		setToolTipText("Save");
	}

	public void run() {

		// The handle names the trace client that every JTRACE call below acts on, including the
		// final SaveTDF.
		int traceClientHandle = traceViewer.getTraceDataSource().GetTraceClientHandle();
		String traceSourceMode = traceViewer.getTraceDataSource().getTraceSourceMode();

		// Default the new TDF file name to the current name.
		String initialFileName = null;

		if (traceSourceMode.equals(TraceDataSource.TRACE_SOURCE_MODE_FILE)) {
			initialFileName = traceViewer.getTraceDataSource().getTraceDataFileName();

			// Update source paths so they persist.
			JTRACE.SetSourcePaths(traceClientHandle, traceViewer.getSymbolicTranslator().get03_SourcePath());

		} else if (traceSourceMode.equals(TraceDataSource.TRACE_SOURCE_MODE_CPU)) {
			// In CPU mode the default is the program file name with its extension swapped, so
			// "app.out" gives "app.tdf". A name with no dot, or whose only dot is its first
			// character, such as "app", gets ".tdf" appended. A null or empty name leaves no
			// default.
			String outFileName = JTRACE.GetOutFileName(traceClientHandle);
			if (outFileName != null && !outFileName.equals("")) {
				int i = outFileName.lastIndexOf('.');
				if (i > 0) {
					initialFileName = outFileName.substring(0, i) + ".tdf";
				} else {
					initialFileName = outFileName + ".tdf";
				}
			}

			// Update source paths so they persist.
			String sourcePaths = traceViewer.getSymbolicTranslator().get03_SourcePath();
			if (sourcePaths != null) {
				JTRACE.SetSourcePaths(traceClientHandle, sourcePaths);
			}
		}

		// Ask again until saved or cancelled; the current TDF may not be
		// overwritten.
		while (true) {
			FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.SAVE);
			fd.setFileName(initialFileName);
			fd.setFilterExtensions(new String[] { "*.tdf" });
			fd.setText("Save As");

			if (fd.open() == null) {
				return;
			}

			// Build the full file name.
			String tdfFileName = null;
			// With a filter path the chosen name is joined to it with the platform separator;
			// otherwise the bare name is used as typed.
			if (fd.getFilterPath().length() > 0) {
				tdfFileName = fd.getFilterPath() + File.separatorChar + fd.getFileName();
			} else if (fd.getFileName().length() > 0) {
				tdfFileName = fd.getFileName();
			}

			// Add .tdf extension if necessary.
			if (!FilenameUtils.isExtension(tdfFileName, "tdf")) {
				tdfFileName += ".tdf";
			}

			// Disallow overwriting current TDF.
			if (tdfFileName.equals(traceViewer.getTraceDataSource().getTraceDataFileName())) {
				MessageDialog.openInformation(null, "Trace Viewer", "This file is currently open. Please choose another filename.");
				continue;
			}

			// If file already exists, ask to overwrite.
			boolean save = true;
			// Declining the overwrite leaves save false, so the loop shows the dialog again rather
			// than returning.
			if (FileUtil.fileExist(tdfFileName)) {
				save = MessageDialog.openQuestion(null, "Trace Viewer", "File already exists. Overwrite it?");
			}
			if (save) {
				JTRACE.SaveTDF(traceClientHandle, tdfFileName);
				// User properties are written only after SaveTDF, and they are keyed to the new
				// file name.
				traceViewer.saveUserProperties(tdfFileName, true);
				break;
			}
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		if (!enable) {
			enabledState = false;
		} else {
			enabledState = true;
			enabledState = isEnabled();
		}
		super.setEnabled(enabledState);
	}

	public boolean isEnabled() {
		if (!traceViewer.getDataSourceName().equals("Trace Data Source")) {
			enabledState = false;
		}
		else if (traceViewer.isMultiTdf()) {
			enabledState = false;
		}
		return enabledState;
	}
}
