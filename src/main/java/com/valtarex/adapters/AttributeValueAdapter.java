/*
 * Feeds a Spinner with AttributeValue entries. The closed spinner shows a plain white label, while
 * the drop-down marks the row at index selected in green-yellow with a visible check button drawn
 * in a font loaded from assets. selected and init are public so that owning code can set the
 * highlighted row and track the first selection callback, as AttributeList does.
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
import com.valtarex.sync.AttributeValue;

import java.util.List;

public class AttributeValueAdapter extends ArrayAdapter<AttributeValue> {

    private Context context; 
    private List<AttributeValue> values;
    Typeface font;
    /**
     * Index of the highlighted drop-down row. The owner updates it; this adapter never does.
     */
    public int selected = 0;
    /**
     * Stays true until the owner has consumed the first onItemSelected call.
     */
    public boolean init = true;

    public AttributeValueAdapter(Context context, int textViewResourceId, List<AttributeValue> values) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
		// Loaded again on every construction. The check button's text is rendered with this font.
		this.font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}
 
	@Override
	public int getCount() {
		return values.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView aLabel = new TextView(context);
		
	    aLabel.setTextColor(Color.WHITE);
	    aLabel.setText(values.get(position).SpecificationValue);
	    aLabel.setTextSize(15);
	    return aLabel;
    }
 
	@Override
	public AttributeValue getItem(int position) {
		return values.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Linear search by RowId, returning the index of the first match; rowId must be non-null. When
	 * nothing matches it returns 0. For example, [Select(-1), A(7), B(9)] gives 2 for 9 and 0 for
	 * 4.
	 */
	public int getItemPosition(Long rowId) {
	   int index = -1;
	   for (AttributeValue aValue: values) {
		    index++;
		    if (aValue.RowId != null && aValue.RowId.longValue() == rowId.longValue())
		       return index;
       }
       return 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View row = inflater.inflate(R.layout.datarow_spinner, parent, false);
	 	TextView column1Text = (TextView) row.findViewById(R.id.lblColumn1);
	 	Button checkButton = (Button) row.findViewById(R.id.btnCheck);
	 	column1Text.setText(values.get(position).SpecificationValue);
	 	checkButton.setTypeface(font);
	 	// The highlight depends only on selected, so the owner must keep it in step with the
	 	// spinner's actual selection.
	 	if (position == selected) {
	 	   column1Text.setTextColor(context.getResources().getColor(R.color.greenyellow));
	 	   checkButton.setVisibility(View.VISIBLE);
	 	} else {
	 		column1Text.setTextColor(context.getResources().getColor(R.color.white));
 	    	checkButton.setVisibility(View.INVISIBLE);
	 	}
	    return row;
	}
}
