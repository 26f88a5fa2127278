package com.evrino.rollereye.tensorflow.tracking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.TypedValue;

import com.evrino.rollereye.tensorflow.env.BorderedText;
import com.evrino.rollereye.tensorflow.env.ImageUtils;
import com.evrino.rollereye.tensorflow.tflite.Classifier.Recognition;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest detections of the follow mode and draws them on the tracking overlay.
 * <p>
 * Detections arrive in frame coordinates (preview pixels of the frame given to
 * {@link #setFrameConfiguration}); the draw methods map them onto the overlay with the display
 * scale of the video (screen pixels per frame pixel). Detections are replaced as a whole by
 * each {@link #trackResults} call and dropped by {@link #clearData}.
 * <p>
 * trackResults runs on the detector thread while the draw methods run on the UI thread, so all
 * access is synchronized.
 */
public class MultiBoxTracker {

    private static final float TEXT_SIZE_DIP = 18;
    private static final float BOX_STROKE_DIP = 3;

    /** Box colours, given out in the order of the results; the first is the followed target. */
    private static final int[] COLORS = {
            Color.BLUE,
            Color.RED,
            Color.GREEN,
            Color.YELLOW,
            Color.CYAN,
            Color.MAGENTA,
            Color.WHITE,
            Color.parseColor("#55FF55"),
            Color.parseColor("#FFA500"),
            Color.parseColor("#FF8888"),
            Color.parseColor("#AAAAFF"),
            Color.parseColor("#FFFFAA"),
    };

    private final List<TrackedRecognition> trackedObjects = new ArrayList<>();
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BorderedText borderedText;
    private final float textSizePx;

    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;

    public MultiBoxTracker(final Context context) {
        textSizePx =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, context.getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);

        boxPaint.setStyle(Style.STROKE);
        boxPaint.setStrokeWidth(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, BOX_STROKE_DIP, context.getResources().getDisplayMetrics()));
        boxPaint.setStrokeCap(Cap.ROUND);
        boxPaint.setStrokeJoin(Join.ROUND);
        boxPaint.setStrokeMiter(100);
    }

    /**
     * Sets the size of the frames the detections refer to and how far (in degrees, a multiple
     * of 90) the frame must be rotated to appear upright on screen.
     */
    public synchronized void setFrameConfiguration(
            final int width, final int height, final int sensorOrientation) {
        frameWidth = width;
        frameHeight = height;
        this.sensorOrientation = sensorOrientation;
    }

    /**
     * Replaces the kept detections with these results (results without a location are
     * skipped). The caller has already applied its confidence threshold and mapped the boxes to
     * frame coordinates. Boxes are copied, so the caller may reuse its objects.
     */
    public synchronized void trackResults(final List<Recognition> results) {
        trackedObjects.clear();
        for (final Recognition result : results) {
            final RectF location = result.getLocation();
            if (location == null) {
                continue;
            }
            final TrackedRecognition tracked = new TrackedRecognition();
            tracked.location = new RectF(location);
            tracked.detectionConfidence = result.getConfidence() != null ? result.getConfidence() : 0f;
            tracked.title = result.getTitle();
            tracked.color = COLORS[trackedObjects.size() % COLORS.length];
            trackedObjects.add(tracked);
        }
    }

    /**
     * Drops all detections, so the next draw shows no boxes.
     */
    public synchronized void clearData() {
        trackedObjects.clear();
    }

    /**
     * Draws the detections of the full-frame pipeline. The frame, scaled by scale, is centred on
     * the canvas: the overlay covers only the centred part of the video, so boxes outside it are
     * cut off at its edges.
     *
     * @param scale screen pixels per frame pixel
     */
    public synchronized void draw(final Canvas canvas, final float scale) {
        final Matrix frameToCanvas = getFrameToCanvasMatrix(scale);
        if (frameToCanvas == null) {
            return;
        }
        final RectF shown = new RectF(0, 0, frameWidth, frameHeight);
        frameToCanvas.mapRect(shown);
        frameToCanvas.postTranslate(
                (canvas.getWidth() - shown.width()) / 2f, (canvas.getHeight() - shown.height()) / 2f);
        drawBoxes(canvas, frameToCanvas);
    }

    /**
     * Draws the detections of the cropped pipeline. The frame is the crop and the overlay covers
     * exactly that crop, so frame pixel (0, 0) is the canvas's top-left corner.
     *
     * @param scale screen pixels per frame pixel
     */
    public synchronized void draw_crop(final Canvas canvas, final float scale) {
        final Matrix frameToCanvas = getFrameToCanvasMatrix(scale);
        if (frameToCanvas == null) {
            return;
        }
        drawBoxes(canvas, frameToCanvas);
    }

    /**
     * Debug view: the frame outline and each detection in unscaled frame coordinates, thin and
     * red, with its confidence, and the frame size and number of detections at the top left.
     */
    public synchronized void drawDebug(final Canvas canvas) {
        final Paint debugPaint = new Paint();
        debugPaint.setColor(Color.RED);
        debugPaint.setAlpha(200);
        debugPaint.setStyle(Style.STROKE);
        debugPaint.setStrokeWidth(1.0f);

        canvas.drawRect(0, 0, frameWidth, frameHeight, debugPaint);
        for (final TrackedRecognition tracked : trackedObjects) {
            canvas.drawRect(tracked.location, debugPaint);
            borderedText.drawText(
                    canvas,
                    tracked.location.centerX(),
                    tracked.location.centerY(),
                    String.format("%.2f", tracked.detectionConfidence));
        }
        borderedText.drawText(
                canvas,
                0,
                textSizePx,
                "frame " + frameWidth + "x" + frameHeight + ", rotation " + sensorOrientation
                        + ", tracked " + trackedObjects.size());
    }

    /**
     * Frame → canvas matrix for the given display scale, rotation included; its image starts at
     * the canvas origin. Null until a frame size is set.
     */
    private Matrix getFrameToCanvasMatrix(final float scale) {
        if (frameWidth <= 0 || frameHeight <= 0) {
            return null;
        }
        final boolean rotated = sensorOrientation % 180 != 0;
        final int uprightWidth = rotated ? frameHeight : frameWidth;
        final int uprightHeight = rotated ? frameWidth : frameHeight;
        return ImageUtils.getTransformationMatrix(
                frameWidth,
                frameHeight,
                Math.round(scale * uprightWidth),
                Math.round(scale * uprightHeight),
                sensorOrientation,
                false);
    }

    private void drawBoxes(final Canvas canvas, final Matrix frameToCanvas) {
        for (final TrackedRecognition recognition : trackedObjects) {
            final RectF trackedPos = new RectF(recognition.location);
            frameToCanvas.mapRect(trackedPos);
            boxPaint.setColor(recognition.color);

            final float cornerSize = Math.min(trackedPos.width(), trackedPos.height()) / 8.0f;
            canvas.drawRoundRect(trackedPos, cornerSize, cornerSize, boxPaint);

            final String confidence = String.format("%.0f%%", 100 * recognition.detectionConfidence);
            final String labelString =
                    recognition.title != null && !recognition.title.isEmpty()
                            ? recognition.title + " " + confidence
                            : confidence;
            borderedText.drawText(
                    canvas, trackedPos.left + cornerSize, trackedPos.top, labelString, boxPaint);
        }
    }

    /**
     * A kept detection: its box in frame coordinates and how it is drawn.
     */
    private static class TrackedRecognition {
        RectF location;
        float detectionConfidence;
        int color;
        String title;
    }
}
