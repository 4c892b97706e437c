/*
 * Runs the lock screen end to end: layout and drawing, the clock's time zone handling,
 * slide-to-unlock, roll-over unlock through accelerometer events, and the SMS popup. Each test
 * opens ALock through LockTest, drives it with touches, sensor events or broadcasts, and then
 * checks whether the activity is finishing and which sounds started. Package-private members such
 * as marks, StateMark and STATE_UP are reached directly because the test shares ALock's package.
 */
package org.lorverix.karkoo.free.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.services.ALockService;
import org.lorverix.karkoo.free.lock.ui.views.SliderUnlocker;
import org.lorverix.karkoo.free.lock.ui.views.Workspace;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class ALockTest extends LockTest {

    @Test
    public void opensFullScreenWithStatusBarClockBackgroundAndSlider() {
        ALock a = open();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View clock = a.findViewById(R.id.digital_clock);
        // The clock must start exactly where the status bar ends.
        assertEquals(a.findViewById(R.id.status_bar).getBottom(), clock.getTop());
        String time = ReflectionHelpers.getField(clock, "mTimeString");
        // Matches a 12-hour time with a two-digit hour from 00 to 12 and an AM or PM suffix, with
        // no space before it.
        assertTrue(time, time.matches("(0\\d|1[0-2]):[0-5]\\d(AM|PM)"));
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd").format(new Date()),
                ReflectionHelpers.getField(clock, "mDateString"));
        assertTrue(((Workspace) a.getWorkspace()).getUnlockerView() instanceof SliderUnlocker);
        Bitmap screen = draw(a.getWindow().getDecorView(), 1);
        // One point lies in the background area and the other inside the status bar. Each is
        // compared with the centre colour of its drawable.
        assertEquals(colour(R.drawable.wallpaper), screen.getPixel(160, 250));
        assertEquals(colour(R.drawable.status_bar_bg), screen.getPixel(100, 12));

        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
            a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Back and home must not close the lock screen.
        assertFalse(a.isFinishing());

        assertEquals(ALockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        // Opening the lock screen starts the service, and the keyguard is disabled while it runs.
        assertFalse(shadowOf(km.newKeyguardLock("test")).isEnabled());

        SimpleDateFormat india = new SimpleDateFormat("hh:mma");
        india.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        // The expected time is computed before the broadcast. If a minute turns in between, the
        // clock may show either value, so both are accepted.
        String before = india.format(new Date());
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "GMT+05:30"));
        idle(0);
        time = ReflectionHelpers.getField(clock, "mTimeString");
        assertTrue(time, time.equals(before) || time.equals(india.format(new Date())));
    }

    private void slide(ALock a, int toX) {
        View slider = ((Workspace) a.getWorkspace()).getUnlockerView();
        View button = a.findViewById(R.id.btn_slider);
        // The touch starts 10 px in from the slider's left edge, at the button's height, then
        // moves to toX and is released there.
        int y = button.getTop() + 10;
        touch(a, slider, MotionEvent.ACTION_DOWN, 10, y);
        touch(a, slider, MotionEvent.ACTION_MOVE, toX, y);
        touch(a, slider, MotionEvent.ACTION_UP, toX, y);
    }

    @Test
    public void slidingToTheFarRightUnlocksWithSound() throws Exception {
        ALock a = open();
        // The unlock action sent from an app without this app's permissions must be ignored, even
        // after 400 ms.
        otherApp().sendBroadcast(new Intent("org.lorverix.karkoo.free.lock.UNLOCK"));
        idle(400);
        assertFalse(a.isFinishing());
        slide(a, 400);
        // Releasing at the far right does not finish at once. A translate animation runs first,
        // and the finish follows within 400 ms.
        assertFalse(a.isFinishing());
        idle(400);
        assertTrue(a.findViewById(R.id.digital_clock).getAnimation() instanceof TranslateAnimation);
        assertTrue(((Workspace) a.getWorkspace()).getUnlockerView().getAnimation() instanceof TranslateAnimation);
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
    public void releasedOnePixelShortTheButtonSlidesBackAndTheHintShines() {
        ALock a = open();
        View button = a.findViewById(R.id.btn_slider);
        View hint = a.findViewById(R.id.tv_hint);
        int top = button.getTop();
        assertTrue(top > 0);
        // The release point is one pixel short of where the button's left edge reaches the right
        // end. For example, with a 320 px workspace and an 80 px button, the press at 10 and
        // release at 249 moves the edge to 239 instead of 240.
        slide(a, 10 + a.getWorkspace().getWidth() - button.getWidth() - 1);
        // The hint does not shine while the button slides back, and it shines again once the
        // button is home.
        assertFalse((Boolean) ReflectionHelpers.getField(hint, "mStart"));
        assertEquals(top, button.getTop());
        idle(400);
        assertEquals(0, button.getLeft());
        assertEquals(top, button.getTop());
        assertTrue((Boolean) ReflectionHelpers.getField(hint, "mStart"));
        assertFalse(a.isFinishing());
    }

    private SensorManager sensors() {
        return app.getSystemService(SensorManager.class);
    }

    private ALock openWithAccelerometer() {
        // The sensor must exist before open(), since ALock registers for the accelerometer while
        // starting.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return open();
    }

    private void tilt(float z) {
        Sensor acc = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Only the z axis is set: a positive value means face up and a negative value means face
        // down.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[] {0, 0, z}).build());
    }

    @Test
    public void rollingOverAndBackUnlocks() {
        ALock a = openWithAccelerometer();
        tilt(9.8f);
        // Up then down is not enough to unlock. Only a third flip back up completes the roll.
        tilt(-9.8f);
        idle(400);
        assertFalse(a.isFinishing());
        tilt(9.8f);
        idle(400);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aFlipMoreThanTwoSecondsAfterTheLastStartsOver() {
        ALock a = openWithAccelerometer();
        // A mark 2500 ms old is outside the two-second window, so the following flips start a new
        // sequence. Afterwards marks holds just those two flips.
        a.marks.push(a.new StateMark(ALock.STATE_UP, System.currentTimeMillis() - 2500));
        tilt(-9.8f);
        tilt(9.8f);
        idle(400);
        assertFalse(a.isFinishing());
        assertEquals(2, a.marks.size());
    }

    @Test
    public void rollOverOffListensToNoSensor() {
        prefs().edit().putBoolean("pref.roll.over.to.unlock", false).commit();
        openWithAccelerometer();
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }

    private void sms(Context sender) {
        // An SMS-DELIVER pdu from +15125551234 saying "Hi".
        String hex = "00040B915121551532F400007920111223108002C834";
        byte[] pdu = new byte[hex.length() / 2];
        // Each pair of hex digits becomes one byte of the pdu.
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        sender.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}));
        idle(0);
    }

    @Test
    public void anSmsPopsUpAndCloseDismissesItButReplyUnlocksIntoTheComposer() throws Exception {
        ALock a = open();
        sms(otherApp());
        // The SMS receiver demands the broadcaster permission, so the copy sent from another app
        // shows no popup.
        assertNull(ShadowDialog.getLatestDialog());
        // The phone's SMS dispatcher holds BROADCAST_SMS; here the app's context stands for it.
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
        sms(app);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("+15125551234", shadowOf(popup).getTitle().toString());
        assertEquals("Hi", shadowOf(popup).getMessage().toString());
        // The positive button only dismisses the popup and leaves the screen locked.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);
        assertFalse(popup.isShowing());
        assertFalse(a.isFinishing());

        sms(app);
        popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button unlocks and starts a SENDTO composer addressed to the sender.
        popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(400);
        assertTrue(a.isFinishing());
        Intent composer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("smsto:+15125551234", composer.getDataString());
    }
}
