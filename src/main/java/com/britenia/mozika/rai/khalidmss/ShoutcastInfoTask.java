/*
 * Fetches a live stream's shoutcast status off the main thread and hands the parsed result to a
 * listener. doInBackground derives the status page URL from the stream URL, reads the whole body
 * and parses it. onPostExecute then delivers the result on the main thread.
 */
package com.britenia.mozika.rai.khalidmss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the status page /7.html of a live stream's shoutcast server. */
class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
	/** Called on the main thread; a failure gives ShoutcastInfo.empty(). */
	interface Listener {
		void onShoutcastInfo(ShoutcastInfo info);
	}

	private final Listener listener;

	ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		try {
			// The page is on the stream's host and port.
			URL stream = new URL(urls[0]);
			URL page = new URL("http", stream.getHost(), stream.getPort() != -1 ? stream.getPort() : 80, "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// A shoutcast server sends a client that isn't a browser the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				// The body is collected in full before it is decoded as UTF-8, so a multi-byte
				// character split across reads stays intact.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				return ShoutcastInfo.parse(out.toString("UTF-8"));
			} finally {
				// disconnect runs even when reading or parsing throws.
				connection.disconnect();
			}
		} catch (IOException e) {
			// No answer, or an error status.
			return ShoutcastInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		listener.onShoutcastInfo(info);
	}
}
