/*
 * Turns a list of ReaderData into list rows, each showing a reader's fixed id and fixed name in
 * two labels. getCount and getView both read the list given to the constructor, and getView
 * inflates a new row for every position instead of reusing the recycled view.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.ReaderData;

import java.util.List;

public class ReaderList extends ArrayAdapter<ReaderData> {

    Context context;
    private List<ReaderData> readers;
    OnHandleClickListener mItemClickListener;

    public ReaderList(Context context, int resource, List<ReaderData> objects, OnHandleClickListener listener) {
        super(context, resource, objects);
        this.context = context;
        // The list is stored as given, so its current size bounds the positions that getView is
        // asked for.
        this.readers= objects;
        this.mItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return readers.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so an item's id changes whenever rows are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView=inflater.inflate(R.layout.datarow_reader_added, viewGroup, false);

        TextView lblColumn1= rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2= rowView.findViewById(R.id.lblColumn2);

        // A hash prefix marks the id column, so an id of 12 shows as "# 12".
        lblColumn1.setText("# " + readers.get(i).FixedReaderId);
        lblColumn2.setText(readers.get(i).FixedReaderName);

        return rowView;
    }

}
