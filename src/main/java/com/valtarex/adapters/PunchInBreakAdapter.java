/*
 * Shows punch-in breaks, each as a name followed by an hours, minutes and seconds duration. Only
 * the non-zero units are displayed, and a break of zero length reads "less than a sec".
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.PunchInBreak;

import java.util.List;

public class PunchInBreakAdapter extends ArrayAdapter<PunchInBreak> {
    private final LayoutInflater mInflater;
    Context context;
    List<PunchInBreak> breaks;

    public PunchInBreakAdapter (Context context, List<PunchInBreak> breaks) {
        super(context, R.layout.datarow_punch_in_out_break, breaks);
        this.context = context;
        this.breaks = breaks;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = mInflater.inflate(R.layout.datarow_punch_in_out_break, parent, false);

        TextView txtName = (TextView) rowView.findViewById(R.id.lblColumn1);

        TextView txtHours = (TextView) rowView.findViewById(R.id.lblColumn2);
        TextView lblHours = (TextView) rowView.findViewById(R.id.lblColumn3);
        TextView txtMinutes = (TextView) rowView.findViewById(R.id.lblColumn4);
        TextView lblMinutes = (TextView) rowView.findViewById(R.id.lblColumn5);
        TextView txtSeconds = (TextView) rowView.findViewById(R.id.lblColumn6);
        TextView lblSeconds = (TextView) rowView.findViewById(R.id.lblColumn7);

        txtName.setText(this.breaks.get(position).name);

        // Each unit is shown only when non-zero and otherwise removed from the layout. For
        // example, 0 h 5 m 12 s shows "5 mins 12 secs", and 1 h 0 m 0 s shows "1 hrs".
        long hours = this.breaks.get(position).hours;
        long minutes = this.breaks.get(position).minutes;
        long seconds = this.breaks.get(position).seconds;

        if (hours != 0) {
            txtHours.setText(String.valueOf(hours));
            lblHours.setText("hrs");
            txtHours.setVisibility(View.VISIBLE);
            lblHours.setVisibility(View.VISIBLE);
        } else {
            txtHours.setVisibility(View.GONE);
            lblHours.setVisibility(View.GONE);
        }

        if (minutes != 0) {
            txtMinutes.setText(String.valueOf(minutes));
            lblMinutes.setText("mins");
            txtMinutes.setVisibility(View.VISIBLE);
            lblMinutes.setVisibility(View.VISIBLE);
        } else {
            txtMinutes.setVisibility(View.GONE);
            lblMinutes.setVisibility(View.GONE);
        }

        if (seconds != 0) {
            txtSeconds.setText(String.valueOf(seconds));
            lblSeconds.setText("secs");
            txtSeconds.setVisibility(View.VISIBLE);
            lblSeconds.setVisibility(View.VISIBLE);
        } else {
            txtSeconds.setVisibility(View.GONE);
            lblSeconds.setVisibility(View.GONE);
        }

        // When all three units are zero, every number is hidden and only the seconds label
        // remains, reused to carry the text.
        if (hours == 0 && minutes == 0 && seconds == 0) {
            lblSeconds.setText("less than a sec");
            txtSeconds.setVisibility(View.GONE);
            lblSeconds.setVisibility(View.VISIBLE);
        }

        return rowView;
    }
}
