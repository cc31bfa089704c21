/* Stand-in for the CCS DVT framework's proxy buffer assistant: fetches the records that a proxy buffer shows. */
package com.ti.dvt.datamodel.core.proxybuffer;

public interface IProxyBufferAssistant {

	boolean fetchRecords(long startRecord, long numRecords, String[] fieldNames, String dataSetType, int recordStorageBlockIndex);

	long getRecordCount();

	void clearRecords();
}
