/*
 * Shows a single-choice list of foremen drawn from a database cursor, with one check button per
 * row and a highlight on the chosen row. getView builds each row itself: it reads the RowId and
 * FullName of the cursor record at that position and styles the row by comparing RowId with the
 * shared selected field. A tap on the row or on its button stores that row's RowId in selected and
 * calls notifyDataSetChanged, so the visible rows are rebuilt and every row whose RowId equals
 * selected shows as checked.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;

public class SelectForemanAdapter extends CursorAdapter
{
	/**
	 * Holds the RowId of the chosen row and is read by getView on every redraw; callers can read
	 * it after a tap, or set it before the list draws to preselect a row.
	 */
	public String selected = "";
	
	Context context;
	DatabaseHelper dbHelper;
	LayoutInflater inflater;
	Typeface font;
	
	public SelectForemanAdapter(Context context, Cursor c, int flags) 
	{
		super(context, c, flags);
		
		this.context = context;
		this.dbHelper = new DatabaseHelper(context);
		this.inflater = LayoutInflater.from(context);
		// Applied to the check button in getView, so the icon_check and icon_uncheck strings are
		// drawn in this typeface.
		this.font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}
	
	 @Override
	 public void bindView(View row, Context context, Cursor cursor) 
	 {
		 
	 } 
	 
	 @Override
	 public View newView(Context context, Cursor cursor, ViewGroup parent) 
	 {		  
		  return null;
	 }
	 
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) 
     {    	 
		 // convertView is ignored and a fresh row is inflated on every call, so no styling from an
		 // earlier row can carry over.
		 View row = inflater.inflate(R.layout.datarow_radio_spinner, parent, false);   

		 Button chkButton = (Button) row.findViewById(R.id.btnCheck);
		 TextView lbl1 = (TextView) row.findViewById(R.id.lblColumn1);
		
		 // CursorAdapter.getItem moves the shared cursor to this position and returns it, so the
		 // getString calls below read this row's columns.
		 Cursor c = (Cursor) getItem(position);
		 
		 final String RowId = c.getString(c.getColumnIndex("RowId"));
		 String FullName = c.getString(c.getColumnIndex("FullName"));		 
		 String MemberId = c.getString(c.getColumnIndex("MemberId"));

		 lbl1.setText(FullName);
		 
		 chkButton.setTypeface(font);
		
		 // Each row is styled fully in one branch or the other, because the row view is new and
		 // has no earlier state to clear.
		 if(RowId.equals(selected))
		 {
			 chkButton.setText(context.getString(R.string.icon_check));				
			 chkButton.setTextColor(context.getResources().getColor(R.color.greenyellow));
			 Utils.SpanTextView(chkButton);
			 
			 lbl1.setTextColor(context.getResources().getColor(R.color.black));	
			 row.setBackground(context.getResources().getDrawable(R.drawable.tab_selected));
		 }
		 else
		 {
			 chkButton.setText(context.getString(R.string.icon_uncheck));				
			 chkButton.setTextColor(context.getResources().getColor(R.color.white));
			 Utils.SpanTextView(chkButton);
				
			 lbl1.setTextColor(context.getResources().getColor(R.color.white));	
			 row.setBackgroundColor(context.getResources().getColor(R.color.float_transparent));	
		 }
		 
		// The button and the whole row (below) do the same thing, so a tap anywhere on the row
		// selects it; notifyDataSetChanged makes getView run again so the old checked row is
		// cleared.
		chkButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				selected = RowId;		
				notifyDataSetChanged();
			}
		 });
		 
		row.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				selected = RowId;				
				notifyDataSetChanged();
			}
		 });
		 
		 return row;     
	 }

}
