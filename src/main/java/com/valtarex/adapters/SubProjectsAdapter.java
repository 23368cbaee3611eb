/*
 * Lists contractor projects as rows of project name, project id and location. A tap on the row, on
 * its view label or on its view layout becomes the same callback. Each listener sends action code
 * 1039 and a one-element list holding the project's RowID as a string to the OnHandleClickListener
 * given at construction, so that listener must be non-null before any row is tapped.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.ContractorProject;

import java.util.ArrayList;
import java.util.List;

public class SubProjectsAdapter extends ArrayAdapter<ContractorProject>
{
	Context context;
	List<ContractorProject> projects;
	private final LayoutInflater mInflater;
	OnHandleClickListener mClickListener;

	public SubProjectsAdapter(Context context, List<ContractorProject> projects, OnHandleClickListener itemClickListener)
	{
        super(context, R.layout.datarow_sub_projects, projects);
        this.context = context;
        this.projects = projects;
        this.mClickListener = itemClickListener;
        mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
 	   	LayoutInflater inflater = (LayoutInflater) this.mInflater;
 	   	final View rowView = inflater.inflate(R.layout.datarow_sub_projects, parent, false);

 	   	// Get references to the views in the row
 	   	TextView lblColumn1  = rowView.findViewById(R.id.lblColumn1);
 	   	TextView lblColumn2  = rowView.findViewById(R.id.lblColumn2);
 	   	TextView lblColumn3  = rowView.findViewById(R.id.lblColumn3);
 	   	TextView lblView  = rowView.findViewById(R.id.lblView);
 	   	LinearLayout layoutView = rowView.findViewById(R.id.layoutView);

		// Set Text for TextViews
		lblColumn1.setText(projects.get(position).ProjectName);
		lblColumn2.setText(projects.get(position).ProjectID);
		lblColumn3.setText(projects.get(position).LocationName);

		// position is captured as final and the project is looked up at tap time, so a list
		// reordered after binding reports whichever project then sits at that index.
		lblView.setOnClickListener(new View.OnClickListener(){
  	        public void onClick(View v) {
  	        	List<String> rowId = new ArrayList<String>();
                rowId.add(String.valueOf(projects.get(position).RowID));
  	        	mClickListener.handleItem(1039, rowId);
  	        }
  	     });

		// The layout and the whole row repeat the same call, so a tap on any of the three areas
		// reports the same project.
		layoutView.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View v) {
	        	List<String> rowId = new ArrayList<String>();
                rowId.add(String.valueOf(projects.get(position).RowID));
	        	mClickListener.handleItem(1039, rowId);
	        }
	     });

	    rowView.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View v) {
	        	List<String> rowId = new ArrayList<String>();
                rowId.add(String.valueOf(projects.get(position).RowID));
	        	mClickListener.handleItem(1039, rowId);
	        }
	     });

		return rowView;
	}
}
