/*
 * Builds the JFace toolbar actions for live trace control: a status-info entry, a Start action and
 * a Stop action, all created once from the constructor and handed out by getters. Each
 * trace-control action runs the same steps against the JTRACE layer. It opens a short-lived trace
 * client, fills its CPU info from the channel server using the viewer's connected CPU name, and
 * issues one recording command. It then destroys the client, disables itself, and shows any
 * returned error text in a dialog.
 */
package com.ti.dvt.analysis.traceviewer;

import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.xds560trace.JTRACE;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;

public class TraceTableActions {
    private Action statusInfoAction;
    private Action startTraceAction;
    private Action stopTraceAction;
    private TraceViewer traceViewer;

    /**
     * makeActions runs here, so the action fields are set before any getter can be called on the
     * new object.
     */
    public TraceTableActions(TraceViewer traceViewer) {
        this.traceViewer = traceViewer;

        makeActions();
    }

    /**
     * The client handle is destroyed on both the failure path and the success path, so a run never
     * leaves a client open. After a command is issued, the action disables itself even if an error
     * comes back, and nothing in this class enables it again.
     */
    class StartTraceAction extends Action {
        @Override
        public void run() {
            String cpuName = traceViewer.getConnectedCpuName();

            int dataSourceHandle = JTRACE.CreateTraceClient();
            // Get CPU Info
            if (!JTRACE.FillCPUInfoFromChannelServer(dataSourceHandle, cpuName)) {
                Logger.error("Failed to fill CPU Info from Channel Server.");
                JTRACE.DestroyTraceClient(dataSourceHandle);
                // Returning before setEnabled(false) leaves the action enabled, so the user can
                // try again after a CPU-info failure.
                return;
            }
    		// Start recording
            String errorMsg = JTRACE.StartRecording(dataSourceHandle);
            // The client is released before any dialog opens, so the handle is not held while the
            // modal error dialog blocks.
            JTRACE.DestroyTraceClient(dataSourceHandle);

            setEnabled(false);

            // A null or empty string means the command succeeded; any other text is shown as the
            // error, with no parent shell.
            if(errorMsg != null && !errorMsg.equals("")) {
                MessageDialog.openError(null, "Trace Error", errorMsg);
            }
        }
    }

    /**
     * Follows the same sequence as StartTraceAction but issues StopRecording.
     */
    public class StopTraceAction extends Action {
        @Override
        public void run() {
            String cpuName = traceViewer.getConnectedCpuName();

            int dataSourceHandle = JTRACE.CreateTraceClient();
            // Get CPU Info
            if (!JTRACE.FillCPUInfoFromChannelServer(dataSourceHandle, cpuName)) {
                Logger.error("Failed to fill CPU Info from Channel Server.");
                JTRACE.DestroyTraceClient(dataSourceHandle);
                return;
            }

            String errorMsg = JTRACE.StopRecording(dataSourceHandle);
            JTRACE.DestroyTraceClient(dataSourceHandle);
            
            setEnabled(false);

            if(errorMsg != null && !errorMsg.equals("")) {
                MessageDialog.openError(null, "Trace Error", errorMsg);
            }
        }
    }

    /**
     * Follows the same sequence as StartTraceAction but issues ResumeRecording.
     */
    public class ResumeTraceAction extends Action {
        @Override
        public void run() {
            String cpuName = traceViewer.getConnectedCpuName();

            int dataSourceHandle = JTRACE.CreateTraceClient();
            // Get CPU Info
            if (!JTRACE.FillCPUInfoFromChannelServer(dataSourceHandle, cpuName)) {
                Logger.error("Failed to fill CPU Info from Channel Server.");
                JTRACE.DestroyTraceClient(dataSourceHandle);
                return;
            }

            String errorMsg = JTRACE.ResumeRecording(dataSourceHandle);
            JTRACE.DestroyTraceClient(dataSourceHandle);
            
            setEnabled(false);

            if(errorMsg != null && !errorMsg.equals("")) {
                MessageDialog.openError(null, "Trace Error", errorMsg);
            }
        }
    }

    /**
     * Gives each action a tooltip, an id and an icon, and gives Start and Stop a label. The
     * status-info action does nothing when run; its image comes from the JFace image registry by
     * key. The Start and Stop icons are looked up by platform:/plugin URLs.
     */
    protected void makeActions() {
        statusInfoAction = new Action() {
            public void run() {

            }
        };

        if(statusInfoAction != null) {
            statusInfoAction.setToolTipText("<Placeholder for Status Info>");
            statusInfoAction.setImageDescriptor(JFaceResources.getImageRegistry().getDescriptor("dialog_messasge_info_image"));

            statusInfoAction.setEnabled(true);
            statusInfoAction.setId("com.ti.dvt.analysis.traceviewer.StatusInfo");
        } else {
            Logger.error("Could not create StatusInfoAction.");
        }

        startTraceAction = new StartTraceAction();
        if(startTraceAction != null) {
            startTraceAction.setToolTipText("Start Trace Collection");
            startTraceAction.setText("Start");
            startTraceAction.setEnabled(true);
            startTraceAction.setId("com.ti.dvt.analysis.traceviewer.Start");
            startTraceAction.setImageDescriptor(TraceViewerUIPlugin.getImageDescriptor("platform:/plugin/com.ti.dvt.control.gui/icons/run.gif"));
            
        } else {
            Logger.error("Could not create StartTraceAction.");
        }

        stopTraceAction = new StopTraceAction();
        if(stopTraceAction != null) {
            stopTraceAction.setToolTipText("Stop Trace Collection");
            stopTraceAction.setText("Stop");
            stopTraceAction.setEnabled(true);
            stopTraceAction.setId("com.ti.dvt.analysis.traceviewer.Stop");
            stopTraceAction.setImageDescriptor(TraceViewerUIPlugin.getImageDescriptor("platform:/plugin/com.ti.dvt.control.gui/icons/stop.gif"));
        } else {
            Logger.error("Could not create StopTraceAction.");
        }
    }

    // Public accessors
    public Action getStatusInfoAction() {
        return statusInfoAction;
    }

    public Action getStartTraceAction() {
        return startTraceAction;
    }

    public Action getStopTraceAction() {
        return stopTraceAction;
    }

    /**
     * Builds a new array on each call with Start before Stop; the status-info action is not
     * included.
     */
    public Action[] getLiveTraceActions() {
        return new Action[] { startTraceAction, stopTraceAction };
    }
}
