/* Stand-in for the CCS DVT framework's context menu of an activity. */
package com.ti.dvt.control.engine.types;

public class ContextMenu {

	public void dispose() {
	}
}
