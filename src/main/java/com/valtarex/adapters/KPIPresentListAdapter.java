/*
 * Shows present members from KPIPresentList as RecyclerView cards with name, ID and category,
 * current location, shift name and a time. Two list fields start as the same source list.
 * getFilter publishes the matching subset into memberListFiltered, which getItemCount and
 * onBindViewHolder read, while memberList stays the full source. parseTime formats the member's
 * Date value using the date pattern stored in DatabaseHelper.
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
import com.valtarex.sync.KPIPresentList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPIPresentListAdapter extends RecyclerView.Adapter<KPIPresentListAdapter.MyViewHolder> implements Filterable {

    private Context context;

    private List<KPIPresentList.Member> memberList;
    private List<KPIPresentList.Member> memberListFiltered;

    /**
     * Created once per adapter; parseTime queries it on every bind for the current date pattern.
     */
    DatabaseHelper dbHelper;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, category, location, shift, time;

        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lblName);
            category = (TextView) view.findViewById(R.id.lblCategory);
            location = (TextView) view.findViewById(R.id.lblLocation);
            shift = (TextView) view.findViewById(R.id.lblShiftName);
            time = (TextView) view.findViewById(R.id.lblTime);

            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    public KPIPresentListAdapter(Context context, List<KPIPresentList.Member> memberList) {
        this.context = context;
        this.memberList = memberList;
        this.memberListFiltered = memberList;
        this.dbHelper = new DatabaseHelper(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.datarow_card_member_present, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPIPresentList.Member member = memberListFiltered.get(position);
        holder.name.setText(member.MemberName);
        holder.category.setText("ID " + member.MemberId + " , " + member.CategoryName);
        // A null location prints as "Cur Loc. null", since string concatenation converts null to
        // text.
        holder.location.setText("Cur Loc. " + member.CurrentLocation);
        holder.shift.setText(member.ShiftName);
        // A missing or malformed Date yields empty text, because parseTime catches every
        // exception.
        holder.time.setText(parseTime(member.Date));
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
                List<KPIPresentList.Member> resultList;
                // An empty query publishes memberList itself, not a copy, so clearing the search
                // restores the full source list.
                if (charString.isEmpty()) {
                    // The field is written only in publishResults, on the UI thread.
                    resultList = memberList;
                } else {
                    List<KPIPresentList.Member> filteredList = new ArrayList<>();

                    for (KPIPresentList.Member row : memberList) {
                        // Matches across five fields, including location and shift, so typing a
                        // shift name lists everyone on it. Each row is added once, in source
                        // order.
                        if (containsIgnoreCase(row.MemberId, charString) || (containsIgnoreCase(row.MemberName, charString)
                                || containsIgnoreCase(row.CategoryName, charString) || containsIgnoreCase(row.CurrentLocation, charString) || containsIgnoreCase(row.ShiftName, charString))) {
                            filteredList.add(row);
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
                memberListFiltered = (ArrayList<KPIPresentList.Member>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public boolean containsIgnoreCase(String src, String what) {
        // Checked first, so an empty query matches every field before src is examined.
        if (what.equals(""))
            return true;

        if (src == null || what == null || src.equals(""))
            return false;

        // Literal, case-insensitive substring search
        final Pattern p = Pattern.compile(what, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        // find accepts the query anywhere in the field, so "ump" matches "Pump Room".
        final Matcher m = p.matcher(src);
        return m.find();
    }

    public String parseTime(String dateTimeStr) {
        try {
            SimpleDateFormat sdf;

            // Cuts to 23 characters when the value has three or more fraction digits; otherwise it
            // keeps the first 19 and appends ".000". A value shorter than 19 characters makes
            // substring throw, and the catch turns that into empty text.
            dateTimeStr = (dateTimeStr.length() >= 23) ? dateTimeStr.substring(0, 23) : dateTimeStr.substring(0, 19) + ".000";
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dt = sdf.parse(dateTimeStr);

            // The shown text is "HH:mm:ss" followed by the stored date pattern. An invalid stored
            // pattern makes the constructor throw, which also ends in empty text.
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss " + this.dbHelper.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf2.format(dt);
        } catch (Exception ex) {
            return "";
        }
    }
}
