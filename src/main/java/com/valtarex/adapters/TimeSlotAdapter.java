/*
 * Adapts a list of TimeSlot rows for a spinner. The closed spinner shows the chosen row's interval
 * name as plain white text. The open drop-down inflates a datarow_spinner row per item and marks
 * the one at index selected with a green-yellow label and a visible check button. The caller sets
 * selected; getItemPosition turns a stored RowId string back into an index for it, and getRowIdAt
 * goes the other way.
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
import com.valtarex.sync.TimeSlot;

import java.util.List;

public class TimeSlotAdapter  extends ArrayAdapter<TimeSlot> {

    private Context context;
    private List<TimeSlot> items;
    /**
     * Drop-down index drawn as chosen; 0 highlights the first row until the caller assigns
     * another.
     */
    public int selected=0;
    public boolean init=true;
    Typeface font;

    public TimeSlotAdapter(Context context, int resource, List<TimeSlot> objects) {
        super(context, resource, objects);

        this.context = context;
        this.items = objects;

        // Loaded once per adapter and reused for the check button of every drop-down row.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public TimeSlot getItem(int position) {

        return items.get(position);
    }

    /**
     * Returns the RowId as decimal text, e.g. RowId 42 gives "42", the same form getItemPosition
     * compares against.
     */
    public String getRowIdAt(int position) {
        return String.valueOf(items.get(position).RowId);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new TextView is built on every call and convertView is ignored; size 15 is in scaled
        // pixels.
        TextView txtView = new TextView(context);
        txtView.setTextColor(Color.WHITE);
        txtView.setText(items.get(position).TimeIntervalName);

        txtView.setTextSize(15);

        return txtView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = inflater.inflate(R.layout.datarow_spinner, parent, false);

        TextView lblColumn1 = convertView.findViewById(R.id.lblColumn1);
        Button btnCheck = convertView.findViewById(R.id.btnCheck);

        lblColumn1.setText(items.get(position).TimeIntervalName);
        btnCheck.setTypeface(font);

        if (position == selected) {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        } else {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
            // INVISIBLE rather than GONE keeps the button's space, so labels line up across chosen
            // and unchosen rows.
            btnCheck.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public int getItemPosition(String key) {
        // Starts at -1 because it is incremented before each test, so the first item is 0. For
        // example, ids 5, 7, 9 with key "7" give 1, and key "8" falls through to 0, the same as a
        // match on the first row.
        int position = -1;

        for (TimeSlot item : items) {
            position++;
            if (String.valueOf(item.RowId).equals(key))
                return position;
        }

        // Falls back to the first row when no item matches
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
