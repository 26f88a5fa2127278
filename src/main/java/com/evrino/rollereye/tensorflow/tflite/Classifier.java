package com.evrino.rollereye.tensorflow.tflite;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * Object detector used by the follow mode: it looks at one bitmap of the detector's input size
 * and returns what it found there.
 */
public interface Classifier {

    /**
     * Runs the detector on one bitmap. The boxes of the results are in the bitmap's pixels.
     */
    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * One detected object: its label, how sure the detector is, and where it is.
     */
    class Recognition {
        /**
         * Identifier of the result within one detection run (its position in the output).
         */
        private final String id;

        /**
         * Label text of the detected class, e.g. "person".
         */
        private final String title;

        /**
         * Score from 0 to 1; higher is more certain.
         */
        private final Float confidence;

        /**
         * Box of the object. The caller maps it to other coordinates and stores it back with
         * setLocation, so it is mutable.
         */
        private RectF location;

        public Recognition(final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        @Override
        public String toString() {
            String result = "";
            if (id != null) {
                result += "[" + id + "] ";
            }
            if (title != null) {
                result += title + " ";
            }
            if (confidence != null) {
                result += String.format("(%.1f%%) ", confidence * 100.0f);
            }
            if (location != null) {
                result += location + " ";
            }
            return result.trim();
        }
    }
}
