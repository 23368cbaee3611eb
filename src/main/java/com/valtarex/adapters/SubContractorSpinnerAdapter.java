/*
 * Backs a contractor spinner. The closed spinner shows the chosen contractor's name as plain white
 * text. Each drop-down row shows a name with a check icon that appears only on the row whose index
 * equals the public selected field. Callers keep selected in step with the spinner themselves, and
 * use getRowIdAt and getItemPosition to convert between list positions and contractor RowId
 * strings.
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
import com.valtarex.sync.Contractor;

import java.util.List;

public class SubContractorSpinnerAdapter extends ArrayAdapter<Contractor>
{
	private Context context;
	private List<Contractor> items;
	Typeface font;
	public int selected = 0;
	public boolean init = true;

	public SubContractorSpinnerAdapter(Context context, int textViewResourceId, List<Contractor> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		// The icon font is loaded once here and reused by the check button of every drop-down row.
		font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}

	public int getCount()
	{
		return items.size();
	}

	public Contractor getItem(int position)
	{
		return items.get(position);
	}

	public String getRowIdAt(int position)
	{
		return String.valueOf(items.get(position).RowId);
	}

	/**
	 * Ids are plain list positions; the contractor's RowId is available only through getRowIdAt.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	// This is for actual selection
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    TextView label = new TextView(context);
	    label.setTextColor(Color.WHITE);
	    label.setText(items.get(position).ContractorName);
	    label.setTextSize(15);
	    return label;
	}

	// This is for existing data list
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{

		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = inflater.inflate(R.layout.datarow_spinner, parent, false);
		TextView label = view.findViewById(R.id.lblColumn1);
		Button btnCheck = view.findViewById(R.id.btnCheck);
		label.setText(items.get(position).ContractorName);
		btnCheck.setTypeface(font);

		// selected starts at 0, so the first contractor is highlighted until a caller changes it;
		// other rows use INVISIBLE, which hides the check but keeps its layout space.
		if (position == selected)
		{
			label.setTextColor(context.getResources().getColor(R.color.greenyellow));
			btnCheck.setVisibility(View.VISIBLE);
		}
		else
		{
			label.setTextColor(context.getResources().getColor(R.color.white));
			btnCheck.setVisibility(View.INVISIBLE);
		}
	    return view;
	}

	/**
	 * Linear search for the first contractor whose RowId, printed as a string, equals RowId; with
	 * RowIds 5, 9 and 12, "9" gives 1. An unmatched or null argument, or an empty list, falls back
	 * to 0.
	 */
	public int getItemPosition(String RowId)
	{
		int index = -1;
		for (Contractor x : items)
		{
			++index;

			if ((String.valueOf(x.RowId)).equals(RowId))
			{
				return index;
			}
		}
		return 0;
	}
}
