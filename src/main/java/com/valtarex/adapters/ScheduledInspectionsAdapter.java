/*
 * Lists inspection names. Each row shows the name, a fixed address line, a random number and, on
 * every row but the first, a random count of days. Both the row body and its start area call the
 * listener with code 1056 and an empty list, so the listener cannot tell which row was tapped.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ScheduledInspectionsAdapter extends ArrayAdapter<String> {

    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");

    Context context;
    List<String> inspections;

    OnHandleClickListener mClickListener;

    DatabaseHelper dbHelper;
    private final LayoutInflater mInflater;

    public ScheduledInspectionsAdapter(Context context, List<String> inspections, OnHandleClickListener listener) {
        super(context, R.layout.datarow_inspection, inspections);

        this.context= context;
        this.inspections= inspections;
        this.mClickListener = listener;

        mInflater = LayoutInflater.from(context);
        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        LayoutInflater inflater = mInflater;
        View newView = inflater.inflate(R.layout.datarow_inspection, parent, false);

        View layoutView= newView.findViewById(R.id.layoutView);

        TextView lblColumn1= newView.findViewById(R.id.lblColumn1);
        TextView lblColumn2= newView.findViewById(R.id.lblColumn2);
        TextView lblColumn3= newView.findViewById(R.id.lblColumn3);
        TextView lblColumn4= newView.findViewById(R.id.lblColumn4);
        TextView lblColumn5= newView.findViewById(R.id.lblColumn5);
        TextView lblColumn6= newView.findViewById(R.id.lblColumn6);
        TextView lblColumn7= newView.findViewById(R.id.lblColumn7);
        LinearLayout layoutStart= newView.findViewById(R.id.layoutStart);

        // A new Random is made on every getView call, so the numbers change each time a row is
        // redrawn, for example when it scrolls back into view.
        Random rnd = new Random();
        // nextInt(99999) yields 0 to 99998, and nextInt(20) yields 0 to 19.
        int number = rnd.nextInt(99999);
        int number2 = rnd.nextInt(20);

        lblColumn1.setText(inspections.get(position));
        lblColumn2.setText("100 Example Street Sampletown, ZZ 00000");
        lblColumn3.setText(String.valueOf(number));

        // The first row gets no day count, so lblColumn7 keeps whatever text the layout gives it.
        if (position != 0)
            lblColumn7.setText(String.valueOf(number2) + " days");

        // The start area and the row body send the same code, so both taps lead to the same
        // handling in the listener.
        layoutStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mClickListener.handleItem(1056, new ArrayList<String>());

            }
        });

        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mClickListener.handleItem(1056, new ArrayList<String>());

            }
        });

        return newView;
    }

}
