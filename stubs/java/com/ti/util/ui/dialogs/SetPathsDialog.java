/*
 * Stand-in for the TI utility plug-in's dialog that edits search paths kept in a preference store under a
 * key, as one string separated by ";". The dialog shows one path a line.
 */
package com.ti.util.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SetPathsDialog extends Dialog {

	private final PreferenceStore store;
	private final String key;
	private Text text;

	public SetPathsDialog(PreferenceStore store, String key) {
		super((Shell) null);
		this.store = store;
		this.key = key;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Search Paths");
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("Search paths, one a line:");
		text = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).hint(450, 150).applyTo(text);
		text.setText(store.getString(key).replace(";", text.getLineDelimiter()));
		return area;
	}

	protected void okPressed() {
		List<String> paths = new ArrayList<String>();
		for (String path : text.getText().split("\\R"))
			if (!path.trim().isEmpty())
				paths.add(path.trim());
		store.setValue(key, String.join(";", paths));
		super.okPressed();
	}
}
