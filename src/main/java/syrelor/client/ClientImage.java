/*
 * When the enum is initialized, each constant registers its file under the images/ folder with
 * ImageTableManager, keyed by the constant's name. Later calls look the path up by that key.
 * image() and imageIcon() load lazily on first request and keep the result in the constant.
 */
package syrelor.client;

import java.awt.Image;

import javax.swing.ImageIcon;

import syrelor.util.ImageTableManager;

/**
 * SyreLor simple tasks and issue tracking program.
 * Client images table enumeration
 *
 * Maintain the client's image icon names in one place and their resource file locations.
 */
public enum ClientImage
{
    BLANK_ICON("icon_blank.png"),
    ICON_CREATED("icon_created.png"),
    ICON_MODIFIED("icon_modified.png"),
    ISSUE_CATEGORIES("icon_categories.png"),
    ISSUE_CLOSED("icon_closed.png"),
    ISSUE_COMPLETE("icon_complete.png"),
    ISSUE_FREQUENCY("icon_frequency.png"),
    ISSUE_PRIORITY("icon_priority.png"),
    ISSUE_SEVERITY("icon_severity.png"),
    ISSUE_TESTED("icon_tested.png"),
    ISSUE_TIME_COMPLETE("icon_time_complete.png"),
    ISSUE_TIME_ESTIMATE("icon_time_estimate.png"),
    ISSUE_TIME_LOGGED("icon_time_logged.png"),
    ISSUE_URGENCY("icon_urgency_header.png"),
    LICENSE_EXPIRED("icon_license_expired.png"),
    LICENSE_MISSING("icon_license_missing.png"),
    LICENSE_VALID("icon_license_valid.png"),
    PROJECT_COMPLETE("icon_project_complete.png"),
    STATUSBAR_BLUE_OFF("statusbar_blue_off.png"),
    STATUSBAR_BLUE_ON("statusbar_blue_on.png"),
    STATUSBAR_GREEN_OFF("statusbar_green_off.png"),
    STATUSBAR_GREEN_ON("statusbar_green_on.png"),
    STATUSBAR_LOGO("statusbar_logo.png"),
    TIME_PAIRED("icon_time_paired.png");


    private ImageIcon imageIcon;
    private Image image;


    ClientImage(String path)
    {
        // name() already works inside the constructor. For example, ISSUE_URGENCY registers
        // images/icon_urgency_header.png under the key ISSUE_URGENCY.
        ImageTableManager.setImageFile(name(),"images/" + path);
    }


    public String path()
    {    return ImageTableManager.getPath(name());}


    public Image image()
    {
        // If ImageTableManager returns null, nothing is cached, and the next call asks it again.
        if (image == null)
            image = ImageTableManager.getImage(this.name());
        return image;
    }


    public ImageIcon imageIcon()
    {
        // The icon wraps the cached Image from image(), so both accessors share one loaded image.
        if (imageIcon == null)
            imageIcon = new ImageIcon(image());
        return imageIcon;
    }

} // ClientImage
