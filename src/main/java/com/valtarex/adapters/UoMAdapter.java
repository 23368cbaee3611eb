/*
 * Presents UoM entries in a spinner. getView returns a new white TextView with the entry's Value.
 * getDropDownView inflates a datarow_spinner row per entry and marks the one whose index equals
 * the public selected field with a green-yellow label and a shown check button. getItemPosition
 * turns an Id string into the index to assign to selected.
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
import com.valtarex.sync.UoM;

import java.util.List;

public class UoMAdapter extends ArrayAdapter<UoM> {

    private Context context;
    private List<UoM> UoMs;
    /**
     * Index marked in the drop-down; starts at 0.
     */
    public int selected=0;
    public boolean init=true;
    Typeface font;

    public UoMAdapter(Context context, int resource, List<UoM> objects) {
        super(context, resource, objects);

        this.context = context;
        this.UoMs = objects;

        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {

        return UoMs.size();
    }

    @Override
    public UoM getItem(int position) {

        return UoMs.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TextView txtView = new TextView(context);
        txtView.setTextColor(Color.WHITE);
        txtView.setText(UoMs.get(position).Value);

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

        lblColumn1.setText(UoMs.get(position).Value);
        btnCheck.setTypeface(font);

        // The comparison is by index, not Id, so once the list's order changes selected has to be
        // recomputed, for example through getItemPosition.
        if (position == selected) {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        } else {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
            btnCheck.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public int getItemPosition(String key) {
        int position = -1;

        // Ids 1, 2, 4 with key "4" return 2. Key "5", or a list holding only null Ids, returns 0,
        // the same as a match on the first entry.
        for (UoM uom : UoMs) {
            position++;
            if (uom.Id != null && String.valueOf(uom.Id).equals(key))
                return position;
        }

        return 0;
    }


    /**
     * Item ids are list positions, not UoM Ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
