import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The SHA-1 of a text as lower-case hex, which RegistrationForm checks a serial against. */
public final class Sha1Hasher {

	public final String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes());
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				hex.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Unchecked, so callers need no catch.
			throw new IllegalStateException(e.toString());
		}
	}
}
