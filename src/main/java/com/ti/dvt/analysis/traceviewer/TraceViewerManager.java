/*
 * A singleton that tracks the open TraceViewer instances and turns ETB drain data into files on
 * disk. createTraceViewer and destroyTraceViewer keep a copy-on-write list of viewers. They
 * subscribe to low-disk-space notices when the list goes from empty to one viewer and unsubscribe
 * when it empties again. Each successful creation connects the UIA provider's output to the single
 * shared EtbDrainImport, which writes each snapshot's packets to a .bin file under the auto-save
 * folder's etb_drain directory and converts it to .tdf on the last packet. The EtbSnapshotMonitor
 * thread polls once a second for each registered viewer's .tdfs file and asks that viewer's
 * OpenFile to load the series.
 */
package com.ti.dvt.analysis.traceviewer;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.analysis.traceviewer.activity.OpenFile;
import com.ti.dvt.analysis.traceviewer.activity.TraceViewerActivity;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.datamodel.metadata.target.DeviceInfo;
import com.ti.dvt.datamodel.metadata.target.DeviceInfoStore;
import com.ti.dvt.datamodel.metadata.target.EndpointInfo;
import com.ti.dvt.datamodel.metadata.target.EndpointInfoStore;
import com.ti.dvt.datamodel.metadata.target.TargetMetadataStore;
import com.ti.dvt.datamodel.streamingchannel.DataStreamIOProviderRegistry;
import com.ti.dvt.datamodel.streamingchannel.DataStreamOutput;
import com.ti.dvt.datamodel.streamingchannel.EtbDrainDataPacket;
import com.ti.dvt.datamodel.streamingchannel.IDataPacket;
import com.ti.dvt.datamodel.streamingchannel.IDataStreamIOProvider;
import com.ti.dvt.datamodel.streamingchannel.IDataStreamInput;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.dvt.xds560trace.TraceDataSource;
import com.ti.util.File.FileUtil;
import com.ti.util.diskspacemonitor.DiskSpaceMonitor;
import com.ti.xds560trace.JTraceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the TraceViewer services provider class (a static object). It serves up
 * TraceViewer objects to users.
 * 
 */
public class TraceViewerManager {
    public static final int VERSION = 3;
    /**
     * Placed between the ETB name and the zero-padded snapshot number in the names built by
     * makeEtbSnapshotName.
     */
    public static final String ETB_SNAPSHOT_SIGNATURE = "_S";
	/**
	 * Assigned by the constructor as well as by getDefault, so calling the constructor directly
	 * replaces the instance that getDefault returns.
	 */
	static TraceViewerManager instance;
    /**
     * A copy-on-write list lets the disk-space listener and the lookups iterate while other
     * threads add or remove viewers, without a ConcurrentModificationException.
     */
    private List<TraceViewer> traceViewerList = new CopyOnWriteArrayList<TraceViewer>();

    /** Keys of the STM capable devices, in the order they were contributed */
    private ArrayList<String> stmDeviceKeys = new ArrayList<String>();

    public TraceViewerManager() {
    	instance = this;
    	
    	contributeStmDeviceList();
	}

    private DiskSpaceMonitorListener diskSpaceMonitorListener = new DiskSpaceMonitorListener();
    /**
     * Registered only while at least one viewer is in the list; see createTraceViewer and
     * destroyTraceViewer.
     */
    private class DiskSpaceMonitorListener implements DiskSpaceMonitor.IListener {
		@Override
		public void onLowDiskSpace() {
			//Cancel indexing if it's running - it may be running for any trace viewer file opened
            for (TraceViewer traceViewer : traceViewerList) {
            	traceViewer.abortIndexing();
			}
		}
	}

    /**
     * Contribute info for STM capable devices
     */
    private void contributeStmDeviceList() {
     	// The order of these calls is the search order of findStmDeviceKey, which returns the
     	// first key whose device matches.
     	addStmDeviceMetadata("TCI6614",                "0x0B96202F");
		addStmDeviceMetadata("C665x",                  "0x0B97A02F");
		addStmDeviceMetadata("C6678",                  "0x0009E02F");
		addStmDeviceMetadata("C6670",                  "0x0009D02F");
    	addStmDeviceMetadata("TCI6618",                "0x0b94102F");
     }

    /**
     * The key is always recorded in stmDeviceKeys. If addDeviceInfo returns false, the entry found
     * under the same name is changed in place to this key and marked as supporting STM.
     */
    private void addStmDeviceMetadata(String deviceName, String deviceKey) {
    	stmDeviceKeys.add(deviceKey);
		DeviceInfoStore deviceStore = TargetMetadataStore.getInstance().getDeviceInfoStore();
    	if (!deviceStore.addDeviceInfo(new DeviceInfo(deviceName, deviceKey, true))) {
    		DeviceInfo deviceInfo = deviceStore.findDeviceInfoByName(deviceName);
    		deviceInfo.setDeviceKey(deviceKey);
    		deviceInfo.setStmSupport(true);
    	}
    }

    /**
     * @return the key of the STM capable device that the target's device matches, or null if none does or no match can be made
     */
    private String findStmDeviceKey() {
    	// Integer.decode accepts the 0x-prefixed strings as hex. A JTraceException ends the whole
    	// search with null; later keys are not tried.
    	for (String deviceKey : stmDeviceKeys) {
    		try {
    			if (TraceViewerActivity.isDeviceMatch2(Integer.decode(deviceKey), 0x0FFFFFFF)) {
    				return deviceKey;
    			}
    		} catch (JTraceException e) {
    			return null;
    		}
    	}
    	return null;
    }
    
   /**
    * Create a new TraceViewer Object 
    * 
    * @param traceViewerDataProvider
    * @param traceViewerActivity
    * @param noOpenAction
    * @return a new TraceViewer object, null if initialization failed
    */
    public TraceViewer createTraceViewer(AnalysisFeature traceViewerDataProvider, TraceViewerActivity traceViewerActivity, boolean noOpenAction) {
        // If init fails, the viewer is not listed and none of the listener or import wiring below
        // happens.
        boolean success = false;

        TraceViewer traceViewer = new TraceViewer();

        success = traceViewer.init(traceViewerDataProvider, traceViewerActivity, noOpenAction);  // Pass in our TraceViewerDataProvider (TraceView data source)

        if (!success) return null;

        traceViewerList.add(traceViewer);
        
        // Connect the ETB drain import to the UIA data stream output
        configureEtbdrainImport();
        
        // A size of 1 right after the add means this is the only viewer, so the listener is added
        // when the list goes from empty to one.
        if (traceViewerList.size() == 1) {
        	//First one was created, start monitoring for low disk space
        	DiskSpaceMonitor.getInstance().addListener(diskSpaceMonitorListener);
        }
       
    	return traceViewer;
    }

    /**
     * Initiate TraceViewer teardown
     * 
     * @param traceViewer
     */
    public void destroyTraceViewer(TraceViewer traceViewer) {
        // The viewer is torn down first, then removed from the snapshot monitor (if one was ever
        // started) and from the list. When the list becomes empty, the disk-space listener is
        // removed.
        traceViewer.tearDown();

        if (getEtbSnapshotMonitor() != null) {
        	getEtbSnapshotMonitor().removeTraceViewer(traceViewer);
        }
        
        traceViewerList.remove(traceViewer);
        traceViewer = null;

        if (traceViewerList.size() == 0) {
        	//Last one was destroyed, unregister for low space notifications
        	DiskSpaceMonitor.getInstance().removeListener(diskSpaceMonitorListener);
        }
    }

	/**
	 * Find a TraceViewer object added to our list by searching for
	 * connected CPU/Trace source name
	 * 
	 * @param connectedCpuName
	 * @return found TraceViewer, null if not found
	 */
	public TraceViewer findTraceViewerByConnectedCpuName(String connectedCpuName) {
        TraceViewer traceViewer;

		// A linear scan that returns the first match. equals is called on each listed viewer's
		// connected CPU name, so that name must not be null.
		for (int i = 0; i < traceViewerList.size(); i++) {
			traceViewer = traceViewerList.get(i);
			if (traceViewer.getConnectedCpuName().equals(connectedCpuName)) {
				return traceViewer;
			}
		}
		
        return null;
	}
	
	/**
	 * Configure data export for the given data source
	 * 
	 * @param traceDataSource
	 */
	public void configureDataExport(TraceDataSource traceDataSource) {
    	try {
            // Blocks the calling thread for three seconds before reading endpoint metadata; an
            // interrupt is only printed and the method carries on.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    	boolean enableDataExport = false;
    	CpuInfo.Range stmChannelRange = null;

    	//Determine if data export should be enabled on the selected device
		EndpointInfo[] endpointInfos = TargetMetadataStore.getInstance().getEndpointInfoStore().getAll();
    	// The first CpuInfo endpoint that has an STM channel range decides both that export is
    	// enabled and which range is used; the remaining endpoints are not examined.
    	for (EndpointInfo endpointInfo : endpointInfos) {
    		if (endpointInfo instanceof CpuInfo) {
    			stmChannelRange = ((CpuInfo)endpointInfo).getStmChannelRange();
    			if (stmChannelRange != null) {
    				//this device is supposed to export data
    				enableDataExport = true;
    				break;
    			}
    		}
    	}
    	
    	if (enableDataExport) {
	        IDataStreamIOProvider uiaProvider = DataStreamIOProviderRegistry.getInstance()
				.getProviderByName("UiaDataStreamIOProvider");
	        
	        if (uiaProvider == null) {
	        	// Without the UIA provider, export settings on the data source are left as they
	        	// were.
	        	return;
	        }
	        
	        // The UIA input, looked up with a null argument, becomes the destination. The trace
	        // source's output is wired to it before export is turned on and the range's start and
	        // end are applied.
	        IDataStreamInput destinationInput = uiaProvider.getDataStreamInput(null);
	        if (destinationInput != null) {
				DataStreamOutput output = traceDataSource.getDataStreamOutput();
				output.connectTo(destinationInput);

				traceDataSource.enableDataExport(true);
				traceDataSource.setStmDataExportChannelRange(stmChannelRange.getStart(), stmChannelRange.getEnd());
			}
		}
	}

    /**
     * One import is shared by every viewer, so its open-file map spans all ETBs and snapshots.
     */
    EtbDrainImport etbDrainImport = new EtbDrainImport();
	/**
	 * Defaults to DataModel's temp dir; its last path segment also serves as the working session
	 * name in every snapshot and .tdfs file name.
	 */
	private String autoSaveFolder = DataModel.getTempDir();

	/**
	 * Returns false if the UIA provider or its output is missing; returns true once that output is
	 * connected to the shared import.
	 */
	public boolean configureEtbdrainImport() {
		IDataStreamIOProvider uiaProvider = DataStreamIOProviderRegistry.getInstance()
				.getProviderByName("UiaDataStreamIOProvider");
	    
	    if (uiaProvider == null) {
            return false;
	    }
	    
	    DataStreamOutput sourceOutput = uiaProvider.getDataStreamOutput(null);
	    if (sourceOutput == null) {
            return false;
		}
		
	    sourceOutput.connectTo(etbDrainImport);

		return true;
	}

	/**
	 * Reassembles each ETB snapshot from a stream of packets into one file. traceFiles holds an
	 * open stream per snapshot name from the snapshot's first packet until its last packet, or
	 * until a write fails.
	 */
	private class EtbDrainImport implements IDataStreamInput {
    	private HashMap<String, FileOutputStream> traceFiles = new HashMap<String, FileOutputStream>();
    	private ArrayList<String> traceFilesWithDataLoss = new ArrayList<String>();
    	/**
    	 * Names of the ETBs for which a snapshot file has been opened.
    	 */
    	private Set<String> etbsWithDataReceived = new HashSet<String>();
		
		@Override
		public void processStreamData(IDataPacket dataPacket) {
			if (dataPacket == null) {
				Logger.error("ETB data packet is null");
				return;
			}
			if (!(dataPacket instanceof EtbDrainDataPacket)) {
				Logger.error("Expected EtbDrainDataPacket but received " + 
								dataPacket.getClass().getSimpleName());
				return;
			}
			
			EtbDrainDataPacket etbPacket = (EtbDrainDataPacket) dataPacket;
	    	
			EndpointInfoStore endpointInfoStore = TargetMetadataStore.getInstance().getEndpointInfoStore();
			EndpointInfo endpointInfo = null;
			String etbName = null;
	    	
			// The packet's first endpoint id is one higher than the store's id, hence the -1. Only
			// that first id is used, and the packet is dropped if no endpoint with a non-empty
			// name matches.
			endpointInfo = endpointInfoStore.findEndpointInfoById(etbPacket.getEndpointIds()[0]-1);
			if (endpointInfo != null) {
				etbName = endpointInfo.getName();
	    	}
	    	if (etbName == null || etbName.equals("")) {
	    		Logger.error("ETB/endpoint name must not be null or empty!");
	    		return;
	    	}
	    	
			String workingSessionName = getWorkingSessionName();
			// Example: session "s1", ETB "E0" and snapshot 7 give "s1 - ETB_E0_S0000000007", with
			// files at <autoSave>/etb_drain/E0/s1 - ETB_E0_S0000000007.bin, .dcm and .tdf.
			String etbSnapshotName = makeEtbSnapshotName(workingSessionName, etbName, etbPacket.getSnapshotNumber());
			String etbFolder = getEtbDrainFolder() + File.separator + etbName;
			String baseFile = etbFolder + File.separator + etbSnapshotName;
			String binFile = baseFile + ".bin";
			String dcmFile = baseFile + ".dcm";
			String tdfFile = baseFile + ".tdf";
			FileOutputStream fileOutputStream;
			// A name not yet in traceFiles starts a new snapshot. On first use for an ETB, its
			// folder is created along with a .tdfs file in etb_drain; the monitor thread builds
			// that file's name the same way to find it.
			if (!traceFiles.containsKey(etbSnapshotName)) {
	    		try {
	    			if (!FileUtil.fileExist(etbFolder)) {
	    				if (!FileUtil.mkdir(etbFolder)) {
	    					// A failure to create the folder or any file reaches the stream's
	    					// caller as an unchecked RuntimeException.
	    					throw new RuntimeException("Error creating folder " + etbFolder);
	    				}
	    				PrintWriter pw = null;
						try {
							pw = new PrintWriter(getEtbDrainFolder() + File.separator + makeTdfsFileName(getWorkingSessionName(), etbName) + ".tdfs");
						} catch (FileNotFoundException e) {
							throw new RuntimeException(e);
						}
	    				pw.printf("Open this file in CCS Trace Viewer to load the entire series of ETB drain snapshpots for " + etbName);
	    				pw.flush();
	    				pw.close();
	    			}
	    			File file = new File(binFile);
	    			fileOutputStream = new FileOutputStream(file);
	    			//etbDrain files are huge, there is no value keeping them after session ends
	    			file.deleteOnExit();
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
	    		traceFiles.put(etbSnapshotName, fileOutputStream);
	    		etbsWithDataReceived.add(etbName);
	    	}
	    	else {
	    		fileOutputStream = traceFiles.get(etbSnapshotName);
	    	}
	    	
	    	
	    	// For the last STM packet, the final four bytes are a status word rather than trace
	    	// data. It is read at limit-4, and the limit is pulled back so the write below skips
	    	// it.
	    	if (etbPacket.isLastPacket() && etbPacket.getDataType().equals(EtbDrainDataPacket.DataType.STM_TRACE)) {
	    		ByteBuffer data = etbPacket.getData();
	    		int dcmValuePosition = data.limit()-4;
	    		int dcmValue = data.getInt(dcmValuePosition);
	    		data.limit(dcmValuePosition);

	    		// Example: a status word of 0x1009B gives hp0=1, hv0=3, hp1=1, hv1=1 and
	    		// isWrapped=1.
	    		int hp0 = (dcmValue&0x8)>>3;
	    		int hv0 = (dcmValue&0x7);
	    		int hp1 = (dcmValue&0x80)>>7;
	    		int hv1 = (dcmValue&0x70)>>4;
	    		int isWrapped = (dcmValue&0x10000)>>16;
				PrintWriter pw = null;
	    		try {
					// The .dcm sidecar is written before the final data write and the conversion,
					// so it exists when bin2tdf reads it below.
					pw = new PrintWriter(dcmFile);
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				} 
	    		String nl = System.getProperty("line.separator");
	    		pw.printf("STM_data_flip=1" + nl);
	    		pw.printf("STM_Buffer_Wrapped=%d" + nl, isWrapped);
	    		pw.printf("HEAD_Present_0=%d" + nl, hp0);
	    		pw.printf("HEAD_Pointer_0=%d" + nl, hv0);
	    		pw.printf("HEAD_Present_1=%d" + nl, hp1);
	    		pw.printf("HEAD_Pointer_1=%d" + nl, hv1);
	    		pw.printf("Needs_Preprocess=1" + nl);
	    		pw.flush();
	    		pw.close();
	    	}

			// Writes the buffer from its position to its limit. On failure, the snapshot's stream
			// is closed and dropped from the map before the exception is rethrown.
			FileChannel fileChannel = fileOutputStream.getChannel();
			try {
				fileChannel.write(etbPacket.getData());
			} catch (IOException e) {
				Logger.error("Error writing to file " + binFile, e);
				close(etbSnapshotName);
				throw new RuntimeException(e);
			}

	    	// The stream is closed first so the .bin is complete before conversion. Afterwards the
	    	// .bin and .dcm are deleted, leaving the .tdf.
	    	if (etbPacket.isLastPacket()) {
	    		close(etbSnapshotName);
	    		
	    		//Generate TDF for this snapshot
	    		if (etbPacket.getDataType().equals(EtbDrainDataPacket.DataType.STM_TRACE)) {
		    		// STM conversion needs the key of a matching STM-capable device. A null, empty
		    		// or non-0x key throws after the .bin has already been closed.
		    		String deviceKey = findStmDeviceKey();
		    		if (deviceKey == null || deviceKey.equals("") || !deviceKey.startsWith("0x")) {
		    			throw new RuntimeException("DeviceKey empty or doesn't start with 0x. Can't generate ETB Snapshot TDF!");
		    		}
		    		
		    		String outFile = null;
		    		String sourcePaths = null;
		    		Bin2TdfUtil.bin2tdf(binFile, outFile, "stm", "ETB", 
		    				sourcePaths, deviceKey, dcmFile, null, 
		    				tdfFile);
		    		FileUtil.delete(binFile);
		    		FileUtil.delete(dcmFile);
	    		}
	    		else if (etbPacket.getDataType().equals(EtbDrainDataPacket.DataType.CPU_TRACE)) {
		    		// CPU trace conversion uses the first entry of the endpoint's path-separated
		    		// out-file list and passes no device key and no .dcm.
		    		String outFile = endpointInfo.getOutFilesPaths().split(File.pathSeparator)[0];
		    		String sourcePaths = null;
		    		String deviceKey = null;
		    		String dcmFileForCpu = null;
		    		Bin2TdfUtil.bin2tdf(binFile, outFile, "66x", "ETB", 
		    				sourcePaths, deviceKey, dcmFileForCpu, null, 
		    				tdfFile);
		    		FileUtil.delete(binFile);
		    		FileUtil.delete(dcmFile);
	    		}
	    	}
	    	
	    	if (etbPacket.isFirstPacket()) {
	    		//Clear data loss flag for this ETB/snapshot
	    		traceFilesWithDataLoss.remove(etbSnapshotName);
	    	}
		}

		/**
		 * Does nothing for an unknown name, so a repeated close is harmless. The map entry is
		 * removed only after a successful close, so an IOException leaves it in place.
		 */
		private void close(String traceFileName) {
			FileOutputStream fileOutputStream = traceFiles.get(traceFileName);
			if (fileOutputStream == null) {
				return;
			}
			try {
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (IOException e) {
				Logger.error("Error closing file " + getEtbDrainFolder() + File.separator + traceFileName + ".bin", e);
				throw new RuntimeException(e);
			}
			traceFiles.remove(traceFileName);
		}
		
		private Set<String> getEtbsWithDataReceived() {
			return etbsWithDataReceived;
		}
	}
	
    public List<TraceViewer> getTraceViewerList() {
        // Returns the live list itself, not a copy.
        return traceViewerList;
    }
	
    //Singleton class, get static instance
    public static synchronized TraceViewerManager getDefault() {
        if (instance == null) {
        	instance = new TraceViewerManager();
        }
        
        return instance;
    }
    
    // Obtain the Connected Trace Names
    public String[] getConnectedTraceNames() {
        return JTRACE.GetConnectedCPUNames();
    }

    public void setAutoSaveFolder(String absolutePath) {
    	autoSaveFolder = absolutePath;
    }

	public String getAutoSaveFolder() {
		return autoSaveFolder;
	}

	public String getWorkingSessionName() {
		String autoDir = getAutoSaveFolder();
		// Takes the text after the last separator: with "/" as separator, "/tmp/sessA" gives
		// "sessA", and a path ending in a separator gives an empty name.
		String workingSessionName = autoDir.substring(autoDir.lastIndexOf(File.separator) + 1, autoDir.length());
		return workingSessionName;
	}

	public String getEtbDrainFolder() {
		// Derived from the current auto-save folder, so calling setAutoSaveFolder changes where
		// new snapshots are written and where the monitor looks.
		return autoSaveFolder + File.separator + "etb_drain";
	}

	public void clearEtbDrainCapture() {
		// The folder itself is deleted only if deleting its children succeeded; either failure is
		// logged with a stack trace.
		if (!FileUtil.deleteChildren(getEtbDrainFolder()) || !FileUtil.delete(getEtbDrainFolder())) {
			Logger.error("Error deleting " + getEtbDrainFolder(), new Throwable());
		}
	}

	public String makeEtbSnapshotName(String workingSessionName, String etbName, int snapshotId) {
		// %010d zero-pads to ten digits, so 42 becomes "0000000042" and non-negative snapshot
		// numbers sort numerically as text.
		String sId = String.format("%010d", snapshotId);
		return workingSessionName + " - " + "ETB_" + etbName + ETB_SNAPSHOT_SIGNATURE + sId;
	}
	
	public String makeTdfsFileName(String workingSessionName, String etbName) {
		// Uses the snapshot-name prefix without the signature and number, e.g. "s1 - ETB_E0".
		return workingSessionName + " - " + "ETB_" + etbName;
	}

	private EtbSnapshotMonitor etbSnapshotMonitor;
	public EtbSnapshotMonitor startEtbSnapshotMonitor() {
		// A new thread starts only if none exists or the previous one has finished; otherwise the
		// running monitor is returned with its registered viewers.
		if (etbSnapshotMonitor == null || !etbSnapshotMonitor.isAlive()) {
			etbSnapshotMonitor = new EtbSnapshotMonitor();
			etbSnapshotMonitor.start();
		}
		return etbSnapshotMonitor;
	}

	public EtbSnapshotMonitor getEtbSnapshotMonitor() {
		return etbSnapshotMonitor;
	}

	public class EtbSnapshotMonitor extends Thread {
		/**
		 * run holds this set's lock while iterating, as a synchronized set requires, so add and
		 * remove calls from other threads wait until the current pass ends.
		 */
		private final Set<TraceViewer> etbConnectedTraceViewers = Collections.synchronizedSet(new HashSet<TraceViewer>());
	    boolean done = false;
	    
	    /**
	     * Once a second, for each registered viewer, checks for the .tdfs file named from the
	     * session and the viewer's connected CPU name. While that file exists, the whole series is
	     * reopened on each pass with replace set to true.
	     */
	    public void run() {
	    	while (!done) {
	    		synchronized (etbConnectedTraceViewers) {
					for (Iterator<TraceViewer> i = etbConnectedTraceViewers.iterator(); i.hasNext();) {
						TraceViewer traceViewer = i.next();
						if (traceViewer == null) {
							Logger.error("TraceViewer is null", new Throwable());
							continue;
						}
						OpenFile openFile = traceViewer.getOpenFile();
						if (openFile == null) {
							Logger.error("OpenFileAction is null", new Throwable());
							continue;
						}
						TraceViewerManager traceViewerManager = TraceViewerManager.getDefault();
						String dir = traceViewerManager.getEtbDrainFolder();
						//Based on the traceViewer ETB name, try to open the .tdfs file.
						//If the tdfs file is present, go ahead and open it with "replace" flag set to true
						String tdfsPath = dir + File.separator + makeTdfsFileName(getWorkingSessionName(), traceViewer.getConnectedCpuName()) + ".tdfs";
						if (FileUtil.fileExist(tdfsPath)) {
							openFile.openEtbSnapshotSeries(tdfsPath, true);
						}
					}
	    		}
				try {
					// An interrupt only cuts the current sleep short; the loop goes on.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
	    	}		
	    }

		public void addTraceViewer(TraceViewer traceViewer) {
			etbConnectedTraceViewers.add(traceViewer);
		}

		public void removeTraceViewer(TraceViewer traceViewer) {
			etbConnectedTraceViewers.remove(traceViewer);
		}
	};
}
