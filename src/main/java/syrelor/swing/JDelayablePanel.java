package syrelor.swing;

/**
 * Panel whose view is loaded when its tab is first shown (see JDelayedTabbedPane).
 */
public interface JDelayablePanel {

    /**
     * Load the data and refresh the view controls.
     */
    void refreshView();
}
