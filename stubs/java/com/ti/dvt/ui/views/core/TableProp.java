/* Stand-in for the CCS DVT framework's table pane properties (a JavaBean, kept with XMLEncoder). */
package com.ti.dvt.ui.views.core;

public class TableProp {

	private boolean hideColumnsByDefault;
	private boolean allowSort = true;
	private String xFieldName;
	private String[] visibleColumns = new String[0];

	/** @return true when only the visible columns are shown */
	public boolean isHideColumnsByDefault() {
		return hideColumnsByDefault;
	}

	public void setHideColumnsByDefault(boolean hideColumnsByDefault) {
		this.hideColumnsByDefault = hideColumnsByDefault;
	}

	public boolean isAllowSort() {
		return allowSort;
	}

	public void setAllowSort(boolean allowSort) {
		this.allowSort = allowSort;
	}

	public String getXFieldName() {
		return xFieldName;
	}

	public void setXFieldName(String xFieldName) {
		this.xFieldName = xFieldName;
	}

	public String[] getVisibleColumns() {
		return visibleColumns;
	}

	public void setVisibleColumns(String[] visibleColumns) {
		this.visibleColumns = visibleColumns;
	}
}
