/*
 * Lists projects inside a dialog, each row showing the name, id in parentheses, optional location
 * and first image. A tap sends the project's RowId to the listener and closes the dialog.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.sync.Project;

import java.util.ArrayList;
import java.util.List;

public class ProjectAdapter extends ArrayAdapter<Project> {
    private Context context;
    private List<Project> projects;
    public int selected = -1;

    public boolean init = true;
    OnHandleClickListener mClickListener;

    DatabaseHelper dbHelper;
    String baseURL;

    Dialog dialog;

    public ProjectAdapter(Context context, int resourceId, List<Project> projects, OnHandleClickListener clickListener, Dialog dialog) {
        super(context, resourceId, projects);

        this.context = context;

        this.dialog = dialog;

        this.projects = projects;

        this.mClickListener = clickListener;

        dbHelper = new DatabaseHelper(context);

        baseURL = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is never reused, so nothing
        // carries over between rows.
        View rowView = inflater.inflate(R.layout.datarow_project, parent, false);

        TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView) rowView.findViewById(R.id.lblColumn3);
        ImageView imgImage = (ImageView) rowView.findViewById(R.id.imgImage);

        lblColumn1.setText(projects.get(position).ProjectName);
        lblColumn2.setText(" ( " + projects.get(position).ProjectId.replace("ï¿½", "").replace("ï¿½", "") + " )");

        // Location is optional; without it the third column keeps whatever the layout sets.
        if (projects.get(position).Location != null) {
            lblColumn3.setText(projects.get(position).Location.LocationName);
        }

        if (projects.get(position).Images != null) {
            if (projects.get(position).Images.size() > 0) {
                String filePath = baseURL + projects.get(position).Images.get(0).replace("\\u0026", "&").replace("../..", "");

                ImageLoader image = new ImageLoader(context);
                image.Sync = true;
                image.stub_id = R.drawable.no_image_available;
                image.REQUIRED_SIZE = 200;

                image.DisplayImage(filePath, imgImage);
            }
        }

        // Sends code 6 with the project's RowId, then dismisses the dialog passed to the
        // constructor.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> obj = new ArrayList<>();
                obj.add(String.valueOf(projects.get(position).RowId));
                mClickListener.handleItem(6, obj);
                dialog.dismiss();
            }
        });

        return rowView;
    }

    public int getCount() { return projects.size(); }
    public Project getItem(int position) { return projects.get(position); }
    /**
     * Item ids are list positions, not project row ids.
     */
    public long getItemId(int position) { return position; }
}
