package syrelor.data.record;

import syrelor.client.controller.TrackerSession;
import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.IOUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Attachment record data
 */
public class AttachmentData extends Record {
    /** the AttachmentData data type */
    public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Attachment Data", AttachmentData.class, 
            CommonString.RECORD_ATTACHMENT_DATA, CommonImage.RECORD_ATTACHMENT_DATA);

    /** The attachment BLOB data */
    public static final TrackerDataField.Field ATTACHMENT_DATA =
            TrackerDataField.Field.defineField("attachmentData", CommonString.FIELD_DATA, null, false, false, TrackerDataField.CONVERT_BLOB, null);

    /**
     * Constructor
     */
    public AttachmentData() {
        super(TYPE);
        this.initFields(new TrackerDataField.Field[] {
            ATTACHMENT_DATA
        });
    }
    /**
     * Constructor
     * @param id the ID of the attachment data
     */
    public AttachmentData(RecordID id) {
        this();
        this.setID(id);
    }
    
    // Accessors
    
    /**
     * Get the attachment data content
     * @return the attachment data content
     */
    public byte[] getData() { 
        return (byte[])this.getField(ATTACHMENT_DATA); 
    }

    // Mutators
    
    /**
     * Set the attachement data content
     * @param data the attachment data content
     */
    public void setData(byte[] data) {
        this.setField(ATTACHMENT_DATA, data);
    }
    
    /**
     * Create a thumbnail temp file for the attachment data provided.
     * Attachments without an image file extension give null.
     * If this file exists already in the temp directory, it is reused and
     * not created again
     * @param session the tracker session
     * @param attachment the image attachment to make a thumbnail of
     * @param maxW the maximum width of the image
     * @param maxH the maximum height of the image
     * @return the temporary thumbnail file (or null if exception occurs)
     */
    public static File createThumbFile(TrackerSession session, Attachment attachment, int maxW, int maxH) {
        // Only the name's extension decides whether a thumbnail is attempted, and case is ignored,
        // so "photo.JPG" qualifies. The content is not inspected here.
        String attachmentName = attachment.getName().toLowerCase();
        if (attachmentName.endsWith(".jpg") || attachmentName.endsWith(".jpeg") || 
                attachmentName.endsWith(".png") || attachmentName.endsWith(".gif") ||
                attachmentName.endsWith(".tif") || attachmentName.endsWith(".tiff")) {
            try {
                // The file name combines the bounds, the record ID and the size, so other bounds
                // or a changed size produce a new file. For example, bounds 100x80 and 2048 bytes
                // give attachment_100x80_<id>_2048.
                File tempFile = new File(IOUtil.getTempDirectory(), 
                        "attachment_" + maxW + "x" + maxH + "_" + attachment.getID() + "_" + attachment.getSize());
                // An existing file is returned as it is, without checking its content.
                if (!tempFile.exists()) {
                    AttachmentData data = session.getAttachmentData(attachment.getAttachmentDataID());
                    InputStream inputStream = null;
                    BufferedImage attachmentImage = null;
                    try {
                        inputStream = new ByteArrayInputStream(data.getData());
                        // ImageIO.read returns null for data it cannot decode. The getWidth call
                        // then throws, and the outer catch returns null.
                        attachmentImage = ImageIO.read(inputStream);
                    } finally {
                        if (inputStream != null) { inputStream.close(); }
                    }
                    int width = attachmentImage.getWidth();
                    int height = attachmentImage.getHeight();
                    double scaleX = (double)maxW / (double)width;
                    double scaleY = (double)maxH / (double)height;
                    // Taking the smaller ratio keeps the aspect ratio within both bounds, and the
                    // cap at 1.0 prevents enlarging. For example, 800x600 into 200x200 gives
                    // scaleX 0.25 and scaleY 0.333, so scale is 0.25 and the result is 200x150.
                    double scale = (scaleX > scaleY) ? scaleY : scaleX;
                    if (scale > 1.0) { scale = 1.0; }
                    // Truncation can give a zero dimension. For example, 2000x10 into 100x100
                    // gives scale 0.05 and a size of 100x0; BufferedImage rejects that, and the
                    // method returns null.
                    int imageWidth = (int)(width * scale);
                    int imageHeight = (int)(height * scale);
                    // The image has no alpha channel. Transparent pixels from PNG or GIF sources
                    // are drawn over the initial black pixels, and the JPEG written below has no
                    // alpha either.
                    BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2d = bufferedImage.createGraphics();
                    g2d.drawImage(attachmentImage.getScaledInstance(imageWidth, imageHeight, Image.SCALE_SMOOTH), 0, 0, null);

                    ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                    ImageIO.write(bufferedImage, "jpg", imageOutputStream); // default quality 0.75
                    // The image is encoded fully in memory, so the file is only opened after
                    // encoding has succeeded.
                    byte[] imageBytes = imageOutputStream.toByteArray();

                    OutputStream outputStream = null;
                    try {                        
                        outputStream = new FileOutputStream(tempFile);
                        outputStream.write(imageBytes);
                        outputStream.flush();
                    } catch (IOException ex) {
                        // a failed write still returns the temp file
                    } finally {
                        if (outputStream != null) { outputStream.close(); }
                    }
                }
                return tempFile;
            } catch (Exception ex) { 
                // Any exception while loading, scaling or encoding is turned into a null result
                // instead of propagating.
                return null; 
            }
        } else { 
            return null; 
        }
    }
    
}
