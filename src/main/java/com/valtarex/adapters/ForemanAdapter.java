/*
 * Backs a spinner of Foreman entries. The closed spinner shows a plain white label with the full
 * name, while each drop-down row inflates a layout holding the name and a check button drawn with
 * an icon font. The public selected index decides which drop-down row is highlighted.
 * getItemPosition maps a RowId string back to a list index, for setting that selection.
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
import com.valtarex.sync.Foreman;

import java.util.List;

public class ForemanAdapter extends ArrayAdapter<Foreman> {
	private Context context;

    Typeface font;

    private List<Foreman> items;

    /**
     * Index of the highlighted drop-down row; nothing in this class changes it after construction,
     * so callers must set it to match the spinner's selection.
     */
    public int selected = 0;
    public boolean init = true;

    public ForemanAdapter(Context context, int textViewResourceId, List<Foreman> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;

        // The typeface is loaded from assets once here and reused for every drop-down row's check
        // button instead of being reloaded per row.
        font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Foreman getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so an item's id changes if the list is reordered.
        return position;
    }

    public String getRowIdAt(int position) {
    	Foreman value = items.get(position);
        // String.valueOf turns a null RowId into the text "null" rather than throwing.
        return String.valueOf(value.RowId);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new label is built on every call and convertView is ignored; setTextSize(15) is in sp
        // by default.
        TextView label = new TextView(context);

        label.setTextColor(Color.WHITE);
        label.setText(items.get(position).FullName);
        label.setTextSize(15);
        return label;
    }

    public View getDropDownView(int position, View convertView,
            ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.datarow_spinner, parent, false);
        
        TextView lblColumn1 = (TextView)rowView.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button)rowView.findViewById(R.id.btnCheck);
        
        lblColumn1.setText(items.get(position).FullName);
        
        btnCheck.setTypeface(font);

        // Only the row whose index equals selected is tinted greenyellow and shows its check; all
        // others are white.
        if(position == this.selected)
        {
            lblColumn1.setTextColor(this.context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            lblColumn1.setTextColor(this.context.getResources().getColor(R.color.white));
            // INVISIBLE rather than GONE keeps the button's space, so names stay aligned across
            // checked and unchecked rows.
            btnCheck.setVisibility(View.INVISIBLE);
        }
        
        return rowView;
    }
    
    /**
     * Linear search that compares each RowId's decimal text with the argument and returns the
     * first match's index, or 0 when none match. For example, RowIds 7 and 12 with "12" give 1,
     * while "99" gives 0, the first item.
     */
    public int getItemPosition(String RowId) {
    	int i = -1;
    	for(Foreman item : items) {
    		i ++;
    		
    		if(String.valueOf(item.RowId.longValue()).equals(RowId) == true)
    			return i;
    	}
    	
    	return 0;
    }
}
