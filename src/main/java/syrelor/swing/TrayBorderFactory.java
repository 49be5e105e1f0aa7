package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Creates an unobtrusive tray border that can be used for panels.
 */
public class TrayBorderFactory
{
	/**
	 * Creates a tray border for light backgrounds.
	 */
	public static Border createBorder()
	{
		// The fill color is the panel background adjusted by 1.25.
		return new SharpGradientBorder(ColorTableManager.adjustColor(
				UIManager.getColor("Panel.background"), 1.25));
	}

	/**
	 * Creates a tray border for light backgrounds.
	 */
	public static Border createBorder(int curveRadius)
	{
		// curveRadius is ignored because this border is always square. With no background color,
		// only the outline is painted.
		return new SharpGradientBorder(2, 3);
	}

	/**
	 * Creates a tray border for backgrounds at the specified color.
	 * 
	 * @param backgroundColor
	 *            The background color to be faded.
	 */
	public static Border createBorder(Color backgroundColor)
	{
		return new SharpGradientBorder(backgroundColor);
	}

	/**
	 * Creates a tray border for backgrounds at the specified color.
	 * 
	 * @param curveRadius
	 *            The radius of curvature for the corners.
	 * @param backgroundColor
	 *            The background color to be faded.
	 */
	public static Border createBorder(int curveRadius, Color backgroundColor)
	{
		// curveRadius is ignored here as well.
		return new SharpGradientBorder(2, 3, backgroundColor);
	}

	/**
	 * Creates a tray border for backgrounds at the specified color.
	 * 
	 * @param backgroundColor
	 *            The background color to be faded.
	 * @param foregroundColor
	 *            The border color.
	 */
	public static Border createBorder(Color backgroundColor, Color foregroundColor)
	{
		// Zero padding and margin put the outline on the component edge and add no insets.
		return new SharpGradientBorder(0, 0, backgroundColor, foregroundColor);
	}
}
