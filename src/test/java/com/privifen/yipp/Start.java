/*
 * Picks the screen to show from Login's own outcome. If Login finished itself and asked for Home,
 * Home is built from that very intent and becomes the subject; otherwise Login is. print walks the
 * decor view depth-first. NATIVE graphics mode lets draw produce real pixels for the PNG.
 */
package com.privifen.yipp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: launches Login, idles the main looper, prints the texts on the
 * screen that shows and writes a PNG of it to target/screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        // Idling runs the work Login posted during setup, such as the decision to start Home.
        shadowOf(Looper.getMainLooper()).idle();
        Activity shown = login;
        Intent next = shadowOf(login).getNextStartedActivity();
        // Home is shown only when all three hold: Login is finishing, it started an activity, and
        // that activity is Home.
        if (login.isFinishing() && next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(Home.class.getName())) {
            shown = Robolectric.buildActivity(Home.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
        View root = shown.getWindow().getDecorView();
        print(root);
        // Width and height are clamped to at least 1 because createBitmap rejects zero sizes, so a
        // 0×0 decor view gives a 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Returning before recursing means an invisible view hides its whole subtree as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
