package syrelor.swing;

import syrelor.util.JTextile;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Contains miscellaneous swing utilities.
 */
public class SwingUtil
{
	private static Dimension preferredFieldSize;

	/**
	 * Gets the preferred field size for a constant component in Swing.
	 * 
	 * @return The preferred field size for a string input box.
	 */
	public static Dimension getPreferredFieldSize()
	{
		// The field size is computed once. Its width is fixed at 50 and its height matches an
		// editable combo box, so text fields line up with combo rows.
		if (preferredFieldSize == null)
		{
			JComboBox<String> comboBox = new JComboBox<String>();
			comboBox.setEditable(true);
			comboBox.setSelectedItem("Test");
			preferredFieldSize = new Dimension(50,
					comboBox.getPreferredSize().height);
		}

		// A copy is returned so callers cannot change the cached size.
		return new Dimension(preferredFieldSize.width, preferredFieldSize.height);
	}

	public static JLabel createWrappedText(String text)
	{
		return createWrappedText(text, 350);
	}

	public static JLabel createWrappedText(String text, int width)
	{
		try
		{
			return new JLabel("<html><body width=" + width + ">"
					+ JTextile.textile(text) + "</body></html>");
		}
		catch (Exception e)
		{
		}

		// If the textile conversion throws, the raw text is shown unwrapped.
		return new JLabel(text);
	}
/**
 * Returns an estimate of width using the width of "N" times the given 
 * width.
 * @param  columnWidth The width in characters.
 * @return The estimated width in pixels.
 */
	public static int estimateWidth(final int columnWidth)
	{
		// The metrics come from a scratch image's default font, not from any component's font.
		final BufferedImage tmpImage = new BufferedImage(1, 1,
				BufferedImage.TYPE_INT_ARGB);
		final FontMetrics metrics = tmpImage.createGraphics().getFontMetrics();
		final int width = metrics.stringWidth("N") * columnWidth;
		return width;
	}
}
