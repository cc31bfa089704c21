/* Stand-in for the CCS DVT framework's listener to the runs of one data source. */
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.IFlowControl;

public interface DataSourceEventListener {

	void onPreRunAnalysisFeature(IFlowControl.ISource dataSource);

	void onPostRunAnalysisFeature(IFlowControl.ISource2 dataSource);
}
