/*
 * Stand-in for the StickyListHeaders library's StickyListHeadersListView: a ListView that shows
 * each group's header view above the first row of the group. Positions stay the adapter's.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Headers here only sit above their group's first row and scroll away with it; the library also
 * keeps the current group's header pinned at the top of the list.
 */
public class StickyListHeadersListView extends ListView {

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final StickyListHeadersAdapter adapter) {
        super.setAdapter(new ListAdapter() {
            public View getView(int position, View convertView, ViewGroup parent) {
                Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
                boolean first = position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
                View item = adapter.getView(position, row.item, row);
                View header = first ? adapter.getHeaderView(position, row.header, row) : row.header;
                row.removeAllViews();
                if (first) row.addView(header);
                row.addView(item);
                row.item = item;
                row.header = header;
                return row;
            }

            public int getCount() { return adapter.getCount(); }
            public Object getItem(int position) { return adapter.getItem(position); }
            public long getItemId(int position) { return adapter.getItemId(position); }
            public boolean hasStableIds() { return adapter.hasStableIds(); }
            public int getItemViewType(int position) { return adapter.getItemViewType(position); }
            public int getViewTypeCount() { return adapter.getViewTypeCount(); }
            public boolean isEmpty() { return adapter.isEmpty(); }
            public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
            public boolean isEnabled(int position) { return adapter.isEnabled(position); }
            public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
            public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
        });
    }

    private static class Row extends LinearLayout {
        View item, header;

        Row(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }
    }
}
