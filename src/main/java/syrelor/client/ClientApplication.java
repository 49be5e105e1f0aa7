/*
 * Starts the client in a fixed order: look-and-feel, wait-cursor queue and language, then a modal
 * login, a shutdown hook, and a splash screen whose initialization loads the session's data before
 * building the tray view. The TrackerSession singleton left by the login is shared by the checks
 * after login, the shutdown hook and the splash work. The program exits with status 0 when no user
 * is logged in, and with status 1 when the interface cannot be built.
 */
package syrelor.client;

import syrelor.awt.WaitCursorEventQueue;
import syrelor.client.controller.DemoInteractionTracker;
import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.LoginFrame;
import syrelor.client.view.TipOfTheDayDialog;
import syrelor.client.view.tray.TrackerTray;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.tray.TrayViewPanel;
import syrelor.data.record.User;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.UserStatusSearch;
import syrelor.swing.JSplashScreen;
import syrelor.swing.SwingUtil;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;
import syrelor.util.StringTableManager;

import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * SyreLor simple tasks and issue tracking program.
 * Client application
 *
 * Starts the client: login, splash screen while the data loads, then the tray and its window.
 */
public class ClientApplication
{
    private static final Log LOG = LogFactoryImpl.getLog(ClientApplication.class);

    public static void main(String[] args)
    {
        try
        {
            // A failure here is only logged, and startup goes on with the default look-and-feel.
            UIManager.setLookAndFeel(TrayViewPanel.getLookAndFeelClass());
        }
        catch (Exception e)
        {
            LOG.error("Unable to initialize the look-and-feel.", e);
        }
        // The returned queue is not kept, and the call is made before any window is opened.
        WaitCursorEventQueue.getGlobalWaitCursorEventQueue();

        String language = LocalSettings.get(LocalSettings.Setting.LANGUAGE);
        // An empty LANGUAGE setting, or a name missing from the language list, gives a null table,
        // so the default language is loaded instead.
        StringTableManager languageTable = language.length() == 0 ? null : CommonString.getLanguageList().get(language);
        if (languageTable != null)
            CommonString.setStringTableManager(languageTable);
        else
            CommonString.loadDefaultLanguage();

        new LoginFrame().doModal();

        final TrackerSession session = TrackerSession.getInstance();
        // Without a session or a logged-in user, the program ends normally before the usage count,
        // the shutdown hook or the splash screen are touched.
        if (session == null || session.getCurrentUserID() == null)
            System.exit(0);
        // USAGE_COUNT is read with a default of 0, so the first successful login stores 1, and
        // each later one adds 1.
        LocalSettings.putInt(LocalSettings.Setting.USAGE_COUNT, LocalSettings.getInt(LocalSettings.Setting.USAGE_COUNT, 0) + 1);

        User user = session.getUser(session.getCurrentUserID());
        // An expiration date before now only shows a warning and does not stop startup, and a null
        // expiration date shows nothing.
        if (user.getLicenseExpirationDate() != null && user.getLicenseExpirationDate().before(new Date()))
            JOptionPane.showMessageDialog(null, SwingUtil.createWrappedText(CommonString.MESSAGE_RENEW_LICENSE.text()),
                CommonString.TITLE_SYRELOR.text(), JOptionPane.WARNING_MESSAGE);

        if ("demo".equals(LocalSettings.getProfile()))
            DemoInteractionTracker.beginDemoInteractionTracker();

        // The hook is registered only after login, so the early exit above does not run it, while
        // the exit on interface failure below does. It saves the window position, stops a running
        // timer, then saves the session cache. A RuntimeException from the timer is logged, so the
        // cache is still saved.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
        {
            public void run()
            {
                TrackerTray.getInstance().saveWindowPosition();
                try
                {
                    if (TrackerTraySession.getInstance().isTimerActive())
                        TrackerTraySession.getInstance().stopTimer();
                }
                catch (RuntimeException e)
                {
                    LOG.error("Unable to log the running timer.", e);
                }
                session.saveCache();
            }
        }, "ShutdownThread"));

        // The anonymous subclass supplies initialization(), which runs the loading steps in order
        // and shows the initialize prefix plus the current step as the status text.
        new JSplashScreen(CommonImage.SETTINGS_BANNER.imageIcon())
        {
            public void initialization()
            {
                String initialize = CommonString.MESSAGE_LOADING_INITIALIZE.text();
                // A RuntimeException in any step skips the remaining load steps, but it is only
                // logged, so the interface is still built with whatever was loaded.
                try
                {
                    setStatusText(initialize + CommonString.MESSAGE_LOADING_UPDATE_CHECK.text());
                    UpdateChecker.startupUpdateCheck(null);
                    setStatusText(initialize + CommonString.MESSAGE_LOADING_RECORD_CACHE.text());
                    session.loadCache();
                    setStatusText(initialize + CommonString.MESSAGE_LOADING_USERS.text());
                    session.getUserList();
                    setStatusText(initialize + CommonString.MESSAGE_LOADING_ITERATIONS.text());
                    session.getIterationList();
                    setStatusText(initialize + CommonString.MESSAGE_LOADING_PROJECTS.text());
                    session.getProjectList();
                    setStatusText(initialize + CommonString.MESSAGE_LOADING_STATUSES.text());
                    session.getUserStatusList(new UserStatusSearch());
                    setStatusText(initialize + CommonString.MESSAGE_LOADING_ISSUES.text());
                    // The results of a default IssueSearch are loaded last, after the users,
                    // iterations, projects and statuses.
                    session.preloadSearch(new IssueSearch());
                }
                catch (RuntimeException e)
                {
                    LOG.error("Unable to load the data.", e);
                }
                setStatusText(CommonString.MESSAGE_LOADING_INTERFACE.text());
                try
                {
                    // Building the tray view is the one fatal step: a RuntimeException from it is
                    // logged as fatal and the process exits with status 1, which also runs the
                    // shutdown hook.
                    SafeGUI.run(new Runnable()
                    {
                        public void run()
                        {
                            TrackerTray.getInstance().initView();
                        }
                    });
                }
                catch (RuntimeException e)
                {
                    LOG.fatal("Unable to build the user interface.", e);
                    System.exit(1);
                }
                // The tips dialog is created only when SHOW_TIPS is set, and only after the tray
                // view exists, because it is parented to the tray's frame.
                if (LocalSettings.getBoolean(LocalSettings.Setting.SHOW_TIPS))
                    SafeGUI.start(new Runnable()
                    {
                        public void run()
                        {
                            new TipOfTheDayDialog(TrackerTray.getInstance().getFrame());
                        }
                    });
            }
        };
    }
}
