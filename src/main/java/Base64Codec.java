import java.util.Base64;

/** Mail's Base64: bodies and encoded words are decoded, SMTP AUTH is encoded. */
public final class Base64Codec {

	/** Decodes text that may hold line breaks between its groups. */
	public static byte[] decode(String text) {
		// The MIME decoder also skips any character outside the Base64 alphabet.
		return Base64.getMimeDecoder().decode(text);
	}

	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}
}
