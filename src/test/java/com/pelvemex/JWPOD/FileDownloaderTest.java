/*
 * Runs the FileDownloader IntentService against a local HTTP server and checks the file it writes
 * and the broadcasts it sends, whose actions all begin with B. serve starts the server with four
 * paths. request builds a download intent to out that refuses text/html, and download runs it
 * synchronously on the test thread. The cancel test instead queues the intent on the service's
 * worker thread and polls the broadcasts with waitFor. serve, url, sent, names and waitFor are
 * static and package-visible so other tests can reuse them.
 */
package com.pelvemex.JWPOD;

import static com.pelvemex.JWPOD.FileDownloader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 100000 bytes, every one set to 7 by serve; only one 64 KB boundary (65536) is crossed before
     * the end.
     */
    static final byte[] BODY = new byte[100000];
    private static final String B = "com.pelvemex.JWPOD.FileDownloader.broadcast.";
    private HttpServer server;
    private File out;

    /** /ep.mp3, /page (HTML), /missing (404), /slow.mp3 (trickles until the client hangs up). */
    static HttpServer serve() throws IOException {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, which url reads back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.equals("/page");
            // Only /page claims text/html, the one type request refuses.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing")) {
                // A length of -1 means the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/slow.mp3")) {
                // A length of 0 makes HttpServer send a chunked body of unknown length. 2000
                // chunks of 16384 bytes with 5 ms pauses last at least ten seconds, long enough to
                // cancel midway.
                exchange.sendResponseHeaders(200, 0);
                try {
                    for (int i = 0; i < 2000; i++) {
                        exchange.getResponseBody().write(BODY, 0, 16384);
                        exchange.getResponseBody().flush();
                        Thread.sleep(5);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client hung up
                }
            } else {
                // /page sends only 5 bytes; every other path gets the full BODY with a matching
                // Content-Length.
                exchange.sendResponseHeaders(200, page ? 5 : BODY.length);
                exchange.getResponseBody().write(BODY, 0, page ? 5 : BODY.length);
            }
            exchange.close();
        });
        // A thread pool lets the slow handler run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static List<Intent> sent(String prefix) {
        // Copies the recorded broadcasts before filtering, and removeIf then keeps only actions
        // under the prefix.
        List<Intent> all = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        all.removeIf(i -> !i.getAction().startsWith(prefix));
        return all;
    }

    static List<String> names(String prefix) {
        // Strips the prefix, so actions become short names such as PROGRESS.
        return sent(prefix).stream().map(i -> i.getAction().substring(prefix.length())).collect(Collectors.toList());
    }

    @Before
    public void setUp() throws IOException {
        server = serve();
        out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ep.mp3");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, url(server, path));
        intent.putExtra(EXTRA_TO_PATH, out.getPath());
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private void download(String path) {
        Intent intent = request(path);
        // Calling onHandleIntent directly runs the whole download on the test thread, so every
        // broadcast is recorded by the time it returns.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void downloadsTheBodyWithProgress() throws IOException {
        download("/ep.mp3");

        // a report after each 64 KB and one at the end, all against the size from Content-Length
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), names(B));
        // Indices 1 and 2 are the two PROGRESS broadcasts: one at 65536 bytes or more, then one at
        // all 100000.
        Intent first = sent(B).get(1);
        Intent last = sent(B).get(2);
        assertTrue(first.getLongExtra(EXTRA_PROGRESS_BYTES, 0) >= 65536);
        assertEquals(BODY.length, last.getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, last.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(BODY, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void refusedTypeAndHttpErrorSendError() {
        download("/page");
        download("/missing");

        // Each request sends DOWNLOADING before it fails; the refused type and the 404 each end in
        // ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), names(B));
        Intent error = sent(B).get(3);
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(out.exists());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws InterruptedException {
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        // onStartCommand queues the request on the IntentService worker thread, so the test must
        // wait for the first PROGRESS broadcast.
        controller.get().onStartCommand(request("/slow.mp3"), 0, 1);
        waitFor("PROGRESS", 1);

        Intent cancel = new Intent(ACTION_CANCEL);
        // The cancel names the same source URL as the running download.
        cancel.putExtra(EXTRA_FROM_URI, url(server, "/slow.mp3"));
        controller.get().onStartCommand(cancel, 0, 2);
        controller.destroy();
        waitFor("CANCELLED", 2);
        // The CANCEL that stays queued for the worker thread sends nothing more.
        controller.get().onHandleIntent(cancel);

        assertFalse(names(B).contains("DOWNLOADED") || names(B).contains("ERROR"));
        assertFalse(out.exists());
    }

    /** Waits for broadcasts sent on an IntentService's own thread. */
    static void waitFor(String name, int count) throws InterruptedException {
        // Polls every 10 ms for up to about 10 s, then asserts, so a timeout fails the test
        // instead of hanging.
        for (int i = 0; i < 1000 && Collections.frequency(names(B), name) < count; i++) {
            Thread.sleep(10);
        }
        assertTrue(Collections.frequency(names(B), name) >= count);
    }
}
