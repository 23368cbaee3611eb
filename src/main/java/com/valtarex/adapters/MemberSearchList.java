/*
 * Binds member search results from a cursor to rows that show two text columns and hold no
 * selection state. Tapping a row passes the value of cursor column 4, read when the row was bound,
 * to the click listener under code 0.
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

import java.util.ArrayList;
import java.util.List;

public class MemberSearchList extends CursorAdapter {

	public Context context;

	LayoutInflater inflater;
	DatabaseHelper dbHelper;

	OnHandleClickListener mClickListener;

    public MemberSearchList(Context context, Cursor c, int flags, OnHandleClickListener mItemClickListener) {
		super(context, c, flags);
		this.context = context;
		this.mClickListener = mItemClickListener;
		dbHelper = new DatabaseHelper(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView lblColumn1 = (TextView)view.findViewById(R.id.lblColumn1);
		TextView lblColumn2 = (TextView)view.findViewById(R.id.lblColumn2);

		cursor.getString(1);
		// Columns 2 and 3 are the displayed texts; a value that reads "null" is shown blank.
		String Column1 = cursor.getString(2);
		String Column2 = cursor.getString(3);
		// Captured as a final local at bind time, so a click reports the item this view showed
		// when it was bound, even after the cursor has moved to other rows.
		final String Item_RowId = cursor.getString(4);

		lblColumn1.setText((Column1.equals("null")) ? "" : Column1);
		lblColumn2.setText((Column2.equals("null")) ? "" : Column2);

		view.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View view) {
	        	List<String> args = new ArrayList<String>();
	    		args.add(Item_RowId);
	    		mClickListener.handleItem(0, args);
	    	}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Only inflates the row; CursorAdapter then calls bindView to fill it.
		View row = inflater.inflate(R.layout.datarow_member_search_list, parent, false);
		return row;
	}

}
