/*
 * Keeps an in-memory map of audio items keyed by source URI and drives helper services that
 * download files, save and load the map to named files, and update another file's map, all through
 * local broadcasts. A download call raises a counter and puts the service in the foreground, then
 * starts the downloader; FileDownloaderReceiver turns its broadcasts into map status changes. Each
 * status change stamps changeTime, and when the counter drops back to zero the map is saved if
 * changeTime is past saveTime. savingFilename and loadingFilename record the save and load in
 * flight so results for other files are ignored. Maps for named files also sit in a static table
 * keyed by file name, which startSaving fills before starting the saver with just that name.
 */
package com.mivorio.dev756127.app887496;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheHelper methods delegate to the current map and fall back to empty or false results when
 * the map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheHelper {

    /**
     * Each receiver is registered in onCreate only while its field is null, and is unregistered
     * and nulled in onDestroy, so an instance registers each one at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the map file the current cache belongs to; empty until openFile or switchFile sets
     * it. Download intents carry it so results can be matched against the current file.
     */
    private String currentFilename = "";
    /**
     * Empty when no save is running; startSaving starts nothing for a name equal to this one.
     */
    private String savingFilename;    // file currently being saved
    /**
     * Set by loadFile and cleared by the loader's results, so a second load of the same name is
     * skipped while one is running.
     */
    private String loadingFilename;   // file currently being loaded
    private String pendingFilename = "";  // file to load once the current save finishes
    /**
     * Raised once per download call that gets past the pending check. Lowered by finish, cancel
     * or error broadcasts for the current file or a pending key, or at once when the call starts
     * no download, and clamped at zero. On reaching zero it saves and leaves the foreground.
     */
    private int activeDownloads;  // a count of currently queued or in-progress downloads

    /**
     * changeTime and saveTime form the dirty check in hasChanged. Example: a change at 1000, a
     * save starting at 1200 and another change at 1300 while the file is written; on SAVED,
     * saveTime becomes 1200, which is below 1300, so the map stays dirty.
     */
    private long changeTime;
    private long saveTime;
    private long savingTime;  // when the save in progress started
    /**
     * Keys handed to the downloader or reported as downloading by it. The set is set to null
     * whenever it empties, so isPending's null check also covers the empty case.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager broadcastManager;
    private CacheHelper.StatusListener listener;
    /**
     * Static, so it is shared by every instance in the process. putCache creates it on first use.
     */
    private static Map<String, AudioCacheMap> caches;


    /**
     * Called by a map with the result of a delete: on success it broadcasts DELETED, otherwise
     * ERROR with a localized message.
     */
    private AudioCacheMap.DeleteListener mapListener = (fullPath, relativePath, success) -> {
		if (success)
			broadcastDeleted(fullPath, relativePath);
		else
			broadcastFailure(fullPath, getString(R.string.unable_to_delete_file, relativePath));
	};

    /**
     * Created at construction, so a map exists before onCreate runs. onDestroy sets it to null,
     * which is why every delegating method checks it.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Every status change passes through here. Stamping changeTime marks the map dirty, and the
     * STATUS_CHANGE broadcast carries the state's enum name and the key.
     */
    private CacheHelper.StatusListener cacheListener = new CacheHelper.StatusListener() {
        @Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			changeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev756127.app887496.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev756127.app887496.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	};

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before the receivers are registered and before cacheListener can fire,
        // since both use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the one in getNotificationBuilder. The channel
		// is low importance, hidden on the lock screen and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

        // The field initializer has already made a map; it is replaced only when it is null or the
        // EMPTY sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapListener);

        cache.statusListener = cacheListener;
        // A static directory, so it applies to every map: the app's private files directory plus
        // "audio".
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev756127.app887496.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev756127.app887496.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev756127.app887496.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev756127.app887496.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev756127.app887496.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev756127.app887496.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev756127.app887496.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev756127.app887496.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting this at registration means the equality checks in startSaving and the
                // saver receiver start from "no save running".
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev756127.app887496.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev756127.app887496.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev756127.app887496.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no results arrive mid-teardown. saveIfChanged then runs while
        // cache is still set. savingFilename has already been cleared, so startSaving is not
        // blocked by an earlier save of the same name.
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

        saveIfChanged();

        // Detaching the listeners stops a map that is still held in the static table from calling
        // back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only actions that are part of the shown branches do anything; everything else falls
        // through to START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev756127.app887496.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev756127.app887496.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra the current file name is used. An empty result makes
            // startSaving do nothing.
            String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
                if (filename != null && filename.length() > 0)
                    ;
                else
                    filename = "";
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; without it, it
            // always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev756127.app887496.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev756127.app887496.AudioCache.action.LOAD_CACHE")) {
			// Same fallback to the current file name as SAVE_CACHE; loadFile ignores an empty
			// name.
			String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = currentFilename;
				if (filename != null && filename.length() > 0)
					;
				else
					filename = "";
			}

			loadFile(filename);
        }
		else if (!action.equals("com.mivorio.dev756127.app887496.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev756127.app887496.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev756127.app887496.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", false);
                download(uri, overwrite, autoPlay, intent.getParcelableExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY_INTENT"));
            }
			else if (action.equals("com.mivorio.dev756127.app887496.AudioCache.action.DELETE")) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FROM_URI");
				deleteCache(key);
			}
        }

        // The system will not recreate the service after killing it, and pending start intents are
        // not redelivered.
        return Service.START_NOT_STICKY;
    }

	/**
	 * An empty or null name is ignored; a null map removes that name's entry.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap<>();

			if (caches != null) {
				if (cache != null)
					caches.put(filename, cache);
				else
					caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, or when nothing has been put yet.
	 */
	public static AudioCacheMap getCache(String filename) {
		return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
	}

    /**
     * Saves under currentFilename, so nothing happens while no file is open, because startSaving
     * rejects an empty name.
     */
    private void saveIfChanged() {
		if (hasChanged())
		    saveCache(currentFilename);
	}

	/**
	 * Writes a flag named "notfound_" plus the file name into the "AudioCacheService" preferences.
	 * mergeAndDelete reads this flag so it does not ask the loader for that file again. apply
	 * writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

    /**
     * The map is stored in the static table under the name before the saver starts, and savingTime
     * is taken before the start, so any change stamped after it still counts as unsaved. If the
     * same name is already being saved, nothing happens; the SAVED handler catches the change
     * later through saveIfChanged.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			putCache(filename, cache);
			intent.putExtra("com.mivorio.dev756127.app887496.extra.FILENAME", filename);
			savingFilename = filename;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * If no map is cached for the file, a fresh empty one becomes current and the file is loaded
	 * from disk. Otherwise the cached map is reused and given this service's listeners. With
	 * mergePrevious, the items of the previous map are merged into it.
	 */
	private void switchFile(String filename, boolean mergePrevious) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			// The constructor receives the delete listener; the status listener is attached here,
			// so changes on the new map are stamped and broadcast.
			this.cache = new AudioCacheMap(mapListener);
			this.cache.statusListener = cacheListener;
			putCache(filename, this.cache);
			loadFile(filename);
		}
		else {
			cache.deleteListener = mapListener;
			cache.statusListener = cacheListener;
			// Merging into itself is avoided by the identity check.
			if (mergePrevious && this.cache != null && cache != this.cache)
				cache.merge(this.cache);
			this.cache = cache;
		}
		currentFilename = filename;
	}

	/**
	 * The comparison is strict: a change stamped in the same millisecond as the save start (both
	 * 1200) counts as saved.
	 */
	private boolean hasChanged() {
		return changeTime > saveTime;
	}

	/**
	 * Built once and reused. download resets the content text, and PROGRESS sets the file name and
	 * the bar. Only-alert-once keeps progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

	private void saveCache(String filename) {
		startSaving(filename, cache);
	}

	/**
	 * An ArraySet ignores duplicates, so a key added by download and again by the DOWNLOADING
	 * broadcast is held once.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * These helpers send through LocalBroadcastManager, so only receivers in this process get the
	 * results. Each one adds the DEFAULT category.
	 */
	final void broadcastDownloaded(String key, String path) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.DOWNLOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", key);
    	intent.putExtra("com.mivorio.dev756127.app887496.extra.TO_PATH", path);
    	broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev756127.app887496.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev756127.app887496.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFailure(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev756127.app887496.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev756127.app887496.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for saver and loader failures, and for downloader errors that carry no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev756127.app887496.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fullPath, String relativePath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", fullPath);
		intent.putExtra("com.mivorio.dev756127.app887496.extra.TO_PATH", relativePath);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Loads use startService, while saves and updates use startForegroundService. loadingFilename
     * stays set until a LOADED result for the current file, or a CANCELLED, FILE_NOT_FOUND or
     * ERROR result.
     */
    final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingFilename))
				    pendingFilename = "";
			}
		}
	}

	/**
	 * Null-safe for both the set and the key.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

    @Override
	public final boolean download(String key, boolean forceDownload, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPending(key))
			return true;

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		activeDownloads++;
		// The notification id is the one PROGRESS updates, so the progress bar replaces this
		// notification.
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null && key != null && key.length() > 0) {
			// A key marked cached whose file is missing falls through to a fresh download.
			if (!forceDownload && cache.isCached(key)) {
				String filename = cache.getPath(key);
				if (new File(filename).exists()) {
					// Setting READY goes through cacheListener, which stamps changeTime and leaves
					// the map dirty.
					cache.setStatus(key, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", key);
					intent.putExtra("com.mivorio.dev756127.app887496.extra.TO_PATH", filename);
					broadcastManager.sendBroadcast(intent);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}

			// When caching is disabled the call falls through to the decrement below and returns
			// false.
			if (CacheSettings.isCacheEnabled()) {
				cache.setStatus(key, CacheItem.CacheState.QUEUED);
				// The directory is created first, and the new path is stored in the map before the
				// downloader starts, so TO_PATH is read back from the map.
				new File(cache.getDirectory()).mkdirs();
				String filename = cache.newPath(key);
				cache.setPath(key, filename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.TO_PATH", cache.getPath(key));
				intent.putExtra("com.mivorio.dev756127.app887496.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", autoPlay);
				// The current file name travels with the request and comes back in every
				// downloader broadcast, so the receiver can compare it with currentFilename. That
				// file may have changed by the time the result arrives.
				intent.putExtra("com.mivorio.dev756127.app887496.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null)
					intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY_INTENT", autoPlayIntent);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.OVERWRITE", false);
				ArrayList<String> badTypes = new ArrayList<>();
				badTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev756127.app887496.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(intent);
				// The key stays pending until a DOWNLOADED, CANCELLED or ERROR result removes it,
				// and that removal also lowers the counter.
				addPending(key);
				return true;
			}
		}

		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

    @Override
    public final boolean startDownload(String key) {
        // A plain request with no forced download and no autoplay.
        return download(key, false, false, null);
    }

    @Override
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(key);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev756127.app887496.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev756127.app887496.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

    @Override
	public final boolean deleteCache(String key) {
		if (cache != null && key != null && key.length() > 0 && CacheSettings.isCacheEnabled() && cache.isCached(key)) {
			String path = cache.getPath(key);
			if (path != null && path.length() > 0) {
				if (new File(path).exists())
					new FileDeleteTask(result -> {
						if (result) {
							cache.setFlag(key, false);
							cache.setStatus(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, path);
						}
						else
							broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
					}).execute(path);
				else {
					cache.setFlag(key, false);
					cache.setStatus(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * Each action is tested separately. A result is handled when it came from the current file, or
	 * when the current map reports the key ready.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ("com.mivorio.dev756127.app887496.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FROM_URI");
				// The key is marked pending, so its later finish, cancel or error result lowers
				// the counter even when that result comes from another file.
				if (key != null && key.length() > 0 && (isCurrent || cache.isReady(key))) {
					String path = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.TO_PATH");
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					addPending(key);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", key);
					i.putExtra("com.mivorio.dev756127.app887496.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
				}
			}

			if ("com.mivorio.dev756127.app887496.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isReady(key)) {
						String path = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.TO_PATH");
						// The flag and the status change both stamp changeTime, so the map is
						// saved once the counter reaches zero.
						cache.setFlag(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									// A cancelled autoplay target is ignored, so the bookkeeping
									// below still runs.
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException ignore) {
								}
							}
						}

						// countIt must be read before the key is removed from the set, because the
						// removal makes isPending false. Example: a key from another file that is
						// still pending gives countIt true, so the counter drops.
						boolean countIt = isCurrent || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						if (countIt) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// another cache file owns this download: let the updater record it there
					if (!isCurrent) {
						String path = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.TO_PATH");
						// When the current map also reports the key ready, both blocks run: the
						// local map is updated and the updater records the download in the other
						// file too.
						if (filename != null && filename.length() > 0 && key.length() > 0 && path != null && path.length() > 0) {
							Intent i = new Intent("com.mivorio.dev756127.app887496.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								i.putExtras(intent.getExtras());
							i.putExtra("com.mivorio.dev756127.app887496.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.mivorio.dev756127.app887496.extra.KEY", key);
							i.putExtra("com.mivorio.dev756127.app887496.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}

			if ("com.mivorio.dev756127.app887496.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.isReady(key))) {
					long progress = intent.getLongExtra("com.mivorio.dev756127.app887496.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev756127.app887496.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.TO_PATH");
					String filenameOnly = "";
					if (path != null) {
						// Takes the part after the last '/' or, failing that, '\'. Example:
						// "/files/audio/abc.mp3" gives "abc.mp3"; a path with neither separator is
						// used whole.
						int slash = path.lastIndexOf('/');
						if (slash < 0)
							slash = path.lastIndexOf('\\');
						filenameOnly = slash >= 0 ? path.substring(slash + 1) : path;
					}

					Notification notification = getNotificationBuilder()
						.setContentText(filenameOnly)
						.setProgress((int)total, (int)progress, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.mivorio.dev756127.app887496.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.isReady(key))) {
					// The status is set for any handled key, but the pending set and the counter
					// change only for the current file or a pending key.
					cache.setStatus(key, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.mivorio.dev756127.app887496.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.isReady(key))) {
					// The ERROR status stamps changeTime like any other change.
					cache.setStatus(key, CacheItem.CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// The downloader's message goes out under ERROR_MESSAGE, with the key as
						// FILE. broadcastError sends an empty FILE instead.
						broadcastFailure(key, errorMessage);
					}
					else
						broadcastError();

					// The counter follows the same rule as CANCELLED.
					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

    /**
     * These setters write through the map, so status changes reach cacheListener.
     */
    public final void setProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

    public final void setStatus(String key, CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	@Override
	public final void setFlag(String key, boolean flag) {
		if (cache != null)
			cache.setFlag(key, flag);
	}

    /**
     * Results for any name other than savingFilename are dropped. Each accepted result clears
     * savingFilename, then loads pendingFilename if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev756127.app887496.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
				// Only the result for the file this instance is saving counts. Only then is
				// saveTime moved forward to the save's start, so hasChanged turns false unless the
				// map changed while the file was written.
				if (filename != null && filename.equals(savingFilename)) {
					saveTime = savingTime;
					Intent i = new Intent();
					i.setAction("com.mivorio.dev756127.app887496.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev756127.app887496.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);

					// Cleared before saveIfChanged because startSaving refuses a name equal to
					// savingFilename.
					savingFilename = "";
					// A change made while the file was written had its save skipped, so it is
					// saved now.
					saveIfChanged();

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.mivorio.dev756127.app887496.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// saveTime is not moved forward, so the map stays dirty and the next
					// saveIfChanged saves it again.
					broadcastCancelled(filename);
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.mivorio.dev756127.app887496.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The error broadcast has an empty FILE; saveTime is unchanged, so the map is
					// still dirty.
					broadcastError();
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles both ordinary loads of the current file and loads started by mergeAndDelete, told
	 * apart by MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
                    // The other file's map, taken from the static table, absorbs the current items
                    // and becomes the current map under currentFilename. The other file's stored
                    // file is deleted, it is flagged not found, and it is dropped from the table,
                    // so its items live on only in the current file. loadingFilename is not
                    // touched, since mergeAndDelete never set it.
                    if (intent.getBooleanExtra("com.mivorio.dev756127.app887496.extra.MERGE_AND_DELETE", false)) {
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
								newCache.deleteListener = mapListener;
								newCache.statusListener = cacheListener;
								if (newCache != cache && cache != null)
									newCache.merge(cache);
								cache = newCache;
								putCache(currentFilename, cache);
								File f = getFileStreamPath(filename);
								String path = f.getAbsolutePath();
								if (f.exists())
									new FileDeleteTask(result -> {
									}).execute(path);
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && caches != null)
									caches.remove(filename);
								// Stamped so the merged map counts as unsaved.
								changeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
                            }
						}
					}
					else {
						// A LOADED result for a file that is no longer current is ignored.
						// switchFile with merge folds the items gathered before the load finished
						// into the loaded map.
						if (filename.equals(currentFilename)) {
							switchFile(filename, true);
							if (filename.equals(pendingFilename))
								pendingFilename = "";
							changeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared last, after the map has switched and the result has been
							// broadcast.
							loadingFilename = "";
						}
					}
				}
			}

			if ("com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			// In merge mode a missing file is only flagged, so mergeAndDelete skips it next time.
			// Otherwise an error is broadcast if it is the file being loaded.
			if ("com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev756127.app887496.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
					markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}

			if ("com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
				// Errors from merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev756127.app887496.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * owned by another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev756127.app887496.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					// DOWNLOADED is broadcast in both cases; only a pending key lowers the
					// counter.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}

			if ("com.mivorio.dev756127.app887496.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.KEY");
				// CANCELLED and ERROR send no broadcast here; they only release a pending key and
				// its count.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.mivorio.dev756127.app887496.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	@Override
    public final CacheItem getItem(String key) {
		// Returns CacheItem.empty() instead of null when no map is open.
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean isReady(String key) {
		return (cache != null) && cache.isReady(key);
	}

	@Override
	public final boolean isCached(String key) {
		return (cache != null) && cache.isCached(key);
	}

	@Override
	public final String getPath(String key) {
		return (cache != null) ? cache.getPath(key) : "";
	}

	/**
	 * filename must not be null. Four cases: with no map, switch without merging; with the same
	 * file, do nothing; with another file open, store and save the current map under its name and
	 * then switch; with no file open yet, merge the items collected so far into the new file's
	 * map.
	 */
	public final void openFile(String filename) {
    	if (filename.length() > 0) {
    		if (cache == null)
    			switchFile(filename, false);
    		else if (filename.equals(currentFilename))
    			;  // ignore
    		else if (currentFilename != null && currentFilename.length() > 0) {
				putCache(currentFilename, cache);
				saveCache(currentFilename);
				switchFile(filename, false);
			}
			else
				switchFile(filename, true);  // nothing loaded yet: merge the current items into the new file
		}
	}

	/**
	 * filename must not be null. The loader is asked only when the file is not flagged not found
	 * and is not the current file; its LOADED or FILE_NOT_FOUND result with MERGE_AND_DELETE
	 * finishes the work in AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String filename) {
    	if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sp != null)
					notFound = sp.getBoolean("notfound_" + filename, false);
			}

			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev756127.app887496.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
}
