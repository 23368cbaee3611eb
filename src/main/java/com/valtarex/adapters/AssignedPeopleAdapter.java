/*
 * Turns each cursor row of people into a selectable list row with name and member id, category, a
 * status-colored button, an optional photo and a check icon. getView inflates a fresh row for each
 * position, reads the cursor columns by name, and marks the row checked when its RowId is in the
 * selections list shared with the caller. Tapping the check icon or the whole row flips the state.
 * It writes 1 or 2 for that RowId through the repository, adds or removes the id in selections,
 * restyles the row, and reports code 1 or 0 with a one-item list to the click listener.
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

public class AssignedPeopleAdapter extends
		CursorAdapter {

	Context context;
	DatabaseHelper dbHelper;
	AssignedPersonRepository personRepo;
	/**
	 * Held by reference and holds RowId strings, so the adds and removes done by the click
	 * handlers are seen by whoever passed the list in.
	 */
	List<String> selections;
	OnHandleClickListener mClickListener;

	ImageLoader imageLoader;

	/**
	 * Icon glyph texts are read once from string resources; the check label shows one of these
	 * instead of using a real checkbox widget.
	 */
	String checked, unchecked, disabled;
	LayoutInflater inflater;
	int ColorRed, ColorYellow, ColorGreen, ColorGray, ColorTransparent,
			ColorWhite, ColorBlue;
	Drawable highlight;
	boolean DownloadImages;

	public AssignedPeopleAdapter(Context context, Cursor cursor, int flags,
			List<String> selections, OnHandleClickListener clickListener) {
		super(context, cursor, flags);
		this.context = context;
		this.selections = selections;
		dbHelper = new DatabaseHelper(this.context);
		personRepo = new AssignedPersonRepository(dbHelper);
		mClickListener = clickListener;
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
		// Boolean.valueOf gives true only for the text "true" in any letter case, so a missing
		// setting (null) or any other value hides the image column.
		this.DownloadImages = Boolean.valueOf(dbHelper
				.getValue(DatabaseHelper.SettingKey.DownloadImages));
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not reused, so each row's click
		// listeners capture only that row's own views and RowId.
		final View rowView = inflater.inflate(
				R.layout.datarow_people_select, parent,
				false);

		final CustomLabel lblCheck1 = (CustomLabel) rowView.findViewById(R.id.lblCheck1);
		ImageView imgImage = (ImageView) rowView.findViewById(R.id.imgImage);
		TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
		TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
		Button btnOnline = (Button) rowView.findViewById(R.id.btnOnline);
		LinearLayout layoutImage = (LinearLayout) rowView
				.findViewById(R.id.layoutImage);
		LinearLayout layoutDetails = (LinearLayout) rowView
				.findViewById(R.id.layoutDetails);

		// getItem moves the shared cursor to this position, so every value for the row is read
		// here before anything else can move it.
		Cursor target = (Cursor) getItem(position);
		final String RowId = target.getString(target.getColumnIndex("RowId"));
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

		lblColumn1.setText(FullName + " ( " + MemberId + " )");
		lblColumn2.setText(CategoryName);

		// equals is called on the status, so the column must not be null; any other value, such as
		// an empty string, falls through to gray.
		if (ProductivityStatus.equals("idle")) {
			btnOnline.setTextColor(ColorRed);
		} else if (ProductivityStatus.equals("inactive")) {
			btnOnline.setTextColor(ColorYellow);
		} else if (ProductivityStatus.equals("active")) {
			btnOnline.setTextColor(ColorGreen);
		} else {
			btnOnline.setTextColor(ColorGray);
		}

		// With images on, the photo area gets weight 0.2 and the details 0.7; with images off, the
		// photo area is gone and the details get 0.9.
		if (DownloadImages) {
			layoutImage.setVisibility(View.VISIBLE);
			Utils.SetWeight(layoutImage, (float) 0.2);
			Utils.SetWeight(layoutDetails, (float) 0.7);
			// Skips both a null column value and the literal text "null", so neither is passed to
			// the loader as an image id.
			if (ImageId != null && !ImageId.equals("null")) {
				// The one shared loader is reconfigured before each request, so every row asks
				// with the same settings and a size of 200.
				imageLoader.Sync = true;
				imageLoader.REQUIRED_SIZE = 200;
				imageLoader.DisplayImage(ImageId, imgImage);
			}
		} else {
			layoutImage.setVisibility(View.GONE);
			Utils.SetWeight(layoutImage, (float) 0.2);
			Utils.SetWeight(layoutDetails, (float) 0.9);
		}

		// The starting state comes from selections and is then mirrored into the view tag, which
		// the click handlers read instead of the list.
		if(this.selections.contains(RowId)){
			lblCheck1.setText(this.checked);
			lblCheck1.setTag("checked");
			Utils.SpanTextView(lblCheck1);
			lblCheck1.setTextColor(this.ColorWhite);
			rowView.setBackground(highlight);
		}
		else{
			lblCheck1.setText(this.unchecked);
			lblCheck1.setTag("unchecked");
			Utils.SpanTextView(lblCheck1);
			lblCheck1.setTextColor(this.ColorBlue);
			rowView.setBackgroundColor(this.ColorTransparent);
		}
		
		/*
		 * CheckBox functionality
		 */
		lblCheck1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Branches on the tag rather than on selections; a tag holding any other text
				// makes the tap do nothing.
				if (lblCheck1.getTag().toString().equals("checked")) {
					// Unchecking stores 2 for this RowId and checking stores 1; the database write
					// happens before the list and the view change.
					personRepo.Update(RowId, 2);
					selections.remove(RowId);
					lblCheck1.setText(unchecked);
					lblCheck1.setTag("unchecked");
					Utils.SpanTextView(lblCheck1);
					lblCheck1.setTextColor(ColorBlue);
					rowView.setBackgroundColor(ColorTransparent);
					List<String> RowIds = new ArrayList<String>();
					RowIds.add(RowId);
					// Code 0 reports a deselection; the list always holds exactly this row's
					// RowId.
					mClickListener.handleItem(0, RowIds);
					SwapCursor();
				} else if (lblCheck1.getTag().toString()
						.equals("unchecked")) {
					personRepo.Update(RowId, 1);
					selections.add(RowId);
					lblCheck1.setText(checked);
					lblCheck1.setTag("checked");
					Utils.SpanTextView(lblCheck1);
					lblCheck1.setTextColor(ColorWhite);
					rowView.setBackground(highlight);
					List<String> RowIds = new ArrayList<String>();
					RowIds.add(RowId);
					mClickListener.handleItem(1, RowIds);
					SwapCursor();
				}
			}
		});
		
		/*
		 * Checkbox functionality on row click
		 */
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// This is the same toggle as the check icon, so tapping anywhere on the row has
				// the same effect; both handlers must stay in step if either changes.
				if (lblCheck1.getTag().toString().equals("checked")) {
					personRepo.Update(RowId, 2);
					selections.remove(RowId);
					lblCheck1.setText(unchecked);
					lblCheck1.setTag("unchecked");
					Utils.SpanTextView(lblCheck1);
					lblCheck1.setTextColor(ColorBlue);
					rowView.setBackgroundColor(ColorTransparent);
					List<String> RowIds = new ArrayList<String>();
					RowIds.add(RowId);
					mClickListener.handleItem(0, RowIds);
					SwapCursor();
				} else if (lblCheck1.getTag().toString().equals("unchecked")) {
					personRepo.Update(RowId, 1);
					selections.add(RowId);
					lblCheck1.setText(checked);
					lblCheck1.setTag("checked");
					Utils.SpanTextView(lblCheck1);
					lblCheck1.setTextColor(ColorWhite);
					rowView.setBackground(highlight);
					List<String> RowIds = new ArrayList<String>();
					RowIds.add(RowId);
					mClickListener.handleItem(1, RowIds);
					SwapCursor();
				}
			}
		});
		return rowView;
	}

	/**
	 * Rows are built entirely in getView, which does not go through newView or bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	public void SwapCursor() {

	}
}
