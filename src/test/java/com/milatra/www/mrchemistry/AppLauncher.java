/*
 * Command-line entry point: main hands this class to JUnitCore, whose single test launches
 * MainActivity through AppHarness's setup. It prints the first page's class, waits for another
 * page to replace it and prints that one, then draws the decor view into a bitmap and saves it as
 * a PNG.
 */
package com.milatra.www.mrchemistry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: MainActivity under Robolectric against the backend stand-in. It
 * prints the page the app lands on and writes a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppHarness {

    public static void main(String[] args) {
        JUnitCore.main(AppLauncher.class.getName());
    }

    @Test
    public void start() throws Exception {
        launch();
        View logo = page();
        System.out.println("Page shown: " + logo.getClass().getSimpleName());
        // The check compares identity, so it ends at any replacement of the first page, whichever
        // page it is.
        waitFor(() -> page() != logo);
        System.out.println("Page shown: " + page().getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        // The native graphics mode makes this draw produce real pixels; the size comes from the
        // decor view's layout done during setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
