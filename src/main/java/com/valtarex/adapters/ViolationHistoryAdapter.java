/*
 * Shows violation strings in datarow_violation_history rows, each with a number beside it drawn at
 * random whenever the row is built. Rows are inflated fresh on every getView call, so the number
 * shown for a given violation can change each time the list redraws it.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;

import java.util.List;

public class ViolationHistoryAdapter extends ArrayAdapter<String> {
    Context context;
    List<String> violations;
    DatabaseHelper dbHelper;
    OnHandleClickListener mClickListener;
    private final LayoutInflater mInflater;

    public ViolationHistoryAdapter(Context context, List<String> _violations, OnHandleClickListener _listener) {
        super(context, R.layout.datarow_violation_history, _violations);
        this.context = context;
        this.violations = _violations;
        this.mClickListener = _listener;
        this.mInflater = LayoutInflater.from(context);
        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        convertView = mInflater.inflate(R.layout.datarow_violation_history, parent, false);

        final View layoutView = (View) convertView.findViewById(R.id.layoutView);
        final TextView lblColumn1 = (TextView) convertView.findViewById(R.id.lblColumn1);
        final TextView lblColumn2 = (TextView) convertView.findViewById(R.id.lblColumn2);

        // Random count between 1 and 10 shown beside each violation
        int max = 10;
        int min = 1;
        // Math.random() is in [0, 1), so the value runs from 1 up to just under 11 and the cast
        // truncates it to 1..10; e.g. 0.37 gives 4.7, shown as 4.
        int random = (int)(Math. random() * max + min);

        // position indexes the same list handed to the superclass.
        lblColumn1.setText(violations.get(position));
        lblColumn2.setText(String.valueOf(random));

        layoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        return convertView;
    }
}
