/*
 * Stand-in for the Badge interface of the QBadgeView library (q.rorbin.badgeview), which no
 * registry serves. Written for this project from the app's callers; it has only the members the
 * app calls.
 */
package q.rorbin.badgeview;

import android.view.View;

/**
 * A small marker drawn in the top-right corner of a target view. The setters return the badge so
 * calls can be chained.
 */
public interface Badge {

    /** Attaches the badge to the view it marks. */
    Badge bindTarget(View targetView);

    /**
     * Text inside the badge. An empty string shows a plain dot; null hides the badge.
     */
    Badge setBadgeText(String badgeText);

    /** Space between the text (or the dot's centre) and the badge edge. */
    Badge setBadgePadding(float padding, boolean isDpValue);

    /** Removes the badge from its target. A later setBadgeText shows it again. */
    void hide(boolean animate);
}
