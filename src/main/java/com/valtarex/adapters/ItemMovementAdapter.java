/*
 * Builds one list row per item movement, showing the movement's creation date, its creation time,
 * and the names of the location it came from and the location it went to.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.ItemMovement;

import java.text.SimpleDateFormat;
import java.util.List;

public class ItemMovementAdapter extends ArrayAdapter<ItemMovement> {
	Context context;
	private List<ItemMovement> movements;

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Keeps the same list reference that is handed to the superclass, so getCount and getView
	 * always read the caller's list as it is now.
	 */
	public ItemMovementAdapter(Context context, int resource, List<ItemMovement> objects) {
		super(context, resource, objects);
		this.context = context;
		this.movements =objects;
	}

	public int getCount() {
		return movements.size();
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a fresh row on every call and ignores convertView, so no row is reused. The
	 * position must be a valid index into movements.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.datarow_member_movement, parent, false);
        TextView field1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView field2 = (TextView) rowView.findViewById(R.id.lblColumn2);
        TextView field3 = (TextView) rowView.findViewById(R.id.lblColumn3);
        TextView field4 = (TextView) rowView.findViewById(R.id.lblColumn4);
		// CreatedTime is formatted twice. The first two columns show the same instant as
		// day/month/year and as 24-hour hours:minutes:seconds.
		field1.setText(dateFormat.format(movements.get(position).CreatedTime));
        field2.setText(timeFormat.format(movements.get(position).CreatedTime));
        field3.setText(movements.get(position).FromLocationName);
        field4.setText(movements.get(position).ToLocationName);

        rowView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});

		return rowView;
	}
}
