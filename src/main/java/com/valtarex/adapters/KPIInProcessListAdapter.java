/*
 * Shows in-process work items as RecyclerView cards and filters them by a typed query. The type
 * string given to the constructor decides, each time a card is inflated, which of the project,
 * work-package and task labels stay visible. Binding reads the filtered list: null IDs and names
 * show as blanks, dates are reformatted through the stored date-format setting, and the days value
 * is shown with its sign flipped. getFilter builds the matching subset in the background, and
 * publishResults swaps itemListFiltered in and redraws.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPIInProcessListAdapter extends RecyclerView.Adapter<KPIInProcessListAdapter.MyViewHolder> implements Filterable {

    private Context context;
    private List<KPIDelayedList.Item> itemList;
    /**
     * Starts as the same object as itemList and is replaced on each published filter; getItemCount
     * and onBindViewHolder read only this list.
     */
    private List<KPIDelayedList.Item> itemListFiltered;
    private String type;

    DatabaseHelper dbHelper;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView project, workpackage, task, startdate, enddate, daysremaining, completed;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            project = (TextView) view.findViewById(R.id.lblProject);
            workpackage = (TextView) view.findViewById(R.id.lblWorkPackage);
            task= (TextView) view.findViewById(R.id.lblTask);
            startdate = (TextView) view.findViewById(R.id.lblStartDate);
            enddate = (TextView) view.findViewById(R.id.lblEndDate);
            daysremaining = (TextView) view.findViewById(R.id.lblDaysRemaining);
            completed = (TextView) view.findViewById(R.id.lblCompleted);
        }
    }

    public KPIInProcessListAdapter(Context context, List<KPIDelayedList.Item> itemList, String type) {
        this.context = context;
        this.type = type;
        this.itemList = itemList;
        this.itemListFiltered = itemList;

        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.datarow_card_inprocess, parent, false);

        // Visibility is set once per inflated card, and type is fixed at construction, so recycled
        // cards keep a matching layout. "Project" hides the work-package and task labels, "Work
        // Package" hides only the task label, and any other value shows all three. A null type
        // throws here.
        if (type.equals("Project")) {
            itemView.findViewById(R.id.lblWorkPackage).setVisibility(View.GONE);
            itemView.findViewById(R.id.lblTask).setVisibility(View.GONE);
        } else if (type.equals("Work Package")) {
            itemView.findViewById(R.id.lblTask).setVisibility(View.GONE);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPIDelayedList.Item item = itemListFiltered.get(position);

        // Null IDs and names become empty strings, so a label reads " ( 12 )" rather than "null (
        // 12 )", and all-null fields give " (  )".
        String projectId = item.ProjectId == null ? "" : item.ProjectId;
        String projectName = item.ProjectName == null ? "" : item.ProjectName;

        String productionId = item.ProductionId == null ? "" : item.ProductionId;
        String productionName = item.ProductionName == null ? "" : item.ProductionName;

        String taskId = item.TaskId == null ? "" : item.TaskId;
        String taskName = item.TaskName == null ? "" : item.TaskName;

        holder.project.setText(projectName + " ( " + projectId + " )");
        holder.workpackage.setText(productionName + " ( " + productionId + " )");
        holder.task.setText(taskName + " ( " + taskId + " )");
        holder.startdate.setText(parseDate(item.StartDate));
        holder.enddate.setText(parseDate(item.EndDate));
        // The sign is flipped for display: a DaysRemaining of -3 shows "3 Days", and 5 shows "-5
        // Days".
        holder.daysremaining.setText(String.valueOf(-1 * item.DaysRemaining.longValue()) + " Days");
        // The percentage is appended exactly as stored, with no rounding or formatting.
        holder.completed.setText(item.TotalPercentCompletion + " %");
    }

    /**
     * Parses the timestamp as UTC and re-formats it with the stored date pattern alone. A null or
     * under-19-character input, an unparseable string or an unusable pattern all end in the catch
     * and give "".
     */
    public String parseDate(String date) {
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date myDate;

            // Normalises to three fraction digits. Longer fractions are cut, and anything under 23
            // characters keeps its first 19 plus ".000", so a one- or two-digit fraction is
            // dropped.
            if(date.length() >= 23) {
                date = date.substring(0, 23);
            }
            else{
                date = date.substring(0, 19) + ".000";
            }

            myDate = sdf.parse(date);

            SimpleDateFormat timeFormat = new SimpleDateFormat(dbHelper.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
            // UTC on both sides keeps the calendar date unchanged; in the device zone, times near
            // midnight could show as another day.
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String mTime = timeFormat.format(myDate);

            return mTime;
        } catch (Exception ex) {

        }
        return "";
    }

    @Override
    public int getItemCount() {
        return itemListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<KPIDelayedList.Item> result;
                if (charString.isEmpty()) {
                    // An empty query returns the original list object, which restores the full
                    // view.
                    result = itemList;
                } else {
                    List<KPIDelayedList.Item> filteredList = new ArrayList<>();
                    for (KPIDelayedList.Item item : itemList) {

                        // An item matches if any of the six ID or name fields contains the query;
                        // null fields just fail their test.
                        if (containsIgnoreCase(item.ProjectId, charString)
                                || containsIgnoreCase(item.ProjectName, charString)
                                || containsIgnoreCase(item.ProductionId, charString)
                                || containsIgnoreCase(item.ProductionName, charString)
                                || containsIgnoreCase(item.TaskId, charString)
                                || containsIgnoreCase(item.TaskName, charString)) {
                            filteredList.add(item);
                        }

                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                itemListFiltered = (ArrayList<KPIDelayedList.Item>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Literal, ASCII case-insensitive substring match, so regex characters in the query carry no
     * special meaning. An empty query matches before the null checks run.
     */
    public boolean containsIgnoreCase(String str, String searchStr)     {
        if(searchStr.equals(""))return true;
        if(str == null || searchStr == null || str.equals("") ) return false;
        Pattern pattern = Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE + Pattern.LITERAL);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }
}
