package com.mivorio.dev798675.app1001144;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL as text off the main thread. On the main thread the listener then gets the
 * response code (-1 for an I/O failure, -3 for an HTML answer) and the result, null after a
 * failure.
 */
public class Downloader extends AsyncTask<String, Void, ResultItem> {
	public interface DownloadListener {
		void onDownloadComplete(ResultItem result);

		void onDownloadResponse(String url, int responseCode);
	}

	private final DownloadListener listener;
	private String url;
	private int responseCode;

	public Downloader(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ResultItem doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				responseCode = connection.getResponseCode();
				if (responseCode < 200 || responseCode > 299)
					return null;
				String contentType = connection.getContentType();
				if (contentType != null && contentType.startsWith("text/html")) {
					responseCode = -3;
					return null;
				}
				return new ResultItem(url, Playlist.PlaylistLoader.readText(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			responseCode = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ResultItem result) {
		listener.onDownloadResponse(url, responseCode);
		listener.onDownloadComplete(result);
	}
}
