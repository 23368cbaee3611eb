/*
 * Shows project contacts with name, id and title, mobile and email, plus a swipe panel holding
 * edit and delete actions. Tapping the mobile text places a call, and tapping the email text opens
 * a mail chooser. Edit and delete send the list position and ContactId to the listener under codes
 * 1053 and 1054. Delete runs only after a confirmation dialog. Swipe states are tracked per
 * position in a ViewBinderHelper and can be carried across recreation with saveStates and
 * restoreStates.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.ProjectContact;

import java.util.ArrayList;
import java.util.List;

public class ProjectContactsAdapter extends ArrayAdapter<ProjectContact> {
    private final LayoutInflater mInflater;
    private final ViewBinderHelper binderHelper;
    Context context;
    List<ProjectContact> contacts;
    OnHandleClickListener mClickListener;
    DatabaseHelper dbHelper;

    public ProjectContactsAdapter (Context context, List<ProjectContact> contacts, OnHandleClickListener clickListener) {
        super(context, R.layout.datarow_contractors, contacts);
        this.context = context;
        this.contacts = contacts;
        this.mClickListener = clickListener;

        binderHelper = new ViewBinderHelper();
        mInflater = LayoutInflater.from(context);

        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, so visibilities set below start from the layout defaults
        // every time.
        final View rowView = mInflater.inflate(R.layout.datarow_contractors, parent, false);

        View layoutView = (View) rowView.findViewById(R.id.layoutView);

        TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
        final TextView lblColumn3 = (TextView) rowView.findViewById(R.id.lblColumn3);
        final TextView lblColumn4 = (TextView) rowView.findViewById(R.id.lblColumn4);

        Button btnMobile = (Button) rowView.findViewById(R.id.btnMobile);
        Button btnEmail = (Button) rowView.findViewById(R.id.btnEmail);

        TextView lblAction = (TextView) rowView.findViewById(R.id.lblAction);

        LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);

        TextView btnEdit = (TextView) rowView.findViewById(R.id.lblEdit);
        TextView btnDelete = (TextView) rowView.findViewById(R.id.lblDelete);
        final SwipeRevealLayout swipe_layout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);

        // Swipe state is keyed by list position, so it stays with the slot rather than the
        // contact.
        final String rowid = String.valueOf(position);
        if (rowid != null) {
            binderHelper.bind(swipe_layout, rowid);
        }

        // Outside sync mode the action label is hidden but keeps its space, and edit and delete
        // are removed. In sync mode they keep their layout defaults.
        boolean isSyncMode = Utils.GetSyncMode(dbHelper);

        if (!isSyncMode) {
            lblAction.setVisibility(View.INVISIBLE);
            btnEdit.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        } else {
            lblAction.setVisibility(View.VISIBLE);
        }

        // A missing title adds nothing; otherwise it is appended as " ( title )" after the contact
        // id.
        String title = (this.contacts.get(position).TitleName == null) ? "" : " ( " + this.contacts.get(position).TitleName + " )";

        lblColumn1.setText(this.contacts.get(position).ContactName);
        lblColumn2.setText(this.contacts.get(position).ContactId.toString() + title);
        lblColumn3.setText(this.contacts.get(position).Mobile == null ? "" : this.contacts.get(position).Mobile);
        lblColumn4.setText(this.contacts.get(position).Email != null ? this.contacts.get(position).Email : "");

        // ACTION_CALL dials directly instead of opening the dialer, which on Android requires the
        // CALL_PHONE permission. The number is read from the label text, so an empty mobile gives
        // "tel:".
        lblColumn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + lblColumn3.getText().toString()));
                context.startActivity(intent);
            }
        });

        // The message/rfc822 type narrows the chooser to mail apps, and the address is taken from
        // the label text.
        lblColumn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { lblColumn4.getText().toString() } );
                context.startActivity(Intent.createChooser(intent, "Send mail..."));
            }
        });

        // The action label toggles the swipe panel open or closed.
        lblAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipe_layout.isOpened()) {
                    swipe_layout.close(true);
                } else {
                    swipe_layout.open(true);
                }
            }
        });

        layoutSwipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipe_layout.isOpened()) {
                    swipe_layout.close(true);
                }
            }
        });

        /*=========================================
                           E D I T
        =========================================*/
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipe_layout.isOpened()) {
                    swipe_layout.close(true);
                }

                // Access is checked at tap time, not bind time, so the button stays visible and a
                // user without rights gets a toast instead.
                if (!AppSecurity.hasUpdateContactAccess(dbHelper)) {
                    Utils.ShowToast(context, context.getString(R.string.InvalidAccess));
                    return;
                }

                // The listener receives [list position, ContactId] as strings; delete below sends
                // the same pair under code 1054.
                List<String> obj = new ArrayList<>();
                obj.add(String.valueOf(String.valueOf(position)));
                obj.add(String.valueOf(contacts.get(position).ContactId));

                mClickListener.handleItem(1053, obj);
            }
        });

        /*=========================================
                     D E L E T E
        =========================================*/
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipe_layout.isOpened()) {
                    swipe_layout.close(true);
                }

                if (!AppSecurity.hasDeleteContactAccess(dbHelper)) {
                    Utils.ShowToast(context, context.getString(R.string.InvalidAccess));
                    return;
                }

                // Nothing is sent until the user confirms; choosing No only cancels the dialog.
                new CustomAlertDialog(context, 3)
                        .setTitleText("Are you sure?")
                        .setContentText("Remove this contact!")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();

                                List<String> obj = new ArrayList<>();
                                obj.add(String.valueOf(String.valueOf(position)));
                                obj.add(String.valueOf(contacts.get(position).ContactId));

                                mClickListener.handleItem(1054, obj);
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

        // Tapping the row's content closes any open swipe panel.
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipe_layout.close(true);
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
