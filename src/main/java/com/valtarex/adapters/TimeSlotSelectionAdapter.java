/*
 * Lists TimeSlot rows as a multi-select list whose chosen RowIds live in the public selections
 * list. That list is seeded from a copy of tags, so the caller's list is left untouched. Each row
 * is inflated fresh, labelled with TimeIntervalName or, when that is null, TimeSlotName, and
 * highlighted when its RowId text is in selections. Tapping a row flips it in place, using the
 * check button's tag as the row's current state, and updates selections, which callers read back
 * afterwards.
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
import com.valtarex.sync.TimeSlot;

import java.util.ArrayList;
import java.util.List;

public class TimeSlotSelectionAdapter extends ArrayAdapter<TimeSlot> {

    private Context context;
    private List<TimeSlot> items;
    OnHandleClickListener mClickListener;
    Typeface font;
    Dialog dialog;
    private final LayoutInflater mInflater;
    public List<String> selections;

    public TimeSlotSelectionAdapter(Context context, int resource, List<TimeSlot> objects, List<String> tags, OnHandleClickListener _listener, Dialog _dialog) {
        super(context, resource, objects);

        this.context = context;
        this.items = objects;
        this.dialog = _dialog;
        this.selections = new ArrayList<>();
        this.selections.addAll(tags);
        this.mClickListener = _listener;
        this.mInflater = LayoutInflater.from(context);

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

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = mInflater.inflate(R.layout.datarow_spinner, parent, false);

        final TextView lblColumn1 = convertView.findViewById(R.id.lblColumn1);
        final Button btnCheck = convertView.findViewById(R.id.btnCheck);

        // Falls back to TimeSlotName only when TimeIntervalName is null; an empty interval name is
        // still shown as is.
        lblColumn1.setText(items.get(position).TimeIntervalName == null ? items.get(position).TimeSlotName : items.get(position).TimeIntervalName);
        btnCheck.setTypeface(font);

        // RowId is compared as decimal text, so a row with RowId 12 counts as chosen when
        // selections holds "12".
        if ( selections.contains(String.valueOf(items.get(position).RowId))) {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
            // The tag records the drawn state, so the click handler below can tell which way to
            // flip without searching selections again.
            btnCheck.setTag("checked");
        } else {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
            btnCheck.setVisibility(View.INVISIBLE);
            btnCheck.setTag("unchecked");
        }

        // Toggles the row's selection state on tap
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tag "checked" removes this row's id and draws it unselected; "unchecked" adds it
                // and draws it selected. Any other tag leaves the row unchanged.
                if (btnCheck.getTag().toString().equals("checked")) {
                    String RowId = String.valueOf(items.get(position).RowId.longValue());

                    // List.remove(Object) drops only the first equal string, so an id listed twice
                    // in tags leaves one copy behind after one tap.
                    selections.remove(RowId);

                    lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
                    btnCheck.setVisibility(View.INVISIBLE);
                    btnCheck.setTag("unchecked");
                } else if (btnCheck.getTag().toString().equals("unchecked")) {
                    String RowId = String.valueOf(items.get(position).RowId.longValue());

                    selections.add(RowId);

                    lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
                    btnCheck.setVisibility(View.VISIBLE);
                    btnCheck.setTag("checked");
                }
            }
        });

        return convertView;
    }

    public int getItemPosition(String key) {
        // Returns the index of the first item whose RowId text equals key, or 0 when none matches
        // or the list is empty.
        int position = -1;

        for (TimeSlot item : items) {
            position++;
            if (String.valueOf(item.RowId).equals(key))
                return position;
        }

        return 0;
    }
}
