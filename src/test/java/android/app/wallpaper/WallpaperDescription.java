package android.app.wallpaper;

/**
 * Robolectric's wallpaper shadow names this SDK 36 type in its methods; SDK 35, which the tests
 * run, lacks it, so without this empty type WallpaperManager cannot load under the tests.
 */
public final class WallpaperDescription
{
}
