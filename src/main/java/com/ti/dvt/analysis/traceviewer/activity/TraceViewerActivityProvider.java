/*
 * Supplies an activity provider whose constructor registers one trace viewer activity.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.control.engine.activities.ActivityProvider;

public class TraceViewerActivityProvider extends ActivityProvider
{

	public TraceViewerActivityProvider()
	{
		addActivity(new TraceViewerActivity());
	}
}
