package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Shows the facts of the Trace Viewer's connection: the connected CPU,
 * its clock, the trace data clock and the Channel Server's error, if any.
 */
public class DiagnosticsAction extends Action {

	private TraceViewer traceViewer;

	public DiagnosticsAction(TraceViewer traceViewer) {
		this.traceViewer = traceViewer;
		setText("Diagnostics");
	}

	public void run() {
		String cpuName = traceViewer.getConnectedCpuName();
		String error = TraceViewerActivity.getChannelServerError();

		String message = "Connected CPU: " + (cpuName == null || cpuName.equals("") ? "none" : cpuName)
				+ "\nCPU frequency: " + traceViewer.getConnectedCpuMHzFrequency()
				+ "\nTrace data frequency: " + traceViewer.getTraceDataMHzFrequency()
				+ "\nChannel Server error: " + (error == null ? "none" : error);

		MessageDialog.openInformation(null, "Trace Viewer Diagnostics", message);
	}
}
