/*
 * Draws a lock-screen status strip from a ten-slot item array: buildItems fills the slots from
 * static ALock state (USB, SIM, Wi-Fi, battery, signal) and invalidates, and onDraw walks the
 * array twice to paint 25-pixel icons. Slots before the reverse marker are laid out left to right
 * from x = 0, and slots after it right to left from three pixels inside the right edge. A positive
 * slot value is a pixel gap, zero is an empty slot, and negative values select an icon. buildItems
 * must be called again whenever that ALock state changes, since onDraw only reads the array and
 * the live levels.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;

import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.ui.ALock;

public class StatusBar extends View {
    /**
     * Sized at ten slots by the constructor; buildItems writes at most two left entries and four
     * right entries, so the two groups never meet.
     */
    private int[] mItems;
    private static final int ITEM_UMS = -1;
    private static final int ITEM_WIFI = -2;
    private static final int ITEM_NO_SIM = -3;
    private static final int ITEM_NULL = 0;
    /**
     * Marker separating the left-aligned group from the right-aligned group; it is never drawn
     * itself.
     */
    private static final int ITEM_REVERSE = -4;
    private static final int ITEM_BATTERY = -5;
    private static final int ITEM_TELEPHONY_SIGNAL = -6;

    /**
     * Indexed directly by ALock.sLastWifiSignalLevel, so that level must be 0 to 3 whenever it is
     * not -1.
     */
    private static final int[] sWifiSignalImages = new int[] {
            R.drawable.stat_sys_wifi_signal_1,
            R.drawable.stat_sys_wifi_signal_2,
            R.drawable.stat_sys_wifi_signal_3,
            R.drawable.stat_sys_wifi_signal_4,
    };
    
    private static final int[] sSignalImages = new int[] {
        R.drawable.stat_sys_signal_0,
        R.drawable.stat_sys_signal_1,
        R.drawable.stat_sys_signal_2,
        R.drawable.stat_sys_signal_3,
        R.drawable.stat_sys_signal_4,
    };
    
    private static final int[] sSignalImages_r = new int[] {
        R.drawable.stat_sys_r_signal_0,
        R.drawable.stat_sys_r_signal_1,
        R.drawable.stat_sys_r_signal_2,
        R.drawable.stat_sys_r_signal_3,
        R.drawable.stat_sys_r_signal_4,
    };

    public StatusBar(Context context) {
        this(context, null);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItems = new int[10];
        buildItems();
    }

    /**
     * Right-side items are written from the last index backwards, so the battery is always
     * rightmost, then signal, then the no-SIM icon, then Wi-Fi. For example, with USB connected,
     * no SIM and Wi-Fi on, the array becomes UMS, REVERSE, four empty slots, WIFI, NO_SIM, SIGNAL,
     * BATTERY.
     */
    public void buildItems() {
        int len = mItems.length;
        // Clear every slot first so an item dropped since the last build, such as Wi-Fi after a
        // disconnect, leaves no stale entry.
        for (int i = 0; i < len; i++) {
            mItems[i] = ITEM_NULL;
        }

        int i = 0;
        int lastGravityLeft = len - 1;
        if (ALock.sUsbConnected) mItems[i++] = ITEM_UMS;
        // The marker always follows the left items; the first pass of onDraw stops here and the
        // second pass stops just after it.
        mItems[i++] = ITEM_REVERSE;
        mItems[lastGravityLeft--] = ITEM_BATTERY;
        mItems[lastGravityLeft--] = ITEM_TELEPHONY_SIGNAL;
        if (!ALock.sHasSimCard) {
            mItems[lastGravityLeft--] = ITEM_NO_SIM;
        }
        if (ALock.sWifiConnected) {
            mItems[lastGravityLeft--] = ITEM_WIFI;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = 0;
        int i = 0;
        int reversePosition = 0;
        int len = mItems.length;
        // Left pass: advance x past gaps, draw left icons, and remember where the marker sits;
        // reversePosition stays 0 if no marker is present.
        for (i = 0; i < len; i++) {
            int item = mItems[i];
            if (item > 0) {
                x += item;
                continue;
            } else if (item == ITEM_REVERSE) {
                reversePosition = i;
                break;
            }

            // Empty slots reach this switch, match no case, and so draw nothing and take no space.
            switch (item) {
            case ITEM_UMS:
                Drawable d = getResources().getDrawable(R.drawable.stat_sys_data_usb);
                d.setBounds(x, 0, x + 25, 25);
                d.draw(canvas);
                x += 25;
                break;
            }
        }

        len = mItems.length;
        // Each icon drawn moves x left by 25, so with width 480 the battery spans 452 to 477 and
        // the signal 427 to 452.
        x = getWidth() - 3;
        for (i = len - 1; i > reversePosition; i--) {
            int item = mItems[i];
            if (item > 0) {
                x -= item;
                continue;
            }
            Drawable d = null;
            switch (item) {
            case ITEM_NO_SIM:
                d = getResources().getDrawable(R.drawable.stat_sys_no_sim);
                d.setBounds(x - 25, 0, x, 25);
                d.draw(canvas);
                x -= 25;
                break;
            case ITEM_WIFI:
                // A level of -1 means no reading; the Wi-Fi slot is then skipped and takes no
                // space.
                if (ALock.sLastWifiSignalLevel != -1) {
                    d = getResources().getDrawable(sWifiSignalImages[ALock.sLastWifiSignalLevel]);
                    d.setBounds(x - 25, 0, x, 25);
                    d.draw(canvas);
                    x -= 25;
                }
                break;
            case ITEM_BATTERY:
                // Charging picks one of six frames in 20-point bands, so level 55 uses anim2 and
                // 100 or more uses anim5; otherwise the lowest band ends at 10, so 5 shows
                // battery_0 and 55 shows battery_40.
                if (ALock.sCharging) {
                    if (ALock.sBatteryLevel < 20) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_charge_anim0);
                    } else if (ALock.sBatteryLevel < 40) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_charge_anim1);
                    } else if (ALock.sBatteryLevel < 60) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_charge_anim2);
                    } else if (ALock.sBatteryLevel < 80) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_charge_anim3);
                    } else if (ALock.sBatteryLevel < 100) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_charge_anim4);
                    } else {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_charge_anim5);
                    }
                } else {
                    if (ALock.sBatteryLevel < 10) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_0);
                    } else if (ALock.sBatteryLevel < 20) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_10);
                    } else if (ALock.sBatteryLevel < 40) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_20);
                    } else if (ALock.sBatteryLevel < 60) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_40);
                    } else if (ALock.sBatteryLevel < 80) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_60);
                    } else if (ALock.sBatteryLevel < 100) {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_80);
                    } else {
                        d = getResources().getDrawable(R.drawable.stat_sys_battery_100);
                    }
                }
                d.setBounds(x - 25, 0, x, 25);
                d.draw(canvas);
                x -= 25;
                break;
            case ITEM_TELEPHONY_SIGNAL:
                if (!ALock.sHasSimCard) {
                    d = getResources().getDrawable(R.drawable.stat_sys_signal_null);
                } else {
                    final TelephonyManager phone = (TelephonyManager)getContext()
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    boolean roaming = phone == null ? false : phone.isNetworkRoaming();
                    int level = ALock.sTelephonySignal;
                    // Raw values are bucketed into 0 to 4 bars: zero, negatives and 99 give 0, 1
                    // to 3 give 1, 4 to 7 give 2, 8 to 15 give 3 and 16 or more give 4, so a value
                    // of 10 shows three bars.
                    if (level > 0 && level != 99) {
                        if (level >= 16)
                            level = 4;
                        else if (level >= 8)
                            level = 3;
                        else if (level >= 4)
                            level = 2;
                        else
                            level = 1;
                    } else {
                        level = 0;
                    }
                    d = getResources().getDrawable(
                            roaming ? sSignalImages_r[level] : sSignalImages[level]);
                }
                d.setBounds(x - 25, 0, x, 25);
                d.draw(canvas);
                x -= 25;
                break;
            }
        }
    }
}
