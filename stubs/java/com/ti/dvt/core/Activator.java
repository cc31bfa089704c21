/* Stand-in for the CCS DVT core plug-in's activator, which the Trace Viewer starts before itself. */
package com.ti.dvt.core;

public class Activator {

	private static final Activator instance = new Activator();

	public static Activator getDefault() {
		return instance;
	}
}
