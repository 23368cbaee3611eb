/*
 * Backs a supervisor spinner. The closed spinner shows the chosen supervisor's FullName in white,
 * and each drop-down row shows a name with a check icon on the row whose index matches the public
 * selected field. Callers update selected themselves, and getItemPosition maps a RowId string back
 * to a list position.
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
import com.valtarex.sync.Supervisor;

import java.util.List;

public class SupervisorAdapter extends ArrayAdapter<Supervisor>
{
	private Context context;
	private List<Supervisor> supervisors;
	Typeface font;
	public int selected = 0;
	public boolean init = true;

	public SupervisorAdapter(Context context, int textViewResourceId, List<Supervisor> supervisors) {
		super(context, textViewResourceId, supervisors);
		this.context = context;
		this.supervisors = supervisors;
		// The icon font is loaded once and shared by the check button of every drop-down row.
		font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}

	public int getCount()
	{
		return supervisors.size();
	}

	public Supervisor getItem(int position)
	{
		return supervisors.get(position);
	}

	public long getItemId(int position)
	{
		// Ids are plain list positions, not supervisor RowIds.
		return position;
	}

	// This is for actual selection
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    TextView label = new TextView(context);
	    label.setTextColor(Color.WHITE);
	    label.setText(supervisors.get(position).FullName);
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
		label.setText(supervisors.get(position).FullName);
		btnCheck.setTypeface(font);

		// selected starts at 0, so the first supervisor is highlighted in greenyellow until a
		// caller changes it; other rows use INVISIBLE, which hides the check but keeps its space.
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
	 * The first supervisor whose non-null RowId prints as RowId wins; with RowIds 3, null and 8,
	 * "8" returns 2. Null RowIds are skipped so the string "null" never matches them, and no match
	 * returns 0.
	 */
	public int getItemPosition(String RowId)
	{
		int index = -1;
		for (Supervisor x : supervisors)
		{
			++index;

			if (x.RowId != null && (String.valueOf(x.RowId)).equals(RowId))
			{
				return index;
			}
		}
		return 0;
	}

}
