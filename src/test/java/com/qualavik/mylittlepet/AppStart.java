package com.qualavik.mylittlepet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the game-server stand-in, then the app from its manifest under Robolectric, launched
 * through its launcher activity as a person starts it. Where the registration screen shows, it does what a person
 * does there (types the pet name of -Dstart.petName, taps Next through the steps, signs in), then launches the app
 * again. After each screen it prints the texts on screen and saves a PNG of the top window under target/.
 * Not part of the test suite (its name matches no test pattern): run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {
    @Test
    public void start() throws IOException {
        host.register(System.getProperty("start.petName", "Coco"), name -> show(host, name));
        host.run(3000);
        show(host, "start-room");
    }

    static void show(AppHost host, String name) {
        Activity top = host.top();
        System.out.println("== " + name + ": " + (top == null ? "no activity" : top.getClass().getSimpleName()));
        for (String text : AppHost.texts())
            System.out.println("   " + text.replace('\n', ' '));
        View root = null;
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v.getWidth() > 0 && v.getHeight() > 0)
                root = v;
        if (root == null)
            return;
        Bitmap bmp = draw(root);
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("   screenshot: " + file);
    }

    /** A window's views drawn to a bitmap (with native graphics, their pixels). */
    public static Bitmap draw(View root) {
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        return bmp;
    }
}
