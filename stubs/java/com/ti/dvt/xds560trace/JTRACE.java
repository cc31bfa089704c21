/*
 * Stand-in for the XDS560 trace library's Java interface (TraceFactory decoder and Channel Server client).
 * Trace clients hold a TDF header and the records of a file or of a receiver, in memory. The Channel Server
 * of this world is the target settings file (see IDEAdapterManager): its "sources", each with a "type"
 * (DSP, ARM, STM or ITM), "cpuHz", "traceHz", "outFile", "sourcePaths", "cpuId", "cpuFamily",
 * "cpuSubFamily", "cpuRevision", and "data", a CSV file of the records its receiver holds. Recording state
 * is kept in memory; trace events go to the registered handler by reflection, as the Channel Server does.
 * TDF: "TDF2", then sections of u32 size (of the whole section), u32 version, u32 name length, name, payload;
 * "Trace Header" holds properties text, "Trace Data" CSV text with a line of field names.
 */
package com.ti.dvt.xds560trace;

import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.xds560trace.JChannelServerProgress;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongConsumer;

public class JTRACE {

	public enum eChannelState {
		eUnInitialized, eCPUAdded, eStopped, eRecording, eChannelError
	}

	public enum eOverlayAnalysisMode {
		eOverlayAnalysisModeAutomatic, eOverlayAnalysisModeManual
	}

	/** A run address range of an overlay and the load addresses that may run there. */
	static class Overlay {
		long runStart;
		long runEnd;
		long[] loads;
	}

	/** The decoder state of one trace client. */
	static class TraceClient {
		final Properties header = new Properties();
		List<String> fields = new ArrayList<String>();
		List<String[]> rows = new ArrayList<String[]>();
		String cpuName;
		final Map<String, Long> overlayChoices = new HashMap<String, Long>();
		int overlayAnalysisMode;
		boolean overlayDataNeedsSaving;
		boolean redecodingSameData;

		String get(String key) {
			return header.getProperty(key, "");
		}

		int getInt(String key) {
			try {
				return Integer.decode(get(key).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		List<Overlay> overlays() {
			List<Overlay> overlays = new ArrayList<Overlay>();
			for (String part : get("Overlays").split(";")) {
				if (part.trim().isEmpty())
					continue;
				String[] runAndLoads = part.split("=");
				String[] run = runAndLoads[0].split("-");
				String[] loads = runAndLoads[1].split("\\|");
				Overlay overlay = new Overlay();
				overlay.runStart = Long.decode(run[0].trim());
				overlay.runEnd = Long.decode(run[1].trim());
				overlay.loads = new long[loads.length];
				for (int i = 0; i < loads.length; i++)
					overlay.loads[i] = Long.decode(loads[i].trim());
				overlays.add(overlay);
			}
			return overlays;
		}

		Overlay overlayAt(long programAddress) {
			for (Overlay overlay : overlays())
				if (programAddress >= overlay.runStart && programAddress <= overlay.runEnd)
					return overlay;
			return null;
		}
	}

	/** The Channel Server's state of one trace source. */
	private static class Channel {
		boolean recording;
		boolean hasData;
		String coffFile;
	}

	private static final Map<Integer, TraceClient> clients = new HashMap<Integer, TraceClient>();
	private static int nextHandle;
	private static final Map<String, Channel> channels = new HashMap<String, Channel>();
	private static boolean initialized;
	private static volatile JChannelServerProgress progressHandler;

	private static final ReentrantLock eventLock = new ReentrantLock();
	private static Method eventHandler;
	private static int eventType;
	private static String eventCpuName = "";
	private static int eventState;
	private static String eventStateDescription = "";
	private static boolean eventInitialized;
	private static boolean eventCanStart;
	private static boolean eventCanResume;
	private static boolean eventCanStop;
	private static boolean eventCanUploadData;
	private static String eventCoffFile;

	/** @return the folder of the emulation trace libraries (system property "emu.trace.lib"), with a trailing separator */
	public static String getEmuTraceLibPath() {
		String path = System.getProperty("emu.trace.lib", "");
		return path.isEmpty() || path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static synchronized void checkAndInitialize() {
		initialized = new File(getEmuTraceLibPath() + "libTraceFactory.so").isFile();
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	// ---- trace clients

	public static synchronized int CreateTraceClient() {
		clients.put(nextHandle, new TraceClient());
		return nextHandle++;
	}

	public static synchronized void DestroyTraceClient(int handle) {
		clients.remove(handle);
	}

	static synchronized TraceClient client(int handle) {
		return clients.get(handle);
	}

	/** @return the sections of a TDF file by name, or null when the file is not a TDF */
	static Map<String, byte[]> readSections(String fileName) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(new File(fileName).toPath());
		} catch (IOException e) {
			return null;
		}
		if (bytes.length < 4 || !new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("TDF2"))
			return null;
		Map<String, byte[]> sections = new LinkedHashMap<String, byte[]>();
		ByteBuffer buffer = ByteBuffer.wrap(bytes, 4, bytes.length - 4).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.remaining() >= 12) {
			int start = buffer.position();
			int size = buffer.getInt();
			buffer.getInt();
			int nameLength = buffer.getInt();
			if (size < 12 + nameLength || nameLength < 0 || start + size > bytes.length)
				return null;
			String name = new String(bytes, buffer.position(), nameLength, StandardCharsets.UTF_8);
			sections.put(name, Arrays.copyOfRange(bytes, start + 12 + nameLength, start + size));
			buffer.position(start + size);
		}
		return sections;
	}

	/** Reads CSV records into the client, telling how many characters it read so far. */
	static void readData(TraceClient client, BufferedReader csv, LongConsumer charactersRead) throws IOException {
		client.rows = new ArrayList<String[]>();
		String line = csv.readLine();
		client.fields = Arrays.asList(line == null ? new String[0] : line.split(",", -1));
		for (long read = 0; (line = csv.readLine()) != null; charactersRead.accept(read += line.length() + 1))
			if (!line.trim().isEmpty())
				client.rows.add(line.split(",", -1));
	}

	/** Reads the header and the records of a TDF file into the client. */
	static boolean readTDF(TraceClient client, String fileName) {
		Map<String, byte[]> sections = readSections(fileName);
		if (sections == null || !sections.containsKey("Trace Header"))
			return false;
		try {
			client.header.load(new StringReader(new String(sections.get("Trace Header"), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			return false;
		}
		byte[] data = sections.get("Trace Data");
		try {
			if (data != null)
				readData(client, new BufferedReader(new StringReader(new String(data, StandardCharsets.UTF_8))), read -> { });
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static boolean ReadTDFHeader(int handle, String fileName) {
		TraceClient client = client(handle);
		return client != null && readTDF(client, fileName);
	}

	private static void writeSection(ByteArrayOutputStream out, String name, String payload) {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
		ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		head.putInt(12 + nameBytes.length + payloadBytes.length).putInt(3).putInt(nameBytes.length);
		out.write(head.array(), 0, 12);
		out.write(nameBytes, 0, nameBytes.length);
		out.write(payloadBytes, 0, payloadBytes.length);
	}

	/** Writes a TDF file from a header and records. */
	static void writeTDF(String fileName, Properties header, List<String> fields, List<String[]> rows) throws IOException {
		StringWriter headerText = new StringWriter();
		header.store(headerText, null);
		StringBuilder data = new StringBuilder(String.join(",", fields)).append('\n');
		for (String[] row : rows)
			data.append(String.join(",", row)).append('\n');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("TDF2".getBytes(StandardCharsets.US_ASCII));
		writeSection(out, "Trace Header", headerText.toString());
		writeSection(out, "Trace Data", data.toString());
		File file = new File(fileName);
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			out.writeTo(stream);
		}
	}

	public static boolean SaveTDF(int handle, String fileName) {
		TraceClient client = client(handle);
		if (client == null)
			return false;
		try {
			writeTDF(fileName, client.header, client.fields, client.rows);
			return true;
		} catch (IOException e) {
			Logger.error("Cannot save " + fileName, e);
			return false;
		}
	}

	public static String GetOutFileName(int handle) {
		TraceClient client = client(handle);
		return client == null ? "" : client.get("OutFile");
	}

	public static String GetSourcePaths(int handle) {
		TraceClient client = client(handle);
		return client == null ? "" : client.get("SourcePaths");
	}

	public static void SetSourcePaths(int handle, String sourcePaths) {
		TraceClient client = client(handle);
		if (client != null)
			client.header.setProperty("SourcePaths", sourcePaths);
	}

	public static String GetCPUName(int handle) {
		TraceClient client = client(handle);
		return client == null ? "" : client.get("CPUName");
	}

	private static boolean isType(int handle, String type) {
		TraceClient client = client(handle);
		return client != null && client.get("CPUType").equalsIgnoreCase(type);
	}

	public static boolean isSTM(int handle) {
		return isType(handle, "STM");
	}

	public static boolean isITM(int handle) {
		return isType(handle, "ITM");
	}

	public static boolean isARM(int handle) {
		return isType(handle, "ARM");
	}

	public static boolean isDSP(int handle) {
		return isType(handle, "DSP");
	}

	private static int getInt(int handle, String key) {
		TraceClient client = client(handle);
		return client == null ? 0 : client.getInt(key);
	}

	public static int GetCPUFamily(int handle) {
		return getInt(handle, "CPUFamily");
	}

	public static int GetCPUSubFamily(int handle) {
		return getInt(handle, "CPUSubFamily");
	}

	public static int GetCPURevision(int handle) {
		return getInt(handle, "CPURevision");
	}

	public static int GetCPUID(int handle) {
		return getInt(handle, "CPUID");
	}

	public static double GetCPUHzFrequency(int handle) {
		TraceClient client = client(handle);
		return client == null || client.get("CPUHz").isEmpty() ? 0 : Double.parseDouble(client.get("CPUHz"));
	}

	// ---- Channel Server

	private static List<String> sources() {
		List<String> names = new ArrayList<String>();
		for (String name : IDEAdapterManager.getTargetSettings().getProperty("sources", "").split(","))
			if (!name.trim().isEmpty())
				names.add(name.trim());
		return names;
	}

	private static String setting(String cpuName, String key) {
		return IDEAdapterManager.getTargetSettings().getProperty(cpuName + "." + key, "");
	}

	private static synchronized Channel channel(String cpuName) {
		Channel channel = channels.get(cpuName);
		if (channel == null) {
			channel = new Channel();
			String data = IDEAdapterManager.resolveTargetPath(setting(cpuName, "data"));
			channel.hasData = !data.isEmpty() && new File(data).isFile();
			channels.put(cpuName, channel);
		}
		return channel;
	}

	/** @return the names of the trace sources connected to the Channel Server */
	public static String[] GetConnectedCPUNames() {
		return sources().toArray(new String[0]);
	}

	public static boolean FillCPUInfoFromChannelServer(int handle, String cpuName) {
		TraceClient client = client(handle);
		if (client == null || !sources().contains(cpuName))
			return false;
		Channel channel = channel(cpuName);
		String outFile = IDEAdapterManager.resolveTargetPath(setting(cpuName, "outFile"));
		boolean isStm = setting(cpuName, "type").equalsIgnoreCase("STM");
		if (!isStm && channel.coffFile == null && !new File(outFile).isFile())
			raiseTraceEvent(1, cpuName, outFile);
		if (channel.coffFile != null)
			outFile = channel.coffFile;
		client.cpuName = cpuName;
		client.header.setProperty("CPUName", cpuName);
		client.header.setProperty("CPUType", setting(cpuName, "type"));
		client.header.setProperty("OutFile", isStm ? "" : outFile);
		client.header.setProperty("SourcePaths", String.join(";", Arrays.stream(setting(cpuName, "sourcePaths").split(";"))
				.map(path -> IDEAdapterManager.resolveTargetPath(path.trim())).toArray(String[]::new)));
		for (String key : new String[] { "CPUID", "CPUFamily", "CPUSubFamily", "CPURevision" })
			client.header.setProperty(key, setting(cpuName, key.substring(0, 3).toLowerCase() + key.substring(3)));
		client.header.setProperty("Overlays", setting(cpuName, "overlays"));
		return true;
	}

	public static boolean FillCPUClockFromChannelServer(int handle, String cpuName) {
		TraceClient client = client(handle);
		if (client == null || setting(cpuName, "cpuHz").isEmpty())
			return false;
		client.header.setProperty("CPUHz", setting(cpuName, "cpuHz"));
		client.header.setProperty("TraceHz", setting(cpuName, "traceHz"));
		return true;
	}

	public static double GetTraceDataFrequency(String cpuName) {
		String hz = setting(cpuName, "traceHz");
		return hz.isEmpty() ? 0 : Double.parseDouble(hz);
	}

	/** The native Channel Server hands on the progress handler that it was given. */
	public static void setProgressHandler(JChannelServerProgress handler) {
		progressHandler = handler;
	}

	/** Takes the records that the client's receiver holds, as an upload does, reporting its progress every 10%. */
	public static void DataSourceReset(int handle) {
		TraceClient client = client(handle);
		if (client == null || client.cpuName == null)
			return;
		client.rows = new ArrayList<String[]>();
		if (!channel(client.cpuName).hasData)
			return;
		String data = IDEAdapterManager.resolveTargetPath(setting(client.cpuName, "data"));
		String operation = "Uploading trace data of " + client.cpuName;
		JChannelServerProgress progress = progressHandler;
		long size = Math.max(1, new File(data).length());
		if (progress != null)
			progress.OnProgressStart(handle, operation);
		int[] reported = { 0 };
		try (BufferedReader csv = Files.newBufferedReader(new File(data).toPath())) {
			readData(client, csv, read -> {
				int percentage = (int) (100 * read / size);
				if (progress != null && percentage >= reported[0] + 10)
					progress.OnProgressContinue(handle, operation, reported[0] = percentage);
			});
		} catch (IOException e) {
			Logger.error("Cannot read the receiver data " + data, e);
		}
		if (progress != null)
			progress.OnProgressEnd(handle, operation);
	}

	private static String setRecording(int handle, boolean recording, boolean keepData) {
		TraceClient client = client(handle);
		if (client == null || client.cpuName == null)
			return "Not connected to a trace source.";
		Channel channel = channel(client.cpuName);
		synchronized (JTRACE.class) {
			channel.recording = recording;
			String data = IDEAdapterManager.resolveTargetPath(setting(client.cpuName, "data"));
			channel.hasData = keepData && !data.isEmpty() && new File(data).isFile();
		}
		raiseTraceEvent(0, client.cpuName, null);
		return null;
	}

	public static String StartRecording(int handle) {
		return setRecording(handle, true, false);
	}

	public static String StopRecording(int handle) {
		return setRecording(handle, false, true);
	}

	public static String ResumeRecording(int handle) {
		return setRecording(handle, true, true);
	}

	/** Ends the trace system: every source stops recording. */
	public static synchronized void ShutdownTrace() {
		channels.clear();
	}

	// ---- trace events

	public static boolean TraceEventRegisterHandler(Class<?> handlerClass, String methodName) {
		try {
			eventHandler = handlerClass.getMethod(methodName);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	public static void TraceEventLock() {
		eventLock.lock();
	}

	public static void TraceEventUnlock() {
		eventLock.unlock();
	}

	/** Makes the current event the channel status of the CPU. */
	public static void GetLastChannelStatusEvent(String cpuName) {
		eventType = 0;
		eventCpuName = cpuName;
		if (!sources().contains(cpuName)) {
			eventState = eChannelState.eUnInitialized.ordinal();
			eventStateDescription = "Not connected";
			eventInitialized = false;
			eventCanStart = eventCanResume = eventCanStop = eventCanUploadData = false;
			return;
		}
		Channel channel = channel(cpuName);
		eventInitialized = true;
		eventState = (channel.recording ? eChannelState.eRecording : eChannelState.eStopped).ordinal();
		eventStateDescription = channel.recording ? "Recording - 0% full" : "Stopped";
		eventCanStart = !channel.recording;
		eventCanStop = channel.recording;
		eventCanResume = !channel.recording && channel.hasData;
		eventCanUploadData = !channel.recording && channel.hasData;
	}

	/**
	 * The Channel Server raises an event: 0 channel status, 1 object file not found (coffFile), 2 trace
	 * system shutdown, 3 program loaded. The registered handler runs on this thread.
	 */
	public static void raiseTraceEvent(int type, String cpuName, String coffFile) {
		if (eventHandler == null)
			return;
		eventLock.lock();
		try {
			GetLastChannelStatusEvent(cpuName);
			eventType = type;
			eventCoffFile = coffFile;
			eventHandler.invoke(null);
		} catch (ReflectiveOperationException e) {
			Logger.error("Trace event handler failed", e);
		} finally {
			eventLock.unlock();
		}
	}

	public static int TraceEventGetEventType() {
		return eventType;
	}

	public static String TraceEventGetCPUName() {
		return eventCpuName;
	}

	public static int TraceEventGetState() {
		return eventState;
	}

	public static String TraceEventGetStateDescription() {
		return eventStateDescription;
	}

	public static boolean TraceEventGetInitialized() {
		return eventInitialized;
	}

	public static boolean TraceEventGetCanStart() {
		return eventCanStart;
	}

	public static boolean TraceEventGetCanResume() {
		return eventCanResume;
	}

	public static boolean TraceEventGetCanStop() {
		return eventCanStop;
	}

	public static boolean TraceEventGetCanUploadData() {
		return eventCanUploadData;
	}

	/** @return the program file that the current "object file not found" event asks for */
	public static String getDeviceConfigManagerCoffFile() {
		return eventCoffFile;
	}

	/** Sets the program file of the current event's CPU. */
	public static void setDeviceConfigManagerCoffFile(String coffFile) {
		channel(eventCpuName).coffFile = coffFile;
	}

	// ---- overlays

	public static boolean AreOverlaysSupported(int handle) {
		TraceClient client = client(handle);
		return client != null && (client.get("CPUType").equalsIgnoreCase("DSP") || client.get("CPUType").equalsIgnoreCase("ARM"));
	}

	public static boolean ProgramDataHasOverlays(int handle) {
		TraceClient client = client(handle);
		return client != null && !client.overlays().isEmpty();
	}

	public static long[] GetOverlayCandidates(int handle, long programAddress) {
		TraceClient client = client(handle);
		if (client == null)
			return null;
		Overlay overlay = client.overlayAt(programAddress);
		return overlay == null ? new long[0] : overlay.loads;
	}

	public static String[] GetOverlayCandidatesString(int handle, long programAddress) {
		long[] candidates = GetOverlayCandidates(handle, programAddress);
		if (candidates == null)
			return null;
		String[] strings = new String[candidates.length];
		for (int i = 0; i < candidates.length; i++)
			strings[i] = String.format("0x%08X", candidates[i]);
		return strings;
	}

	static String positionKey(byte[] tracePosition) {
		return Arrays.toString(tracePosition);
	}

	public static boolean GetOverlayChoice(int handle, byte[] tracePosition, long[] loadAddress) {
		TraceClient client = client(handle);
		Long choice = client == null ? null : client.overlayChoices.get(positionKey(tracePosition));
		if (choice == null)
			return false;
		loadAddress[0] = choice;
		return true;
	}

	public static void SetOverlayChoice(int handle, byte[] tracePosition, long loadAddress) {
		TraceClient client = client(handle);
		if (client == null)
			return;
		client.overlayChoices.put(positionKey(tracePosition), loadAddress);
		client.overlayDataNeedsSaving = true;
	}

	public static boolean ClearOverlayChoices(int handle) {
		TraceClient client = client(handle);
		if (client == null)
			return false;
		client.overlayChoices.clear();
		client.overlayDataNeedsSaving = true;
		return true;
	}

	public static int GetOverlayAnalysisMode(int handle) {
		TraceClient client = client(handle);
		return client == null ? -1 : client.overlayAnalysisMode;
	}

	public static boolean SetOverlayAnalysisMode(int handle, int mode) {
		TraceClient client = client(handle);
		if (client == null)
			return false;
		client.overlayAnalysisMode = mode;
		return true;
	}

	public static boolean OverlayDataNeedsSaving(int handle) {
		TraceClient client = client(handle);
		return client != null && client.overlayDataNeedsSaving;
	}

	/** Saves the overlay mode and choices as a properties XML file. */
	public static boolean SaveOverlayFile(int handle, String fileName) {
		TraceClient client = client(handle);
		if (client == null || fileName == null)
			return false;
		Properties settings = new Properties();
		settings.setProperty("mode", Integer.toString(client.overlayAnalysisMode));
		for (Map.Entry<String, Long> choice : client.overlayChoices.entrySet())
			settings.setProperty(choice.getKey(), Long.toString(choice.getValue()));
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			settings.storeToXML(out, "Overlay choices");
		} catch (IOException e) {
			Logger.error("Cannot save overlay file " + fileName, e);
			return false;
		}
		client.overlayDataNeedsSaving = false;
		return true;
	}

	public static boolean LoadOverlayFile(int handle, String fileName) {
		TraceClient client = client(handle);
		if (client == null || fileName == null)
			return false;
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(fileName)) {
			settings.loadFromXML(in);
		} catch (IOException e) {
			Logger.error("Cannot load overlay file " + fileName, e);
			return false;
		}
		client.overlayChoices.clear();
		for (String key : settings.stringPropertyNames())
			if (!key.equals("mode"))
				client.overlayChoices.put(key, Long.valueOf(settings.getProperty(key)));
		client.overlayAnalysisMode = Integer.parseInt(settings.getProperty("mode", "0"));
		client.overlayDataNeedsSaving = false;
		return true;
	}

	public static void SetRedecodingSameData(int handle, boolean redecoding) {
		TraceClient client = client(handle);
		if (client != null)
			client.redecodingSameData = redecoding;
	}
}
