/*
 * Drives FileDownloader under Robolectric with intents against a local HTTP server, and checks
 * both the local broadcasts it sends and the files it leaves behind. The cases cover a folder
 * target with progress reports, three kinds of failure, an existing target kept when overwriting
 * is off, and a cancel that takes effect only with the request's URI and a later timestamp. Each
 * test gets a downloads folder in the app's files directory, and teardown destroys the services
 * before stopping the server.
 */
package com.mivorio.dev798675.app1001144;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final int MIB = 1024 * 1024;

    private final TestSupport.Services services = new TestSupport.Services();
    /**
     * Records these actions in arrival order; the assertions filter this record and index into it.
     */
    private final TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(FileDownloader.BROADCAST_DOWNLOADING,
            FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED,
            FileDownloader.BROADCAST_ERROR);
    private HttpServer server;
    private File folder;

    @Before
    public void startServer() throws IOException {
        server = TestSupport.server();
        folder = new File(TestSupport.app().getFilesDir(), "downloads");
        // The failure test expects this folder to stay empty.
        folder.mkdirs();
    }

    @After
    public void stopServer() throws InterruptedException {
        services.destroyAll();
        server.stop(0);
    }

    /**
     * The path is served by the local server, and toPath may be a folder, a file or null.
     */
    private Intent download(String path, String toPath) {
        Intent intent = new Intent(TestSupport.app(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        return intent;
    }

    @Test
    public void downloadsIntoAFolderReportingProgress() throws IOException {
        byte[] body = new byte[5 * MIB];
        // A seeded Random gives the same 5 MiB on every run, so the saved bytes can be compared
        // exactly.
        new Random(1).nextBytes(body);
        server.createContext("/music/song.mp3", TestSupport.answer(200, "audio/mpeg", body));
        Intent request = download("/music/song.mp3", folder.getPath());
        // Passed through unchanged to the DOWNLOADED broadcast.
        request.putExtra(FileDownloader.EXTRA_TIMESTAMP, 7L);

        services.start(request);

        Intent downloaded = broadcasts.await(services, FileDownloader.BROADCAST_DOWNLOADED);
        File song = new File(folder, "song.mp3");
        // With a folder as the target, the file is named after the URL's last path segment and
        // reported by its absolute path.
        assertEquals(song.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(7L, downloaded.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0));
        assertArrayEquals(body, Files.readAllBytes(song.toPath()));
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, broadcasts.received.get(0).getAction());
        // a report after each 2 MiB and one at the end
        long[] progress = broadcasts.received.stream()
                .filter(intent -> intent.getAction().equals(FileDownloader.BROADCAST_PROGRESS))
                .mapToLong(intent -> intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0)).toArray();
        // With 2 MiB steps, 5 MiB yields one report past 2 MiB, one past 4 MiB and a final one at
        // 5242880 bytes. The first two checks use >= because a read can overshoot the boundary.
        assertEquals(3, progress.length);
        assertTrue(progress[0] >= 2 * MIB && progress[1] >= 4 * MIB);
        assertEquals(body.length, progress[2]);
        assertEquals(body.length, broadcasts.find(FileDownloader.BROADCAST_PROGRESS)
                .getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void failuresAreReportedAndLeaveNoFile() {
        // Three requests fail for different reasons: a 404, an HTML page refused through
        // EXTRA_UNACCEPTABLE_MIME_TYPES, and a missing target path.
        server.createContext("/gone.mp3", TestSupport.answer(404, "text/plain", "gone".getBytes()));
        server.createContext("/page.mp3", TestSupport.answer(200, "text/html; charset=utf-8", "<html/>".getBytes()));
        services.start(download("/gone.mp3", folder.getPath()));
        Intent page = download("/page.mp3", folder.getPath());
        page.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        services.start(page);
        services.start(download("/gone.mp3", null));
        services.await(() -> broadcasts.actions().stream().filter(FileDownloader.BROADCAST_ERROR::equals).count() == 3);

        assertNull(broadcasts.find(FileDownloader.BROADCAST_DOWNLOADED));
        for (Intent error : broadcasts.received) {
            if (error.getAction().equals(FileDownloader.BROADCAST_ERROR)) {
                assertNotNull(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            }
        }
        // The request with the missing target is started last and its error is received last, so
        // requests are handled in order; that error carries the invalid-parameters text.
        assertEquals(TestSupport.app().getString(R.string.error_invalid_parameters),
                broadcasts.received.get(broadcasts.received.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // No partial or empty file is left behind by any of the failures.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws IOException {
        File song = new File(folder, "song.mp3");
        Files.write(song.toPath(), "kept".getBytes());
        server.createContext("/song.mp3", TestSupport.answer(200, "audio/mpeg", "new".getBytes()));
        Intent request = download("/song.mp3", song.getPath());
        // With overwrite off, the old contents stay, yet the request still ends with DOWNLOADED.
        request.putExtra(FileDownloader.EXTRA_OVERWRITE, false);

        services.start(request);

        broadcasts.await(services, FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals("kept", new String(Files.readAllBytes(song.toPath())));
    }

    @Test
    public void cancelStopsTheRunningDownloadButNotForAnEarlierRequestNorTheNextOne() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // The long answer is held by the cancelled latch until the test opens it.
        server.createContext("/long.mp3", TestSupport.gated(6 * MIB, cancelled));
        server.createContext("/short.mp3", TestSupport.answer(200, "audio/mpeg", new byte[10]));
        Intent request = download("/long.mp3", folder.getPath());
        // The request's timestamp, which cancels are compared against.
        request.putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L);
        services.start(request);
        // Queued behind the long request.
        services.start(download("/short.mp3", folder.getPath()));
        // A progress broadcast shows that the long download is running.
        broadcasts.await(services, FileDownloader.BROADCAST_PROGRESS);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, TestSupport.app(), FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, "/long.mp3"));
        // Older than the request's 2000, so this cancel must be ignored.
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        services.start(cancel);
        // An always-true await lets the cancel be handled before the check.
        services.await(() -> true);
        assertNull(broadcasts.find(FileDownloader.BROADCAST_CANCELLED));

        // Newer than 2000, so the same cancel now stops the running download.
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 3000L);
        services.start(cancel);
        // Releases the held answer so the server handler can return.
        cancelled.countDown();

        // the queued request runs after the cancelled one and is reported as downloaded
        assertEquals(TestSupport.url(server, "/short.mp3"), broadcasts.await(services, FileDownloader.BROADCAST_DOWNLOADED)
                .getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Exactly one cancel took effect, and the partial long.mp3 file was removed.
        assertEquals(1, broadcasts.actions().stream().filter(FileDownloader.BROADCAST_CANCELLED::equals).count());
        assertFalse(new File(folder, "long.mp3").exists());
    }
}
