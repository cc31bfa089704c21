/*
 * Opens the source file and line for the address held in the selected trace record. run reads the
 * address field of the selected row and resolves it to a function symbol through the symbol
 * manager. It maps that symbol to a file name and line number, resolves the file against the
 * search paths and opens it in an editor. The setters supply the address field name, symbol file,
 * CPU and search paths that run reads. Once the pane is registered, range changes call run again
 * while source code tracking is checked, so the editor follows the marker.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolManager;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.core.RangeChange;
import com.ti.util.ui.OpenFileUtility;
import com.ti.util.ui.PartManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.handlers.IHandlerService;

public class SourceCodeLookupAction extends Action implements PropertyChangeListener {

	private IViewPart view;
	private String viewId;
	private IPane pane;
	private String addressFieldName;
	private String symbolFileName;
	private String searchPaths;
	private IDECPU ideCpu;
	private Action sourceCodeTrackingAction;
	/**
	 * Starts true and is flipped by the tracking action, which mirrors it in its own checked
	 * state.
	 */
	private boolean sourceCodeTrackingEnabled = true;
	private TraceViewer traceViewer;

	OpenFileUtility util = new OpenFileUtility();

	public SourceCodeLookupAction(String viewId, TraceViewer traceViewer) {
		this.traceViewer = traceViewer;
		setEnabled(true);
		setText("View Source Code");
		this.viewId = viewId;
		sourceCodeTrackingAction = new Action("Source Code Tracking") {
			public void run() {
				sourceCodeTrackingEnabled = !sourceCodeTrackingEnabled;
				setChecked(sourceCodeTrackingEnabled);
			}

			public boolean isEnabled() {
				boolean enabledState = true;
				// Does not work if monitoring STM data.
				if (SourceCodeLookupAction.this.traceViewer.isSTM()) {
					enabledState = false;
				}
				return enabledState;
			}
		};
		sourceCodeTrackingAction.setChecked(sourceCodeTrackingEnabled);
	}

	public void setAddressFieldName(String addressFieldName) {
		this.addressFieldName = addressFieldName;
	}

	public void setIdeCpu(IDECPU ideCpu) {
		this.ideCpu = ideCpu;
	}

	public void setSymbolFileName(String symbolFileName) {
		this.symbolFileName = symbolFileName;
	}

	public void setSearchPaths(String searchPaths) {
		this.searchPaths = searchPaths;
	}

	public Action getSourceCodeTrackingAction() {
		return sourceCodeTrackingAction;
	}

	public void run() {
		// The pane is looked up lazily on the first run; if the view is not available yet, nothing
		// happens and the lookup is retried on the next run. After a successful lookup this object
		// is registered once as a range change listener. When a command ID is set, it is also
		// bound as a handler in the view's site.
		if (pane == null) {
			pane = PartManager.getPane(viewId);
			if (pane == null)
				return;
			pane.addRangeChangeListener(this);
			view = pane.getViewPart();
			if (getActionDefinitionId() != null) {
				IHandlerService svc = view.getSite().getService(IHandlerService.class);
				svc.activateHandler(getActionDefinitionId(), new ActionHandler(this));
			}
		}

		Object input = pane.getInput();
		if (!(input instanceof IBuffer))
			return;
		IChannelDescriptor format = ((IBuffer) input).getFormat();
		if (format == null)
			return;

		Object selection = pane.getSelectedObject();
		IDataField[] record = null;

		if (selection instanceof IStructuredSelection) {
			if (((IStructuredSelection) selection).size() < 1)
				return;
			// When several IDataField[] rows are selected, the last one the iterator yields is the
			// one used.
			Iterator<?> iterator = ((IStructuredSelection) selection).iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof IDataField[]) {
					record = (IDataField[]) obj;
				}
			}
		}

		if (record == null)
			return;

		ISymbolManager symMgr = SymbolManager.get();

		int addressFieldIndex = -1;
		try {
			// A missing address field is raised as an unchecked exception rather than ending the
			// lookup quietly.
			addressFieldIndex = format.findField(addressFieldName);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}

		IDataField field = record[addressFieldIndex];

		if (((Numeric) field).isValidNumber()) {
			long addressVal = ((Numeric) field).longValue();
			// With no symbol file set, null is passed in place of the file list.
			ISymbolPackage symbolPackage = symMgr.getSymbolPackage(symbolFileName != null ? new String[] { symbolFileName } : null, ideCpu);

			SourceLineInfo sourceLineInfo = getSourceLineInfo(addressVal, symbolPackage);

			if (sourceLineInfo != null)
				viewCode(sourceLineInfo.fileName, sourceLineInfo.lineNum, searchPaths.split(";"));
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	private class SourceLineInfo {
		SourceLineInfo(String srcFileName, long srcLineNum) {
			fileName = srcFileName;
			lineNum = srcLineNum;
		}

		String fileName;
		long lineNum;
	}

	private SourceLineInfo getSourceLineInfo(long addressVal, ISymbolPackage symbolPackage) {

		if (symbolPackage == null)
			return null;

		ISymbol functionSymbol = null;
		ISymbol.FunctionLineInfo functionLineInfo = null;

		functionSymbol = symbolPackage.getFunctionSymbolByAddress(addressVal, -1, false);

		if (functionSymbol != null) {
			functionLineInfo = functionSymbol.getFunctionLineInfoNearAddress(addressVal);
		}
		if (functionLineInfo != null) {
			return new SourceLineInfo(functionLineInfo.getFileName(), functionLineInfo.getLineNumber());
		}

		// When no line info is found, the result has a null file name, which viewCode treats as
		// nothing to open.
		return new SourceLineInfo(null, 0);
	}

	private void viewCode(String fileName, long line, String[] searchPaths) {

		if (fileName == null)
			return;

		ArrayList<String> fullPaths = new ArrayList<String>();

		SymbolManager.resolvePathName(fileName, fullPaths, searchPaths);

		// The first resolved full path is used; if none resolve, the file name is opened as
		// recorded in the symbols.
		if (fullPaths.size() > 0)
			fileName = fullPaths.get(0);

		// The line number is narrowed to int for the editor call.
		util.openFile(fileName, (int) line, view.getSite().getPage());
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (!sourceCodeTrackingAction.isChecked())
			return;
		// A NaN marker value is skipped, so only range changes that carry a marker trigger a
		// lookup.
		if (!Double.isNaN(((RangeChange) evt.getNewValue()).getMarkerValue())) {
			run();
		}
	}

	public boolean isEnabled() {
		boolean enabledState = true;
		if (traceViewer.isSTM()) {
			enabledState = false;
		}
		return enabledState;
	}
}
