/* Stand-in for the CCS DVT framework's action manager: the action providers registered for each view. */
package com.ti.dvt.ui.views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class DVTActionManager {

	private static final DVTActionManager instance = new DVTActionManager();

	private final Map<String, List<IActionProvider>> providers = new HashMap<String, List<IActionProvider>>();

	public static DVTActionManager getDefault() {
		return instance;
	}

	public static IActionProvider createActionProvider(final Action[] actions, String name, ImageDescriptor image, String toolTipText,
			final int type, int menuItemId, String menuPath) {
		return new IActionProvider() {
			public Action[] getActions() {
				return actions;
			}

			public int getType() {
				return type;
			}
		};
	}

	public synchronized void registerActions(String viewId, IActionProvider provider) throws Exception {
		providers.computeIfAbsent(viewId, k -> new ArrayList<IActionProvider>()).add(provider);
	}

	public synchronized void deRegisterActions(String viewId, IActionProvider provider) throws Exception {
		List<IActionProvider> list = providers.get(viewId);
		if (list != null)
			list.remove(provider);
	}

	/** @return the providers registered for the view */
	public synchronized List<IActionProvider> getActionProviders(String viewId) {
		return new ArrayList<IActionProvider>(providers.getOrDefault(viewId, new ArrayList<IActionProvider>()));
	}
}
