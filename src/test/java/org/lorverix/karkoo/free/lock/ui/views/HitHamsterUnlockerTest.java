/*
 * Taps each hamster of unlocker style "2" at its centre and checks the unlock path end to end.
 * Every child of the unlocker view that is not a ShiningTextView counts as a hamster. Each tap
 * must play the hit sound and clear the hamster's centre pixel. The activity must finish, with the
 * unlock sound, only after the last hamster is hit.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.ui.ALock;

public class HitHamsterUnlockerTest extends LockTest {

    @Test
    public void hittingEveryHamsterUnlocks() {
        // The style is written before open() so the activity is built with the hamster unlocker;
        // commit() writes at once, unlike apply().
        prefs().edit().putString("pref.unlocker.style", "2").commit();
        ALock a = open();
        ViewGroup unlocker = (ViewGroup) ((Workspace) a.getWorkspace()).getUnlockerView();
        List<View> hamsters = new ArrayList<View>();
        for (int i = 0; i < unlocker.getChildCount(); i++) {
            if (!(unlocker.getChildAt(i) instanceof ShiningTextView)) {
                hamsters.add(unlocker.getChildAt(i));
            }
        }
        // Two or three hamsters are accepted, so the test does not depend on one exact count.
        assertTrue(hamsters.size() >= 2 && hamsters.size() <= 3);

        for (View hamster : hamsters) {
            int x = hamster.getWidth() / 2;
            int y = hamster.getHeight() / 2;
            assertFalse(a.isFinishing());
            // The centre pixel must be drawn (non-zero) before the tap and read 0 after it, which
            // is how a hit hamster is told apart from one still showing.
            assertTrue(draw(hamster, 1).getPixel(x, y) != 0);
            touch(a, hamster, MotionEvent.ACTION_DOWN, x, y);
            touch(a, hamster, MotionEvent.ACTION_UP, x, y);
            assertTrue(played(R.raw.hit));
            assertEquals(0, draw(hamster, 6).getPixel(x, y));
            idle(500);
            // The unlock is checked at the end, so hits made before the unlocker is attached again
            // must still count toward it.
            if (hamster == hamsters.get(0)) {
                // Shown again: the unlocker is detached and attached.
                ((Workspace) a.getWorkspace()).setUnlockerView(unlocker);
                idle(0);
            }
        }
        // Checked false before every tap, so finishing here proves it waited for the last hamster.
        assertTrue(a.isFinishing());
        assertTrue(played(R.raw.unlock));
    }
}
