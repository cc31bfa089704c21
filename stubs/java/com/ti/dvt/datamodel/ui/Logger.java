/* Stand-in for the CCS DVT framework's error log: writes to java.util.logging under the name "com.ti.dvt". */
package com.ti.dvt.datamodel.ui;

import java.util.logging.Level;

public class Logger {

	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.ti.dvt");

	public static void error(String message) {
		log.log(Level.SEVERE, message);
	}

	public static void error(String message, Throwable t) {
		log.log(Level.SEVERE, message, t);
	}

	public static void error(String message, Throwable t, String dataContext) {
		log.log(Level.SEVERE, dataContext + ": " + message, t);
	}

	public static void warn(String message) {
		log.log(Level.WARNING, message);
	}

	public static void warn(String message, Throwable t) {
		log.log(Level.WARNING, message, t);
	}
}
