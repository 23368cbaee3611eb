/*
 * Lists KPI idle-member entries in a ListView. Each row inflates a three-column layout filled with
 * the member's name, category and the person they report to. The constructor stores the row list,
 * a click listener and an inflater built once from the context. getView then uses that inflater
 * for every row.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.KPIResponse;

import java.util.List;

public class IdleMembersAdapter extends ArrayAdapter<KPIResponse.GetKPIIdleMembers.MemberInfo> {

    private final LayoutInflater mInflater;
    List<KPIResponse.GetKPIIdleMembers.MemberInfo> members;
    Context context;
    DatabaseHelper dbHelper;

    OnHandleClickListener mClickListener;

    public IdleMembersAdapter(Context context, List<KPIResponse.GetKPIIdleMembers.MemberInfo> members,
                              OnHandleClickListener mClickListener) {
        // The same layout id given to the superclass is the one getView inflates.
        super(context, R.layout.datarow_idle_members, members);
        this.context = context;
        this.members = members;
        this.mClickListener = mClickListener;
        // The inflater is created once here so each getView call does not look it up again.
        this.mInflater = LayoutInflater.from(context);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call; convertView is not reused.
        View rowView = mInflater.inflate(R.layout.datarow_idle_members, parent, false);
        TextView lblColumn1 = (TextView)rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)rowView.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView)rowView.findViewById(R.id.lblColumn3);

        lblColumn1.setText(members.get(position).MemberName);
        lblColumn2.setText(members.get(position).Category);
        // A null ReportsTo shows the fixed text "No Direct Mgr." instead of an empty cell.
        lblColumn3.setText(members.get(position).ReportsTo == null ? "No Direct Mgr." : members.get(position).ReportsTo);

        rowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
            }
        });

        return rowView;
    }

}
