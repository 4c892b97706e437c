/*
 * Reads lock-screen options from the app's default SharedPreferences through static state and
 * detects which options changed between two moments. init must run before the getters return
 * stored values; until then, or after clear, each getter logs and returns its built-in default.
 * cacheOldValue takes a snapshot of every option into the s-prefixed fields, and each isXChanged
 * method compares that snapshot with the current stored value.
 */
package org.lorverix.karkoo.free.lock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.lorverix.karkoo.free.lock.DevConfig;

public class PrefUtil {
    public static final String P_UNLOCKER_STYLE = "pref.unlocker.style";
    public static final String P_AUTO_LOCK = "pref.auto.lock";
    public static final String P_DISPLAY_WALLPAPER = "pref.display.wallpaper";
    public static final String P_SHOW_BATTERY_WHEN_CHARGING = "pref.show.battery.when.charging";
    public static final String P_ROLLOVER_TO_UNLOCK = "pref.roll.over.to.unlock";
    public static final String P_UNLOCK_SOUND_ON = "pref.unlock.sound.on";

    private static SharedPreferences sPref = null;
    private static Context sContext = null;

    private static int sUnlockerStyle;
    private static boolean sAutoLock;
    private static boolean sDisplayWallpaper;
    private static boolean sShowBatteryWhenCharging;
    private static boolean sRollOverToUnlock;  
    private static boolean sUnlockSoundOn;

    /**
     * Only the first Context is used; later calls do nothing until clear() resets both fields.
     */
    public static void init(Context context) {
        if (sContext == null) {
            sContext = context;
            sPref = PreferenceManager.getDefaultSharedPreferences(sContext);
        }
    }

    public static void clear() {
        sContext = null;
        sPref = null;
    }

    /**
     * Call this before the settings can change. Without it the snapshot fields keep the Java
     * defaults of 0 and false, so for example isAutoLockChanged reports true while auto lock has
     * its default value of on.
     */
    public static void cacheOldValue() {
        sDisplayWallpaper = shouldDisplayWallpaper();
        sAutoLock = shouldAutoLock();
        sShowBatteryWhenCharging = shouldShowBatteryWhenCharging();
        sUnlockerStyle = getUnlockerStyle();
        sRollOverToUnlock = shouldRollOverToUnlock();
        sUnlockSoundOn = shouldUnlockSoundOn();
    }

    public static int getUnlockerStyle() {
        if (sPref == null) {
            Log.d(DevConfig.LOG_TAG, "sPref is null");
            return 0;
        }

        // The style is stored as a string and parsed as base 10: "2" gives 2, while a missing key
        // or non-numeric text gives 0.
        return Utilities.getInt(sPref.getString(P_UNLOCKER_STYLE, String.valueOf(0)));
    }

    public static boolean shouldShowBatteryWhenCharging() {
        if (sPref == null) {
            Log.d(DevConfig.LOG_TAG, "sPref is null");
            return true;
        }

        return sPref.getBoolean(P_SHOW_BATTERY_WHEN_CHARGING, true);
    }

    public static boolean shouldRollOverToUnlock() {
        if (sPref == null) {
            Log.d(DevConfig.LOG_TAG, "sPref is null");
            return true;
        }

        return sPref.getBoolean(P_ROLLOVER_TO_UNLOCK, true);
    }
    
    public static boolean shouldUnlockSoundOn() {
        if (sPref == null) {
            Log.d(DevConfig.LOG_TAG, "sPref is null");
            return true;
        }

        return sPref.getBoolean(P_UNLOCK_SOUND_ON, true);
    }

    public static boolean shouldDisplayWallpaper() {
        if (sPref == null) {
            Log.d(DevConfig.LOG_TAG, "sPref is null");
            return false;
        }

        return sPref.getBoolean(P_DISPLAY_WALLPAPER, false);
    }

    public static boolean isUnlockerStyleChanged() {
        // The style is an int, so a direct comparison is used here in place of the XOR used for
        // the boolean options.
        return sUnlockerStyle != getUnlockerStyle();
    }

    public static boolean isAutoLockChanged() {
        // XOR is true only when the snapshot and the current value differ: true ^ false gives
        // true, and true ^ true gives false.
        return sAutoLock ^ shouldAutoLock();
    }

    public static boolean isDisplayWallpaperChanged() {
        return sDisplayWallpaper ^ shouldDisplayWallpaper();
    }

    public static boolean isShowBatteryWhenChargingChanged() {
        return sShowBatteryWhenCharging ^ shouldShowBatteryWhenCharging();
    }

    public static boolean isRollOverToUnlockChanged() {
        return sRollOverToUnlock ^ shouldRollOverToUnlock();
    }
    
    public static boolean isUnlockSoundOnChanged() {
        return sUnlockSoundOn ^ shouldUnlockSoundOn();
    }

    public static boolean shouldAutoLock() {
        if (sPref == null) {
            Log.d(DevConfig.LOG_TAG, "sPref is null");
            return true;
        }

        return sPref.getBoolean(P_AUTO_LOCK, true);
    }

}
