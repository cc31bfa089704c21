/* Stand-in for the CCS DVT framework's view description with its panes. */
package com.ti.dvt.ui.views;

public interface IViewInfo {

	interface IPaneInfo {
		Object getProperties();

		void setProperties(Object properties);

		/** @return the pane that shows this pane's data, or null while no view shows it */
		IPane getPane();
	}

	IPaneInfo getPaneInfo(String paneId);
}
