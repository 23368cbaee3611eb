/*
 * Shows each checklist item string with a status that depends only on the row's position. Rows 0
 * and 1 are done with no violations, row 2 is closed with a violation count, and rows 3 to 6 are
 * not started. Colours are resolved once in the constructor and reused for every row. Tapping a
 * row reports code 1058 to the OnHandleClickListener with an empty list, so the listener gets no
 * item data.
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

import java.util.ArrayList;
import java.util.List;

public class ChecklistAdapter extends ArrayAdapter<String>
{
    private final LayoutInflater mInflater;
    Context context;
    DatabaseHelper dbHelper;
    OnHandleClickListener mClickListener;
    List<String> items;
    /**
     * Status icon colours: green for done and closed rows, gray for rows not started.
     */
    int ColorGreen, ColorRed, ColorGray;

    public ChecklistAdapter(Context context, List<String> items,
                            OnHandleClickListener listener) {
        super(context, R.layout.datarow_inspection_checklist, items);
        this.context = context;
        this.items = items;
        mClickListener = listener;
        this.mInflater = LayoutInflater.from(context);
        dbHelper = new DatabaseHelper(context);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorGray = context.getResources().getColor(R.color.gray);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = mInflater.inflate(R.layout.datarow_inspection_checklist, parent, false);
        View layoutView = itemView.findViewById(R.id.layoutView);
        TextView lblIncident = (TextView)itemView.findViewById(R.id.lblIncident);
        TextView lblStatus = (TextView)itemView.findViewById(R.id.lblStatus);
        TextView lblColumn1 = (TextView)itemView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)itemView.findViewById(R.id.lblColumn2);
        TextView lblStatusText = (TextView)itemView.findViewById(R.id.lblStatusText);
        TextView lblAction = (TextView)itemView.findViewById(R.id.lblAction);
        // The action label is hidden for every row.
        lblAction.setVisibility(View.GONE);
        String IncidentStatus = "";

        // Positions 7 and above get no status, so none of the branches below runs and their labels
        // keep the layout's defaults.
        if (position == 0 || position == 1)
            IncidentStatus = "done";
        else if (position == 2)
            IncidentStatus = "close";
        else if (position == 3 || position == 4 || position == 5 || position == 6)
            IncidentStatus = "pending";

        if (IncidentStatus.contains("done"))
        {
            lblStatus.setText(context.getString(R.string.icon_tick));
            lblStatus.setTextColor(ColorGreen);
            Utils.SpanTextView(lblStatus);
            int count = (int)((Math.random()*10) + 1);
            count = 0;
            lblColumn2.setText("");
            lblStatusText.setText("No Violations");
            lblIncident.setVisibility(View.GONE);
        }
        else if (IncidentStatus.contains("close"))
        {
            lblStatus.setText(context.getString(R.string.icon_tick));
            lblStatus.setTextColor(ColorGreen);
            Utils.SpanTextView(lblStatus);
            // (int)(Math.random()*10 + 1) yields a whole number from 1 to 10, so a closed row
            // shows a new count on every redraw.
            int count = (int)((Math.random()*10) + 1);
            lblColumn2.setText(String.valueOf(count));
            lblStatusText.setText("Violations :");
            lblIncident.setVisibility(View.VISIBLE);
        }
        else if (IncidentStatus.contains("pending"))
        {
            // Uses the same tick icon as done rows, told apart only by the gray colour.
            lblStatus.setText(context.getString(R.string.icon_tick));
            lblStatus.setTextColor(ColorGray);
            Utils.SpanTextView(lblStatus);
            lblColumn2.setText("");
            lblStatusText.setText("Not Started");
            lblIncident.setVisibility(View.GONE);
        }

        lblColumn1.setText(items.get(position));

        lblAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        // The whole row, not the hidden action label, carries the tap.
        layoutView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mClickListener.handleItem(1058,
                        new ArrayList<String>());
            }
        });

        return itemView;
    }
}
