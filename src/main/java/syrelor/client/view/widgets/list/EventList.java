package syrelor.client.view.widgets.list;

import syrelor.util.CommonString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * The Class EventList
 * <p>
 * The EventList encapsulates a searchable, sortable, filterable list of events.
 * </p>
 */
public class EventList extends JList {

    /**
     * The Class EventStub wraps an interned event name.
     */
    public static class EventStub {

        /** The event name. */
        private String name;

        /**
         * Instantiates a new event stub.
         *
         * @param name the event name
         */
        public EventStub(String name) {
            // The name is interned so every stub holds the canonical String instance;
            // setSelectedEvents depends on this because it matches names with == rather than
            // equals.
            this.name = name.intern();
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // The string-table key is the name with spaces turned into underscores and
            // upper-cased, prefixed with EVENT_. For example, "build failed" looks up
            // "EVENT_BUILD_FAILED". When the table has no entry, the raw name is shown.
            String key = "EVENT_" + name.replace(' ', '_').toUpperCase();
            if (CommonString.getStringTableManager().getString(key) != null) {
                String text = CommonString.getStringTableManager().getString(key);
                return text;
            }
            return name;
        }

        /**
         * Gets the name.
         *
         * @return the name
         */
        public String getName() {
            return name;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object object) {
            // Equality and hash code use only the name, so two stubs for the same event are
            // interchangeable.
            if (object instanceof EventStub) {
                EventStub stub = (EventStub) object;
                return stub.name.equals(name);
            }
            return false;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    /**
     * Construct empty event list.
     */
    public EventList() {
        // Nothing to do
    }

    /**
     * Sets the event list.
     *
     * @param events the list of events
     */
    public void setEventList(String[] events) {
        DefaultListModel listModel = new DefaultListModel();
        for (String event : events) {
            // Null entries are dropped, so model indices can differ from array positions.
            if (event != null) {
                listModel.addElement(new EventStub(event));
            }
        }
        setModel(listModel);
    }

    /**
     * Gets the selected events.
     *
     * @return the selected events
     */
    public List<String> getSelectedEvents() {
        List<String> selectedEventList = new ArrayList<>();
        for (int i : getSelectedIndices()) {
            Object object = getModel().getElementAt(i);
            if (object instanceof EventStub) {
                EventStub event = (EventStub) object;
                selectedEventList.add(event.getName());
            }
        }
        return selectedEventList;
    }

    /**
     * Sets the selected events.
     *
     * @param selectedEvents the list of selected event names
     */
    public void setSelectedEvents(List<String> selectedEvents) {
        if (selectedEvents != null) {
            int[] selection = new int[selectedEvents.size()];
            int offset = 0;
            for (String name : selectedEvents) {
                if (name != null) {
                    name = name.intern();
                    // The scan runs from the end and stops at the first hit, so if names are
                    // duplicated, the highest index is the one selected.
                    for (int j = getModel().getSize() - 1; j >= 0; j--) {
                        // The cast assumes every model element is an EventStub, which holds when
                        // the model came from setEventList.
                        EventStub event = (EventStub) getModel().getElementAt(j);
                        // Reference comparison only matches because both sides have been interned.
                        if (name == event.getName()) {
                            selection[offset++] = j;
                            break;
                        }
                    }
                }
            }
            // This trims the slots left unused by null or unmatched names; untrimmed, each empty
            // slot would add index 0 to the selection.
            setSelectedIndices(Arrays.copyOf(selection, offset));
        } else {
            // A null value clears the selection.
            setSelectedValue(null, false);
        }
    }
}
