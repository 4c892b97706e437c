/*
 * Checks theme plugins delivered as THEME_REGISTER broadcasts. Before each test, three flat images
 * are written to a cache folder and the service is created so its receiver can install themes.
 * Each registration's result is read from the latest toast. Installed themes are copied under
 * appData/themes/<title> and are loaded by ColorThemeManager only after a restart.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.lorverix.karkoo.free.lock.LockTest;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.services.ALockService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ColorThemeManagerTest extends LockTest {
    private File plugin;

    @Before
    public void pluginImages() throws IOException {
        // Three 56x120 flat images, black, yellow and red, serve as the left, middle and right
        // colours.
        plugin = new File(app.getCacheDir(), "plugin");
        plugin.mkdirs();
        int[] colours = {Color.BLACK, Color.YELLOW, Color.RED};
        for (int i = 0; i < 3; i++) {
            Bitmap b = Bitmap.createBitmap(56, 120, Bitmap.Config.ARGB_8888);
            b.eraseColor(colours[i]);
            try (FileOutputStream out = new FileOutputStream(new File(plugin, i + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The app's long-lived part listens for plugins.
        Robolectric.buildService(ALockService.class).create();
    }

    private String register(Intent theme) {
        app.sendBroadcast(theme);
        idle(0);
        // The install outcome is reported only by a toast, so its text is the result.
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent theme(String title) {
        // Version 1 is accepted. The colour extras are file names relative to the path extra.
        return new Intent("org.lorverix.karkoo.free.lock.THEME_REGISTER").putExtra("version", 1)
                .putExtra("title", title).putExtra("path", plugin.getPath())
                .putExtra("color_left", "0.png").putExtra("color_middle", "1.png")
                .putExtra("color_right", "2.png");
    }

    @Test
    public void aPluginThemeInstallsAndLoadsAfterTheBuiltInOnesAtTheNextStart() {
        assertEquals(app.getString(R.string.plugin_install_done), register(theme("Germany")));
        assertEquals(app.getString(R.string.plugin_install_done),
                register(theme("Italy").putExtra("color_middle", "0.png")));
        File dir = new File(app.getFileStreamPath("appData"), "themes/Germany");
        for (String name : new String[] {"0.png", "1.png", "2.png", "theme.props"}) {
            assertTrue(name, new File(dir, name).isFile());
        }

        // A restart is needed because installed themes are read only when the manager is created.
        newProcess();
        ColorThemeManager themes = ColorThemeManager.getInstance(app);
        List<String> titles = new ArrayList<String>();
        // Starting from Brazil, six steps right pass Cote d'Ivoire, France and Spain, then the two
        // plugins, and wrap back to Brazil: four built-ins plus two plugins.
        for (int i = 0; i < 6; i++) {
            themes.switchRight();
            titles.add(themes.getTitle());
            assertEquals(themes.getTitle().equals("Italy"), themes.isSameBitmap(0, 1));
        }
        // Installed themes come in the folder's order.
        assertEquals(Arrays.asList("Cote d'Ivoire", "France", "Spain"), titles.subList(0, 3));
        // The two plugins are compared as a set, since their relative order follows the folder
        // listing.
        assertEquals(new HashSet<String>(Arrays.asList("Germany", "Italy")), new HashSet<String>(titles.subList(3, 5)));
        assertEquals("Brazil", titles.get(5));
        themes.switchLeft();
        // One step left from Brazil reaches the last plugin. Both plugins use the red image as
        // their right colour.
        assertEquals(Color.RED, themes.getColor(2).getPixel(0, 0));
    }

    @Test
    public void badPluginsToastTheirError() throws Exception {
        // A registration from an app without this app's permissions is ignored, and no theme
        // folder is created.
        otherApp().sendBroadcast(theme("C"));
        idle(0);
        assertFalse(new File(app.getFileStreamPath("appData"), "themes/C").exists());
        String failed = app.getString(R.string.plugin_fail_to_install);
        assertEquals(app.getString(R.string.plugin_version_mismatch), register(theme("A").putExtra("version", 2)));
        Intent noRight = theme("A");
        noRight.removeExtra("color_right");
        assertEquals(app.getString(R.string.plugin_file_not_found), register(noRight));
        // A title that looks like a path is rejected with the general failure message.
        assertEquals(failed, register(theme("../A")));
        assertEquals(failed, register(theme("A").putExtra("color_right", "missing.png")));
        assertEquals(app.getString(R.string.plugin_install_done), register(theme("B")));
        // Registering a title that is already installed fails.
        assertEquals(failed, register(theme("B")));
    }
}
