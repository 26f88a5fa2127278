package com.evrino.rollereye.tensorflow.env;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

/**
 * Text drawn with an outline so that it stays readable on any video background: a stroked
 * exterior in one colour under a filled interior in another.
 */
public class BorderedText {

    private final Paint interiorPaint;
    private final Paint exteriorPaint;

    /**
     * White text with a black border.
     *
     * @param textSize text size in pixels
     */
    public BorderedText(final float textSize) {
        this(Color.WHITE, Color.BLACK, textSize);
    }

    /**
     * @param interiorColor colour of the letters
     * @param exteriorColor colour of the border
     * @param textSize      text size in pixels
     */
    public BorderedText(final int interiorColor, final int exteriorColor, final float textSize) {
        interiorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        interiorPaint.setTextSize(textSize);
        interiorPaint.setColor(interiorColor);
        interiorPaint.setStyle(Style.FILL);

        exteriorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        exteriorPaint.setTextSize(textSize);
        exteriorPaint.setColor(exteriorColor);
        exteriorPaint.setStyle(Style.FILL_AND_STROKE);
        // The border is an eighth of the text size, so it grows with the text.
        exteriorPaint.setStrokeWidth(textSize / 8);
    }

    public void setTypeface(Typeface typeface) {
        interiorPaint.setTypeface(typeface);
        exteriorPaint.setTypeface(typeface);
    }

    /**
     * Draws the bordered text with its left end at posX and its baseline at posY.
     */
    public void drawText(final Canvas canvas, final float posX, final float posY, final String text) {
        canvas.drawText(text, posX, posY, exteriorPaint);
        canvas.drawText(text, posX, posY, interiorPaint);
    }

    /**
     * Draws a label whose top-left corner is at (posX, posY): a filled rectangle in the colour
     * of bgPaint (made translucent), as wide as the text and one line high, with the text in the
     * interior colour on it. Used to label a box just inside its top-left corner.
     */
    public void drawText(
            final Canvas canvas, final float posX, final float posY, final String text, Paint bgPaint) {
        final Paint.FontMetrics metrics = interiorPaint.getFontMetrics();
        final float width = interiorPaint.measureText(text);
        final float height = metrics.descent - metrics.ascent;

        final Paint background = new Paint(bgPaint);
        background.setStyle(Style.FILL);
        background.setAlpha(160);
        canvas.drawRect(posX, posY, posX + width, posY + height, background);

        // ascent is negative: the baseline lies -ascent below the top of the line.
        canvas.drawText(text, posX, posY - metrics.ascent, interiorPaint);
    }
}
