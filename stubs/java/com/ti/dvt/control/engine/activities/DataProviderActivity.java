/*
 * Stand-in for the CCS DVT framework's data provider activity. Enabling it builds its data provider
 * from the definition file lib/<dataProviderName>.dataprovider of the plug-in that holds the activity,
 * gives it a save-and-restore folder, and calls the activity's hooks; disabling it calls preDisable.
 */
package com.ti.dvt.control.engine.activities;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.ui.Logger;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

public abstract class DataProviderActivity {

	protected String dvt_activity_name;
	protected String dvt_activity_description;
	protected String dataProviderName;

	private final Map<String, Object> properties = new HashMap<String, Object>();
	private AnalysisFeature dataProvider;

	public void setProperty(String name, Object value) {
		if (value == null)
			properties.remove(name);
		else
			properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public String getActivityName() {
		return dvt_activity_name;
	}

	protected void create() {
		try {
			createStandardContextMenu();
			createContextMenu();
		} catch (Exception e) {
			Logger.error("Could not create the context menu of " + dvt_activity_name, e);
		}
		createConfigurationActions();
	}

	public boolean enable() {
		try {
			URL url = getClass().getResource("/lib/" + dataProviderName + ".dataprovider");
			dataProvider = new AnalysisFeature(dataProviderName, new File(FileLocator.toFileURL(url).getPath()));
			dataProvider.activity = this;
			String base = Platform.isRunning() ? Platform.getInstanceLocation().getURL().getPath() + ".metadata/dvt" : DataModel.getTempDir();
			File saveAndRestoreDir = new File(base, dataProvider.getInstanceName());
			saveAndRestoreDir.mkdirs();
			setSaveAndRestoreDir(saveAndRestoreDir.getAbsolutePath());
			preAddDataProvider();
			postAddDataProvider();
			return true;
		} catch (Exception e) {
			Logger.error("Could not enable " + dvt_activity_name, e);
			dataProvider = null;
			return false;
		}
	}

	public void disable() {
		if (dataProvider == null)
			return;
		preDisable();
		dataProvider.dispose();
		dataProvider.activity = null;
		dataProvider = null;
	}

	public boolean isEnabled() {
		return dataProvider != null;
	}

	public AnalysisFeature getDataProvider() {
		return dataProvider;
	}

	public void setSaveAndRestoreDir(String dir) {
	}

	protected void preAddDataProvider() {
	}

	protected void postAddDataProvider() throws Exception {
	}

	protected void createStandardContextMenu() throws Exception {
	}

	protected void createContextMenu() throws Exception {
	}

	protected void createConfigurationActions() {
	}

	protected void preDisable() {
	}
}
