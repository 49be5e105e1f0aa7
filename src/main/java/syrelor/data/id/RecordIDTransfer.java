package syrelor.data.id;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * SyreLor simple tasks and issue tracking program.
 * <p/>
 * Carries a record ID in drag and drop inside this program.
 */
public class RecordIDTransfer implements Transferable {
    /** The flavor of a record ID inside this program */
    public static final DataFlavor FLAVOR;
    static {
        try {
            FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + RecordID.class.getName(),
                "Record ID", RecordID.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final RecordID recordID;

    /**
     * Constructor
     * @param recordID the record ID to carry
     */
    public RecordIDTransfer(RecordID recordID) {
        this.recordID = recordID;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { FLAVOR };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return recordID;
    }
}
