/* Stand-in for the CCS DVT framework's virtual buffer: keeps every record that reaches its input. */
package com.ti.dvt.datamodel.core.virtualbuffer;

import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.ui.views.IDataDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VirtualBuffer extends DataProcessor implements IBuffer, IDataDecorator {

	private final List<IDataField[]> records = Collections.synchronizedList(new ArrayList<IDataField[]>());
	private IChannelDescriptor format;

	public long getRecordCount() {
		return records.size();
	}

	public IDataField[] getRecord(long index) {
		return records.get((int) index);
	}

	public IChannelDescriptor getFormat() {
		return format;
	}

	public Object getInput() {
		return getInput(0).getSource();
	}

	protected void process(IChannelDescriptor format, IDataField[] record) {
		this.format = format;
		records.add(record);
	}

	public void reset() {
		records.clear();
	}
}
