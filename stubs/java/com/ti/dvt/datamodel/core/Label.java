/* Stand-in for the CCS DVT framework's text record field. */
package com.ti.dvt.datamodel.core;

public class Label implements IDataField {

	private final String text;

	public Label(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
