/* Stand-in for the CCS DVT framework's pane: the table of a view that shows a buffer's records. */
package com.ti.dvt.ui.views;

import java.beans.PropertyChangeListener;

import org.eclipse.ui.IViewPart;

public interface IPane {

	String getID();

	/** Listeners get a RangeChange as new value when the selected record changes. */
	void addRangeChangeListener(PropertyChangeListener listener);

	IViewPart getViewPart();

	/** @return the buffer shown */
	Object getInput();

	/** @return an IStructuredSelection of the selected records (IDataField[]) */
	Object getSelectedObject();

	/** Applies the pane properties of the pane info. */
	void loadProperties();
}
