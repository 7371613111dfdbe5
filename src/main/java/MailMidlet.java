/*
 * Creates the display and the navigator canvas on the first startApp only, and shows the canvas on
 * every start. The static instance lets the forms reach navigator, and exitApp ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the MailCanvas and shows it. */
public final class MailMidlet extends MIDlet {

	public static Display display;
	public static MailMidlet instance;
	public MailCanvas navigator;

	protected final void startApp() {
		if (navigator == null) {
			instance = this;
			display = Display.getDisplay(this);
			navigator = new MailCanvas();
		}
		navigator.show();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}
