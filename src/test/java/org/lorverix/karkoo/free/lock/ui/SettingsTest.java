/*
 * Checks the Settings screen and how ALock reacts once Settings is left. Tests open Settings from
 * the menu or directly, toggle preferences by clicking list rows, then destroy Settings and look
 * at the SETTINGS_CHANGED broadcast, the unlocker view, the sensor listeners or the drawn
 * background. Changes take effect on ALock only after Settings is left, so every check follows
 * leave().
 */
package org.lorverix.karkoo.free.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ListView;

import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.ui.views.ColorUnlocker;
import org.lorverix.karkoo.free.lock.ui.views.SliderUnlocker;
import org.lorverix.karkoo.free.lock.ui.views.Workspace;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

public class SettingsTest extends LockTest {
    /**
     * The order must match the order of rows in the Settings list.
     */
    private static final String[] KEYS = {"pref.auto.lock", "pref.display.wallpaper",
            "pref.show.battery.when.charging", "pref.unlocker.style", "pref.roll.over.to.unlock",
            "pref.unlock.sound.on"};

    /**
     * Clicks every row whose preference has this key. A checkbox toggles, while the list
     * preference opens its choice dialog. idle(0) runs work posted by the click.
     */
    private static void tap(ActivityController<Settings> settings, String key) {
        ListView list = settings.get().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        idle(0);
    }

    private static void leave(ActivityController<Settings> settings) {
        // idle(0) after destroy lets receivers of anything sent on leaving run before the caller
        // checks.
        settings.pause().stop().destroy();
        idle(0);
    }

    @Test
    public void theMenuKeyOpensSettingsAndTheLockScreenAppliesAChange() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ALock a = open();
        // Roll-over is on by default, so ALock listens to the accelerometer.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle(0);
        // The options item with id 1 is the one that starts Settings, as the next assertion shows.
        assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());

        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, intent).setup();
        ListView list = settings.get().getListView();
        assertEquals(KEYS.length, list.getCount());
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i], ((Preference) list.getItemAtPosition(i)).getKey());
        }
        tap(settings, "pref.unlocker.style");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle(0);
        tap(settings, "pref.roll.over.to.unlock");
        // ALock still shows the slider while Settings is open. The change is applied only on
        // leaving.
        assertTrue(((Workspace) a.getWorkspace()).getUnlockerView() instanceof SliderUnlocker);
        leave(settings);
        assertTrue(((Workspace) a.getWorkspace()).getUnlockerView() instanceof ColorUnlocker);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** Taps the preferences in Settings and leaves it; tells whether that broadcast SETTINGS_CHANGED. */
    private boolean changeInSettings(String... keys) {
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        for (String key : keys) {
            tap(settings, key);
        }
        // Broadcasts sent while the rows were tapped are cleared, so only those sent on leaving
        // are checked.
        shadowOf(app).clearBroadcastIntents();
        leave(settings);
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("org.lorverix.karkoo.free.lock.SETTINGS_CHANGED".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void leavingBroadcastsAfterAnyChangeOnly() {
        // Leaving without a change must not broadcast.
        assertFalse(changeInSettings());
        for (String key : KEYS) {
            // Tapping the style row only opens its dialog and changes nothing, so it is skipped.
            if (!key.equals("pref.unlocker.style")) {
                assertTrue(key, changeInSettings(key));
            }
        }
    }

    @Test
    public void displayWallpaperShowsTheSystemWallpaperAndFollowsSettings() throws Exception {
        Bitmap wallpaper = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.MAGENTA);
        // A flat 320x480 magenta system wallpaper lets one background pixel tell the two
        // backgrounds apart.
        WallpaperManager.getInstance(app).setBitmap(wallpaper);
        prefs().edit().putBoolean("pref.display.wallpaper", true).commit();
        ALock a = open();
        assertEquals(Color.MAGENTA, draw(a.getWindow().getDecorView(), 1).getPixel(160, 250));

        // Each call toggles the preference once: first to the built-in wallpaper, then back to the
        // system one.
        changeInSettings("pref.display.wallpaper");
        assertEquals(colour(R.drawable.wallpaper), draw(a.getWindow().getDecorView(), 1).getPixel(160, 250));
        changeInSettings("pref.display.wallpaper");
        assertEquals(Color.MAGENTA, draw(a.getWindow().getDecorView(), 1).getPixel(160, 250));
        lock.pause().stop().destroy();
        // A freshly opened ALock reads the saved preference and shows the system wallpaper again.
        assertEquals(Color.MAGENTA, draw(open().getWindow().getDecorView(), 1).getPixel(160, 250));
    }
}
