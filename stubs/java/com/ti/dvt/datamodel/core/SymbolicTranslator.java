/*
 * Stand-in for the CCS DVT framework's symbolic translator: adds the field "Function", the function of each
 * record's Program Address, from the symbols of the program files or, once an IDE device is set, of the
 * program that the debugger has loaded on it. User pseudo function names come from a properties XML file (entry key = start address,
 * value = name); they name the code from their address on within a program function.
 */
package com.ti.dvt.datamodel.core;

import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SymbolicTranslator extends DataProcessor {

	private static final String FUNCTION_FIELD = "Function";

	private String symbolFiles = "";
	private String ideDevice;
	private String sourcePath = "";
	private boolean generateFunction;
	private String userFunctionsFile;
	private int family;
	private int subFamily;
	private int revision;
	private boolean functionSelected = true;

	private ISymbolPackage symbols;
	private final TreeMap<Long, String> userFunctions = new TreeMap<Long, String>();
	private boolean symbolsLoaded;
	private IChannelDescriptor inputFormat;
	private IChannelDescriptor outputFormat;

	public String get01_SymbolFiles() {
		return symbolFiles;
	}

	public synchronized void set01_SymbolFiles(String symbolFiles) {
		this.symbolFiles = symbolFiles == null ? "" : symbolFiles;
		ideDevice = null;
		symbolsLoaded = false;
	}

	public synchronized void set02_IDEDevice(String ideDevice) {
		this.ideDevice = ideDevice;
		symbolsLoaded = false;
	}

	public String get03_SourcePath() {
		return sourcePath;
	}

	public void set03_SourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void set16_Family(int family) {
		this.family = family;
	}

	public void set17_SubFamily(int subFamily) {
		this.subFamily = subFamily;
	}

	public void set18_Revision(int revision) {
		this.revision = revision;
	}

	/** @param generateFunction true to name an address by the closest function at or below it */
	public void set19_GenerateFunction(boolean generateFunction) {
		this.generateFunction = generateFunction;
	}

	public synchronized void set20_UserFunctions(String userFunctionsFile) {
		this.userFunctionsFile = userFunctionsFile;
		symbolsLoaded = false;
	}

	public SymbolicTranslator getSymbolicOperator() {
		return this;
	}

	/** @return true when the symbols are wanted, so that the address fields are needed */
	public boolean selectFields(String[] fieldNames) {
		functionSelected = fieldNames == null || Arrays.asList(fieldNames).contains(FUNCTION_FIELD);
		return functionSelected;
	}

	public synchronized void reset() {
		symbolsLoaded = false;
	}

	private void loadSymbols() {
		symbolsLoaded = true;
		if (ideDevice != null)
			symbols = SymbolManager.get().getSymbolPackage(null, IDEAdapterManager.getCurrentIDE().getCPUByName(ideDevice));
		else
			symbols = symbolFiles.isEmpty() ? null : SymbolManager.get().getSymbolPackage(symbolFiles.split(";"), null);
		userFunctions.clear();
		if (userFunctionsFile == null || userFunctionsFile.isEmpty())
			return;
		Properties names = new Properties();
		try (InputStream in = new FileInputStream(userFunctionsFile)) {
			names.loadFromXML(in);
			for (String address : names.stringPropertyNames())
				userFunctions.put(Long.decode(address), names.getProperty(address));
		} catch (IOException | NumberFormatException e) {
			Logger.warn("Cannot read pseudo function names from " + userFunctionsFile, e);
		}
	}

	private String functionName(long address) {
		ISymbol symbol = symbols == null ? null : symbols.getFunctionSymbolByAddress(address, -1, !generateFunction);
		Map.Entry<Long, String> user = generateFunction ? userFunctions.floorEntry(address) : null;
		if (user != null && (symbol == null || symbols.getFunctionSymbolByAddress(user.getKey(), -1, false) == symbol))
			return user.getValue();
		return symbol == null ? "" : symbol.getName();
	}

	protected synchronized void process(IChannelDescriptor format, IDataField[] record) {
		int address;
		try {
			address = format.findField("Program Address");
		} catch (NoSuchFieldException e) {
			address = -1;
		}
		if (address < 0 || !functionSelected) {
			super.process(format, record);
			return;
		}
		if (!symbolsLoaded)
			loadSymbols();
		if (format != inputFormat) {
			String[] names = new String[format.fieldCount() + 1];
			for (int i = 0; i < format.fieldCount(); i++)
				names[i] = format.fieldName(i);
			names[names.length - 1] = FUNCTION_FIELD;
			inputFormat = format;
			outputFormat = new IChannelDescriptor.Fields(names);
		}
		IDataField[] translated = Arrays.copyOf(record, record.length + 1);
		IDataField programAddress = record[address];
		boolean valid = programAddress instanceof Numeric && ((Numeric) programAddress).isValidNumber();
		translated[record.length] = new Label(valid ? functionName(((Numeric) programAddress).longValue()) : "");
		super.process(outputFormat, translated);
	}
}
