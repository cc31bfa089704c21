/*
 * Stand-in for the CCS DVT framework's analysis feature (a data provider): the data processors, data model
 * and views that the host builds from an activity's definition file. It is its own analysis solution,
 * solution and view model. The definition file has one line a part:
 *   processor <instance name> = <class>
 *   connect <processor> = <processor>
 *   view <view name> = <buffer the view shows>
 */
package com.ti.dvt.analysis.framework;

import com.ti.dvt.control.engine.activities.DataProviderActivity;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.IFlowControl;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.IViewInfo;
import com.ti.dvt.ui.views.IViewModel;
import com.ti.dvt.ui.views.core.ViewConnectionMgr;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AnalysisFeature implements IViewModel {

	/** A view of the feature with its one pane, which has the view's id. */
	public static class View implements IViewInfo, IViewInfo.IPaneInfo {
		public final AnalysisFeature feature;
		public final String name;
		public final String id;
		public final String paneId;
		private Object properties;
		public volatile IPane pane;

		View(AnalysisFeature feature, String name, String id) {
			this.feature = feature;
			this.name = name;
			this.id = id;
			this.paneId = id;
		}

		public IPaneInfo getPaneInfo(String paneId) {
			return this;
		}

		public Object getProperties() {
			return properties;
		}

		public void setProperties(Object properties) {
			this.properties = properties;
		}

		public IPane getPane() {
			return pane;
		}
	}

	private static final Map<String, View> allViews = new HashMap<String, View>();
	private static int instances;

	private final String instanceName;
	private final String libraryPath;
	private final Map<String, IDataProcessor> processors = new LinkedHashMap<String, IDataProcessor>();
	private final Map<String, View> views = new LinkedHashMap<String, View>();
	private final DataModel dataModel = new DataModel();
	private final ViewConnectionMgr connectionMgr = new ViewConnectionMgr();
	private final Map<IDataProcessor, List<DataSourceEventListener>> dataSourceEventListeners = new HashMap<IDataProcessor, List<DataSourceEventListener>>();
	private final List<AnalysisFeatureEventListener> listeners = new CopyOnWriteArrayList<AnalysisFeatureEventListener>();
	private final AtomicInteger runs = new AtomicInteger();
	private final AtomicLong changes = new AtomicLong();
	private final ExecutorService flow = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "DVT data flow");
			thread.setDaemon(true);
			return thread;
		}
	});
	volatile String dataContext;

	/** The activity that enabled this feature, while it is enabled. */
	public volatile DataProviderActivity activity;

	/** Builds the feature described by the definition file; its folder is the library path. */
	public AnalysisFeature(String name, File definition) throws Exception {
		synchronized (AnalysisFeature.class) {
			instanceName = name + "_" + (++instances);
		}
		libraryPath = definition.getParentFile().getAbsolutePath();
		for (String line : Files.readAllLines(definition.toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int blank = line.indexOf(' ');
			int equals = line.indexOf('=');
			String kind = line.substring(0, blank);
			String left = line.substring(blank + 1, equals).trim();
			String right = line.substring(equals + 1).trim();
			if (kind.equals("processor")) {
				DataProcessor processor = (DataProcessor) Class.forName(right).getDeclaredConstructor().newInstance();
				processor.setName(left);
				processors.put(left, processor);
			} else if (kind.equals("connect")) {
				dataModel.connectOutput(processors.get(left).getOutput(0), processors.get(right));
			} else if (kind.equals("view")) {
				View view = new View(this, left, instanceName + "." + left.replace(' ', '_'));
				views.put(left, view);
				connectionMgr.connect(view.id, right);
				synchronized (allViews) {
					allViews.put(view.id, view);
				}
			}
		}
	}

	/** @return the view of that id of any feature, or null */
	public static View findView(String viewId) {
		synchronized (allViews) {
			return allViews.get(viewId);
		}
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getAbsoluteLibraryPath() {
		return libraryPath;
	}

	public IDataProcessor getDataProcessor(String name) {
		return processors.get(name);
	}

	Collection<IDataProcessor> getDataProcessors() {
		return processors.values();
	}

	public String getViewIdByViewName(String viewName) {
		View view = views.get(viewName);
		return view == null ? null : view.id;
	}

	public String getPaneIdByViewName(String viewName) {
		View view = views.get(viewName);
		return view == null ? null : view.paneId;
	}

	public String[] getViewNames() {
		return views.keySet().toArray(new String[0]);
	}

	public AnalysisFeature getAnalysisSolution() {
		return this;
	}

	public AnalysisFeature getSolution() {
		return this;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public IViewModel getViewModel() {
		return this;
	}

	public IViewInfo getViewInfo(String viewId) {
		for (View view : views.values())
			if (view.id.equals(viewId))
				return view;
		return null;
	}

	public ViewConnectionMgr getConnectionMgr() {
		return connectionMgr;
	}

	public synchronized void addDataSourceEventListener(IDataProcessor dataSource, DataSourceEventListener listener) {
		dataSourceEventListeners.computeIfAbsent(dataSource, k -> new CopyOnWriteArrayList<DataSourceEventListener>()).add(listener);
	}

	public synchronized void removeDataSourceEventListener(IDataProcessor dataSource, DataSourceEventListener listener) {
		List<DataSourceEventListener> list = dataSourceEventListeners.get(dataSource);
		if (list != null)
			list.remove(listener);
	}

	public void addAnalysisFeatureEventListener(AnalysisFeatureEventListener listener) {
		listeners.add(listener);
	}

	public void removeAnalysisFeatureEventListener(AnalysisFeatureEventListener listener) {
		listeners.remove(listener);
	}

	/** Counts a change of the buffers' data: a run or a reset. */
	void changed() {
		changes.incrementAndGet();
	}

	/** @return how often the buffers' data changed, for the views */
	public long getChangeCount() {
		return changes.get();
	}

	public boolean isRunning() {
		return runs.get() > 0;
	}

	/** @return true when a buffer of the feature holds records */
	public boolean isDataAvailable() {
		for (IDataProcessor processor : processors.values())
			if (processor instanceof IBuffer && ((IBuffer) processor).getRecordCount() > 0)
				return true;
		return false;
	}

	/** Runs the data flow on the feature's data flow thread, after the runs asked for before. */
	void start(final Long maxRecords) {
		runs.incrementAndGet();
		flow.execute(new Runnable() {
			public void run() {
				try {
					AnalysisFeature.this.run(maxRecords);
				} catch (RuntimeException e) {
					Logger.error("The data flow of " + instanceName + " failed", e);
				} finally {
					runs.decrementAndGet();
					changed();
				}
				for (AnalysisFeatureEventListener listener : listeners)
					listener.onDone();
			}
		});
	}

	private void run(Long maxRecords) {
		for (IDataProcessor processor : processors.values()) {
			if (!(processor instanceof IFlowControl.ISource) || !reachesBuffer(processor))
				continue;
			IFlowControl.ISource source = (IFlowControl.ISource) processor;
			List<DataSourceEventListener> sourceListeners;
			synchronized (this) {
				sourceListeners = new ArrayList<DataSourceEventListener>(dataSourceEventListeners.getOrDefault(source, new ArrayList<DataSourceEventListener>()));
			}
			for (DataSourceEventListener listener : sourceListeners)
				listener.onPreRunAnalysisFeature(source);
			try {
				source.run(maxRecords);
			} finally {
				((DataProcessor) source).processDiscontinuity("Request Complete");
			}
			for (DataSourceEventListener listener : sourceListeners)
				listener.onPostRunAnalysisFeature((IFlowControl.ISource2) source);
		}
	}

	/** Ends the data flow thread once the runs asked for are done. */
	public void dispose() {
		flow.shutdown();
	}

	/** @return true when the processor's output leads to a buffer through the current connections */
	private boolean reachesBuffer(IDataProcessor processor) {
		for (int hops = 0; processor != null && hops <= processors.size(); hops++) {
			if (processor instanceof IBuffer)
				return true;
			DataModel.Connection connection = dataModel.getConnection(processor.getOutput(0));
			processor = connection == null ? null : connection.getTargetProcessor();
		}
		return false;
	}
}
