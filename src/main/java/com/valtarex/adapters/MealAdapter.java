/*
 * Supplies a list of meals to a spinner. The closed spinner shows the chosen meal's name as plain
 * white text. The open list inflates a row per meal and marks the row at the public `selected`
 * index with a green-yellow label and a visible check button. Callers set `selected` themselves,
 * for example from getItemPosition. It starts at 0, so the first meal is marked until they change
 * it.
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
import com.valtarex.sync.Meal;

import java.util.List;

public class MealAdapter extends ArrayAdapter<Meal> {

	private Context context;
    private List<Meal> meals;
    public int selected = 0;
    public boolean init = true;

    Typeface font;
    
    public MealAdapter(Context context, int textViewResourceId, List<Meal> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.meals = objects;
        // The check button's text is drawn in this font, which is loaded once here rather than in
        // every dropdown row.
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {
        return meals.size();
    }

    @Override
    public Meal getItem(int position) {
    	return meals.get(position);
    }

    /**
     * Counts from -1 and increments before each test, so the first meal is position 0; with RowId
     * "42" on the third meal it returns 2. Meals whose RowId is null are passed over, and when
     * nothing matches the result is 0, the first meal, rather than -1.
     */
    public int getItemPosition(String RowId) {
    	int pos = -1;
    	for (Meal m : meals) {
    		pos++;
    		if (m.RowId != null && String.valueOf(m.RowId).equals(RowId))
    			return pos;
    	}
    	return 0;
    }
    
    @Override
    public long getItemId(int position) {
    	// Ids are plain positions, so they shift whenever the list changes.
    	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new label is built on every call and convertView is ignored, so nothing from a
        // recycled view carries over.
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setText(meals.get(position).MealName);
        label.setTextSize(15);
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.datarow_spinner, parent, false);

        TextView label = (TextView)row.findViewById(R.id.lblColumn1);
        Button btnCheck = (Button)row.findViewById(R.id.btnCheck);

        label.setText(meals.get(position).MealName);
        btnCheck.setTypeface(font);
        
        // INVISIBLE rather than GONE keeps the button's space, so labels line up the same in
        // marked and unmarked rows.
        if (position == selected){
        	label.setTextColor(context.getResources().getColor(R.color.greenyellow));
        	btnCheck.setVisibility(View.VISIBLE);
        } else {
        	label.setTextColor(context.getResources().getColor(R.color.white));
        	btnCheck.setVisibility(View.INVISIBLE);
        }
        return row;
    }

}
