/* Stand-in for the CCS DVT framework's status message metadata, shown by the views of the flow. */
package com.ti.dvt.datamodel.metadata;

public class StatusInfo implements IMetadata {

	private final Level level;
	private final String message;
	private final String id;

	public StatusInfo(Level level, String message, String id) {
		this(level, message, id, false);
	}

	/** @param persistent true when the message stays until replaced */
	public StatusInfo(Level level, String message, String id, boolean persistent) {
		this.level = level;
		this.message = message;
		this.id = id;
	}

	public String getMessage() {
		return message;
	}
}
