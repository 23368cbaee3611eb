/*
 * Shows a multi-select list of safety group names given as plain strings, each row with a check
 * label. Selection is tracked by row position, written as a decimal string, in a list created here
 * that starts empty. Tapping the row or its label toggles that position, restyles the label in
 * place, and reports the position to the OnHandleClickListener with 1 when it is added and 0 when
 * it is removed.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.views.CustomLabel;

import java.util.ArrayList;
import java.util.List;

public class SelectSafetyGroupAdapter extends ArrayAdapter<String>
{
	Context context;
	List<String> safetyGroups;
	/**
	 * Holds positions as strings, such as "0" or "3"; it is created empty in the constructor, so
	 * no group starts selected.
	 */
	List<String> selections;
	OnHandleClickListener mClickListener;
	String checked, unchecked;	
	LayoutInflater inflater;
	
	public SelectSafetyGroupAdapter(Context context, List<String> items, OnHandleClickListener mListener) 
	{
		// The same layout is inflated by getView for each row.
		super(context, R.layout.datarow_safety_group_select, items);
		
		this.context = context;
		this.selections = new ArrayList<String>();
		this.safetyGroups = items;
		this.mClickListener = mListener;
		this.checked = context.getResources().getString(R.string.icon_check_square);
		this.unchecked = context.getResources().getString(R.string.icon_uncheck_square);
		
		this.inflater = LayoutInflater.from(context);
	}
	
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) 
     {    	     
		 View rowView = inflater.inflate(R.layout.datarow_safety_group_select, parent, false);		
		 
		 final CustomLabel lblCheck1 = (CustomLabel) rowView.findViewById(R.id.lblCheck1);		
		 TextView lbl1 = (TextView) rowView.findViewById(R.id.lblColumn1);
		
		 lbl1.setText(safetyGroups.get(position));		 
		 
		 // The third item gives "2"; a position identifies a group only while the items list keeps
		 // its order.
		 final String RowId = String.valueOf(position);
		 
		 // Rows are inflated fresh on every call, so the checked state is restored from selections
		 // each time a row is drawn.
		 if(selections.contains(RowId))
		 {
			 lblCheck1.setText(checked);
			 lblCheck1.setTag("checked");
			 Utils.SpanTextView(lblCheck1);
		 }
		 else
		 {
			 lblCheck1.setText(unchecked);
			 lblCheck1.setTag("unchecked");
			 Utils.SpanTextView(lblCheck1);
		 }

		lblCheck1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Any tag other than "checked" falls to the else branch, so every row here can be
				// toggled; there is no disabled state.
				if(lblCheck1.getTag().toString().equals("checked"))
				{
					selections.remove(RowId);
					lblCheck1.setText(unchecked);
					lblCheck1.setTag("unchecked");
					Utils.SpanTextView(lblCheck1);		
					// Each event sends a new list holding just this row's position string.
					List<String> list = new ArrayList<String>();
					list.add(RowId);
					mClickListener.handleItem(0, list);
				}
				else
				{
					selections.add(RowId);
					lblCheck1.setText(checked);
					lblCheck1.setTag("checked");
					Utils.SpanTextView(lblCheck1);		
					List<String> list = new ArrayList<String>();
					list.add(RowId);
					mClickListener.handleItem(1, list);
				}
			}
		 });
		 
		// Does the same as the label handler, so a tap anywhere on the row toggles it; keep the
		// two in step.
		rowView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(lblCheck1.getTag().toString().equals("checked"))
				{
					selections.remove(RowId);
					lblCheck1.setText(unchecked);
					lblCheck1.setTag("unchecked");
					Utils.SpanTextView(lblCheck1);	
					List<String> list = new ArrayList<String>();
					list.add(RowId);
					mClickListener.handleItem(0, list);
				}
				else
				{
					selections.add(RowId);
					lblCheck1.setText(checked);
					lblCheck1.setTag("checked");
					Utils.SpanTextView(lblCheck1);	
					List<String> list = new ArrayList<String>();
					list.add(RowId);
					mClickListener.handleItem(1, list);
				}
			}
		 });
		
		 return rowView;     
	 }		
}
