/*
 * Binds member rows from a cursor, showing name with item id, location, item type name,
 * description and action date. A single isPresent flag, set by the constructor or by setView,
 * decides the name colour and whether the arrival-time block is shown for every row. The
 * IsFacilityOut text decides whether the sixth label appears.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;

public class WhosInAdapter extends CursorAdapter {
	
	LayoutInflater inflater;
	Context context;
	ImageLoader imageLoader;
	int ColorBlue;
	int ColorOrange;
	/**
	 * The constructor always overwrites this default with its onPresent argument.
	 */
	private boolean isPresent = true;

	public WhosInAdapter(Context context, Cursor cursor, int flags, boolean onPresent) {
		super(context, cursor, flags);
		
		this.context = context;
		this.isPresent = onPresent;
		
		imageLoader=new ImageLoader(this.context);
		ColorBlue = context.getResources().getColor(R.color.label);
	    ColorOrange = context.getResources().getColor(R.color.labelhighlight);
	    
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Only rows bound after this call use the new value; rows already on screen keep their look
	 * until the list rebinds them.
	 */
	public void setView(boolean view) {
		this.isPresent = view;
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		final TextView lblColumn1 = (TextView) view.findViewById(R.id.lblColumn1);
		final TextView lblColumn2 = (TextView) view.findViewById(R.id.lblColumn2);
		final TextView lblColumn3 = (TextView) view.findViewById(R.id.lblColumn3);
		final TextView lblColumn4 = (TextView) view.findViewById(R.id.lblColumn4);
		final TextView lblColumn5 = (TextView) view.findViewById(R.id.lblColumn5);
		final TextView lblColumn6 = (TextView) view.findViewById(R.id.lblColumn6);
		
		LinearLayout layoutArrivalTime = (LinearLayout) view.findViewById(R.id.layoutArrivalTime);
		
		// The cursor must supply each of these nine columns by name, and every value is read as a
		// string.
		String ItemId = cursor.getString(cursor.getColumnIndex("ItemId"));
		String firstName = cursor.getString(cursor.getColumnIndex("FirstName"));
		String lastName = cursor.getString(cursor.getColumnIndex("LastName"));
		String location = cursor.getString(cursor.getColumnIndex("Location"));
		String wristBandColor = cursor.getString(cursor.getColumnIndex("ItemTypeName"));
		String isAttendance = cursor.getString(cursor.getColumnIndex("ItemDescription"));
		String actionDate = cursor.getString(cursor.getColumnIndex("ActionDate"));
		String imageUrl = cursor.getString(cursor.getColumnIndex("ImageSource"));
		String isFacilityOut = cursor.getString(cursor.getColumnIndex("IsFacilityOut"));
		
		// For item 17 this gives the first and last name followed by "(# 17)".
		lblColumn1.setText(String.format("%1$s %2$s (# %3$s)", firstName, lastName, ItemId));
		lblColumn2.setText(location);
		lblColumn3.setText(wristBandColor);
		lblColumn4.setText(isAttendance);
		lblColumn5.setText(actionDate);
		
		// Boolean.valueOf returns true only for "true" in any letter case, so a null or any other
		// text keeps the sixth label visible.
		try {
			if (Boolean.valueOf(isFacilityOut))
				lblColumn6.setVisibility(View.GONE);
			else
				lblColumn6.setVisibility(View.VISIBLE);
		}
		catch(Exception e) {
			lblColumn6.setVisibility(View.GONE);
		}
		
		// Present rows use the label colour and show the arrival block; otherwise the highlight
		// colour is used and the block is removed from layout.
		lblColumn1.setTextColor(isPresent?ColorBlue:ColorOrange);
		
		int visibility = isPresent ? View.VISIBLE : View.GONE; 
		layoutArrivalTime.setVisibility(visibility);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.datarow_member_whosin, parent, false);
	}

}
