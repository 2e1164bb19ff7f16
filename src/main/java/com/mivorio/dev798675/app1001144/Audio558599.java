package com.mivorio.dev798675.app1001144;

import android.content.Intent;
import android.text.TextUtils;

/**
 * The module's screen: lists the tracks of its playlist, fetches a track's listing on a tap and
 * shows its track info on a long press.
 */
public class Audio558599 extends AudioScreen {
    // set by the listeners and runnables Audio558599$16 to $19
    String streamErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoRequested;

    @Override
    String getManagerActionPrefix() {
        return Audio558599_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio558599_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio558599_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String getListingFailure() {
        return streamErrorMessage;
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoRequested = false;
    }

    @Override
    public void onItemClick(AudioItem item) {
        new Downloader(new Audio558599$16(this, item)).execute(item.url);
    }

    @Override
    public void onItemLongClick(AudioItem item) {
        showDialog(3);
        if (TextUtils.isEmpty(item.url)) {
            new Audio558599$18(this, item).run();
        } else {
            TrackInfo.load(this, item.url, new Audio558599$17(this, item), new Audio558599$19(this));
        }
    }

    void clearExtendedTrackInfo() {
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
    }

    void checkShowExtendedTrackInfo() {
        boolean show = !TextUtils.isEmpty(infoArtist) || !TextUtils.isEmpty(infoAlbum)
                || !TextUtils.isEmpty(infoGenre) || !TextUtils.isEmpty(infoComment);
        setTrackInfo(infoTitle, infoDescription, !show ? null
                : getString(R.string.track_info_artist, infoArtist)
                + "\n" + getString(R.string.track_info_album, infoAlbum)
                + "\n" + getString(R.string.track_info_genre, infoGenre)
                + "\n" + getString(R.string.track_info_comment, infoComment));
    }
}
