/*
 * Shows meals as a multi-select list, with each row showing a meal name. Tapping a row toggles
 * whether that meal's RowId string is in the public `selections` list and updates the row's colour
 * and check button at once. `selections` starts as a copy of the caller's current selections, so
 * taps change only this adapter's list, and the caller reads the result from the field afterwards.
 * The check button's tag, "checked" or "unchecked", carries each row's state from getView into its
 * click handler.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.Meal;

import java.util.ArrayList;
import java.util.List;

public class MealSelectionAdapter extends ArrayAdapter<Meal> {

	private Context context;
    private List<Meal> items;
    Dialog dialog;
    public List<String> selections;
    OnHandleClickListener mClickListener;
    private final LayoutInflater mInflater;
    Typeface font;
    
    public MealSelectionAdapter(Context context, int resource, List<Meal> items, List<String> currentSelections, OnHandleClickListener mItemClickListener, Dialog dialog) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.dialog = dialog;
        this.selections = new ArrayList<String>();
        // Copying rather than keeping currentSelections leaves the caller's list untouched while
        // the user toggles rows.
        this.selections.addAll(currentSelections);
        this.mClickListener = mItemClickListener;
        mInflater = LayoutInflater.from(context);
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Meal getItem(int position) {
    	return items.get(position);
    }

    /**
     * Counting from -1 gives the first meal position 0, and a RowId with no match yields 0 rather
     * than -1.
     */
    public int getItemPosition(String RowId) {
    	int pos = -1;
    	for (Meal i : items) {
    		pos++;
    		if (String.valueOf(i.RowId).equals(RowId))
    			return pos;
    	}
    	return 0;
    }
    
    @Override
    public long getItemId(int position) {
    	// Ids are plain positions, so they are not stable across changes to the list.
    	return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row, so the tag and listener set below belong to this
        // position alone.
        View row = mInflater.inflate(R.layout.datarow_spinner, parent, false);

        final TextView lblColumn1 = (TextView)row.findViewById(R.id.lblColumn1);
        final Button btnCheck = (Button)row.findViewById(R.id.btnCheck);
        lblColumn1.setText(items.get(position).MealName);
        btnCheck.setTypeface(font);
        
        // Selections hold RowIds as strings, so the id is turned into a string before the lookup;
        // a selected meal gets the green-yellow label and the check button.
        if (selections.contains(String.valueOf(items.get(position).RowId))){
    		lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
    		btnCheck.setVisibility(View.VISIBLE);
    		btnCheck.setTag("checked");
		} else {
			lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
			btnCheck.setVisibility(View.INVISIBLE);
			btnCheck.setTag("unchecked");
		}
        
    	row.setOnClickListener(new View.OnClickListener(){
    		@Override
	    	public void onClick(View args0) {
	    		// The tag, not `selections`, decides the direction, so a click flips whatever the
	    		// row currently shows. A checked row has its id string removed and turns white
	    		// with a hidden check.
	    		if (btnCheck.getTag().toString().equals("checked")) {
	    			String RowId = String.valueOf(items.get(position).RowId.longValue());
	    			selections.remove(RowId);
	    			lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
	    	        btnCheck.setVisibility(View.INVISIBLE);
	    	        btnCheck.setTag("unchecked");
	    		}
	    		else if (btnCheck.getTag().toString().equals("unchecked")) {
	    			String RowId = String.valueOf(items.get(position).RowId.longValue());
	    			selections.add(RowId);
	    			lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
	    	        btnCheck.setVisibility(View.VISIBLE);
	    	        btnCheck.setTag("checked");
	    		}
	    	}
    	});
    	
        return row;
    }

}
