/*
 * Drives the real AudioService both from the screen and with PLAY intents sent straight to it.
 * Host creates and binds the service in its constructor, so the service field and the screen share
 * one instance. Every helper that acts (open, tap, click, play) ends with host.run, so started
 * intents are delivered and broadcasts reach the screen before anything is asserted. Playback time
 * advances only when a test idles the main looper. Host gives every source 120000 ms, so idling
 * 120 s plays a track from its start to its end.
 */
package com.calsatia.songs.lasthits;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player service plays the screen's playlist; its controls, play order and share. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix of the extras a PLAY intent carries; the extra name is appended, as in EXTRA +
     * "TRACK_INDEX".
     */
    private static final String EXTRA = "com.calsatia.songs.lasthits.extra.";
    /**
     * Used as the id of a hand-built playlist and as the PLAYLIST_ID extra; it is also the folder
     * that PlaylistManagerTest finds saved in the playlist file.
     */
    private static final String FOLDER = "Audio573495/playlist_1013534_833090_573495";

    private final Host host = new Host();
    /**
     * Host's constructor has already created this instance to hand the screen its binder, so this
     * returns the object the screen talks to.
     */
    private final AudioService service = host.service(AudioService.class.getName());
    /**
     * Kept so a test can destroy the screen and open a new one against the same service.
     */
    private ActivityController<Audio573495> controller;
    private Audio573495 activity;

    private void open() {
        controller = Robolectric.buildActivity(Audio573495.class).setup();
        activity = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Bypasses the screen: deliver calls onStartCommand directly, and run then delivers whatever
     * that call starts.
     */
    private void play(int index) {
        host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        host.run();
    }

    /** Lets the current 120 s track play to its end. */
    private void end() {
        // 120 s equals the duration Host gives every source, so a track started at position 0
        // reaches its completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        open();
        // Row 1 is the second track; its total reads 2:00 because each source lasts 120000 ms.
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Second Wind", service.getCurrentItem().title);
        assertEquals("Second Wind", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("2:00", text(R.id.time_total));
    }

    @Test
    public void controlsAndBroadcastsUpdateTheScreen() {
        open();
        click(R.id.play);
        assertEquals("First Light", text(R.id.track_title));
        // Five seconds of looper time move playback forward, and the check after resuming
        // (position at least 5000) proves pause kept that position.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms paused the current-time label is INVISIBLE; it must be VISIBLE again once
        // play resumes.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 5000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) to 90000 ms, which the label
        // shows as 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        host.run();
        assertEquals("1:30", text(R.id.time_current));
        assertEquals(90000, service.getCurrentPosition());

        // Next moves to the second track and resets the elapsed time to 0:00; prev then returns to
        // the first.
        click(R.id.next);
        assertEquals("Second Wind", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.prev);
        assertEquals("First Light", text(R.id.track_title));

        click(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title is empty, unlike the "No track playing" text the screen opens with.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void refreshAndAListBuiltAnewKeepThePlayerOnItsTrack() throws Exception {
        open();
        tap(1);
        // The refresh rebuilds the playlist while Second Wind (index 1) plays; end() then lets it
        // finish, and the next track, Far Away, must follow, so the rebuilt list still has the
        // player on index 1.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        end();
        assertEquals("Far Away", service.getNowPlayingText());

        controller.pause().stop().destroy();
        host.run();
        // Overwrites the saved playlist with a lone '{', which is not valid JSON, so the reopened
        // screen shows Far Away playing without reading that file.
        Files.write(host.app.getFileStreamPath("Audio573495_playlist.json").toPath(), new byte[] {'{'});
        open();
        assertEquals("Far Away", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void playOrderFromButtonsAndMenuReachesTheServiceAndPersists() {
        open();
        // A click on each indicator, from the screen's first state, gives SHUFFLE and ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // After the menu set SEQUENTIAL, this click returns to SHUFFLE; with ALL_TRACKS from the
        // menu, these are the modes the reopened screen must keep.
        click(R.id.indicator_shuffle);

        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so the check marks are set from the service's current modes before they
        // are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheOptionsMenuAndTheTrackMenu() {
        open();
        tap(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The options-menu share names only the current track, with no URI.
        assertEquals("I'm listening to First Light", share.getStringExtra(Intent.EXTRA_TEXT));

        // Item id 2 in group 4 shares row 2, Far Away, and unlike the options menu appends that
        // track's URI.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals("I'm listening to Far Away " + service.getPlaylist().getUri(2),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void endOfTrackFollowsTheRepeatAndShuffleModes() {
        // A two-track playlist handed straight to the service; no screen is open, so only play()
        // and end() drive it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, "Two");
        expander.setTracks(new String[] {"track1.wav", "track2.wav"}, new String[] {"A", "B"}, null, null);
        Playlist list = expander.build();
        service.setPlaylist(list);

        // Index 1 is the last track, so with repeat OFF its end stops the player and the index
        // stays 1.
        play(1);
        end();
        assertTrue("OFF stops after the last track", service.isStopped());
        assertEquals(1, list.getCurrentIndex());

        // The modes are set on the list object the service holds, so each change applies at the
        // next end of a track.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1);
        end();
        assertEquals("ALL_TRACKS wraps", "A", service.getNowPlayingText());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        end();
        assertEquals("ONE_TRACK plays it again", "A", service.getNowPlayingText());
        // ONE_TRACK restarts A from the beginning, so the position just after the end is under one
        // second.
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order [1, 0]: starting at index 1 (B), its end moves to 0 (A); A is last in that order,
        // so with repeat OFF the next end stops.
        list.shuffleOrder = Arrays.asList(1, 0);
        play(1);
        end();
        assertEquals("SHUFFLE follows its order", "A", service.getNowPlayingText());
        end();
        assertTrue(service.isStopped());
    }

    @Test
    public void sourceThatFailsToOpenAndPlayerErrorsAreErrorBroadcasts() {
        // A one-slot array lets the lambda store a value; it keeps the last MediaPlayer created,
        // which is the one playing row 1 when its error is invoked.
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        open();
        // The first item now points at a file that does not exist, so opening it fails: the
        // service stops and the title shows the error text.
        service.getPlaylist().getItem(0).uri = "missing.wav";
        tap(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to start the audio player", text(R.id.track_title));

        tap(1);
        assertTrue(service.isPlaying());
        // A server-died error on the playing player has the same result as a source that fails to
        // open.
        shadowOf(created[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.run();
        assertTrue(service.isStopped());
        assertEquals("Unable to start the audio player", text(R.id.track_title));
    }

    @Test
    public void downloadAndPlayWaitsForThePlaylistTheServiceDoesNotHold() {
        // The load intent is wrapped in a PendingIntent inside the PLAY intent so the service can
        // start the load itself when it holds no playlist with this PLAYLIST_ID.
        Intent load = Audio573495_PlaylistManager.createLoadIntent(host.app, "Audio573495_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", FOLDER)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        host.deliver(play);
        host.run();
        // No screen has run yet, so no playlist file exists and the request cannot play.
        assertTrue("no saved playlist to load", service.isStopped());
        // Opening the screen expands and saves the playlist; the pending request then plays index
        // 1, Second Wind.
        open();
        assertEquals("the expanded playlist plays", "Second Wind", service.getNowPlayingText());

        controller.pause().stop().destroy();
        host.run();
        // A new Host yields a new service with no playlist, as in a new process, while the file
        // saved by the earlier screen remains.
        Host restarted = new Host();
        AudioService player = restarted.service(AudioService.class.getName());
        restarted.deliver(play);
        // Right after onStartCommand the playlist is still null; the load happens only when run
        // delivers the load intent.
        assertNull(player.getPlaylist());
        restarted.run();
        assertTrue(player.isPlaying());
        assertEquals("the loaded playlist plays", "Second Wind", player.getNowPlayingText());
    }
}
