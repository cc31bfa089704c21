/* Stand-in for the CCS DVT framework's store of what is known about the target: devices and endpoints. */
package com.ti.dvt.datamodel.metadata.target;

public class TargetMetadataStore {

	private static final TargetMetadataStore instance = new TargetMetadataStore();

	private final DeviceInfoStore deviceInfoStore = new DeviceInfoStore();
	private final EndpointInfoStore endpointInfoStore = new EndpointInfoStore();

	public static TargetMetadataStore getInstance() {
		return instance;
	}

	public DeviceInfoStore getDeviceInfoStore() {
		return deviceInfoStore;
	}

	public EndpointInfoStore getEndpointInfoStore() {
		return endpointInfoStore;
	}
}
