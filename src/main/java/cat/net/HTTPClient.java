package cat.net;

import cat.io.Stdio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP request: setRequest opens the connection, which can be set up through
 * getConnection before connect sends it.
 */
public class HTTPClient {
	private HttpURLConnection connection = null;

	public HTTPClient() {
	}

	public void setRequest(String url) throws IOException {
		// Any earlier connection is dropped first, so one client can be reused for a new URL.
		close();
		connection = (HttpURLConnection)new URL(url).openConnection();
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	/**
	 * setRequest must come first; with no connection these calls throw NullPointerException.
	 */
	public void connect() throws IOException {
		connection.connect();
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	/** The whole response body, or the error body when the server answered an error. */
	public byte[] getContent() throws IOException {
		// For an error status getInputStream throws, so the body is read from the error stream.
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		// getErrorStream is null when there is no error body; that gives an empty array.
		if(in == null) return new byte[0];
		try {
			return Stdio.readStream(in);
		} finally {
			in.close();
		}
	}

	public void close() {
		if(connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
