/* Stand-in for the CCS DVT framework's metadata announcing that a program was loaded on a CPU. */
package com.ti.dvt.datamodel.metadata.target;

import com.ti.dvt.datamodel.metadata.IMetadata;

public class ProgramLoadedEvent implements IMetadata {

	private final String cpuName;
	private final String outFilesPaths;
	private final String sourceFilesPaths;

	public ProgramLoadedEvent(String cpuName, String outFilesPaths, String sourceFilesPaths) {
		this.cpuName = cpuName;
		this.outFilesPaths = outFilesPaths;
		this.sourceFilesPaths = sourceFilesPaths;
	}
}
