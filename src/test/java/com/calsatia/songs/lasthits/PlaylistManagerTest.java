/*
 * Checks what the playlist manager broadcasts and reports as its status as the playlist is loaded,
 * expanded and saved. Before each test a receiver records every manager broadcast as its action
 * without PREFIX, followed by the STATUS extra when there is one, such as "PLAYLIST_NOT_LOADED
 * NOT_FOUND". Host's constructor clears the LocalBroadcastManager singleton, so receivers from
 * earlier tests cannot add entries. Each test compares the recorded list and the status from
 * getStatus with the order it expects.
 */
package com.calsatia.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The playlist manager loads, expands and saves the playlist and keeps its status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Cut from each action the receiver records, leaving names such as PLAYLIST_SAVED.
     */
    private static final String PREFIX = "com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.";
    private static final String FILE = "Audio573495_playlist.json";

    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Five actions are watched, so any of them the manager sends in a test appears in the
        // recorded list.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // A filter matches only if it lists every category an intent carries, so adding DEFAULT
        // lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * The status is read right after onStartCommand and before run, so it is the one the load
     * itself set, before the work started by its broadcasts changes it; maxAge is in milliseconds.
     */
    private PlaylistStatus load(String filename, long maxAge) {
        Intent intent = Audio573495_PlaylistManager.createLoadIntent(host.app, filename);
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        host.deliver(intent);
        PlaylistStatus status = Audio573495_PlaylistManager.getStatus(host.app);
        host.run();
        return status;
    }

    @Test
    public void screenExpandsWhenNoFileIsFoundSavesAndRefreshes() throws Exception {
        Audio573495 activity = Robolectric.buildActivity(Audio573495.class).setup().get();
        host.run();
        // With no file the load reports NOT_FOUND, then the playlist is expanded and saved, in
        // that order.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, Audio573495_PlaylistManager.getStatus(activity));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                activity.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        // The saved items are the same four tracks the screen lists.
        assertEquals(4, saved.getJSONArray("items").length());
        assertEquals("Audio573495/playlist_1013534_833090_573495", saved.getString("folder"));

        broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        // Refresh skips loading: only the expand and save broadcasts follow.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
    }

    @Test
    public void freshAndStaleLoads() throws Exception {
        Robolectric.buildActivity(Audio573495.class).setup();
        host.run();
        broadcasts.clear();

        // The file saved moments ago loads as FRESH with max age 0 and holds the four tracks.
        assertEquals(PlaylistStatus.FRESH, load(FILE, 0));
        assertEquals(4, Audio573495_PlaylistManager.getCurrentPlaylist().size());
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-dates the file by two days (2 × 86400000 ms); with a max age of one day (86400000
        // ms) the next load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.STALE, load(FILE, 86400000L));
        // A stale file is still loaded first, and its NOT_LOADED STALE report comes after.
        assertTrue(broadcasts.toString(), broadcasts.get(0).startsWith("PLAYLIST_LOADED"));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_NOT_LOADED STALE"));
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        // An empty file name gives ERROR_LOADING and one ERROR broadcast, with nothing loaded or
        // expanded.
        assertEquals(PlaylistStatus.ERROR_LOADING, load("", 0));
        assertEquals("[ERROR ERROR_LOADING]", broadcasts.toString());
    }
}
