/*
 * Applies shared presets to Swing buttons. Each ButtonType constant pairs an optional icon, a
 * label and an optional tooltip. The two setButton overloads copy a constant's values onto a
 * JButton or a JToggleButton, together with one font and one margin held for the whole class. Both
 * overloads run the same steps in the same order, so a change to one must be repeated in the
 * other.
 */
package syrelor.swing;

import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JToggleButton;

public class UICollection {
	
	/**
	 * Button Type Enumeration, holds which image, text, and tooltip are 
	 * associated with each edit-type construction.
	 */
	public enum ButtonType {
		/**
		 * OK and Cancel carry no image or tooltip, so setButton skips those setters and any icon
		 * or tooltip already on the button stays as it was.
		 */
		BUTTON_OK(null, CommonString.BUTTON_OK, null),
		BUTTON_CANCEL(null, CommonString.BUTTON_CANCEL, null),
		/**
		 * Images and tooltips are shared between constants: Clear shows the New image and Create
		 * Issue reuses the Create tooltip, so changing one CommonImage or CommonString entry
		 * alters several buttons.
		 */
		BUTTON_CLEAR(CommonImage.BUTTON_NEW, CommonString.BUTTON_RECORD_CLEAR, CommonString.TOOLTIP_RECORD_CLEAR),
		BUTTON_NEW(CommonImage.BUTTON_NEW, CommonString.BUTTON_RECORD_NEW, CommonString.TOOLTIP_RECORD_NEW),
		BUTTON_CREATE(CommonImage.BUTTON_SAVE, CommonString.BUTTON_RECORD_CREATE, CommonString.TOOLTIP_RECORD_CREATE),
		BUTTON_CREATE_ISSUE(CommonImage.BUTTON_SAVE, CommonString.BUTTON_RECORD_CREATE_ISSUE, CommonString.TOOLTIP_RECORD_CREATE),
		BUTTON_SAVE(CommonImage.BUTTON_SAVE, CommonString.BUTTON_RECORD_SAVE, CommonString.TOOLTIP_RECORD_SAVE),
		BUTTON_RELOAD(CommonImage.BUTTON_RELOAD, CommonString.BUTTON_RECORD_RELOAD, CommonString.TOOLTIP_RECORD_RELOAD),
		BUTTON_DELETE(CommonImage.BUTTON_DELETE, CommonString.BUTTON_RECORD_DELETE, CommonString.TOOLTIP_RECORD_DELETE),
		BUTTON_DELETE_TEMPLATE(CommonImage.BUTTON_DELETE, CommonString.BUTTON_RECORD_DELETE_TEMPLATE, CommonString.TOOLTIP_RECORD_DELETE),
		BUTTON_REFRESH(CommonImage.BUTTON_REFRESH, CommonString.BUTTON_RECORD_REFRESH, CommonString.TOOLTIP_RECORD_REFRESH),
		BUTTON_EXECUTE_QUERY(CommonImage.BUTTON_EXECUTE_QUERY, CommonString.BUTTON_EXECUTE_SEARCH, CommonString.TOOLTIP_EXECUTE_SEARCH),
		BUTTON_START_TIMER(CommonImage.BUTTON_START_TIMER, CommonString.BUTTON_START_TIMER, CommonString.TOOLTIP_START_TIMER),
		BUTTON_STOP_TIMER(CommonImage.BUTTON_STOP_TIMER, CommonString.BUTTON_STOP_TIMER, CommonString.TOOLTIP_STOP_TIMER),
		BUTTON_UNSUBSCRIBE(CommonImage.BUTTON_UNSUBSCRIBE, CommonString.BUTTON_UNSUBSCRIBE, CommonString.TOOLTIP_UNSUBSCRIBE),
		BUTTON_SUBSCRIBE(CommonImage.BUTTON_SUBSCRIBE, CommonString.BUTTON_SUBSCRIBE, CommonString.TOOLTIP_SUBSCRIBE),
		BUTTON_EXECUTE_REPORT(CommonImage.BUTTON_TEMPLATE, CommonString.BUTTON_EXECUTE_REPORT, CommonString.TOOLTIP_EXECUTE_REPORT),
		BUTTON_TEMPLATE_CREATE(CommonImage.BUTTON_TEMPLATE, CommonString.BUTTON_TEMPLATE_CREATE, CommonString.TOOLTIP_TEMPLATE),
		BUTTON_TEMPLATE_SAVE(CommonImage.BUTTON_TEMPLATE, CommonString.BUTTON_TEMPLATE_SAVE, CommonString.TOOLTIP_TEMPLATE);
		
		/**
		 * Read directly by setButton, since the enclosing class may access these private enum
		 * fields.
		 */
		private CommonImage image;
		private CommonString text;
		private CommonString tooltip;
		
		private ButtonType(CommonImage image, CommonString text, CommonString tooltip) {
			this.image = image;
			this.text = text;
			this.tooltip = tooltip;
		}
	}
	
	/**
	 * Built once when the class loads from the default font of a fresh JButton, resized to 10
	 * points, then given to every styled button.
	 */
	private static Font buttonFont = new JButton().getFont().deriveFont(10f);
	private static Insets buttonMargin = new Insets(2,4,2,4);
	
	/**
	 * Takes the ButtonType and applies common icons and tooltips. 
	 * @param button - Button to modify
	 * @param buttonType - Button style to apply. 
	 */
	public static void setButton(JButton button, ButtonType buttonType) {
		if( buttonType.tooltip != null ) {
			button.setToolTipText(buttonType.tooltip.text());
		}
		
		if( buttonType.image != null ) {
			button.setIcon(buttonType.image.imageIcon());
		}
		
		button.setFont(buttonFont);
		// The label has no null check, so each constant must supply a text.
		button.setText(buttonType.text.text());
		button.setMargin(buttonMargin);
	}
	
	/**
	 * Takes the ButtonType and applies common icons and tooltips. 
	 * @param button - JToggleButton to modify
	 * @param buttonType - Button style to apply. 
	 */
	public static void setButton(JToggleButton button, ButtonType buttonType) {
		// A JToggleButton is not a JButton, so this overload repeats the steps above for toggle
		// buttons.
		if( buttonType.tooltip != null ) {
			button.setToolTipText(buttonType.tooltip.text());
		}
		
		if( buttonType.image != null ) {
			button.setIcon(buttonType.image.imageIcon());
		}
		
		button.setFont(buttonFont);
		button.setText(buttonType.text.text());
		button.setMargin(buttonMargin);
	}
}
