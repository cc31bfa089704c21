/*
 * Edits one ConfigProperties step by step and checks validate after each edit, so every assertion
 * depends on all setter calls before it.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rule that enables Bin2TdfDialog's OK button. */
public class Bin2TdfConfigurationTest {

	@Test
	public void aConfigurationNeedsProgramReceiverAndProcessorAndForStmADeviceKey() {
		Bin2TdfDialog.ConfigProperties configuration = new Bin2TdfDialog.ConfigProperties();
		assertFalse(configuration.validate());

		configuration.setOutfile("app.out");
		configuration.setProcId("66x");
		assertFalse(configuration.validate());
		configuration.setReceiver("ETB");
		assertTrue(configuration.validate());
		configuration.setOutfile("");
		assertFalse(configuration.validate());

		configuration.setOutfile("app.out");
		// Outfile and receiver stay set from the passing 66x case, so the next failure comes from
		// stm lacking a device key.
		configuration.setProcId("stm");
		assertFalse(configuration.validate());
		configuration.setDeviceKey("0x0009D02F");
		assertTrue(configuration.validate());
	}
}
