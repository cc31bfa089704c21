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
	 * Starts the feature's data flow and returns: on the feature's data flow thread, each source whose
	 * output reaches a buffer pushes at most maxRecords records (all when null) and fires "Request
	 * Complete"; then the feature's listeners are told. The stand-in runs every request the same way.
	 */
	public void startAnalysisFeature(AnalysisFeature feature, Long maxRecords, boolean interactive) {
		feature.start(maxRecords);
	}

	/** Resets every processor of the feature. */
	public void resetAnalysisFeature(AnalysisFeature feature) {
		for (IDataProcessor processor : feature.getDataProcessors())
			((DataProcessor) processor).reset();
		feature.changed();
	}

	public void setDataContext(AnalysisFeature feature, String dataContext) {
		feature.dataContext = dataContext;
	}

	public String getDataContext(AnalysisFeature feature) {
		return feature.dataContext;
	}
}
