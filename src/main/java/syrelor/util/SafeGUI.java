package syrelor.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * SyreLor simple tasks and issue tracking program.
 * Runs GUI updates in the event dispatch thread.
 */
public final class SafeGUI
{
    private SafeGUI()
    {
    }

    /**
     * Runs the task in the event dispatch thread and waits for it to finish.
     */
    public static void run(Runnable task)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        }
        catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Queues the task in the event dispatch thread and returns at once.
     */
    public static void start(Runnable task)
    {
        SwingUtilities.invokeLater(task);
    }
}
