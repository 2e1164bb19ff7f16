/*
 * Holds one playlist track as four final strings set once in the constructor. AudioScreen reads
 * url for listings and title for labels.
 */
package com.mivorio.dev798675.app1001144;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
