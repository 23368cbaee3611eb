/*
 * Shows tasks from a Cursor as a single-choice list. The chosen task's RowId is held in the public
 * selected field. getView builds every row itself: it positions the cursor through getItem, reads
 * the RowId, TaskId and TaskName columns, and styles the row as chosen or not. A tap on the button
 * or on the row stores that RowId and calls notifyDataSetChanged, so the visible rows redraw with
 * only the matching one checked.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;

public  class SelectDefaultTaskAdapter extends CursorAdapter {

    Context context;

    Typeface font;

    /**
     * Public so the host can read the choice back. It is compared as a string with each row's
     * RowId column.
     */
    public String selected="";

    DatabaseHelper dbHelper;
    LayoutInflater inflater;

    public SelectDefaultTaskAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.context = context;

        dbHelper = new DatabaseHelper(context);
        inflater = LayoutInflater.from(context);
        // Typeface.createFromAsset throws if the asset is not found, so construction fails without
        // the font file.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public View newView(Context context, Cursor daFile, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        View newView =  inflater.inflate(R.layout.datarow_radio_spinner, parent, false);

        final Button btnCheck= newView.findViewById(R.id.btnCheck);
        TextView lblColumn1= newView.findViewById(R.id.lblColumn1);

        // CursorAdapter.getItem moves the shared cursor to this position, so the reads that follow
        // come from that row. All three columns must exist, because getColumnIndex returns -1 for
        // a missing one and getString then throws.
        Cursor cursor = (Cursor) getItem(position);
        final String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
        String TaskId = cursor.getString(cursor.getColumnIndex("TaskId"));
        String TaskName = cursor.getString(cursor.getColumnIndex("TaskName"));

        // A task named "Pump check" with id "T7" shows as "Pump check ( T7 )".
        lblColumn1.setText(TaskName + " ( " + TaskId + " )");

        btnCheck.setTypeface(font);
        // The chosen row gets a green tick, black text and the selected background. Every other
        // row gets a white unchecked glyph, white text and a transparent background.
        if (RowId.equals(selected)) {
            btnCheck.setText(context.getString(R.string.icon_check));
            btnCheck.setTextColor(context.getResources().getColor(R.color.greenyellow));
            Utils.SpanTextView(btnCheck);
            lblColumn1.setTextColor(context.getResources().getColor(R.color.black));
            newView.setBackground(context.getResources().getDrawable(R.drawable.tab_selected));
        } else {
            btnCheck.setText(context.getString(R.string.icon_uncheck));
            btnCheck.setTextColor(context.getResources().getColor(R.color.white));
            Utils.SpanTextView(btnCheck);
            lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
            newView.setBackgroundColor(context.getResources().getColor(R.color.float_transparent));
        }

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting selected before notifying matters: the redraw reads selected to decide
                // which row to mark.
                selected = RowId;
                SelectDefaultTaskAdapter.this.notifyDataSetChanged();
            }
        });

        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selected = RowId;
                SelectDefaultTaskAdapter.this.notifyDataSetChanged();
            }
        });

        return newView;
    }
}
