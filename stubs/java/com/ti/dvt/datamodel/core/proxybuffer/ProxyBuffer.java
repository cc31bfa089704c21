/*
 * Stand-in for the CCS DVT framework's proxy buffer: holds no records of its own. It asks its assistant
 * for a page of records when one is read; the assistant's data flow delivers them to its input.
 */
package com.ti.dvt.datamodel.core.proxybuffer;

import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.ui.views.IDataDecorator;

import java.util.ArrayList;
import java.util.List;

public class ProxyBuffer extends DataProcessor implements IBuffer, IBuffer.IDiscontinuityEvent, IDataDecorator {

	private static final int PAGE_SIZE = 1000;

	private IProxyBufferAssistant assistant;
	private volatile long availableRecords;
	private IChannelDescriptor format;
	private final Object fetchLock = new Object();
	private volatile long pageStart = -1;
	private volatile List<IDataField[]> page = new ArrayList<IDataField[]>();

	public void registerAssistant(IProxyBufferAssistant assistant) {
		this.assistant = assistant;
	}

	/** Takes the number of records that the assistant can deliver now; the page read is read again. */
	public void updateAvailableNumberOfRecords() {
		availableRecords = assistant.getRecordCount();
		pageStart = -1;
	}

	public long getRecordCount() {
		return availableRecords;
	}

	public IDataField[] getRecord(long index) {
		long start = index - index % PAGE_SIZE;
		synchronized (fetchLock) {
			if (start != pageStart) {
				page = new ArrayList<IDataField[]>();
				pageStart = start;
				assistant.fetchRecords(start, Math.min(PAGE_SIZE, availableRecords - start), null, null, 0);
			}
			List<IDataField[]> records = page;
			int i = (int) (index - start);
			return i < records.size() ? records.get(i) : null;
		}
	}

	public IChannelDescriptor getFormat() {
		return format;
	}

	public Object getInput() {
		return getInput(0).getSource();
	}

	protected void process(IChannelDescriptor format, IDataField[] record) {
		this.format = format;
		page.add(record);
	}

	public void onDiscontinuity(String discontinuityMessage) {
		processDiscontinuity(discontinuityMessage);
	}

	public void reset() {
		if (assistant != null)
			assistant.clearRecords();
		availableRecords = 0;
		pageStart = -1;
	}
}
