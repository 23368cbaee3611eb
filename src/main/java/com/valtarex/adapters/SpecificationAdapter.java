/*
 * Presents Attribute records in a spinner by their SpecificationName. When closed it shows a plain
 * white label; when open it inflates a row per item, tinting the row at position selected
 * green-yellow and showing its check icon. getRowIdAt identifies rows outward by their RowId text,
 * and getItemPosition maps such text back to a position, for instance to set selected or the
 * spinner selection from a saved RowId.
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
import com.valtarex.sync.Attribute;

import java.util.List;

public class SpecificationAdapter extends ArrayAdapter<Attribute> {
		
    /**
     * Holds a list position, read by getDropDownView for every row it builds.
     */
    public int selected = 0;
    public boolean init = true;
    private Context context; 
    private List<Attribute> Items;
    Typeface font;

    public SpecificationAdapter(Context context, int textViewResourceId, List<Attribute> Items) {
        super(context, textViewResourceId, Items);
        this.context = context;
        this.Items = Items;
        // Loaded once per adapter and applied to each check button.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }
    
    public int getCount() {
       return Items.size();
    }

    public Attribute getItem(int position) {
       return Items.get(position);
    }
    
    /**
     * Returns RowId as text, the key getItemPosition matches against.
     */
    public String getRowIdAt(int position) {
        return String.valueOf(Items.get(position).RowId);
    }

    public long getItemId(int position) {
       return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(this.context);
        label.setTextColor(Color.WHITE);
        label.setText(Items.get(position).SpecificationName);
        label.setTextSize(15);
        return label;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {       	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against parent without attaching, so the spinner adds the row itself while the
        // layout params from datarow_spinner still apply.
        View row = inflater.inflate(R.layout.datarow_spinner, parent, false);
       
        //get controls
        TextView lblColumn1 = (TextView) row.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button) row.findViewById(R.id.btnCheck);
        
        //initialise controls
        lblColumn1.setText(Items.get(position).SpecificationName);
        btnCheck.setTypeface(font);

        //is this row position selected?
        if (position == selected) {
        	// The highlight rule compares positions only, so selected must be set again if items
        	// are reordered or removed.
        	lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
        	btnCheck.setVisibility(View.VISIBLE);
        } else {
        	lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
        	btnCheck.setVisibility(View.INVISIBLE);
        }

        return row;
    }
    
    /**
     * Returns the index of the first Attribute whose RowId text equals SpecificationRowId; RowIds
     * 10, 11, 15 with "15" give 2. When nothing matches, the result stays at its initial 0.
     */
    public int getItemPosition(String SpecificationRowId) {
    	int result = 0;
    	int count = -1;
    	
    	for (Attribute s: Items) {
        	count++;
        	String rowIdText = String.valueOf(s.RowId);
        	
        	if (rowIdText.equals(SpecificationRowId)) {
        		result = count;
        		break;
        	}
    	}
    	
    	return result;
    }    
}
