/*
 * Shows one start image in a borderless window until told to close, and can start another class's
 * main by name. splash and disposeSplash share the static instance under the class lock, so at
 * most one window exists and a second splash is ignored. disposeSplash disposes the hidden owner
 * Frame made for the window, which disposes the window with it.
 */
package legacy.smart.swing;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Undecorated window showing the start image, centred on the screen, from splash() until
 * disposeSplash().
 */
public class SplashWindow extends Window {

	static Logger log = LogManager.getLogger(SplashWindow.class.getName());

	private static SplashWindow instance;

	private final Image image;

	private SplashWindow(Frame owner, Image image) {
		super(owner);
		this.image = image;
		// Waits for the image to finish loading so its width and height are known before sizing.
		// An interrupt restores the thread's flag and sizes with whatever has loaded.
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// getWidth and getHeight return -1 while the size is unknown, hence the 1 by 1 minimum.
		setSize(Math.max(image.getWidth(this), 1), Math.max(image.getHeight(this), 1));
		setLocationRelativeTo(null);
	}

	/**
	 * Painting straight away skips the background clear that the default update does before paint.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		g.drawImage(image, 0, 0, this);
	}

	/**
	 * Shows the splash window; does nothing when it is already shown or image is null.
	 */
	public static synchronized void splash(Image image) {
		if (instance == null && image != null) {
			instance = new SplashWindow(new Frame(), image);
			instance.setVisible(true);
		}
	}

	/**
	 * Closes the splash window, if shown.
	 */
	public static synchronized void disposeSplash() {
		if (instance != null) {
			instance.getOwner().dispose();
			instance = null;
		}
	}

	/**
	 * Calls the static main(String[]) of the named class; failures are logged.
	 */
	public static void invokeMain(String className, String[] args) {
		try {
			// args is wrapped in an Object[] so reflection passes it as the single String[]
			// argument instead of spreading its elements. The null receiver works because main is
			// static.
			Class.forName(className).getMethod("main", String[].class).invoke(null, new Object[] { args });
		} catch (Exception e) {
			log.error("cannot run " + className + ".main", e);
		}
	}
}
