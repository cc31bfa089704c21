/* Stand-in for the TI utility plug-in's part manager: finds the pane view that shows a DVT view. */
package com.ti.util.ui;

import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.core.PaneView;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class PartManager {

	/** @return the open view part that shows the DVT view, or null; call on the UI thread */
	public static IViewPart getViewPart(String viewId) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null || window.getActivePage() == null)
			return null;
		IViewReference reference = window.getActivePage().findViewReference(PaneView.ID, viewId);
		return reference == null ? null : reference.getView(false);
	}

	public static IPane getPane(String viewId) {
		IViewPart part = getViewPart(viewId);
		return part instanceof PaneView ? ((PaneView) part).getPane() : null;
	}
}
