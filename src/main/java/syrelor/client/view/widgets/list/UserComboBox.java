package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.User;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * This component provides a list of {@link User}s in a combo box that can automatically complete values as the user
 * types. This component only displays the names of the users, and can be sorted by name only.
 */
public class UserComboBox extends RecordComboBox {
    /**
     * The renderer in place before setRenderer, kept as the delegate.
     */
    private transient ListCellRenderer listCellRenderer;
    /**
     * The icon is cleared on every call and set again only for stubs whose record the session
     * returns; non-stub cells are coloured as having no record.
     */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                label.setIcon(null);
                if (value instanceof RecordStub) {
                    // The record is looked up in the session on every render call; a null record
                    // still gets a foreground and no icon.
                    Record record = TrackerSession.getInstance().getRecord(((RecordStub) value).getID());
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));
                    if (record != null) {
                        label.setIcon(record.getType().image().imageIcon());
                    }
                } else {
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, isSelected));
                }
            }
            return component;
        }
    };

    /**
     * Constructs a new <code>UserComboBox</code>.
     */
    public UserComboBox() {
        // Two RecordStubs compare by user name; any other pair, such as the placeholder with a
        // stub, compares as equal.
        Comparator comparator = new Comparator() {
            // Built once per comparator, using the default locale's collation rules.
            private final Collator COLLATOR = Collator.getInstance();

            public int compare(final Object o1, final Object o2) {
                if (o1 instanceof RecordStub && o2 instanceof RecordStub) {
                    RecordStub r1 = (RecordStub) o1;
                    RecordStub r2 = (RecordStub) o2;
                    User u1 = TrackerSession.getInstance().getUser(r1.getID());
                    User u2 = TrackerSession.getInstance().getUser(r2.getID());
                    // Both IDs must resolve to users with names, since the results are
                    // dereferenced with no null check.
                    return COLLATOR.compare(u1.getName(), u2.getName());
                }
                return 0;
            }
        };

        this.setComparator(comparator);
        // Must be read before setRenderer, or the wrapper would delegate to itself.
        this.listCellRenderer = getRenderer();
        this.setRenderer(newListCellRenderer);
        this.setAutoComplete(true);
        this.setEditable(false);
    }

    /**
     * Returns a string that represents this record. This string is used for comparing and displaying a list of records.
     *
     * @param record the record to represent
     *
     * @return the string that represents <code>record</code>
     */
    @Override
    public String getRecordString(final Record record) {
        // Non-user records get an empty string for both sorting and display.
        if (record instanceof User) {
            return ((User) record).getNameString();
        } else {
            return "";
        }
    }

    /**
     * Sets the list of users to the given user IDs.
     *
     * @param userIDs list of <code>RecordID</code>s that point to users.
     * @param noSelection the default, null selection value in the list
     */
    public void setUserList(final List<RecordID> userIDs, final String noSelection) {
        // The records are copied into a fresh ArrayList before being passed on; a null userIDs
        // throws NullPointerException here.
        ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(userIDs);
        super.setRecordList(recordIDs, noSelection);
    }

    /**
     * Returns the RecordID of the user that is currently selected.
     *
     * @return the RecordID for the currently selected user.
     */
    public RecordID getSelectedUserID() {
        return super.getSelectedRecordID();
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
     * Sets the original selection to the selected user record ID.
     *
     * @param userID the ID of original selection to set
     */
    public void setOriginalSelectedUserID(final RecordID userID) {
        super.setOriginalSelectedRecordID(userID);
    }
}
