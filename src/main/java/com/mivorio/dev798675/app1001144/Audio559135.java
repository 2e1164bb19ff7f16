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
public class Audio559135 extends Activity implements AudioItemAdapter.Listener {
	// set by the listeners and runnables Audio559135$16 to $19
	String lastFailedHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	private boolean showExtendedTrackInfo;
	private AudioItem currentItem;
	private String currentStream;
	private TextView playState;
	private AspectRatioImageView image;
	private AudioItemAdapter adapter;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist playlist = Audio559135_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				adapter.setItems(playlist.tracks);
				Glide.with(Audio559135.this).load(playlist.imageUrl).into(image);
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

		IntentFilter filter = new IntentFilter(Audio559135_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio559135_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio559135_PlaylistManager.createLoadIntent(this, "Audio559135.playlist"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AudioItem item) {
		new Downloader(new Audio559135$16(this, item)).execute(item.url);
	}

	@Override
	public void onItemLongClick(AudioItem item) {
		showDialog(3);
		if (TextUtils.isEmpty(item.url)) {
			new Audio559135$18(this, item).run();
		} else {
			TrackInfo.load(this, item.url, new Audio559135$17(this, item), new Audio559135$19(this));
		}
	}

	void listingDownloadComplete(AudioItem item, ResultItem result) {
		currentItem = item;
		currentStream = Downloader.streamUrl(result);
		updateCurrentPlayState();
	}

	void clearExtendedTrackInfo() {
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		showExtendedTrackInfo = false;
	}

	void checkShowExtendedTrackInfo() {
		showExtendedTrackInfo = !TextUtils.isEmpty(trackInfoArtist) || !TextUtils.isEmpty(trackInfoAlbum)
				|| !TextUtils.isEmpty(trackInfoYear) || !TextUtils.isEmpty(trackInfoShoutcast);
	}

	void updateCurrentPlayState() {
		if (currentItem != null) {
			playState.setText(currentStream != null
					? getString(R.string.now_playing, currentItem.title, currentStream)
					: getString(R.string.stream_failed, currentItem.title, lastFailedHtml));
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
			String message = TextUtils.isEmpty(trackInfoDescription) ? "" : trackInfoDescription;
			if (showExtendedTrackInfo) {
				message += "\n\n" + getString(R.string.track_info_artist, trackInfoArtist)
						+ "\n" + getString(R.string.track_info_album, trackInfoAlbum)
						+ "\n" + getString(R.string.track_info_year, trackInfoYear)
						+ "\n" + getString(R.string.track_info_shoutcast, trackInfoShoutcast);
			}
			Dialog trackInfo = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(message.trim())
					.setPositiveButton(android.R.string.ok, null).create();
			trackInfo.setOnDismissListener(dialog -> {
				showingTrackInfo = false;
				removeDialog(2);
			});
			return trackInfo;
		}
		return super.onCreateDialog(id);
	}
}
