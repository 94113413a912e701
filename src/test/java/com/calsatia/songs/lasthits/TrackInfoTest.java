/*
 * Checks the track-info action of the main activity against a local HttpServer that answers
 * /7.html with a page and content type a test can change, counts each request and can hold its
 * answer back on a latch. Before each test the server starts on a free port, the activity is set
 * up, the Host runs, and playlist items 2 and 3 are pointed at the server. choose opens the menu
 * action, trackInfo also waits for the info dialog, and text reads its fields through
 * ShadowDialog.
 */
package com.calsatia.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info shows a track's metadata or a live stream's statistics; failures still close the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected texts join their lines with the platform separator.
     */
    private static final String NL = System.lineSeparator();
    private final Host host = new Host();
    /**
     * Counted before the hold, so a test can see that a request arrived while its answer is still
     * held back.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * These fields are volatile because the handler reads them on a server thread while tests
     * change them.
     */
    private volatile String contentType = "text/html";
    /**
     * Seven fields: current 3, status 1, peak 7, max 32, unique 5, bitrate 128 and a title; the
     * title keeps its comma, so it is read as everything after the sixth comma.
     */
    private volatile String page = "<html><body>3,1,7,32,5,128,Song, with a comma</body></html>";
    /**
     * A count of zero lets await return at once; a test swaps in a latch of one to hold the
     * answer.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private String base;
    private Audio573495 activity;
    private Playlist playlist;

    @Before
    public void open() throws IOException {
        // Port 0 asks the system for a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base URL is built from the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Audio573495.class).setup().get();
        host.run();
        playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        // Items 2 and 3 are served by this host; item 3's statistics come from /7.html here, which
        // requests counts.
        playlist.getItem(2).uri = base + "/remote_track.wav";
        playlist.getItem(3).uri = base + "/live";
    }

    @After
    public void close() {
        // Releases any held request before stopping, so its handler thread can return.
        hold.countDown();
        server.stop(0);
    }

    /** Chooses Track info in the track menu of track index. */
    private void choose(int index) {
        // Dismissing the previous dialog keeps the wait in trackInfo from ending on an info dialog
        // that is still showing from an earlier choice.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on
        // every show. Dropping the info dialog makes the next show prepare it.
        activity.removeDialog(Audio573495.DIALOG_TRACK_INFO);
        // The item id carries the track index; the assert requires the activity to report the item
        // as handled.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Chooses Track info and waits for the info dialog. */
    private void trackInfo(int index) {
        choose(index);
        // The title_text check keeps the wait from ending on a showing dialog that lacks that
        // view.
        Host.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    /** The info dialog's text in view id, or null when the view is hidden. */
    private static String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returning null for a hidden view lets asserts tell a hidden field from empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsMetadataOfAssetAndRemoteTracksAndStatisticsOfTheLiveStream() {
        // Every file descriptor source maps to the key asset, so metadata added under asset
        // answers the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // The remote track gets only an artist, so its album stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(base + "/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Band");

        trackInfo(0);
        assertEquals("First Light", text(R.id.title_text));
        assertEquals("Tone Maker", text(R.id.artist_text));
        assertEquals("Tones", text(R.id.album_text));
        assertEquals("2019", text(R.id.year_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("A short tone in A.", text(R.id.description_text));

        trackInfo(2);
        assertEquals("Far Away", text(R.id.title_text));
        assertEquals("Far Band", text(R.id.artist_text));
        assertNull(text(R.id.album_text));

        trackInfo(3);
        // The title holds the station name, a blank line, then the stream title.
        assertEquals("Live Radio" + NL + NL + "Song, with a comma", text(R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 3 (5 unique)", "Peak listeners: 7",
                "Maximum listeners: 32", "Bitrate: 128 kbit/s"), text(R.id.shoutcast_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void pagesThatAreNotStatisticsAreNotFetchedAgain() {
        // The first pass answers with a non-HTML type; the values set at the loop's end make the
        // second pass get HTML whose peak field is x and so does not parse.
        contentType = "audio/mpeg";
        for (String path : new String[] {"/live", "/other"}) {
            int before = requests.get();
            playlist.getItem(3).uri = base + path;
            for (int i = 0; i < 2; i++) {
                trackInfo(3);
                assertEquals("Live Radio", text(R.id.title_text));
                assertNull(text(R.id.shoutcast_text));
            }
            // Two info views of the same stream cost one request, since the bad page is remembered
            // in lastBadHtml under the stream's URI.
            assertEquals(before + 1, requests.get());
            assertEquals(base + path, activity.lastBadHtml);
            // The second stream gets an HTML page that doesn't parse.
            contentType = "text/html";
            page = "<html><body>1,1,x,4,5,6,Title</body></html>";
        }
    }

    @Test
    public void unreachableServerAndMissingAssetStillShowTheInfo() throws IOException {
        int port;
        // Binding then closing leaves a port with nothing listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        playlist.getItem(3).uri = "http://127.0.0.1:" + port + "/live";
        trackInfo(3);
        assertEquals("Live Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        // A failed connection is not remembered as a bad page.
        assertNull(activity.lastBadHtml);

        playlist.getItem(0).uri = "missing.wav";
        trackInfo(0);
        assertEquals("First Light", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        // A missing asset still ends with no pending item.
        assertNull(activity.pendingItem);
    }

    @Test
    public void cancellingTheProgressDialogDropsTheAnswer() {
        // Holds the statistics answer until the dialog has been cancelled.
        hold = new CountDownLatch(1);
        choose(3);
        // Right after choose the latest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        MetadataTask task = activity.metadataTask;
        // Waiting for the request makes the cancel happen while the fetch is in flight.
        Host.await(() -> requests.get() == 1);
        progress.cancel();
        // Idling the main looper runs the cancel handling before the answer is released.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        // No info dialog was shown after the task finished.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
    }
}
