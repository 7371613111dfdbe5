/** Receives what SocketSession and SecureSession read from the server. */
public interface ResponseHandler {

	/**
	 * POP3 and SMTP replies must end with their command's first four letters.
	 */
	void onResponse(String response);
}
