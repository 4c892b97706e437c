/*
 * Feeds the status bar the system broadcasts and phone-listener calls it reacts to, then draws it
 * and compares pixels against each expected drawable's colour. battery() builds the battery
 * broadcast. assertIcons samples one pixel for the left icon and one per icon counted from the
 * right edge.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.ui.ALock;

public class StatusBarTest extends LockTest {

    /**
     * Only status, level and plugged are set, so any other battery extra the bar reads takes its
     * default.
     */
    private void battery(int status, int level, int plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** The icons from the right: battery, phone signal, then no SIM and Wi-Fi when shown. */
    private void assertIcons(View bar, int left, int... fromRight) {
        // Runs first so the work queued by the broadcasts is handled before the bar is drawn.
        idle(0);
        Bitmap b = draw(bar, 1);
        assertEquals(colour(left), b.getPixel(12, 12));
        for (int i = 0; i < fromRight.length; i++) {
            // Icons are 25 px apart from a point 15 px in from the right edge. On a 320 px bar,
            // icon 0 is read at x 305, icon 1 at 280 and icon 2 at 255.
            assertEquals("icon " + i, colour(fromRight[i]), b.getPixel(b.getWidth() - 15 - 25 * i, 12));
        }
    }

    @Test
    public void iconsFollowTheSystemBroadcasts() {
        ALock a = open();
        View bar = a.findViewById(R.id.status_bar);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // Charging at 50% over USB gives the USB icon on the left and the second frame of the
        // charge animation. The Wi-Fi RSSI of -50 gives the full Wi-Fi icon. Roaming with strength
        // 10 picks the "r" variant of signal level 3, which is the 8–15 band in the table below.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, BatteryManager.BATTERY_PLUGGED_USB);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
        shadowOf(phone).setIsNetworkRoaming(true);
        shadowOf(phone).getListener().onSignalStrengthChanged(10);
        assertIcons(bar, R.drawable.stat_sys_data_usb, R.drawable.stat_sys_battery_charge_anim2,
                R.drawable.stat_sys_r_signal_3, R.drawable.stat_sys_wifi_signal_4);

        // Unplugged at 15% shows battery_10 and clears the left icon. The network-state broadcast
        // carries no extras, and position 3 must then show background, so the Wi-Fi icon is gone.
        // An absent SIM turns the signal icon to null and adds the no-SIM icon.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 15, 0);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        assertIcons(bar, R.drawable.status_bar_bg, R.drawable.stat_sys_battery_10,
                R.drawable.stat_sys_signal_null, R.drawable.stat_sys_no_sim, R.drawable.status_bar_bg);

        // After destroy, a service state pushed through the shadow must not land in the static
        // ALock.sTelephonyServiceState. This shows the destroyed activity's listener no longer
        // writes it.
        lock.pause().stop().destroy();
        ServiceState state = new ServiceState();
        shadowOf(phone).setServiceState(state);
        assertNotSame(state, ALock.sTelephonyServiceState);
    }

    @Test
    public void phoneSignalLevelsFollowTheAsu() {
        ALock a = open();
        PhoneStateListener listener = shadowOf(app.getSystemService(TelephonyManager.class)).getListener();
        // ASU bands: 0 gives level 0, 1–3 level 1, 4–7 level 2, 8–15 level 3, 16–31 level 4. 99
        // gives level 0 again. No battery broadcast is sent, so the battery shows 100 and the left
        // spot shows background.
        int[][] asuToIcon = {{0, R.drawable.stat_sys_signal_0}, {1, R.drawable.stat_sys_signal_1},
                {3, R.drawable.stat_sys_signal_1}, {4, R.drawable.stat_sys_signal_2},
                {7, R.drawable.stat_sys_signal_2}, {8, R.drawable.stat_sys_signal_3},
                {15, R.drawable.stat_sys_signal_3}, {16, R.drawable.stat_sys_signal_4},
                {31, R.drawable.stat_sys_signal_4}, {99, R.drawable.stat_sys_signal_0}};
        for (int[] c : asuToIcon) {
            listener.onSignalStrengthChanged(c[0]);
            assertIcons(a.findViewById(R.id.status_bar), R.drawable.status_bar_bg,
                    R.drawable.stat_sys_battery_100, c[1]);
        }
    }
}
