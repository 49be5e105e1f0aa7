package syrelor.swing;

import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Settings panel design using a list and card layouts.
 */
public abstract class JSettingsPanel extends JSlidingPane
{
    /**
     * Data model for list of options.
     */
    private DefaultListModel optionsModel;

    /**
     * List of options.
     */
    private JList optionsList;

    /**
     * {@link CardLayout} for option panels.
     */
    private CardLayout optionCardsLayout;

    /**
     * Container for option panels.
     */
    private JPanel optionCardsPanel;

    /**
     * Container for buttons.
     */
    private JPanel buttonBar;

    /**
     * Common Ok button.
     */
    private JButton okButton;

    /**
     * Common Cancel button.
     */
    private JButton cancelButton;

    /**
     * Common Save button.
     */
    private JButton saveButton;

    /**
     * Common Reload button.
     */
    private JButton reloadButton;

    /**
     * Constructor.
     */
    public JSettingsPanel()
    {
        optionsModel = new DefaultListModel();
        optionsList = new JList();
        optionCardsLayout = new CardLayout();
        optionCardsPanel = new JPanel();
        buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        optionCardsPanel.setLayout(optionCardsLayout);

        JScrollPane optionsScroll = new JScrollPane();

        optionsScroll.getViewport().add(optionsList);
        optionsScroll.setPreferredSize(new Dimension(200, 100));
        // The minimum equals the 200x100 preferred size, so GridBagLayout cannot shrink the list
        // below it.
        optionsScroll.setMinimumSize(optionsScroll.getPreferredSize());

        JPanel leftPanel = new JPanel(new GridBagLayout());
        // The list row takes all vertical weight, while the button bar row (weighty 0) keeps its
        // preferred height.
        leftPanel.add(optionsScroll,
            new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 0, 3, 0), 2, 2));

        leftPanel.add(buttonBar,
            new GridBagConstraints(0, 1, 1, 1, 1.0d, 0.d, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 2, 2));
        leftPanel.setPreferredSize(new Dimension(200, 50));
        leftPanel.setOpaque(false);

        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.add(optionCardsPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 0, 3, 0), 2, 2));

        centerPanel.setOpaque(false);
        setBorderExpansion(true);
        setCentralComponent(centerPanel);
        setSlidableComponent(leftPanel);
        setDividerLocation(3);

        // Registered before the initial selection, so that selection goes through updateView.
        optionsList.addListSelectionListener(optionsListener);
        optionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        optionsList.setSelectedValue(CommonString.SETTINGS_OPTION_CONNECTION.text(), true);

        // Freezes the preferred size computed now, before any cards or buttons are added.
        setPreferredSize(getPreferredSize());
    }

    /**
     * Adds a common Ok button.
     */
    public void addOkButton()
    {
        // Each call makes a new button. Calling it twice adds a second one, and the field keeps
        // only the latest.
        SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    okButton = new JButton();
                    okButton.setOpaque(false);
                    buttonBar.add(okButton);
                    okButton.addActionListener(okAction);
                    UICollection.setButton(okButton, UICollection.ButtonType.BUTTON_OK);
                }
            });
    }

    /**
     * Adds a common Cancel button.
     */
    public void addCancelButton()
    {
        SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    cancelButton = new JButton();
                    cancelButton.setOpaque(false);
                    buttonBar.add(cancelButton);
                    cancelButton.addActionListener(cancelAction);
                    UICollection.setButton(cancelButton, UICollection.ButtonType.BUTTON_CANCEL);
                }
            });
    }

    /**
     * Adds a common Save button.
     */
    public void addSaveButton()
    {
        SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    saveButton = new JButton();
                    saveButton.setOpaque(false);
                    buttonBar.add(saveButton);
                    saveButton.addActionListener(saveAction);
                    UICollection.setButton(saveButton, UICollection.ButtonType.BUTTON_SAVE);

                    // Ctrl+S reaches saveAction whenever the button's window has focus, not only
                    // when the button does.
                    saveButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                        KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "Save");
                    saveButton.getActionMap().put("Save", saveAction);
                }
            });
    }

    /**
     * Adds a common Reload button.
     */
    public void addReloadButton()
    {
        SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    reloadButton = new JButton();
                    reloadButton.setOpaque(false);
                    buttonBar.add(reloadButton);
                    reloadButton.addActionListener(reloadAction);
                    UICollection.setButton(reloadButton, UICollection.ButtonType.BUTTON_RELOAD);

                    // F5 with no modifiers reaches reloadAction whenever the button's window has
                    // focus.
                    reloadButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                        KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Reload");
                    reloadButton.getActionMap().put("Reload", reloadAction);
                }
            });
    }

    /**
     * Create and add an option panel to the view.
     *
     * @param component Panel component to host.
     * @param card Settings card to use for caption.
     */
    public void addCard(Component component, SettingsCard card)
    {
        // The card's name() is the CardLayout key and toString() is the list caption, so names
        // must differ for each card to be reachable.
        optionCardsPanel.add(component, card.name());
        optionsModel.addElement(card);
        // The same model is set again after every addition. Setting a model clears the list
        // selection.
        optionsList.setModel(optionsModel);
    }

    /**
     * Utility to create a standard styled heading.
     *
     * @param label Heading label text.
     *
     * @return Instance of JPanel containing heading styled label.
     */
    public JPanel createHeadingPanel(String label)
    {
        JPanel headingLabelPanel = new JPanel();
        JLabel headingLabel = new JLabel(label);
        Font font = headingLabel.getFont();
        // Italic and 4 points larger than the label font, so 12 becomes 16.
        headingLabel.setFont(font.deriveFont(Font.ITALIC, font.getSize() + 4));

        headingLabelPanel.setOpaque(true);
        headingLabelPanel.setLayout(new GridBagLayout());
        headingLabelPanel.add(headingLabel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 2, 0));

        headingLabelPanel.setBackground(ColorTableManager.Colors.RECORD_TITLE_BACKGROUND.color());
        headingLabelPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.RECORD_TITLE.color()));

        return headingLabelPanel;
    }

    /**
     * Create a generic option panel used to wrap an option card view. Intended to make it easy to
     * add views with heading captions without having to understand much about layout managers.
     *
     * @param label Standard heading caption.
     * @param component Content component.
     *
     * @return Instance of JPanel containing heading styled label and managed panel.
     */
    public JPanel createOptionCardPanel(String label, JComponent component)
    {
        JPanel optionCardPanel = new JPanel();
        optionCardPanel.setOpaque(false);
        optionCardPanel.setLayout(new BorderLayout());

        JComponent heading = createHeadingPanel(label);
        optionCardPanel.add(heading, BorderLayout.NORTH);
        optionCardPanel.add(component, BorderLayout.CENTER);
        Border border = TrayBorderFactory.createBorder();
        // Replaces any border the content component already had.
        component.setBorder(border);

        return optionCardPanel;
    }

    /**
     * Run logic needed before rendering the view controls updated data.
     */
    protected void internalUpdateView()
    {
        // With no selection the instanceof test fails, and the shown card stays as it was.
        if (optionsList.getSelectedValue() instanceof SettingsCard)
        {
            optionCardsLayout.show(optionCardsPanel,
                ((SettingsCard)optionsList.getSelectedValue()).name());
        }

        updateButtons();
    }

    /**
     * Called when the Ok button is pressed.
     */
    public abstract void onOk();

    /**
     * Called when the Save button is pressed.
     */
    public abstract void onSave();

    /**
     * Called when the Cancel button is pressed.
     */
    public abstract void onCancel();

    /**
     * Called when the Reload button is pressed.
     */
    public abstract void onReload();

    /**
     * Returns true if form inputs have changed.
     *
     * @return True if inputs are dirty.
     */
    public abstract boolean isChanged();

    /**
     * Invokes onSave().
     */
    private Action saveAction = new AbstractAction()
        {
            /**
             * actionPerformed
             *
             * @param e ActionEvent
             */
            public void actionPerformed(ActionEvent e)
            {
                onSave();
            }
        };

    /**
     * Invokes onOk().
     */
    private Action okAction = new AbstractAction()
        {
            /**
             * actionPerformed
             *
             * @param e ActionEvent
             */
            public void actionPerformed(ActionEvent e)
            {
                onOk();
            }
        };

    /**
     * Invokes onReload().
     */
    private Action reloadAction = new AbstractAction()
        {
            /**
             * actionPerformed
             *
             * @param e ActionEvent
             */
            public void actionPerformed(ActionEvent e)
            {
                onReload();
            }
        };

    /**
     * Invokes onCancel().
     */
    private Action cancelAction = new AbstractAction()
        {
            /**
             * actionPerformed
             *
             * @param e ActionEvent
             */
            public void actionPerformed(ActionEvent e)
            {
                onCancel();
            }
        };

    /**
     * Listener for options panel selection.
     */
    private transient ListSelectionListener optionsListener = new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // An emptied selection is replaced by the first index of the changed range, so
                // clearing it reselects a card.
                if (optionsList.getSelectedValue() == null)
                    optionsList.setSelectedIndex(e.getFirstIndex());

                // Runs the update pass, which shows the chosen card and refreshes the Save button
                // state.
                updateView();
            }
        };

    public void updateButtons()
    {
        // Save is enabled only while isChanged() reports edits. Without a Save button this does
        // nothing.
        if (saveButton != null)
            saveButton.setEnabled(isChanged());
    }

    /**
     * Settings card interface.
     */
    public interface SettingsCard
    {
        /**
         * The list shows this text for the card.
         */
        public String toString();

        /**
         * The CardLayout key for the card; it must be unique among cards.
         */
        public String name();
    }

    /**
     * Transparent scroll pane.
     */
    public class TransparentScrollPane extends JScrollPane
    {
        /**
         * Constructor.
         */
        public TransparentScrollPane()
        {
            super();

            init();
        }

        /**
         * Constructor.
         *
         * @param component Component to wrap.
         */
        public TransparentScrollPane(Component component)
        {
            super(component);

            init();
        }

        /**
         * Internal routine to configure transparent scroll pane.
         */
        private void init()
        {
            setBackground(Color.white);
            getViewport().setBackground(Color.white);

            // Opacity is turned off after the white background is set, so the parent shows
            // through. The white only shows if opacity is enabled again.
            setOpaque(false);
            getViewport().setOpaque(false);

            JScrollBar horizontalScrollBar = getHorizontalScrollBar();

            if (horizontalScrollBar != null)
                horizontalScrollBar.setOpaque(false);

            JScrollBar verticalScrollBar = getVerticalScrollBar();

            if (verticalScrollBar != null)
                verticalScrollBar.setOpaque(false);
        }
    }
}
