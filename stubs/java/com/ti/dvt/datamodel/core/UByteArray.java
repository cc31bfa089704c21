/* Stand-in for the CCS DVT framework's byte array record field (such as a trace position). */
package com.ti.dvt.datamodel.core;

public class UByteArray implements IDataField {

	private final byte[] storage;

	public UByteArray(byte[] storage) {
		this.storage = storage;
	}

	public Object getStorage() {
		return storage;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : storage)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
