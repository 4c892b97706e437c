// Stand-in for the host: android-all 15 lacks this class, which Robolectric's wallpaper shadow
// names; this empty class lets that shadow load.
package android.app.wallpaper;

/**
 * Has no members, unlike the platform class of this name.
 */
public class WallpaperDescription {
}
