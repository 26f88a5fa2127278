/*
 * Stand-in for listener.OnLoadMoreListener of SmartRefreshLayout 1.x
 * (com.scwang.smartrefresh.layout), which no registry serves. Written for this project from the
 * app's callers. Called by the stand-in layout (built on androidx SwipeRefreshLayout) when its
 * content is scrolled to the end.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {

    void onLoadMore(RefreshLayout refreshLayout);
}
