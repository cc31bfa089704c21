/* Stand-in for the CCS DVT framework's action provider: actions for a view's tool bar or context menu. */
package com.ti.dvt.ui.views;

import org.eclipse.jface.action.Action;

public interface IActionProvider {

	int TOOL_BAR_MENU = 1;
	int CONTEXT_MENU = 2;

	Action[] getActions();

	int getType();
}
