/* Stand-in for the CCS DVT framework's view model: the views of a solution and their connections. */
package com.ti.dvt.ui.views;

public interface IViewModel {

	IViewInfo getViewInfo(String viewId);

	Object getConnectionMgr();
}
