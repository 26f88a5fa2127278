/*
 * Stand-in for OnHighlightDrewListener of NewbieGuide (com.app.hubert.guide), which no registry
 * serves. Written for this project from the app's callers.
 */
package com.app.hubert.guide.listener;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Called after the overlay has cut out a highlight, so the app can decorate it. */
public interface OnHighlightDrewListener {

    /**
     * @param canvas the guide overlay's canvas
     * @param rectF  the highlight's bounds in overlay coordinates (for a circle, its bounding square)
     */
    void onHighlightDrew(Canvas canvas, RectF rectF);
}
