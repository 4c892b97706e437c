/*
 * Sends a charging broadcast at 50% and checks that the battery picture appears in the gap between
 * the clock and the unlocker. It then checks that switching the preference off brings back the
 * wallpaper there.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.view.View;

import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.ui.ALock;

public class WorkspaceTest extends LockTest {

    @Test
    public void chargingShowsThePictureForTheLevelBetweenClockAndUnlocker() throws Exception {
        ALock a = open();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50));
        idle(0);
        // Samples the midpoint of the gap, for example a clock bottom of 100 and an unlocker top
        // of 300 give y 200, at x 160.
        int y = (a.findViewById(R.id.digital_clock).getBottom()
                + ((Workspace) a.getWorkspace()).getUnlockerView().getTop()) / 2;
        View screen = a.getWindow().getDecorView();
        Bitmap level = BitmapFactory.decodeStream(app.getAssets().open("BatteryBG_8.png"));
        // Level 50 maps to BatteryBG_8, as the mapping table in UtilsTest also requires.
        assertEquals(level.getPixel(0, 0), draw(screen, 1).getPixel(160, y));

        prefs().edit().putBoolean("pref.show.battery.when.charging", false).commit();
        // No new battery broadcast is sent, so the preference change alone must remove the
        // picture.
        assertEquals(colour(R.drawable.wallpaper), draw(screen, 1).getPixel(160, y));
    }
}
