/* Stand-in for the CCS DVT framework's endpoint metadata: a trace source of the target (CPU, STM or ETB). */
package com.ti.dvt.datamodel.metadata.target;

import com.ti.dvt.datamodel.metadata.IMetadata;

public class EndpointInfo implements IMetadata {

	private final int id;
	private String name;
	private String outFilesPaths;
	private String sourceFilesPaths;
	private boolean etbDrain;

	public EndpointInfo(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOutFilesPaths() {
		return outFilesPaths;
	}

	public void setOutFilesPaths(String outFilesPaths) {
		this.outFilesPaths = outFilesPaths;
	}

	public String getSourceFilesPaths() {
		return sourceFilesPaths;
	}

	public void setSourceFilesPaths(String sourceFilesPaths) {
		this.sourceFilesPaths = sourceFilesPaths;
	}

	/** @return true when the endpoint's trace is drained from an ETB through the UIA stream */
	public boolean isEtbDrain() {
		return etbDrain;
	}

	public void setEtbDrain(boolean etbDrain) {
		this.etbDrain = etbDrain;
	}
}
