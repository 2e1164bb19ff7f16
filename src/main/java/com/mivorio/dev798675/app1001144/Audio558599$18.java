package com.mivorio.dev798675.app1001144;

final class Audio558599$18 implements Runnable {
    final Audio558599 outer;
    final AudioItem item;
    Audio558599$18(Audio558599 paramAudio558599, AudioItem paramAudioItem) {
        this.outer = paramAudio558599;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track info: title and description from the item, the other fields
        // empty, then dialog 2.
        this.outer.removeDialog(3);
        this.outer.clearExtendedTrackInfo();
        this.outer.updateCurrentPlayState();
        this.outer.infoTitle = item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = item.description;
        this.outer.checkShowExtendedTrackInfo();
        this.outer.trackInfoRequested = true;
        this.outer.showDialog(2);
    }
}
