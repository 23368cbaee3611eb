/*
 * Lists pending offline update records from a Cursor as swipeable rows, each labelled by the kind
 * of record it refers to and by its stored message. getView builds each row itself, so the empty
 * bindView and newView are not reached through it. For each row it looks up the referenced
 * production or task through repositories that share one DatabaseHelper. A delete tap removes the
 * update row, swaps in a freshly selected cursor and reports the removed id to the
 * OnHandleClickListener.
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

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.Production;
import com.valtarex.sync.Task;

import java.util.ArrayList;
import java.util.List;

public class OfflineExceptionsAdapter extends CursorAdapter {
	private final ViewBinderHelper binderHelper;
	private Context context;
	private final LayoutInflater mInflater;
    OnHandleClickListener mClickListener;

    DatabaseHelper dbHelper;
    UpdatesRepository updateRepo;
    ProductionRepository workPackageRepo;
    TaskRepository taskRepo;

	public OfflineExceptionsAdapter(Context context, Cursor cursor, int flags, 
			OnHandleClickListener listener) {
		super(context, cursor, flags);
		this.context = context;
        mClickListener = listener;

        binderHelper = new ViewBinderHelper();
        mInflater = LayoutInflater.from(context);

        dbHelper = new DatabaseHelper(context);
        updateRepo = new UpdatesRepository(dbHelper);
        workPackageRepo = new ProductionRepository(dbHelper);
        taskRepo = new TaskRepository(dbHelper);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
	  	View rowView = mInflater.inflate(R.layout.datarow_exception, parent, false);

		rowView.findViewById(R.id.layoutView);
		TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
		TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);

		TextView lblAction = (TextView) rowView.findViewById(R.id.lblAction);

        LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);

		TextView lblDelete = (TextView) rowView.findViewById(R.id.lblDelete);
		
		final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);      
        // Swipe state is bound under the row's list position, not its database id.
        final String key = String.valueOf(position);
        if (null != key){
        	binderHelper.bind(swipeLayout, key);
        }
		
		// CursorAdapter.getItem moves the shared cursor to this position and returns it, so the
		// column reads below must happen before anything else moves it.
		Cursor cursor = (Cursor) getItem(position);
		
		final String ID = cursor.getString(cursor.getColumnIndex("_id"));
		String UpdateId = cursor.getString(cursor.getColumnIndex("UpdateId"));
		String UpdateType = cursor.getString(cursor.getColumnIndex("UpdateType"));
		String OperationMessage = cursor.getString(cursor.getColumnIndex("OperationMessage"));
		
		String projectKey = null;
		// UpdateType must hold an integer string, because Integer.valueOf throws
		// NumberFormatException otherwise. For codes other than the two handled here, the raw code
		// text stays as the label.
		int _UpdateType = Integer.valueOf(UpdateType);
		// 201 = work package (production), 202 = task
		if (_UpdateType == CODES.WORK_PACKAGE) {
			Production item = workPackageRepo.SelectByRowId(UpdateId);
			if (item != null) projectKey = item.ProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
			UpdateType = "Work Package";
		} else if (_UpdateType == CODES.TASK) {
			Task item = taskRepo.SelectByRowId(UpdateId);
			if (item != null) projectKey = item.TaskId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
			UpdateType = "Task";
		}

		// When no matching production or task is found, projectKey stays null and UpdateId is
		// shown instead, e.g. "Task ( #17 )" for UpdateId 17.
		lblColumn1.setText(UpdateType + " ( #" + (projectKey != null ? projectKey : UpdateId) + " )");
		lblColumn2.setText(OperationMessage);
		
		// ID is captured as final so the handler deletes the row this view was built for, even if
		// the cursor has moved by the time it is tapped.
		lblDelete.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View arg0){
				swipeLayout.close(true);
				updateRepo.DeleteById(ID);
				
				// The cursor from Select replaces the current one so the list redraws without the
				// deleted row before the listener is told.
				swapCursor(updateRepo.Select());
				List<String> ids = new ArrayList<String>();
				ids.add(ID);
				mClickListener.handleItem(CODES.RESULT_DELETE, ids);
			}
        });
		
		return rowView;
	}
	
	/**
	 * Passes the Bundle straight to the ViewBinderHelper so the caller can keep swipe states with
	 * its own saved instance state.
	 */
	public void saveStates(Bundle outState){
		binderHelper.saveStates(outState);
	}
	
	public void restoreStates(Bundle inState){
		binderHelper.restoreStates(inState);
	}
}
