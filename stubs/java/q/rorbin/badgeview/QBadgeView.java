/*
 * Stand-in for QBadgeView of the QBadgeView library (q.rorbin.badgeview), which no registry
 * serves. Written for this project from the app's callers; it has only the members the app calls.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws a red badge (a dot for empty text, a rounded label otherwise) over the top-right corner of
 * the bound target through the target's overlay, so the target's own layout is left untouched.
 * The view's visibility mirrors the badge: VISIBLE while it is shown on a target, GONE otherwise.
 */
public class QBadgeView extends View implements Badge {

    private static final int BADGE_COLOR = 0xFFE84E40;

    private View targetView;
    /** null means hidden; "" means a dot without text. */
    private String badgeText;
    private float badgePadding;
    private final float gravityOffset;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BadgeDrawable badgeDrawable = new BadgeDrawable();
    private boolean inOverlay;

    private final OnLayoutChangeListener targetLayoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            badgeDrawable.setBounds(0, 0, right - left, bottom - top);
        }
    };

    public QBadgeView(Context context) {
        super(context);
        badgePadding = dp(5);
        gravityOffset = dp(1);
        backgroundPaint.setColor(BADGE_COLOR);
        backgroundPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
        setVisibility(GONE);
    }

    @Override
    public Badge bindTarget(View targetView) {
        if (targetView == null) {
            throw new IllegalStateException("targetView can not be null");
        }
        if (this.targetView != targetView) {
            removeFromTarget();
            if (this.targetView != null) {
                this.targetView.removeOnLayoutChangeListener(targetLayoutListener);
            }
            this.targetView = targetView;
            targetView.addOnLayoutChangeListener(targetLayoutListener);
        }
        refresh();
        return this;
    }

    @Override
    public Badge setBadgeText(String badgeText) {
        this.badgeText = badgeText;
        refresh();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        badgePadding = isDpValue ? dp(padding) : padding;
        refresh();
        return this;
    }

    @Override
    public void hide(boolean animate) {
        // The stand-in has no dismiss animation; the badge goes away at once either way.
        badgeText = null;
        refresh();
    }

    private void refresh() {
        boolean show = targetView != null && badgeText != null;
        if (show) {
            badgeDrawable.setBounds(0, 0, targetView.getWidth(), targetView.getHeight());
            if (!inOverlay) {
                targetView.getOverlay().add(badgeDrawable);
                inOverlay = true;
            }
            targetView.invalidate();
        } else {
            removeFromTarget();
        }
        setVisibility(show ? VISIBLE : GONE);
        invalidate();
    }

    private void removeFromTarget() {
        if (inOverlay && targetView != null) {
            targetView.getOverlay().remove(badgeDrawable);
            targetView.invalidate();
        }
        inOverlay = false;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    /** Paints the badge into a canvas the size of the target, anchored at its top-right corner. */
    private void drawBadge(Canvas canvas, int width) {
        String text = badgeText;
        if (text == null) {
            return;
        }
        if (text.isEmpty()) {
            float radius = badgePadding;
            canvas.drawCircle(width - gravityOffset - radius, gravityOffset + radius, radius, backgroundPaint);
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float height = textHeight + 2 * badgePadding;
        float badgeWidth = Math.max(textPaint.measureText(text) + 2 * badgePadding, height);
        RectF rect = new RectF(width - gravityOffset - badgeWidth, gravityOffset,
                width - gravityOffset, gravityOffset + height);
        canvas.drawRoundRect(rect, height / 2f, height / 2f, backgroundPaint);
        float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, rect.centerX(), baseline, textPaint);
    }

    private final class BadgeDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            drawBadge(canvas, getBounds().width());
        }

        @Override
        public void setAlpha(int alpha) {
            backgroundPaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            backgroundPaint.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
