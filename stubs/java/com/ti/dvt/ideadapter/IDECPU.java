/*
 * Stand-in for a CPU of the CCS debugger: connected unless the target settings say "<cpu>.connected=false";
 * its program is "<cpu>.outFile". It evaluates the GEL calls it knows.
 */
package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IDECPU {

	private static final Pattern SET_STATUS_INTERVAL = Pattern.compile("GEL_SetStatusInterval\\(\\d+,\\d+\\)");

	private final String name;
	private final List<String> evaluated = new ArrayList<String>();

	IDECPU(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isTargetConnected() {
		return !"false".equals(IDEAdapterManager.getTargetSettings().getProperty(name + ".connected"));
	}

	public String getProgramFile() {
		return IDEAdapterManager.resolveTargetPath(IDEAdapterManager.getTargetSettings().getProperty(name + ".outFile"));
	}

	/**
	 * Evaluates a GEL expression; the stand-in knows GEL_SetStatusInterval(interval,percent).
	 *
	 * @return 0 on success, -1 when the expression is not known
	 */
	public synchronized int evaluate(String expression, long[] result, StringBuffer symbol, int timeout) {
		Matcher m = SET_STATUS_INTERVAL.matcher(expression.replace(" ", ""));
		if (!m.matches())
			return -1;
		evaluated.add(expression);
		result[0] = 0;
		return 0;
	}

	/** @return the expressions evaluated so far */
	public synchronized List<String> getEvaluatedExpressions() {
		return new ArrayList<String>(evaluated);
	}
}
