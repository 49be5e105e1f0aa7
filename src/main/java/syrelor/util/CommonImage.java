/*
 * Maps each icon constant to an image file under "images/" and loads it on demand. Each constant's
 * constructor registers its name and path with ImageTableManager during enum initialization, and
 * the accessors then look those entries up by the constant's name. The loaded Image and its
 * ImageIcon are cached in the constant, so every caller shares one instance. colorizeImage
 * recolors any image by replacing each pixel's hue while keeping its lightness, saturation and
 * alpha.
 */
package syrelor.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * SyreLor simple tasks and issue tracking program.
 * Images table enumeration
 *
 * Maintain image icon names in one place and their resource file locations.
 */
public enum CommonImage
{
    SETTINGS_BANNER("syrelor_banner.jpg"),
    ICON_SYRELOR("icon_agilewindow.gif"),
    TRAY_SYRELOR("icon_agiletray.png"),
    IMPORTANCE_HIGHEST("icon_priority5.png"),
    IMPORTANCE_HIGH("icon_priority4.png"),
    IMPORTANCE_NORMAL("icon_priority3.png"),
    IMPORTANCE_LOW("icon_priority2.png"),
    IMPORTANCE_LOWEST("icon_priority1.png"),
    SEVERITY_CATASTROPHIC("icon_severity5.png"),
    SEVERITY_SEVERE("icon_severity4.png"),
    SEVERITY_MAJOR("icon_severity3.png"),
    SEVERITY_MINOR("icon_severity2.png"),
    SEVERITY_NO_EFFECT("icon_severity1.png"),
    FREQUENCY_CONSTANT("icon_frequency5.png"),
    FREQUENCY_FREQUENT("icon_frequency4.png"),
    FREQUENCY_SOMETIMES("icon_frequency3.png"),
    FREQUENCY_INFREQUENT("icon_frequency2.png"),
    FREQUENCY_RARE("icon_frequency1.png"),
    URGENCY("icon_urgency.png"),
    URGENCY_SOONEST("icon_urgency_red.png"),
    URGENCY_SOONER("icon_urgency_purple.png"),
    URGENCY_SOON("icon_urgency_orange.png"),
    URGENCY_NORMAL("icon_urgency_yellow.png"),
    URGENCY_LATE("icon_urgency_green.png"),
    URGENCY_LATEST("icon_urgency_blue.png"),
    RECORD_USER("record_user.png"),
    RECORD_DEFECT("record_defect.png"),
    RECORD_STORY("record_story.png"),
    RECORD_SUPPORT("record_support.png"),
    RECORD_TOPIC("record_topic.png"),
    RECORD_TASK("record_task.png"),
    RECORD_STATE("record_state.png"),
    RECORD_SUBTASK("record_subtask.png"),
    RECORD_TEMPLATE("record_template.png"),
    RECORD_TEST_CASE("record_test_case.png"),
    RECORD_IMPEDIMENT("record_impediment.png"),
    RECORD_ITERATION("record_iteration.png"),
    RECORD_PROJECT("record_project.png"),
    RECORD_QUERY("record_query.png"),
    RECORD_ROLE("record_role.png"),
    RECORD_REPORT("record_report.png"),
    RECORD_INQUIRY("record_inquiry.png"),
    RECORD_HISTORY("record_history.png"),
    RECORD_COMMENT("record_comment.png"),
    RECORD_ATTACHMENT("record_attachment.png"),
    RECORD_ATTACHMENT_DATA("record_attachment_data.png"),
    RECORD_TIME("record_time.png"),
    RECORD_RELEASE("record_release.png"),
    RECORD_PRODUCT("record_product.png"),
    RECORD_FORUM("record_forum.png"),
    RECORD_COMPONENT("record_component.png"),
    RECORD_ORGANIZATION("record_organization.png"),
    RECORD_SUBSCRIPTION("record_subscription.png"),
    RECORD_NOTIFICATION("record_notification.png"),
    RECORD_MESSAGE_TEMPLATE("record_message_template.png"),
    RECORD_OPTION("record_option.png"),

    BUTTON_NEW("icon_new.png"),
    BUTTON_SAVE("icon_save.png"),
    BUTTON_DELETE("icon_delete.png"),
    BUTTON_DUPLICATE("icon_duplicate.png"),
    BUTTON_RELOAD("icon_reload.png"),
    BUTTON_START_TIMER("icon_time2.png"),
    BUTTON_STOP_TIMER("icon_stop.png"),
    BUTTON_SUBSCRIBE("icon_subscribe.png"),
    BUTTON_UNSUBSCRIBE("icon_subscribe.png"),
    BUTTON_TEMPLATE("icon_template.png"),
    BUTTON_EXECUTE_QUERY("icon_tasktable.png"),
    BUTTON_REFRESH("icon_refresh.png"),
    BUTTON_EDIT("icon_edit.png"),
    BUTTON_NO_EDIT("icon_noedit.png");


    private ImageIcon imageIcon;
    private Image image;

    
    /**
     * Registration happens once per constant when the enum class initializes, which is what lets
     * path(), fileName() and image() find the entry by name(); BUTTON_SUBSCRIBE and
     * BUTTON_UNSUBSCRIBE share a file but get separate keys.
     */
    CommonImage(String path)
    {   
        ImageTableManager.setImageFile(name(),"images/" + path);
    }

 
    public String path()
    {    return ImageTableManager.getPath(name());}
    
    public String fileName()
    {  return ImageTableManager.getFileName(name());}

    
    /**
     * The first call loads through ImageTableManager and later calls return the same cached
     * object; if the lookup gives null, it is attempted again on the next call.
     */
    public Image image()
    { 
        if (image == null)
            image = ImageTableManager.getImage(this.name());
        return image;
    }


    /**
     * Wraps the cached image() result, so the icon and the image stay the same picture.
     */
    public ImageIcon imageIcon()
    {
        if (imageIcon == null)
            imageIcon = new ImageIcon(image());
        return imageIcon;
    }

    /**
     * Returns a new image, leaving the source untouched, tinted toward the hue of the given color.
     */
    public static Image colorizeImage(Image image, Color color)
    {
        String key = image.toString()+ color.toString();

            // The image must be fully loaded, since getWidth(null) and getHeight(null) return -1
            // while the size is unknown and BufferedImage rejects non-positive sizes.
            int w = image.getWidth(null), h = image.getHeight(null);
            int rgb;
            int a;

            // Drawing onto an ARGB buffer makes getRGB return packed alpha and RGB values whatever
            // the source image type.
            BufferedImage colorizedImage =
                    new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) colorizedImage.createGraphics();         
            g2d.drawImage(image,0,0,null);

            // Only the hue of the color is used; its lightness and saturation are ignored.
            float hue = ColorTableManager.rgbToHLS(color.getRGB())[0];
            
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                {

                        // keep the original alpha value
                        int op = 0x00ffffff;
                        rgb = colorizedImage.getRGB(x,y);
                         // The mask keeps only the top alpha byte, for example 0x80 for a
                         // half-transparent pixel.
                         a = rgb & ~(op);


                        float[] hls = ColorTableManager.rgbToHLS(rgb);
                        // For example, a red color gives hue 0, and a pure blue pixel (lightness
                        // 0.5, saturation 1) becomes 0xff0000.
                        int colorizedRgb = ColorTableManager.hlsToRGB(hue, hls[1], hls[2]);

                        // hlsToRGB yields only 24 RGB bits, so OR-ing in the saved alpha restores
                        // the original transparency.
                        colorizedImage.setRGB(x,y,colorizedRgb | a);
                }
            return colorizedImage;
    }

} // CommonImage
