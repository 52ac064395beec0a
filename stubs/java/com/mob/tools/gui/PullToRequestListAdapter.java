/*
 * Stand-in for com.mob's PullToRequestListAdapter (that SDK is not served): what a
 * PullToRequestView shows. It owns the list and hands the list's rows to the subclass's getCount,
 * getItem, getView and view types; it gives the header shown while pulling and the list's footer,
 * hears how far the list is pulled (onPullDown, in percent of the pull that refreshes), onRefresh
 * when a pull is let go far enough and onReversed when the pull ends. notifyDataSetChanged redraws
 * the rows and ends the pull.
 */
package com.mob.tools.gui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public abstract class PullToRequestListAdapter {
    private final PullToRequestView parent;
    private final ListView listView;
    private final BaseAdapter rows = new BaseAdapter() {
        public int getCount() {
            return PullToRequestListAdapter.this.getCount();
        }

        public Object getItem(int position) {
            return PullToRequestListAdapter.this.getItem(position);
        }

        public long getItemId(int position) {
            return PullToRequestListAdapter.this.getItemId(position);
        }

        public int getItemViewType(int position) {
            return PullToRequestListAdapter.this.getItemViewType(position);
        }

        public int getViewTypeCount() {
            return PullToRequestListAdapter.this.getViewTypeCount();
        }

        public View getView(int position, View view, ViewGroup group) {
            return PullToRequestListAdapter.this.getView(position, view, group);
        }
    };

    public PullToRequestListAdapter(PullToRequestView view) {
        parent = view;
        listView = new ListView(view.getContext());
    }

    /** Called by the view once it holds the header: the list gets its footer and rows. */
    void attach() {
        listView.addFooterView(getFooterView());
        listView.setAdapter(rows);
    }

    public PullToRequestView getParent() {
        return parent;
    }

    public ListView getListView() {
        return listView;
    }

    public void setDivider(Drawable divider) {
        listView.setDivider(divider);
    }

    public void setDividerHeight(int height) {
        listView.setDividerHeight(height);
    }

    public void notifyDataSetChanged() {
        rows.notifyDataSetChanged();
        parent.stopPulling();
    }

    public void onRefresh() {
    }

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    public abstract int getItemViewType(int position);

    public abstract int getViewTypeCount();

    public abstract View getView(int position, View view, ViewGroup parent);

    public abstract View getHeaderView();

    public abstract View getFooterView();

    public abstract void onPullDown(int percent);

    public abstract void onReversed();
}
