/*
 * Stand-in for the CCS symbol manager. A program file (.out) of this world is a symbol table, one function
 * a line: "0x<address> <function> <source file> <line>".
 */
package com.ti.dvt.symbolmanager;

import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ideadapter.IDECPU;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class SymbolManager implements ISymbolManager {

	private static final SymbolManager instance = new SymbolManager();

	private static class Symbol implements ISymbol {
		final String name;
		final FunctionLineInfo lineInfo;

		Symbol(String name, FunctionLineInfo lineInfo) {
			this.name = name;
			this.lineInfo = lineInfo;
		}

		public String getName() {
			return name;
		}

		public FunctionLineInfo getFunctionLineInfoNearAddress(long address) {
			return lineInfo;
		}
	}

	private static class SymbolPackage implements ISymbolPackage {
		final TreeMap<Long, Symbol> functions = new TreeMap<Long, Symbol>();

		public ISymbol getFunctionSymbolByAddress(long address, int page, boolean exact) {
			Map.Entry<Long, Symbol> entry = functions.floorEntry(address);
			if (entry == null || (exact && entry.getKey() != address))
				return null;
			return entry.getValue();
		}
	}

	public static ISymbolManager get() {
		return instance;
	}

	public ISymbolPackage getSymbolPackage(String[] files, IDECPU cpu) {
		if (files == null && cpu != null && cpu.getProgramFile() != null)
			files = new String[] { cpu.getProgramFile() };
		if (files == null)
			return null;
		SymbolPackage symbolPackage = new SymbolPackage();
		for (String file : files) {
			try {
				for (String line : Files.readAllLines(new File(file).toPath())) {
					String[] parts = line.trim().split("\\s+");
					if (parts.length == 4)
						symbolPackage.functions.put(Long.decode(parts[0]), new Symbol(parts[1], new ISymbol.FunctionLineInfo(parts[2], Long.parseLong(parts[3]))));
				}
			} catch (IOException | NumberFormatException e) {
				Logger.warn("Cannot read symbols of " + file, e);
			}
		}
		return symbolPackage;
	}

	/** Adds to fullPaths where the file stands: itself when it exists, else in each search path that holds it. */
	public static void resolvePathName(String fileName, ArrayList<String> fullPaths, String[] searchPaths) {
		if (new File(fileName).isFile())
			fullPaths.add(fileName);
		for (String path : searchPaths) {
			File file = new File(path, fileName);
			if (!path.isEmpty() && file.isFile())
				fullPaths.add(file.getPath());
		}
	}
}
