package syrelor.util;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Table of named colors, together with functions to modify a color.
 */
public final class ColorTableManager
{
    /**
     * Return a color based upon the color passed in and decrease or increased
     * the luminance by a factor argument. The percent must be greater than zero.
     * A percent between 0.0 and 1.0 will decrease luminance between 100% to nothing.
     * A percent greater than 1.0 will increase luminance from 100% up in percent.
     * @param c A Color to operate on
     * @param percent The percent to increase or decrease luminance
     * @return An adjusted color.
     */
    public static Color adjustColor(Color c, double percent)
    {
        // Each channel is scaled directly in RGB and truncated, so 0.825 turns 238 into 196.
        // Results below 0 clamp to 0 and results above 255 clamp to 255. The alpha of c is
        // dropped, so the result is always opaque.
        int r = (int) (c.getRed() * percent);
        int g = (int) (c.getGreen() * percent);
        int b = (int) (c.getBlue() * percent);
        return new Color((r > 0) ? ((r < 256) ? r : 255) : 0,
                         (g > 0) ? ((g < 256) ? g : 255) : 0,
                         (b > 0) ? ((b < 256) ? b : 255) : 0);
    }
    
    /**
     * Return a color based upon the color passed in and decrease or increased
     * the luminance by a factor argument. The percent must be greater than zero.
     * A percent between 0.0 and 1.0 will decrease luminance between 100% to nothing.
     * A percent greater than 1.0 will increase luminance from 100% up in percent.
     * @param c A Color to operate on
     * @param percent The percent to increase or decrease luminance
     * @return An adjusted color.
     */
    public static Color adjustColorLuminance(Color c, double percent)
    {   return adjustColor(c, 1.0f, (float) (percent), 1.0f);}
    
    
    /**
     * Mix two colors together and return a new color.
     * The argument addedColor will be added to the baseColor to produce a mixed color based
     * upon the intensity with:
     *         newColor = (baseColor * (1.0 - intensity)) + (addedColor * intensity);
     * @param baseColor The color to colorize
     * @param addedColor The color to add
     * @param intensity The amount of mixing with a range of 0.0 (baseColor only) to 1.0 (addedColor only)
     * @return A new color.
     */
    public static Color blendColors(Color baseColor, Color addedColor, double intensity)
    {
        // This is a linear mix per channel, truncated. For example, base 200 and added 100 at
        // intensity 0.25 give 150 + 25 = 175. Intensity outside 0.0..1.0 is not rejected; the
        // clamp below keeps each channel within 0..255, and both alphas are dropped.
        int r = (int) ((baseColor.getRed() * (1.0 - intensity))
                + (addedColor.getRed() * intensity));
        int g = (int) ((baseColor.getGreen() * (1.0 - intensity))
                + (addedColor.getGreen() * intensity));
        int b = (int) ((baseColor.getBlue() * (1.0 - intensity))
                + (addedColor.getBlue() * intensity));
        return new Color((r > 0) ? ((r < 256) ? r : 255) : 0,
                         (g > 0) ? ((g < 256) ? g : 255) : 0,
                         (b > 0) ? ((b < 256) ? b : 255) : 0);
    }
    
    
    /**
     * This class holds only static helpers and the shared table, and is never instantiated.
     */
    private ColorTableManager()
    {}
    
    
    /**
     * Default Colors
     */
    public enum Colors
    {
        /**
         * The color is read from UIManager when Colors is first loaded, so the look and feel must
         * be set before then, and later changes are not picked up. It is rebuilt from its color
         * space, components and alpha (0..255 scaled to 0.0..1.0) as a new plain Color. A missing
         * key makes UIManager return null and loading fails.
         */
        PANEL_BACKGROUND(new Color(UIManager.getColor("Panel.background").getColorSpace(),
                                   UIManager.getColor("Panel.background").
                                           getColorComponents(null),
                                   UIManager.getColor("Panel.background").getAlpha()/255.0f)),
        /**
         * Constants built from other constants read them through the table at load time. They must
         * be declared after their source and keep the value it had then. This one is each channel
         * at 82.5%, so 238 becomes 196.
         */
        PANEL_BACKGROUND_DARK(adjustColor(PANEL_BACKGROUND.color(),0.825)),

        /**
         * This uses the same rebuild as PANEL_BACKGROUND, and the CALENDAR_SELECTION entries copy
         * it.
         */
        BACKGROUND_SELECTION(new Color(UIManager.getColor("List.selectionBackground").getColorSpace(),
                            UIManager.getColor("List.selectionBackground").
                                    getColorComponents(null),
                            UIManager.getColor("List.selectionBackground").getAlpha()/255.0f)),
        FOREGROUND_SELECTION(new Color(UIManager.getColor("List.selectionForeground").getColorSpace(),
                            UIManager.getColor("List.selectionForeground").
                                    getColorComponents(null),
                            UIManager.getColor("List.selectionForeground").getAlpha()/255.0f)),
        FIELD_COLOR(new Color(0xffffff)),  // White
        FIELD_CHANGED(new Color(0xffffdd)), // Yellow              
        FIELD_ERRORED(new Color(0xffaaaa)), // Red
        
        TABLE_ISSUE_CLOSED(new Color(0xffffff)),   // White
        TABLE_ISSUE_ITERATION(new Color(0xffd4d4)),// Light red
        TABLE_ISSUE_CRITICAL(new Color(0xfff6d4)), // Yellow
        TABLE_ISSUE_REQUIRED(new Color(0xd4ffd4)), // Green
         
        GRAPH_DEFAULT_BACKGROUND(new Color(255,255,255)),
        GRAPH_DEFAULT_ROW_GUIDE(new Color(178,176,141,127)),
        GRAPH_DEFAULT_COLUMN_GUIDE(new Color(208,202,167)),

        GRAPH_TIME_REMAINING(new Color(255,127,127)),
        GRAPH_TIME_COMPLETE(new Color(127,255,127)),
        GRAPH_TIME_ESTIMATE(new Color(255,0,0)),
        GRAPH_TIME_INITIAL_ESTIMATE(new Color(255,170,0)),
        GRAPH_TIME_ACTUAL(new Color(28,244,28)),
        GRAPH_COUNT_ISSUES(new Color(127,127,255)),
        GRAPH_COUNT_TESTED(new Color(35,248,0)),
        GRAPH_COUNT_VERIFIED(new Color(248,166,245)),
        GRAPH_COUNT_NOT_PREPARE(new Color(255, 165, 0)),
        GRAPH_COUNT_NOT_OPEN(new Color(248, 25, 0)),
        GRAPH_COUNT_NOT_RESOLVED(new Color(255, 215, 0)), // Gold
        GRAPH_COUNT_PREPARE(new Color(95, 248, 125)),
        GRAPH_COUNT_OPEN(new Color(238, 221, 130)), //LightGoldenRod
        GRAPH_COUNT_RESOLVED(new Color(255, 127, 80)),
        GRAPH_COUNT_REMAINING(new Color(255,127,127)),
        GRAPH_COUNT_ISSUES_TRANSPARENT(new Color(200,200,200,0x21)),
        GRAPH_COUNT_TESTED_TRANSPARENT(new Color(35,248,0,0x3F)),
        GRAPH_COUNT_VERIFIED_TRANSPARENT(new Color(248,245,166,0x7F)),

        /**
         * This copies FIELD_COLOR as stored at load time, so a later setColor on FIELD_COLOR does
         * not change this entry.
         */
        DATE_RANGE_BACKGROUND(FIELD_COLOR.color()),
        DATE_RANGE_CHANGED_BACKGROUND(FIELD_CHANGED.color()),
        DATE_RANGE_NEW_RANGE(new Color(0xffaaaa)), // Red
        DATE_RANGE_SELECTED_RANGE(new Color(0xaaffaa)), // Green
        DATE_RANGE_TODAY_COLOR(new Color(0xaaaaff)), // Blue
        DATE_RANGE_CURSOR_COLOR(new Color(0xffaaaa)), // Red

        // Card Colors
        
        CARD_LIST_BACKGROUND(PANEL_BACKGROUND.color()),
        CARD_BACKGROUND(PANEL_BACKGROUND.color()),
        /**
         * brighter() is applied once at load time, and every *_SHADE entry copies this value.
         */
        CARD_SHADE(PANEL_BACKGROUND.color().brighter()),
        
        // Record Colors
        RECORD_TITLE_BACKGROUND(PANEL_BACKGROUND.color()),
        RECORD_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        RECORD_EMPTY(new Color(0xaaaaaa)),
        RECORD_TITLE(new Color(0xffffff)),

        SEARCH_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        SEARCH_BACKGROUND(CARD_BACKGROUND.color()),
        SEARCH_SHADE(CARD_SHADE.color()),

        // Message Template Colors
        MESSAGE_TEMPLATE_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        MESSAGE_TEMPLATE_BACKGROUND(CARD_BACKGROUND.color()),
        MESSAGE_TEMPLATE_SHADE(CARD_SHADE.color()),
        
        // Release Colors
        RELEASE_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        RELEASE_VIEW_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        RELEASE_BACKGROUND(CARD_BACKGROUND.color()),
        RELEASE_SHADE(CARD_SHADE.color()),
        RELEASE_NAME_PLANNED(Color.BLACK),
        /**
         * The single-int constructor reads 0xRRGGBB, so 0xAA00 is green 170 with red and blue 0,
         * and fully opaque.
         */
        RELEASE_NAME_NORMAL(new Color(0xAA00)), // Dark Green
        RELEASE_NAME_RELEASED(new Color(0xAA0000)), // Dark Red

        // Project Colors
        PROJECT_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        PROJECT_VIEW_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        PROJECT_BACKGROUND(CARD_BACKGROUND.color()),
        PROJECT_SHADE(CARD_SHADE.color()),
        PROJECT_NAME_PREPARE(new Color(0xAA00)), // Dark Green
        PROJECT_NAME_OPEN(Color.BLACK),
        PROJECT_NAME_RESOLVED(new Color(0xAA0000)), // Dark Red

        // Inquiry Colors
        INQUIRY_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        INQUIRY_VIEW_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        INQUIRY_BACKGROUND(CARD_BACKGROUND.color()),
        INQUIRY_SHADE(CARD_SHADE.color()),

        // Report Colors
        REPORT_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        REPORT_VIEW_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        REPORT_BACKGROUND(CARD_BACKGROUND.color()),
        REPORT_SHADE(CARD_SHADE.color()),

        // State Colors
        STATE_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        STATE_VIEW_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        STATE_BACKGROUND(CARD_BACKGROUND.color()),
        STATE_SHADE(CARD_SHADE.color()),
        STATE_NAME_PREPARE(new Color(0xAA00)), // Dark Green
        STATE_NAME_OPEN(Color.BLACK),
        STATE_NAME_RESOLVED(new Color(0xAA0000)), // Dark Red

        // Iteration Colors
        ITERATION_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        ITERATION_VIEW_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        ITERATION_BACKGROUND(CARD_BACKGROUND.color()),
        ITERATION_SHADE(CARD_SHADE.color()),
        ITERATION_NAME_ACTIVE(Color.BLACK), 
        ITERATION_NAME_NORMAL(new Color(0xAA00)),// Dark Green
        ITERATION_NAME_FINISHED(new Color(0xAA0000)), // Dark Red

        // User Colors
        USER_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
    
        USER_BACKGROUND(CARD_BACKGROUND.color()),
        USER_SHADE(CARD_SHADE.color()),
        USER_NAME_ENABLED(Color.BLACK),
        USER_NAME_DISABLED(new Color(0x999999)),

        // Role Colors
        ROLE_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        ROLE_BACKGROUND(CARD_BACKGROUND.color()),
        ROLE_SHADE(CARD_SHADE.color()),

        TIME_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        
        HISTORY_BACKGROUND(new Color(0xffffff)),
        COMMENTS_BACKGROUND(new Color(0xffffff)),

        TEMPLATE_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),

        // Issue Colors
        ISSUE_LIST_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        ISSUE_VIEW_BACKGROUND(CARD_LIST_BACKGROUND.color()),
        ISSUE_BACKGROUND(CARD_BACKGROUND.color()),
        ISSUE_SHADE(CARD_SHADE.color()),
        /**
         * 0xaa is blue 170 only; 0xff in ISSUE_TIMER_ACTIVE is full blue.
         */
        ISSUE_TIME_ITERATION(new Color(0xaa)),
        ISSUE_TIME_SUB_TASK(new Color(0xaaaaaa)),
        ISSUE_NAME_PREPARE(new Color(0xAA00)), // Dark Green
        ISSUE_NAME_OPEN(Color.BLACK),
        ISSUE_NAME_RESOLVED(new Color(0xAA0000)), // Dark Red
        ISSUE_TIMER_ACTIVE(new Color(0xff)),
        ISSUE_ITERATION_INSERT(new Color(0xffa500)), // Orange
        
        // Calendar Colors
        CALENDAR_NEIGHBOR_MONTH_BACKGROUND(Color.WHITE),
        CALENDAR_NEIGHBOR_DAY_BACKGROUND(Color.LIGHT_GRAY),
        CALENDAR_MONTH_BORDER_BACKGROUND(Color.GRAY),
        CALENDAR_MONTH_BACKGROUND(Color.WHITE),
        /**
         * White is scaled by 0.92 per channel: 255 * 0.92 = 234.6, truncated to 234.
         */
        CALENDAR_DAY_BORDER(adjustColor(Color.WHITE, 0.92)),
        CALENDAR_DAY_HIGHLIGHT_BACKGROUND(new Color(0x88ff88)),
        CALENDAR_DAY_LABEL(Color.BLACK),
        CALENDAR_DAY_HIGHLIGHT_LABEL(Color.WHITE),
        CALENDAR_DAY_OF_WEEK_LABEL(Color.LIGHT_GRAY),
        CALENDAR_WEEK_OF_YEAR_LABEL(Color.LIGHT_GRAY),
        CALENDAR_SELECTION_BACKGROUND(BACKGROUND_SELECTION.color()),
        CALENDAR_SELECTION_BORDER(BACKGROUND_SELECTION.color()),
        CALENDAR_SELECTION_TEXT(FOREGROUND_SELECTION.color()),
        CALENDAR_ITERATION_BACKGROUND(new Color(0xffefd8)),
        CALENDAR_ITERATION_BORDER(new Color(0xe8cea8)),
        CALENDAR_ITERATION_TEXT(Color.BLACK),
        /**
         * The table stores null here. getColor finds the key and returns null rather than the
         * white default, so callers must handle null.
         */
        CALENDAR_TASK_BACKGROUND(null),
        CALENDAR_TASK_TEXT(Color.BLACK),

        BACKGROUND_CHANGED(new Color(0xffffaa)),
        BORDER_TITLE(new Color(0x888888)),
        BUTTON_MAIN(new Color(0xffffcc));

        /**
         * Enum constructors cannot use the enum's own static fields, so each constant writes its
         * color into the outer table under its own name.
         */
        private Colors(Color c)
        {  setColor(name(), c);}

        /**
         * The color is looked up on every call, so setColor with the same name in any case
         * overrides it for later callers.
         */
        public Color color() 
        {  return getColor(name());}        
    }

  
    /**
     * Converts hue in degrees (0..360) plus lightness and saturation in 0.0..1.0 into a packed
     * 0xRRGGBB int whose top byte is zero. For example, h 0, l 0.5, s 1 give m2 = 1 and m1 = 0,
     * which yields 0xFF0000.
     */
    public static int hlsToRGB(float h, float l, float s)
    {
        float m1, m2;
        float r, g, b;
        if (l <= 0.5f)
            m2 = l * (1.0f + s);
        else
            m2 = l + s - l * s;
        m1 = 2.0f * l - m2;
        if (s == 0.0)
            if (h == 0.0)
                r = g = b = l;
        else
            r = g = b = 0.0f;
        else
        {
            // Red and blue sample the hue curve 120 degrees ahead of and behind green.
            r = hlsValue(m1, m2, h + 120.0f);
            g = hlsValue(m1, m2, h);
            b = hlsValue(m1, m2, h - 120.0f);
        }
        // Each channel must be within 0.0..1.0. Values are truncated, so 0.999 gives 254.
        return
                (((int)(r * 255.0f) << 16) | ((int)(g * 255.0) << 8) |
                ((int)(b * 255.0f)));    
    }
   
    private
    static float hlsValue(float n1, float n2, float h)
    {
        // One wrap is enough because callers pass a hue of 0..360 shifted by up to 120, which is
        // -120..480.
        if (h > 360.0f)
            h -= 360.0f;
        else if (h < 0)
            h += 360.0f;
        // The curve rises from n1 to n2 over 0..60, holds n2 up to 180, falls back to n1 over
        // 180..240, then stays at n1.
        if (h < 60.0f)
            return n1 + (n2 - n1) * h / 60.0f;
        else if (h < 180.0f)
            return n2;
        else if (h < 240.0f)
            return n1 + (n2 - n1) * (240.0f - h) / 60.0f;
        return n1;
    }


    /**
     * Returns {hue in degrees 0..360, lightness 0..1, saturation 0..1}, with the alpha byte masked
     * off. Orange 0xFF8000 gives about {30.1, 0.5, 1.0}.
     */
    public
    static float[] rgbToHLS(int rgb)
    {
        float h, l, s;
        float r = ((rgb & 0x00ff0000) >> 16) / 255.0f;
        float g = ((rgb & 0x0000ff00) >> 8) / 255.0f;
        float b = (rgb & 0x000000ff) / 255.0f;
        float cMax = Math.max(Math.max(r, g), b); 
        float cMin = Math.min(Math.min(r, g), b);
                      
        l = (cMax + cMin) / 2.0f;
        h = 0.0f;
        s = 0.0f;

        // Grays return hue 0 and saturation 0 and skip the division by delta below, so it never
        // divides by zero.
        if (cMax != cMin)
        {
            float delta = cMax - cMin;
            s = (l <= 0.5f)
                    ? (delta / (cMax + cMin))
                    : (delta / (2.0f - cMax - cMin));

            // Hue is measured in sixths from the largest channel (red 0, green 2, blue 4) and then
            // scaled by 60. The red branch can be negative, which is why the wrap follows.
            if (r == cMax)
                h = (g - b) / delta;
            else if (g == cMax)
                h = 2.0f + (b - r) / delta;
            else
                h = 4.0f + (r - g) / delta;

            h = h * 60.0f;

            if (h < 0) h += 360.0f;
        }

        return new float[]{h, l, s};
    }

                 
    
    /**
     * The factors multiply the color's current HLS values and are capped at 360 and 1.0, so a
     * factor of 1.0 leaves that component unchanged. For example, lightness 0.5 with factor 1.2
     * becomes 0.6. Grays keep hue 0 whatever the factor, and the result is an opaque
     * ColorUIResource.
     */
    public static Color adjustColor(Color c, float h, float l, float s)
    {
        float[] hls = rgbToHLS(c.getRGB());
        h = Math.min(360.0f, h * hls[0]);
        l = Math.min(1.0f, l * hls[1]);
        s = Math.min(1.0f, s * hls[2]);
        return new ColorUIResource(hlsToRGB(h, l, s));
    }
                                   
    /**
     * This table is shared by every caller and the Colors enum. Keys are stored upper-cased, so
     * names match regardless of case.
     */
    private static HashMap<String, Color> colorTable = new HashMap<String, Color>();

    /**
     * A null key fails at toUpperCase, while a null color is stored as is.
     */
    public static void setColor(String key, Color color)
    {  colorTable.put(key.toUpperCase(), color);}

        
    public static Color getColor(String keyName)
    {
        String key = keyName.toUpperCase();
        // An unknown name is recorded as white, so later lookups return that entry until setColor
        // replaces it.
        if (!colorTable.containsKey(key))
            colorTable.put(key, Color.WHITE);
        return colorTable.get(key);
    }


} // ColorTableManager
