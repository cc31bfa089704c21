/* Stand-in for the CCS DVT framework's pane view: the workbench view that shows one pane of an activity. */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.ui.views.IPane;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ViewPart;

public class PaneView extends ViewPart implements IPane {

	public static final String ID = "com.ti.dvt.ui.views.core.PaneView";

	private final PropertyChangeSupport rangeChange = new PropertyChangeSupport(this);
	private AnalysisFeature.View view;

	public void createPartControl(Composite parent) {
		view = AnalysisFeature.findView(getViewSite().getSecondaryId());
		view.pane = this;
	}

	public void setFocus() {
	}

	public IPane getPane() {
		return this;
	}

	public IStatusLineManager getStatusManager() {
		return getViewSite().getActionBars().getStatusLineManager();
	}

	public String getID() {
		return view.paneId;
	}

	public void addRangeChangeListener(PropertyChangeListener listener) {
		rangeChange.addPropertyChangeListener(listener);
	}

	public IViewPart getViewPart() {
		return this;
	}

	public Object getInput() {
		return null;
	}

	public Object getSelectedObject() {
		return StructuredSelection.EMPTY;
	}

	public void loadProperties() {
	}
}
