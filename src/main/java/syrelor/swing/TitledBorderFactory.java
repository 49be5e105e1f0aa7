package syrelor.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Creates a titled border that looks a little better than plain titled border.
 */
public class TitledBorderFactory
{

	private static Font font;

	/**
	 * Gets the font for titled borders.
	 * 
	 * @return The font for titled borders.
	 */
	private static Font getFont()
	{
		// The font is created once from the default titled-border font: plain style, 2 points
		// larger.
		if (font == null)
		{
			font = BorderFactory.createTitledBorder("Test").getTitleFont();
			font = font.deriveFont(Font.PLAIN, font.getSize2D() + 2);
		}

		return font;
	}

	/**
	 * Creates a titled border with a 3D etched border and text that is slightly
	 * bigger.
	 * 
	 * @param title
	 *            The titled of the border.
	 * @return The titled border.
	 */
	public static Border createTitledBorder(String title)
	{
		Border innerBorder = new EmptyBorder(5, 5, 5, 5);
		Border titleBorder = BorderFactory.createEtchedBorder();
		Border outerBorder = BorderFactory.createTitledBorder(titleBorder,
				title, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, getFont(), new Color(0xAAAAAA));

		// The empty inner border keeps content 5 pixels away from the etched line and title.
		return BorderFactory.createCompoundBorder(outerBorder, innerBorder);
	}
}
