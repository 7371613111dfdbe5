/*
 * Logs in, reads and sends mail against GreenMail's servers started once per class from
 * ServerSetupTest.ALL. The test accounts use SMTP 3025, POP3 3110, IMAP 3143, SMTPS 3465, POP3S
 * 3995 and IMAPS 3993. Before each test all mailboxes are emptied, alice's password is reset and
 * the phone is restarted with restart(true). An account is then added, which becomes account 1
 * after the built-in account 0. The helpers walk the screens: login fills LoginForm, openInBox
 * waits for header loading, read selects and opens a message, and compose and send fill
 * ComposeForm. Results come from the canvas's private fields, MailSender's static status and
 * success, and the messages GreenMail received.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Logging in, reading and sending mail against GreenMail's servers on this machine. */
public class MailTest {

	/**
	 * Headers only, ending in the blank line; each test appends its own body.
	 */
	static final String PLAIN = "From: Carol <carol@example.org>\r\nTo: alice@localhost\r\nSubject: Plain\r\n"
			+ "Date: Sat, 12 Dec 2026 10:00:00 +0000\r\nContent-Type: text/plain; charset=us-ascii\r\n"
			+ "Content-Transfer-Encoding: 7bit\r\n\r\n";
	/**
	 * A complete multipart mail whose boundary sits on a tab-folded continuation line, so listing
	 * it needs header unfolding.
	 */
	static final String FILES = "From: dave@example.org\r\nSubject: Files\r\nDate: 5-Dec-2026 09:00\r\n"
			+ "Content-Type: multipart/mixed;\r\n\tboundary=\"----=_Part_0_1.2\"\r\n\r\n------=_Part_0_1.2\r\n"
			+ "Content-Type: text/plain\r\nContent-Transfer-Encoding: 7bit\r\n\r\nsee the file\r\n------=_Part_0_1.2\r\n"
			+ "Content-Type: application/octet-stream; name=notes.bin\r\nContent-Transfer-Encoding: base64\r\n\r\n"
			+ "AAECAw==\r\n------=_Part_0_1.2--\r\n";
	/**
	 * Not final: GmailTest puts its own server here so that sent() reads that server's received
	 * messages.
	 */
	static GreenMail greenMail;
	static GreenMailUser alice;

	@BeforeClass
	public static void startServers() {
		greenMail = new GreenMail(ServerSetupTest.ALL);
		greenMail.start();
		alice = greenMail.setUser("alice@localhost", "alice", "secret");
	}

	@AfterClass
	public static void stopServers() {
		greenMail.stop();
	}

	@Before
	public void freshInstall() throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
		// refusedOrUnansweredSendShowsTheStatus changes the password mid-test, so it is set back
		// for every test.
		alice.setPassword("secret");
		Phone.restart(true);
	}

	static void deliver(String raw) throws Exception {
		alice.deliver(GreenMailUtil.newMimeMessage(raw));
	}

	static String lines(int n) {
		String body = "";
		for (int i = 1; i <= n; i++)
			body += "line " + i + "\r\n";
		return body;
	}

	static MailSender mailbox() {
		// The canvas's private mailbox field, read by reflection; it is null after logging out.
		return (MailSender) Phone.get(Phone.canvas(), "mailbox");
	}

	/** Selects account n on the list and logs in through LoginForm. */
	static void login(int account, String user, String password, boolean save) throws Exception {
		// Each RIGHT moves one account along from account 0, then FIRE opens the login form for
		// the selected account.
		for (int i = 0; i < account; i++)
			Phone.game(Canvas.RIGHT);
		Phone.game(Canvas.FIRE);
		LoginForm form = Phone.shown(LoginForm.class);
		Phone.fill(form, 0, user);
		Phone.fill(form, 1, password);
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, save);
		Phone.command(form, "okCommand");
		Phone.shown(MailCanvas.class);
	}

	static void loggedIn(int account) throws Exception {
		login(account, "alice", "secret", false);
		Phone.waitFor(() -> Phone.state() == 3, 15000);
	}

	static void openInBox() throws Exception {
		Phone.game(Canvas.FIRE);
		assertEquals(4, Phone.state());
		// Waits up to 20 s for the canvas's activated field to turn false.
		Phone.waitFor(() -> !(Boolean) Phone.get(Phone.canvas(), "activated"), 20000);
	}

	@Test
	public void savedLoginShowsTheCountAndLogsInAgain() throws Exception {
		deliver(PLAIN + "one\r\n");
		deliver(PLAIN + "two\r\n");
		Phone.addAccount("Local", true, "localhost", 3110, false, 3025, false);
		login(1, "alice", "secret", true);
		Phone.waitFor(() -> Phone.state() == 3, 15000);
		// Two delivered mails give total 2 from the POP3 STAT reply.
		assertEquals(2, mailbox().total);
		Phone.key(-7);
		Phone.waitFor(() -> Phone.state() == 1, 5000);
		Phone.game(Canvas.RIGHT);
		Phone.game(Canvas.FIRE);
		// With a saved login, FIRE on the account reaches state 2 with the saved user name; two -6
		// presses then log in without the form.
		assertEquals(2, Phone.state());
		assertEquals("alice", Phone.get(Phone.canvas(), "username"));
		Phone.key(-6);
		Phone.key(-6);
		Phone.waitFor(() -> Phone.state() == 3, 15000);
	}

	@Test
	public void eachProtocolLogsInAndCounts() throws Exception {
		deliver(PLAIN + "one\r\n");
		// Each row is {POP3 flag, port, SSL flag}: POP3S 3995, IMAP 3143, IMAPS 3993. Only IMAP
		// reads an UNSEEN count, so unseen is expected to be 0 for POP3 and 1 for IMAP's unread
		// mail.
		int[][] accounts = {{1, 3995, 1}, {0, 3143, 0}, {0, 3993, 1}};
		for (int[] a : accounts) {
			Phone.addAccount("Local", a[0] == 1, "localhost", a[1], a[2] == 1, 3025, false);
			loggedIn(1);
			assertEquals(1, mailbox().total);
			assertEquals(a[0] == 1 ? 0 : 1, mailbox().unseen);
			// A fresh install per row makes the next added account index 1 again.
			Phone.restart(true);
		}
	}

	@Test
	public void wrongPasswordReturnsToTheAccounts() throws Exception {
		for (int port : new int[]{3110, 3143}) {
			Phone.addAccount("Local", port == 3110, "localhost", port, false, 3025, false);
			login(1, "alice", "wrong", false);
			// State 6 follows OK at once; "Login failed!" comes when POP3 answers -ERR to PASS or
			// IMAP answers LOGIN without OK, and then the canvas returns to state 1.
			assertEquals(6, Phone.state());
			Phone.waitFor(() -> "Login failed!".equals(MailSender.status), 10000);
			Phone.waitFor(() -> Phone.state() == 1, 10000);
			Phone.restart(true);
		}
	}

	@Test
	public void inBoxPagesThroughTheHeaders() throws Exception {
		// Six mails whose subjects are B-encoded "Mail 1" to "Mail 6", then FILES as number 7, the
		// newest.
		for (int i = 1; i <= 6; i++)
			deliver(PLAIN.replace("Plain", "=?UTF-8?B?" + Base64.getEncoder().encodeToString(("Mail " + i).getBytes()) + "?=") + "text\r\n");
		deliver(FILES);
		Phone.addAccount("Local", true, "localhost", 3110, false, 3025, false);
		loggedIn(1);
		openInBox();
		// messages[total - n] holds message number n, so with total 7 the newest, number 7, is at
		// index 0.
		MailMessage newest = mailbox().messages[0];
		assertEquals("dave", newest.sender);
		assertEquals("Files", newest.subject);
		assertEquals("5.Dec.2026", newest.date);
		assertEquals(1, newest.sizeKb);
		assertTrue(newest.hasBoundary);
		MailMessage fourth = mailbox().messages[3];
		assertEquals("Carol", fourth.sender);
		assertEquals("Mail 4", fourth.subject);
		assertEquals("12/12/2026", fourth.date);
		assertFalse(fourth.hasBoundary);
		// Index 3 is filled and index 4 is still null, so the first page loaded four headers.
		assertNull(mailbox().messages[4]);
		Phone.key(-7);
		Phone.waitFor(() -> !(Boolean) Phone.get(Phone.canvas(), "activated"), 20000);
		assertEquals(3, Phone.get(Phone.canvas(), "scroll"));
		assertEquals("Mail 1", mailbox().messages[6].subject);
		Phone.key(-6);
		assertEquals(7, Phone.get(Phone.canvas(), "scroll"));
		Phone.key(-6);
		assertEquals(3, Phone.state());
	}

	/** Moves to message index of the shown page and reads it. */
	static MailMessage read(int index) throws Exception {
		// Steps DOWN until the canvas's selected field equals index. The message is messages[total
		// - scroll + index]: with total 3 and scroll 3, read(0) gives messages[0], the newest.
		while ((Integer) Phone.get(Phone.canvas(), "selected") != index)
			Phone.game(Canvas.DOWN);
		Phone.game(Canvas.FIRE);
		assertEquals(5, Phone.state());
		MailMessage message = mailbox().messages[mailbox().total - (Integer) Phone.get(Phone.canvas(), "scroll") + index];
		Phone.waitFor(() -> !message.loading, 10000);
		return message;
	}

	static String line(MailMessage message, int i) {
		return ((String) message.lines.elementAt(i)).trim();
	}

	@Test
	public void readingDecodesScrollsAndClearsTheMark() throws Exception {
		// The plain body is trimmed, so its last line has no CRLF; this account uses IMAP on 3143.
		deliver(PLAIN + lines(12).trim());
		deliver(PLAIN.replace("7bit", "base64").replace("us-ascii", "UTF-8") + "R3LDvMOfZQ0KYWdhaW4NCg==\r\n");
		deliver(FILES);
		Phone.addAccount("Local", false, "localhost", 3143, false, 3025, false);
		loggedIn(1);
		openInBox();
		// Headers are listed but no body is loaded yet, so the newest message still reports
		// loading.
		assertTrue(mailbox().messages[0].loading);
		MailMessage files = read(0);
		assertEquals("see the file", line(files, 0));
		assertEquals("attachment: notes.bin", line(files, 1));
		Phone.key(-6);
		MailMessage base64 = read(1);
		assertEquals("Grüße", line(base64, 0));
		assertEquals("again", line(base64, 1));
		Phone.key(-6);
		MailMessage plain = read(2);
		assertEquals(12, plain.lines.size());
		assertEquals("line 12", line(plain, 11));
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.UP);
		// DOWN, DOWN, UP leaves the text scrolled by one step.
		assertEquals(1, Phone.get(plain, "scrollPos"));
	}

	@Test
	public void lastFullPageReadsAndInBoxOpensAgainAfterPagingBack() throws Exception {
		for (int i = 1; i <= 8; i++)
			deliver(PLAIN + "text " + i + "\r\n");
		Phone.addAccount("Local", true, "localhost", 3110, false, 3025, false);
		loggedIn(1);
		openInBox();
		Phone.key(-7);
		Phone.waitFor(() -> !(Boolean) Phone.get(Phone.canvas(), "activated"), 20000);
		Thread.sleep(500);
		assertEquals(4, Phone.get(Phone.canvas(), "scroll"));
		// a full last page has no empty page after it
		Phone.key(-7);
		assertEquals(1, Phone.get(Phone.canvas(), "cursor"));
		// With total 8 and scroll 4, read(0) gives messages[4], which is message number 4 and so
		// reads "text 4".
		assertEquals("text 4", line(read(0), 0));
		Phone.key(-6);
		Phone.key(-6);
		Phone.key(-6);
		assertEquals(3, Phone.state());
		openInBox();
		// Back on the first page, 8 - 8 + 1 gives messages[1], message number 7.
		assertEquals("text 7", line(read(1), 0));
	}

	@Test
	public void aServerHangingUpMidReplyEndsTheSession() throws Exception {
		for (boolean ssl : new boolean[]{false, true}) {
			ServerSocket server = ssl ? Phone.tls().getServerSocketFactory().createServerSocket(0) : new ServerSocket(0);
			new Thread(() -> {
				try (Socket peer = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
					OutputStream out = peer.getOutputStream();
					out.write("+OK\r\n".getBytes());
					for (String line; !(line = in.readLine()).startsWith("TOP"); )
						out.write((line.startsWith("STAT") || line.startsWith("LIST") ? "+OK 1 100\r\n" : "+OK\r\n").getBytes());
					// Sends the start of the TOP reply without its terminating line, then closes
					// the socket by leaving the try-with-resources.
					out.write("+OK\r\nSubject: cut\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			Phone.addAccount("Local", true, "localhost", server.getLocalPort(), ssl, 3025, false);
			loggedIn(1);
			Phone.game(Canvas.FIRE);
			// isReady turns false once the session reports a nonzero errorCode, which the hang-up
			// must cause within 5 s.
			Phone.waitFor(() -> !mailbox().isReady(), 5000);
			server.close();
			Phone.restart(true);
		}
	}

	@Test
	public void logOutThenExitEndsTheMidlet() throws Exception {
		Phone.addAccount("Local", true, "localhost", 3995, true, 3025, false);
		loggedIn(1);
		MailMidlet midlet = MailMidlet.instance;
		Phone.key(-7);
		Phone.waitFor(() -> Phone.state() == 1, 5000);
		// After logging out, the canvas no longer holds a MailSender.
		assertNull(mailbox());
		Phone.key(-7);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
	}

	static ComposeForm compose() throws Exception {
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.FIRE);
		return Phone.shown(ComposeForm.class);
	}

	/**
	 * A null to keeps whatever the form already holds, such as a reply's sender. State 7 is
	 * expected right after Send.
	 */
	static void send(ComposeForm form, String to) throws Exception {
		if (to != null)
			Phone.fill(form, 0, to);
		Phone.fill(form, 1, "Hello");
		Phone.fill(form, 2, "Hi there");
		Phone.command(form, "sendCommand");
		Phone.shown(MailCanvas.class);
		assertEquals(7, Phone.state());
	}

	/** Sends through the mailbox's Compose and waits for the sending screen's success, then the mailbox menu. */
	static MimeMessage sent(ComposeForm form, String to) throws Exception {
		send(form, to);
		// success turns true when the server answers 250 to MAIL FROM. The test then waits for
		// state 3 and the delivered mail.
		Phone.waitFor(() -> MailSender.success, 15000);
		Phone.waitFor(() -> Phone.state() == 3, 10000);
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		// Index 0 is the right mail only because the mailboxes are purged before each send.
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("Hello", mail.getSubject());
		assertEquals("Hi there", GreenMailUtil.getBody(mail).trim());
		return mail;
	}

	@Test
	public void composeSendsOverSmtpAndSmtpOverSsl() throws Exception {
		// Mail is received over POP3 on 3110; sending goes through plain SMTP on 3025, then SMTPS
		// on 3465 with the SSL flag set.
		for (int port : new int[]{3025, 3465}) {
			Phone.addAccount("Local", true, "localhost", 3110, false, port, port == 3465);
			loggedIn(1);
			MimeMessage mail = sent(compose(), "bob@localhost");
			// MailSender wraps both addresses in angle brackets, so they are stripped before
			// comparing.
			assertEquals("bob@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString().replaceAll("[<>]", ""));
			assertEquals("alice@localhost", mail.getFrom()[0].toString().replaceAll("[<>]", ""));
			greenMail.purgeEmailFromAllMailboxes();
			Phone.restart(true);
		}
	}

	@Test
	public void replyGoesToTheSender() throws Exception {
		deliver(PLAIN + "question\r\n");
		Phone.addAccount("Local", false, "localhost", 3143, false, 3025, false);
		loggedIn(1);
		openInBox();
		read(0);
		Phone.key(-7);
		ComposeForm form = Phone.shown(ComposeForm.class);
		// The reply's To holds the read message's from value, brackets included.
		assertEquals("<carol@example.org>", ((TextField) form.get(0)).getString());
		// Removes the delivered question so the only received message is the reply.
		greenMail.purgeEmailFromAllMailboxes();
		send(form, null);
		Phone.waitFor(() -> MailSender.success, 15000);
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		assertEquals("carol@example.org", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}

	@Test
	public void backFromComposeSendsNothing() throws Exception {
		Phone.addAccount("Local", true, "localhost", 3110, false, 3025, false);
		loggedIn(1);
		Phone.command(compose(), "backCommand");
		Phone.shown(MailCanvas.class);
		assertEquals(3, Phone.state());
		// No mail may arrive within one second after Back.
		assertFalse(greenMail.waitForIncomingEmail(1000, 1));
	}

	@Test
	public void refusedOrUnansweredSendShowsTheStatus() throws Exception {
		// GreenMail refuses AUTH on 3025, and a 4xx or 5xx reply becomes MailSender.status. No
		// server was started on 3026, so no reply arrives and the status stays "Sending".
		for (int port : new int[]{3025, 3026}) {
			Phone.addAccount("Local", true, "localhost", 3110, false, port, false);
			loggedIn(1);
			// Changed after login, so AUTH PLAIN sends the old password that the login kept.
			alice.setPassword("changed");
			send(compose(), "bob@localhost");
			if (port == 3025)
				Phone.waitFor(() -> MailSender.status.startsWith("535"), 10000);
			else {
				Thread.sleep(3000);
				assertEquals("Sending", MailSender.status);
			}
			assertEquals(7, Phone.state());
			assertFalse(MailSender.success);
			assertFalse(greenMail.waitForIncomingEmail(500, 1));
			alice.setPassword("secret");
			Phone.restart(true);
		}
	}
}
