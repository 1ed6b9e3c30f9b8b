/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that answers any path
 * ending in .html with a small text/html page and every other path with SONG as audio/mpeg. Each
 * test gets its service from service(), which also registers the shared receiver for the service's
 * local broadcasts. The test then drives work by starting commands or calling the service
 * directly, and drains the queued work with run(). Broadcasts collect in got, and last() picks the
 * newest one by action suffix, while progress keeps the notification as it stood at the latest
 * PROGRESS broadcast. tearDown destroys every controller built, unregisters the receiver and stops
 * the server.
 */
package com.Galrovo.songs.safouanee;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every extra name the service reads or sends; command() and the assertions append
	 * the key, as in X + "FROM_URI".
	 */
	private static final String X = "com.example.songs.app.extra.";
	/**
	 * Body served for every non-HTML path; its 20000-byte length is the value the progress
	 * notification's maximum must equal.
	 */
	private static final byte[] SONG = new byte[20000];
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller built by service(), so tearDown can destroy each; a test that destroys one
	 * early removes it from here first.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	/**
	 * Every broadcast heard, in order of arrival, shared by all services built in one test.
	 */
	private final List<Intent> got = new ArrayList<>();
	private HttpServer server;
	private String base;
	private Notification progress;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			got.add(intent);
			// The notification is captured while progress is being reported, because the test
			// checks its progress maximum only after the download has finished.
			if (intent.getAction().endsWith("PROGRESS"))
				progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = html ? "<html></html>".getBytes() : SONG;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// The body length is sent as the content length, so the service can know the total
			// size, 20000 for SONG.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown()
	{
		for (ServiceController<AudioCacheService> controller : services)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	/** Creates the service and binds to it as a client does; the test hears its broadcasts after it. */
	@SuppressWarnings("unchecked")
	private AudioCacheService service()
	{
		// Only create() is run on the controller; binding goes straight through onBind below.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		IntentFilter filter = new IntentFilter("com.example.songs.app.FileDownloader.broadcast.PROGRESS");
		for (String action : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED STATUS_CHANGE".split(" "))
			filter.addAction("com.example.songs.app.AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// last() reads only the newest match, so the tests don't depend on how many times one
		// broadcast is heard.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The binder hands back the instance the controller created, so the tests call its methods
		// directly.
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	private static void run(AudioCacheService service) throws Exception
	{
		// Called after every command or direct call, so the assertions that follow see its result.
		new HostServices().keep(service).runAll();
	}

	private Intent command(String action, String url)
	{
		// Explicit service intent with the action prefix and the source URL; SAVE_CACHE passes a
		// null url, which just sets a null extra.
		return new Intent(app, AudioCacheService.class).setAction("com.example.songs.app.AudioCache.action." + action).putExtra(X + "FROM_URI", url);
	}

	private void start(AudioCacheService service, Intent intent) throws Exception
	{
		app.startService(intent);
		run(service);
	}

	/** Downloads base + name + ".mp3" for the cache file name + ".cache" and returns its URL. */
	private String download(AudioCacheService service, String name) throws Exception
	{
		// The cache file is chosen before downloadFile, since the download is recorded in the
		// cache file that is current when it is queued.
		service.setCurrentFilename(name + ".cache", false);
		String url = base + name + ".mp3";
		service.downloadFile(url);
		run(service);
		return url;
	}

	/** The last broadcast heard that ends with action, or null. */
	private Intent last(String action)
	{
		// Walks all of got, overwriting found on each match, so the latest match wins; null when
		// nothing matched.
		Intent found = null;
		for (Intent intent : got)
			if (intent.getAction().endsWith(action))
				found = intent;
		return found;
	}

	@Test
	public void downloadCachesTheFileWithProgressAndAutoplayOnceAndRefusesHtml() throws Exception
	{
		AudioCacheService service = service();
		service.setCurrentFilename("c1.cache", false);
		String url = base + "a.mp3";
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
		start(service, command("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
		assertEquals(service.getCachePath(url), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The service's own broadcasts go through LocalBroadcastManager and are not recorded by
		// the application shadow, so the first recorded broadcast is the autoplay PLAY intent.
		assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second DOWNLOAD of the same URL finds it cached, answers ALREADY_IN_CACHE and leaves
		// the foreground state.
		start(service, command("DOWNLOAD", url));
		assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// b.html comes back as text/html, so the item ends in ERROR and the error message names
		// that type.
		start(service, command("DOWNLOAD", base + "b.html"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "b.html").status);
		assertEquals(base + "b.html", last("ERROR").getStringExtra(X + "FILE"));
		assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		AudioCacheService service = service();
		String url = download(service, "c2");
		File file = new File(service.getCachePath(url));
		assertTrue(file.exists());
		start(service, command("DELETE", url));
		// DELETED can arrive after run() returns, so the test polls up to 1000 times, 10 ms apart
		// (about 10 seconds), idling the main looper each time.
		for (int i = 0; i < 1000 && last("DELETED") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isAvailable(url));
		// A URL that was never cached gives false.
		assertFalse(service.deleteCache(base + "unknown.mp3"));
	}

	@Test
	public void savedCacheIsLoadedByAFreshServiceAndMergeLoadMarksMissingFile() throws Exception
	{
		AudioCacheService service = service();
		String url = download(service, "c3");
		File saved = app.getFileStreamPath("c3.cache");
		// The download has already written c3.cache; deleting it shows whether each SAVE_CACHE
		// writes the file again.
		assertTrue(saved.delete());
		// With ONLY_IF_CHANGED and nothing changed since the last write, no file appears; without
		// the flag the file is written.
		start(service, command("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true));
		assertFalse(saved.exists());
		start(service, command("SAVE_CACHE", null));
		assertTrue(saved.exists());

		String path = service.getCachePath(url);
		// The first service is destroyed and the registration for c3.cache is cleared, so the
		// fresh service has to read the saved file.
		services.remove(0).destroy();
		AudioCacheService.registerCache("c3.cache", null);
		AudioCacheService fresh = service();
		fresh.setCurrentFilename("c3.cache", false);
		run(fresh);
		assertEquals(path, fresh.getCachePath(url));
		assertTrue(fresh.isAvailable(url));

		// Asking AudioCacheLoader to merge a file that does not exist leaves that name marked as
		// not found.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "gone.cache").putExtra(X + "MERGE_AND_DELETE", true));
		run(fresh);
		assertTrue(AudioCacheService.isNotFound(app, "gone.cache"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
	{
		AudioCacheService service = service();
		service.setCurrentFilename("c4a.cache", false);
		String url = base + "c4.mp3";
		service.downloadFile(url);
		// The cache file is switched after the URL is queued but before the work runs; the result
		// still lands in c4a.cache, and the now-current cache does not list the URL.
		service.setCurrentFilename("c4b.cache", false);
		run(service);
		assertTrue(AudioCacheMap.load(app, "c4a.cache").isAvailable(url));
		assertFalse(service.isInCache(url));
		assertEquals(url, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void statusChangesReachTheListenerAndBroadcasts() throws Exception
	{
		AudioCacheService service = service();
		List<CacheItem.Status> heard = new ArrayList<>();
		service.setOnStatusChangeListener((key, status) -> heard.add(status));
		String url = download(service, "c5");
		// The listener hears the statuses in this order, and the STATUS_CHANGE broadcast carries
		// the status by name.
		assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), heard);
		assertEquals(url, last("STATUS_CHANGE").getStringExtra(X + "FILE"));
		assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
		assertTrue(service.isAvailable(url));
	}
}
