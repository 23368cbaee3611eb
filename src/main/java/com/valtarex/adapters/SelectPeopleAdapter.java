/*
 * Shows a multi-select list of people from a cursor. Each row shows the name with the member id,
 * the category, a status button whose colour follows ProductivityStatus, an optional photo, and a
 * check label that is checked, unchecked or disabled. The caller's pids list is kept as selections
 * and is changed in place on each tap. Each tap also writes 1 or 2 for that RowId through
 * AssignedPersonRepository and sends the RowId to the OnHandleClickListener with 1 or 0. Whether
 * photos are shown is read once from settings when the adapter is built.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.views.CustomLabel;

import java.util.ArrayList;
import java.util.List;

public class SelectPeopleAdapter extends CursorAdapter
{	
	Context context;
	DatabaseHelper dbHelper;
	/**
	 * The same list object passed in as pids, so the caller sees every add and remove made by the
	 * click handlers.
	 */
	List<String> selections;
	AssignedPersonRepository personRepo;
	OnHandleClickListener mClickListener;
	ImageLoader imageLoader;
	boolean DownloadImages;
	
	LayoutInflater inflater;
	
	/**
	 * Icon strings and colours are looked up once here, so getView does not resolve resources for
	 * each row.
	 */
	String checked, unchecked, disabled;
	int ColorBlue, ColorRed, ColorYellow, ColorGreen, ColorGray, ColorTransparent, ColorWhite;
	Drawable highlight;
	
	public SelectPeopleAdapter(Context context, Cursor c, int flags, List<String> pids, OnHandleClickListener mListener) 
	{
		super(context, c, flags);
		
		this.context = context;
		this.selections = pids;
		this.dbHelper = new DatabaseHelper(context);
		this.personRepo = new AssignedPersonRepository(dbHelper);
		this.mClickListener = mListener;
		this.imageLoader = new ImageLoader(this.context);
		this.checked = context.getResources().getString(R.string.icon_check_square);
		this.unchecked = context.getResources().getString(R.string.icon_uncheck_square);
		this.disabled = context.getResources().getString(R.string.icon_close_image);
		
		this.inflater = LayoutInflater.from(context);
		
		this.ColorRed = context.getResources().getColor(R.color.error_stroke_color);
		this.ColorYellow = context.getResources().getColor(R.color.yellow);
		this.ColorGreen = context.getResources().getColor(R.color.greenyellow);
		this.ColorGray = context.getResources().getColor(R.color.gray);
		this.ColorTransparent = context.getResources().getColor(R.color.float_transparent);
		this.ColorWhite = context.getResources().getColor(R.color.white);
		this.ColorBlue = context.getResources().getColor(R.color.label);
		
		this.highlight = context.getResources().getDrawable(R.drawable.highlight_selected);
		
		// Boolean.valueOf is true only for "true" in any letter case; any other stored value, or
		// null, turns photos off.
		DownloadImages = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.DownloadImages));
	}
	
	 @Override
	 public void bindView(View view, Context context, Cursor cursor) 
	 {
		 
	 }
	 
	 @Override
	 public View newView(Context context, Cursor cursor, ViewGroup parent) 
	 {		  
		  return null;
	 }
	 
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) 
     {    	 
		 // A new row is inflated on every call, and the click handlers below hold this rowView and
		 // lblCheck1 so they can restyle the row in place.
		 final View rowView = inflater.inflate(R.layout.datarow_people_select, parent, false);		
		 
		 final CustomLabel lblCheck1 = (CustomLabel) rowView.findViewById(R.id.lblCheck1);		
		 ImageView img = (ImageView) rowView.findViewById(R.id.imgImage);
		 TextView lbl1 = (TextView) rowView.findViewById(R.id.lblColumn1);
		 TextView lbl2 = (TextView) rowView.findViewById(R.id.lblColumn2);
		 Button btnOnline = (Button) rowView.findViewById(R.id.btnOnline);		
		 LinearLayout imgLayout = (LinearLayout) rowView.findViewById(R.id.layoutImage);
		 LinearLayout detailsLayout = (LinearLayout) rowView.findViewById(R.id.layoutDetails);
		 LinearLayout excludeTrackingLayout = (LinearLayout) rowView.findViewById(R.id.layoutExcludeTracking);
		
		 Cursor c = (Cursor) getItem(position);
		 
		 // RowId is the key used in selections, in the repository update and in the list sent to
		 // the listener.
		 final String RowId = c.getString(c.getColumnIndex("RowId"));
		 // Stays true for the three known statuses and is cleared only in the final else, so idle
		 // and inactive people can still be selected.
		 boolean Active = true;
		 String MemberId = c.getString(c.getColumnIndex("MemberId"));
		 String FullName = c.getString(c.getColumnIndex("FullName"));
		 String CategoryId = c.getString(c.getColumnIndex("CategoryId"));
		 String CategoryName = c.getString(c.getColumnIndex("CategoryName"));
		 String QualificationId = c.getString(c.getColumnIndex("GradeId"));
		 String QualificationName = c.getString(c.getColumnIndex("GradeName"));
		 String ProductivityStatus = c.getString(c.getColumnIndex("ProductivityStatus"));
		 String ExcludeTracking = c.getString(c.getColumnIndex("ExcludeTracking"));
		 String IId = c.getString(c.getColumnIndex("ImageID"));
		
		 lbl1.setText(String.format("%1$s ( %2$s )", FullName, MemberId));
		 lbl2.setText(CategoryName);

		 // Parsed the same way as DownloadImages, so only "true" in any case shows the
		 // exclude-tracking marker.
		 boolean exclude = Boolean.valueOf(ExcludeTracking);
		 excludeTrackingLayout.setVisibility(exclude ? View.VISIBLE : View.GONE);
		 
		 // Colours the status button: red for "idle", yellow for "inactive", green for "active",
		 // and gray for any other value, which also makes the row unselectable.
		 if (ProductivityStatus.equals("idle") )
		 {
			 btnOnline.setTextColor(ColorRed);
		 }
		 else if (ProductivityStatus.equals("inactive")) 
		 {
			 btnOnline.setTextColor(ColorYellow);					
		 }
		 else if (ProductivityStatus.equals("active"))
		 {
			 btnOnline.setTextColor(ColorGreen);					
		 }
		 else
		 {
			 btnOnline.setTextColor(ColorGray);		
			 Active = false;
		 }

		 // With photos the image area gets weight 0.2 and the details 0.7; without photos the
		 // image area is hidden and the details get 0.9.
		 if(DownloadImages)
		 {
			 imgLayout.setVisibility(View.VISIBLE);			 
			 Utils.SetWeight(imgLayout, 0.2f);
			 Utils.SetWeight(detailsLayout, 0.7f);
			 
			 // Both a real null and the literal text "null" in the ImageID column skip loading, so
			 // no image is requested for either.
			 if (IId != null && !IId.equals("null"))
			 {
				 // Sync and REQUIRED_SIZE are set on the shared loader before each request, so
				 // every row asks for its image with the same settings.
				 imageLoader.Sync = true;
				 imageLoader.REQUIRED_SIZE = 200;
				 imageLoader.DisplayImage(IId, img);
			 }			 
		 }
		 else
		 {
			 imgLayout.setVisibility(View.GONE);
			 Utils.SetWeight(imgLayout, 0.2f);
			 Utils.SetWeight(detailsLayout, 0.9f);
		 }
		 		 
		 // Being in selections is checked first, so a person already selected shows as checked
		 // even when inactive or excluded, and can still be unchecked.
		 if(selections.contains(RowId))
		 {
			 lblCheck1.setText(checked);
			 lblCheck1.setTag("checked");
			 Utils.SpanTextView(lblCheck1);
			 lblCheck1.setTextColor(ColorWhite);
			 rowView.setBackground(highlight);
		 }
		 else
		 {
			 // Only active members that are not excluded from tracking can be selected
			 if (Active && !exclude)
			 {
				 lblCheck1.setText(unchecked);
				 lblCheck1.setTag("unchecked");
				 Utils.SpanTextView(lblCheck1);
				 lblCheck1.setTextColor(ColorBlue);
			 }
			 else
			 {
				 // The "disabled" tag matches neither branch in the click handlers, so taps on
				 // such a row do nothing.
				 lblCheck1.setText(disabled);
				 lblCheck1.setTag("disabled");
				 Utils.SpanTextView(lblCheck1);
				 lblCheck1.setTextColor(ColorGray);
			 }
			
			 rowView.setBackgroundColor(ColorTransparent);
		 }
		 
		 // The handler reads the label's tag rather than selections, so it acts on what this row
		 // currently shows and restyles it directly without notifyDataSetChanged.
		 lblCheck1.setOnClickListener(new View.OnClickListener() 
		 {
			@Override
			public void onClick(View v) 
			{
				if(lblCheck1.getTag().toString().equals("checked"))
				{
					// The repository gets 2 when a person is deselected and 1 when selected
					// (below), matching the 0 and 1 sent to the listener.
					personRepo.Update(RowId, 2);
					selections.remove(RowId);
					lblCheck1.setText(unchecked);
					lblCheck1.setTag("unchecked");
					Utils.SpanTextView(lblCheck1);
					lblCheck1.setTextColor(ColorBlue);
					rowView.setBackgroundColor(ColorTransparent);
					// The listener always receives a new list holding just this one RowId.
					List<String> list = new ArrayList<String>();
					list.add(RowId);
					mClickListener.handleItem(0, list);
					SwapCursor();
				}
				else if(lblCheck1.getTag().toString().equals("unchecked"))
				{
					personRepo.Update(RowId, 1);
					selections.add(RowId);
					lblCheck1.setText(checked);
					lblCheck1.setTag("checked");
					Utils.SpanTextView(lblCheck1);
					lblCheck1.setTextColor(ColorWhite);
					rowView.setBackground(highlight);
					List<String> list = new ArrayList<String>();
					list.add(RowId);
					mClickListener.handleItem(1, list);
					SwapCursor();
				}
			}
		 });		

		 // Repeats the label handler step for step, so a tap anywhere on the row toggles it; any
		 // change to one handler has to be made in the other too.
		 rowView.setOnClickListener(new View.OnClickListener() 
		 {
			 @Override
			 public void onClick(View v) 
			 {
				 if(lblCheck1.getTag().toString().equals("checked"))
				 {
					 personRepo.Update(RowId, 2);
					 selections.remove(RowId);
					 lblCheck1.setText(unchecked);
					 lblCheck1.setTag("unchecked");
					 Utils.SpanTextView(lblCheck1);
					 lblCheck1.setTextColor(ColorBlue);
					 rowView.setBackgroundColor(ColorTransparent);
					 List<String> list = new ArrayList<String>();
					 list.add(RowId);
					 mClickListener.handleItem(0, list);				
					 SwapCursor();
				 }
				 else if(lblCheck1.getTag().toString().equals("unchecked"))
				 {
					 personRepo.Update(RowId, 1);
					 selections.add(RowId);
					 lblCheck1.setText(checked);
					 lblCheck1.setTag("checked");
					 Utils.SpanTextView(lblCheck1);
					 lblCheck1.setTextColor(ColorWhite);
					 rowView.setBackground(highlight);
					 List<String> list = new ArrayList<String>();
					 list.add(RowId);
					 mClickListener.handleItem(1, list);				
					 SwapCursor();
				 }
			 }
		 });
		 
		 return rowView;     
    }
	
	/**
	 * Called after every toggle by both click handlers; its body here is empty, so any follow-up
	 * work comes from an override.
	 */
	public void SwapCursor()
	{		
	}			
}
