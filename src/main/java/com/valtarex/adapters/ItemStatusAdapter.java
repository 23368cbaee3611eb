/*
 * Backs a spinner of item statuses. The closed spinner shows the chosen status name as plain white
 * text. Each drop-down row shows a name and a check button, and the row whose index equals the
 * public selected field is highlighted. Callers move between stored row ids and spinner positions
 * with getRowIdAt and getItemPosition.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valtarex.people.R;
import com.valtarex.sync.ItemStatus;

import java.util.List;

public class ItemStatusAdapter  extends ArrayAdapter<ItemStatus> {

    private List<ItemStatus> items;
    private Context context;
    /**
     * Nothing in this class changes selected. The drop-down highlights whichever index a caller
     * last stored here.
     */
    public int selected = 0;
    public boolean init = true;

    Typeface font;

    public ItemStatusAdapter(Context context, int textViewResourceId, List<ItemStatus> items){
        super(context,textViewResourceId,items);
        this.context = context;
        this.items = items;

        // The typeface is loaded from the assets once per adapter and then applied to the check
        // button in every drop-down row.
        font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public ItemStatus getItem(int index){
        return items.get(index);
    }

    /**
     * Gives RowId as a string, the same form that getItemPosition compares against.
     */
    public String getRowIdAt(int position){
        ItemStatus ItemStatus = items.get(position);
        return String.valueOf(ItemStatus.RowId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a new white text label each time rather than reusing convertView.
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setText(items.get(position).ItemStatusName);
        label.setTextSize(15);

        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.datarow_spinner, parent, false);
        TextView field1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button) rowView.findViewById(R.id.btnCheck);
        field1.setText(items.get(position).ItemStatusName);

        btnCheck.setTypeface(font);

        // Only the row at the selected index gets the highlight colour and a visible check. The
        // others keep their space with INVISIBLE, so the rows stay aligned.
        if (position == selected){
            field1.setTextColor(context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        } else {
            field1.setTextColor(context.getResources().getColor(R.color.white));
            btnCheck.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * Scans in list order and returns the index of the first status whose RowId string equals
     * rowId. An unknown id falls back to 0, the first entry, not to -1. For row ids 5, 7 and 9,
     * "7" gives 1 and "8" gives 0.
     */
    public int getItemPosition(String rowId){
        int pos = -1;
        for (ItemStatus item : items) {
            // pos starts at -1, so the first increment turns it into index 0.
            pos = pos + 1;
            if (String.valueOf(item.RowId).equals(rowId)) {
                return pos;
            }
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
