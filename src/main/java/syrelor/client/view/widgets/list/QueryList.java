package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Query;
import syrelor.data.record.Record;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 ******************************************************************************
 * Providing the View for a List of Querys. This is
 * an extension to RecordStandardList that will be able to display
 * queries as well as perform sorting and list building.
 ******************************************************************************
 */
public class QueryList extends RecordStandardList
{
    /** The original (delegate) list cell renderer. This renderer will be wrapped
     * for further modification here.
     */
    private transient ListCellRenderer listCellRenderer;

    /**
     * The new list cell renderer. This allows for column formatting of data.
     */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer()
    {
        public Component getListCellRendererComponent(
                                    JList list,
                                    Object value,
                                    int index,
                                    boolean isSelected,
                                    boolean cellHasFocus)
        {
            // The default renderer draws first, and only the icon and foreground are overridden.
            Component component = listCellRenderer.getListCellRendererComponent(
                                                    list,
                                                    value,
                                                    index,
                                                    isSelected,
                                                    cellHasFocus);
            if (component instanceof JLabel)
            {
                JLabel label = (JLabel) component;
                // The icon is cleared first, so reused labels drop an icon left from an earlier
                // cell.
                label.setIcon(null);
                if (value instanceof RecordStub && component instanceof JLabel)
                {
                    Record record = TrackerSession.getInstance()
                                        .getRecord(((RecordStub) value).getID());
                    label.setForeground(
                            RecordCellRenderer.calculateRecordForegroundColor(
                                    record,
                                    isSelected));
                    // The type icon is set only when the session returns the record.
                    if (record != null)
                    {
                        label.setIcon(record.getType().image().imageIcon());
                    }
                }
            }
            return component;
        }
    };

    /**
     *  Class constructor.
     */
     public QueryList()
    {
        Comparator comparator = new Comparator() 
                {
                    // Collator follows the default locale, unlike String.compareTo. In English,
                    // "apple" typically sorts before "Banana", whereas String.compareTo puts
                    // "Banana" first.
                    private final Collator COLLATOR = 
                                        Collator.getInstance();
                    public int compare(Object o1, Object o2)
                    {
                        if (o1 instanceof RecordStub && o2 instanceof RecordStub)
                        {
                            RecordStub r1 = (RecordStub) o1;
                            RecordStub r2 = (RecordStub) o2;
                            Query q1 =
                                TrackerSession.getInstance().getQuery(r1.getID());
                            Query q2 =
                                TrackerSession.getInstance().getQuery(r2.getID());
                            return COLLATOR.compare(q1.getName(), q2.getName());
                        }
                        return 0;
                    }
                };
        setComparator(comparator);
        // The default renderer must be captured before it is replaced. Otherwise the wrapper would
        // delegate to itself.
        listCellRenderer = getCellRenderer();
        setCellRenderer(newListCellRenderer);
    }

    /** Gets the string representation of a record.
     */
    @Override
    public String getRecordString(Record record)
    {
        if (record instanceof Query)
        {
            return ((Query) record).getNameString();
        }
        else
        {
            return "";
        }
    }

    /** Set the list of Query IDs.
     * @param queryIDs the List of Query IDs from which to construct a list.
     * @param noSelection not used by this list.
     */
    public void setQueryList(List<RecordID> queryIDs, String noSelection)
    {
        // The caller's list is copied, and a null list throws here. The noSelection argument is
        // ignored.
        ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(queryIDs);
        setRecords(recordIDs);
    }

    /** Get the RecordID for the selected Query.
     * @return the RecordID or null for no selection.
     */
    public RecordID getSelectedQueryID()
    {
        return getSelectedRecord();
    }

    /** Set the selected RecordID in the list.
     * @param queryID the RecordID of the Query to select.
     */
    public void setSelectedQueryID(RecordID queryID)
    {
        setSelectedRecord(queryID);
    }

    /** Set the selected RecordIDs in the list.
     * @param queryList the list of RecordIDs of the Querys to select.
     */
    public void setSelectedQuerys(List<RecordID> queryList)
    {
        setSelectedRecords(queryList);
    }
}
