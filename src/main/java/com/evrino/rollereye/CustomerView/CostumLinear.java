/*
 * Linear layout that stops its ancestors from intercepting touches once they reach it, so a
 * scrolling container above cannot take the gesture over.
 */
package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CostumLinear extends LinearLayout {
    public CostumLinear(Context context) {
        super(context);
    }

    public CostumLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CostumLinear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                return super.onTouchEvent(event);
            // Move, up and other actions bypass LinearLayout's handling and are reported as not
            // consumed.
            default:
                return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every event routed here, before normal dispatch, so children still get events
        // while ancestors stay blocked.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
}
