/* Stand-in for the TI utility plug-in's dialog that edits a list of search paths kept in a preference store. */
package com.ti.util.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Shell;

public class SetPathsDialog extends Dialog {

	private final PreferenceStore store;
	private final String key;

	public SetPathsDialog(PreferenceStore store, String key) {
		super((Shell) null);
		this.store = store;
		this.key = key;
	}
}
