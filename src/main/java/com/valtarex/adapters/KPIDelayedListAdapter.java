/*
 * Shows delayed KPI items as RecyclerView cards with start and end dates, days remaining and
 * percent completion, plus a text filter. The type string hides the work package and task labels
 * that sit below the chosen level. Dates arrive as ISO-style UTC strings and are reformatted with
 * the date pattern stored in the app settings. Binding reads a filtered view that the filter
 * replaces before notifying the RecyclerView.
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
import com.valtarex.sync.KPIDelayedList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class KPIDelayedListAdapter extends RecyclerView.Adapter<KPIDelayedListAdapter.MyViewHolder> implements Filterable {
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView project, workpackage, task, startdate, enddate, daysremaining, completed;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            project = (TextView) view.findViewById(R.id.lblProject);
            workpackage = (TextView) view.findViewById(R.id.lblWorkPackage);
            task = (TextView) view.findViewById(R.id.lblTask);
            startdate = (TextView) view.findViewById(R.id.lblStartDate);
            enddate = (TextView) view.findViewById(R.id.lblEndDate);
            daysremaining = (TextView) view.findViewById(R.id.lblDaysRemaining);
            completed = (TextView) view.findViewById(R.id.lblCompleted);
        }
    }

    private Context context;
    private String type;
    private List<KPIDelayedList.Item> itemList;
    private List<KPIDelayedList.Item> itemListFiltered;
    /**
     * The helper supplies the date pattern that parseDate reads from settings.
     */
    DatabaseHelper dbHelper;

    public KPIDelayedListAdapter(Context context, List<KPIDelayedList.Item> itemList, String _type) {
        this.context = context;
        this.type = _type;
        this.itemList = itemList;
        this.itemListFiltered = itemList;
        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.datarow_card_delay, parent, false);
        // "Project" hides both the work package and the task labels. "Work Package" hides only the
        // task label. Any other type shows all three.
        if (type.equals("Project")){
            itemView.findViewById(R.id.lblWorkPackage).setVisibility(View.GONE);
            itemView.findViewById(R.id.lblTask).setVisibility(View.GONE);
        } else if (type.equals("Work Package")){
            itemView.findViewById(R.id.lblTask).setVisibility(View.GONE);
        }
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPIDelayedList.Item item = itemListFiltered.get(position);
        // Null ids and names become empty strings, so a card shows "Name (  )" rather than "null".
        String lblProjectId = item.ProjectId == null ? "" : item.ProjectId;
        String lblProjectName = item.ProjectName == null ? "" : item.ProjectName;

        String lblWorkPackageId = item.ProductionId == null ? "" : item.ProductionId;
        String lblWorkPackageName = item.ProductionName == null ? "" : item.ProductionName;

        String lblTaskId = item.TaskId == null ? "" : item.TaskId;
        String lblTaskName = item.TaskName == null ? "" : item.TaskName;

        holder.project.setText(lblProjectName + " ( " + lblProjectId +" )");
        holder.workpackage.setText(lblWorkPackageName + " ( " + lblWorkPackageId +" )");
        holder.task.setText(lblTaskName + " ( " + lblTaskId +" )");

        holder.startdate.setText(parseDate(item.StartDate));
        holder.enddate.setText(parseDate(item.EndDate));
        // Days remaining and completion are printed as stored, with a unit suffix added.
        holder.daysremaining.setText(item.DaysRemaining + " Days");
        holder.completed.setText(item.TotalPercentCompletion + " %");
    }

    /**
     * Brings the input to exactly millisecond precision before parsing. A 19-character value
     * ending at the seconds gets ".000" added. A value with seven fractional digits or a zone
     * suffix is cut after the third fractional digit. Input shorter than 19 characters, a null
     * value, or text that doesn't match the pattern throws, and the catch turns it into an empty
     * string.
     */
    public String parseDate(String _utcDate){

        try {
            if (_utcDate.length()<23){
                _utcDate = _utcDate.substring(0,19) + ".000";
            } else {
                _utcDate = _utcDate.substring(0,23);
            }

            // Parsing and formatting both use UTC, so the date shown is not shifted to the
            // device's time zone.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = inputFormat.parse(_utcDate);

            // The output pattern is read from settings on every call. A pattern that
            // SimpleDateFormat rejects throws, and the result is then an empty string.
            SimpleDateFormat outputFormat = new SimpleDateFormat(dbHelper.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
            outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            return outputFormat.format(date);
        } catch (Exception ex){
            // missing or malformed dates are shown as empty
        }
        return  "";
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
                List<KPIDelayedList.Item> resultList;
                if (charString.isEmpty()) {
                    // An empty query restores the original list reference.
                    resultList = itemList;
                } else {
                    List<KPIDelayedList.Item> filteredList = new ArrayList<>();
                    for(KPIDelayedList.Item item : itemList){
                        // An item is kept if any of its project, work package or task ids or names
                        // contains the query. The filter searches the same three levels the card
                        // can show.
                        if (containsIgnoreCase(item.ProjectId, charString) ||
                                containsIgnoreCase(item.ProjectName, charString) ||
                                containsIgnoreCase(item.ProductionId, charString) ||
                                containsIgnoreCase(item.ProductionName, charString) ||
                                containsIgnoreCase(item.TaskId, charString) ||
                                containsIgnoreCase(item.TaskName, charString)){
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
                // Runs on the main thread after filtering, and replaces the list that binding and
                // getItemCount read.
                itemListFiltered = (ArrayList<KPIDelayedList.Item>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * An empty query matches everything. Otherwise a null or empty field never matches. The query
     * is matched as a literal, case-insensitive substring, so "pk" is found in "WPK-3". searchStr
     * must not be null, because the first test calls equals on it.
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
