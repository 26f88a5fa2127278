/*
 * Draws a ruler-like scale across the view: a tall centre line, nine shorter ticks on each side
 * spaced a twenty-fifth of the width apart, and tall end lines ten spacings out. E.g. a 500-pixel
 * width gives spacing 20, ticks from 230 down to 70 and from 270 up to 430, and end lines at 50
 * and 450. This leaves a tenth of the width empty on each side.
 */
package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Utils.DensityUtil;

public class ScaleView extends View {

    private Paint scalePaint;
    private Context mContext;
    private float scaleLineWidth = 2f;  //dp
    /**
     * Fraction of the height left blank above and below the tall lines; short ticks use three
     * times it, so they span 30% to 70% of the height.
     */
    private float scaleLineHeight = 0.1f; //ratio of height

    public ScaleView(Context context) {
        this(context,null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 画笔属性设置
        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setStyle(Paint.Style.FILL);
        scalePaint.setTextAlign(Paint.Align.CENTER);
        // The colour is read from SharedPreferenceData and parsed on every draw, so a changed
        // preference appears at the next redraw.
        scalePaint.setColor(Color.parseColor(SharedPreferenceData.getBaseLineColor(mContext)));
        scalePaint.setStrokeWidth(DensityUtil.dip2px(getContext(),scaleLineWidth));
        int width = canvas.getWidth();   // 画布尺寸
        int height = canvas.getHeight();
        canvas.drawLine(width/2, height*scaleLineHeight, width/2,
                height - height*scaleLineHeight, scalePaint);// 竖线
        float s = width/25f;
        for (int i = 1; i < 10; i++) {
            canvas.drawLine(width/2 - i*s, height*scaleLineHeight*3,
                    width/2 - i*s, height - height*scaleLineHeight*3, scalePaint);
            canvas.drawLine(width/2 + i*s, height*scaleLineHeight*3,
                    width/2 + i*s, height - height*scaleLineHeight*3, scalePaint);
        }
        canvas.drawLine(width/2 - 10*s, height*scaleLineHeight,
                width/2 - 10*s, height - height*scaleLineHeight, scalePaint);// 竖线
        canvas.drawLine(width/2 + 10*s, height*scaleLineHeight,
                width/2 + 10*s, height - height*scaleLineHeight, scalePaint);// 竖线
    }
}
