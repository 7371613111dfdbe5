import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The built-in Gmail account: its host names resolve to 127.0.0.1 through the test JVM's hosts file. */
public class GmailTest {

	@Test
	public void gmailReceivesOverPop3sAndSendsOverSmtps() throws Exception {
		// These are the built-in account's ports. Both are below 1024, so binding them may need
		// privileges.
		GreenMail gmail = new GreenMail(new ServerSetup[]{new ServerSetup(995, "127.0.0.1", "pop3s"),
				new ServerSetup(465, "127.0.0.1", "smtps")});
		gmail.start();
		try {
			gmail.setUser("bob@google.com", "bob", "secret");
			// sent checks the server stored here, so this server must replace MailTest's.
			MailTest.greenMail = gmail;
			Phone.restart(true);
			// Account 0 is the built-in one.
			MailTest.login(0, "bob", "secret", false);
			Phone.waitFor(() -> Phone.state() == 3, 15000);
			assertEquals(0, MailTest.mailbox().total);
			// the empty InBox takes the arrows, then Back
			MailTest.openInBox();
			Phone.game(Canvas.UP);
			Phone.game(Canvas.DOWN);
			Phone.key(-6);
			assertEquals("bob@google.com", MailTest.sent(MailTest.compose(), "carol@example.org").getFrom()[0].toString());
		} finally {
			gmail.stop();
		}
	}
}
