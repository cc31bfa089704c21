/*
 * Lets the user edit the source file search paths and applies them to the trace viewer. run loads
 * the current paths into a temporary preference store under the key SourceCodePaths, opens the
 * paths dialog on it, and reads the edited value back from the same key. Once OK is pressed, it
 * resets the data provider and stores the paths in both the symbolic translator and the source
 * lookup action. It then updates endpoint info and restarts processing, with steps that differ by
 * data source.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.util.ui.dialogs.SetPathsDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.window.Window;

public class SetSourcePathsAction extends Action {

	private TraceViewer traceViewer;

	public SetSourcePathsAction(TraceViewer traceViewer) {
		this.traceViewer = traceViewer;
		setText("Set Source File Search Paths");
	}

	public void run() {

		PreferenceStore preferenceStore = new PreferenceStore();

		String sourceCodePaths = traceViewer.getSymbolicTranslator().get03_SourcePath();
		preferenceStore.putValue("SourceCodePaths", sourceCodePaths);
		SetPathsDialog setPathsDialog = new SetPathsDialog(preferenceStore, "SourceCodePaths");

		// Run the dialog synchronously and wait for completion.
		setPathsDialog.setBlockOnOpen(true);
		// Blocking means open returns the pressed button only after the dialog has closed and
		// written its result into the store.
		int buttonPressed = setPathsDialog.open();

		String newSourceCodePaths = preferenceStore.getString("SourceCodePaths");

		if (buttonPressed == Window.OK && sourceCodePaths != newSourceCodePaths) {

			if (traceViewer.getDataSourceName().equals("Trace Data Source")) {

				traceViewer.resetDataProvider();

				// Set user defined source code paths.
				traceViewer.getSymbolicTranslator().set03_SourcePath(newSourceCodePaths);

				// Notify the source code lookup action.
				SourceCodeLookupAction srcAction = traceViewer.getSourceCodeLookupAction();
				srcAction.setSearchPaths(newSourceCodePaths);

				// A connected CPU name takes precedence; without one, endpoint info is derived
				// from the translator's symbol files instead.
				if (traceViewer.getConnectedCpuName() != null && !traceViewer.getConnectedCpuName().equals(""))
					traceViewer.setEndpointInfo(traceViewer.getConnectedCpuName(), null, newSourceCodePaths);
				else
					traceViewer.setEndpointInfo(null, traceViewer.getSymbolicTranslator().get01_SymbolFiles(), newSourceCodePaths);

				// For the trace data source indexing is restarted, while the CSV reader branch
				// below re-reads everything with runAll.
				traceViewer.startIndexing();

			} else if (traceViewer.getDataSourceName().equals("Trace CSV File Reader")) {

				// Re-open CSV file and re-read all the data.
				traceViewer.resetDataProvider();

				// Set user defined source code paths.
				traceViewer.getSymbolicTranslator().set03_SourcePath(newSourceCodePaths);

				// Notify the source code lookup action.
				SourceCodeLookupAction srcAction = traceViewer.getSourceCodeLookupAction();
				srcAction.setSearchPaths(newSourceCodePaths);

				traceViewer.setEndpointInfo(null, traceViewer.getSymbolicTranslator().get01_SymbolFiles(), newSourceCodePaths);

				traceViewer.runAll();
			}
		}
	}

	public boolean isEnabled() {
		boolean enabledState = true;
		if (traceViewer.getDataProvider().isRunning()) {
			enabledState = false;
		}
		// This if is not chained to the one above, yet enabledState stays false once the provider
		// is running, because no branch sets it back to true.
		if (!traceViewer.getDataProvider().isDataAvailable()) {
			// Disabled if no data is loaded.
			enabledState = false;
		} else if (traceViewer.isSTM()) {
			// No effect on STM data.
			enabledState = false;
		}
		else if (traceViewer.isMultiTdf()) {
			enabledState = false;
		}
		return enabledState;
	}
}
