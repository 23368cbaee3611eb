/*
 * Shows page labels as cards, highlights the card at index selected, and tells the
 * OnHandleClickListener which label was tapped.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtarex.people.R;

import java.util.ArrayList;
import java.util.List;

public class PageNumberAdapter extends ArrayAdapter<String>{
    private final LayoutInflater mInflater;
	Context context;
	List<String> pages; 
	OnHandleClickListener mClickListener;
	/**
	 * Index of the highlighted card. It starts at 0, so the first page is highlighted until
	 * another is tapped or the caller sets it.
	 */
	public int selected = 0;
	int ColorYelllow, ColorGray, ColorBlue, ColorBlack;
	
	public PageNumberAdapter(Context context, List<String> pages, 
			OnHandleClickListener listener) {
		super(context, R.layout.datarow_card_page_number, pages);
		this.context = context;
		this.pages = pages;
        this.mClickListener = listener;
        this.mInflater = LayoutInflater.from(context);
        
		ColorGray = this.context.getResources().getColor(R.color.gray);
		ColorYelllow = this.context.getResources().getColor(R.color.yellow);
		ColorBlue = this.context.getResources().getColor(R.color.label);
		ColorBlack = this.context.getResources().getColor(R.color.black);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		View rowView = mInflater.inflate(R.layout.datarow_card_page_number, parent, false);
		
		CardView cardView = (CardView) rowView.findViewById(R.id.card_view);
		TextView lblName = (TextView) rowView.findViewById(R.id.lblName);
    	

		lblName.setText(pages.get(position));
		
		// The selected card is yellow with black text; every other card is gray with the label
		// color.
		if (position == selected) {
			cardView.setCardBackgroundColor(ColorYelllow);
			lblName.setTextColor(ColorBlack);
		} else {
			cardView.setCardBackgroundColor(ColorGray);
			lblName.setTextColor(ColorBlue);
		}

        cardView.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View arg0){
				// Only records the new index. The cards repaint with the new highlight only when
				// the rows are rebuilt, which this handler does not trigger itself.
				selected = position;
				
				List<String> rowIDs = new ArrayList<String>();
				rowIDs.add(pages.get(position));
				
				// Sends mode 0 with a one-element list holding the tapped page's label text, e.g.
				// ["3"] for a page labelled 3.
				mClickListener.handleItem(0, rowIDs);
			}
        });

		return rowView;
	}
}
