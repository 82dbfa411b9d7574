package com.FenveRex.sansinternet;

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
 * A background service that downloads audio files
 * into a cache. Several files can be downloaded
 * at the same time.
 *
 * The cache has a name under which the service
 * loads and saves it.
 */
public class AudioCacheService extends Service implements CacheService {

    /**
     * Static, so entries outlive any one instance of the service within the process. It is created
     * on the first registerCache call; until then getCache returns null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    // the name of the file associated with the
    // current cacheMap. This will be used
    // for loading and saving
    private String currentFileName = "";

    // the name of the file that should be
    // loaded next once the currently saving
    // cache has been saved.
    private String queuedFileName = "";

    // the time (milliseconds since the epoch 1970)
    // when the cache was changed and when it was
    // saved. If the last changed time is more recent
    // than the last saved time, then the cache
    // has an unsaved change.
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast confirms the save in progress. Both times start at 0, so a
     * fresh service reports no unsaved changes until the first status change.
     */
    private long lastSaveTime;

    // A listener that the activity can use to
    // listen for status changes
    private StatusListener statusListener;

    // a receiver the listens for broadcasts from
    // the file downloader and updates the cache
    // as necessary.
    private FileDownloaderReceiver downloaderReceiver;

    // a receiver for broadcasts that are created
    // when saving the cache.
    private AudioCacheSaverReceiver saverReceiver;

    // The name of the cache file that is
    // currently being loaded.
    private String loadingFileName;

    // a receiver for broadcasts that are sent
    // by the cache loader.
    private AudioCacheLoaderReceiver loaderReceiver;

    // a receiver for broadcasts that are sent
    // by the cache updater.
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcastManager;

    // The URIs that are currently pending download.
    private Set<String> pendingDownloads;

    /**
     * Raised once per download that downloadFile starts. Lowered by the DOWNLOADED,
     * CANCELLED and ERROR handlers for this service's downloads. It is clamped at zero, and
     * reaching zero saves pending changes and leaves the foreground.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // a listener that will be notified when an item
    // is deleted from the cache.
    private AudioCacheMap.OnDeleteListener deleteListener =
            (key, path, success) -> {
                // Failure reports include the path, formatted into the localized message.
                if (success) {
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            };

    // the map that logs the audio files that
    // have been downloaded.
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // a listener that will be notified when an
    // item's state changes.
    private StatusListener statusBroadcaster = (key, state) -> {
        // Every item state change counts as a modification for hasUnsavedChanges. The listener is
        // copied to a local, so a null assigned between the check and the call cannot throw.
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(key, state);
        // forward the status change event to
        // any listener that might be listening.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    };

    @Override
    public IBinder onBind(Intent i) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // returning true allows onRebind().
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            // If the notification channel already exists, then this has no effect.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // This replaces the map only when it is null or the EMPTY placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.example.sansinternet.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.example.sansinternet.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.example.sansinternet.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.example.sansinternet.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.example.sansinternet.FileDownloader.broadcast.ERROR");
            // Broadcasts here carry CATEGORY_DEFAULT, and an intent's categories must all appear
            // in a filter for it to match.
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.example.sansinternet.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.example.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.example.sansinternet.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
                // An empty name can never match, because startSaver rejects empty names.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.example.sansinternet.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.example.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.example.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.example.sansinternet.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.example.sansinternet.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.example.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.example.sansinternet.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null action throws NullPointerException here.
        String action = intent.getAction();
        if (action.equals("com.example.sansinternet.AudioCache.action.START")) {
            //
            // nothing to do
            //
        }
        else if (action.equals("com.example.sansinternet.AudioCache.action.SAVE_CACHE")) {
            //
            // save the cache
            //
            String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current name. If both are empty,
            // startSaver ignores the request.
            if ((key == null || key.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                // If no key was given, then use the current filename.
                key = currentFileName;
            }
            // ONLY_IF_CHANGED saves only when lastChangeTime is later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.sansinternet.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    // the cache has unsaved changes, so save it now.
                    saveNow(key);
                }
                else {
                    // saving the cache was requested, but only if it has
                    // been modified since the cache was last saved. The
                    // cache has not been modified since it was last saved,
                    // so there is no need to save it again now.
                }
            }
            else {
                // save the cache, even if it has not changed.
                saveNow(key);
            }
        }
        else if (action.equals("com.example.sansinternet.AudioCache.action.LOAD_CACHE")) {
            //
            // load the cache
            //
            String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
            if ((key == null || key.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                // If no key was given, then use the current filename.
                key = currentFileName;
            }
            // startLoader ignores empty names and a name that is already loading.
            startLoader(key);
        }
        else if (action.equals("com.example.sansinternet.AudioCache.action.SET_ITEM")) {
            //
            // nothing to do
            //
        }
        else if (action.equals("com.example.sansinternet.AudioCache.action.DOWNLOAD")) {
            //
            // download a file.
            //
            String fromUri = intent.getStringExtra("com.example.sansinternet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.sansinternet.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.sansinternet.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.sansinternet.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayPendingIntent);
        }
        else if (action.equals("com.example.sansinternet.AudioCache.action.DELETE")) {
            //
            // delete a file.
            //
            String fromUri = intent.getStringExtra("com.example.sansinternet.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // this is a service that will be started
        // and stopped explicitly. The system
        // might kill this process if it needs the
        // memory for another process, but the
        // system will not automatically restart it.
        return START_NOT_STICKY;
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
    public void onDestroy() {
        //unregister the receiver that returns from downloads
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is nulled, because saveNow passes cacheMap. The receivers
        // are already unregistered, so this instance will not see the saver's result. The static
        // registry keeps the map reachable by name.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay reachable through the static registry. Clearing its listeners stops
            // it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * This size is passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Starts the service in the foreground. Every call
     * increases the foreground count; the service leaves
     * the foreground when that count drops back to zero.
     */
    private void showForegroundNotification(Notification notification) {
        // Calling startForeground again with the same id replaces the notification instead of
        // adding another.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers an {@link AudioCacheMap} under the given
     * name, or removes the entry if the cache is null.
     * @param fileName The base filename of the cache.
     * @param cache The {@link AudioCacheMap} to register under the
     *              given filename.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored, so the registry never holds an entry under an empty
        // name.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(fileName, cache);
            }
            else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Gets the {@link AudioCacheMap} that is associated with the given
     * filename.
     * @param fileName The base filename of the cache.
     * @return The {@link AudioCacheMap}, or null if there is none.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Remembers that no cache with the given base filename was found.
     * This is to prevent repeated attempts to read a cache that isn't there.
     * @param context The context.
     * @param fileName The base filename of the cache.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // The flag is stored in private preferences under "notfound_" plus the name; for
            // example, "cacheA" becomes "notfound_cacheA". This class only ever writes true.
            SharedPreferences savedValues = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    final String fileNotFoundTag = "notfound_" + fileName;
                    editor.putBoolean(fileNotFoundTag, true);
                    // apply() commits to memory at once and writes to disk in the background.
                    editor.apply();
                }
            }
        }
    }

    final void broadcastCancelled(String key) {
        // CATEGORY_DEFAULT on the intent means only filters that list that category receive it.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty, so receivers cannot tell which file failed.
        broadcastIntent.putExtra("com.example.sansinternet.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.sansinternet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.sansinternet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.sansinternet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, for example "READY"; receivers convert it back with
        // valueOf.
        broadcastIntent.putExtra("com.example.sansinternet.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.sansinternet.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get information about an audio file by its
     * location via URI.
     * @param key The key that identifies the item.
     * @return The item, or an empty item if there is no cache.
     */
    @Override
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Checks to see if the given key is already
     * associated with an entry in the map.
     * @param key The key that identifies the item.
     * @return true if the map has an entry for the key.
     */
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    /**
     * Checks to see if the given key is already
     * associated with a file cached on the device.
     * @param key The key that identifies the item.
     * @return true if a cached file is known for the key.
     */
    @Override
    public final boolean hasCachedFile(String key) {
        boolean result;
        if (cacheMap != null) {
            result = cacheMap.hasCachedFile(key);
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Gets the full path for the file associated with
     * the key.
     * @param key The key that identifies the item.
     * @return The path, or an empty string if there is no cache.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Gets the name that is associated with
     * the key.
     * @param key The key that identifies the item.
     * @return The name, or an empty string if there is no cache.
     */
    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemName(key);
        }
        return "";
    }

    /**
     * Gets the directory where the cached files are stored.
     * @return The directory, or an empty string if there is no cache.
     */
    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Queues the file for download.
     * @param fromUri The URI of the file.
     * @return true if the download was started or the file is already cached.
     */
    @Override
    public final boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Queues the file for download.
     * @param fromUri The URI of the file.
     * @param overwrite true to download even
     * if a file with that URI is already downloaded.
     * @param autoplay true to automatically play the file
     * if it is downloaded.
     * @param autoplayIntent The intent that will play the
     * new file.
     * @return true if the download has been initiated, or if it
     * was already completed.
     */
    public final boolean downloadFile(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        //
        if (isPending(fromUri)) {
            // A URI that is already pending returns at once. This skips the notification and the
            // increment of foregroundCount, so a repeated request does not raise the count twice.
            return true;
        }
        boolean isValid = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            boolean download = true;
            // A recorded file that still exists on disk is reported as ALREADY_IN_CACHE and set to
            // READY. If the recorded file is gone, the request falls through to a fresh download.
            if (!overwrite && cacheMap.hasCachedFile(fromUri)) {
                String toFile = cacheMap.getFilePath(fromUri);
                File file = new File(toFile);
                if (file.exists()) {
                    cacheMap.setState(fromUri,
                            CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toFile);
                    download = false;
                    isValid = true;
                }
            }
            if (download) {
                // When offline, the method returns false and leaves the item's state unchanged.
                if (NetworkUtils.isOnline()) {
                    // Only a download that is started goes into the foreground, so that its
                    // DOWNLOADED, CANCELLED or ERROR result brings the count down again.
                    Notification notification = getNotificationBuilder()
                            .setContentText("").build();
                    showForegroundNotification(notification);
                    isValid = true;
                    cacheMap.setState(fromUri,
                            CacheItem.CacheState.QUEUED);
                    File directory = new File(cacheMap.getDirectory());
                    // mkdirs returns false when the directory already exists; the result is not
                    // checked.
                    directory.mkdirs();
                    // the destination for the download
                    String toFile = cacheMap.getTempPath(fromUri);
                    // The TO_PATH extra below is read back from the map after this setPath, not
                    // taken from toFile directly.
                    cacheMap.setPath(fromUri, toFile);
                    // submit the URI to the downloader
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.sansinternet.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.sansinternet.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.example.sansinternet.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.sansinternet.extra.AUTOPLAY", autoplay);
                    // This tags the download with the cache that is current now.
                    // FileDownloaderReceiver uses the tag to decide whether the result updates
                    // this cache or goes to AudioCacheUpdater.
                    intent.putExtra("com.example.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets false here. The overwrite parameter only decides
                    // whether the already-cached check above is skipped.
                    intent.putExtra("com.example.sansinternet.extra.OVERWRITE", false);
                    // treat an HTML response as an error.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // start the downloader
                    startService(intent);
                    // The URI is also marked by the DOWNLOADING handler; the set collapses the
                    // duplicate.
                    markPending(fromUri);
                }
                else {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Cancels a file that is currently being
     * downloaded.
     * @param key The key that identifies the file
     * to download.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return;
        }
        // Only QUEUED or DOWNLOADING items send a cancel. The downloader's CANCELLED broadcast
        // then updates state and the foreground count.
        CacheItem.CacheState state = cacheMap.getState(key);
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            // cancel the download
            Intent downloaderIntent = new Intent(
                    "com.example.sansinternet.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            downloaderIntent.putExtra("com.example.sansinternet.extra.FROM_URI", key);
            downloaderIntent.putExtra("com.example.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
            downloaderIntent.putExtra("com.example.sansinternet.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            startService(downloaderIntent);
        }
    }

    /**
     * Deletes the cached file that is associated with the key.
     * The entry stays in the cache; its flag is cleared and
     * its state is set to READY.
     * @param key The identifier of the file to delete.
     * @return true if the key had a cached file.
     */
    public final boolean deleteCachedFile(String key) {
        // Deletion also requires NetworkUtils.isOnline(). Offline calls return false and change
        // nothing.
        boolean doDelete = cacheMap != null
                    && key != null && key.length() > 0
                    && NetworkUtils.isOnline()
                    && cacheMap.hasCachedFile(key);
        if (doDelete) {
            final String deletePath = cacheMap.getFilePath(key);
            if (deletePath != null && deletePath.length() > 0) {
                final File deleteFile = new File(deletePath);
                if (deleteFile.exists()) {
                    // The map is updated only after the background delete reports its result, and
                    // it is the map held now, since onDestroy clears the field. A file already
                    // gone from disk is cleared at once, without a broadcast.
                    final AudioCacheMap map = cacheMap;
                    new FileDeleteTask((success) -> {
                        if (success) {
                            map.setFlag(key, false);
                            map.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, deletePath);
                        }
                        else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, deletePath));
                        }
                    }).execute(deletePath);
                }
                else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }
            }
        }
        // The return value reflects the preconditions, not whether the delete succeeded.
        return doDelete;
    }

    /**
     * Sets the index of an item.
     * @param key The item's key.
     * @param index The index to set.
     */
    public final void setItemIndex(String key, int index) {
        if (cacheMap != null) {
            cacheMap.setIndex(key, index);
        }
    }
    /**
     * Sets the flag of an item.
     * @param key The item's key.
     * @param flag The flag to set.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Sets the state of an item.
     * @param key The item's key.
     * @param state The state.
     */
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Sets the state of an item at the given index.
     * @param key The item's key.
     * @param index The index.
     * @param stateAt The state.
     */
    public final void setItemStateAt(String key, int index,
                               CacheItem.CacheState stateAt) {
        if (cacheMap != null) {
            cacheMap.setStateAt(key, index, stateAt);
        }
    }

    /**
     * Empty while no save is in progress. Cleared by any matching SAVED, CANCELLED or ERROR
     * broadcast.
     */
    private String savingFileName;

    /**
     * Saves the cache to a file.
     * @param key The identifier of the
     *            file where the data is
     *            saved.
     */
    private void saveNow(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * Initiates a save that preserves the given
     * cache.
     * @param fileName The name of the file to save to.
     * @param cache The cache to save.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // A second save of the name already being saved is dropped, not queued. A different name
        // starts another saver at once, and savingFileName then tracks only the newest one. Result
        // broadcasts for the earlier save are ignored by AudioCacheSaverReceiver.
        if (fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(savingFileName)
                ) {
            Intent saverIntent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            // The cache is registered under fileName before the saver starts, so it can be looked
            // up by that name even after this service drops it.
            registerCache(fileName, cache);
            saverIntent.putExtra("com.example.sansinternet.extra.FILENAME", fileName);
            savingFileName = fileName;
            // On API 26+ a service started with startForegroundService must call startForeground
            // soon after starting, or the system stops it.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Switches to the given cache if it has already
     * been loaded. Otherwise a new cache with the same
     * name is used and loading it is started.
     * @param fileName The base filename of the new cache.
     * @param saveCurrent true to merge the current cache into
     *                    the cache that is switched to.
     */
    private void switchCache(String fileName, boolean saveCurrent) {
        // Look at previously created caches
        AudioCacheMap newCache = getCache(fileName);
        // Until the loader reports LOADED, the current cache is this new map. With saveCurrent, the
        // previous map is merged into it, and from it into the loaded cache on LOADED.
        if (newCache == null) {
            // If there is no cache with the given name,
            // then create a new one.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            if (saveCurrent && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            registerCache(fileName, cacheMap);
            //
            startLoader(fileName);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            // The current cache might have recently downloaded
            // files that haven't been saved. If that is the case,
            // then merge the downloaded files with the cache
            // that was just loaded.
            if (saveCurrent && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // The name is updated in both branches, after cacheMap has been replaced.
        currentFileName = fileName;
    }

    /**
     * Makes the cache with the given name the current cache.
     * The current cache is saved first if it has a name.
     * @param fileName The base filename of the cache.
     */
    public final void openCache(String fileName) {
        // fileName must not be null; a null name throws here.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // An unnamed current cache has no file to save to, so its entries are merged into
                // the cache being opened.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // A named current cache is registered and saved under its own name before
                // switching. The switch below then does not merge it.
                registerCache(currentFileName, cacheMap);
                saveNow(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
                // Results for any name other than the one being saved are ignored.
                if (key != null && key.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(key);
                    savingFileName = "";
                    // Any outcome of the save, whether SAVED, CANCELLED or ERROR, releases the
                    // queued load.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Checks to see if the current cache has
     * unsaved changes and therefore needs to
     * be saved.
     * @return true if the {@link #lastSaveTime}
     * is less than the {@link #lastChangeTime},
     * which indicates that the cache has changed
     * since it was last saved.
     */
    private boolean hasUnsavedChanges() {
        // The comparison is strict. With a change at 1000 ms and a confirmed save at 1000 ms, the
        // cache counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // Merge-and-delete loads come from loadAndMerge, which never sets
                    // loadingFileName.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.sansinternet.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current
                        // cache and delete its file.
                        if (mergeAndDelete(key)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    }
                    else if (key.equals(currentFileName)) {
                        // saveCurrent is true, so anything recorded in the placeholder map since
                        // the switch is merged into the loaded cache.
                        switchCache(key, true);
                        if (key.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The load counts as a change, so the next saveIfChanged writes the merged
                        // result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            }
            else if ("com.example.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.sansinternet.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file for a merge-and-delete load is recorded, so loadAndMerge
                    // skips that name from then on.
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.example.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.sansinternet.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads produce no broadcast.
                if (!mergeAndDelete && key != null && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Starts loading the given cache in the background.
     * @param fileName The name of the file that
     *                 stores information about the cache.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            //
            Intent loaderIntent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.sansinternet.extra.FILENAME", fileName);
            // The name is set before the loader starts, so a repeat request for the same name is
            // dropped until a result clears it.
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Loads the given cache, then: a) merges the
     * information with the current cache, b) deletes
     * the loaded cache, c) switches to the merged
     * cache as the current cache.
     * @param fileName The name of the cache to load.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            // Skip caches that were already found to be missing.
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences savedValues = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (savedValues != null) {
                    final String fileNotFoundTag = "notfound_" + fileName;
                    // true means the name was already marked missing and the load is skipped.
                    fileNotFound = savedValues.getBoolean(fileNotFoundTag, false);
                }
            }
            // The current cache is never loaded to be merged into itself.
            if (!fileNotFound && !fileName.equals(currentFileName)) {
                // Load the cache so that it can be merged
                // and deleted once it has loaded.
                Intent loaderIntent = new Intent(AudioCacheService.this,
                        AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.sansinternet.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.example.sansinternet.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Merges the information from another cache
     * into this one.
     * @param fileName The name of the file that
     *                 contains the cache information.
     * @return true if this cache was found and merged
     * with the current cache and deleted.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0
                || fileName.equals(currentFileName)) {
            return false;
        }
        boolean merged = false;
        // If the given cache has been loaded, then it can
        // be merged with the current cache and deleted. If it has
        // not been loaded, then there is nothing to do.
        AudioCacheMap newCache = getCache(fileName);
        // Nothing is merged unless a map is registered under fileName. A null return leaves
        // everything unchanged and returns false.
        if (newCache != null) {
            // If the given cache was found, then merge
            // the current cache into it.
            if (newCache != null) {
                newCache.deleteListener = deleteListener;
                newCache.statusListener = statusBroadcaster;
                // The current entries go into the loaded map. The loaded map then becomes current
                // and is re-registered under currentFileName before its old name is deleted and
                // unregistered.
                if (newCache != cacheMap && cacheMap != null) {
                    newCache.mergeFrom(cacheMap);
                }
                cacheMap = newCache;
                // Register the merged cache under the
                // current filename.
                registerCache(currentFileName, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            File deleteFile = getFileStreamPath(fileName);
            String deletePath = deleteFile.getAbsolutePath();
            if (deleteFile.exists()) {
                // The delete runs asynchronously and its result is ignored. markNotFound below
                // runs whether or not deletion succeeds.
                final FileDeleteTask deleteTask = new FileDeleteTask((success) -> {});
                deleteTask.execute(deletePath);
            }
            // Remember that the file isn't there any more. This
            // prevents further attempts to load a deleted file.
            markNotFound(this, fileName);
            // The cache has been merged.
            merged = true;
            // Remove the cache from the registry.
            if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                cacheRegistry.remove(fileName);
            }
        }
        return merged;
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the URI and path in KEY and PATH, not FROM_URI and TO_PATH.
                String key = intent.getStringExtra("com.example.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.sansinternet.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.sansinternet.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.sansinternet.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // finish removing the download from
                    // the pending list. Now the file is
                    // truly done being received.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it becomes empty; markPending and
                                // isPending both accept a null set.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // leave the foreground once no
                        // downloads are left.
                        foregroundCount--;
                        // The clamp keeps surplus completion broadcasts from driving the count
                        // negative. At zero, unsaved changes are written before the notification
                        // is removed; true removes it.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // If this download wasn't queued by this
                        // service, then still announce that
                        // the file has been downloaded.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.KEY");
                if (key != null && key.length() > 0
                        && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sansinternet.extra.KEY");
                if (key != null && key.length() > 0
                        && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.example.sansinternet.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the cache name that was current when the download was
            // queued. This compares it with the name that is current now. After a switch, results
            // of downloads queued under the old cache count as belonging to another cache.
            boolean isThisCache = audioCacheFileName != null
                    && audioCacheFileName.equals(currentFileName);
            if ("com.example.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.sansinternet.extra.FROM_URI");
                // A result tagged for another cache is still applied here when the current map
                // already knows the URI. In that case, for DOWNLOADED, both this branch and the
                // updater branch below run.
                if (fromUri != null && fromUri.length() > 0
                        // only handle downloads for this cache
                        // or for items that it knows.
                        && (isThisCache || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.example.sansinternet.extra.TO_PATH");
                    // remember that this file is now being downloaded.
                    cacheMap.setState(fromUri,
                            CacheItem.CacheState.DOWNLOADING);
                    // track the pending download.
                    markPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.example.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        // only handle downloads for this cache
                        // or for items that it knows.
                        && (isThisCache || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.example.sansinternet.extra.TO_PATH");
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.sansinternet.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.sansinternet.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // the foreground count only drops for downloads of
                    // this cache or downloads pending in this service.
                    boolean isStoppable = isThisCache || isPending(fromUri);
                    //
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (isStoppable) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // a download for another cache is recorded by the updater.
                if (!isThisCache) {
                    String toPath = intent.getStringExtra("com.example.sansinternet.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()
                    ) {
                        Intent updaterIntent = new Intent(
                                "com.example.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT, so the explicit puts below override any keys
                            // that clash.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.example.sansinternet.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.example.sansinternet.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.example.sansinternet.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.example.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        // only handle downloads for this cache
                        // or for items that it knows.
                        && (isThisCache || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.sansinternet.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.sansinternet.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.sansinternet.extra.TO_PATH");
                    String fileName = toPath != null
                            ? getFileName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // The foreground notification's id is reused, so progress updates replace it
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        // only handle downloads for this cache
                        // or for items that it knows.
                        && (isThisCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isThisCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        // only handle downloads for this cache
                        // or for items that it knows.
                        && (isThisCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.sansinternet.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    if (isThisCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    void broadcastDownloading(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sansinternet.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.sansinternet.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.sansinternet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveNow(currentFileName);
        }
    }

    /**
     * Marks that the given uri is downloading.
     * @param uri The location of the file that
     *            is downloading.
     */
    private void markPending(String uri) {
        if (pendingDownloads == null) {
            // ArraySet keeps a small set compact. It is touched only from the receivers and
            // service callbacks.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Checks to see if the given URI is currently downloading.
     * @param uri The URI of the file that might be downloading.
     * @return true if currently downloading.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null
                && uri != null
                && pendingDownloads.contains(uri);
    }

    /**
     * One builder is shared and mutated by every caller. Progress set by a PROGRESS broadcast
     * stays in later builds, and downloadFile resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate. Before API 26 the id is
            // ignored.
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

    /**
     * "/a/b/song.mp3" gives "song.mp3", and "C:\x\y.mp3" gives "y.mp3". Backslashes are used only
     * when there is no '/'. A path with no separator is returned unchanged, and a trailing
     * separator gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String fileName = path;
        int lastSeparator = path.lastIndexOf('/');
        if (lastSeparator < 0) {
            lastSeparator = path.lastIndexOf('\\');
        }
        if (lastSeparator >= 0) {
            fileName = path.substring(lastSeparator + 1);
        }
        return fileName;
    }

}
