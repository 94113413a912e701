/*
 * Plays the tracks of a playlist with one MediaPlayer at a time and reports each change through
 * local broadcasts. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT into calls on play,
 * stop and the playlist. A PLAY for a playlist the service does not hold waits in pendingPlay
 * while its load PendingIntent runs, and the static onPlaylistLoaded posts it back to the main
 * thread through the running instance. Each track is prepared asynchronously, started in
 * onPrepared and followed in onCompletion, while failures stop playback and broadcast ERROR.
 */
package com.calsatia.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of its playlist with a MediaPlayer and tells the screen what it
 * does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The service starts Stopped; only Playing and Paused count as prepared, so while Preparing
     * the duration and position read -1.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, extras and broadcasts share this prefix, e.g. the full broadcast name
     * "com.calsatia.songs.lasthits.broadcast.STATE_CHANGED".
     */
    private static final String PREFIX = "com.calsatia.songs.lasthits.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /** The running instance, which the playlist manager's callbacks reach. */
    private static volatile AudioService running;

    /** Where the next track starts playing, in milliseconds. */
    int startPosition;
    /**
     * Set by a pause, so a PLAY of the paused track continues it; callers clear it when the next
     * PLAY is to start the track over.
     */
    private boolean continuePlayback;
    /**
     * With no playlist, PLAY, PREVIOUS and NEXT do nothing; setPlaylist swaps it without touching
     * the player.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True when the current track plays from its http address rather than a cached file or an
     * asset.
     */
    private boolean streaming;
    /**
     * Taken from each PLAY and echoed in every STATE_CHANGED.
     */
    private int playerType;
    /** A download-and-play PLAY that waits for its playlist to be loaded. */
    private Intent pendingPlay;
    /**
     * Bound to the main looper, so a playlist that loads on the worker thread is handled on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The playlist manager loaded a playlist, on its worker thread: a PLAY that waits for it plays
     * on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the null check and the post use the same instance even if running changes
        // meanwhile.
        final AudioService service = running;
        if ((service != null) && (loaded != null)) {
            service.handler.post(() -> service.playPending(loaded));
        }
    }

    /**
     * An expanded playlist is handled like a loaded one: it can start a waiting PLAY whose id
     * matches.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only when still this instance, so a newer service stays registered.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and matches none of the branches.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Goes through the manager when a load intent is given and there is no playlist or its
            // id differs from PLAYLIST_ID; otherwise the PLAY is handled at once.
            if ((load != null) && ((playlist == null) || !ObjectUtils.equal(playlist.id,
                    intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID")))) {
                // Not this service's playlist: the manager loads it, then onPlaylistLoaded plays.
                pendingPlay = intent;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load can't run, so nothing would take the waiting PLAY; playback stops
                    // with an ERROR broadcast.
                    pendingPlay = null;
                    fail();
                }
            } else {
                play(intent);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE acts only while Playing; during Preparing it is ignored.
            if (state == State.Playing) {
                player.pause();
                continuePlayback = true;
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if ((playlist != null) && getPreviousAction().equals(action)) {
            // The playlist's index goes to play(int), which does nothing for an index with no
            // item.
            play(playlist.previous());
        } else if ((playlist != null) && getNextAction().equals(action)) {
            play(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    private void playPending(Playlist loaded) {
        Intent intent = pendingPlay;
        // Only a load whose id matches the waiting PLAY's PLAYLIST_ID takes it; other loads leave
        // it waiting.
        if ((intent != null) && ObjectUtils.equal(loaded.id, intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
            pendingPlay = null;
            playlist = loaded;
            play(intent);
        }
    }

    /**
     * Plays the PLAY's track, or continues it when it is the paused one; without a track it starts
     * the play order.
     */
    private void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        // Resumes only when Paused, continuePlayback is set and the index is the current one:
        // PAUSE then PLAY of the same index continues, while another index or a cleared flag opens
        // the track anew.
        if ((state == State.Paused) && continuePlayback && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.Playing);
        } else {
            // An invalid index, such as the -1 given when TRACK_INDEX is absent, asks the playlist
            // for its next index.
            play(playlist.isValidIndex(index) ? index : playlist.next(Playlist.AdvanceReason.MANUAL));
        }
    }

    /** Opens the track (nothing for an index outside the list) and prepares it to play. */
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The previous player is released first, so only one player exists at a time.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A track the screen's cache holds plays from its file.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        boolean cached = (cache != null) && cache.isCached(item.uri);
        // The source is chosen in order: the cached file, then the http address, then the asset
        // under playlist.folder.
        streaming = item.isRemote() && !cached;
        try {
            if (cached) {
                player.setDataSource(cache.getPath(item.uri));
            } else if (streaming) {
                player.setDataSource(item.uri);
            } else {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                // Offset and length limit playback to the asset's own slice of the descriptor.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // These broadcasts follow only a successful open, so a failed one sends Stopped and ERROR
        // but no TRACK_CHANGED.
        setState(State.Preparing);
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used once and reset, so only the next prepared track seeks.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /** The next track follows the playlist's repeat and shuffle modes; without one, playing stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 stands for no playlist; any negative index stops playback.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        // Stopping first means the ERROR broadcast follows a STATE_CHANGED with Stopped.
        stop();
        send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_start_audio_service)));
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    private void release() {
        // Drops the player without a state change or broadcast, as onDestroy needs.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        // Mirrored into the playlist; every call broadcasts, even when the state is unchanged.
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        // False once the player is released, whatever the last track was.
        return (player != null) && streaming;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Seeks before the track is prepared are dropped; startPosition sets where the next
            // track starts instead.
            player.seekTo(position);
            send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /** The current track's title while there is one playing, paused or preparing. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Empty while Stopped, even though the playlist still has a current item.
        return ((state != State.Stopped) && (item != null)) ? item.title : "";
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped and getRepeatMode keeps answering OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
