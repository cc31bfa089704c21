/* Stand-in for the CCS DVT framework's store of device metadata. */
package com.ti.dvt.datamodel.metadata.target;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfoStore {

	private final Map<String, DeviceInfo> devices = new LinkedHashMap<String, DeviceInfo>();

	/** @return false when a device of that name is held already */
	public synchronized boolean addDeviceInfo(DeviceInfo deviceInfo) {
		if (devices.containsKey(deviceInfo.getName()))
			return false;
		devices.put(deviceInfo.getName(), deviceInfo);
		return true;
	}

	public synchronized DeviceInfo findDeviceInfoByName(String name) {
		return devices.get(name);
	}
}
