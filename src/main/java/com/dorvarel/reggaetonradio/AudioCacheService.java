/*
 * Keeps a map of audio items keyed by source URL and runs their download, deletion, saving and
 * loading, reporting each step as a broadcast. Requests arrive as onStartCommand intents or as
 * direct calls from bound clients. Item state lives in the cache map, while the work is handed to
 * the FileDownloader, AudioCacheSaver and AudioCacheLoader services or to a FileDeleteTask. Three
 * inner receivers, registered in onCreate, turn those workers' replies into status updates and the
 * public BROADCAST_ events. The pending and queued file names keep saves and loads in order, so a
 * load of a file that is still being saved waits for the save's reply.
 */
package com.dorvarel.reggaetonradio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A Service that caches and manages audio.
 */
public class AudioCacheService extends Service implements RadioQueueHolder {
    /**
     * Broadcast with this Action when song added to queue is already in cache. Extras
     * are FROM_URI, TO_PATH and AUTOPLAY.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dorvarel.reggaetonradio.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Broadcast with this Action when the status of a cached item changes.
     * Extras are STATUS and FILE. This may occur many times during song download.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.dorvarel.reggaetonradio.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Broadcast with this Action when a song starts downloading. Extras are FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = "com.dorvarel.reggaetonradio.AudioCache.broadcast.DOWNLOADING";
    /**
     * Broadcast with this Action when song queue item downloads successfully. Extras are FROM_URI,
     * TO_PATH and AUTOPLAY. Call DOWNLOAD to initiate this event.
     */
    public static final String BROADCAST_DOWNLOADED = "com.dorvarel.reggaetonradio.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast with this Action when a download, delete, load or save fails. Extras may be
     * ERROR_MESSAGE and FILE.
     */
    public static final String BROADCAST_ERROR = "com.dorvarel.reggaetonradio.AudioCache.broadcast.ERROR";
    /**
     * Broadcast with this Action when loading or saving the cache is cancelled. Extras are FILENAME.
     */
    public static final String BROADCAST_CANCELLED = "com.dorvarel.reggaetonradio.AudioCache.broadcast.CANCELLED";
    /**
     * Broadcast with this Action when the cache has been loaded. Extras are FILENAME.
     * Call LOAD_CACHE to initiate this event.
     */
    public static final String BROADCAST_LOADED = "com.dorvarel.reggaetonradio.AudioCache.broadcast.LOADED";
    /**
     * Broadcast with this Action when array of cached songs saves. Extras are FILENAME. Call
     * SAVE_CACHE providing FILENAME to initiate.
     */
    public static final String BROADCAST_SAVED = "com.dorvarel.reggaetonradio.AudioCache.broadcast.SAVED";
    /**
     * Broadcast with this Action when cached file is deleted. Extras are FROM_URI and TO_PATH.
     * Call DELETE to initiate.
     */
    public static final String BROADCAST_DELETED = "com.dorvarel.reggaetonradio.AudioCache.broadcast.DELETED";
    /**
     * If provided in extras of SAVE_CACHE, this file will be written to with the cache items during
     * save process. If provided in extras of LOAD_CACHE, this file will be read to reload the cache
     * to the previously saved state. If null or empty, the default file name is used.
     */
    public static final String PARAMS_FILENAME = "com.dorvarel.reggaetonradio.extra.FILENAME";
    /**
     * Access filename of BROADCAST_ returned broadcast with this key.
     */
    public static final String EXTRA_FILENAME = "com.dorvarel.reggaetonradio.extra.FILENAME";
    /**
     * Access AudioCacheMap if returned in this Broadcast with this key.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.dorvarel.reggaetonradio.extra.AUDIO_CACHE";
    /**
     * Sent with STATUS_CHANGE broadcast. Holds the CacheItem.Status enum name.
     */
    public static final String EXTRA_STATUS = "com.dorvarel.reggaetonradio.extra.STATUS";
    /**
     * Source URI of the item.
     */
    public static final String EXTRA_FROM_URI = "com.dorvarel.reggaetonradio.extra.FROM_URI";
    /**
     * Local path of the item.
     */
    public static final String EXTRA_TO_PATH = "com.dorvarel.reggaetonradio.extra.TO_PATH";
    /**
     * File (or error text) that a broadcast refers to.
     */
    public static final String EXTRA_FILE = "com.dorvarel.reggaetonradio.extra.FILE";
    /**
     * AUTOPLAY will access this extra.
     */
    public static final String EXTRA_AUTOPLAY = "com.dorvarel.reggaetonradio.extra.AUTOPLAY";
    /**
     * START and SET_ITEM only bring the service up; onStartCommand does no work for them.
     */
    protected static final String ACTION_SET_ITEM = "com.dorvarel.reggaetonradio.AudioCache.action.SET_ITEM";
    protected static final String ACTION_START = "com.dorvarel.reggaetonradio.AudioCache.action.START";
    /**
     * Download a file and place it in the cache. Extras are FROM_URI, OVERWRITE and AUTOPLAY.
     */
    public static final String ACTION_DOWNLOAD = "com.dorvarel.reggaetonradio.AudioCache.action.DOWNLOAD";
    /**
     * Not to be confused with delete cache. This action deletes a previously
     * cached song, given by FROM_URI, from local storage.
     */
    public static final String ACTION_DELETE = "com.dorvarel.reggaetonradio.AudioCache.action.DELETE";
    /**
     * Saves the cache to the named PARAMS_FILENAME
     * or default filename if not provided.
     */
    public static final String ACTION_SAVE_CACHE = "com.dorvarel.reggaetonradio.AudioCache.action.SAVE_CACHE";
    /**
     * Optionally with PARAMS_FILENAME or default filename if not provided loads a
     * cache save system file.
     */
    public static final String ACTION_LOAD_CACHE = "com.dorvarel.reggaetonradio.AudioCache.action.LOAD_CACHE";
    /**
     * Outside listener that gets every status change after the STATUS_CHANGE broadcast for it has
     * been sent. Only one is held, so setListener replaces the previous one.
     */
    private RadioQueueHolder.Listener listener;
    /**
     * These receivers are created and registered in onCreate, then unregistered and set to null in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save in flight, or "" when none is running. saveCache refuses a second request
     * for the same name, and the saver receiver ignores replies for any other name.
     */
    private String pendingSaveFile;
    /**
     * Name of the load in flight, or "" when idle. loadCache and the loader receiver use it the
     * same way pendingSaveFile is used for saves.
     */
    private String pendingLoadFile;
    /**
     * Set to true when a save or load starts, and back to false on each matching reply and in
     * onCreate and onDestroy.
     */
    private boolean saving;
    private boolean loading;

    /**
     * File whose load last finished. onDestroy saves the cache back to it, and while it is "" that
     * save is skipped because saveCache needs a non-empty name.
     */
    String loadedFile = "";
    /**
     * A load request put off because the same file was still being saved. The saver receiver
     * replays it after any reply for that save.
     */
    String queuedLoadFile = "";
    /**
     * Every query and update is delegated to this map. A finished load replaces it entirely, and
     * onDestroy sets it to null, which is why each delegating method checks for null first.
     */
    RadioQueueHolder cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Returns the CacheItem stored at the specified url as an object.
     *
     * @param url The unique url to find the file.
     * @return the item, or an empty item if there is no cache
     */
    @Override
    public final CacheItem getItem(String url) {
        // After onDestroy the cache is null, so callers get an empty item instead of an exception.
        return (cache != null ? cache.getItem(url) : CacheItem.empty());
    }

    /**
     * Returns the path containing cached items.
     */
    @Override
    public final String getCachePath() {
        return (cache != null ? cache.getCachePath() : "");
    }

    /**
     * The listener is not called directly by the map; the map's own listener, set in onCreate and
     * after each load, forwards to it.
     */
    @Override
    public final void setListener(RadioQueueHolder.Listener listener) {
        this.listener = listener;
    }

    /**
     * These setters, like the ones below, do nothing at all when the cache is null.
     */
    @Override
    public final void setProgress(final String url, final int progress) {
        if (cache != null) cache.setProgress(url, progress);
    }

    @Override
    public final void setStatus(final String url, final int progress, final CacheItem.Status status) {
        if (cache != null) cache.setStatus(url, progress, status);
    }

    @Override
    public final void setStatus(final String url, final CacheItem.Status status) {
        if (cache != null) cache.setStatus(url, status);
    }

    @Override
    public final void setPath(String url, String path) {
        if (cache != null) cache.setPath(url, path);
    }

    @Override
    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null) cache.setDownloaded(url, downloaded);
    }

    /**
     * Returns true if the download was started or the file is already in the cache, false otherwise.
     * If the file is already cached, an ALREADY_IN_CACHE broadcast is sent instead of downloading.
     */
    public final boolean download(final String url, boolean overwrite, boolean and_play) {
        boolean download_started = false;
        // A null or empty URL, or a missing cache, returns false without sending any broadcast.
        if (cache != null && url != null && url.length() > 0) {
            // A cached copy is reused only when overwrite is false, the map marks the URL as
            // downloaded and the file still exists on disk. If the file is gone, the code falls
            // through to a fresh download.
            if (!overwrite && cache.isDownloaded(url)) {
                final String localpath = cache.getLocalPath(url);
                if (new File(localpath).exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_FROM_URI, url);
                    broadcast_intent.putExtra(EXTRA_TO_PATH, localpath);
                    broadcast_intent.putExtra(EXTRA_AUTOPLAY, and_play);
                    sendBroadcast(broadcast_intent);
                    return true;
                }
            }
            // Without a network nothing is queued: the status stays as it was and the method
            // returns false.
            if (NetworkUtils.isAvailable()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // The cache directory is created before the path is chosen, so the downloader has
                // somewhere to write. mkdirs returns false when the directory already exists.
                File f = new File(cache.getCachePath());
                f.mkdirs();
                // The new path is stored on the item before the intent is built, so getLocalPath
                // on the next lines and in later lookups returns it.
                final String filepath = cache.createPath(url);
                cache.setPath(url, filepath);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, url);
                download.putExtra(EXTRA_TO_PATH, cache.getLocalPath(url));
                download.putExtra("com.dorvarel.reggaetonradio.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra(EXTRA_AUTOPLAY, and_play);
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cache check above is skipped.
                download.putExtra("com.dorvarel.reggaetonradio.extra.OVERWRITE", false);
                // text/html is the only entry in the list of unacceptable MIME types handed to
                // FileDownloader.
                final ArrayList<String> unacceptable_mimetypes = new ArrayList<String>();
                unacceptable_mimetypes.add("text/html");
                download.putStringArrayListExtra("com.dorvarel.reggaetonradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mimetypes);
                startService(download);
                download_started = true;
            }
        }
        // True means the download was requested, not that it finished. Completion arrives later
        // through FileDownloaderReceiver.
        return download_started;
    }

    /**
     * Generic failure with an empty FILE extra and no message, used when a worker reports an error
     * without details.
     */
    final void broadcastError() {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcast_intent);
    }

    /**
     * FILE carries the URL, not a path. STATUS holds the enum name, so receivers can map it back
     * with valueOf.
     */
    final void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_STATUS_CHANGE);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        broadcast_intent.putExtra(EXTRA_FILE, url);
        sendBroadcast(broadcast_intent);
    }

    @Override
    public final boolean contains(String url) {
        return (cache != null ? cache.contains(url) : false);
    }

    @Override
    public final boolean isDownloaded(String url) {
        return (cache != null ? cache.isDownloaded(url) : false);
    }

    @Override
    public final CacheItem.Status getStatus(String url) {
        return (cache != null ? cache.getStatus(url) : CacheItem.Status.NONE);
    }

    @Override
    public final String getLocalPath(String url) {
        return (cache != null ? cache.getLocalPath(url) : "");
    }

    @Override
    public final String getTempPath(String url) {
        return (cache != null ? cache.getTempPath(url) : "");
    }

    @Override
    public final String createPath(String url) {
        return (cache != null ? cache.createPath(url) : "");
    }

    /**
     * Skipped when the name is empty, the cache is null or a save to the same name is still
     * pending. For example, two SAVE_CACHE requests with the default name before any reply start
     * only one save. The map as it stands at this call is placed in the intent, and the cast
     * requires the cache to be an AudioCacheMap.
     */
    final void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile)) {
            Intent saveint = new Intent(this, AudioCacheSaver.class);
            saveint.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saveint.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            pendingSaveFile = filename;
            startService(saveint);
        }
    }

    /**
     * Example: while a save to a.dat is pending, a load of a.dat is only queued. The saver's reply
     * clears pendingSaveFile and then calls loadCache("a.dat"), which now starts the loader.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingLoadFile)) {
            // A load of the file being saved waits in the queue until the saver's reply.
            if (filename.equals(pendingSaveFile)) {
                queuedLoadFile = filename;
                return;
            }
            Intent loadint = new Intent(this, AudioCacheLoader.class);
            loadint.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            pendingLoadFile = filename;
            startService(loadint);
            // This load satisfies the queued request, so the queue is cleared to avoid loading the
            // same file twice.
            if (filename.equals(queuedLoadFile)) queuedLoadFile = "";
        }
    }

    /**
     * Returns true whenever the item is marked downloaded, even when its path is empty (nothing
     * changes) or its file is already gone (the item is reset without any broadcast). When the
     * file exists, deletion runs on a FileDeleteTask, and its callback does the bookkeeping later.
     */
    public final boolean deleteItem(final String url) {
        boolean deletion_started = false;
        if (cache != null && url != null && url.length() > 0) {
            if (cache.isDownloaded(url)) {
                deletion_started = true;
                final String localpath = cache.getLocalPath(url);
                if (localpath != null && localpath.length() > 0) {
                    if (new File(localpath).exists()) {
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onDeleteFinished(final boolean succeeded) {
                                if (succeeded) {
                                    // The callback uses the service's own null-checked setters,
                                    // because the cache may already be null when the task finishes
                                    // after onDestroy.
                                    setDownloaded(url, false);
                                    setStatus(url, CacheItem.Status.READY);
                                    Intent broadcast_intent = new Intent();
                                    broadcast_intent.setAction(BROADCAST_DELETED);
                                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast_intent.putExtra(EXTRA_FROM_URI, url);
                                    broadcast_intent.putExtra(EXTRA_TO_PATH, localpath);
                                    sendBroadcast(broadcast_intent);
                                } else {
                                    // The message is formatted from a string resource with the
                                    // local path. FILE carries the URL, not the path.
                                    final String errormessage = getString(R.string.unable_to_delete_file, localpath);
                                    Intent broadcast_intent = new Intent();
                                    broadcast_intent.setAction(BROADCAST_ERROR);
                                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast_intent.putExtra("com.dorvarel.reggaetonradio.extra.ERROR_MESSAGE", errormessage);
                                    broadcast_intent.putExtra(EXTRA_FILE, url);
                                    sendBroadcast(broadcast_intent);
                                }
                            }
                        }).execute(localpath);
                    } else {
                        cache.setDownloaded(url, false);
                        cache.setStatus(url, CacheItem.Status.READY);
                    }
                }
            }
        }
        return deletion_started;
    }

    /**
     * Sent only when a saver or loader reply matches the pending file name.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_CANCELLED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast_intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // NetworkUtils gets its context here, before any download checks whether a network is
        // available.
        NetworkUtils.setContext(this);
        // Makes sure the cache is a fresh, writable map, not null and not the shared EMPTY
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Each status change becomes a STATUS_CHANGE broadcast and is then forwarded to the
        // outside listener. A loaded map replaces this one, so the loader receiver attaches the
        // same kind of listener again.
        cache.setListener(new RadioQueueHolder.Listener() {
            @Override
            public final void onStatusChanged(final String url, final CacheItem.Status status) {
                broadcastStatusChange(url, status);
                if (listener != null) listener.onStatusChanged(url, status);
            }
        });
        // The four FileDownloader reply actions, plus the default category, are all routed to one
        // receiver.
        if (downloaderReceiver == null) {
            IntentFilter receiver_filter = new IntentFilter("com.dorvarel.reggaetonradio.FileDownloader.broadcast.DOWNLOADED");
            receiver_filter.addAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.DOWNLOADING");
            receiver_filter.addAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.CANCELLED");
            receiver_filter.addAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.ERROR");
            receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, receiver_filter);
        }
        if (saverReceiver == null) {
            IntentFilter receiver_filter = new IntentFilter("com.dorvarel.reggaetonradio.AudioCacheSaver.broadcast.SAVED");
            receiver_filter.addAction("com.dorvarel.reggaetonradio.AudioCacheSaver.broadcast.CANCELLED");
            receiver_filter.addAction("com.dorvarel.reggaetonradio.AudioCacheSaver.broadcast.ERROR");
            receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, receiver_filter);
                // Save and load state is reset only when the receiver is freshly registered.
                saving = false;
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter receiver_filter = new IntentFilter("com.dorvarel.reggaetonradio.AudioCacheLoader.broadcast.LOADED");
            receiver_filter.addAction("com.dorvarel.reggaetonradio.AudioCacheLoader.broadcast.CANCELLED");
            receiver_filter.addAction("com.dorvarel.reggaetonradio.AudioCacheLoader.broadcast.ERROR");
            receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, receiver_filter);
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    /**
     * API 33 and later take an export flag, and RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts sent by this app. Older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and pendingSaveFile is cleared before saveCache runs, so an
     * earlier save to the same name cannot block this final one. No receiver is left to handle the
     * reply to this save. The map goes into the save intent before the cache is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }
        saveCache(loadedFile);
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared with equals, so it must not be null.
        final String action = intent.getAction();
        // START and SET_ITEM fall through every branch and only keep the service running.
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String file_name = intent.getStringExtra(PARAMS_FILENAME);
                // A missing or empty file name falls back to the default name, the same one used
                // for loads, so save and load without a name refer to the same file.
                if (file_name == null || file_name.length() == 0) {
                    file_name = "com.dorvarel.reggaetonradio_cache.dat";
                }
                saveCache(file_name);
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String file_name = intent.getStringExtra(PARAMS_FILENAME);
                if (file_name == null || file_name.length() == 0) {
                    file_name = "com.dorvarel.reggaetonradio_cache.dat";
                }
                loadCache(file_name);
            } else if (action.equals(ACTION_SET_ITEM)) {
            } else if (action.equals(ACTION_DOWNLOAD)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                // OVERWRITE and AUTOPLAY default to false when the caller leaves them out.
                final boolean overwrite = intent.getBooleanExtra("com.dorvarel.reggaetonradio.extra.OVERWRITE", false);
                final boolean and_play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                download(url, overwrite, and_play);
            } else if (action.equals(ACTION_DELETE)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                deleteItem(url);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Replies for URLs that the current map does not contain are ignored, for example after a load
     * has replaced the map. DOWNLOADING is tested in its own if statement, separate from the
     * else-if chain that follows.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvarel.reggaetonradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The status moves to DOWNLOADING, and the public DOWNLOADING broadcast passes
                    // on the path the downloader reported.
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_DOWNLOADING);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_FROM_URI, url);
                    broadcast_intent.putExtra(EXTRA_TO_PATH, filepath);
                    sendBroadcast(broadcast_intent);
                }
            }
            if ("com.dorvarel.reggaetonradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set before the status, so anyone reacting to the
                    // DOWNLOADED status change already sees isDownloaded return true.
                    cache.setDownloaded(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY is echoed back from the downloader's reply, so it matches the flag
                    // given to download.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_DOWNLOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_FROM_URI, url);
                    broadcast_intent.putExtra(EXTRA_TO_PATH, filepath);
                    broadcast_intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(broadcast_intent);
                }
            } else if ("com.dorvarel.reggaetonradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    // A cancel only updates the status; no public broadcast is sent for it.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                }
            } else if ("com.dorvarel.reggaetonradio.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    // A non-empty message is passed on in the FILE extra, not as ERROR_MESSAGE.
                    // Otherwise the generic error is broadcast.
                    final String errormessage = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.ERROR_MESSAGE");
                    if (errormessage != null && errormessage.length() > 0) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_ERROR);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra(EXTRA_FILE, errormessage);
                        sendBroadcast(broadcast_intent);
                    } else broadcastError();
                }
            }
        }
    }

    /**
     * Replies count only when their file name matches pendingLoadFile, so replies for other files
     * leave the state untouched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvarel.reggaetonradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadFile)) {
                    loadedFile = filename;
                    // The whole map is replaced by the one carried in the reply, so items that
                    // existed only in memory before the load are gone.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(queuedLoadFile)) queuedLoadFile = "";
                    // The new map needs the status listener attached again, or status broadcasts
                    // and listener calls would stop after the load.
                    cache.setListener(new RadioQueueHolder.Listener() {
                        @Override
                        public final void onStatusChanged(final String url, final CacheItem.Status status) {
                            broadcastStatusChange(url, status);
                            if (listener != null) listener.onStatusChanged(url, status);
                        }
                    });
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast_intent);
                    // The load state is cleared only after LOADED has been sent.
                    loading = false;
                    pendingLoadFile = "";
                }
            } else if ("com.dorvarel.reggaetonradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    pendingLoadFile = "";
                }
            } else if ("com.dorvarel.reggaetonradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    loading = false;
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Every matching reply, whether saved, cancelled or error, releases the save and then replays
     * any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvarel.reggaetonradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_SAVED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast_intent);
                    saving = false;
                    // pendingSaveFile must be cleared before loadCache runs. Otherwise loadCache
                    // would see the same name still being saved and put the request back in the
                    // queue.
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.dorvarel.reggaetonradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.dorvarel.reggaetonradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Errors from the saver go out as the generic error broadcast, without the
                    // file name.
                    broadcastError();
                    saving = false;
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }
}
