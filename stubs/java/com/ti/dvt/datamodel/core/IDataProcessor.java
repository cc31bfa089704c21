/* Stand-in for the CCS DVT framework's data processor: a named part of a data flow with inputs and outputs. */
package com.ti.dvt.datamodel.core;

public interface IDataProcessor {

	String getName();

	DataModel.Output getOutput(int i);

	DataModel.Input getInput(int i);
}
