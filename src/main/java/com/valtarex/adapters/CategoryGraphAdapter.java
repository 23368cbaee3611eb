/*
 * Lists one row per ResponseCategory with its member count, name, allocated count and idle count,
 * plus two progress bars for the allocated and idle counts. The constructor scans the list once
 * for the largest allocated or idle count. Every bar in every row uses that one maximum, so bar
 * lengths compare across rows and between the two bars.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.ResponseCategory;
import com.valtarex.views.NumberProgressBar;

import java.util.List;

public class CategoryGraphAdapter extends ArrayAdapter<ResponseCategory>
{
    private final LayoutInflater mInflater;
    Context context;
    List<ResponseCategory> mCategories;
    int max = 0, max1 = 0, max2 = 0;

    public CategoryGraphAdapter(Context context, List<ResponseCategory> list) {
        super(context, R.layout.datarow_category_dashboard, list);
        this.context = context;
        mCategories = list;
        this.mInflater = LayoutInflater.from(context);

        // Allocated counts 8 and 5 with idle counts 12 and 3 give max1 8, max2 12 and max 12, and
        // an empty list leaves max 0. The scan runs only here, so later list changes don't update
        // max, and a null count throws on intValue.
        for (ResponseCategory responseCategory : mCategories)
        {
            if (max1 < responseCategory.AllocatedCount.intValue())
                max1 = responseCategory.AllocatedCount.intValue();

            if (max2 < responseCategory.IdleCount.intValue())
                max2 = responseCategory.IdleCount.intValue();
        }

        max = max1 > max2 ? max1 : max2;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = mInflater.inflate(R.layout.datarow_available_reources, parent, false);
        TextView lblColumn1 = (TextView)itemView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)itemView.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView)itemView.findViewById(R.id.lblColumn3);
        TextView lblColumn4 = (TextView)itemView.findViewById(R.id.lblColumn4);

        NumberProgressBar pgCount1 =
                (NumberProgressBar)itemView.findViewById(R.id.pgCount);
        NumberProgressBar pgCount2 =
                (NumberProgressBar)itemView.findViewById(R.id.pgCount2);

        lblColumn1.setText(String.valueOf(mCategories.get(position).MemebrsCount));
        lblColumn2.setText(mCategories.get(position).CategoryName);
        lblColumn3.setText(String.valueOf(mCategories.get(position).AllocatedCount));
        lblColumn4.setText(String.valueOf(mCategories.get(position).IdleCount));

        pgCount1.setMax(max);
        pgCount1.setProgress(mCategories.get(position).AllocatedCount.intValue());
        pgCount2.setMax(max);
        pgCount2.setProgress(mCategories.get(position).IdleCount.intValue());
        
        return itemView;
    }
}
