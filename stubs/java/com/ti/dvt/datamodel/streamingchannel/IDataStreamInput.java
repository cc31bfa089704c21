/* Stand-in for the CCS DVT framework's data stream input: receives the packets of a stream. */
package com.ti.dvt.datamodel.streamingchannel;

public interface IDataStreamInput {

	void processStreamData(IDataPacket dataPacket);
}
