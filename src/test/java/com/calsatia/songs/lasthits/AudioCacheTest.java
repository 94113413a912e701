/*
 * Drives the cache service, the downloader, the cache loader and the Audio573495 screen under
 * Robolectric, against a local HTTP server that serves one fixed byte pattern. Each test sends
 * intents or menu picks, then checks files on disk, item status in the service's map, the map
 * saved to disk and the order of the cache's local broadcasts. setUp clears the static cache maps
 * before anything starts; tearDown stops the server and interrupts its handler threads, so a
 * download still streaming ends with the test.
 */
package com.calsatia.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.calsatia.songs.lasthits.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache downloads, deletes, saves, loads and merges, from its intents and from the screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Extras are named EXTRA plus a key, cache actions CACHE plus "action." plus a name, and
     * broadcasts from the cache or the loader their prefix plus "broadcast." plus a name.
     */
    private static final String EXTRA = "com.calsatia.songs.lasthits.extra.";
    private static final String CACHE = "com.calsatia.songs.lasthits.AudioCache.";
    private static final String LOADER = "com.calsatia.songs.lasthits.AudioCacheLoader.";
    /**
     * A non-zero pattern, i*7 kept to its low byte (index 37 gives 259, stored as 3), so a chunk
     * lost or written at the wrong offset changes the compared bytes.
     */
    private static final byte[] BODY = new byte[100000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7);
        }
    }

    /**
     * Suffixes of the cache broadcasts in arrival order, such as "DOWNLOADED"; openScreen and some
     * tests clear it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Runs the server's handlers, and in the loader test the blocking open of the pipe's write
     * end.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // A fresh app process: no cache maps left by earlier tests in this JVM.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        service = host.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // A broadcast matches only if the filter has every category it carries, so DEFAULT is
        // added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // CACHE + "broadcast.SAVED" is stored as "SAVED".
                broadcasts.add(intent.getAction().substring(CACHE.length() + "broadcast.".length()));
            }
        }, filter);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/track.wav", exchange -> serve(exchange, "audio/wav", BODY.length, 0));
        // Same bytes as track.wav, sent as an HTML page, to check that downloading a web page
        // fails.
        server.createContext("/page.wav", exchange -> serve(exchange, "text/html; charset=utf-8", BODY.length, 0));
        // Sends a little every 20 ms for minutes, until the client goes away.
        server.createContext("/slow.wav", exchange -> serve(exchange, "audio/wav", 100L * BODY.length, 20));
        server.start();
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts the slow handler's sleep, so its loop ends through the
        // InterruptedException branch.
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /**
     * Sends length bytes in 1000-byte chunks cut from BODY, pausing pause ms after each; BODY's
     * length is a multiple of 1000, so a chunk starting at sent % BODY.length never runs past its
     * end. For /slow.wav that is 10,000 chunks, about 200 s at 20 ms each.
     */
    private static void serve(HttpExchange exchange, String type, long length, long pause) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (long sent = 0; sent < length; sent += 1000) {
                out.write(BODY, (int) (sent % BODY.length), (int) Math.min(1000, length - sent));
                out.flush();
                Thread.sleep(pause);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value);
    }

    /**
     * Broadcasts caused by opening the screen are cleared, so a test sees only those of its own
     * steps.
     */
    private Audio573495 openScreen() {
        Audio573495 activity = Robolectric.buildActivity(Audio573495.class).setup().get();
        host.run();
        broadcasts.clear();
        return activity;
    }

    private AudioCacheMap savedMap(String filename) throws IOException {
        // Reads the map back from the file the service wrote, apart from any map held in memory.
        AudioCacheMap map = new AudioCacheMap(null);
        map.load(host.app, filename, new CancelFlag());
        return map;
    }

    /**
     * Builds the context menu a long press on the row would open, which the adapter hands to the
     * activity, and returns the item with that title. getChildAt counts visible children, so row
     * equals the adapter position only while the list is unscrolled.
     */
    private static MenuItem trackMenuItem(RecyclerView list, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + title);
    }

    @Test
    public void downloadIntentFetchesIntoTheCacheAndSavesItThenDeleteRemovesTheFile() throws Exception {
        openScreen();
        String uri = url("/track.wav");
        host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        host.run();

        // The file lands in the cache directory, keeps the .wav extension and holds every byte
        // sent, and the map saved after DOWNLOADED lists it.
        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.cacheMap.getCacheDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("[DOWNLOADED, SAVED]", broadcasts.toString());
        assertTrue(savedMap("audio_cache.dat").isCached(uri));

        broadcasts.clear();
        host.deliver(cacheIntent("DELETE", "FROM_URI", uri));
        // Waits for any broadcast, then requires it to be DELETED and the file gone.
        Host.await(() -> !broadcasts.isEmpty());
        assertEquals("[DELETED]", broadcasts.toString());
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void syncDropsTheFlagOfAMissingFileAndResetsAStalePlayingMark() throws Exception {
        String[] uris = host.app.getResources().getStringArray(R.array.Audio573495_track_files);
        AudioCacheMap map = new AudioCacheMap(null);
        // Set up before the screen opens: uris[0] merged with its file present, uris[2] merged
        // with no file, uris[3] left PLAYING.
        map.setMerged(uris[0], true);
        map.setMerged(uris[2], true);
        map.setStatus(uris[3], CacheItemStatus.PLAYING);
        File kept = new File(map.getPath(uris[0]));
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        // Registered under audio_cache.dat, the name the other tests read the shared map from, so
        // the screen works on this map.
        AudioCacheService.registerCache("audio_cache.dat", map);

        Robolectric.buildActivity(Audio573495.class).setup();
        host.run();
        // Opening the screen must drop the flag of uris[2], whose file is missing, and turn
        // uris[3]'s PLAYING into STOPPED, while uris[0] keeps its flag.
        Host.await(() -> !map.isCached(uris[2]) && (map.getStatus(uris[3]) == CacheItemStatus.STOPPED));
        assertTrue(map.isCached(uris[0]));
    }

    @Test
    public void trackMenuDownloadReachesTheDownloaderAndCancelDownloadStopsIt() throws Exception {
        Audio573495 activity = openScreen();
        RecyclerView list = activity.findViewById(R.id.recycler);
        String uri = url("/slow.wav");
        ((PlaylistAdapter) list.getAdapter()).playlist.getItem(2).uri = uri;

        // Pressing Download starts the downloader with the track's address; slow.wav keeps it
        // running long enough to cancel.
        activity.onContextItemSelected(trackMenuItem(list, 2, "Download"));
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(uri, download.getStringExtra(EXTRA + "FROM_URI"));
        // started, not waited for: the download runs on the downloader's worker thread
        host.service(FileDownloader.class.getName()).onStartCommand(download, 0, 1);
        Host.await(() -> service.getItem(uri).status == CacheItemStatus.DOWNLOADING);

        // Cancel goes to the cache service as a started service; afterwards neither the final nor
        // the temporary file may exist.
        activity.onContextItemSelected(trackMenuItem(list, 2, "Cancel download"));
        host.deliver(shadowOf(host.app).getNextStartedService());
        Host.await(() -> service.getItem(uri).status == CacheItemStatus.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.cacheMap.getTempPath(uri)).exists());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndStreamsAgainOnceTheDownloadIsDeleted() throws Exception {
        Audio573495 activity = openScreen();
        AudioService player = host.service(AudioService.class.getName());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String uri = url("/track.wav");
        ((PlaylistAdapter) list.getAdapter()).playlist.getItem(2).uri = uri;
        activity.onContextItemSelected(trackMenuItem(list, 2, "Download"));
        host.run();

        // A tap on the downloaded row plays it from the cached file, not as a stream.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        activity.onContextItemSelected(trackMenuItem(list, 2, "Delete download"));
        host.run();
        Host.await(() -> !service.isItemCached(uri));
        // Once the download is deleted the same tap streams the track again.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
    }

    @Test
    public void downloadIsRefusedOfflineFailsOnAWebPageIsAnsweredFromTheCacheOrOverwritesIt() throws Exception {
        String uri = url("/track.wav");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is kept so it can be restored after the offline check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(service.hasItem(uri));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        String page = url("/page.wav");
        // The web page ends in ERROR and leaves neither the final nor the temporary file behind.
        host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", page));
        host.run();
        assertEquals(CacheItemStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
        assertFalse(new File(service.cacheMap.getTempPath(page)).exists());

        // A merged flag plus a file at the item's path count as cached, so a plain download is
        // answered ALREADY_IN_CACHE without starting the downloader.
        service.setItemMerged(uri, true);
        File file = new File(service.getItemPath(uri));
        file.createNewFile();
        host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItemStatus.READY, service.getItem(uri).status);
        // no download runs, so the download notification is gone
        assertTrue(shadowOf(service).isForegroundStopped());
        host.run();
        assertEquals("[ERROR, ALREADY_IN_CACHE]", broadcasts.toString());

        // OVERWRITE downloads anyway and replaces the empty file with the served bytes.
        host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        host.run();
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCancelEndsTheRunningLoadAndTheLoadsQueuedBehindItStillAnswer() throws Exception {
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(LOADER + "broadcast.LOADED");
        filter.addAction(LOADER + "broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(LOADER.length() + "broadcast.".length())
                        + " " + intent.getStringExtra(EXTRA + "FILENAME"));
            }
        }, filter);
        // a load of the pipe runs until the test writes to it
        File pipe = host.app.getFileStreamPath("slow.dat");
        pipe.getParentFile().mkdirs();
        // A named pipe: reading it blocks until the other end is opened and written, so the load
        // of slow.dat stays running while the test cancels it. It needs a host with mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // An empty map saved as mine.dat, so the queued load has a real file to read.
        new AudioCacheMap(null).save(host.app, "mine.dat", new CancelFlag());

        AudioCacheLoader loader = host.service(AudioCacheLoader.class.getName());
        loader.onStartCommand(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "slow.dat"), 0, 1);
        loader.onStartCommand(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "mine.dat"), 0, 2);
        // opening the pipe's other end waits for the running load to open it (5 s at most)
        try (DataOutputStream out = new DataOutputStream(
                serverThreads.submit(() -> new FileOutputStream(pipe)).get(5, TimeUnit.SECONDS))) {
            loader.onStartCommand(new Intent(LOADER + "action.CANCEL", null, host.app, AudioCacheLoader.class), 0, 3);
            if (shadowOf(loader).isStoppedBySelf()) {
                // as Android destroys a service that stopped itself
                loader.onDestroy();
            }
            // The written int lets the blocked read of slow.dat go on, so the cancelled load can
            // end and answer.
            out.writeInt(0);
        }
        Host.await(() -> answers.size() == 2);
        // The cancelled load answers CANCELLED and the queued one still runs and answers LOADED,
        // in that order.
        assertEquals("[CANCELLED slow.dat, LOADED mine.dat]", answers.toString());
    }

    @Test
    public void saveCacheWritesTheMapThatLoadCacheReadsBack() throws Exception {
        // One item merged and PAUSED at progress 4200; another only QUEUED, never merged.
        service.setItemMerged("a.wav", true);
        service.setItemStatus("a.wav", CacheItemStatus.PAUSED);
        service.setItemProgress("a.wav", 4200);
        service.setItemStatus("b.mp3", CacheItemStatus.QUEUED);
        host.deliver(cacheIntent("SAVE_CACHE", "FILENAME", "mine.dat"));
        host.run();
        host.deliver(cacheIntent("LOAD_CACHE", "FILENAME", "mine.dat"));
        host.run();

        AudioCacheMap loaded = AudioCacheService.getCacheMap("mine.dat");
        // Loading makes a new map, not the service's current one, with every field of the saved
        // items kept.
        assertFalse(loaded == service.cacheMap);
        CacheItem a = loaded.getItem("a.wav");
        assertTrue(a.downloaded);
        assertEquals(CacheItemStatus.PAUSED, a.status);
        assertEquals(4200, a.progress);
        assertEquals(service.getItemPath("a.wav"), loaded.getPath("a.wav"));
        assertEquals(CacheItemStatus.QUEUED, loaded.getStatus("b.mp3"));
        assertFalse(loaded.isCached("b.mp3"));
        // Only the save is in the list; the load added no cache broadcast.
        assertEquals("[SAVED]", broadcasts.toString());
    }

    @Test
    public void screenMergesItsOwnCacheFileIntoTheSharedOneAndDeletesIt() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setMerged("a.wav", true);
        own.save(host.app, "Audio573495_cache.dat", new CancelFlag());

        openScreen();
        File file = host.app.getFileStreamPath("Audio573495_cache.dat");
        // Waits for the screen to delete its own file, then checks that a.wav moved into the
        // shared map, the screen's map is gone from memory and the file counts as not found.
        Host.await(() -> !file.exists());
        assertTrue(service.isItemCached("a.wav"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio573495_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio573495_cache.dat"));
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        openScreen();
        String uri = url("/track.wav");
        host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        // The fetch the cache service started is held back until the service has switched to
        // other.dat.
        Intent fetch = shadowOf(host.app).getNextStartedService();
        service.switchCache("other.dat", false);
        host.deliver(fetch);
        host.run();

        // The finished download is not in the now-current map, yet the saved audio_cache.dat marks
        // it cached, its file exists and DOWNLOADED is still sent.
        assertFalse(service.hasItem(uri));
        assertTrue(savedMap("audio_cache.dat").isCached(uri));
        assertTrue(new File(fetch.getStringExtra(EXTRA + "TO_PATH")).exists());
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }
}
