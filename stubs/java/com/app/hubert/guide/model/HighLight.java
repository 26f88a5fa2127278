/*
 * Stand-in for HighLight of NewbieGuide (com.app.hubert.guide), which no registry serves. Written
 * for this project from the app's callers.
 */
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

/** A view the guide page leaves uncovered, with the shape of the cut-out. */
public class HighLight {

    public enum Shape {
        CIRCLE,
        /** Used for {@link GuidePage#addHighLight(View)}, which names no shape. */
        RECTANGLE
    }

    private final View view;
    private final Shape shape;
    private final HighlightOptions options;

    HighLight(View view, Shape shape, HighlightOptions options) {
        this.view = view;
        this.shape = shape == null ? Shape.RECTANGLE : shape;
        this.options = options;
    }

    public Shape getShape() {
        return shape;
    }

    public HighlightOptions getOptions() {
        return options;
    }

    /**
     * Bounds of the highlighted view relative to {@code relativeTo}, or null while the view has no
     * size (not laid out or gone). A circle gets the square around the view's centre whose side is
     * the view's larger dimension.
     */
    public RectF getRectF(View relativeTo) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0
                || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] target = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(target);
        relativeTo.getLocationInWindow(origin);
        float left = target[0] - origin[0];
        float top = target[1] - origin[1];
        RectF rect = new RectF(left, top, left + view.getWidth(), top + view.getHeight());
        if (shape == Shape.CIRCLE) {
            float radius = Math.max(rect.width(), rect.height()) / 2f;
            float cx = rect.centerX();
            float cy = rect.centerY();
            rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        }
        return rect;
    }
}
