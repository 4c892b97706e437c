/*
 * Checks the colour unlocker, which the stored style "1" selects before every test. Tests drag the
 * cyclers with timed touches, render frames so the roll settles, and then read colour indexes, the
 * sounds played, the theme title and the saved config. Colour steps play tock and matching all
 * three colours unlocks. Theme choices are written to config.ini and restored after a restart.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.ui.ALock;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ColorUnlockerTest extends LockTest {

    @Before
    public void colourStyle() {
        prefs().edit().putString("pref.unlocker.style", "1").commit();
    }

    /** A slow drag down by more than half a colour, then the frames that roll it into place. */
    private static void flick(ALock a, View cycler) {
        // The drag starts at y 10 and moves down in 10 px steps to 80, taking 700 ms in all. Ten
        // frames then give the cycler 200 ms to roll into place.
        touch(a, cycler, MotionEvent.ACTION_DOWN, 20, 10);
        for (int y = 20; y <= 80; y += 10) {
            idle(100);
            touch(a, cycler, MotionEvent.ACTION_MOVE, 20, y);
        }
        touch(a, cycler, MotionEvent.ACTION_UP, 20, 80);
        draw(cycler, 10);
    }

    @Test
    public void flickingAllThreeToOneColourUnlocks() {
        ALock a = open();
        ColorCycler c2 = a.findViewById(R.id.cycler2);
        ColorCycler c3 = a.findViewById(R.id.cycler3);
        flick(a, c2);
        flick(a, c3);
        assertEquals(0, c2.getColorIndex());
        // After one flick each the colours still differ, so c3 needs one more step.
        assertEquals(1, c3.getColorIndex());
        assertTrue(played(R.raw.tock));
        idle(500);
        assertFalse(a.isFinishing());
        flick(a, c3);
        idle(500);
        assertTrue(a.isFinishing());
        assertTrue(played(R.raw.unlock));
        lock.pause().stop().destroy();
        // Each of the three flicks made its own tock player, and destroying ALock releases all of
        // them.
        assertEquals(3, players(R.raw.tock).size());
        for (ShadowMediaPlayer tock : players(R.raw.tock)) {
            assertEquals(ShadowMediaPlayer.State.END, tock.getState());
        }
    }

    @Test
    public void aFastDragOverTwoColoursStepsTwiceAndWraps() {
        ALock a = open();
        ColorCycler c2 = a.findViewById(R.id.cycler2);
        touch(a, c2, MotionEvent.ACTION_DOWN, 20, 110);
        idle(100);
        // The finger moves up by two cycler heights plus 10 px in 100 ms, so the cycler steps
        // twice and wraps round to index 0.
        touch(a, c2, MotionEvent.ACTION_MOVE, 20, 110 - 2 * c2.getHeight() - 10);
        idle(200);
        touch(a, c2, MotionEvent.ACTION_UP, 20, 110 - 2 * c2.getHeight() - 10);
        draw(c2, 10);
        assertEquals(0, c2.getColorIndex());
    }

    @Test
    public void stepsAreSilentWithSoundOff() {
        prefs().edit().putBoolean("pref.unlock.sound.on", false).commit();
        ALock a = open();
        flick(a, a.findViewById(R.id.cycler2));
        assertEquals(0, ((ColorCycler) a.findViewById(R.id.cycler2)).getColorIndex());
        assertFalse(played(R.raw.tock));
    }

    private static void tap(ALock a, View v) {
        touch(a, v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(a, v, MotionEvent.ACTION_UP, 5, 5);
        idle(0);
    }

    @Test
    public void arrowsCycleThemesAndTheChoiceIsRestoredAtTheNextStart() throws Exception {
        ALock a = open();
        TextView title = a.findViewById(R.id.txt_title);
        // Brazil is the default theme. Right goes forward and left goes back, wrapping from Brazil
        // to Spain.
        assertEquals("Brazil", title.getText().toString());
        tap(a, a.findViewById(R.id.bt_right));
        assertEquals("Cote d'Ivoire", title.getText().toString());
        tap(a, a.findViewById(R.id.bt_left));
        tap(a, a.findViewById(R.id.bt_left));
        assertEquals("Spain", title.getText().toString());
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "config/config.ini").toPath()));
        // The chosen theme is saved as a properties XML entry in config.ini.
        assertTrue(config, config.contains("<entry key=\"DefaultTheme\">Spain</entry>"));

        lock.pause().stop().destroy();
        newProcess();
        // After a restart, ALock shows the saved theme rather than the default.
        assertEquals("Spain", ((TextView) open().findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void spainRepeatsItsFirstColourThird() {
        // The manager works with only the application context, without ALock being opened.
        ColorThemeManager themes = ColorThemeManager.getInstance(app);
        assertFalse(themes.isSameBitmap(0, 2));
        themes.switchLeft();
        assertEquals("Spain", themes.getTitle());
        assertTrue(themes.isSameBitmap(0, 2));
        assertFalse(themes.isSameBitmap(0, 1));
        // A theme that repeats an image hands back the very same Bitmap object for both positions.
        assertSame(themes.getColor(0), themes.getColor(2));
    }
}
