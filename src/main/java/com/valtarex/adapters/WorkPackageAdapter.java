/*
 * Lists production records from a cursor with status, location, task count and clamped completion
 * percentage, and keeps a single-row selection in a list shared with the caller. Each row is read
 * through ProductionRepository and its count through TaskRepository, while AppSecurity decides
 * whether the dashboard and manager labels appear. Taps on those labels and on the row body go to
 * the OnHandleClickListener as a code plus a one-element list holding the row id. The host must
 * pass its state bundle to saveStates and restoreStates so swipe state survives.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.Production;

import java.util.ArrayList;
import java.util.List;

public class WorkPackageAdapter extends CursorAdapter {
	
	/**
	 * The caller's list is used directly, so selection changes made here are seen by the caller
	 * and by later binds.
	 */
	List<String> selections;
	LayoutInflater mInflater;
	Context context;
	
	private final ViewBinderHelper binderHelper;
	DatabaseHelper dbHelper;
	OnHandleClickListener mClickListener;
	
	ProductionRepository productionRepo;
	TaskRepository taskRepo;
	
	int ColorRed ;
	int ColorWhite;
	int ColorGreen;
	int ColorTransparent;
	long mSelectedItem = -1; // ID
	Drawable Highlight;
	

	public WorkPackageAdapter(Context context, Cursor cursor, int flags, List<String> list, OnHandleClickListener listener) {
		super(context, cursor, flags);
		
		this.context = context;
		this.selections = list;
		this.mClickListener = listener;
		
		mInflater = LayoutInflater.from(context);
		binderHelper = new ViewBinderHelper();

		dbHelper = new DatabaseHelper(context);
		productionRepo = new ProductionRepository(dbHelper);
		taskRepo = new TaskRepository(dbHelper);
		
		// The stored setting must be numeric text, since Long.valueOf throws NumberFormatException
		// on null or other text.
		mSelectedItem = Long.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.sProduction));
		
		ColorRed = context.getResources().getColor(R.color.error_stroke_color);
		ColorWhite = context.getResources().getColor(R.color.white);
		ColorGreen = context.getResources().getColor(R.color.greenyellow);
		ColorTransparent = context.getResources().getColor(R.color.float_transparent);
		Highlight = context.getResources().getDrawable(R.drawable.list_highlighted2);		
	}

	// NOTE ON SWIPE ITEM
		// The swipe state is bound by the cursor position of the row;
		// the ViewBinderHelper keeps the open/closed state per position.

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		final View layoutView = view.findViewById(R.id.layoutView);
		
		/* Important: 'view' is the top level layout (inflated from 'datarow_production.xml') of the current row*/
		// find the other sub views in the view
		final TextView lblColumn1 = (TextView) view.findViewById(R.id.lblColumn1);
		final TextView lblColumn2 = (TextView) view.findViewById(R.id.lblColumn2);
		final TextView lblColumn3 = (TextView) view.findViewById(R.id.lblColumn3);
		final TextView lblColumn4 = (TextView) view.findViewById(R.id.lblColumn4);
		
		final TextView lblStatus = (TextView) view.findViewById(R.id.lblStatus);
		final TextView lblDashboard = (TextView) view.findViewById(R.id.lblDashboard);
		TextView lblManager = (TextView) view.findViewById(R.id.lblManager);
		
		SwipeRevealLayout swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
		
		String position = String.valueOf(cursor.getPosition());
		if (position != null) {
			binderHelper.bind(swipeLayout, position);
		}
		
		lblDashboard.setVisibility(AppSecurity.hasDashboardTaskAccess(dbHelper) ? View.VISIBLE : View.GONE);
		lblManager.setVisibility(AppSecurity.hasManagerAccess(dbHelper) ? View.VISIBLE : View.GONE);
		
		Production p = productionRepo.Select(cursor);
		final String RowId = String.valueOf(p.RowId.longValue());
		
		String Status = p.mStatusName;
		
		if (Status == null)	{
			lblStatus.setText("( No Status Defined )");
			lblStatus.setTextColor(ColorWhite);
		}
			
		// Dominate Status
		if (Status != null)	{
			lblStatus.setText("( " + Status + " )");
			if (Status.equals("Active"))
				lblStatus.setTextColor(ColorGreen);
			else if (Status.equals("Closed"))
				lblStatus.setTextColor(ColorRed);
			else
				lblStatus.setTextColor(ColorWhite);
		}
		
		// Only the first element of the returned list is shown, so it must hold at least one
		// entry.
		List<String> temp = taskRepo.SelectCount(RowId);
		// Each occurrence of a fixed character sequence is stripped from the production id before
		// it is bracketed after the name.
		lblColumn1.setText(p.ProductionName + " ( " + p.ProductionId.replace("\u00ef\u00bf\u00bd","").replace("\u00ef\u00bf\u00bd","") + " )");
		lblColumn2.setText(String.valueOf(p.LocationName == null ? " - " : p.LocationName));
		lblColumn3.setText(temp.get(0));
		
		// Values are clamped to 0 through 100: "150" shows "100 %", "-5" shows "0 %", and "42"
		// shows "42.0 %" because it passes through a double; non-numeric text throws
		// NumberFormatException.
		if (p.PercentOfCompleted == null) {
			lblColumn4.setText("0 %");
		}
		else {
			double percentage = Double.valueOf(p.PercentOfCompleted);
			if (percentage >=100) 
				lblColumn4.setText("100 %");
			else if (percentage <= 0) 
				lblColumn4.setText("0 %");
			else
				lblColumn4.setText(String.valueOf(percentage) + " %");
		}
		
		lblDashboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String RowId = String.valueOf(p.RowId.longValue());
				List<String> temp = new ArrayList<String>();
				temp.add(RowId);
				
				mClickListener.handleItem(1042, temp);
			}
		});
		
		lblManager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String RowId = String.valueOf(p.RowId.longValue());
				List<String> temp = new ArrayList<String>();
				temp.add(RowId);
				
				mClickListener.handleItem(CODES.REQUEST_ASSIGNED_MANAGER, temp);
			}
		});
		
		// The background is set on every bind because recycled row views may still carry another
		// row's highlight.
		if (selections.contains(RowId)) {
			layoutView.setBackground(Highlight);
		}
		else {
			layoutView.setBackgroundColor(ColorTransparent);
		}
		
		// handle SingleClick >> parent layout
		layoutView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping a selected row deselects it and reports code 0; tapping any other row
				// replaces the whole selection with it and reports code 1.
				if (selections.contains(RowId)) {
					selections.remove(RowId);
					layoutView.setBackgroundColor(ColorTransparent);
				
					List<String> temp = new ArrayList<String>();
					temp.add(RowId);
					
					mClickListener.handleItem(0,temp);
				}
				else {
					selections.clear();
					selections.add(RowId);
					layoutView.setBackground(Highlight);
					
					List<String> temp = new ArrayList<String>();
					temp.add(RowId);
					
					mClickListener.handleItem(1,temp);
					
					// The full refresh rebinds the previously highlighted row so its background
					// returns to transparent; deselecting changes only this row, so it needs none.
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.datarow_production, parent, false);
	}
	
	public void saveStates(Bundle outState) {
		binderHelper.saveStates(outState);
	}
	
	public void restoreStates(Bundle inState) {
		binderHelper.restoreStates(inState);
	}
	
	/**
	 * Returns true as soon as any cursor row's RowId is in the given list, skipping empty ids and
	 * the text "null"; the scan moves the adapter's own cursor and leaves it on the match or past
	 * the last row.
	 */
	public boolean getSelectedPosition(List<String> RowIds) {
		Cursor cursor = getCursor();
		if (cursor.moveToFirst()) {
			do {
				String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
				if (RowId.isEmpty() || (RowId.equals("null")))
					continue;
				
				if (RowIds.contains(RowId)) {
					return true;
				}
			} while (cursor.moveToNext());
		}
		
		return false;
	}
	
}
