package com.mivorio.dev798675.app1001144;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track, read with MediaMetadataRetriever.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;
	public String year;

	/**
	 * Null when the track has no tags; throws when it cannot be read.
	 */
	static TrackInfo read(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			TrackInfo info = new TrackInfo();
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return (info.artist + info.album + info.genre + info.year).isEmpty() ? null : info;
		} finally {
			retriever.release();
		}
	}

	/**
	 * A missing tag reads as "".
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value : "";
	}

	/**
	 * Reads off the main thread, then hands the result to callback, or runs onFailure, on the
	 * activity's main thread.
	 */
	static void load(final Activity activity, final String url, final TrackInfoCallback callback,
			final Runnable onFailure) {
		new Thread(() -> {
			try {
				final TrackInfo trackInfo = read(url);
				activity.runOnUiThread(() -> callback.onTrackInfo(trackInfo));
			} catch (IOException | RuntimeException e) {
				activity.runOnUiThread(onFailure);
			}
		}).start();
	}
}
