/*
 * Shows a single-choice list of managers from an in-memory list of ManagerItem, using the same
 * check-button row layout as the cursor-based pickers. GenericAdapter calls getDataRow to build
 * each row, which is labelled "FullName ( ItemId )" and marked checked when the item's numeric id,
 * written as a decimal string, equals selected. A tap on the row or on its button stores that id
 * string and redraws the list, and getItemName later turns a stored id back into a name.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.ManagerResponse.ManagerItem;

import java.util.List;

public class SelectManagerAdapter extends GenericAdapter<ManagerItem>
{
	/**
	 * Holds a manager id as a decimal string, the same form getDataRow compares against and
	 * getItemName takes.
	 */
	public String selected = "";
	Context context;
	List<ManagerItem> managers;
	Typeface font;
	
	public SelectManagerAdapter(Context context, int size, List<ManagerItem> managerList) 
	{
		super(context, managerList);
		
		this.context = context;
		// The same list object the caller passed in is kept here, and getCount and getDataRow read
		// from it on every call.
		this.managers = managerList;
		this.font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}

	public void SetTotalCount(int c)
	{
		setServerListSize(c);
	}
	
	@Override
	public int getCount()
	{
		// The count comes from the list held here, not from the value given to SetTotalCount.
		return managers.size();
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is simply the position, so it changes whenever the list order changes.
		return position;
	}
	 
	@Override
    public View getDataRow(int position, View convertView, ViewGroup parent) 
    {    	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.datarow_radio_spinner, parent, false);   
	
		Button btnCheck = (Button) row.findViewById(R.id.btnCheck);
		TextView lbl1 = (TextView) row.findViewById(R.id.lblColumn1);			 
		// For example, an id of 42 gives "42", which is what a tap stores in selected.
		final String RowId = String.valueOf(managers.get(position).id.longValue());			
	
		lbl1.setText(managers.get(position).FullName + " ( " + managers.get(position).ItemId + " )");
		
		btnCheck.setTypeface(font);
		
		// The row is new, so each branch sets every style it needs, covering both checked and
		// unchecked looks.
		if(RowId.equals(selected))
		{
			btnCheck.setText(context.getString(R.string.icon_check));				
			btnCheck.setTextColor(context.getResources().getColor(R.color.greenyellow));
			Utils.SpanTextView(btnCheck);
			
			lbl1.setTextColor(context.getResources().getColor(R.color.black));	
			
			row.setBackground(context.getResources().getDrawable(R.drawable.tab_selected));
		}
		else
		{
			btnCheck.setText(context.getString(R.string.icon_uncheck));				
			btnCheck.setTextColor(context.getResources().getColor(R.color.white));
			Utils.SpanTextView(btnCheck);
			
			lbl1.setTextColor(context.getResources().getColor(R.color.white));	
			
			row.setBackgroundColor(context.getResources().getColor(R.color.float_transparent));
		}
			 
		// Both the button and the whole row set the selection and ask the list to redraw, so the
		// old checked row is cleared.
		btnCheck.setOnClickListener(new View.OnClickListener() 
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
	
	/**
	 * Scans the list in order and returns the FullName of the first item whose id string matches;
	 * when no item matches, the result is an empty string.
	 */
	public String getItemName(String ItemId)
	{
		for (ManagerItem item : managers)
		{
			if (String.valueOf(item.id.longValue()).equals(ItemId))
			{
				return item.FullName;
			}
		}
		
		return "";
	}
}
