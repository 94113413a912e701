/*
 * Runs an Android service that keeps one active audio cache map, starts downloads of its items,
 * saves and loads that map through separate services, and reports the replies as its own local
 * broadcasts under one action prefix. Commands arrive as onStartCommand intents or as direct calls
 * through the binder. Four inner receivers, registered in onCreate, take the replies and update
 * item status, the pending-download set and the current filename. A static registry maps cache
 * filenames to maps, so a loaded map can be found by name and merged into the active one. A
 * download request that is not already pending moves the service to the foreground and raises
 * activeDownloads. When that count falls back to zero, the service saves the map if there was
 * activity after the last save and leaves the foreground.
 */
package com.calsatia.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.calsatia.songs.lasthits.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started and a bound service. onStartCommand dispatches intent actions, and
 * onBind returns a binder around this instance for direct calls such as download and getItem.
 */
public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Name of the private SharedPreferences file that holds the not-found markers written by
	 * markNotFound and read by isNotFound.
	 */
	private static final String METADATA_PREFS_NAME = "AudioCacheService";
	/**
	 * Each outgoing action below is this prefix plus a suffix; the DOWNLOADED action, for example,
	 * is this string followed by .DOWNLOADED.
	 */
	private static final String CALLBACK_ACTION = "com.calsatia.songs.lasthits.AudioCache.broadcast";
	/**
	 * Joined to a cache filename to form the preference key, so a file named a.cache is marked
	 * under notfound_a.cache.
	 */
	private static final String METADATA_NOT_FOUND_PREFIX = "notfound_";
	private static final String BROADCAST_STATUS_CHANGE_ACTION = CALLBACK_ACTION + ".STATUS_CHANGE";
	private static final String BROADCAST_DOWNLOADED_ACTION = CALLBACK_ACTION + ".DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING_ACTION = CALLBACK_ACTION + ".DOWNLOADING";
	private static final String BROADCAST_DELETED_ACTION = CALLBACK_ACTION + ".DELETED";
	private static final String BROADCAST_ERROR_ACTION = CALLBACK_ACTION + ".ERROR";
	private static final String BROADCAST_ALREADY_IN_CACHE_ACTION =  CALLBACK_ACTION + ".ALREADY_IN_CACHE";
	private static final String BROADCAST_CANCELLED_ACTION = CALLBACK_ACTION + ".CANCELLED";
	private static final String BROADCAST_LOADED_ACTION = CALLBACK_ACTION + ".LOADED";
	private static final String BROADCAST_SAVED_ACTION = CALLBACK_ACTION + ".SAVED";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Several of these keys are used in both directions: they are written into intents sent to the
	 * downloader, saver, loader and updater, and read back from their reply broadcasts.
	 */
	private static final String FILENAME_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.FILENAME";
	private static final String FROM_URI_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.FROM_URI";
	private static final String TO_PATH_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.TO_PATH";
	private static final String ERROR_MESSAGE_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.ERROR_MESSAGE";
	/**
	 * Besides error broadcasts, this key also carries the item key in status-change broadcasts.
	 */
	private static final String ERROR_FILE_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.FILE";
	private static final String STATUS_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.STATUS";
	private static final String AUTOPLAY_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.AUTOPLAY";
	/**
	 * Holds a PendingIntent that travels with a download request and is sent once the file is
	 * downloaded or recorded by the updater.
	 */
	private static final String AUTOPLAY_INTENT_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.AUTOPLAY_INTENT";
	/**
	 * Names the cache file that was current when download() queued the request; the downloader
	 * receiver compares it with currentFilename.
	 */
	private static final String AUDIO_CACHE_FILENAME_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.AUDIO_CACHE_FILENAME";
	private static final String KEY_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.KEY";
	private static final String PATH_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.PATH";
	/**
	 * Set on loader replies for a load that should be merged into the active map rather than made
	 * current.
	 */
	private static final String MERGE_AND_DELETE_EXTRA_KEY = "com.calsatia.songs.lasthits.extra.MERGE_AND_DELETE";

	/**
	 * Accepts downloader replies only for URIs that have an entry in the active map, or that were
	 * queued while the same cache file was current.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Null when the reply carries no cache filename; isCurrentCache is then false.
			String currentForThis = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA_KEY);
			// downloads started for another cache file are handed over to the updater
			boolean isCurrentCache = (currentForThis != null && currentForThis.equals(currentFilename));

			// This branch has no return; the checks that follow compare against other actions, so
			// none of them match.
			if ("com.calsatia.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(FROM_URI_EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrentCache || cacheMap.hasEntry(fromUri))) {
					String toPath = intent.getStringExtra(TO_PATH_EXTRA_KEY);
					cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
					// The set ignores a URI that download() already tracked, so a repeated
					// DOWNLOADING reply adds nothing.
					trackDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.calsatia.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(FROM_URI_EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
						// Must be read before removePendingDownload below clears the entry; it
						// decides whether this completion is counted against activeDownloads.
						boolean wasTracked = isCurrentCache || isPendingDownload(fromUri);
						String toPath = intent.getStringExtra(TO_PATH_EXTRA_KEY);
						cacheMap.setMerged(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

						// A cancelled PendingIntent is ignored, and the download still counts as
						// finished.
						if (intent.getBooleanExtra(AUTOPLAY_EXTRA_KEY, false)) {
							PendingIntent successIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA_KEY);

							if (successIntent != null) {
								try {
									successIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (wasTracked) {
							onDownloadFinished();
						}
					}
					// Runs even when the URI has no entry in the active map, so a download queued
					// for another cache file is passed to the updater service for that file.
					// startUpdater drops the request when the filename, key or path is missing.
					if (! isCurrentCache) {
						startUpdater(currentForThis, fromUri, intent.getStringExtra(TO_PATH_EXTRA_KEY), intent);
					}
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(FROM_URI_EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
					// Missing extras default to 0. Narrowing to int keeps counts up to
					// 2,147,483,647 bytes; larger counts wrap.
					int bytesDownloaded = (int) intent.getLongExtra("com.calsatia.songs.lasthits.extra.PROGRESS_BYTES", 0);
					int totalBytes = (int) intent.getLongExtra("com.calsatia.songs.lasthits.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra(TO_PATH_EXTRA_KEY);
					// Shows only the last path segment, so /cache/song.mp3 is displayed as
					// song.mp3.
					String notificationText = toPath != null ? fileNameOf(toPath) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(notificationText)
							.setProgress(totalBytes, bytesDownloaded, false)
							.build();
					// Uses the same id as startForeground in download(), so each progress update
					// replaces the foreground notification instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(FROM_URI_EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
					// Only a tracked URI, or one queued for the current cache, gives back its
					// activeDownloads slot; onDownloadFinished clamps the count at zero if this
					// happens more than once.
					cacheMap.setStatus(fromUri, CacheItemStatus.CANCELLED);
					if (isCurrentCache || isPendingDownload(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(FROM_URI_EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItemStatus.ERROR);
					String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA_KEY);
					// A non-empty message is sent together with the URI; otherwise the generic
					// error carries no message at all.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastGenericError();
					}
					if (isCurrentCache || isPendingDownload(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
				return;
			}

		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose download is in flight. The set is null whenever it is empty, because
	 * removePendingDownload drops it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of requests holding the foreground state; onDownloadFinished resets any value at or
	 * below zero to 0.
	 */
	private int activeDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Filename whose load waits for the running save to finish. An empty value means nothing is
	 * waiting; each save outcome starts the waiting load and clears this field.
	 */
	private String pendingSaveFilename = "";
	/**
	 * File whose save is running, or empty when no save is running; startSaving uses it to skip a
	 * second save of the same file.
	 */
	private String savingFilename;
	/**
	 * Milliseconds of the last status change or load; hasChangesSinceSave compares it with
	 * lastSaveTime, so activity at 5000 after a save at 4000 counts as unsaved.
	 */
	private long lastActivityTime;
	private long lastSaveTime;

	/**
	 * Ignores replies for any file other than savingFilename, so a late reply from an earlier save
	 * does not clear the state of the current one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename;
			String action = intent.getAction();
			if ("com.calsatia.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime forward. After a cancel or an
					// error, hasChangesSinceSave stays true and the next saveIfChanged tries
					// again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
						startLoad(pendingSaveFilename);
						pendingSaveFilename = "";
					}
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
						startLoad(pendingSaveFilename);
						pendingSaveFilename = "";
					}

				}
				return;
			}

			if ("com.calsatia.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastGenericError();
					savingFilename = "";
					if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
						startLoad(pendingSaveFilename);
						pendingSaveFilename = "";
					}
				}
			}

		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File whose load is running, or empty when none is; startLoad uses it to skip a second load
	 * of the same file.
	 */
	private String loadingFilename;

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename;
			String action = intent.getAction();
			if ("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				if (filename != null && filename.length() > 0) {
					// mergeAndDelete finds the map in the registry by filename. It returns false,
					// and nothing is broadcast, when no map is registered there or the file is the
					// current one.
					if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA_KEY, false)) {
						if (mergeAndDelete(filename)) {
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// With addAndSave true, the items of the map in use are merged into the
						// loaded one, so items added before the load finished are kept. If no map
						// is registered under the name, switchCache installs an empty one; its
						// startLoad call is skipped because loadingFilename still names this file
						// until it is cleared below.
						switchCache(filename, true);
						if (filename.equals(pendingSaveFilename)) {
							pendingSaveFilename = "";
						}
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						// A load of another file only registers its map.
						loadingFilename = "";
					}
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				// For a merge load, the file is only remembered as not found; markNotFound ignores
				// a null or empty name.
				if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA_KEY, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastGenericError();
						loadingFilename = "";
					}
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				// Errors of merge loads are dropped without any broadcast. Other errors are
				// reported only when they belong to the load that is running.
				if (! intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA_KEY, false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastGenericError();
						loadingFilename = "";
					}
				}
				return;
			}

		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key;
			String action = intent.getAction();
			// Replies are keyed by the item key, not by a filename. DOWNLOADED is broadcast in
			// both cases, but only a tracked key releases an activeDownloads slot.
			if ("com.calsatia.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra(KEY_EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(PATH_EXTRA_KEY);
					if (intent.getBooleanExtra(AUTOPLAY_EXTRA_KEY, false)) {
						PendingIntent successIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA_KEY);

						if (successIntent != null) {
							try {
								successIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra(KEY_EXTRA_KEY);
				if (key != null && key.length() > 0) {
					// A cancelled or failed update releases the slot of a tracked key and
					// broadcasts nothing.
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
				return;
			}

			if ("com.calsatia.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra(KEY_EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}

		}
	}

	LocalBroadcastManager
			broadcastManager;

	/**
	 * Name that the active map is saved to and registered under; it stays empty until switchCache
	 * sets it. SAVE_CACHE and LOAD_CACHE fall back to it when no filename is given.
	 */
	String currentFilename = "";

	/**
	 * Static and shared by every instance in the process. registerCache creates it on first use,
	 * and its entries stay in place when the service is destroyed.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Turns delete results reported by a map into DELETED broadcasts, or into error broadcasts
	 * with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String filename, String path, boolean success) {
			if (success) {
				broadcastDeleted(filename, path);
			} else {
				broadcastErrorMessage(filename,
						getString(R.string.unable_to_delete_file, path));
			}

		}
	};

	/**
	 * Declared after deleteListener because Java runs field initializers in order; the listener is
	 * therefore already assigned when this line runs.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Optional extra callback; cacheStatusListener passes each change to it when it is non-null.
	 */
	private CacheListener.CacheStatusCallback itemStatusListener;
	/**
	 * Each status change counts as activity, so the next saveIfChanged saves the map, and it is
	 * also rebroadcast as a STATUS_CHANGE action.
	 */
	private CacheListener.CacheStatusCallback cacheStatusListener = new CacheListener.CacheStatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheItemStatus newStatus) {
			lastActivityTime = System.currentTimeMillis();
			broadcastStatusChange(key, newStatus);
			if (itemStatusListener != null) {
				itemStatusListener.onStatusChanged(key, newStatus);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new binder on each bind. onUnbind returns true, which asks the platform to
		// call onRebind when a client binds again.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set first, because every receiver registration below goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtils.init(getApplicationContext());

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Android O and later require a channel before notifications can be shown; this one has
		// low importance, no badge, lights or vibration, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a null map, or the shared EMPTY map, with a fresh one so that the status
		// callback below is never attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusCallback = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.calsatia.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.calsatia.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.calsatia.songs.lasthits.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.calsatia.songs.lasthits.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.calsatia.songs.lasthits.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.calsatia.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.calsatia.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.calsatia.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.calsatia.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.calsatia.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.calsatia.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.calsatia.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no reply can reach the service once the map has
		// been detached below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while cacheMap and currentFilename are still set; the saver is started with the
		// map before it is cleared.
		saveIfChanged();
		// The map may stay reachable through the static registry, so its callbacks are cut to keep
		// it from calling into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String  localFilename;
		// Callers must always set an action. START_NOT_STICKY means the system does not restart
		// the service with a null intent.
		String action = intent.getAction();

		// START and SET_ITEM only make sure the service is running.
		if (action.equals("com.calsatia.songs.lasthits.AudioCache.action.START")) {
		} else if (action.equals("com.calsatia.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
			localFilename = intent.getStringExtra(FILENAME_EXTRA_KEY);
			if ((localFilename == null || localFilename.length() == 0) && currentFilename != null
					&& currentFilename.length() > 0) {
				localFilename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.calsatia.songs.lasthits.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped when no activity happened after the last
			// successful save.
			if (! onlyIfChanged || hasChangesSinceSave()) {
				startSave(localFilename);
			}
		} else if (action.equals("com.calsatia.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
			localFilename = intent.getStringExtra(FILENAME_EXTRA_KEY);
			if ((localFilename == null || localFilename.length() == 0) && currentFilename != null
					&& currentFilename.length() > 0) {
				localFilename = currentFilename;
			}
			// The filename may still be empty when no cache is current; startLoad ignores an empty
			// name.
			startLoad(localFilename);
		} else if (action.equals("com.calsatia.songs.lasthits.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.calsatia.songs.lasthits.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra(FROM_URI_EXTRA_KEY),
					intent.getBooleanExtra("com.calsatia.songs.lasthits.extra.OVERWRITE", false),
					intent.getBooleanExtra(AUTOPLAY_EXTRA_KEY, false),
					intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA_KEY));
		} else if (action.equals("com.calsatia.songs.lasthits.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra(FROM_URI_EXTRA_KEY));
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The saver intent carries only the filename, so the map is first put into the static registry
	 * under that name.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (filename.equals(savingFilename)) {
				return;
			}
			Intent longRunningIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, map);
			longRunningIntent.putExtra(FILENAME_EXTRA_KEY, filename);
			savingFilename = filename;
			// On Android O and later, a service started this way must call startForeground soon
			// after it starts, or the system stops it.
			ContextCompat.startForegroundService(this, longRunningIntent);
		}
	}

	/**
	 * Example: with current file a and other file b, the items in use are merged into b's map,
	 * which becomes the active map registered under a. The file of b is then deleted, marked not
	 * found and removed from the registry. Returns true only when b's map was found.
	 */
	private boolean mergeAndDelete(String otherFilename) {
		if (otherFilename != null && otherFilename.length() > 0 && !otherFilename.equals(currentFilename)) {
			AudioCacheMap mergedMap = getCacheMap(otherFilename);
			if (mergedMap != null) {
				mergedMap.deleteListener = deleteListener;
				mergedMap.statusCallback = cacheStatusListener;
				// Guards against merging a map into itself.
				if (mergedMap != cacheMap && cacheMap != null) {
					mergedMap.mergeFrom(cacheMap);
				}
				cacheMap = mergedMap;
				// Registering under currentFilename makes later saves write the merged map to the
				// current file; an empty name is ignored by registerCache.
				registerCache(currentFilename, cacheMap);
				File file = getFileStreamPath(otherFilename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					// The result of the file deletion is ignored.
					AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
						@Override
						public void onDeleteFinished(boolean success) {
						}
					});
					deleter.execute(path);
				}
				markNotFound(this, otherFilename);
				if (cacheMaps != null) {
					cacheMaps.remove(otherFilename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * All source extras, such as the autoplay PendingIntent, are copied first; the three puts
	 * below then override the cache filename, key and path.
	 */
	private void startUpdater(String filename, String key, String path, Intent sourceIntent) {
		if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() &&
				path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.calsatia.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (sourceIntent != null) {
				intent.putExtras(sourceIntent.getExtras());
			}
			intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA_KEY, filename);
			intent.putExtra(KEY_EXTRA_KEY, key);
			intent.putExtra(PATH_EXTRA_KEY, path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Built once and then reused, so title and icon are shared. The content text of the last call
	 * stays until it is set again, which is why download() sets an empty text.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Sends an empty file extra and no message extra, which is how it differs from
	 * broadcastErrorMessage.
	 */
	void broadcastGenericError() {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(ERROR_FILE_EXTRA_KEY, "");
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastErrorMessage(String file, String message) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA_KEY, message);
		localIntent.putExtra(AudioCacheService.ERROR_FILE_EXTRA_KEY, file);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_SAVED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILENAME_EXTRA_KEY, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_LOADED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILENAME_EXTRA_KEY, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FROM_URI_EXTRA_KEY, fromUri);
		localIntent.putExtra(AudioCacheService.TO_PATH_EXTRA_KEY, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DELETED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FROM_URI_EXTRA_KEY, fromUri);
		localIntent.putExtra(AudioCacheService.TO_PATH_EXTRA_KEY, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastDownloading(String key, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADING_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FROM_URI_EXTRA_KEY, key);
		localIntent.putExtra(AudioCacheService.TO_PATH_EXTRA_KEY, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastCancelled(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILENAME_EXTRA_KEY, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ALREADY_IN_CACHE_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FROM_URI_EXTRA_KEY, key);
		localIntent.putExtra(AudioCacheService.TO_PATH_EXTRA_KEY, path);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastStatusChange(String key, CacheItem.CacheItemStatus status) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_STATUS_CHANGE_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so DOWNLOADING arrives as the string "DOWNLOADING".
		localIntent.putExtra(AudioCacheService.STATUS_EXTRA_KEY, status.name());
		localIntent.putExtra(AudioCacheService.ERROR_FILE_EXTRA_KEY, key);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void trackDownload(String key) {
		if (pendingDownloads == null) {
			// Created on first use; being a set, it keeps a URI only once however often it is
			// tracked.
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	private void removePendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			// Dropping the set when it is empty keeps the rule that null means no downloads are
			// pending.
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	private boolean hasChangesSinceSave() {
		// The comparison is strict, so activity in the same millisecond as the save does not count
		// as a change.
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Example: two queued downloads raise the count to 2. The first finish leaves 1 and the
	 * service stays in the foreground; the second reaches 0, saves if needed, and
	 * stopForeground(true) removes the notification.
	 */
	private void onDownloadFinished() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			// Always saves to currentFilename; startSaving ignores an empty name.
			startSaving(currentFilename, cacheMap);
		}
	}

	public void setItemStatus(String key, CacheItem.CacheItemStatus newStatus) {
		// These setters do nothing once onDestroy has cleared cacheMap.
		if (cacheMap != null) {
			cacheMap.setStatus(key, newStatus);
		}
	}

	public void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public void setItemMerged(String key, boolean merged) {
		if (cacheMap != null) {
			cacheMap.setMerged(key, merged);
		}
	}

	// Loading and saving the cache

	void switchCache(String newFilename, boolean addAndSave) {
		// Reuses a map already registered under the name. Otherwise it starts from an empty map
		// registered under that name and starts a load to fill it.
		AudioCacheMap newMap = getCacheMap(newFilename);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusCallback = cacheStatusListener;
			registerCache(newFilename, cacheMap);
			startLoad(newFilename);
		} else {
			newMap.deleteListener = deleteListener;
			newMap.statusCallback = cacheStatusListener;
			// With false, the registered map is used as it stands, and items only in the old map
			// are not carried over.
			if (addAndSave && cacheMap != null && newMap != cacheMap) {
				newMap.mergeFrom(cacheMap);
			}
			cacheMap = newMap;
		}
		// Set last, after the new map is in place.
		currentFilename = newFilename;
	}

	void startSave(String filename) {
		// Always saves the active map, whatever the name: startSave("b") registers the map in use
		// under b and starts saving it to b.
		startSaving(filename, cacheMap);
	}

	void startLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			// A load already running for this file is not started again.
			if (filename.equals(loadingFilename)) {
				return;
			}
			Intent longRunningIntent = new Intent(this, AudioCacheLoader.class);
			longRunningIntent.putExtra(FILENAME_EXTRA_KEY, filename);
			loadingFilename = filename;
			startService(longRunningIntent);
			// Clears the waiting entry so the save receivers do not start the same load a second
			// time.
			if (filename.equals(pendingSaveFilename)) {
				pendingSaveFilename = "";
			}
		}
	}

	// Query state

	boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	// Downloading

	public boolean requestDownload(String fromUri) {
		// Plain download: no overwrite and no autoplay.
		return download(fromUri, false, false, null);
	}

	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// An already pending URI returns true without going to the foreground or changing the
		// counter.
		if (isPendingDownload(fromUri)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// Each exit path below except the queued one calls onDownloadFinished itself. A queued
		// download releases its slot later, through a downloader or updater reply.
		++activeDownloads;
		// The service goes foreground for each request. It leaves foreground only when
		// onDownloadFinished brings activeDownloads to zero; a request that starts no download
		// finishes at once.
		startForeground(R.id.audio_download_notification, notification);
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite) {
				// Skipped only when the recorded file still exists; a cached entry whose file is
				// gone is downloaded again.
				if (cacheMap.isCached(fromUri)) {
					String toPath = cacheMap.getPath(fromUri);
					if (new File(toPath).exists()) {
						cacheMap.setStatus(fromUri, CacheItemStatus.READY);
						broadcastAlreadyInCache(fromUri, toPath);
						onDownloadFinished();
						return true;
					}
				}
			}
			// When offline, or when the map or URI is missing, control falls through to the end
			// and returns false.
			if (ConnectivityUtils.isConnected()) {
				cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);
				new File(cacheMap.getCacheDirectory()).mkdirs();
				String tempPath = cacheMap.getTempPath(fromUri);
				// The temp path is stored in the map before the downloader starts.
				cacheMap.setTempPath(fromUri, tempPath);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra(FROM_URI_EXTRA_KEY, fromUri);
				i.putExtra(TO_PATH_EXTRA_KEY, cacheMap.getPath(fromUri));
				i.putExtra("com.calsatia.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra(AUTOPLAY_EXTRA_KEY, autoplay);
				// Lets the downloader receiver tell whether a reply belongs to the cache that is
				// current when it arrives.
				i.putExtra(AUDIO_CACHE_FILENAME_EXTRA_KEY, currentFilename);
				i.putExtra("com.calsatia.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					i.putExtra(AUTOPLAY_INTENT_EXTRA_KEY, autoplayIntent);
				}
				i.putExtra("com.calsatia.songs.lasthits.extra.OVERWRITE", overwrite);
				// Responses of type text/html are listed as unacceptable for this download.
				ArrayList<String> badTypeList = new ArrayList<>();
				badTypeList.add("text/html");
				i.putStringArrayListExtra("com.calsatia.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", badTypeList);
				startService(i);
				trackDownload(fromUri);
				return true;
			}
		}
		onDownloadFinished();
		return false;
	}

	// Deleting
	public boolean deleteItem(String fromUri) {
		// Returns false when there is no map or no key.
		if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
			return false;
		}
		// Nothing is deleted while offline, and false is returned.
		if (ConnectivityUtils.isConnected()) {
			if (cacheMap != null && cacheMap.isCached(fromUri)) {
				final String path = cacheMap.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File localFile = new File(path);
					if (localFile.exists()) {
						// The callback reads the cacheMap field when it runs, not the map that was
						// active at the call.
						AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
							@Override
							public void onDeleteFinished(boolean success) {
								if (success) {
									cacheMap.setMerged(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItemStatus.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri,
										getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleter.execute(path);
						return true;
					} else {
						cacheMap.setMerged(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItemStatus.READY);
						return true;
					}
				}
				// A cached entry with an empty path returns true with nothing changed.
				return true;
			}
			return false;
		}
		return false;
	}

	// Utilities

	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		// Backslash is tried only when there is no '/' at all, so "dir/song.mp3" and
		// "C:\\x\\song.mp3" both give "song.mp3", and a name without separators comes back
		// unchanged.
		int slash = path.lastIndexOf('/');
		if (slash < 0) {
			slash = path.lastIndexOf('\\');
		}
		if (slash < 0) {
			return path;
		} else {
			return path.substring(slash + 1);
		}
	}

	public static void registerCache(String filename, AudioCacheMap map) {
		// An empty or null name is ignored; a null map removes the entry for that name.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}

		}
	}

	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for an empty name, before anything is registered, or when the name is
		// unknown.
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		} else {
			return null;
		}
	}

	/**
	 * True when a map is registered under the filename.
	 */
	static boolean isCacheLoaded(AudioCacheService service, String filename) {
		return getCacheMap(filename) != null;
	}

	/**
	 * The path of a file in the cache directory.
	 */
	public String getMediaFilePath(String fileName) {
		// Uses cacheMap without a check, so it must be called before onDestroy clears the map.
		return new File(cacheMap.getCacheDirectory(), fileName).getPath();
	}

	public CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			// Returns an empty item instead of null when there is no map.
			return CacheItem.empty();
		}
	}

	public boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(key);
		} else {
			return false;
		}
	}

	public boolean isItemCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		} else {
			return false;
		}
	}

	public String getItemPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		} else {
			// Returns an empty string instead of null when there is no map.
			return "";
		}
	}

	static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		// The filename must be non-null. Files never marked read as false.
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(METADATA_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean(METADATA_NOT_FOUND_PREFIX + filename, false);
			}
		}
		return result;
	}

	/**
	 * apply writes in the background. No method in this class clears a marker once it is set.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(METADATA_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(METADATA_NOT_FOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

}
