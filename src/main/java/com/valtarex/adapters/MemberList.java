/*
 * Lists members as plain strings, with one freshly inflated row each showing the string in the
 * first label, a blank second label and fixed text in the third. Tapping a row reports the row's
 * position to the click listener under code 7004, as the only element of a string list.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;

import java.util.ArrayList;
import java.util.List;

public class MemberList extends ArrayAdapter<String> {

    Context context;
    private List<String> Items;
	OnHandleClickListener mItemClickListener;

	ImageLoader imageLoader;

    public MemberList(Context context, int resource, List<String> objects, OnHandleClickListener mItemClickListener) {
        super(context, resource, objects);
        this.context = context;
        // Items is the same list object the caller passed, so getCount and getView see any change
        // the caller makes to it.
        this.Items = objects;
		this.mItemClickListener = mItemClickListener;
		imageLoader = new ImageLoader(this.context);
    }

    @Override
    public int getCount() {
        return Items.size();
    }

    @Override
    public long getItemId(int position) {
    	// Ids are plain positions, so they shift when the list changes.
    	return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored.
        View row = inflater.inflate(R.layout.datarow_member, parent, false);

        ImageView imgImage = (ImageView)row.findViewById(R.id.imgImage);

        TextView lblColumn1 = (TextView)row.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)row.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView)row.findViewById(R.id.lblColumn3);

        lblColumn1.setText(Items.get(position));
        lblColumn2.setText("");
        lblColumn3.setText("John Smith");

        row.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The position travels as a string because the listener takes a list of strings;
                // the third row sends ["2"].
                List<String> args = new ArrayList<String>();
                args.add(String.valueOf(position));
                mItemClickListener.handleItem(7004, args);
            }});

        return row;
    }
}
