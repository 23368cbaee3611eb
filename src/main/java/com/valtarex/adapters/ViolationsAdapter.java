/*
 * Lists violation strings in swipeable datarow_violation rows. Each row's SwipeRevealLayout is
 * bound to one shared ViewBinderHelper under its position, and saveStates and restoreStates pass a
 * Bundle through to that helper. Tapping the action label or the swipe area toggles the row open
 * or shut. The attach label and the row body report to the OnHandleClickListener with codes 1055
 * and 1040, and the delete label asks for confirmation in a CustomAlertDialog.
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

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViolationsAdapter extends ArrayAdapter<String> {
    Context context;
    List<String> violations;
    DatabaseHelper dbHelper;
    OnHandleClickListener mClickListener;
    /**
     * One helper for the adapter's lifetime, shared by every row it binds.
     */
    private final ViewBinderHelper binderHelper;
    private final LayoutInflater mInflater;
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");

    public ViolationsAdapter(Context context, List<String> _violations, OnHandleClickListener _listener) {
        super(context, R.layout.datarow_violation, _violations);
        this.context = context;
        this.violations = _violations;
        this.mClickListener = _listener;
        this.binderHelper = new ViewBinderHelper();
        this.mInflater = LayoutInflater.from(context);
        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        convertView = mInflater.inflate(R.layout.datarow_violation, parent, false);

        final View layoutView = (View) convertView.findViewById(R.id.layoutView);
        final TextView lblColumn1 = (TextView) convertView.findViewById(R.id.lblColumn1);
        final TextView lblColumn2 = (TextView) convertView.findViewById(R.id.lblColumn2);

        final TextView lblAction = (TextView) convertView.findViewById(R.id.lblAction);
        final LinearLayout layoutSwipe = (LinearLayout) convertView.findViewById(R.id.layoutSwipe);
        final TextView lblAttach = (TextView) convertView.findViewById(R.id.lblAttach);
        final TextView lblDelete = (TextView) convertView.findViewById(R.id.lblDelete);
        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) convertView.findViewById(R.id.swipe_layout);

        // The binding key is the row index as text, e.g. "3" for the fourth row, so a row's key
        // follows its position rather than its violation text.
        final String ID = String.valueOf(position);

        if (ID != null) {
            binderHelper.bind(swipeLayout, ID);
        }

        lblColumn1.setText(violations.get(position));

        // The action label and the swipe layout below carry identical toggles, so either one opens
        // a closed row or closes an open one, animated.
        lblAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened())
                    swipeLayout.close(true);
                else
                    swipeLayout.open(true);
            }
        });

        layoutSwipe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened())
                    swipeLayout.close(true);
                else
                    swipeLayout.open(true);
            }
        });

        lblAttach.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The row is closed before reporting, so it is not left open behind whatever the
                // listener does next.
                if (swipeLayout.isOpened())
                    swipeLayout.close(true);

                // The listener receives a one-element list holding an empty string; no violation
                // text or position is passed.
                List<String> args = new ArrayList<>();
                args.add("");

                mClickListener.handleItem(1055, args);
            }
        });

        lblDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (swipeLayout.isOpened())
                    swipeLayout.close(true);

                // Yes dismisses the dialog with animation and No cancels it.
                new CustomAlertDialog(context, 3)
                        .setTitleText("Are you sure?")
                        .setContentText("Delete this violation?")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog customAlertDialog) {
                                customAlertDialog.cancel();
                            }
                        })
                        .show();
            }
        });

        layoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without checking isOpened, unlike the attach and delete handlers, so a
                // tap on the row body always asks for an animated close.
                swipeLayout.close(true);

                // Reports code 1040 with an empty argument list, so the listener gets no row index
                // or text from this call.
                mClickListener.handleItem(1040, new ArrayList<String>());
            }
        });

        return convertView;
    }

    /**
     * Passes outState straight to the binder helper, the same one every row is bound through.
     */
    public void saveStates(Bundle outState) {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }
}
