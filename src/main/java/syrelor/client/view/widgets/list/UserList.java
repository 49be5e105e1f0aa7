package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.sort.UserComparator;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.User;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * This component provides a list of {@link User}s and the ability to add, remove, and select them. This component only
 * displays the names of the users, and can be sorted by name only.
 */
public class UserList extends RecordStandardList {
    /**
     * The renderer in place before setCellRenderer, kept as the delegate.
     */
    private transient ListCellRenderer listCellRenderer;
    /**
     * Unlike UserComboBox, cells that are not stubs keep the delegate's foreground.
     */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                // Cleared on every call; set again only when the session returns a record for the
                // stub.
                label.setIcon(null);
                if (value instanceof RecordStub && component instanceof JLabel) {
                    Record record = TrackerSession.getInstance().getRecord(((RecordStub) value).getID());
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));
                    if (record != null) {
                        label.setIcon(record.getType().image().imageIcon());
                    }
                }
            }
            return component;
        }
    };

    /**
     * Constructs a new <code>UserList</code>.
     */
    public UserList() {
        // Users are ordered with UserComparator.NAME_SORT.
        this.setComparator(UserComparator.NAME_SORT);
        // Must be read before setCellRenderer, or the wrapper would delegate to itself.
        this.listCellRenderer = getCellRenderer();
        this.setCellRenderer(newListCellRenderer);
    }

    /**
     * Returns a string that represents this record. This string is used only for comparing and displaying a list of
     * records.
     *
     * @param record the record to represent
     *
     * @return the string that represents <code>record</code>
     */
    @Override
    public String getRecordString(final Record record) {
        // Non-user records get an empty string for both comparing and display.
        if (record instanceof User) {
            return ((User) record).getNameString();
        } else {
            return "";
        }
    }

    /**
     * Sets the list of users to the given user IDs.
     *
     * @param userIDs Initial set of user IDs to include in list.
     * @param noSelection <code>noSelection</code> string that is not used in this subclass
     */
    public void setUserList(final List<RecordID> userIDs, final String noSelection) {
        // noSelection is ignored; the IDs are copied into a fresh ArrayList, and a null userIDs
        // throws NullPointerException.
        ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(userIDs);
        super.setRecords(recordIDs);
    }

    /**
     * Returns the ID of the selected user.
     *
     * @return the RecordID of the selected user.
     */
    public RecordID getSelectedUserID() {
        return super.getSelectedRecord();
    }

    /**
     * Selects the user referenced by <code>userID</code> in the user list.
     *
     * @param userID the ID of the user to select
     */
    public void setSelectedUserID(final RecordID userID) {
        super.setSelectedRecord(userID);
    }

    /**
     * Selects the users whose IDs are in <code>userList</code>.
     *
     * @param userList List of selected user IDs
     */
    public void setSelectedUsers(final List<RecordID> userList) {
        super.setSelectedRecords(userList);
    }
}
