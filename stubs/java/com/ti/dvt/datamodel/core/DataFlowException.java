/* Stand-in for the CCS DVT framework's data flow error: a processor could not deliver its data. */
package com.ti.dvt.datamodel.core;

public class DataFlowException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataFlowException(String message, Throwable cause) {
		super(message, cause);
	}
}
