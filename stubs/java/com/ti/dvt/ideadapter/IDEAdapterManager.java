/*
 * Stand-in for the CCS DVT framework's debugger adapter manager. The debugger of this world is driven by
 * the target settings file that the system property "trace.target" names (a properties file).
 */
package com.ti.dvt.ideadapter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class IDEAdapterManager {

	public interface IIDEAdapterManagerEventListener {
		void onIDEAdapterManagerEvent(int event);
	}

	private static final IDE ide = new IDE();

	public static IDE getCurrentIDE() {
		return ide;
	}

	/** @return the target settings as they are now; empty when no file is named or it cannot be read */
	public static Properties getTargetSettings() {
		Properties settings = new Properties();
		String fileName = System.getProperty("trace.target");
		if (fileName != null) {
			try (Reader reader = new FileReader(fileName)) {
				settings.load(reader);
			} catch (IOException e) {
				com.ti.dvt.datamodel.ui.Logger.error("Cannot read the target settings " + fileName, e);
			}
		}
		return settings;
	}

	/** @return a path of the target settings, relative ones taken from the settings file's folder */
	public static String resolveTargetPath(String path) {
		if (path == null || path.isEmpty() || new File(path).isAbsolute())
			return path;
		return new File(new File(System.getProperty("trace.target")).getAbsoluteFile().getParentFile(), path).getPath();
	}
}
