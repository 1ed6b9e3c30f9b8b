/*
 * Launches the gallery activity under Robolectric and checks its thumbnail grid, the opening of a
 * photo in Gallery211215_Content, both action bars, the hidden ad slot, and the context actions
 * for setting a wallpaper and sharing. Context actions are driven by calling onContextItemSelected
 * with a RoboMenuItem whose group id picks the action: 1 for the wallpaper and 3 for sharing.
 * Permission requests, dialogs, started activities and toasts are read back through Robolectric
 * shadows. Each test launches its own activity through launch().
 */
package com.Galrovo.songs.safouanee;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Gallery211215Test
{
	private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();

	private Gallery211215 launch()
	{
		// The package's launch intent starts the activity as the launcher would, with that
		// intent's action and category.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Gallery211215.class, intent).setup().get();
	}

	private static RoboMenuItem item(int group)
	{
		// Only the group id matters to the tests; the item id stays 0.
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void gridShowsAThumbnailPerPhoto() throws Exception
	{
		Gallery211215 activity = launch();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Thumbnails can arrive after setup, so the test waits up to 500 rounds of 20 ms (about 10
		// seconds), idling the main looper, until the third cell has a drawable.
		for (int i = 0; i < 500 && ((ImageView) recycler.getChildAt(2).findViewById(R.id.thumbnail)).getDrawable() == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, recycler.getChildCount());
		for (int i = 0; i < 3; i++)
		{
			ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
			assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
			assertNull(thumbnail.getTag());
		}
		// The first thumbnail's bitmap is pinned at 120 pixels wide, against an intrinsic width of
		// 320 for the photo shown full size.
		assertEquals(120, ((BitmapDrawable) ((ImageView) recycler.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void clickOpensThePhotoFullSize()
	{
		Gallery211215 activity = launch();
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Gallery211215_Content.class.getName(), opened.getComponent().getClassName());

		Gallery211215_Content content = Robolectric.buildActivity(Gallery211215_Content.class, opened).setup().get();
		assertEquals(320, ((ImageView) content.findViewById(R.id.photo)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void framesHaveTitleHiddenAdSlotAndUpToTheParent()
	{
		Gallery211215 activity = launch();
		assertEquals("Gallery", activity.getSupportActionBar().getTitle());
		// The grid is the top screen, so home-as-up is off there, while the content screen's home
		// item leads back to the grid.
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());

		// index_position 0 picks the first photo for the content screen.
		Intent intent = new Intent(app, Gallery211215_Content.class).putExtra("index_position", 0);
		Gallery211215_Content content = Robolectric.buildActivity(Gallery211215_Content.class, intent).setup().get();
		assertEquals("Gallery", content.getSupportActionBar().getTitle());
		shadowOf(content).clickMenuItem(android.R.id.home);
		assertEquals(Gallery211215.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
		// Up both starts the grid activity and finishes the content screen.
		assertTrue(content.isFinishing());
	}

	@Test
	public void wallpaperItemAsksForTheStoragePermissionWithRationaleWhenDue()
	{
		Gallery211215 activity = launch();
		// With no rationale due, the request goes out at once and no dialog is shown.
		activity.onContextItemSelected(item(1));
		assertArrayEquals(new String[] { PERMISSION }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertNull(ShadowDialog.getLatestDialog());

		activity = launch();
		// Once a rationale is due, the permission message is shown first, and the request is made
		// only after the positive button, with request code 2.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
		activity.onContextItemSelected(item(1));
		assertNull(shadowOf(activity).getLastRequestedPermission());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.file_save_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void grantedWallpaperCopiesThePhotoOffersSetAsAndFallsBackToADirectSet() throws Exception
	{
		// SDK 35's media store takes no file path from an app, as this code gives it; the test stands
		// in an older device's media store, Robolectric's plain content resolver.
		ShadowContentResolver.registerProviderInternal("media", null);
		Gallery211215 activity = launch();
		activity.onContextItemSelected(item(1));
		shadowOf(app).grantPermissions(PERMISSION);
		// Reporting a grant with code 2 makes the activity copy photo_1 to Pictures/Galrovo
		// songs/wallpaper.jpg and start a chooser around an ATTACH_DATA intent.
		activity.onRequestPermissionsResult(2, new String[] { PERMISSION }, new int[] { PackageManager.PERMISSION_GRANTED });
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Galrovo songs/wallpaper.jpg");
		try (InputStream asset = app.getAssets().open("Gallery211215/gallery_1012884_833090_211215/photo_1.jpg"))
		{
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// With no app to answer the chooser, the photo is set directly; the change shows the toast.
		shadowOf(app).checkActivities(true);
		activity.onRequestPermissionsResult(2, new String[] { PERMISSION }, new int[] { PackageManager.PERMISSION_GRANTED });
		// The second copy does not overwrite the first but is written as wallpaper1.jpg.
		assertTrue(new File(copy.getParentFile(), "wallpaper1.jpg").exists());
		// The success toast waits for ACTION_WALLPAPER_CHANGED, so there is none before that
		// broadcast.
		assertNull(ShadowToast.getLatestToast());
		activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsAStreamThatTheProviderServes() throws Exception
	{
		Gallery211215 activity = launch();
		activity.onContextItemSelected(item(3));
		// Sharing starts a chooser whose inner intent carries a content URI; reading that URI back
		// through the resolver must give photo_1's bytes, the image/jpeg type and an exported
		// provider.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = app.getContentResolver().openInputStream(stream); InputStream asset = app.getAssets().open("Gallery211215/gallery_1012884_833090_211215/photo_1.jpg"))
		{
			assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
		}
		assertEquals("image/jpeg", app.getContentResolver().getType(stream));
		assertTrue(app.getPackageManager().resolveContentProvider(stream.getAuthority(), 0).exported);
	}
}
