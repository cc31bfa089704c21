/* Stand-in for the CCS DVT framework's record field type: one field of a trace record. */
package com.ti.dvt.datamodel.core;

public interface IDataField {
}
