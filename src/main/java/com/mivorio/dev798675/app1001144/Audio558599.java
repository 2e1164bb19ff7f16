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
import android.text.TextUtils;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The module's screen: lists the tracks of its playlist, fetches a track's listing on a tap and
 * shows its track info on a long press.
 */
public class Audio558599 extends Activity implements AudioItemAdapter.Listener {
    // set by the listeners and runnables Audio558599$16 to $19
    String streamErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoRequested;

    private boolean showExtendedTrackInfo;
    private AudioItem currentItem;
    private String currentStream;
    private TextView playState;
    private AspectRatioImageView image;
    private AudioItemAdapter adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist = Audio558599_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                adapter.setItems(playlist.tracks);
                Glide.with(Audio558599.this).load(playlist.imageUrl).into(image);
            }
        }
    };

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

        IntentFilter filter = new IntentFilter(Audio558599_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio558599_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio558599_PlaylistManager.createLoadIntent(this, "Audio558599.playlist"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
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

    void listingDownloadComplete(AudioItem item, ResultItem result) {
        currentItem = item;
        currentStream = Downloader.streamUrl(result);
        updateCurrentPlayState();
    }

    void clearExtendedTrackInfo() {
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        showExtendedTrackInfo = false;
    }

    void checkShowExtendedTrackInfo() {
        showExtendedTrackInfo = !TextUtils.isEmpty(infoArtist) || !TextUtils.isEmpty(infoAlbum)
                || !TextUtils.isEmpty(infoGenre) || !TextUtils.isEmpty(infoComment);
    }

    void updateCurrentPlayState() {
        if (currentItem != null) {
            playState.setText(currentStream != null
                    ? getString(R.string.now_playing, currentItem.title, currentStream)
                    : getString(R.string.stream_failed, currentItem.title, streamErrorMessage));
        }
    }

    /**
     * Dialog 2 is made anew each time it shows, from the track-info fields, and forgotten once
     * dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            String message = TextUtils.isEmpty(infoDescription) ? "" : infoDescription;
            if (showExtendedTrackInfo) {
                message += "\n\n" + getString(R.string.track_info_artist, infoArtist)
                        + "\n" + getString(R.string.track_info_album, infoAlbum)
                        + "\n" + getString(R.string.track_info_genre, infoGenre)
                        + "\n" + getString(R.string.track_info_comment, infoComment);
            }
            Dialog trackInfo = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(message.trim())
                    .setPositiveButton(android.R.string.ok, null).create();
            trackInfo.setOnDismissListener(dialog -> {
                trackInfoRequested = false;
                removeDialog(2);
            });
            return trackInfo;
        }
        return super.onCreateDialog(id);
    }
}
