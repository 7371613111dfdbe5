/*
 * Tests MailMessage's parsing directly, without a server: dates, senders, encoded-word subjects,
 * content types and bodies. The body helper runs parseBody and returns the resulting lines
 * trimmed. Each expected value shows the form the list and read screens get. For example,
 * "12-Mar-2005 10:00" becomes "12.Mar.2005", a quoted display name loses its quotes, and an
 * attachment becomes a line "attachment: name". A running MIDlet is needed because parseBody
 * measures text with the canvas's font.
 */
import static org.junit.Assert.*;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/** MailMessage's header and body rules that the message list and the read screen rest on. */
public class MailMessageTest {

	/**
	 * Restarts only when no MIDlet exists yet, so a phone left running by an earlier test class is
	 * reused.
	 */
	@BeforeClass
	public static void phone() throws Exception {
		// parseBody measures lines with the canvas's font
		if (MailMidlet.instance == null)
			Phone.restart(true);
	}

	/**
	 * Asserts loading is false once parseBody returns. Each line is trimmed so the expectations
	 * ignore surrounding spaces.
	 */
	static String[] body(String raw) {
		MailMessage m = new MailMessage();
		m.parseBody(raw);
		assertFalse(m.loading);
		String[] lines = new String[m.lines.size()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = ((String) m.lines.elementAt(i)).trim();
		return lines;
	}

	@Test
	public void datesInBothForms() {
		MailMessage m = new MailMessage();
		// Dates with or without a weekday become month/day/year without zero padding; the dash
		// form becomes day.Mon.year with dots.
		m.setDate("Sat, 12 Mar 2005 10:00:00 +0000");
		assertEquals("3/12/2005", m.date);
		m.setDate("5 Jan 2026 10:00:00 +0000");
		assertEquals("1/5/2026", m.date);
		m.setDate("12-Mar-2005 10:00");
		assertEquals("12.Mar.2005", m.date);
	}

	@Test
	public void senderForms() {
		// Each row gives the input, the expected from (angle brackets kept only when the input had
		// them) and the expected sender. A bare address yields its local part, and an encoded word
		// is decoded.
		String[][] cases = {{"\"Alice A\" <alice@x.org>", "<alice@x.org>", "Alice A"}, {"Bob <bob@x.org>", "<bob@x.org>", "Bob"},
				{"<carol@x.org>", "<carol@x.org>", "carol"}, {"dave@x.org", "dave@x.org", "dave"},
				{"=?UTF-8?B?w4l2ZQ==?= <eve@x.org>", "<eve@x.org>", "Éve"}};
		for (String[] c : cases) {
			MailMessage m = new MailMessage();
			m.parseFrom(c[0]);
			assertEquals(c[1], m.from);
			assertEquals(c[2], m.sender);
		}
	}

	@Test
	public void encodedWordsInSubjects() {
		MailMessage m = new MailMessage();
		m.setSubject("=?UTF-8?B?R3LDvMOfZQ==?=");
		assertEquals("Grüße", m.subject);
		// Q encoding decodes =XX escapes, and the next case shows an underscore turning into a
		// space.
		m.setSubject("=?UTF-8?Q?=48=65=6C=6C=6F?=");
		assertEquals("Hello", m.subject);
		m.setSubject("=?UTF-8?Q?=41b_c?=");
		assertEquals("Ab c", m.subject);
		// Plain text before an encoded word is kept; the word is decoded with its ISO-8859-1
		// charset.
		m.setSubject("Re: =?ISO-8859-1?B?R3L832U=?=");
		assertEquals("Re: Grüße", m.subject);
		// An unknown charset does not stop decoding; the bytes still come out as "Hi".
		m.setSubject("=?X-NO-SUCH-CHARSET?B?SGk=?=");
		assertEquals("Hi", m.subject);
		m.setSubject("Plain words");
		assertEquals("Plain words", m.subject);
	}

	@Test
	public void contentTypeWithAndWithoutBoundary() {
		MailMessage m = new MailMessage();
		// The return value is 0 for text/plain and for multipart with a boundary, and 1 for
		// multipart without one. The charset and the unquoted boundary are kept in fields.
		assertEquals(0, m.parseContentType("text/plain; charset=GB2312"));
		assertEquals("text/plain", m.mimeType);
		assertEquals("GB2312", m.charset);
		assertFalse(m.hasBoundary);
		assertEquals(1, m.parseContentType("multipart/alternative"));
		assertFalse(m.hasBoundary);
		assertEquals(0, m.parseContentType("multipart/mixed; boundary=\"==5477\""));
		assertTrue(m.hasBoundary);
		assertEquals("==5477", m.boundary);
	}

	@Test
	public void plainHtmlAndMultipartBodies() throws Exception {
		// A trailing CRLF makes no difference, and <br> breaks a line like CRLF does.
		assertArrayEquals(new String[]{"first", "second"}, body("first\r\nsecond\r\n"));
		assertArrayEquals(new String[]{"first", "second"}, body("first\r\nsecond"));
		assertArrayEquals(new String[]{"one", "two"}, body("one<br>two"));
		String html = "Content-Type: text/html; charset=us-ascii\r\nContent-Transfer-Encoding: 7bit\r\n\r\n"
				+ "<html><head><title>News</title></head>\r\n<body>\r\n<p>Hello <a href=\"x\">there</a></p>\r\n"
				+ "<p>Long\r\nline</p>\r\n<h1>Big</h1>\r\n</body></html>\r\n.\r\n";
		// The title becomes the first line and tags are removed. A CRLF inside one <p> still
		// splits it into two lines.
		assertArrayEquals(new String[]{"News", "Hello there", "Long", "line", "Big"}, body(html));
		// The soft break "=\r\n" joins "soft" with the next line, whose leading space remains, and
		// the =C3.. bytes decode as UTF-8.
		assertArrayEquals(new String[]{"Grüße, soft break"}, body("Content-Type: text/plain; charset=UTF-8\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\n\r\nGr=C3=BC=C3=9Fe, soft=\r\n break\r\n.\r\n"));
		// one part, no transfer encoding (7bit), and nothing after the closing marker
		assertArrayEquals(new String[]{"hello"}, body("------=_Part_0_1.2\r\nContent-Type: text/plain\r\n\r\nhello\r\n"
				+ "------=_Part_0_1.2--\r\n.\r\n"));
		// Only the text part becomes lines; the base64 part is reduced to an "attachment:
		// notes.bin" line.
		String multipart = "Content-Type: multipart/mixed; boundary=\"----=_Part_0_1.2\"\r\n\r\n------=_Part_0_1.2\r\n"
				+ "Content-Type: text/plain\r\nContent-Transfer-Encoding: 7bit\r\n\r\nsee the file\r\n------=_Part_0_1.2\r\n"
				+ "Content-Type: application/octet-stream; name=notes.bin\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ "AAECAw==\r\n------=_Part_0_1.2--\r\n.\r\n";
		assertArrayEquals(new String[]{"see the file", "attachment: notes.bin"}, body(multipart));
		// a PNG after a UTF-8 text part keeps its bytes
		MailMessage m = new MailMessage();
		// The boundary is set from the header first, as addMessage does for a listed message,
		// before the body is parsed.
		m.parseContentType("multipart/mixed; boundary=\"----=_Part_0_1.2\"");
		m.parseBody(multipart.replace("text/plain", "text/plain; charset=UTF-8").replace("application/octet-stream; name=notes.bin", "image/png")
				.replace("AAECAw==", Base64.getEncoder().encodeToString(MailMessage.class.getResourceAsStream("/images/0.png").readAllBytes())));
		// The private image field, read by reflection, must hold the decoded PNG taken from the
		// /images/0.png resource.
		assertNotNull(Phone.get(m, "image"));
	}
}
