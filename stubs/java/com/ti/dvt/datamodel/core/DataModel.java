/* Stand-in for the CCS DVT framework's data model: the connections between the data processors of a solution. */
package com.ti.dvt.datamodel.core;

import com.ti.dvt.datamodel.metadata.IMetadata;

import java.io.File;

public class DataModel {

	/** Thrown when a processor's configuration is wrong. */
	public static class ConfigurationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigurationException(String message) {
			super(message);
		}
	}

	/** Where a processor sends its records. */
	public static class Output {
		final IDataProcessor processor;
		Connection connection;

		Output(IDataProcessor processor) {
			this.processor = processor;
		}

		public void send(IChannelDescriptor format, IDataField[] record) {
			if (connection != null && connection.input != null)
				((DataProcessor) connection.input.processor).process(format, record);
		}

		void sendMetadata(IMetadata metadata) {
			if (connection != null && connection.input != null)
				((DataProcessor) connection.input.processor).processMetadata(metadata);
		}
	}

	/** Where a processor receives records. */
	public static class Input {
		final IDataProcessor processor;
		Connection connection;

		Input(IDataProcessor processor) {
			this.processor = processor;
		}

		/** @return the processor whose output currently feeds this input, or null */
		public IDataProcessor getSource() {
			if (connection == null || connection.input != this || connection.output.connection != connection)
				return null;
			return connection.output.processor;
		}
	}

	public static class Connection {
		private final Output output;
		private Input input;

		Connection(Output output) {
			this.output = output;
			output.connection = this;
		}

		public void setInput(Input input) {
			this.input = input;
			if (input != null)
				input.connection = this;
		}

		/** @return the processor that receives this connection's records, or null */
		public IDataProcessor getTargetProcessor() {
			return input == null ? null : input.processor;
		}

		public void remove() {
			if (output.connection == this)
				output.connection = null;
		}
	}

	/** The folder for the files of this session. */
	public static String getTempDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "dvt");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public Connection getConnection(Output output) {
		return output.connection;
	}

	public Connection connectOutput(Output output, IDataProcessor processor) {
		return connectOutput(output, processor.getInput(0));
	}

	public Connection connectOutput(Output output, Input input) {
		Connection connection = new Connection(output);
		connection.setInput(input);
		return connection;
	}
}
