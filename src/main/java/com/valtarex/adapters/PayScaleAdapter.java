/*
 * Spinner adapter over PayScale entries. The closed spinner shows the chosen name as a plain white
 * TextView, while each drop-down row is inflated with a check button whose typeface comes from a
 * bundled font asset. The public selected index decides which drop-down row is highlighted, and
 * getItemPosition maps a RowId back to an index that callers can use for it.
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
import com.valtarex.sync.PayScale;

import java.util.List;

public class PayScaleAdapter extends ArrayAdapter<PayScale>{
	private Context context;
	private List<PayScale> payScales;
	/**
	 * Index of the entry marked in the drop-down. Callers set it; it starts at 0.
	 */
	public int selected = 0;	
	public boolean init = true;
	Typeface font;
	
    public PayScaleAdapter(Context context, int textViewResourceId,	List<PayScale> payScales) {
        super(context, textViewResourceId, payScales);
        this.context = context;
        this.payScales = payScales;
        
        // Loaded once here and applied to every drop-down check button.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }	
	
    /**
     * This is the view for the selected area.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	TextView label = new TextView(context);
		label.setTextColor(Color.WHITE);
        label.setText(payScales.get(position).Name);
        label.setTextSize(15f);
        return label;
    }
    
    @Override 
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	View rowView= inflater.inflate(R.layout.datarow_spinner, parent, false);
    	
    	TextView lblProductionName = (TextView) rowView.findViewById(R.id.lblColumn1);
    	Button btnCheck = (Button) rowView.findViewById(R.id.btnCheck);
		
    	lblProductionName.setText(payScales.get(position).Name);
    	btnCheck.setTypeface(font);
    	
    	// The selected row gets greenyellow text and a visible check. Other rows get white text
    	// and an INVISIBLE check, which still takes up its layout space.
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
        return payScales.size();
    }
    
    @Override
    public PayScale getItem(int position) {
        return payScales.get(position);
    }
    
    /**
     * Scans the list in order, comparing the string form of each non-null RowId with rowId, and
     * returns the first match's index. It returns 0 when nothing matches, so a miss looks the same
     * as the first entry. For example, with RowIds 5 and 9, "9" gives 1 and "7" gives 0.
     */
    public int getItemPosition(String rowId) {
    	int _position = -1;
    	for (final PayScale item : payScales) {
    		_position++;
			if (item.RowId != null && String.valueOf(item.RowId).equals(rowId)) {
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
