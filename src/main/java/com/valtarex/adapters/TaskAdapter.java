/*
 * Shows a list of task name strings, one per row, by inflating a datarow_select layout for each
 * position and writing the string into its first label.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;

import java.util.List;

public class TaskAdapter extends ArrayAdapter<String>
{
	private final Context context;
	LayoutInflater inflater;
	int ColorOrange;
	int ColorBlue;

	private List<String> Tasks;

	public TaskAdapter(Context context, int resource, List<String> Tasks)
	{
        // getCount and getView index the Tasks list passed here, which is also handed to
        // ArrayAdapter.
        super(context, resource, Tasks);
        this.context = context;
        this.Tasks = Tasks;
        ColorBlue = context.getResources().getColor(R.color.label);
        ColorOrange = context.getResources().getColor(R.color.labelhighlight);
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

    @Override
    public int getCount()
    {
        return Tasks.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are simply row positions.
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
 	   LayoutInflater inflater = (LayoutInflater) this.inflater;
 	   // A new row is inflated on every call rather than reusing convertView.
 	   View rowView = inflater.inflate(R.layout.datarow_select, parent, false);

 	   	// Get references to the views in the row
 	   	TextView lblColumn1  = (TextView) rowView.findViewById(R.id.lblColumn1);
 	   	TextView lblColumn2  = (TextView) rowView.findViewById(R.id.lblColumn2);

		// Set Text for TextView
		lblColumn1.setText(Tasks.get(position));
		return rowView;
	}

}
