/*
 * Offers one attachment for drag and drop in two forms: a Java file list and a text/uri-list
 * string. Whichever form is requested, the attachment's bytes are fetched through the session on
 * that call and written to a file named after the attachment inside a "temp" directory under the
 * working directory. The file-list form returns File objects, and the URI form returns the same
 * files as URI lines. The data list holds only the single attachment given to the constructor.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class AttachmentTransferable.
 */
public class AttachmentTransferable implements Transferable {

	/**
	 * If building the flavor throws, the stack trace is printed and uriListFlavor stays null.
	 */
	public static DataFlavor uriListFlavor;
	static {
		try {
			uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** The data. */
	private List<Attachment> data = new ArrayList<Attachment>();

	/**
	 * Instantiates a new attachment transferable.
	 *
	 * @param attachment the attachment
	 */
	public AttachmentTransferable(Attachment attachment) {
		data.add(attachment);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Each request writes the file again, and FileOutputStream replaces any existing file with
		// the same name.
		if (flavor.equals(DataFlavor.javaFileListFlavor)) {
			List<File> files = new ArrayList<File>();
			File tmpDir = new File("temp");
			// mkdir's result is not checked; a temp directory that already exists is simply
			// reused.
			tmpDir.mkdir();
			for (Attachment attachment : data) {
				File file = attachmentFile(tmpDir, attachment);
				AttachmentData data = TrackerSession.getInstance().getAttachmentData(attachment.getAttachmentDataID());
				try (FileOutputStream outputFile = new FileOutputStream(file)) {
					outputFile.write(data.getData());
					outputFile.flush();
				}
				files.add(file);
			}
			return files;
		} else if (flavor.equals(uriListFlavor)) {
			String files = "";
			File tmpDir = new File("temp");
			tmpDir.mkdir();
			for (Attachment attachment : data) {
				File file = attachmentFile(tmpDir, attachment);
				AttachmentData data = TrackerSession.getInstance().getAttachmentData(attachment.getAttachmentDataID());
				try (FileOutputStream outputFile = new FileOutputStream(file)) {
					outputFile.write(data.getData());
					outputFile.flush();
				}
				// Each URI is followed by CRLF, the line separator that text/uri-list uses.
				files += file.toURI() + "\r\n";
			}
			return files;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * The attachment name is resolved inside tmpDir and both paths are compared in canonical form.
	 * A name like "../x.txt" canonicalizes outside the directory, so it raises IOException instead
	 * of returning a path.
	 */
	private static File attachmentFile(File tmpDir, Attachment attachment) throws IOException {
		File file = new File(tmpDir, attachment.getName());
		String base = tmpDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid attachment name: " + attachment.getName());
		}
		return file;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.javaFileListFlavor, uriListFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor.equals(DataFlavor.javaFileListFlavor)) {
			return true;
		}
		if (flavor.equals(uriListFlavor)) {
			return true;
		}
		return false;
	}
}
