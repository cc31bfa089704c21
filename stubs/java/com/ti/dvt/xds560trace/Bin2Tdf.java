/*
 * Stand-in for the XDS560 trace tool bin2tdf.exe: makes a TDF of a BIN capture (little-endian 32-bit words),
 * one record a word. CPU: Cycle = index, Program Address = Load Address = word; "-procid stm": Time = index,
 * Channel = top byte, Data = low 24 bits. The header comes from -app, -procid, -rcvr, -sourcepaths,
 * -devicekey, -dcmfile (its values as DCM.<name>) and -overlay (a properties XML file with "Overlays").
 * Paths may come quoted, as on a Windows command line. Errors: a message on standard output, exit code 1.
 */
package com.ti.dvt.xds560trace;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Bin2Tdf {

	private static final Map<String, String> CPU_IDS = Map.of("66x", "6600", "64x+", "6455", "64x", "6416");

	public static void main(String[] args) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			options.put(args[i], args[i + 1].replace("\"", ""));
		String procId = options.getOrDefault("-procid", "");
		boolean stm = procId.equals("stm");

		Properties header = new Properties();
		header.setProperty("CPUType", stm ? "STM" : procId.startsWith("arm") || procId.startsWith("cortex") ? "ARM" : "DSP");
		header.setProperty("CPUID", CPU_IDS.getOrDefault(procId, "0"));
		header.setProperty("OutFile", options.getOrDefault("-app", ""));
		header.setProperty("SourcePaths", options.getOrDefault("-sourcepaths", ""));
		header.setProperty("Receiver", options.getOrDefault("-rcvr", ""));
		header.setProperty("DeviceKey", options.getOrDefault("-devicekey", ""));
		List<String[]> rows = new ArrayList<String[]>();
		try {
			if (options.containsKey("-dcmfile")) {
				Properties dcm = new Properties();
				try (Reader reader = new FileReader(options.get("-dcmfile"))) {
					dcm.load(reader);
				}
				for (String name : dcm.stringPropertyNames())
					header.setProperty("DCM." + name, dcm.getProperty(name));
			}
			if (options.containsKey("-overlay")) {
				Properties overlay = new Properties();
				try (InputStream in = new FileInputStream(options.get("-overlay"))) {
					overlay.loadFromXML(in);
				}
				header.setProperty("Overlays", overlay.getProperty("Overlays", ""));
			}
			ByteBuffer words = ByteBuffer.wrap(Files.readAllBytes(Paths.get(options.getOrDefault("-bin", "")))).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; words.remaining() >= 4; i++) {
				int word = words.getInt();
				if (stm)
					rows.add(new String[] { Integer.toString(i), Integer.toString(word >>> 24), String.format("0x%06X", word & 0xFFFFFF) });
				else
					rows.add(new String[] { Integer.toString(i), String.format("0x%08X", word), String.format("0x%08X", word), "" });
			}
			List<String> fields = stm ? Arrays.asList("Time", "Channel", "Data") : Arrays.asList("Cycle", "Program Address", "Load Address", "Trace Status");
			JTRACE.writeTDF(options.get("-output"), header, fields, rows);
		} catch (IOException | RuntimeException e) {
			System.out.println("bin2tdf: " + e);
			System.exit(1);
		}
	}
}
