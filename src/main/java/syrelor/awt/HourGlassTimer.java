/*
 * Shows a wait cursor over a window's glass pane when work started by startTimer runs longer than
 * the configured delay, and removes it on stopTimer. Nested start/stop pairs are counted so that
 * only the outermost pair reaches the background WaitCursorTimer thread. That thread sleeps until
 * notified, waits out the rest of the delay and then marks the source component's top-level window
 * busy. A separate pair of methods shows and removes an indeterminate progress bar in an
 * undecorated window centred on a frame.
 */
package syrelor.awt;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuComponent;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

@SuppressWarnings("all")
public final class HourGlassTimer {

	public HourGlassTimer(int delay) {
		this.delay = delay;

		waitTimer = new WaitCursorTimer();
		// Daemon, so this endlessly looping thread does not keep the JVM alive.
		waitTimer.setDaemon(true);
		waitTimer.start();

		// Field initializers run before this body, so log is already set here whatever their
		// textual order.
		isDebug = log.isDebugEnabled();
	}

	private boolean isDebug = false;
	private Log log = LogFactoryImpl.getLog(getClass());

	private volatile long startTime;
	private int delay;
	
	public synchronized void startTimer(Object obj) {
		// Only the first of nested calls records the start time and wakes the timer thread; later
		// ones just raise the count.
		if (++startCount == 1) {
			startTime = System.currentTimeMillis();
			waitTimer.startTimer(obj);
		}
	}

	public synchronized void stopTimer() {

		long startTime = this.startTime;
		// Calls must pair with startTimer, because the cursor is cleared only when the count
		// returns to zero.
		if (--startCount == 0) {
			long stopTime = System.currentTimeMillis();
			waitTimer.stopTimer();

			if (isDebug) {
				long elapsed = stopTime - startTime;
				System.err.println("ELAPSED: " + elapsed);
			}
		}
	}

	private int delayPopup = 10;

	private int startCount = 0;

	private WaitCursorTimer waitTimer;

	private class WaitCursorTimer extends Thread {

		public WaitCursorTimer() {
			super("SyreLor - Wait Cursor Timer");
		}

		synchronized void startTimer(Object source) {
			this.source = source;
			notify();

			Thread.yield();
		}

		synchronized void stopTimer() {
			if (root == null) {
				// No cursor has been shown yet, so the interrupt breaks the thread out of its
				// delay wait; the catch below then loops back to wait for the next start.
				interrupt();
			} else {
				root.getGlassPane().setCursor(null);
				root.getGlassPane().setVisible(false);

				root = null;
			}
		}

		private Object source;
		private RootPaneContainer root;

		public synchronized void run() {
			long startTime = 0;
			for (;;) {
				try {
					wait();

					startTime = HourGlassTimer.this.startTime;
					long waitDelay = HourGlassTimer.this.delay - (System.currentTimeMillis() - startTime);
					// wait(0) would block until notified, so a delay already used up is clamped to
					// 1 ms; for example, delay 100 with 30 ms gone gives 70.
					waitDelay = waitDelay > 0 ? waitDelay : 1;
					wait(waitDelay);

					long elapsed = System.currentTimeMillis() - startTime;
					// Waking before the delay, for example by a notify, leaves elapsed below the
					// delay, and no cursor is shown.
					if (elapsed >= HourGlassTimer.this.delay) {

						Object child = source;
						// For a menu item its parent is used instead, since only a JComponent can
						// supply the top-level ancestor below.
						if (source instanceof MenuComponent) {
							child = ((MenuComponent) source).getParent();
						}

						if (child instanceof JComponent) {
							JComponent component = (JComponent) child;

							// Kept so stopTimer can later reset this glass pane's cursor and hide
							// it.
							root = (RootPaneContainer) component.getTopLevelAncestor();
							if (root != null) {
								root.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								root.getGlassPane().setVisible(true);
							}
						}
					}
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	private JWindow progressWindow;
	private JProgressBar progressBar = new JProgressBar();

	public void doProgressMonitor(Frame parent, String message) {

		// Only one progress window exists at a time, and only over a visible frame, because
		// getLocationOnScreen below needs the frame on screen.
		if (progressWindow == null && parent.isVisible()) {
			System.err.println("SHOW PROGRESS 2");
			progressWindow = new JWindow(parent);
			JComponent contentPane = (JComponent) progressWindow.getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(progressBar);
			contentPane.setBorder(BorderFactory.createEtchedBorder());
			progressWindow.pack();
			progressBar.setIndeterminate(true);
			progressBar.setString(message);

			Dimension size = progressWindow.getSize();
			Dimension parentSize = parent.getSize();
			Point parentLocation = parent.getLocationOnScreen();
			// Centres on the frame: a 200x20 window over an 800x600 frame at (100, 50) lands at
			// (100 + 400 - 100, 50 + 300 - 10) = (400, 340).
			progressWindow.setLocation(parentLocation.x + parentSize.width / 2 - size.width / 2, parentLocation.y + parentSize.height / 2 - size.height / 2);

			progressWindow.setVisible(true);
		}
	}

	public void doStopProgressMonitor() {
		if (progressWindow != null) {
			progressWindow.dispose();
			progressWindow = null;
		}
	}
}
