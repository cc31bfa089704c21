/* Stand-in for the CCS DVT framework's activity provider: the activities that a plug-in contributes to the host. */
package com.ti.dvt.control.engine.activities;

import java.util.ArrayList;
import java.util.List;

public class ActivityProvider {

	private final List<DataProviderActivity> activities = new ArrayList<DataProviderActivity>();

	protected void addActivity(DataProviderActivity activity) {
		activities.add(activity);
	}

	public List<DataProviderActivity> getActivities() {
		return activities;
	}
}
