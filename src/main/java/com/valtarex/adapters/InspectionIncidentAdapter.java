package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Read-only list of the violations recorded during one checklist inspection. It shows the
 * caller's own list, so entries the caller adds appear after notifyDataSetChanged. The rows have
 * no actions, so the listener given to the constructor is not sent any code.
 */
public class InspectionIncidentAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> violations;

    public InspectionIncidentAdapter(Context context, List<String> violations, OnHandleClickListener listener) {
        this.context = context;
        this.violations = violations;
    }

    @Override
    public int getCount() {
        return violations.size();
    }

    @Override
    public String getItem(int position) {
        return violations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = Utils.dp2Px(8);
        row.setPadding(pad, pad, pad, pad);
        row.setTextColor(Color.WHITE);
        row.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        row.setText(violations.get(position));
        return row;
    }
}
