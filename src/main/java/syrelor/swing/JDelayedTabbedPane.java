package syrelor.swing;

import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This class is an implementation of a JTabbedPane that uses a background thread
 * to delay the initialization of a tab until it is first painted. In some cases there is nothing
 * wrong with this class being used like a normal JTabbedPane, it will still work fine.<p>
 * <p/>
 * Extending JDelayedTabbedPane, overriding the initializeComponent(Object) method, and creating
 * tabs with unique keys using the addTab(Object,String) method are the basic requirements
 * for getting this to work.<p>
 * <p/>
 * When the tab is first painted the initializeComponent(Object) method will be called with the
 * key of that tab.
 *
 */
public abstract class JDelayedTabbedPane extends JTabbedPane
{

    public abstract Component initializeComponent(Object _key);

    private HashMap<Object, TabPanel> tabPanelMap = new HashMap<Object, TabPanel>();

    /**
     * Creates a new JDelayedTabbedPane object.
     */
    public JDelayedTabbedPane()
    {
        super();
    }

    public void addTab(Object _key, String _tab)
    {
        TabPanel tabPanel = new TabPanel(_key);
        addTab(_tab, tabPanel);
        tabPanelMap.put(_key, tabPanel);
    }

    public void addTab(Object _key, String _tab, int _index)
    {
        TabPanel tabPanel = new TabPanel(_key);
        add(tabPanel, _tab, _index);
        tabPanelMap.put(_key, tabPanel);
    }

    public Object getTabKey()
    {
        Component tabPanel = getSelectedComponent();
        if (tabPanel instanceof TabPanel)
            return ((TabPanel)tabPanel).key;
        else
            return null;
    }

    public int getTabIndex(Object _key)
    {
        TabPanel tabPanel = (TabPanel)tabPanelMap.get(_key);
        return indexOfComponent(tabPanel);
    }

    public void showTab(Object _key)
    {
        setSelectedComponent(tabPanelMap.get(_key));
    }

    public void initializeTabPanel(Object _key)
    {
        tabPanelMap.get(_key).initialize();
    }

    /**
     * Class TabPanel
     */
    private class TabPanel extends JPanel
    {

        private Object key;

        private volatile boolean initializing = false;

        private volatile boolean initialized = false;

        /**
         * Creates a new TabPanel object.
         */
        public TabPanel(Object _key)
        {
            key = _key;
            setLayout(new BorderLayout());
        }

        /**
         * Starts the delayed initialization on first paint and draws a progress text while it runs.
         */
        public void paint(Graphics g)
        {
            super.paint(g);
            if (!initialized)
            {
                initialized = true;
                initializing = true;
                Thread thread = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            initialize();
                            initializing = false;
                            repaint();
                        }
                    }
                );
                thread.start();
            }

            if (initializing)
            {
                long time = System.currentTimeMillis() % 1000;
                String text = "Initializing";
                text += (time > 0) ? "." : "";
                text += (time > 333) ? "." : "";
                text += (time > 666) ? "." : "";
                Font font = g.getFont();
                font = font.deriveFont(25.0f);
                FontMetrics fontmetrics = g.getFontMetrics(font);
                g.setFont(font);
                g.setColor(Color.LIGHT_GRAY);
                int ascent = fontmetrics.getAscent();
                int textWidth = fontmetrics.stringWidth(text);
                int x = (g.getClipBounds().x + (g.getClipBounds().width / 2)) - (textWidth / 2);
                int y = (g.getClipBounds().y + (g.getClipBounds().height / 2)) + (ascent / 2);
                g.drawString(text, x, y);

                Thread thread = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(200);
                            }
                            catch (InterruptedException ex)
                            {
                            }
                            JDelayedTabbedPane.this.repaint();
                        }
                    }
                );
                thread.start();
            }
        }

        private void initialize()
        {
            initialized = true;
            Component component = initializeComponent(key);
            if (component instanceof JDelayablePanel)
                ((JDelayablePanel)component).refreshView();
            SafeGUI.run(new Runnable()
                {
                    public void run()
                    {
                        add(component);
                        revalidate();
                    }
                }
            );
        }
    }
}
