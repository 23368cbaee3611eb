/*
 * Binds member search results from a cursor to rows with two text columns and a check label, and
 * lets the user tick members in or out of a selection. The selections list is the caller's own
 * object, not a copy, so every toggle changes it directly. The click listener is also told: code 1
 * with the RowId when a member is ticked, code 0 when it is unticked. CursorAdapter calls newView
 * to inflate a row and bindView to fill it. Rows are recycled, so bindView resets the text, tag
 * and listeners each time.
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
import com.valtarex.views.CustomLabel;

import java.util.ArrayList;
import java.util.List;

public class MemberSearch extends CursorAdapter {

	public Context context;

	LayoutInflater inflater;
	DatabaseHelper dbHelper;

	List<String> selections;
	OnHandleClickListener mClickListener;

	String checked;
	String unchecked;

    public MemberSearch(Context context, Cursor c, int flags, List<String> currentSelections, OnHandleClickListener mItemClickListener) {
		super(context, c, flags);
		this.context = context;
		this.mClickListener = mItemClickListener;
		// Stored by reference, so the adds and removes below change the caller's list.
		this.selections = currentSelections;
		dbHelper = new DatabaseHelper(context);
		// The two icon strings are read once here and swapped into the check label as its state
		// changes.
		checked = context.getResources().getString(R.string.icon_check_square);
		unchecked = context.getResources().getString(R.string.icon_uncheck_square);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView lblColumn1 = (TextView)view.findViewById(R.id.lblColumn1);
		TextView lblColumn2 = (TextView)view.findViewById(R.id.lblColumn2);
		final CustomLabel lblCheck1 = (CustomLabel)view.findViewById(R.id.lblCheck1);

		// Cursor columns 1, 2 and 3 supply the RowId and the two display texts; column 0 is not
		// read here.
		final String RowId = cursor.getString(1);
		String Column1 = cursor.getString(2);
		String Column2 = cursor.getString(3);

		// A column whose text is the word "null" is shown blank.
		lblColumn1.setText((Column1.equals("null")) ? "" : Column1);
		lblColumn2.setText((Column2.equals("null")) ? "" : Column2);
		// State is set on every bind because a recycled view may still carry the tag and icon of
		// another member.
		if (selections.contains(RowId)){
			lblCheck1.setText(checked);
			lblCheck1.setTag("checked");
			// SpanTextView is applied again after every text change, here and in both click
			// handlers.
			Utils.SpanTextView(lblCheck1);
		}
		else {
			lblCheck1.setText(unchecked);
			lblCheck1.setTag("unchecked");
			Utils.SpanTextView(lblCheck1);
		}

		// The check label and the whole row run the same toggle, so tapping either one updates
		// both the list and the listener.
		lblCheck1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				List<String> args = new ArrayList<String>();
				// The tag mirrors what the row shows. A ticked row is removed and reported with
				// code 0; an unticked row is added and reported with code 1.
				if (lblCheck1.getTag().toString().equals("checked")) {
					selections.remove(RowId);
					lblCheck1.setText(unchecked);
					lblCheck1.setTag("unchecked");
					Utils.SpanTextView(lblCheck1);
					args.add(RowId);
					mClickListener.handleItem(0, args);
				} else {
					selections.add(RowId);
					lblCheck1.setText(checked);
					lblCheck1.setTag("checked");
					Utils.SpanTextView(lblCheck1);
					args.add(RowId);
					mClickListener.handleItem(1, args);
				}
			}
		});

		view.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View view) {
	        	if (lblCheck1.getTag().toString().equals("checked")) {
	    			selections.remove(RowId);
	    			lblCheck1.setText(unchecked);
	    			lblCheck1.setTag("unchecked");
	    			Utils.SpanTextView(lblCheck1);
	    			List<String> args = new ArrayList<String>();
	    			args.add(RowId);
	    			mClickListener.handleItem(0, args);
	    		}
	    		else {
	    			selections.add(RowId);
	    			lblCheck1.setText(checked);
	    			lblCheck1.setTag("checked");
	    			Utils.SpanTextView(lblCheck1);
	    			List<String> args = new ArrayList<String>();
	    			args.add(RowId);
	    			mClickListener.handleItem(1, args);
	    		}
	    	}
		});

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Only inflates the row; CursorAdapter follows with bindView for the contents.
		View row = inflater.inflate(R.layout.datarow_member_search, parent, false);
		return row;
	}

}
