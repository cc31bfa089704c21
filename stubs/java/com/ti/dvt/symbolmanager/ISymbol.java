/* Stand-in for the CCS symbol manager's symbol: a function of a program. */
package com.ti.dvt.symbolmanager;

public interface ISymbol {

	/** A source line of a function. */
	class FunctionLineInfo {
		private final String fileName;
		private final long lineNumber;

		public FunctionLineInfo(String fileName, long lineNumber) {
			this.fileName = fileName;
			this.lineNumber = lineNumber;
		}

		public String getFileName() {
			return fileName;
		}

		public long getLineNumber() {
			return lineNumber;
		}
	}

	String getName();

	FunctionLineInfo getFunctionLineInfoNearAddress(long address);
}
