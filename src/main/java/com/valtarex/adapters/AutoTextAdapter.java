/*
 * Supplies suggestions to an AutoCompleteTextView from one project's assigned-person rows, read
 * through AssignedPersonRepository. Filtering calls runQueryOnBackgroundThread, and the framework
 * then binds the returned cursor with newView and bindView; each row shows the value of
 * columnName. convertToString and onItemClick both read that same column. The first supplies the
 * text placed in the field after a selection, and the second sets anchorView's text when this
 * adapter is registered as the click listener.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;

public class AutoTextAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {
	 
	 DatabaseHelper dbHelper;
	 AssignedPersonRepository personRepo;
	 LayoutInflater inflater;
	 String ProjectId, columnName;
	 AutoCompleteTextView anchorView;
	 
	 public AutoTextAdapter(Context context, String projectId, AutoCompleteTextView textView, String colName) {
	    // Starts with no cursor, so rows appear only once a filter query returns one.
	    super(context, null, 0);
	    ProjectId = projectId;
	    anchorView = textView;
	    columnName = colName;
	    dbHelper = new DatabaseHelper(context);
	    personRepo = new AssignedPersonRepository(dbHelper);
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 }
	 
	 @Override
	 public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	    String projectId = this.ProjectId;
	    if(projectId == null) projectId = "";
	    if(getFilterQueryProvider() != null)
		    return getFilterQueryProvider().runQuery(constraint);
	    return personRepo.SelectMembers(projectId, columnName, constraint != null ? constraint.toString() : "@@@@");
	 }
	 
	 @Override
	 public String convertToString(Cursor cursor) {
	    // The cursor must contain columnName. Here and in bindView the column is looked up by
	    // name, not by a fixed index.
	    int columnIndex = cursor.getColumnIndex(columnName);
	    return cursor.getString(columnIndex);
	 }
	 
	 @Override
	 public void bindView(View view, Context context, Cursor cursor) {
	    int columnIndex = cursor.getColumnIndex(columnName);
	    String str = cursor.getString(columnIndex);
 		TextView column1Text = (TextView) view.findViewById(R.id.lblColumn1);
 		Button aButton = (Button) view.findViewById(R.id.btnCheck);
 		
		column1Text.setText(str);
		// The shared spinner row layout includes a check button, which is hidden here because
		// suggestions carry no selection mark.
		aButton.setVisibility(View.INVISIBLE);
	 }
	  
	 @Override
	 public View newView(Context context, Cursor cursor, ViewGroup parent) {
		 return inflater.inflate(R.layout.datarow_spinner, parent, false);
	 }
	 
	 @Override
	 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
	    String str = cursor.getString(cursor.getColumnIndex(columnName));
	    anchorView.setText(str);
	 }
}
