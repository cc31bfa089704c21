/*
 * Stand-in for the CCS DVT framework's pane view: the workbench view (its secondary id is the DVT view id)
 * that shows the records of its buffer in a table, the buffer's last status message above it, the tool bar
 * and context menu that DVTActionManager holds for the view, and a status line. It follows the data every
 * half second. Closing it disables the activity of its data provider, as the host does.
 */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.metadata.StatusInfo;
import com.ti.dvt.ui.views.DVTActionManager;
import com.ti.dvt.ui.views.IActionProvider;
import com.ti.dvt.ui.views.IPane;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ViewPart;

public class PaneView extends ViewPart implements IPane {

	public static final String ID = "com.ti.dvt.ui.views.core.PaneView";

	private final PropertyChangeSupport rangeChange = new PropertyChangeSupport(this);
	private AnalysisFeature.View view;
	private Label message;
	private TableViewer table;
	private IBuffer shown;
	private String shownColumns;
	private long shownChanges = -1;

	public void createPartControl(Composite parent) {
		view = AnalysisFeature.findView(getViewSite().getSecondaryId());
		view.pane = this;
		if (view.getProperties() == null)
			view.setProperties(new TableProp());
		setPartName(view.name);

		parent.setLayout(new GridLayout());
		message = new Label(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(message);
		table = new TableViewer(parent, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		table.getTable().setHeaderVisible(true);
		table.getTable().setLinesVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(table.getTable());
		table.setUseHashlookup(true);
		table.setContentProvider((ILazyContentProvider) index -> table.replace(shown.getRecord(index), index));
		table.addSelectionChangedListener(event -> rangeChange.firePropertyChange("range", null, new RangeChange(markerValue())));

		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		for (Action action : actions(IActionProvider.TOOL_BAR_MENU)) {
			ActionContributionItem item = new ActionContributionItem(action);
			item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			toolBar.add(item);
		}
		// the menu's items keep their widgets from one showing to the next, so their enablement is updated
		final List<ActionContributionItem> items = new ArrayList<ActionContributionItem>();
		for (Action action : actions(IActionProvider.CONTEXT_MENU))
			items.add(new ActionContributionItem(action));
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(manager -> {
			for (ActionContributionItem item : items) {
				manager.add(item);
				item.update();
			}
		});
		table.getTable().setMenu(menu.createContextMenu(table.getTable()));
		getViewSite().getActionBars().updateActionBars();
		follow();
	}

	private List<Action> actions(int type) {
		List<Action> actions = new ArrayList<Action>();
		for (IActionProvider provider : DVTActionManager.getDefault().getActionProviders(view.id))
			if (provider.getType() == type)
				actions.addAll(Arrays.asList(provider.getActions()));
		return actions;
	}

	/** @return the x value of the selected record (TableProp's x field, else its index), or NaN without one */
	private double markerValue() {
		Object record = table.getStructuredSelection().getFirstElement();
		if (record == null)
			return Double.NaN;
		try {
			IDataField field = ((IDataField[]) record)[shown.getFormat().findField(((TableProp) view.getProperties()).getXFieldName())];
			return ((Numeric) field).longValue();
		} catch (RuntimeException | NoSuchFieldException e) {
			return table.getTable().getSelectionIndex();
		}
	}

	/** Shows what changed in the data since the last look, and looks again in half a second. */
	private void follow() {
		if (table.getTable().isDisposed())
			return;
		IBuffer buffer = (IBuffer) getInput();
		StatusInfo status = ((DataProcessor) buffer).getStatusInfo();
		message.setText(status == null ? "" : status.getMessage());
		IChannelDescriptor format = buffer.getFormat();
		List<String> names = new ArrayList<String>();
		for (int i = 0; format != null && i < format.fieldCount(); i++)
			names.add(format.fieldName(i));
		TableProp properties = (TableProp) view.getProperties();
		if (properties.isHideColumnsByDefault() && properties.getVisibleColumns().length > 0) {
			List<String> visible = new ArrayList<String>(Arrays.asList(properties.getVisibleColumns()));
			visible.retainAll(names);
			if (!visible.isEmpty())
				names = visible;
		}
		String columns = names.toString();
		long changes = view.feature.getChangeCount();
		if (buffer != shown || !columns.equals(shownColumns) || changes != shownChanges) {
			if (!columns.equals(shownColumns)) {
				for (TableColumn column : table.getTable().getColumns())
					column.dispose();
				for (String name : names)
					addColumn(name);
			}
			shown = buffer;
			shownColumns = columns;
			shownChanges = changes;
			table.setItemCount((int) buffer.getRecordCount());
			table.setInput(buffer);
			table.refresh();
		}
		table.getTable().getDisplay().timerExec(500, this::follow);
	}

	private void addColumn(final String name) {
		TableViewerColumn column = new TableViewerColumn(table, SWT.LEFT);
		column.getColumn().setText(name);
		column.getColumn().setWidth(130);
		column.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				try {
					return String.valueOf(((IDataField[]) element)[shown.getFormat().findField(name)]);
				} catch (RuntimeException | NoSuchFieldException e) {
					return "";
				}
			}
		});
	}

	public void setFocus() {
		table.getTable().setFocus();
	}

	public void dispose() {
		view.pane = null;
		if (view.feature.activity != null)
			view.feature.activity.disable();
		super.dispose();
	}

	public IPane getPane() {
		return this;
	}

	public IStatusLineManager getStatusManager() {
		return getViewSite().getActionBars().getStatusLineManager();
	}

	public String getID() {
		return view.paneId;
	}

	public void addRangeChangeListener(PropertyChangeListener listener) {
		rangeChange.addPropertyChangeListener(listener);
	}

	public IViewPart getViewPart() {
		return this;
	}

	/** @return the buffer that the view's connection names */
	public Object getInput() {
		String source = view.feature.getConnectionMgr().getTargetConnections(view.id).get(0).getSourceName();
		return view.feature.getDataProcessor(source);
	}

	public Object getSelectedObject() {
		return table.getStructuredSelection();
	}

	public void loadProperties() {
		shownColumns = null;
	}
}
