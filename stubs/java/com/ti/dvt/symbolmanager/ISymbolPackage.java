/* Stand-in for the CCS symbol manager's symbol package: the symbols of the program files of a CPU. */
package com.ti.dvt.symbolmanager;

public interface ISymbolPackage {

	/** @return the function that holds the address (the closest one at or below it), or null */
	ISymbol getFunctionSymbolByAddress(long address, int page, boolean exact);
}
