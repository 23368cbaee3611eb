/*
 * Shows active KPI items as cards in a RecyclerView and supports text search. The type string
 * picks which labels each card shows: "Project", "Work Package", or any other value for task
 * level. It also picks which location is bound. The adapter holds the full list and a filtered
 * view of it. Counting and binding read only the filtered view, and the filter swaps in a new view
 * and then notifies the RecyclerView.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.KPIActiveList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class KPIActiveListAdapter extends RecyclerView.Adapter<KPIActiveListAdapter.MyViewHolder> implements Filterable {

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView project, workpackage, task, manager, location, workforce, completed;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            project = (TextView) view.findViewById(R.id.lblProject);
            workpackage = (TextView) view.findViewById(R.id.lblWorkPackage);
            task = (TextView) view.findViewById(R.id.lblTask);
            manager = (TextView) view.findViewById(R.id.lblManager);
            location = (TextView) view.findViewById(R.id.lblLocation);
            workforce = (TextView) view.findViewById(R.id.lblWorkforce);
            completed = (TextView) view.findViewById(R.id.lblCompleted);
        }
    }

    private Context context;
    /**
     * type is fixed for the life of the adapter, so label visibility set when a holder is created
     * still fits when that holder is recycled. It must not be null, because equals is called on
     * it.
     */
    private String type;
    private List<KPIActiveList.Item> itemList;
    /**
     * Starts as the same reference as itemList. After a filter pass it is either itemList again,
     * for an empty query, or a newly built list of matches.
     */
    private List<KPIActiveList.Item> itemListFiltered;
    DatabaseHelper dbHelper;

    public KPIActiveListAdapter(Context context, List<KPIActiveList.Item> itemList, String _type) {
        this.context = context;
        this.type = _type;
        this.itemList = itemList;
        this.itemListFiltered = itemList;
        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.datarow_card_active, parent, false);
        // Hides the labels that don't belong to this level. Only task level also shows the manager
        // line.
        if (type.equals("Project")){
            itemView.findViewById(R.id.lblProject).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.lblWorkPackage).setVisibility(View.GONE);
            itemView.findViewById(R.id.lblTask).setVisibility(View.GONE);
            itemView.findViewById(R.id.lblManager).setVisibility(View.GONE);
        } else if (type.equals("Work Package")){
            itemView.findViewById(R.id.lblProject).setVisibility(View.GONE);
            itemView.findViewById(R.id.lblWorkPackage).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.lblTask).setVisibility(View.GONE);
            itemView.findViewById(R.id.lblManager).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.lblProject).setVisibility(View.GONE);
            itemView.findViewById(R.id.lblWorkPackage).setVisibility(View.GONE);
            itemView.findViewById(R.id.lblTask).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.lblManager).setVisibility(View.VISIBLE);
        }
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPIActiveList.Item item = itemListFiltered.get(position);
        // Null fields become empty strings so the text never reads "null". A project named Alpha
        // with a null id shows as "Alpha (  )".
        String lblProjectId = item.ProjectId == null ? "" : item.ProjectId;
        String lblProjectName = item.ProjectName == null ? "" : item.ProjectName;

        String lblWorkPackageId = item.ProductionId == null ? "" : item.ProductionId;
        String lblWorkPackageName = item.ProductionName == null ? "" : item.ProductionName;

        String lblTaskId = item.TaskId == null ? "" : item.TaskId;
        String lblTaskName = item.TaskName == null ? "" : item.TaskName;
        String lblTaskManager = item.TaskManager == null ? "" : item.TaskManager;
        String lblProjectLocation = item.ProjectLocation == null ? "" : item.ProjectLocation;
        String lblProductionLocation = item.ProductionLocation == null ? "" : item.ProductionLocation;
        String lblTaskLocation = item.TaskLocation == null ? "" : item.TaskLocation;

        // All four labels are filled on every bind, even the ones hidden by type. This keeps
        // binding independent of the visibility choice.
        holder.project.setText(lblProjectName + " ( " + lblProjectId +" )");
        holder.workpackage.setText(lblWorkPackageName + " ( " + lblWorkPackageId +" )");
        holder.task.setText(lblTaskName + " ( " + lblTaskId +" )");
        holder.manager.setText(" Manager - " + lblTaskManager);

        // The location shown follows the same three-way choice as the visible labels.
        if (type.equals("Project")){
            holder.location.setText(lblProjectLocation);
        } else if (type.equals("Work Package")){
            holder.location.setText(lblProductionLocation);
        } else {
            holder.location.setText(lblTaskLocation);
        }

        holder.workforce.setText(String.valueOf(item.AllocatedWorkforce));
        // The percentage is printed as stored, with " %" appended and no rounding.
        holder.completed.setText(item.TotalPercentCompleted + " %");
    }

    @Override
    public int getItemCount() {
        return itemListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence _charSequence) {
                String charString = _charSequence.toString();
                List<KPIActiveList.Item> resultList;
                // An empty query restores the original list reference instead of copying it.
                if (charString.isEmpty()) {
                    resultList = itemList;
                } else {
                    List<KPIActiveList.Item> filteredList = new ArrayList<>();
                    for(KPIActiveList.Item item : itemList){
                        // Only the four task fields are searched, whatever the type is. An item is
                        // kept if any one of them contains the query.
                        if (containsIgnoreCase(item.TaskId, charString) ||
                                containsIgnoreCase(item.TaskName, charString) ||
                                containsIgnoreCase(item.TaskManager, charString) ||
                                containsIgnoreCase(item.TaskLocation, charString)){
                            filteredList.add(item);
                        }
                    }
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Android's Filter calls publishResults on the main thread, so replacing the list
                // and notifying here is in step with binding.
                itemListFiltered = (ArrayList<KPIActiveList.Item>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Case-insensitive substring test. An empty query matches everything, and otherwise a null or
     * empty str never matches. LITERAL makes characters such as "." or "(" match only themselves,
     * so "ab" is found in "CAB-12". searchStr must not be null, because the first test calls
     * equals on it.
     */
    public boolean containsIgnoreCase(String str, String searchStr){
        if (searchStr.equals("")){
            return true;
        }
        else if(str == null || searchStr == null || str.equals("")) {
            return false;
        }
        final Pattern pattern = Pattern.compile(searchStr,
                Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        return pattern.matcher(str).find();
    }
}
