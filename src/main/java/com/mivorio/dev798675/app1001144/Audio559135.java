/*
 * Binds AudioScreen to Audio559135_PlaylistManager and holds the track info for dialog 2, whose
 * extended part lists artist, album, year and shoutcast. Taps go through Downloader and
 * ListingListener to listingDownloadComplete. Long presses open dialog 3, then either
 * NoUrlTrackInfo runs at once or TrackInfo.load reports to TrackInfoReceiver or TrackInfoError.
 * The nested classes write the fields here directly, and checkShowExtendedTrackInfo turns them
 * into the dialog's message.
 */
package com.mivorio.dev798675.app1001144;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivorio.dev798675.app1001144.Downloader.DownloadListener;

/**
 * The module's screen: lists the tracks of its playlist, fetches a track's listing on a tap and
 * shows its track info on a long press.
 */
public class Audio559135 extends AudioScreen {
	// set by the listener and callbacks below
	String failedListingUrl;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set just before dialog 2 opens and reset by onTrackInfoDismissed when it closes.
	 */
	boolean showingTrackInfo;

	@Override
	String getManagerActionPrefix() {
		return Audio559135_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String playlistFile) {
		return Audio559135_PlaylistManager.createLoadIntent(this, playlistFile);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio559135_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	String getListingFailure() {
		return failedListingUrl;
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	@Override
	public void onItemClick(AudioItem item) {
		new Downloader(new ListingListener(this, item)).execute(item.url);
	}

	@Override
	public void onItemLongClick(AudioItem item) {
		// Opened before branching; the no-URL path closes it again at once, the loading path once
		// a handler runs.
		showDialog(3);
		if (TextUtils.isEmpty(item.url)) {
			new NoUrlTrackInfo(this, item).run();
		} else {
			TrackInfo.load(this, item.url, new TrackInfoReceiver(this, item), new TrackInfoError(this));
		}
	}

	void clearExtendedTrackInfo() {
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
	}

	/**
	 * Example: year "1999" with the other three empty gives four lines, with artist, album and
	 * shoutcast left blank; all four empty passes null, leaving title and description only.
	 */
	void checkShowExtendedTrackInfo() {
		boolean show = !TextUtils.isEmpty(trackInfoArtist) || !TextUtils.isEmpty(trackInfoAlbum)
				|| !TextUtils.isEmpty(trackInfoYear) || !TextUtils.isEmpty(trackInfoShoutcast);
		setTrackInfo(trackInfoTitle, trackInfoDescription, !show ? null
				: getString(R.string.track_info_artist, trackInfoArtist)
				+ "\n" + getString(R.string.track_info_album, trackInfoAlbum)
				+ "\n" + getString(R.string.track_info_year, trackInfoYear)
				+ "\n" + getString(R.string.track_info_shoutcast, trackInfoShoutcast));
	}

	static final class ListingListener implements DownloadListener {
		final Audio559135 audio;
		final AudioItem item;

		ListingListener(Audio559135 audio, AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void onDownloadComplete(ResultItem result) {
			// onDownloadResponse has already run by now, so getListingFailure sees this download's
			// URL when the code was -1 or -3.
			this.audio.listingDownloadComplete(item, result);
		}

		@Override
		public final void onDownloadResponse(String urlStr, int responseCode) {
			// Remember the URL only for these failure codes
			switch (responseCode) {
			// Only codes -3 and -1 overwrite failedListingUrl; any other code leaves the earlier value
			// in place.
			case -3:
			case -1:
				this.audio.failedListingUrl = urlStr;
				break;
			}
		}
	}

	static final class TrackInfoReceiver implements TrackInfoCallback {
		final Audio559135 audio;
		final AudioItem item;

		TrackInfoReceiver(Audio559135 audio, AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audio.removeDialog(3);
			this.audio.clearExtendedTrackInfo();
			this.audio.trackInfoTitle = item.title;
			// When no info arrives, the extended fields stay empty and no extended lines are
			// shown.
			if (trackInfo != null) {
				this.audio.trackInfoArtist = trackInfo.artist;
				this.audio.trackInfoAlbum = trackInfo.album;
				this.audio.trackInfoYear = trackInfo.year;
			} else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			// Never taken from TrackInfo here, so the shoutcast line shows only alongside a
			// non-empty artist, album or year.
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = item.description;
			this.audio.checkShowExtendedTrackInfo();
			this.audio.showingTrackInfo = true;
			this.audio.updateCurrentPlayState();
			// Must follow checkShowExtendedTrackInfo, since dialog 2 takes its title and message
			// from what that call stored.
			this.audio.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Here updateCurrentPlayState runs
	 * before showingTrackInfo is set, unlike TrackInfoReceiver.
	 */
	static final class NoUrlTrackInfo implements Runnable {
		final Audio559135 audio;
		final AudioItem item;

		NoUrlTrackInfo(Audio559135 audio, AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			this.audio.clearExtendedTrackInfo();
			this.audio.updateCurrentPlayState();
			this.audio.trackInfoTitle = item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = item.description;
			this.audio.checkShowExtendedTrackInfo();
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
	}

	static final class TrackInfoError implements Runnable {
		final Audio559135 audio;

		TrackInfoError(Audio559135 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Neither the info fields nor showingTrackInfo change, so a failed load opens no
			// dialog 2.
			this.audio.removeDialog(3);
			// Closes dialog 3 first.
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
