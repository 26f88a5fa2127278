/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout), which
 * no registry serves. Written for this project from the app's callers; it has only the members
 * the app calls. The pull-to-refresh is handed on to the served androidx SwipeRefreshLayout
 * (androidx.swiperefreshlayout.widget.SwipeRefreshLayout); load-more is done here: when the
 * content is scrolled to its end, the load-more listener is called once until finishLoadMore.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.view.ScrollingView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Layouts declare it as {@code <com.scwang.smartrefresh.layout.SmartRefreshLayout>} around a list.
 * Pulling the list down past its top is SwipeRefreshLayout's refresh; moving it up at its end
 * (dragging, or a fling that reaches the end) starts a load-more. As in 1.x, only one of the two
 * runs at a time, and load-more is on once a load-more listener is set, unless
 * setEnableLoadMore said otherwise.
 */
public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {

    /**
     * Children SwipeRefreshLayout adds itself (its spinner). Every other child is content. They
     * are told apart by identity, as SwipeRefreshLayout brings its spinner to the front on a pull.
     */
    private final List<View> ownChildren = new ArrayList<>();
    private final int touchSlop;

    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true;
    private boolean enableLoadMore;
    /** Set once the app calls setEnableLoadMore; from then on a listener no longer turns it on. */
    private boolean manualLoadMore;
    private boolean loading;

    /** The view whose scrolling decides both gestures: the list found in the content. */
    private View scrollTarget;
    private float downY;
    /** One load-more per drag: holding the finger at the end doesn't ask again and again. */
    private boolean askedThisDrag;

    private final Runnable endRefresh = new Runnable() {
        @Override
        public void run() {
            setRefreshing(false);
        }
    };

    private final Runnable endLoadMore = new Runnable() {
        @Override
        public void run() {
            loading = false;
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < getChildCount(); i++) {
            ownChildren.add(getChildAt(i));
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // SwipeRefreshLayout only pulls when this says the content is at its top. Saying "not at
        // the top" also keeps the pull off while refresh is disabled or a load-more runs.
        setOnChildScrollUpCallback(new OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, View child) {
                if (!enableRefresh || loading) {
                    return true;
                }
                View target = scrollTarget();
                if (target == null) {
                    target = child;
                }
                return target != null && target.canScrollVertically(-1);
            }
        });
    }

    /**
     * SwipeRefreshLayout lays out a single target. More than one child (a list and an empty view,
     * say) is put into one FrameLayout that fills this layout, so every child stays visible where
     * its layout_gravity and margins put it; the scrollable one among them drives the gestures.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        List<View> children = contentChildren();
        if (children.size() > 1) {
            FrameLayout content = new FrameLayout(getContext());
            for (View child : children) {
                removeView(child);
                content.addView(child, child.getLayoutParams());
            }
            addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        scrollTarget();
    }

    /** Children keep FrameLayout parameters (gravity, margins) in case they need the wrapper. */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    /** Finds the list in the content once there is content; null before that. */
    private View scrollTarget() {
        if (scrollTarget != null) {
            return scrollTarget;
        }
        List<View> children = contentChildren();
        if (children.isEmpty()) {
            return null;
        }
        scrollTarget = findScrollable(children.get(0));
        if (scrollTarget instanceof RecyclerView) {
            ((RecyclerView) scrollTarget).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // A drag or fling by the user that has just reached the end.
                    if (dy > 0 && recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                            && !recyclerView.canScrollVertically(1)) {
                        startLoadMore();
                    }
                }
            });
        }
        return scrollTarget;
    }

    /** This layout's children other than SwipeRefreshLayout's own. */
    private List<View> contentChildren() {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (!ownChildren.contains(getChildAt(i))) {
                children.add(getChildAt(i));
            }
        }
        return children;
    }

    /** The first scrolling view in the content, breadth first; the content itself if none scrolls. */
    private static View findScrollable(View content) {
        List<View> queue = new ArrayList<>();
        queue.add(content);
        for (int i = 0; i < queue.size(); i++) {
            View view = queue.get(i);
            if (view instanceof ScrollingView || view instanceof AbsListView
                    || view instanceof ScrollView) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int j = 0; j < group.getChildCount(); j++) {
                    queue.add(group.getChildAt(j));
                }
            }
        }
        return content;
    }

    /**
     * Watches the gesture without taking it: a finger moving up while the content can't scroll
     * further down (a list at its end, or content too short to scroll) asks for more.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                askedThisDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                View target = scrollTarget();
                if (!askedThisDrag && downY - ev.getY() > touchSlop && target != null
                        && !target.canScrollVertically(1)) {
                    askedThisDrag = true;
                    startLoadMore();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Calls the load-more listener if load-more is on and neither gesture is running. */
    private void startLoadMore() {
        if (!enableLoadMore || loadMoreListener == null || loading || isRefreshing()) {
            return;
        }
        loading = true;
        // A delayed finish left over from the previous load must not end this one.
        removeCallbacks(endLoadMore);
        loadMoreListener.onLoadMore(this);
    }

    /** false turns the pull-to-refresh off; load-more is not affected. */
    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    /** Turns load-more on or off for good; a listener set later no longer changes it. */
    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        manualLoadMore = true;
        enableLoadMore = enabled;
        return this;
    }

    /**
     * The listener receives this layout, typed as the 1.x RefreshLayout. null clears it. (The 1.x
     * type is spelt out: inside this class the simple name is SwipeRefreshLayout's own listener.)
     */
    @Override
    public SmartRefreshLayout setOnRefreshListener(
            final com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A delayed finish left over from the previous refresh must not end this one.
                removeCallbacks(endRefresh);
                listener.onRefresh(SmartRefreshLayout.this);
            }
        });
        return this;
    }

    /** As in 1.x, setting a listener turns load-more on unless setEnableLoadMore was called. */
    @Override
    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        enableLoadMore = enableLoadMore || (!manualLoadMore && listener != null);
        return this;
    }

    /** Ends a running refresh {@code delayed} ms from now; nothing if none runs by then. */
    @Override
    public SmartRefreshLayout finishRefresh(int delayed) {
        postDelayed(endRefresh, Math.max(0, delayed));
        return this;
    }

    /** Ends a running refresh; as in 1.x it happens on the UI thread, after the current work. */
    @Override
    public SmartRefreshLayout finishRefresh(boolean success) {
        post(endRefresh);
        return this;
    }

    /** Ends a running load-more {@code delayed} ms from now; nothing if none runs by then. */
    @Override
    public SmartRefreshLayout finishLoadMore(int delayed) {
        postDelayed(endLoadMore, Math.max(0, delayed));
        return this;
    }

    /**
     * Ends a running load-more, after the current work on the UI thread. There is no footer here
     * to show the outcome, so success only matters to the caller.
     */
    @Override
    public SmartRefreshLayout finishLoadMore(boolean success) {
        post(endLoadMore);
        return this;
    }
}
