/*
 * Runs the MIDlet in the emulator through the Phone helper and checks start-up, accounts, help,
 * registration, the trial's end, exit and HttpPoster2. Before each test the phone is restarted
 * with restart(true). Tests that check what survives a restart later call restart(false). Screens
 * are driven with game keys, raw key codes, menu indexes and form commands. Results are read from
 * the canvas's fields, the shown displayable and the RMS stores.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The start, the accounts, help, registration, the trial's end, exit, and HttpPoster2. */
public class AppTest {

	@Before
	public void freshInstall() throws Exception {
		Phone.restart(true);
	}

	@Test
	public void startShowsSplashThenAccountList() throws Exception {
		Phone.start(true);
		// The state is 0 just after start and must reach 1 within 5 s, with the canvas as the
		// shown displayable.
		assertEquals(0, Phone.state());
		Phone.waitFor(() -> Phone.state() == 1, 5000);
		assertSame(Phone.canvas(), Phone.shown(MailCanvas.class));
		assertEquals("Gmail", ((String[]) Phone.get(Phone.canvas(), "accountNames"))[0]);
	}

	@Test
	public void newAccountIsStoredAndListedAfterRestart() throws Exception {
		Phone.addAccount("Work", false, "imap.example.org", 993, true, 465, true);
		assertEquals("Work", ((String[]) Phone.get(Phone.canvas(), "accountNames"))[1]);
		// A new account lands at record ID 1 of both stores: one string in "allaccount", eight in
		// "configinfos".
		assertArrayEquals(new String[]{"Work"}, Phone.record("allaccount", 1, 1));
		// The protocol flag is "0" because addAccount was passed false. Ports and SSL flags are
		// stored as strings.
		assertArrayEquals(new String[]{"Work", "0", "imap.example.org", "993", "1", "imap.example.org", "465", "1"},
				Phone.record("configinfos", 1, 8));
		Phone.restart(false);
		assertEquals("Work", ((String[]) Phone.get(Phone.canvas(), "accountNames"))[1]);
	}

	@Test
	public void editShowsAndStoresTheAccountsSettings() throws Exception {
		Phone.addAccount("Home", true, "pop.example.org", 110, false, 25, false);
		// One RIGHT moves from the first account to the added one before menu entry 4 opens its
		// settings.
		Phone.game(Canvas.RIGHT);
		Phone.menu(4);
		Form form = Phone.shown(AccountSettingsForm.class);
		assertEquals("pop.example.org", ((TextField) form.get(2)).getString());
		assertEquals("110", ((TextField) form.get(3)).getString());
		Phone.fill(form, 3, "995");
		Phone.command(form, "okCommand");
		Phone.shown(MailCanvas.class);
		// Changing field 3 (incoming port) and pressing OK must rewrite record 1 in place; a count
		// of one record shows nothing was appended.
		assertEquals("995", Phone.record("configinfos", 1, 8)[3]);
		assertEquals(1, RecordStore.openRecordStore("configinfos", false).getNumRecords());
	}

	@Test
	public void helpScrollsAndReturns() throws Exception {
		Phone.menu(2);
		assertEquals(8, Phone.state());
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.DOWN);
		// Two DOWN presses make maxPage negative, and two UP presses bring it back to 0; key -6
		// then leaves help for state 1.
		assertTrue((Integer) Phone.get(Phone.canvas(), "maxPage") < 0);
		Phone.game(Canvas.UP);
		Phone.game(Canvas.UP);
		assertEquals(0, Phone.get(Phone.canvas(), "maxPage"));
		Phone.key(-6);
		assertEquals(1, Phone.state());
	}

	@Test
	public void registrationRefusesShortAndWrongSerials() throws Exception {
		Phone.menu(3);
		Form form = Phone.shown(RegistrationForm.class);
		assertEquals("Welcome to register!", form.getTitle());
		// A too-short and a too-long serial are refused alike. The form stays at four items both
		// times, so the message at index 3 is reused, not added again.
		for (String serial : new String[]{"123-456", "123-456-78901"}) {
			Phone.fill(form, 2, serial);
			Phone.command(form, "okCommand");
			assertEquals(4, form.size());
			assertEquals("Sorry, try again!", ((StringItem) form.get(3)).getText());
		}
		assertFalse(MailCanvas.registed);
		Phone.command(form, "backCommand");
		Phone.shown(MailCanvas.class);
	}

	@Test
	public void expiredTrialAsksForRegistration() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Stores a start time 2 × 86 400 000 ms (two days) in the past as an 8-byte long in
		// "sysdata" record 1, so the restart finds the trial over.
		new DataOutputStream(baos).writeLong(System.currentTimeMillis() - 2 * 86400000L);
		RecordStore rs = RecordStore.openRecordStore("sysdata", true);
		rs.setRecord(1, baos.toByteArray(), 0, 8);
		rs.closeRecordStore();
		Phone.restart(false);
		// Only the start-up form has the expired title; FIRE on an account or menu entry 1 later
		// opens the form with the welcome title.
		assertEquals("This product was expired!", Phone.shown(RegistrationForm.class).getTitle());
		Phone.command(Phone.current(), "backCommand");
		Phone.shown(MailCanvas.class);
		Phone.game(Canvas.FIRE);
		assertEquals("Welcome to register!", Phone.shown(RegistrationForm.class).getTitle());
		Phone.command(Phone.current(), "backCommand");
		Phone.shown(MailCanvas.class);
		Phone.menu(1);
		assertEquals("Welcome to register!", Phone.shown(RegistrationForm.class).getTitle());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		MailMidlet midlet = MailMidlet.instance;
		// Key -7 on the account list; the test passes once the emulator's current MIDlet is no
		// longer this one.
		Phone.key(-7);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
	}

	@Test
	public void httpPosterPostsTheBody() throws Exception {
		// Port 0 lets the system pick a free port; Phone.tls() supplies the TLS context for the
		// server.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(Phone.tls()));
		String[] received = new String[1];
		server.createContext("/post", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
			// Set only after the reply has been sent, so the wait below also covers the exchange
			// finishing.
			received[0] = body;
		});
		server.start();
		Throwable[] died = new Throwable[1];
		// Catches any exception that escapes the poster's thread, so the second send can be
		// checked for dying loudly.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e);
		try {
			// longer than a short index reaches
			String body = "name=" + "value".repeat(8000);
			new HttpPoster2("https://localhost:" + server.getAddress().getPort() + "/post").send(body);
			Phone.waitFor(() -> received[0] != null, 10000);
			assertTrue("the whole body arrives", body.equals(received[0]));
			// a URL that can't be opened ends the poster's thread quietly
			new HttpPoster2("https://localhost:port/post").send("name=value");
			Thread.sleep(1000);
			assertNull(died[0]);
		} finally {
			// Runs even when an assertion fails, so the default handler and the server never leak
			// into later tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
			server.stop(1);
		}
	}
}
