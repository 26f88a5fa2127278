/*
 * Stand-in for api.RefreshLayout of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which
 * no registry serves. Written for this project from the app's callers; it has only the members
 * the app calls. The pull-to-refresh is handed on to androidx SwipeRefreshLayout, see
 * ../SmartRefreshLayout.java.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/** The 1.x view of a refresh layout, as the app's fields and listeners see it. */
public interface RefreshLayout {

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** Ends the pull-to-refresh after {@code delayed} milliseconds, as a success. */
    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishRefresh(boolean success);

    /** Ends the load-more after {@code delayed} milliseconds, as a success. */
    RefreshLayout finishLoadMore(int delayed);

    RefreshLayout finishLoadMore(boolean success);
}
