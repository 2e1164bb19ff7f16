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
        Audio558599.access$5300(this.outer);
        Audio558599.access$5500(this.outer);
        this.outer.infoTitle = item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = item.description;
        Audio558599.access$5100(this.outer);
        this.outer.trackInfoRequested = true;
        this.outer.showDialog(2);
    }
}
