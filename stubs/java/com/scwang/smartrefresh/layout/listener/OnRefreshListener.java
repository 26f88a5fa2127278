/*
 * Stand-in for listener.OnRefreshListener of SmartRefreshLayout 1.x
 * (com.scwang.smartrefresh.layout), which no registry serves. Written for this project from the
 * app's callers. Called when the androidx SwipeRefreshLayout that the stand-in layout hands on to
 * starts a refresh.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {

    void onRefresh(RefreshLayout refreshLayout);
}
