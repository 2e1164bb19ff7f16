package com.mivorio.dev798675.app1001144;

import android.content.Intent;
import android.text.TextUtils;

/**
 * The module's screen: lists the tracks of its playlist, fetches a track's listing on a tap and
 * shows its track info on a long press.
 */
public class Audio559135 extends AudioScreen {
	// set by the listeners and runnables Audio559135$16 to $19
	String lastFailedHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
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
		return lastFailedHtml;
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	@Override
	public void onItemClick(AudioItem item) {
		new Downloader(new Audio559135$16(this, item)).execute(item.url);
	}

	@Override
	public void onItemLongClick(AudioItem item) {
		showDialog(3);
		if (TextUtils.isEmpty(item.url)) {
			new Audio559135$18(this, item).run();
		} else {
			TrackInfo.load(this, item.url, new Audio559135$17(this, item), new Audio559135$19(this));
		}
	}

	void clearExtendedTrackInfo() {
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
	}

	void checkShowExtendedTrackInfo() {
		boolean show = !TextUtils.isEmpty(trackInfoArtist) || !TextUtils.isEmpty(trackInfoAlbum)
				|| !TextUtils.isEmpty(trackInfoYear) || !TextUtils.isEmpty(trackInfoShoutcast);
		setTrackInfo(trackInfoTitle, trackInfoDescription, !show ? null
				: getString(R.string.track_info_artist, trackInfoArtist)
				+ "\n" + getString(R.string.track_info_album, trackInfoAlbum)
				+ "\n" + getString(R.string.track_info_year, trackInfoYear)
				+ "\n" + getString(R.string.track_info_shoutcast, trackInfoShoutcast));
	}
}
