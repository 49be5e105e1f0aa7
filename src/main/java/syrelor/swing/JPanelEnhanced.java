package syrelor.swing;

import syrelor.util.SafeGUI;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Simple enhanced JPanel with a lazy initialize and refresh lifecycle.
 *
 */
public class JPanelEnhanced extends JPanel
{
    /**
     * Constructor.
     */
    public JPanelEnhanced()
    {
        super();

        // Use the default panel background color.
        setOpaque(true);
        // Takes the background a fresh JPanel gets under the current look-and-feel.
        setBackground(new JPanel().getBackground());
    }

    private boolean needsInitialization = true;

    /**
     * Run logic to init view controls.
     */
    protected void initialize()
    {
        if (needsInitialization)
        {
            // Cleared before internalInitialize, so a re-entrant call does not initialize twice.
            // It stays cleared even if internalInitialize throws.
            needsInitialization = false;
            internalInitialize();
        }
    }

    /**
     * Run logic to init view controls.
     */
    protected void internalInitialize()
    {
    }

    private boolean needsRefresh = false;

    /**
     * Virtual method called before each refresh, layout or update pass.
     */
    protected void beginWait()
    {
    }

    /**
     * Virtual method called after each refresh, layout or update pass.
     */
    protected void finishWait()
    {
    }

    /**
     * Sets a lazy flag that forces the view controls to be refreshed the next time the view is
     * painted by the OS.
     */
    public final void lazyRefreshView()
    {
        needsRefresh = true;
    }

    /**
     * Return the status of the lazy refresh flag.
     *
     * @return Returns status of the lazy refresh flag.
     */
    public boolean needsRefresh()
    {
        return needsRefresh;
    }

    /**
     * Non-zero while internalRefreshView runs. Layout and update calls made inside it skip their
     * work; refreshView then runs each once afterwards.
     */
    private int refreshViewCount = 0;
    /**
     * Flag initialization and load the data to populate the view controls.
     */
    public final void refreshView()
    {
        if (needsInitialization)
            initialize();

        // A refreshView called from inside internalRefreshView loads nothing, and its layout and
        // update passes skip as well.
        if (refreshViewCount == 0)
        {
            try
            {
                refreshViewCount++;
                beginWait();
                // Cleared before the load, so a lazyRefreshView requested during it stays pending
                // for the next paint.
                needsRefresh = false;
                internalRefreshView();
            }
            finally
            {
                finishWait();
                refreshViewCount--;
            }
        }
        layoutView();
        updateView();
    }

    /**
     * Run logic to layout controls according to current data.
     */
    public final void layoutView()
    {
        if (needsInitialization)
            initialize();

        if (refreshViewCount == 0)
        {
            try
            {
                beginWait();
                internalLayoutView();
            }
            finally
            {
                finishWait();
            }
        }
    }

    /**
     * Run logic needed before rendering the view controls updated data.
     */
    public final void updateView()
    {
        if (needsInitialization)
            initialize();

        if (refreshViewCount == 0)
        {
            try
            {
                beginWait();
                internalUpdateView();
            }
            finally
            {
                finishWait();
            }
        }
    }

    /**
     * Load the data to populate the view controls.
     */
    protected void internalRefreshView()
    {
    }

    /**
     * Run logic needed before rendering the view controls updated data.
     */
    protected void internalUpdateView()
    {
    }

    /**
     * Run logic to layout controls according to current data.
     */
    protected void internalLayoutView()
    {
    }

    /**
     * Override original paint() method so that we can perform initialize logic before the panel is
     * displayed to the user.
     *
     * @param g Graphics context for painting.
     */
    public void paint(Graphics g)
    {
        // While initialization or a refresh is pending, this paint draws nothing. It hands the
        // work to SafeGUI.start, which repaints afterwards. Only a paint with nothing pending
        // draws the panel.
        if (needsInitialization)
        {
            SafeGUI.start(new Runnable()
                {
                    public void run()
                    {
                        initialize();
                        repaint();
                    }
                });
        }
        else if (needsRefresh)
        {
            SafeGUI.start(new Runnable()
                {
                    public void run()
                    {
                        refreshView();
                        repaint();
                    }
                });
        }
        else
        {
            super.paint(g);
        }
    }

    /**
     * Registers the listener with the selectable panel.
     */
    public void addActionListener(ActionListener l)
    {
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Removes the listener from the selectable panel.
     */
    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Notifies all added listeners.
     */
    protected void fireActionPerformed(ActionEvent event)
    {
        Object[] listeners = listenerList.getListenerList();

        // The list holds class/listener pairs. Walking back from the end notifies in reverse order
        // of registration.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ActionListener.class)
            {
                ((ActionListener)listeners[i + 1]).actionPerformed(event);
            }
        }
    }
}
