/* Stand-in for the CCS symbol manager. */
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

public interface ISymbolManager {

	/** @return the symbols of the files, or of the program loaded on the CPU when files is null */
	ISymbolPackage getSymbolPackage(String[] files, IDECPU cpu);
}
