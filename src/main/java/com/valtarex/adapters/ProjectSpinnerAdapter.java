/*
 * Backs a project spinner. The closed spinner shows the current project's name as plain white
 * text. Drop-down rows mark the project at index selected with a coloured name and a visible check
 * button. getItemPosition maps a ProjectId string to its index.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.Project;

import java.util.List;

public class ProjectSpinnerAdapter extends ArrayAdapter<Project> {

    private Context context;
    private List<Project> projects;
    /**
     * Index drawn as chosen in the drop-down. The caller must keep it in step with the spinner,
     * because this class never changes it.
     */
    public int selected = 0;

    public boolean init = true;
    Typeface font;

    public ProjectSpinnerAdapter(Context context, int resourceId, List<Project> projects) {
        super(context, resourceId, projects);

        this.context = context;

        this.projects = projects;

        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The closed view is built in code without a layout, so it shows only the name in white at
        // size 15.
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText(projects.get(position).ProjectName);
        textView.setTextSize(15);

        return textView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.datarow_spinner, parent, false);

        TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button) rowView.findViewById(R.id.btnCheck);

        lblColumn1.setText(projects.get(position).ProjectName);

        // The check button uses the icon font loaded once in the constructor.
        btnCheck.setTypeface(font);

        if (position == selected) {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        } else {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
            btnCheck.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    public int getCount() { return projects.size(); }
    public Project getItem(int position) { return projects.get(position); }

    /**
     * Linear scan returning the index of the first project whose ProjectId text equals projectId.
     * A missing id and an empty list both return 0, the first item. For ids "A", "B", a search for
     * "B" gives 1 and "Z" gives 0.
     */
    public int getItemPosition(String projectId) {
        int position = -1;

        for (Project row : projects) {
            position++;

            if (row.ProjectId != null && row.ProjectId.toString().equals(projectId)) {
                return position;
            }
        }

        return 0;
    }

    public long getItemId(int position) { return position; }
}
