/*
 * Background task that builds a status page URL from a stream URL, downloads the page as UTF-8
 * text and parses it with StreamStatus.parse. The URL and the failure code are kept in fields
 * during doInBackground and read back in onPostExecute. onPostExecute always ends by giving the
 * listener a status: the parsed one, or unknown() after an error.
 */
package com.selnoria.ML.ringtone.aja;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status of a SHOUTCAST stream from the server's <code>/7.html</code> page. Executed
 * with the stream URL.
 */
final class InfoLoader extends TrackInfoTask<String, StreamStatus> {
	/** Error code for a page that is not a status line. */
	static final int ERROR_NOT_STATUS = -1;
	/** Error code for a failed request. */
	static final int ERROR_FETCH = -3;
	/** Connect and read timeout in milliseconds, so a silent server cannot hold up the task queue. */
	private static final int TIMEOUT = 10000;
	
	/**
	 * Receives the result of an <code>InfoLoader</code>, on the UI thread. A failed page comes to
	 * onError, then to onStatus with StreamStatus.unknown().
	 */
	interface MetadataListener {
		void onStatus(StreamStatus status);
		
		/**
		 * @param message
		 * 		The stream URL that failed.
		 * @param code
		 * 		-1 when the page is not a status line, -3 when the request failed.
		 */
		void onError(String message, int code);
	}
	
	private final MetadataListener listener;
	/**
	 * url and errorCode are written in doInBackground and read in onPostExecute, which reports
	 * them to onError.
	 */
	private String url;
	private int errorCode;
	
	InfoLoader(final MetadataListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected final StreamStatus doInBackground(final String... urls) {
		url = urls[0];
		try {
			final URL streamUrl = new URL(url);
			final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
					streamUrl.getPort(), "/7.html");
			final HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			try {
				// SHOUTCAST servers answer other clients with the audio stream, so ask as a browser.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				// A non-200 answer counts as a failed request, with the same code as a network
				// error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_FETCH;
					return null;
				}
				final StringBuilder page = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Line breaks are dropped, so the parser sees the whole page as one line.
						page.append(line);
					}
				}
				// A null from the parser means the text is not a status line. Success leaves
				// errorCode at its initial 0.
				final StreamStatus status = StreamStatus.parse(page.toString());
				if (status == null) {
					errorCode = ERROR_NOT_STATUS;
				}
				return status;
			} finally {
				// Disconnect runs on every path, including the early non-200 return.
				connection.disconnect();
			}
		} catch (final IOException e) {
			// This also covers a malformed stream URL, since MalformedURLException is an
			// IOException, as are timeouts.
			errorCode = ERROR_FETCH;
			return null;
		}
	}
	
	@Override
	protected final void onPostExecute(final StreamStatus status) {
		if (status != null) {
			listener.onStatus(status);
		} else {
			listener.onError(url, errorCode);
			listener.onStatus(StreamStatus.unknown());
		}
	}
}
