/* Stand-in for the CCS DVT framework's "show view" command: opens the view of an activity in the workbench. */
package com.ti.dvt.control.engine.types;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.control.engine.activities.DataProviderActivity;
import com.ti.dvt.ui.views.core.PaneView;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ViewShow {

	private String viewId;

	public void setAnalysisFeature(AnalysisFeature feature) {
	}

	public void setView(String viewId) {
		this.viewId = viewId;
	}

	public void setActivity(DataProviderActivity activity) {
	}

	/** Opens the view; without a workbench (scripting) there is nothing to show. */
	public void execute() throws Exception {
		if (viewId == null || !PlatformUI.isWorkbenchRunning())
			return;
		final Exception[] error = new Exception[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					page.showView(PaneView.ID, viewId, IWorkbenchPage.VIEW_ACTIVATE);
				} catch (PartInitException e) {
					error[0] = e;
				}
			}
		});
		if (error[0] != null)
			throw error[0];
	}
}
