/* Stand-in for the TI utility plug-in's file opener: shows a source file in a window, its line selected. */
package com.ti.util.ui;

import com.ti.dvt.datamodel.ui.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;

public class OpenFileUtility {

	private Shell shell;
	private Text text;

	public void openFile(String fileName, int line, IWorkbenchPage page) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(fileName));
		} catch (IOException e) {
			Logger.error("Cannot open " + fileName, e);
			return;
		}
		if (shell == null || shell.isDisposed()) {
			shell = new Shell(page.getWorkbenchWindow().getShell(), SWT.SHELL_TRIM);
			shell.setLayout(new FillLayout());
			shell.setSize(700, 450);
			text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		}
		shell.setText(fileName + ":" + line);
		text.setText(String.join("\n", lines));
		shell.open();
		int start = 0;
		for (int i = 0; i < line - 1 && i < lines.size(); i++)
			start += lines.get(i).length() + 1;
		text.setSelection(start, start + (line >= 1 && line <= lines.size() ? lines.get(line - 1).length() : 0));
		text.setTopIndex(Math.max(0, line - 5));
	}
}
