/*
 * Connects the shared AudioScreen behaviour to Audio558599_PlaylistManager and holds the track
 * info that dialog 2 shows. A tap downloads the item's URL through Downloader with a
 * ListingListener, which hands the result to listingDownloadComplete. A long press opens dialog 3,
 * then fills the info fields either at once through NoUrlTrackInfo or later through TrackInfo.load
 * with TrackInfoReceiver or TrackInfoError. The fields below are the state those nested classes
 * write and checkShowExtendedTrackInfo reads.
 */
package com.mivorio.dev798675.app1001144;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * The module's screen: lists the tracks of its playlist, fetches a track's listing on a tap and
 * shows its track info on a long press.
 */
public class Audio558599 extends AudioScreen {
    // set by the listener and callbacks below
    String failedListingUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set just before dialog 2 opens with fresh info, and cleared by onTrackInfoDismissed when it
     * closes.
     */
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
        return failedListingUrl;
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoRequested = false;
    }

    @Override
    public void onItemClick(AudioItem item) {
        new Downloader(new ListingListener(this, item)).execute(item.url);
    }

    @Override
    public void onItemLongClick(AudioItem item) {
        // The progress dialog opens before either branch, and each of the three handlers below
        // removes it again.
        showDialog(3);
        if (TextUtils.isEmpty(item.url)) {
            // Without a URL there is nothing to load, so the info is built synchronously from the
            // item alone.
            new NoUrlTrackInfo(this, item).run();
        } else {
            TrackInfo.load(this, item.url, new TrackInfoReceiver(this, item), new TrackInfoError(this));
        }
    }

    void clearExtendedTrackInfo() {
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
    }

    /**
     * Passes null when all four fields are empty, so dialog 2 shows only title and description;
     * with only infoArtist set to "A", all four labelled lines appear, the other three with empty
     * values.
     */
    void checkShowExtendedTrackInfo() {
        boolean show = !TextUtils.isEmpty(infoArtist) || !TextUtils.isEmpty(infoAlbum)
                || !TextUtils.isEmpty(infoGenre) || !TextUtils.isEmpty(infoComment);
        setTrackInfo(infoTitle, infoDescription, !show ? null
                : getString(R.string.track_info_artist, infoArtist)
                + "\n" + getString(R.string.track_info_album, infoAlbum)
                + "\n" + getString(R.string.track_info_genre, infoGenre)
                + "\n" + getString(R.string.track_info_comment, infoComment));
    }

    static final class ListingListener implements Downloader.DownloadListener {
        final Audio558599 outer;
        final AudioItem item;

        ListingListener(Audio558599 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onDownloadComplete(ResultItem result) {
            // Downloader calls onDownloadResponse before this, so failedListingUrl is already set
            // when listingDownloadComplete redraws the play state.
            this.outer.listingDownloadComplete(this.item, result);
        }

        @Override
        public final void onDownloadResponse(String url, int responseCode) {
            // Only statuses -3 and -1 fall out of the switch and store the URL. All others return.
            switch (responseCode) {
                default:
                    return;
                case -3:
                case -1:
            }
            // This is the URL that updateCurrentPlayState names in its failure text.
            this.outer.failedListingUrl = url;
        }
    }

    static final class TrackInfoReceiver implements TrackInfoCallback {
        final Audio558599 outer;
        final AudioItem item;
        TrackInfoReceiver(Audio558599 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            this.outer.clearExtendedTrackInfo();
            this.outer.infoTitle = item.title;
            // A null TrackInfo leaves all four extended fields empty, so no extended lines are
            // shown.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment line is never filled from this path, so it appears only beside a
            // non-empty artist, album or genre.
            this.outer.infoComment = "";
            this.outer.infoDescription = item.description;
            this.outer.checkShowExtendedTrackInfo();
            this.outer.trackInfoRequested = true;
            this.outer.updateCurrentPlayState();
            // Comes last because dialog 2 is built from the title and message that
            // checkShowExtendedTrackInfo just stored; since it is removed on dismissal, each show
            // gets fresh text.
            this.outer.showDialog(2);
        }
    }

    static final class NoUrlTrackInfo implements Runnable {
        final Audio558599 outer;
        final AudioItem item;
        NoUrlTrackInfo(Audio558599 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.clearExtendedTrackInfo();
            // Runs before the fields are set, unlike TrackInfoReceiver; the play-state text reads
            // none of these fields, so the order changes nothing shown.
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

    static final class TrackInfoError implements Runnable {
        final Audio558599 outer;

        TrackInfoError(Audio558599 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The info fields and trackInfoRequested stay as they were; a toast reports the
            // failure instead of dialog 2.
            this.outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
