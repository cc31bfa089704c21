/*
 * Stand-in for the CCS DVT framework's registry of data stream providers. As CCS starts its UIA plug-in,
 * the registry starts the UIA provider of this world, the Trace Viewer's own UiaStub, when it is first used.
 */
package com.ti.dvt.datamodel.streamingchannel;

import com.ti.dvt.datamodel.ui.Logger;

import java.util.ArrayList;
import java.util.List;

public class DataStreamIOProviderRegistry {

	private static final String UIA_PROVIDER_CLASS = "com.ti.dvt.analysis.traceviewer.UiaStub";

	private static DataStreamIOProviderRegistry instance;

	private final List<IDataStreamIOProvider> providers = new ArrayList<IDataStreamIOProvider>();

	public static synchronized DataStreamIOProviderRegistry getInstance() {
		if (instance == null) {
			instance = new DataStreamIOProviderRegistry();
			try {
				Class.forName(UIA_PROVIDER_CLASS, true, DataStreamIOProviderRegistry.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				Logger.error("UIA data stream provider not found", e);
			}
		}
		return instance;
	}

	public synchronized void register(IDataStreamIOProvider provider) {
		providers.add(provider);
	}

	public synchronized IDataStreamIOProvider getProviderByName(String name) {
		for (IDataStreamIOProvider provider : providers)
			if (provider.getProviderName().equals(name))
				return provider;
		return null;
	}
}
