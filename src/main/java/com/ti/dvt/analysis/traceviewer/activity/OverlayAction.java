/*
 * Shows an overlay dialog for the row selected in the "Trace Viewer" pane. run finds the overlay
 * columns in the pane's buffer format, copies the selected row's values into a non-blocking
 * OverlayDialog and checks overlay support through JTRACE. The action listens for range changes on
 * the pane and reruns while the dialog is open, so the dialog follows the selection. The dialog
 * must call setOverlayDlgPtrToNULL when it exits, so that the next run creates a new dialog and
 * cursor changes stop updating it.
 */
package com.ti.dvt.analysis.traceviewer.activity;

import com.ti.dvt.analysis.traceviewer.TraceViewer;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.UByteArray;
import com.ti.dvt.ui.views.IDataDecorator;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.core.RangeChange;
import com.ti.dvt.xds560trace.JTRACE;
import com.ti.dvt.xds560trace.TraceDataSource;
import com.ti.util.ui.PartManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class OverlayAction extends Action implements PropertyChangeListener
{
	/**
	 * Buffer field names that run looks up, by exact name, to find the columns the dialog shows.
	 */
	public static final String 			OVERLAY_TRACE_POSITION_FIELD = "Trace Position Data";
	public static final String 			OVERLAY_PROGRAM_ADDRESS_FIELD = "Program Address";
	public static final String 			OVERLAY_LOAD_ADDRESS_FIELD = "Load Address";
	public static final String 			OVERLAY_TRACE_STATUS_FIELD = "Trace Status";

	private TraceDataSource	m_traceDataSource = null;
	private OverlayDialog 	m_dialog = null;
	private IPane 			m_pane = null;
	private String 			traceDisplayViewId;
	/**
	 * Filled once in the constructor and only used for membership tests against descriptor field
	 * names.
	 */
	private HashSet<String> overlayChannelNames = new HashSet<String>();
	
	private TraceViewer traceViewer;
	
	public OverlayAction(TraceViewer traceViewer) 
	{
		this.traceViewer = traceViewer;
		setText("Select Overlay");
		traceDisplayViewId = traceViewer.getDataProvider().getViewIdByViewName("Trace Viewer");
		overlayChannelNames.add(OVERLAY_TRACE_POSITION_FIELD);
		overlayChannelNames.add(OVERLAY_PROGRAM_ADDRESS_FIELD);
		overlayChannelNames.add(OVERLAY_LOAD_ADDRESS_FIELD);
		overlayChannelNames.add(OVERLAY_TRACE_STATUS_FIELD);
	}
	
	public IPane getPane() 
	{
		// The pane is looked up and this action is registered as its range change listener only on
		// the first call, so later calls reuse the cached pane and never register twice.
		if (m_pane == null) 
		{
			IPane pane = PartManager.getPane(traceDisplayViewId);
			pane.addRangeChangeListener(this);
			m_pane = pane;
		}
		return m_pane;
	}

	// set this pointer to NULL only when dialog exits
	public void setOverlayDlgPtrToNULL() 
	{
		// A null dialog makes propertyChange stop calling run and makes the next run build a fresh
		// dialog.
		m_dialog = null;
	}

	public void run() 
	{
		IPane 				pane = getPane();
        Object 				selection = pane.getSelectedObject();
        Object 				input = pane.getInput();
		IBuffer 			buffer;
        IChannelDescriptor 	desc;
        ArrayList<Integer> 	indexes = new ArrayList<Integer>();
		
        // Column indexes are collected only when the pane input is both a buffer and a decorator;
        // otherwise indexes stays empty and no field values are copied.
        if ((input instanceof IBuffer) && (input instanceof IDataDecorator))
        {
            buffer = (IBuffer)input;

            Object in = ((IDataDecorator)input).getInput();

            if (in instanceof IDataProcessor) 
            {
                // The data source is replaced only when the decorated input is a data processor;
                // otherwise the value from an earlier run is kept.
                m_traceDataSource = traceViewer.getTraceDataSource();
            }

            if (m_traceDataSource == null) return;

            if ((desc = buffer.getFormat()) == null) return;
		
            int n = desc.fieldCount();
		
            // For example, fields [Time, Program Address, Load Address] give indexes [1, 2].
            for (int i = 0; i < n; i++)                // For each field in the descriptor.
            {
                String field_name = desc.fieldName(i); 
                if (overlayChannelNames.contains(field_name))		// If this is required channel.
                {
                    indexes.add(i);		// add the index into the array of required channel indexes.
                }
            }
        }

		if (selection instanceof IStructuredSelection) 
		{
			if (m_dialog == null) 
			{
				m_dialog = new OverlayDialog(null, this);
				// Non-blocking, so open returns at once and later runs can update the same dialog.
				m_dialog.setBlockOnOpen(false);
			}
			if (m_dialog != null) 
			{
				UByteArray 	tp = null;
				// Slot i belongs to the i-th matched column in descriptor order, and it stays null
				// when that column is not a valid Numeric.
				Numeric[] 	nFieldData = new Numeric[indexes.size()];
				String 		ts = null;
				
				if (((IStructuredSelection) selection).size() < 1) return;
								
				Iterator<?> itr = ((IStructuredSelection) selection).iterator();
				
				// With several rows selected, values from later rows overwrite those from earlier
				// ones.
				while (itr.hasNext()) 
				{
					Object obj = itr.next();
					
					if (obj instanceof IDataField[]) 
					{
						IDataField[] fields = (IDataField[]) obj;
						
						for(int i = 0; i < indexes.size(); i++)
						{
							IDataField field = fields[indexes.get(i)];
					
							if (field instanceof Numeric) 
							{
								if (((Numeric) field).isValidNumber())
									nFieldData[i] = (Numeric) field;
							} 
							else if (field instanceof UByteArray) 
							{
								tp = (UByteArray) field;
							} 
							else if (field instanceof Label) 
							{
								ts = ((Label) field).toString();
							}
						}
					}
				}

				
				int handle = m_traceDataSource.GetTraceClientHandle();
				// A negative handle means there is no trace client, so the support check is
				// skipped.
				if (handle >= 0 && !JTRACE.AreOverlaysSupported(handle))
				{
					m_dialog.close();
					MessageDialog.openInformation(null, "Overlay", "\nOverlays not supported.");
					return;
				}
				
				if (!m_dialog.setTraceDataSource(m_traceDataSource)) 
				{
					m_dialog.close();
					MessageDialog.openInformation(null, "Overlay", "\nTrace Data Source invalid.");
					return;
				}
				
				m_dialog.setTracePosition(tp);
				// The first two slots are passed in matched-column order, whatever their field
				// names.
				if (nFieldData.length >= 1) m_dialog.setProgramAddress(nFieldData[0]);
				if (nFieldData.length >= 2) m_dialog.setLoadAddress(nFieldData[1]);
				m_dialog.setTraceStatus(ts);
				m_dialog.open();
				m_dialog.updateDlgItems();
			}
		}
	}

	public boolean isEnabled() 
	{
		// Enabled only for the TDF data source with overlay support, available data, neither STM
		// nor ARM trace, and no multi-TDF snapshot series.
		boolean enabledState = true;
		
		if (!traceViewer.getDataSourceName().equals("Trace Data Source")) 
		{
			enabledState = false;
		}
		else if (traceViewer.getTraceDataSource().GetTraceClientHandle() >= 0 && 
				!JTRACE.AreOverlaysSupported(traceViewer.getTraceDataSource().GetTraceClientHandle())) 
		{
			enabledState = false;
		}
		else if (!traceViewer.getDataProvider().isDataAvailable()) 
		{
			enabledState = false;
		}
		else if (traceViewer.isSTM() || traceViewer.isARM())
		{
			enabledState = false;
		}
		else if (traceViewer.isMultiTdf()) 
		{
			enabledState = false;
		}
		return enabledState;
	}

	public void propertyChange(PropertyChangeEvent evt) 
	{
        // Reruns only while a dialog is open and the new marker value is a number; NaN markers are
        // ignored.
        if (m_dialog != null && (!Double.isNaN(((RangeChange) evt.getNewValue()).getMarkerValue()))) run();
	}
	
	public TraceViewer getTraceViewer() {
		return traceViewer;
	}
}
