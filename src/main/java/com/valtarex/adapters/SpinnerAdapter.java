/*
 * Shows a list of plain strings in a spinner, with a white label when closed and a drop-down row
 * that highlights the entry at position selected. Callers can also remove an entry by value and
 * find positions either from index text or from the string itself. All of these work on the same
 * list the adapter was built with.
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

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
		
    /**
     * List position of the highlighted drop-down row; 0 until the caller sets it.
     */
    public int selected = 0;
    public boolean init = true;
    private final Context context; 
    private List<String> Items;
    Typeface font;

    public SpinnerAdapter(Context context, int textViewResourceId, List<String> Items) {
        super(context, textViewResourceId, Items);
        this.context = context;
        this.Items = Items;
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(this.context);
        label.setTextColor(Color.WHITE);
        // The string itself is the label; there is no separate id field.
        label.setText(Items.get(position));
        label.setTextSize(15);
        return label;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {       	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.datarow_spinner, parent, false);
       
        //get controls
        TextView lblColumn1 = (TextView) row.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button) row.findViewById(R.id.btnCheck);
        
        //initialise controls
        lblColumn1.setText(Items.get(position));
        btnCheck.setTypeface(font);

        //is this row position selected?
        if (position == selected) {
        	lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
        	btnCheck.setVisibility(View.VISIBLE);
        } else {
        	lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
        	btnCheck.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    public int getCount() {
       return Items.size();
    }

    /**
     * List.remove(Object) drops only the first equal string; a value not in the list leaves the
     * list unchanged.
     */
    public void removeItem(String value) {
    	Items.remove(value);
    }

    /**
     * Accepts a position written as text and returns it if it exactly matches the decimal form of
     * an index in range. With 4 items, "2" gives 2, while "02", "7" or "-1" give 0. A null
     * indexText throws NullPointerException as soon as the list has any entry.
     */
    public int positionOfIndexText(String indexText) {
    	int result = 0;
    	int count = -1;
    	
    	for (String s: Items) {
        	count++;
        	String t = String.valueOf(count);
        	if (indexText.equals(t)) {
        		result = count;
        		break;
        	}
    	}
    	
    	return result;
    }
    /**
     * Finds the first entry equal to value; for example, ["A","B","C"] with "C" gives 2, and no
     * match gives 0. value must not be null when the list is non-empty, since equals is called on
     * it, and a null entry is compared as the text "null".
     */
    public int positionOfValue(String value) {
        int result = 0;
        int count = -1;

        for (String s: Items) {
            count++;
            String t = String.valueOf(s);
            if (value.equals(t)) {
                result = count;
                break;
            }
        }

        return result;
    }
    /**
     * Item ids are positions, shifting whenever removeItem takes out an earlier entry.
     */
    public long getItemId(int position) {
       return position;
    }
}
