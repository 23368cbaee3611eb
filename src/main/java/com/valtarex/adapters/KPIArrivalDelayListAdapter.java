/*
 * Lists members with their arrival or departure delay as RecyclerView cards and lets callers
 * narrow the list by text. The type string only chooses the delay caption. Binding and counting
 * read a filtered view that starts as the full member list. The filter swaps in either that full
 * list or a list of members matching the query, then notifies the RecyclerView.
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
import com.valtarex.sync.KPIArrivalDelayList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class KPIArrivalDelayListAdapter extends RecyclerView.Adapter<KPIArrivalDelayListAdapter.MyViewHolder> implements Filterable {

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, category, title, dTitle, delay;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lblName);
            category = (TextView) view.findViewById(R.id.lblCategory);
            title = (TextView) view.findViewById(R.id.lblTitle);
            dTitle = (TextView) view.findViewById(R.id.lblDelayTitle);
            delay = (TextView) view.findViewById(R.id.lblDelay);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    private Context context;
    /**
     * "Arrival" gives the arrival caption, and any other value gives the departure caption. It
     * must not be null, because equals is called on it.
     */
    private String type;
    private List<KPIArrivalDelayList.Member> memberList;
    private List<KPIArrivalDelayList.Member> memberListFiltered;

    public KPIArrivalDelayListAdapter(Context context, List<KPIArrivalDelayList.Member> memberList, String _type) {
        this.context = context;
        this.type = _type;
        this.memberList = memberList;
        this.memberListFiltered = memberList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.datarow_card_member_delay, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPIArrivalDelayList.Member member = memberListFiltered.get(position);
        holder.name.setText(member.MemberName);
        holder.category.setText("ID " + member.MemberId + " , " + member.CategoryName);
        holder.dTitle.setText(type.equals("Arrival")?"Arrival Delay :":"Departure Delay :");
        holder.title.setText(member.TitleName);
        // The delay text comes from converting the duration in minutes into hours and minutes.
        holder.delay.setText(sumbreaktime(member.Duration));
    }

    // Duration is in minutes
    public String sumbreaktime( Float _duration ) {
        // Truncates any fraction toward zero, then splits the result into whole hours and leftover
        // minutes, leaving out a part that is zero. For example, 125.7 becomes 125, which gives "2
        // hrs 5 mins ", and 60 gives "1 hrs ". A duration under one minute gives an empty string,
        // and a null duration throws. Each part ends with a space.
        long workDuration=(long)_duration.floatValue();
        long workHours = workDuration / 60;
        long minutes = workDuration % 60;
        String hrs = workHours==0?"":workHours+" hrs ";
        String min = minutes==0?"":minutes+" mins ";
        return hrs+min;
    }

    @Override
    public int getItemCount() {
        return memberListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence _charSequence) {
                String charString = _charSequence.toString();
                List<KPIArrivalDelayList.Member> resultList;
                if (charString.isEmpty()) {
                    // An empty query restores the original list reference.
                    resultList = memberList;
                } else {
                    List<KPIArrivalDelayList.Member> filteredList = new ArrayList<>();
                    for(KPIArrivalDelayList.Member member : memberList){
                        // A member is kept if its id, name, category or title contains the query,
                        // ignoring case.
                        if (containsIgnoreCase(member.MemberId, charString) ||
                                containsIgnoreCase(member.MemberName, charString) ||
                                containsIgnoreCase(member.CategoryName, charString) ||
                                containsIgnoreCase(member.TitleName, charString)){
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
                // Runs on the main thread after filtering, and swaps in the list that binding and
                // getItemCount read.
                memberListFiltered = (ArrayList<KPIArrivalDelayList.Member>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * An empty query matches everything. Otherwise a null or empty field never matches. The query
     * is taken literally and case-insensitively, so "jo" is found in "John".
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
