/* Stand-in for the CCS DVT framework's ETB drain packet: a part of one ETB snapshot from the UIA stream. */
package com.ti.dvt.datamodel.streamingchannel;

import java.nio.ByteBuffer;

public class EtbDrainDataPacket implements IDataPacket {

	public enum DataType {
		CPU_TRACE, STM_TRACE
	}

	private final int[] endpointIds;
	private final int snapshotNumber;
	private final boolean firstPacket;
	private final boolean lastPacket;
	private final DataType dataType;
	private final ByteBuffer data;

	public EtbDrainDataPacket(int[] endpointIds, int snapshotNumber, boolean firstPacket, boolean lastPacket, DataType dataType, ByteBuffer data) {
		this.endpointIds = endpointIds;
		this.snapshotNumber = snapshotNumber;
		this.firstPacket = firstPacket;
		this.lastPacket = lastPacket;
		this.dataType = dataType;
		this.data = data;
	}

	public int[] getEndpointIds() {
		return endpointIds;
	}

	public int getSnapshotNumber() {
		return snapshotNumber;
	}

	public boolean isFirstPacket() {
		return firstPacket;
	}

	public boolean isLastPacket() {
		return lastPacket;
	}

	public DataType getDataType() {
		return dataType;
	}

	public ByteBuffer getData() {
		return data;
	}
}
