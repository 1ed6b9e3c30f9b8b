/*
 * onHandleIntent reads the file named by the FILENAME extra, hands the map to
 * AudioCacheService.registerCache and answers with a local broadcast whose action tells the
 * outcome. A map is registered only when the read succeeds.
 */
package com.Galrovo.songs.safouanee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a map and registers it under that name. The result
 * broadcast echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.songs.app.extra.FILENAME");
        String action;
        // FileNotFoundException is caught first because it is a subclass of IOException, so a
        // missing file and other read failures get separate actions.
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            action = "com.example.songs.app.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.songs.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.example.songs.app.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.songs.app.extra.FILENAME", filename);
        // Defaults to false when absent and is passed back unchanged; this service does not act on
        // it.
        broadcastIntent.putExtra(
            "com.example.songs.app.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.songs.app.extra.MERGE_AND_DELETE", false)
        );
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
