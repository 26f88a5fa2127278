/*
 * Stand-in for GuidePage of NewbieGuide (com.app.hubert.guide), which no registry serves. Written
 * for this project from the app's callers.
 */
package com.app.hubert.guide.model;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One step of a guide: the views it highlights and the layout shown over the dimmed screen. */
public class GuidePage {

    private final List<HighLight> highLights = new ArrayList<>();
    private int layoutRes;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    /** Highlights {@code view} with a rectangular cut-out. */
    public GuidePage addHighLight(View view) {
        return addHighLightWithOptions(view, HighLight.Shape.RECTANGLE, null);
    }

    public GuidePage addHighLightWithOptions(View view, HighLight.Shape shape, HighlightOptions options) {
        highLights.add(new HighLight(view, shape, options));
        return this;
    }

    /** Layout inflated into the overlay for this page; 0 shows none. */
    public GuidePage setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public List<HighLight> getHighLights() {
        return Collections.unmodifiableList(highLights);
    }

    public int getLayoutRes() {
        return layoutRes;
    }
}
