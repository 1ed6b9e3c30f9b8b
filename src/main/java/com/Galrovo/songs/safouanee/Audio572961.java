/*
 * onCreate registers a local receiver for the playlist manager's three broadcasts and starts a
 * load. A not-loaded answer makes the screen build the playlist from resources and start an
 * expand; a loaded or expanded answer fills the list. Tapping a row shows progress dialog 3, arms
 * a timeout and reads the track's tags, and the trackInfo fields feed dialog 2 when it is built.
 * onDestroy cancels the pending timeout and unregisters the receiver.
 */
package com.Galrovo.songs.safouanee;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio screen: lists the playlist's tracks, and shows a track's info when it is tapped. The
 * callbacks of the track info live in Audio572961$16 to Audio572961$19, so this class keeps fewer
 * than 16 anonymous classes.
 */
public class Audio572961 extends AndromoActivity
{
	/**
	 * The same name is passed to both the load and the expand intents.
	 */
	private static final String PLAYLIST_FILENAME = "Audio572961.playlist";

	/**
	 * How long dialog 3 waits for the track info before it gives up.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

	private final static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	String lastBadHtml;
	/**
	 * Package-private so the separate callback classes can set them; dialog 2 reads them only when
	 * it is built.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	Bitmap trackInfoImage;
	boolean showingTrackInfo = false;

	/**
	 * Bound to the main looper, so the timeout and the empty-file callback run on the thread that
	 * owns the dialogs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Holds only the most recent timeout; cancelTrackInfoDialog removes whatever this refers to.
	 */
	private Runnable trackInfoTimeout;
	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
	private ListView trackList;
	/**
	 * Indexed by list position in the click listener, so it must stay the list the adapter rows
	 * were built from.
	 */
	private List<AudioItem> tracks = new ArrayList<>();

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle Methods

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio572961_activity_title);

		trackList = findViewById(R.id.tracks);
		trackList.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));

		// Each action is the manager's prefix plus "broadcast." plus a name; PlaylistReceiver
		// tells them apart by the name suffix alone.
		String prefix = Audio572961_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so an answer sent as soon as the service runs is not
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// The load comes first; expandPlaylist runs only when the manager answers
		// PLAYLIST_NOT_LOADED.
		startService(Audio572961_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	public void onDestroy()
	{
		cancelTrackInfoDialog();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

		super.onDestroy();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Playlist

	private final class PlaylistReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any other action, LOADED or EXPANDED, shows the manager's current playlist.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
			{
				expandPlaylist();
			}
			else
			{
				showTracks(Audio572961_PlaylistManager.getCurrentPlaylist());
			}
		}
	}

	/**
	 * Builds the playlist from its resource arrays when there is no saved one, and saves it after.
	 */
	private void expandPlaylist()
	{
		Playlist playlist = new Playlist(getString(R.string.Audio572961_playlist_id), getString(R.string.Audio572961_playlist_title));
		playlist.author = getString(R.string.Audio572961_playlist_author);
		playlist.genre = getString(R.string.Audio572961_playlist_genre);
		playlist.description = getString(R.string.Audio572961_playlist_description);
		playlist.coverArt = getString(R.string.Audio572961_playlist_cover_art);
		// Made current before the expand starts; the expand intent carries only the filename, the
		// resource array ids and a flag, not the playlist.
		Audio572961_PlaylistManager.setCurrentPlaylist(playlist);

		startService(Audio572961_PlaylistManager.createExpandIntent(this, PLAYLIST_FILENAME, R.array.Audio572961_files,
				R.array.Audio572961_titles, R.array.Audio572961_descriptions, R.array.Audio572961_track_types, true));
	}

	private void showTracks(Playlist playlist)
	{
		// A broadcast can arrive while there is no current playlist; the list is then left as it
		// was.
		if (playlist == null)
		{
			return;
		}

		// tracks now shares the playlist's AudioItem objects, so updateTrackInfo's title change
		// reaches the playlist but not the rows already built.
		tracks = playlist.items;

		// One map per track, bound to text1 and text2 of the two-line layout; SimpleAdapter shows
		// a null description as empty text.
		List<Map<String, String>> rows = new ArrayList<>();

		for (AudioItem item : tracks)
		{
			Map<String, String> row = new HashMap<>();
			row.put("title", item.title);
			row.put("description", item.description);
			rows.add(row);
		}

		trackList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Track Info

	/**
	 * Shows dialog 3 while the track's tags are read. If no answer comes in time, Audio572961$19
	 * closes it and says that the track info could not be had.
	 */
	void showTrackInfo(AudioItem item)
	{
		// Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
		showDialog(3);

		// Armed before either branch, so the post and the fetch both start with the 15-second
		// timeout already pending.
		trackInfoTimeout = new Audio572961$19(this);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);

		// A track with no file has no tags to read, so Audio572961$18 is posted to the main looper
		// instead of a fetch; it runs after this method returns.
		if ((item.file == null) || "".equals(item.file))
		{
			handler.post(new Audio572961$18(this, item));
		}
		else
		{
			new MetadataFetchTask(this, new Audio572961$16(this, item)).execute(item);
		}
	}

	/**
	 * The tag title, when there is one, replaces the item's title.
	 */
	void updateTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Null metadata, or a null or empty tag title, keeps the item's own title. The metadata is
		// still passed on as it is, null included.
		if ((metadata != null) && (metadata.title != null) && !"".equals(metadata.title))
		{
			item.title = metadata.title;
		}

		// A new Audio572961$17 handles the details on each call; this method itself changes only
		// the title.
		new Audio572961$17(this, item).onTrackDetails(metadata);
	}

	void cancelTrackInfoDialog()
	{
		// With no timeout pending, including a second call, this does nothing.
		if (trackInfoTimeout != null)
		{
			handler.removeCallbacks(trackInfoTimeout);
			trackInfoTimeout = null;
		}
	}

	void clearTrackInfoImage()
	{
		trackInfoImage = null;
	}

	/**
	 * The track info image is the playlist's cover art.
	 */
	void setDialogTrackInfoImage()
	{
		// Cleared first, so a missing or unreadable cover leaves no image from an earlier track.
		trackInfoImage = null;

		Playlist playlist = Audio572961_PlaylistManager.getCurrentPlaylist();

		if ((playlist != null) && (playlist.coverArt != null) && !"".equals(playlist.coverArt))
		{
			// coverArt is an asset path. decodeStream returns null for data it cannot decode, and
			// dialog 2 hides a null image.
			try (InputStream in = getAssets().open(playlist.coverArt))
			{
				trackInfoImage = BitmapFactory.decodeStream(in);
			}
			catch (IOException e)
			{
				// An asset that cannot be opened only loses the image; the dialog still shows.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// onCreateDialog runs once per id until the dialog is removed, so the trackInfo
				// fields must be set before showDialog(2).
				View view = getLayoutInflater().inflate(R.layout.track_info_dialog, null);
				setTrackInfoText(view, R.id.track_info_artist, R.string.track_info_artist, trackInfoArtist);
				setTrackInfoText(view, R.id.track_info_album, R.string.track_info_album, trackInfoAlbum);
				setTrackInfoText(view, R.id.track_info_year, R.string.track_info_year, trackInfoYear);
				setTrackInfoText(view, R.id.track_info_shoutcast, R.string.track_info_shoutcast, trackInfoShoutcast);
				// Label id 0 shows the description as it is, without a format.
				setTrackInfoText(view, R.id.track_info_description, 0, trackInfoDescription);

				ImageView image = view.findViewById(R.id.track_info_image);
				image.setImageBitmap(trackInfoImage);
				// GONE rather than INVISIBLE, so a missing image takes up no room.
				image.setVisibility((trackInfoImage != null) ? View.VISIBLE : View.GONE);

				// OK has no listener of its own; it closes the dialog, which fires the dismiss
				// listener below.
				Dialog dialog = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setView(view).setPositiveButton(android.R.string.ok, null).create();
				// Built anew for each track, so it is removed once dismissed.
				dialog.setOnDismissListener(d ->
				{
					showingTrackInfo = false;
					removeDialog(2);
				});
				return dialog;
			}

			case 3:
			{
				// Left cancelable, as dialogs are by default; dismissing it does not cancel the
				// pending timeout.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				return progress;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * An empty value hides its line; a label, when given, is a format with the value as argument.
	 */
	private void setTrackInfoText(View view, int viewId, int labelResId, String value)
	{
		TextView text = view.findViewById(viewId);

		// Hidden rather than blanked, so an absent field takes no line.
		if ((value == null) || "".equals(value))
		{
			text.setVisibility(View.GONE);
		}
		else
		{
			// For example, album "Live" with R.string.track_info_album gives getString(label,
			// "Live"), the label's format with the value filled in.
			text.setText((labelResId != 0) ? getString(labelResId, value) : value);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// AndromoActivity

	@Override
	public String[] getParentClassNamesArray()
	{
		// The first entry of this shared string array is the screen that Up starts.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// hasParent does not read the "material" argument.
		return activityHelper.hasParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio572961_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
}
