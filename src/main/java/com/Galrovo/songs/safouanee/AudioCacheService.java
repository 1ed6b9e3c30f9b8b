/*
 * Keeps a map of downloaded audio for each cache file, runs the downloads, and saves and reloads
 * those maps by starting helper services and listening to their local broadcasts. Commands arrive
 * as start intents or as direct calls on the bound instance. Each download request raises a count
 * that keeps a foreground notification up. Inner receivers handle the downloader, saver, loader
 * and updater broadcasts: they update the current map, the pending URL set and that count, then
 * rebroadcast an AudioCache event. Maps are shared through a static registry keyed by cache
 * filename, and the save and load intents carry only that filename. Status changes stamp an access
 * time, and a save runs when that time is newer than the last save, for example when the last
 * active download ends and on destroy.
 */
package com.Galrovo.songs.safouanee;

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
 * Implements CacheStatusListener only to accept one outside status listener, which cacheListener
 * forwards every status change of the current map to.
 */
public class AudioCacheService extends Service
    implements CacheStatusListener
{
    /**
     * Static registry of maps by cache filename, shared by every instance and by the static
     * getCache and registerCache. It stays null until the first registerCache with a non-empty
     * name, so getCache returns null before then.
     */
    private static Map < String, AudioCacheMap > audioCaches;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests holding the foreground notification. download raises it, and
     * finishDownload lowers it and drops the foreground state once it reaches zero.
     */
    private int activeDownloadCount;
    /**
     * Name of the save in flight, or "" when idle. startSaving refuses a second save of the same
     * name, and the saver receiver reacts only to broadcasts that carry this name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or "" when idle. loadCache refuses a repeat of the same name,
     * and plain loader results are matched against it.
     */
    private String loadingFilename;
    /**
     * Cache file to load once the running save ends. Each saver outcome loads it and clears it,
     * and loading that name by any other path clears it too.
     */
    private String preloadFilename = "";
    /**
     * URLs whose downloads are in flight. download uses it to skip repeats, and the receivers use
     * it to decide whether to lower activeDownloadCount. It is null whenever empty.
     */
    private Set < String > pendingUrls;
    /**
     * Set on every status change of the current map and on each applied load. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastAccessTime;
    /**
     * Set only when the saver reports SAVED for the name in savingFilename.
     */
    private long lastSaveTime;
    /**
     * The single outside listener. Each call to setOnStatusChangeListener replaces it, and null
     * stops the forwarding.
     */
    private CacheStatusListener.OnStatusChangeListener listener;
    /**
     * Name of the cache file backing currentCache. "" means none, so a SAVE_CACHE or LOAD_CACHE
     * without a filename then does nothing.
     */
    String currentFilename = "";

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts keyed by the deleted
     * filename.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String delFilename, String delPath, boolean success)
        {
            if (success) {
                broadcastDeleted(delFilename, delPath);
            }
            else {
                broadcastError(
                    delFilename,
                    getString(R.string.unable_to_delete_file, delPath)
                );
            }
        }
    };

    /**
     * Built during field initialisation, before cacheListener (declared further down) has been
     * assigned, so this map starts without a status listener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);
    /**
     * Set in onCreate. Every broadcast sent or received here stays inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel;
        // Notification channels exist only from API 26; below that the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // repeated progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder, so the listener below goes on a
        // map of this service's own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(mapListener);
        }
        // Attached here rather than in the field initialiser, because cacheListener was still null
        // when currentCache was built.
        currentCache.statusListener = cacheListener;
        // Each receiver is registered once and then unregistered and nulled in onDestroy. The null
        // checks stop the same receiver from being registered twice.
        if (downloaderReceiver == null) {
            // Downloader events: PROGRESS drives the notification, and the others update item
            // status, pending URLs and the download count.
            IntentFilter filter = new IntentFilter("com.example.songs.app.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.songs.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.songs.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.songs.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.songs.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    filter
                );
            }
        }
        // Saver outcomes end the save named by savingFilename.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.songs.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.songs.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver,
                    filter
                );
                // Starts idle so that the first save of any name is allowed.
                savingFilename = "";
            }
        }
        // Loader outcomes. LOADED can also be a merge-and-delete load for a file other than the
        // one being loaded.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.songs.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.songs.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.songs.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    filter
                );
                // Starts idle so that the first load of any name is allowed.
                loadingFilename = "";
            }
        }
        // Updater outcomes for downloads that finished for a cache file other than the current
        // one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.songs.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.songs.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    filter
                );
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no broadcast reaches them after currentCache is cleared
        // below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the current map while it is still set. The saver's reply is not
        // received, because its receiver is already unregistered.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay in the static registry after this service ends, so its listeners
            // are detached to stop it calling back into this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM fall through with no work here, and so does any unknown action.
        String cmd = intent.getAction();
        if (!cmd.equals("com.example.songs.app.AudioCache.action.START")) {
            if (cmd.equals("com.example.songs.app.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                // A request without a filename uses the current cache file. If both are empty,
                // startSaving does nothing.
                if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only when a status change or load came
                // after the last completed save.
                if (!intent.getBooleanExtra("com.example.songs.app.extra.ONLY_IF_CHANGED", false) ||
                        hasUnsavedChanges()) {
                    saveCache(filename);
                }
            }
            else if (cmd.equals("com.example.songs.app.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                // Same fallback as SAVE_CACHE. loadCache ignores an empty name and a load of that
                // name that is already running.
                if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                loadCache(filename);
            }
            else if (!cmd.equals("com.example.songs.app.AudioCache.action.SET_ITEM")) {
                if (cmd.equals("com.example.songs.app.AudioCache.action.DOWNLOAD")) {
                    // The AUTOPLAY_INTENT PendingIntent is sent by the receivers once the file is
                    // downloaded, if AUTOPLAY is set.
                    String url = intent.getStringExtra("com.example.songs.app.extra.FROM_URI");
                    download(
                        url,
                        intent.getBooleanExtra("com.example.songs.app.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.example.songs.app.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.example.songs.app.extra.AUTOPLAY_INTENT")
                    );
                }
                else if (cmd.equals("com.example.songs.app.AudioCache.action.DELETE")) {
                    String url = intent.getStringExtra("com.example.songs.app.extra.FROM_URI");
                    deleteCache(url);
                }
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in the private
     * preferences. An empty name, or a name never marked, gives false.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, notFound);
            }
        }
        return notFound;
    }

    /**
     * Used for MERGE_AND_DELETE loads. The map registered under filename absorbs the current map
     * and becomes current, staying registered under the current filename, while filename's own
     * file, registry entry and preference flag are retired. Returns false for an empty name, for
     * the current name, and for a name with no registered map.
     */
    private boolean mergeCache(String filename)
    {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap loadedCache = getCache(filename);
                if (loadedCache != null) {
                    if (loadedCache != null) {
                        loadedCache.deleteListener = mapListener;
                        loadedCache.statusListener = cacheListener;
                        // merge is given the current map unless both are the same object.
                        if (loadedCache != currentCache && currentCache != null) {
                            loadedCache.merge(currentCache);
                        }
                        currentCache = loadedCache;
                        // Registered under currentFilename, not filename, so a later save writes
                        // the merged content as the current cache file.
                        registerCache(currentFilename, currentCache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The file is deleted in the background and the result is ignored.
                    File cacheFile = getFileStreamPath(filename);
                    String cachePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        DeleteFilesTask deleteTask = new DeleteFilesTask(
                            new DeleteFilesTask.Callback() {
                                @Override
                                public final void onComplete(boolean success)
                                {
                                }
                            }
                        );
                        String cleanUpFiles[] = {cachePath};
                        deleteTask.execute(cleanUpFiles);
                    }
                    // Marking the file not found lets isNotFound report it as gone from now on.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0 &&
                        audioCaches != null) {
                        // Removing the entry means getCache no longer returns the merged map under
                        // the old name.
                        audioCaches.remove(filename);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Example: with lastAccessTime 5000 and lastSaveTime 4000, a save of currentFilename starts;
     * with equal times, nothing starts.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Skips an empty name, a null map, or a name whose save is already running. A different name
     * can start while another save runs, and savingFilename then tracks only the newer one, so
     * replies for the earlier save are ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 &&
            cache != null && !filename.equals(savingFilename)) {
            Intent cmdIntent = new Intent(this, AudioCacheSaver.class);
            // Only the filename goes into the intent; the map is placed in the static registry
            // under that name first.
            registerCache(filename, cache);
            cmdIntent.putExtra("com.example.songs.app.extra.FILENAME", filename);
            savingFilename = filename;
            // startForegroundService lets the saver start while the app is in the background on
            // API 26 and later, where the saver must then enter the foreground itself.
            ContextCompat.startForegroundService(this, cmdIntent);
        }
    }

    /**
     * Receivers see the same ERROR action that broadcastError sends, but with no ERROR_MESSAGE
     * extra.
     */
    final void broadcastFailure()
    {
        // Broadcast the error because we have no file to report
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.songs.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a cancelled save or load by its cache filename.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.songs.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a loader result has been applied.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.songs.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the current map under whatever name is given, not only under currentFilename.
     */
    final void saveCache(String filename)
    {
        startSaving(filename, currentCache);
    }

    final void broadcastDownloaded(String url, String filepath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.songs.app.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.example.songs.app.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Skips an empty name or a load already running for the same name. The loader is started with
     * startService, not as a foreground service.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent cmdIntent = new Intent(this, AudioCacheLoader.class);
            cmdIntent.putExtra("com.example.songs.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(cmdIntent);
            // A load of the preload name fulfils that pending preload.
            if (filename.equals(preloadFilename)) {
                preloadFilename = "";
            }
        }
    }

    /**
     * Switches to the map registered for filename and merges the old current map into it when
     * merge is set. If no map is registered, it switches to a fresh empty map registered under
     * that name and requests a load. currentFilename changes in both cases, and the old map is not
     * saved here.
     */
    final void setCurrentFilename(String filename, boolean merge)
    {
        AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            cache.deleteListener = mapListener;
            cache.statusListener = cacheListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        else {
            currentCache = new AudioCacheMap(mapListener);
            currentCache.statusListener = cacheListener;
            registerCache(filename, currentCache);
            // loadCache does nothing when a load of this name is already in flight.
            loadCache(filename);
        }
        currentFilename = filename;
    }

    final void broadcastDeleted(String url, String filepath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.songs.app.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.example.songs.app.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * url is sent as FILE, the same key that status broadcasts use.
     */
    final void broadcastError(String url, String errMsg)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.songs.app.extra.ERROR_MESSAGE", errMsg);
        broadcastIntent.putExtra("com.example.songs.app.extra.FILE", url);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * One builder is reused for every notification, so PROGRESS updates change the same download
     * notification. Its channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(
                context,
                "audio_cache"
            )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasUnsavedChanges()
    {
        // Both times start at 0, so a new service has nothing unsaved until the first status
        // change or load.
        return (lastAccessTime > lastSaveTime);
    }

    /**
     * apply writes in the background, but isNotFound sees the value right away.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry, an existing entry is replaced, and a null or empty name does
     * nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                }
                else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            cache = audioCaches.get(filename);
        }
        return cache;
    }

    /**
     * Example: "/cache/a/song.mp3" gives "song.mp3". "C:\a\b.mp3" gives "b.mp3" because it has no
     * '/'. A name with no separator is returned whole, and a path ending in '/' gives "".
     */
    private static String extractFileName(String filePath)
    {
        String result = "";
        if (filePath != null){
            int filenameIdx = filePath.lastIndexOf('/');
            if (filenameIdx < 0) {
                filenameIdx = filePath.lastIndexOf('\\');

            }
            if (filenameIdx >= 0) {
                result = filePath.substring(filenameIdx + 1);
            }
            else {
                result = filePath;
            }
        }
        return result;
    }

    /**
     * ArraySet holds each URL once, so a DOWNLOADING broadcast for a URL that download already
     * added changes nothing.
     */
    private void addPending(String url)
    {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * The set is dropped when it becomes empty, which is why isPending checks for null first.
     */
    private void removePending(String url)
    {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Example: with two downloads running, the first finish leaves 1 and keeps the notification.
     * The second reaches 0, starts a save if anything changed, and removes the notification. A
     * count already at 0 is clamped back to 0.
     */
    private void finishDownload()
    {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Hands a finished download that belongs to another cache file to the updater service, and
     * only when all three strings are non-empty. The original extras are copied first, so AUTOPLAY
     * and its PendingIntent travel on, and the three extras put afterwards win over any keys of
     * the same name.
     */
    private void sendSetDownloaded(String currentFilename, String url, String filepath, Intent originalIntent)
    {
        if (currentFilename != null && !currentFilename.isEmpty() &&
                url != null && !url.isEmpty() &&
                filepath != null && !filepath.isEmpty()) {
            Intent cmdIntent = new Intent(
                "com.example.songs.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                this.getApplicationContext(),
                AudioCacheUpdater.class
            );
            if (originalIntent != null) {
                cmdIntent.putExtras(originalIntent.getExtras());
            }
            cmdIntent.putExtra("com.example.songs.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
            cmdIntent.putExtra("com.example.songs.app.extra.KEY", url);
            cmdIntent.putExtra("com.example.songs.app.extra.PATH", filepath);
            ContextCompat.startForegroundService(this, cmdIntent);
        }
    }


    /**
     * Returns true when the URL has an entry in the current map. With no recorded path, it returns
     * at once. If the file is already gone, it first resets the entry to non-persistent READY. If
     * the file exists, it returns before the background delete ends, whose outcome arrives later
     * as DELETED or ERROR. Returns false when there is no network, no map, an empty URL or no
     * entry.
     */
    public final boolean deleteCache(String url)
    {
        boolean result = false;
        if (currentCache != null && url != null && url.length() > 0 &&
                NetworkChecker.isAvailable()) {
            if (currentCache.isInCache(url)) {
                final String path = currentCache.getCachePath(url);
                if (path != null && path.length() > 0) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        result = true;
                        DeleteFilesTask deleteTask = new DeleteFilesTask(
                            new DeleteFilesTask.Callback() {
                                @Override
                                public final void onComplete(boolean success)
                                {
                                    if (success){
                                        // On success the entry stays in the map but is no longer
                                        // persistent and goes back to READY.
                                        currentCache.setPersistent(url, false);
                                        currentCache.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    }
                                    else {
                                        // Couldn't delete file for some reason...
                                        broadcastError(
                                            url,
                                            getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            }
                        );
                        String files[] = {path};
                        deleteTask.execute(files);
                    }
                    else {
                        currentCache.setPersistent(url, false);
                        currentCache.setStatus(url, CacheItem.Status.READY);
                        result = true;
                    }
                }
                else {
                    // With no recorded path there is nothing to delete, and the entry is left
                    // unchanged.
                    result = true;
                }
            }
        }
        return result;
    }

    public final boolean isInCache(String url)
    {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isInCache(url);
        }
        return result;
    }

    final boolean isPending(String url)
    {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String url)
    {
        return download(url, false, false, null);
    }

    public final boolean isAvailable(String url)
    {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isAvailable(url);
        }
        return result;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCachePath(String url)
    {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getCachePath(url);
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() when there is no current map; otherwise returns what the map
     * gives.
     */
    public final CacheItem getCacheItem(String url)
    {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getCacheItem(url);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * A URL that is already pending returns true and changes nothing. Every other path raises
     * activeDownloadCount and enters the foreground; when it then starts no downloader (no
     * network, empty URL, null map, or the file already cached), it lowers the count again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent intent)
    {
        boolean result = false;
        if (isPending(url)) {
            result = true;
        }
        else {
            // The content text is cleared so the notification does not show the file name from an
            // earlier PROGRESS update.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            ++activeDownloadCount;
            // Repeated calls with the same id update the one foreground notification.
            startForeground(R.id.audio_download_notification, notification);

            if (currentCache != null) {
                if (url != null && url.length() > 0) {
                    boolean canDownload = true;
                    // overwrite only decides whether an existing cached file blocks the download.
                    // An entry whose file has gone is downloaded again.
                    if (!overwrite && currentCache.isInCache(url)) {
                        final String filepath = currentCache.getCachePath(url);
                        File cacheFile = new File(filepath);
                        if (cacheFile.exists()) {
                            canDownload = false;
                            // The entry is set READY, and ALREADY_IN_CACHE is sent in place of a
                            // download.
                            currentCache.setStatus(url, CacheItem.Status.READY);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.songs.app.extra.FROM_URI", url);
                            broadcastIntent.putExtra("com.example.songs.app.extra.TO_PATH", filepath);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                            result = true;
                        }
                    }
                    if (canDownload) {
                        if (NetworkChecker.isAvailable()) {
                            // Marked QUEUED here; the downloader's DOWNLOADING broadcast later
                            // sets DOWNLOADING.
                            currentCache.setStatus(url, CacheItem.Status.QUEUED);
                            File cacheFolder = new File(currentCache.getCacheFolder());
                            // mkdirs creates any missing parent folders and does nothing when the
                            // folder exists.
                            cacheFolder.mkdirs();
                            String filepath;
                            // A new path is created and stored in the map, and TO_PATH is read
                            // back from the map.
                            filepath = currentCache.createPath(url);
                            currentCache.setPath(url, filepath);
                            Intent cmdIntent = new Intent(this, FileDownloader.class);
                            cmdIntent.putExtra("com.example.songs.app.extra.FROM_URI", url);
                            String toUri = currentCache.getCachePath(url);
                            cmdIntent.putExtra("com.example.songs.app.extra.TO_PATH", toUri);
                            cmdIntent.putExtra("com.example.songs.app.extra.ACCEPT_HEADER", "audio/*");
                            cmdIntent.putExtra("com.example.songs.app.extra.AUTOPLAY", autoplay);
                            // The downloader receiver compares AUDIO_CACHE_FILENAME on incoming
                            // broadcasts with currentFilename to route each result.
                            cmdIntent.putExtra("com.example.songs.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            cmdIntent.putExtra("com.example.songs.app.extra.TIMESTAMP", System.currentTimeMillis());
                            if (intent != null) {
                                cmdIntent.putExtra("com.example.songs.app.extra.AUTOPLAY_INTENT", intent);
                            }
                            cmdIntent.putExtra(
                                "com.example.songs.app.extra.OVERWRITE",
                                false
                            );
                            ArrayList<String> noMimes = new ArrayList<String>();
                            noMimes.add("text/html");
                            cmdIntent.putStringArrayListExtra(
                                "com.example.songs.app.extra.UNACCEPTABLE_MIME_TYPES",
                                noMimes
                            );
                            startService(cmdIntent);
                            // A pending URL keeps the count raised past the check below. The
                            // receiver that ends this download lowers it later.
                            addPending(url);
                            result = true;
                        }
                    }
                }
            }
            // Example: a new URL that starts a downloader is pending, so the count stays at 1. An
            // already cached file, or no network, leaves it not pending, and the count returns to
            // 0.
            if (!isPending(url)) {
                finishDownload();
            }
        }
        return result;
    }

    /**
     * Delegates to the current map and does nothing without one. A change made this way reaches
     * cacheListener like any other.
     */
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int bytes)
    {
        if (currentCache != null) {
            currentCache.setProgress(key, bytes);
        }
    }

    public final void setPersistent(String key, boolean flag)
    {
        if (currentCache != null) {
            currentCache.setPersistent(key, flag);
        }
    }

    // From CacheStatusListener
    @Override
    public final void setOnStatusChangeListener(CacheStatusListener.OnStatusChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Attached to each map that becomes current. It stamps lastAccessTime so the change counts as
     * unsaved, broadcasts STATUS_CHANGE with the status name and the key as FILE, and then
     * forwards to the outside listener.
     */
    private CacheStatusListener.OnStatusChangeListener cacheListener =
        new CacheStatusListener.OnStatusChangeListener() {
            @Override
            public final void onStatusChange(
                String key,
                CacheItem.Status status
            )
            {
                lastAccessTime = System.currentTimeMillis();
                Intent statusIntent = new Intent();
                statusIntent.setAction(
                    "com.example.songs.app.AudioCache.broadcast.STATUS_CHANGE"
                );
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.example.songs.app.extra.STATUS", status.name());
                statusIntent.putExtra("com.example.songs.app.extra.FILE", key);
                localBroadcastManager.sendBroadcast(statusIntent);
                if (listener != null) {
                    listener.onStatusChange(key, status);
                }
            }
        };

    /**
     * Applies a result when its AUDIO_CACHE_FILENAME equals currentFilename, or otherwise when the
     * current map reports the URL as available. The download count is lowered only for the current
     * cache or a pending URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String broadcastFilename = intent.getStringExtra("com.example.songs.app.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as not current.
            final boolean isCurrentCache = (broadcastFilename != null &&
                broadcastFilename.equals(currentFilename));
            // DOWNLOADING is checked apart from the chain below, but no later branch shares its
            // action, so only one branch runs per broadcast.
            if ("com.example.songs.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentCache || currentCache.isAvailable(fromUri)))
                {
                    final String filepath = intent.getStringExtra("com.example.songs.app.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // A URL that is not yet pending becomes pending here; one already added by
                    // download stays as it is.
                    addPending(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.songs.app.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.songs.app.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            boolean decrement = false;
            if ("com.example.songs.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean broadcastCurrent = (
                        isCurrentCache || currentCache.isAvailable(fromUri)
                    );
                    if (broadcastCurrent) {
                        final String filepath = intent.getStringExtra("com.example.songs.app.extra.TO_PATH");
                        // A finished download is kept as persistent and marked DOWNLOADED.
                        currentCache.setPersistent(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.songs.app.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.songs.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before removePending, because afterwards isPending would be
                        // false.
                        decrement = (isCurrentCache || isPending(fromUri));
                        removePending(fromUri);
                        broadcastDownloaded(
                            fromUri,
                            filepath
                        );
                        if (decrement) {
                            finishDownload();
                        }
                    }
                    if (!isCurrentCache) { // The download belongs to another cache file
                        final String filepath = intent.getStringExtra("com.example.songs.app.extra.TO_PATH");
                        // This runs even when the branch above has also applied the result to the
                        // current map.
                        sendSetDownloaded(
                            broadcastFilename,
                            fromUri,
                            filepath,
                            intent
                        );
                    }
                }
            }
            else if ("com.example.songs.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentCache || currentCache.isAvailable(fromUri))) {
                    // With no TOTAL_BYTES the maximum is 0, and setProgress(0, 0, false) shows no
                    // bar.
                    long bytesReceived = intent.getLongExtra("com.example.songs.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.songs.app.extra.TOTAL_BYTES", 0);

                    final String filepath = intent.getStringExtra("com.example.songs.app.extra.TO_PATH");
                    String name = "";
                    if (filepath != null) {
                        name = extractFileName(filepath);
                    }
                    // Byte counts are cast to int, so they stay exact only up to Integer.MAX_VALUE
                    // bytes.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)bytesReceived, false)
                            .build();
                    // Uses the same notification id as startForeground, so the foreground
                    // notification itself is updated.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.songs.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentCache || currentCache.isAvailable(fromUri))) {
                    // Status is set even for a URL that is not pending; the count changes only in
                    // the branch below.
                    currentCache.setStatus(
                        fromUri,
                        CacheItem.Status.CANCELLED
                    );
                    // Example: a URL of another cache file that is available here but not pending
                    // gets CANCELLED status without lowering the count.
                    boolean broadcastCurrent = (
                        isCurrentCache || isPending(fromUri)
                    );
                    if (broadcastCurrent) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            else if ("com.example.songs.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentCache || currentCache.isAvailable(fromUri))) {
                    currentCache.setStatus(
                        fromUri,
                        CacheItem.Status.ERROR
                    );
                    // A message is passed on with the URL. Without one, a generic ERROR with an
                    // empty FILE is sent.
                    String message = intent.getStringExtra("com.example.songs.app.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.songs.app.extra.FILE", fromUri);
                        broadcastIntent.putExtra("com.example.songs.app.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastFailure();
                    }
                    boolean broadcastCurrent = (
                        isCurrentCache || isPending(fromUri)
                    );
                    if (broadcastCurrent) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Ends the save named by savingFilename and ignores broadcasts for other names. Every outcome
     * frees savingFilename and then starts any waiting preload.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            if ("com.example.songs.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Marks everything up to now as saved. A later status change makes the cache
                    // unsaved again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.songs.app.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.songs.app.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (preloadFilename != null && preloadFilename.length() > 0) {
                        loadCache(preloadFilename);
                        preloadFilename = "";
                    }
                }
            }
            else if ("com.example.songs.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (preloadFilename != null && preloadFilename.length() > 0) {
                        loadCache(preloadFilename);
                        preloadFilename = "";
                    }
                }
            }
            else if ("com.example.songs.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is left unchanged, so the changes still count as unsaved.
                    broadcastFailure();
                    savingFilename = "";
                    if (preloadFilename != null && preloadFilename.length() > 0) {
                        loadCache(preloadFilename);
                        preloadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's result for downloads handed over by sendSetDownloaded. A pending key
     * lowers the count. SAVED always broadcasts DOWNLOADED, while CANCELLED and ERROR send
     * nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            if ("com.example.songs.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.songs.app.extra.PATH");
                    if (intent.getBooleanExtra("com.example.songs.app.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.example.songs.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.songs.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
            else if ("com.example.songs.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * CANCELLED, and FILE_NOT_FOUND and ERROR without MERGE_AND_DELETE, act only on the name in
     * loadingFilename: each sends a broadcast and frees that name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            if ("com.example.songs.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A MERGE_AND_DELETE load goes through mergeCache and does not clear
                    // loadingFilename. A plain load is applied when it is for the current file or
                    // the file being loaded, which then becomes current.
                    if (intent.getBooleanExtra("com.example.songs.app.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            // Stamping the access time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under currentFilename.
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFilename) ||
                        filename.equals(AudioCacheService.this.loadingFilename)) {
                        // If no map is registered under filename, setCurrentFilename starts from
                        // an empty map, and its loadCache call is skipped because loadingFilename
                        // still holds this name.
                        setCurrentFilename(filename, true);
                        if (filename.equals(preloadFilename)) {
                            preloadFilename = "";
                        }
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.songs.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.songs.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.songs.app.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is only recorded, so that isNotFound reports it; no
                    // broadcast is sent.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                }
                else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastFailure();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.songs.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored.
                if (!intent.getBooleanExtra("com.example.songs.app.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastFailure();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
