/*
 * Shows one image per entry of a string list, loaded through ImageLoader on a white row, and
 * reports image taps to the listener by position. The list given to the constructor is the one
 * counted by getCount and shrunk by removeItem.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.sync.AssetImage;

import java.util.ArrayList;
import java.util.List;

public class NewMemberAdapter extends ArrayAdapter<String> {

    private final Context context;

    final OnHandleClickListener mClickListener;
    Typeface font;

    public ImageLoader imageLoader;
    List<String> Images;

    public NewMemberAdapter(Context context, int layoutResourceId, OnHandleClickListener mClickListener2, List<String> data) {

        super(context, layoutResourceId, data);

        this.context = context;
        this.Images = data;
        this.mClickListener = mClickListener2;

        this.font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        this.imageLoader = new ImageLoader(this.context);

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.image_add_new, parent, false);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.imgItem);

        // A null entry leaves the image view empty.
        if (Images.get(position) != null) {

            // Each row sets the shared loader to a required size of 100 and Sync mode before
            // asking it to display the image.
            imageLoader.REQUIRED_SIZE = 100;
            imageLoader.Sync = true;
            if (imageLoader.Sync) {
                imageLoader.DisplayImage(Images.get(position), imageView);
            } else {
                imageLoader.DisplayImage(Images.get(position), imageView);
            }
        }

        rowView.setBackgroundResource(android.R.color.white);


        System.gc();

        // Taps send code 1056 with the position as a string, so the receiver has to look the entry
        // up in the same list order.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                List<String> values = new ArrayList<String>();
                values.add(String.valueOf(position));
                mClickListener.handleItem(1056, values);
            }
        });

        return rowView;
    }

    public int getCount() {
        return this.Images.size();
    }

    /**
     * The position doubles as the id, so ids shift whenever an entry is removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes the first entry equal to item.ImageData. It does not call notifyDataSetChanged, so
     * the visible list changes only once that is called.
     */
    public void removeItem(AssetImage item) {
        Images.remove(item.ImageData);
    }

}
