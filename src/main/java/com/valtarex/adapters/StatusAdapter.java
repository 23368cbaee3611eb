/*
 * Fills a dialog's list with TypeStatus entries, one inflated row each, showing the status name, a
 * coloured status button and a check icon. Unlike the spinner adapters, selected here holds a
 * status Value rather than a position, and the check is shown where Value equals selected as text.
 * Tapping a row closes the dialog and hands the chosen Value and Name to the
 * OnHandleClickListener, so the caller learns the choice only through that callback.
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
import com.valtarex.sync.TypeStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends ArrayAdapter<TypeStatus> {
    private Context context; 
    private List<TypeStatus> statuses;
    /**
     * Compared with each row's Value after String.valueOf, so selected 3 marks the row whose Value
     * is "3", wherever that row sits in the list.
     */
    public int selected = 0;
    int ColorRed;
    int ColorWhite;
    int ColorGreen;
    Dialog dialog;
	Typeface font;
	OnHandleClickListener mClickListener;
    
    public StatusAdapter(Context context, int textViewResourceId, List<TypeStatus> statuses, OnHandleClickListener mClickListener, Dialog dialog) {
        super(context, textViewResourceId, statuses);
        this.context = context;
        // Kept so that a row tap can dismiss the dialog.
        this.dialog = dialog;
        this.statuses = statuses;
        this.mClickListener = mClickListener;

        //colors
        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorWhite = context.getResources().getColor(R.color.white);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);

        // The icon font is loaded once and set on every row's check button.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");	
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {       	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.datarow_status, parent, false);
       
        //get controls
        Button btnStatus = (Button) row.findViewById(R.id.btnStatus);
        TextView lblColumn1 = (TextView) row.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button) row.findViewById(R.id.btnCheck);
        
        //some local variables
        final String Value = statuses.get(position).Value;
        final String StatusName = statuses.get(position).Name;
        
        //initialise controls
        lblColumn1.setText(StatusName);
        
        // Name must be non-null here. The match is case-sensitive, so "Active" is green, "Closed"
        // red, and anything else, including "active", white.
        if (StatusName.equals("Active")) {
        	btnStatus.setTextColor(ColorGreen);
        } else if (StatusName.equals("Closed")) {
        	btnStatus.setTextColor(ColorRed);
        } else {
        	btnStatus.setTextColor(ColorWhite);
        }
        
        // Value must be non-null for the check below, unlike in getItemPosition, which skips null
        // Values.
        btnCheck.setTypeface(font);
        
        //mark the row as selected (if appropriate)
        if (Value.equals(String.valueOf(selected))) {
        	btnCheck.setVisibility(View.VISIBLE);
        } else {
        	btnCheck.setVisibility(View.INVISIBLE);
        }
        
        row.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Dismissal is requested before the listener is called.
                dialog.dismiss();
                List<String> result = new ArrayList<String>();
                result.add(Value);
                result.add(StatusName);
                // The listener receives code 1065 and a two-element list, with Value first and
                // then StatusName.
                mClickListener.handleItem(1065, result);
            }
        });  
        
        return row;
    }

    public int getCount() {
       return statuses.size();
    }

    public TypeStatus getItem(int position) {
       return statuses.get(position);
    }

    /**
     * Returns the position of the first status whose non-null Value equals value. Nulls are
     * skipped but still counted, so Values null, "1", "2" with "2" give 2. No match gives 0.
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
    
    public long getItemId(int position) {
       return position;
    }
}
