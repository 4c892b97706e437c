package org.lorverix.karkoo.free.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.services.ALockService;
import org.lorverix.karkoo.free.lock.ui.views.SliderUnlocker;
import org.lorverix.karkoo.free.lock.ui.views.Workspace;
import org.robolectric.util.ReflectionHelpers;

public class ALockTest extends LockTest {

    @Test
    public void opensFullScreenWithStatusBarClockBackgroundAndSlider() {
        ALock a = open();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View clock = a.findViewById(R.id.digital_clock);
        assertEquals(a.findViewById(R.id.status_bar).getBottom(), clock.getTop());
        String time = ReflectionHelpers.getField(clock, "mTimeString");
        assertTrue(time, time.matches("(0\\d|1[0-2]):[0-5]\\d(AM|PM)"));
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd").format(new Date()),
                ReflectionHelpers.getField(clock, "mDateString"));
        assertTrue(((Workspace) a.getWorkspace()).getUnlockerView() instanceof SliderUnlocker);
        Bitmap screen = draw(a.getWindow().getDecorView(), 1);
        assertEquals(colour(R.drawable.wallpaper), screen.getPixel(160, 250));
        assertEquals(colour(R.drawable.status_bar_bg), screen.getPixel(100, 12));

        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertFalse(a.isFinishing());

        assertEquals(ALockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        assertFalse(shadowOf(km.newKeyguardLock("test")).isEnabled());
    }

    private void slide(ALock a, int toX) {
        View slider = ((Workspace) a.getWorkspace()).getUnlockerView();
        View button = a.findViewById(R.id.btn_slider);
        int y = button.getTop() + 10;
        touch(a, slider, MotionEvent.ACTION_DOWN, 10, y);
        touch(a, slider, MotionEvent.ACTION_MOVE, toX, y);
        touch(a, slider, MotionEvent.ACTION_UP, toX, y);
    }

    @Test
    public void slidingToTheFarRightUnlocksWithSound() {
        ALock a = open();
        slide(a, 400);
        assertFalse(a.isFinishing());
        idle(400);
        assertTrue(a.findViewById(R.id.digital_clock).getAnimation() instanceof TranslateAnimation);
        assertTrue(a.isFinishing());
        assertTrue(played(R.raw.unlock));
    }

    @Test
    public void unlockIsSilentWithSoundOff() {
        prefs().edit().putBoolean("pref.unlock.sound.on", false).commit();
        ALock a = open();
        slide(a, 400);
        idle(400);
        assertTrue(a.isFinishing());
        assertFalse(played(R.raw.unlock));
    }

    @Test
    public void releasedShortTheButtonSlidesBackAndTheHintShines() {
        ALock a = open();
        slide(a, 200);
        View button = a.findViewById(R.id.btn_slider);
        View hint = a.findViewById(R.id.tv_hint);
        assertFalse((Boolean) ReflectionHelpers.getField(hint, "mStart"));
        idle(400);
        assertEquals(0, button.getLeft());
        assertTrue((Boolean) ReflectionHelpers.getField(hint, "mStart"));
        assertFalse(a.isFinishing());
    }
}
