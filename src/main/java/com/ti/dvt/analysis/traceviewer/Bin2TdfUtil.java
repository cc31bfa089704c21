package com.ti.dvt.analysis.traceviewer;

import com.ti.dvt.util.logging.logging.DVTLogger;
import com.ti.dvt.xds560trace.JTRACE;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utilities for binary streaming trace data
 */
public class Bin2TdfUtil {

	/** Class name */
	private static final String className = Bin2TdfUtil.class.getName();
	/** Application Logger */
	private static DVTLogger logger = DVTLogger.getLogger(className);

	private static final String bin2tdfExe = "bin2tdf.exe";

	private static final String binFileArg = "-bin";
	private static final String outFileArg = "-app";
	private static final String procIdArg = "-procid";
	private static final String receiverArg = "-rcvr";
	private static final String deviceKeyArg = "-devicekey";
	private static final String dcmFileArg = "-dcmfile";
	private static final String tdfOutArg = "-output";
	private static final String sourcePathsArg = "-sourcepaths";
	private static final String overlayArg = "-overlay";

	private static final String QUOTE = "\"";

	/**
	 * Run bin2tdf.exe on arg list
	 * 
	 * @param binFile
	 * @param outFile
	 * @param procId
	 * @param receiver
	 * @param sourcePaths
	 * @param deviceKey
	 * @param dcmFile
	 * @param overlay
	 * @param tdfFile
	 * @return error
	 */
	public static String bin2tdf(String binFile, String outFile, String procId, String receiver, String sourcePaths,
			String deviceKey, String dcmFile, String overlay, String tdfFile) {
		// Each option is added only when its value is non-null and non-empty, as a flag followed
		// by its value in the next element. The options always appear in this fixed order.
		ArrayList<String> cmdarray = new ArrayList<String>();
		cmdarray.add(bin2tdfExe);

		if (binFile != null && !binFile.equals("")) {
			cmdarray.add(binFileArg);
			// The quote characters become part of the argument text itself. Only path-like values
			// are wrapped this way; procId, receiver and deviceKey are passed bare.
			cmdarray.add(QUOTE + binFile + QUOTE);
		}

		if (outFile != null && !outFile.equals("")) {
			cmdarray.add(outFileArg);
			cmdarray.add(QUOTE + outFile + QUOTE);
		}

		if (procId != null && !procId.equals("")) {
			cmdarray.add(procIdArg);
			cmdarray.add(procId);
		}

		if (receiver != null && !receiver.equals("")) {
			cmdarray.add(receiverArg);
			cmdarray.add(receiver);
		}

		if (sourcePaths != null && !sourcePaths.equals("")) {
			cmdarray.add(sourcePathsArg);
			cmdarray.add(QUOTE + sourcePaths + QUOTE);
		}

		if (deviceKey != null && !deviceKey.equals("")) {
			cmdarray.add(deviceKeyArg);
			cmdarray.add(deviceKey);
		}

		if (dcmFile != null && !dcmFile.equals("")) {
			cmdarray.add(dcmFileArg);
			cmdarray.add(QUOTE + dcmFile + QUOTE);
		}

		if (overlay != null && !overlay.equals("")) {
			cmdarray.add(overlayArg);
			cmdarray.add(QUOTE + overlay + QUOTE);
		}

		if (tdfFile != null && !tdfFile.equals("")) {
			cmdarray.add(tdfOutArg);
			cmdarray.add(QUOTE + tdfFile + QUOTE);
		}

		// The tool runs with the emulator trace library path as its working directory. The result
		// is null on success, otherwise an error message.
		return executeCommand(JTRACE.getEmuTraceLibPath(), cmdarray.toArray(new String[0]));
	}

	/**
	 * Executes a command.
	 * 
	 * @param workingDir
	 *            Path for command to run in
	 * @param cmdarray
	 *            Command and arguments
	 * @return
	 *         null if the command exits with code 0, otherwise an error message.
	 */
	private static String executeCommand(String workingDir, String[] cmdarray) {
		String error = null;

		try {
			logger.trace(className, "executeCommand", null, Arrays.deepToString(cmdarray));

			// Stderr is discarded, so only stdout can end up in the error message, and an unread
			// stderr pipe cannot stall the tool.
			Process process = new ProcessBuilder(cmdarray).directory(new File(workingDir)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Closing stdin gives the tool end-of-input at once, so it never waits for input that
			// will not come.
			process.getOutputStream().close();
			// Stdout is drained fully before waitFor, so a tool with a lot of output cannot block
			// on a full pipe buffer.
			String output = streamToString(process.getInputStream());
			int exitCode = process.waitFor();
			if (exitCode == 0) {
				return null;
			}
			// The message carries the tool's whole stdout joined into one line.
			error = "Error executing " + cmdarray[0] + ":" + output;
			logger.logSevere(className, null, null, error);
		} catch (IOException e) {
			error = "Error executing " + cmdarray[0];
			logger.logThrowable(className, null, null, error, e);

		} catch (InterruptedException e) {
			error = "Error executing " + cmdarray[0];
			logger.logThrowable(className, null, null, error, e);
		}
		return error;
	}

	/**
	 * Returns the contents of an InputStream as a single String, dropping line endings
	 * 
	 * @param stream
	 *            input stream
	 * @return
	 *         result string
	 * @throws IOException
	 */
	private static String streamToString(InputStream stream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		String inputLine;
		StringBuffer stringBuffer = new StringBuffer();

		while ((inputLine = in.readLine()) != null) {
			// Each line is followed by one space, so the result keeps a trailing space: lines "a"
			// and "b" give "a b ".
			stringBuffer.append(inputLine).append(" ");
		}

		in.close();
		return stringBuffer.toString();
	}

}
