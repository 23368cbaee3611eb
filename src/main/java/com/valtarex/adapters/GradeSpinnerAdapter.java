/*
 * Backs a spinner of Grade entries, showing each one's GradeName. The closed spinner shows a plain
 * white label. Drop-down rows inflate a layout with the name and an icon-font check button,
 * highlighted for the index held in the public selected field. getRowIdAt and getItemPosition
 * convert between list positions and RowId strings, so a selection can be saved and restored by
 * RowId.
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
import com.valtarex.sync.Grade;

import java.util.List;

public class GradeSpinnerAdapter extends ArrayAdapter<Grade> {
	
	private Context context;

    private List<Grade> items;

    Typeface font;
    /**
     * Highlighted drop-down index; it is only read here, so the caller must set it whenever the
     * selection changes.
     */
    public int selected = 0;
    public boolean init = true;

    public GradeSpinnerAdapter(Context context, int textViewResourceId, List<Grade> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;

        // The typeface is created once per adapter and reused for every row's check button.
        font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Grade getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Returns the RowId as text for the item at position. A null RowId gives "null".
     */
    public String getRowIdAt(int position) {
        Grade value = items.get(position);
        return String.valueOf(value.RowId);
    }
    
    /**
     * A fresh white 15sp label is made on each call; convertView is ignored.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);

        label.setTextColor(Color.WHITE);
        label.setText(items.get(position).GradeName);
        label.setTextSize(15);
        
        return label;
    }

    public View getDropDownView(int position, View convertView,
            ViewGroup parent) {
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.datarow_spinner, parent, false);
        
        TextView lblColumn1 = (TextView)rowView.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button)rowView.findViewById(R.id.btnCheck);
        
        lblColumn1.setText(items.get(position).GradeName);
        
        btnCheck.setTypeface(font);

        // Only the selected index gets greenyellow text and a visible check.
        if(position == this.selected)
        {
            lblColumn1.setTextColor(this.context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            lblColumn1.setTextColor(this.context.getResources().getColor(R.color.white));
            // INVISIBLE keeps the button's width so unchecked names line up with the checked one.
            btnCheck.setVisibility(View.INVISIBLE);
        }
        
        return rowView;
    }
    
    /**
     * Inverse of getRowIdAt: returns the first index whose RowId text equals the argument, else 0.
     * For example, RowIds 3 and 5 with "5" give 1. A null RowId compares as "null".
     */
    public int getItemPosition(String RowId) {
    	int i = -1;
    	for(Grade item : items) {
    		i ++;
    		
    		if(String.valueOf(item.RowId).equals(RowId) == true)
    			return i;
    	}
    	
    	return 0;
    }
    
}
