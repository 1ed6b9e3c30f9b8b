package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its signatures; the SDK 35
 * jar lacks it, so WallpaperManager fails to load without this empty class on the test classpath.
 */
public final class WallpaperDescription
{
}
