/*
 * Fills one list row per clock-in/out record with the person's Fullname, MemberId and Status. A
 * single flag given at construction decides, for every row, whether the status goes into the
 * success area or the error area, so one adapter instance shows only one kind of result.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.ClockInOutData;

import java.util.List;

public class ClockInOutStatusAdapter extends ArrayAdapter<ClockInOutData> {

    Context context;
    List<ClockInOutData> items;
    /**
     * Fixed for the adapter's life; the constructor always overwrites this default with its
     * argument.
     */
    boolean isScuccess = true;
    DatabaseHelper dbHelper;
    private final LayoutInflater mInflater;

    public ClockInOutStatusAdapter(Context context, List<ClockInOutData> items, boolean isSuccess) {
        super(context, R.layout.datarow_clock_in_out_status, items);
        this.context = context;
        this.items = items;
        this.isScuccess = isSuccess;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call, so convertView is ignored and nothing carries
        // over between rows.
        convertView = mInflater.inflate(R.layout.datarow_clock_in_out_status, parent, false);

        TextView lblColumn1 = (TextView) convertView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) convertView.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView) convertView.findViewById(R.id.lblColumn3);
        TextView lblColumn4 = (TextView) convertView.findViewById(R.id.lblColumn4);
        LinearLayout layoutSuccess = (LinearLayout) convertView.findViewById(R.id.layoutSuccess);
        LinearLayout layoutError = (LinearLayout) convertView.findViewById(R.id.layoutError);

        lblColumn1.setText(items.get(position).Fullname);
        lblColumn2.setText(items.get(position).MemberId);
        // Only the visible section gets the status text. For example, with the flag false,
        // lblColumn4 gets the status, layoutSuccess is GONE and lblColumn3 keeps whatever text the
        // layout gives it.
        if (isScuccess) {
            lblColumn3.setText(items.get(position).Status);
            layoutSuccess.setVisibility(View.VISIBLE);
            layoutError.setVisibility(View.GONE);
        } else {
            lblColumn4.setText(items.get(position).Status);
            layoutSuccess.setVisibility(View.GONE);
            layoutError.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
