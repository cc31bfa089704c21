/*
 * Stand-in for the CCS DVT framework's base of its data processors: a name, one input, one output and
 * discontinuity listeners. Records and metadata that arrive are passed on unless a processor handles them;
 * the last status message is kept, for the views.
 */
package com.ti.dvt.datamodel.core;

import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.StatusInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DataProcessor implements IDataProcessor {

	private String name;
	private final DataModel.Input input = new DataModel.Input(this);
	private final DataModel.Output output = new DataModel.Output(this);
	private final List<IBuffer.IDiscontinuityEvent> discontinuityListeners = new CopyOnWriteArrayList<IBuffer.IDiscontinuityEvent>();
	private volatile StatusInfo statusInfo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataModel.Output getOutput(int i) {
		return output;
	}

	public DataModel.Input getInput(int i) {
		return input;
	}

	public void addDiscontinuityEventListener(IBuffer.IDiscontinuityEvent listener) {
		discontinuityListeners.add(listener);
	}

	public void removeDiscontinuityEventListener(IBuffer.IDiscontinuityEvent listener) {
		discontinuityListeners.remove(listener);
	}

	public void processDiscontinuity(String discontinuityMessage) {
		for (IBuffer.IDiscontinuityEvent listener : discontinuityListeners)
			listener.onDiscontinuity(discontinuityMessage);
	}

	/** A record that arrives at the input. */
	protected void process(IChannelDescriptor format, IDataField[] record) {
		output.send(format, record);
	}

	/** Metadata that arrives at the input; the last status message is kept. */
	protected void processMetadata(IMetadata metadata) {
		if (metadata instanceof StatusInfo)
			statusInfo = (StatusInfo) metadata;
		output.sendMetadata(metadata);
	}

	/** @return the last status message that reached this processor, or null */
	public StatusInfo getStatusInfo() {
		return statusInfo;
	}

	/** Sends metadata to the processors downstream. */
	public void sendMetadata(IMetadata metadata) {
		output.sendMetadata(metadata);
	}

	/** Called when the analysis feature is reset. */
	public void reset() {
	}
}
