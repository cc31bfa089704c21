/* Stand-in for the CCS DVT framework's connection of a view to the buffer it shows. */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.ui.views.IConnection;

public class ViewConnection implements IConnection {

	final String viewId;
	String sourceName;

	ViewConnection(String viewId, String sourceName) {
		this.viewId = viewId;
		this.sourceName = sourceName;
	}

	public String getSourceName() {
		return sourceName;
	}
}
