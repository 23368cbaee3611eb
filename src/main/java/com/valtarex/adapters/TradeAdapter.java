/*
 * Feeds Trade entries to a spinner in the same way as the title list. When closed, Value is shown
 * as white 15sp text. In the drop-down every row is inflated anew, and only the row at selected
 * gets the green-yellow label and the visible check button. The caller owns selected and can find
 * the index for a saved Id with getItemPosition.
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
import com.valtarex.sync.Trade;

import java.util.List;

public class TradeAdapter extends ArrayAdapter<Trade> {

    private Context context;
    private List<Trade> trades;
    public int selected=0;
    public boolean init=true;
    Typeface font;

    public TradeAdapter(Context context, int resource, List<Trade> objects) {
        super(context, resource, objects);

        this.context = context;
        this.trades = objects;

        // Loaded from assets once in the constructor and applied to the button of each drop-down
        // row.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {

        return trades.size();
    }

    @Override
    public Trade getItem(int position) {

        return trades.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TextView txtView = new TextView(context);
        txtView.setTextColor(Color.WHITE);
        txtView.setText(trades.get(position).Value);

        txtView.setTextSize(15);

        return txtView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = inflater.inflate(R.layout.datarow_spinner, parent, false);

        TextView lblColumn1 = convertView.findViewById(R.id.lblColumn1);
        Button btnCheck = convertView.findViewById(R.id.btnCheck);

        lblColumn1.setText(trades.get(position).Value);
        btnCheck.setTypeface(font);

        // Only the row whose index equals selected is marked. Each row is inflated fresh with no
        // carried state, so every other row gets the white label and hidden button here.
        if (position == selected) {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.greenyellow));
            btnCheck.setVisibility(View.VISIBLE);
        } else {
            lblColumn1.setTextColor(context.getResources().getColor(R.color.white));
            btnCheck.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public int getItemPosition(String key) {
        int position = -1;

        for (Trade type : trades) {
            position++;
            // position is bumped before the test, so the first Trade is 0. Null Ids never match,
            // and a key with no match yields 0.
            if (type.Id != null && String.valueOf(type.Id).equals(key))
                return position;
        }

        return 0;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }
}
