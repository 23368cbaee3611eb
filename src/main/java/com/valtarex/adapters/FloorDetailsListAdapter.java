package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.sync.FloorData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the people at a location, one row each: name with member id, their category and status,
 * and the task they work on with its location. The filter keeps rows whose member name, member
 * id, task name or location name contains the query, ignoring case.
 */
public class FloorDetailsListAdapter extends RecyclerView.Adapter<FloorDetailsListAdapter.MyViewHolder> implements Filterable {
    private List<FloorData.LevelData> memberList;
    private List<FloorData.LevelData> memberListFiltered;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView details;
        public TextView task;

        public MyViewHolder(LinearLayout view, TextView name, TextView details, TextView task) {
            super(view);
            this.name = name;
            this.details = details;
            this.task = task;
        }
    }

    public FloorDetailsListAdapter(Context context, List<FloorData.LevelData> memberList) {
        this.context = context;
        this.memberList = memberList;
        // With no filter applied the visible rows are the caller's list itself.
        this.memberListFiltered = memberList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        int pad = Utils.dp2Px(8);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        TextView name = new TextView(ctx);
        name.setTextColor(Color.WHITE);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        TextView details = new TextView(ctx);
        details.setTextColor(Color.LTGRAY);
        TextView task = new TextView(ctx);
        task.setTextColor(Color.LTGRAY);
        row.addView(name);
        row.addView(details);
        row.addView(task);
        return new MyViewHolder(row, name, details, task);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        FloorData.LevelData member = memberListFiltered.get(position);

        String name = text(member.MemberName);
        if (!text(member.MemberId).equals("")) {
            name += " ( " + member.MemberId + " )";
        }
        holder.name.setText(name);

        holder.details.setText(join(text(member.Category), text(member.Status), text(member.LocationName)));

        String task = join(text(member.TaskName), text(member.TaskLocation), "");
        holder.task.setText(task);
        holder.task.setVisibility(task.equals("") ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return memberListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String query = charSequence == null ? "" : charSequence.toString();
                List<FloorData.LevelData> result;
                if (query.isEmpty()) {
                    result = memberList;
                } else {
                    result = new ArrayList<FloorData.LevelData>();
                    for (FloorData.LevelData row : memberList) {
                        if (containsIgnoreCase(row.MemberName, query)
                                || containsIgnoreCase(row.MemberId, query)
                                || containsIgnoreCase(row.TaskName, query)
                                || containsIgnoreCase(row.LocationName, query)) {
                            result.add(row);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                filterResults.count = result.size();
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                memberListFiltered = (List<FloorData.LevelData>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || str.equals("")) {
            return false;
        }
        return Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(str).find();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** Joins the non-empty parts with " - ". */
    private static String join(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{a, b, c}) {
            if (part.equals("")) continue;
            if (sb.length() > 0) sb.append(" - ");
            sb.append(part);
        }
        return sb.toString();
    }
}
