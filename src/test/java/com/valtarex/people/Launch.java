/*
 * Brings the app up under Robolectric's native graphics mode and renders its first window, plus
 * any dialog still showing above it, into one 480×800 bitmap that is saved as a PNG. It then
 * prints every visible text in tree order. start drives the launcher activity to resumed, picks up
 * the latest dialog, and calls draw and then printTexts for each view tree. draw measures and lays
 * out the tree itself, so the picture does not depend on the window size Robolectric assigns.
 */
package com.valtarex.people;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its host does (the manifest's Application, then the launcher activity),
 * writes what the first screen shows to a PNG and prints the texts on it. Not part of the test
 * suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        // Null when no dialog was shown during setup; on a first start this is the licence dialog
        // that LoginScreenTest clicks through.
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Both trees are drawn at this one size onto the same canvas, so the dialog's window
        // covers the screen in the saved picture.
        int w = 480, h = 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(screen, canvas, w, h);
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(screen);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            draw(dialogView, canvas, w, h);
            System.out.println("== dialog");
            printTexts(dialogView);
        }

        // The system property "screenshot" overrides the path; its folder must already exist, or
        // FileOutputStream throws before anything is written.
        File out = new File(System.getProperty("screenshot", "target/first-screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }

    /**
     * EXACTLY specs force the tree to w×h whatever size it asks for, and layout places it at the
     * origin; draw paints over the canvas without clearing it first.
     */
    static void draw(View view, Canvas canvas, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        view.draw(canvas);
    }

    /**
     * Walks depth-first in child order. A view that is INVISIBLE or GONE is skipped together with
     * its whole subtree, so hidden form parts print nothing.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // An empty field falls back to its hint in brackets, so an empty text box with a hint
            // still appears; an empty field with no hint prints nothing.
            if (shown.isEmpty() && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty()) {
                System.out.println(shown);
            }
        }
        // Not an else branch: a view is checked as a TextView and as a ViewGroup independently, so
        // either or both checks may print.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
