/* Stand-in for the TI utility plug-in's file opener: shows a source file at a line. */
package com.ti.util.ui;

import org.eclipse.ui.IWorkbenchPage;

public class OpenFileUtility {

	public void openFile(String fileName, int line, IWorkbenchPage page) {
	}
}
