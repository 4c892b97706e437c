/*
 * Checks ALockService on its own and together with ALock. The first test watches which activity
 * the service's screen-off receiver starts under each call state and with auto-lock on or off. The
 * second reads the keyguard lock's enabled flag as ALock and the service go through their
 * lifecycles.
 */
package org.lorverix.karkoo.free.lock.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.ui.ALock;
import org.robolectric.Robolectric;

public class ALockServiceTest extends LockTest {

    /**
     * Fires screen-off, runs the receivers, and returns the activity intent they started, or null
     * if none. getNextStartedActivity consumes the intent, so each call sees only what its own
     * broadcast caused.
     */
    private Intent screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void screenOffLocksOnlyWithNoCallAndAutoLockOn() {
        // Only the service is built here. Any ALock start must therefore come from the service's
        // own receiver.
        Robolectric.buildService(ALockService.class).create();
        assertEquals(ALock.class.getName(), screenOff().getComponent().getClassName());

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(screenOff());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(screenOff());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The call state is back at idle at this point, so the auto-lock preference is the only
        // thing left that can stop the lock.
        prefs().edit().putBoolean("pref.auto.lock", false).commit();
        assertNull(screenOff());
    }

    private boolean keyguardEnabled() {
        return shadowOf(app.getSystemService(KeyguardManager.class).newKeyguardLock("test")).isEnabled();
    }

    @Test
    public void keyguardStaysDisabledWhileBoundAndReturnsOnLeavingWithAutoLockOff() {
        open();
        lock.pause().stop().restart();
        // Restarting ALock starts the service again. Robolectric only records that start intent,
        // so it is fed into onStartCommand by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(keyguardEnabled());
        lock.pause().stop().destroy();
        assertFalse(keyguardEnabled());
        // The keyguard comes back only when the service itself is destroyed, not when ALock is.
        service.onDestroy();
        assertTrue(keyguardEnabled());

        open();
        prefs().edit().putBoolean("pref.auto.lock", false).commit();
        // With auto-lock off, leaving ALock alone re-enables the keyguard, even though the service
        // is still alive.
        lock.pause().stop().destroy();
        assertTrue(keyguardEnabled());
    }
}
