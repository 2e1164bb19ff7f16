package com.mivorio.dev798675.app1001144;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * What the module screens share: the tracks and image of their own playlist manager's current
 * playlist, the play state of the item whose listing came last, dialog 3 while track info loads
 * and dialog 2 with the track info.
 */
abstract class AudioScreen extends Activity implements AudioItemAdapter.Listener {
    private AudioItem currentItem;
    private String currentStream;
    private String trackInfoTitle;
    private String trackInfoMessage;
    private TextView playState;
    private AspectRatioImageView image;
    private AudioItemAdapter adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist = getCurrentPlaylist();
            if (playlist != null) {
                adapter.setItems(playlist.tracks);
                Glide.with(AudioScreen.this).load(playlist.imageUrl).into(image);
            }
        }
    };

    /**
     * The screen's own playlist manager: its action prefix, its load intent and its current
     * playlist.
     */
    abstract String getManagerActionPrefix();

    abstract Intent createLoadIntent(String playlistFile);

    abstract Playlist getCurrentPlaylist();

    /**
     * The URL that the screen's download listener recorded for the last failed listing.
     */
    abstract String getListingFailure();

    abstract void onTrackInfoDismissed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        playState = (TextView) findViewById(R.id.play_state);
        image = (AspectRatioImageView) findViewById(R.id.image);
        DetachingRecyclerView tracks = (DetachingRecyclerView) findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AudioItemAdapter(this);
        tracks.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(getManagerActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getClass().getSimpleName() + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * The URL on the first line of an M3U or PLS listing that holds one is the item's stream; a
     * failed download or a listing without one leaves it none.
     */
    void listingDownloadComplete(AudioItem item, ResultItem result) {
        currentItem = item;
        currentStream = null;
        if (result != null) {
            for (String line : result.content.split("\n")) {
                int scheme = line.indexOf("://");
                if (scheme > 0) {
                    currentStream = line.substring(line.lastIndexOf('=', scheme) + 1).trim();
                    break;
                }
            }
        }
        updateCurrentPlayState();
    }

    void updateCurrentPlayState() {
        if (currentItem != null) {
            playState.setText(currentStream != null
                    ? getString(R.string.now_playing, currentItem.title, currentStream)
                    : getString(R.string.stream_failed, currentItem.title, getListingFailure()));
        }
    }

    /**
     * What dialog 2 shows next; the extended lines are null when they are all empty.
     */
    void setTrackInfo(String title, String description, String extendedLines) {
        trackInfoTitle = title;
        trackInfoMessage = (description != null) ? description : "";
        if (extendedLines != null) {
            trackInfoMessage = (trackInfoMessage + "\n\n" + extendedLines).trim();
        }
    }

    /**
     * Dialog 2 is made anew each time it shows, and forgotten once dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            Dialog trackInfo = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoMessage)
                    .setPositiveButton(android.R.string.ok, null).create();
            trackInfo.setOnDismissListener(dialog -> {
                onTrackInfoDismissed();
                removeDialog(2);
            });
            return trackInfo;
        }
        return super.onCreateDialog(id);
    }
}
