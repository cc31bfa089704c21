/*
 * Lets the user pick, create, remove and edit named Bin2TDF configurations, each stored as one XML
 * file written with XMLEncoder and read with XMLDecoder in a per-user directory. createDialogArea
 * places the widgets by absolute coordinates, and their listeners write straight into
 * currentConfigProperties; initDialog then lists the saved configurations, newest first, and loads
 * the first one. Switching configuration, pressing New, OK or Cancel all call saveConfig first, so
 * edits reach disk before another configuration replaces them. The OK button follows
 * ConfigProperties.validate after each change to a required field, and getConfigProperties gives
 * the caller the final object.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewerUIPlugin;
import com.ti.dvt.util.install.Install;
import com.ti.dvt.util.logging.logging.DVTLogger;
import com.ti.util.File.FileUtil;
import com.ti.util.ui.dialogs.SetPathsDialog;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Bin2TdfDialog provides an interface for reading/writing Bin2TDF
 * configurations.
 * 
 */
public class Bin2TdfDialog extends Dialog
{
	/**
	 * Receiver choices for cmbReceiver; the chosen string is stored unchanged in the receiver
	 * property.
	 */
	private static final String[] RECEIVER_IDS = { "ETB", "Pro", "560V2", "560T" };
	/**
	 * Processor choices for cmbProcId; "stm" is the one value validate treats specially by also
	 * requiring a device key.
	 */
	private static final String[] PROC_IDS = { "64x", "64x+", "66x", "55x", "55x+", "arm7", "arm9", "arm11", "cortexa8", "cortexa9", "cortexa15", "cortexr4", "stm" };

	private DVTLogger logger = DVTLogger.getLogger(this);

	/**
	 * Used only for the shell title; configureShell passes it to new File, which throws
	 * NullPointerException on null, so setBinFileName must be called before the dialog is opened.
	 */
	private String binFileName;

	private Combo cmbConfig;
	private Text textOutfile;
	private Combo cmbReceiver;
	private Combo cmbProcId;
	private Text textDeviceKey;
	private Text textDcmFile;
	private Text textSourcePaths;
	private Text textOverlayFile;

	private Button btnOpenFile;
	private Button btnRemove;
	private Button btnNew;
	private Button btnOK;
	private Button btnDcmFile;
	private Button btnSourcePaths;
	private Button btnOverlayFile;

	/**
	 * Directory holding one <name>.xml file per configuration; set in initDialog.
	 */
	private java.io.File pathToConfigs;
	/**
	 * Configuration names without ".xml", kept in the same order as the cmbConfig items: newest
	 * first at load, with new names inserted at the front.
	 */
	private ArrayList<String> configNames = new ArrayList<>();

	/**
	 * Names the file that saveConfig writes; while it is null, saveConfig does nothing.
	 */
	private String currentConfigName;
	/**
	 * The object the widget listeners edit in place; setCurrentConfig, newConfig and removeConfig
	 * replace it with a new instance rather than clearing it.
	 */
	private ConfigProperties currentConfigProperties = new ConfigProperties();
	private Label lblDeviceKey;
	private Label lblDcmFile;
	private Label lblSourcePaths;
	private Label lblOverlayFile;

	/**
	 * Shared by the three browse buttons and disposed in close once the window has really closed.
	 */
	Image folderImage = TraceViewerUIPlugin.getImageDescriptor("icons/fldr_obj.gif").createImage();

	/**
	 * POJO class for storing the configuration properties; must be strictly
	 * conform to the JavaBeans spec for XML serialization using
	 * {@link XMLEncoder}
	 * 
	 */
	public static class ConfigProperties implements java.io.Serializable
	{
		private static final long serialVersionUID = -7631689336890005871L;

		/**
		 * Each field has a public getter and setter pair; XMLEncoder and XMLDecoder store and
		 * restore properties through these accessors, so renaming one breaks reading of files
		 * saved earlier.
		 */
		private String outfile;
		private String receiver;
		private String procId;
		private String sourcePaths;
		private String deviceKey;
		private String dcmFile;
		private String overlayFile;

		/**
		 * Indicates whether the current configuration contains enough
		 * information to enable the Bin2TDF command-line option building code
		 * to automatically construct the command-line
		 * 
		 * @return True if the required properties of the configuration are set
		 *         for all processors except STMs; additionally, the deviceKey
		 *         property must be set for STMs
		 */
		public boolean validate() 
		{
			// Outfile must be non-empty, while receiver and procId only need to be non-null.
			// Example: "a.out", "ETB", "64x" gives true, but procId "stm" with deviceKey "" gives
			// false.
			boolean validForCPU = 	(outfile != null && !outfile.equals("")) &&
									 receiver != null &&
									 procId 	 != null;

			boolean validForSTM = 	validForCPU && 
									(deviceKey != null && !deviceKey.equals(""));

			// The comparison is case-sensitive, so only exactly "stm" needs the device key.
			if (procId != null && procId.equals("stm"))
				return validForSTM;
			else
				return validForCPU;
		}

		public String getOutfile()
		{
			return outfile;
		}
		
		public void setOutfile(String outfile)
		{
			this.outfile = outfile;
		}
		public String getReceiver() 
		{
			return receiver;
		}
		
		public void setReceiver(String receiver)
		{
			this.receiver = receiver;
		}
		
		public String getProcId()
		{
			return procId;
		}
		
		public void setProcId(String procId) 
		{
			this.procId = procId;
		}
		
		public String getSourcePaths()
		{
			return sourcePaths;
		}
		
		public void setSourcePaths(String sourcePaths) 
		{
			this.sourcePaths = sourcePaths;
		}
		
		public String getDeviceKey()
		{
			return deviceKey;
		}

		public void setDeviceKey(String deviceKey) 
		{
			this.deviceKey = deviceKey;
		}
		
		public String getDcmFile()
		{
			return dcmFile;
		}
		
		public void setDcmFile(String dcmFile)
		{
			this.dcmFile = dcmFile;
		}
		
		public String getOverlayFile() 
		{
			return overlayFile;
		}
		
		public void setOverlayFile(String overlayFile)
		{
			this.overlayFile = overlayFile;
		}
	}

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public Bin2TdfDialog(Shell parentShell)
	{
		super(parentShell);
		// DIALOG_TRIM gives a title, close box and border but no resize handle, which suits the
		// fixed pixel layout.
		setShellStyle(SWT.DIALOG_TRIM);
	}

	/**
	 * Set the name of the input .bin file
	 * 
	 * @param binFileName
	 *            name of the input file
	 */
	public void setBinFileName(String binFileName)
	{
		this.binFileName = binFileName;
	}

	@Override
	public boolean close()
	{
		// The image is disposed only if the window actually closed; a vetoed close leaves the
		// buttons still using it.
		if (!super.close())
			return false;
		folderImage.dispose();
		return true;
	}

	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		// Only the last path segment of the .bin file is shown, e.g. "trace.bin".
		newShell.setText("Choose or ceate a configuration for " + new File(binFileName).getName());
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		// With a null layout every control is placed by setBounds in pixels, and getInitialSize's
		// 413x515 is sized to fit these positions, so moving a control may need both changed.
		container.setLayout(null);

		Label lblConfiguration = new Label(container, SWT.NONE);
		lblConfiguration.setBounds(10, 10, 74, 15);
		lblConfiguration.setText("Configuration");

		cmbConfig = new Combo(container, SWT.READ_ONLY);
		cmbConfig.setBounds(10, 31, 215, 23);
		cmbConfig.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// At this point cmbConfig already shows the new choice but currentConfigName still
				// names the old one, so saveConfig writes the outgoing configuration before the
				// selected one is loaded.
				saveConfig();
				setCurrentConfig(cmbConfig.getText());
			}
		});

		btnNew = new Button(container, SWT.NONE);
		btnNew.setBounds(231, 29, 55, 25);
		btnNew.setText("New");
		btnNew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Same save-first order, so creating a configuration keeps the edits made to the
				// previous one.
				saveConfig();
				newConfig();
			}
		});

		btnRemove = new Button(container, SWT.NONE);
		btnRemove.setBounds(292, 29, 76, 25);
		btnRemove.setText("Remove");
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				boolean answer = MessageDialog.openQuestion(Bin2TdfDialog.this.getShell(), "Remove Configuration", "Are you sure you want to remove configuration '" + currentConfigName + "'?");
				if (answer)
					removeConfig();
			}
		});

		Label lblProgramFiles = new Label(container, SWT.NONE);
		lblProgramFiles.setBounds(34, 76, 135, 15);
		lblProgramFiles.setText("Program File(s) (required)");

		textOutfile = new Text(container, SWT.BORDER);
		textOutfile.setBounds(34, 97, 300, 21);
		// Every keystroke updates the property. btnOK is null while the dialog area is being
		// built, because Dialog creates the area before the button bar, and setText during a sync
		// also fires this listener.
		textOutfile.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				currentConfigProperties.setOutfile(textOutfile.getText());
				if (btnOK != null)
					btnOK.setEnabled(currentConfigProperties.validate());
			}
		});

		btnOpenFile = new Button(container, SWT.NONE);
		btnOpenFile.setBounds(340, 94, 28, 26);
		btnOpenFile.setImage(folderImage);
		btnOpenFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// On cancel openFileDialog returns null and the field is left alone; setting the
				// text fires the modify listener, so the property and OK state follow.
				String fileName = openFileDialog("Choose Program File", new String[] { "*.out" });
				if (fileName != null)
					textOutfile.setText(fileName);
			}
		});

		Label lblProcessorId = new Label(container, SWT.NONE);
		lblProcessorId.setBounds(34, 124, 120, 15);
		lblProcessorId.setText("Processor ID (required)");

		// Read-only, so only a value from PROC_IDS can be chosen.
		cmbProcId = new Combo(container, SWT.READ_ONLY);
		cmbProcId.setBounds(34, 144, 120, 23);
		cmbProcId.setItems(PROC_IDS);
		cmbProcId.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				currentConfigProperties.setProcId(cmbProcId.getText());
				if (btnOK != null)
					btnOK.setEnabled(currentConfigProperties.validate());
			}
		});

		Label lblReceiver = new Label(container, SWT.NONE);
		lblReceiver.setBounds(34, 173, 99, 15);
		lblReceiver.setText("Receiver (required)");

		cmbReceiver = new Combo(container, SWT.READ_ONLY);
		cmbReceiver.setBounds(34, 194, 120, 23);
		cmbReceiver.setItems(RECEIVER_IDS);
		cmbReceiver.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				currentConfigProperties.setReceiver(cmbReceiver.getText());
				if (btnOK != null)
					btnOK.setEnabled(currentConfigProperties.validate());
			}
		});

		lblDeviceKey = new Label(container, SWT.NONE);
		lblDeviceKey.setBounds(34, 223, 173, 15);
		lblDeviceKey.setText("Device Key (required for stm)");

		textDeviceKey = new Text(container, SWT.BORDER);
		textDeviceKey.setBounds(34, 244, 120, 21);
		textDeviceKey.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				currentConfigProperties.setDeviceKey(textDeviceKey.getText());
				if (btnOK != null)
					btnOK.setEnabled(currentConfigProperties.validate());
			}
		});

		lblDcmFile = new Label(container, SWT.NONE);
		lblDcmFile.setBounds(34, 271, 120, 15);
		lblDcmFile.setText("DCM Settings File");

		textDcmFile = new Text(container, SWT.BORDER);
		textDcmFile.setBounds(34, 292, 300, 21);
		// DCM, source paths and overlay are optional: their listeners update the property but not
		// the OK state, since validate ignores them.
		textDcmFile.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				currentConfigProperties.setDcmFile(textDcmFile.getText());
			}
		});

		btnDcmFile = new Button(container, SWT.NONE);
		btnDcmFile.setBounds(340, 289, 28, 26);
		btnDcmFile.setImage(folderImage);
		btnDcmFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				String fileName = openFileDialog("Choose DCM File", new String[] { "*.dcm" });
				if (fileName != null)
					textDcmFile.setText(fileName);
			}
		});

		lblSourcePaths = new Label(container, SWT.NONE);
		lblSourcePaths.setText("Source Paths");
		lblSourcePaths.setBounds(34, 321, 120, 15);

		textSourcePaths = new Text(container, SWT.BORDER);
		textSourcePaths.setBounds(34, 342, 300, 21);
		textSourcePaths.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				currentConfigProperties.setSourcePaths(textSourcePaths.getText());
			}
		});
		btnSourcePaths = new Button(container, SWT.NONE);
		btnSourcePaths.setImage(folderImage);
		btnSourcePaths.setBounds(340, 339, 28, 26);
		btnSourcePaths.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// A fresh PreferenceStore carries the chosen paths out of SetPathsDialog under the
				// key "SourceCodePaths"; the current field text is not loaded into it first.
				PreferenceStore preferenceStore = new PreferenceStore();
				SetPathsDialog dialog = new SetPathsDialog(preferenceStore, "SourceCodePaths");
				dialog.setBlockOnOpen(true);
				int buttonPressed = dialog.open();

				String sourceCodePaths = preferenceStore.getString("SourceCodePaths");
				// Only OK applies the result; on Cancel the field keeps its text.
				if (buttonPressed == Window.OK && sourceCodePaths != null)
					textSourcePaths.setText(sourceCodePaths);
			}
		});

		lblOverlayFile = new Label(container, SWT.NONE);
		lblOverlayFile.setText("Overlay Settings File");
		lblOverlayFile.setBounds(34, 369, 120, 15);

		textOverlayFile = new Text(container, SWT.BORDER);
		textOverlayFile.setBounds(34, 390, 300, 21);
		textOverlayFile.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				currentConfigProperties.setOverlayFile(textOverlayFile.getText());
			}
		});

		btnOverlayFile = new Button(container, SWT.NONE);
		btnOverlayFile.setImage(folderImage);
		btnOverlayFile.setBounds(340, 387, 28, 26);
		btnOverlayFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				String fileName = openFileDialog("Choose Overlay XML File", new String[] { "*.xml" });
				if (fileName != null)
					textOverlayFile.setText(fileName);
			}
		});

		// Runs last because it fills and enables widgets that must already exist.
		initDialog();

		return container;
	}

	/**
	 * Initialize the widgets on the dialog window
	 */
	private void syncConfigPropertiesToWidgets()
	{
		// Null properties clear the text fields to ""; since setText fires the modify listeners,
		// those null properties come back as "" in currentConfigProperties. The combos are
		// deselected instead.
		if (currentConfigProperties.getOutfile() != null)
			textOutfile.setText(currentConfigProperties.getOutfile());
		else
			textOutfile.setText("");

		if (currentConfigProperties.getReceiver() != null)
			cmbReceiver.setText(currentConfigProperties.getReceiver());
		else
			cmbReceiver.deselectAll();

		if (currentConfigProperties.getProcId() != null)
			cmbProcId.setText(currentConfigProperties.getProcId());
		else
			cmbProcId.deselectAll();

		if (currentConfigProperties.getDeviceKey() != null)
			textDeviceKey.setText(currentConfigProperties.getDeviceKey());
		else
			textDeviceKey.setText("");

		if (currentConfigProperties.getDcmFile() != null)
			textDcmFile.setText(currentConfigProperties.getDcmFile());
		else
			textDcmFile.setText("");

		if (currentConfigProperties.getSourcePaths() != null)
			textSourcePaths.setText(currentConfigProperties.getSourcePaths());
		else
			textSourcePaths.setText("");

		if (currentConfigProperties.getOverlayFile() != null)
			textOverlayFile.setText(currentConfigProperties.getOverlayFile());
		else
			textOverlayFile.setText("");
	}

	/**
	 * Utility function to simplify setting the enabled/diabled state of all
	 * the various widgets within the dialog window
	 * 
	 * @param enable
	 *            true to enable the widgets, false to disable them
	 */
	private void setEnabledAllWidgetsExceptNewButton(boolean enable)
	{
		// The New button is left out so a configuration can always be created, even when none
		// exist and everything else is disabled.
		cmbConfig.setEnabled(enable);
		btnRemove.setEnabled(enable);
		textOutfile.setEnabled(enable);
		btnOpenFile.setEnabled(enable);
		cmbReceiver.setEnabled(enable);
		cmbProcId.setEnabled(enable);
		textDeviceKey.setEnabled(enable);
		textDcmFile.setEnabled(enable);
		btnDcmFile.setEnabled(enable);
		textSourcePaths.setEnabled(enable);
		btnSourcePaths.setEnabled(enable);
		textOverlayFile.setEnabled(enable);
		btnOverlayFile.setEnabled(enable);
	}

	/**
	 * Configure the buttons for the button-bar: an "OK" button, enabled only
	 * when the current configuration is valid, and a "Cancel" button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		btnOK = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// initDialog ran before this button existed, so its state is set here from whatever
		// configuration was loaded.
		if (btnOK != null)
			btnOK.setEnabled(currentConfigProperties.validate());
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog
	 */
	@Override
	protected Point getInitialSize()
	{
		return new Point(413, 515);
	}

	@Override
	protected void okPressed()
	{
		// Both OK and Cancel save, so Cancel does not undo edits; the file keeps what was typed.
		saveConfig();
		super.okPressed();
	}
	
	@Override
	protected void cancelPressed() 
	{
		saveConfig();
		super.cancelPressed();
	}

	/**
	 * Returns the properties of the current configuration for use by the TDF
	 * launcher
	 * 
	 * @return the ConfigProperties POJO
	 */
	public ConfigProperties getConfigProperties()
	{
		// The same object the widgets edited, holding the state at the moment the dialog closed.
		return currentConfigProperties;
	}

	/**
	 * This function is called once to initialize the dialog
	 */
	private void initDialog()
	{
		// The folder name is appended directly to the string from Install.getUserDirectory(), with
		// no separator added here.
		pathToConfigs = new java.io.File(Install.getUserDirectory() + "Bin2TdfConfigurations");
		// The mkdirs result is not checked; if the directory is still missing, listFiles returns
		// null and the list stays empty.
		if (!pathToConfigs.exists())
			pathToConfigs.mkdirs();

		// Read the names of all configuration XML files and just get the part
		// without the '.xml'
		java.io.File[] configFiles = pathToConfigs.listFiles();
		if (configFiles != null)
		{
			// Newest file first by lastModified, so the configuration saved most recently becomes
			// the default. Example: a.xml at 200 and b.xml at 100 gives ["a", "b"].
			Arrays.sort(configFiles, // descending order
					new Comparator<java.io.File>() {
						public int compare(java.io.File f1, java.io.File f2)
						{
							return -1 * (Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()));
						}
					});
			for (int i = 0; i < configFiles.length; i++)
			{
				String configFileName = configFiles[i].getName();
				// Cuts at the last dot, so "my.cfg.xml" becomes "my.cfg". Since i equals the
				// current size, add(i, ...) appends.
				configNames.add(i, configFileName.substring(0, configFileName.lastIndexOf(".")));
			}
		}

		if (configNames.size() > 0)
		{
			cmbConfig.setItems(configNames.toArray(new String[0]));
			// Loads the newest configuration; currentConfigName stays null unless this read
			// succeeds.
			setCurrentConfig(configNames.get(0));
			setEnabledAllWidgetsExceptNewButton(true);
		}
		else
		{
			// With no configurations only New and Cancel react; OK stays disabled because empty
			// properties fail validate.
			setEnabledAllWidgetsExceptNewButton(false);
		}
	}

	/**
	 * Sets a configuration to the currently selected configuration
	 * 
	 * @param newConfigName
	 *            to configuration name
	 */
	private void setCurrentConfig(String newConfigName)
	{
		XMLDecoder xmlDecoder;

		java.io.File file = new java.io.File(pathToConfigs + java.io.File.separator + newConfigName + ".xml");
		ConfigProperties newConfigProperties = new ConfigProperties();

		// This first sync rewrites the widgets from the properties still current; the modify
		// listeners fire and write the same values back, with null ones becoming "".
		syncConfigPropertiesToWidgets();

		// try-with-resources closes the stream on every path; the explicit closes inside run only
		// after a successful read.
		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file)))
		{
			xmlDecoder = new XMLDecoder(inputStream);

			// A file holding another type throws ClassCastException, which is caught below along
			// with read and parse failures.
			newConfigProperties = (ConfigProperties) xmlDecoder.readObject();

			xmlDecoder.close();
			inputStream.close();

			// The fields change only after a successful read, so on failure the previous
			// configuration stays current and the next save writes it back to its own file.
			currentConfigProperties = newConfigProperties;
			currentConfigName = newConfigName;

			cmbConfig.setText(currentConfigName);
			syncConfigPropertiesToWidgets();

			if (btnOK != null)
				btnOK.setEnabled(currentConfigProperties.validate());
		}
		catch (Exception e)
		{
			// Failures are logged and shown, not rethrown; the combo may still show the name that
			// failed to load.
			logger.logThrowable(this.getClass().toString(), null, null, null, e);
			showErrorDialog("Configuration '" + newConfigName + "' could not be retrieved.", e.getMessage());
		}
	}

	/**
	 * Creates a new configuration, syncs the contents of all widgets with the
	 * values in {@link ConfigProperties} POJO, and enables the widgets
	 */
	private void newConfig()
	{
		// The validator runs on each keystroke, rejecting names that do not form a valid file name
		// and exact (case-sensitive) duplicates of existing names.
		InputDialog dlg = new InputDialog(null, "Create New Configuration", "Configuration Name:", null, new IInputValidator() {
			public String isValid(String text)
			{
				if (!FileUtil.isValidFileName(pathToConfigs + java.io.File.separator + text + ".xml"))
					return "Invalid filename '" + text + ".xml'";
				if (configNames.contains(text))
					return "Configuration already exists.";
				return null;
			}
		});
		if (dlg.open() == Window.CANCEL)
		{
			return;
		}
		// No file is written yet; the configuration reaches disk at the next saveConfig, which
		// runs on a switch, New, OK or Cancel.
		currentConfigName = dlg.getValue();

		// Inserted at the front to match the newest-first order.
		configNames.add(0, currentConfigName);
		cmbConfig.setItems(configNames.toArray(new String[0]));
		cmbConfig.setText(currentConfigName);

		currentConfigProperties = new ConfigProperties();
		syncConfigPropertiesToWidgets();

		setEnabledAllWidgetsExceptNewButton(true);
		// Fresh properties fail validate because outfile is null, so OK starts disabled.
		btnOK.setEnabled(false);
	}

	/**
	 * Save a copy of the current configuration
	 */
	private void saveConfig()
	{
		XMLEncoder xmlEncoder;
		java.io.File file;

		if (currentConfigName == null)
			return;

		file = new java.io.File(pathToConfigs + java.io.File.separator + currentConfigName + ".xml");
		try
		{
			// FileOutputStream truncates any existing file, so the whole bean replaces the old
			// contents.
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
			xmlEncoder = new XMLEncoder(outputStream);
			xmlEncoder.writeObject(currentConfigProperties);

			// Closing the encoder finishes the XML document and flushes it; on an exception these
			// closes are skipped.
			xmlEncoder.close();
			outputStream.close();
		}
		catch (Exception e1)
		{
			logger.logThrowable(this.getClass().toString(), null, null, null, e1);
			showErrorDialog("Configuration '" + currentConfigName + "' could not be saved.", e1.getMessage());
		}
	}

	/**
	 * Removes the current configuration
	 */
	private void removeConfig()
	{
		java.io.File file = new java.io.File(pathToConfigs + java.io.File.separator + currentConfigName + ".xml");

		// A missing file counts as removed, e.g. a new configuration never saved; only a failed
		// delete of an existing file keeps the entry.
		if (file.exists() && !file.delete())
		{
			String msg = "Could not delete file: " + file.getAbsolutePath();
			logger.logSevere(this.getClass().getName(), null, null, msg);
			showErrorDialog(msg, "unknown");
		}
		else
		{
			// The index is read before removal so the neighbour that slides into the slot is
			// chosen next, clamped at the end. Example: ["a", "b", "c"]: removing "c" (i=2) picks
			// "b"; removing "a" (i=0) picks "b".
			int i = configNames.indexOf(currentConfigName);
			configNames.remove(currentConfigName);
			cmbConfig.setItems(configNames.toArray(new String[0]));
			if (configNames.size() > 0)
			{
				if (i > configNames.size() - 1)
					i = configNames.size() - 1;
				currentConfigName = configNames.get(i);
				cmbConfig.setText(currentConfigName);
				// setCurrentConfig does not call saveConfig, so the deleted file is not written
				// again.
				setCurrentConfig(currentConfigName);
			}
			else
			{
				// A null name makes saveConfig do nothing, so Cancel or OK cannot bring the
				// deleted file back.
				currentConfigName = null;
				cmbConfig.deselectAll();
				currentConfigProperties = new ConfigProperties();
				syncConfigPropertiesToWidgets();
				setEnabledAllWidgetsExceptNewButton(false);
				btnOK.setEnabled(false);
			}
		}
	}

	/**
	 * Opens a FileDialog
	 * 
	 * @param title
	 *            dialog box title
	 * @param extensions
	 *            {@link String} array containing the extensions to filter the
	 *            file end with
	 * @return the path-qualified name of the chosen file, or <null> when the
	 *         FileDialog has been canceled.
	 */
	private String openFileDialog(String title, String[] extensions)
	{
		String fileName = null;
		FileDialog fileDialog = new FileDialog(getShell());
		// fileName is still null, so no initial name is preset.
		fileDialog.setFileName(fileName);
		fileDialog.setFilterExtensions(extensions);
		fileDialog.setText(title);
		if (fileDialog.open() == null)
			return null;
		// The path is the filter path plus the file name; with an empty filter path the bare name
		// is used, and if both are empty the result is null.
		if (fileDialog.getFilterPath().length() > 0)
			fileName = fileDialog.getFilterPath() + java.io.File.separatorChar + fileDialog.getFileName();
		else if (fileDialog.getFileName().length() > 0)
			fileName = fileDialog.getFileName();

		return fileName;
	}

	/**
	 * Utility function to open a dialog box upon unrecoverable errors. These
	 * errors are not user caused errors, but rather problems internal to the
	 * launcher
	 * 
	 * @param errorText
	 *            text to place in error dialog box
	 * @param errorDetails
	 *            error details
	 */
	private void showErrorDialog(String errorText, String errorDetails)
	{
		// The plug-in id is "unknown"; the details text appears in the dialog's expandable details
		// area.
		ErrorDialog.openError(getShell(), "Error", errorText, new Status(IStatus.ERROR, "unknown", errorDetails));
	}
}
