/* Stand-in for the CCS DVT framework's flow control types: the sources that a data flow runs. */
package com.ti.dvt.datamodel.core;

public interface IFlowControl {

	interface ISource extends IDataProcessor {

		/** Pushes at most maxRecords records (all when null) through the output. */
		void run(Long maxRecords);
	}

	interface ISource2 extends ISource {
	}
}
