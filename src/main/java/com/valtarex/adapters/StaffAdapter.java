/*
 * Draws one row per ContractorStaff, showing name, member ID and category, a status button whose
 * text colour reflects the staff member's status, and a photo fetched through ImageLoader. The
 * constructor reads the server base URL from the settings database and resolves the status colours
 * once. getView then combines that base URL with each member's first image path to request the
 * picture.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.sync.ContractorStaff;

import java.util.List;

public class StaffAdapter extends ArrayAdapter<ContractorStaff> {
    Context context; 
    List<ContractorStaff> staff;
    OnHandleClickListener mClickListener;
    private final LayoutInflater mInflater;
	ImageLoader imageLoader;
	DatabaseHelper dbHelper;
    /**
     * Server base read once in the constructor and prefixed to every image path, so a later change
     * to the setting is not seen by this adapter.
     */
    String baseURL;
    /**
     * Colours are resolved once and shared by every row.
     */
    int ColorRed;
    int ColorYellow;
    int ColorGreen;
    int ColorGray;
    
    public StaffAdapter(Context context, List<ContractorStaff> staff, OnHandleClickListener mClickListener) {
        super(context, R.layout.datarow_staff, staff);
        this.context = context;
        this.staff = staff;
        this.mClickListener = mClickListener;
        
        dbHelper = new DatabaseHelper(context);
        mInflater = LayoutInflater.from(context);
        
        //image loader
        imageLoader = new ImageLoader(context);
        baseURL = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
        
        //colors
        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorYellow = context.getResources().getColor(R.color.yellow);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);
        ColorGray = context.getResources().getColor(R.color.gray);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
    	// A new row is inflated on every call instead of reusing the passed view.
    	view = mInflater.inflate(R.layout.datarow_staff, parent, false);
    	
    	String imageURL;
    	ImageView imgImage = (ImageView) view.findViewById(R.id.imgImage);
        TextView lblColumn1 = (TextView) view.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) view.findViewById(R.id.lblColumn2);
        TextView lblColumn3 = (TextView) view.findViewById(R.id.lblColumn3);
        Button btnOnline = (Button) view.findViewById(R.id.btnOnline);

        lblColumn1.setText(staff.get(position).Name);
        lblColumn2.setText(staff.get(position).MemberID);
        lblColumn3.setText(staff.get(position).Category);
        
        // Status must be non-null because toLowerCase is called on it; lowercasing makes the match
        // case-insensitive, so "Active" and "ACTIVE" both turn green.
        String status = staff.get(position).Status;
        status = status.toLowerCase();
        
        // idle maps to red, inactive to yellow, active to green, and any other text to gray.
        if (status.equals("idle")) {
	        btnOnline.setTextColor(ColorRed);   	
        } else if (status.equals("inactive")) {
	        btnOnline.setTextColor(ColorYellow); 
        } else if (status.equals("active")) {
	        btnOnline.setTextColor(ColorGreen); 
        } else {
	        btnOnline.setTextColor(ColorGray); 
        }
        
        //image
    	List<String> images = staff.get(position).Images;
    	
    	// With no image list, or an empty one, no load is started and the inflated ImageView is
    	// left as it is.
    	if (images != null) {
    		if (images.size() > 0) {
            	// Only the first image path is used.
            	imageURL = images.get(0);
            	imageURL = imageURL.replace("\\u0026", "&");
            	imageURL = imageURL.replace("../..", "");
            	imageURL = baseURL + imageURL;

    	        // These fields are written on the shared loader before each request, so every
    	        // row's image is requested with Sync true and REQUIRED_SIZE 200.
    	        imageLoader.Sync = true;
    	        imageLoader.REQUIRED_SIZE = 200;
    	        imageLoader.DisplayImage(imageURL, imgImage);	
    		}
    	}
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }
}
