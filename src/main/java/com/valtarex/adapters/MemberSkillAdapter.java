/*
 * Shows a member's skills as a list, with one inflated row per MemberSkill showing its training
 * title and skill level name.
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
import com.valtarex.sync.MemberSkill;

import java.util.List;

public class MemberSkillAdapter extends ArrayAdapter<MemberSkill> {

    Context context;
    List<MemberSkill> skills;
	OnHandleClickListener mClickListener;
	private final LayoutInflater mInflater;
    DatabaseHelper dbHelper;

    public MemberSkillAdapter(Context context, List<MemberSkill> objects, OnHandleClickListener mItemClickListener) {
        // The row layout is also given to the superclass, although getView below inflates it
        // itself.
        super(context, R.layout.datarow_member_skill, objects);
        this.context = context;
        this.skills = objects;
		this.mClickListener = mItemClickListener;
		mInflater = LayoutInflater.from(context);

        // The helper is built with the adapter's context when the adapter is created.
        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so no earlier row's
        // text carries over.
        View row = mInflater.inflate(R.layout.datarow_member_skill, parent, false);

        View layoutView = (View)row.findViewById(R.id.layoutView);
        TextView lblColumn1 = (TextView)row.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)row.findViewById(R.id.lblColumn2);

        // A null training title or level name is shown as an empty label.
        lblColumn1.setText((skills.get(position).TrainingTitle == null) ? "" : skills.get(position).TrainingTitle);
        lblColumn2.setText((skills.get(position).SkillLevelName != null) ? skills.get(position).SkillLevelName : "");

        layoutView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
            }});

        return row;
    }
}
