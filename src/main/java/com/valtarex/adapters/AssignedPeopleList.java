/*
 * Lists people assigned to a task inside a popup dialog, each row showing name and member id,
 * category, a status-colored button, a photo when an image id exists, and a delete label. Tapping
 * delete opens a confirmation. On Yes, the confirmation and the popup both close and the listener
 * receives code 1046 with a one-item list holding the row's MemberRowId. On No, only the
 * confirmation is cancelled. The adapter itself removes nothing; removal is left to the listener.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;

import java.util.ArrayList;
import java.util.List;

public class AssignedPeopleList extends CursorAdapter{
	
	/**
	 * This is the dialog hosting the list; it is closed when a removal is confirmed, before the
	 * listener is called.
	 */
	Dialog popup;
	Context context;
	DatabaseHelper dbHelper;
	OnHandleClickListener mItemClickListener;
	private final LayoutInflater inflater;
	
	ImageLoader imageLoader;
	int ColorRed, ColorYellow, ColorGreen, ColorGray;
	
	public AssignedPeopleList(Context context, Cursor c, int flags, OnHandleClickListener clickListener, Dialog popup) {
		super(context, c, flags);
		
		this.popup = popup;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.mItemClickListener = clickListener;
		imageLoader = new ImageLoader(this.context);
		dbHelper = new DatabaseHelper(context);
		this.ColorRed = this.context.getResources().getColor(
				R.color.error_stroke_color);
		this.ColorYellow = this.context.getResources().getColor(R.color.yellow);
		this.ColorGreen = this.context.getResources().getColor(R.color.greenyellow);
		this.ColorGray = this.context.getResources().getColor(R.color.gray);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        
		// A row is inflated anew for every position and convertView is ignored.
		View rowView = inflater.inflate(R.layout.datarow_people,
				parent, false);
		
		ImageView imgImage = (ImageView) rowView.findViewById(R.id.imgImage);
		TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
		TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);
		Button btnOnline = (Button) rowView.findViewById(R.id.btnOnline);
		TextView lblDelete = (TextView) rowView.findViewById(R.id.lblDelete);
		
		Cursor target = (Cursor) getItem(position);
		String RowId = target.getString(target.getColumnIndex("RowId"));
		// The delete action reports MemberRowId rather than RowId, so it is captured as final for
		// the nested listener.
		final String MemberRowId = target.getString(target.getColumnIndex("MemberRowId"));
		String MemberId = target.getString(target.getColumnIndex("MemberId"));
		String FullName = target.getString(target
				.getColumnIndex("FullName"));
		String CategoryId = target.getString(target
				.getColumnIndex("CategoryId"));
		String CategoryName = target.getString(target
				.getColumnIndex("CategoryName"));
		String GradeId = target.getString(target.getColumnIndex("GradeId"));
		String GradeName = target.getString(target.getColumnIndex("GradeName"));
		String ProductivityStatus = target.getString(target.getColumnIndex("ProductivityStatus"));
		String ImageId = target.getString(target.getColumnIndex("ImageID"));
		
		lblColumn1.setText(FullName + " ( " + MemberId + " )");
		lblColumn2.setText(CategoryName);
		
		// The status must be non-null. Idle is red, inactive is yellow, active is green, and any
		// other value is gray.
		if(ProductivityStatus.equals("idle"))
		{
			btnOnline.setTextColor(ColorRed);
		}
		else if(ProductivityStatus.equals("inactive"))
		{
			btnOnline.setTextColor(ColorYellow);
		}
		else if(ProductivityStatus.equals("active"))
		{
			btnOnline.setTextColor(ColorGreen);
		}
		else
		{
			btnOnline.setTextColor(ColorGray);
		}
		
		// No download setting is checked here; an image is requested whenever the id is neither
		// null nor the text "null".
		if(ImageId != null && !ImageId.equals("null")){
			imageLoader.Sync = true;
			imageLoader.REQUIRED_SIZE = 200;
			imageLoader.DisplayImage(ImageId, imgImage);
		}
		
		lblDelete.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View v) {

				// dialog type 3: warning
				CustomAlertDialog cDialog = new CustomAlertDialog(context, 3);
				cDialog.setTitleText("Are you sure?")
				.setContentText("Remove this member from this task!")
				.showCancelButton(true)
				.setConfirmText("Yes")
				.setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(CustomAlertDialog alert) {
						// Closing order: the confirmation first, then the host popup, then the
						// listener, so no dialog is left open when the listener runs.
						alert.dismissWithAnimation();
						popup.dismiss();
						List<String> RowIds = new ArrayList<String>();
						RowIds.add(MemberRowId);
						// 1046 is the code under which this removal is reported; the list carries
						// exactly one MemberRowId.
						mItemClickListener.handleItem(1046, RowIds);
					}
				})
				.setCancelText("No")
				.setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(CustomAlertDialog alert) {
						// Cancelling only closes the confirmation; the popup and the list stay as
						// they were.
						alert.cancel();
					}
				})
				.show();
        	}
        });
        
		return rowView;
	}

	/**
	 * Rows are built in getView, which does not go through newView or bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

}
