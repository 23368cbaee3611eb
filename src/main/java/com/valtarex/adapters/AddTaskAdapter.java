/*
 * Lists the tasks of a work package. Each row shows the task's percent of production, its name
 * with its TaskId, the target quantity, and the unit name resolved from the UoMs list. It also
 * shows the project status, looked up and coloured, and the local people count. Rows are
 * swipe-reveal layouts whose open state the ViewBinderHelper keys on position; the host saves and
 * restores it through saveStates and restoreStates. Edit, delete, people, status and people-count
 * taps never change the data here. Each one closes the panel and passes an action code and string
 * parameters, starting with the position, to the OnHandleClickListener. Delete does so only after
 * "Yes" in a confirmation dialog.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.StatusRepository;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.Task;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.UoM;

import java.util.ArrayList;
import java.util.List;

public class AddTaskAdapter extends ArrayAdapter<Task> {

    Context context;
    private final LayoutInflater mInflater;
    private final ViewBinderHelper binderHelper;
    DatabaseHelper dbHelper;
    /**
     * Lookup table for unit names; when it is null or empty, every row shows a blank unit.
     */
    private List<UoM> UoMs;
    /**
     * The same list given to the superclass; getView and every click handler read from it by
     * position at the moment they run.
     */
    private List<Task> tasks;
    OnHandleClickListener mClickListener;
    StatusRepository statusRepo;
    /**
     * Colours are resolved once in the constructor: green for an "Active" status, red for
     * "Closed", and white for any other status that was found.
     */
    int ColorRed, ColorWhite, ColorGreen;

    public AddTaskAdapter(Context context, List<UoM> UoMs, List<Task> tasks, OnHandleClickListener clk) {
        super(context, R.layout.datarow_add_task, tasks);
        this.context = context;
        this.UoMs = UoMs;
        this.tasks = tasks;
        this.mClickListener = clk;
        binderHelper = new ViewBinderHelper();
        mInflater = LayoutInflater.from(context);
        dbHelper = new DatabaseHelper(context);
        statusRepo = new StatusRepository(dbHelper);

        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorWhite = context.getResources().getColor(R.color.white);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A new row is inflated on each call, ignoring convertView, so the listeners below always
        // capture this call's position.
        final View rowView = mInflater.inflate(R.layout.datarow_add_task, parent, false);
        View _layoutView = rowView.findViewById(R.id.layoutView);

        TextView tvPercent= (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView tvTask= (TextView) rowView.findViewById(R.id.lblColumn2);
        TextView tvTargetQty= (TextView) rowView.findViewById(R.id.lblColumn3);
        TextView tvUoM= (TextView) rowView.findViewById(R.id.lblColumn4);
        TextView tvStatus= (TextView) rowView.findViewById(R.id.lblColumn5);

        TextView _btnActionView = (TextView) rowView.findViewById(R.id.lblAction);

        LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);

        final TextView _editView = (TextView) rowView.findViewById(R.id.lblEdit);
        final TextView _deleteView = (TextView) rowView.findViewById(R.id.lblDelete);
        final TextView _peopleView = (TextView) rowView.findViewById(R.id.lblPeople);
        final TextView _statusView = (TextView) rowView.findViewById(R.id.lblStatus);
        final TextView _totalPeopleView = (TextView) rowView.findViewById(R.id.lblColumn6);

        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);

        // The count is appended after the icon string and a single space, for example icon + " 4".
        _totalPeopleView.setText(context.getString(R.string.icon_total_people) + " " + tasks.get(position).PeopleWorkForceLocalCount);

        _totalPeopleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) swipeLayout.close(true);

                // Parameters go out in this fixed order with code 11: position, task RowId,
                // ProductionRowId, people count, "Task # " plus TaskId, and TaskName.
                List<String> param_list = new ArrayList<>();
                param_list.add(String.valueOf(position));
                Log.d("TASK-ROWID", String.valueOf(tasks.get(position).RowId));
                Log.d("TASK-PRODUCTION", String.valueOf(tasks.get(position).ProductionRowId));
                param_list.add(String.valueOf(tasks.get(position).RowId));
                param_list.add(String.valueOf(tasks.get(position).ProductionRowId));
                param_list.add(String.valueOf(tasks.get(position).PeopleWorkForceLocalCount));
                // Those same two replace calls on TaskId are also applied to the row label built
                // below, so both show the id the same way.
                param_list.add("Task # "+ tasks.get(position).TaskId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", ""));
                param_list.add(String.valueOf(tasks.get(position).TaskName));

                mClickListener.handleItem(11, param_list);
            }
        });

        // Status is unboxed with intValue, and its string form is looked up under the "Project"
        // type; for example Status 2 becomes getStatusByValue("Project", "2"). If nothing matches,
        // the status column keeps its layout defaults.
        TypeStatus st = statusRepo.getStatusByValue("Project",  String.valueOf(tasks.get(position).Status.intValue()));
        if (st != null)
        {
            tvStatus.setText("( " + st.Name + " )");

            if (st.Name.equals("Active"))
                tvStatus.setTextColor(ColorGreen);
            else if (st.Name.equals("Closed"))
                tvStatus.setTextColor(ColorRed);
            else
                tvStatus.setTextColor(ColorWhite);
        }

        // Save/restore the open/close state.
        // You need to provide a String id which uniquely defines the data object.
        String id = String.valueOf(position);
        if (id != null) {
            binderHelper.bind(swipeLayout, id);
        }

        // UOMId is a string parsed with Long.valueOf and compared against each UoM's Id. For
        // example, "3" picks the UoM whose Id is 3 and shows its Value. A non-numeric id throws
        // NumberFormatException, and no match leaves the unit blank.
        String UoId = tasks.get(position).UOMId;
        String nameUoM = "" ;
        if(UoId != null && UoMs!= null && UoMs.size() >0)
        {
            boolean uomExist = false;
            for(UoM uoM : UoMs)
            {
                if(uoM.Id.longValue() == Long.valueOf(UoId).longValue())
                {
                    uomExist = true;
                    nameUoM = uoM.Value;
                    break;
                }
            }
            if(!uomExist) nameUoM = "";
        }

        // Missing values fall back: a null percent shows "0.0 %", a null target gives an empty
        // column, and a null TaskId drops the suffix. For example, 25.0, "Paint" and "T7" display
        // as "25.0 %" and "Paint ( T7 )".
        Double precentOfProduction = tasks.get(position).PercentOfProduction == null ? 0.0 : tasks.get(position).PercentOfProduction;
        String targetQty = tasks.get(position).TargetQty == null ? "" : String.valueOf(tasks.get(position).TargetQty);
        String taskId = tasks.get(position).TaskId != null ? " ( " + tasks.get(position).TaskId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " )" : "";
        String taskName = tasks.get(position).TaskName;

        tvPercent.setText(precentOfProduction + " %");
        tvTask.setText(taskName + taskId);
        tvTargetQty.setText(targetQty);
        tvUoM.setText(nameUoM);

        // The action label toggles the panel: open closes it, closed opens it.
        _btnActionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (swipeLayout.isOpened()) swipeLayout.close(true);
                else swipeLayout.open(true);
            }
        });

        // Unlike the action label, this area only closes an open panel and never opens one.
        layoutSwipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) swipeLayout.close(true);
            }
        });

        _editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) swipeLayout.close(true);

                List<String> param_list = new ArrayList<>();
                // Edit sends only the position, with code 5.
                param_list.add(String.valueOf(position));

                mClickListener.handleItem(5, param_list);
            }
        });

        _deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) swipeLayout.close(true);

                // Only "Yes" sends code 7 with the position; "No" just cancels the dialog.
                new CustomAlertDialog(context, 3)
                        .setTitleText("Are you sure?")
                        .setContentText("Remove this task from work package!")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();

                                List<String> param_list = new ArrayList<>();
                                param_list.add(String.valueOf(position));

                                mClickListener.handleItem(7, param_list);
                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })
                        .show();
            }
        });

        _peopleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) swipeLayout.close(true);

                // Sends code 8 with the same first four parameters as the count tap (position,
                // RowId, ProductionRowId, count) but without the task label and name.
                List<String> param_list = new ArrayList<>();
                param_list.add(String.valueOf(position));
                Log.d("TASK-ROWID", String.valueOf(tasks.get(position).RowId));
                Log.d("TASK-PRODUCTION", String.valueOf(tasks.get(position).ProductionRowId));
                param_list.add(String.valueOf(tasks.get(position).RowId));
                param_list.add(String.valueOf(tasks.get(position).ProductionRowId));
                param_list.add(String.valueOf(tasks.get(position).PeopleWorkForceLocalCount));
                mClickListener.handleItem(8, param_list);
            }
        });

        _statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) swipeLayout.close(true);

                // Sends code 9 with the position and the task RowId.
                List<String> param_list = new ArrayList<>();
                param_list.add(String.valueOf(position));
                param_list.add(String.valueOf(tasks.get(position).RowId));
                mClickListener.handleItem(9, param_list);
            }
        });

        _layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the main content always asks the panel to close.
                swipeLayout.close(true);
            }
        });
        return rowView;
    }

    // You must save and restore the instance state inside the host Activity.
    public void saveStates(Bundle outState) {
        // Stores the open/closed map for every bound position into the host's Bundle.
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }
}
