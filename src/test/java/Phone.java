import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs MailMidlet in MicroEmulator's Headless, with its RMS in files under target/, and drives it. */
public final class Phone {

	/** Ends the running MIDlet through its own loop and starts it again, with an empty RMS if fresh. */
	public static void restart(boolean fresh) throws Exception {
		start(fresh);
		waitFor(() -> state() == 1, 5000);
	}

	public static void start(boolean fresh) throws Exception {
		if (MailMidlet.instance != null) {
			MailMidlet old = MailMidlet.instance;
			set(canvas(), "isRun", false);
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 5000);
		}
		File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
		// listFiles gives null when the directory does not exist yet, as on a first run.
		if (fresh && stores != null)
			for (File f : stores)
				f.delete();
		// Cleared before launching so the wait below cannot be met by the previous MIDlet.
		MailMidlet.instance = null;
		Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "MailMidlet"});
		// The navigator is set after the instance, so both must be non-null.
		waitFor(() -> MailMidlet.instance != null && MailMidlet.instance.navigator != null, 5000);
	}

	/** Adds an account through the menu's New form: POP3 or IMAP, SSL or not, and the SMTP server. */
	public static void addAccount(String label, boolean pop3, String host, int port, boolean ssl, int smtpPort, boolean smtpSsl)
			throws InterruptedException {
		menu(1);
		Form form = shown(AccountSettingsForm.class);
		fill(form, 0, label);
		((ChoiceGroup) form.get(1)).setSelectedIndex(pop3 ? 0 : 1, true);
		fill(form, 2, host);
		fill(form, 3, "" + port);
		((ChoiceGroup) form.get(4)).setSelectedIndex(0, ssl);
		// The SMTP host is always the same as the incoming host.
		fill(form, 5, host);
		fill(form, 6, "" + smtpPort);
		((ChoiceGroup) form.get(7)).setSelectedIndex(0, smtpSsl);
		command(form, "okCommand");
		// Returns only once the form has closed back to the canvas.
		shown(MailCanvas.class);
	}

	/** The UTF strings of a record, as MailCanvas reads them. */
	public static String[] record(String store, int id, int count) throws Exception {
		// false means a missing store throws instead of being created.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
		String[] values = new String[count];
		for (int i = 0; i < count; i++)
			values[i] = is.readUTF();
		rs.closeRecordStore();
		return values;
	}

	public static MailCanvas canvas() {
		return MailMidlet.instance.navigator;
	}

	public static Displayable current() {
		return MailMidlet.display.getCurrent();
	}

	/** Waits until the display shows a screen of that class (setCurrent takes effect later). */
	public static <T extends Displayable> T shown(Class<T> type) throws InterruptedException {
		waitFor(() -> type.isInstance(current()), 5000);
		return type.cast(current());
	}

	public static void key(int keyCode) {
		canvas().keyPressed(keyCode);
	}

	public static void game(int action) {
		key(canvas().getKeyCode(action));
	}

	/** Opens the account list's menu and takes entry n: 0 Select, 1 New, 2 Help, 3 Register, 4 Edit. */
	public static void menu(int n) {
		// The same key code opens the menu and confirms the highlighted entry.
		key(-6);
		for (int i = 0; i < n; i++)
			game(Canvas.DOWN);
		key(-6);
	}

	public static int state() {
		return (Integer) get(canvas(), "state");
	}

	public static void fill(Form form, int item, String text) {
		((TextField) form.get(item)).setString(text);
	}

	public static void command(Displayable form, String field) {
		((CommandListener) form).commandAction((Command) get(form, field), form);
	}

	public static Object get(Object o, String field) {
		try {
			// getDeclaredField only finds fields declared on the object's own class, not inherited
			// ones.
			Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// Wrapped so callers need no throws clause; a misspelt field fails the test.
			throw new AssertionError(e);
		}
	}

	public static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** A TLS context serving the certificate in localhost.p12, which the test JVM trusts. */
	public static SSLContext tls() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("src/test/resources/localhost.p12"), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the JVM defaults.
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so a zero timeout still passes if it
			// already holds.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
