/*
 * onHandleIntent acts only on SET_DOWNLOADED. Path and persistent are set before the status, so
 * when setStatus notifies the map's listener of DOWNLOADED, the entry is already available if its
 * file exists. Like AudioCacheSaver, it runs in the foreground under the shared download
 * notification.
 */
package com.Galrovo.songs.safouanee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in AUDIO_CACHE_FILENAME and saves that file. The map registered under the
 * name is used when there is one, otherwise the file itself (or a new map when it does not exist
 * yet). The result broadcast carries the start intent's extras, autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action ends without a broadcast.
        if ("com.example.songs.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.example.songs.app.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.songs.app.extra.KEY");
            String action = "com.example.songs.app.AudioCacheUpdater.broadcast.ERROR";
            try {
                // A registered map is changed in place, so every holder of it sees the download;
                // otherwise the change goes only to the file.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map with no delete listener; other read
                        // errors end in ERROR.
                        cache = new AudioCacheMap(null);
                    }
                }
                // setPath creates the entry when KEY is new.
                cache.setPath(key, intent.getStringExtra("com.example.songs.app.extra.PATH"));
                cache.setPersistent(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, filename);
                action = "com.example.songs.app.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
            }
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // putExtras copies every extra of the start intent, so KEY, PATH, AUDIO_CACHE_FILENAME
            // and any others come back with the result.
            broadcastIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
