/*
 * Holds one mail message and turns its raw header values and body into text rows for a small
 * screen. The header setters decode MIME encoded words and reformat the date, sender and size, and
 * parseContentType records the type, charset and boundary. parseBody cuts the body into MIME
 * parts, decodes each through parsePart, which may also keep a PNG image, reduces HTML to text
 * with htmlToText and stripTag, and wraps the result into lines. paint draws the header rows, the
 * visible lines from scrollPos and the image, while scrollUp and scrollDown move scrollPos. Body
 * text appears only after parseBody, which fills lines and lineCount and clears loading.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MailMessage {
	/**
	 * When tail is set before parseBody runs, it becomes the last display line.
	 */
	public String from, sender, date, subject, charset, mimeType, boundary,
			tail;
	/**
	 * Set by parseBoundary, which also fills boundary.
	 */
	public boolean hasBoundary;
	/**
	 * Stays true until parseBody has filled lines.
	 */
	public boolean loading = true;
	/**
	 * Display lines built by parseBody, each cut to fit the screen width less a 6-pixel margin.
	 */
	public Vector lines;
	public int sizeKb;
	/**
	 * scrollPos is the index of the first body line drawn; lineCount caches lines.size() after
	 * parseBody; imageLines is the image height in small-font rows, which lets scrolling go past
	 * the text so the image comes into view.
	 */
	private int scrollPos, lineCount, imageLines;
	/**
	 * The first PNG part decoded by parsePart; later PNG parts are not decoded.
	 */
	private Image image;

	/**
	 * Divides the byte count by 1024 and adds one, so any size counts at least 1: "2048" gives 2 +
	 * 1 = 3 and "100" gives 1. A non-numeric string makes parseInt throw NumberFormatException.
	 */
	public final void setSizeKb(String size) {
		sizeKb = (Integer.parseInt(size) >>> 10) + 1;
	}

	public final void setSubject(String sub) {
		subject = decodeWords(sub);
	}

	/**
	 * Accepts two shapes: dash-separated Y-M-D followed by a space becomes Y.M.D, and otherwise a
	 * weekday, day, month name and year become month/day/year, with the month turned into a number
	 * by parseMonth.
	 */
	public final void setDate(String d) {
		int k;
		// The dash form needs a space somewhere after the second dash; without one, indexOf
		// returns -1 and substring throws.
		if ((k = d.indexOf("-")) > 0 && d.indexOf("-", k + 1) > k) {
			date = d.substring(0, k);
			int m = d.indexOf("-", k + 1);
			date += ("." + d.substring(k + 1, m));
			int s = d.indexOf(" ", m);
			date += ("." + d.substring(m + 1, s));

		} else {
			// A value that starts with the day digit has no weekday, so a five-character prefix is
			// put in front to keep the day at index 5.
			if (d.charAt(0) >= '0' && d.charAt(0) < ':')
				d = "Sat, " + d;

			int j;
			j = d.indexOf(" ", 5);
			date = d.substring(5, j);

			int i = d.indexOf(" ", j + 1);
			// parseMonth is zero-based like Calendar, so one is added: "May" gives 4 + 1 = 5.
			date = Integer.toString(parseMonth(d.substring(j + 1, i)) + 1)
					+ "/" + date + "/";

			j = i;
			i = d.indexOf(" ", j + 1);
			date += d.substring(j + 1, i);

		}
	}

	/**
	 * from keeps everything from the first "<" on; without one, a value holding GB2312 past its
	 * start is decoded first, and the decoded text serves both fields.
	 */
	public final void parseFrom(String f) {
		int k, j, i;
		if ((k = f.indexOf("<")) >= 0) {
			from = f.substring(k);
		} else {
			if (f.indexOf("GB2312") > 0)
				f = from = decodeHeader(f.substring(8));
			else
				from = f;
		}
		// The sender is chosen in this order: a quoted display name, the text before "<", the part
		// between a leading "<" and "@", or the text before "@" in a bare address; with none of
		// these, sender keeps its earlier value.
		if ((j = f.indexOf('"')) >= 0) {
			i = f.indexOf('"', j + 1);
			sender = f.substring(j + 1, i);
		} else {
			if ((k = f.indexOf("<")) >= 0) {
				if (k > 0)
					sender = f.substring(0, k).trim();
				else {
					i = f.indexOf("@", k + 1);
					sender = f.substring(k + 1, i);
				}
			} else if (f.indexOf("@") > 0) {
				sender = f.substring(0, f.indexOf("@"));
			}
		}
		// The chosen sender can itself be an encoded word, so it is decoded last.
		if (sender != null)
			sender = decodeWords(sender);
	}

	/**
	 * Records mimeType and, when present, charset and boundary. Returns 1 only for a multipart
	 * type that has no boundary parameter, and 0 in every other case.
	 */
	public final int parseContentType(String t) {
		// Content-Type: text/html; charset=GB2312"
		// Content-Type: multipart/alternative; boundary="==5477"
		int k = 0;
		if ((k = t.indexOf("charset")) > 1) {
			// k + 8 skips "charset=".
			String sub = t.substring(k + 8);
			if (sub.indexOf("boundary") >= 0) {
				charset = sub.substring(0, sub.indexOf(";"));
				parseBoundary(t.substring(sub.indexOf("boundary")));
			} else
				charset = sub;
			if ((k = t.indexOf(";")) > 0)
				mimeType = t.substring(0, k);
			else
				mimeType = t;
		} else {
			if ((k = t.indexOf(";")) > 0)
				mimeType = t.substring(0, k);
			else
				mimeType = t;
		}
		// For a multipart type the boundary is read from the whole header value.
		if (mimeType.indexOf("multipart") >= 0) {
			if ((k = t.indexOf("boundary")) >= 0) {
				parseBoundary(t.substring(k));
				return 0;
			}
			return 1;
		}
		return 0;
	}

	public final void keepText(String t) {
		new String(t);
	}

	/**
	 * Parts are found by their Content-Type headers. When a "--=_Part_" marker comes before the
	 * first header, each part ends at the next such marker, otherwise at the next Content-Type.
	 * Each part goes through parsePart and the results are joined in order.
	 */
	public final void parseBody(String s) {
		String body = "";
		int j, k;
		if ((j = s.indexOf("Content-Type:")) >= 0) {
			if ((k = s.substring(0, j).indexOf("--=_Part_")) >= 0) {
				k = s.indexOf("--=_Part_", j);
			} else
				k = s.indexOf("Content-Type:", j + 13);
			if (k > 0) {
				while (k > 0) {

					body += parsePart(s.substring(j, k));

					// The next part starts at the next Content-Type; if a marker lies between it
					// and the header after it, the part ends at the marker instead.
					if ((j = s.indexOf("Content-Type:", k)) > 0) {
						if ((k = s.indexOf("Content-Type:", j + 13)) > 0
								&& s.substring(j, k).indexOf("--=_Part_") >= 0) {
							k = s.indexOf("--=_Part_", j);
						}

					} else
						k = -1;
				}
				// The last part has no following marker, so it runs to the end of the body; after a
				// closing marker no part is left.
				if (j >= 0)
					body += parsePart(s.substring(j, s.length()));

			} else {
				// A single part runs to the end of the body.
				k = s.length();
				System.out.println(s.substring(j, k));
				body += parsePart(s.substring(j, k));

			}

		} else
			body = s;

		// Any body holding an <html> tag is reduced to text before wrapping.
		if ((j = body.indexOf("<html>")) >= 0)
			body = htmlToText(body);

		lines = new Vector();
		int i = 0;
		// Lines are split on "\n"; only a body with no newline is split on <br> tags, and a body
		// with neither becomes one line. In the <br> path j stays negative, so the newline loop
		// below does not run.
		if ((j = body.indexOf("\n")) < 0) {
			if ((k = body.indexOf("<br>")) >= 0) {
				while (k > 0) {
					String s2 = body.substring(i, k);
					char c[] = s2.toCharArray();
					int x = 1;
					// lines wider than the screen are cut into equal chunks
					if ((x = MailCanvas.smallFont.charsWidth(c, 0, c.length)
							/ (MailCanvas.screenWidth - 6)) >= 1) {
						int len = c.length / (x + 1);

						for (int h = 0; h < x; h++) {
							lines.addElement(body.substring(h * len + i, (h + 1)
									* len + i));

						}
						if (c.length > x * len)
							lines.addElement(body.substring(x * len + i,
									c.length + i));

					} else
						lines.addElement(body.substring(i, k));
					// Stops after the segment that ran to the end of the body.
					if (k >= body.length())
						break;
					// Skips the four characters of "<br>"; when no further tag exists, the last
					// segment runs to the end.
					i = k + 4;
					if ((k = body.indexOf("<br>", i)) < 0)
						k = body.length();
				}
			} else
				j = body.length();
		}

		while (j >= 0) {
			String s2 = body.substring(i, j);
			char c[] = s2.toCharArray();

			int x = 1;
			// x is how many whole times the line's pixel width holds the usable width. Example: 50
			// chars, 250 pixels, screen width 106 give usable 100, x = 2 and len = 50 / 3 = 16, so
			// chunks 0-16 and 16-32, then the remainder 32-50.
			if ((x = MailCanvas.smallFont.charsWidth(c, 0, c.length)
					/ (MailCanvas.screenWidth - 6)) >= 1) {
				int len = c.length / (x + 1);

				for (int h = 0; h < x; h++) {
					lines.addElement(body.substring(h * len + i, (h + 1) * len + i));

				}
				if (c.length > x * len)
					lines.addElement(body.substring(x * len + i, c.length + i));

			} else
				lines.addElement(body.substring(i, j));

			// Skips the newline itself.
			i = j + 1;
			// the last line may have no newline after it
			if ((j = body.indexOf("\n", i)) < 0 && i < body.length())
				j = body.length();
		}
		if (tail != null) {
			lines.addElement(tail);
		}
		// lineCount is cached for paint and the scroll methods.
		lineCount = lines.size();
		loading = false;

	}

	/**
	 * Skips the 10 characters of boundary=" and drops the last character, the closing quote:
	 * boundary="==5477" gives ==5477.
	 */
	public final void parseBoundary(String b) {
		hasBoundary = true;
		boundary = b.substring(10, b.length() - 1);
	}

	/**
	 * Matches on the first three letters and returns a zero-based Calendar month; any name that
	 * matches none of January to November yields December.
	 */
	private static int parseMonth(String m) {
		if (m.startsWith("Jan"))
			return Calendar.JANUARY;
		if (m.startsWith("Feb"))
			return Calendar.FEBRUARY;
		if (m.startsWith("Mar"))
			return Calendar.MARCH;
		if (m.startsWith("Apr"))
			return Calendar.APRIL;
		if (m.startsWith("May"))
			return Calendar.MAY;
		if (m.startsWith("Jun"))
			return Calendar.JUNE;
		if (m.startsWith("Jul"))
			return Calendar.JULY;
		if (m.startsWith("Aug"))
			return Calendar.AUGUST;
		if (m.startsWith("Sep"))
			return Calendar.SEPTEMBER;
		if (m.startsWith("Oct"))
			return Calendar.OCTOBER;
		if (m.startsWith("Nov"))
			return Calendar.NOVEMBER;
		return Calendar.DECEMBER;
	}

	/**
	 * Draws three bold header rows at y = 2, 2 + smallH and 2 + 2 * smallH, then body lines from
	 * row 3 on, starting at line scrollPos.
	 */
	public final void paint(Graphics g, int smallH) {
		g.setColor(0xffa020);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		g.drawString("Subject:" + subject, 1, 2, Graphics.LEFT | Graphics.TOP);
		g.drawString("From:" + from, 1, 2 + smallH, Graphics.LEFT | Graphics.TOP);
		g.drawString("Sender:" + sender, 1, 2 + smallH * 2, Graphics.LEFT | Graphics.TOP);

		if (lineCount > 0) {
			g.setFont(MailCanvas.smallFont);
			g.setColor(0);

			// Scrolling applies only when text lines plus image rows exceed one screen; then at
			// most linesPerScreen lines are drawn.
			if (MailCanvas.linesPerScreen < lineCount + imageLines) {

				for (int i = 0; i < MailCanvas.linesPerScreen
						&& i < lineCount - scrollPos; i++)
					g.drawString((String) lines.elementAt(i + scrollPos),
							3, 2 + smallH * (3 + i), Graphics.LEFT | Graphics.TOP);

				// scroll bar
				g.setColor(0x0000dd);
				// This is the bound scrollDown uses: while it can still move, a down arrow shows,
				// with an up arrow too once scrolled; at the bottom only the up arrow shows.
				if ((scrollPos + MailCanvas.linesPerScreen - imageLines) < lineCount) {
					if (scrollPos > 0) {
						// up arrow
						g.fillRect(MailCanvas.screenWidth - 8,
								smallH * 3 + 7, 2, 3);
						g.fillTriangle(MailCanvas.screenWidth - 7,
								3 + smallH * 3, MailCanvas.screenWidth - 10,
								7 + smallH * 3, MailCanvas.screenWidth - 4,
								7 + smallH * 3);
					}
					// down arrow
					g.fillRect(MailCanvas.screenWidth - 8,
							MailCanvas.screenHeight - 29, 2, 3);
					g.fillTriangle(MailCanvas.screenWidth - 10,
							MailCanvas.screenHeight - 26,
							MailCanvas.screenWidth - 4,
							MailCanvas.screenHeight - 26,
							MailCanvas.screenWidth - 7,
							MailCanvas.screenHeight - 22);
				} else {
					// up arrow
					g.fillRect(MailCanvas.screenWidth - 8,
							smallH * 3 + 7, 2, 3);
					g.fillTriangle(MailCanvas.screenWidth - 7,
							3 + smallH * 3, MailCanvas.screenWidth - 10,
							7 + smallH * 3, MailCanvas.screenWidth - 4,
							7 + smallH * 3);
				}
			} else {
				for (int i = 0; i < lineCount && i < lineCount - scrollPos; i++)
					g.drawString((String) lines.elementAt(i + scrollPos),
							3, 2 + smallH * (3 + i), Graphics.LEFT | Graphics.TOP);

			}
		}
		// The image follows the last text line, under a gray rule half the screen wide, and moves
		// up with scrollPos like the text.
		if (image != null) {

			g.setColor(0xe0e0e0);
			g.fillRect(5, 3 + smallH * (lineCount - scrollPos + 3),
					MailCanvas.screenWidth >>> 1, 2);
			g.drawImage(image, 9, 2 + smallH
					* (lineCount - scrollPos + 4), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * B payloads are read in the platform default charset; Q payloads are read as GB2312 and stay
	 * empty if that charset is unsupported.
	 */
	private static String decodeHeader(String h) {
		String s = "";
		// The closing "?=" is sought only in the second half of the string.
		int k = h.indexOf("?=", h.length() >>> 1);

		if (h.charAt(1) == 'B' || h.charAt(1) == 'b') {

			s = new String(Base64Codec
					.decode(h.substring(3, k)));
		} else {

			// a Q payload holds no "?", so the first "?=" after it ends the word
			byte b[] = unquote(h.substring(3, h.indexOf("?=", 3)), true);
			try {
				s = new String(b, "gb2312");
			} catch (UnsupportedEncodingException ex) {
			}
		}
		return s;

	}

	/**
	 * Handles one encoded word of the form =?charset?B?...?= or =?charset?Q?...?=, after any plain
	 * text, which is kept. The charset name is taken from just past "=?".
	 */
	private static String decodeWords(String w) {
		String s = "";
		// at marks the start of the encoded word and i the "?B?" that ends its charset name.
		int i = w.indexOf("?B?"), at = w.indexOf("=?");
		if (i < 0)
			i = w.indexOf("?b?");
		if (i > 0) {
			// As in decodeHeader, the closing "?=" is sought from the middle of the string.
			int k = w.indexOf("?=", w.length() >>> 1);
			String name = w.substring(at + 2, i).trim();
			// UNKNOWN as a charset name decodes with the platform default charset.
			if (name.equals("UNKNOWN") || name.equals("unknown"))
				s = new String(Base64Codec
						.decode(w.substring(i + 3, k)));
			else
				try {
					if (!name.equals("UTF-8") && !name.equals("utf-8"))
						s = new String(
								Base64Codec.decode(w.substring(i + 3, k)), name);
					else {
						s = new String(Base64Codec
								.decode(w.substring(i + 3, k)), "UTF-8");

					}
				} catch (UnsupportedEncodingException ex) {
					// a charset the platform lacks: its default encoding
					s = new String(Base64Codec.decode(w.substring(i + 3, k)));
				}
			// Plain text before "=?" is kept in front of the decoded text; text after the closing
			// "?=" is not kept.
			s = w.substring(0, at) + s;
		} else {
			if ((i = w.indexOf("?Q?")) < 0)
				i = w.indexOf("?q?");
			if (i > 0) {
				// a Q payload holds no "?", so the first "?=" after it ends the word
				byte b[] = unquote(w.substring(i + 3, w.indexOf("?=", i + 3)), true);
				try {
					// Q words use the charset in MailCanvas.encoding, not the one named in the
					// word, and fall back to the platform default.
					s = new String(b, MailCanvas.encoding);
				} catch (UnsupportedEncodingException ex2) {
					s = new String(b);
				}
				s = w.substring(0, at) + s;
			} else {
				// Text holding "????" is rebuilt from its own bytes with the encoding named bit7,
				// and becomes empty where that encoding is missing; other text is returned
				// unchanged.
				if (w.indexOf("????") >= 0)
					try {
						s = new String(w.getBytes(), "bit7");
					} catch (UnsupportedEncodingException ex1) {
						s = "";
					}
				else
					s = w;
			}
		}
		return s;
	}

	/**
	 * Decodes quoted-printable text: "=XX" is the byte XX, "=" at a line's end is a soft line break,
	 * and in an encoded word "_" stands for a space. Each char of t is one byte of the mail.
	 */
	private static byte[] unquote(String t, boolean word) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (c != '=')
				out.write(word && c == '_' ? ' ' : c);
			else if (i + 1 == t.length() || t.startsWith("\r\n", i + 1))
				i += 2;
			else {
				// The two characters after "=" are read as hex: "=3D" writes 0x3D, which is 61. A
				// non-hex pair makes parseInt throw NumberFormatException.
				out.write(Integer.parseInt(t.substring(i + 1, i + 3), 16));
				i += 2;
			}
		}
		return out.toByteArray();
	}

	/**
	 * Keeps the title as the first line, then passes each line enclosed by two CRLFs, from the
	 * first CRLF after the title on, through stripTag and joins the results; text after the final
	 * CRLF is not included.
	 */
	private String htmlToText(String h) {
		String s = "";
		int j = 0, i = 0, k = h.indexOf("<title>");
		if (k > 0) {
			i = h.indexOf("</title>", k);
			s = h.substring(k + 7, i) + "\n";
		}
		// The search resumes after the title when there is one, else from the start.
		i = h.indexOf("\r\n", i);
		while (i > 0 && (j = h.indexOf("\r\n", i + 2)) >= 0) {
			String s2 = (h.substring(i + 2, j));
			s2 = stripTag(s2);
			s += s2;
			i = j;
		}
		return s;

	}

	/**
	 * A <br> line becomes a newline, a line with no angle brackets stays as it is, and text before
	 * the first tag is kept. For a href, div, p, span, h1, h2, h4 and li, the content up to the
	 * closing tag, or to the line's end, is kept with a newline; any other tag makes the whole
	 * line empty.
	 */
	private static String stripTag(String s) {
		if (s.startsWith("<br"))
			return "\n";
		int i = s.indexOf("<"), j = s.indexOf(">");
		if (i < 0 && j < 0)
			return s;
		if (i >= 0 && j > 0) {
			String r = "";
			if (i > 0) {
				r = s.substring(0, i);
				// When the first ">" ends the line, only the text before the tag is kept, with a
				// newline if there is any.
				if (j == s.length() - 1)
					return r + "\n";
			}
			if (j == s.length() - 1)
				return r;

			String tag = s.substring(i + 1, j);

			if (tag.startsWith("a href")) {
				i = j + 1;
				j = closing(s, "</a>", i);
				// A link whose caption starts with an image keeps only the text before the link.
				if (!s.substring(i, j).startsWith("<img"))
					r += s.substring(i, j);
				return r + "\n";

			}
			if (tag.startsWith("div")) {
				i = j + 1;
				j = closing(s, "</div>", i);
				r += s.substring(i, j);
				return r + "\n";

			}
			// Tags match by prefix, so a tag such as "pre" also takes this branch.
			if (tag.startsWith("p")) {
				i = j + 1;
				j = closing(s, "</p>", i);

				String text = r + s.substring(i, j);
				if (text.indexOf("<a") < 0)
					return text + "\n";
				// keep the text around the links and the link captions, drop the anchor tags
				text = r;
				// Example: <p>Go <a href=x>here</a> now</p> gives "Go ", then "here" from between
				// the anchor's ">" and "</a>", then " now", so "Go here now" plus a newline.
				for (int a = s.indexOf("<a", i); a >= 0 && a < j; a = s.indexOf("<a", i)) {
					text += s.substring(i, a);
					int start = s.indexOf(">", a + 1) + 1;
					int end = closing(s, "</a>", start);
					text += s.substring(start, end);
					// Skips the four characters of "</a>".
					i = end + 4;
				}
				if (i < j)
					text += s.substring(i, j);
				return text + "\n";

			}
			if (tag.startsWith("span")) {
				i = j + 1;
				j = closing(s, "</span>", i);

				r += s.substring(i, j);
				return r + "\n";
			}
			if (tag.startsWith("h1")) {
				i = j + 1;
				j = closing(s, "</h1>", i);
				r += s.substring(i, j);
				return r + "\n";

			}
			if (tag.startsWith("h2")) {
				i = j + 1;
				j = closing(s, "</h2>", i);
				r += s.substring(i, j);
				return r + "\n";

			}
			if (tag.startsWith("h4")) {
				i = j + 1;
				j = closing(s, "</h4>", i);
				r += s.substring(i, j);
				return r + "\n";
			}
			if (tag.startsWith("li")) {
				i = j + 1;
				j = closing(s, "</li>", i);
				r += s.substring(i, j);
				return r + "\n";
			}
		}

		return "";
	}

	/** Where an element's closing tag stands, or the line's end when it stands on a later line. */
	private static int closing(String s, String tag, int from) {
		int j = s.indexOf(tag, from);
		return j < 0 ? s.length() : j;
	}

	/**
	 * Joins the text of successive div elements. A div holding only &nbsp; contributes a single
	 * space.
	 */
	private static String extractDivText(String h) {
		String s = "";
		int i = h.indexOf("<DIV>"), j = h.indexOf("</DIV>");

		if (i < 0)
			i = h.indexOf("<div>");
		if (j < 0)
			j = h.indexOf("<div>");
		while (i >= 0) {
			if (j > 0) {

				// i + 5 skips the five characters of "<DIV>" or "<div>".
				if (h.substring(i + 5, j).equals("&nbsp;"))
					s += " ";
				else
					s += (h.substring(i + 5, j));

			}
			// The next div is sought after the current closing tag.
			i = h.indexOf("<DIV>", j);
			j = h.indexOf("</DIV>", i);
			if (i < 0)
				i = h.indexOf("<div>");
			if (j < 0)
				j = h.indexOf("<div>");

		}
		return s;
	}

	public final void scrollUp() {
		if (scrollPos > 0)
			scrollPos--;
	}

	public final void scrollDown() {
		// scrollPos ranges from 0 up to lineCount - linesPerScreen + imageLines, so the last
		// screen can show the image: 30 lines, 10 per screen and a 4-row image allow positions 0
		// to 24.
		if (scrollPos < lineCount - MailCanvas.linesPerScreen + imageLines)
			scrollPos++;
	}

	/**
	 * Headers give the transfer encoding, content type, charset and an attachment name, where a
	 * Content-Disposition filename replaces a Content-Type name. Text parts are decoded and
	 * returned, with an attachment note when named; the first PNG part becomes image; other parts
	 * yield only the note or nothing.
	 */
	private String parsePart(String p) {
		String body = "";
		// Content-Transfer-Encoding: quoted-printable\r\n
		// Content-Transfer-Encoding: base64\r\n
		String encoding = null, name = "", cs = "";
		int k, j;
		String cType = "";
		j = p.indexOf("Content-Transfer-Encoding:");
		k = p.indexOf("\r\n", j);
		if (j > 0 && k > 0) {

			// Skips the 26 characters of "Content-Transfer-Encoding:". When that header is
			// missing, the part is 7bit, MIME's default.
			encoding = p.substring(j + 26, k).trim();
		} else
			encoding = "7bit";
		j = p.indexOf("Content-Type:");
		k = p.indexOf("\r\n", j);
		// The name= value runs to the end of the header line, any quotes included.
		if (p.substring(j, k).indexOf(";") > 0) {
			int i = p.indexOf(";", j);
			if (p.substring(i, k).indexOf("name=") > 0) {
				int l = p.indexOf("name=", i);
				name = p.substring(l + 5, k);
			}
		}

		// 13 is the length of "Content-Type:".
		if (j >= 0 && k > 0)
			cType = p.substring(j + 13, k).trim();

		// The part's charset is stored in the charset field too, with surrounding quotes removed;
		// a part without charset= uses MailCanvas.encoding.
		if ((j = p.indexOf("charset=")) > 0) {
			if ((k = p.indexOf("\r\n", j)) > 0) {
				cs = p.substring(j + 8, k).trim();
				if (cs.indexOf('"') >= 0)
					cs = cs.substring(1, cs.length() - 1);
				charset = cs;
			}
		} else {
			cs = MailCanvas.encoding;
		}

		if ((j = p.indexOf("Content-Disposition:")) > 0) {
			if ((k = p.indexOf("\r\n", j)) > 0) {
				if (p.substring(j, k).indexOf("filename=") > 0) {
					int l = p.indexOf("filename=", j);
					name = p.substring(l + 9, k);
				}
			}
		}
		if (cType.startsWith("text/plain") || cType.startsWith("text/html")) {
			if ((j = p.indexOf("\r\n\r\n")) < 0)
				j = p.indexOf("\n\n");
			// j + 4 skips the CRLF pair of the blank line, and the last four characters of the
			// part are dropped.
			String text = p.substring(j + 4, p.length() - 4).trim();
			if (cType.startsWith("text/html")) {

				// HTML text is cut at a following part marker.
				if ((j = text.indexOf("------=_Part_")) > 0)
					text = text.substring(0, j);

				if (cType.indexOf("<DIV>") >= 0 || cType.indexOf("<div>") >= 0)
					text = extractDivText(text);
			}
			try {
				// A base64 part whose charset is "7bit" decodes with the platform default;
				// quoted-printable goes through unquote; any other transfer encoding leaves the
				// text as it is.
				if (encoding.equals("base64")) {
					if (cs.equals("7bit"))
						text = new String(Base64Codec.decode(text));
					else
						text = new String(Base64Codec.decode(text), cs);
				} else if (encoding.equals("quoted-printable")) {
					text = new String(unquote(text, false), cs);
				}

			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
				// a charset the platform lacks: the decoded bytes in its default encoding
				text = new String(encoding.equals("base64") ? Base64Codec.decode(text) : unquote(text, false));
			}

			// A name of one character or none is not shown.
			if (name.length() > 1)
				body = text + "\r\n attachment: " + name;
			else
				body = text;
			body += "\r\n";

		} else {

			// Only a part whose type ends with image/png is decoded, and only while no image is
			// held yet.
			if (cType.endsWith("image/png") && image == null) {

				int i = p.indexOf("\r\n\r\n");

				// Subtracting 2 steps back over the two dashes that start a boundary line; failing
				// a boundary, the payload ends before a "------=_Part_" marker, else four
				// characters before the part's end.
				j = p.indexOf(boundary) - 2;
				if (j < 0)
					j = p.indexOf("------=_Part_") - 2;
				if (j < 0)
					j = p.length() - 4;

				String decoded = "";
				try {
					if (encoding.equals("base64"))
						decoded = new String(
								Base64Codec.decode(p.substring(i + 4,
										j)), "ISO-8859-1");
					// Reading as ISO-8859-1 maps each byte to one char from 0 to 255, so casting
					// each char back restores the exact bytes for createImage.
					byte[] b = new byte[decoded.length()];
					for (int h = 0; h < b.length; h++)
						b[h] = (byte) decoded.charAt(h);
					image = Image.createImage(b, 0, b.length);
					// Image height in whole small-font rows: 60 pixels at a 12-pixel font give 5
					// rows, which paint and scrollDown add to the text lines.
					imageLines = image.getHeight() / MailCanvas.smallFont.getHeight();
				} catch (OutOfMemoryError oem) {
					oem.printStackTrace();
					// When the image does not fit in memory, the part is reported as too large
					// instead.
					body = " attachment: " + name + "\r\n" + "This attachement is too large,please view it on PC.";
					body += "\r\n";
					return body;
				} catch (Exception ex) {
					// Other failures are printed and the part still yields its attachment note
					// below.
					ex.printStackTrace();
				}
			}
			if (name.length() > 1)
				body = " attachment: " + name + "\r\n";
			else
				body = "";
		}

		return body;
	}
}
