package com.ti.dvt.analysis.traceviewer;

import com.ti.dvt.ui.views.core.PaneView;
import com.ti.util.ui.PartManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;

/**
 * This class is used to show the messages on the status bar for the trace data source.
 * 
 */
public class TraceStatusBar implements IPartListener2 {

	/** Maximum number of status fields to show in the status bar */
	private static final int MAX_STATUS_FIELDS = 10;

	/** Id of the pane for which the status bar is being used */
	private String tracePaneId;

	/** Id of the view in which the pane is shown */
	private String traceViewId;

	/** Array holding the strings for the status messages */
	private String[] statusFieldMessage = new String[MAX_STATUS_FIELDS];

	/** Pointer to the status bar information action */
	private Action statusInfoAction = null;

	/** Array holding the minimum length of status fields */
	private int[] statusFieldMinLength = new int[MAX_STATUS_FIELDS];

	/** Part service of the window this status bar listens to */
	private IPartService partService;

	/**
	 * Constructor.
	 *
	 * @param tracePaneId
	 *            Id of the trace pane control
	 * @param traceViewId
	 *            Id of the view in which the pane is shown
	 * 
	 */
	public TraceStatusBar(String tracePaneId, String traceViewId) {
		this.tracePaneId = tracePaneId;
		this.traceViewId = traceViewId;

		// Add this trace status bar as a part listener. This is required
		// to repopulate the status bar information when the pane is
		// opened.
		partService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService();
		partService.addPartListener(this);
	}

	/**
	 * Dispose method. This is called when the status bar is to be deleted and will disconnect all listeners.
	 */
	public void dispose() {

		// Disconnect the status bar from workbench events.
		PlatformUI.getWorkbench().getDisplay().asyncExec(
				new Runnable() {

					public void run() {
						// Removal is posted to the UI thread, so the listener stays registered
						// until this task runs.
						partService.removePartListener(TraceStatusBar.this);
					}
				});
	}

	/**
	 * This function is used to set the id of the view in which the pane is shown
	 *
	 * @param viewId
	 *            id of the view in which the pane is shown
	 */
	public void setTraceViewId(String viewId) {
		traceViewId = viewId;
	}

	/**
	 * This function clears all the status fields.
	 */
	public void clearAllStatusFields() {

		// Clear all the status fields
		for (int i = 0; i < statusFieldMessage.length; i++) {
			// Fields are reset to empty strings; refresh skips only nulls.
			statusFieldMessage[i] = "";
		}

		// Update the status bar text.
		refreshStatusMessage();
	}

	/**
	 * This function is used to set the status field text.
	 *
	 * @param fieldNum
	 *            Number id of the field
	 * @param statusMessage
	 *            Status message to be shown in the field
	 */
	public void setStatusField(int fieldNum, String statusMessage) {

		// Verify the field number
		if (fieldNum >= MAX_STATUS_FIELDS) {
			// Numbers of 10 or more all land in the last field (index 9) and overwrite it.
			// Negative numbers are not checked and throw.
			fieldNum = MAX_STATUS_FIELDS - 1;
		}

		// See if enough space is there for this message.
		int spaceDiffCount = statusFieldMinLength[fieldNum] - statusMessage.length();
		if (spaceDiffCount > 0) {

			// Add the spaces required
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < spaceDiffCount; i++) {
				sb.append(" ");
			}
			statusMessage = statusMessage.concat(sb.toString());
		}

		// Save the message.
		statusFieldMessage[fieldNum] = statusMessage;

		// Update the status message
		refreshStatusMessage();
	}

	/**
	 * This function is used to set the minimum length for display for the specified field.
	 *
	 * @param fieldNum
	 *            Index of the field
	 * @param minLen
	 *            Minimum length to be used for the field
	 */
	public void setStatusFieldMinLength(int fieldNum, int minLen) {

		// Set the minimum length
		statusFieldMinLength[fieldNum] = minLen;
		return;
	}

	/**
	 * This function is used on the UI thread to refresh the status bar information with the changed status messages.
	 */
	public void refreshStatusMessage() {

		// Refresh the status bar message on the UI thread.
		Display display = PlatformUI.getWorkbench().getDisplay();
		// The task reads the message array only when it runs, so several quick updates may all
		// display the latest values.
		display.asyncExec(
				new Runnable() {

					public void run() {

						// Get the handle to the view in which this pane is shown.
						PaneView tracePaneView = (PaneView) PartManager.getViewPart(traceViewId);
						// If the view is not open, nothing is shown. The messages stay stored for
						// a later refresh.
						if (tracePaneView == null) {
							return;
						}

						// Update the status message if this is for the current top level pane in the
						// view.
						if (!tracePaneView.getPane().getID().equals(tracePaneId)) {
							return;
						}

						// Build the combined status message.
						StringBuffer statusMessage = new StringBuffer();

						// Append all the status messages.
						for (int i = 0; i < statusFieldMessage.length; i++) {
							if (statusFieldMessage[i] != null) {
								// Fields are joined with no separator, so padding is the only
								// spacing between them.
								statusMessage.append(statusFieldMessage[i]);
							}
						}

						// Update the status bar message.
						tracePaneView.getStatusManager().setMessage(statusMessage.toString());

						if (statusInfoAction != null) {

							// Set the tip text to the action
							statusInfoAction.setToolTipText(statusMessage.toString());
						}

						return;
					}
				});
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	// The following methods implement the IPartListener2 interface for listening to
	// various events on the workbench. We are currently not implementing most.
	// //////////////////////////////////////////////////////////////////////////////////////////
	public void partActivated(IWorkbenchPartReference partRef) {

		// Not implemented. Do nothing.
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {

		// Not implemented. Do nothing.
	}

	public void partClosed(IWorkbenchPartReference partRef) {

		// Not implemented. Do nothing.
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {

		// Not implemented. Do nothing.
	}

	/**
	 * This function is called when a view is opened.
	 *
	 * @param partRef
	 *            Workbench part reference for the view
	 */
	public void partOpened(IWorkbenchPartReference partRef) {

		// Refresh the status bar only when the opened part shows this pane.
		IWorkbenchPart part = partRef.getPart(false);

		// Make sure this is the right kind of part.
		if (part instanceof PaneView) {
			PaneView paneView = (PaneView) part;

			// See if the pane ids match
			String paneId = paneView.getPane().getID();
			// Opening a view that shows this pane rebuilds the text from the stored messages.
			if (paneId.equals(tracePaneId)) {

				// Refresh the status bar text
				refreshStatusMessage();
			}
		}
	}

	public void partHidden(IWorkbenchPartReference partRef) {

		// Not implemented. Do nothing.
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {

		// Not implemented. Do nothing.
	}

	public void partVisible(IWorkbenchPartReference partRef) {

		// Not implemented. Do nothing.
	}

	/**
	 * This function is used to set the status bar information action.
	 *
	 * @param action
	 *            Status bar information action
	 */
	public void setStatusInfoAction(Action action) {

		// Store the action
		statusInfoAction = action;
	}
}
