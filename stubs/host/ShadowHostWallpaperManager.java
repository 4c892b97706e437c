// Stand-in for the phone's wallpaper service: Robolectric's WallpaperManager keeps the bitmap that
// setBitmap is given but hands out no drawable; this shadow answers getDrawable with it.
package host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * getDrawable gives null when no system bitmap was set, unlike Android, which then returns the
 * built-in default wallpaper.
 */
@Implements(WallpaperManager.class)
public class ShadowHostWallpaperManager extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bitmap == null ? null
                : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
