/* Stand-in for the CCS DVT framework's metadata: facts that travel with the data of a flow. */
package com.ti.dvt.datamodel.metadata;

public interface IMetadata {
}
