/*
 * Places a central component and a slidable component side by side inside a hand-positioned inner
 * panel, separated by a divider bar, and animates the slidable one in and out along one edge.
 * doLayout sets every child's bounds from where, slidableSize, offset and the border flag. The
 * mouse listeners change slidableSize while the divider is dragged, and they call toggleExpanded
 * when a button is clicked. toggleExpanded flips the expanded flag and starts a background thread
 * that repeatedly calls setExpansion, which moves offset toward 0 (shown) or minus slidableSize
 * (hidden) and reruns doLayout on the event dispatch thread. Nothing is laid out and the divider
 * cannot be dragged until both components are set, because doLayout and the divider hover check
 * require both to be non-null.
 */
package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class implements a slidable panel of information.
 */
public class JSlidingPane extends JPanelEnhanced {

    /**
     * Values for where, passed to setDividerLocation and naming the side the slidable component
     * sits on; the layout, cursor and image switches treat any other value as WEST, while
     * getPreferredSize returns a zero size for it.
     */
    public static final int NORTH = 1;
    public static final int SOUTH = 2;
    public static final int WEST = 3;
    public static final int EAST = 4;

    // The orientation of the component and slide.
    private int where = WEST;

    // The main panel.
    private JPanel mainPanel;

    // The component which opens and closes.
    private JComponent slidableComponent;

    // The non-slidable component.
    private JComponent centralComponent;

    // The expansion bar and JImage button.
    private JPanel expansionBar;
    /**
     * Image button in the edge strip that toggles expansion on a click; doLayout shows its bar
     * only when border is true.
     */
    private JImage expansionButton;

    // The resizable divider bar and JImage button.
    private JPanel dividerBar;
    /**
     * Image button centred in the divider; a click on it while the pointer is over the divider
     * toggles expansion.
     */
    private JImage dividerButton;

    // Whether resizing is permitted.
    private boolean resize;

    // The size of the divider.
    private int dividerSize = 8;

    // The percentage of the space which the sliding component should take.
    private double percentage = 0;

    // The slidable size.
    private int slidableSize = 0;

    // The slidable size based on the slidable percentage.
    private int percentageSlidableSize = 0;

    // The slidable minimum size.
    private int slidableMinimum = 25;

    // The non-sliding component minimum size.
    private int centralMinimum = 25;

    // Whether the divider bar will be visible when the sliding component is
    // adjacent the divider.
    private boolean resizable = true;

    // Whether the sliding component is against the border of the container.
    private boolean border = false;

    // The offset of the sliding component as it moves between the open and
    // closed positions.
    private int offset = 0;

    // The time at which the sliding will be done.
    private long slideEnd = 0;

    // The time at which a refresh occurred.
    private long slideLastRefresh = 0;

    // The distance from the left side of the panel to the drag point
    // when clicked.
    private int dragOffset = 0;

    // Whether the mouse is on the dividerBar button.
    private boolean onButton = false;

    // Whether the mouse is on the expansion button.
    private boolean onExpansion = false;

    // Whether the sliding component is expanded.
    private boolean expanded = true;

    // whether the mouse is over the divider.
    private boolean onExpander = false;

    // Whether expanding the splitter is in progress.
    private boolean expanding;

    /**
     * Construct a new JSlidingPane.
     */
    public JSlidingPane() {

        // The inner panel has no layout manager, so doLayout positions the divider and both
        // components with setBounds; making it non-opaque lets this pane's background show
        // through.
        mainPanel = new JPanel();
        mainPanel.setOpaque(false);
        mainPanel.setLayout(null);

        // This pane has no layout manager either; the doLayout override places mainPanel and
        // expansionBar directly.
        setLayout(null);

        // Create the divider button.
        dividerBar = new JPanel();
        // A single GridBagLayout cell with CENTER anchor and NONE fill keeps the button at its
        // natural size, centred in the bar, whatever bounds doLayout gives the bar.
        dividerBar.setLayout(new GridBagLayout());
        dividerBar.setOpaque(false);

        dividerButton = new JImage();
        dividerBar.add(dividerButton,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        dividerButton.setOpaque(false);
        // The image is drawn for the current value of where, so setDividerLocation has to
        // regenerate it when the orientation changes.
        dividerButton.setImage(createDividerImage());

        // Create the expansion button.
        expansionBar = new JPanel();
        expansionBar.setLayout(new GridBagLayout());
        expansionBar.setOpaque(false);

        expansionButton = new JImage();
        expansionBar.add(expansionButton,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        expansionButton.setOpaque(false);
        // Both buttons show the same dotted image.
        expansionButton.setImage(createDividerImage());

        // The divider bar lives inside mainPanel next to the two components added later, so
        // mainPanel.getComponentAt can tell when the pointer is over it; the expansion bar sits on
        // this pane, outside mainPanel.
        mainPanel.add(dividerBar);

        add(mainPanel);
        add(expansionBar);

        // Field initializers run before this constructor body, so the listener fields are already
        // assigned here. Divider hover and drag events come from mainPanel, so their coordinates
        // are in mainPanel space, and clicks on the expansion image come from the image itself.
        expansionButton.addMouseListener(expansionMouseListener);
        mainPanel.addMouseListener(dividerMouseListener);
        mainPanel.addMouseMotionListener(dividerMouseMotionListener);
    }

    /**
     * The listener interface for receiving divider bar mouse motion events.
     */
    private transient MouseMotionListener dividerMouseMotionListener =
        new MouseMotionListener() {

        // Resizes only during a drag that mousePressed started over the divider. Each case takes
        // the new size from the pointer and dragOffset, raises it to slidableMinimum, then lowers
        // it so the central component keeps centralMinimum; the upper clamp runs last and wins
        // when the pane is too small for both. Example for WEST with width 400 and divider 8: the
        // maximum is 400 - 8 - 25 = 367, so a pointer at x = 500 with dragOffset 3 gives 497,
        // which is clamped to 367.
        @Override
        public void mouseDragged(MouseEvent event) {
            if (onExpander && expanding) {
                switch (where) {
                case NORTH:
                    // The slidable component is at the top, so its height grows as the pointer
                    // moves down.
                    slidableSize = (event.getY() - dragOffset);
                    if (slidableSize < slidableMinimum) {
                        slidableSize = slidableMinimum;
                    }
                    if ((getHeight() - slidableSize - dividerSize)
                        < centralMinimum) {
                        slidableSize = (getHeight() - dividerSize
                            - centralMinimum);
                    }
                    // Lays out at once instead of waiting for a revalidate, and validates the
                    // slidable component so its own children fit the new size.
                    doLayout();
                    slidableComponent.validate();
                    break;

                case SOUTH:
                    // The slidable component is at the bottom, so its height is measured up from
                    // the bottom edge. Example: height 300 and size 100, pressed at y = 195 gives
                    // dragOffset -5; dragging to y = 150 gives -5 - (150 - 300) = 145, so the size
                    // grew by the 45 pixels the pointer moved.
                    slidableSize = dragOffset
                        - (event.getY() - getHeight());
                    if (slidableSize < slidableMinimum) {
                        slidableSize = slidableMinimum;
                    }
                    if ((getHeight() - slidableSize - dividerSize)
                        < centralMinimum) {
                        slidableSize = (getHeight() - dividerSize
                            - centralMinimum);
                    }
                    doLayout();
                    slidableComponent.validate();
                    break;

                case EAST:
                    // Mirror of SOUTH along the x axis: the size grows as the pointer moves left
                    // from the right edge.
                    slidableSize = dragOffset
                        - (event.getX() - getWidth());
                    if (slidableSize < slidableMinimum) {
                        slidableSize = slidableMinimum;
                    }
                    if ((getWidth() - slidableSize - dividerSize)
                        < centralMinimum) {
                        slidableSize = (getWidth() - dividerSize
                            - centralMinimum);
                    }
                    doLayout();
                    slidableComponent.validate();
                    break;

                case WEST:
                default:
                    // The slidable component is at the left, so its width follows the pointer x
                    // minus the grab offset.
                    slidableSize = (event.getX() - dragOffset);
                    if (slidableSize < slidableMinimum) {
                        slidableSize = slidableMinimum;
                    }
                    if ((getWidth() - slidableSize - dividerSize)
                        < centralMinimum) {
                        slidableSize = (getWidth() - dividerSize
                            - centralMinimum);
                    }
                    doLayout();
                    slidableComponent.validate();
                    break;
                }
            }
        }

        // Keeps two hover flags: onExpander is true while the pointer is over the divider bar, and
        // only when both components are set; onButton is true while it is over the button inside
        // that bar. The cursor is updated only when a flag changes.
        @Override
        public void mouseMoved(MouseEvent event) {
            if (!onExpander) {
                if ((mainPanel.getComponentAt(event.getPoint())
                        == dividerBar)
                        && (slidableComponent != null)
                        && (centralComponent != null)) {
                    onExpander = true;
                    setCursor();
                }
            } else {
                if ((onExpander) && (mainPanel.getComponentAt(
                            event.getPoint()) != dividerBar)) {
                    onExpander = false;
                    onButton = false;
                    setCursor();
                }
            }
            // Event coordinates are in mainPanel space, so the bar's position is subtracted to
            // hit-test the button inside the bar.
            if (onExpander) {
                if ((onButton) && (dividerBar.getComponentAt(
                            event.getX() - dividerBar.getX(),
                            event.getY() - dividerBar.getY())
                        != dividerButton)) {
                    onButton = false;
                    setCursor();
                } else if ((!onButton) && (dividerBar.getComponentAt(
                            event.getX() - dividerBar.getX(),
                            event.getY() - dividerBar.getY())
                        == dividerButton)) {
                    onButton = true;
                    setCursor();
                }
            }
        }
    };

    /**
     * The listener interface for receiving divider bar mouse events.
     */
    private transient MouseListener dividerMouseListener =
        new MouseListener() {

        @Override
        public void mouseClicked(MouseEvent event) {
            // The flags are cleared and the cursor is reset after toggling; the next mouseMoved
            // computes them again from the pointer position.
            if (onExpander && onButton) {
                toggleExpanded();
                onExpander = false;
                onButton = false;
                setCursor();
            }
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // isResizable is false while collapsed or when resizing is switched off, so no drag
            // starts then. dragOffset stores how far from the divider's edge the pointer was
            // grabbed, so the divider keeps that distance while dragged. Example for WEST: size
            // 150 and a press at x = 153 give offset 3, and a later drag to x = 203 gives size
            // 200.
            if (onExpander && isResizable()) {
                expanding = true;
                switch (where) {
                case NORTH:
                    dragOffset = event.getY() - slidableSize;
                    break;

                case SOUTH:
                    dragOffset = event.getY()
                        - (getHeight() - slidableSize);
                    break;

                case EAST:
                    dragOffset = event.getX()
                        - (getWidth() - slidableSize);
                    break;

                case WEST:
                default:
                    dragOffset = event.getX() - slidableSize;
                    break;
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // The hover flags are taken again from the release point because the pointer may have
            // left the bar during the drag. expanding is cleared afterwards, which ends the
            // resize.
            onExpander = (mainPanel.getComponentAt(event.getPoint())
                == dividerBar);
            onButton = onExpander ? (dividerBar.getComponentAt(
                event.getX() - dividerBar.getX(),
                event.getY() - dividerBar.getY()) == dividerButton) : false;
            setCursor();
            expanding = false;
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
            // While a drag is in progress the flags are kept, because mouseDragged requires
            // onExpander; clearing it would stop a resize as soon as the pointer left mainPanel.
            if (!expanding) {
                onExpander = false;
                onButton = false;
            }
            setCursor();
        }
    };

    /**
     * The listener interface for receiving expansion bar mouse events.
     */
    private transient MouseListener expansionMouseListener =
        new MouseListener() {

        @Override
        public void mouseClicked(MouseEvent event) {
            // The expansion button toggles regardless of the resizable setting.
            toggleExpanded();
            setCursor();
        }

        @Override
        public void mousePressed(MouseEvent event) {
        }

        @Override
        public void mouseReleased(MouseEvent event) {
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            onExpansion = true;
            setCursor();
        }

        @Override
        public void mouseExited(MouseEvent event) {
            onExpansion = false;
            setCursor();
        }
    };

    /**
     * Set the cursor type by the mouse position over the panel.
     */
    private void setCursor() {
        // Priority order: a hand over either button, then a side-specific resize arrow over the
        // divider only while isResizable holds, otherwise the default cursor.
        if ((onButton) || (onExpansion)) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } else if (isResizable() && onExpander) {
            switch (where) {
            case NORTH:
                setCursor(
                    new Cursor(Cursor.N_RESIZE_CURSOR));
                break;

            case SOUTH:
                setCursor(
                    new Cursor(Cursor.S_RESIZE_CURSOR));
                break;

            case EAST:
                setCursor(
                    new Cursor(Cursor.E_RESIZE_CURSOR));
                break;

            case WEST:
            default:
                setCursor(
                    new Cursor(Cursor.W_RESIZE_CURSOR));
                break;
            }
        } else {
            setCursor(
                new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Get whether the sliding component is resizable.
     *
     * @return - whether resizing a divider is permitted.
     */
    public boolean isResizable() {
        // A collapsed pane reports not resizable even when resizable is true; mousePressed and
        // setCursor rely on this combined test.
        return expanded && resizable;
    }

    /**
     * Set whether the sliding component is resizable.
     *
     * @param resizable - whether resizing is permitted.
     */
    public void setResizable(boolean resizable) {
        // In border mode doLayout reads this flag directly to decide whether to show the divider
        // bar, so the change takes effect on the next layout.
        this.resizable = resizable;
    }

    /**
     * Get whether resizing is permitted, regardless of the expansion state.
     *
     * @return - the resizable setting.
     */
    public boolean getResizable() {
        return resizable;
    }

    /**
     * Set whether the sliding component is expanded or collapsed.
     *
     * @param expanded - whether the sliding component is expanded.
     */
    public void setExpanded(boolean expanded) {
        // Toggles only when the state really changes, so repeated calls with the same value start
        // no animation.
        if (this.expanded != expanded) {
            toggleExpanded();
        }
    }

    /**
     * Get whether the sliding component is expanded or collapsed.
     *
     * @return - whether the sliding component is expanded.
     */
    public boolean isExpanded() {
        return expanded;
    }

    // The thread used to manage the animation.
    private transient Thread slideThread = null;

    // The time to use when showing or hiding the expander panel.
    private long slideTime = 500;

    /**
     * Set whether the sliding component is expanded and collapsed.
     */
    private void toggleExpanded() {

        // The flag is flipped first. If an animation thread is already running, no new one starts:
        // the running thread reads the new value on its next step and heads for the other end
        // within the time left before slideEnd.
        expanded = !expanded;

        if (slideThread == null) {

            // Both timestamps start from now, so the first step measures its elapsed time from
            // this call.
            slideLastRefresh = System.currentTimeMillis();

            // Set the first slide ending.
            slideEnd = System.currentTimeMillis() + slideTime;

            // Create a slidable thread.
            slideThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // setExpansion sets slideEnd to 0 once offset reaches its target. After
                        // the deadline, remaining is zero or negative and setExpansion jumps
                        // straight to the target, so the loop always ends.
                        while (slideEnd != 0) {

                            long remaining = slideEnd
                                - System.currentTimeMillis();

                            setExpansion(remaining);

                            if (slideEnd != 0) {
                                try {
                                    // Steps are about 25 ms apart, which gives roughly 20 steps
                                    // over the default 500 ms.
                                    Thread.sleep(25);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }

                        // Make sure to do a final repaint.
                        try {
                            // Swing painting belongs on the event dispatch thread, so the final
                            // repaint is sent there unless this code already runs on it.
                            if (SwingUtilities.isEventDispatchThread()) {
                                repaint();
                            } else {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        repaint();
                                    }
                                });
                            }
                        } catch (InterruptedException
                            | InvocationTargetException e) {
                            // The checked exceptions from invokeAndWait are wrapped so they can
                            // leave run.
                            throw new RuntimeException(e);
                        }
                    } finally {
                        // Clearing the reference in finally lets a later toggle start a fresh
                        // thread even if this one failed.
                        slideThread = null;
                    }
                }
            });

            slideThread.start();
        }

    }

    /**
     * Change the slide based on the time remaining for the slide operation.
     * If there is no time remaining, then do the slide instantaneously.
     *
     * @param remaining - the time remaining for the slide operation.
     */
    private void setExpansion(long remaining) {

        // distance is how far offset still has to move: to 0 when expanding, or to minus
        // slidableSize when collapsing.
        int distance = 0;

        if (expanded) {
            distance = -offset;
        } else {
            distance = -(slidableSize + offset);
        }

        int slideStep = 0;

        if (remaining <= 0) {
            slideStep = distance;
        } else {

            // The step covers the share of the distance that matches the time elapsed since the
            // last step, which keeps the motion linear up to the deadline. Example: collapsing
            // from offset 0 with size 200 and 500 ms left, a 25 ms step gives -200 / 500 * 25 =
            // -10. The next step has -190 over 475 ms, again -10 per 25 ms.
            long time = System.currentTimeMillis() - slideLastRefresh;
            double segment = (double) distance / (double) remaining;

            // The cast truncates toward zero, so a very short elapsed time can give a zero step;
            // the jump at the deadline still completes the slide.
            slideStep = (int) ((double) segment * (double) time);
        }

        offset = offset + slideStep;

        // Reaching or passing the target snaps offset to it exactly and sets slideEnd to 0, which
        // stops the animation loop.
        if ((offset <= -slidableSize) && !expanded) {
            offset = -slidableSize;
            slideEnd = 0;
            expanded = false;
        } else if ((offset >= 0) && expanded) {
            offset = 0;
            slideEnd = 0;
            expanded = true;
        }

        // Recorded after the step, so the next call measures only the time since this one.
        slideLastRefresh = System.currentTimeMillis();

        try {
            // doLayout touches Swing components, so it is run on the event dispatch thread. From
            // the animation thread, invokeAndWait blocks until the layout is done, so steps cannot
            // pile up.
            if (SwingUtilities.isEventDispatchThread()) {
                doLayout();
            } else {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        doLayout();
                    }
                });
            }
        } catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the central component of panel.
     *
     * @return - the central component.
     */
    public JComponent getCentralComponent() {
        return centralComponent;
    }

    /**
     * Set the central component of panel.
     *
     * @param component - the central component.
     */
    public void setCentralComponent(JComponent component) {
        // The previous component is removed from mainPanel before the new one is added; passing
        // null only removes it.
        if (centralComponent != null) {
            mainPanel.remove(centralComponent);
        }
        centralComponent = component;
        if (centralComponent != null) {
            mainPanel.add(centralComponent);
        }
    }

    /**
     * Set the percentage of the space which is given to the sliding component.
     *
     * @param percentage - the percentage of space to devote to the sliding
     * component.
     */
    public void setPercentage(double percentage) {
        // With a value above 0, doLayout takes the sliding size as this fraction of the height or
        // width on every layout; for example 0.25 of a 400-pixel width gives 100. A value of 0 or
        // less falls back to the preferred size. Both fields are zeroed so the next layout starts
        // from that size, fully shown.
        this.percentage = percentage;
        this.slidableSize = 0;
        this.offset = 0;
    }

    /**
     * Cause the setting of the slidable size to be calculated.
     */
    public void resetSlidableSize() {
        // Zero means unset: the next doLayout derives the size again from the percentage or the
        // component's preferred size. offset returns to 0, the fully shown position.
        this.slidableSize = 0;
        this.offset = 0;
    }

    /**
     * Set the slidable component of the panel.
     *
     * @param component - the slidable component.
     */
    public void setSlidableComponent(JComponent component) {
        if (slidableComponent != null) {
            mainPanel.remove(slidableComponent);
        }

        // Resetting before the swap makes the next layout size the new component from its own
        // preferred size.
        resetSlidableSize();

        slidableComponent = component;

        if (slidableComponent != null) {
            mainPanel.add(slidableComponent);
        }
    }

    /**
     * Set whether the sliding component will extend to the border.
     *
     * @param border - whether component will extend to window border.
     */
    public void setBorderExpansion(boolean border) {
        // Takes effect on the next doLayout: true reserves an edge strip of dividerSize for the
        // expansion button, and in that mode the divider bar is shown only when resizable is set.
        this.border = border;
    }

    /**
     * Lay out the JPanel.
     */
    @Override
    public void doLayout() {

        // Does nothing until both components are set, so the children keep whatever bounds they
        // had before.
        if ((slidableComponent != null) && (centralComponent != null)) {

            int w = getWidth();
            int h = getHeight();

            // Create the appropriate layout for the orientation of the
            // divider and sliding component.
            int width = w;
            int height = h;

            // Each case follows the same steps: fix slidableSize, cap it to the space left after
            // the divider, work out the central size from the visible part of the slidable (size
            // plus a negative offset), then place the children for the border or non-border mode.
            switch (where) {

            case NORTH:

                    // Calculate the current slidable size.
                    if (percentage > 0) {

                        if (percentage > 0) {
                            // Example: height 400 and percentage 0.3 give 120 pixels.
                            percentageSlidableSize = ((int) (
                                    (double) getHeight()
                                    * percentage));
                        }

                        // When collapsed, offset follows the new size so the component stays fully
                        // hidden. Because this runs on every layout, a positive percentage
                        // overrides any size set by dragging.
                        if (slidableSize != percentageSlidableSize) {
                            slidableSize = percentageSlidableSize;
                            if (!expanded) {
                                offset = -slidableSize;
                            }
                        }
                    } else if (slidableSize == 0) {
                        // Only an unset (zero) size is taken from the preferred height; sizes set
                        // by dragging are nonzero and so survive later layouts.
                        slidableSize =
                            (int) slidableComponent.getPreferredSize()
                            .getHeight();
                        if (!expanded) {
                            offset = -slidableSize;
                        }
                    }

                    int slidingHeight = slidableSize;

                    // Make sure that there is enough room for divider bar
                    // and remaining component.
                    height = height - dividerSize;

                    // The sliding height is capped at the space left after the divider, so the two
                    // together never exceed the pane height.
                    slidingHeight =
                        slidingHeight > height ? height : slidingHeight;

                    // height becomes the central height: the space left minus the visible part of
                    // the slidable component. Example: h = 300, divider 8, sliding 100, offset
                    // -40: 292 - 60 = 232.
                    height = height - (slidingHeight + offset);

                    int sliderHeight = h - height - dividerSize;

                    // In border mode the expansion strip takes the top dividerSize pixels and
                    // mainPanel starts below it.
                    if (border) {
                        expansionBar.setVisible(true);
                        expansionBar.setBounds(0, 0, width, dividerSize);
                        mainPanel.setBounds(0, dividerSize,
                            w, h - dividerSize);
                        // The slidable component sits at y = offset, so a negative offset moves it
                        // above mainPanel's top edge, where it is cut off; the divider and central
                        // component follow right after its visible part.
                        slidableComponent.setBounds(0, offset, width,
                            slidingHeight);
                        if (resizable) {
                            dividerBar.setVisible(true);
                            dividerBar.setBounds(0, offset + slidingHeight,
                                width, dividerSize);
                            centralComponent.setBounds(0,
                                offset + slidingHeight + dividerSize,
                                width, height);
                        } else {
                            dividerBar.setVisible(false);
                            centralComponent.setBounds(0,
                                offset + slidingHeight, width, height);
                        }
                        centralComponent.setBounds(0,
                            offset + slidingHeight, width, height);
                    } else {
                        // Without a border strip there is no expansion button; mainPanel fills the
                        // pane and the divider is always shown.
                        expansionBar.setVisible(false);
                        dividerBar.setVisible(true);
                        mainPanel.setBounds(0, 0, w, h);
                        slidableComponent.setBounds(0, offset, width,
                            slidingHeight);
                        dividerBar.setBounds(0, offset + slidingHeight,
                            width, dividerSize);
                        centralComponent.setBounds(0,
                            offset + slidingHeight + dividerSize,
                            width, height);
                    }
                    centralComponent.validate();

                    Graphics g = getGraphics();
                    if (g != null) {
                        g.setClip(0, 0, width,
                            offset + slidingHeight + dividerSize);
                    }
                    break;

            case SOUTH:

                    // Calculate the current slidable size.
                    if (percentage > 0) {

                        if (percentage > 0) {
                            percentageSlidableSize = ((int) (
                                (double) getHeight()
                                * percentage));
                        }

                        if (slidableSize != percentageSlidableSize) {
                            slidableSize = percentageSlidableSize;
                            if (!expanded) {
                                offset = -slidableSize;
                            }
                        }
                    } else if (slidableSize == 0) {
                        slidableSize =
                            (int) slidableComponent.getPreferredSize()
                            .getHeight();
                        if (!expanded) {
                            offset = -slidableSize;
                        }
                    }

                    // The slidable component is at the bottom: the central component starts at y =
                    // 0, and a negative offset enlarges it while the slidable component slides off
                    // the bottom edge.
                    slidingHeight = slidableSize;

                    // Make sure that there is enough room for
                    // divider bar and remaining component.
                    height = height - dividerSize;

                    slidingHeight =
                        slidingHeight > height ? height : slidingHeight;

                    height = height - (slidingHeight + offset);

                    sliderHeight = h - height - dividerSize;

                    // In border mode mainPanel stops dividerSize short of the bottom to leave room
                    // for the expansion strip.
                    if (border) {
                        expansionBar.setVisible(true);
                        dividerBar.setVisible(false);
                        mainPanel.setBounds(0, 0, w, h - dividerSize);
                        centralComponent.setBounds(0, 0, width, height);
                        if (resizable) {
                            dividerBar.setVisible(true);
                            dividerBar.setBounds(0, height, width,
                                dividerSize);
                            slidableComponent.setBounds(0, height + dividerSize,
                                width, slidingHeight);
                        } else {
                            dividerBar.setVisible(false);
                            slidableComponent.setBounds(0, height,
                                width, slidingHeight);
                        }
                        // height + sliderHeight always equals h - dividerSize, so the expansion
                        // bar sits in the bottom strip. Example: h = 300 and divider 8 put it at y
                        // = 292.
                        expansionBar.setBounds(0, height + sliderHeight,
                            width, dividerSize);
                    } else {
                        expansionBar.setVisible(false);
                        dividerBar.setVisible(true);
                        mainPanel.setBounds(0, 0, w, h);
                        centralComponent.setBounds(0, 0, width, height);
                        dividerBar.setBounds(0, height, width, dividerSize);
                        slidableComponent.setBounds(0, height + dividerSize,
                            width, slidingHeight);
                    }
                    centralComponent.validate();

                    g = getGraphics();
                    if (g != null) {
                        g.setClip(0, height, width, dividerSize + slidingHeight);
                    }
                    break;

            case EAST:

                    // Calculate the current slidable size.
                    if (percentage > 0) {

                        if (percentage > 0) {
                            percentageSlidableSize = ((int) (
                                (double) getWidth()
                                * percentage));
                        }

                        if (slidableSize != percentageSlidableSize) {
                            slidableSize = percentageSlidableSize;
                            if (!expanded) {
                                offset = -slidableSize;
                            }
                        }
                    } else if (slidableSize == 0) {
                        slidableSize =
                            (int) slidableComponent.getPreferredSize().getWidth();
                        if (!expanded) {
                            offset = -slidableSize;
                        }
                    }

                    // Same steps as the height-based cases, applied to widths.
                    int slidingWidth = slidableSize;

                    // Make sure that there is enough room for divider
                    // bar and remaining component.
                    width = width - dividerSize;

                    slidingWidth =
                        slidingWidth > width ? width : slidingWidth;

                    // Example: w = 400, divider 8, sliding 120, offset 0: the central width is 392
                    // - 120 = 272, and the divider starts at x = 272.
                    width = width - (slidingWidth + offset);

                    int sliderWidth = w - width - dividerSize;

                    if (border) {
                        expansionBar.setVisible(true);
                        // In border mode mainPanel stops dividerSize short of the right edge to
                        // leave the expansion strip.
                        mainPanel.setBounds(0, 0, w - dividerSize, h);
                        centralComponent.setBounds(0, 0, width, height);
                        if (resizable) {
                            dividerBar.setVisible(true);
                            dividerBar.setBounds(width, 0,
                                dividerSize, height);
                            slidableComponent.setBounds(width + dividerSize,
                                0, slidingWidth, height);
                        } else {
                            dividerBar.setVisible(false);
                            slidableComponent.setBounds(width, 0,
                                slidingWidth, height);
                        }
                        // width + sliderWidth always equals w - dividerSize, so the expansion bar
                        // sits in the right-hand strip.
                        expansionBar.setBounds(width + sliderWidth, 0,
                            dividerSize, height);
                    } else {
                        expansionBar.setVisible(false);
                        dividerBar.setVisible(true);
                        mainPanel.setBounds(0, 0, w, h);
                        centralComponent.setBounds(0, 0, width, height);
                        dividerBar.setBounds(width, 0, dividerSize, height);
                        slidableComponent.setBounds(width + dividerSize, 0,
                            slidingWidth, height);
                    }
                    centralComponent.validate();

                    g = getGraphics();
                    if (g != null) {
                        g.setClip(width, 0, dividerSize + slidingWidth, height);
                    }
                    break;

            // The slidable component is at the left and is shifted by offset, so collapsing moves
            // it off the left edge while the divider and central component follow its right edge.
            case WEST:
            default:

                    // Calculate the current slidable size.
                    if (percentage > 0) {

                        if (percentage > 0) {
                            percentageSlidableSize = ((int) (
                                (double) getWidth()
                                * percentage));
                        }

                        if (slidableSize != percentageSlidableSize) {
                            slidableSize = percentageSlidableSize;
                            if (!expanded) {
                                offset = -slidableSize;
                            }
                        }
                    } else if (slidableSize == 0) {
                        slidableSize =
                            (int) slidableComponent.getPreferredSize()
                                .getWidth();
                        if (!expanded) {
                            offset = -slidableSize;
                        }
                    }

                    slidingWidth = slidableSize;

                    // Make sure enough space for divider bar and
                    // remaining component.
                    width = width - dividerSize;

                    slidingWidth =
                        slidingWidth > width ? width : slidingWidth;

                    width = width - (slidingWidth + offset);

                    sliderWidth = w - width - dividerSize;

                    if (border) {
                        expansionBar.setVisible(true);
                        // In border mode the expansion strip takes the left dividerSize pixels,
                        // and mainPanel is shifted right by the same amount.
                        expansionBar.setBounds(0, 0, dividerSize, height);
                        mainPanel.setBounds(dividerSize, 0,
                            w - dividerSize, h);
                        slidableComponent.setBounds(offset, 0,
                            slidingWidth, height);
                        if (resizable) {
                            dividerBar.setVisible(true);
                            dividerBar.setBounds(offset + slidingWidth, 0,
                                dividerSize, height);
                            // width was computed from the full pane width, while mainPanel is
                            // dividerSize narrower in this mode; subtracting dividerSize again
                            // keeps the central component inside mainPanel.
                            centralComponent.setBounds(offset + slidingWidth
                                    + dividerSize, 0, width - dividerSize,
                                    height);
                        } else {
                            dividerBar.setVisible(false);
                            centralComponent.setBounds(
                                offset + slidingWidth, 0, width,
                                height);
                        }
                    } else {
                        expansionBar.setVisible(false);
                        dividerBar.setVisible(true);
                        mainPanel.setBounds(0, 0, w, h);
                        slidableComponent.setBounds(offset, 0,
                            slidingWidth, height);
                        dividerBar.setBounds(offset + slidingWidth,
                            0, dividerSize, height);
                        centralComponent.setBounds(offset + slidingWidth
                                + dividerSize, 0, width, height);
                    }
                    centralComponent.validate();

                    g = getGraphics();
                    if (g != null) {
                        g.setClip(0, 0, offset + slidingWidth + dividerSize,
                            height);
                    }
                    break;
            }
        }
    }

    /**
     * Get the preferred size for the panel.
     *
     * @return - the preferred size - based on expansion orientation.
     */
    @Override
    public Dimension getPreferredSize() {

        // Along the sliding axis the preferred sizes add up, plus the divider and, in border mode,
        // the expansion strip; across it the larger of the two wins. Example for NORTH with a
        // 200x150 central component, a 180x100 slidable one, divider 8 and border mode: 200 wide,
        // 150 + 100 + 8 + 8 = 266 high. A missing component counts as zero.
        int w = 0;
        int h = 0;

        switch (where) {

        case NORTH:
        case SOUTH:
            int w1 = centralComponent != null
                ? centralComponent.getPreferredSize().width : 0;
            int w2 = slidableComponent != null
                ? slidableComponent.getPreferredSize().width : 0;
            int h1 = centralComponent != null
                ? centralComponent.getPreferredSize().height : 0;
            int h2 = slidableComponent != null
                ? slidableComponent.getPreferredSize().height : 0;
            w = w1 > w2 ? w1 : w2;
            h = h1 + h2 + dividerSize + (border ? dividerSize : 0);
            break;

        case WEST:
        case EAST:
            w1 = centralComponent != null
                ? centralComponent.getPreferredSize().width : 0;
            w2 = slidableComponent != null
                ? slidableComponent.getPreferredSize().width : 0;
            h1 = centralComponent != null
                ? centralComponent.getPreferredSize().height : 0;
            h2 = slidableComponent != null
                ? slidableComponent.getPreferredSize().height : 0;
            w = w1 + w2 + dividerSize + (border ? dividerSize : 0);
            h = h1 > h2 ? h1 : h2;
            break;

        // An unrecognised orientation yields a zero preferred size.
        default:
            break;
        }

        return new Dimension(w, h);
    }

    /**
     * Set the divider bar location.
     *
     * @param where - the side of the sliding component (NORTH, SOUTH, WEST
     * or EAST).
     */
    public void setDividerLocation(int where) {
        // Both images are redrawn because their dots run along the new bar direction; slidableSize
        // is zeroed so the next layout measures along the new axis, and doLayout applies the
        // change at once.
        this.where = where;
        dividerButton.setImage(createDividerImage());
        expansionButton.setImage(createDividerImage());
        slidableSize = 0;
        doLayout();
    }

    /**
     * Create the dividerButton splitter button to be used to collapse and
     * expand the docked panel.
     *
     * @return - the image instance to be used as the object's icon.
     */
    private Image createDividerImage() {
        // Draws six dots along the bar, spaced dividerSize + 1 apart, on a transparent image
        // dividerSize - 2 pixels thick. Each dot is built from four colours derived from the
        // background with different adjustColor factors: an outer fill shifted by 2 pixels, a main
        // fill, an outline and an arc. Example with dividerSize 8: a 54x6 image with dots 5 pixels
        // across, 9 pixels apart.
        BufferedImage image = null;

        switch (where) {
        case NORTH:
        case SOUTH:
            int gap = dividerSize + 1;
            image = new BufferedImage(gap * 6, dividerSize - 2,
                BufferedImage.TYPE_INT_ARGB);
            int h = image.getHeight() - 1;
            Graphics2D g2 = image.createGraphics();
            g2.setColor(new Color(0, 0, 0, 0));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                 RenderingHints.VALUE_ANTIALIAS_ON);
            for (int i = 0; i < 6; ++i) {
                g2.setColor(ColorTableManager.adjustColor(getBackground(), 0.8));
                g2.fillOval(gap * i + 2, 2, h, h);
                g2.setColor(ColorTableManager.adjustColor(getBackground(), 1.2));
                g2.fillOval(gap * i, 0, h, h);
                g2.setColor(ColorTableManager.adjustColor(getBackground(), 0.7));
                g2.drawOval(gap * i, 0, h, h);
                g2.setColor(ColorTableManager.adjustColor(getBackground(), 1.1));
                g2.drawArc(gap * i, 0, h, h, 215, 400);
            }
            break;

        case WEST:
        case EAST:
        default:
            // Same drawing as the horizontal case with the axes swapped, so the dots run down a
            // vertical bar.
            gap = dividerSize + 1;
            image = new BufferedImage(dividerSize - 2, gap * 6,
                BufferedImage.TYPE_INT_ARGB);
            int w = image.getWidth() - 1;
            g2 = image.createGraphics();
            g2.setColor(new Color(0, 0, 0, 0));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                 RenderingHints.VALUE_ANTIALIAS_ON);
            for (int i = 0; i < 6; ++i) {
                g2.setColor(ColorTableManager.adjustColor(getBackground(), 0.8));
                g2.fillOval(2, gap * i + 2, w, w);
                g2.setColor(ColorTableManager.adjustColor(getBackground(), 1.2));
                g2.fillOval(0, gap * i, w, w);
                g2.setColor(ColorTableManager.adjustColor(getBackground(), 0.7));
                g2.drawOval(0, gap * i, w, w);
                g2.setColor(ColorTableManager.adjustColor(getBackground(), 1.1));
                g2.drawArc(0, gap * i, w, w, 215, 400);
            }
            break;
        }

        return image;
    }

}
