/* Stand-in for the CCS DVT framework's CPU endpoint metadata. */
package com.ti.dvt.datamodel.metadata.target;

public class CpuInfo extends EndpointInfo {

	/** A range of STM channels. */
	public static class Range {
		private final int start;
		private final int end;

		public Range(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}
	}

	private int cpuFamily;
	private int cpuSubFamily;
	private int cpuRevision;
	private double cpuFrequencyInHz;
	private String isaType;
	private Range stmChannelRange;

	public CpuInfo(int id) {
		super(id);
	}

	public int getCpuFamily() {
		return cpuFamily;
	}

	public void setCpuFamily(int cpuFamily) {
		this.cpuFamily = cpuFamily;
	}

	public int getCpuSubFamily() {
		return cpuSubFamily;
	}

	public void setCpuSubFamily(int cpuSubFamily) {
		this.cpuSubFamily = cpuSubFamily;
	}

	public int getCpuRevision() {
		return cpuRevision;
	}

	public void setCpuRevision(int cpuRevision) {
		this.cpuRevision = cpuRevision;
	}

	public void setCpuFrequencyInHz(double cpuFrequencyInHz) {
		this.cpuFrequencyInHz = cpuFrequencyInHz;
	}

	public void setIsaType(String isaType) {
		this.isaType = isaType;
	}

	public Range getStmChannelRange() {
		return stmChannelRange;
	}

	public void setStmChannelRange(Range stmChannelRange) {
		this.stmChannelRange = stmChannelRange;
	}
}
