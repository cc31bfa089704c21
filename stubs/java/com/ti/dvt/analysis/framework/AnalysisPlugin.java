/* Stand-in for the CCS DVT framework's analysis plug-in: runs and resets the data flows of analysis features. */
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IDataProcessor;

public class AnalysisPlugin {

	private static final AnalysisPlugin instance = new AnalysisPlugin();

	public static AnalysisPlugin getDefault() {
		return instance;
	}

	/**
	 * Runs the feature's data flow: each source whose output reaches a buffer pushes at most maxRecords
	 * records (all when null). The stand-in always runs on the caller's thread.
	 */
	public void startAnalysisFeature(AnalysisFeature feature, Long maxRecords, boolean synchronous) {
		feature.run(maxRecords);
	}

	/** Resets every processor of the feature. */
	public void resetAnalysisFeature(AnalysisFeature feature) {
		for (IDataProcessor processor : feature.getDataProcessors())
			((DataProcessor) processor).reset();
	}

	public void setDataContext(AnalysisFeature feature, String dataContext) {
		feature.dataContext = dataContext;
	}

	public String getDataContext(AnalysisFeature feature) {
		return feature.dataContext;
	}
}
