/*
 * Shows dynamic attributes as input rows, one per Attribute, and collects what the user enters
 * into a parallel list of CapturedAttribute. The constructor seeds that list by index for the four
 * known specification types. getView builds a row layout for each type and writes every edit,
 * spinner pick, calendar pick or default value back into the entry at the same position. Callers
 * can preload earlier values with setAttributes and read the results with getAttributes. Date rows
 * open a calendar dialog through ShowDateDialog, which uses CheckDate to reject days before today.
 */
package com.valtarex.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.Attribute;
import com.valtarex.sync.AttributeValue;
import com.valtarex.sync.CapturedAttribute;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AttributeList extends BaseAdapter {
	
	/**
	 * Source definitions, fixed at construction. Positions in values must line up with this list.
	 */
	private final List<Attribute> Attributes;
	private final Context context;
	
 	/**
 	 * Captured results, index-aligned with Attributes. The row listeners change entries in place.
 	 */
 	List<CapturedAttribute> values;
	String ItemTypeId;
	Boolean Enabled = true;
	DatabaseHelper dbHelper;
	/**
	 * Holds the calendar dialog currently shown so that the day-press handler can dismiss it.
	 */
	AlertDialog pwDialog;

	public AttributeList(Context context, List<Attribute> attributes, String ItemTypeId){
    	this.context = context;
    	this.Attributes = attributes;
    	this.ItemTypeId = ItemTypeId;
    	dbHelper = new DatabaseHelper(context);
    	
    	// Each known type gets an entry with no selected row id. MultipleData starts with the text
    	// "Select", matching the placeholder the spinner shows first, and the other types start
    	// empty. A type outside these four adds no entry, which makes values shorter than
    	// Attributes.
    	values = new ArrayList<CapturedAttribute>();
    	for (int i = 0; i < attributes.size(); i++) {
       		if (attributes.get(i).SpecificationType.equals("UserInput")) {
	    		 CapturedAttribute anAttr = new CapturedAttribute();
	    		 anAttr.RowId = attributes.get(i).RowId;
	    		 anAttr.SpecificationName = attributes.get(i).SpecificationName;
	    		 anAttr.SelectedValueRowId = null;
	    		 anAttr.SpecificationValue = "";
	    		 anAttr.SpecificationType = attributes.get(i).SpecificationType;
	    		 values.add(anAttr);
	    	} else if (attributes.get(i).SpecificationType.equals("MultipleData")) {
	    		 CapturedAttribute anAttr = new CapturedAttribute();
	    		 anAttr.RowId = attributes.get(i).RowId;
	    		 anAttr.SpecificationName = attributes.get(i).SpecificationName;
	    		 anAttr.SpecificationValue = "Select";
	    		 anAttr.SelectedValueRowId = null;
	    		 anAttr.SpecificationType = attributes.get(i).SpecificationType;
	    		 values.add(anAttr);
	    	} else if (attributes.get(i).SpecificationType.equals("Date")) {
	    		 CapturedAttribute anAttr = new CapturedAttribute();
	    		 anAttr.RowId = attributes.get(i).RowId;
	    		 anAttr.SpecificationName = attributes.get(i).SpecificationName;
            	 anAttr.SelectedValueRowId = null;
	    		 anAttr.SpecificationValue = "";
	    		 anAttr.SpecificationType = attributes.get(i).SpecificationType;
	    		 values.add(anAttr);
	    	} else if (attributes.get(i).SpecificationType.equals("SingleData")) {
	    		 CapturedAttribute anAttr = new CapturedAttribute();
	    		 anAttr.RowId = attributes.get(i).RowId;
	    		 anAttr.SpecificationName = attributes.get(i).SpecificationName;
	    		 anAttr.SelectedValueRowId = null;
	    		 anAttr.SpecificationValue = "";
	    		 anAttr.SpecificationType = attributes.get(i).SpecificationType;
	    		 values.add(anAttr);
	    	}
	    }
	}

	public void setAttributes(List<CapturedAttribute> attributes){
    	// A replacement is accepted only when its size matches the attribute list; otherwise the
    	// current values stay. The list is kept by reference.
    	if (attributes != null && attributes.size() == Attributes.size())
    		values = attributes;
    }
	
	public List<CapturedAttribute> getAttributes(){
    	return values;
    }
	
	@Override
	public int getCount() {
		System.out.println("getCount: "+values.size());
		// The row count comes from Attributes while the print shows values.size(). The two match
		// when every attribute has one of the four known types.
		return Attributes.size();
	}
 
	@Override
	public CapturedAttribute getItem(int position) {
		return values.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getAttributeValue(int position) {
		return values.get(position).SpecificationValue;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView aAttributeName;
		EditText aAttributeValue;
		Spinner aAttributeValues;
		AttributeValueAdapter valueAdapter;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = null;
        
        if (Attributes.get(position).SpecificationType.equals("UserInput")) {
           rowView = inflater.inflate(R.layout.datarow_attribute_input, parent, false);
           aAttributeName = (TextView) rowView.findViewById(R.id.txtAttribute);
           aAttributeValue = (EditText) rowView.findViewById(R.id.txtAttributeValue);
           aAttributeName.setText(Attributes.get(position).SpecificationName);
           // The watcher is attached before setText, so restoring the stored value fires
           // afterTextChanged once and writes the same text back. After that, each change while
           // typing updates the captured value.
           aAttributeValue.addTextChangedListener(new TextWatcher() {
        	   public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			   public void onTextChanged(CharSequence s, int start, int before, int count) { }
			   public void afterTextChanged(Editable s) {
				  CapturedAttribute values = AttributeList.this.values.get(position);
				  values.SpecificationValue = aAttributeValue.getText().toString();
				  AttributeList.this.values.set(position, values);
			   }
           });
           aAttributeValue.setText(values.get(position).SpecificationValue);
        } else if (Attributes.get(position).SpecificationType.equals("MultipleData")) {
        	rowView = inflater.inflate(R.layout.datarow_attribute_multiple, parent, false);
        	aAttributeName = (TextView) rowView.findViewById(R.id.txtAttribute);
        	aAttributeValues = (Spinner) rowView.findViewById(R.id.spAttributeValues);
            aAttributeName.setText(Attributes.get(position).SpecificationName);
            // The spinner list is a "Select" placeholder with RowId -1 followed by the attribute's
            // own values, so a stored choice sits at its own index plus one.
            List <AttributeValue> attrValues = new ArrayList<AttributeValue>();
            AttributeValue aValue = new AttributeValue();
            aValue.RowId = (long) -1;
            aValue.SpecificationValue = "Select";
            attrValues.add(aValue);
            attrValues.addAll(Attributes.get(position).SpecificationValues);
            valueAdapter = new AttributeValueAdapter(context, android.R.layout.simple_spinner_item, attrValues);
            aAttributeValues.setAdapter(valueAdapter);
            // Enabled holds the last setEnabled argument, and it only reaches rows
            // built after that call.
            aAttributeValues.setEnabled(Enabled);
            // A saved choice is located by its RowId. getItemPosition falls back to 0, the
            // placeholder, when that id is no longer in the list.
            if(values.get(position).SelectedValueRowId != null) {
               valueAdapter.selected = valueAdapter.getItemPosition(values.get(position).SelectedValueRowId);
               aAttributeValues.setSelection(valueAdapter.selected);
            }
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				   	  // The first callback after the listener is attached is swallowed through
				   	  // init, so the selection the spinner reports during setup does not overwrite
				   	  // the captured value. Later picks store both the RowId and the text,
				   	  // including the placeholder's -1 and "Select".
				   	  if (valueAdapter.init) {
					  	  valueAdapter.init = false;
					  } else {
					  	  valueAdapter.selected = pos;
						  AttributeValue aValue = valueAdapter.getItem(pos);
						  CapturedAttribute values = AttributeList.this.values.get(position);
						  values.SelectedValueRowId = aValue.RowId;
						  values.SpecificationValue = aValue.SpecificationValue;
						  AttributeList.this.values.set(position, values);
					  }
				}
				public void onNothingSelected(AdapterView<?> parentView) { }
          };
          aAttributeValues.setOnItemSelectedListener(listener); 
        } else if (Attributes.get(position).SpecificationType.equals("Date")) {
        	rowView = inflater.inflate(R.layout.datarow_attribute_date, parent, false);
    	    aAttributeName = (TextView) rowView.findViewById(R.id.txtAttribute);
    	    aAttributeValue = (EditText) rowView.findViewById(R.id.txtAttributeValue);
    	    aAttributeName.setText(Attributes.get(position).SpecificationName);
    	    // Returning true consumes every touch, so the field's own focus and keyboard handling
    	    // never runs. Only a press-down opens the calendar, and the calendar is what writes
    	    // the text.
    	    aAttributeValue.setOnTouchListener(new View.OnTouchListener() {
	           @Override
	           public boolean onTouch(View v, MotionEvent event) {
	        	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
       		       ShowDateDialog(aAttributeValue, position);
	     	     }
	        	 return true;
	           }
	        });
           // Copies the shown text back into values. It is the same string that was just set, so
           // the captured value does not change.
           aAttributeValue.setText(values.get(position).SpecificationValue);
           CapturedAttribute valuess = values.get(position);
           valuess.SpecificationValue = aAttributeValue.getText().toString();
           values.set(position, valuess);
        } else if (Attributes.get(position).SpecificationType.equals("SingleData")) {
        	rowView = inflater.inflate(R.layout.datarow_attribute_single, parent, false);
        	aAttributeName = (TextView) rowView.findViewById(R.id.txtAttribute);
        	TextView aAttributeDefaultValue = (TextView) rowView.findViewById(R.id.txtAttributeValue);
             aAttributeName.setText(Attributes.get(position).SpecificationName);
            // SingleData offers no choice: the first listed value is shown and captured as the
            // answer, with its RowId carried in the view tag. With no values, the text is empty
            // and the id is null.
            List<AttributeValue> attrValues = Attributes.get(position).SpecificationValues;
            if (attrValues != null && attrValues.size() > 0) {
               aAttributeDefaultValue.setText(attrValues.get(0).SpecificationValue);
               aAttributeDefaultValue.setTag(attrValues.get(0).RowId);
            } else {
               aAttributeDefaultValue.setText("");
               aAttributeDefaultValue.setTag(null);
            }
            CapturedAttribute valuess = values.get(position);
            // The tag goes through toString and then Long.valueOf; e.g. a tag of 42L becomes 42.
            valuess.SelectedValueRowId = aAttributeDefaultValue.getTag() == null ? null : Long.valueOf(aAttributeDefaultValue.getTag().toString());
            valuess.SpecificationValue = aAttributeDefaultValue.getText().toString();
            values.set(position, valuess);
        }

        return rowView;
	}

	public void setEnabled(Boolean enabled) {
		Enabled = enabled;
    }
	
	/**
	 * The current field text is parsed with the app's date format so the calendar opens on that
	 * day. If parsing fails, the ParseException is ignored and the calendar keeps its own starting
	 * date.
	 */
	public void ShowDateDialog(final EditText txtDate, final int position) {
		Date date = null;
		try { date = Utils.getDate(dbHelper, txtDate.getText().toString()); } catch(ParseException ex) { }
        AlertDialog.Builder pwBuilder = new AlertDialog.Builder(context);
 		View view = LayoutInflater.from(context).inflate(R.layout.calendar_dialog, null);
 		
 		pwBuilder.setIcon(android.R.drawable.ic_input_get);
 		CalendarView cv = (CalendarView) view.findViewById(R.id.calendar_view);
        if (date != null) cv.SetDate(date);
 		cv.setEventHandler(new CalendarView.EventHandler() {
 			@Override
 			public void onDayPress(Date date) {
 				// A null day from the calendar closes the dialog without changing the value.
 				if (date == null) {
 					pwDialog.dismiss();
 					return;
 				}
 				DateFormat sdf = Utils.getDateFormat(dbHelper);
 				// A rejected date shows a toast and leaves the dialog open so the user can pick
 				// again. An accepted date is written to both the field and values in the same
 				// format before the dialog closes.
 				if (CheckDate(date)) {
 			       Utils.ShowToast(context, "Date cannot be before today's date.");
			       return;
		        }
 				txtDate.setText(sdf.format(date));
 				CapturedAttribute values = AttributeList.this.values.get(position);
	     		values.SpecificationValue = sdf.format(date);
	     		AttributeList.this.values.set(position, values);
				pwDialog.dismiss();
 			}
		});
 		
 		pwBuilder.setView(view);
 		pwBuilder.setCancelable(true);
 		pwBuilder.setInverseBackgroundForced(true);
 	    pwBuilder.create();
 	    // show() builds and displays the dialog, and the returned instance is stored so the
 	    // handler can dismiss it.
 	    pwDialog = pwBuilder.show();
	}
	
	/**
	 * Returns true when the date must be rejected, which happens when it falls on an earlier
	 * calendar day than the current moment. The today value keeps the current time of day.
	 */
	public boolean CheckDate(Date date) {
		   boolean invalid = false;
		   Date today;
		   Calendar cal = Calendar.getInstance();
		   cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		   cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		   cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		   today = cal.getTime();
		   
		   Calendar c = Calendar.getInstance();
		   c.setTime(date); 
		   // Matching year and day-of-year marks today, which must be accepted even when its time
		   // of day is earlier than now.
		   if (cal.get(Calendar.YEAR) == c.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR))
		      invalid = true;
		   // A later moment or the same day gives false, and anything else gives true. For
		   // example, today at 00:00 gives false through the same-day flag, yesterday gives true,
		   // and tomorrow gives false.
		   if (today.before(date) || invalid)
			  invalid = false;
		   else invalid = true;
		   return invalid;
	}
}
