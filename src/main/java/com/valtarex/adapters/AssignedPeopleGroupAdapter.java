/*
 * Shows grouped assignment rows, each with a category, grade, quantity and check icon, and keeps a
 * caller-owned selections list of RowIds in step with taps. getView inflates a new row per
 * position, reads the cursor, and sets the icon from whether RowId is in selections. Tapping the
 * icon or the layoutView area toggles that RowId in the list and reports code 1 for selected or 0
 * for deselected with a one-item list. Nothing is written to the database and no colors change.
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

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.views.CustomLabel;

import java.util.ArrayList;
import java.util.List;

public class AssignedPeopleGroupAdapter extends
		CursorAdapter {

	Context context;
	DatabaseHelper dbHelper;
	List<String> selections;
	OnHandleClickListener mClickListener;
	String checked, unchecked;
	private final LayoutInflater mInflater;

	public AssignedPeopleGroupAdapter(Context context, Cursor cursor, int flags,
			List<String> selections, OnHandleClickListener clickListener) {
		super(context, cursor, flags);
		this.context = context;
		this.selections = selections;
		this.mClickListener = clickListener;
		mInflater = LayoutInflater.from(context);

		dbHelper = new DatabaseHelper(this.context);
		this.checked = context.getResources().getString(
				R.string.icon_check_square);
		this.unchecked = context.getResources().getString(
				R.string.icon_uncheck_square);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = mInflater.inflate(
				R.layout.datarow_assigned_people, parent, false);

		final CustomLabel lblCheck1 = (CustomLabel) rowView.findViewById(R.id.lblCheck1);
		TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
		TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
		TextView lblColumn3 = (TextView) rowView.findViewById(R.id.lblColumn3);
		LinearLayout layoutSelect = (LinearLayout) rowView.findViewById(R.id.layoutView);

		Cursor target = (Cursor) getItem(position);
		// RowId is captured as final so both click handlers toggle and report this row's id.
		final String RowId = target.getString(target.getColumnIndex("RowId"));
		String CategoryId = target.getString(target
				.getColumnIndex("CategoryId"));
		String CategoryName = target.getString(target
				.getColumnIndex("CategoryName"));
		String GradeId = target.getString(target.getColumnIndex("GradeId"));
		String GradeName = target.getString(target.getColumnIndex("GradeName"));
		// Quantity is read by column position 6, not by name, so it depends on the column order of
		// the query behind the cursor.
		String Quantity = target.getString(6);

		// An empty category shows "-"; equals is called on the value, so the column must not be
		// null.
		lblColumn1.setText(CategoryName.equals("") ? "-" : CategoryName);
		// A grade of "B" shows "Grade B", while an empty grade shows "Grade (n/a)".
		lblColumn2
				.setText(GradeName.equals("") ? "Grade (n/a)" : "Grade " + GradeName);
		lblColumn3.setText(Quantity);

		// The tag copies the starting state into the view, where the click handlers read it.
		if(this.selections.contains(RowId)){
			lblCheck1.setText(this.checked);
			lblCheck1.setTag("checked");
			Utils.SpanTextView(lblCheck1);
		}
		else{
			lblCheck1.setText(this.unchecked);
			lblCheck1.setTag("unchecked");
			Utils.SpanTextView(lblCheck1);
		}
		
		/*
		 * CheckBox functionality
		 */
		lblCheck1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only a tag of "checked" deselects; any other tag, including "unchecked", selects
				// the row.
				if (lblCheck1.getTag().toString().equals("checked")) {
					selections.remove(RowId);
					lblCheck1.setText(unchecked);
					lblCheck1.setTag("unchecked");
					Utils.SpanTextView(lblCheck1);
					List<String> RowIds = new ArrayList<String>();
					RowIds.add(RowId);
					// The listener gets code 0 and a new list holding just this RowId.
					mClickListener.handleItem(0, RowIds);
				}
				else {
					selections.add(RowId);
					lblCheck1.setText(checked);
					lblCheck1.setTag("checked");
					Utils.SpanTextView(lblCheck1);
					List<String> RowIds = new ArrayList<String>();
					RowIds.add(RowId);
					mClickListener.handleItem(1, RowIds);
				}
			}
		});
		
		/*
		 * Checkbox functionality on row click
		 */
		layoutSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// This is the same toggle as the icon, attached to the layoutView container, so
				// tapping either one has the same result.
				if (lblCheck1.getTag().toString().equals("checked")) {
					selections.remove(RowId);
					lblCheck1.setText(unchecked);
					lblCheck1.setTag("unchecked");
					Utils.SpanTextView(lblCheck1);
					List<String> RowIds = new ArrayList<String>();
					RowIds.add(RowId);
					mClickListener.handleItem(0, RowIds);
				}
				else {
					selections.add(RowId);
					lblCheck1.setText(checked);
					lblCheck1.setTag("checked");
					Utils.SpanTextView(lblCheck1);
					List<String> RowIds = new ArrayList<String>();
					RowIds.add(RowId);
					mClickListener.handleItem(1, RowIds);
				}
			}
		});
		return rowView;
	}

	/**
	 * Rows come from getView, which does not use newView or bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

}
