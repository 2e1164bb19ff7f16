package com.mivorio.dev798675.app1001144;

/**
 * Runs when track info for one item has loaded: fills the track-info fields, closes dialog 3 and
 * shows dialog 2.
 */
final class Audio559135$17 implements TrackInfoCallback {
	final Audio559135 audio;
	final AudioItem item;

	Audio559135$17(Audio559135 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		this.audio.clearExtendedTrackInfo();
		this.audio.trackInfoTitle = item.title;
		// With null trackInfo, artist, album and year become empty strings rather than null.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.checkShowExtendedTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.updateCurrentPlayState();
		this.audio.showDialog(2);
	}
}
