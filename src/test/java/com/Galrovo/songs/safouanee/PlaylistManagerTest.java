/*
 * Drives the playlist manager service with load, save, expand and cancel intents under
 * Robolectric, and checks the local broadcasts it sends, the status it records and the playlist it
 * leaves current. A receiver registered before each test writes every broadcast to got as the
 * action's last word, plus :STATUS when the status extra is present, so one run() yields a string
 * such as "PLAYLIST_NOT_LOADED:STALE". run() starts the service, drains its work through
 * HostServices, then reads and clears the buffer through got(). The current playlist is set and
 * read through static methods, so each test first sets it with header() or null.
 */
package com.Galrovo.songs.safouanee;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static com.Galrovo.songs.safouanee.Audio572961_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P prefixes the service's actions and broadcasts, while X prefixes its extras; the two
	 * prefixes differ.
	 */
	private static final String P = "com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.";
	private static final String X = "com.Galrovo.songs.safouanee.PlaylistManager.extra.";
	private final Application context = RuntimeEnvironment.getApplication();
	private final StringBuilder got = new StringBuilder();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(P + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(X + "STATUS");
				// P.length() + 10 skips the prefix and "broadcast." (10 characters), leaving only
				// the last word, for example PLAYLIST_SAVED.
				got.append(' ').append(i.getAction().substring(P.length() + 10)).append(status == null ? "" : ":" + status);
			}
		}, filter);
	}

	private String got() {
		// Idling first delivers any broadcast still queued on the main looper, then the buffer is
		// read and emptied.
		shadowOf(Looper.getMainLooper()).idle();
		String s = got.toString().trim();
		got.setLength(0);
		return s;
	}

	private String run(Intent intent) throws Exception {
		context.startService(intent);
		new HostServices().runAll();
		return got();
	}

	private Intent intent(String action, String filename) {
		return new Intent(P + "action." + action, null, context, Audio572961_PlaylistManager.class).putExtra(X + "FILENAME", filename);
	}

	private static String describe(Playlist p) {
		// Fields are joined with commas and each item follows a |, so a null field prints as null,
		// as the expected strings show for genre and description.
		StringBuilder s = new StringBuilder(p.id + "," + p.title + "," + p.author + "," + p.genre + "," + p.description + "," + p.coverArt);
		for (AudioItem i : p.items)
			s.append('|').append(i.file).append(',').append(i.title).append(',').append(i.description).append(',').append(i.trackType);
		return s.toString();
	}

	private void header() {
		// Playlist pl titled Songs, with author Ann and cover.jpg as cover art; genre and
		// description stay null.
		Playlist header = new Playlist("pl", "Songs");
		header.author = "Ann";
		header.coverArt = "cover.jpg";
		setCurrentPlaylist(header);
	}

	@Test
	public void expandSavesAndLoadReadsItBack() throws Exception {
		header();
		// Expand builds the items from the four string-array resources and, with
		// SAVE_AFTER_EXPANDING, saves to pl.dat, so EXPANDED is followed by SAVED; the expanded
		// playlist is the very object AudioService holds.
		Intent expand = intent("EXPAND", "pl.dat").putExtra(X + "SAVE_AFTER_EXPANDING", true)
			.putExtra(X + "FILES_RES_ID", R.array.Audio572961_files)
			.putExtra(X + "TITLES_RES_ID", R.array.Audio572961_titles)
			.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio572961_descriptions)
			.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio572961_track_types);
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand));
		assertEquals(PlaylistStatus.SAVED, getStatus(context));
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		// Clearing the current playlist shows that the load which follows reads pl.dat back from
		// storage.
		setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED", run(createLoadIntent(context, "pl.dat")));
		assertEquals(PlaylistStatus.FRESH, getStatus(context));
		assertEquals("pl,Songs,Ann,null,null,cover.jpg|Audio572961/track_1.wav,Track one,The first track,asset"
			+ "|Audio572961/track_2.wav,Track two,The second track,asset", describe(getCurrentPlaylist()));
	}

	@Test
	public void loadReportsMissingStaleAndBadFiles() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(createLoadIntent(context, "none.dat")));
		assertEquals(PlaylistStatus.NOT_FOUND, getStatus(context));
		header();
		assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "old.dat")));
		// Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS given to the
		// load, so the load reports STALE.
		Thread.sleep(20);
		assertEquals("PLAYLIST_NOT_LOADED:STALE", run(createLoadIntent(context, "old.dat").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
		assertEquals(PlaylistStatus.STALE, getStatus(context));
		try (FileOutputStream out = context.openFileOutput("bad.dat", 0)) {
			out.write("<html>".getBytes());
		}
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(createLoadIntent(context, "bad.dat")));
		assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(context));
		try (FileOutputStream out = context.openFileOutput("cut.dat", 0)) {
			// The first 20 bytes of a valid save make a cut-off file, which Storage.load rejects
			// with an IOException, leaving its state FAILED.
			out.write(Files.readAllBytes(context.getFileStreamPath("old.dat").toPath()), 0, 20);
		}
		Playlist.Storage storage = new Playlist.Storage();
		try {
			storage.load(context, "cut.dat");
			fail();
		} catch (IOException e) {
			assertEquals(Playlist.Storage.State.FAILED, storage.state);
		}
	}

	@Test
	public void saveNeedsPlaylistAndFilename() throws Exception {
		setCurrentPlaylist(null);
		// Saving with no current playlist, or with an empty file name, broadcasts
		// ERROR:ERROR_SAVING and writes no file.
		assertEquals("ERROR:ERROR_SAVING", run(intent("SAVE", "x.dat")));
		header();
		assertEquals("ERROR:ERROR_SAVING", run(intent("SAVE", "")));
		assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(context));
		assertFalse(context.getFileStreamPath("x.dat").exists());
	}

	@Test
	public void cancelEndsALoadAndStopsStorageAndExpander() throws Exception {
		header();
		getCurrentPlaylist().items.add(new AudioItem("a.wav", "A", null, "asset"));
		run(intent("SAVE", "c.dat"));
		// Building the service directly lets CANCEL go through onStartCommand before the load runs
		// through onHandleIntent, so the cancel is already in place when the load starts.
		Audio572961_PlaylistManager service = Robolectric.buildIntentService(Audio572961_PlaylistManager.class).create().get();
		service.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
		service.onHandleIntent(createLoadIntent(context, "c.dat"));
		assertEquals("ERROR:CANCELLED_LOADING", got());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(context));
		Playlist.Storage storage = new Playlist.Storage();
		// A Storage already marked CANCELLED stays cancelled through load, and a cancelled
		// Expander returns a playlist with no items.
		storage.state = Playlist.Storage.State.CANCELLED;
		storage.load(context, "c.dat");
		assertTrue(storage.isCancelled());
		Playlist.Expander expander = new Playlist.Expander("pl", "Songs");
		expander.cancel();
		String[] one = {"a.wav"};
		assertTrue(expander.expand(one, one, one, one).toPlaylist().items.isEmpty());
		assertTrue(expander.isCancelled());
	}
}
