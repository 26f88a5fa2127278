/*
 * Stand-in for HighlightOptions of NewbieGuide (com.app.hubert.guide), which no registry serves.
 * Written for this project from the app's callers.
 */
package com.app.hubert.guide.model;

import com.app.hubert.guide.listener.OnHighlightDrewListener;

/** Per-highlight options; the app only sets a draw listener. */
public class HighlightOptions {

    private final OnHighlightDrewListener onHighlightDrewListener;

    private HighlightOptions(Builder builder) {
        this.onHighlightDrewListener = builder.onHighlightDrewListener;
    }

    /** Read by the guide overlay after it draws the highlight. */
    public OnHighlightDrewListener getOnHighlightDrewListener() {
        return onHighlightDrewListener;
    }

    public static class Builder {
        private OnHighlightDrewListener onHighlightDrewListener;

        public Builder setOnHighlightDrewListener(OnHighlightDrewListener listener) {
            this.onHighlightDrewListener = listener;
            return this;
        }

        public HighlightOptions build() {
            return new HighlightOptions(this);
        }
    }
}
