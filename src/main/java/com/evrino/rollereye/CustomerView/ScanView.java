package com.evrino.rollereye.CustomerView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Scanning frame shown while the robot looks for a person to follow. The frame is the centred
 * part of the view given to initFirst (the share of width and height the detector works on);
 * corner marks show it and, while the animation runs, a glowing line sweeps it from top to
 * bottom and back.
 */
public class ScanView extends View {

    private static final long SWEEP_MILLIS = 1500;
    private static final int COLOR_CORNER = 0xFF3FA9F5;
    private static final int COLOR_LINE = 0xFF3FA9F5;
    private static final int COLOR_LINE_EDGE = 0x003FA9F5;

    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF scanRect = new RectF();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Share of the view taken by the scan frame; the whole view until initFirst says otherwise.
    private float widthFactor = 1f;
    private float heightFactor = 1f;
    private float cornerLength;
    private float lineHeight;
    // 0 = line at the top of the frame, 1 = at the bottom.
    private float linePosition = 0f;
    private ValueAnimator animator;

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        cornerPaint.setColor(COLOR_CORNER);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(3 * density);
        cornerLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        linePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the scan frame and, with start true, starts the sweep at once.
     * @param start        start the animation now
     * @param widthFactor  frame width as a share of the view width (e.g. 0.6)
     * @param heightFactor frame height as a share of the view height (e.g. 1.0)
     */
    public void initFirst(final boolean start, final float widthFactor, final float heightFactor) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initFirst(start, widthFactor, heightFactor);
                }
            });
            return;
        }
        this.widthFactor = clamp(widthFactor);
        this.heightFactor = clamp(heightFactor);
        updateScanRect(getWidth(), getHeight());
        linePosition = 0f;
        if (start) {
            startAnimation();
        } else {
            invalidate();
        }
    }

    /**
     * Starts the sweep unless it is already running. Safe from any thread: the animator only runs
     * on the main thread.
     */
    public void startAnimation() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startAnimation();
                }
            });
            return;
        }
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SWEEP_MILLIS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                linePosition = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Stops the sweep and hides the line; the frame stays. Safe from any thread (the tracker
     * calls it from its inference thread).
     */
    public void stopAnimation() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopAnimation();
                }
            });
            return;
        }
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    private boolean isScanning() {
        return animator != null && animator.isRunning();
    }

    private static float clamp(float factor) {
        if (factor <= 0f || factor > 1f) {
            return 1f;
        }
        return factor;
    }

    private void updateScanRect(int w, int h) {
        float rectWidth = w * widthFactor;
        float rectHeight = h * heightFactor;
        float left = (w - rectWidth) / 2f;
        float top = (h - rectHeight) / 2f;
        // Inset by half the stroke so the corner marks are not cut off at the view edges.
        float inset = cornerPaint.getStrokeWidth() / 2f;
        scanRect.set(left + inset, top + inset, left + rectWidth - inset, top + rectHeight - inset);
        // The line fades out towards both sides of the frame.
        linePaint.setShader(new LinearGradient(scanRect.left, 0, scanRect.right, 0,
                new int[]{COLOR_LINE_EDGE, COLOR_LINE, COLOR_LINE_EDGE}, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScanRect(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scanRect.width() <= 0 || scanRect.height() <= 0) {
            return;
        }
        drawCorners(canvas);
        if (isScanning()) {
            float y = scanRect.top + (scanRect.height() - lineHeight) * linePosition;
            canvas.drawRect(scanRect.left, y, scanRect.right, y + lineHeight, linePaint);
        }
    }

    private void drawCorners(Canvas canvas) {
        float l = scanRect.left, t = scanRect.top, r = scanRect.right, b = scanRect.bottom;
        float len = Math.min(cornerLength, Math.min(scanRect.width(), scanRect.height()) / 2f);
        // top left
        canvas.drawLine(l, t, l + len, t, cornerPaint);
        canvas.drawLine(l, t, l, t + len, cornerPaint);
        // top right
        canvas.drawLine(r - len, t, r, t, cornerPaint);
        canvas.drawLine(r, t, r, t + len, cornerPaint);
        // bottom left
        canvas.drawLine(l, b - len, l, b, cornerPaint);
        canvas.drawLine(l, b, l + len, b, cornerPaint);
        // bottom right
        canvas.drawLine(r, b - len, r, b, cornerPaint);
        canvas.drawLine(r - len, b, r, b, cornerPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mainHandler.removeCallbacksAndMessages(null);
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
