/*
 * Lists group names, each with a tick icon, a status line and a count. The status comes from the
 * row's position, not from the item. Positions 0 and 1 are done, 2 is pending, 3 and 4 are close,
 * and 5 and 6 are pending. The counts are drawn at random every time a row is rendered. Tapping a
 * row sends code 1057 to the listener with an empty list.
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

public class SafetyGroupAdapter extends ArrayAdapter<String> {

    Context context;
    List<String> items;

    OnHandleClickListener mClickListener;

    int ColorGreen;
    int ColorRed;
    int ColorGray;

    DatabaseHelper dbHelper;
    private final LayoutInflater mInflater;

    public SafetyGroupAdapter(Context context, List<String> items, OnHandleClickListener listener) {
        super(context, R.layout.datarow_safety_group, items);

        this.context= context;
        this.items= items;
        this.mClickListener = listener;

        mInflater = LayoutInflater.from(context);
        dbHelper = new DatabaseHelper(context);

        ColorGreen=context.getResources().getColor(R.color.greenyellow);
        ColorRed=context.getResources().getColor(R.color.error_stroke_color);
        ColorGray=context.getResources().getColor(R.color.gray);
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        LayoutInflater inflater = mInflater;
        View newView = inflater.inflate(R.layout.datarow_safety_group, parent, false);

        View layoutView= newView.findViewById(R.id.layoutView);

        TextView lblIncident= newView.findViewById(R.id.lblIncident);
        TextView lblStatus= newView.findViewById(R.id.lblStatus);
        TextView lblColumn1= newView.findViewById(R.id.lblColumn1);
        TextView lblColumn2= newView.findViewById(R.id.lblColumn2);
        TextView lblStatusText= newView.findViewById(R.id.lblStatusText);
        TextView lblAction= newView.findViewById(R.id.lblAction);

        String status="";
        // The action label starts hidden on every row, and none of the branches below shows it
        // again.
        lblAction.setVisibility(View.GONE);
        // Positions 7 and above keep the empty status, so none of the branches below runs and the
        // icon, count and status text keep their layout defaults.
        switch(position) {
            case 0:
            case 1:
                status="done";
                break;
            case 2:
                status="pending";
                break;
            case 3:
            case 4:
                status="close";
                break;
            case 5:
            case 6:
                status="pending";
                break;
        }
        if (status.contains("done")) {
            lblStatus.setText(context.getString(R.string.icon_tick));
            lblStatus.setTextColor(ColorGreen);
            Utils.SpanTextView(lblStatus);
            // Math.random() is below 1.0, so this yields 1 to 10. For example, 0.37 gives 4.7,
            // which truncates to 4.
            lblColumn2.setText(String.valueOf((int)(Math.random() * 10 + 1)));
            lblStatusText.setText("Completed :");
            lblIncident.setVisibility(View.GONE);
        }
        else if (status.contains("close")) {
            lblStatus.setText(context.getString(R.string.icon_tick));
            lblStatus.setTextColor(ColorGreen);
            Utils.SpanTextView(lblStatus);
            lblColumn2.setText(String.valueOf((int)(Math.random() * 10 + 1)));
            lblStatusText.setText("Completed :");
            // The incident label is shown only on close rows. The done and close rows are
            // otherwise drawn the same way.
            lblIncident.setVisibility(View.VISIBLE);
        }
        else if (status.contains("pending")) {
            lblStatus.setText(context.getString(R.string.icon_tick));
            // Pending rows use the same tick glyph as the others, but in gray instead of green.
            lblStatus.setTextColor(ColorGray);
            Utils.SpanTextView(lblStatus);
            // total falls in 6 to 15 and the remaining count in 1 to 5, so the remaining count
            // never exceeds total. For example, a row can read "3 ( out of 12 )".
            int total= (int)(Math.random() * 10 + 6);
            lblColumn2.setText(String.valueOf((int)(Math.random() * 5 + 1)) + " ( out of " + String.valueOf(total) + " )");
            lblStatusText.setText("Remaining :");
            lblIncident.setVisibility(View.GONE);
        }

        lblColumn1.setText(items.get(position));

        lblAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // No position or item is passed, so the listener cannot tell which row was tapped.
                mClickListener.handleItem(1057, new ArrayList<String>());

            }
        });

        return newView;
    }

}
