/* Stand-in for the CCS DVT framework's manager of the connections between views and buffers. */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.ui.views.IConnection;

import java.util.ArrayList;
import java.util.List;

public class ViewConnectionMgr {

	private final List<ViewConnection> connections = new ArrayList<ViewConnection>();

	public synchronized void connect(String viewId, String sourceName) {
		connections.add(new ViewConnection(viewId, sourceName));
	}

	public synchronized ArrayList<ViewConnection> getTargetConnections(String viewId) {
		ArrayList<ViewConnection> result = new ArrayList<ViewConnection>();
		for (ViewConnection connection : connections)
			if (connection.viewId.equals(viewId))
				result.add(connection);
		return result;
	}

	public synchronized void reconnectSource(IConnection connection, String sourceName) {
		((ViewConnection) connection).sourceName = sourceName;
	}
}
