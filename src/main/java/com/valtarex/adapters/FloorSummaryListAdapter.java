/*
 * Shows FloorData.LevelData rows as cards in a RecyclerView, each with a location name and a
 * workforce count, and lets a text query narrow them by location. The adapter keeps two lists: the
 * full list passed to the constructor and the filtered list that the view reads from. The Filter
 * from getFilter scans the full list with containsIgnoreCase. publishResults then swaps in the
 * result and refreshes the whole view.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.FloorData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FloorSummaryListAdapter extends RecyclerView.Adapter<FloorSummaryListAdapter.MyViewHolder> implements Filterable {
    /**
     * Full, unfiltered rows; every filter pass searches this list, never the currently filtered
     * one, so narrowing a query does not compound earlier results.
     */
    private List<FloorData.LevelData> memberList;
    /**
     * Rows currently on screen; it starts as the very same list object as memberList and is
     * replaced wholesale by each published filter result.
     */
    private List<FloorData.LevelData> memberListFiltered;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView location;
        public TextView workforce;

        public MyViewHolder(View view) {
            super(view);
            this.location = (TextView) view.findViewById(R.id.lblLocation);
            this.workforce = (TextView) view.findViewById(R.id.lblWorkforce);
        }
    }

    public FloorSummaryListAdapter(Context context, List<FloorData.LevelData> memberList) {
        this.context = context;
        this.memberList = memberList;
        this.memberListFiltered = memberList;
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
     * lets the layout's params resolve against it.
     */
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.datarow_card_floor_summary, parent, false));
    }

    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Positions index the filtered list, so position 0 is the first matching row, not the
        // first row overall.
        FloorData.LevelData member = this.memberListFiltered.get(position);
        holder.location.setText(member.LocationName);
        holder.workforce.setText(member.WorkforceCount);
    }

    public int getItemCount() {
        return this.memberListFiltered.size();
    }

    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();

                List<FloorData.LevelData> result;
                // An empty query hands back the full list object itself, not a copy, which
                // restores every row.
                if (charString.isEmpty()) {
                    result = FloorSummaryListAdapter.this.memberList;
                } else {
                    List<FloorData.LevelData> filteredList = new ArrayList();
                    for (FloorData.LevelData row : FloorSummaryListAdapter.this.memberList) {
                        if (FloorSummaryListAdapter.this.containsIgnoreCase(row.LocationName, charString)) {
                            filteredList.add(row);
                        }
                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android's Filter runs performFiltering on a worker thread and this method on the
                // UI thread, so the list swap and notifyDataSetChanged happen where the view can
                // safely rebind.
                FloorSummaryListAdapter.this.memberListFiltered = (ArrayList) results.values;
                FloorSummaryListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * Case-insensitive substring test; for example "north" matches "North Wing". An empty search
     * string matches anything, even null text, because it is checked first.
     */
    public boolean containsIgnoreCase(String str, String searchStr) {
        if (searchStr.equals("")) {
            return true;
        }

        // Null or empty text never matches a non-empty query.
        if (str == null || searchStr == null || str.equals("")) {
            return false;
        }

        // LITERAL makes regex characters in the query match as plain text, so "a.b" matches only
        // "a.b". Without UNICODE_CASE, case folding covers ASCII letters only.
        final Pattern pattern = Pattern.compile(searchStr,
                Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        return pattern.matcher(str).find();
    }

}
