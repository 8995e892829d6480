/*
 * Stand-in for the PullToRefreshListView library: a pull down released while the list shows its
 * first row asks the listener to refresh, once, until onRefreshComplete.
 */
package com.charon.pulltorefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * This stub draws no refresh header; the library shows a header view that follows the pull.
 */
public class PullToRefreshListView extends ListView {
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float startY = -1;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
            break;
        case MotionEvent.ACTION_UP:
            if (startY >= 0 && ev.getY() - startY > 60 * getResources().getDisplayMetrics().density
                    && !refreshing && onRefreshListener != null) {
                refreshing = true;
                onRefreshListener.onRefresh();
            }
            startY = -1;
            break;
        }
        return super.onTouchEvent(ev);
    }
}
