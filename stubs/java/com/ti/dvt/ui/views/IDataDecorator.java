/* Stand-in for the CCS DVT framework's data decorator: a buffer that decorates the data of the processor feeding it. */
package com.ti.dvt.ui.views;

public interface IDataDecorator {

	/** @return the processor whose output feeds this one */
	Object getInput();
}
