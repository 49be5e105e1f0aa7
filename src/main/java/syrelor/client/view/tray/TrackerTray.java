/*
 * Owns the single main window and the system tray icon. initView disposes any earlier frame,
 * builds a new one around a fresh TrayViewPanel, sizes and places it from local settings, adds the
 * tray icon once if the platform supports it, and swaps the icon's popup between the tray menu and
 * the timer menu as start and stop timer events arrive from the tray session. The frame calls
 * saveWindowPosition while closing, which stores the maximized flag and, when not maximized, the
 * bounds. Without a tray icon, closing the window exits the program instead of hiding it.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.LocalSettings;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.menu.TimerMenu;
import syrelor.client.view.tray.menu.TrayMenu;
import syrelor.swing.JTrayIcon;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * SyreLor simple tasks and issue tracking program.
 * Tracker tray
 *
 * The main window around the tray view and the system tray icon that shows and hides it.
 */
public class TrackerTray
{
    private static final Log LOG = LogFactoryImpl.getLog(TrackerTray.class);

    /**
     * Created lazily by getInstance; the synchronized getter keeps it to one instance.
     */
    private static TrackerTray tray = null;

    private JFrame frame;

    private JTrayIcon trayIcon;

    private ViewListener timerListener;

    public static synchronized TrackerTray getInstance()
    {
        if (tray == null)
            tray = new TrackerTray();
        return tray;
    }

    public JFrame getFrame()
    {
        return frame;
    }

    /**
     * (Re)builds the window, framed or not as the WINDOW_FRAME setting says, at its saved position.
     */
    public void initView()
    {
        // The tray icon outlives rebuilds; its click handler reads the frame field when clicked,
        // so it always toggles the newest frame.
        if (frame != null)
            frame.dispose();
        TrayViewPanel view = new TrayViewPanel();
        frame = new JFrame(CommonString.TITLE_SYRELOR.text());
        frame.setIconImage(CommonImage.ICON_SYRELOR.image());
        // Decoration can only change before the frame is displayable, which holds for this new
        // frame until setVisible at the end.
        frame.setUndecorated(!LocalSettings.getBoolean(LocalSettings.Setting.WINDOW_FRAME));
        frame.setContentPane(view);
        // A hidden window can be brought back through the tray icon, so hiding is chosen only
        // where a tray exists.
        frame.setDefaultCloseOperation(SystemTray.isSupported() ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                saveWindowPosition();
            }
        });
        int width = LocalSettings.getInt(LocalSettings.Setting.WINDOW_W);
        int height = LocalSettings.getInt(LocalSettings.Setting.WINDOW_H);
        // Saved bounds are used only when width and height are both positive; for example 0 by 650
        // falls back to 900 by 650 centered on the screen.
        if (width > 0 && height > 0)
        {
            frame.setBounds(LocalSettings.getInt(LocalSettings.Setting.WINDOW_X), LocalSettings.getInt(LocalSettings.Setting.WINDOW_Y), width, height);
        }
        else
        {
            frame.setSize(900, 650);
            frame.setLocationRelativeTo(null);
        }
        // Maximizing after the bounds are set keeps the saved bounds as the size to restore to.
        if (LocalSettings.getBoolean(LocalSettings.Setting.WINDOW_MAX))
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);

        // Created only once: a later rebuild finds trayIcon set and skips this block.
        if (trayIcon == null && SystemTray.isSupported())
        {
            trayIcon = new JTrayIcon(CommonImage.TRAY_SYRELOR.image());
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip(CommonString.TITLE_SYRELOR.text());
            trayIcon.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A click toggles the window, and bringing it to front when shown keeps it
                    // from opening behind other windows.
                    frame.setVisible(!frame.isVisible());
                    if (frame.isVisible())
                        frame.toFront();
                }
            });
            try
            {
                SystemTray.getSystemTray().add(trayIcon);
            }
            catch (AWTException e)
            {
                // Without an icon the hidden window could not be reached again, so the icon is
                // dropped and closing exits instead.
                LOG.error("Unable to add the tray icon.", e);
                trayIcon = null;
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            }
        }
        if (trayIcon != null)
        {
            final TrayMenu trayMenu = new TrayMenu(view);
            final TrackerTraySession traySession = TrackerTraySession.getInstance();
            // The starting menu follows the timer state at rebuild time, since events fired before
            // the listener below were not seen.
            trayIcon.setPopupMenu(traySession.isTimerActive() ? new TimerMenu() : trayMenu);
            // while a timer runs, the tray icon's menu is the timer menu
            traySession.getViewMessenger().removeViewListener(timerListener);
            // The previous listener was removed above so rebuilds do not pile up listeners that
            // set an older tray menu; on the first build the field is null and removal does
            // nothing.
            timerListener = new ViewListener()
            {
                public void handleViewEvent(ViewEvent event)
                {
                    if (event instanceof TrayViewEvents.StartTimerEvent)
                        trayIcon.setPopupMenu(new TimerMenu());
                    else if (event instanceof TrayViewEvents.StopTimerEvent)
                        trayIcon.setPopupMenu(trayMenu);
                }
            };
            // From here on, every timer start shows a new timer menu and every stop restores this
            // build's tray menu.
            traySession.getViewMessenger().addViewListener(timerListener);
        }
        // Shown last, after bounds, state, icon and menus are all set.
        frame.setVisible(true);
    }

    public void saveWindowPosition()
    {
        if (frame == null)
            return;
        // Both the horizontal and vertical maximized bits must be set; maximized in one direction
        // only counts as not maximized.
        boolean maximized = (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
        LocalSettings.putBoolean(LocalSettings.Setting.WINDOW_MAX, maximized);
        // While maximized the bounds are left unsaved, so the last normal bounds stay stored for
        // restoring later.
        if (!maximized)
        {
            Rectangle bounds = frame.getBounds();
            LocalSettings.putInt(LocalSettings.Setting.WINDOW_X, bounds.x);
            LocalSettings.putInt(LocalSettings.Setting.WINDOW_Y, bounds.y);
            LocalSettings.putInt(LocalSettings.Setting.WINDOW_W, bounds.width);
            LocalSettings.putInt(LocalSettings.Setting.WINDOW_H, bounds.height);
        }
    }
}
