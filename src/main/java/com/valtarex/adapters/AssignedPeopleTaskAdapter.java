/*
 * Lists plain strings as swipeable rows of R.layout.datarow_people_task, showing each string in
 * the middle column between a generated task label and a generated number. getView builds every
 * row fresh, registers its SwipeRevealLayout with one shared ViewBinderHelper under the row
 * position, and wires the row's labels to toggle the swipe or forward clicks. Taps on the names
 * label and on the row body close the swipe and call the OnHandleClickListener given to the
 * constructor with code 1040 and an empty list. saveStates and restoreStates hand a Bundle
 * straight to the same helper.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;

import java.util.ArrayList;
import java.util.List;

public class AssignedPeopleTaskAdapter extends ArrayAdapter<String> {
    Context context;
    List<String> tasks;
    DatabaseHelper dbHelper;
    /**
     * Receives every forwarded click. It is set once in the constructor and called without a null
     * check, so the listener passed in must not be null.
     */
    OnHandleClickListener mClickListener;
    private final LayoutInflater mInflater;
    /**
     * One helper serves all rows of this adapter; the bind in getView and both state methods go
     * through it.
     */
    private final ViewBinderHelper binderHelper;

    public AssignedPeopleTaskAdapter(Context context,  List<String> data, OnHandleClickListener onHandleTouchListener) {
        super(context, R.layout.datarow_people_task, data);
        this.context = context;
        this.tasks = data;
        this.mClickListener = onHandleTouchListener;
        this.binderHelper = new ViewBinderHelper();
        this.mInflater =  LayoutInflater.from(context);
        this.dbHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not consulted, so the listeners
        // below refer only to the views built in this call.
        View rowView = mInflater.inflate(R.layout.datarow_people_task, parent, false);

        final View layoutView = rowView.findViewById(R.id.layoutView);
        TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView) rowView.findViewById(R.id.lblColumn3);

        TextView lblAction  = (TextView) rowView.findViewById(R.id.lblAction);
        LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);
        TextView lblNames  = (TextView) rowView.findViewById(R.id.lblNames);
        TextView lblDelete  = (TextView) rowView.findViewById(R.id.lblDelete);
        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);

        String pos = String.valueOf(position);
        if (pos != null) {
            // The row's swipe layout is registered under its position as text; for example,
            // position 3 binds under key "3".
            binderHelper.bind(swipeLayout, pos);
        }

        double Rand = Math.random();
        // Both numbers are drawn again on every getView call: rand lies in 1..25 and rand2 in
        // 1..50. For Math.random() = 0.5, rand is (int) 13.5 = 13 and rand2 is (int) 26.0 = 26, so
        // a row can show different values each time it is redrawn.
        int rand = (int) (Rand * 25 + 1);

        double Rand2 = Math.random();
        int rand2 = (int) (Rand2 * 50 + 1);


        lblColumn1.setText("Task " + String.valueOf(rand));
        // position indexes the list given to the constructor and must lie inside it.
        lblColumn2.setText(tasks.get(position));
        lblColumn3.setText(String.valueOf(rand2));

        // The action label and the swipe area both toggle the swipe open or closed with animation.
        lblAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                } else {
                    swipeLayout.open(true);
                }
            }
        });

        layoutSwipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                } else {
                    swipeLayout.open(true);
                }
            }
        });

        lblNames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                }
                // Code 1040 goes out with an empty list whether or not the swipe was open.
                mClickListener.handleItem(1040,new ArrayList<String>());
            }
        });

        lblDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete only closes an open swipe; nothing is removed and the listener is not
                // called.
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                }
            }
        });

        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row body closes the swipe unconditionally and then sends the same 1040 call
                // as the names label.
                swipeLayout.close(true);
                mClickListener.handleItem(1040,new ArrayList<String>());
            }
        });
            return rowView;
    }

    public void saveStates(Bundle outState) {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);

    }
}
