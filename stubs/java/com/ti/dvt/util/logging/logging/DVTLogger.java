/* Stand-in for the CCS DVT logger: writes to java.util.logging under the class name given. */
package com.ti.dvt.util.logging.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DVTLogger {

	private final Logger log;

	private DVTLogger(String name) {
		log = Logger.getLogger(name);
	}

	public static DVTLogger getLogger(String className) {
		return new DVTLogger(className);
	}

	public static DVTLogger getLogger(Object owner) {
		return new DVTLogger(owner.getClass().getName());
	}

	public void trace(String className, String method, Object context, String message) {
		log.logp(Level.FINE, className, method, message);
	}

	public void logSevere(String className, String method, Object context, String message) {
		log.logp(Level.SEVERE, className, method, message);
	}

	public void logThrowable(String className, String method, Object context, String message, Throwable t) {
		log.logp(Level.SEVERE, className, method, message, t);
	}
}
