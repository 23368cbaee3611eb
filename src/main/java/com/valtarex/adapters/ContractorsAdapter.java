/*
 * Builds each subcontractor row from the cursor row at its position and turns taps into calls on a
 * listener, each with an integer code and a list of strings. ViewBinderHelper keeps each row's
 * swipe open/closed state keyed by position. The host passes Bundles through saveStates and
 * restoreStates so that state survives recreation. Delete asks for confirmation first; edit and
 * plain row taps call the listener at once.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link android.widget.CursorAdapter} listing subcontractor rows with
 * swipe actions for editing and deleting.
 */
public class ContractorsAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private final ViewBinderHelper binderHelper;
	Context context;
	OnHandleClickListener mClickListener;

	/**
	 * flag is passed to CursorAdapter unchanged; clickListener receives every row action.
	 */
	public ContractorsAdapter(Context context, Cursor c, int flag,OnHandleClickListener clickListener) {
		super(context, c, flag);
		this.context = context;
		mClickListener = clickListener;
		binderHelper = new ViewBinderHelper();
		mInflater = LayoutInflater.from(context);

	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getView is overridden directly, so every call inflates a fresh row instead of reusing
		// convertView.
		View rowView = mInflater.inflate(R.layout.datarow_contractors, parent, false);

		final View layoutView = (View) rowView.findViewById(R.id.layoutView);
		final TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
		final TextView lblColumn2= (TextView) rowView.findViewById(R.id.lblColumn2);
		final TextView lblColumn3= (TextView) rowView.findViewById(R.id.lblColumn3);
		final TextView lblColumn4= (TextView) rowView.findViewById(R.id.lblColumn4);

		TextView lblAction = (TextView) rowView.findViewById(R.id.lblAction);
		LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);
		TextView lblEdit=(TextView)rowView.findViewById(R.id.lblEdit);
		TextView lblDelete=(TextView)rowView.findViewById(R.id.lblDelete);
		final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);

		// The key is the list position, so swipe state follows the position rather than the
		// contractor: state saved for position 2 is applied to whatever row sits at position 2
		// next.
		String swipeKey = String.valueOf(position);
		if (swipeKey != null) {
			binderHelper.bind(swipeLayout, swipeKey);
		}

		// getItem moves the shared cursor to this position and returns it. The values are read
		// here, before any click, and the listeners below capture them as final locals.
		Cursor cursor = (Cursor) getItem(position);
		final String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
		final String ContractorId = cursor.getString(cursor.getColumnIndex("ContractorId"));
		final String ContractorName=cursor.getString(cursor.getColumnIndex("ContractorName"));
		final String PhoneNo= cursor.getString(cursor.getColumnIndex("PhoneNo"));
		final String Email= cursor.getString(cursor.getColumnIndex("Email"));

		lblColumn1.setText(ContractorName);
		// Empty values show as "-"; ContractorId, PhoneNo and Email must be non-null, since equals
		// is called on them.
		lblColumn2.setText(ContractorId.equals("")?"-":ContractorId);
		lblColumn3.setText(PhoneNo.equals("")?"-":PhoneNo);
		lblColumn4.setText(!Email.equals("")?Email:"-");
		//Action button
		lblAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (swipeLayout.isOpened()) {
					swipeLayout.close(true);
				} else {
					swipeLayout.open(true);
				}
			}
		});

		layoutSwipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (swipeLayout.isOpened()) {
					swipeLayout.close(true);
				}

			}
		});

		//Edit Record
		lblEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (swipeLayout.isOpened()) {
					swipeLayout.close(true);
				}
				List<String> lstFIR = new ArrayList<String>();
				lstFIR.add(String.valueOf(position));
				lstFIR.add(RowId);
				lstFIR.add(ContractorId);
				// Sends code 1053 with the list [position, RowId, ContractorId].
				mClickListener.handleItem(1053, lstFIR);
			}
		});
		//Delete Record
		lblDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (swipeLayout.isOpened()) {
					swipeLayout.close(true);
				}
				new CustomAlertDialog(context, 3)
						.setTitleText("Are you sure?")
						.setContentText("Delete this SubContractor?")
						.showCancelButton(true)
						.setConfirmText("Yes")
						.setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(CustomAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismissWithAnimation();
								List<String> lstFIR = new ArrayList<String>();
								lstFIR.add(String.valueOf(position));
								lstFIR.add(RowId);
								// Runs only after Yes: sends code 1054 with [position, RowId]. No
								// just cancels the dialog.
								mClickListener.handleItem(1054, lstFIR);
							}
						})
						.setCancelText("No")
						.setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(CustomAlertDialog sweetAlertDialog) {
								sweetAlertDialog.cancel();
							}
						})
						.show();
			}
		});

		layoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel is closed unconditionally, then code 1052 is sent with [position,
				// RowId].
				swipeLayout.close(true);

				List<String> lstFIR = new ArrayList<String>();
				lstFIR.add(String.valueOf(position));
				lstFIR.add(RowId);
				mClickListener.handleItem(1052, lstFIR);
			}
		});
		return rowView;
	}

	/**
	 * Call this when the host saves state, and pass the same Bundle to restoreStates later.
	 */
	public void saveStates(Bundle outState) {
		binderHelper.saveStates(outState);
	}

	public void restoreStates(Bundle inState) {
		binderHelper.restoreStates(inState);
	}
}
