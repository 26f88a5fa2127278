/*
 * Stand-in for core.Controller of NewbieGuide (com.app.hubert.guide), which no registry serves.
 * Written for this project from the app's callers.
 */
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one guide: once the activity's content has been laid out it covers it with a dimmed
 * overlay showing the first page; each tap moves to the next page, and a tap on the last page
 * removes the overlay. Labels already shown are kept in SharedPreferences and, unless the
 * builder said alwaysShow(true), not shown again.
 */
public class Controller {

    static final String PREFS_NAME = "NewbieGuide";

    private final Activity activity;
    private final String label;
    private final boolean alwaysShow;
    private final List<GuidePage> pages;
    private GuideLayout guideLayout;
    private int current = -1;

    Controller(Builder builder) {
        this.activity = builder.activity;
        this.label = builder.label;
        this.alwaysShow = builder.alwaysShow;
        this.pages = new ArrayList<>(builder.guidePages);
    }

    void show() {
        if (pages.isEmpty() || (!alwaysShow && wasShown())) {
            return;
        }
        final ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // Posted so the highlighted views have been measured and placed (the app starts guides
        // from onCreate).
        content.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed() || guideLayout != null) {
                    return;
                }
                if (!alwaysShow && wasShown()) {
                    return;
                }
                preferences().edit().putBoolean(label, true).apply();
                guideLayout = new GuideLayout(activity, Controller.this);
                content.addView(guideLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                showPage(0);
            }
        });
    }

    /** Called by the overlay on a tap. */
    void next() {
        if (current + 1 < pages.size()) {
            showPage(current + 1);
        } else {
            remove();
        }
    }

    private void showPage(int index) {
        current = index;
        guideLayout.setPage(pages.get(index));
    }

    private void remove() {
        if (guideLayout != null && guideLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) guideLayout.getParent()).removeView(guideLayout);
        }
        guideLayout = null;
    }

    private boolean wasShown() {
        return preferences().getBoolean(label, false);
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
