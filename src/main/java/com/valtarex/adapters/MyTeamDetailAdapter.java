/*
 * Lists one member's movement records in the detail dialog, one row per entry. Each row shows the
 * location, the time and date parsed from ActionDate, and the duration split into hours and
 * minutes. Rows are built directly from the list given to the constructor, and that same list is
 * passed to ArrayAdapter.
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
import com.valtarex.sync.MyTeamResponse;

import java.util.List;

public class MyTeamDetailAdapter extends ArrayAdapter<MyTeamResponse.MemberMovement> {

    String shiftName ="Current Shift";

    OnHandleClickListener mClickListener;
    Context context;
    private final LayoutInflater mInflater;
    List<MyTeamResponse.MemberMovement> members;

    DatabaseHelper dbHelper;

    public MyTeamDetailAdapter(Context context, List<MyTeamResponse.MemberMovement> values, OnHandleClickListener clickListener) {
        super(context, R.layout.datarow_member_detail_shift, values);

        this.context = context;
        this.members = values;
        this.mClickListener = clickListener;

        this.dbHelper = new DatabaseHelper(context);
        this.mInflater = LayoutInflater.from(context);;

    }

    public void ViewType(String ShiftName) {

        this.shiftName = ShiftName;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View rowView =  this.mInflater.inflate(R.layout.datarow_member_detail_shift, parent, false);

        TextView lblColumn1 = (TextView)rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)rowView.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView)rowView.findViewById(R.id.lblColumn3);
        TextView lblColumn4 = (TextView)rowView.findViewById(R.id.lblColumn4);
        TextView lblColumn5 = (TextView)rowView.findViewById(R.id.lblColumn5);
        TextView lblColumn6 = (TextView)rowView.findViewById(R.id.lblColumn6);
        TextView lblDate = (TextView)rowView.findViewById(R.id.lblDate);

        LinearLayout layoutHours = (LinearLayout)rowView.findViewById(R.id.layoutHours);
        LinearLayout layoutMinutes = (LinearLayout)rowView.findViewById(R.id.layoutMinutes);

        lblColumn1.setText(members.get(position).Location);
        // Cleared first so a missing or unparseable ActionDate leaves the time blank. Parse
        // exceptions are swallowed, so if only the date parse fails, the time is already set.
        lblColumn2.setText("");
        String ActionDate = members.get(position).ActionDate;

        if (ActionDate != null && !ActionDate.equals("")) {
            try {
                lblColumn2.setText(Utils.parseTime(dbHelper,ActionDate));
                lblDate.setText(Utils.parseDate(dbHelper,ActionDate));
            }
            catch (Exception ex) {}
        }

        // Handled the same way as the team rows: "01:00" shows 1 hours and hides the minutes
        // section.
        String[] parts = members.get(position).DurationString.split(":");
        if (!parts[0].equals("00")) {
            lblColumn3.setText(String.valueOf(Integer.valueOf(parts[0])));
            lblColumn4.setText("hours");
        }
        else {
            layoutHours.setVisibility(View.GONE);
        }

        if (!parts[1].equals("00")) {
            lblColumn5.setText(String.valueOf(Integer.valueOf(parts[1])));
            lblColumn6.setText("mins");
        } else {
            layoutMinutes.setVisibility(View.GONE);
        }

        // A duration of "00:00" brings the minutes section back with no number and the unit
        // "secs", so the row shows "secs" instead of leaving both sections hidden.
        if (parts[0].equals("00") && parts[1].equals("00")) {
            lblColumn5.setText("");
            lblColumn6.setText("secs");
            layoutMinutes.setVisibility(View.VISIBLE);
        }


        return rowView;

    }



}
