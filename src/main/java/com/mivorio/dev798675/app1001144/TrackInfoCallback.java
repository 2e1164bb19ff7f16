package com.mivorio.dev798675.app1001144;

public interface TrackInfoCallback {
	/**
	 * Runs on the main thread; trackInfo is null when the track has no tags.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
