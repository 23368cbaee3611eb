/*
 * Spinner adapter over ProjectNew.Production items. getView returns a bare white 15sp TextView
 * with the production name for the closed spinner. getDropDownView inflates a row that shows the
 * name plus a check marker on the entry at the public selected index. getItemPosition converts a
 * ProductionId back to an index so callers can set selected or the spinner position.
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
import com.valtarex.sync.ProjectNew;

import java.util.List;

public class ProductionSpinnerAdapter extends ArrayAdapter<ProjectNew.Production>{
	private Context context;
	private List<ProjectNew.Production> productions;
	/**
	 * Drop-down row to mark. Callers change it; it starts at 0.
	 */
	public int selected = 0;	
	public boolean init = true;
	Typeface font;
	
    public ProductionSpinnerAdapter(Context context, int textViewResourceId,	List<ProjectNew.Production> productions) {
        super(context, textViewResourceId, productions);
        this.context = context;
        this.productions = productions;
        
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }	
	
    /**
     * This is the view for the selected area.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	TextView label = new TextView(context);
		label.setTextColor(Color.WHITE);
        label.setText(productions.get(position).ProductionName);
        label.setTextSize(15f);
        return label;
    }
    
    /**
     * The inflater is fetched from the context on each call, and every row is inflated fresh
     * rather than reusing convertView.
     */
    @Override 
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	View rowView= inflater.inflate(R.layout.datarow_spinner, parent, false);
    	
    	TextView lblProductionName = (TextView) rowView.findViewById(R.id.lblColumn1);
    	Button btnCheck = (Button) rowView.findViewById(R.id.btnCheck);
		
    	lblProductionName.setText(productions.get(position).ProductionName);
    	btnCheck.setTypeface(font);
    	
    	// Only the row at selected shows the check and greenyellow text. INVISIBLE rather than
    	// GONE keeps the check's layout space on every other row.
    	if (position == selected){
    		lblProductionName.setTextColor(context.getResources().getColor(R.color.greenyellow));
    		btnCheck.setVisibility(View.VISIBLE);
    	} else {
    		lblProductionName.setTextColor(context.getResources().getColor(R.color.white));
    		btnCheck.setVisibility(View.INVISIBLE);
    	}

    	return rowView;
    }
    
    @Override
    public int getCount() {
        return productions.size();
    }
    
    @Override
    public ProjectNew.Production getItem(int position) {
        return productions.get(position);
    }
    
    /**
     * Returns the index of the first item whose ProductionId string equals productionId, skipping
     * items with a null ProductionId. An unmatched or null argument yields 0, the same result as a
     * match on the first item. For example, with ids "A" and "B", "B" gives 1 and "C" gives 0.
     */
    public int getItemPosition(String productionId) {
    	int _position = -1;
    	for (final ProjectNew.Production item : productions) {
    		_position++;
			if (item.ProductionId != null && String.valueOf(item.ProductionId).equals(productionId)) {
				return _position;
			}			
		}
    	return 0;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
}
