/*
 * Stand-in for com.mob's PullToRequestView (that SDK is not served): a list that refreshes when it
 * is pulled down. Above its adapter's list sits the adapter's header, as tall as the list is
 * pulled; a pull that reaches 60dp, once let go, keeps the header open and asks the adapter to
 * refresh (performPulling does the same at once). stopPulling closes the header again.
 */
package com.mob.tools.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PullToRequestView extends LinearLayout {
    private PullToRequestListAdapter adapter;
    private View header;
    private float pullStart = -1;
    private boolean refreshing;

    public PullToRequestView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setAdapter(PullToRequestListAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        header = adapter.getHeaderView();
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(adapter.getListView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adapter.attach();
    }

    private int refreshHeight() {
        return (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        header.requestLayout();
    }

    public void performPulling() {
        refreshing = true;
        setHeaderHeight(refreshHeight());
        adapter.onRefresh();
    }

    public void stopPulling() {
        if (refreshing) {
            refreshing = false;
            setHeaderHeight(0);
            adapter.onReversed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ListView list = adapter.getListView();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            boolean atTop = list.getFirstVisiblePosition() == 0
                    && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0);
            pullStart = atTop && !refreshing ? event.getY() : -1;
        } else if (pullStart >= 0 && action == MotionEvent.ACTION_MOVE) {
            int pulled = (int) Math.max(0, event.getY() - pullStart);
            setHeaderHeight(Math.min(pulled, 2 * refreshHeight()));
            adapter.onPullDown(pulled * 100 / refreshHeight());
        } else if (pullStart >= 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            pullStart = -1;
            if (header.getLayoutParams().height >= refreshHeight()) {
                performPulling();
            } else {
                setHeaderHeight(0);
                adapter.onReversed();
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
