/*
 * Backs a spinner of Gear entries, showing each one's Value. The closed spinner gets a plain white
 * label. Each drop-down row inflates a layout with the text and an icon-font check button,
 * highlighted when its index equals the public selected field. getItemPosition turns an Id string
 * into a list index so a caller can preselect a gear.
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
import com.valtarex.sync.Gear;

import java.util.List;

public class GearAdapter extends ArrayAdapter<Gear> {
	private Context context;

    Typeface font;

    private List<Gear> gears;

    /**
     * Highlighted drop-down index; this class never updates it, so the caller keeps it in step
     * with the spinner.
     */
    public int selected = 0;
    public boolean init = true;

    public GearAdapter(Context context, int textViewResourceId, List<Gear> gears) {
        super(context, textViewResourceId, gears);
        this.context = context;
        this.gears = gears;

        // One typeface is loaded here and shared by every drop-down row's check button.
        font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
    }

    /**
     * Closed-spinner view: a fresh white 15sp label per call with the gear's Value; convertView is
     * not reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);

        label.setTextColor(Color.WHITE);
        label.setText(gears.get(position).Value);
        label.setTextSize(15);
        return label;
    }

    public View getDropDownView(int position, View convertView,
            ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.datarow_spinner, parent, false);
        
        TextView lblColumn1 = (TextView)rowView.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button)rowView.findViewById(R.id.btnCheck);
        
        lblColumn1.setText(gears.get(position).Value);
        
        btnCheck.setTypeface(font);

        // The matching row gets greenyellow text and a visible check. Others get white text and an
        // INVISIBLE check that still takes space.
        if(position == this.selected)
        {
            lblColumn1.setTextColor(this.context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            lblColumn1.setTextColor(this.context.getResources().getColor(R.color.white));
            btnCheck.setVisibility(View.INVISIBLE);
        }
        
        return rowView;
    }
    
    @Override
    public int getCount()
    {
        return gears.size();
    }

    @Override
    public Gear getItem(int position)
    {
        return gears.get(position);
    }
    
    /**
     * Gears with a null Id are skipped and can never be matched. Otherwise the Id's string form is
     * compared and the first match's index is returned, falling back to 0. For example, Ids null,
     * 4, 9 with "9" give 2.
     */
    public int getItemPosition(String Id) {
    	int i = -1;
    	for(Gear item : gears) {
    		i ++;
    		
    		if(item.Id == null)
    			continue;
    		
    		if(String.valueOf(item.Id).equals(Id) == true)
    			return i;
    	}
    	
    	return 0;
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids follow list order rather than Gear.Id.
        return position;
    }
}
