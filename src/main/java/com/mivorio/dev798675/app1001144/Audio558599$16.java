package com.mivorio.dev798675.app1001144;

/**
 * Download listener bound to one AudioItem, so each result is matched to the item that requested
 * it.
 */
final class Audio558599$16 implements Downloader.DownloadListener {
    final Audio558599 outer;
    final AudioItem item;

    Audio558599$16(Audio558599 paramAudio558599, AudioItem paramAudioItem) {
        this.outer = paramAudio558599;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDownloadComplete(ResultItem paramResultItem) {
        this.outer.listingDownloadComplete(this.item, paramResultItem);
    }

    @Override
    public final void onDownloadResponse(String paramString, int paramInt) {
        // Only statuses -3 and -1 fall out of the switch and store the message. All others return.
        switch (paramInt) {
            default:
                return;
            case -3:
            case -1:
        }
        this.outer.streamErrorMessage = paramString;
    }
}
