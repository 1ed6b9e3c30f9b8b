/*
 * Drives the Audio572961 screen under Robolectric from start to finish. The first start expands
 * and saves the bundled playlist, and a second start loads the saved file. Tapping a track shows a
 * progress dialog, then the tags read by MetadataFetchTask. A URL track that a local HttpServer
 * serves as an HTML page ends with the dialog gone and a toast. HostServices runs the services the
 * activity started, and waitFor pumps the main looper while background work finishes.
 */
package com.Galrovo.songs.safouanee;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio572961Test
{
	private final Application app = RuntimeEnvironment.getApplication();

	private Audio572961 start() throws Exception
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio572961.class.getName());
		Audio572961 activity = Robolectric.buildActivity(Audio572961.class, launcher).setup().get();
		// The activity's services run only when HostServices runs them, so the playlist is ready
		// before the test reads the list.
		new HostServices().runAll();
		return activity;
	}

	private static ListView tracks(Audio572961 activity)
	{
		return activity.findViewById(R.id.tracks);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 500 times at 20 ms intervals, about ten seconds, idling the main looper each
		// time so that posted results get delivered. The final assert fails if the condition never
		// held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// A hidden view counts as empty, so expecting "" also covers the fields the dialog hides.
		return view.isShown() ? view.getText().toString() : "";
	}

	@Test
	public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception
	{
		Audio572961 first = start();
		assertEquals(2, tracks(first).getAdapter().getCount());
		assertTrue(first.getFileStreamPath("Audio572961.playlist").exists());

		// Clearing the held playlist makes the second start read the saved file, which it then
		// reports as FRESH.
		Audio572961_PlaylistManager.setCurrentPlaylist(null);
		Audio572961 second = start();
		assertEquals(PlaylistStatus.FRESH, Audio572961_PlaylistManager.getStatus(second));
		assertEquals(2, tracks(second).getAdapter().getCount());
		assertEquals("Track one", ((Map<?, ?>) tracks(second).getAdapter().getItem(0)).get("title"));
	}

	@Test
	public void tappingATrackShowsProgressThenItsTags() throws Exception
	{
		// Robolectric keys retriever metadata by data source. Mapping a file descriptor to
		// "asset@" plus its offset lets the test register tags for the exact source
		// MetadataFetchTask sets from the asset's start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = app.getAssets().openFd("Audio572961/track_1.wav"))
		{
			DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning song");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Safouane");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Galrovo");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		}
		Audio572961 activity = start();
		tracks(activity).performItemClick(null, 0, 0);
		// Right after the tap, dialog 3 is a ProgressDialog, shown while the tags are fetched.
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);

		waitFor(() -> activity.showingTrackInfo);
		Dialog info = ShadowDialog.getLatestDialog();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Morning song", activity.trackInfoTitle);
		assertEquals("Artist: Safouane", text(info, R.id.track_info_artist));
		assertEquals("Album: Galrovo", text(info, R.id.track_info_album));
		assertEquals("Year: 2020", text(info, R.id.track_info_year));
		assertEquals(app.getResources().getStringArray(R.array.Audio572961_descriptions)[0], text(info, R.id.track_info_description));
		assertTrue(info.findViewById(R.id.track_info_image).isShown());

		info.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void aTrackWithoutFileShowsItsTextAndAnHtmlPageEndsInTheToast() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back to build the track URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] page = "<html>no audio here</html>".getBytes("UTF-8");
		server.createContext("/", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try
		{
			Playlist playlist = new Playlist("saved", "Saved");
			playlist.items.add(new AudioItem("", "Without file", "Only words", "asset"));
			playlist.items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/song", "Web song", "", "url"));
			// The saved playlist replaces the bundled one: a first track with no file and a second
			// track pointing at the local page.
			Audio572961_PlaylistManager.setCurrentPlaylist(playlist);
			app.startService(new Intent("com.Galrovo.songs.safouanee.Audio572961.PlaylistManager.action.SAVE", null, app, Audio572961_PlaylistManager.class)
					.putExtra("com.Galrovo.songs.safouanee.PlaylistManager.extra.FILENAME", "Audio572961.playlist"));
			// Runs the SAVE service so the file exists before the activity loads it.
			new HostServices().runAll();

			Audio572961 activity = start();
			tracks(activity).performItemClick(null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("Without file", activity.trackInfoTitle);
			assertEquals("Only words", text(info, R.id.track_info_description));
			assertEquals("", text(info, R.id.track_info_artist));
			info.dismiss();

			tracks(activity).performItemClick(null, 1, 1);
			// The page body reaches the activity as lastBadHtml while the progress dialog is still
			// showing.
			waitFor(() -> activity.lastBadHtml != null);
			assertEquals("<html>no audio here</html>", activity.lastBadHtml);
			assertTrue(shadowOf(activity).getDialogById(3).isShowing());

			// Only after fifteen seconds of main looper time is the progress dialog gone and the
			// toast shown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			assertNull(shadowOf(activity).getDialogById(3));
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			// Stops the server at once, even when an assertion failed.
			server.stop(0);
		}
	}
}
