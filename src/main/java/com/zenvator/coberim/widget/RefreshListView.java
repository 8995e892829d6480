package com.zenvator.coberim.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView that asks its listener for more rows when scrolled to the foot, and refreshes when
 * pulled down at the top. Both listener calls that load run on a worker thread.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	private RefreshListener refreshListener;
	private TextView footView;
	private boolean isLoading;
	private float startY = -1;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footView = new TextView(context);
		footView.setGravity(Gravity.CENTER);
		footView.setPadding(0, 20, 0, 20);
		footView.setText("正在加载...");
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Removes the foot shown while more() loads; the next scroll to the foot loads again.
	 */
	public void finishFootView() {
		removeFooterView(footView);
		isLoading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && !isLoading && refreshListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			isLoading = true;
			addFooterView(footView, null, false);
			new Thread() {
				@Override
				public void run() {
					refreshListener.more();
				}
			}.start();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * A pull counts when the finger goes down with the first row showing and comes up at least
	 * 80dp lower with the first row still showing.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && refreshListener != null && getFirstVisiblePosition() == 0
					&& ev.getY() - startY > 80 * getResources().getDisplayMetrics().density) {
				new Thread() {
					@Override
					public void run() {
						final Object result = refreshListener.refreshing();
						post(() -> refreshListener.refreshed(result));
					}
				}.start();
			}
			startY = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface RefreshListener {
		Object refreshing();

		void refreshed(Object obj);

		void more();
	}
}
