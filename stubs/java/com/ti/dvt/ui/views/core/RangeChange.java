/* Stand-in for the CCS DVT framework's range change: the x value of the record that a pane marks. */
package com.ti.dvt.ui.views.core;

public class RangeChange {

	private final double markerValue;

	public RangeChange(double markerValue) {
		this.markerValue = markerValue;
	}

	public double getMarkerValue() {
		return markerValue;
	}
}
