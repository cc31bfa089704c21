package com.ti.dvt.analysis.traceviewer.preferences;

import com.ti.dvt.analysis.traceviewer.TraceViewerUIPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences
 * dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we can use the
 * field support built into JFace that allows us to create a page that is
 * small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store 
 */
public class TracePreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * Creates a new preference page for the trace preferences.
	 */
	public TracePreferencePage() {
		super(GRID);
		setPreferenceStore(TraceViewerUIPlugin.getDefault().getPreferenceStore());
	}
	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	public void createFieldEditors() {
		
		BooleanFieldEditor disableAutoSourcePathsEditor = 
			new BooleanFieldEditor (PreferenceConstants.P_DISABLE_AUTO_SOURCE_PATHS, 
					"Disable auto-discovery of source files (Trace Viewer must be relaunched). Use Set Source File Search Paths to configure manually.",
					getFieldEditorParent());

		addField(disableAutoSourcePathsEditor);

		FileFieldEditor pseudoFunctionNamesEditor = 
			new FileFieldEditor (PreferenceConstants.P_PSEUDO_FUNCTION_NAMES_XML_FILE_PATH, 
					"Assign user-provided pseudo names fo assembly routines (Trace Viewer must be relaunched). If none is provided the closest previous symbol name is used. XML File:",
					true, getFieldEditorParent() );
		
		addField(pseudoFunctionNamesEditor);

	}

	public void init(IWorkbench workbench) {
	}
}
