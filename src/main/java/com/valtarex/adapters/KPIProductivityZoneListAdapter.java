/*
 * Shows members from KPIProductivityZoneList as RecyclerView cards, each with name, ID and
 * category, title, and either productive or unproductive hours with a percentage. The type string
 * given to the constructor picks which pair of fields every row shows. A search string from
 * getFilter narrows memberList into memberListFiltered, which getItemCount and onBindViewHolder
 * read.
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
import com.valtarex.sync.KPIProductivityZoneList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPIProductivityZoneListAdapter extends RecyclerView.Adapter<KPIProductivityZoneListAdapter.MyViewHolder> implements Filterable {

    private Context context;
    /**
     * Fixed at construction. Only the exact, case-sensitive value "Productive" selects the
     * productive fields; any other value selects the unproductive ones.
     */
    private String type;

    private List<KPIProductivityZoneList.Member> memberList;
    private List<KPIProductivityZoneList.Member> memberListFiltered;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, category, title, hTitle, hours;

        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lblName);
            category = (TextView) view.findViewById(R.id.lblCategory);
            title = (TextView) view.findViewById(R.id.lblTitle);
            hTitle = (TextView) view.findViewById(R.id.lblHrsTitle);
            hours = (TextView) view.findViewById(R.id.lblHrs);

            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    public KPIProductivityZoneListAdapter(Context context, List<KPIProductivityZoneList.Member> memberList, String type) {
        this.context = context;
        this.type = type;
        this.memberList = memberList;
        this.memberListFiltered = memberList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.datarow_card_member_productive, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        KPIProductivityZoneList.Member member = memberListFiltered.get(position);
        holder.name.setText(member.MemberName);
        holder.category.setText("ID " + member.MemberId + " , " + member.CategoryName);
        holder.title.setText(member.TitleName);
        // The \n splits the label over two lines, matching the two-line value set below.
        holder.hTitle.setText((type.equals("Productive")) ? "Productive Hrs \n(%) :" : "Unproductive Hrs \n(%) :");
        // Example: with type "Productive", ProductiveHrs 90 and PercentProductive printing as
        // 37.5, the text is "1 hrs 30 mins  \n( 37.5 % )". calculate's trailing space plus the
        // literal one give two spaces. A zero-hour value leaves a blank first line.
        holder.hours.setText((type.equals("Productive")) ? calculate(member.ProductiveHrs) + " \n( " + member.PercentProductive + " % )" : calculate(member.UnproductiveHrs) + " \n( " + member.PercentUnproductive + " % )");
    }

    // Formats a number of minutes as "X hrs Y mins "
    public String calculate(Double previousHour) {
        // previousHour is read as minutes. Narrowing through float to long truncates, so 90.9
        // becomes 90, and -90 gives "-1 hrs -30 mins ".
        long previousHoursInLong = (long) previousHour.floatValue();

        long hours = previousHoursInLong / 60;
        long minutes = previousHoursInLong % 60;

        String output = "";

        // Zero parts are skipped, so 0 minutes produces an empty string rather than "0 mins".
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
                List<KPIProductivityZoneList.Member> result;
                if (charString.isEmpty()) {
                    // The result stays local here, off the UI thread, and is stored in publishResults.
                    result = memberList;
                } else {
                    List<KPIProductivityZoneList.Member> filteredList = new ArrayList<>();

                    for (KPIProductivityZoneList.Member row : memberList) {
                        // Searches ID, name, category and title only; hours and percentages are
                        // never matched.
                        if (containsIgnoreCase(row.MemberId, charString) || (containsIgnoreCase(row.MemberName, charString) || containsIgnoreCase(row.CategoryName, charString) || containsIgnoreCase(row.TitleName, charString))) {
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
                // The new list replaces the old reference, and notifyDataSetChanged makes
                // RecyclerView rebind all rows and reread the count.
                memberListFiltered = (ArrayList<KPIProductivityZoneList.Member>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public boolean containsIgnoreCase(String src, String what) {
        if (what.equals(""))
            return true;

        // A null or empty field never matches a non-empty query.
        if (src == null || what == null || src.equals(""))
            return false;

        // Literal, case-insensitive substring search
        final Pattern p = Pattern.compile(what, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        // LITERAL makes regex symbols typed by the user match as plain characters, and
        // CASE_INSENSITIVE makes "ANA" match "ana".
        final Matcher m = p.matcher(src);
        return m.find();
    }
}
