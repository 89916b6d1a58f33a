// Robolectric's WallpaperManager shadow for SDK 35 names this class, which android-all 15 lacks:
// this empty one lets WallpaperManager load, so that setResource runs and is recorded.
package android.app.wallpaper;

/**
 * Must keep this package and name. It needs no members.
 */
public class WallpaperDescription {
}
