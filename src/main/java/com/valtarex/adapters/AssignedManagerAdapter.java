/*
 * Shows the managers assigned to an item from a Cursor, with the full name, the item id and an
 * inherited marker. The adapter overrides getView directly and reads columns from the cursor row
 * returned by getItem. A row offers removal only if all of these hold: sync mode is on, the
 * assignment is not inherited, the manager is not the foreman stored in settings, and the user has
 * manager-delete access. A confirmed remove passes the position and ManagerRowId to the
 * OnHandleClickListener with code 1068. Swipe state is kept by position in a ViewBinderHelper that
 * the host saves and restores.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;

import java.util.ArrayList;
import java.util.List;

public class AssignedManagerAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    Context context;

    DatabaseHelper dbHelper;
    private final ViewBinderHelper binderHelper;
    OnHandleClickListener mClickListener;
    /**
     * Read once from settings in the constructor and compared with each row's ManagerRowId, so the
     * foreman's own row never offers removal.
     */
    String ForemanRowId;

    public AssignedManagerAdapter(final Context context, Cursor cursor,
                          int flags, OnHandleClickListener clk) {
        super(context, cursor, flags);
        this.context = context;
        dbHelper = new DatabaseHelper(context);
        mClickListener = clk;
        binderHelper = new ViewBinderHelper();
        mInflater = LayoutInflater.from(context);
        ForemanRowId = dbHelper.getValue(DatabaseHelper.SettingKey.ForemanId);
    }

    @Override
    public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
        return null;
    }

    @Override
    public void bindView(View arg0, Context arg1, Cursor arg2) {

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A new row is inflated every call, and its click handlers capture this position.
        final View rowView = mInflater.inflate(R.layout.datarow_assigned_manager, parent, false);
        View _layoutView = rowView.findViewById(R.id.layoutView);
        TextView tvFullName= (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView tvItemId= (TextView) rowView.findViewById(R.id.lblColumn2);
        TextView tvInherited= (TextView) rowView.findViewById(R.id.lblColumn3);

        TextView _btnActionView = (TextView) rowView.findViewById(R.id.lblAction);
        LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);
        final TextView _deleteView = (TextView) rowView.findViewById(R.id.lblDelete);
        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);

        // Save/restore the open/close state.
        // You need to provide a String id which uniquely defines the data object.
        String id = String.valueOf(position);
        if (id != null) {
            binderHelper.bind(swipeLayout, id);
        }

        // CursorAdapter.getItem moves the cursor to this position and returns it, so the column
        // reads below come from this row.
        Cursor cursor = (Cursor) getItem(position);

        // Columns are looked up by name, so the cursor's query must supply RowId, ManagerRowId,
        // FullName, ItemId and Inheritance.
        String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
        final String ManagerRowId = cursor.getString(cursor.getColumnIndex("ManagerRowId"));
        String FullName = cursor.getString(cursor.getColumnIndex("FullName"));
        String ItemId = cursor.getString(cursor.getColumnIndex("ItemId"));
        String Inheritance = cursor.getString(cursor.getColumnIndex("Inheritance"));

        tvFullName.setText(FullName);
        tvItemId.setText(ItemId);

        // Boolean.valueOf is true only for "true" in any letter case; for example "1" or null
        // counts as not inherited.
        if (Boolean.valueOf(Inheritance))
            tvInherited.setVisibility(View.VISIBLE);
        else
            tvInherited.setVisibility(View.GONE);

        // All four conditions must hold; for example, an inherited row or the foreman's own row
        // gets no remove option. INVISIBLE keeps the action label's space in the layout, while
        // GONE removes the delete view entirely.
        if (Utils.GetSyncMode(dbHelper) && !Boolean.valueOf(Inheritance) && !ForemanRowId.equals(ManagerRowId) && AppSecurity.hasDeleteManagerAccess(dbHelper))
        {
            _btnActionView.setVisibility(View.VISIBLE);
        }
        else
        {
            _btnActionView.setVisibility(View.INVISIBLE);
            _deleteView.setVisibility(View.GONE);
        }

        layoutSwipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This area only closes an open panel; it never opens one.
                if (swipeLayout.isOpened()) swipeLayout.close(true);
            }
        });

        _deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) swipeLayout.close(true);

                new CustomAlertDialog(context, 3)
                        .setTitleText("Are you sure?")
                        .setContentText("Remove this manager!")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                List<String> param_list = new ArrayList<>();
                                // Position and ManagerRowId go out in that order with code 1068.
                                // ManagerRowId is the value read when the row was built, not
                                // wherever the shared cursor points later.
                                param_list.add(String.valueOf(String.valueOf(position)));
                                param_list.add(String.valueOf(ManagerRowId));

                                mClickListener.handleItem(1068, param_list);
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

        _layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row's main content always asks the panel to close.
                swipeLayout.close(true);
            }
        });

        return rowView;
    }

    // You must save and restore the instance state inside the host Activity.
    public void saveStates(Bundle outState) {
        // Stores the open/closed map into the host's Bundle; restoreStates reads it back.
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }
}
