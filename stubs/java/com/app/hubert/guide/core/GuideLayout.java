/*
 * Part of the stand-in for NewbieGuide (com.app.hubert.guide), which no registry serves: the
 * overlay view of one guide. Written for this project from the app's callers.
 */
package com.app.hubert.guide.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.app.hubert.guide.listener.OnHighlightDrewListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;

/**
 * Dims everything except the page's highlights, calls each highlight's draw listener, and shows
 * the page's layout on top. The whole overlay takes the touches; a tap advances the guide.
 */
class GuideLayout extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xB3000000;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GuidePage page;

    GuideLayout(Context context, final Controller controller) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        backgroundPaint.setColor(BACKGROUND_COLOR);
        backgroundPaint.setStyle(Paint.Style.FILL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.next();
            }
        });
    }

    void setPage(GuidePage page) {
        this.page = page;
        removeAllViews();
        if (page.getLayoutRes() != 0) {
            LayoutInflater.from(getContext()).inflate(page.getLayoutRes(), this, true);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (page == null) {
            return;
        }
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        for (HighLight highLight : page.getHighLights()) {
            RectF rect = highLight.getRectF(this);
            if (rect == null) {
                continue;
            }
            if (highLight.getShape() == HighLight.Shape.CIRCLE) {
                path.addCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, Path.Direction.CW);
            } else {
                path.addRect(rect, Path.Direction.CW);
            }
        }
        canvas.drawPath(path, backgroundPaint);
        for (HighLight highLight : page.getHighLights()) {
            if (highLight.getOptions() == null) {
                continue;
            }
            OnHighlightDrewListener listener = highLight.getOptions().getOnHighlightDrewListener();
            RectF rect = highLight.getRectF(this);
            if (listener != null && rect != null) {
                listener.onHighlightDrew(canvas, rect);
            }
        }
    }
}
