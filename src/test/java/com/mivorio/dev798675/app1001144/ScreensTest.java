/*
 * Robolectric tests for the Audio558599 and Audio559135 screens. Each test writes a playlist file
 * named after the screen class, opens the screen and waits until its track list shows every track.
 * A click on a track should resolve its m3u or pls listing, served by a local HttpServer, into a
 * stream URL shown under R.id.play_state. A long click should read tags through Robolectric's
 * shadow MediaMetadataRetriever, showing progress dialog 3 and then track info dialog 2. The
 * server is started before each test and stopped after it, once all opened screens and services
 * are destroyed.
 */
package com.mivorio.dev798675.app1001144;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final TestSupport.Services services = new TestSupport.Services();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // A new server on a free loopback port for each test, so URLs embed a port that differs
        // per test.
        server = TestSupport.server();
    }

    @After
    public void closeScreens() throws InterruptedException {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        services.destroyAll();
        server.stop(0);
    }

    private String track(String path, String title) {
        String url = (path == null) ? "" : "\"url\": \"" + TestSupport.url(server, path) + "\", ";
        return "{" + url + "\"title\": \"" + title + "\", \"description\": \"about " + title + "\", \"type\": \"audio\"}";
    }

    /** Opens the screen on a playlist file of the given tracks and lays out its list. */
    private <T extends Activity> T open(Class<T> screen, String... tracks) throws IOException {
        // The file name is the screen's simple class name plus .playlist, for example
        // Audio558599.playlist, and the tests expect the screen to load it.
        try (OutputStream out = TestSupport.app().openFileOutput(screen.getSimpleName() + ".playlist", 0)) {
            out.write(("{\"id\": \"p\", \"title\": \"Today\", \"tracks\": [" + String.join(",", tracks) + "]}").getBytes("UTF-8"));
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.tracks);
        // The list fills in later through services and the main looper, so the test waits for the
        // adapter count to match before laying the list out at 480×800 so it has child views.
        services.await(() -> list.getAdapter().getItemCount() == tracks.length);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return controller.get();
    }

    private static View item(Activity screen, int position) {
        // A child index matches a track position only because the few test tracks all fit in the
        // 480×800 layout.
        return ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(position);
    }

    private static String playState(Activity screen) {
        return ((TextView) screen.findViewById(R.id.play_state)).getText().toString();
    }

    private static void tag(String url, int key, String value) {
        // Registers a tag for the URL as a data source with no headers, so a retriever the screen
        // sets to that URL returns the value.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()), key, value);
    }

    /** Waits for dialog 2, after dialog 3 was shown and removed. */
    private void awaitTrackInfo(Activity screen) {
        // Track info dialog 2 must be an AlertDialog, be the last id shown, follow a
        // ProgressDialog as the first shown dialog, and leave dialog 3 removed.
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
    }

    private static String trackInfoMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void audio558599ListsTracksPlaysAnM3uStreamAndShowsTrackInfo() throws IOException {
        // The listing holds two stream URLs, and the play state shows only the first one.
        server.createContext("/one.m3u", TestSupport.answer(200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/stream/one\nhttp://127.0.0.1/stream/spare\n".getBytes()));
        Audio558599 screen = open(Audio558599.class, track("/one.m3u", "One"), track("/two.mp3", "Two"));
        assertEquals("One", ((TextView) item(screen, 0)).getText().toString());

        item(screen, 0).performClick();
        services.await(() -> !playState(screen).isEmpty());
        // The play state is the title, a newline, then the chosen stream URL.
        assertEquals("One\nhttp://127.0.0.1/stream/one", playState(screen));

        String two = TestSupport.url(server, "/two.mp3");
        tag(two, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        tag(two, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        // No handler serves /two.mp3, so the tags come only from the shadow registered above.
        item(screen, 1).performLongClick();
        awaitTrackInfo(screen);
        assertEquals("Two", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The message is the description, a blank line, then one line per tag, with empty values
        // for tags not registered.
        assertEquals("about Two\n\nArtist: Ann\nAlbum: \nGenre: Talk\nComment:", trackInfoMessage());
        assertTrue(screen.trackInfoRequested);
    }

    @Test
    public void audio559135PlaysAPlsStreamAndShowsTrackInfo() throws IOException {
        server.createContext("/two.pls", TestSupport.answer(200, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/stream/two\nTitle1=Two\n".getBytes()));
        Audio559135 screen = open(Audio559135.class, track("/two.pls", "Two"), track("/one.mp3", "One"));

        item(screen, 0).performClick();
        services.await(() -> !playState(screen).isEmpty());
        assertEquals("Two\nhttp://127.0.0.1/stream/two", playState(screen));

        tag(TestSupport.url(server, "/one.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        item(screen, 1).performLongClick();
        awaitTrackInfo(screen);
        // This screen shows Year and Shoutcast lines where the other shows Genre and Comment.
        assertEquals("about One\n\nArtist: \nAlbum: \nYear: 1999\nShoutcast:", trackInfoMessage());
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void anHtmlAnswerOrAnUnreachableListingIsShownAsAFailure() throws IOException {
        // A listing answered as text/html yields no stream, so the screen records its URL in
        // failedListingUrl and shows the failure text.
        server.createContext("/page.m3u", TestSupport.answer(200, "text/html", "<html/>".getBytes()));
        Audio559135 html = open(Audio559135.class, track("/page.m3u", "Page"));
        item(html, 0).performClick();
        services.await(() -> !playState(html).isEmpty());
        assertEquals(TestSupport.url(server, "/page.m3u"), html.failedListingUrl);
        assertEquals("Page\nNo stream from " + html.failedListingUrl, playState(html));

        // Nothing in the test listens on port 1, so this listing cannot be fetched at all.
        Audio558599 unreachable = open(Audio558599.class, "{\"url\": \"http://127.0.0.1:1/none.m3u\", \"title\": \"None\"}");
        item(unreachable, 0).performClick();
        services.await(() -> !playState(unreachable).isEmpty());
        assertEquals("http://127.0.0.1:1/none.m3u", unreachable.failedListingUrl);
        assertEquals("None\nNo stream from http://127.0.0.1:1/none.m3u", playState(unreachable));
    }

    @Test
    public void anItemWithoutUrlOrTagsShowsOnlyItsTitleAndDescription() throws IOException {
        Audio558599 screen = open(Audio558599.class, track(null, "Bare"), track("/plain.mp3", "Plain"));

        item(screen, 0).performLongClick();
        awaitTrackInfo(screen);
        // With no url there are no tag lines, only the description.
        assertEquals("about Bare", trackInfoMessage());

        // The first dialog is dismissed so the wait below only succeeds once a new dialog is
        // showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        item(screen, 1).performLongClick();
        services.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A url with no registered tags also gives only the description.
        assertEquals("about Plain", trackInfoMessage());
    }

    @Test
    public void aFailedTrackInfoReadClosesTheProgressAndSaysSo() throws IOException {
        Audio559135 screen = open(Audio559135.class, track("/broken.mp3", "Broken"));
        // The shadow throws for this data source, so the read fails, a toast with the
        // unable_to_get_track_info text appears, and progress dialog 3 is removed.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TestSupport.url(server, "/broken.mp3"),
                new HashMap<>()), new IllegalArgumentException("unreadable"));

        item(screen, 0).performLongClick();

        services.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(TestSupport.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
