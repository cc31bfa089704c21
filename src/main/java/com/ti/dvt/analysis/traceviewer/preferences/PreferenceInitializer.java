/*
 * Registers default values for the two trace viewer preferences in the plug-in's preference store.
 */
package com.ti.dvt.analysis.traceviewer.preferences;

import com.ti.dvt.analysis.traceviewer.TraceViewerUIPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IPreferenceStore store = TraceViewerUIPlugin.getDefault().getPreferenceStore();

		// The default is given as the string "false", so automatic source paths stay enabled until
		// changed.
		store.setDefault(PreferenceConstants.P_DISABLE_AUTO_SOURCE_PATHS, "false");
		// The XML file path defaults to an empty string.
		store.setDefault(PreferenceConstants.P_PSEUDO_FUNCTION_NAMES_XML_FILE_PATH, "");
	}

}
