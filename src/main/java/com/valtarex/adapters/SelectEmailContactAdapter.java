/*
 * Shows email contacts as a multi-select list. selections holds ItemRowId values as strings; it
 * starts empty here and is public to the host. A contact without an address shows lblColumn3, is
 * disabled, and gets a separate icon unless it is already selected. Checkbox taps toggle a contact
 * and notify the listener, while row taps toggle it silently. GetEmails maps the selection back to
 * addresses, and clearSelections empties it.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.EmailContact;
import com.valtarex.views.CustomLabel;

import java.util.ArrayList;
import java.util.List;

public class SelectEmailContactAdapter extends ArrayAdapter<EmailContact> {

    Context context;
    public List<String> selections;
    List<EmailContact> contacts;
    OnHandleClickListener mClickListener;

    String checked;
    String unchecked;
    String disabled;

    int ColorGray;
    int ColorBlue;

    LayoutInflater inflater;

    public SelectEmailContactAdapter(Context context, List<EmailContact> objects, OnHandleClickListener listener) {
        super(context, R.layout.datarow_email_contact_select, objects);

        this.context= context;
        this.selections= new ArrayList<>();
        this.contacts= objects;
        this.mClickListener = listener;

        checked =context.getResources().getString(R.string.icon_check_square);
        unchecked=context.getResources().getString(R.string.icon_uncheck_square);
        disabled=context.getResources().getString(R.string.icon_close_image);

        inflater = LayoutInflater.from(context);

        ColorGray = context.getResources().getColor(R.color.gray);
        ColorBlue = context.getResources().getColor(R.color.label);
    }

    public void clearSelections() {
        // Only the list is cleared. Rows that are already drawn keep their checked glyphs until
        // the adapter redraws them.
        selections.clear();
    }

    @Override
    public View getView(final int position, View oldView, ViewGroup parent) {

        View newView = inflater.inflate(R.layout.datarow_email_contact_select, parent, false);

        final CustomLabel lblCheck1= newView.findViewById(R.id.lblCheck1);

        TextView lblColumn1= newView.findViewById(R.id.lblColumn1);
        TextView lblColumn2= newView.findViewById(R.id.lblColumn2);
        TextView lblColumn3= newView.findViewById(R.id.lblColumn3);

        lblColumn1.setText(contacts.get(position).FullName);
        // A null address is shown as "", so the empty-text checks below treat a null address and
        // an empty one alike.
        lblColumn2.setText(contacts.get(position).EmailAddress == null ? "" : contacts.get(position).EmailAddress);

        // Without an address, both the checkbox and the row are set disabled and lblColumn3 is
        // shown.
        if (lblColumn2.getText().toString().equals("")) {
            lblColumn3.setVisibility(View.VISIBLE);
            lblCheck1.setEnabled(false);
            newView.setEnabled(false);
        }
        else {
            lblColumn3.setVisibility(View.GONE);
            lblCheck1.setEnabled(true);
            newView.setEnabled(true);
        }

        // ItemRowId is unboxed, so it must be non-null. An id of 305 is kept as "305".
        final String RowId= String.valueOf(contacts.get(position).ItemRowId.longValue());

        // Selection takes priority: a selected contact with no address still shows the blue
        // checked glyph instead of the disabled one.
        if (selections.contains(RowId)) {
            lblCheck1.setText(checked);
            lblCheck1.setTag("checked");
            Utils.SpanTextView(lblCheck1);
            lblCheck1.setTextColor(ColorBlue);
        }
        else {
            if (lblColumn2.getText().toString().equals("")) {
                lblCheck1.setText(disabled);
                lblCheck1.setTag("disabled");
                Utils.SpanTextView(lblCheck1);
                lblCheck1.setTextColor(ColorGray);
            }
            else {
                lblCheck1.setText(unchecked);
                lblCheck1.setTag("unchecked");
                Utils.SpanTextView(lblCheck1);
                lblCheck1.setTextColor(ColorBlue);
            }
        }

        lblCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on a checked box removes the id and reports 0. Any other tag, whether
                // unchecked or disabled, takes the else branch, which adds the id and reports 1.
                if (lblCheck1.getTag().toString().equals("checked")) {
                    selections.remove(RowId);
                    lblCheck1.setText(unchecked);
                    lblCheck1.setTag("unchecked");
                    Utils.SpanTextView(lblCheck1);
                    List<String> rowIds= new ArrayList<>();
                    rowIds.add(RowId);
                    mClickListener.handleItem(0, rowIds);
                }
                else {
                    selections.add(RowId);
                    lblCheck1.setText(checked);
                    lblCheck1.setTag("checked");
                    Utils.SpanTextView(lblCheck1);
                    List<String> rowIds= new ArrayList<>();
                    rowIds.add(RowId);
                    mClickListener.handleItem(1, rowIds);
                }
            }
        });

        // A row tap toggles the same way but never calls the listener, so the listener hears only
        // about checkbox taps. The text colour is also left unchanged.
        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lblCheck1.getTag().toString().equals("checked")) {
                    selections.remove(RowId);
                    lblCheck1.setText(unchecked);
                    lblCheck1.setTag("unchecked");
                    Utils.SpanTextView(lblCheck1);
                }
                else {
                    selections.add(RowId);
                    lblCheck1.setText(checked);
                    lblCheck1.setTag("checked");
                    Utils.SpanTextView(lblCheck1);
                }
            }
        });

        return newView;
    }

    public List<String> GetEmails() {
        List<String> emails= new ArrayList<>();
        // Walking the contacts list puts the output in list order, not tap order. It also adds
        // each contact at most once, even if its id appears twice in selections.
        for (EmailContact contact: contacts) {
            if (selections.contains(String.valueOf(contact.ItemRowId.longValue())))
                emails.add(contact.EmailAddress);
        }
        return emails;
    }
}
