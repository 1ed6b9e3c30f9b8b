/*
 * Takes one AudioItem and opens its file either as an app asset or as a temporary download. It
 * reads title, artist, album and year into a TrackMetadata, storing missing tags as empty strings.
 * Failures are recorded in errorCode and errorMessage on the background thread. onPostExecute then
 * passes them to the callback's onError on the UI thread, or passes the metadata to
 * onTrackMetadata. As with any AsyncTask, an instance can be executed only once.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a track's tags in the background with MediaMetadataRetriever: an asset track through its
 * file descriptor, a URL track after fetching it over HTTP. The callback runs on the UI thread.
 */
final class MetadataFetchTask extends AsyncTask<AudioItem, Void, TrackMetadata>
{
	interface Callback
	{
		void onTrackMetadata(TrackMetadata metadata);

		/**
		 * @param code ERROR_HTML or ERROR_HTTP_STATUS, with the page text as message, or ERROR_OTHER
		 */
		void onError(String message, int code);
	}

	static final int ERROR_HTML = -1;
	static final int ERROR_OTHER = -2;
	static final int ERROR_HTTP_STATUS = -3;

	private final Context context;
	private final Callback callback;
	private String errorMessage;
	private int errorCode;

	MetadataFetchTask(Context context, Callback callback)
	{
		// Keeping the application context means the running task holds no activity.
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AudioItem... items)
	{
		// Only the first item is read; any further arguments are ignored.
		String file = items[0].file;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		File download = null;

		try
		{
			// Any other string is opened as an asset path, and a missing asset throws and ends as
			// ERROR_OTHER.
			if (file.startsWith("http://") || file.startsWith("https://"))
			{
				download = fetch(file);

				if (download == null)
				{
					return null;
				}

				retriever.setDataSource(download.getAbsolutePath());
			}
			else
			{
				try (AssetFileDescriptor descriptor = context.getAssets().openFd(file))
				{
					// The offset and length select the track's bytes inside the packed file that
					// openFd describes.
					retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			}

			TrackMetadata metadata = new TrackMetadata();
			metadata.title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return metadata;
		}
		catch (Exception e)
		{
			errorCode = ERROR_OTHER;
			// String.valueOf turns a null message into the text "null".
			errorMessage = String.valueOf(e.getMessage());
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// The temporary download is removed whether extraction succeeded or failed.
			if (download != null)
			{
				download.delete();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		if (metadata != null)
		{
			callback.onTrackMetadata(metadata);
		}
		else
		{
			callback.onError(errorMessage, errorCode);
		}
	}

	private static String extract(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);

		return (value != null) ? value : "";
	}

	/**
	 * Fetches the track into the cache folder, or returns null with the error set when the server
	 * answers with an error status or an HTML page instead of audio.
	 */
	private File fetch(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

		try
		{
			// Codes of 400 and above end here, with the error body as the message; read gives ""
			// when there is no error stream.
			if (connection.getResponseCode() >= 400)
			{
				errorCode = ERROR_HTTP_STATUS;
				errorMessage = read(connection.getErrorStream());
				return null;
			}

			String type = connection.getContentType();

			// The check is a prefix match, so "text/html; charset=utf-8" also counts as a page and
			// its text becomes the message.
			if ((type != null) && type.startsWith("text/html"))
			{
				errorCode = ERROR_HTML;
				errorMessage = read(connection.getInputStream());
				return null;
			}

			// A uniquely named file in the cache folder, which doInBackground deletes after
			// extraction.
			File file = File.createTempFile("track", null, context.getCacheDir());

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				copy(in, out);
			}

			return file;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException
	{
		if (in == null)
		{
			return "";
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try (InputStream stream = in)
		{
			copy(stream, out);
		}

		// The page bytes are decoded as UTF-8, whatever charset the server named.
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8 * 1024];
		int count;

		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
	}
}
