/*
 * Checks that JTrackedTextArea reports a change only while its text differs from the original
 * text.
 */
package syrelor.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class JTrackedTextAreaTest {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void reportsAChangedTextAndNotAnUnchangedOne() throws Exception {
		JTrackedTextArea area = new JTrackedTextArea();
		assertFalse(area.isTextChanged());
		area.setText("line 1\nline 2");
		assertTrue(area.isTextChanged());

		area.setOriginalText("line 1\nline 2");
		assertFalse(area.isTextChanged());
		area.getDocument().insertString(6, "!", null);
		assertTrue(area.isTextChanged());
		// Removing the inserted character restores the original text, so no change is reported
		// again.
		area.getDocument().remove(6, 1);
		assertFalse(area.isTextChanged());
	}
}
