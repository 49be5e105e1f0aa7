/*
 * Shows report time spans in a tracked combo box, with an optional placeholder string first that
 * stands for no selection. The constructor keeps the default renderer and installs a wrapper that
 * delegates to it. The wrapper then relabels each cell from the time span's string text.
 * setReportTimeSpanList stores the placeholder, and the selection setters reuse it when callers
 * pass null. The list must therefore be set before null can map to an item.
 */
package syrelor.client.view.widgets.list;

import syrelor.data.record.Report;
import syrelor.swing.JTrackedComboBox;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public class ReportTimeSpanComboBox extends JTrackedComboBox {
	/**
	 * Default renderer captured in the constructor; the wrapper below delegates to it and only
	 * adjusts alignment, text and icon.
	 */
	private transient ListCellRenderer listCellRenderer;
	private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component component =
				listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (component instanceof JLabel) {
				JLabel label = (JLabel)component;
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setVerticalAlignment(SwingConstants.CENTER);

				if (value instanceof Report.TimeSpan) {
					Report.TimeSpan reportTimeSpan = (Report.TimeSpan)value;
					label.setText(reportTimeSpan.string().text());
					label.setIcon(null);
				} else if (value instanceof String) {
					label.setText((String)value);
					label.setIcon(null);
				}
			}
			
			return component;
		}
	};
	
	private String noSelection = null;
	
	public ReportTimeSpanComboBox() {
		// Captured before setRenderer replaces it; otherwise the wrapper would end up delegating
		// to itself.
		listCellRenderer = getRenderer();
		setRenderer(newListCellRenderer);	
	}
	
	public void setReportTimeSpanList(Report.TimeSpan[] reportTimeSpans, String noSelection) {
		ArrayList<Object> reportTimeSpanList = new ArrayList<Object>();
		
		// A null argument adds no placeholder item and leaves any earlier stored placeholder in
		// the field.
		if (noSelection != null) {
			this.noSelection = noSelection;
			reportTimeSpanList.add(noSelection);
		}
		
		for (Report.TimeSpan reportTimeSpan : reportTimeSpans) {
			reportTimeSpanList.add(reportTimeSpan);
		}
		
		setModel(new DefaultComboBoxModel(reportTimeSpanList.toArray()));
	}
	
	public Report.TimeSpan getSelectedReportTimeSpan() {
		if (getSelectedItem() instanceof Report.TimeSpan) {
			Report.TimeSpan reportTimeSpan = (Report.TimeSpan)getSelectedItem();
			return reportTimeSpan;
		}
		return null;
	}
	
	public void setSelectedReportTimeSpan(Report.TimeSpan reportTimeSpan) {
		// A null time span selects the stored placeholder string, so it only lands on an item if a
		// placeholder was given to setReportTimeSpanList.
		if (reportTimeSpan != null) {
			setSelectedItem(reportTimeSpan);
		} else {
			setSelectedItem(noSelection);
		}
	}
	
	public void setOriginalSelectedReportTimeSpan(Report.TimeSpan reportTimeSpan) {
		if (reportTimeSpan != null) {
			setOriginalSelection(reportTimeSpan);
		} else {
			setOriginalSelection(noSelection);
		}
	}
}
