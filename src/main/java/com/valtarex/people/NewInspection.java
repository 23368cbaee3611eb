/*
 * Walks an inspection through two panes: a list of safety groups, added one at a time from a fixed
 * set of seven names, and a fixed checklist shown once a group is picked. Both list adapters
 * report picks through one shared handler. A group pick switches panes through SetState, while a
 * checklist pick opens a dialog where the item is marked passed or done, or a violation is
 * recorded by launching NewIncident. onActivityResult counts each OK return as one more violation
 * in the open dialog, using view fields stored when that dialog was built. Back moves from the
 * checklist to the groups, and from the groups closes the activity.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.ChecklistAdapter;
import com.valtarex.adapters.InspectionIncidentAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SafetyGroupAdapter;
import com.valtarex.adapters.SelectSafetyGroupAdapter;
import com.valtarex.adapters.SlideAnimationUtil;
import com.valtarex.adapters.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewInspection extends BaseActivity implements OnClickListener {
    /**
     * The constants double as pane indexes; onBackPressed relies on VIEW_CHECKLIST being exactly
     * one more than VIEW_SAFETY_GROUPS.
     */
    public static final int VIEW_SAFETY_GROUPS = 0;
    public static final int VIEW_CHECKLIST = 1;
    int _state = VIEW_SAFETY_GROUPS;
    Button btnSave;
    ListView lstSafetyGroups, lstChecklist;
    TextView lblPlus, lblAddSafetyGroup, lblTotalViolations;
    LinearLayout layoutChecklistTitle, layoutSafetyGroup, layoutChecklist, layoutPassed, layoutDone, layoutViolations;
    SafetyGroupAdapter mSafetyGroups;
    InspectionIncidentAdapter mInspections;
    /**
     * tmpSafetyGroups holds all seven names; safetyGroups holds those added so far, always in the
     * same order as a leading part of it.
     */
    List<String> safetyGroups, tmpSafetyGroups, violations;
    /**
     * This dialog and the layout, label, list and adapter fields are rebound each time a checklist
     * item is picked, so onActivityResult always writes into the newest dialog.
     */
    Dialog dlgInspection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_inspection);

        String[] safety = {"Eye & Face Protection", "Sanitation",
                "Ventilation",
                "Retention of DOT markings, placards and label",
                "Hazard communication", "Ionizing radiation",
                "Occupational noise exposure"};
        // Arrays.asList gives a fixed-size list, which is only read here.
        tmpSafetyGroups = Arrays.asList(safety);
        safetyGroups = new ArrayList<String>();

        lblPlus = (TextView) findViewById(R.id.lblPlus);
        lblPlus.setOnClickListener(this);
        lblAddSafetyGroup = (TextView) findViewById(R.id.lblAddSafetyGroup);
        lblAddSafetyGroup.setOnClickListener(this);
        layoutChecklistTitle = (LinearLayout) findViewById(R.id.layoutChecklistTitle);
        layoutSafetyGroup = (LinearLayout) findViewById(R.id.layoutSafetyGroup);
        layoutChecklist = (LinearLayout) findViewById(R.id.layoutChecklist);

        lstSafetyGroups = (ListView) findViewById(R.id.lstSafetyGroups);
        mSafetyGroups = new SafetyGroupAdapter(this, safetyGroups,
                mClickListener);
        lstSafetyGroups.setAdapter(mSafetyGroups);

        lstChecklist = (ListView) findViewById(R.id.lstChecklist);
        String[] list = {"Eye protection with side protection",
                "Face Protection", "Protection against Radiant Energy",
                "Filter lenses shade number", "Laser safety goggles",
                "Shade number for welding filter", "Welding helmet"};
        List<String> checklist = Arrays.asList(list);
        // The checklist adapter shares the handler; its picks arrive with id 1058 and open the
        // checklist dialog.
        ChecklistAdapter mChecklist = new ChecklistAdapter(this, checklist,
                mClickListener);
        lstChecklist.setAdapter(mChecklist);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
    }

    OnHandleClickListener mClickListener = new OnHandleClickListener() {

        @Override
        public void handleItem(int id, List<String> json) {
            // 1057: a safety group was picked, 1058: a checklist item was picked
            if (id == 1057) {
                SetState(VIEW_CHECKLIST);
            } else if (id == 1058) {
                dlgInspection = new Dialog(NewInspection.this, R.style.TransparentProgressDialog);
                dlgInspection.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlgInspection.setCancelable(true);
                dlgInspection.setOnCancelListener(null);
                LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = factory.inflate(R.layout.dialog_inspection_checklist, null, true);
                // A new dialog starts in the passed state; done and the violations list appear
                // only after the first OK return from an incident.
                layoutPassed = view.findViewById(R.id.layoutPassed);
                layoutPassed.setVisibility(View.VISIBLE);
                layoutDone = view.findViewById(R.id.layoutDone);
                layoutDone.setVisibility(View.GONE);
                layoutViolations = view.findViewById(R.id.layoutViolations);
                layoutViolations.setVisibility(View.GONE);
                lblTotalViolations = view.findViewById(R.id.lblTotalViolations);

                Button btnPassed = view.findViewById(R.id.imgPassed);
                btnPassed.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlgInspection.dismiss();
                    }
                });
                Button btnDone = view.findViewById(R.id.imgDone);
                btnDone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlgInspection.dismiss();
                    }
                });
                Button btnViolation = view.findViewById(R.id.imgViolation);
                btnViolation.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NewInspection.this, NewIncident.class);
                        // Request code 0 is not checked on return; onActivityResult looks only at
                        // the result code and whether this dialog is still showing.
                        startActivityForResult(intent, 0);
                    }
                });

                // A fresh list per dialog, so the violation count restarts at zero for each
                // checklist item opened.
                violations = new ArrayList<String>();
                ListView lstViolations = view.findViewById(R.id.lstViolations);
                mInspections = new InspectionIncidentAdapter(NewInspection.this, violations, mClickListener);
                lstViolations.setAdapter(mInspections);

                dlgInspection.setContentView(view);
                Utils.showFullScreen(dlgInspection);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // From the checklist (state 1) the pre-decrement gives 0 and SetState shows the groups;
        // from the groups (state 0) the activity finishes.
        if (_state > 0) {
            SetState(--_state);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.lblPlus || view.getId() == R.id.lblAddSafetyGroup) {
            final Dialog dialog = new Dialog(this,
                    R.style.TransparentProgressDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(null);
            LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = factory.inflate(R.layout.dialog_add_safety_group, null,
                    true);
            Button btnSave = (Button) v.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // With seven names, successive saves add the entries at indexes 0 to 6 in
                    // turn. Once seven are listed, the condition fails and a save only closes the
                    // dialog.
                    if (safetyGroups.size() < tmpSafetyGroups.size()) {
                        safetyGroups.add(tmpSafetyGroups.get(safetyGroups.size()));
                        mSafetyGroups.notifyDataSetChanged();
                    }
                }
            });
            Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ListView lstChecklist = (ListView) v
                    .findViewById(R.id.lstAddSafetyGroups);
            // The dialog lists all seven names; the save above adds the next name by position
            // rather than by reading a choice from this list.
            SelectSafetyGroupAdapter adapter = new SelectSafetyGroupAdapter(
                    NewInspection.this, tmpSafetyGroups, mClickListener);
            lstChecklist.setAdapter(adapter);
            dialog.setContentView(v);
            Utils.showFullScreen(dialog);
        } else if (view.getId() == R.id.btnSave) {
            finish();
        }
    }

    // returning from a recorded incident while the checklist dialog is open counts one violation
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // dlgInspection is null until the first checklist item is picked. After the dialog is
        // dismissed, isShowing is false and returns are ignored, as are cancelled incidents.
        if (resultCode == RESULT_OK && dlgInspection != null && dlgInspection.isShowing()) {
            layoutPassed.setVisibility(View.GONE);
            layoutDone.setVisibility(View.VISIBLE);
            layoutViolations.setVisibility(View.VISIBLE);
            // Example: with two violations listed, the label shows 3 and "Violation 3" is
            // appended, keeping the label equal to the list size.
            lblTotalViolations.setText(String.valueOf(violations.size() + 1));
            violations.add("Violation " + String.valueOf(violations.size() + 1));
            mInspections.notifyDataSetChanged();
        }
    }

    /**
     * Stores the state and animates between the panes; a value other than the two constants only
     * updates _state.
     */
    public void SetState(int state) {
        _state = state;
        switch (_state) {
            case VIEW_SAFETY_GROUPS:
                // The outgoing pane is animated before it is hidden and the incoming one is made
                // visible before it slides in, so both animations run on views in the layout.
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
            default:
                break;
        }
    }
}
