/*
 * Stand-in for the CCS debugger as the DVT framework sees it: the CPUs that the target settings list
 * ("cpus"), and the IDE events that it sends to its listeners.
 */
package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class IDE {

	public interface IIDEEventListener {
		void onIDEEvent(int event, String data);
	}

	private final List<IIDEEventListener> listeners = new CopyOnWriteArrayList<IIDEEventListener>();
	private final Map<String, IDECPU> cpus = new LinkedHashMap<String, IDECPU>();

	public void addEventListener(IIDEEventListener listener) {
		listeners.add(listener);
	}

	public void removeEventListener(IIDEEventListener listener) {
		listeners.remove(listener);
	}

	/** Sends an IDE event to the listeners, as the debugger does. */
	public void fireEvent(int event, String data) {
		for (IIDEEventListener listener : listeners)
			listener.onIDEEvent(event, data);
	}

	/** @return the CPUs that the target settings list now; a CPU keeps its state while it stays listed */
	public synchronized IDECPU[] getCPUList() {
		Properties settings = IDEAdapterManager.getTargetSettings();
		List<String> names = new ArrayList<String>();
		for (String name : settings.getProperty("cpus", "").split(","))
			if (!name.trim().isEmpty())
				names.add(name.trim());
		cpus.keySet().retainAll(names);
		for (String name : names)
			if (!cpus.containsKey(name))
				cpus.put(name, new IDECPU(name));
		return cpus.values().toArray(new IDECPU[0]);
	}

	public IDECPU getCPUByName(String name) {
		for (IDECPU cpu : getCPUList())
			if (cpu.getName().equals(name))
				return cpu;
		return null;
	}
}
