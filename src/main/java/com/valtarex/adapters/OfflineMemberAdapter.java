/*
 * Shows assigned people as rows with a photo, full name and category, and opens a dialog with more
 * of that person's details when a row is tapped. The row and the dialog both load the photo from
 * ImageID through one shared ImageLoader, setting its Sync and REQUIRED_SIZE fields before each
 * DisplayImage call. A null ImageID leaves the image view as inflated.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.sync.AssignedPerson;

import java.util.List;

public class OfflineMemberAdapter extends ArrayAdapter<AssignedPerson> {
	List<AssignedPerson> items;
	ImageLoader imageLoader;
	Context context;
	private final LayoutInflater mInflater;

	public OfflineMemberAdapter(Context context, List<AssignedPerson> list) {
		super(context, R.layout.datarow_member_image, list);
		this.context = context;
		this.items = list;
		this.mInflater = LayoutInflater.from(context);
    	imageLoader = new ImageLoader(this.context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
	  	View rowView = mInflater.inflate(R.layout.datarow_member_image, parent, false);

		ImageView img = (ImageView) rowView.findViewById(R.id.imgImage);
		TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
		TextView lblColumn3 = (TextView) rowView.findViewById(R.id.lblColumn3);
		
    	if (items.get(position).ImageID != null){
    		String url = items.get(position).ImageID;
    		imageLoader.Sync = true;
    		imageLoader.REQUIRED_SIZE = 200;
    		imageLoader.DisplayImage(url, img);
    	}
    	
    	lblColumn2.setText(items.get(position).FullName);
    	lblColumn3.setText(items.get(position).CategoryName);
    	
    	// The handler reads items at click time through the captured position, so it shows
    	// whatever the list holds at that index when the row is tapped.
    	rowView.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View arg0){
				// Each tap builds a new cancelable Dialog with no title. The null cancel listener
				// means cancelling only dismisses it.
				final Dialog dialog = new Dialog(context);
    	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	    	dialog.setCancelable(true); 
    	    	dialog.setOnCancelListener(null);
				View contentView = mInflater.inflate(R.layout.popup_image_member, null, true); 

				ImageView img = (ImageView) contentView.findViewById(R.id.imgImage);
				TextView lblId = (TextView) contentView.findViewById(R.id.lblID);
				TextView lblName = (TextView) contentView.findViewById(R.id.lblName);
				TextView lblCategory = (TextView) contentView.findViewById(R.id.lblCategory);
				TextView lblTagId = (TextView) contentView.findViewById(R.id.lblTagId);
		    	
		    	if (items.get(position).ImageID != null){
		    		String url = items.get(position).ImageID;
		    		imageLoader.Sync = true;
		    		imageLoader.REQUIRED_SIZE = 200;
		    		imageLoader.DisplayImage(url, img);
		    	}
		    	
		    	// Adds the member id and access card id, which the list row does not show.
		    	lblId.setText(items.get(position).MemberId);
		    	lblName.setText(items.get(position).FullName);
		    	lblCategory.setText(items.get(position).CategoryName);
		    	lblTagId.setText(items.get(position).AccessCardId);
		    	
		    	dialog.setContentView(contentView);
		    	Utils.showFullScreen(dialog);
			}
        });
		
		return rowView;
	}
}
