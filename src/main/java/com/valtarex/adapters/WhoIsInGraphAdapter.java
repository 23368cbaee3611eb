/*
 * Shows one row per location with its combined count as text and as a progress bar, and opens a
 * full-screen dialog listing that location's members when a row is tapped. Each row total is
 * WithEntrance plus WithoutEntrance, and every row's bar is scaled against the first entry's
 * total. The member list in the dialog comes from a MemberRepository cursor shown through
 * WhosInAdapter, and that cursor is closed when the dialog is dismissed.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberRepository;
import com.valtarex.people.R;
import com.valtarex.sync.WhosInDashboardResponse;
import com.valtarex.views.NumberProgressBar;

import java.util.List;

public class WhoIsInGraphAdapter extends ArrayAdapter<WhosInDashboardResponse.ResponseDataChart>{
	
	private final LayoutInflater mInflater;
	List<WhosInDashboardResponse.ResponseDataChart> locations;
	Context context;
	int Max;
	boolean flag;
	
	DatabaseHelper dbHelper;
	MemberRepository memberRepo;
	
	public WhoIsInGraphAdapter(Context ctx, List<WhosInDashboardResponse.ResponseDataChart> list) {
		super(ctx, R.layout.datarow_who_is_in_new, list);

		this.context = ctx;
		this.locations = list;
		mInflater = LayoutInflater.from(context);
		
		// One helper and repository pair is created per adapter and shared by every row's click
		// handler for the member query.
		dbHelper  = new DatabaseHelper(ctx);
		memberRepo = new MemberRepository(dbHelper);
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View item = mInflater.inflate(R.layout.datarow_who_is_in_new, parent, false);

		final TextView lblColumn1 = (TextView) item.findViewById(R.id.lblColumn1);
		final TextView lblColumn2 = (TextView) item.findViewById(R.id.lblColumn2);
		NumberProgressBar pgCount = (NumberProgressBar) item.findViewById(R.id.pgCount);
		
		// The bar maximum always comes from entry 0, so list order sets the scale; with a first
		// total of 40 and this row at 10, the bar shows 10 of 40.
		int rowTotal = locations.get(position).WithEntrance.intValue() + locations.get(position).WithoutEntrance.intValue();
		int maxTotal = locations.get(0).WithEntrance.intValue() + locations.get(0).WithoutEntrance.intValue();
		
		lblColumn1.setText(String.valueOf(rowTotal));
		lblColumn2.setText(String.valueOf(locations.get(position).LocationName));
		
		pgCount.setMax(maxTotal);
		pgCount.setProgress(rowTotal);
		
		item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				final Dialog dlg = new Dialog(context, R.style.TransparentProgressDialog);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setCancelable(true);
				dlg.setOnCancelListener(null);
				
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.dialog_who_is_in, null, true);
				
				String lc = String.valueOf(locations.get(position).LocationName);
				
				TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
				lblTitle.setText(lc);
				
				TextView lblCount = (TextView) view.findViewById(R.id.lblCount);
				// The dialog count copies the row label text instead of recomputing it, so both
				// always show the same number.
				lblCount.setText(lblColumn1.getText().toString());
				
				ListView lstWhosInCategory = (ListView) view.findViewById(R.id.lstWhosInCategory);
				// The location name is both the dialog title and the query filter, together with
				// the flag field.
				final Cursor members = memberRepo.SelectByViewID_Location_Flag(CODES.VIEW_WHOS_IN, lc, flag);
				lstWhosInCategory.setAdapter(new WhosInAdapter(context, members, 0, true));
				// The cursor must stay open while the dialog's list reads from it, so it is closed
				// only on dismiss.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						members.close();
					}
				});
				dlg.setContentView(view);
				Utils.showFullScreen(dlg);
			}
		});

		return item;
	}
}
