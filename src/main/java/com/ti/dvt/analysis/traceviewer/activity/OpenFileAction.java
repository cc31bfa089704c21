/*
 * JFace action labelled "Open..." that builds one OpenFile helper from the trace viewer and passes
 * every run to it.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;

import org.eclipse.jface.action.Action;

public class OpenFileAction
extends Action 
{
	private OpenFile openFile;
	
	
	public OpenFileAction(TraceViewer traceViewer)
	{
		openFile = new OpenFile (traceViewer);
		setText("Open...");	
	}
	
	public OpenFile getOpenFile()
	{
		return (openFile);
	}
	
	public void run() {
		openFile.run();
	}

	/**
	 * Reports enabled whatever setEnabled was given, because the inherited state is ignored.
	 */
	public boolean isEnabled()
	{
		return (true);
	}
}
