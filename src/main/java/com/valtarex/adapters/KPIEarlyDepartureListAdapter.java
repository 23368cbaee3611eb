/*
 * Feeds a RecyclerView with early-departure member cards and narrows them with a text query.
 * memberListFiltered starts as the very list given to the constructor, so getItemCount and
 * onBindViewHolder read the full data until a filter runs. The Filter from getFilter builds the
 * matching subset in the background, and publishResults swaps it in and redraws. Binding turns the
 * early-departure amount into an hours-and-minutes label with sumbreaktime, and the departure
 * timestamp into a UTC clock time plus the stored date pattern with parseTime.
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
import com.valtarex.sync.KPITodayEarlyDepartureList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPIEarlyDepartureListAdapter extends RecyclerView.Adapter<KPIEarlyDepartureListAdapter.MyViewHolder> implements Filterable {

    private Context context;
    private List<KPITodayEarlyDepartureList.Member> memberList;
    /**
     * Holds the same object as memberList until a filter publishes. After a non-empty query it is
     * a new list, and an empty query points it back at memberList, so row positions always index
     * this list.
     */
    private List<KPITodayEarlyDepartureList.Member> memberListFiltered;
    private String type;

    DatabaseHelper dbHelper;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, category, title, delay, location, time;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lblName);
            category = (TextView) view.findViewById(R.id.lblCategory);
            title= (TextView) view.findViewById(R.id.lblTitle);
            delay = (TextView) view.findViewById(R.id.lblDelay);
            location = (TextView) view.findViewById(R.id.lblLocation);
            time = (TextView) view.findViewById(R.id.lblTime);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    public KPIEarlyDepartureListAdapter(Context context, List<KPITodayEarlyDepartureList.Member> memberList, String type) {
        this.context = context;
        this.type = type;
        this.memberList = memberList;
        this.memberListFiltered = memberList;

        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.datarow_card_member_late_departure, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPITodayEarlyDepartureList.Member member = memberListFiltered.get(position);
        holder.name.setText(member.MemberName);
        holder.category.setText("ID " + member.MemberId + " , " + member.CategoryName);
        holder.title.setText(member.TitleName);
        holder.delay.setText(sumbreaktime(member.EalryDepartureHours));
        holder.location.setText(member.DepartreLocatin);
        holder.time.setText(parseTime(member.DepartreDateTime));
    }

    /**
     * Reads hInd as whole minutes, truncated, and splits them into hours and minutes, leaving out
     * any zero part. For example, 135.7 becomes 135, shown as "2 hrs 15 mins " with a trailing
     * space, and 45 gives "45 mins ". A value between -1 and 1 exclusive gives an empty string,
     * and a null argument throws.
     */
    public String sumbreaktime(Double hInd) {
        String result = "";
        Long hrs,mins, total = (long) hInd.doubleValue();
            hrs = total/60;
            mins = total%60;
            result += hrs==0 ? "" : hrs + " hrs ";
            result += mins==0 ? "" : mins + " mins ";
        return result;
    }

    /**
     * Parses the timestamp as UTC and re-formats it as the time of day followed by the stored date
     * pattern. Any exception, such as a null or short input, an unparseable string or an unusable
     * stored pattern, is swallowed and gives "".
     */
    public String parseTime(String time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date myDate;

            // Forces exactly millisecond precision: a longer fraction is cut to three digits. A
            // 19-character value with no fraction gets ".000", and one or two fraction digits are
            // cut off before ".000" is added. Input under 19 characters makes substring throw,
            // which the catch turns into "".
            if(time.length() >= 23) {
                time = time.substring(0, 23);
            }
            else{
                time = time.substring(0, 19) + ".000";
            }

            myDate = sdf.parse(time);

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss " + dbHelper.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
            // Both formats use UTC, so the shown clock time matches the input with no device
            // time-zone shift.
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String mTime = timeFormat.format(myDate);

            return mTime;
        } catch (Exception ex) {

        }
        return "";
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
                // This runs on the Filter's worker thread, while publishResults runs on the UI
                // thread, where the RecyclerView reads the list.
                String charString = charSequence.toString();
                List<KPITodayEarlyDepartureList.Member> resultList;
                if (charString.isEmpty()) {
                    // An empty query hands back the original list object, not a copy.
                    resultList = memberList;
                } else {
                    List<KPITodayEarlyDepartureList.Member> filteredList = new ArrayList<>();
                    for (KPITodayEarlyDepartureList.Member member : memberList) {

                        // A member is kept when any one of the five fields contains the query;
                        // null or empty fields simply don't match.
                        if (containsIgnoreCase(member.MemberId, charString)
                                || containsIgnoreCase(member.MemberName, charString)
                                || containsIgnoreCase(member.CategoryName, charString)
                                || containsIgnoreCase(member.TitleName, charString)
                                || containsIgnoreCase(member.ShiftName, charString)) {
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
                memberListFiltered = (ArrayList<KPITodayEarlyDepartureList.Member>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Plain substring test. LITERAL makes characters such as '.' or '*' in the query match only
     * themselves, and CASE_INSENSITIVE without UNICODE_CASE folds only US-ASCII letters. Because
     * the empty-query check comes first, an empty query matches even a null field.
     */
    public boolean containsIgnoreCase(String str, String searchStr)     {
        if(searchStr.equals(""))return true;
        if(str == null || searchStr == null || str.equals("") ) return false;
        Pattern pattern = Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE + Pattern.LITERAL);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }
}
