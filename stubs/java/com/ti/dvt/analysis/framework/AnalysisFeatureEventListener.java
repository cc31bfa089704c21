/* Stand-in for the CCS DVT framework's listener to the runs of an analysis feature. */
package com.ti.dvt.analysis.framework;

public interface AnalysisFeatureEventListener {

	/** Called after each run of the feature's data flow. */
	void onDone();
}
