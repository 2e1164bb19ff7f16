package com.mivorio.dev798675.app1001144;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a listener that can stop it.
 */
final class HttpDownloader {

	interface ProgressListener {
		/**
		 * The number of bytes between two progress reports, asked once the total is known.
		 */
		int getChunkSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long doneBytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * A non-2xx answer, or a content type listed in unacceptableMimeTypes, throws an IOException
	 * before the target is written. A stopped or failed transfer removes the partial file.
	 */
	static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + contentType + ": " + url);

			listener.setTotalBytes(connection.getContentLengthLong());
			int chunkSize = listener.getChunkSize();

			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				long doneBytes = 0;
				long nextReport = chunkSize;
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					doneBytes += count;
					if (doneBytes >= nextReport) {
						if (listener.onProgress(doneBytes))
							return;
						nextReport = doneBytes + chunkSize;
					}
				}
				complete = !listener.onProgress(doneBytes);
			} finally {
				if (!complete)
					target.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
