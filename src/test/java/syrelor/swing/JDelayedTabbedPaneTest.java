/*
 * Checks that a tab whose content was built through initializeTabPanel before being shown is not
 * built a second time when it is first painted.
 */
package syrelor.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class JDelayedTabbedPaneTest {

    @Test
    void aTabInitializedBeforeItsFirstPaintIsNotBuiltAgain() throws Exception {
        // A CopyOnWriteArrayList lets builds recorded from any thread be read safely by the test
        // thread.
        List<Object> built = new CopyOnWriteArrayList<Object>();
        JDelayedTabbedPane pane = new JDelayedTabbedPane()
            {
                public Component initializeComponent(Object key)
                {
                    built.add(key);
                    return new JLabel(key.toString());
                }
            };
        pane.addTab("notes", "Notes");
        pane.initializeTabPanel("notes");

        Container tab = (Container)pane.getComponentAt(0);
        tab.setSize(100, 100);
        Graphics g = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setClip(0, 0, 100, 100);
        tab.paint(g);
        // The pause gives any build started by the paint time to finish before the record is
        // checked.
        Thread.sleep(500);
        assertEquals(List.of("notes"), built);
        // A single child shows the paint added no second component to the tab.
        assertEquals(1, tab.getComponentCount());
    }
}
