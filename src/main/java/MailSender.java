import java.util.Vector;

/**
 * One connection to a mail server, as the ResponseHandler of a SocketSession (socket://) or a
 * SecureSession (ssl://). type: 0 POP3, 1 IMAP, 2 SMTP, 3 POP3 over SSL, 4 SMTP over SSL,
 * 5 IMAP over SSL. Message number n is kept at messages[total - n].
 */
public final class MailSender implements ResponseHandler, ImapCommands {

	// the text the login and sending screens draw; null while logging in
	public static String status;
	/**
	 * Set to true only when an SMTP reply to the message data starts with "250". send resets it
	 * first.
	 */
	public static boolean success;
	public static String domain, userName, password;

	public String label;
	public int total, unseen, activeCount, current;
	public boolean finished;
	public MailMessage[] messages;

	private static final int bodyLines = 1000;
	private int type;
	private String url;
	private SocketSession socket;
	private SecureSession secure;
	private boolean failed;
	// POP3: the message the next header belongs to, its size, and whether a body is awaited
	private int number;
	private String size;
	private boolean reading;
	// IMAP: the last tag's number, the replies read so far, and the commands still unanswered
	private int tag;
	private String reply = "";
	private Vector pending = new Vector();

	public MailSender(String host, String port, int type) {
		this.type = type;
		url = (type > 2 ? "ssl://" : "socket://") + host + ":" + port;
		// SMTP starts out showing "Sending". POP3 and IMAP start with null, which means logging
		// in.
		status = isSmtp() ? "Sending" : null;
	}

	public final void open(String user, String password) {
		// Each imapCommand call adds its tagged command to pending in this order, and
		// readImapReplies answers the commands strictly in that order. The user name and password
		// are sent quoted.
		if (isImap())
			connect(new String[]{imapCommand(commandNames[3], '"' + user + "\" \"" + password + '"'),
					imapCommand(commandNames[6], folderNames[0] + " (UNSEEN)"),
					imapCommand(commandNames[4], folderNames[0])});
		else
			connect(new String[]{"USER " + user, "PASS " + password, "STAT"});
	}

	/** Sends a mail from the logged-in user over SMTP, signing in with AUTH PLAIN. */
	public final void send(String to, String subject, String text) {
		success = false;
		String from = "<" + userName + "@" + domain + ">";
		if (!to.startsWith("<"))
			to = "<" + to + ">";
		// AUTH PLAIN carries NUL, user, NUL, password with an empty authorization identity, for
		// example "\0alice\0secret".
		connect(new String[]{"EHLO " + domain, "AUTH PLAIN " + Base64Codec.encode("\0" + userName + "\0" + password),
				"MAIL FROM:" + from, "RCPT TO:" + to, "DATA",
				"From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\n\r\n" + text + "\r\n.", "QUIT"});
	}

	public final boolean isReady() {
		// Whichever session connect opened gives the error code. secure is used only when socket
		// is null.
		return !failed && (socket != null ? socket.errorCode : secure.errorCode) == 0;
	}

	/**
	 * Closing happens only when the QUIT or logout reply arrives.
	 */
	public final void cancel() {
		finished = false;
		if (isImap())
			queue(new String[]{imapCommand(logoutCommandName[0], "")});
		else
			queue(new String[]{"QUIT"});
	}

	/** Fetches the headers of messages number, number - 1, ... (count of them, down to 1 at most). */
	public final void loadRange(int number, int count) {
		// This is the number of slots above message number. addMessage raises it as headers
		// arrive. With total 7 and number 7 it is 0.
		activeCount = total - number;
		// Never asks for messages below 1. For example, number 3 and count 4 fetch messages 3, 2
		// and 1.
		int n = count < number ? count : number;
		if (n < 1)
			return;
		// POP3 needs two commands per message, LIST and then TOP. onResponse keeps the number and
		// size from LIST for the TOP reply that follows, so the pair order matters.
		String[] commands = new String[isImap() ? n : n << 1];
		for (int i = 0; i < n; i++) {
			if (isImap())
				commands[i] = imapCommand(commandNames[9], (number - i) + " (RFC822.SIZE BODY.PEEK[HEADER])");
			else {
				commands[i << 1] = "LIST " + (number - i);
				commands[(i << 1) + 1] = "TOP " + (number - i) + " 0";
			}
		}
		queue(commands);
	}

	public final void loadMessage(int number) {
		current = total - number;
		// This makes the next TOP or FETCH reply be parsed as a body, not as headers.
		reading = true;
		if (isImap())
			queue(new String[]{imapCommand(commandNames[9], number + " BODY[]")});
		else
			queue(new String[]{"TOP " + number + " " + bodyLines});
	}

	public final void onResponse(String response) {
		// This notice from the session carries no server reply.
		if (response.equals("connect ok!"))
			return;
		if (isImap()) {
			// IMAP replies may arrive in pieces, so they pile up here until a tagged line
			// completes them.
			reply += response;
			readImapReplies();
			return;
		}
		// the session ends each reply with the first four letters of its command
		String command = response.substring(response.length() - 4);
		String text = response.substring(0, response.length() - 4);
		if (isSmtp()) {
			// Any 4xx or 5xx reply ends the session and becomes the status, for example a "535"
			// refused login. The data command starts with "From", so a 250 reply to it means the
			// message was accepted.
			if (text.startsWith("4") || text.startsWith("5")) {
				status = text.trim();
				close();
			} else if (command.equals("From") && text.startsWith("250"))
				success = true;
			else if (command.equals("QUIT"))
				close();
		} else if (command.equals("QUIT"))
			close();
		else if (text.startsWith("-ERR")) {
			// Only a refused PASS marks the login as failed. Other -ERR replies are ignored.
			if (command.equals("PASS")) {
				failed = true;
				status = "Login failed!";
			}
		} else if (command.equals("STAT")) {
			// A STAT reply of "+OK 2 320" gives a total of 2.
			total = Integer.parseInt(digits(text, 4));
			messages = new MailMessage[total];
			finished = true;
		} else if (command.equals("LIST")) {
			// A LIST reply of "+OK 3 1200" gives number 3 and size "1200".
			number = Integer.parseInt(digits(text, 4));
			size = digits(text, text.indexOf(' ', 4) + 1);
		} else if (command.equals("TOP ")) {
			if (reading) {
				reading = false;
				messages[current].parseBody(text);
			} else
				addMessage(number, size, text);
		}
	}

	/** Handles each IMAP reply whose tagged line has come, in the order of the commands. */
	private void readImapReplies() {
		// Stops at the first command whose tagged line is not complete yet, so later replies wait
		// behind it.
		while (pending.size() > 0) {
			String command = (String) pending.elementAt(0);
			// The tag keeps its trailing space so that "a001 " cannot match inside "a0010 ...".
			String tagged = command.substring(0, command.indexOf(' ') + 1);
			// The leading "\n" lets a tag match at the very start of reply or right after a line
			// break, but never inside a line. at is the tag's index in reply.
			int at = ("\n" + reply).indexOf("\n" + tagged), end;
			if (at < 0 || (end = reply.indexOf("\r\n", at)) < 0)
				return;
			// The untagged lines before the tagged line carry the data.
			String text = reply.substring(0, at);
			boolean ok = reply.startsWith(tagged + "OK", at);
			// Everything up to the tagged line's CRLF is consumed. Later replies stay in reply.
			reply = reply.substring(end + 2);
			pending.removeElementAt(0);
			command = command.substring(tagged.length());
			// With the tag removed, the command compares with the names it was built from. A reply
			// of "(UNSEEN 2)" sets unseen to 2.
			if (command.equals(logoutCommandName[0]))
				close();
			else if (!ok) {
				if (command.equals(commandNames[3])) {
					failed = true;
					status = "Login failed!";
				}
			} else if (command.equals(commandNames[6]))
				unseen = Integer.parseInt(digits(text, text.indexOf("UNSEEN ") + 7));
			else if (command.equals(commandNames[4])) {
				// In "* 5 EXISTS", the '*' before " EXISTS" plus two chars is where the 5 starts.
				int i = text.indexOf(" EXISTS");
				total = Integer.parseInt(digits(text, text.lastIndexOf('*', i) + 2));
				messages = new MailMessage[total];
				finished = true;
			} else if (command.equals(commandNames[9])) {
				// For "{512}\r\n", j is just past the brace line and k = j + 512, so substring(j,
				// k) is exactly the literal.
				int i = text.indexOf('{'), j = text.indexOf("}\r\n", i) + 3;
				int k = j + Integer.parseInt(text.substring(i + 1, j - 3));
				if (reading) {
					reading = false;
					// the message, ended with the terminator a POP3 reply ends with
					messages[current].parseBody(text.substring(j, k) + "\r\n.\r\n");
				} else {
					// The message number is read the same way as EXISTS, from the '*' before "
					// FETCH".
					i = text.indexOf(" FETCH");
					addMessage(Integer.parseInt(digits(text, text.lastIndexOf('*', i) + 2)),
							digits(text, text.indexOf("RFC822.SIZE ") + 12), text.substring(j, k));
				}
			}
		}
	}

	/** Reads the headers that the message list shows, unfolding continued lines. */
	private void addMessage(int n, String size, String headers) {
		MailMessage message = new MailMessage();
		message.setSizeKb(size);
		String header = "";
		int i = 0, j;
		do {
			j = headers.indexOf("\r\n", i);
			// A missing CRLF gives an empty line, which flushes the last header and ends the loop,
			// just as the blank line that ends the headers does.
			String line = j < 0 ? "" : headers.substring(i, j);
			// A folded line, such as "\tboundary=..." after "Content-Type: multipart/mixed;",
			// joins the header it continues.
			if (line.startsWith(" ") || line.startsWith("\t"))
				header += line;
			else {
				int colon = header.indexOf(':');
				// The first pass has an empty header with no colon, so nothing matches.
				String name = colon < 0 ? "" : header.substring(0, colon).toLowerCase();
				String value = header.substring(colon + 1).trim();
				if (name.equals("from"))
					message.parseFrom(value);
				else if (name.equals("subject"))
					message.setSubject(value);
				else if (name.equals("date"))
					message.setDate(value);
				else if (name.equals("content-type"))
					message.parseContentType(value);
				header = line;
			}
			i = j + 2;
		} while (header.length() > 0);
		// The newest message takes slot 0. With total 7, message 7 goes to slot 0 and message 1 to
		// slot 6.
		messages[total - n] = message;
		// For example, message 5 of 7 fills slot 2, which makes activeCount 3.
		activeCount = total - n + 1;
	}

	private boolean isImap() {
		return type == 1 || type == 5;
	}

	private boolean isSmtp() {
		return type == 2 || type == 4;
	}

	private String imapCommand(String command, String arguments) {
		// Tags run a001, a002, ..., a009, a0010. pending keeps the tag together with the command
		// name.
		String tagged = "a00" + (++tag) + " " + command;
		pending.addElement(tagged);
		// Empty arguments send only the tag and the name, as cancel's logout does.
		return arguments.length() > 0 ? tagged + " " + arguments : tagged;
	}

	private static String digits(String s, int from) {
		int to = from;
		// Returns "" when there is no digit at from, and Integer.parseInt("") then throws.
		while (to < s.length() && Character.isDigit(s.charAt(to)))
			to++;
		return s.substring(from, to);
	}

	private void connect(String[] commands) {
		// Matches the scheme chosen in the constructor: types above 2 use SSL.
		if (type > 2) {
			secure = new SecureSession(url, this, isImap());
			secure.queueReadCommands(commands);
		} else {
			socket = new SocketSession(url, this, isImap());
			socket.queueReadCommands(commands);
		}
	}

	private void queue(String[] commands) {
		// Goes to the session that connect opened, so connect must come first.
		if (socket != null)
			socket.queueWriteCommands(commands);
		else
			secure.queueWriteCommands(commands);
	}

	private void close() {
		if (socket != null)
			socket.close();
		else
			secure.stop();
	}
}
