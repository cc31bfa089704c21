/*
 * Stand-in for the XDS560 trace library's data source: decodes the records of a TDF file (FILE mode) or of
 * a trace source's receiver (CPU mode) through a JTRACE trace client. With indexing it only counts the
 * records it decoded; else it sends records from its position to its output. CPU records carry Cycle,
 * Program Address, Load Address, Trace Status and Trace Position Data; STM records Time, Channel and Data.
 * With data export, the STM records of the export channel range go to its data stream output.
 */
package com.ti.dvt.xds560trace;

import com.ti.dvt.datamodel.core.DataFlowException;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IFlowControl;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.UByteArray;
import com.ti.dvt.datamodel.metadata.target.EndpointInfo;
import com.ti.dvt.datamodel.streamingchannel.DataStreamOutput;
import com.ti.dvt.datamodel.streamingchannel.StmChannelDataPacket;
import com.ti.dvt.datamodel.ui.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TraceDataSource extends DataProcessor implements IFlowControl.ISource2 {

	public static final String TRACE_SOURCE_MODE_CPU = "CPU";
	public static final String TRACE_SOURCE_MODE_FILE = "FILE";

	private static final String[] CPU_FIELDS = { "Cycle", "Program Address", "Load Address", "Trace Status", "Trace Position Data" };
	private static final String[] STM_FIELDS = { "Time", "Channel", "Data" };

	private String traceSourceMode = TRACE_SOURCE_MODE_FILE;
	private String connectedCpu;
	private String traceDataFileName;
	private String programFileName;
	private EndpointInfo endpointInfo;
	private int handle = -1;

	private boolean keepDecoderAlive;
	private boolean keepChannelFormat;
	private boolean repeatCycleFieldValue;
	private boolean indexingEnabled;
	private boolean indexing;
	private int recordStorageBlockCapacity;
	private long decodedRecords;
	private boolean furthestDecodedRecordUpdated;
	private long position;
	private String[] selectedFields;
	private double seekReadSeconds;
	private double sendTraceDataSeconds;

	private final DataStreamOutput dataStreamOutput = new DataStreamOutput();
	private boolean dataExport;
	private int exportChannelStart;
	private int exportChannelEnd;

	/** @return true when the file is a TDF with a trace header; else logs an error when reportErrors */
	public static boolean checkTDFFile(String fileName, boolean reportErrors) {
		Map<String, byte[]> sections = JTRACE.readSections(fileName);
		boolean ok = sections != null && sections.containsKey("Trace Header");
		if (!ok && reportErrors)
			Logger.error("Not a trace data file (TDF): " + fileName);
		return ok;
	}

	public String getTraceSourceMode() {
		return traceSourceMode;
	}

	public void setTraceSourceMode(String traceSourceMode) {
		this.traceSourceMode = traceSourceMode;
	}

	public void setConnectedCPU(String cpuName) {
		connectedCpu = cpuName;
	}

	public String getTraceDataFileName() {
		return traceDataFileName;
	}

	/** Selects the TDF file to decode; its records are read at once. */
	public synchronized void setTraceDataFileName(String fileName) {
		traceDataFileName = fileName;
		destroyDecoder();
		decoder();
		position = 0;
		decodedRecords = 0;
	}

	public void setProgramFileName(String programFileName) {
		this.programFileName = programFileName;
	}

	public EndpointInfo getEndpointInfo() {
		return endpointInfo;
	}

	public void setEndpointInfo(EndpointInfo endpointInfo) {
		this.endpointInfo = endpointInfo;
	}

	/** Creates the decoder of the connected CPU's trace. */
	public synchronized void createTraceDecoder(boolean reuse) {
		destroyDecoder();
		handle = JTRACE.CreateTraceClient();
		if (!JTRACE.FillCPUInfoFromChannelServer(handle, connectedCpu))
			Logger.error("Trace decoder: unknown trace source " + connectedCpu);
	}

	/** @return the decoder's trace client; a file's is created when first needed */
	private synchronized JTRACE.TraceClient decoder() {
		if (handle < 0 && TRACE_SOURCE_MODE_FILE.equals(traceSourceMode) && traceDataFileName != null) {
			long start = System.nanoTime();
			handle = JTRACE.CreateTraceClient();
			if (!JTRACE.readTDF(JTRACE.client(handle), traceDataFileName))
				throw new DataFlowException("Cannot decode " + traceDataFileName, null);
			seekReadSeconds += (System.nanoTime() - start) / 1e9;
		}
		return JTRACE.client(handle);
	}

	private void destroyDecoder() {
		if (handle >= 0)
			JTRACE.DestroyTraceClient(handle);
		handle = -1;
	}

	public synchronized int GetTraceClientHandle() {
		decoder();
		return handle;
	}

	public void setKeepDecoderAlive(boolean keepDecoderAlive) {
		this.keepDecoderAlive = keepDecoderAlive;
	}

	public void setKeepChannelFormat(boolean keepChannelFormat) {
		this.keepChannelFormat = keepChannelFormat;
	}

	public void setRepeatCycleFieldValue(boolean repeatCycleFieldValue) {
		this.repeatCycleFieldValue = repeatCycleFieldValue;
	}

	// ---- indexing and record storage

	public void configureRecordStorageBlockCapacity(int capacity) {
		recordStorageBlockCapacity = capacity;
	}

	public int getRecordStorageBlockCapacity() {
		return recordStorageBlockCapacity;
	}

	public void configureRecordStorageBlock(int index) {
	}

	public void enableBlockProcessing(boolean enable) {
	}

	public void enableIndexing(int recordsPerIndexPage) {
		indexingEnabled = true;
	}

	public void disableIndexing() {
		indexingEnabled = false;
	}

	public void configureForIndexing() {
		indexing = indexingEnabled;
	}

	public void restoreFromIndexing() {
		indexing = false;
	}

	public synchronized boolean isIndexingComplete() {
		JTRACE.TraceClient client = decoder();
		return client == null || decodedRecords >= client.rows.size();
	}

	/** @return true once after the number of decoded records grew */
	public synchronized boolean isFurthestDecodedRecordUpdated() {
		boolean updated = furthestDecodedRecordUpdated;
		furthestDecodedRecordUpdated = false;
		return updated;
	}

	public synchronized long getRecordCount() {
		return decodedRecords;
	}

	public synchronized void clearRecords() {
		decodedRecords = 0;
		position = 0;
	}

	public void selectFields(String[] fieldNames) {
		selectedFields = fieldNames;
	}

	public void goToRecord(long record) {
		position = record;
	}

	public void updateProgress(int done, int total) {
	}

	public double GetSeekReadSeconds() {
		return seekReadSeconds;
	}

	public double getSendTraceDataSeconds() {
		return sendTraceDataSeconds;
	}

	// ---- STM data export

	public DataStreamOutput getDataStreamOutput() {
		return dataStreamOutput;
	}

	public void enableDataExport(boolean enable) {
		dataExport = enable;
	}

	public void setStmDataExportChannelRange(int start, int end) {
		exportChannelStart = start;
		exportChannelEnd = end;
	}

	// ---- data flow

	public synchronized void reset() {
		if (!keepDecoderAlive)
			destroyDecoder();
		decodedRecords = 0;
		position = 0;
	}

	public synchronized void run(Long maxRecords) {
		JTRACE.TraceClient client = decoder();
		if (client == null)
			return;
		int total = client.rows.size();
		if (indexing) {
			long end = maxRecords == null ? total : Math.min(total, decodedRecords + maxRecords);
			for (long i = decodedRecords; i < end; i++)
				exportStm(client, (int) i);
			furthestDecodedRecordUpdated = end > decodedRecords;
			decodedRecords = Math.max(decodedRecords, end);
			return;
		}
		long start = System.nanoTime();
		boolean stm = client.get("CPUType").equalsIgnoreCase("STM") || client.get("CPUType").equalsIgnoreCase("ITM");
		String[] allFields = stm ? STM_FIELDS : CPU_FIELDS;
		List<String> names = new ArrayList<String>();
		for (String name : allFields)
			if (selectedFields == null || Arrays.asList(selectedFields).contains(name))
				names.add(name);
		IChannelDescriptor format = new IChannelDescriptor.Fields(names.toArray(new String[0]));
		long end = maxRecords == null ? total : Math.min(total, position + maxRecords);
		for (; position < end; position++) {
			IDataField[] all = decode(client, (int) position);
			IDataField[] record = new IDataField[names.size()];
			for (int i = 0; i < record.length; i++)
				record[i] = all[Arrays.asList(allFields).indexOf(names.get(i))];
			getOutput(0).send(format, record);
		}
		sendTraceDataSeconds += (System.nanoTime() - start) / 1e9;
	}

	private static String value(JTRACE.TraceClient client, String[] row, String field) {
		int i = client.fields.indexOf(field);
		return i < 0 || i >= row.length ? "" : row[i].trim();
	}

	private static Long number(String value) {
		try {
			return Long.decode(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Decodes a record; a Program Address in an overlay gets the chosen or the automatic load address. */
	private IDataField[] decode(JTRACE.TraceClient client, int index) {
		String[] row = client.rows.get(index);
		if (client.get("CPUType").equalsIgnoreCase("STM") || client.get("CPUType").equalsIgnoreCase("ITM"))
			return new IDataField[] { new Numeric(number(value(client, row, "Time")), false),
					new Numeric(number(value(client, row, "Channel")), false), new Numeric(number(value(client, row, "Data")), true) };

		String cycle = value(client, row, "Cycle");
		for (int i = index - 1; repeatCycleFieldValue && cycle.isEmpty() && i >= 0; i--)
			cycle = value(client, client.rows.get(i), "Cycle");
		Long programAddress = number(value(client, row, "Program Address"));
		Long loadAddress = number(value(client, row, "Load Address"));
		String status = value(client, row, "Trace Status");
		Long positionValue = number(value(client, row, "Trace Position Data"));
		byte[] tracePosition = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(positionValue == null ? index : positionValue.intValue()).array();

		JTRACE.Overlay overlay = programAddress == null ? null : client.overlayAt(programAddress);
		if (overlay != null) {
			long offset = programAddress - overlay.runStart;
			long[] choice = new long[1];
			if (JTRACE.GetOverlayChoice(handle, tracePosition, choice)) {
				loadAddress = choice[0] + offset;
				status = "User selected overlay";
			} else if (overlay.loads.length > 1 && client.overlayAnalysisMode == JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeManual.ordinal()) {
				status = "Overlay selection is ambiguous";
			} else {
				loadAddress = overlay.loads[0] + offset;
				Long previous = index == 0 ? null : number(value(client, client.rows.get(index - 1), "Program Address"));
				JTRACE.Overlay previousOverlay = previous == null ? null : client.overlayAt(previous);
				if (previousOverlay == null || previousOverlay.runStart != overlay.runStart)
					status = "Start of overlay";
			}
		}
		return new IDataField[] { new Numeric(number(cycle), false), new Numeric(programAddress, true), new Numeric(loadAddress, true),
				new Label(status), new UByteArray(tracePosition) };
	}

	private void exportStm(JTRACE.TraceClient client, int index) {
		if (!dataExport || !client.get("CPUType").equalsIgnoreCase("STM"))
			return;
		IDataField[] record = decode(client, index);
		if (!((Numeric) record[1]).isValidNumber() || !((Numeric) record[2]).isValidNumber())
			return;
		int channel = (int) ((Numeric) record[1]).longValue();
		if (channel < exportChannelStart || channel > exportChannelEnd)
			return;
		byte[] data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) ((Numeric) record[2]).longValue()).array();
		dataStreamOutput.send(new StmChannelDataPacket(client.get("CPUName"), client.getInt("CPUID"), channel, data));
	}
}
