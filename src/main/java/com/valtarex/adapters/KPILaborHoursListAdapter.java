/*
 * Lists members with their actual hours as RecyclerView cards and filters them by a text query.
 * The filtered list starts as the constructor's list, and publishResults replaces it after each
 * filter pass, so getItemCount and onBindViewHolder always read the latest result. Hours are
 * rendered by calculate, which turns a minute count into hours and minutes.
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

import com.valtarex.people.R;
import com.valtarex.sync.KPILaborHoursList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPILaborHoursListAdapter extends RecyclerView.Adapter<KPILaborHoursListAdapter.MyViewHolder> implements Filterable {

    private Context context;
    private List<KPILaborHoursList.Member> memberList;
    private List<KPILaborHoursList.Member> memberListFiltered;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, category, title, hours;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lblName);
            category = (TextView) view.findViewById(R.id.lblCategory);
            title= (TextView) view.findViewById(R.id.lblTitle);
            hours = (TextView) view.findViewById(R.id.lblHrs);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    public KPILaborHoursListAdapter(Context context, List<KPILaborHoursList.Member> memberList) {
        this.context = context;
        this.memberList = memberList;
        // Both fields share one list object until the first filter result is published.
        this.memberListFiltered = memberList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.datarow_card_member_hours, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPILaborHoursList.Member member = memberListFiltered.get(position);
        holder.name.setText(member.Name);
        holder.category.setText("ID " + member.MemberId + " , " + member.Category);
        holder.title.setText(member.Title);
        holder.hours.setText(calculate(member.ActualHours));
    }

    /**
     * Treats hInd as minutes, passes it through float and truncates it, then splits it into hours
     * and minutes, leaving out zero parts. For example, 75.4 becomes 75, shown as "1 hrs 15 mins
     * ", and 60 gives "1 hrs ". A value between -1 and 1 exclusive gives "", and a null argument
     * throws.
     */
    public String calculate(Double hInd) {
        String result = "";
        Long hrs,mins, total = (long) hInd.floatValue();
        hrs = total/60;
        mins = total%60;
        result += hrs==0 ? "" : hrs + " hrs ";
        result += mins==0 ? "" : mins + " mins ";
        return result;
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
                String charString = charSequence.toString();
                List<KPILaborHoursList.Member> resultList;
                if (charString.isEmpty()) {
                    // An empty query returns the unfiltered list object, not a copy.
                    resultList = memberList;
                } else {
                    List<KPILaborHoursList.Member> filteredList = new ArrayList<>();
                    for (KPILaborHoursList.Member member : memberList) {

                        // Matching on any one of ID, name, category or title keeps the member;
                        // null or empty fields don't match.
                        if (containsIgnoreCase(member.MemberId, charString)
                                || containsIgnoreCase(member.Name, charString)
                                || containsIgnoreCase(member.Category, charString)
                                || containsIgnoreCase(member.Title, charString)) {
                            filteredList.add(member);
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
                // publishResults runs on the UI thread, so the swapped list and the full redraw
                // reach the RecyclerView together.
                memberListFiltered = (ArrayList<KPILaborHoursList.Member>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Case-insensitive for US-ASCII letters only, and LITERAL keeps regex characters in the query
     * literal. An empty query returns true before any null check.
     */
    public boolean containsIgnoreCase(String str, String searchStr)     {
        if(searchStr.equals(""))return true;
        if(str == null || searchStr == null || str.equals("") ) return false;
        Pattern pattern = Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE + Pattern.LITERAL);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }
}
