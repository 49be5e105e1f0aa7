package syrelor.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * SyreLor simple tasks and issue tracking program.
 * Table of named images and their resource files on the class path (e.g. "images/x.png").
 */
public final class ImageTableManager
{
    private static final Map<String, String> files = new HashMap<String, String>();

    private ImageTableManager()
    {
    }

    public static synchronized void setImageFile(String name, String file)
    {
        files.put(name, file);
    }

    public static synchronized String getFileName(String name)
    {
        return files.get(name);
    }

    /**
     * Returns the URL of the image resource as a string (for HTML), or its file name if it is not found.
     */
    public static String getPath(String name)
    {
        URL url = getURL(name);
        return url != null ? url.toString() : getFileName(name);
    }

    /**
     * Loads the image; a missing or unreadable file gives an empty 1x1 image, never null.
     */
    public static Image getImage(String name)
    {
        URL url = getURL(name);
        try {
            Image image = url != null ? ImageIO.read(url) : null;
            if (image != null) {
                return image;
            }
        }
        catch (Exception e) {
            // fall through to the empty image
        }
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

    private static URL getURL(String name)
    {
        String file = getFileName(name);
        return file == null ? null : ImageTableManager.class.getClassLoader().getResource(file);
    }
}
