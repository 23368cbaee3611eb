/*
 * Builds one list row per OccupancyLocation, showing its name, capacity, member count and the gap
 * between them. Each getView call inflates a fresh row, reads the item at that position from the
 * list given to the constructor, and picks the caption and colors from whether members exceed
 * capacity. The two colors are resolved once in the constructor and shared by all rows.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.OccupancyLocation;

import java.util.List;

public class OccupancyAdapter extends ArrayAdapter<OccupancyLocation> {
	private final Context context;
	int ColorLabel;
	int ColorError;
	private List<OccupancyLocation> Items;
	LayoutInflater inflater;	
	
	public OccupancyAdapter(Context context, int textViewResourceId, List<OccupancyLocation> list) {
		super(context, textViewResourceId, list);
		this.context = context;
		this.Items = list;
		
		ColorLabel = this.context.getResources().getColor(R.color.white);
		ColorError = this.context.getResources().getColor(R.color.error_stroke_color);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
	  	View rowView = inflater.inflate(R.layout.datarow_occupancy, parent, false);

        // set label on row
    	TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView) rowView.findViewById(R.id.lblColumn3);
        TextView lblColumn4 = (TextView) rowView.findViewById(R.id.lblColumn4);

        TextView lblRemaining = (TextView) rowView.findViewById(R.id.lblRemaining);

        // A null MaxCapacity or TotalMembers counts as 0. Otherwise the value goes through
        // intValue before widening to long, so the subtraction below is done in long.
        long MaxCapacity = 0;
        if (Items.get(position).MaxCapacity == null) {
            MaxCapacity = 0;
        } else {
            MaxCapacity = Items.get(position).MaxCapacity.intValue();
        }

        long TotalMembers = 0;
        if (Items.get(position).TotalMembers == null) {
            TotalMembers = 0;
        } else {
            TotalMembers = Items.get(position).TotalMembers.intValue();
        }

        // Negative means over capacity. For example, MaxCapacity 50 and TotalMembers 53 give -3,
        // which is shown below as 3 in the error color under the "Excess" caption; 50 and 47 give
        // 3 under "Remaining".
        long Remaining = MaxCapacity - TotalMembers;

        lblColumn1.setText(Items.get(position).LocationName);

        lblColumn2.setText(String.valueOf(MaxCapacity));
        lblColumn3.setText(String.valueOf(TotalMembers));

        if (Remaining < 0) { // over-capacity
            lblColumn4.setText(String.valueOf(Remaining * -1));
            lblColumn4.setTextColor(ColorError);

            lblRemaining.setText("Excess");
            lblRemaining.setTextColor(ColorError);
        } else {
            lblColumn4.setText(String.valueOf(Remaining));
            lblColumn4.setTextColor(ColorLabel);

            lblRemaining.setText("Remaining");
            lblRemaining.setTextColor(ColorLabel);
        }

        return rowView;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Counts the same list instance that was passed to the superclass, so additions or removals
	 * made on that list are reflected here.
	 */
	@Override
	public int getCount() {
		return Items.size();
	}
}
