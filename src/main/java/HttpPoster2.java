/*
 * Posts a text body to an HTTPS URL on a background thread: send stores the body and starts a
 * thread running run, which opens the connection, writes the body and prints the reply through
 * postData, prints the status code and closes. The connection field is set by openConnection, so
 * the other methods only work after that call in run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

//posts a request body over an https connection on a background thread
public final class HttpPoster2 implements Runnable {

	/**
	 * Stays null when opening fails; run checks it before any other use.
	 */
	private HttpsConnection connection = null;
	private String postBody;
	private String url;

	public HttpPoster2(String url) {
		this.url = new String(url);
		System.out.println(url);
	}

	public final void send(String text) {		
		if (postBody != null)
			postBody = text;
		else
			postBody = new String(text);
		new Thread(this).start();
	}

	public final void run() {
		openConnection(url);
		// the connection could not be opened: openConnection has told why
		if (connection == null)
			return;
		try {
			if (postBody != null)
				postData(postBody);
			// Prints 0 when reading the response code throws.
			System.out.println(getStatusCode());
		} catch (IOException ioe) {
		} finally {
			try {
				connection.close();
			} catch (IOException ioe) {
			}
		}
	}

	private void openConnection(String url) {
		try {
			connection = (HttpsConnection) Connector.open(url,
					Connector.READ_WRITE);
		} catch (CertificateException ce) {
			// Caught before IOException because CertificateException extends it; getReason gives
			// the numeric reason for the certificate failure.
			System.out.println(ce.getReason());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int getStatusCode() {
		int responseCode = 0;
		try {
			responseCode = connection.getResponseCode();
		} catch (IOException ioe) {
		}
		return responseCode;

	}

	private void postData(String data) throws IOException {
		OutputStream os = null;
		InputStream is = null;
		try {
			connection.setRequestMethod(HttpConnection.POST);
			// Length in default-encoding bytes, matching the getBytes used for the write below, so
			// the header fits the body.
			int dataLength = data.getBytes().length;
			connection.setRequestProperty("Content-Length", Integer
					.toString(dataLength));
			os = connection.openOutputStream();
			if (data != null) {
				byte[] bytes = data.getBytes();
				for (int i = 0; i < bytes.length; i++)
					os.write(bytes[i]);
				os.close();
			}
			is = connection.openInputStream();
			int ch;
			StringBuffer sb = new StringBuffer();
			// Reads the reply one byte at a time until -1; each byte becomes one char, so
			// multi-byte text is not decoded.
			while ((ch = is.read()) != -1)
				sb.append(((char) ch));
			is.close();
			System.out.println(sb.toString());
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("Not an HTTP URL");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
		}
	}
}
