/*
 * Table cell editor for one custom data field of a record: it fills a check box, combo box or text
 * field from the record's stored value and writes the edited value back.
 * getTableCellEditorComponent refreshes the record's access from the session and returns null
 * unless the value is a Record whose custom data is writable. It then decodes the stored value by
 * field type and loads it into whichever component the editor wraps. setValue unwraps list stubs
 * or tree nodes into record IDs, encodes the value by the same field type, stores it and saves the
 * record through the session.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.LocalSettings.Setting;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.ProjectComboBox;
import syrelor.client.view.widgets.list.RecordComboBox;
import syrelor.client.view.widgets.list.UserComboBox;
import syrelor.data.SystemConfiguration.CustomDataField;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.swing.JTrackedComboBox;
import syrelor.util.AdvancedDateParser;
import syrelor.util.CommonString;

import java.awt.Component;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class RecordCustomDataCellEditor extends DefaultCellEditor {
	private CustomDataField field;
	private int alignment = SwingConstants.CENTER;
	/**
	 * Seeded from the saved date pattern; a successful parse in setValue saves this parser's
	 * pattern back, so later editors start with it.
	 */
	private AdvancedDateParser dateFormat = AdvancedDateParser.getInstance(
			LocalSettings.get(Setting.DATE_FORMAT, CommonString.TIME_TABLE_DATE_FORMAT.text()));
	/**
	 * One decimal place, used both to show minute values as hours and to parse typed hours.
	 */
	private DecimalFormat timeFormat = new DecimalFormat("0.0");
	
	
	public RecordCustomDataCellEditor(JCheckBox checkBox, CustomDataField field) {
		super(checkBox);
		this.field = field;
	}


	public RecordCustomDataCellEditor(JComboBox comboBox, CustomDataField field) {
		super(comboBox);
		this.field = field;
	}


	public RecordCustomDataCellEditor(JTextField textField, CustomDataField field) {
		super(textField);
		this.field = field;
	}


	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		
		// Defaults for a non-Record value, which leaves editable false so the method returns null.
		boolean editable = false;
		boolean selected = false;
		Object item = null;
		List items = null;
		boolean emptyItem = false;
		String text = "";
		
		if (value instanceof Record) {
			Record record = (Record)value;
			// Access is set before the write check so the check uses the session's current access
			// for this record ID.
			record.setTrackerDataObjectAccess(TrackerSession.getInstance().getAccess(record.getID()));			
			
			if (record.canWriteField(Record.RECORD_CUSTOM_DATA)) {
				editable = true;
			}
				
			if (!editable) {
				return null;
			}
		
			switch (field.getType()) {
			case STRING:
				text = record.getCustomData(field.getKey());
				break;
			case NUMBER:
				text = record.getCustomData(field.getKey());
				break;
			case MINUTES:
				// Minutes are shown as hours: 600 gives 10.0, which is at least 10 and a whole
				// hour, so "10"; 120 gives "2.0"; 90 gives "1.5". A missing value leaves text
				// empty.
				Integer integer = CustomDataField.decodeMinutes(record.getCustomData(field.getKey()));
				if (integer != null) {
					double time = integer / 60.0;
					if (time >= 10 && integer % 60 == 0) {
						text = Integer.toString((int)Math.round(time));
					}
					else {
						text = timeFormat.format(time);
					}
				}
				break;
			case DATE:
				Date date = CustomDataField.decodeDate(record.getCustomData(field.getKey()));
				text = AdvancedDateParser.getInstance(null).format(date);
				break;
			case PROJECT:
				// When nothing decodes, item stays null and the combo box selection is set to
				// null.
				RecordID recordID = CustomDataField.decodeRecordID(record.getCustomData(field.getKey()));
				if (recordID != null) {
					item = recordID;
				}
				items = TrackerSession.getInstance().getAssignableProjectList();
				break;
			case USER:				
				recordID = CustomDataField.decodeRecordID(record.getCustomData(field.getKey()));
				if (recordID != null) {
					item = recordID;
				}
				items = TrackerSession.getInstance().getAssignableUserList();
				break;
			}
		}
		
		if (!editable) {
			return null;
		}

		if (editor instanceof JCheckBox) {
			JCheckBox checkBox = (JCheckBox)editor;
			checkBox.setSelected(selected);
		}
		else if (editor instanceof JComboBox) {
			// ProjectComboBox and UserComboBox get the session's assignable lists; a
			// JTrackedComboBox gets the session's known values for this key, and text picks the
			// current one.
			if (editor instanceof ProjectComboBox) {
				ProjectComboBox comboBox = (ProjectComboBox)editor;
				comboBox.setProjectList(items, "");
				comboBox.setSelectedProjectID((RecordID)item);
			}
			else if (editor instanceof UserComboBox) {
				UserComboBox comboBox = (UserComboBox)editor;
				comboBox.setUserList(items, "");
				comboBox.setSelectedUserID((RecordID)item);
			}
			else if (editor instanceof JTrackedComboBox) {
				JComboBox comboBox = (JComboBox)editor;
				comboBox.setModel(new DefaultComboBoxModel<String>(new Vector<String>(TrackerSession.getInstance().getCustomData(field.getKey()))));
				comboBox.setSelectedItem(text);
			}
		}
		else if (editor instanceof JTextField) {
			JTextField textBox = (JTextField)editor;
			textBox.setText(text);
		}
		return editor;
	}
	
	
	public void setValue(Record record, Object object) {
		try {
			// Stubs and tree nodes are turned into record IDs so the PROJECT and USER cases see a
			// RecordID.
			if (object instanceof RecordComboBox.RecordStub) {
				object = ((RecordComboBox.RecordStub) object).getID();
			}
			else if (object instanceof RecordTreeTableModel.RecordNode) {
				object = ((RecordTreeTableModel.RecordNode) object).getRecordID();
			}
			else if (object instanceof RecordTreeTableModel.RecordNodeStub) {
				object = ((RecordTreeTableModel.RecordNodeStub) object).getRecordID();
			}
			
			switch (field.getType()) {
			case STRING:
				if (object instanceof String) {
					record.setCustomData(field.getKey(), (String)object);
				}
				break;
			case NUMBER:
				// Empty text clears the field. Non-integer text such as "1.5" throws
				// NumberFormatException, which is caught here, so the value is unchanged but the
				// record is still saved.
				try {
					String timeString = (String)object;			
					if ("".equals(timeString)) {
						record.setCustomData(field.getKey(), null);
					}
					else {
						Integer integer = Integer.parseInt(timeString);
						record.setCustomData(field.getKey(), CustomDataField.encodeInteger(integer));
					}
				}
				catch (NumberFormatException e) {
				}
				break;
			case MINUTES:
				try {
					String timeString = (String)object;			
					if ("".equals(timeString)) {
						record.setCustomData(field.getKey(), null);
					}
					else {
						// Typed hours; a leading sign adjusts the stored value instead of
						// replacing it. Text that does not parse throws ParseException, which
						// reaches the outer catch, so nothing is saved.
						boolean negative = timeString.startsWith("-");
						boolean positive = timeString.startsWith("+");
						if (negative || positive) {
							timeString = timeString.substring(1);
						}
						double time = timeFormat.parse(timeString).doubleValue();
						time = time * 60.0;
	
						if (!negative && !positive) {
							// Truncates to whole minutes: "0.01" gives 0.6, then 0, which clears
							// the field, as does "0".
							int estimate = (int)time;
							if (estimate > 0) {
								record.setCustomData(field.getKey(), CustomDataField.encodeMinutes(estimate));
							}
							else {
								record.setCustomData(field.getKey(), null);
							}
						}
						else {
							int changed = (int)time;
							if (negative) {
								// Example: stored 90 with "+0.5" adds 30 for 120; "-2" gives 90 -
								// 120 = -30, so the field is cleared.
								changed = 0 - changed;
							}
							
							Integer original = CustomDataField.decodeMinutes(record.getCustomData(field.getKey())); 
							// With no stored value, only a positive change is stored; the break
							// leaves the switch and the record is still saved.
							if (original == null) {
								if (changed > 0) {
									record.setCustomData(field.getKey(), CustomDataField.encodeMinutes(changed));
								}
								break;
							}
							
							int newTime = original;
							newTime += changed;
							
							if (newTime > 0) {
								record.setCustomData(field.getKey(), CustomDataField.encodeMinutes(newTime));
							}
							else {
								record.setCustomData(field.getKey(), null);							
							}
						}
					}
				}
				catch (NumberFormatException e) {
				}
				break;
			case DATE:
				if (object instanceof String) {
					Date date = dateFormat.parse((String)object);
					// A null parse result leaves the stored date and the saved pattern unchanged.
					if (date != null) {					
						LocalSettings.put(Setting.DATE_FORMAT, dateFormat.toPattern());
						record.setCustomData(field.getKey(), CustomDataField.encodeDate(date));
					}
				}
				break;
			case PROJECT:
				// Anything that is not a RecordID, null included, clears the field.
				if (object instanceof RecordID) {
					record.setCustomData(field.getKey(), CustomDataField.encodeRecordID((RecordID)object));
				}
				else {
					record.setCustomData(field.getKey(), null);
				}
				break;
			case USER:
				if (object instanceof RecordID) {
					record.setCustomData(field.getKey(), CustomDataField.encodeRecordID((RecordID)object));
				}
				else {
					record.setCustomData(field.getKey(), null);
				}
				break;
			}

			// Runs after every case that completes without an exception, even when that case set
			// nothing.
			TrackerSession.getInstance().saveRecord(record);
		}
		catch (Exception e) {
			// Any exception, including a failed cast of a non-String value, is printed here and
			// the save is skipped.
			e.printStackTrace();			
		}
	}
}
