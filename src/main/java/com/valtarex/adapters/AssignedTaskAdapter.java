/*
 * Shows Task objects as swipeable rows of R.layout.datarow_assigned_task, with the task id, the
 * task name and an active switch. getView inflates each row, registers its SwipeRevealLayout with
 * the adapter's ViewBinderHelper under the position, and wires labels that toggle the swipe or
 * forward edits and deletions to the OnHandleClickListener. Edit sends code 5 at once, while
 * delete first asks for confirmation in a CustomAlertDialog and only then sends code 7 and
 * refreshes the list. In both cases the extras list holds the task's TaskId first and its RowId as
 * text second.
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
import com.valtarex.sync.Task;
import com.valtarex.toggle.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class AssignedTaskAdapter extends ArrayAdapter<Task> {
    Context context;
    List<Task> tasks;
    DatabaseHelper dbHelper;
    /**
     * Set once in the constructor and called without a null check, so the listener passed in must
     * not be null.
     */
    OnHandleClickListener mClickListener;
    private final LayoutInflater mInflater;
    /**
     * Shared by all rows. getView binds each swipe layout through it, and saveStates and
     * restoreStates pass their Bundle to it.
     */
    private final ViewBinderHelper binderHelper;
    public AssignedTaskAdapter(Context context,  List<Task> data, OnHandleClickListener onHandleTouchListener) {
        super(context, R.layout.datarow_assigned_task, data);
        this.context = context;
        this.tasks = data;
        this.mClickListener = onHandleTouchListener;
        this.binderHelper = new ViewBinderHelper();
        this.mInflater =  LayoutInflater.from(context);
        this.dbHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Every call inflates a fresh row instead of reusing convertView, so each listener
        // captures this row's views and position.
        View rowView = mInflater.inflate(R.layout.datarow_assigned_task, parent, false);

        final View layoutView = rowView.findViewById(R.id.layoutView);
        TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
        SwitchButton sbActive = (SwitchButton) rowView.findViewById(R.id.sbActive);

        TextView lblAction  = (TextView) rowView.findViewById(R.id.lblAction);
        LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);
        TextView lblEdit  = (TextView) rowView.findViewById(R.id.lblEdit);
        TextView lblDelete  = (TextView) rowView.findViewById(R.id.lblDelete);
        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);

        String pos = String.valueOf(position);
        if (pos != null) {
            // The key is the position as text; for example, row 0 binds under "0".
            binderHelper.bind(swipeLayout, pos);
        }

        // TaskId is shown with every occurrence of the quoted character sequence removed; the name
        // in the second column is shown as stored.
        lblColumn1.setText(tasks.get(position).TaskId.replace("\u00ef\u00bf\u00bd","").replace("\u00ef\u00bf\u00bd",""));
        lblColumn2.setText(tasks.get(position).TaskName);
        // The switch is set checked for every row, whatever the task holds.
        sbActive.setChecked(true);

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

        // Edit toggles the swipe like the action label, then always sends code 5, even when the
        // tap closed the swipe.
        lblEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                }
                else {
                    swipeLayout.open(true);
                }

                // The extras order is fixed: index 0 is TaskId and index 1 is RowId as text; for
                // example, RowId 12 is sent as "12".
                List<String> extras = new ArrayList<>();
                extras.add(tasks.get(position).TaskId);
                extras.add(String.valueOf(tasks.get(position).RowId));

                mClickListener.handleItem(5,extras);
            }
        });

        lblDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The swipe toggles before the dialog opens, so a closed row slides open behind
                // the dialog.
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                } else {
                    swipeLayout.open(true);
                }
                // Nothing reaches the listener unless Yes is pressed in this dialog.
                new CustomAlertDialog(context, 3).setTitleText("Are you sure?")
                        .setContentText("Delete this recording?")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                List<String> extras = new ArrayList<>();
                                // tasks.get(position) is read when Yes is pressed, using the
                                // position captured when the row was built.
                                extras.add(tasks.get(position).TaskId);
                                extras.add(String.valueOf(tasks.get(position).RowId));

                                mClickListener.handleItem(7,extras);

                                // The refresh runs right after the listener returns; this adapter
                                // does not itself remove the task from tasks.
                                AssignedTaskAdapter.this.notifyDataSetChanged();
                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                // No only cancels the dialog and calls nothing else.
                                sDialog.cancel();
                            }
                        })
                        .show();
            }
        });

        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the row body only closes the swipe and forwards nothing.
                swipeLayout.close(true);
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
