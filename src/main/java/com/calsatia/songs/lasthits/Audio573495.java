/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and controls playback by
 * sending intents to a bound AudioService. The list is built from resource arrays, or a playlist
 * manager service loads or expands it and reports back by local broadcast. onStart binds the
 * player and cache services and registers the broadcast receivers, and onStop saves the list,
 * cancels the cache sync and undoes the bindings and registrations. The playlist field, the two
 * service references and the autoplay index are shared by the service connections, receivers,
 * click handlers and CacheSyncTask. Context menu actions set sounds after permission checks,
 * share, manage downloads or show a track info dialog.
 */
package com.calsatia.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registered as click listener for the player buttons and passed three times to PlaylistAdapter,
 * so the adapter calls back into onTrackSelected for taps and onCreateTrackMenu for long presses
 * on this same instance.
 */
public class Audio573495 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity
     * together with a fixed key string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch color from onToolbarSwatchReady; it is only assigned when the swatch
     * is not -1 and is applied as the music controls background.
     */
    private int toolbarColor;

    // Synchronizes the cache state of each playlist item with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, as startCacheSync does; doInBackground reads the
         * activity's playlist, service references and file helper through this field from the
         * worker thread.
         */
        Audio573495 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dataChanged = false;
            // Without a playlist or a connected cache service the method does nothing and returns
            // false, so no redraw happens.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts as available, because the task only checks
                // whether cached files exist and never writes them.
                boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are started below only while Wi-Fi is connected; on other
                // networks they stay queued for a later pass.
                boolean isWifiAvailable = ConnectivityUtils.isWifiConnected();
                // With the player bound, statuses are also matched against the track the player
                // holds; the else branch further down only reconciles downloaded files with
                // storage.
                if (activity.audioService != null) {
                    // True only when the service holds a list that Playlist.isSamePlaylist treats
                    // as this screen's list, even if it is a different object.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, currentItem comes from
                    // AudioItem.empty(), and the playingThisPlaylist checks below keep any row
                    // from being treated as the current track.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int numberInList = activity.playlist.size();
                    for (int i = 0; (i < numberInList) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemMatchesCurrentTrack = false;
                            // Rows and the current track are compared by AudioItem.baseUri
                            // ignoring case, so two URIs that baseUri reduces to the same string
                            // count as one track; a null URI on either side never matches.
                            if (currentItem != null && (item.uri != null) && (currentItem.uri != null)) {
                                String currentBaseUri = AudioItem.baseUri(item.uri);
                                itemMatchesCurrentTrack = currentBaseUri.equalsIgnoreCase(AudioItem.baseUri(currentItem.uri));
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry flagged as downloaded whose file is gone, or whose
                                // storage is not mounted, is unflagged through setItemMerged(uri,
                                // false) and the list is marked for redraw.
                                if (cacheItem.downloaded) {
                                    boolean fileFound = externalAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemMerged(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileFound = externalAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileFound) {
                                        activity.audioCacheService.setItemMerged(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // The status is read from the cacheItem fetched above, after the
                                // file checks may have changed the service's entry.
                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                // Queued entries are passed to requestDownload only on Wi-Fi and
                                // only for downloadable items that are not live streams; other
                                // queued items are left queued.
                                if (isWifiAvailable && (cacheItemStatus == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.requestDownload(item.uri);
                                        }
                                    }
                                } else if (((cacheItemStatus == CacheItem.CacheItemStatus.PLAYING)
                                        || (cacheItemStatus == CacheItem.CacheItemStatus.STREAMING))
                                        && (!playingThisPlaylist || !itemMatchesCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // player's current track, or any such mark while the player is
                                    // on another list, is reset to STOPPED so only one row can
                                    // show as active.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's status then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // whatever status the steps above set.
                            if (playingThisPlaylist && itemMatchesCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming decides between the two playing statuses; the
                                    // status names mirror the service's own report.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player not bound yet: only downloaded files are reconciled. The continue
                    // statements skip rows that need no change, so dataChanged is set only when an
                    // entry was actually updated.
                    int numberInList = activity.playlist.size();
                    for (int i = 0; (i < numberInList) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same rule as above: a flagged entry loses the flag when its file
                                // cannot be found.
                                if (cacheItem.downloaded) {
                                    boolean fileFound = externalAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileFound) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemMerged(uri, false);
                                } else {
                                    // Rows neither flagged nor marked DOWNLOADED need no file
                                    // check and are skipped.
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileFound = externalAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileFound) {
                                        // The DOWNLOADED mark is confirmed when the file exists
                                        // and reset to NONE otherwise, as in the bound branch.
                                        activity.audioCacheService.setItemMerged(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        /**
         * Nothing is undone on cancel; a cancelled AsyncTask does not run onPostExecute, so no
         * redraw follows.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean refreshView) {
            // Redraws only when a change was made and the list and its adapter still exist; a full
            // notifyDataSetChanged is used because any row may have changed.
            if (!isCancelled() && refreshView) {
                RecyclerView listView = activity.recyclerView;
                if (listView != null) {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * The running sync, kept so onStop can cancel it and drop the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Context menu group IDs
    private final static int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * The three sound group IDs are also used as runtime permission request codes and stored in
     * permissionRequestCode, so onRequestPermissionsResult can map a result back to ringtone,
     * notification or alarm.
     */
    private final static int CONTEXT_MENU_RINGTONE = 1;
    private final static int CONTEXT_MENU_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_ALARM = 3;
    /**
     * Download and playback actions use groups 11 to 19, written as plain numbers in
     * onCreateTrackMenu and onContextItemSelected.
     */
    private final static int CONTEXT_MENU_SHARE = 4;

    // Dialog IDs
    protected final static int DIALOG_TRACK_INFO = 2;
    /**
     * Used with showDialog: preparing the progress dialog starts the metadata fetch, and
     * showTrackInfoDialog later removes it and shows DIALOG_TRACK_INFO.
     */
    protected final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Track info dialog content
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; saved in onSaveInstanceState while the
     * dialog shows and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved across recreation and read by
     * onPrepareDialog, where a null or empty string hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set from the context menu, read when the progress dialog
     * is prepared and cleared when the fetch ends or is cancelled. It survives recreation as a
     * Parcelable.
     */
    AudioItem pendingItem;
    /**
     * Current metadata fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isNewHtml with a live stream's uri; a match skips the remote fetch. Declared
     * volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    // Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive
    }

    /**
     * Turns AudioService broadcasts into updates of the player controls; it is registered in
     * onStart and unregistered in onStop, so it only acts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver { // BEGIN AudioServiceReceiver
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receive & handle Intent objects from AudioService here.

            String action = intent.getAction();
            // Broadcasts while the service plays another list, or before the service is bound, are
            // dropped, leaving this screen's idle controls untouched.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.calsatia.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                // Action: STATE_CHANGED

                String status = intent.getStringExtra("com.calsatia.songs.lasthits.extra.STATE");
                intent.getIntExtra("com.calsatia.songs.lasthits.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.State constant;
                // valueOf throws for any other string, including a missing extra.
                switch (AudioService.State.valueOf(status)) {
                    // Preparing shows the new title, switches to the Pause button, stops the
                    // paused blink and resets position to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Show Pause button; hide Play button
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Show Play button; hide Pause button.
                        updatePlayPauseButtons(false);
                        // Show current time as blinking.
                        startBlinking();
                        break;
                    case Stopped:
                        // progressBar is cleared in onStop, so it is looked up again before
                        // resetting it.
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Blanks the title unless it already shows the no-track string, so a stop
                        // after refreshPlayerUi's idle state keeps that message.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Redraws the rows so their state icons follow the new player state; recyclerView
                // is set in onCreate and assumed present.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calsatia.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                // Action: POSITION_CHANGED

                if (progressBar != null) {
                    // The position shares units with the seek bar maximum, which refreshPlayerUi
                    // sets from getDuration; 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.calsatia.songs.lasthits.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.calsatia.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Action: NOW_PLAYING_TEXT_CHANGED

                String nowPlayingText = intent.getStringExtra("com.calsatia.songs.lasthits.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no-track string. Non-empty text arriving while the
                // service is stopped is blanked, unless the title already reads no-track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.calsatia.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
                // Action: TRACK_CHANGED
            } else if ("com.calsatia.songs.lasthits.broadcast.ERROR".equals(action)) {
                // Shows the error text in the title line and in statusText; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.calsatia.songs.lasthits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        } // onReceive
    } // END AudioServiceReceiver

    /**
     * Handles the playlist manager's replies to LOAD, EXPAND and SAVE; registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced below: true when the service has no list or
                // holds the current one, so the service switches to the new list only if it was
                // already on this screen's list.
                boolean isPlayingThisActivity = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlayingThisActivity = true;
                    }
                }
                // Read before the list is replaced so the saved repeat and shuffle modes carry
                // over onto the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through a static; when it is null the
                // current list and controls stay as they are.
                Playlist newPlaylist = Audio573495_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist must already point at the new list here, because
                    // syncServicePlaylist compares the service's list with the playlist field.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The sync only starts once the cache service is bound; otherwise the cache
                    // connection starts it later.
                    startCacheSync();

                    // Update mode indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager so its current modes are
                    // stored.
                    savePlaylist();

                    // Update service playlist so media controls can work.
                    if (isPlayingThisActivity) {
                        // audioService is known non-null here, since isPlayingThisActivity can
                        // only be true when it was.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused player on this list gets the blinking time back after the UI
                    // refresh above resets the controls.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded list, the list is expanded instead, which
                // also starts the refresh spinner that PLAYLIST_EXPANDED or an ERROR later stops.
                expandPlaylist();
            } else if ("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except no save (expandPlaylist already asks the
                // manager to save after expanding) and the refresh spinner is stopped.
                boolean isPlayingThisActivity = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlayingThisActivity = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio573495_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();

                    // Update mode indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
                // Runs even when getCurrentPlaylist returned null, so the spinner never stays on
                // after an expand reply.
                stopRefreshAnimation();
            } else if ("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* NOP */
            } else if ("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            /* NOP */
                            break;
                        case ERROR_SAVING:
                            /* NOP */
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // END onReceive
    } // END PlaylistManagerReceiver

    /**
     * Registered in onStart for the ringtone service's result broadcasts; both results leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calsatia.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calsatia.songs.lasthits.SetRingtoneService.ERROR".equals(action)) {
            }
        } // END onReceive
    } // END SetRingtoneReceiver

    // State
    protected int activityIndex = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. refreshList or
     * onServiceConnected plays it, whichever first has both the playlist and the service, and then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the list is produced by the manager service rather than built from resource
     * arrays; it gates loading, saving in onStop and the refresh in onRestart, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * permissionRequestCode and pendingTrackIndex hold a ringtone request across the permission or
     * system settings detour; -1 in either means none, and every outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so that rapid mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * applyThemeColor in onCreate overwrites both colors; activeColor tints play controls and
     * active mode indicators, inactiveColor the inactive ones.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set when bindService
     * is called, so onStop unbinds even before the connection arrives and onStart does not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These option flags are all true here; onCreateTrackMenu, onContextItemSelected and
     * onCreateOptionsMenu check them before offering each action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    // Controls
    protected RecyclerView recyclerView;
    /**
     * Used to restore the scroll row in refreshList and to read the first fully visible row in
     * savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;

    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * The control views are looked up on first use by the setter helpers; trackTitleView and
     * progressBar are cleared in onStop and looked up again afterwards.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    /**
     * Visibility the next blink tick applies to the current time view; flipped on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the UI thread, so the runnables posted to it (dialog switches,
     * load failure notices) run there.
     */
    private final Handler handler = new Handler();

    // Services
    private AudioService audioService;
    /**
     * Bound cache service, set in its connection's onServiceConnected and never cleared here;
     * cacheBound tells whether the connection is live.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Set in onCreate; onStart registers and onStop unregisters the three receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list shown on screen and, when isPlayingThisPlaylist is true, the list the service
     * plays. It is replaced by manager broadcasts, by onServiceConnected and by the resource build
     * in onCreate.
     */
    private Playlist playlist;
    /**
     * True while the info dialog is meant to be shown; reset by either of its buttons or by
     * cancel, and saved across recreation.
     */
    boolean showingTrackInfo;

    // Toggles the visibility of the current time while playback is paused.
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        // Each tick shows the time view when blinkOn is set and hides it otherwise, then flips the
        // flag, so successive ticks alternate visible and hidden.
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    }); // run

    /**
     * True when the device reports a phone radio, and also when no TelephonyManager is available;
     * it decides whether a track may be set as ringtone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        } else {
            return false;
        }
    }

    // API-specific
    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
        // returned without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the base class's analytics; the same string is used as toolbar title
        // in onCreate.
        return getString(R.string.Audio573495_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text for one item by adding album, artist and year in brackets, then the
     * uri for remote items, and formatting the result through listening_to. A null item or an item
     * with no title and no uri is formatted with an empty name.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);

                // Append album, artist and year details
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title Song, no album, artist Band, year 1999 gives Song (Band,
                    // 1999); with album Hits as well it gives Song (Hits, Band, 1999).
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + item.album;
                        if (hasArtist) {
                            details = details + ", " + item.artist;
                        }
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    } else {
                        if (hasArtist) {
                            details = details + item.artist;
                            if (hasYear) {
                                details = details + ", " + item.year;
                            }
                        } else {
                            if (hasYear) {
                                details = details +  item.year;
                            }
                        }
                    }
                    details = details + ")";
                    title = details;
                }
                trackName = title;
                // A remote item always gets its uri appended, separated by one space, so Song
                // (Band) becomes Song (Band) followed by the uri.
                if (item.isRemote()) {
                    // Track name may be blank.
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName = trackName + item.uri;
                }
            } else {
                // Track name may be blank.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Asks the manager service to rebuild the list from the four resource arrays, save it
     * afterwards, and reply with PLAYLIST_EXPANDED or an ERROR broadcast; the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio573495_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path string as the resource build in onCreate, so both ways of building the list
        // produce it under the same path.
        expander.path = "Audio573495" + "/playlist_1013534_833090_" + "573495";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The built list becomes the manager's current playlist before the service is started with
        // the EXPAND action.
        Audio573495_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573495_track_files);
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573495_track_titles);
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573495_track_descriptions);
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573495_track_types);

        // Same file name savePlaylist and loadPlaylist use, so the expanded and saved list is the
        // one a later load reads.
        String playlistFilename = "Audio573495" + "_" + "playlist.json";
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu does not exist yet, the request is remembered and the spinner starts
        // in onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, scrolls back to the saved row, then plays an autoplay track
     * if the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaylistState; a screen that never saved starts at row
            // 0.
            int listViewIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listViewIndex);
            }
        }

        // Autoplay needs both the playlist and the bound service; when either is missing,
        // onServiceConnected performs it once it connects.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only starts when the player is stopped, or paused on another list, so returning
                // to the screen does not interrupt current playback or a paused track of this
                // list.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing was played, so an intent's autoplay request is honored
                // at most once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences under a fixed file name rather than this class, unlike getPreferences used for
     * the list row; repeat and shuffle modes are stored here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calsatia.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved name, defaulting to OFF; valueOf throws if the stored name matches no
     * constant. The fallbacks to playlist, service and OFF run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as default; valueOf throws for an unknown
     * stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's private preferences; commit writes synchronously, so the values are on disk when
     * onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // The layout manager reports -1 when no row is fully visible, for example in an empty
        // list, so 0 is stored instead.
        if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
        }
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if (appPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = appPrefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", firstVisiblePosition);
            if (playlist != null) {
                String playerStateText = playlist.playerState.name();
                editor.putString("playerState", playerStateText);
                int currentTrack = playlist.getCurrentIndex();
                editor.putInt("currentTrack", currentTrack);
            }
            editor.commit();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and a fixed key to the shared checker; the answer decides whether
        // the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * False until the service is bound and the playlist exists; otherwise uses isSamePlaylist, so
     * a different object representing the same list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // BEGIN Standard Activity lifecycle methods
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system write-settings screen started by requestWriteSettingsPermission;
        // the result code is ignored and the grant is read again with canWriteSettings.
        switch (requestCode) {
            case 50:
                boolean allowed = canWriteSettings();
                if (allowed) {
                    // A granted return continues the stored ringtone request, which next checks
                    // storage permission; a refusal drops the stored request.
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneAfterPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() { // BEGIN
        super.onBackPressed();
    } // END onBackPressed

    // View.OnClickListener methods
    @Override
    public void onClick(View view) { // BEGIN
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole list to the service before sending the play intent, so
                    // pressing Play also switches the service to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // Plays the list's current index, or 0 when there is no list.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.calsatia.songs.lasthits.extra.TRACK_INDEX", index);
                    intent.putExtra("com.calsatia.songs.lasthits.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, Previous and Next only move this list's
                // selection and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Update UI to select previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Update UI to select next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    } // END onClick

    // Playlist item callbacks
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lowercases the fixed type name and adds a suffix, giving audio_event.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_" + "event");
    }

    /**
     * Records the type and index, then either asks for storage permission and returns, leaving the
     * request to onRequestPermissionsResult, or, with permission granted, starts the sound job and
     * clears the record.
     */
    private void setRingtoneAfterPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks for the permission; Cancel, any other button and
                // dismissing the dialog all drop the stored request.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() { // BEGIN onClick
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored menu type doubles as request code, which is
                                        // how onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio573495.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, // OnClickListener
                        new DialogInterface.OnCancelListener() { // BEGIN
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });  // OnCancelListener
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // Only the three sound types start a job; any other type just clears the pending fields
        // below.
        switch (type) {
            case CONTEXT_MENU_RINGTONE:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted, writable storage, a playlist, a valid index and a non-live item, and shows a
     * toast for each failed check. The ringtone type is refused on devices without a phone radio;
     * notification and alarm sounds are allowed anywhere.
     */
    private void startSetRingtone(int index, int type) {
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome arrives as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calsatia.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calsatia.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calsatia.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }

    /**
     * Each menu item's ID is the row index and its group is the action; onContextItemSelected
     * reads both back. An invalid index, or no playlist, yields an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int listIndex) {
        // Show title of selected item as menu title
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, listIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    // A null item still gets the sound, share and download options, only under a
                    // generic title and without the info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone option is offered only on devices that report a phone radio,
                // matching the refusal in startSetRingtone.
                if (showRingtoneOption && isPhone()) {
                    menu.add(CONTEXT_MENU_RINGTONE, listIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, listIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(CONTEXT_MENU_ALARM, listIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(CONTEXT_MENU_SHARE, listIndex, 0,
                            R.string.audio_context_menu_share);
                }
                // Group 15 has no entry here but is handled like 14 in onContextItemSelected.
                menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, listIndex, 0, R.string.play);
                menu.add(16, listIndex, 0, R.string.pause);
                menu.add(17, listIndex, 0, R.string.stop);
                menu.add(18, listIndex, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem thisMenuItem) {

        // The item ID carries the row index set in onCreateTrackMenu.
        int index = thisMenuItem.getItemId();

        // Handle (now invalid) item from different list
        if (index == -1) {
            return super.onContextItemSelected(thisMenuItem);
        }

        switch (thisMenuItem.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                // Set Ringtone.
                if (showRingtoneOption) {
                    // Write-settings permission is checked first; without it the user is sent to
                    // the system screen and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(CONTEXT_MENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                // Set Audio for Notification.
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(CONTEXT_MENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM:
                // Set Audio for Alarm.
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(CONTEXT_MENU_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE:
                // Share Audio with friends.
                if (showShareOption) {
                    Intent intent = null;
                    String message;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // describeTrack formats through listening_to, so the empty check below
                            // only fires when that formatting yields an empty string.
                            message = describeTrack(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ActivityTitles.get(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // A failed share shows a toast and falls through to the final return, so this
                    // case also returns true.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch from pendingItem. Live and other items take the same route here and are
                // told apart in onPrepareDialog.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            pendingItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        } else {
                            pendingItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                }
                return true;
            // Download and play: builds a PLAY intent for the chosen index with the playlist ID,
            // manager prefix and a pending load intent, wraps it in a PendingIntent and hands it
            // to the cache for the download.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Distinct codes from RequestCodes.next keep these PendingIntents from
                        // matching earlier ones built from an equal intent, whose old extras would
                        // otherwise be reused.
                        final int requestId = RequestCodes.next();

                        String title = item.title;
                        // Create the "play" intent we want to use when the download
                        // is done.
                        Intent intent = new Intent("com.calsatia.songs.lasthits.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.calsatia.songs.lasthits.extra.TRACK_INDEX", index);
                        intent.putExtra("com.calsatia.songs.lasthits.extra.PLAYER_TYPE", 0);
                        intent.putExtra("com.calsatia.songs.lasthits.extra.PLAYLIST_ID",
                                playlist.id);
                        intent.putExtra("com.calsatia.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573495_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.calsatia.songs.lasthits.extra.TITLE", title);
                        }
                        // Same file name savePlaylist writes, so the load intent reads what this
                        // screen saved.
                        Intent loadIntent = Audio573495_PlaylistManager.createLoadIntent(this,
                                "Audio573495_playlist.json");

                        intent.putExtra("com.calsatia.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId, intent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.calsatia.songs.lasthits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.calsatia.songs.lasthits.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.calsatia.songs.lasthits.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.calsatia.songs.lasthits.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download only: live streams and non-downloadable items are ignored; the intent route
            // sets AUTOPLAY to false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.calsatia.songs.lasthits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.calsatia.songs.lasthits.extra.FROM_URI", item.uri);
                                intent.putExtra("com.calsatia.songs.lasthits.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 13:
                // Only QUEUED or DOWNLOADING entries can be cancelled; the CANCEL intent goes to
                // FileDownloader through the cache service's context with the uri, the current
                // time and the cache file name. Every path returns true.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        AudioCacheService cache = audioCacheService;
                        String uri = item.uri;
                        if ((cache.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.CacheItemStatus cacheStatus = cache.cacheMap.getStatus(uri);
                            if ((cacheStatus == CacheItem.CacheItemStatus.QUEUED)
                                    || (cacheStatus == CacheItem.CacheItemStatus.DOWNLOADING)) {
                                // Attempt to stop download.
                                Intent cancelIntent = new Intent(
                                        "com.calsatia.songs.lasthits.FileDownloader.action.CANCEL", null,
                                        cache.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.calsatia.songs.lasthits.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.calsatia.songs.lasthits.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.calsatia.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                                        cache.currentFilename);
                                cache.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Both groups play the chosen row; 15 is never added to the menu.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause audio service
                if (audioService != null) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // in this list; other rows fall to the final return true.
                    boolean pause = (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (pause) {
                        // startPosition is reset and continuation turned off before the intent, so
                        // the service does not resume from a stored position.
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop audio service
                if (audioService != null) {
                    boolean stop = (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (stop) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:
                // Reset the saved position of the track.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached download directly when the cache service is bound, otherwise
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.calsatia.songs.lasthits.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.calsatia.songs.lasthits.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(thisMenuItem);
        }
        return true;
    } // END onContextItemSelected

    // Menu methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (showShareMenuItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set for expandable lists in onCreate and kept across recreation;
        // otherwise the refresh item is removed and refreshItem stays null.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a spinner request made while refreshItem was null; it is
     * saved across recreation and cleared by stopRefreshAnimation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise only remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the shuffle button activeColor for SHUFFLE and inactiveColor otherwise; only the
     * non-shuffle branch sets the icon drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and the service's list, reshuffling when turned on, then
     * updates the indicator, stores the mode under PLAYLIST_MODE and shows the toast if it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service playlist
                boolean done = false;
                if (playlist != null) {
                    // The order is copied only when it fits: an empty or missing service list, or
                    // equal sizes. A 10-entry order and a 12-item service list get a fresh shuffle
                    // instead, keeping the service's indexes in range.
                    if ((playlist.shuffleOrder != null) && (
                            (servicePlaylist.items == null)
                                    || (servicePlaylist.items.size() == 0)
                                    || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        done = true;
                    }
                }
                if (!done) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle mode in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleModeName = mode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeName);
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ by
     * tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(colorPrimary);
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            // The final SRC_IN filter replaces any filter set in the switch above.
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and this list, updates the indicator, stores it under
     * REPEAT_MODE and shows the toast if it is non-empty; the options menu passes a null toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save repeat mode in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatModeName = mode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Empty or null messages are ignored; the shared toast is created once and its text replaced
     * on later calls.
     */
    private void showToast(String message) {
        if ((message == null) || ((message.length()) <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // API-specific
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        // Permission to modify system settings is needed to set a ringtone, etc.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() { // BEGIN onClick
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.calsatia.songs.lasthits"));
                            startActivityForResult(intent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },  // onClick
            new DialogInterface.OnCancelListener() { // BEGIN onCancel
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });  // onCancel
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument;
     * cancelListener handles back-press dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        Dialog dialog = dialogBuilder
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes are the context menu types; an empty grantResults, as when the request is
     * interrupted, counts as denied. The stored request is cleared afterwards for every code,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                boolean permissionGranted = ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (permissionGranted) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                permissionGranted = ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (permissionGranted) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                permissionGranted = ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (permissionGranted) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { // BEGIN
        return true;
    } // END isToolbarEnabled

    @Override
    public String[] getParentClassNamesArray() { // BEGIN
        // Names of the activities in this app's list, relative to the package; onCreate also uses
        // them to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    } // END getParentClassNamesArray

    @Override
    public void onCreate(Bundle savedInstanceState) { // BEGIN
        // Inflates the controls, wires the buttons, finds this screen's index, restores saved
        // dialog and menu state, then builds or loads the playlist and sets the theme colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager
                = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573495_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated view keeps the ID from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // When inflation yields no view the stub is hidden.
            View layerView = musicControlsStub.inflate();
            if (layerView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Player state buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Nav buttons
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Mode buttons
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; many methods use recyclerView without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches each entry of activity_000_classes, prefixed with the package name and a dot,
        // against this class name; with package pkg the entry Audio573495 matches class
        // pkg.Audio573495. No match leaves -1.
        if (activityIndex == -1) {
            String[] activityClassNames
                    = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, max = activityClassNames.length; i < max; ++i) {
                String activityClassName = packageName + activityClassNames[i];
                if (thisClassName.equals(activityClassName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // The local flag only picks the load age below; the field keeps the saved value.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A fetch still pending at recreation counts as showing track info.
            showingTrackInfo = showingTrackInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line from the saved status text.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we have a data Intent. If we do, set the initial autoplay track.
        Intent dataIntent = getIntent();
        if (dataIntent != null) {
            // -1 when the intent has no AutoPlayTrack extra; a requested track plays once both the
            // playlist and the service are ready.
            autoPlayTrack = dataIntent.getIntExtra("AutoPlayTrack", -1);
            dataIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, the list arrives later by broadcast, so only flags
        // and the spinner are restored here.
        if (!Audio573495_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is in milliseconds: DAY_IN_MILLIS is 24 hours. While track info is
                // being restored, 0 is passed instead.
                loadPlaylist(showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built right away from four parallel resource arrays of
                // files, titles, descriptions and types, so the list exists before any service
                // connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio573495"
                        + "/playlist_1013534_833090_" + "573495";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio573495_track_files),
                        res.getStringArray(R.array.Audio573495_track_titles),
                        res.getStringArray(R.array.Audio573495_track_descriptions),
                        res.getStringArray(R.array.Audio573495_track_types));
                expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio573495_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allows volume controls to work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to derive both colors from the toolbar theme.
        applyThemeColor(-1);
    } // END onCreate

    @Override
    protected Dialog onCreateDialog(int id) { // BEGIN
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds it again; with no task running nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    } // END onCreateDialog

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() { // BEGIN
        // Stops a running fetch and drops the item so nothing reaches this activity after
        // destruction.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    } // END onDestroy

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The share text prefers the service's now-playing text plus a remote uri, then
                // the list's current item, then the activity title.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        // Track name may be blank.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityTitles.get(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false so the base class also receives the shuffle items.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() { // BEGIN
        super.onPause();
        // Saves the scroll row and current track whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    } // END onPause

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) { // BEGIN
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);

                // Each section shows heading, divider and text only when its string is non-empty;
                // setTrackInfo sets artist, album and year to empty, so after a fetch those
                // sections are hidden.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);

                // The statistics section built by setTrackInfo; it is empty, and hidden, when no
                // statistics were received.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                                = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description has its
                            // final height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Each time the progress dialog is prepared a fetch starts for pendingItem: remote
                // for live streams, from the asset file for assets, and from the stream otherwise.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the remote fetch and
                        // shows the dialog without statistics.
                        if (isNewHtml(item.uri)) {
                            // Try to get shoutcast info from livestream.
                            pendingItem = item;
                            RemoteLoadListener listener = new RemoteLoadListener(this, item);
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataResultListener listener = new MetadataResultListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                String audioUri = item.uri;
                                AssetManager assetManager = getAssets();

                                // Asset names are relative to the playlist folder: folder music
                                // and uri a.mp3 open music/a.mp3, while an empty folder opens
                                // a.mp3.
                                String assetFolder = playlist.folder;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    audioUri = assetFolder + "/" + audioUri;
                                }
                                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(audioUri);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // Getting the AssetFileDescriptor may fail (e.g., bad file name).
                                e.printStackTrace();
                                // A failed open clears the fetch state and reports through a
                                // runnable posted to the handler, which runs after this method
                                // returns.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetLoadFailedRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // Without a pending item no fetch can start; NoPendingItemRunnable handles
                        // that after this call returns.
                        handler.post(new NoPendingItemRunnable(this));
                    }
                }
                break;
        }
    } // END onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { // BEGIN
        // Checks the radio items matching the stored shuffle and repeat modes each time the menu
        // is shown.
        MenuItem itemModes = menu.findItem(R.id.shuffle_mode);
        if (itemModes != null) {
            SubMenu shuffleModesMenu = itemModes.getSubMenu();
            if (shuffleModesMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem activeMode = shuffleModesMenu.findItem(id);
                if (activeMode != null) {
                    activeMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModes = menu.findItem(R.id.repeat_mode);
        if (repeatModes != null) {
            SubMenu repeatModesMenu = repeatModes.getSubMenu();
            if (repeatModesMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatModesMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // END onPrepareOptionsMenu

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list refreshes it: EXPANDED re-expands, SAVED reloads the
        // file if it is at most a day old, and other states change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio573495_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // END onRestoreInstanceState

    @Override
    protected void onResume() { // BEGIN
        super.onResume();
    } // END onResume

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch is saved so the recreated screen knows info was being requested.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // field's current value is written below the other fields without refreshing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    } // END onSaveInstanceState

    @Override
    protected void onStart() { // BEGIN
        super.onStart();

        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound) {
            // bindRequested keeps a second bind from being made while the first is pending.
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.calsatia.songs.lasthits.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.calsatia.songs.lasthits.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // cacheBound turns true only in onServiceConnected, so every start without a live
        // connection binds again.
        if (!cacheBound) {
            bindService(new Intent("com.calsatia.songs.lasthits.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.calsatia.songs.lasthits.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calsatia.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calsatia.songs.lasthits.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calsatia.songs.lasthits.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calsatia.songs.lasthits.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so senders' intents must carry that category to
            // match.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }

        // Register for broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.calsatia.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calsatia.songs.lasthits.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        ringtoneFilter);
            }
        }

        // Register for broadcasts from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter
                    = new IntentFilter("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // Draws the controls from the service state, or the idle no-track state while not yet
        // bound.
        refreshPlayerUi();
    } // END onStart

    /**
     * Shows live title, position and duration while the service plays this list, otherwise resets
     * the controls to the idle no-track state and redraws the rows.
     */
    private void refreshPlayerUi() {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null)
                    && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is only replaced when unset or showing no-track, so an error
                    // message set by the receiver stays visible.
                    if ((trackTitleView == null)
                        || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitleText(nowPlayingText);
                    }
                    // Show current position
                    int position = audioService.getCurrentPosition();
                    String positionText = "0:00";
                    // -1 from the service means no known position and is shown as 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);

                    String durationText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms for as long as the service
                        // keeps playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // User drags seek the service only while it plays this list, but the time label
                // follows the drag either way; programmatic progress changes are ignored.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of Play and Pause is visible; Pause shows only when playing is true and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * scheduled guards against posting a second tick while one is pending.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.scheduled) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.scheduled = true;
            }
        }
    }

    /**
     * Removes the pending tick and leaves the time visible; it does nothing until currentTimeView
     * has been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.scheduled = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText mirrors the shown title, is saved across recreation and is updated even when the
     * view cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String statusText;

    /**
     * Selects index in this list; when the adapter's list has an item there and the service is
     * bound, gives the service this list and sends a play intent for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ((adapter != null) && (adapter.playlist != null)) {
            item = adapter.playlist.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.calsatia.songs.lasthits.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // Not yet connected: the play intent is also used to bind, and the UI refreshes from
            // onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Sets this list as the manager's current playlist and starts a background SAVE; the manager
     * replies with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.action.SAVE", null, this,
                Audio573495_PlaylistManager.class);
        String playlistFilename = "Audio573495" + "_" + "playlist.json";
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio573495_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent); // Save in background
    }

    @Override
    protected void onStop() { // BEGIN
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding; expandPlaylist already asks it to
            // save after expanding.
            if (!Audio573495_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelling stops the sync between items and prevents its onPostExecute from running.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService, also while a bind is still in flight
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister for broadcasts from AudioService.
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for broadcasts from SetRingtoneService.
        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister for broadcasts from the playlist manager.
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again after the next start.
        trackTitleView = null;
        progressBar = null;

        // Collapses the spinner and drops a deferred request, so a restart does not show a stale
        // spinner.
        stopRefreshAnimation();
    } // END onStop

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) { // BEGIN
        // -1 means no swatch was found, leaving the controls' background unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    } // END onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() { // BEGIN
    } // END onUserLeaveHint

    /**
     * activeColor becomes the given color, or with -1 the contrast color of the toolbar theme;
     * inactiveColor blends the theme color with activeColor, or equals it when the theme attribute
     * resolves to 0.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
                this.activeColor = themeColor;
            }
        } else {
            this.activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, themeResId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Updates bar and time from the service once a second while playing; it stops reposting when
     * playback stops or the service or bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                progressBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                progressBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            boolean keepUpdating = (progressBar != null) && audioService.isPlaying();
            if (keepUpdating) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    }; // run

    // Fills the track info dialog fields from the item and its stream statistics.
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        // Fills the dialog fields from the item and, when present, its stream statistics; artist,
        // album and year are always set to empty.
        String shoutcast;
        // Compares by reference with the value empty() returns; that value, like null, means no
        // statistics.
        if ((stats != null) && (stats != ListenerStats.empty())) {
            String separator = System.getProperty("line.separator");
            // With a message, the title gets it after a blank line: title Radio and message Live
            // give Radio, an empty line, then Live.
            trackInfoTitle = (stats.getMessage().length() > 0)
                    ? item.title + separator + separator + stats.getMessage()
                    : item.title;
            // One line each for online status, current and unique listeners, peak, maximum and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then on the UI thread swaps the progress dialog for the info dialog
     * scrolled to the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Package-level static entry to the private showTrackInfoDialog for other classes in the
     * package.
     */
    static void deliverTrackInfo(Audio573495 activity, AudioItem item, ListenerStats stats) {
        activity.showTrackInfoDialog(item, stats);
    }

    /**
     * False for a null or empty name or while no cache service is connected; otherwise checks the
     * media path on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getMediaFilePath(fileName)).exists();
    }

    // Runs the cache sync once the screen has both its playlist and the bound cache service.
    private void startCacheSync() {
        // Called from the cache connection and after playlist loads; only a call that finds both
        // the playlist and the bound cache starts a sync.
        if ((playlist != null) && cacheBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio573495.this;
            cacheSyncTask.execute();
        }
    }

    // Hands the given playlist to the service, keeping the current track position where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, copying the current index and player state from the
        // service's list when they describe the same playlist; a different list on the service is
        // left alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.validate();
                // The service's list is compared with the playlist field, not with newPlaylist, so
                // callers must assign the field before calling. If every listed field matches, the
                // new list takes the service list's current index.
                boolean isEqual = (playlist == oldPlaylist);
                if (!isEqual) {
                    isEqual = (playlist != null)
                            && ObjectUtils.equal(oldPlaylist.name, playlist.name)
                            && ObjectUtils.equal(oldPlaylist.id, playlist.id)
                            && ObjectUtils.equal(oldPlaylist.source, playlist.source)
                            && ObjectUtils.equal(oldPlaylist.folder, playlist.folder)
                            && ObjectUtils.equal(oldPlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtils.equal(oldPlaylist.refreshMode, playlist.refreshMode)
                            && ObjectUtils.equal(oldPlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.equal(oldPlaylist.ownerClass, playlist.ownerClass)
                            && ObjectUtils.equal(oldPlaylist.items, playlist.items)
                            && ObjectUtils.equal(oldPlaylist.shuffleOrder, playlist.shuffleOrder);
                    if (isEqual) {
                        newPlaylist.setCurrentIndex(oldPlaylist.getCurrentIndex());
                    }
                }
                if (!isEqual) {
                    // The service plays a different list: the method returns without calling
                    // setPlaylist.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = oldPlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it plays, that item is
                    // searched in newPlaylist, first by equals, then by uri ignoring case; found
                    // at index 4, it makes 4 current.
                    if ((playlistIndex == -1)
                            || !AudioItem.areSame(oldPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        playlistIndex = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int max = newPlaylist.items.size();
                                for (int i = 0; i < max; ++i) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        playlistIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (playlistIndex == -1) {
                                String url = item.uri;
                                if ((newPlaylist.items != null) && (url != null)) {
                                    int max = newPlaylist.items.size();
                                    for (int i = 0; i < max; ++i) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            playlistIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An item not found leaves -1, and newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes over the service's player state so the rows draw correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() { // BEGIN AudioService ServiceConnection
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) { // BEGIN
            // The binder carries a reference to the service object in the same process;
            // audioService is taken from it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes controls now that the service's state is known.
            refreshPlayerUi();

            // If this playlist is paused, start blinking the current time.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist(); // May be null
                // A non-empty service list of the same playlist is adopted so this screen shows
                // the service's current index; an empty or missing one is replaced by this
                // screen's list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy of the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // Autoplay here covers the case where the playlist was ready before the service
                // connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat modes in UI.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Indicators reflect the stored modes, which apply regardless of the service's own
            // settings.
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    }; // END AudioService ServiceConnection

    private ServiceConnection cacheServiceConnection = new ServiceConnection() { // BEGIN AudioCacheService ServiceConnection
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) { // BEGIN
            ServiceBinder binder = (ServiceBinder) service;
            // Like the player connection, the cache service is read from the binder's reference.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switch to the shared cache file, saving the current one first.
            AudioCacheService cache = audioCacheService;
            // Switches the service to the shared file audio_cache.dat; with another file open,
            // that file is registered and saved first, otherwise the switch happens directly.
            if ("audio_cache.dat".length() > 0) {
                if (cache.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cache.currentFilename)) {
                        if ((cache.currentFilename == null)
                                || (cache.currentFilename.length() <= 0)) {
                            cache.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(cache.currentFilename, cache.cacheMap);
                            cache.startSave(cache.currentFilename);
                            cache.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cache.switchCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            String key = "Audio573495_cache.dat";
            // The activity's own cache file is merged into the shared one and deleted by
            // AudioCacheLoader, unless it is already loaded or is the current file.
            if ((key.length() > 0) && !AudioCacheService.isCacheLoaded(cache, key)
                    && !key.equals(cache.currentFilename)) {
                Intent intent = new Intent(cache, AudioCacheLoader.class);
                intent.putExtra("com.calsatia.songs.lasthits.extra.FILENAME", key);
                intent.putExtra("com.calsatia.songs.lasthits.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }
            // The cache is now bound, so a sync runs if the playlist is ready.
            startCacheSync();
        } // END onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so future syncs and options wait for a new connection.
            cacheBound = false;
            pendingCallback = null;
        }
    }; // END AudioCacheService ServiceConnection

    private CacheListener pendingCallback;

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String audioUri) { // BEGIN
        return (audioUri != null)
                && !audioUri.equals(lastBadHtml);
    } // END isNewHtml

    /**
     * Starts a background LOAD of the saved file, limited by maxAge in milliseconds such as
     * 86,400,000 for a day; the manager replies with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist, or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        // maxAge limits how old a saved playlist may be.
        Intent intent = new Intent("com.calsatia.songs.lasthits.Audio573495.PlaylistManager.action.LOAD",
                null, this, Audio573495_PlaylistManager.class);
        String playlistFilename = "Audio573495" + "_" + "playlist.json";
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.calsatia.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent); // Load in background
    }

    private int displayRotation = -1;
}
