/*
 * Drives AudioCacheService under Robolectric in two ways: through intents started via
 * TestSupport.Services, and through the CacheController that its binder hands back. Each test
 * checks the service's local broadcasts, its foreground notification and the cache files it
 * writes. Setup marks external storage as mounted and serves /song.mp3 from a local HTTP server,
 * with the answer held by gate until a test or teardown opens it. Teardown opens the gate first,
 * destroys the services, stops the server and clears the static cache registration of every name
 * the tests use, so no test sees another's state.
 */
package com.mivorio.dev798675.app1001144;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String MAIN = "main.cache";
    private static final String OTHER = "other.cache";
    /**
     * Body length of /song.mp3. The download test expects this value both as the notification's
     * progress maximum and as the saved file's length.
     */
    private static final int SIZE = 6 * 1024 * 1024;

    private final TestSupport.Services services = new TestSupport.Services();
    /**
     * Records, in arrival order, every local broadcast with one of these actions; statuses() and
     * the awaits read from this record.
     */
    private final TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE,
            AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADING,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
    /**
     * Has a single count, so opening it once lets the held /song.mp3 answer finish.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private CacheController controller;

    @Before
    public void startService() throws IOException {
        // CacheSettings.isStorageAvailable() reports true only for this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestSupport.server();
        server.createContext("/song.mp3", TestSupport.gated(SIZE, gate));
        service = services.<AudioCacheService>start(action(AudioCacheService.ACTION_START)).get();
        // The binder returned for ACTION_START wraps an object that the tests use as a
        // CacheController.
        controller = (CacheController) ((ServiceBinder<?>) service.onBind(action(AudioCacheService.ACTION_START))).getService();
    }

    @After
    public void stopService() throws InterruptedException {
        // Opened before the services are destroyed, so a response still held by the server can
        // end.
        gate.countDown();
        services.destroyAll();
        server.stop(0);
        for (String name : new String[] {MAIN, OTHER, "second.cache"}) {
            // The registration is static and outlives the service, so it is cleared for each name
            // the tests use, including second.cache.
            AudioCacheService.registerCache(name, null);
        }
    }

    private static Intent action(String action) {
        return new Intent(action, null, TestSupport.app(), AudioCacheService.class);
    }

    private Intent download(String uri) {
        Intent intent = action(AudioCacheService.ACTION_DOWNLOAD);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    }

    private static void writeCache(String name, String uri, String localFilename) throws IOException {
        try (OutputStream out = TestSupport.app().openFileOutput(name, 0)) {
            out.write(("{\"" + uri + "\": {\"status\": \"DOWNLOADED\", \"available\": true, \"localFilename\": \""
                    + localFilename + "\", \"progress\": 100}}").getBytes("UTF-8"));
        }
    }

    /**
     * Returns the EXTRA_STATUS value of every status-change broadcast about uri, oldest first.
     */
    private List<String> statuses(String uri) {
        return broadcasts.received.stream()
                .filter(intent -> intent.getAction().equals(AudioCacheService.BROADCAST_STATUS_CHANGE)
                        && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
                .map(intent -> intent.getStringExtra(AudioCacheService.EXTRA_STATUS)).collect(Collectors.toList());
    }

    /** Makes a cache file without a file behind it current. */
    private void selectNewFile(String name) {
        controller.selectFile(name);
        // Naming a file that does not exist yields an error broadcast. Waiting for it and then
        // clearing the record leaves only the test's own broadcasts to check.
        broadcasts.await(services, AudioCacheService.BROADCAST_ERROR);
        broadcasts.received.clear();
    }

    @Test
    public void aBoundClientSelectsAFileAndChangesItsItems() throws IOException {
        writeCache(MAIN, "http://host/a.mp3", "a.mp3");
        controller.selectFile(MAIN);
        broadcasts.await(services, AudioCacheService.BROADCAST_LOADED);

        assertTrue(controller.hasEntry("http://host/a.mp3") && controller.isCached("http://host/a.mp3"));
        // A cached entry's path is its localFilename inside the cache directory.
        assertEquals(new File(new AudioCacheMap(null).getCacheDirectory(), "a.mp3").getPath(),
                controller.getFilePath("http://host/a.mp3"));
        controller.setStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        controller.setAvailable("http://host/b.mp3", true);
        controller.setProgress("http://host/b.mp3", 40);
        // Status broadcasts are awaited here, not assumed to have arrived by the time setStatus
        // returns.
        services.await(() -> !statuses("http://host/b.mp3").isEmpty());

        CacheItem b = controller.getItem("http://host/b.mp3");
        assertEquals(CacheItem.Status.QUEUED + "|true|40", b.status + "|" + b.available + "|" + b.progress);
        // Only setStatus is expected to broadcast; the availability and progress changes add no
        // status entry.
        assertEquals("[QUEUED]", statuses("http://host/b.mp3").toString());
    }

    @Test
    public void downloadShowsProgressThenSavesTheCache() throws Exception {
        selectNewFile(MAIN);
        String uri = TestSupport.url(server, "/song.mp3");
        services.start(download(uri));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the foreground notification shows some progress, while the gate keeps the
        // transfer from finishing.
        services.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(SIZE, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        gate.countDown();

        assertEquals(uri, broadcasts.await(services, AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(MAIN, broadcasts.await(services, AudioCacheService.BROADCAST_SAVED)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // A fresh download walks through these three statuses in order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
        File song = new File(controller.getFilePath(uri));
        assertEquals(new AudioCacheMap(null).getCacheDirectory(), song.getParent());
        assertEquals(SIZE, song.length());
        // Once the last download ends, the service leaves the foreground and removes its
        // notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Reads MAIN back from disk, which shows that the saved cache file holds the item and not
        // just memory.
        assertTrue(AudioCacheMap.read(TestSupport.app(), MAIN).isCached(uri));
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndCanBeDeleted() throws IOException {
        File cacheDirectory = new File(new AudioCacheMap(null).getCacheDirectory());
        cacheDirectory.mkdirs();
        File song = new File(cacheDirectory, "a.mp3");
        song.createNewFile();
        writeCache(MAIN, "http://host/a.mp3", "a.mp3");
        controller.selectFile(MAIN);
        broadcasts.await(services, AudioCacheService.BROADCAST_LOADED);

        // The entry is cached and its file exists, so no transfer starts and the reply names the
        // existing local path.
        services.start(download("http://host/a.mp3"));
        assertEquals(song.getPath(), broadcasts.await(services, AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // nothing is fetched, so no download notification goes up
        assertNull(shadowOf(service).getLastForegroundNotification());

        Intent delete = action(AudioCacheService.ACTION_DELETE);
        delete.putExtra(AudioCacheService.EXTRA_FROM_URI, "http://host/a.mp3");
        services.start(delete);

        broadcasts.await(services, AudioCacheService.BROADCAST_DELETED);
        assertFalse(song.exists());
        assertFalse(controller.isCached("http://host/a.mp3"));
        // Deleting removes the file but keeps the entry, reset to READY.
        assertEquals(CacheItem.Status.READY, controller.getItem("http://host/a.mp3").status);
    }

    @Test
    public void cancelDownloadLeavesACancelledItem() {
        selectNewFile(MAIN);
        String uri = TestSupport.url(server, "/song.mp3");
        services.start(download(uri));
        // Cancels only once the transfer is running, while the gate holds it open.
        services.await(() -> controller.getItem(uri).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(uri);

        services.await(() -> controller.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());

        // the queued cancel request is handled by the time a later request without a URI fails
        gate.countDown();
        TestSupport.Broadcasts downloader = new TestSupport.Broadcasts(FileDownloader.BROADCAST_ERROR);
        // A request with a target path but no URI makes FileDownloader report an error without
        // EXTRA_FROM_URI.
        services.start(new Intent(TestSupport.app(), FileDownloader.class).putExtra(FileDownloader.EXTRA_TO_PATH, "/"));
        downloader.await(services, FileDownloader.BROADCAST_ERROR);
        assertNull(downloader.received.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Opening the gate must not turn the cancelled item into a finished download.
        assertEquals(CacheItem.Status.CANCELLED, controller.getItem(uri).status);
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripThroughTheFile() throws InterruptedException {
        selectNewFile(MAIN);
        controller.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        services.start(action(AudioCacheService.ACTION_SAVE_CACHE));
        broadcasts.await(services, AudioCacheService.BROADCAST_SAVED);
        // Destroying the service and clearing the registration force the restarted service to read
        // MAIN from its file.
        services.destroyAll();
        AudioCacheService.registerCache(MAIN, null);

        TestSupport.Services restarted = new TestSupport.Services();
        AudioCacheService later = restarted.<AudioCacheService>start(action(AudioCacheService.ACTION_START)).get();
        Intent load = action(AudioCacheService.ACTION_LOAD_CACHE);
        load.putExtra(AudioCacheService.EXTRA_FILENAME, MAIN);
        restarted.start(load);
        // Loading runs asynchronously, so the test polls until the cache is registered before
        // selecting it.
        restarted.await(() -> AudioCacheService.getCache(MAIN) != null);
        later.selectFile(MAIN);

        assertEquals(CacheItem.Status.DOWNLOADED, later.getItem("http://host/a.mp3").status);
        restarted.destroyAll();
    }

    @Test
    public void mergeCacheFoldsInAnotherFileOnceAndRemembersAMissingOne() throws IOException {
        writeCache(MAIN, "http://host/a.mp3", "a.mp3");
        writeCache(OTHER, "http://host/b.mp3", "b.mp3");
        controller.selectFile(MAIN);
        broadcasts.await(services, AudioCacheService.BROADCAST_LOADED);
        broadcasts.received.clear();

        // One name has a file and the other does not; both merges are requested before any result
        // is awaited.
        service.mergeCache(OTHER);
        service.mergeCache("missing.cache");

        assertEquals(OTHER, broadcasts.await(services, AudioCacheService.BROADCAST_LOADED)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(controller.hasEntry("http://host/a.mp3") && controller.isCached("http://host/b.mp3"));
        // A merged file is deleted afterwards.
        services.await(() -> !TestSupport.app().getFileStreamPath(OTHER).exists());
        // A missing name is remembered in the AudioCacheService preferences under the key
        // notfound_ followed by the name.
        services.await(() -> TestSupport.app().getSharedPreferences("AudioCacheService", 0)
                .contains("notfound_missing.cache"));
        service.mergeCache(OTHER);
        service.mergeCache("missing.cache");
        // Repeating both merges starts no service: the deleted file and the remembered missing
        // name are both skipped.
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
        selectNewFile(MAIN);
        String uri = TestSupport.url(server, "/song.mp3");
        services.start(download(uri));
        // Switches to another file while the download is still held, then releases it.
        controller.selectFile("second.cache");
        gate.countDown();

        assertEquals(uri, broadcasts.await(services, AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The result lands in MAIN, the file that was current when the download began, not in
        // second.cache.
        assertFalse(controller.hasEntry(uri));
        CacheItem recorded = AudioCacheMap.read(TestSupport.app(), MAIN).getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
        assertEquals(SIZE, new File(new AudioCacheMap(null).getCacheDirectory(), recorded.localFilename).length());
    }

    @Test
    public void setItemSetsTheStatus() {
        // The status travels as the name of the enum constant.
        Intent setItem = action(AudioCacheService.ACTION_SET_ITEM);
        setItem.putExtra(AudioCacheService.EXTRA_FROM_URI, "http://host/a.mp3");
        setItem.putExtra(AudioCacheService.EXTRA_STATUS, "ERROR");

        services.start(setItem);

        // Checked without waiting, so the item is expected to be set by the time start returns.
        assertEquals(CacheItem.Status.ERROR, controller.getItem("http://host/a.mp3").status);
    }

    @Test
    public void resultsForOtherFilesAreIgnoredAndTheCountStaysAtZeroOrMore() {
        selectNewFile(MAIN);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(TestSupport.app());
        // A cancel result for a URI that was never queued, sent twice. Per the test's name, these
        // must not push the running-download count below zero, and the notification check at the
        // end depends on that.
        Intent strayCancel = new Intent(FileDownloader.BROADCAST_CANCELLED);
        strayCancel.putExtra(FileDownloader.EXTRA_FROM_URI, "http://host/stray.mp3");
        strayCancel.putExtra("com.mivorio.dev798675.app1001144.extra.AUDIO_CACHE_FILENAME", MAIN);
        local.sendBroadcast(strayCancel);
        local.sendBroadcast(strayCancel);
        // A saver result and a loader result that both name OTHER, which is not the current file.
        for (String result : new String[] {"AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.ERROR"}) {
            Intent stray = new Intent("com.mivorio.dev798675.app1001144." + result);
            stray.putExtra(AudioCacheService.EXTRA_FILENAME, OTHER);
            local.sendBroadcast(stray);
        }
        // An always-true await just lets pending work run before the checks.
        services.await(() -> true);
        assertFalse(broadcasts.received.stream().anyMatch(intent -> OTHER.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME))));
        assertNull(broadcasts.find(AudioCacheService.BROADCAST_ERROR));

        // two downloads count two, so the first to end leaves the notification up
        server.createContext("/short.mp3", TestSupport.answer(200, "audio/mpeg", new byte[10]));
        // The short download finishes first, while /song.mp3 is still held by the gate.
        services.start(download(TestSupport.url(server, "/short.mp3")));
        services.start(download(TestSupport.url(server, "/song.mp3")));
        broadcasts.await(services, AudioCacheService.BROADCAST_DOWNLOADED);
        assertFalse(shadowOf(service).isForegroundStopped());
        gate.countDown();
        // Only after the second download ends does the service leave the foreground.
        services.await(() -> shadowOf(service).isForegroundStopped());
    }
}
