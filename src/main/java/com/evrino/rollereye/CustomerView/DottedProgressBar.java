package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A row of dots across the view's width. While in progress a highlighted dot runs from left to
 * right and starts over, one step every STEP_MILLIS; stopped, all dots are drawn plain.
 */
public class DottedProgressBar extends View {

    private static final long STEP_MILLIS = 250;
    private static final int COLOR_DOT = 0x66FFFFFF;
    private static final int COLOR_ACTIVE_DOT = 0xFF3FA9F5;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float dotRadius;
    private float dotSpacing;
    // Index of the highlighted dot, -1 while stopped.
    private int activeIndex = -1;
    private boolean inProgress = false;

    private final Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            int count = getDotCount();
            activeIndex = count > 0 ? (activeIndex + 1) % count : -1;
            invalidate();
            handler.postDelayed(this, STEP_MILLIS);
        }
    };

    public DottedProgressBar(Context context) {
        this(context, null);
    }

    public DottedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DottedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        dotSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        dotPaint.setStyle(Paint.Style.FILL);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void startProgress() {
        if (inProgress) {
            return;
        }
        inProgress = true;
        activeIndex = -1;
        handler.removeCallbacks(stepRunnable);
        handler.post(stepRunnable);
    }

    public void stopProgress() {
        inProgress = false;
        handler.removeCallbacks(stepRunnable);
        activeIndex = -1;
        postInvalidate();
    }

    /**
     * As many dots as fit between the paddings, spaced dotSpacing apart.
     */
    private int getDotCount() {
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float step = dotRadius * 2 + dotSpacing;
        if (available < dotRadius * 2) {
            return 0;
        }
        return (int) ((available - dotRadius * 2) / step) + 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content height is one dot plus the paddings.
        int desiredHeight = (int) Math.ceil(dotRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count <= 0) {
            return;
        }
        float step = dotRadius * 2 + dotSpacing;
        // The row is centred: what is left over after the last whole dot goes half to each side.
        float used = dotRadius * 2 + (count - 1) * step;
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - used) / 2 + dotRadius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            dotPaint.setColor(i == activeIndex ? COLOR_ACTIVE_DOT : COLOR_DOT);
            canvas.drawCircle(startX + i * step, cy, dotRadius, dotPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The handler would otherwise keep running (and holding the activity) after the screen
        // is gone; inProgress stays as it was so a re-attached view can resume.
        handler.removeCallbacks(stepRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inProgress) {
            handler.removeCallbacks(stepRunnable);
            handler.post(stepRunnable);
        }
    }
}
