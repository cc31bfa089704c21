/* Stand-in for the CCS DVT framework's STM channel packet: the data of one STM message. */
package com.ti.dvt.datamodel.streamingchannel;

public class StmChannelDataPacket implements IDataPacket {

	private final String cpuName;
	private final int cpuId;
	private final int channelNumber;
	private final byte[] byteData;

	public StmChannelDataPacket(String cpuName, int cpuId, int channelNumber, byte[] byteData) {
		this.cpuName = cpuName;
		this.cpuId = cpuId;
		this.channelNumber = channelNumber;
		this.byteData = byteData;
	}

	public String getCpuName() {
		return cpuName;
	}

	public int getCpuId() {
		return cpuId;
	}

	public int getChannelNumber() {
		return channelNumber;
	}

	public byte[] getByteData() {
		return byteData;
	}

	public int getSize() {
		return byteData.length;
	}
}
