/*
 * Spinner adapter over CountryName entries. The closed view is a white 15sp label with the country
 * name. Drop-down rows highlight the entry at the public selected index with the greenyellow
 * colour and a visible check button; the other rows are white with the button hidden.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.CountryName;

import java.util.List;

public class CountryAdapter  extends ArrayAdapter<CountryName> {
	private Context context;
	private List<CountryName> items;
	/**
	 * Set from outside; the adapter only reads it when building drop-down rows.
	 */
	public int selected = 0;
	public boolean init = true;
	Typeface font;

	public CountryAdapter(Context context, int textViewResourceId, List<CountryName> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}

	/**
	 * A new TextView is built on every call and convertView is ignored.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		// This is the view shown for the selected item in the closed spinner

		TextView textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setText(items.get(position).CountryName);
		textView.setTextSize(15f);
		return textView;
	}

	@Override
	public View getDropDownView(final int position,  View convertView, ViewGroup parent) {
		//This is the view expanded when the user expands the spinner list
		LayoutInflater inflater= (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View rowView=inflater.inflate(R.layout.datarow_spinner, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.lblColumn1);
		Button btnCheck= (Button)rowView.findViewById(R.id.btnCheck);
		textView.setText(items.get(position).CountryName);
		btnCheck.setTypeface(font);
		if(position == selected)
		{
			textView.setTextColor(context.getResources().getColor(R.color.greenyellow));
			btnCheck.setVisibility(View.VISIBLE);
		}else
		{
			textView.setTextColor(context.getResources().getColor(R.color.white));
			btnCheck.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}

	@Override
	public int getCount(){
		return items.size();
	}

	@Override
	public CountryName getItem(int position){
		return items.get(position);
	}

	/**
	 * Compares each RowId by its long value written in decimal, so 42 matches "42" but not "042".
	 * Entries with a null RowId are skipped but still advance the index. Returns 0 when nothing
	 * matches, the same as a match on the first country.
	 */
	public int getItemPosition(String RowId){
		int index=-1;
		for (CountryName item : items)
		{
			index=index+1;

			if(item.RowId != null)
			{
				if(String.valueOf(item.RowId.longValue()).equals(RowId))
				{
					return index;
				}
			}
		}
		return 0;
	}

	@Override
	public long getItemId(int position){
		// Ids are just positions, so they change when the list changes.
		return position;
	}

}
