/*
 * An SWT/JFace dialog for overlays in the current trace sample. It lets the user pick the overlay
 * load address for that sample, switch between automatic and manual overlay analysis mode, and
 * clear, save or load the overlay choices. Everything it does goes through static JTRACE calls
 * keyed by the trace client handle. setTraceDataSource must run first: it stores the handle and
 * snapshots the current settings into a temporary XML file. Callers then pass the sample's
 * position, addresses and status through the setters and call updateDlgItems to refresh the
 * controls. Apply re-indexes the trace viewer and refreshes the snapshot, while Cancel, or
 * declining the prompt on close, reloads that snapshot.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.UByteArray;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.dvt.xds560trace.TraceDataSource;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class OverlayDialog extends Dialog {
	// Member Variables
	private OverlayAction m_overlayAction = null;
	/**
	 * Set once by setTraceDataSource; every JTRACE call in the dialog reads it.
	 */
	private TraceDataSource m_traceDataSource = null;
	/**
	 * -1 means no handle yet; close tests for >= 0 while getCPUName tests only for -1.
	 */
	private int m_traceClientHandle = -1;
	private Combo m_overlayCombo = null;
	private Button m_applyButton = null;
	private Button m_automaticButton = null;
	private Button m_manualButton = null;
	/**
	 * True when a combo choice has changed since the last apply; enableApplyButton keeps it in
	 * step with the Apply button, and okPressed and close read it.
	 */
	private boolean m_bApplyNeeded = false;
	/**
	 * Absolute path of the temporary snapshot of the settings at the last apply; it stays null
	 * when no source was attached or the file could not be created, and is reset to null once
	 * close deletes it.
	 */
	private String m_LastAppliedXMLFileName = null;
	/**
	 * Its byte storage identifies the sample for GetOverlayChoice and SetOverlayChoice; while it
	 * is null, getEverythingShouldBeActive is false.
	 */
	private UByteArray m_currentTracePosition = null;
	// Not setting a default value for m_nProgramAddress and m_nLoadAddress provides us with a quick way to know if the
	// Sample information panel has been updated for the first time or not.
	private Numeric m_nProgramAddress = null;
	/**
	 * Used in populateOverlayChoice only as the fallback value to match against candidates when
	 * the trace client reports no explicit choice.
	 */
	private Numeric m_nLoadAddress = null;
	/**
	 * Status text of the current sample; enableDisableDlgItems enables the overlay combo only for
	 * three specific phrases in it.
	 */
	private String m_sTraceStatus = null;

	private Label m_overlayChoiceLabel;

	private Group m_optionsGroup;

	private Label m_selectionModeLabel;

	private Button m_clearAllButton;

	private Button m_saveButton;

	private Button m_loadButton;

	// Constructor
	public OverlayDialog(Shell parentShell, OverlayAction overlayAction) {
		super(parentShell);
		// The style omits any modality bit, so the shell opens modeless with only a title bar and
		// close box.
		setShellStyle(SWT.TITLE | SWT.CLOSE);

		m_overlayAction = overlayAction;
	}

	/**
	 * Returns false and leaves the dialog open when sample information has been supplied but the
	 * program address is not a valid number; this is the only case where the first test is true
	 * with all three fields non-null.
	 */
	public boolean close() {
		boolean bResult = false;
		boolean bDataNeedsSaving = false;

		if (getEverythingShouldBeActive() == false && m_nProgramAddress != null && m_nLoadAddress != null
				&& m_currentTracePosition != null) {
			MessageDialog.openError(this.getShell(), "Error", "You can not close the Overlays dialog while the trace system is acquiring data.");
			return false;
		}

		// The apply prompt appears only when a valid handle exists and the trace client supports
		// overlays.
		if (m_traceClientHandle >= 0 && JTRACE.AreOverlaysSupported(m_traceClientHandle))
		{
			bDataNeedsSaving = JTRACE.OverlayDataNeedsSaving(m_traceClientHandle);

			// The user is prompted only if JTRACE reports unsaved overlay data and the dialog
			// itself has unapplied choices.
			if (bDataNeedsSaving && m_bApplyNeeded) {
				String sVerifyMsg = "Changes have been made since the last apply.\n";
				sVerifyMsg = sVerifyMsg + "Do you want to apply these changes?";
				// ask if the user wants to apply the current changes to the trace
				if (MessageDialog.openQuestion(getShell(), "Apply Changes?", sVerifyMsg)) {
					onBnClickedOverlaysApply();
				} else {
					// Declining reloads the last applied snapshot, so the trace client drops the
					// choices made since then.
					undoChangesSinceLastApply();
				}
			}
		}
		// We are closing, nothing is left to apply.
		enableApplyButton(false);

		// Clear the action's reference to this dialog.
		m_overlayAction.setOverlayDlgPtrToNULL();

		// Now delete the temp file.
		if (null != m_LastAppliedXMLFileName && m_LastAppliedXMLFileName.length() > 0) {
			// The file was already registered with deleteOnExit; deleting it here removes it now,
			// while the dialog closes.
			File f = new File(m_LastAppliedXMLFileName);
			f.delete();
			m_LastAppliedXMLFileName = null;
		}
		// Returns the result of the base close, which disposes the shell.
		bResult =  super.close();
		return bResult;

	}

	protected void undoChangesSinceLastApply() {
		// Restores the trace client's overlay settings from the snapshot file; if no snapshot was
		// ever created, a null name is passed.
		JTRACE.LoadOverlayFile(m_traceClientHandle, m_LastAppliedXMLFileName);
	}

	/**
	 * Also called while the buttons are built, so a missing button is tolerated; the flag is
	 * updated either way.
	 */
	protected void enableApplyButton(boolean bEnable) {
		if (null != m_applyButton) {
			m_applyButton.setEnabled(bEnable);
		}
		m_bApplyNeeded = bEnable;
	}

	// Interface
	public boolean setTraceDataSource(TraceDataSource traceDataSource) {
		// Returns false for a null source or a negative handle. Returns true when the same source
		// is attached again, and no new snapshot is made in that case. Also returns true after
		// attaching a new source, even if the temp file could not be created.
		if (traceDataSource == null) {
			return false;
		}

		if (m_traceDataSource == traceDataSource) {
			return true;
		} else {
			m_traceDataSource = traceDataSource;
			// The handle is stored before it is checked, so a rejected negative handle stays in
			// place.
			m_traceClientHandle = m_traceDataSource.GetTraceClientHandle();

			if (m_traceClientHandle < 0) {
				return false;
			}
		}

		String tmpFileNamePrefix = null;
		// Takes the text after the first '@' in toString, e.g. "Src@1a2b" gives "1a2b" and then
		// "1a2b_<name>_LastAppliedOverlaySettings". Without an '@', indexOf returns -1 and the
		// whole string is kept.
		tmpFileNamePrefix = m_traceDataSource.toString().substring((m_traceDataSource.toString().indexOf('@') + 1));
		tmpFileNamePrefix = tmpFileNamePrefix + "_";
		tmpFileNamePrefix = tmpFileNamePrefix + m_traceDataSource.getName();
		tmpFileNamePrefix = tmpFileNamePrefix + "_LastAppliedOverlaySettings";
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile(tmpFileNamePrefix, ".xml");
		} catch (IOException e) {
			Logger.warn("Could create overlay settings tmp file", e);
			// A failed temp file still counts as success, but m_LastAppliedXMLFileName stays null,
			// so later undo and snapshot calls get a null name.
			return true;
		}
		// A fallback for when close never runs, e.g. the application exits with the dialog open.
		tmpFile.deleteOnExit();
		m_LastAppliedXMLFileName = tmpFile.getAbsolutePath();
		// Save the current overlay settings to the temp file.
		saveLastAppliedSettings();
		return true;
	}

	/**
	 * Like the three setters below, this only stores the value; updateDlgItems must be called for
	 * the controls to reflect it.
	 */
	public void setTracePosition(UByteArray currentTracePosition) {
		m_currentTracePosition = currentTracePosition;
	}

	public void setProgramAddress(Numeric nProgramAddress) {
		m_nProgramAddress = nProgramAddress;
	}

	public void setLoadAddress(Numeric nLoadAddress) {
		m_nLoadAddress = nLoadAddress;
	}

	public void setTraceStatus(String sTraceStatus) {
		m_sTraceStatus = sTraceStatus;
	}

	protected String getCPUName() {
		// With no handle, the empty string gives the title "Overlays for ".
		if (m_traceClientHandle != -1) {
			return JTRACE.GetCPUName(m_traceClientHandle);
		} else {
			return "";
		}
	}

	/*_________________________________________________*/
	/*                   Overrides                     */
	/*_________________________________________________*/

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		String sOverlayDlgName = "";
		// Check to see if we have an active data source.
		if (m_traceDataSource != null) {
			// If so, use its CPU name.
			sOverlayDlgName = sOverlayDlgName + getCPUName();
		}
		// Cleanup the long name, use everything from the end to the last "/".
		sOverlayDlgName = sOverlayDlgName.substring(sOverlayDlgName.lastIndexOf("/") + 1);
		sOverlayDlgName = "Overlays for " + sOverlayDlgName;
		newShell.setText(sOverlayDlgName);
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite overlayComposite = new Composite(composite, SWT.NONE);
		// Two columns, with the choice area on the left and the button column on the right; the
		// label above them spans both.
		overlayComposite.setLayout(new GridLayout(2, false));

		m_overlayChoiceLabel = new Label(overlayComposite, SWT.NONE);
		m_overlayChoiceLabel.setText("Overlay Choice:");
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.verticalAlignment = SWT.END;
		m_overlayChoiceLabel.setLayoutData(gridData);

		createOverlayChoiceArea(overlayComposite);
		createOverlayButtonsArea(overlayComposite);

		return composite;
	}



	private void createOverlayChoiceArea(Composite parent) {
		Composite choiceArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		// Moves the margin to the right side only, so the combo lines up flush with the "Overlay
		// Choice:" label.
		gridLayout.marginRight = gridLayout.marginWidth;
		gridLayout.marginWidth = 0;
		choiceArea.setLayout(gridLayout);

		// The viewer supplies only the read-only Combo; populateOverlayChoice adds items to the
		// Combo directly, never through viewer input.
		ComboViewer comboViewer = new ComboViewer(choiceArea, SWT.READ_ONLY);
		comboViewer.setLabelProvider(new LabelProvider());
		comboViewer.setContentProvider(new ArrayContentProvider());

		m_overlayCombo = comboViewer.getCombo();
		m_overlayCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onCbnSelchangeComboOverlayChoice();
			}
		});
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.widthHint = 151;
		gridData.heightHint = 12;
		m_overlayCombo.setLayoutData(gridData);

		m_optionsGroup = new Group(choiceArea, SWT.NONE);
		m_optionsGroup.setText("Options");
		m_optionsGroup.setLayout(new GridLayout(1, false));
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		m_optionsGroup.setLayoutData(gridData);

		m_selectionModeLabel = new Label(m_optionsGroup, SWT.NONE);
		m_selectionModeLabel.setText("Overlay Selection Mode:");

		m_automaticButton = new Button(m_optionsGroup, SWT.RADIO);
		m_automaticButton.setText("Automatic Search");
		gridData = new GridData();
		// Indents the radio buttons under the "Overlay Selection Mode:" label.
		gridData.horizontalIndent = 13;
		m_automaticButton.setLayoutData(gridData);
		m_automaticButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The handler first compares against the current analysis mode and returns early
				// when nothing would change.
				onBnClickedRadioAnalysisModeAutomatic();
			}
		});

		m_manualButton = new Button(m_optionsGroup, SWT.RADIO);
		m_manualButton.setText("Manual Selection");
		gridData = new GridData();
		gridData.horizontalIndent = 13;
		m_manualButton.setLayoutData(gridData);
		m_manualButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onBnClickedRadioAnalysisModeManual();
			}
		});
	}

	private void createOverlayButtonsArea(Composite parent) {
		Composite buttonArea = new Composite(parent, SWT.NONE);
		buttonArea.setLayout(new GridLayout(1, false));

		m_clearAllButton = new Button(buttonArea, SWT.PUSH);
		m_clearAllButton.setText("Clear All");
		m_clearAllButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		m_clearAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onBnClickedOverlaysClearAll();
			}
		});

		m_applyButton = new Button(buttonArea, SWT.PUSH);
		m_applyButton.setText("Apply");
		m_applyButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		// Apply starts disabled; this call also clears m_bApplyNeeded.
		enableApplyButton(false);
		m_applyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onBnClickedOverlaysApply();
			}
		});

		m_saveButton = new Button(buttonArea, SWT.PUSH);
		m_saveButton.setText("Save...");
		m_saveButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		m_saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onBnClickedOverlaysSave();
			}
		});

		m_loadButton = new Button(buttonArea, SWT.PUSH);
		m_loadButton.setText("Load...");
		m_loadButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		m_loadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onBnClickedOverlaysLoad();
			}
		});
	}

	/**
	 * Order matters here. Enablement is set first, setDlgItems then empties the combo if it is
	 * disabled, and candidates are loaded only into an enabled combo.
	 */
	public void updateDlgItems() {
		boolean bEnable = false;

		// The dirty state goes to setTDFFileDirty, whose body is empty.
		bEnable = JTRACE.OverlayDataNeedsSaving(m_traceClientHandle);
		// Now enable so we can save and apply.
		setTDFFileDirty(bEnable);

		// Now call enable buttons.
		enableDisableDlgItems();
		setDlgItems();

		if (m_overlayCombo.isEnabled()) {
			populateOverlayChoice();
		}
	}

	protected void onCbnSelchangeComboOverlayChoice() {
		long nCandidateLoadAddress = 0;

		// Get the loadaddress of the newly selected combobox item.
		nCandidateLoadAddress = (Long) m_overlayCombo.getData(Integer.toString(m_overlayCombo.getSelectionIndex()));

		// Use the new overlay candidate.
		JTRACE.SetOverlayChoice(m_traceClientHandle, (byte[]) m_currentTracePosition.getStorage(), nCandidateLoadAddress);

		// Dirty traceviewdialog only.
		enableApplyButton(true);
	}

	protected void populateOverlayChoice() {
		// Variables for the loop that populates the selection choices.
		int nNumItems = 0;
		int nCandidateIndex = 0;
		String sCandidateString = "";
		long nCandidateLoadAddress = 0;
		// Native variable
		long[] nOverlayChoiceLoadAddress = new long[1];
		long nLoadAddressToCompareTo = 0;
		boolean bResult = true;
		boolean bChosenCandidateIndexSet = false;
		int nChosenCandidateIndex = 0;
		boolean bExceptionOccurred = false;

		// Existing entries are removed so the list reflects only the current sample's candidates.
		nNumItems = m_overlayCombo.getItemCount();
		if (nNumItems < 0) {
			MessageDialog.openError(this.getShell(), "Error", "Failure setting overlay candidates for the currently selected sample.");
			enableOverlayChoice(false);
			return;
		} else if (nNumItems > 0) {
			// Delete all items from list control
			m_overlayCombo.removeAll();
		}
		// Get the candidate load addresses and the associated strings that represent them.
		long[] anCandidateLoadAddress = JTRACE.GetOverlayCandidates(m_traceClientHandle, m_nProgramAddress.longValue());
		if (null == anCandidateLoadAddress || anCandidateLoadAddress.length == 0) {
			enableOverlayChoice(false);
			return;
		}
		// A parallel array: the string at index i labels the address at index i, so both lookups
		// must use the same program address.
		String[] asCandidateLoadAddressString = JTRACE.GetOverlayCandidatesString(m_traceClientHandle, m_nProgramAddress.longValue());
		if (null == asCandidateLoadAddressString || asCandidateLoadAddressString.length == 0) {
			enableOverlayChoice(false);
			return;
		} else {

			// Loop through the list of candidates, if the candidate matches the loadAddress,
			// select the candidate from the list of choices.
			for (nCandidateIndex = 0; nCandidateIndex < anCandidateLoadAddress.length; nCandidateIndex++) {
				nCandidateLoadAddress = anCandidateLoadAddress[nCandidateIndex];
				// If we get negative 1, it means the trace client handle was bad somehow.
				if (nCandidateLoadAddress < 0) {
					enableOverlayChoice(false);
					bExceptionOccurred = true;
				}
				if (!bExceptionOccurred) {
					// The chosen load address comes back in the one-element array, which serves as
					// an out parameter.
					bResult = JTRACE.GetOverlayChoice(m_traceClientHandle, (byte[]) m_currentTracePosition.getStorage(), nOverlayChoiceLoadAddress);
					if (bResult) {
						nLoadAddressToCompareTo = nOverlayChoiceLoadAddress[0];
					} else {
						// Even if this returns false, we are using m_nLoadAddress because if there is not an actual
						// overlay choice,
						// this load address will be one of the overlay candidates.
						nLoadAddressToCompareTo = m_nLoadAddress.longValue();
					}
					// The first matching candidate wins. E.g. candidates {0x8000, 0x9000} with a
					// choice of 0x9000 select index 1. With no match, index 0 stays chosen.
					if (!bChosenCandidateIndexSet && nCandidateLoadAddress == nLoadAddressToCompareTo) {
						nChosenCandidateIndex = nCandidateIndex;
						bChosenCandidateIndexSet = true;
					}
					sCandidateString = asCandidateLoadAddressString[nCandidateIndex];

					m_overlayCombo.add(sCandidateString);
					// Stores each address under its index string, which is how
					// onCbnSelchangeComboOverlayChoice maps a selection back to an address.
					m_overlayCombo.setData(Integer.toString(nCandidateIndex), anCandidateLoadAddress[nCandidateIndex]);
				}
			}
			// Shows the chosen candidate's label as the combo's current text.
			m_overlayCombo.setText(asCandidateLoadAddressString[nChosenCandidateIndex]);
		}
	}

	protected void onBnClickedRadioAnalysisModeAutomatic() {
		int nAnalysisMode = 0;

		// JTRACE reports the mode as an int, so it is compared against the enum ordinal.
		nAnalysisMode = JTRACE.GetOverlayAnalysisMode(m_traceClientHandle);
		if (nAnalysisMode == JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeAutomatic.ordinal()) {// already in this mode
			return;
		}

		// Verify the user wants to clear all overlay information.
		if (MessageDialog.openQuestion(this.getShell(), "Verify Mode Change", "Changing mode will clear all choices made and refresh window.\nAre you sure you want to proceed?")) {
			if (JTRACE.ClearOverlayChoices(m_traceClientHandle)) {
				if (JTRACE.SetOverlayAnalysisMode(m_traceClientHandle, JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeAutomatic.ordinal())) {
					onBnClickedOverlaysApply();
				}
			}
		}
		setDlgItems();
	}

	protected void onBnClickedRadioAnalysisModeManual() {
		int nAnalysisMode = 0;

		nAnalysisMode = JTRACE.GetOverlayAnalysisMode(m_traceClientHandle);
		// Same flow as the automatic handler, with the manual ordinal.
		if (nAnalysisMode == JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeManual.ordinal()) {
			return;
		}
		// Verify the user wants to clear all overlay information.
		if (MessageDialog.openQuestion(this.getShell(), "Verify Mode Change", "Changing mode will clear all choices made and refresh window.\nAre you sure you want to proceed?")) {
			if (JTRACE.ClearOverlayChoices(m_traceClientHandle)) {
				if (JTRACE.SetOverlayAnalysisMode(m_traceClientHandle, JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeManual.ordinal())) {
					onBnClickedOverlaysApply();
				}
			}
		}
		setDlgItems();
	}

	protected void onBnClickedOverlaysClearAll() {
		boolean bChangesMade = false;

		// Redecoding happens only when the clear reports that something changed.
		bChangesMade = JTRACE.ClearOverlayChoices(m_traceClientHandle);
		if (bChangesMade) {
			onBnClickedOverlaysApply();
		}
	}

	protected void onBnClickedOverlaysApply() {
		// Both flags are raised before the viewer's data provider is reset and indexing restarts,
		// and are lowered afterward in reverse order.
		JTRACE.SetRedecodingSameData(m_traceClientHandle, true);
		m_traceDataSource.setKeepDecoderAlive(true);
		m_overlayAction.getPane().getID();
		TraceViewer traceViewer = m_overlayAction.getTraceViewer();
		traceViewer.resetDataProvider();
		traceViewer.startIndexing();
		m_traceDataSource.setKeepDecoderAlive(false);
		JTRACE.SetRedecodingSameData(m_traceClientHandle, false);

		// Disable the apply button, just applied the changes so no changes to be applied until something is selected in
		// the combobox
		enableApplyButton(false);

		// Refreshes the snapshot, so a later Cancel or undo returns to this applied state instead
		// of an older one.
		saveLastAppliedSettings();

		useCurrentSampleToUpdate();
	}

	protected void saveLastAppliedSettings() {
		JTRACE.SaveOverlayFile(m_traceClientHandle, m_LastAppliedXMLFileName);
	}

	protected void onBnClickedOverlaysSave() {
		String sXMLFileName = "";
		String[] asExtension = new String[1];
		asExtension[0] = "*.xml";
		String sInitialFileName = "";
		// The save dialog opens in the folder of the trace data file and filters to *.xml.
		FileDialog saveAsDlg = new FileDialog(getShell(), SWT.SAVE);
		saveAsDlg.setFileName(sInitialFileName);
		// Only allow xml files.
		saveAsDlg.setFilterExtensions(asExtension);
		File path = new File(m_traceDataSource.getTraceDataFileName());
		String sPath = path.getAbsoluteFile().getParent();
		saveAsDlg.setFilterPath(sPath);
		String sReturnedFileFullPathName = saveAsDlg.open();
		// open returns null on cancel, so nothing is saved, but the controls are still refreshed
		// below.
		if (sReturnedFileFullPathName != null) {
			sXMLFileName = sReturnedFileFullPathName;
			JTRACE.SaveOverlayFile(m_traceClientHandle, sXMLFileName);
		}
		useCurrentSampleToUpdate();
	}

	protected void onBnClickedOverlaysLoad() {

		String sXMLFileName = "";
		String[] asExtension = new String[1];
		asExtension[0] = "*.xml";
		String sInitialFileName = "";
		FileDialog loadDlg = new FileDialog(getShell(), SWT.OPEN);
		loadDlg.setFileName(sInitialFileName);
		loadDlg.setFilterExtensions(asExtension);
		File path = new File(m_traceDataSource.getTraceDataFileName());
		String sPath = path.getAbsoluteFile().getParent();
		loadDlg.setFilterPath(sPath);

		String sReturnedFileFullPathName = loadDlg.open();

		if (sReturnedFileFullPathName != null) {
			sXMLFileName = sReturnedFileFullPathName;

			File xmlFile = new File(sXMLFileName);
			// A name typed for a missing file is rejected before JTRACE is asked to load it.
			if (!xmlFile.exists()) {
				MessageDialog.openError(this.getShell(), "Error", "Cannot open overlay file.");
				return;
			}
			// Loading is followed by an immediate apply, which also refreshes the snapshot to the
			// loaded settings.
			JTRACE.LoadOverlayFile(m_traceClientHandle, sXMLFileName);
			// Automatically apply these changes.
			onBnClickedOverlaysApply();
		}
	}

	/**
	 * Called by updateDlgItems with the trace client's dirty state; it has no body, so the call
	 * has no effect.
	 */
	protected void setTDFFileDirty(boolean bSetToDirty) {
	}

	protected boolean getEverythingShouldBeActive() {
		boolean bEnable = false;
		// The load address and status are not considered; a set, valid program address and a set
		// position suffice.
		bEnable = (m_nProgramAddress != null && m_nProgramAddress.isValidNumber() && m_currentTracePosition != null);
		return bEnable;
	}

	protected void enableDisableDlgItems() {
		boolean bEnable = true;
		boolean bEverythingShouldBeActive = false;

		// When the program data has no overlays, every control is disabled, including OK and
		// Cancel.
		if (JTRACE.ProgramDataHasOverlays(m_traceClientHandle) == false) {
			enableDisableAllDlgItems(false);
			return;
		}

		bEverythingShouldBeActive = getEverythingShouldBeActive();
		if (!bEverythingShouldBeActive) {
			enableDisableAllDlgItems(false);
			return;
		}

		enableDisableAllDlgItems(true);

		// A null status disables the choice; otherwise only "Start of overlay", "User selected
		// overlay" or "Overlay selection is ambiguous" enables it.
		if (null == m_sTraceStatus) {
			bEnable = false;
		} else {
			bEnable = m_sTraceStatus.contains("Start of overlay") ||
					m_sTraceStatus.contains("User selected overlay") || m_sTraceStatus.contains("Overlay selection is ambiguous");
		}
		enableOverlayChoice(bEnable);
	}

	protected void enableOverlayChoice(boolean bEnable) {
		m_overlayChoiceLabel.setEnabled(bEnable);
		m_overlayCombo.setEnabled(bEnable);
	}

	protected void enableDisableAllDlgItems(boolean bEnable) {

		m_overlayChoiceLabel.setEnabled(bEnable);
		m_overlayCombo.setEnabled(bEnable);
		m_optionsGroup.setEnabled(bEnable);
		m_selectionModeLabel.setEnabled(bEnable);
		m_automaticButton.setEnabled(bEnable);
		m_manualButton.setEnabled(bEnable);
		m_clearAllButton.setEnabled(bEnable);
		m_saveButton.setEnabled(bEnable);
		m_loadButton.setEnabled(bEnable);
		// getButton is non-null only after the button bar exists, so this needs the dialog's
		// contents to be created.
		getButton(IDialogConstants.OK_ID).setEnabled(bEnable);
		getButton(IDialogConstants.CANCEL_ID).setEnabled(bEnable);
	}

	protected void setDlgItems() {
		boolean bAutomaticModeCheckState = false;
		boolean bManualModeCheckState = false;
		int nAnalysisMode = JTRACE.GetOverlayAnalysisMode(m_traceClientHandle);

		// A negative mode from the trace client is shown as automatic.
		if (nAnalysisMode < 0)
		{
			nAnalysisMode = JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeAutomatic.ordinal();
		}
		// Get the current check button states for automatic and manual
		// radio mode buttons, if the mode does not match either of the states, reset
		// the radio states.
		bAutomaticModeCheckState = m_automaticButton.getSelection();
		bManualModeCheckState = m_manualButton.getSelection();
		// Compare the check states against the analysis mode,
		// if the two don't match, reset the automatic and manual radio buttons.
		if ((!bAutomaticModeCheckState && nAnalysisMode == JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeAutomatic.ordinal()) || (!bManualModeCheckState && nAnalysisMode == JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeManual.ordinal())) {
			m_automaticButton.setSelection(nAnalysisMode == JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeAutomatic.ordinal());
			m_manualButton.setSelection(nAnalysisMode == JTRACE.eOverlayAnalysisMode.eOverlayAnalysisModeManual.ordinal());
		}

		// A disabled combo is emptied, so candidates from an earlier sample do not stay visible.
		boolean bEnabled = m_overlayCombo.isEnabled();
		if (!bEnabled) {
			m_overlayCombo.removeAll();
		}
	}

	protected void useCurrentSampleToUpdate() {
		// Refreshes the controls from the current sample, the same as an external updateDlgItems
		// call.
		updateDlgItems();
	}

	@Override
	protected void okPressed() {
		// Pending choices are applied before closing; since apply clears the flag, the base
		// okPressed reaching close does not prompt again.
		if (m_bApplyNeeded) {
			onBnClickedOverlaysApply();
		}
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		// Always reverts to the last applied snapshot, even when nothing changed; the base
		// cancelPressed then goes through the close override.
		undoChangesSinceLastApply();
		super.cancelPressed();
	}

}
