/*
 * Holds a playlist's settings, playback position and tracks, and moves them to and from JSON.
 * PlaylistLoader.load decodes a private file's text into a fresh Playlist, with one AudioItem per
 * entry of tracks, and keeps it only once every track has been read. save encodes the held
 * playlist back into the same set of keys. Both step a volatile state from RUNNING to DONE or
 * ERROR, and a load checks for CANCELLED before each track. PlaylistExpander fills its own track
 * list from parallel arrays and keeps its own separate state with the same enum values.
 */
package com.mivorio.dev798675.app1001144;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in one of the app's
 * private files; PlaylistExpander builds one from string-array resources.
 */
public class Playlist {
    public String id;
    public String title;
    public boolean shuffle;
    public boolean repeat;
    /**
     * Index into tracks. A file without this key loads it as 0, as it does currentPosition and
     * readTime, and a missing boolean loads as false.
     */
    public int currentTrack;
    public long currentPosition;
    public String description;
    public String info;
    public String creator;
    public String annotation;
    public String author;
    public String imageUrl;
    public long readTime;
    /**
     * Final, so a load never refills an existing playlist; it builds a new one and swaps the
     * reference.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Loads a playlist from, or saves one to, a private file. The state is volatile so that a
     * cancel set on the main thread is seen by the worker thread while it loads.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /**
         * load and save both set RUNNING on entry, so a CANCELLED written before either starts is
         * overwritten. One written during a load is kept and ends that load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The loaded file's last-modified time in milliseconds.
         */
        public long lastModified;
        /**
         * Null after the no-argument constructor until a load succeeds; a failed or cancelled load
         * leaves the previous value in place.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file. A file that is not a playlist leaves
         * hasError() true, and a cancel stops the load between tracks.
         */
        public void load(Context context, String filename) throws IOException {
            // An exception from opening or reading the file escapes from here and leaves the state
            // at RUNNING, not ERROR.
            state = LoadState.RUNNING;
            String text = readText(context.openFileInput(filename));
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.shuffle = json.optBoolean("shuffle");
                loaded.repeat = json.optBoolean("repeat");
                loaded.currentTrack = json.optInt("currentTrack");
                loaded.currentPosition = json.optLong("currentPosition");
                loaded.description = json.optString("description", null);
                loaded.info = json.optString("info", null);
                loaded.creator = json.optString("creator", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.readTime = json.optLong("readTime");
                // A missing or non-array tracks key throws JSONException and so ends as ERROR; the
                // optional reads above never throw.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Returning here skips both the assignment and DONE, so createPlaylist still
                    // gives the earlier playlist.
                    if (state == LoadState.CANCELLED)
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Assigned only after the last track, so a partly read playlist is never visible.
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException e) {
                // Bad JSON is recorded here rather than thrown; callers tell it apart from success
                // through hasError().
                state = LoadState.ERROR;
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or from an earlier load; with none, reading its
         * tracks throws NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // org.json drops a key whose value is null, so unset string fields are left out of
                // the file and load reads them back as null.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat)
                        .put("currentTrack", playlist.currentTrack)
                        .put("currentPosition", playlist.currentPosition)
                        .put("description", playlist.description)
                        .put("info", playlist.info)
                        .put("creator", playlist.creator)
                        .put("annotation", playlist.annotation)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("readTime", playlist.readTime)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier contents. An I/O failure here propagates and
                // leaves the state at RUNNING.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // Indented by two spaces and encoded as UTF-8, the same charset that readText
                    // decodes with.
                    out.write(json.toString(2).getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                // Wrapped so callers handle a single exception type, after the state has already
                // been set to ERROR.
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        /**
         * Rebuilds the text line by line and ends each line with a newline, so "a\r\nb" comes back
         * as "a\nb\n". Closing the reader also closes in.
         */
        static String readText(InputStream in) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; )
                    text.append(line).append('\n');
                return text.toString();
            }
        }
    }

    /**
     * Builds a playlist with one track per file. The fields that the managers copy from the old
     * playlist are set on the expander itself, which is the playlist it gives back.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Separate from PlaylistLoader's state; only the enum type is shared.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends to tracks, so a second call adds the files again. Each of the other arrays must
         * be at least as long as files, or indexing throws ArrayIndexOutOfBoundsException.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // As in the loader, this overwrites a cancel made before the call.
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // A cancel from another thread stops the loop between entries and returns the
                // partly filled expander.
                if (state == PlaylistLoader.LoadState.CANCELLED)
                    return this;
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist getPlaylist() {
            // A cancelled expander may already hold some tracks, but callers of this method get
            // null instead.
            return isCancelled() ? null : this;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
