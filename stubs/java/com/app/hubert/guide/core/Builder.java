/*
 * Stand-in for core.Builder of NewbieGuide (com.app.hubert.guide), which no registry serves.
 * Written for this project from the app's callers.
 */
package com.app.hubert.guide.core;

import android.app.Activity;

import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

/** Collects a guide's label and pages; {@link #show()} starts it. */
public class Builder {

    final Activity activity;
    String label;
    boolean alwaysShow;
    final List<GuidePage> guidePages = new ArrayList<>();

    public Builder(Activity activity) {
        this.activity = activity;
    }

    /** Key under which "already shown" is remembered. Required. */
    public Builder setLabel(String label) {
        this.label = label;
        return this;
    }

    /** true shows the guide on every call; false only until it has been shown once. */
    public Builder alwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    public Builder addGuidePage(GuidePage page) {
        guidePages.add(page);
        return this;
    }

    public Controller show() {
        if (label == null || label.isEmpty()) {
            throw new IllegalArgumentException("the guide needs a label, see setLabel");
        }
        Controller controller = new Controller(this);
        controller.show();
        return controller;
    }
}
