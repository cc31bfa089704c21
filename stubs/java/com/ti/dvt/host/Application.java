/*
 * Stand-in for the CCS product: an Eclipse application whose workbench window has a menu of the activities
 * that plug-ins contribute to the extension point com.ti.dvt.host.activityProviders (each by its
 * dvt_activity_name, "Viewers/Trace Viewer" being the item Trace Viewer of the menu Viewers), enabling an
 * activity when chosen, and Window > Preferences. It is also the factory of its one perspective.
 */
package com.ti.dvt.host;

import com.ti.dvt.control.engine.activities.ActivityProvider;
import com.ti.dvt.control.engine.activities.DataProviderActivity;
import com.ti.dvt.datamodel.ui.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class Application implements IApplication, IPerspectiveFactory {

	private static final String PERSPECTIVE_ID = "com.ti.dvt.host.perspective";

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return PERSPECTIVE_ID;
				}

				/** The views of activities are not restored: activities start anew. */
				public void initialize(IWorkbenchConfigurer configurer) {
					configurer.setSaveAndRestore(false);
				}

				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBars) {
							return new MenuAdvisor(actionBars);
						}

						public void preWindowOpen() {
							configurer.setInitialSize(new Point(1200, 800));
							configurer.setTitle("Code Composer Studio (stand-in host)");
							configurer.setShowStatusLine(true);
						}
					};
				}
			});
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
	}

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}

	private static class MenuAdvisor extends ActionBarAdvisor {
		private Action quit;
		private Action preferences;

		MenuAdvisor(IActionBarConfigurer configurer) {
			super(configurer);
		}

		protected void makeActions(IWorkbenchWindow window) {
			quit = (Action) ActionFactory.QUIT.create(window);
			preferences = (Action) ActionFactory.PREFERENCES.create(window);
			register(quit);
			register(preferences);
		}

		protected void fillMenuBar(IMenuManager menuBar) {
			MenuManager file = new MenuManager("&File", "file");
			file.add(quit);
			menuBar.add(file);
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ti.dvt.host.activityProviders")) {
				try {
					ActivityProvider provider = (ActivityProvider) element.createExecutableExtension("class");
					for (DataProviderActivity activity : provider.getActivities())
						addActivity(menuBar, activity);
				} catch (CoreException e) {
					Logger.error("Could not create the activity provider of " + element.getContributor().getName(), e);
				}
			}
			MenuManager window = new MenuManager("&Window", "window");
			window.add(preferences);
			menuBar.add(window);
		}

		private void addActivity(IMenuManager menuBar, final DataProviderActivity activity) {
			String[] path = activity.getActivityName().split("/");
			IMenuManager menu = menuBar;
			for (int i = 0; i < path.length - 1; i++) {
				IMenuManager sub = menu.findMenuUsingPath(path[i]);
				if (sub == null) {
					sub = new MenuManager(path[i], path[i]);
					menu.add(sub);
				}
				menu = sub;
			}
			menu.add(new Action(path[path.length - 1]) {
				public void run() {
					if (!activity.isEnabled())
						activity.enable();
				}
			});
		}
	}
}
