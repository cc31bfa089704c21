/*
 * Action that connects the given Trace Viewer's activity to a live trace source the user picks:
 * run reads the connected names from the manager, reports when there are none, or else offers them
 * in a list dialog with the first preselected and passes the chosen name to connectTo.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.analysis.traceviewer.TraceViewerManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Lets the user choose one of the Channel Server's connected trace sources
 * and connects the Trace Viewer to it.
 */
public class ConnectToAction extends Action {

	private TraceViewer traceViewer;

	public ConnectToAction(TraceViewer traceViewer) {
		this.traceViewer = traceViewer;
		setText("Connect");
		setToolTipText("Connect to a live trace source");
	}

	public void run() {
		String[] traceNames = TraceViewerManager.getDefault().getConnectedTraceNames();
		// Null and empty both mean nothing to choose, and this check also keeps traceNames[0]
		// below from failing on an empty array.
		if (traceNames == null || traceNames.length == 0) {
			MessageDialog.openInformation(null, "Trace Viewer", "No trace source is connected to the Channel Server.");
			return;
		}

		ListDialog dialog = new ListDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		dialog.setTitle("Connect");
		dialog.setMessage("Choose a trace source:");
		dialog.setContentProvider(ArrayContentProvider.getInstance());
		dialog.setLabelProvider(new LabelProvider());
		dialog.setInput(traceNames);
		dialog.setInitialSelections(new Object[] { traceNames[0] });
		// Cancel or an empty selection returns without connecting, and only the first selected
		// name is ever used.
		if (dialog.open() != Window.OK || dialog.getResult().length == 0) {
			return;
		}

		traceViewer.traceViewerActivity.connectTo((String) dialog.getResult()[0]);
	}
}
