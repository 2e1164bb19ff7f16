/*
 * Robolectric tests drive the three playlist manager services with intents and check how they
 * report back. Each test writes a playlist JSON file into the app's private storage with a chosen
 * age, then starts LOAD, EXPAND, SAVE or CANCEL intents through TestSupport.Services. It then
 * waits on TestSupport.Broadcasts for the local broadcasts those intents cause. The assertions
 * read the broadcast extras, each manager's static current playlist, AudioService.playlist and the
 * status each manager stores in its own shared preferences. Those statics outlive a test, so the
 * @After method clears them once every service is destroyed.
 */
package com.mivorio.dev798675.app1001144;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key in these tests is this prefix plus a name such as FILENAME or STATUS, and
     * the same prefix is used with all three managers.
     */
    private static final String EXTRA = "com.mivorio.dev798675.app1001144.PlaylistManager.extra.";
    /**
     * The fixture's values are the ones asserted later: currentTrack 1, currentPosition 4200,
     * readTime 90, and two tracks whose second is the pls entry.
     */
    private static final String PLAYLIST = "{\"id\": \"p1\", \"title\": \"Morning\", \"shuffle\": true, \"repeat\": true,"
            + " \"currentTrack\": 1, \"currentPosition\": 4200, \"description\": \"News\", \"info\": \"i\","
            + " \"creator\": \"c\", \"annotation\": \"a\", \"author\": \"Ann\", \"imageUrl\": \"http://127.0.0.1/p.png\","
            + " \"readTime\": 90, \"tracks\": ["
            + "{\"url\": \"http://127.0.0.1/1.m3u\", \"title\": \"One\", \"description\": \"first\", \"type\": \"m3u\"},"
            + "{\"url\": \"http://127.0.0.1/2.pls\", \"title\": \"Two\", \"description\": \"second\", \"type\": \"pls\"}]}";
    /**
     * 2 × 86,400,000 ms = 172,800,000 ms, older than the one-day limit that a LOAD without
     * MAX_AGE_MILLISECS applies.
     */
    private static final long TWO_DAYS = 2 * 86400000L;

    /**
     * Keeps one service instance per manager class for the whole test, so successive intents reach
     * the same instance in start order.
     */
    private final TestSupport.Services services = new TestSupport.Services();

    @After
    public void forgetCurrentPlaylists() throws InterruptedException {
        // destroyAll also joins the IntentService worker threads, so the statics are cleared only
        // after no worker is left running.
        services.destroyAll();
        Audio558599_PlaylistManager.setCurrentPlaylist(null);
        Audio558689_PlaylistManager.setCurrentPlaylist(null);
        Audio559135_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Mode 0 writes a private file that replaces any earlier one, and the modified time is then
     * set back by age ms, so 0 gives a fresh file and TWO_DAYS a stale one.
     */
    private static void writeFile(String name, String text, long age) throws IOException {
        try (OutputStream out = TestSupport.app().openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
        TestSupport.app().getFileStreamPath(name).setLastModified(System.currentTimeMillis() - age);
    }

    /**
     * The intent is explicit, naming the manager class, because Services.start finds the service
     * to create by the component's class name.
     */
    private static Intent intent(Class<?> manager, String prefix, String action) {
        return new Intent(prefix + "action." + action, null, TestSupport.app(), manager);
    }

    /** The four string arrays of an EXPAND: one framework array, so track i is word i in each. */
    private static Intent expand(Class<?> manager, String prefix) {
        Intent intent = intent(manager, prefix, "EXPAND");
        for (String extra : new String[] {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"}) {
            intent.putExtra(EXTRA + extra, android.R.array.emailAddressTypes);
        }
        return intent;
    }

    /**
     * Reads the same framework array that expand passes for all four extras, so expected track
     * counts and URLs come from it.
     */
    private static String[] words() {
        return TestSupport.app().getResources().getStringArray(android.R.array.emailAddressTypes);
    }

    @Test
    public void audio558599LoadsTheWholePlaylistWhateverItsAge() throws IOException {
        // The file is two days old, which a bare LOAD reports as STALE, yet the intent from
        // createLoadIntent still loads it.
        writeFile("morning.playlist", PLAYLIST, TWO_DAYS);
        String prefix = Audio558599_PlaylistManager.getActionPrefix();
        // The receiver is registered before the service starts, so a broadcast sent during the
        // start is still recorded.
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.PLAYLIST_LOADED");

        services.start(Audio558599_PlaylistManager.createLoadIntent(TestSupport.app(), "morning.playlist"));

        Intent loaded = broadcasts.await(services, prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio558599_PlaylistManager.getCurrentPlaylist();
        // Loading hands the very same Playlist object to AudioService rather than a copy.
        assertSame(playlist, AudioService.playlist);
        assertEquals("Morning", playlist.title);
        assertTrue(playlist.shuffle && playlist.repeat);
        assertEquals(1, playlist.currentTrack);
        assertEquals(4200, playlist.currentPosition);
        assertEquals("News|i|c|a|Ann|http://127.0.0.1/p.png", String.join("|", playlist.description, playlist.info,
                playlist.creator, playlist.annotation, playlist.author, playlist.imageUrl));
        assertEquals(90, playlist.readTime);
        assertEquals(2, playlist.tracks.size());
        AudioItem two = playlist.tracks.get(1);
        assertEquals("http://127.0.0.1/2.pls|Two|second|pls", String.join("|", two.url, two.title, two.description, two.type));
        // A successful load leaves the stored status FRESH.
        assertEquals(PlaylistManagerStatus.FRESH, Audio558599_PlaylistManager.readStatus(TestSupport.app()));
    }

    @Test
    public void audio558689ExpandsTheCurrentPlaylistAndSavesIt() throws IOException {
        writeFile("morning.playlist", PLAYLIST, 0);
        String prefix = Audio558689_PlaylistManager.getActionPrefix();
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
        services.start(Audio558689_PlaylistManager.createLoadIntent(TestSupport.app(), "morning.playlist"));
        // EXPAND works on the current playlist, so the load has to finish before the expand intent
        // is started.
        broadcasts.await(services, prefix + "broadcast.PLAYLIST_LOADED");
        Playlist old = Audio558689_PlaylistManager.getCurrentPlaylist();

        Intent expand = expand(Audio558689_PlaylistManager.class, prefix);
        // A file name together with SAVE_AFTER_EXPANDING makes one EXPAND send both
        // PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "FILENAME", "expanded.playlist");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        services.start(expand);

        assertEquals("p1", broadcasts.await(services, prefix + "broadcast.PLAYLIST_EXPANDED")
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(services, prefix + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Audio558689_PlaylistManager.getCurrentPlaylist();
        // Expanding builds a new Playlist that keeps the id and text fields but whose tracks come
        // from the arrays, so track 2's URL is word 2.
        assertNotSame(old, expanded);
        assertSame(expanded, AudioService.playlist);
        assertEquals("p1|Morning|News|i|c|a", String.join("|", expanded.id, expanded.title, expanded.description,
                expanded.info, expanded.creator, expanded.annotation));
        String[] words = words();
        assertEquals(words.length, expanded.tracks.size());
        assertEquals(words[2], expanded.tracks.get(2).url);

        // The saved file is read back with a separate loader to prove it holds all the expanded
        // tracks, not just the two original ones.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(TestSupport.app(), "expanded.playlist");
        assertEquals(words.length, saved.createPlaylist(TestSupport.app()).tracks.size());
        // After save-after-expand the stored status ends at SAVED.
        assertEquals(PlaylistManagerStatus.SAVED, Audio558689_PlaylistManager.readStatus(TestSupport.app()));
    }

    @Test
    public void audio559135SavesTheCurrentPlaylist() throws IOException {
        writeFile("morning.playlist", PLAYLIST, 0);
        String prefix = Audio559135_PlaylistManager.getActionPrefix();
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED");
        services.start(Audio559135_PlaylistManager.createLoadIntent(TestSupport.app(), "morning.playlist"));
        broadcasts.await(services, prefix + "broadcast.PLAYLIST_LOADED");

        // SAVE writes the current playlist under FILENAME and echoes that name in the
        // PLAYLIST_SAVED broadcast.
        Intent save = intent(Audio559135_PlaylistManager.class, prefix, "SAVE");
        save.putExtra(EXTRA + "FILENAME", "copy.playlist");
        services.start(save);

        assertEquals("copy.playlist", broadcasts.await(services, prefix + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistLoader copy = new Playlist.PlaylistLoader();
        copy.load(TestSupport.app(), "copy.playlist");
        Playlist playlist = copy.createPlaylist(TestSupport.app());
        // readTime is an int, so String.valueOf turns it into text for the joined comparison.
        assertEquals("p1|Morning|Ann|90", String.join("|", playlist.id, playlist.title, playlist.author,
                String.valueOf(playlist.readTime)));
        assertEquals("One", playlist.tracks.get(0).title);
    }

    @Test
    public void loadReportsWhyNothingLoaded() throws IOException {
        String prefix = Audio558599_PlaylistManager.getActionPrefix();
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.ERROR");
        writeFile("old.playlist", PLAYLIST, TWO_DAYS);
        // A cut-off JSON document, used to make the loader fail.
        writeFile("broken.playlist", "{\"id\": ", 0);
        // without MAX_AGE_MILLISECS a file may be one day old
        for (String name : new String[] {"old.playlist", "missing.playlist", "broken.playlist"}) {
            // Each of the three loads reaches the same service instance with its own start id.
            Intent load = intent(Audio558599_PlaylistManager.class, prefix, "LOAD");
            load.putExtra(EXTRA + "FILENAME", name);
            services.start(load);
        }
        // A LOAD with no FILENAME at all is the fourth case and is reported on ERROR rather than
        // PLAYLIST_NOT_LOADED.
        services.start(intent(Audio558599_PlaylistManager.class, prefix, "LOAD"));
        // Both actions are recorded in one list, so four entries means every load has answered.
        services.await(() -> broadcasts.received.size() == 4);

        String[] statuses = new String[4];
        for (int i = 0; i < 4; i++) {
            statuses[i] = broadcasts.received.get(i).getStringExtra(EXTRA + "STATUS");
        }
        // Statuses are compared in start order: old file STALE, absent file NOT_FOUND, broken JSON
        // ERROR_LOADING, and missing name ERROR_LOADING.
        assertEquals("STALE|NOT_FOUND|ERROR_LOADING|ERROR_LOADING", String.join("|", statuses));
        assertEquals(prefix + "broadcast.ERROR", broadcasts.received.get(3).getAction());

        String otherPrefix = Audio558689_PlaylistManager.getActionPrefix();
        TestSupport.Broadcasts notLoaded = new TestSupport.Broadcasts(otherPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        // The second manager reports a broken file the same way, and its loading status is cleared
        // afterwards.
        services.start(Audio558689_PlaylistManager.createLoadIntent(TestSupport.app(), "broken.playlist"));
        assertEquals("ERROR_LOADING", notLoaded.await(services, otherPrefix + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio558689_PlaylistManager.isLoading(TestSupport.app()));
    }

    @Test
    public void expandHandsTheExpandedPlaylistToTheAudioService() {
        // One empty Playlist is made current in both managers and in AudioService, so
        // assertNotSame later shows that the expansion replaced it.
        Playlist old = new Playlist();
        Audio558599_PlaylistManager.setCurrentPlaylist(old);
        Audio559135_PlaylistManager.setCurrentPlaylist(old);
        for (Class<?> manager : new Class<?>[] {Audio558599_PlaylistManager.class, Audio559135_PlaylistManager.class}) {
            String prefix = manager == Audio558599_PlaylistManager.class ? Audio558599_PlaylistManager.getActionPrefix()
                    : Audio559135_PlaylistManager.getActionPrefix();
            TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.PLAYLIST_EXPANDED");
            // Reset on each pass, because the first manager's expansion already replaced
            // AudioService.playlist.
            AudioService.playlist = old;

            services.start(expand(manager, prefix));

            broadcasts.await(services, prefix + "broadcast.PLAYLIST_EXPANDED");
            assertNotSame(old, AudioService.playlist);
            assertEquals(words().length, AudioService.playlist.tracks.size());
        }
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // The @After method cleared this manager's current playlist, so both intents below find
        // none.
        String prefix = Audio559135_PlaylistManager.getActionPrefix();
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.ERROR");
        services.start(expand(Audio559135_PlaylistManager.class, prefix));
        Intent save = intent(Audio559135_PlaylistManager.class, prefix, "SAVE");
        save.putExtra(EXTRA + "FILENAME", "copy.playlist");
        services.start(save);
        // Both requests fail with ERROR broadcasts, in start order: ERROR_EXPANDING, then
        // ERROR_SAVING, and no copy file is written.
        services.await(() -> broadcasts.received.size() == 2);

        assertEquals("ERROR_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertFalse(TestSupport.app().getFileStreamPath("copy.playlist").exists());
    }

    @Test
    public void cancelMarksLaterLoadsAndExpansionsCancelled() throws IOException {
        writeFile("morning.playlist", PLAYLIST, 0);
        String prefix = Audio558689_PlaylistManager.getActionPrefix();
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.ERROR",
                prefix + "broadcast.PLAYLIST_LOADED");
        // A current playlist is set so that the expansion fails from the cancel, not from the
        // ERROR_EXPANDING case of having no playlist.
        Audio558689_PlaylistManager.setCurrentPlaylist(new Playlist());

        // CANCEL is started before the load and the expand, and both of those then report
        // CANCELLED_ statuses on ERROR.
        services.start(intent(Audio558689_PlaylistManager.class, prefix, "CANCEL"));
        services.start(Audio558689_PlaylistManager.createLoadIntent(TestSupport.app(), "morning.playlist"));
        services.start(expand(Audio558689_PlaylistManager.class, prefix));
        // At least two, because a PLAYLIST_LOADED may also arrive, while the assertions read only
        // the first two entries.
        services.await(() -> broadcasts.received.size() >= 2);

        assertEquals("CANCELLED_LOADING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // With nothing stored, getStatus gives UNKNOWN.
        assertEquals(PlaylistManagerStatus.UNKNOWN, Audio559135_PlaylistManager.getStatus(TestSupport.app()));
        // Each manager's status is the string under key STATUS in a preferences file named after
        // that manager, here set to EXPANDING.
        TestSupport.app().getSharedPreferences("com.mivorio.dev798675.app1001144.Audio559135.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();

        assertTrue(Audio559135_PlaylistManager.isExpanding(TestSupport.app()));
        assertTrue(Audio559135_PlaylistManager.isLoadingOrExpanding(TestSupport.app()));
        assertTrue(Audio559135_PlaylistManager.isSavingOrExpanding(TestSupport.app()));
        // each manager keeps its own status
        assertEquals(PlaylistManagerStatus.UNKNOWN, Audio558599_PlaylistManager.readStatus(TestSupport.app()));
    }
}
