package com.mivorio.dev798675.app1001144;

final class Audio558599$17 implements TrackInfoCallback {
    final Audio558599 outer;
    final AudioItem item;
    Audio558599$17(Audio558599 paramAudio558599, AudioItem paramAudioItem) {
        this.outer = paramAudio558599;
        this.item = paramAudioItem;
    }

    /**
     * Title and description always come from the item. The other fields are emptied when no track
     * info arrived. The flag is set before dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearExtendedTrackInfo();
        this.outer.infoTitle = item.title;
        if (paramTrackInfo != null) {
            this.outer.infoArtist = paramTrackInfo.artist;
            this.outer.infoAlbum = paramTrackInfo.album;
            this.outer.infoGenre = paramTrackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = item.description;
        this.outer.checkShowExtendedTrackInfo();
        this.outer.trackInfoRequested = true;
        this.outer.updateCurrentPlayState();
        this.outer.showDialog(2);
    }
}
