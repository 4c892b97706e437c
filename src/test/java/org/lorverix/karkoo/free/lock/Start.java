/*
 * Launches the app rather than checking anything: it opens ALock the way LockTest does, gives
 * posted work and animations one second, renders a single frame of the whole window and writes it
 * as a PNG. The relative path depends on the working directory, and the absolute path is printed
 * so the image can be found from the build output.
 */
package org.lorverix.karkoo.free.lock;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The start, not a test: opens the lock screen as the phone does, lets it settle and saves what
 * the screen shows to target/alock.png.
 */
public class Start extends LockTest {

    @Test
    public void start() throws IOException {
        View screen = open().getWindow().getDecorView();
        idle(1000);
        File file = new File("target/alock.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(screen, 1).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
