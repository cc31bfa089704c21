/* Stand-in for the CCS DVT framework's System Trace Module endpoint metadata. */
package com.ti.dvt.datamodel.metadata.target;

public class StmInfo extends EndpointInfo {

	public StmInfo(int id) {
		super(id);
	}
}
