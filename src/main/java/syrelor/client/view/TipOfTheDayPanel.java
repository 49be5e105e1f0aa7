/*
 * Shows one usage tip per page in an editor pane fetched over HTTP, with previous, next and close
 * buttons and a show-on-start checkbox. The constructor reads the tip count from the first line of
 * the base address's response and picks a starting tip from the day of the year.
 * internalUpdateView loads the page for the current tip and syncs the checkbox with LocalSettings.
 * The close button, or any failure while loading a page, fires a "close" action to listeners such
 * as TipOfTheDayDialog.
 */
package syrelor.client.view;

import syrelor.client.controller.LocalSettings;
import syrelor.swing.JPanelEnhanced;
import syrelor.util.CommonString;
import syrelor.util.IOUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TipOfTheDayPanel extends JPanelEnhanced {
    /**
     * The base address is fetched plain to get the count, and with a tip query parameter to get
     * each page.
     */
    private static final String TIP_PATH="http://tips.example/tip.jsp";

    /**
     * Previous and next can move this below zero or past numTips; internalUpdateView folds it back
     * into range.
     */
    private int tipNumber = 0;
    private int numTips = 0;

    private JEditorPane editorPane;
    private JCheckBox showOnStartCheckBox;
    private JButton backButton;
    private JButton nextButton;
    private JButton closeButton;

    public TipOfTheDayPanel() {
        editorPane = new JEditorPane();
        showOnStartCheckBox = new JCheckBox();
        backButton = new JButton();
        nextButton = new JButton();
        closeButton = new JButton();

        setLayout(new GridBagLayout());

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(backButton);
        buttonsPanel.add(nextButton);
        buttonsPanel.add(closeButton);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.getViewport().add(editorPane);

        add(scrollPane, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(showOnStartCheckBox, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(buttonsPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        showOnStartCheckBox.setText(CommonString.LABEL_TIP_SHOW_ON_START.text());
        backButton.setText(CommonString.BUTTON_PREVIOUS.text());
        nextButton.setText(CommonString.BUTTON_NEXT.text());
        closeButton.setText(CommonString.BUTTON_CLOSE.text());

        showOnStartCheckBox.addActionListener(onToggleTips);
        backButton.addActionListener(onPrevious);
        nextButton.addActionListener(onNext);
        closeButton.addActionListener(onClose);

        editorPane.setEditable(false);
        try {
            URL page = new URL(TIP_PATH);
            InputStream inputStream = (InputStream) page.openConnection().getContent();
            // The first line of the response must be a decimal count; a non-number or a fetch
            // failure leaves numTips at 0.
            String line = IOUtil.readLine(inputStream);
            numTips = Integer.parseInt(line);
            Calendar calendar = Calendar.getInstance();
            // For example, day 45 with 10 tips gives index 5, so the first page requested is tip
            // 6.
            tipNumber = calendar.get(Calendar.DAY_OF_YEAR) % numTips;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        setPreferredSize(new Dimension(500, 400));
    }

    protected void internalRefreshView() {
        updateView();
    }

    protected void internalUpdateView() {
        showOnStartCheckBox.setSelected(LocalSettings.getBoolean(LocalSettings.Setting.SHOW_TIPS));
        try {
            // Tip numbers are 1-based: with 10 tips, tipNumber 5 requests tip 6, and tipNumber -1
            // gives abs 1 and requests tip 2. When numTips is 0 the modulo throws
            // ArithmeticException and the catch closes the panel.
            editorPane.setPage(TIP_PATH + "?tip=" + (Math.abs(tipNumber) % numTips + 1));
        }
        catch (Exception e) {
            // Passing null works because onClose never reads its event argument.
            onClose.actionPerformed(null);
        }
    }

    private transient ActionListener onToggleTips = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Writes the checkbox state to LocalSettings on each toggle, without waiting for
            // close.
            LocalSettings.putBoolean(LocalSettings.Setting.SHOW_TIPS, showOnStartCheckBox.isSelected());
        }
    };

    private transient ActionListener onClose = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The "close" command is what the owning dialog checks for before disposing.
            ActionEvent event = new ActionEvent(TipOfTheDayPanel.this, ActionEvent.ACTION_PERFORMED, "close", System.currentTimeMillis(), 0);
            fireActionPerformed(event);
        }
    };

    private transient ActionListener onPrevious = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Only shifts the index; the range folding happens when updateView builds the page
            // address.
            tipNumber--;
            updateView();
        }
    };

    private transient ActionListener onNext = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            tipNumber++;
            updateView();
        }
    };
}
