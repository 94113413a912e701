/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result as a local broadcast. Progress is kept in the volatile status field and
 * also in private shared preferences under STATUS, which is what the static getStatus, isLoading
 * and similar checks read from other components. The static currentPlaylist links the steps: a
 * successful load or expand stores it, and EXPAND and SAVE read it, so they need a playlist put
 * there first by a load or by setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread by flagging the running store and expander.
 */
package com.calsatia.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio573495_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while the extra keys use a separate prefix without
     * Audio573495; senders and receivers must use exactly the same strings.
     */
    public static String getActionPrefix() {
        return "com.calsatia.songs.lasthits.Audio573495.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_STATUS =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.calsatia.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * status is volatile because onDestroy and broadcastError read it while onHandleIntent writes
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * playlistStore and playlistExpander hold the object for the current step, so onStartCommand
     * and onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * cancelled is only ever set to true, so after a CANCEL any later LOAD or EXPAND handled by
     * this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    static private Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws if the stored string does not name a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String prefsName = "com.calsatia.songs.lasthits.Audio573495.PlaylistManager";
        SharedPreferences preferences = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * LOADING and EXPANDING both count as loading; SAVING does not.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as no age limit, so a load built here
     * accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audio573495_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,  0L);
        return intent;
    }


    public Audio573495_PlaylistManager() {
        super("Audio573495_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so the write can finish; otherwise a store that is
        // still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.state == Playlist.PlaylistFile.SaveState.LOADING || playlistStore.state == Playlist.PlaylistFile.SaveState.SAVING)) {
                playlistStore.state = Playlist.PlaylistFile.SaveState.CANCELLED;
            }
        }
        // Only an expander that is queued or running is cancelled, so a finished one is left
        // untouched.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.QUEUED || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent handles requests in order and would
            // only reach it after the current one ends. The intent still goes to super and reaches
            // onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.SaveState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service even if other requests are
                // queued, and onDestroy then cancels whatever is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed; the
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * load an existing playlist file
     * @param filename the input filename
     * @param maxAgeMillisecs the maximum age in millisecs for a saved playlist to be considered valid
     * @return the loaded playlist on success, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The store is assigned to the field before load runs, so a CANCEL that arrives during the
        // load can reach it.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the file's age is measured from the start
                // of the load.
                long currentMillisecs = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A failed load leaves the status at LOADING, which the NOT_LOADED broadcast then
                // carries; a cancelled load is reported by onHandleIntent instead.
                if (!playlistStore.isCancelled() && (playlistStore.state != Playlist.PlaylistFile.SaveState.FAILED)) {
                    long loadAgeMillisecs = currentMillisecs - playlistStore.timestamp;
                    // With a positive limit, a timestamp in the future (negative age) or older
                    // than the limit makes the result STALE with no playlist. Example: with a
                    // limit of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE.
                    if (maxAgeMillisecs > 0 && (loadAgeMillisecs < 0 || loadAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        playlist = new Playlist(playlistStore, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                   }
                }
            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than an error, and it leads to a NOT_LOADED
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * save a playlist to a file, may be run without expanding first
     * @param playlist the input playlist
     * @param filename the output filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING below, which
        // covers a SAVE sent before any playlist exists.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.state = Playlist.PlaylistFile.SaveState.SAVING;
                DataOutputStream dos = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes to the app's private files directory
                    // and replaces any earlier file with the same name.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistStore.write(dos);
                    playlistStore.state = Playlist.PlaylistFile.SaveState.SAVED;
                } catch (IOException e) {
                    // The state is marked FAILED and the exception is rethrown, so the stream is
                    // still closed and the outer catch leads to ERROR_SAVING.
                    playlistStore.state = Playlist.PlaylistFile.SaveState.FAILED;
                    throw e;
                } finally {
                    if (dos != null) {
                        // close sits in a nested finally so it runs even if flush throws; an
                        // exception here also ends in ERROR_SAVING.
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component sees the new value
     * once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        String prefsName = "com.calsatia.songs.lasthits.Audio573495.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * handle blocking actions received in an Intent off the UI Thread
     * Inspect the intent passed in, can return hydrated or non-hydrated playlist,
     * load from a stored playlist if available
     * parse playlist for tracks which were not hydrated from a stored playlist,
     * using the specified resources to describe the tracks
     * will be used to populate the service's internal playlist
     * @param intent passed to onStartCommand()
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra defaults to 24 hours (1000*60*60*24 = 86,400,000 ms);
                // createLoadIntent sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading, so a playlist loaded just before a CANCEL
                // is not published and CANCELLED_LOADING is reported.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers can read it
                    // through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean hasResources = true;
                String filename = "";
                boolean saveAfterExpanding = false;

                // Without a current playlist, the expand ends in ERROR_EXPANDING and the error
                // broadcast carries no ids.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = sourcePlaylist.id;

                // The four ids name string array resources, which are read and passed to expand in
                // this order.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check here; savePlaylist then reports
                // ERROR_SAVING for it.
                saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources == null) {
                        hasResources = false;
                    }
                    if (hasResources) {
                        // The expander is stored in the field before it runs, so a CANCEL can
                        // reach it; it copies header, metadata, options and settings from the
                        // source playlist before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.header = sourcePlaylist.header;
                            playlistExpander.metadata = sourcePlaylist.metadata;
                            playlistExpander.options = sourcePlaylist.options;
                            playlistExpander.settings = sourcePlaylist.settings;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes priority over a built playlist, so a cancelled expansion is
                // neither published nor saved. A cancel seen above is already reported.
                if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
}
