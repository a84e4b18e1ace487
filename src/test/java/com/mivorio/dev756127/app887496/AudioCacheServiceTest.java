/*
 * Exercises AudioCacheService against a local HTTP server: downloading, a failed download,
 * deleting, saving and loading its map file, switching files during a download, and merging a
 * second file. Each service is built by Robolectric and called directly. runStarted runs the
 * services it starts on the test thread through onHandleIntent. Idling the main looper delivers
 * the local broadcasts, which the receiver appends to broadcasts in arrival order for the helpers
 * to read.
 */
package com.mivorio.dev756127.app887496;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, broadcast and extra names the service uses.
     */
    private static final String P = "com.mivorio.dev756127.app887496.";

    private Application app;
    private HttpServer server;
    private String url;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service built here is kept, so tearDown destroys it and a service reached through
     * bindAndOpen's weak reference stays reachable.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /song.mp3 exists; any other path gets a 404 with the body "missing", which the
            // failed-download test relies on.
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            byte[] body = (found ? "audio-bytes" : "missing").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // An IntentFilter matches only if it lists every category the intent carries, so DEFAULT
        // is added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> c : services)
            c.destroy();
        server.stop(0);
    }

    private AudioCacheService create() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        return c.get();
    }

    /** Binds as the screens do and opens the file; the loader's result is handled. */
    private AudioCacheService bindAndOpen(String filename) {
        // onBind returns a ServiceBinder whose weak reference yields the same service instance,
        // just as a bound screen would receive it.
        AudioCacheService service = (AudioCacheService)((ServiceBinder<?>)create().onBind(new Intent())).serviceRef.get();
        service.openFile(filename);
        // openFile may start a loader service, and running it here puts the file's map in place
        // before the test goes on.
        runStarted();
        return service;
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        // Calls onStartCommand directly with start id 1, then lets queued main-thread work and any
        // started services finish.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        runStarted();
    }

    /** Runs the services the service under test started, as the system would, and delivers their broadcasts. */
    private void runStarted() {
        Intent intent;
        // Loops until no started service is left, because handling one and idling the looper can
        // deliver broadcasts that start more.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            handle(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the started service's work; what it broadcasts waits for the main looper. */
    private void handle(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Builds and creates the started service with its intent, so its context and fields
            // exist before the work runs.
            Object service = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
            // onHandleIntent is protected on IntentService; reflection calls it on the test
            // thread, and invoke dispatches to the subclass's override.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper on each
        // pass so broadcasts from other threads arrive.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts)
            if (i.getAction().equals(P + "AudioCache.broadcast." + action))
                found = i;
        return found;
    }

    private List<String> statuses() {
        // Collects the STATUS extra of each status change, in the order received.
        List<String> list = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("STATUS_CHANGE"))
                list.add(i.getStringExtra(P + "extra.STATUS"));
        return list;
    }

    @Test
    public void downloadFetchesFileThenFindsItInCache() throws Exception {
        AudioCacheService service = create();
        command(service, "DOWNLOAD", "FROM_URI", url);

        // A fresh download reports these three states, in this order and no others.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The path in the DOWNLOADED broadcast equals getPath for the URL, and the file holds the
        // server's body.
        assertEquals(service.getPath(url), path);
        assertEquals("audio-bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(service.isCached(url));

        // A second request for the same URL is answered from the cache with the same path. The
        // item ends READY and the service leaves the foreground.
        command(service, "DOWNLOAD", "FROM_URI", url);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadGivesError() {
        AudioCacheService service = create();
        String missing = url.replace("song", "gone");
        command(service, "DOWNLOAD", "FROM_URI", missing);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(service.isCached(missing));
    }

    @Test
    public void savedCacheLoadsBackInNewService() {
        String queued = "http://127.0.0.1/queued.mp3";
        AudioCacheService first = bindAndOpen("saved.dat");
        // Fills the open map by hand with two entries: one flagged and downloaded with a file in
        // the cache directory, and one unflagged and queued.
        first.cache.setPath(url, new File(first.cache.getDirectory(), "a.mp3").getPath());
        first.setFlag(url, true);
        first.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        first.setStatus(queued, CacheItem.CacheState.QUEUED);
        String path = first.getPath(url);
        // An empty FILENAME saves to the file the service has open, and the SAVED broadcast names
        // that file.
        command(first, "SAVE_CACHE", "FILENAME", "");
        assertEquals("saved.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        services.remove(0).destroy();
        // Clears the statically held map for saved.dat, so the second service has to read it back
        // from disk.
        AudioCacheService.putCache("saved.dat", null);

        AudioCacheService second = create();
        // LOAD_CACHE and openFile give the new service the saved map, and every field checked on
        // both entries must survive the round trip.
        command(second, "LOAD_CACHE", "FILENAME", "saved.dat");
        second.openFile("saved.dat");
        CacheItem item = second.getItem(url);
        assertTrue(item.flagged);
        assertEquals("a.mp3", item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, second.getPath(url));
        assertFalse(second.getItem(queued).flagged);
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem(queued).state);
    }

    @Test
    public void changeMadeWhileTheFileIsSavedIsSavedAfterIt() throws Exception {
        AudioCacheService service = bindAndOpen("late.dat");
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        // Runs the saver started by SAVE_CACHE at once, but its SAVED broadcast waits for the main
        // looper.
        handle(shadowOf(app).getNextStartedService());
        // The map changes after the saver wrote it and before its SAVED broadcast arrives.
        Thread.sleep(5);
        // This change lands after the write and before SAVED is delivered. The final read of
        // late.dat shows QUEUED only if the service writes the file again afterwards.
        service.setStatus(url, CacheItem.CacheState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        runStarted();
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.read(app.getFileStreamPath("late.dat")).getStatus(url));
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        AudioCacheService service = create();
        command(service, "DOWNLOAD", "FROM_URI", url);
        File file = new File(service.getPath(url));
        assertTrue(file.exists());

        command(service, "DELETE", "FROM_URI", url);
        // The test waits for DELETED before checking that the file and the cache entry are gone.
        await(() -> last("DELETED") != null);
        assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInOwnerFile() throws Exception {
        AudioCacheService service = bindAndOpen("owner.dat");
        // The download starts while owner.dat is open, and the service switches to other.dat
        // before the download service runs.
        service.startDownload(url);
        service.openFile("other.dat");
        runStarted();

        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The finished download is not ready in other.dat's map; instead it is written into
        // owner.dat with its path and DOWNLOADED state.
        assertFalse(service.isReady(url));
        AudioCacheMap owner = AudioCacheMap.read(app.getFileStreamPath("owner.dat"));
        assertTrue(owner.isCached(url));
        assertEquals(path, owner.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, owner.getStatus(url));
    }

    @Test
    public void mergeAndDeleteMergesSecondFileAndDeletesIt() throws Exception {
        File second = app.getFileStreamPath("second.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(url, "old.mp3");
        old.setFlag(url, true);
        old.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        old.write(second);

        AudioCacheService service = bindAndOpen("main.dat");
        // A queued entry that exists only in main.dat checks that the merge keeps existing
        // entries.
        service.setStatus("http://127.0.0.1/queued.mp3", CacheItem.CacheState.QUEUED);
        service.mergeAndDelete("second.dat");
        runStarted();
        // Once the loader has run, second.dat is removed, and the test waits for that.
        await(() -> !second.exists());

        assertEquals("second.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(url));
        assertEquals("old.mp3", service.getItem(url).fileName);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://127.0.0.1/queued.mp3").state);
        // The merged map equals the one held statically for main.dat.
        assertEquals(service.cache, AudioCacheService.getCache("main.dat"));
        service.mergeAndDelete("second.dat");
        // With second.dat gone, a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
