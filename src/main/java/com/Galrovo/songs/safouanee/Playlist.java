/*
 * A playlist model plus two ways to build one. Storage moves a playlist to and from an app-private
 * file in a versioned binary format, and its result feeds the Playlist(Storage, Context)
 * constructor. Expander builds a playlist from parallel string arrays and returns it through
 * toPlaylist. Both keep a volatile state that another thread may set to CANCELLED, and both check
 * it once per track. A cancel therefore stops at the next track boundary.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist: its header and its tracks.
 */
public class Playlist {
	public String id;
	public String title;
	public String author;
	public String genre;
	public String description;
	public String coverArt;
	public final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

	/** A playlist with only the id and title of its header, no tracks yet. */
	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** The playlist that storage loaded. */
	public Playlist(Storage storage, Context context) {
		// Requires storage to hold a playlist, either after a load that reached DONE or because it
		// was built with one; otherwise storage.playlist is null here and this throws.
		this(storage.playlist.id, storage.playlist.title);
		author = storage.playlist.author;
		genre = storage.playlist.genre;
		description = storage.playlist.description;
		coverArt = storage.playlist.coverArt;
		// The tracks go into this playlist's own list, but the AudioItem objects themselves are
		// shared.
		items.addAll(storage.playlist.items);
	}

	/**
	 * Reads a playlist from an app-private file, or writes one. The service sets state to CANCELLED
	 * from another thread, so a load checks it before each track.
	 */
	public static class Storage {
		public enum State {
			LOADING,
			SAVING,
			CANCELLED,
			FAILED,
			DONE
		}

		/**
		 * Written first in every file and checked first on load; a file starting with any other
		 * number is refused.
		 */
		private static final int VERSION = 1;

		public volatile State state;
		/** Millis when the file was written. */
		public long timestamp;
		private Playlist playlist;

		public Storage() {
			state = State.LOADING;
		}

		public Storage(Playlist playlist) {
			state = State.SAVING;
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException. A file that is not a playlist or ends early
		 * throws IOException and leaves state FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			// The file is opened before the try, so a missing file throws without reaching the
			// catch, and state stays LOADING.
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				if (in.readInt() != VERSION)
					throw new IOException("not a playlist file: " + filename);
				timestamp = in.readLong();
				// Java evaluates arguments left to right, so id is read before title, matching the
				// order write uses; the same holds for the four track strings below.
				final Playlist loaded = new Playlist(readString(in), readString(in));
				loaded.author = readString(in);
				loaded.genre = readString(in);
				loaded.description = readString(in);
				loaded.coverArt = readString(in);
				for (int count = in.readInt(); count > 0; count--) {
					// A cancelled load returns without setting playlist, and the finally block
					// still closes the stream.
					if (isCancelled())
						return;
					loaded.items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				playlist = loaded;
				state = State.DONE;
			} catch (final IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}

		/**
		 * Writes an int version, a long timestamp, six header strings, an int track count, then
		 * four strings per track. It leaves both state and closing the stream to the caller.
		 */
		public void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeInt(VERSION);
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.title);
			writeString(out, playlist.author);
			writeString(out, playlist.genre);
			writeString(out, playlist.description);
			writeString(out, playlist.coverArt);
			out.writeInt(playlist.items.size());
			for (final AudioItem item : playlist.items) {
				writeString(out, item.file);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			// Each string is stored as a presence flag, then modified UTF-8 with a two-byte
			// length. Null therefore survives the round trip, while a string over 65535 encoded
			// bytes makes writeUTF throw.
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null)
				out.writeUTF(s);
		}
	}

	/**
	 * Makes a playlist's tracks from parallel string arrays, one track per file. cancel() may come
	 * from another thread; expand stops before the next track.
	 */
	public static class Expander {
		public enum State {
			PENDING,
			EXPANDING,
			CANCELLED,
			DONE
		}

		public String author;
		public String genre;
		public String description;
		public String coverArt;
		public volatile State state = State.PENDING;
		private final String id;
		private final String title;
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Synchronized with moveTo, so a cancel cannot land between that method's check and its
		 * write and then be overwritten.
		 */
		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** A cancelled expander keeps state CANCELLED. */
		private synchronized boolean moveTo(State next) {
			if (isCancelled())
				return false;
			state = next;
			return true;
		}

		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!moveTo(State.EXPANDING))
				return this;
			// Every array must be at least as long as files, or indexing the shorter one throws.
			for (int i = 0; i < files.length; i++) {
				if (isCancelled())
					return this;
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			moveTo(State.DONE);
			return this;
		}

		/**
		 * Copies whatever items exist, so a cancelled expansion gives a partial track list. The
		 * public header fields must be set before this call.
		 */
		public Playlist toPlaylist() {
			final Playlist playlist = new Playlist(id, title);
			playlist.author = author;
			playlist.genre = genre;
			playlist.description = description;
			playlist.coverArt = coverArt;
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
