/*
 * Holds the string keys under which trace viewer preferences are stored, defaulted and read.
 */
package com.ti.dvt.analysis.traceviewer.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	public static final String P_DISABLE_AUTO_SOURCE_PATHS = "disableAutoSourcePaths";

	public static final String P_PSEUDO_FUNCTION_NAMES_XML_FILE_PATH = "pseudoFunctionNamesXmlFilePath";
}
