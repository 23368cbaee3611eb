/*
 * Binds each cursor row to a task row view. TaskRepository turns the row into a Task, and the
 * adapter fills the project, production, task, location, headcount, status and progress labels,
 * then wires the click handlers. The caller's selections list holds task row ids as strings;
 * tapping a row leaves at most that one key in it, highlights the row and reports the change to
 * the OnHandleClickListener. Tapping the dashboard label saves the task's row id under the sTask
 * setting, which getSelectedPosition later reads to find that task's position in the current
 * cursor.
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

public class MyTasksAdapter extends CursorAdapter{

    private Context context;

    /**
     * Used only by saveStates and restoreStates to carry swipe state through a Bundle.
     */
    private final ViewBinderHelper binderHelper;
    DatabaseHelper dbHelper;
    TaskRepository taskRepo;
    private final LayoutInflater mInflater;
    /**
     * Shared by reference with the caller, so every add, remove and clear made here is visible to
     * it; entries are task row ids formatted as decimal strings.
     */
    List<String> selections;

    int ColorRed;
    int ColorWhite;
    int ColorGreen;
    int ColorYellow;
    int ColorTransparent;

    Drawable Highlight;

    OnHandleClickListener mClickListener;

    /**
     * Holds the row id of the task whose dashboard label was last tapped, and -1 until then; it is
     * public so callers can read it.
     */
    public long mSelectedItem = -1;

    public MyTasksAdapter(Context context, Cursor cursor, int flags,List<String> selections,OnHandleClickListener clickListener) {
        super(context, cursor, flags);

        this.context = context;
        this.selections = selections;
        this.mClickListener = clickListener;
        this.mInflater = LayoutInflater.from(context);;
        binderHelper = new ViewBinderHelper();

        dbHelper = new  DatabaseHelper(context);
        taskRepo = new TaskRepository(dbHelper);

        // Colors and the highlight drawable are resolved once here so every bind reuses the same
        // values.
        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorWhite = context.getResources().getColor(R.color.white);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
        ColorYellow = context.getResources().getColor(R.color.yellow);
        ColorTransparent= context.getResources().getColor(R.color.float_transparent);

        Highlight = context.getResources().getDrawable(R.drawable.list_task_highlighted);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {

        final View listItemLayout = view.findViewById(R.id.layoutView);

        TextView lblColumn1 = (TextView)view.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)view.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView)view.findViewById(R.id.lblColumn3);
        TextView lblColumn4 = (TextView)view.findViewById(R.id.lblColumn4);
        TextView lblColumn5 = (TextView)view.findViewById(R.id.lblColumn5);
        TextView lblColumn6 = (TextView)view.findViewById(R.id.lblColumn6);
        TextView lblStatus = (TextView)view.findViewById(R.id.lblStatus);
        TextView lblDashboard= (TextView)view.findViewById(R.id.lblDashboard);
        TextView lblManager = (TextView)view.findViewById(R.id.lblManager);
        SwipeRevealLayout swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);

        // Access is checked against the database on every bind, so a change in rights shows up the
        // next time a row is drawn.
        lblDashboard.setVisibility(AppSecurity.hasDashboardTaskAccess(dbHelper)?View.VISIBLE:View.GONE);
        lblManager.setVisibility(AppSecurity.hasManagerAccess(dbHelper)?View.VISIBLE:View.GONE);

        // CursorAdapter has already moved the cursor to this row, and the repository maps its
        // columns to a Task.
        final Task task = taskRepo.SelectMyTask(cursor);
        // This string is the key kept in selections; RowId must be non-null or unboxing it throws.
        final String selectionKey = String.valueOf(task.RowId.longValue());

        Double DeviationPercent = 0.0;
        // Missing quantities count as zero, so the percentage logic below never unboxes null.
        Double TargetQty = task.TargetQty==null?0.0: task.TargetQty;
        Double CapturedQty = task.CapturedQty==null?0.0: task.CapturedQty;
        Double Percentage = task.PercentOfProduction==null?0.0: task.PercentOfProduction;

        String status = task.mStatusName;
        // A Closed task is forced to show 100 % further down, whatever its quantities are.
        boolean blnColorAlert =  status == null? false: status.equals("Closed") ? true:false;
        // A null status shows a placeholder in white; otherwise Active is green, Closed is red and
        // any other status is white.
        if (status==null) {
            lblStatus.setText("( No Status Defined )");
            lblStatus.setTextColor(ColorWhite);
        }
        if (status != null) {
            lblStatus.setText("( " + status + " )");
            if (status.equals("Active")) {
                lblStatus.setTextColor(ColorGreen);
            }
                else if (status.equals("Closed")) {
                    lblStatus.setTextColor(ColorRed);
                }
                else {
                    lblStatus.setTextColor(ColorWhite);
                }
        }

        // replace is called on mProjectId, mProductionId and TaskId, so all three must be non-null
        // or binding throws.
        lblColumn1.setText(task.mProjectName + " ( " + task.mProjectId.replace("ï¿½","").replace("ï¿½","") + " )");
        lblColumn2.setText(task.mProductionName + " ( " + task.mProductionId.replace("ï¿½","").replace("ï¿½","") + " )");
        lblColumn3.setText(task.TaskName+ " ( " + task.TaskId.replace("ï¿½","").replace("ï¿½","") + " )");
        lblColumn4.setText(String.valueOf(task.mLocationName==null? " - ":task.mLocationName));
        lblColumn5.setText(String.valueOf(task.PeopleWorkForceLocalCount));

        if (blnColorAlert) {
            lblColumn6.setText("100 %");
        }
        else {
            if (TargetQty == 0 && CapturedQty==0) {
                lblColumn6.setText("0 %");
            }
            else {
                // If the target is 0, the captured quantity itself is shown as the percent, so
                // captured 7 reads "7 %".
                double percent = 0;
                if (TargetQty==0) {
                    percent = CapturedQty;
                }
                else {
                    // With target 200 and captured 50, the percent is 5000 / 200 = 25 and the
                    // label reads "25 %".
                    percent = ((CapturedQty * 100) / TargetQty);
                    DeviationPercent = TargetQty - CapturedQty;
                    // Capturing more than the target (target 200, captured 250 gives a deviation
                    // of -50) caps the display at 100 %.
                    if (DeviationPercent < 0) {
                        DeviationPercent = 0.0;
                        percent = 100;
                    }
                }

                Percentage = percent;
                // The cast truncates, so 33.9 shows as "33 %".
                lblColumn6.setText(String.valueOf((int)percent) + " %");
            }
        }

        // Persists this task as the sTask setting, sends code 1059 with the production row id and
        // then the task row id, records the task in mSelectedItem and redraws the list.
        lblDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String selectionKey = String.valueOf(task.RowId.longValue());

                dbHelper.setValue(DatabaseHelper.SettingKey.sTask,selectionKey);

                List<String> values = new ArrayList<String>();
                values.add(String.valueOf(task.ProductionRowId.longValue()));
                values.add(String.valueOf(task.RowId.longValue()));

                mClickListener.handleItem(1059, values);

                mSelectedItem = task.RowId;
                notifyDataSetChanged();

            }
        });

        // Sends CODES.REQUEST_ASSIGNED_MANAGER with only this task's row id.
        lblManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String selectionKey = String.valueOf(task.RowId.longValue());

                List<String> values = new ArrayList<String>();
                values.add(selectionKey);
                mClickListener.handleItem(CODES.REQUEST_ASSIGNED_MANAGER, values);
            }
        });

        // The highlight is reapplied on every bind because CursorAdapter recycles row views;
        // without this, a background left by another row would stay.
        if (selections.contains(selectionKey))
        {
            listItemLayout.setBackground(Highlight);
        }
        else
        {
            listItemLayout.setBackgroundColor(ColorTransparent);
        }

        final View finalListItemLayout = listItemLayout;
        // Tapping a selected row deselects it and reports code 0. Tapping any other row replaces
        // the whole selection with this key, reports code 1 and redraws the list so the previously
        // highlighted row loses its background.
        listItemLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(selections.contains(selectionKey))
                {
                    selections.remove(selectionKey);
                    finalListItemLayout.setBackgroundColor(ColorTransparent);

                    List<String> values = new ArrayList<String>();
                    values.add(selectionKey);

                    mClickListener.handleItem(0, values);

                }
                else
                {
                    // Clearing first keeps the selection to a single task.
                    selections.clear();
                    selections.add(selectionKey);
                    finalListItemLayout.setBackground(Highlight);

                    List<String> values = new ArrayList<String>();
                    values.add(selectionKey);

                    mClickListener.handleItem(1, values);

                    notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
         // The row is inflated without being attached to the parent; bindView fills it.
         return this.mInflater.inflate(R.layout.datarow_my_task_new, parent, false);
    }

    /**
     * Both methods forward the bundle to the ViewBinderHelper, which writes swipe state into it or
     * reads swipe state back from it.
     */
    public void saveStates(Bundle outState) {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }

    /**
     * Returns the cursor position of the task whose RowId equals the saved `sTask` setting. It
     * returns -1 when the setting is "-1" or no row of the cursor holds that RowId.
     */
    public int getSelectedPosition() {

            int index = -1;

            String selectedItem = dbHelper.getValue(DatabaseHelper.SettingKey.sTask);

            if (selectedItem.equals("-1")) {
                return -1;
            }

            // Walking the cursor moves its position, so after this call it sits on the matching
            // row or past the last row.
            Cursor c = getCursor();

            if (c.moveToFirst())
                do {

                    // The index is incremented before the check, so the first row yields 0. Rows
                    // whose RowId text is empty or "null" still count toward the index but never
                    // match.
                    index++;

                    String id = c.getString(c.getColumnIndex("RowId"));

                    if (!id.isEmpty() && !id.equals("null")) {
                        if (selectedItem.equals(id)) {

                            return index;
                        }
                    }

                } while (c.moveToNext());

            return -1;

    }

}
