/*
 * Drives a two-step inspection screen: a list of safety groups, then a checklist, switched with
 * slide animations and stepped back by the back button. Both lists use fixed strings and share one
 * click listener, which either advances to the checklist or opens a full-screen inspection dialog.
 * From that dialog a violation opens NewIncident for a result. Each OK result switches the dialog
 * from its passed panel to its done panel and adds a numbered violation row.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.ChecklistAdapter;
import com.valtarex.adapters.InspectionIncidentAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SafetyGroupAdapter;
import com.valtarex.adapters.SlideAnimationUtil;
import com.valtarex.adapters.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScheduledInspection extends BaseActivity implements View.OnClickListener {

	/**
	 * Values of _state that SetState and onBackPressed treat as ordered levels, with back stepping
	 * down by one.
	 */
	public static final int VIEW_SAFETY_GROUPS = 0;
	public static final int VIEW_CHECKLIST = 1;

	/**
	 * The passed, done and violations layouts come from the inspection dialog, not the activity
	 * layout, and stay null until that dialog is first built.
	 */
	LinearLayout layoutSafetyGroup, layoutChecklistTitle, layoutChecklist, layoutPassed, layoutDone, layoutViolations;
	ListView lstSafetyGroups, lstChecklist;
	int _state = 0;
	InspectionIncidentAdapter mInspections;
	Dialog dlgInspection;
	TextView lblTotalViolations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scheduled_inspection);

		layoutChecklistTitle = (LinearLayout) findViewById(R.id.layoutChecklistTitle);

		layoutSafetyGroup = (LinearLayout) findViewById(R.id.layoutSafetyGroup);
		layoutChecklist = (LinearLayout) findViewById(R.id.layoutChecklist);

		lstSafetyGroups = (ListView) findViewById(R.id.lstSafetyGroups);
		lstSafetyGroups.setAdapter(new SafetyGroupAdapter(this, Arrays.asList("Eye & Face Protection", "Sanitation", "Ventilation",
				"Retention of DOT markings, placards and label", "Hazard communication", "Ionizing radiation", "Occupational noise exposure"), mClickListener));

		lstChecklist = (ListView) findViewById(R.id.lstChecklist);
		lstChecklist.setAdapter(new ChecklistAdapter(this, Arrays.asList("Eye protection with side protection", "Face Protection", "Protection against Radiant Energy",
				"Filter lenses shade number", "Laser safety goggles", "Shade number for welding filter", "Welding helmet"), mClickListener));
	}

	@Override
	public void onBackPressed() {
		// From the checklist, back returns to the groups; from the groups it closes the activity.
		if (_state > VIEW_SAFETY_GROUPS) {
			_state = _state - 1;
			SetState(_state);
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode is not checked, so any OK result while the dialog is open counts as one new
		// violation. The guard also keeps the dialog-only views from being touched before they
		// exist.
		if (resultCode == RESULT_OK && dlgInspection != null && dlgInspection.isShowing()) {

			layoutPassed.setVisibility(View.GONE);
			layoutDone.setVisibility(View.VISIBLE);

			layoutViolations.setVisibility(View.VISIBLE);
			// The label is set from the count before the add. For example, with two violations it
			// shows 3, then Violation 3 is added, so the label and the list agree.
			lblTotalViolations.setText(String.valueOf(violations.size() + 1));

			violations.add("Violation " + String.valueOf(violations.size() + 1));
			mInspections.notifyDataSetChanged();
		}
	}

	/**
	 * Stores the state, then shows the matching panel; any value other than the two view constants
	 * is stored with no visual change.
	 */
	public void SetState(int state) {
		_state = state;
		switch (_state) {
			case VIEW_SAFETY_GROUPS:
				SlideAnimationUtil.slideOutToRight(this, layoutChecklist);

				layoutChecklistTitle.setVisibility(View.GONE);
				layoutChecklist.setVisibility(View.GONE);

				layoutSafetyGroup.setVisibility(View.VISIBLE);

				SlideAnimationUtil.slideInFromLeft(this, layoutSafetyGroup);
				break;
			case VIEW_CHECKLIST:
				SlideAnimationUtil.slideOutToLeft(this, layoutSafetyGroup);
				layoutSafetyGroup.setVisibility(View.GONE);

				layoutChecklistTitle.setVisibility(View.VISIBLE);
				layoutChecklist.setVisibility(View.VISIBLE);

				SlideAnimationUtil.slideInFromRight(this, layoutChecklist);
				break;
		}
	}

	/**
	 * Backing list for the dialog's adapter; it is recreated each time the dialog opens, so
	 * numbering restarts at 1.
	 */
	List<String> violations;
	OnHandleClickListener mClickListener = new OnHandleClickListener() {
		@Override
		public void handleItem(int ActionId, List<String> selections) {
			// 1057 moves to the checklist and 1058 builds a new inspection dialog; any other id is
			// ignored.
			if (ActionId == 1057) {
				SetState(1);
			} else if (ActionId == 1058) {
				dlgInspection = new Dialog(ScheduledInspection.this, R.style.TransparentProgressDialog);
				dlgInspection.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlgInspection.setCancelable(true);
				// Clears any cancel listener, so cancelling only closes the dialog.
				dlgInspection.setOnCancelListener(null);

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With a null root the attach flag has no effect, and the inflated view stays
				// unattached until setContentView.
				View v = vi.inflate(R.layout.dialog_inspection_checklist, null, true);
				layoutPassed = (LinearLayout) v.findViewById(R.id.layoutPassed);
				// Every new dialog starts in the passed state, with done and violations hidden
				// until a violation result arrives.
				layoutPassed.setVisibility(View.VISIBLE);
				layoutDone = (LinearLayout) v.findViewById(R.id.layoutDone);
				layoutDone.setVisibility(View.GONE);
				layoutViolations = (LinearLayout) v.findViewById(R.id.layoutViolations);
				layoutViolations.setVisibility(View.GONE);
				lblTotalViolations = (TextView) v.findViewById(R.id.lblTotalViolations);

				Button imgPassed = (Button) v.findViewById(R.id.imgPassed);
				imgPassed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dlgInspection.dismiss();
					}
				});

				Button imgDone = (Button) v.findViewById(R.id.imgDone);
				imgDone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dlgInspection.dismiss();
					}
				});

				Button imgViolation = (Button) v.findViewById(R.id.imgViolation);
				imgViolation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(ScheduledInspection.this, NewIncident.class);
						// Request code 0; the result is read in onActivityResult, which ignores
						// the code.
						startActivityForResult(intent, 0);
					}
				});

				violations = new ArrayList<String>();
				ListView lstViolations = (ListView) v.findViewById(R.id.lstViolations);
				// The adapter holds the same list that onActivityResult appends to, so
				// notifyDataSetChanged there shows the new row.
				mInspections = new InspectionIncidentAdapter(ScheduledInspection.this, violations, mClickListener);
				lstViolations.setAdapter(mInspections);

				dlgInspection.setContentView(v);
				Utils.showFullScreen(dlgInspection);
			}
		}
	};
}
