package com.evrino.rollereye;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a user does on the album and cloud lists and their dialogs: finds the row showing a text and taps it. */
final class MediaRows {
    private MediaRows() {
    }

    /** Taps the list row (or button) that shows this text and returns the screen it opens, or null. */
    static Activity tap(AppDriver driver, String text) {
        tapIn(driver.current.getWindow().getDecorView(), text);
        return driver.follow(3000);
    }

    /** Taps the clickable view holding this text inside root (a screen or a dialog). */
    static void tapIn(View root, String text) {
        View view = AppDriver.find(root, text);
        if (view == null) {
            throw new AssertionError("Nothing shows " + text + ": " + texts(root));
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The view of a list row's child with this id, in the row that shows the text. */
    static View inRow(AppDriver driver, String text, int id) {
        View view = AppDriver.find(driver.current.getWindow().getDecorView(), text);
        while (view != null && view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view == null ? null : view.findViewById(id);
    }

    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
