/* Stand-in for the CCS DVT framework's device metadata: a device by name and device key. */
package com.ti.dvt.datamodel.metadata.target;

public class DeviceInfo {

	private final String name;
	private String deviceKey;
	private boolean stmSupport;

	public DeviceInfo(String name, String deviceKey, boolean stmSupport) {
		this.name = name;
		this.deviceKey = deviceKey;
		this.stmSupport = stmSupport;
	}

	public String getName() {
		return name;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public void setStmSupport(boolean stmSupport) {
		this.stmSupport = stmSupport;
	}
}
