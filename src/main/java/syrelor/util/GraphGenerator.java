/*
 * Draws bar/line graphs and pie charts from settings objects that the caller fills in, either onto
 * a given Graphics2D or into a new ARGB image. renderGraph and renderGraphImage pick the bar or
 * pie path from the settings' runtime type. Each render first runs a pre-evaluation pass that
 * writes derived values back into the settings and data objects: totals, ranges, column count,
 * default colors and darker outline colors. It then lays out the drawing areas with font metrics
 * and draws the data, the axis labels and the legend. A palette built once when the class loads
 * supplies the default colors, and limitBarGraph can cut a bar graph down to its largest series
 * before rendering.
 */
package syrelor.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GraphGenerator {
  /**
   * Holds 1536 fully saturated colors in hue order (6 segments of 256). Default series colors are
   * picked by stepping through it evenly.
   */
  private static Color[] COLORS;

  static {
    // Build a palette sweeping through the hue circle in six 256-step segments
    ArrayList<Color> colors = new ArrayList<Color>();
    int r = 0, g = 0, b = 0;
    for (int i = 0; i < 256 * 6; i++) {
      // The integer division picks the segment and the remainder its position. For example, i =
      // 300 gives round 1 and offset 44, so the color is r = 211, g = 255, b = 0.
      int round = (int) (i / 256f);
      int offset = i % 256;

      if (round == 0) {
        r = 0xFF;
        g = offset;
        b = 0x00;
      } else if (round == 1) {
        r = 0xFF - offset;
        g = 0xFF;
        b = 0x00;
      } else if (round == 2) {
        r = 0x00;
        g = 0xFF;
        b = offset;
      } else if (round == 3) {
        r = 0x00;
        g = 0xFF - offset;
        b = 0xFF;
      } else if (round == 4) {
        r = offset;
        g = 0x00;
        b = 0xFF;
      } else if (round == 5) {
        r = 0xFF;
        g = 0x00;
        b = 0xFF - offset;
      }

      Color color = new Color(r, g, b);
      colors.add(color);
    }
    COLORS = colors.toArray(new Color[0]);
    // Runs once, when the class is initialized, and prints a line to standard output.
    System.out.println("Complete Colors");
  }

  /**
   * Holds the fields shared by both chart types. The render methods read these fields directly, so
   * changing a color here changes the next render.
   */
  public static abstract class GraphSettings {
    public Color backgroundColor = Color.WHITE;
    public Color graphBackgroundColor = ColorTableManager.Colors.GRAPH_DEFAULT_BACKGROUND.color();
    public Color graphRowGuideColor = ColorTableManager.Colors.GRAPH_DEFAULT_ROW_GUIDE.color();
    public Color graphColumnGuideColor = ColorTableManager.Colors.GRAPH_DEFAULT_COLUMN_GUIDE
        .color();
    public Color graphBorderColor = Color.BLACK;
    public Color graphGuideTextColor = Color.BLACK;
    public Color legendTextColor = Color.BLACK;

    /**
     * The *Image methods use these to size the new image. renderBarGraph and renderPieChart also
     * lay out from them when drawing on an external Graphics2D.
     */
    public int imageHeight = 500;
    public int imageWidth = 800;
  }

  public static enum PieStyle {
    PIE, RAISED
  }

  /**
   * Describes one pie slice. Its angle is pieValue divided by the sum of all pieValue fields,
   * times 360 degrees, and title is written in the legend.
   */
  public static class PieChartData {
    /**
     * Filled by preEvaluatePieChartSettings as a darker shade of color with the same alpha, and
     * used for the slice outline and the legend bullet border.
     */
    private Color darkerColor;
    public Color color;
    public double pieValue;
    public PieStyle style = PieStyle.PIE;
    public String title;
  }

  public static class PieChartGuides {
    /**
     * Sum of every slice's pieValue, recomputed at the start of each pie render.
     */
    private double total = 0;
  }

  public static class PieChartSettings extends GraphSettings {
    public int legendRowMargin = 5;

    public int graphLineWidth = 2;
    public int legendBulletSize = 5;
    public boolean includeLegend = true;

    /**
     * Not created by default, so the caller must assign guides and data before rendering, since
     * the pre-evaluation pass writes to guides.total and loops over data.
     */
    public PieChartGuides guides;
    public PieChartData[] data;
  }

  /**
   * BAR fills one rectangle per column, LINE joins the column centers, LINE_FILL shades the area
   * under that path down to the graph bottom, and PLOT draws a dot at each center. The combined
   * names enable more than one of these drawing blocks.
   */
  public static enum BarStyle {
    BAR, LINE, LINE_FILL, LINE_FILL_PLOT, LINE_PLOT, PLOT
  }

  /**
   * GLOBAL series share the range in BarGraphGuides, which always includes zero. INDEPENDENT
   * series are scaled between their own min and max.
   */
  public static enum BarScale {
    INDEPENDENT, GLOBAL
  }

  public static class BarGraphData {
    /**
     * Sum of the column values, set during pre-evaluation. limitBarGraph ranks series by it and
     * puts it in the titles.
     */
    private double total;
    private double span;

    private Color darkerColor;

    /**
     * The pre-evaluation pass only widens max and min and never resets them. A series' range
     * therefore always includes the starting values, which are zero by default, and any values it
     * saw in earlier renders.
     */
    public double max;
    public double min;
    public Color color;
    public List<Double> columnValue = new ArrayList<Double>();
    public BarStyle style = BarStyle.BAR;
    public BarScale scale = BarScale.GLOBAL;
    public int graphLineWidth = 2;

    public String title;
  }

  public static class BarGraphGuides {
    /**
     * Derived during pre-evaluation: columnCount comes from primaryColumnLabel, and max, min and
     * span are the combined range of all GLOBAL series.
     */
    private int columnCount = 0;
    private double max = 0;
    private double span = 0;
    private double min = 0;

    public List<String> primaryColumnLabel = new ArrayList<String>();
    /**
     * When set, these lists must have exactly as many entries as primaryColumnLabel; otherwise
     * pre-evaluation throws.
     */
    public List<String> secondaryColumnLabel;
    public List<String> tertiaryColumnLabel;
    public List<String> primaryRowLabel;

  }

  public static class BarGraphSettings extends GraphSettings {
    public int rowHeadingSpacing = 5;
    public int rowHeadingTickWidth = 5;
    public int rowHeadingMargin = 10;
    /**
     * Target number of pixels between y-axis markers. It is turned into a value step and then
     * snapped to a round number.
     */
    public int rowMarkerSpacing = 25;
    /**
     * Width of the strip left of the plot area that is kept for y-axis labels. It is also the plot
     * area's x origin.
     */
    public int rowHeadingWidth = 50;

    public int primaryColumnHeadingMargin = 10;
    public int secondaryColumnHeadingMargin = 5;
    public int tertiaryColumnHeadingMargin = 5;
    public int columnHeadingTickHeight = 5;
    /**
     * Vertical space kept below the plot area for column headings, subtracted from the plot
     * height.
     */
    public int columnHeadingHeight = 60;
    /**
     * Must be positive, because the legend row count and column width are divided by it.
     */
    public int legendColumnCount = 3;
    public int legendRowMargin = 5;

    /**
     * Diameter in pixels of the dots drawn for the PLOT styles, centered on the column midpoint.
     */
    public int graphPlotSize = 7;

    public int legendTopSpacing = 10;
    public int legendBulletSize = 5;

    public boolean includeLegend = true;

    public BarGraphGuides guides = new BarGraphGuides();
    public List<BarGraphData> data = new ArrayList<BarGraphData>();
  }

  /**
   * Checks that the label and value counts agree, computes each series' total and range and the
   * global range, and gives every series a color and a darker outline color. Both render paths and
   * limitBarGraph call it first.
   */
  private static void preEvaluateBarGraphSettings(BarGraphSettings settings) {

    // A null primary label list means zero columns, so every series must then have no values.
    settings.guides.columnCount =
        settings.guides.primaryColumnLabel != null ? settings.guides.primaryColumnLabel.size() : 0;

    if (settings.guides.secondaryColumnLabel != null
        && settings.guides.secondaryColumnLabel.size() != settings.guides.columnCount) {
      throw new RuntimeException("Secondary column count doesn't match primary column count");
    }

    if (settings.guides.tertiaryColumnLabel != null
        && settings.guides.tertiaryColumnLabel.size() != settings.guides.columnCount) {
      throw new RuntimeException("Tertiary column count doesn't match primary column count");
    }

    for (BarGraphData data : settings.data) {
      // The total is reset on every call but max and min are not, so repeated renders give the
      // same totals while the ranges only grow.
      data.total = 0;
      if (data.columnValue.size() != settings.guides.columnCount) {
        throw new RuntimeException(
            "'" + data.title + "' data column count doesn't match primary column count");
      }


      for (double value : data.columnValue) {
        if (value > data.max) {
          data.max = value;
        }
        if (value < data.min) {
          data.min = value;
        }
        data.total += value;
      }

      data.span = data.max - data.min;
    }

    // Starting both at zero keeps zero inside the global range even when all GLOBAL values are
    // positive or all are negative.
    settings.guides.max = 0;
    settings.guides.min = 0;

    // Evaluate Global Max
    for (BarGraphData data : settings.data) {

      // Evaluate global range
      if (data.scale == BarScale.GLOBAL) {
        // INDEPENDENT series are left out, so they neither stretch the shared axis nor get labels
        // that match their own scale.
        if (data.max > settings.guides.max) {
          settings.guides.max = data.max;
        }
        if (data.min < settings.guides.min) {
          settings.guides.min = data.min;
        }
      }
    }

    int dataCount = 0;
    // i walks the palette in equal steps, one per series. A series whose color is already set
    // keeps it, but it still uses up its step. An empty list skips the loop, so the division by
    // size never runs.
    for (int i = 0; (i < COLORS.length) && (dataCount < settings.data.size());) {
      if (settings.data.get(dataCount).color == null) {
        settings.data.get(dataCount).color = COLORS[i % COLORS.length];
      }

      // With 3 series the step is 1536 / 3 = 512, which gives indices 0, 512 and 1024: red, green
      // and blue. With more than 1536 series the step is 0, so every unset series gets the first
      // color.
      i += COLORS.length / settings.data.size();

      Color color = settings.data.get(dataCount).color;
      Color darker = color.darker();
      // The darker shade is rebuilt with the original alpha set explicitly, so translucent series
      // get equally translucent outlines.
      Color darkerAlpha =
          new Color(darker.getRed(), darker.getGreen(), darker.getBlue(), color.getAlpha());
      settings.data.get(dataCount).darkerColor = darkerAlpha;

      dataCount++;
    }

    settings.guides.span = settings.guides.max - settings.guides.min;
  }

  /**
   * Evaluates the settings, keeps only the numberToInclude series with the largest totals, and
   * prefixes every kept title with its integer total. The same settings object is changed and
   * returned.
   */
  public static GraphSettings limitBarGraph(BarGraphSettings settings, int numberToInclude) {

    preEvaluateBarGraphSettings(settings);

    // A count of zero or less, or one not below the series count, keeps every series. The titles
    // are still prefixed in that case.
    if (numberToInclude > 0 && numberToInclude < settings.data.size()) {
      ArrayList<BarGraphData> newDataSet = new ArrayList<BarGraphData>();

      for (BarGraphData data : settings.data) {
        newDataSet.add(data);
      }

      // Sorts a copy by total in ascending order, so the original list order is not changed by the
      // sort.
      Collections.sort(newDataSet, new Comparator() {
        public int compare(Object oo1, Object oo2) {
          // Downcast and evaluate
          Double obj1 = new Double(((BarGraphData) oo1).total);
          Double obj2 = new Double(((BarGraphData) oo2).total);
          return obj1.compareTo(obj2);
        }
      });

      List<BarGraphData> populatedDatas = new ArrayList<BarGraphData>();

      int s = 0;
      // Reversing gives descending totals, so the first numberToInclude entries are the largest.
      // With totals 10, 40, 25, 5, 30 and a count of 2, the series with 40 and 30 are kept.
      Collections.reverse(newDataSet);
      for (BarGraphData nda : newDataSet) {
        populatedDatas.add(nda);
        // Clearing the color makes the next pre-evaluation spread the palette over the smaller set
        // instead of keeping the colors picked for the full set.
        nda.color = null;

        s++;
        if (s == numberToInclude) {
          break;
        }
      }

      settings.data = populatedDatas;
    }

    for (BarGraphData data : settings.data) {
      // For example, a title "Sales" with a total of 42.7 becomes "(42) Sales". Each call adds
      // another prefix.
      data.title = "(" + ((int) data.total) + ") " + data.title;
    }

    return settings;
  }

  /**
   * Returns null for a settings type that is neither bar nor pie settings.
   */
  public static BufferedImage renderGraphImage(GraphSettings settings) {
    if (settings instanceof BarGraphSettings) {
      return renderBarGraphImage((BarGraphSettings) settings);
    } else if (settings instanceof PieChartSettings) {
      return renderPieChartImage((PieChartSettings) settings);
    }
    return null;
  }

  public static void renderGraph(GraphSettings settings, Graphics2D g) {
    if (settings instanceof BarGraphSettings) {
      renderBarGraph((BarGraphSettings) settings, g);
    } else if (settings instanceof PieChartSettings) {
      renderPieChart((PieChartSettings) settings, g);
    }
  }

  /**
   * Returns null when either image dimension is below 1; otherwise the whole graph is drawn onto a
   * new transparent ARGB image.
   */
  public static BufferedImage renderBarGraphImage(BarGraphSettings settings) {
    int imageWidth = settings.imageWidth;
    int imageHeight = settings.imageHeight;
    if (imageWidth < 1 || imageHeight < 1) {
      return null;
    }
    BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D) image.getGraphics();

    renderBarGraph(settings, g);
    return image;
  }

  public static void renderBarGraph(BarGraphSettings settings, Graphics2D g) {
    // Pre-evaluation runs on every render, so the data may change between renders. It throws
    // before anything is drawn if the label and value counts do not agree.
    preEvaluateBarGraphSettings(settings);

    // Obtain font metrics (First)
    BufferedImage dummyImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    // Text is measured with the default font of a 1x1 scratch image, so the layout assumes g draws
    // with that same font.
    Graphics2D dummyImageGraphic = (Graphics2D) dummyImage.getGraphics();
    FontMetrics fontMetrics = dummyImageGraphic.getFontMetrics();

    // Prepare canvas
    int imageWidth = settings.imageWidth;
    int imageHeight = settings.imageHeight;

    // Determine geometry

    int legendRows =
        (settings.data.size() + settings.legendColumnCount - 1) / settings.legendColumnCount;
    int legendRowHeight = settings.legendRowMargin + fontMetrics.getHeight();
    // The row count is a rounded-up division: 7 series in 3 legend columns give (7 + 2) / 3 = 3
    // rows. The extra 5 pixels pad the legend.
    int legendHeight = settings.includeLegend ? legendRows * legendRowHeight + 5 : 0;

    int graphX = settings.rowHeadingWidth;
    int graphY = 0;
    // With the defaults, 800 x 500 and a 50-pixel heading width, the plot area is 749 wide. A
    // 15-pixel font and 3 legend rows give a 65-pixel legend, so the plot height is 499 - 65 - 60
    // = 374.
    int graphWidth = imageWidth - 1 - graphX;
    int graphHeight = imageHeight - 1 - legendHeight - settings.columnHeadingHeight;

    int legendColumnWidth = graphWidth / settings.legendColumnCount;

    if (imageWidth < 1 || imageHeight < 1) {
      return;
    }
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Prepare Layout Information
    int columnCount = settings.guides.columnCount;

    // Define data set boundaries
    int graphHeightLimit = graphY + graphHeight;
    int graphWidthLimit = graphX + graphWidth;
    // Kept as a double so that columns are spread evenly. Pixel positions are truncated only when
    // each cell is drawn.
    double graphColumnWidth = ((double) graphWidth / (double) settings.guides.columnCount);

    // Prepare Background color
    if (settings.backgroundColor != null) {
      g.setColor(settings.backgroundColor);
      g.fillRect(0, 0, imageWidth, imageHeight);
    }

    // The plot area is filled even when backgroundColor is null, which leaves the rest of the
    // canvas untouched.
    g.setColor(settings.graphBackgroundColor);
    g.fillRect(graphX, 0, graphWidth, graphHeight);

    // Print data
    for (BarGraphData data : settings.data) {
      double graphMinValue = data.min;
      double graphDeltaHeight = data.span;
      double graphMaxValue = data.max;

      // Evaluate global range
      if (data.scale == BarScale.GLOBAL) {
        // The range is chosen per series, so GLOBAL and INDEPENDENT series can share one plot area
        // with different vertical scales.
        graphMinValue = settings.guides.min;
        graphDeltaHeight = settings.guides.span;
        graphMaxValue = settings.guides.max;
      }

      int lastPlotX = 0;
      int lastPlotY = 0;

      // Evaluate start and end point from column to column (Allow for different per-row scales)
      for (int i = 0; i < columnCount; i++) {
        double startXpct = graphColumnWidth * i;
        // Obtain height from-delta using column value
        double deltaFromStart = data.columnValue.get(i);
        // Height is measured up from the range minimum. With range 0 to 200, a plot height of 374
        // and a value of 50, it is 93.5 pixels, so the top edge is at y = 374 - 93 = 281. A zero
        // span means every value equals the minimum, and 0/0 gives NaN, which the int cast turns
        // into 0.
        double heightPct2 =
            ((deltaFromStart - graphMinValue) / graphDeltaHeight) * (double) graphHeight;

        // First Background (fill)
        if (data.style == BarStyle.BAR) {

          Stroke oldStroke = g.getStroke();

          // The cell starts at the truncated column offset and spans the rounded column width, so
          // neighbouring bars meet without gaps.
          int cellX = (int) (startXpct) + graphX;
          int cellY = graphHeightLimit - (int) heightPct2;
          int cellWidth = (int) Math.round(graphColumnWidth);
          int cellHeight = (int) heightPct2;

          // Fill
          g.setColor(data.color);
          g.fillRect(
              // x, y, width, height
              cellX, // x starting point
              cellY, // y starting point
              cellWidth, // width (note even distribution over row)
              cellHeight // Height (attempt scale)
          );

          // Border
          if (data.graphLineWidth > 0) {
            g.setStroke(new BasicStroke(data.graphLineWidth));
            g.setColor(data.darkerColor);
            g.drawRect(
                // x, y, width, height
                cellX, cellY, // x starting point
                cellWidth, cellHeight // Height (attempt scale)
            );
          }

          g.setStroke(oldStroke);
        }

        // Plot area under the line
        if (data.style == BarStyle.LINE_FILL || data.style == BarStyle.LINE_FILL_PLOT) {
          Stroke oldStroke = g.getStroke();

          // Fill and line points sit at the column's horizontal center, not at its left edge.
          int cellX = (int) (startXpct + graphColumnWidth / 2) + graphX;
          int cellY = graphHeightLimit - (int) heightPct2;

          // Preliminary stroke
          if (i == 0) {
            // The first column has no previous point, so a flat band from the plot's left edge to
            // the first center is filled at that height.
            Polygon poly = new Polygon();
            poly.addPoint(graphX, cellY);
            poly.addPoint(cellX, cellY);
            poly.addPoint(cellX, graphHeightLimit);
            poly.addPoint(graphX, graphHeightLimit);

            g.setColor(data.color);
            g.fill(poly);

          } else {
            Polygon poly = new Polygon();
            poly.addPoint(lastPlotX, lastPlotY);
            poly.addPoint(cellX, cellY);
            poly.addPoint(cellX, graphHeightLimit);
            poly.addPoint(lastPlotX, graphHeightLimit);

            g.setColor(data.color);
            g.fill(poly);
          }

          // Terminating stroke
          if (i == columnCount - 1) {
            // The last point is extended flat to the right edge so that the shaded area covers the
            // full plot width.
            Polygon poly = new Polygon();
            poly.addPoint(cellX, cellY);
            poly.addPoint(graphWidthLimit, cellY);
            poly.addPoint(graphWidthLimit, graphHeightLimit);
            poly.addPoint(cellX, graphHeightLimit);

            g.setColor(data.color);
            g.fill(poly);
          }

          // Remembers this column's point so that the next column's quadrilateral starts where
          // this one ended.
          lastPlotX = cellX;
          lastPlotY = cellY;
          g.setStroke(oldStroke);
        }

        if (data.style == BarStyle.LINE || data.style == BarStyle.LINE_FILL_PLOT
            || data.style == BarStyle.LINE_PLOT) {
          Stroke oldStroke = g.getStroke();

          // For LINE and LINE_PLOT, each segment joins the previous column's center point to this
          // one. The first and last segments are run flat to the plot edges, in the same way as
          // the fill.
          int cellX = (int) (startXpct + graphColumnWidth / 2) + graphX;
          int cellY = graphHeightLimit - (int) heightPct2;

          // Preliminary stroke
          if (i == 0) {
            if (data.graphLineWidth > 0) {
              g.setStroke(new BasicStroke(data.graphLineWidth));
              g.setColor(data.color);
              g.drawLine(graphX, cellY, cellX, cellY);
            }
          } else {
            if (data.graphLineWidth > 0) {
              g.setStroke(new BasicStroke(data.graphLineWidth));
              g.setColor(data.color);
              g.drawLine(lastPlotX, lastPlotY, cellX, cellY);
            }
          }

          // Terminating stroke
          if (i == columnCount - 1) {
            if (data.graphLineWidth > 0) {
              g.setStroke(new BasicStroke(data.graphLineWidth));
              g.setColor(data.color);
              g.drawLine(cellX, cellY, graphWidthLimit, cellY);
            }
          }

          lastPlotX = cellX;
          lastPlotY = cellY;
          g.setStroke(oldStroke);
        }

        if (data.style == BarStyle.PLOT || data.style == BarStyle.LINE_FILL_PLOT
            || data.style == BarStyle.LINE_PLOT) {
          // Subtracting half the size centers the dot: a size of 7 moves the top-left corner 3
          // pixels left and up.
          int cellX = (int) (startXpct + graphColumnWidth / 2) + graphX;
          int cellY = graphHeightLimit - (int) heightPct2;

          g.setColor(data.color);
          g.fillOval(// Top-Left X
              cellX - settings.graphPlotSize / 2,
              // Top-Left Y
              cellY - settings.graphPlotSize / 2,
              // Width
              settings.graphPlotSize,
              // Height
              settings.graphPlotSize);
        }
      }
    }

    // Print y axis heading
    if (settings.guides.span > 0) {
      // Axis labels come only from the global range, so a graph that holds only INDEPENDENT series
      // has none. The raw step is the value span covered by rowMarkerSpacing pixels. For example,
      // a span of 200 over 374 pixels with spacing 25 gives about 13.4, which is then snapped to
      // 10.
      double rowInc =
          ((double) settings.guides.span / (double) graphHeight) * settings.rowMarkerSpacing;
      DecimalFormat decimalFormat = null;

      // Steps above 1 are rounded down to the nearest listed value, so the markers are at least as
      // dense as requested. Steps from 0.25 through 1 become 1.
      if (rowInc > 100000) {
        rowInc = 100000;
      } else if (rowInc > 25000) {
        rowInc = 25000;
      } else if (rowInc > 10000) {
        rowInc = 10000;
      } else if (rowInc > 2500) {
        rowInc = 2500;
      } else if (rowInc > 1000) {
        rowInc = 1000;
      } else if (rowInc > 250) {
        rowInc = 250;
      } else if (rowInc > 100) {
        rowInc = 100;
      } else if (rowInc > 25) {
        rowInc = 25;
      } else if (rowInc > 10) {
        rowInc = 10;
      } else if (rowInc > 5) {
        rowInc = 5;
      } else if (rowInc > 1) {
        rowInc = 1;
      } else if (rowInc < 0.0001) {
        // Small steps are rounded up to the nearest listed value, and each gets a decimal format.
        // Every step below 1 comes with a format, so decimalFormat is set whenever a fractional
        // label is formatted.
        rowInc = 0.0001;
        decimalFormat = new DecimalFormat("0.0000");
      } else if (rowInc < 0.00025) {
        rowInc = 0.00025;
        decimalFormat = new DecimalFormat("0.00000");
      } else if (rowInc < 0.001) {
        rowInc = 0.001;
        decimalFormat = new DecimalFormat("0.000");
      } else if (rowInc < 0.0025) {
        rowInc = 0.0025;
        decimalFormat = new DecimalFormat("0.0000");
      } else if (rowInc < 0.01) {
        rowInc = 0.01;
        decimalFormat = new DecimalFormat("0.00");
      } else if (rowInc < 0.025) {
        rowInc = 0.025;
        decimalFormat = new DecimalFormat("0.000");
      } else if (rowInc < 0.1) {
        rowInc = 0.1;
        decimalFormat = new DecimalFormat("0.0");
      } else if (rowInc < 0.25) {
        rowInc = 0.25;
        decimalFormat = new DecimalFormat("0.00");
      } else {
        rowInc = 1;
      }

      // Labels are placed from the bottom up, and this tracks the highest y that the next label's
      // baseline must stay above.
      int lastRowHeadingTop = graphHeightLimit;

      double yPct = (double) graphHeight / settings.guides.span;
      // Markers start at the global minimum and stop before the maximum, so the top value gets no
      // label of its own.
      for (double row = settings.guides.min; row < settings.guides.max; row += rowInc) {
        String rowHeading = null;

        if (rowInc >= 1) {
          rowHeading = Integer.toString((int) Math.round(row));
        } else {
          rowHeading = decimalFormat.format(row);
        }

        Rectangle2D stringBounds = fontMetrics.getStringBounds(rowHeading, g);

        // Evaluate position
        double rowPositionY = graphHeight - ((yPct * row) + graphY);

        // Obtain text positioning X and Y (Based on text alignment)
        int rowTextY = (int) (rowPositionY - stringBounds.getCenterY());
        // The marker sits yPct * row pixels above the plot bottom. The text is centered on it
        // vertically and right-aligned against the heading margin.
        int rowTextX = (int) (settings.rowHeadingWidth - settings.rowHeadingMargin
            - stringBounds.getWidth());

        // Draw Row marker
        g.setColor(settings.graphBorderColor);
        int top = (int) rowPositionY;
        int bottom = (int) rowPositionY;
        // A tick is drawn at every step. The guide line and label below are drawn only when the
        // label would not overlap the label drawn before it.
        g.drawLine(graphX, top, graphX - settings.rowHeadingTickWidth, bottom);

        // Row heading is limited to non-overlapping headings
        if (rowTextY < lastRowHeadingTop) {
          // Guide Line
          g.setColor(settings.graphRowGuideColor);
          g.drawLine(graphX, top, graphX + graphWidth, bottom);

          // Draw Text label
          g.setColor(settings.graphGuideTextColor);
          g.drawString(rowHeading, rowTextX, rowTextY);

          // The next label must sit above this one's top minus rowHeadingSpacing.
          lastRowHeadingTop = (int) (rowTextY - stringBounds.getHeight() - settings.rowHeadingSpacing);
        }
      }
    }

    // Print graph column headers

    double lastPrimaryHeadingRowRight = 0;
    // Each heading row keeps the right edge of its last drawn label. A label is skipped when it
    // would start before that edge, which thins out crowded headings.
    double lastSecondaryHeadingRowRight = 0;
    double lastTertiaryHeadingRowRight = 0;

    double rowTextY = 0;

    rowTextY = 0;
    int columnHeaderY = 0;
    for (int i = 0; i < columnCount; i++) {
      String primaryHeading =
          settings.guides.primaryColumnLabel != null
              && settings.guides.primaryColumnLabel.size() > i
                  ? settings.guides.primaryColumnLabel.get(i)
                  : "";
      String secondaryHeading = settings.guides.secondaryColumnLabel != null
          ? settings.guides.secondaryColumnLabel.get(i)
          : null;
      String tertiaryHeading = settings.guides.tertiaryColumnLabel != null
          ? settings.guides.tertiaryColumnLabel.get(i)
          : null;

      // headingColumnX is the column's left edge; xPosition is its center, under which primary and
      // secondary labels are centered.
      int headingColumnX = (int) (graphColumnWidth * i) + graphX;
      double xPosition = headingColumnX + graphColumnWidth / 2;

      Rectangle2D stringBounds;

      // Primary (First) Heading
      stringBounds = fontMetrics.getStringBounds(primaryHeading != null ? primaryHeading : "", g);

      int headingX = (int) (xPosition - stringBounds.getCenterX());
      int headingY = (int) (graphHeightLimit + settings.columnHeadingTickHeight
          + stringBounds.getHeight());

      // columnHeaderY keeps the lowest baseline drawn so far, which the legend is later placed
      // below.
      if (primaryHeading != null && headingX > lastPrimaryHeadingRowRight) {

        columnHeaderY = columnHeaderY < headingY ? headingY : columnHeaderY;

        g.setColor(settings.graphBorderColor);
        g.drawLine((int) xPosition, graphHeightLimit, (int) xPosition,
            graphHeightLimit + settings.columnHeadingTickHeight);
        g.setColor(settings.graphGuideTextColor);
        g.drawString(primaryHeading, headingX, headingY);
        lastPrimaryHeadingRowRight =
            headingX + stringBounds.getWidth() + settings.primaryColumnHeadingMargin;
      }

      // Secondary Heading

      stringBounds =
          fontMetrics.getStringBounds(secondaryHeading != null ? secondaryHeading : "", g);

      // Reference Y from primary position heading
      headingY = (int) (headingY + stringBounds.getHeight());

      // A secondary label also draws a vertical guide line across the plot at its column's left
      // edge, marking a group boundary.
      if (secondaryHeading != null) {
        headingX = (int) (xPosition - stringBounds.getCenterX());

        g.setColor(settings.graphColumnGuideColor);
        g.drawLine(headingColumnX, 0, headingColumnX, graphHeight);

        // The secondary label's left position plus its margin can push the primary row's edge to
        // the right, so the primary labels that follow skip past it.
        if (headingX + settings.secondaryColumnHeadingMargin > lastPrimaryHeadingRowRight) {
          lastPrimaryHeadingRowRight = headingX + settings.secondaryColumnHeadingMargin;
        }

        if (headingX > lastSecondaryHeadingRowRight) {
          columnHeaderY = columnHeaderY < headingY ? headingY : columnHeaderY;
          g.setColor(settings.graphGuideTextColor);
          g.drawString(secondaryHeading, headingX, headingY);
          lastSecondaryHeadingRowRight =
              (int) (headingX + stringBounds.getWidth() + settings.secondaryColumnHeadingMargin);
        }
      }

      // Tertiary Heading
      stringBounds = fontMetrics.getStringBounds(tertiaryHeading != null ? tertiaryHeading : "", g);
      // Reference Y from secondary position heading
      headingY = (int) (headingY + stringBounds.getHeight());

      if (tertiaryHeading != null) {
        // Tertiary labels are left-aligned just inside the column's left edge instead of centered.
        headingX = (int) (headingColumnX + settings.tertiaryColumnHeadingMargin);

        if (headingX > lastTertiaryHeadingRowRight) {
          columnHeaderY = columnHeaderY < headingY ? headingY : columnHeaderY;
          g.setColor(settings.graphGuideTextColor);
          g.drawString(tertiaryHeading, headingX, headingY);
          lastTertiaryHeadingRowRight =
              (int) (headingX + stringBounds.getWidth() + settings.tertiaryColumnHeadingMargin);
        }
      }
    }

    // The legend starts this far below the lowest column heading actually drawn, not below the
    // fixed columnHeadingHeight.
    columnHeaderY += settings.legendTopSpacing;

    // Print Legend
    int colX = 0;
    int rowY = 0;
    // Entries fill legendColumnCount columns left to right, then wrap to a new row, starting at
    // the plot area's left edge.
    if (settings.includeLegend) {
      for (BarGraphData data : settings.data) {
        int lX = graphX + legendColumnWidth * colX;
        int lY = columnHeaderY + legendRowHeight * rowY;

        int lineHeight = fontMetrics.getHeight();
        g.setColor(data.color);

        int nodeX = lX;
        // The bullet is centered on the text line, and the text baseline sits one line height
        // below the row top.
        int nodeY = lY + lineHeight / 2 - settings.legendBulletSize / 2;

        g.fillOval(nodeX, nodeY, settings.legendBulletSize, settings.legendBulletSize);
        g.setColor(data.darkerColor);
        g.drawOval(nodeX, nodeY, settings.legendBulletSize, settings.legendBulletSize);

        g.setColor(settings.legendTextColor);
        g.drawString(data.title, lX + settings.legendBulletSize + 5, lY + lineHeight);

        // Advance iterators
        colX++;
        if (colX >= settings.legendColumnCount) {
          colX = 0;
          rowY++;
        }
      }
    }

    // Print border
    g.setColor(settings.graphBorderColor);
    // The border is drawn last so that it stays on top of bars and fills that touch the plot
    // edges.
    g.drawRect(graphX, 0, graphWidth, graphHeight);
  }

  /**
   * Sums all slice values into guides.total and assigns default and darker colors with the same
   * even palette stepping as the bar path. An empty data array skips the color loop.
   */
  private static void preEvaluatePieChartSettings(PieChartSettings settings) {
    settings.guides.total = 0;
    for (PieChartData data : settings.data) {
      settings.guides.total += data.pieValue;
    }

    int dataCount = 0;
    for (int i = 0; (i < COLORS.length) && (dataCount < settings.data.length);) {
      if (settings.data[dataCount].color == null) {
        settings.data[dataCount].color = COLORS[i % COLORS.length];
      }
      i += COLORS.length / settings.data.length;

      Color color = settings.data[dataCount].color;
      Color darker = color.darker();
      Color darkerAlpha =
          new Color(darker.getRed(), darker.getGreen(), darker.getBlue(), color.getAlpha());
      settings.data[dataCount].darkerColor = darkerAlpha;

      dataCount++;
    }
  }

  public static BufferedImage renderPieChartImage(PieChartSettings settings) {
    int imageWidth = settings.imageWidth;
    int imageHeight = settings.imageHeight;
    if (imageWidth < 1 || imageHeight < 1) {
      return null;
    }
    BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D) image.getGraphics();

    renderPieChart(settings, g);
    return image;
  }

  public static void renderPieChart(PieChartSettings settings, Graphics2D g) {
    // Pre-evaluation runs first, so guides.total reflects the current values. A total of zero
    // makes every angle NaN, which the int casts turn into empty arcs.
    preEvaluatePieChartSettings(settings);

    // Obtain font metrics (First)
    BufferedImage dummyImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    Graphics2D dummyImageGraphic = (Graphics2D) dummyImage.getGraphics();
    FontMetrics fontMetrics = dummyImageGraphic.getFontMetrics();

    // Prepare canvas
    int imageWidth = settings.imageWidth;
    int imageHeight = settings.imageHeight;

    // Determine geometry
    int legendRows = settings.data.length;
    int legendRowHeight = settings.legendRowMargin + fontMetrics.getHeight();

    int graphX = 1;
    int graphY = 1;
    // The pie is a square whose side is the smaller of the image width and the height less borders
    // and outline room. For 800 x 500 with line width 2, that is 500 - 2 - 4 = 494.
    int graphHeight = imageHeight - 2 - settings.graphLineWidth * 2;
    int graphWidth = imageWidth > graphHeight ? graphHeight : imageWidth;
    graphHeight = graphWidth < graphHeight ? graphWidth : graphHeight;

    if (imageWidth < 1 || imageHeight < 1) {
      return;
    }
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Define data set boundaries
    int graphHeightLimit = graphY + graphHeight;
    int graphWidthLimit = graphX + graphWidth;

    // Prepare Background color
    if (settings.backgroundColor != null) {
      g.setColor(settings.backgroundColor);
      g.fillRect(0, 0, imageWidth, imageHeight);
    }

    // Print data
    double startPie = 0;
    for (PieChartData data : settings.data) {
      // The share of 360 degrees: values 1, 1 and 2 give 90, 90 and 180, starting at 0, 90 and 180
      // degrees counterclockwise from three o'clock.
      double arcPct = data.pieValue / settings.guides.total;
      arcPct *= 360;

      // 3D
      if (data.style == PieStyle.RAISED) {
        // A raised slice draws a double-width darker arc shifted down and right by the line width,
        // then fills the slice at the normal position on top, so the arc shows as a shadow.
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(settings.graphLineWidth * 2));

        g.setColor(data.darkerColor);
        // 3D PIE
        g.drawArc(graphX + settings.graphLineWidth, graphY + settings.graphLineWidth, graphWidth,
            graphHeight, (int) startPie, (int) arcPct);
        g.setStroke(oldStroke);
        g.setColor(data.color);
        g.fillArc(graphX, graphY, graphWidth, graphHeight, (int) startPie, (int) arcPct);
      }
      // Normal Flat Pie
      else {
        // A flat slice draws its outline arc first and then fills it, so the fill covers the inner
        // part of the stroke.
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(settings.graphLineWidth));
        g.setColor(data.darkerColor);
        g.drawArc(graphX, graphY, graphWidth, graphHeight, (int) startPie, (int) arcPct);
        g.setStroke(oldStroke);
        g.setColor(data.color);
        g.fillArc(graphX, graphY, graphWidth, graphHeight, (int) startPie, (int) arcPct);
      }

      // The running start is kept as a double and truncated only when each slice is drawn, so
      // rounding does not build up from slice to slice.
      startPie += arcPct;
    }

    // Print Legend
    int rowIndex = 0;
    if (settings.includeLegend) {
      for (PieChartData data : settings.data) {

        // The legend is one column placed 10 pixels to the right of the pie, with one row per
        // slice.
        int lX = graphX + 10 + graphWidth;
        int lY = graphY + legendRowHeight * rowIndex;

        int lineHeight = fontMetrics.getHeight();
        g.setColor(data.color);

        int bulletX = lX;
        // The bullet is centered within the full row height, including the row margin.
        int buletY = lY + (legendRowHeight - settings.legendBulletSize) / 2;

        g.fillOval(bulletX, buletY, settings.legendBulletSize, settings.legendBulletSize);

        g.setColor(data.darkerColor);
        g.drawOval(bulletX, buletY, settings.legendBulletSize, settings.legendBulletSize);

        int textY = lY + (legendRowHeight / 2 + lineHeight / 2);
        g.setColor(settings.legendTextColor);
        // The text baseline sits one font line height below the row top.
        g.drawString(data.title, lX + settings.legendBulletSize + 5, lY + lineHeight);

        // Advance iterators
        rowIndex++;
      }
    }

  }

}
