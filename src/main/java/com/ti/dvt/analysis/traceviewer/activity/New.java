/*
 * Action whose each run builds and enables a fresh TraceViewerActivity, ignoring whether enable
 * succeeded.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import org.eclipse.jface.action.Action;

/**
 * Opens another Trace Viewer.
 */
public class New extends Action {

	public New() {
		setText("New");
		setToolTipText("Open another Trace Viewer");
	}

	public void run() {
		new TraceViewerActivity().enable();
	}
}
