/*
 * Base for Robolectric tests that run the app with native graphics. newProcess resets shared
 * preferences, the gInstance singletons and ALock's static status fields, so every test, or a
 * later part of one test, starts as a fresh process would. open() creates a real ALockService and
 * registers its binder with the shadow application before ALock is built, so the activity binds to
 * that same instance. The other helpers advance the main looper, render views to bitmaps, inject
 * touches relative to a view, and find the media players created for a raw sound since the last
 * reset.
 */
package org.lorverix.karkoo.free.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.lorverix.karkoo.free.lock.services.ALockService;
import org.lorverix.karkoo.free.lock.ui.ALock;
import org.lorverix.karkoo.free.lock.ui.views.ColorThemeManager;
import org.lorverix.karkoo.free.lock.utils.AppData;
import org.lorverix.karkoo.free.lock.utils.Configuration;
import org.lorverix.karkoo.free.lock.utils.PrefUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as the phone does: each test starts as a new process, opens ALock with the real
 * ALockService bound, and looks at what the screen draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LockTest {
    protected Application app;
    /**
     * Controller of the ALock built by the last open(). Tests drive its lifecycle (pause, stop,
     * destroy) through it.
     */
    protected ActivityController<ALock> lock;
    /**
     * The service built by the last open(), whose binder ALock receives when it binds.
     */
    protected ALockService service;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * This is public so tests can also call it mid-test to act as a restart. It must therefore
     * clear every static holder that a fresh process would not carry over.
     */
    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric runs all tests in one JVM, so static singletons and stored preferences would
        // otherwise leak from one test into the next.
        PrefUtil.clear();
        for (Class<?> c : new Class<?>[] {AppData.class, Configuration.class, ColorThemeManager.class}) {
            ReflectionHelpers.setStaticField(c, "gInstance", null);
        }
        // These statics are fixed to the same values before every test, so the status bar starts
        // from identical state in each run.
        ALock.sCharging = false;
        ALock.sBatteryLevel = 100;
        ALock.sUsbConnected = false;
        ALock.sTelephonySignal = -1;
        // Sounds play for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        players.clear();
        // Every player shadow created from here on is recorded, so players(rawId) can later find
        // it by its data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Another app on the phone, which holds none of this app's permissions. */
    protected Context otherApp() throws Exception {
        // Installing the package in the shadow package manager is what lets createPackageContext
        // succeed. Broadcasts sent from the returned context come from a sender that holds none of
        // this app's permissions.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(info);
        return app.createPackageContext(info.packageName, 0);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected ALock open() {
        // The service is built first so that the binder registered below is this instance's.
        // ALock's bindService then reaches the object the tests hold in service.
        service = Robolectric.buildService(ALockService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ALockService.class), service.onBind(null));
        // setup runs create, start, postCreate, resume and visible, so views are laid out before
        // tests measure them. idle(0) then runs work posted during startup, such as the service
        // connection callback.
        lock = Robolectric.buildActivity(ALock.class).setup();
        idle(0);
        return lock.get();
    }

    protected static void idle(long millis) {
        // idleFor moves the fake clock forward by millis and runs every main-looper task due by
        // then. With 0 it runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the view as the screen would, frames times, letting time pass between frames. */
    protected static Bitmap draw(View view, int frames) {
        // The bitmap takes the view's current size, so the view must already be laid out. A zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            // Each frame is preceded by 20 ms, so 10 frames give animations 200 ms of time. The
            // erase clears the previous frame, so only the last frame is returned.
            idle(20);
            bitmap.eraseColor(0);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    protected int colour(int drawableId) {
        Bitmap b = BitmapFactory.decodeResource(app.getResources(), drawableId);
        // The centre pixel stands in for the colour of a flat drawable, and tests compare it with
        // pixels drawn on screen.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** A finger on the screen at the given point of a view. */
    protected static void touch(Activity activity, View view, int action, float x, float y) {
        // MotionEvent coordinates are window-relative, so the view's window offset is added. For
        // example, a touch at (10, 20) on a view whose window offset is (0, 300) is dispatched at
        // (10, 320).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The players made for the sound. */
    protected List<ShadowMediaPlayer> players(int rawId) {
        // This is the URI form a player's data source must equal to be counted. A player set up
        // for the same resource through another URI form would not match.
        DataSource source = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + rawId);
        List<ShadowMediaPlayer> made = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            if (source.equals(p.getDataSource())) {
                made.add(p);
            }
        }
        return made;
    }

    /** Whether the sound was started by a player of its own. */
    protected boolean played(int rawId) {
        for (ShadowMediaPlayer p : players(rawId)) {
            // Only a player still in STARTED counts. One that was started and has since stopped or
            // been released no longer does.
            if (p.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }
}
