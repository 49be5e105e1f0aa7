/*
 * Replaces the AWT system event queue so that every dispatched event passes through here first.
 * Mouse and key events update a shared last-interaction timestamp. Key pressed, released and typed
 * events are also handed to listeners registered on this queue before normal dispatch. Any
 * throwable raised during dispatch is logged and printed instead of escaping the event loop.
 */
package syrelor.awt;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

@SuppressWarnings("all")
public final class WaitCursorEventQueue extends EventQueue {

	/**
	 * Set at class load, so before any input it reflects the time the class was loaded.
	 */
	private static long lastInteractionMillis = System.currentTimeMillis();

	private static void updateLastInteractionMillis() {
		lastInteractionMillis = System.currentTimeMillis();
	}

	public static long getLastInteractionMillis() {
		return lastInteractionMillis;
	}

	private static WaitCursorEventQueue eventQueue = null;

	/**
	 * Created lazily with a 100 ms delay and pushed onto the system queue once; later calls return
	 * the same instance.
	 */
	public static WaitCursorEventQueue getGlobalWaitCursorEventQueue() {
		if (eventQueue == null) {
			eventQueue = new WaitCursorEventQueue(100);

			Toolkit.getDefaultToolkit().getSystemEventQueue().push(eventQueue);
		}

		return eventQueue;
	}

	public WaitCursorEventQueue(int delay) {
		// Building the timer starts its background daemon thread.
		this.timer = new HourGlassTimer(delay);
	}

	protected void dispatchEvent(AWTEvent event) {
		try {
			if (event instanceof MouseEvent || event instanceof KeyEvent) {
				updateLastInteractionMillis();

				// Mouse event ids never equal these key ids, so only key events reach the casts
				// below.
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					fireKeyPressed((KeyEvent) event);
				} else if (event.getID() == KeyEvent.KEY_RELEASED) {
					fireKeyReleased((KeyEvent) event);
				} else if (event.getID() == KeyEvent.KEY_TYPED) {
					fireKeyTyped((KeyEvent) event);
				}
			}
			// Listeners have already run by this point, before the event's normal dispatch.
			super.dispatchEvent(event);
		} catch (Throwable throwable) {
			log.error("An unhandled error occurred in the event dispatch thread", throwable);
			throwable.printStackTrace();
		}
	}

	private Log log = LogFactoryImpl.getLog(getClass());

	private HourGlassTimer timer;

	// KEY LISTENER SUPPORT.
	protected EventListenerList listenerList = new EventListenerList();

	public final void addKeyListener(KeyListener listener) {
		listenerList.add(KeyListener.class, listener);
	}

	public final void removeKeyListener(KeyListener listener) {
		listenerList.remove(KeyListener.class, listener);
	}

	private final void fireKeyPressed(KeyEvent event) {
		Object[] listeners = listenerList.getListenerList();
		// The list holds class/listener pairs, so stepping by two from the end notifies the most
		// recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == KeyListener.class) {
				((KeyListener) listeners[i + 1]).keyPressed(event);
			}
		}
	}

	private final void fireKeyReleased(KeyEvent event) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == KeyListener.class) {
				((KeyListener) listeners[i + 1]).keyReleased(event);
			}
		}
	}

	private final void fireKeyTyped(KeyEvent event) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == KeyListener.class) {
				((KeyListener) listeners[i + 1]).keyTyped(event);
			}
		}
	}

}
