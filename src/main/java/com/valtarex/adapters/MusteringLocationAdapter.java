/*
 * Supplies the location chooser of a spinner from a list of locations. The closed spinner shows
 * the current name as plain white text. Each drop-down row marks the entry whose position equals
 * the public selected field with a green-yellow name and a visible check icon drawn in an icon
 * font. Callers keep selected in step with the spinner, and getItemPosition and getRowIdAt convert
 * between a location id and a list position.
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
import com.valtarex.sync.MusteringResponse;

import java.util.List;

public class MusteringLocationAdapter extends ArrayAdapter<MusteringResponse> {
    private Context context;
    private List<MusteringResponse> items;
    /**
     * Read only by getDropDownView; nothing in this class changes it after construction.
     */
    public int selected = 0;
    public boolean init = true;

    Typeface font;

    public MusteringLocationAdapter(Context context, int textViewResourceId, List<MusteringResponse> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;

        // Loaded once per adapter and applied to the check button of every drop-down row.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MusteringResponse getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the location id; getRowIdAt gives the location id.
        return position;
    }

    public String getRowIdAt(int position) {
        // Returned as text so that it matches the string comparison in getItemPosition; a
        // LocationId of 7 gives "7".
        return String.valueOf(items.get(position).LocationId);
    }

    // This is for the "passive" state of the spinner
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setText(items.get(position).LocationName);
        // The size is in sp, the default unit of setTextSize with a single argument.
        label.setTextSize(15);

        return label;
    }

    // Row shown when the chooser is popped up; the selected row is highlighted and checked
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.datarow_spinner, parent, false);

        TextView lblColumn1 = (TextView) root.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button)root.findViewById(R.id.btnCheck);
        
        lblColumn1.setText(items.get(position).LocationName);
        btnCheck.setTypeface(font);

        if (position == selected) {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        } else {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
            // INVISIBLE rather than GONE keeps the check's space, so the names line up across all
            // rows.
            btnCheck.setVisibility(View.INVISIBLE);
        }

        return root;
    }

    // Position of the location with the given id, or 0 if none matches
    public int getItemPosition(String ItemId) {
        // Starts at -1 because it is raised before each test. With ids 3, 7 and 9, the id "7"
        // gives 1, while "5" gives the fallback 0, the same result as a match on the first item.
        int position = -1;
        for (MusteringResponse _item : items) {
            position++;
            if (String.valueOf(_item.LocationId).equals(ItemId)) return position;
        }

        return 0;
    }
}
