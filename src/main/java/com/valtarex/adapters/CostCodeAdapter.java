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
import com.valtarex.sync.CostCode;

import java.util.List;

/**
 * Spinner {@link android.widget.ArrayAdapter} showing the value of each
 * {@link CostCode}.
 */
public class CostCodeAdapter  extends ArrayAdapter<CostCode> {
	private Context context;
	private List<CostCode> codes;
	public int selected = 0;
	public boolean init = true;
	Typeface font;

	public CostCodeAdapter(Context context, int textViewResourceId, List<CostCode> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.codes = objects;
		// The asset font supplies the glyph drawn on the check button in drop-down rows.
		font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}

	/**
	 * The closed spinner shows a new plain white 15sp TextView with the code's Value, built on
	 * each call.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		// This is the view shown for the selected item in the closed spinner

		TextView textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setText(codes.get(position).Value);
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
		textView.setText(codes.get(position).Value);
		btnCheck.setTypeface(font);
		// The caller sets selected. Only that row gets greenyellow text and a visible check. Other
		// rows keep the check INVISIBLE rather than GONE, so the text stays aligned.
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
		return codes.size();
	}

	@Override
	public CostCode getItem(int position){
		return codes.get(position);
	}

	/**
	 * Returns the index of the first code whose Id, as text, equals costCodeId, skipping codes
	 * with a null Id. With no match the result is 0, which cannot be told apart from a real match
	 * on the first entry.
	 */
	public int getItemPosition(String costCodeId){
		int index=-1;
		for (CostCode item : codes)
		{
			index=index+1;
			if(item.Id != null)
			{
				if(String.valueOf(item.Id).equals(costCodeId))
				{
					return index;
				}
			}
		}
		return 0;
	}

	@Override
	public long getItemId(int position){
		return position;
	}
}
