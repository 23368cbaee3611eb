package com.valtarex.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Base for lists that are filled page by page from a server. It shows the loaded rows through
 * getDataRow and, while fewer rows are loaded than the server reported (setServerListSize), one
 * extra "Loading..." row at the end. A subclass that overrides getCount decides itself whether
 * that row is shown.
 */
public abstract class GenericAdapter<T> extends BaseAdapter {

    private static final int TYPE_DATA = 0;
    private static final int TYPE_LOADING = 1;

    private final Context mContext;
    private final List<T> dataList;
    private long serverListSize = 0;

    public GenericAdapter(Context context, List<T> dataList) {
        this.mContext = context;
        this.dataList = dataList;
    }

    /** Total number of rows on the server for the current query. */
    public void setServerListSize(long serverListSize) {
        this.serverListSize = serverListSize;
    }

    public long getServerListSize() {
        return serverListSize;
    }

    private boolean hasMore() {
        return dataList.size() < serverListSize;
    }

    @Override
    public int getCount() {
        return dataList.size() + (hasMore() ? 1 : 0);
    }

    /** The row object, or null for the loading row. */
    @Override
    public T getItem(int position) {
        return position < dataList.size() ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < dataList.size() ? TYPE_DATA : TYPE_LOADING;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_LOADING) {
            return convertView != null ? convertView : createLoadingRow();
        }
        return getDataRow(position, convertView, parent);
    }

    private View createLoadingRow() {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int pad = Utils.dp2Px(8);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        ProgressBar progress = new ProgressBar(mContext);
        progress.setIndeterminate(true);
        row.addView(progress, new LinearLayout.LayoutParams(Utils.dp2Px(24), Utils.dp2Px(24)));

        TextView label = new TextView(mContext);
        label.setText("Loading...");
        label.setPadding(pad, 0, 0, 0);
        row.addView(label);
        return row;
    }

    /** Builds the view for the loaded row at position. */
    public abstract View getDataRow(int position, View convertView, ViewGroup parent);
}
