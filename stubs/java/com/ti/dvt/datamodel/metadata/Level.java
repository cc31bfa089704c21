/* Stand-in for the CCS DVT framework's severity of a status message. */
package com.ti.dvt.datamodel.metadata;

public enum Level {
	INFO, WARNING, ERROR
}
