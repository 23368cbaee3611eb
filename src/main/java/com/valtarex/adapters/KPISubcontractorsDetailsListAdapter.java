/*
 * Shows subcontractor members from KPISubcontractorsDetailsList as RecyclerView cards with name,
 * ID and category, title and payscale name. Both list fields begin as the caller's list. getFilter
 * publishes the subset matching a search string into memberListFiltered, and getItemCount and
 * onBindViewHolder read only that field.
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
import com.valtarex.sync.KPISubcontractorsDetailsList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPISubcontractorsDetailsListAdapter extends RecyclerView.Adapter<KPISubcontractorsDetailsListAdapter.MyViewHolder> implements Filterable {

    private Context context;
    private String type;

    private List<KPISubcontractorsDetailsList.Member> memberList;
    private List<KPISubcontractorsDetailsList.Member> memberListFiltered;

    /**
     * Views are looked up once per card and reused when RecyclerView recycles the holder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, category, title, payscale;

        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lblName);
            category = (TextView) view.findViewById(R.id.lblCategory);
            title = (TextView) view.findViewById(R.id.lblTitle);
            payscale = (TextView) view.findViewById(R.id.lblPayscale);

            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    public KPISubcontractorsDetailsListAdapter(Context context, List<KPISubcontractorsDetailsList.Member> memberList) {
        this.context = context;
        this.memberList = memberList;
        this.memberListFiltered = memberList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.datarow_card_member_subcontractor, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // position indexes the filtered list, so it matches the count from getItemCount.
        KPISubcontractorsDetailsList.Member member = memberListFiltered.get(position);
        holder.name.setText(member.MemberName);
        // A null ID or category prints as the text "null", because string concatenation converts
        // it.
        holder.category.setText("ID " + member.MemberId + " , " + member.CategoryName);
        holder.title.setText(member.TitleName);
        holder.payscale.setText(member.PayscaleName);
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
                List<KPISubcontractorsDetailsList.Member> result;
                if (charString.isEmpty()) {
                    // The field is written only in publishResults, on the UI thread.
                    result = memberList;
                } else {
                    // A fresh list is built for each search, so filtering never modifies
                    // memberList.
                    List<KPISubcontractorsDetailsList.Member> filteredList = new ArrayList<>();

                    for (KPISubcontractorsDetailsList.Member row : memberList) {
                        // The query is matched against ID, name, category, title and payscale
                        // name. The OR stops at the first hit, so each row is added once, in
                        // source order.
                        if (containsIgnoreCase(row.MemberId, charString) || (containsIgnoreCase(row.MemberName, charString) || containsIgnoreCase(row.CategoryName, charString) || containsIgnoreCase(row.TitleName, charString) || containsIgnoreCase(row.PayscaleName, charString))) {
                            filteredList.add(row);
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
                // The result replaces the displayed list, and notifyDataSetChanged makes
                // RecyclerView rebind all rows.
                memberListFiltered = (ArrayList<KPISubcontractorsDetailsList.Member>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public boolean containsIgnoreCase(String src, String what) {
        // An empty query matches every field, including a null one.
        if (what.equals(""))
            return true;

        // Null or empty fields are excluded from any non-empty search.
        if (src == null || what == null || src.equals(""))
            return false;

        // Literal, case-insensitive substring search
        final Pattern p = Pattern.compile(what, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        // Case-insensitive matching means "SENIOR" and "senior" select the same rows.
        final Matcher m = p.matcher(src);
        return m.find();
    }
}
