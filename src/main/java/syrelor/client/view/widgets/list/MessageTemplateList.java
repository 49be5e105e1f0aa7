package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.MessageTemplate;
import syrelor.data.record.Record;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 ******************************************************************************
 * Providing the View for a List of MessageTemplates. This is
 * an extension to RecordStandardList that will be able to display
 * MessageTemplates as well as perform sorting and list building.
 ******************************************************************************
 */
public class MessageTemplateList extends RecordStandardList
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
            // The default renderer draws text and selection colours first; only the foreground is
            // changed afterwards.
            Component component = listCellRenderer.getListCellRendererComponent(
                                                    list,
                                                    value,
                                                    index,
                                                    isSelected,
                                                    cellHasFocus);
            // Only record stubs shown in a JLabel are recoloured. Any other value keeps the
            // delegate's look.
            if (value instanceof RecordStub && component instanceof JLabel)
            {
                JLabel label = (JLabel) component;
                // The record is looked up on every paint, so the colour follows the session's
                // current copy.
                Record record = TrackerSession.getInstance()
                                    .getRecord(((RecordStub) value).getID());
                label.setForeground(
                        RecordCellRenderer.calculateRecordForegroundColor(
                                record,
                                isSelected));
            }
            return component;
        }
    };

    /**
     *  Class constructor.
     */
     public MessageTemplateList()
    {
        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2)
            {
                // Any pair that includes a non-stub value compares as equal.
                if (o1 instanceof RecordStub && o2 instanceof RecordStub)
                {
                    RecordStub r1 = (RecordStub) o1;
                    RecordStub r2 = (RecordStub) o2;
                    MessageTemplate p1 = 
                        TrackerSession.getInstance().getMessageTemplate(r1.getID());
                    MessageTemplate p2 = 
                        TrackerSession.getInstance().getMessageTemplate(r2.getID());
                    // Plain String order is case-sensitive, so "Zeta" sorts before "alpha".
                    return p1.getName().compareTo(p2.getName());
                }
                return 0;
            }
        };
        setComparator(comparator);
        // The default renderer must be captured before it is replaced. Otherwise the wrapper would
        // delegate to itself and recurse on every paint.
        listCellRenderer = getCellRenderer();
        setCellRenderer(newListCellRenderer);
    }

    /** Gets the string representation of a record.
     */
    @Override
    public String getRecordString(Record record)
    {
        if (record instanceof MessageTemplate)
        {
            return ((MessageTemplate) record).getNameString();
        }
        else
        {
            // Any other record type, and null, shows as an empty string.
            return "";
        }
    }

    /** Set the list of MessageTemplate IDs.
     * @param messageTemplateIDs the List of MessageTemplate IDs from which to construct a list.
     * @param noSelection not used by this list.
     */
    public void setMessageTemplateList(List<RecordID> messageTemplateIDs, String noSelection)
    {
        // The caller's list is copied, and a null list throws here. The noSelection argument is
        // ignored.
        ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(messageTemplateIDs);
        setRecords(recordIDs);
    }

    /** Get the RecordID for the selected MessageTemplate.
     * @return the RecordID or null for no selection.
     */
    public RecordID getSelectedMessageTemplateID()
    {
        return getSelectedRecord();
    }

    /** Set the selected RecordID in the list.
     * @param messageTemplateID the RecordID of the MessageTemplate to select.
     */
    public void setSelectedMessageTemplateID(RecordID messageTemplateID)
    {
        setSelectedRecord(messageTemplateID);
    }

    /** Set the selected RecordIDs in the list.
     * @param messageTemplateList the list of RecordIDs of the MessageTemplates to select.
     */
    public void setSelectedMessageTemplates(List<RecordID> messageTemplateList)
    {
        setSelectedRecords(messageTemplateList);
    }
}
