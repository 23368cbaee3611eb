/*
 * Shows a list of members from a cursor, one row per record, using the usual CursorAdapter split.
 * newView only inflates the row layout, and bindView fills its three labels from the current
 * cursor record. Because bindView sets every label on each call, a recycled row shows only the new
 * record's values.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;

public class SelectedMemberList extends CursorAdapter
{
	public Context context;
	DatabaseHelper dbHelper;
	LayoutInflater inflater;
	
	public SelectedMemberList(Context context, Cursor c, int flags) 
	{
		super(context, c, flags);
		
		this.context = context;
		this.dbHelper = new DatabaseHelper(context);	
		// The inflater is taken once and reused by every newView call.
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// No data is set here; bindView is called next and fills in the labels.
		View row = inflater.inflate(R.layout.datarow_member_list, parent, false); 	

		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) 
	{		
		TextView lbl1 = (TextView) row.findViewById(R.id.lblColumn1);
		TextView lbl2 = (TextView) row.findViewById(R.id.lblColumn2);
		TextView lbl3 = (TextView) row.findViewById(R.id.lblColumn3);
		
		String rowId = cursor.getString(cursor.getColumnIndex("RowId"));
		String itemId = cursor.getString(cursor.getColumnIndex("ItemId"));
		String firstName = cursor.getString(cursor.getColumnIndex("FirstName"));
		String lastName = cursor.getString(cursor.getColumnIndex("LastName"));
		String itemTypeName = cursor.getString(cursor.getColumnIndex("ItemTypeName"));
		String currentLocation = cursor.getString(cursor.getColumnIndex("CurrentLocation"));
			
		// String.format prints a null column as "null", so a missing last name shows as the word
		// "null" after the first name.
		lbl1.setText(String.format("%1$s - %2$s %3$s", itemId, firstName, lastName));
		lbl2.setText(itemTypeName);
		// Each label is overwritten on every bind, so no value from an earlier record stays on a
		// reused row.
		lbl3.setText(currentLocation);
	}
	
}
