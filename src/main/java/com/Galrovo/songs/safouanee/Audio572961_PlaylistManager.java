/*
 * Loads a stored playlist file, expands the current playlist from string-array resources and saves
 * it, working through one intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences, so callers can poll it through the
 * static getStatus helpers. Each step reports its result by local broadcast. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save read, so a load
 * or setCurrentPlaylist must come first. A cancel intent sets flags on the main thread, and the
 * worker checks them after a load or an expand.
 */
package com.Galrovo.songs.safouanee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572961_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD_PLAYLIST = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.action.CANCEL";
	
	/**
	 * These go through LocalBroadcastManager, so only receivers in this process get them, and each
	 * carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extras use a shorter prefix than actions and broadcasts; getActionPrefix returns only the
	 * action prefix.
	 */
	private static final String EXTRA_FILENAME = "com.Galrovo.songs.safouanee.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Galrovo.songs.safouanee.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.Galrovo.songs.safouanee.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Galrovo.songs.safouanee.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Galrovo.songs.safouanee.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Galrovo.songs.safouanee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Galrovo.songs.safouanee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.Galrovo.songs.safouanee.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Galrovo.songs.safouanee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker, and both touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public Audio572961_PlaylistManager() {
        super("Audio572961_PlaylistManager");
    }
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {		
		// Cancelling here takes effect while the worker is busy; the cancel intent is still passed
		// to super and queued, but no branch in onHandleIntent handles it.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.Storage.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An unfinished load or save is cancelled unless the status is SAVING, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.state == Playlist.Storage.State.LOADING || loader.state == Playlist.Storage.State.SAVING))
			// loading or saving, cancel it
			loader.state = Playlist.Storage.State.CANCELLED;
		if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.EXPANDING))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null on cancel, FAILED state, a stale file, a missing file or an IOException. Cancel
	 * and FAILED leave the status untouched; the other cases set STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		loader = new Playlist.Storage();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				final long checkTimeMS = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.state == Playlist.Storage.State.FAILED)
					return null;
				final long ageMS = (checkTimeMS - loader.timestamp);
				// maxAgeMS 0 turns the check off, and a timestamp in the future counts as stale.
				// Example: maxAgeMS one day (86,400,000) and a 25-hour-old file (90,000,000) give
				// STALE.
				if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null playlist, null filename or empty filename all end as ERROR_SAVING, without touching
		// the file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Storage(playlist);
		if (loader == null)
			return;
		DataOutputStream dout = null;
		try {
			loader.state = Playlist.Storage.State.SAVING;
			// The inner catch marks the storage FAILED and rethrows to the outer catch. The
			// finally still flushes and closes the stream, and close runs even when flush throws.
			try {
				dout = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				loader.write(dout);
				loader.state = Playlist.Storage.State.DONE;
			} catch (final IOException e) {
				loader.state = Playlist.Storage.State.FAILED;
				throw e;
			} finally {
				if (dout != null) {
					try {
						dout.flush();
					} finally {
						dout.close();
					}
				}
			}
			// Reached only when writing, flushing and closing all succeeded.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (final IOException e) {
			// report the failed save
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes the preference synchronously on the worker, so getStatus sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.Galrovo.songs.safouanee.Audio572961.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
			return;		
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}

	public static String getActionPrefix() {
		return "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.";
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio572961_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	static Intent createExpandIntent(final Context context, final String filename, final int filesResID, final int titlesResID,
			final int descriptionsResID, final int trackTypesResID, final boolean saveAfterExpanding) {
		final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, context, Audio572961_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResID);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResID);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResID);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResID);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}
	
	/**
	 * UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Galrovo.songs.safouanee.Audio572961.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always puts 0, so the one-day default applies only to intents
				// built without this extra.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				
				playlist = loadPlaylist(filename, maxAgeMS);
				// A cancel is caught here through the flag, the loader's state, or an expander
				// still held from an earlier expand on this instance.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent intentPlaylistLoaded = new Intent();
						intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);						
						// currentPlaylist is set before the broadcast, so receivers can read it
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentPlaylistLoaded);
					}
				}
				else {
					Intent intentPlaylistNotLoaded = new Intent();
					intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the load was FAILED.
					intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
				}
			}							
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = playlist.id;
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, so savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					("".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						String[] files, titles, descriptions, trackTypes;
						expander = new Playlist.Expander(playlist.id, playlist.title);
						if (expander != null) {
							// Missing resource ids default to 0, which is not a valid resource, so
							// getStringArray throws Resources.NotFoundException.
							files = res.getStringArray(filesResID);
							titles = res.getStringArray(titlesResID);
							descriptions = res.getStringArray(descriptionsResID);
							trackTypes = res.getStringArray(trackTypesResID);
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expander.description = playlist.description;
							expander.coverArt = playlist.coverArt;
							// The expanded result is a new Playlist that keeps the original id and
							// title and copies author, genre, description and cover art.
							playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}
				// Checked after expanding, so a cancel during expansion is reported with the
				// original playlist id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which then becomes
					// currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent intentPlaylistExpanded = new Intent();
						intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);						
						currentPlaylist = playlist;
						intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentPlaylistExpanded);
					}
					// Saving happens only after a successful expand, and only after the expanded
					// broadcast has gone out.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds, so a load or expand must have set it
				// first.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
}
