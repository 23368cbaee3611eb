/*
 * Adapts a cursor of member rows into list rows that show the member's name and number, location,
 * item type, item description and action date, with the name tinted by a present flag. The flag is
 * set in the constructor and can be changed later through setView, which only stores it, so rows
 * already on screen keep their tint until they are bound again. newView inflates the row layout
 * and bindView fills it; new rows go through both, while recycled rows go through bindView alone.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;

public class MusteringAdapter extends CursorAdapter {
    /**
     * Both the constructor and setView overwrite this, so the initial true never reaches bindView.
     */
    private boolean isPresent = true;
    Context context;

    ImageLoader imageLoader;
    /**
     * Resolved once here so that bindView does no resource lookup for each row.
     */
    int ColorBlue, ColorRed;
    LayoutInflater inflater;

    public MusteringAdapter(Context context, Cursor c, int flags, boolean isInside) {
        super(context, c, flags);

        this.context = context;
        this.isPresent = isInside;
        imageLoader = new ImageLoader(this.context);

        ColorBlue = context.getResources().getColor(R.color.label);
        ColorRed = context.getResources().getColor(R.color.error_stroke_color);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setView(boolean toPresent)
    {
        this.isPresent = toPresent;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView lblColumn1 = (TextView) view.findViewById(R.id.lblColumn1),
                lblColumn2 = (TextView)view.findViewById(R.id.lblColumn2),
                lblColumn3 = (TextView)view.findViewById(R.id.lblColumn3),
                lblColumn4 = (TextView)view.findViewById(R.id.lblColumn4),
                lblColumn5 = (TextView)view.findViewById(R.id.lblColumn5);
        LinearLayout layoutArrivalTime = (LinearLayout)view.findViewById(R.id.layoutArrivalTime);

        // Every name here must be a column of the cursor's query, since getColumnIndex returns -1
        // for an unknown name.
        String MemberId = cursor.getString(cursor.getColumnIndex("ItemId")),
                FirstName = cursor.getString(cursor.getColumnIndex("FirstName")),
                LastName = cursor.getString(cursor.getColumnIndex("LastName")),
                LocationDescription = cursor.getString(cursor.getColumnIndex("Location")),
                ItemTypeDescription = cursor.getString(cursor.getColumnIndex("ItemTypeName")),
                LocationSummary = cursor.getString(cursor.getColumnIndex("ItemDescription")),
                SignInOutTime = cursor.getString(cursor.getColumnIndex("ActionDate"));
        // Image source is read but not displayed
        cursor.getString(cursor.getColumnIndex("ImageSource"));

        // For FirstName Ana, LastName Ruiz and ItemId 42 this gives "Ana Ruiz (# 42)"; a null
        // value prints as null.
        lblColumn1.setText(String.format("%1$s %2$s (# %3$s)", FirstName, LastName, MemberId));
        lblColumn2.setText(LocationDescription);
        lblColumn3.setText(ItemTypeDescription);
        lblColumn4.setText(LocationSummary);
        lblColumn5.setText(SignInOutTime);

        lblColumn1.setTextColor(isPresent ? ColorBlue : ColorRed);
        // Set on every bind whatever the flag is, so a recycled row shows the arrival block no
        // matter what state the layout last had.
        layoutArrivalTime.setVisibility(View.VISIBLE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with parent and false, so the parent supplies the layout parameters while the
        // list attaches the row itself.
        return inflater.inflate(R.layout.datarow_member_mustering, parent, false);
    }

}
