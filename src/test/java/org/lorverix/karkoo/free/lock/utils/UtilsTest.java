/*
 * Covers the helpers in this package. PrefUtil reports which preferences differ from a snapshot.
 * Configuration must hold its values across a fresh process. Utilities parses numbers leniently
 * and maps battery levels to pictures.
 */
package org.lorverix.karkoo.free.lock.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;

public class UtilsTest extends LockTest {

    @Test
    public void prefUtilReportsWhatChangedSinceTheSnapshot() {
        PrefUtil.init(app);
        // The snapshot must come before the edits, because each changed flag compares the current
        // value with it. Rollover set to true reports no change, so it already held true in the
        // snapshot.
        PrefUtil.cacheOldValue();
        prefs().edit().putString(PrefUtil.P_UNLOCKER_STYLE, "2")
                .putBoolean(PrefUtil.P_DISPLAY_WALLPAPER, true)
                .putBoolean(PrefUtil.P_ROLLOVER_TO_UNLOCK, true).commit();
        assertTrue(PrefUtil.isUnlockerStyleChanged());
        assertTrue(PrefUtil.isDisplayWallpaperChanged());
        assertFalse(PrefUtil.isRollOverToUnlockChanged());
        assertFalse(PrefUtil.isAutoLockChanged());
        assertFalse(PrefUtil.isShowBatteryWhenChargingChanged());
        assertFalse(PrefUtil.isUnlockSoundOnChanged());
        assertEquals(2, PrefUtil.getUnlockerStyle());
        prefs().edit().putString(PrefUtil.P_UNLOCKER_STYLE, "slide").commit();
        // A style that is not a number reads as 0.
        assertEquals(0, PrefUtil.getUnlockerStyle());
    }

    @Test
    public void configurationStoresEveryTypeAsAStringThatOutlivesTheProcess() {
        Configuration c = Configuration.getInstance(app);
        c.setInteger("int", 12);
        c.setBoolean("bool", true);
        c.setString("text", "abc");
        c.setString("word", "true");
        c.saveConfiguration();

        // In-memory state is dropped here, so the values below come only from what
        // saveConfiguration wrote.
        newProcess();
        c = Configuration.getInstance(app);
        assertEquals(12, c.getInteger("int"));
        assertTrue(c.getBoolean("bool"));
        assertEquals("abc", c.getString("text"));
        // "abc" cannot be read as an integer, so the default 7 is returned.
        assertEquals(7, c.getInteger("text", 7));
        assertFalse(c.getBoolean("word", true));
        // Missing keys return the default that is passed in.
        assertTrue(c.getBoolean("missing", true));
        assertEquals("none", c.getString("missing", "none"));
    }

    @Test
    public void utilitiesParseLeniently() {
        assertEquals(12, Utilities.getInt(" 12 "));
        assertEquals(0, Utilities.getInt("abc"));
        assertEquals(5, Utilities.getInt(null, 5));
        // 4294967297 is 2^32 + 1; keeping only the low 32 bits leaves 1.
        assertEquals(1, Utilities.getInt("4294967297"));
        // The first argument is the radix, so "ff" in base 16 gives 255.
        assertEquals(255, Utilities.getInt(16, "ff"));
        assertEquals(1.5f, Utilities.getFloat("1.5"), 0);
        assertEquals(0f, Utilities.getFloat("x"), 0);
        assertEquals(0L, Utilities.getLong(null));
    }

    @Test
    public void eachBatteryLevelGetsItsPicture() throws IOException {
        // Pairs of a battery level and a file index: levels 0 and 5 both use BatteryBG_0, 6 uses
        // 1, 50 uses 8, 99 uses 16 and 100 uses 17. Only the top-left pixel is compared.
        int[][] levelToFile = {{0, 0}, {5, 0}, {6, 1}, {50, 8}, {99, 16}, {100, 17}};
        for (int[] c : levelToFile) {
            int expected = BitmapFactory.decodeStream(app.getAssets().open("BatteryBG_" + c[1] + ".png"))
                    .getPixel(0, 0);
            assertEquals("level " + c[0], expected, Utilities.loadBatteryBitmap(app, c[0]).getPixel(0, 0));
        }
    }
}
