/*
 * Binds rows of a task cursor into list rows showing the task name and id, location, local
 * workforce count, status and a progress percentage, and reports taps to an OnHandleClickListener
 * as a numeric code plus a list of string arguments. Each bindView reads the row through
 * TaskRepository.Select and wires three tap targets: the row toggles a single highlight in the
 * caller's selections list, the dashboard label stores the task as the sTask setting, and the
 * manager label asks for a manager assignment. getSelectedPosition reads that same sTask setting
 * back to find the task's cursor position.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.TaskRepository;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.Task;

import java.util.ArrayList;
import java.util.List;

public class ProductionTasksAdapter extends CursorAdapter {
    private final LayoutInflater mInflater;
    private final ViewBinderHelper binderHelper;
    private Context context;
    DatabaseHelper dbHelper;
    TaskRepository taskRepo;
    OnHandleClickListener mClickListener;
    /**
     * Row ids, as strings, of highlighted tasks. The list belongs to the caller, so row taps
     * change the caller's own list and the caller's edits show on the next bind.
     */
    List<String> selections;
    /**
     * Row id of the task last chosen through the dashboard label; it starts from the stored sTask
     * setting, where "-1" means none.
     */
    public long mSelectedItem = -1;

    int ColorRed;
    int ColorWhite;
    int ColorGreen;
    int ColorYellow;
    int ColorTransparent;
    Drawable Highlight;

    public ProductionTasksAdapter(Context context, Cursor c, int flags, List<String> selections, OnHandleClickListener clickListener) {
        super(context, c, flags);
        this.context = context;
        this.selections = selections;
        this.mClickListener = clickListener;

        mInflater = LayoutInflater.from(context);
        binderHelper = new ViewBinderHelper();

        dbHelper = new DatabaseHelper(context);
        taskRepo = new TaskRepository(dbHelper);

        mSelectedItem = Long.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.sTask));

        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorWhite = context.getResources().getColor(R.color.white);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
        ColorYellow = context.getResources().getColor(R.color.yellow);
        ColorTransparent = context.getResources().getColor(R.color.float_transparent);

        Highlight = context.getResources().getDrawable(R.drawable.list_task_highlighted);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        View layoutView = view.findViewById(R.id.layoutView);
        TextView lblColumn1 = (TextView) view.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) view.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView) view.findViewById(R.id.lblColumn3);
        TextView lblColumn4 = (TextView) view.findViewById(R.id.lblColumn4);
        TextView lblStatus = (TextView) view.findViewById(R.id.lblStatus);
        TextView lblDashboard = (TextView) view.findViewById(R.id.lblDashboard);
        TextView lblManager = (TextView) view.findViewById(R.id.lblManager);
        SwipeRevealLayout swipe_layout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);

        // Both action labels are shown or hidden on every bind from the current access rights, so
        // a recycled row never keeps a stale visibility.
        lblDashboard.setVisibility(AppSecurity.hasDashboardTaskAccess(dbHelper) ? View.VISIBLE : View.GONE);
        lblManager.setVisibility(AppSecurity.hasManagerAccess(dbHelper) ? View.VISIBLE : View.GONE);

        // Swipe state is keyed by cursor position, not by task id, so it follows the slot in the
        // list.
        final String rowid = String.valueOf(cursor.getPosition());
        if (rowid != null) {
            binderHelper.bind(swipe_layout, rowid);
        }

        final Task task = taskRepo.Select(cursor);

        final String rowId = String.valueOf(task.RowId.longValue());
        final Double WorkForce                      = (task.TargetQty == null) ? 0 : task.TargetQty;
        final Double LandQty                        = (task.CapturedQty == null) ? 0 : task.CapturedQty;
        final Double PercentOfProd                  = (task.PercentOfProduction == null) ? 0.0 : task.PercentOfProduction;
        final String status                         = task.mStatusName;

        boolean isClosed = false;

        if (status == null) {
            lblStatus.setText("( No Status Defined )");
            lblStatus.setTextColor(ColorWhite);
        }

        if (status != null) {
            lblStatus.setText("( " + status + " )");

            // Only the exact names "Active" and "Closed" get their own colours; any other status
            // is shown in white.
            if (status.equals("Active")) {
                lblStatus.setTextColor(ColorGreen);
            } else if (status.equals("Closed")) {
                isClosed = true;
                lblStatus.setTextColor(ColorRed);
            } else {
                lblStatus.setTextColor(ColorWhite);
            }
        }

        lblColumn1.setText(task.TaskName + " ( " + task.TaskId.replace("ï¿½", "").replace("ï¿½", "")  + " )");
        lblColumn2.setText(String.valueOf(task.mLocationName == null ? " - " : task.mLocationName));
        lblColumn3.setText(String.valueOf(task.PeopleWorkForceLocalCount));

        String percent;

        // A closed task always shows 100 %; otherwise the value is captured over target as a whole
        // percent, truncated and capped at 100. For example, target 40 and captured 30 gives 3000
        // / 40 = 75 %, and captured 50 gives 125, which the cap turns into 100 %.
        if (isClosed) {
            percent = "100 %";
        } else {
            if (WorkForce == 0 && LandQty == 0) {
                percent = "0 %";
            } else {
                int percentage = 0;
                // With no target, the raw captured quantity is shown as the percentage, so
                // captured 7.9 shows 7 %.
                if (WorkForce == 0) {
                    percentage = LandQty.intValue();
                } else {
                    percentage = (int) ((LandQty * 100) / WorkForce);
                    Double diff = 0.0;
                    diff = Double.valueOf(WorkForce - LandQty);
                    if (diff < 0) {
                        diff = 0.0; percentage = 100;
                    }
                }
                percent = String.valueOf(percentage) + " %";
            }
        }

        lblColumn4.setText(percent);

        // Persists the task's row id as the sTask setting, sends code 1059 with that id, then
        // redraws every row so they all see the new mSelectedItem.
        lblDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = String.valueOf(task.RowId.longValue());
                dbHelper.setValue(DatabaseHelper.SettingKey.sTask, id);

                List<String> obj = new ArrayList<>();
                obj.add(String.valueOf(task.RowId));
                mClickListener.handleItem(1059, obj);

                mSelectedItem = task.RowId;

                notifyDataSetChanged();
            }
        });

        lblManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = String.valueOf(task.RowId.longValue());

                List<String> obj = new ArrayList<>();
                obj.add(id);
                mClickListener.handleItem(CODES.REQUEST_ASSIGNED_MANAGER, obj);
            }
        });

        // Highlight is derived from the selections list on every bind, so recycled rows drop a
        // highlight they no longer own.
        if (selections.contains(rowId)) {
            layoutView.setBackground(Highlight);
        } else {
            layoutView.setBackgroundColor(ColorTransparent);
        }

        // Tapping the highlighted row removes its id and sends code 0; tapping any other row
        // replaces the whole list with this id and sends code 1.
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selections.contains(rowId)) {
                    selections.remove(rowId);
                    layoutView.setBackgroundColor(ColorTransparent);

                    List<String> obj = new ArrayList<>();
                    obj.add(rowId);
                    mClickListener.handleItem(0, obj);
                } else {
                    // Clearing first leaves one id selected, and notifyDataSetChanged rebinds the
                    // other rows so the previous highlight disappears.
                    selections.clear();
                    selections.add(rowId);
                    layoutView.setBackground(Highlight);

                    List<String> obj = new ArrayList<>();
                    obj.add(rowId);
                    mClickListener.handleItem(1, obj);

                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.datarow_production_task, parent, false);
    }

    /**
     * Copies the swipe open/closed states into the Bundle so restoreStates can bring them back
     * after the screen is recreated.
     */
    public void saveStates(Bundle outState) {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }

    /**
     * Returns the cursor position of the row whose RowId column equals the stored sTask setting,
     * or -1 when the setting is "-1" or no row matches. The scan moves the adapter's own cursor
     * and leaves it on the match or past the end.
     */
    public int getSelectedPosition() {
        String id = dbHelper.getValue(DatabaseHelper.SettingKey.sTask);

        if (id.equals("-1")) return -1;

        Cursor cursor = this.getCursor();

        int position = -1;

        if (cursor.moveToFirst()) {
            do {
                position++;

                String Id = cursor.getString(cursor.getColumnIndex("RowId"));

                // Empty and literal "null" ids are skipped so they can never match the stored
                // setting.
                if (!Id.isEmpty() && !Id.equals("null") && id.equals(Id)) {
                    break;
                }
            } while (cursor.moveToNext());
        }

        // A break leaves the cursor on the match; running off the end, or an empty cursor, reports
        // after last and gives -1. For row ids 5, 8, 9 and setting "8", the result is 1.
        return cursor.isAfterLast() ? -1 : position;
    }
}
