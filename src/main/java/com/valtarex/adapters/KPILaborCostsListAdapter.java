/*
 * Lists members' labor hours and costs as RecyclerView cards and narrows them with a text query.
 * memberListFiltered starts as the constructor's own list; the Filter from getFilter builds a
 * matching subset in the background, and publishResults swaps it in and redraws. Each card shows
 * identity fields, the arrived shift, total hours through calculate, and the labor cost through
 * the shared DecimalFormat.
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
import com.valtarex.sync.KPILaborCostList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPILaborCostsListAdapter extends RecyclerView.Adapter<KPILaborCostsListAdapter.MyViewHolder> implements Filterable {

    private Context context;
    private List<KPILaborCostList.Member> memberList;
    private List<KPILaborCostList.Member> memberListFiltered;
    /**
     * Gives exactly two decimals with no grouping and no forced leading zero: 1234.567 becomes
     * "1234.57", 0.5 becomes ".50", and 0 becomes ".00".
     */
    DecimalFormat f = new DecimalFormat("##.00");

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, category, title, shift, hours, cost;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lblName);
            category = (TextView) view.findViewById(R.id.lblCategory);
            title = (TextView) view.findViewById(R.id.lblTitle);
            shift = (TextView) view.findViewById(R.id.lblShift);
            hours = (TextView) view.findViewById(R.id.lblHours);
            cost = (TextView) view.findViewById(R.id.lblTotalCost);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    public KPILaborCostsListAdapter(Context context, List<KPILaborCostList.Member> memberList) {
        this.context = context;
        this.memberList = memberList;
        // Both fields hold one list object until a filter result is published.
        this.memberListFiltered = memberList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.datarow_card_member_labour_cost, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPILaborCostList.Member member = memberListFiltered.get(position);
        holder.name.setText(member.MemberName);
        holder.category.setText("ID " + member.MemberId + " , " + member.CategoryName);
        holder.title.setText(member.TitleName);
        holder.shift.setText(member.ArrivedShiftName);
        holder.hours.setText(calculate(member.TotalHrs));
        holder.cost.setText(String.valueOf(f.format(member.TotalLaborCost)));
    }

    /**
     * Reads hInd as minutes, passes it through float and truncates it, then splits it into hours
     * and minutes, leaving out zero parts. For example, 90.9 becomes 90, shown as "1 hrs 30 mins
     * ", and 120 gives "2 hrs ". A value between -1 and 1 exclusive gives "", and null throws.
     */
    public String calculate(Double hInd) {
        String result = "";
        Long hrs,mins, total = (long) hInd.floatValue();
        hrs = total / 60;
        mins = total % 60;
        result += hrs == 0 ? "" : hrs + " hrs ";
        result += mins == 0 ? "" : mins + " mins ";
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
                List<KPILaborCostList.Member> resultList;
                if (charString.isEmpty()) {
                    // An empty query brings back the original list object itself.
                    resultList = memberList;
                } else {
                    List<KPILaborCostList.Member> filteredList = new ArrayList<>();
                    for (KPILaborCostList.Member member : memberList) {

                        // A member is kept if any of the five fields contains the query; null or
                        // empty fields never match.
                        if (containsIgnoreCase(member.MemberId, charString)
                                || containsIgnoreCase(member.MemberName, charString)
                                || containsIgnoreCase(member.CategoryName, charString)
                                || containsIgnoreCase(member.TitleName, charString)
                                || containsIgnoreCase(member.ArrivedShiftName, charString)) {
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
                // Runs on the UI thread after the background pass, so the swap and redraw happen
                // where the RecyclerView reads the list.
                memberListFiltered = (ArrayList<KPILaborCostList.Member>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Literal, ASCII case-insensitive substring test, so characters like '.' in the query match
     * only themselves. The empty-query check comes first, so it matches even a null field.
     */
    public boolean containsIgnoreCase(String str, String searchStr)     {
        if(searchStr.equals(""))return true;
        if(str == null || searchStr == null || str.equals("") ) return false;
        Pattern pattern = Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE + Pattern.LITERAL);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }
}
