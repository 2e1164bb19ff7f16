package com.mivorio.dev798675.app1001144;

/**
 * Shows dialog 2 with only the item's title and description. Here updateCurrentPlayState runs
 * before showingTrackInfo is set, unlike Audio559135$17.
 */
final class Audio559135$18 implements Runnable {
	final Audio559135 audio;
	final AudioItem item;

	Audio559135$18(Audio559135 audio, AudioItem audioItem) {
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
