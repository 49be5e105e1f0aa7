/*
 * Starts at most one daemon thread that checks once per second how long it has been since the last
 * user interaction recorded by WaitCursorEventQueue. When that time passes ten minutes, it asks in
 * an always-on-top dialog whether to end the demo, and it exits the JVM on Yes.
 */
package syrelor.client.controller;

import syrelor.awt.WaitCursorEventQueue;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

public class DemoInteractionTracker {
    private final static Log LOG = LogFactoryImpl.getLog(DemoInteractionTracker.class);

    /**
     * 10 * 60 * 1000 = 600000 ms, the ten minutes named in the dialog text.
     */
    private final static long INACTIVITY_DELAY = 10 * 60 * 1000;
    /**
     * Polling interval, so idleness is noticed within about one second of passing the limit.
     */
    private final static long SLEEP_DELAY = 1000;

    /**
     * Set on the first call. Later calls find it non-null and start nothing.
     */
    private static Thread thread;

    public static void beginDemoInteractionTracker() {
        if (thread == null) {
            thread = new Thread(new Runnable() {
                public void run() {
                    LOG.info("Beginning demo application inactivity timer...");
                    try {
                        while (true) {
                            Thread.sleep(SLEEP_DELAY);
                            long inactiveMillis = System.currentTimeMillis() - WaitCursorEventQueue.getLastInteractionMillis();
                            if (inactiveMillis > INACTIVITY_DELAY) {
                                JOptionPane optionPane = new JOptionPane(
                                        "The SyreLor demo application has been\n" + 
                                        "inactive for 10 minutes.\n\n" + 
                                        "The application resides in the system tray.\n" +
                                        "Right click, on the SyreLor icon and\n" + 
                                        "select 'Quit' to exit.\n\n" + 
                                        "Do you want to end the SyreLor Demo now?", 
                                        JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
                                
                                JDialog dialog = optionPane.createDialog(null, "SyreLor Demo Inactive");
                                dialog.setAlwaysOnTop(true);
                                // The dialog from createDialog is modal, so this call blocks the
                                // loop until it closes. After No, if the recorded interaction time
                                // has not moved on, the question shows again on the next pass.
                                dialog.setVisible(true);
                                // The value is not an Integer when the dialog is closed without a choice.
                                Object result = optionPane.getValue();
                                if (result instanceof Integer && (Integer) result == JOptionPane.YES_OPTION) {
                                    System.exit(0);
                                }    
                            }
                        }
                    } catch (InterruptedException cause) {
                        // Interruption ends the loop and the thread by way of an unchecked
                        // exception.
                        throw new RuntimeException(cause);
                    }
                }
            });
            // As a daemon, this thread does not keep the JVM running once other threads finish.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
