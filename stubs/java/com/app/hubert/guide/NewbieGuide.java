/*
 * Stand-in for NewbieGuide (com.app.hubert.guide), a first-run guide overlay library that no
 * registry serves. Written for this project from the app's callers; it has only the members the
 * app calls.
 */
package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Builder;

/** Entry point: {@code NewbieGuide.with(activity).setLabel(...).addGuidePage(...).show()}. */
public class NewbieGuide {

    private NewbieGuide() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }
}
