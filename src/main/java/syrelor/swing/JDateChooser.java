/*
 * Specializes the chooser for dates: a text field holds the date as text, parsed with a format
 * read from local settings, and a fixed-size date picker serves as the focusable popup. Every edit
 * of the text, whether typed, set in code or chosen in the picker, goes through the document
 * listener to onTextChange, which reparses the date, colours the field for invalid, changed or
 * unchanged input, and fires a "changed" action event. The date last parsed is compared with an
 * original date to report whether the user changed it.
 */
package syrelor.swing;

import syrelor.client.controller.LocalSettings;
import syrelor.util.AdvancedDateParser;
import syrelor.util.CommonString;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JDateChooser extends JChooser {

  protected AdvancedDateParser dateParser = AdvancedDateParser.getInstance(LocalSettings.get(LocalSettings.Setting.DATE_FORMAT, CommonString.TIME_TABLE_DATE_FORMAT.text()));

  protected Date originalDate = null;

  protected Date date = null;

  protected JTextField dateField;

  protected JDatePicker datePicker;
  
  private Color colorBackground = Color.WHITE;
  
  private Color colorBackgroundError = new Color(0xFFAAAA);
  
  /**
   * Background shown while the parsed date differs from the original date.
   */
  private Color colorBackgroundChange = new Color(0xFFFFAA);

  public JDateChooser() {
    super(new JTextField(), new JDatePicker(), true);
    this.dateField = (JTextField) this.getChooserField();
    this.datePicker = (JDatePicker) this.getPopupComponent();
    this.datePicker.setMinimumSize(new Dimension(250, 220));
    this.datePicker.setPreferredSize(new Dimension(250, 220));
    // Equal minimum, preferred and maximum sizes make the popup sizing in showPopup produce
    // exactly 250x220.
    this.datePicker.setMaximumSize(new Dimension(250, 220));
    this.datePicker.addActionListener(onSelectDate);
    this.dateField.getDocument().addDocumentListener(dateFieldDocumentListener);
    
    this.dateField.setBackground(colorBackground);
    this.dateField.setPreferredSize(new Dimension(125, dateField.getPreferredSize().height));
  }

  @SuppressWarnings("serial")
  private Action onSelectDate = new AbstractAction() {
    public void actionPerformed(java.awt.event.ActionEvent e) {

      Date date = datePicker.getDate();

      // Writing the text triggers onTextChange through the document listener, so date is updated
      // from the text rather than taken from the picker directly.
      dateField.setText(dateParser.format(date));
      // Only a "Clicked" command closes the popup and fires an extra "changed" event; other picker
      // actions just update the field.
      if (e.getActionCommand().equalsIgnoreCase("Clicked")) {
        hidePopup();

        ActionEvent event = new ActionEvent(JDateChooser.this, ActionEvent.ACTION_PERFORMED, "changed", System.currentTimeMillis(), 0);
        fireActionPerformed(event);
      }
    }
  };

  private DocumentListener dateFieldDocumentListener = new DocumentListener() {
    @Override
    public void insertUpdate(DocumentEvent e) {
      onTextChange();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      onTextChange();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      onTextChange();
    }
  };

  @Override
  public void onShowPopup() {
    Date date = getDate();
    // Skipped only when both dates are null; otherwise the picker is set to the parsed date,
    // clearing it when the text holds no valid date.
    if (date != null || datePicker.getDate() != null) {

      datePicker.setDate(date);
    }
  }

  private void onTextChange() {
    
    String text = dateField.getText();
    // Runs on every document change, and a single setText may raise several, so each intermediate
    // text is parsed and reported.
    date = dateParser.parse(text);
    // Empty text is never marked as an error; non-empty text that does not parse turns the field
    // red and stores the parser's pattern in the local settings.
    if (date == null && text.length() > 0) {
      LocalSettings.put(LocalSettings.Setting.DATE_FORMAT, dateParser.toPattern());
      dateField.setBackground(colorBackgroundError);
    } else {
      if(isDateChanged()) {
        dateField.setBackground(colorBackgroundChange);
      } else {
        dateField.setBackground(colorBackground);
      }
    }

    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "changed", System.currentTimeMillis(), 0);
    fireActionPerformed(event);
  }

  public void setDate(Date date) {
    dateField.setText(dateParser.format(date));
    onTextChange();
  }

  public void setOriginalDate(Date date) {
    if(date == null){
      originalDate = null;
    } else {
      // Round-tripped through the format so the original keeps only what the text can show,
      // letting a date typed to match it compare equal.
      originalDate = dateParser.parse(dateParser.format(date));
    }
    onTextChange();
  }

  public Date getDate() {
    return date;
  }

  /**
   * Both null is unchanged; a null original with a date, or a non-null original that does not
   * equal the date, including a null date, is changed.
   */
  public boolean isDateChanged() {
    if(date == null && originalDate == null) {
      return false;
    } else if(originalDate == null && date != null) {
      return true;
    } else {
      return !originalDate.equals(date);
    }
  }
}
