/*
 * Static helpers that load a battery background image from the app assets and turn strings into
 * numbers, returning defaults instead of throwing.
 */
package org.lorverix.karkoo.free.lock.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Utilities {

    public static Bitmap loadBatteryBitmap(Context context, int percent) {
        String fileName = null;

        if (percent == 100) {
            fileName = "BatteryBG_17.png";
        } else {
            // Integer division picks one of the indexed images: 50 gives 50 / 6 = 8, so
            // BatteryBG_8.png, and 99 gives 16, while 100 is handled above as 17.
            fileName = "BatteryBG_" + percent / 6 + ".png";
        }

        InputStream is = null;
        Bitmap bitmap = null;

        // Any failure to open or decode, such as a missing asset, is swallowed and null is
        // returned.
        try {
            is = context.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Throwable e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    public static int getInt(int radix, String str, int def) {
        try {
            // The text is parsed as a long and then cast to int, so values out of range wrap
            // instead of failing: "4294967297" gives 1. With radix 16, "ff" gives 255.
            def = str == null ? def : (int) Long.parseLong(str.trim(), radix);
        } catch (NumberFormatException nfe) {
            // ignored
        }

        return def;
    }

    public static int getInt(int radix, String str) {
        return getInt(radix, str, 0);
    }

    public static int getInt(String str, int def) {
        return getInt(10, str, def);
    }

    public static float getFloat(String str) {
        float v = 0;

        try {
            v = str == null ? 0 : Float.parseFloat(str.trim());
        } catch (NumberFormatException nfe) {
            // ignored
        }
        return v;
    }

    public static int getInt(String str) {
        return getInt(10, str);
    }

    public static long getLong(String str) {
        long l = 0L;

        try {
            l = str == null ? 0L : Long.parseLong(str.trim());
        } catch (NumberFormatException nfe) {
            // ignored
        }
        return l;
    }
}
