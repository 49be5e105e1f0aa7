/*
 * Decides whether to ask an update server for a newer build and, when it does, posts a JSON
 * summary of local settings and system properties, then compares the build number in the reply
 * with a locally known build. startupUpdateCheck is the entry point: it asks the user once whether
 * checks are wanted and stores the answer in LocalSettings, then calls updateCheck. updateCheck
 * calls performUpdateCheck only when the stored last-check timestamp is more than seven days old.
 * performUpdateCheck saves a new timestamp only after a reply has been read and parsed, so a
 * failed request leaves the next startup free to try again.
 */
package syrelor.client;

import syrelor.client.controller.LocalSettings;
import syrelor.client.view.UpdateDialog;
import syrelor.swing.SwingUtil;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;
import syrelor.util.Version;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class UpdateChecker {
    /**
     * Endpoint that receives the posted JSON and must answer with a JSON object that has a numeric
     * build_number; the whole object is handed to UpdateDialog.
     */
    private final static String VERSION_PATH = "http://tracker-updates.example/update/release_version.jsp";

    /**
     * Runs a background check only when the stored timestamp, parsed in yyyyMMddHHmmss form, falls
     * before this moment minus seven days. An unreadable stored value makes parse throw, and the
     * catch only prints the trace, so no check runs.
     */
    public static void updateCheck(final JFrame frame) {
        try {
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            Date lastCheckDate = format.parse(LocalSettings.get(LocalSettings.Setting.LAST_CHECK_DATE));

            Calendar weekAgo = Calendar.getInstance();
            weekAgo.add(Calendar.DATE, -7);

            if (lastCheckDate.before(weekAgo.getTime())) {
                performUpdateCheck(frame, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isBackground false means the user asked for the check. It then ignores the stored last
     * detected build, and it reports both the up-to-date case and failures in message boxes.
     * Background checks stay silent unless a newer build is found.
     */
    public static void performUpdateCheck(final JFrame frame, final boolean isBackground) {
        try {
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            JSONObject localSettings = new JSONObject();
            localSettings.put("original_version", LocalSettings.get(LocalSettings.Setting.ORIGINAL_VERSION));
            localSettings.put("original_date", LocalSettings.get(LocalSettings.Setting.ORIGINAL_DATE));
            localSettings.put("usage_count", LocalSettings.getInt(LocalSettings.Setting.USAGE_COUNT));
            localSettings.put("installed_version", Version.getFullVersion());
            localSettings.put("identity", LocalSettings.get(LocalSettings.Setting.IDENTITY));

            localSettings.put("locale", Locale.getDefault());
            localSettings.put("persistence_type", LocalSettings.get(LocalSettings.Setting.ACCESS_CLASS));
            localSettings.put("os.name", System.getProperty("os.name"));
            localSettings.put("os.arch", System.getProperty("os.arch"));
            localSettings.put("os.version", System.getProperty("os.version"));
            localSettings.put("java.version", System.getProperty("java.version"));
            localSettings.put("java.vm.version", System.getProperty("java.vm.version"));
            localSettings.put("java.vm.vendor", System.getProperty("java.vm.vendor"));
            localSettings.put("java.vm.name", System.getProperty("java.vm.name"));
            localSettings.put("user.language", System.getProperty("user.language"));
            // The request body is serialized once, before any connection is opened.
            String data = localSettings.toString();

            BufferedReader reader = null;
            OutputStreamWriter writer = null;
            try {
                URL url = new URL(VERSION_PATH);
                URLConnection conn = url.openConnection();
                // Enabling output makes an HTTP connection send the JSON as a POST body rather
                // than issue a plain GET.
                conn.setDoOutput(true);

                writer = new OutputStreamWriter(conn.getOutputStream());

                writer.write(data);
                // Flushing before getInputStream ensures the whole body is sent before the reply
                // is read.
                writer.flush();

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String response = "";
                // Lines are rejoined with CRLF only between them, so the text has no trailing
                // separator.
                while ((line = reader.readLine()) != null) {
                    if (response.length() > 0) {
                        response += "\r\n";
                    }
                    response += line;
                }
                // A reply that is not a JSON object throws here and is handled by the outer catch,
                // so no timestamp is saved.
                final JSONObject incomingObject = new JSONObject(response);

                // Default to 20091102 build if last check value cannot be found.
                long lastDetectedBuild = isBackground ? 
                        LocalSettings.getLong(LocalSettings.Setting.LAST_DETECTED_BUILD, 20091102L) : 20091102L;
                        
                // Ensure that the last detected build is at least 20091102.
                lastDetectedBuild = 20091102L > lastDetectedBuild ? 20091102L : lastDetectedBuild;
                
                // For example, a stored value of 5 is raised to the floor, so any build_number
                // above 20091102 opens the dialog. A missing build_number makes getLong throw.
                if (incomingObject.getLong("build_number") > lastDetectedBuild) {
                    try {
                        // Any exception from SafeGUI.run is rethrown unchecked and ends in the
                        // outer catch, skipping the timestamp update.
                        SafeGUI.run(new Runnable() {
                            public void run() {
                                new UpdateDialog(frame, incomingObject);
                            }
                        });
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (!isBackground) {
                    JOptionPane.showMessageDialog(frame, SwingUtil.createWrappedText(CommonString.MESSAGE_UPDATE_LATEST
                            .text()), CommonString.MESSAGE_UPDATE_TITLE.text(), JOptionPane.INFORMATION_MESSAGE);
                }

                // Stored in the same yyyyMMddHHmmss form that updateCheck parses, after both
                // manual and background checks.
                LocalSettings.put(LocalSettings.Setting.LAST_CHECK_DATE, format.format(new Date()));
            } finally {
                // Each stream is null-checked because a failed connection can leave either one
                // uncreated. The writer is closed first.
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            if (!isBackground) {
                JOptionPane.showMessageDialog(frame,
                        SwingUtil.createWrappedText(CommonString.MESSAGE_UPDATE_ERROR.text()), CommonString.MESSAGE_UPDATE_TITLE
                                .text(), JOptionPane.ERROR_MESSAGE);
            }
            e.printStackTrace();
        }
    }

    /**
     * Closing the question or choosing Cancel stores nothing, so the question is asked again at
     * the next startup.
     */
    public static void startupUpdateCheck(final JFrame frame) {
        if (LocalSettings.get(LocalSettings.Setting.USE_UPDATE_CHECK).equals("")) {
            int response = JOptionPane.showConfirmDialog(frame, SwingUtil.createWrappedText(CommonString.MESSAGE_UPDATE_CHECK
                    .text()));
            if (response == JOptionPane.NO_OPTION) {
                LocalSettings.putBoolean(LocalSettings.Setting.USE_UPDATE_CHECK, false);
            } else if (response == JOptionPane.YES_OPTION) {
                LocalSettings.putBoolean(LocalSettings.Setting.USE_UPDATE_CHECK, true);
            }
        }

        if (LocalSettings.getBoolean(LocalSettings.Setting.USE_UPDATE_CHECK)) {
            updateCheck(frame);
        }
    }
}
