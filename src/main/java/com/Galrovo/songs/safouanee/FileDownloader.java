/*
 * Handles each download request in turn on the service's single worker thread. It sends a
 * DOWNLOADING broadcast, makes an HTTP request with an optional Accept header, and checks the
 * status and content type. It then copies the body to the target file, sending throttled PROGRESS
 * broadcasts, and ends with one of DOWNLOADED, CANCELLED or ERROR. The cancelled flag is the only
 * state shared between threads: onDestroy sets it on the main thread and the copy loop reads it on
 * the worker.
 */
package com.Galrovo.songs.safouanee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on the IntentService worker thread.
 * Every broadcast carries the start intent's extras, so AudioCacheService can tell which cache file
 * and which autoplay request a result belongs to.
 */
public class FileDownloader extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read in the worker's copy loop, hence volatile;
     * nothing ever clears it.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A download still running when the service is stopped ends as CANCELLED.
     */
    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.example.songs.app.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.songs.app.extra.TO_PATH"));
        send(result(intent, "com.example.songs.app.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.songs.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes: 204 / 100 is 2, while 304 or 404 give 3 or 4. Those end as ERROR
            // with the status code and message, before any file is opened.
            if (code / 100 != 2) {
                sendError(intent, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused =
                intent.getStringArrayListExtra("com.example.songs.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null &&
                refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and receivers get that -1 as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long bytesReceived = 0;
            long lastProgressTime = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a stop takes effect only once the
                // current read returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesReceived += count;
                    // The first chunk is reported at once, later ones at most twice a second.
                    long now = System.currentTimeMillis();
                    if (lastProgressTime < 0 || now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = result(intent, "com.example.songs.app.FileDownloader.broadcast.PROGRESS");
                        // The byte count is cumulative, for example 16384 after two full 8 KiB
                        // reads.
                        progress.putExtra("com.example.songs.app.extra.PROGRESS_BYTES", bytesReceived);
                        progress.putExtra("com.example.songs.app.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws, before the IOException
                // handler below deletes the file.
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                send(result(intent, "com.example.songs.app.FileDownloader.broadcast.CANCELLED"));
            }
            else {
                send(result(intent, "com.example.songs.app.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            // Any I/O failure, including an unknown host or a dropped connection, removes the
            // partial file and reports the exception text as the error message.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent intent, String action)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start intent, so each broadcast repeats FROM_URI, TO_PATH and
        // any tags the caller added.
        broadcastIntent.putExtras(intent);
        return broadcastIntent;
    }

    private void sendError(Intent intent, String message)
    {
        Intent error = result(intent, "com.example.songs.app.FileDownloader.broadcast.ERROR");
        error.putExtra("com.example.songs.app.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent broadcastIntent)
    {
        // Local broadcasts reach only receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
