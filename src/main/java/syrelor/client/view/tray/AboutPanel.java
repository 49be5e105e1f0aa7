/*
 * Builds the about dialog: a banner above three read-only tabs showing the program title with its
 * full build version and author, the acknowledged libraries with a license note, and the available
 * translations with the author each one names. The static showAboutPanel wraps a new panel in a
 * plain message dialog, and createText gives every tab the same wrapping text area inside a scroll
 * pane.
 */
package syrelor.client.view.tray;

import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.StringTableManager;
import syrelor.util.Version;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * SyreLor simple tasks and issue tracking program.
 * About panel
 *
 * Version, author, acknowledged libraries and the available translations.
 */
@SuppressWarnings("serial")
public class AboutPanel extends JPanel
{
    /**
     * Shown in this order, one per line, in the acknowledgements tab.
     */
    private static final String[] LIBRARIES = { "JFreeChart / JCommon (Object Refinery Limited)", "JSON in Java (JSON.org)",
        "Apache Commons Logging, Codec, DBCP and Pool", "Apache XML-RPC", "Apache Lucene", "Compass", "HSQLDB",
        "MySQL Connector/J", "Microsoft JDBC Driver for SQL Server", "JavaMail / JavaBeans Activation Framework",
        "W3C Jigsaw", "FuseSource WikiText (Textile)" };

    public AboutPanel()
    {
        super(new BorderLayout());
        // Acknowledgements text: the heading, a blank line, each library indented by two spaces on
        // its own line, then a blank line and the license note.
        StringBuilder acknowledgements = new StringBuilder(CommonString.MESSAGE_ABOUT_ACKNOWLEDGEMENTS.text() + "\n\n");
        for (String library : LIBRARIES)
            acknowledgements.append("  ").append(library).append('\n');
        acknowledgements.append('\n').append(CommonString.MESSAGE_ABOUT_ACKNOWLEDGEMENTS_LICENSE.text());
        StringBuilder languages = new StringBuilder(CommonString.MESSAGE_ABOUT_LANGUAGES.text() + "\n\n");
        // Copying the languages into a TreeMap lists them in key order whatever order the returned
        // map has; a language whose string table has no AUTHOR entry is listed by its key alone,
        // otherwise " - " and the author follow it.
        for (Map.Entry<String, StringTableManager> language : new TreeMap<String, StringTableManager>(CommonString.getLanguageList()).entrySet())
        {
            String author = language.getValue().getString(CommonString.AUTHOR.name());
            languages.append("  ").append(language.getKey()).append(author == null ? "" : " - " + author).append('\n');
        }
        // Tabs are added as about, acknowledgements, languages; the first tab holds the title, the
        // full build version and the author string.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add(CommonString.TAB_ABOUT_ABOUT.text(), createText(CommonString.TITLE_SYRELOR.text() + " "
            + Version.getFullBuildVersion() + "\n\n" + CommonString.AUTHOR.text()));
        tabbedPane.add(CommonString.TAB_ABOUT_ACKNOWLEDGMENTS.text(), createText(acknowledgements.toString()));
        tabbedPane.add(CommonString.TAB_ABOUT_LANGUAGES.text(), createText(languages.toString()));
        // The banner sits at the top and the tabbed pane, added without a constraint, fills the
        // BorderLayout center.
        add(new JLabel(CommonImage.SETTINGS_BANNER.imageIcon()), BorderLayout.NORTH);
        add(tabbedPane);
    }

    private static JScrollPane createText(String text)
    {
        // 14 rows by 40 columns gives each tab its preferred size; word wrapping keeps long lines
        // inside that width instead of scrolling sideways.
        JTextArea textArea = new JTextArea(text, 14, 40);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        return new JScrollPane(textArea);
    }

    public static void showAboutPanel(JFrame parent)
    {
        // Builds a fresh panel on each call, so the language and version text are read again every
        // time the dialog opens.
        JOptionPane.showMessageDialog(parent, new AboutPanel(), CommonString.TITLE_ABOUT.text(), JOptionPane.PLAIN_MESSAGE);
    }
}
