/*
 * Adapts a cursor of member rows into rows of the who's-in layout, such as the member list in the
 * location chart's dialog. It reads the same columns as the mustering list, fills five labels and
 * keeps the sixth hidden. A single present flag picks both the name tint (blue or orange) and
 * whether the arrival-time block shows. The flag comes from the constructor and from setView;
 * setView only stores it, so a change reaches a row only when that row is bound again.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;

public class MusteringDetailsAdapter extends CursorAdapter {
    private boolean isPresent = true;
    Context context;

    ImageLoader imageLoader;
    int ColorBlue;
    int ColorOrange;
    LayoutInflater inflater;

    public MusteringDetailsAdapter(Context context, Cursor c, int flags, boolean isInside) {
        super(context, c, flags);

        this.context = context;
        this.isPresent = isInside;
        imageLoader = new ImageLoader(this.context);

        ColorBlue = context.getResources().getColor(R.color.label);
        ColorOrange = context.getResources().getColor(R.color.labelhighlight);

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
                lblColumn5 = (TextView)view.findViewById(R.id.lblColumn5),
                lblColumn6 = (TextView)view.findViewById(R.id.lblColumn6);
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
        // Image source and facility-out flag are read but not displayed
        cursor.getString(cursor.getColumnIndex("ImageSource"));
        cursor.getString(cursor.getColumnIndex("IsFacilityOut"));

        lblColumn1.setText(String.format("%1$s %2$s (# %3$s)", FirstName, LastName, MemberId));
        lblColumn2.setText(LocationDescription);
        lblColumn3.setText(ItemTypeDescription);
        lblColumn4.setText(LocationSummary);
        lblColumn5.setText(SignInOutTime);
        // Hidden on every bind, so the layout's sixth label never shows from this adapter.
        lblColumn6.setVisibility(View.GONE);

        // One flag drives both this tint and the next line; for example, false gives an orange
        // name with the arrival block gone.
        lblColumn1.setTextColor(isPresent ? ColorBlue : ColorOrange);
        // Both branches set the visibility, because a recycled row may still carry the other state
        // from its last bind.
        layoutArrivalTime.setVisibility(isPresent ? View.VISIBLE : View.GONE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with parent and false, so the parent supplies the layout parameters while the
        // list attaches the row itself.
        return inflater.inflate(R.layout.datarow_member_whosin, parent, false);
    }

}
