/*
 * Feeds an expandable list in which each group is a production and each child is one of its tasks,
 * with check icons drawn from string resources. Checking a task or a production records that
 * group's index in selectedPos and unchecks whichever group was recorded before, along with all
 * its tasks. notifyDataSetChanged then redraws the rows from the isChecked flags. Unchecking a
 * production clears it and all its tasks, while unchecking a task clears only that task.
 * getSelectedProduction hands back a copy of the first checked production that holds only its
 * checked tasks.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.CSIProduction;
import com.valtarex.sync.Task;

import java.util.ArrayList;
import java.util.List;

public class CSIAdapter extends BaseExpandableListAdapter
{
    private Context context;
    private List<CSIProduction> productions;
    private final LayoutInflater mInflater;
    OnHandleClickListener mClickListener;
    /**
     * Position in productions of the group last checked, or -1 when none is recorded; a click
     * handler reads it to uncheck that group when another is chosen.
     */
    private int selectedPos = -1;

    public CSIAdapter(Context context, List<CSIProduction> productions, OnHandleClickListener mClickListener)
    {
        this.context = context;
        this.productions = productions;
        this.mClickListener = mClickListener;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition)
    {
        // Every shown production needs a non-null Tasks list; getChildrenCount reads its size the
        // same way.
        return this.productions.get(listPosition).Tasks.get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child ids are positions within one group, so children of different groups share ids;
        // hasStableIds reports false.
        return expandedListPosition;
    }

    @Override
    public View getChildView(final int listPosition, int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final Task activity = (Task)getChild(listPosition, expandedListPosition);

        View row = mInflater.inflate(R.layout.datarow_task, parent, false);

        final TextView lblCheck = (TextView) row.findViewById(R.id.lblCheck);
        TextView lblTitle = (TextView) row.findViewById(R.id.lblColumn1);
        LinearLayout layoutCheck = (LinearLayout) row.findViewById(R.id.layoutCheck);

        lblTitle.setText(activity.TaskId + "  " + activity.TaskName);
        // The icon text is picked from isChecked, so a redraw after notifyDataSetChanged reflects
        // any flag changed by a click.
        lblCheck.setText(context.getResources().getString(activity.isChecked ? R.string.icon_check_square : R.string.icon_uncheck_square));
        Utils.SpanTextView(lblCheck);

        lblCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String checked = context.getResources().getString(R.string.icon_check_square);
                String unChecked = context.getResources().getString(R.string.icon_uncheck_square);

                // The state is read back from the displayed icon text, so the icon and
                // activity.isChecked must be set together, as getChildView does.
                if(lblCheck.getText().toString().equals(checked))
                {
                    activity.isChecked = false;
                    lblCheck.setText(unChecked);
                    Utils.SpanTextView(lblCheck);
                }
                else
                {
                    activity.isChecked = true;
                    lblCheck.setText(checked);
                    Utils.SpanTextView(lblCheck);

                    // Checking one task also checks its production, but leaves that production's
                    // other tasks as they were.
                    CSIProduction production = (CSIProduction) getGroup(listPosition);
                    production.isChecked = true;

                    // Only one production may hold a selection at a time
                    if(selectedPos != -1 && selectedPos != listPosition)
                    {
                        CSIProduction oldProduction = (CSIProduction) getGroup(selectedPos);
                        oldProduction.isChecked = false;

                        for (Task task : oldProduction.Tasks)
                            task.isChecked = false;
                    }

                    // notifyDataSetChanged rebuilds the visible rows, so the old group's icons
                    // update from their cleared flags.
                    selectedPos = listPosition;
                    notifyDataSetChanged();
                }
            }
        });

        layoutCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return row;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Tasks must be non-null here as well, or the count throws.
        return this.productions.get(listPosition).Tasks.size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.productions.get(listPosition);
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public int getGroupCount() {
        return this.productions.size();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positional and change whenever the list changes, so they are reported as
        // unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

    @Override
    public View getGroupView(final int listPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        final CSIProduction listTitle = (CSIProduction) getGroup(listPosition);

        // Group rows reuse convertView, so every text and listener below is set again on each call
        // to overwrite the previous group's state.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.datarow_production_group, null);
        }

        final TextView lblCheck = (TextView) convertView.findViewById(R.id.lblCheck);

        TextView lblTitle = (TextView) convertView.findViewById(R.id.lblColumn1);
        lblTitle.setText(listTitle.Name + "  ( #" + listTitle.Id + " )");
        // OR-ing keeps the existing paint flags and only adds the underline, so repeating it on a
        // reused view changes nothing.
        lblTitle.setPaintFlags(lblTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        lblCheck.setText(context.getResources().getString(listTitle.isChecked ? R.string.icon_check_square : R.string.icon_uncheck_square));
        Utils.SpanTextView(lblCheck);

        lblCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String checked = context.getResources().getString(R.string.icon_check_square);
                String unChecked = context.getResources().getString(R.string.icon_uncheck_square);

                if(lblCheck.getText().toString().equals(checked))
                {
                    listTitle.isChecked = false;
                    lblCheck.setText(unChecked);
                    Utils.SpanTextView(lblCheck);

                    // Unchecking a production clears all its tasks and forgets the selection.
                    for (Task task : listTitle.Tasks)
                        task.isChecked = false;

                    selectedPos = -1;
                    notifyDataSetChanged();
                }
                else
                {
                    listTitle.isChecked = true;
                    lblCheck.setText(checked);
                    Utils.SpanTextView(lblCheck);

                    for (Task task : listTitle.Tasks)
                        task.isChecked = true;

                    // The group recorded before is cleared with all its tasks before this one is
                    // recorded.
                    if(selectedPos != -1)
                    {
                        CSIProduction oldProduction = (CSIProduction) getGroup(selectedPos);
                        oldProduction.isChecked = false;

                        for (Task task : oldProduction.Tasks)
                            task.isChecked = false;
                    }

                    selectedPos = listPosition;
                    notifyDataSetChanged();
                }
            }
        });

        LinearLayout layoutExpand = (LinearLayout) convertView.findViewById(R.id.layoutExpand);
        TextView lblExpand = (TextView) convertView.findViewById(R.id.lblExpand);

        // The expand icon follows isExpanded and is refreshed each time the group is drawn.
        if(isExpanded)
            lblExpand.setText(context.getResources().getString(R.string.icon_collapse));
        else
            lblExpand.setText(context.getResources().getString(R.string.icon_expand));

        return convertView;
    }

    /**
     * Only the first production with isChecked set is copied, taking its RowId, Id, Name and flag
     * plus a new Tasks list; the Task objects in that list are shared, not copied. For example, a
     * checked production with task A checked and task B unchecked gives a copy whose Tasks holds
     * only A. Returns null when no production is checked.
     */
    public CSIProduction getSelectedProduction()
    {
        CSIProduction currentProduction = null;

        for (CSIProduction production : productions)
        {
            if(production.isChecked)
            {
                currentProduction = new CSIProduction();
                currentProduction.RowId = production.RowId;
                currentProduction.Id = production.Id;
                currentProduction.Name = production.Name;
                currentProduction.isChecked = production.isChecked;
                currentProduction.Tasks = new ArrayList<>();

                // A production with null Tasks yields a copy with an empty list.
                if(production.Tasks != null)
                {
                    for (Task task : production.Tasks) {
                        if (task.isChecked)
                            currentProduction.Tasks.add(task);
                    }
                }
                // Stops at the first checked production, so any later checked ones are ignored.
                break;
            }
        }
        return currentProduction;
    }
}
