/* Stand-in for the CCS DVT framework's data stream output: sends packets to the input it is connected to. */
package com.ti.dvt.datamodel.streamingchannel;

public class DataStreamOutput {

	private volatile IDataStreamInput input;

	public void connectTo(IDataStreamInput input) {
		this.input = input;
	}

	/** Sends a packet to the connected input; without one it is dropped. */
	public void send(IDataPacket dataPacket) {
		IDataStreamInput target = input;
		if (target != null)
			target.processStreamData(dataPacket);
	}
}
