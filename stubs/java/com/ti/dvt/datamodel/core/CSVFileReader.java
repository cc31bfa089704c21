/*
 * Stand-in for the CCS DVT framework's CSV file reader: a source that sends the records of a CSV file (a line
 * of field names, then a line a record). Values that are numbers (decimal or 0x hex) become Numeric fields.
 */
package com.ti.dvt.datamodel.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class CSVFileReader extends DataProcessor implements IFlowControl.ISource2 {

	private String fileName;
	private long position;

	public synchronized void setFileName(String fileName) {
		this.fileName = fileName;
		position = 0;
	}

	public synchronized void reset() {
		position = 0;
	}

	public synchronized void run(Long maxRecords) {
		if (fileName == null)
			return;
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(fileName).toPath());
		} catch (IOException e) {
			throw new DataFlowException("Cannot read " + fileName, e);
		}
		if (lines.isEmpty())
			return;
		String[] names = lines.get(0).split(",", -1);
		for (int i = 0; i < names.length; i++)
			names[i] = names[i].trim();
		IChannelDescriptor format = new IChannelDescriptor.Fields(names);
		long sent = 0;
		for (int line = 1 + (int) position; line < lines.size() && (maxRecords == null || sent < maxRecords); line++) {
			position++;
			if (lines.get(line).trim().isEmpty())
				continue;
			String[] values = lines.get(line).split(",", -1);
			IDataField[] record = new IDataField[names.length];
			for (int i = 0; i < names.length; i++) {
				String value = i < values.length ? values[i].trim() : "";
				try {
					record[i] = new Numeric(Long.decode(value), value.startsWith("0x"));
				} catch (NumberFormatException e) {
					record[i] = new Label(value);
				}
			}
			getOutput(0).send(format, record);
			sent++;
		}
	}
}
