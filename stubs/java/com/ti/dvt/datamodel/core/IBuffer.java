/* Stand-in for the CCS DVT framework's buffer: holds records that a view shows. */
package com.ti.dvt.datamodel.core;

public interface IBuffer {

	interface IDiscontinuityEvent {
		void onDiscontinuity(String discontinuityMessage);
	}

	IChannelDescriptor getFormat();

	void addDiscontinuityEventListener(IDiscontinuityEvent listener);

	void processDiscontinuity(String discontinuityMessage);

	long getRecordCount();

	IDataField[] getRecord(long index);
}
