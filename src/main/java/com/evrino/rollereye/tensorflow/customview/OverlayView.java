package com.evrino.rollereye.tensorflow.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transparent view laid over the video (id tracking_overlay) on which the detection boxes are
 * drawn. It draws nothing itself: every registered callback draws on its canvas, in the order
 * they were added.
 */
public class OverlayView extends View {

    // Callbacks are added from the frame handler and run in onDraw; a copy-on-write list keeps
    // a draw pass from seeing a half-updated list.
    private final List<DrawCallback> callbacks = new CopyOnWriteArrayList<>();

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a callback that draws on this view from now on.
     */
    public void addCallback(final DrawCallback callback) {
        callbacks.add(callback);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        for (final DrawCallback callback : callbacks) {
            callback.drawCallback(canvas);
        }
    }

    /**
     * Draws onto the overlay each time it is redrawn.
     */
    public interface DrawCallback {
        void drawCallback(final Canvas canvas);
    }
}
