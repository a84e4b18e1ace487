/*
 * Tests FileDownloader against a local HttpServer on a free loopback port that serves an audio
 * file, an HTML page and an audio response that stalls halfway until the test lets it go on. A
 * receiver collects every downloaded, error and cancelled broadcast. Each test calls
 * onHandleIntent directly on a created service, on the test thread or, for the cancel case, on a
 * worker thread. It then idles the main looper so the local broadcasts arrive and checks them.
 */
package com.mivorio.dev756127.app887496;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * The bytes every handler sends; a successful download must write exactly these.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();

    private HttpServer server;
    /**
     * The Accept header the track handler last received, checked against EXTRA_ACCEPT_HEADER.
     */
    private String acceptHeader;
    /**
     * Counted down once the slow handler has sent its first chunk, telling the test the download
     * is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Counted down by the test after cancelling, letting the slow handler send its second chunk
     * and close.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private FileDownloader service;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; the requests read it back through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            // The type carries a charset parameter, yet the request lists plain "text/html" as
            // unacceptable and the test still expects an error.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked with no fixed length, so the body can be
            // sent in two parts.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            out.flush();
            requested.countDown();
            try {
                // Waits at most 10 s; any exception is swallowed so the exchange is still closed
                // below.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            }
            catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent only matches a filter that lists every category it carries, so broadcasts sent
        // with CATEGORY_DEFAULT still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADED,
            FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but not started; the tests call onHandleIntent and onStartCommand themselves.
        service = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private Intent download(String path, File to)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // The URL uses the port the server actually bound.
        intent.putExtra(FileDownloader.EXTRA_FROM_URI,
            "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        // Responses of type text/html must be refused.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
            new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private Intent lastBroadcast()
    {
        // Delivers the queued local broadcasts before reading the last one; with none received
        // this throws IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadWritesFileAndBroadcastsDownloaded() throws Exception
    {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        service.onHandleIntent(download("/track.mp3", to));

        Intent result = lastBroadcast();
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, result.getAction());
        assertEquals(to.getAbsolutePath(), result.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
        assertEquals("audio/*", acceptHeader);
    }

    @Test
    public void unacceptableMimeTypeBroadcastsError()
    {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        service.onHandleIntent(download("/page.html", to));

        assertEquals(FileDownloader.BROADCAST_ERROR, lastBroadcast().getAction());
        // Passes when the target file is either missing or empty.
        assertFalse(to.exists() && to.length() > 0);
    }

    @Test
    public void missingExtrasBroadcastInvalidParameters()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // Only the source URI is given, with no target path, so the invalid-parameters message is
        // expected.
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1/track.mp3");
        service.onHandleIntent(intent);

        Intent result = lastBroadcast();
        assertEquals(FileDownloader.BROADCAST_ERROR, result.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
            result.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelForRunningUriBroadcastsCancelled() throws Exception
    {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.mp3");
        Intent request = download("/slow.mp3", to);
        // onHandleIntent blocks while the slow handler waits, so it runs on its own thread and
        // leaves the test thread free to send the cancel.
        Thread worker = new Thread(() -> service.onHandleIntent(request));
        worker.start();
        // Waits until the first chunk is out, so the cancel lands while the download runs.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        // The cancel names the same URI as the running request.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI,
            request.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        service.onStartCommand(cancel, 0, 1);
        // Released only after the cancel, so the download gets more data and ends with it already
        // cancelled.
        release.countDown();
        worker.join(10000);

        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        // Checks every broadcast rather than the last, since the cancelled one must be present and
        // no downloaded one at all.
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction());
        }
        assertTrue(actions.contains(FileDownloader.BROADCAST_CANCELLED));
        assertFalse(actions.contains(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelWithoutExtrasCancelsWhateverRuns()
    {
        // No URI is given and nothing runs, yet a cancelled broadcast is still expected.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);

        assertEquals(FileDownloader.BROADCAST_CANCELLED, lastBroadcast().getAction());
    }
}
