/* Stand-in for the CCS DVT framework's numeric record field. */
package com.ti.dvt.datamodel.core;

public class Numeric implements IDataField {

	private final Long value;
	private final boolean hex;

	/**
	 * @param value the number, or null when the field holds no valid number
	 * @param hex true to show it in hexadecimal
	 */
	public Numeric(Long value, boolean hex) {
		this.value = value;
		this.hex = hex;
	}

	public boolean isValidNumber() {
		return value != null;
	}

	public long longValue() {
		return value;
	}

	public String toString() {
		if (value == null)
			return "";
		return hex ? "0x" + Long.toHexString(value).toUpperCase() : Long.toString(value);
	}
}
