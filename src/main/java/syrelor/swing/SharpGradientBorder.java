package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.border.AbstractBorder;

/**
 * Uses a square border and fills the area to the edge with a color gradient.
 * The end result looks like a tray or a tab.
 */
public class SharpGradientBorder extends AbstractBorder
{
	/**
	 * The gradient cache is static and shared by every instance, keyed by height and colors.
	 * Images are held by soft references so the garbage collector may drop them; keyTimes records
	 * each key's last use.
	 */
	private static int MAX_KEYS = 15;
	private static int CLEAR_KEYS = 10;
	private static HashMap<String, SoftReference<BufferedImage>> gradientMap = new HashMap<String, SoftReference<BufferedImage>>();
	private static HashMap<String, Long> keyTimes = new HashMap<String, Long>();

	private Color backgroundColor = null;
	private Color foregroundColor = null;
	private int padding = 2;
	private int margin = 3;

	/**
	 * Gradient images are always this wide and are tiled horizontally, so the border width never
	 * enters the cache key.
	 */
	private static final int GRADIENT_WIDTH = 10;

	/**
	 * Initializes the gradient border with a default color and default
	 * dimensions.
	 */
	public SharpGradientBorder()
	{
	}

	/**
	 * Initializes the gradient border with a default color and the specified
	 * dimensions.
	 * 
	 * @param padding
	 *            The size of the padding in pixels.
	 * @param margin
	 *            The size of the margin in pixels.
	 */
	public SharpGradientBorder(int padding, int margin)
	{
		this(padding, margin, null);
	}

	/**
	 * Initializes the gradient border with a specified color and default
	 * dimensions.
	 * 
	 * @param backgroundColor
	 *            The color of the bottom part of the gradient.
	 */
	public SharpGradientBorder(Color backgroundColor)
	{
		this(2, 3, backgroundColor);
	}

	/**
	 * Initializes the gradient border with a specified color and the specified
	 * dimensions.
	 * 
	 * @param padding
	 *            The size of the padding in pixels.
	 * @param margin
	 *            The size of the margin in pixels.
	 * @param backgroundColor
	 *            The color of the bottom part of the gradient.
	 */
	public SharpGradientBorder(int padding, int margin, Color backgroundColor)
	{
		this(padding, margin, backgroundColor, null);
	}

	/**
	 * Initializes the gradient border with a specified color and the specified
	 * dimensions.
	 * 
	 * @param padding
	 *            The size of the padding in pixels.
	 * @param margin
	 *            The size of the margin in pixels.
	 * @param backgroundColor
	 *            The color of the bottom part of the gradient.
	 * @param foregroundColor
	 *            The color of the top part of the gradient.
	 */
	public SharpGradientBorder(int padding, int margin, Color backgroundColor,
			Color foregroundColor)
	{
		this.padding = padding;
		this.margin = margin;
		this.backgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
	}

	@Override
	public void paintBorder(Component c, Graphics gr, int x, int y, int w, int h)
	{
		// A null color falls back to the component's own background, so both can end up equal.
		Color backgroundColor = this.backgroundColor == null ? c
				.getBackground() : this.backgroundColor;
		Color foregroundColor = this.foregroundColor == null ? c
				.getBackground() : this.foregroundColor;
		Component parent;
		Color shadowColor = null;
		for (parent = c.getParent(); parent != null
				&& parent.isOpaque() == false; parent = parent.getParent())
		{
		}
		if (parent != null)
		{
			shadowColor = parent.getBackground();
		}

		Graphics2D g = (Graphics2D) gr;

		// The gradient is filled only when a background color was given explicitly; otherwise just
		// the outline is drawn.
		if (this.backgroundColor != null)
		{
			// Save the clip so it can be restored afterwards
			Shape clip = g.getClip();

			// Height of the gradient inside the padding
			int gradientHeight = (h - (padding * 2));
			if (gradientHeight < 1)
			{
				// Returning here also skips the outline, e.g. padding 2 with h 4 gives height 0
				// and nothing is painted.
				return;
			}

			// Find the gradient if it exists
			String key = Integer.toString(gradientHeight) + ": "
					+ foregroundColor.getRGB() + "-"
					+ backgroundColor.getRGB();
			// Every paint refreshes the key's time; past 15 keys, the oldest are removed until 10
			// remain, e.g. 16 keys drop the 6 oldest.
			long keyTime = System.currentTimeMillis();
			keyTimes.put(key, keyTime);
			if (keyTimes.size() > MAX_KEYS)
			{
				TreeMap<Long, String> timeMap = new TreeMap<Long, String>();
				for (String loopKey : keyTimes.keySet())
				{
					keyTime = keyTimes.get(loopKey);
					timeMap.put(keyTime, loopKey);
				}

				int count = keyTimes.size();
				for (Long oldTime : timeMap.keySet())
				{
					keyTimes.remove(timeMap.get(oldTime));
					count--;
					if (count <= CLEAR_KEYS)
					{
						break;
					}
				}
			}

			SoftReference<BufferedImage> gradientReference = gradientMap
					.get(key);
			BufferedImage gradientImage = gradientReference == null ? null
					: gradientReference.get();
			if (gradientImage == null)
			{
				gradientImage = (BufferedImage) c.createImage(GRADIENT_WIDTH,
						gradientHeight);
				Graphics2D g2d = gradientImage.createGraphics();
				// The gradient runs from the top, using the foreground adjusted by 1.03, down to
				// the background at the bottom. It is not cyclic.
				GradientPaint gradient = new GradientPaint(0, 0,
						ColorTableManager.adjustColor(foregroundColor, 1.03),
						1, gradientHeight, backgroundColor, false);
				g2d.setPaint(gradient);
				g2d.fillRect(0, 0, GRADIENT_WIDTH, gradientHeight);
				gradientMap.put(key, new SoftReference<BufferedImage>(
						gradientImage));
			}

			Graphics2D g2 = g;
			// The clip stays one pixel short of the outline drawn below and trims the last tile
			// where it overshoots the width.
			g2.clipRect(x + padding, y + padding, w - (padding * 2) - 1, h
					- (padding * 2) - 1);
			// Tile the gradient image across the width
			for (int xpos = x + padding, n = x + w - (padding * 2); xpos < n; xpos += GRADIENT_WIDTH)
			{
				g2.drawImage(gradientImage, xpos, y + padding, null);
			}
			// Restoring the clip lets the outline and any later painting use the caller's full
			// area.
			g2.setClip(clip);
		}

		// The outline is drawn whether or not a gradient was filled.
		g.setStroke(new BasicStroke(1));
		g.setColor(ColorTableManager.adjustColor(foregroundColor, 0.7));
		g.drawRect(x + padding, y + padding, w - (padding * 2), h - (padding * 2));
	}

	public Color getHighlightColor(Component c)
	{
		Color foregroundColor = this.foregroundColor == null ? c
				.getBackground() : this.foregroundColor;
		return foregroundColor.brighter();
	}

	public Color getShadowColor(Component c)
	{
		Color foregroundColor = this.foregroundColor == null ? c
				.getBackground() : this.foregroundColor;
		return foregroundColor.darker();
	}

	@Override
	public Insets getBorderInsets(Component c)
	{
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets i)
	{
		// Padding lies outside the outline and margin between the outline and the content, e.g. 2
		// + 3 = 5 on every side.
		i.left = i.top = margin + padding;
		i.bottom = i.right = margin + padding;

		return i;
	}

	@Override
	public boolean isBorderOpaque()
	{
		return true;
	}

	/**
	 * Gets the padding that is the size of the border.
	 * 
	 * @return The padding size.
	 */
	public int getPadding()
	{
		return padding;
	}

	/**
	 * Gets the background color which is the color used on the bottom of the
	 * gradient.
	 * 
	 * @return The background color which may be <code>null</code>.
	 */
	public Color getBackgroundColor()
	{
		return backgroundColor;
	}
}
