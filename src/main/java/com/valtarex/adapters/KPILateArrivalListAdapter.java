/*
 * Shows late-arriving members from KPILateArrivalList as RecyclerView cards with name, ID and
 * category, title, delay, arrival location and arrival time. getFilter swaps memberListFiltered
 * for the rows matching a search string, and getItemCount and onBindViewHolder read only that
 * list. calculate turns the delay into text, and parseTime formats the arrival time with the date
 * pattern read through DatabaseHelper.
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
import com.valtarex.sync.KPILateArrivalList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPILateArrivalListAdapter extends RecyclerView.Adapter<KPILateArrivalListAdapter.MyViewHolder> implements Filterable {

    private Context context;

    private List<KPILateArrivalList.Member> memberList;
    private List<KPILateArrivalList.Member> memberListFiltered;

    DatabaseHelper dbHelper;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, category, title, delay, location, time;

        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lblName);
            category = (TextView) view.findViewById(R.id.lblCategory);
            title = (TextView) view.findViewById(R.id.lblTitle);
            delay = (TextView) view.findViewById(R.id.lblDelay);
            location = (TextView) view.findViewById(R.id.lblLocation);
            time = (TextView) view.findViewById(R.id.lblTime);

            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    /**
     * Both fields point at the caller's list, not a copy, until a filter result is published.
     */
    public KPILateArrivalListAdapter(Context context, List<KPILateArrivalList.Member> memberList) {
        this.context = context;
        this.memberList = memberList;
        this.memberListFiltered = memberList;
        this.dbHelper = new DatabaseHelper(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.datarow_card_member_late_arrival, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // position indexes the filtered list, so it is valid only against the count getItemCount
        // last reported.
        KPILateArrivalList.Member member = memberListFiltered.get(position);
        holder.name.setText(member.MemberName);
        holder.category.setText("ID " + member.MemberId + " , " + member.CategoryName);
        holder.title.setText(member.TitleName);
        holder.delay.setText(calculate(member.LateArrivalHours));
        holder.location.setText(member.ArrivalLocatin);
        holder.time.setText(parseTime(member.ArrivalDateTime));
    }

    // Formats a number of minutes as "X hrs Y mins "
    public String calculate(Double previousHour) {
        // The value is narrowed to float and then truncated toward zero, so a fraction is dropped
        // and 59.9 becomes 59.
        long previousHoursInLong = (long) previousHour.floatValue();

        // Example: 135 gives hours 135 / 60 = 2 and minutes 135 % 60 = 15, so the result is "2 hrs
        // 15 mins ".
        long hours = previousHoursInLong / 60;
        long minutes = previousHoursInLong % 60;

        String output = "";

        // Zero parts are left out: 60 yields "1 hrs ", 45 yields "45 mins ", and 0 yields an empty
        // string.
        if (hours != 0)
            output = output + hours + " hrs ";

        if (minutes != 0)
            output = output + minutes + " mins ";

        return output;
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
                List<KPILateArrivalList.Member> resultList;
                if (charString.isEmpty()) {
                    // The result is only handed back here; the field is written in
                    // publishResults on the UI thread.
                    resultList = memberList;
                } else {
                    List<KPILateArrivalList.Member> filteredList = new ArrayList<>();

                    // A row is kept if the query occurs in its ID, name, category or title. The OR
                    // stops at the first hit, so each row is added once and source order is kept.
                    for (KPILateArrivalList.Member row : memberList) {
                        if (containsIgnoreCase(row.MemberId, charString) || (containsIgnoreCase(row.MemberName, charString) || containsIgnoreCase(row.CategoryName, charString) || containsIgnoreCase(row.TitleName, charString))) {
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
                // The displayed list is replaced wholesale, so notifyDataSetChanged makes
                // RecyclerView rebind every row and recount.
                memberListFiltered = (ArrayList<KPILateArrivalList.Member>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public boolean containsIgnoreCase(String src, String what) {
        // An empty query matches every field, even a null one.
        if (what.equals(""))
            return true;

        if (src == null || what == null || src.equals(""))
            return false;

        // Literal, case-insensitive substring search
        final Pattern p = Pattern.compile(what, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        // Because the pattern is literal, characters such as "." or "(" typed in the search match
        // themselves and cannot make compile throw.
        final Matcher m = p.matcher(src);
        return m.find();
    }

    public String parseTime(String dateTimeStr) {
        try {
            SimpleDateFormat sdf;

            // Normalises to 23 characters, the date-time plus three fraction digits. A value with
            // more fraction digits is cut to milliseconds, and a 19-character value gets ".000"
            // appended. Anything shorter than 19 throws in substring and ends in the catch.
            dateTimeStr = (dateTimeStr.length() >= 23) ? dateTimeStr.substring(0, 23) : dateTimeStr.substring(0, 19) + ".000";
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            // Parser and formatter both use UTC, so the clock time shown is the one in the string,
            // with no shift to the device zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dt = sdf.parse(dateTimeStr);

            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss " + this.dbHelper.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf2.format(dt);
        } catch (Exception ex) {
            // Any failure yields empty text instead of an exception: a null string, a too-short
            // value, a parse error or an invalid stored pattern.
            return "";
        }
    }
}
