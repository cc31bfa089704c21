/* Stand-in for the CCS DVT framework's data stream packet. */
package com.ti.dvt.datamodel.streamingchannel;

public interface IDataPacket {
}
