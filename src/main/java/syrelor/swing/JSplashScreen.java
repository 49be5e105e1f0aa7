package syrelor.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * JSplashScreen displays a screen image while a specified process is initializing. It positions itself
 * centered on the screen, and displays from 0..n status update messages. The JSplashScreen closes
 * itself once the initialization has completed, or when it is clicked.
 * <p>
 * Subclasses must implement the initialization() method, where the caller must have defined the
 * processing. The state of the process can be set by using calls on setStatusText(). When the
 * initialization() method has completed execution, the JSplashScreen will be closed.
 * <p>
 * 
 * <b>Example code:</b>
 * 
 * <pre>
 * ...
 *                             ImageIcon icon = means of loading the Logo.jpg file
 *                             JSplashScreen splash = new JSplashScreen(icon)
 *                             {
 *                               public void initialization()
 *                               {
 *                     setStatusText(&quot;Initializing application:&quot;);
 *                     // Do work
 *                     setStatusText(&quot;Stage 1: loading database&quot;);
 *                     // Do work
 *                     setStatusText(&quot;Stage 2: Startup&quot;);
 *                     // Do work
 *                               }
 *                             };
 *                             splash.showWindow();
 * ...
 * </pre>
 * 
 */
public abstract class JSplashScreen extends JWindow {
	/**
	 * the text displayed by the JSplashScreen during the initialisation process.
	 */
	private String statusText = ""; //$NON-NLS-1$

	/**
	 * started makes showWindow run once, so calling it after construction has no effect. complete
	 * makes closeWindow run once, whether a click or the end of initialization comes first.
	 */
	private boolean started = false;
	private boolean complete = false;

	/**
	 * Creates a new JSplashScreen instance, and positions it in the centre of the available screen space.
	 * Also displays status text messages during the initialisation sequence. It runs the initialisation
	 * in a separate thread so that callers that hold the main GUI thread are not blocked.
	 * 
	 * @param icon
	 *          an ImageIcon instance that holds the splash screen image to be displayed.
	 */
	public JSplashScreen(ImageIcon icon) {
		super();

		JLabel label = new JLabel(icon);
		getContentPane().add(label, BorderLayout.CENTER);

		// Our image can never change size, so calculate its position
		// centered on the screen:
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = label.getPreferredSize();
		// Integer halves, e.g. screen 1920×1080 and image 400×300 place the window at (760, 390).
		setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2
				- labelSize.height / 2);

		// Add a mouse listener to the window, so that when it's clicked,
		// it will go away.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				closeWindow();
			}
		});

		// Display it and start initialization once construction has completed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showWindow();
			}
		});
	} // End of constructor

	/**
	 * Draws the status text over the splash image.
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (statusText != null) {
			g.setColor(Color.YELLOW);
			g.setFont(g.getFont().deriveFont(16.0f));
			FontMetrics metrics = g.getFontMetrics();
			// The baseline sits half the ascent above the middle, e.g. height 300 and ascent 16
			// give y 142.
			int y = getHeight() / 2 - metrics.getAscent() / 2;
			int w = metrics.stringWidth(statusText);
			int x = getWidth() / 2 - w / 2;
			g.drawString(statusText, x, y);
		}
	}

	public void setStatusText(String text) {
		statusText = text;
		// repaint only queues a paint request, so this can be called from the initialization
		// thread.
		repaint();
	}

	/**
	 * Displays the SplashScreen window, creates a separate thread, and calls the initialization() method
	 * to execute the processing defined by the initialization of the application using the JSplashScreen
	 * instance. initialization() - abstract method whose body is always defined by the calling code. It
	 * must execute the processing associated with the splash screen.
	 */
	public void showWindow() {
		if (!started) {
			// Sized to the image before showing.
			pack();
			setVisible(true);
			started = true;
			complete = false;
			Runnable waitRunner = new Runnable() {
				public void run() {
					try {
						// Runs off the event thread so the window can repaint status text
						// meanwhile. If it throws, the trace is printed and the window stays until
						// it is clicked.
						initialization();
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								closeWindow();
							}
						});
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			final Thread splashThread = new Thread(waitRunner, "SplashThread"); //$NON-NLS-1$
			splashThread.start();
		}
	}

	/**
	 * Closes the window.
	 */
	public void closeWindow() {
		// Hiding the window does not stop an initialization that is still running.
		if (started && !complete) {
			setVisible(false);
			dispose();
			complete = true;
		}
	}

	/** abstract method that must be implemented by the calling application. */
	public abstract void initialization();
}
