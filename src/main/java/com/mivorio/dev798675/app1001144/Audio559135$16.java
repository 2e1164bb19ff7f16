package com.mivorio.dev798675.app1001144;

import com.mivorio.dev798675.app1001144.Downloader.DownloadListener;

/**
 * Download listener for one AudioItem. It hands the result to listingDownloadComplete and records
 * the URL of certain failures.
 */
final class Audio559135$16 implements DownloadListener {
	final Audio559135 audio;
	final AudioItem item;

	Audio559135$16(Audio559135 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(ResultItem result) {
		this.audio.listingDownloadComplete(item, result);
	}

	@Override
	public final void onDownloadResponse(String urlStr, int responseCode) {
		// Remember the URL only for these failure codes
		switch (responseCode) {
		// Only codes -3 and -1 overwrite lastFailedHtml; any other code leaves the earlier value
		// in place.
		case -3:
		case -1:
			this.audio.lastFailedHtml = urlStr;
			break;
		}
	}
}
