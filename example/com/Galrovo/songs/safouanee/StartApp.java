/*
 * Smoke-runs the app under Robolectric with native graphics. For each launcher activity it builds
 * and sets up the activity, lets a HostServices run what it starts, then prints the visible texts
 * and draws the decor view into a PNG.
 */
package com.Galrovo.songs.safouanee;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches every launcher activity of the manifest the way the launcher does, runs the
 * services it starts, prints each screen's title and texts and saves a PNG of it under target/.
 * Run it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The same query the home screen makes: the MAIN action and the LAUNCHER category, limited
		// to this package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
		// An empty manifest is not a failure: the loop below does nothing and the test passes.
		if (entries.isEmpty())
		{
			System.out.println("The manifest has no launcher entry yet.");
		}
		for (ResolveInfo entry : entries)
		{
			Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			// A new host for each activity, so services left running by one screen never receive
			// the next screen's intents.
			HostServices host = new HostServices();
			// Twenty rounds with a 50 ms pause give work on other threads about a second of wall
			// time to post back. Each round reruns the starts that this work caused and idles the
			// main looper to deliver them.
			for (int i = 0; i < 20; i++)
			{
				host.runAll();
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + entry.activityInfo.name + ": " + activity.getTitle());
			printTexts(root);
			// The decor view has its size after setup's layout pass; createBitmap throws when the
			// width or height is zero.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The file is named after the activity's simple class name, and the target folder must
			// already exist or the stream fails.
			File png = new File("target", activity.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   saved " + png);
		}
	}

	/**
	 * Depth-first walk in child order. isShown also checks ancestors, so texts under a hidden
	 * container are visited but not printed.
	 */
	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
