/*
 * Shows violation types as rows with a check-square label and keeps the caller's selections list
 * in step with them. Rows are identified by their position as text, not by their content, and a
 * row is drawn checked when selections contains that text. Tapping either the check label or
 * anywhere on the row flips the row. The adapter edits selections directly, since it holds the
 * caller's list itself rather than a copy.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.views.CustomLabel;

import java.util.List;

public class ViolatonList extends ArrayAdapter<String> {
    public Context context;
    List<String> violationTypes;
    Dialog popup;
    DatabaseHelper dbHelper;
    OnHandleClickListener mClickListener;
    LayoutInflater inflater;
    /**
     * Icon strings read from resources once, then swapped into lblCheck1 as a row is toggled.
     */
    String checked, unchecked;
    List<String> selections;

    public ViolatonList(Context _context, List<String> _selections, List<String> _violationTypes, OnHandleClickListener _listener, Dialog _popup) {
        super(_context, R.layout.datarow_violation_select, _violationTypes);
        this.context = _context;
        this.popup = _popup;
        this.mClickListener = _listener;
        this.selections = _selections;
        this.violationTypes = _violationTypes;
        dbHelper = new DatabaseHelper(context);

        checked = context.getResources().getString(R.string.icon_check_square);
        unchecked = context.getResources().getString(R.string.icon_uncheck_square);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        convertView = inflater.inflate(R.layout.datarow_violation_select, parent, false);

        final TextView lblColumn1 = convertView.findViewById(R.id.lblColumn1);
        final CustomLabel lblCheck1 = (CustomLabel) convertView.findViewById(R.id.lblCheck1);

        lblColumn1.setText(violationTypes.get(position));

        // Selections are tracked by row position
        final String RowId = String.valueOf(position);

        if (selections.contains(RowId)) {
            lblCheck1.setText(checked);
            // The tag mirrors the icon shown, so the click handlers can flip the row without
            // consulting selections.
            lblCheck1.setTag("checked");

            // Called after every text change on the label, in each branch here and in both click
            // handlers.
            Utils.SpanTextView(lblCheck1);
        } else {
            lblCheck1.setText(unchecked);
            lblCheck1.setTag("unchecked");

            Utils.SpanTextView(lblCheck1);
        }

        lblCheck1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any tag other than "checked" is treated as unchecked, so the row is added.
                if (lblCheck1.getTag().toString().equals("checked")) {

                    selections.remove(RowId);

                    lblCheck1.setText(unchecked);
                    lblCheck1.setTag("unchecked");

                    Utils.SpanTextView(lblCheck1);
                } else {
                    selections.add(RowId);

                    lblCheck1.setText(checked);
                    lblCheck1.setTag("checked");

                    Utils.SpanTextView(lblCheck1);
                }
            }
        });

        // Whole-row taps repeat the label handler's toggle, so tapping the icon or the row text
        // has the same effect on selections.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (lblCheck1.getTag().toString().equals("checked")) {

                    selections.remove(RowId);

                    lblCheck1.setText(unchecked);
                    lblCheck1.setTag("unchecked");

                    Utils.SpanTextView(lblCheck1);
                } else {
                    selections.add(RowId);

                    lblCheck1.setText(checked);
                    lblCheck1.setTag("checked");

                    Utils.SpanTextView(lblCheck1);
                }
            }
        });

        return convertView;
    }
}
