/*
 * Creates a JFace action that is enabled and labelled "Source Code Tracking" on construction.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import org.eclipse.jface.action.Action;

public class SourceCodeTrackingAction extends Action {

	public SourceCodeTrackingAction() {
		setEnabled(true);
		setText("Source Code Tracking");
	}

	public void run() {
	}
}
