/*
 * Lets a spinner choose among TypeStatus entries. The closed view shows a status Name as a white
 * label, and the drop-down inflates one row per status, marking the row at position selected.
 * getItemPosition turns a status Value into a list position, which callers can use to set both the
 * spinner and selected.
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
import com.valtarex.sync.TypeStatus;

import java.util.List;

public class StatusSpinnerAdapter extends ArrayAdapter<TypeStatus> {
		
    /**
     * Here selected is a list position, unlike in StatusAdapter, where it holds a Value.
     */
    public int selected = 0;
    public boolean init = true;
    private Context context; 
    private List<TypeStatus> statuses;
    Typeface font;

    public StatusSpinnerAdapter(Context context, int textViewResourceId, List<TypeStatus> statuses) {
        super(context, textViewResourceId, statuses);
        this.context = context;
        this.statuses = statuses;
        // The font is loaded once from assets and shared by every drop-down row's check button.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(this.context);
        label.setTextColor(Color.WHITE);
        label.setText(statuses.get(position).Name);
        label.setTextSize(15);
        return label;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {       	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each drop-down row is inflated anew, so its colour and check depend only on selected at
        // the time it is built.
        View row = inflater.inflate(R.layout.datarow_spinner, parent, false);
       
        //get controls
        TextView lblColumn1 = (TextView) row.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button) row.findViewById(R.id.btnCheck);
        
        //initialise controls
        lblColumn1.setText(statuses.get(position).Name);
        btnCheck.setTypeface(font);

        //is this row position selected?
        if (position == selected) {
        	lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
        	// The check is hidden with INVISIBLE so every row keeps the same label width.
        	btnCheck.setVisibility(View.VISIBLE);
        } else {
        	lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
        	btnCheck.setVisibility(View.INVISIBLE);
        }

        return row;
    }
    
    public int getCount() {
       return statuses.size();
    }
    
    public TypeStatus getItem(int position) {
       return statuses.get(position);
    }

    /**
     * Scans in order, skipping entries with a null Value while still counting them; Values "A",
     * null, "C" with "C" return 2. A null or unmatched value returns 0.
     */
    public int getItemPosition(String value) {
    	int result = 0;
    	int count = -1;
    	
    	for (TypeStatus s: statuses) {
        	count++;
        	if (s.Value == null) continue;
        	if (s.Value.equals(value)) {
        		result = count;
        		break;
        	}
    	}
    	
    	return result;
    }
    
    /**
     * Ids are positions, matching what getItemPosition returns.
     */
    public long getItemId(int position) {
       return position;
    }
}
