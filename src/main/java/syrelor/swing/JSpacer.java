package syrelor.swing;

import javax.swing.JPanel;

/**
 * Transparent panel used to fill space in a layout.
 */
public class JSpacer extends JPanel {
	public JSpacer() {
		super();
		// Not opaque, so the parent's background shows through.
		setOpaque(false);
	}

}
