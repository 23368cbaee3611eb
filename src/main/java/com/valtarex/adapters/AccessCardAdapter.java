/*
 * Shows one access card per row: its tag ID, the gear value looked up by GearRowId, and the card
 * issue date formatted through Utils.parseDate. Each row is a swipe-reveal layout. A
 * ViewBinderHelper keeps each row's open state under its position, and the host Activity carries
 * that state across recreation through saveStates and restoreStates. A delete tap first checks
 * delete permission, then asks for confirmation. Only on "Yes" does it hand the card's RowId to
 * the OnHandleClickListener with action code 1061; the adapter itself never removes the item from
 * its list.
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
import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.GearRepository;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.AccessCardDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AccessCardAdapter extends ArrayAdapter<AccessCardDetails> {

    Context context;
    private final LayoutInflater mInflater;
    /**
     * Remembers which swipe layouts are open, keyed by the string id given to bind; the state is
     * kept in memory and reaches a Bundle only through saveStates.
     */
    private final ViewBinderHelper binderHelper;
    List<AccessCardDetails> tags;
    /**
     * Shared by the gear lookup, the date formatting and the delete-permission check.
     */
    DatabaseHelper dbHelper;
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
    GearRepository gearRepo;
    /**
     * Receives row actions as an integer code plus a list of string parameters; here only a
     * confirmed delete reaches it.
     */
    OnHandleClickListener mClickListener;

    public AccessCardAdapter(Context context, List<AccessCardDetails> _tags, OnHandleClickListener clk) {
        super(context, R.layout.datarow_access_card, _tags);
        this.context = context;
        this.tags = _tags;
        mClickListener = clk;
        binderHelper = new ViewBinderHelper();
        mInflater = LayoutInflater.from(context);
        dbHelper = new DatabaseHelper(context);
        gearRepo = new GearRepository(dbHelper);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call instead of reusing convertView, so each row gets its
        // own listeners bound to this position.
        final View rowView = mInflater.inflate(R.layout.datarow_access_card, parent, false);
        View _layoutView = rowView.findViewById(R.id.layoutView);

        TextView tvTagId= (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView tvGearId= (TextView) rowView.findViewById(R.id.lblColumn2);
        TextView tvInactiveDate= (TextView) rowView.findViewById(R.id.lblColumn3);

        TextView _btnActionView = (TextView) rowView.findViewById(R.id.lblAction);

        LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);

        final TextView _deleteView = (TextView) rowView.findViewById(R.id.lblDelete);

        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);


        // Save/restore the open/close state.
        // You need to provide a String id which uniquely defines the data object.
        String id = String.valueOf(position);
        // The position is the key, so the remembered open state belongs to a list index: if cards
        // are inserted or removed, the state stays with the index, not with the card.
        if (id != null) {
            binderHelper.bind(swipeLayout, id);
        }

        tvTagId.setText(tags.get(position).TagId);

        try{
            // A null GearRowId leaves the gear column blank. Any exception thrown by the lookup or
            // by reading its Value also blanks the column instead of failing the whole row.
            if (tags.get(position).GearRowId != null)
            {
                tvGearId.setText(gearRepo.SelectById(String.valueOf(tags.get(position).GearRowId)).Value);
            }
            else
                tvGearId.setText("");
        }catch(Exception e){tvGearId.setText("");}

        try{
            // Only ParseException is caught, so an unparseable CardIssueDate gives an empty column
            // while other exceptions propagate.
            tvInactiveDate.setText(Utils.parseDate(dbHelper, tags.get(position).CardIssueDate));
        }catch(ParseException e){tvInactiveDate.setText("");}

        _btnActionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The action label toggles the panel: if it is open it closes, otherwise it opens,
                // both animated.
                if (swipeLayout.isOpened()) swipeLayout.close(true);
                else
                    swipeLayout.open(true);
            }
        });

        layoutSwipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) swipeLayout.close(true);
                else swipeLayout.open(true);
            }
        });

        _deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is closed first, so it does not stay open behind the toast or the
                // dialog.
                if (swipeLayout.isOpened()) swipeLayout.close(true);

                // Without delete access the user only sees a toast, and no dialog is shown.
                if (!AppSecurity.hasDeleteAccessCardAccess(dbHelper))
                {
                    Utils.ShowToast(context, context.getString(R.string.InvalidAccess));
                    return;
                }

                new CustomAlertDialog(context, 3)
                        .setTitleText("Are you sure?")
                        .setContentText("Delete this Tag ID?")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                List<String> param_list = new ArrayList<>();
                                // The position is captured when the row is built, so the RowId
                                // sent is whatever card sits at that index when "Yes" is pressed.
                                param_list.add(String.valueOf(tags.get(position).RowId));
                                mClickListener.handleItem(1061, param_list);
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

        // Tapping the row's main content always asks the swipe layout to close, whether or not it
        // is open.
        _layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeLayout.close(true);
            }
        });

        return rowView;
    }

    // You must save and restore the instance state inside the host Activity.
    public void saveStates(Bundle outState) {
        // Writes the open/closed map into the Bundle; restoreStates reads it back from the Bundle
        // the host passes in.
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }
}
