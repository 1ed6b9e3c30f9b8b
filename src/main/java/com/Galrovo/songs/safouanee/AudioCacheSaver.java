/*
 * onCreate enters the foreground before any intent is handled, as a service started with
 * startForegroundService must do promptly. onHandleIntent looks the map up in AudioCacheService,
 * writes it, and always broadcasts SAVED or ERROR with the filename.
 */
package com.Galrovo.songs.safouanee;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file. AudioCacheService starts it
 * as a foreground service, so it shows the download notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // AudioCacheUpdater uses the same notification id and the same notification.
        startForeground(R.id.audio_download_notification, notification(this));
    }

    /**
     * The notification that a service started with startForegroundService shows while it runs.
     */
    static Notification notification(Context context)
    {
        // The "audio_cache" channel must exist on Android 8 and later for this notification to
        // show.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_downloading))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
        // ERROR is the default, so a map that was never registered and an IOException while
        // writing both end here.
        String action = "com.example.songs.app.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // A null map means nothing is written.
        if (cache != null) {
            try {
                cache.save(this, filename);
                action = "com.example.songs.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.songs.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
