/*
 * Shows releases in a combo box, ordered by their dates, each drawn with its record type icon and
 * a foreground colour worked out per record. The constructor installs a date comparator and wraps
 * the inherited renderer. It keeps the old renderer as a delegate that the new one calls first.
 * The release-named methods forward to the inherited record methods, so callers fill the box with
 * setReleaseList and then read or set the selection by release id.
 */
package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.Release;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ReleaseComboBox extends RecordComboBox {
    /**
     * Holds the renderer the box had before the constructor replaced it; the wrapping renderer
     * calls it on every row, so it must be set before any row is drawn.
     */
    private transient ListCellRenderer listCellRenderer;
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                      final boolean isSelected, final boolean cellHasFocus) {
            // The delegate builds and fills the component first; this renderer then only adjusts
            // its icon and colour.
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                // Cleared on every call because the same component is reused across rows; without
                // it, a row that is not a record, such as the no-selection text, could keep the
                // icon of the row drawn before it.
                label.setIcon(null);
                if (value instanceof RecordStub) {
                    Record record = TrackerSession.getInstance().getRecord(((RecordStub) value).getID());
                    // The colour is computed even when the record lookup returns null, with null
                    // passed along.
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
     * Constructor.
     */
    public ReleaseComboBox() {
        // Orders releases with neither a planned nor a release date first, then releases with only
        // a planned date, then releases with a release date; inside each group the later date
        // sorts first.
        Comparator comparator = new Comparator() {
            public int compare(final Object object1, final Object object2) {
                if (object1 instanceof RecordStub && object2 instanceof RecordStub) {
                    RecordStub release1 = (RecordStub) object1;
                    RecordStub release2 = (RecordStub) object2;

                    Release release = TrackerSession.getInstance().getRelease(release1.getID());
                    Release release2a = TrackerSession.getInstance().getRelease(release2.getID());

                    if (release.getPlannedDate() == null && release.getReleaseDate() == null) {
                        if (release2a.getPlannedDate() == null && release2a.getReleaseDate() == null) {
                            return 0;
                        }
                        return -1;
                    }
                    if (release2a.getPlannedDate() == null && release2a.getReleaseDate() == null) {
                        return 1;
                    }
                    // If only the second release has a release date, the first one sorts ahead of
                    // it.
                    if (release.getReleaseDate() == null && release2a.getReleaseDate() != null) {
                        return -1;
                    }
                    if (release.getReleaseDate() != null && release2a.getReleaseDate() == null) {
                        return 1;
                    }
                    // A release date takes precedence over a planned date; by this point both
                    // releases are in the same group and each has at least one date, so neither d1
                    // nor d2 is null.
                    Date d1 = (release.getReleaseDate() != null) ? release.getReleaseDate() : release.getPlannedDate();
                    Date d2 = (release2a.getReleaseDate() != null) ? release2a.getReleaseDate() : release2a.getPlannedDate();

                    // The arguments are reversed to put the newest first: if d1 is later than d2,
                    // d2.compareTo(d1) is negative and the first release sorts ahead.
                    return d2.compareTo(d1);
                }
                // Any pair that is not two RecordStub values compares as equal.
                return 0;
            }
        };

        setComparator(comparator);
        // Must run before setRenderer, so the wrapper captures the previous renderer; swapping the
        // two steps would make the wrapper delegate to itself.
        listCellRenderer = getRenderer();
        setRenderer(newListCellRenderer);
        setAutoComplete(true);
        setEditable(false);
    }

    /**
     * Converts a record to a display string.
     *
     * @param record    The record to convert.
     * @return  A display string for the record.
     */
    @Override
    public String getRecordString(final Record record) {
        if (record instanceof Release) {
            return ((Release) record).getNameString();
        } else {
            return "";
        }
    }

    // public methods ------------------------------------------------------------------------------------------------

    /**
     * Sets the displayed releases.
     *
     * @param releaseList   The list of releases to be displayed.
     * @param noSelection   The string that is displayed when there is no record selected.
     */
    public void setReleaseList(final List<RecordID> releaseList, final String noSelection) {
        // Passes a fresh copy rather than the caller's list.
        ArrayList<RecordID> recordList = new ArrayList<RecordID>(releaseList);
        setRecordList(recordList, noSelection);
    }

    /**
     * Gets the selected release id.
     *
     * @return The selected release id.
     */
    public RecordID getSelectedReleaseID() {
        return getSelectedRecordID();
    }

    /**
     * Sets the selected release id.
     *
     * @param releaseID The id to set as the selected record.
     */
    public void setSelectedReleaseID(final RecordID releaseID) {
        setSelectedRecord(releaseID);
    }

    /**
     * Sets the original selected release id.
     *
     * @param releaseID The id to set as the selected record.
     */
    public void setOriginalSelectedReleaseID(final RecordID releaseID) {
        setOriginalSelectedRecordID(releaseID);
    }
}
