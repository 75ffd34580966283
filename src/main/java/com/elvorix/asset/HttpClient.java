/*
 * Builds and sends one HTTP request with HttpURLConnection. The static request(url) makes a
 * client, the setters change its timeouts or body and return the same object for chaining, and
 * open() sends it. isOk() and readText() call open(), read the whole answer into memory and always
 * disconnect, while a caller of open() handles the connection itself.
 */
package com.elvorix.asset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, set up fluently: HttpClient.request(url).readTimeout(..).connectTimeout(..),
 * then isOk(), readText() or open(). A GET unless post(..) gives a body.
 */
public class HttpClient {

	private String url;
	/**
	 * Both timeouts are in milliseconds and default to 10 s until a setter changes them.
	 */
	private int readTimeout = 10000;
	private int connectTimeout = 10000;
	private String contentType;
	private byte[] body;

	private HttpClient(String url) {
		this.url = url;
	}

	public static HttpClient request(String url) {
		return new HttpClient(url);
	}

	public HttpClient readTimeout(int millis) {
		readTimeout = millis;
		return this;
	}

	public HttpClient connectTimeout(int millis) {
		connectTimeout = millis;
		return this;
	}

	public HttpClient post(String contentType, byte[] body) {
		this.contentType = contentType;
		this.body = body;
		return this;
	}

	/** Sends the request; the caller reads the answer and disconnects. */
	public HttpURLConnection open() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		// A non-null body makes the request a POST; fixed length streaming mode sends body.length
		// as Content-Length and streams the bytes rather than buffering them.
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		return conn;
	}

	/** True when the server answers 2xx. */
	public boolean isOk() throws IOException {
		HttpURLConnection conn = open();
		try {
			int code = conn.getResponseCode();
			// Integer division maps 200..299 to 2, so any 2xx passes: 204 / 100 = 2, while 304 /
			// 100 = 3 gives false.
			if (code / 100 == 2) {
				// The answer is read to its end and dropped, since only the status matters here.
				readAll(conn.getInputStream());
				return true;
			}
			return false;
		} finally {
			conn.disconnect();
		}
	}

	/** The answer as UTF-8 text; an IOException for anything but 2xx. */
	public String readText() throws IOException {
		HttpURLConnection conn = open();
		try {
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when a read throws.
			in.close();
		}
	}
}
