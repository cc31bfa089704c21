/* Stand-in for the CCS DVT framework's data stream provider (such as UIA): its stream inputs and outputs. */
package com.ti.dvt.datamodel.streamingchannel;

public interface IDataStreamIOProvider {

	IDataStreamInput getDataStreamInput(String id);

	DataStreamOutput getDataStreamOutput(String id);

	String getProviderName();
}
