/* Stand-in for the CCS DVT framework's store of endpoint metadata. */
package com.ti.dvt.datamodel.metadata.target;

import java.util.ArrayList;
import java.util.List;

public class EndpointInfoStore {

	private final List<EndpointInfo> endpoints = new ArrayList<EndpointInfo>();

	public synchronized void add(EndpointInfo endpointInfo) {
		endpoints.add(endpointInfo);
	}

	public synchronized EndpointInfo[] getAll() {
		return endpoints.toArray(new EndpointInfo[0]);
	}

	public synchronized EndpointInfo findEndpointInfoById(int id) {
		for (EndpointInfo endpoint : endpoints)
			if (endpoint.getId() == id)
				return endpoint;
		return null;
	}

	public synchronized EndpointInfo findEndpointInfoByName(String name) {
		for (EndpointInfo endpoint : endpoints)
			if (endpoint.getName().equals(name))
				return endpoint;
		return null;
	}
}
