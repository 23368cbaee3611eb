/*
 * Supplies UoM items to a spinner, showing each item's Value and identifying it by its Id. The
 * closed spinner shows plain white text. The open list marks the item at the public `selected`
 * index with a green-yellow label and a visible check button. getRowIdAt and getItemPosition
 * convert between positions and Id strings, so a caller can keep the chosen Id and later restore
 * `selected` from it.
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
import com.valtarex.sync.UoM;

import java.util.List;

public class MemberTitleAdapter extends ArrayAdapter<UoM> {

	private Context context;
    private List<UoM> items;
    public int selected = 0;
    public boolean init = true;

    Typeface font;
    
    public MemberTitleAdapter(Context context, int textViewResourceId, List<UoM> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        // The check button's text is drawn in this font, loaded once rather than per dropdown row.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UoM getItem(int position) {
    	return items.get(position);
    }

    /**
     * Returns the Id in the same string form that getItemPosition accepts; position 0 holding Id
     * 15 gives "15".
     */
    public String getRowIdAt(int pos) {
    	return String.valueOf(items.get(pos).Id);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new white label is built on every call and convertView is ignored.
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setText(items.get(position).Value);
        label.setTextSize(15);
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.datarow_spinner, parent, false);

        TextView label = (TextView)row.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button)row.findViewById(R.id.btnCheck);

        label.setText(items.get(position).Value);
        btnCheck.setTypeface(font);
        
        // `selected` starts at 0, so the first item is marked until the caller sets it. INVISIBLE
        // keeps the button's space, so labels line up in every row.
        if (position == selected){
        	label.setTextColor(context.getResources().getColor(R.color.greenyellow));
        	btnCheck.setVisibility(View.VISIBLE);
        } else {
        	label.setTextColor(context.getResources().getColor(R.color.white));
        	btnCheck.setVisibility(View.INVISIBLE);
        }
        return row;
    }

    /**
     * Counts from -1 so the first item is 0; an Id with no match returns 0, which selects the
     * first item rather than failing.
     */
    public int getItemPosition(String RowId) {
    	int pos = -1;
    	for (UoM u : items) {
    		pos++;
    		if (String.valueOf(u.Id).equals(RowId))
    			return pos;
    	}
    	return 0;
    }
    
    @Override
    public long getItemId(int position) {
    	// Ids are plain positions, so they shift when the list changes.
    	return position;
    }
}
