/*
 * Backs a task spinner. The closed spinner shows the chosen task's TaskName in white, and each
 * drop-down row shows a name with a check icon on the row whose index equals the public selected
 * field. Callers keep selected in step with the spinner, and convert between positions and task
 * ids with getRowIdAt and getItemPosition.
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
import com.valtarex.sync.ProjectNew;

import java.util.List;

public class TaskSpinnerAdapter extends ArrayAdapter<ProjectNew.Task>
{
	private Context context;
	private List<ProjectNew.Task> items;
	Typeface font;
	public int selected = 0;
	public boolean init = true;

	public TaskSpinnerAdapter(Context context, int textViewResourceId, List<ProjectNew.Task> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		// The icon font is loaded once here and reused by every drop-down row's check button.
		font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}

	public int getCount()
	{
		return items.size();
	}

	public ProjectNew.Task getItem(int position)
	{
		return items.get(position);
	}

	/**
	 * Returns the task's TaskId as a string, the value getItemPosition takes back.
	 */
	public String getRowIdAt(int position)
	{
		return String.valueOf(items.get(position).TaskId);
	}

	public long getItemId(int position)
	{
		// Ids are plain list positions; the task's TaskId comes from getRowIdAt.
		return position;
	}

	// This is for actual selection
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    TextView label = new TextView(context);
	    label.setTextColor(Color.WHITE);
	    label.setText(items.get(position).TaskName);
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
		label.setText(items.get(position).TaskName);
		btnCheck.setTypeface(font);

		// selected starts at 0, so the first task is highlighted until a caller changes it; other
		// rows use INVISIBLE, which hides the check but keeps its space.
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
	 * Linear search for the first task whose TaskId, printed as a string, equals RowId; with
	 * TaskIds 4, 7 and 11, "11" gives 2. An unmatched or null argument, or an empty list, falls
	 * back to 0.
	 */
	public int getItemPosition(String RowId)
	{
		int index = -1;
		for (ProjectNew.Task x : items)
		{
			++index;

			if ((String.valueOf(x.TaskId)).equals(RowId))
			{
				return index;
			}
		}
		return 0;
	}

}
