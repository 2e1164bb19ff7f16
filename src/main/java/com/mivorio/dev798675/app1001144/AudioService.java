package com.mivorio.dev798675.app1001144;

/**
 * Keeps the playlist that the playlist managers last handed over.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
