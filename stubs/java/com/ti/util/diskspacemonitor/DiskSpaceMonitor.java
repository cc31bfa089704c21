/*
 * Stand-in for the TI utility plug-in's disk space monitor: every 10 seconds it checks the usable space of
 * the temporary folder and warns its listeners when it is below the system property
 * "diskspace.minimum" (bytes, 100 MB unless set).
 */
package com.ti.util.diskspacemonitor;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiskSpaceMonitor {

	public interface IListener {
		void onLowDiskSpace();
	}

	private static DiskSpaceMonitor instance;

	private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();

	public static synchronized DiskSpaceMonitor getInstance() {
		if (instance == null) {
			instance = new DiskSpaceMonitor();
			new Timer("Disk Space Monitor", true).schedule(new TimerTask() {
				public void run() {
					instance.check();
				}
			}, 10000, 10000);
		}
		return instance;
	}

	public void addListener(IListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IListener listener) {
		listeners.remove(listener);
	}

	/** Warns the listeners when the usable space is low. */
	public void check() {
		long minimum = Long.getLong("diskspace.minimum", 100L * 1024 * 1024);
		if (new File(System.getProperty("java.io.tmpdir")).getUsableSpace() < minimum)
			for (IListener listener : listeners)
				listener.onLowDiskSpace();
	}
}
