/*
 * Builds display-only rows for a cursor of people: name with member id, category, a button whose
 * text color follows the productivity status, and a photo column that depends on the stored
 * DownloadImages setting. getView inflates a new row for each position and reads the values by
 * column name. Rows have no click handling, and nothing is written back or reported to any
 * listener.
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

public class AssignedPeopleOthersAdapter extends
		CursorAdapter {

	Context context;
	DatabaseHelper dbHelper;
	AssignedPersonRepository personRepo;
	ImageLoader imageLoader;

	String checked, unchecked, disabled;
	LayoutInflater inflater;
	int ColorRed, ColorYellow, ColorGreen, ColorGray, ColorTransparent,
			ColorWhite, ColorBlue;
	Drawable highlight;
	boolean DownloadImages;

	public AssignedPeopleOthersAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		this.context = context;
		dbHelper = new DatabaseHelper(this.context);
		personRepo = new AssignedPersonRepository(dbHelper);
		imageLoader = new ImageLoader(this.context);
		this.checked = context.getResources().getString(R.string.icon_check_square);
		this.unchecked = context.getResources().getString(R.string.icon_uncheck_square);
		this.disabled = context.getResources().getString(R.string.icon_close_image);
		inflater = LayoutInflater.from(this.context);

		this.ColorRed = this.context.getResources().getColor(
				R.color.error_stroke_color);
		this.ColorYellow = this.context.getResources().getColor(R.color.yellow);
		this.ColorGreen = this.context.getResources().getColor(
				R.color.greenyellow);
		this.ColorGray = this.context.getResources().getColor(R.color.gray);
		this.ColorTransparent = this.context.getResources().getColor(R.color.float_transparent);
		this.ColorWhite = this.context.getResources().getColor(R.color.white);
		this.ColorBlue = this.context.getResources().getColor(R.color.label);

		this.highlight = this.context.getResources().getDrawable(R.drawable.highlight_selected);
		// Boolean.valueOf yields true only for "true" in any letter case; a null or other stored
		// value hides the photo column for every row.
		this.DownloadImages = Boolean.valueOf(dbHelper
				.getValue(DatabaseHelper.SettingKey.DownloadImages));
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on each call; convertView is not reused.
		View rowView = inflater.inflate(
				R.layout.datarow_people_other, parent,
				false);

		ImageView imgImage = (ImageView) rowView.findViewById(R.id.imgImage);
		TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
		TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
		Button btnOnline = (Button) rowView.findViewById(R.id.btnOnline);
		LinearLayout layoutImage = (LinearLayout) rowView
				.findViewById(R.id.layoutImage);
		LinearLayout layoutDetails = (LinearLayout) rowView
				.findViewById(R.id.layoutDetails);

		// getItem moves the cursor to this position, so the columns below are read from that row.
		Cursor target = (Cursor) getItem(position);
		String RowId = target.getString(target.getColumnIndex("RowId"));
		String MemberId = target.getString(target.getColumnIndex("MemberId"));
		String FullName = target.getString(target.getColumnIndex("FullName"));
		String CategoryId = target.getString(target
				.getColumnIndex("CategoryId"));
		String CategoryName = target.getString(target
				.getColumnIndex("CategoryName"));
		String GradeId = target.getString(target.getColumnIndex("GradeId"));
		String GradeName = target.getString(target.getColumnIndex("GradeName"));
		String ProductivityStatus = target.getString(target
				.getColumnIndex("ProductivityStatus"));
		String ImageId = target.getString(target.getColumnIndex("ImageID"));

		// A name of "X" with member id "12" shows as "X ( 12 )".
		lblColumn1.setText(FullName + " ( " + MemberId + " )");
		lblColumn2.setText(CategoryName);

		// equals is called on the status, so it must not be null; any value outside idle, inactive
		// and active shows gray.
		if (ProductivityStatus.equals("idle")) {
			btnOnline.setTextColor(ColorRed);
		} else if (ProductivityStatus.equals("inactive")) {
			btnOnline.setTextColor(ColorYellow);
		} else if (ProductivityStatus.equals("active")) {
			btnOnline.setTextColor(ColorGreen);
		} else {
			btnOnline.setTextColor(ColorGray);
		}

		// With images on, the photo gets weight 0.2 and the details 0.7; with images off, the
		// photo area is gone and the details get 0.9.
		if (DownloadImages) {
			layoutImage.setVisibility(View.VISIBLE);
			Utils.SetWeight(layoutImage, (float) 0.2);
			Utils.SetWeight(layoutDetails, (float) 0.7);
			// Both a null id and the literal text "null" skip the image request.
			if (ImageId != null && !ImageId.equals("null")) {
				// The shared loader is set to these same values before every request.
				imageLoader.Sync = true;
				imageLoader.REQUIRED_SIZE = 200;
				imageLoader.DisplayImage(ImageId, imgImage);
			}
		} else {
			layoutImage.setVisibility(View.GONE);
			Utils.SetWeight(layoutImage, (float) 0.2);
			Utils.SetWeight(layoutDetails, (float) 0.9);
		}

		return rowView;
	}

	/**
	 * Rows are built in getView, which does not use newView or bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}
}
