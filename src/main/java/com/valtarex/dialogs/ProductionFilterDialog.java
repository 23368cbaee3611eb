/*
 * Builds a full-screen dialog for filtering one project's production records, prefilled from a
 * ten-entry list of current filter values. On Set or Reset it hands the chosen values back to the
 * caller's OnHandleClickListener as a new list in the same order. create must run before Filter,
 * SetResult or the date popup, because it inflates the view and binds every field they read.
 * Touching any of the four date fields opens a calendar popup that keeps each From day no later
 * than its To day. Each date field has a clear button that is made visible when the field gets a
 * date and hidden when it is emptied.
 */
package com.valtarex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtarex.adapters.CalendarView;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SpinnerAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProductionRepository;
import com.valtarex.people.R;
import com.valtarex.toggle.SwitchButton;
import com.valtarex.views.SearchableSpinner;
import com.google.zxing.integration.android.IntentIntegrator;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProductionFilterDialog {
    /**
     * The Dialog built by create; it is null until create runs, and the Reset, Cancel and Set
     * buttons all dismiss it.
     */
    public Dialog dialog;

    EditText txtId;
    EditText txtDaysRemaining;
    EditText txtStartDateFrom;
    EditText txtStartDateTo;
    EditText txtEndDateFrom;
    EditText txtEndDateTo;
    SearchableSpinner spManager;
    SearchableSpinner spLocation;
    SearchableSpinner spSubContractor;
    SwitchButton sbCheck;

    Button btnClearStartDateFrom;
    Button btnClearStartDateTo;
    Button btnClearEndDateFrom;
    Button btnClearEndDateTo;

    /**
     * Calendar popup currently shown by ShowTaskDateDialog. It is kept as a field so that the
     * day-press handler, which is built before the popup exists, can dismiss it.
     */
    AlertDialog pwDialog;
    Context context;
    String ProjectId;
    /**
     * Current filter values by position: 0 ID, 1 manager, 2 location, 3 days remaining, 4 the
     * switch as "true"/"false", 5 to 8 the start-from, start-to, end-from and end-to dates, and 9
     * subcontractor. create reads all ten, so the list needs at least ten entries.
     */
    List<String> filter;
    OnHandleClickListener mClickListener;

    DatabaseHelper dbHelper;
    ProductionRepository productionRepo;

    View mView;

    /**
     * Tells SetResult which input a scan result belongs to. It is -1 until the scan button sets it
     * to 1, and SetResult acts only on 1 or 3.
     */
    public int selectedControl = -1;

    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if (v.getId() == R.id.txtStartDateFrom) {
                // Only ACTION_DOWN opens the popup, so a touch gesture, which also delivers MOVE
                // and UP events, opens it once.
                if (action == MotionEvent.ACTION_DOWN) {
                    ShowTaskDateDialog(R.id.txtStartDateFrom, txtStartDateFrom.getText().toString());
                }
            } else if (v.getId() == R.id.txtStartDateTo) {
                if (action == MotionEvent.ACTION_DOWN) {
                    ShowTaskDateDialog(R.id.txtStartDateTo, txtStartDateTo.getText().toString());
                }
            } else if (v.getId() == R.id.txtEndDateFrom) {
                if (action == MotionEvent.ACTION_DOWN) {
                    ShowTaskDateDialog(R.id.txtEndDateFrom, txtEndDateFrom.getText().toString());
                }
            } else if (v.getId() == R.id.txtEndDateTo) {
                if (action == MotionEvent.ACTION_DOWN) {
                    ShowTaskDateDialog(R.id.txtEndDateTo, txtEndDateTo.getText().toString());
                }
            }

            // Returning false leaves the event unconsumed, so the EditText still gets its normal
            // touch handling.
            return false;
        }
    };

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btnScanId) {
                // This is set before the permission check, so it stays 1 even when no scan starts.
                selectedControl = 1;

                // When the camera check returns false, no scan is started here. The cast below
                // requires the context to be an Activity.
                if (MyPermissions.checkCameraPermission(context)) {
                    IntentIntegrator scanIntegrator = new IntentIntegrator((Activity) context);
                    scanIntegrator.initiateScan();
                }

            } else if (v.getId() == R.id.btnClearStartDateFrom) {
                // Each clear button empties its date field and hides itself, and Filter then sends
                // an empty string for that position.
                txtStartDateFrom.setText("");
                btnClearStartDateFrom.setVisibility(View.GONE);
            } else if (v.getId() == R.id.btnClearStartDateTo) {
                txtStartDateTo.setText("");
                btnClearStartDateTo.setVisibility(View.GONE);
            } else if (v.getId() == R.id.btnClearEndDateFrom) {
                txtEndDateFrom.setText("");
                btnClearEndDateFrom.setVisibility(View.GONE);
            } else if (v.getId() == R.id.btnClearEndDateTo) {
                txtEndDateTo.setText("");
                btnClearEndDateTo.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only stores its arguments and opens the repository; no views exist until create is called.
     */
    public ProductionFilterDialog(Context context, String ProjectId, List<String> filter, OnHandleClickListener clickListener) {
        this.context = context;
        this.filter = filter;
        this.ProjectId = ProjectId;
        this.mClickListener = clickListener;

        dbHelper = new DatabaseHelper(context);
        productionRepo = new ProductionRepository(dbHelper);
    }

    public void create() {
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Cancelling only closes the dialog; with no cancel listener, Filter is not called, the
        // same as with the Cancel button.
        dialog.setOnCancelListener(null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.dialog_filter_productions_new, null, true);

        // Each spinner list starts with "All" at index 0, followed by the values the repository
        // returns for that column of this project. Index 0 is what Reset selects and what the
        // prefill checks below skip.
        List<String> resources = new ArrayList<>();
        resources.add("All");
        resources.addAll(productionRepo.SelectByField(ProjectId,"FullName"));

        List<String> locations = new ArrayList<>();
        locations.add("All");
        locations.addAll(productionRepo.SelectByField(ProjectId,"LocationName"));

        List<String> contractors = new ArrayList<>();
        contractors.add("All");
        contractors.addAll(productionRepo.SelectByField(ProjectId,"ContractorName"));

        txtId = (EditText) mView.findViewById(R.id.txtId);

        Button btnScanId = (Button) mView.findViewById(R.id.btnScanId);
        btnScanId.setOnClickListener(mOnClickListener);

        // Positions 0 and 3 use an empty string for "no value", while the spinner positions 1, 2
        // and 9 use "All".
        if(!filter.get(0).equals("")) {
            txtId.setText(filter.get(0));
        }

        spManager = (SearchableSpinner) mView.findViewById(R.id.spManager);
        SpinnerAdapter adapter = new SpinnerAdapter(context, R.layout.spinner_textview, resources);
        spManager.setAdapter(adapter);
        if(!filter.get(1).equals("All")) {
            // The index that positionOfValue finds for the stored name goes to both the adapter's
            // selected field and the spinner.
            int index = adapter.positionOfValue(filter.get(1));
            adapter.selected = index;
            spManager.setSelection(index);
        }

        spLocation = (SearchableSpinner) mView.findViewById(R.id.spLocation);
        adapter = new SpinnerAdapter(context, R.layout.spinner_textview, locations);
        spLocation.setAdapter(adapter);
        if(!filter.get(2).equals("All")) {
            int index = adapter.positionOfValue(filter.get(2));
            adapter.selected = index;
            spLocation.setSelection(index);
        }

        txtDaysRemaining = (EditText) mView.findViewById(R.id.txtDaysRemaining);
        if(!filter.get(3).equals("")) {
            txtDaysRemaining.setText(filter.get(3));
        }

        sbCheck = (SwitchButton) mView.findViewById(R.id.sbCheck);
        // Boolean.valueOf gives true only for "true" in any letter case, so an empty or other
        // string leaves the switch off.
        sbCheck.setChecked(Boolean.valueOf(filter.get(4)));

        txtStartDateFrom = (EditText) mView.findViewById(R.id.txtStartDateFrom);
        txtStartDateFrom.setOnTouchListener(mOnTouchListener);

        btnClearStartDateFrom = (Button) mView.findViewById(R.id.btnClearStartDateFrom);
        btnClearStartDateFrom.setOnClickListener(mOnClickListener);

        // Stored dates are converted for display with Utils.parseDate. If that throws
        // ParseException, the field is left empty and its clear button is not made visible, so an
        // unreadable stored date acts like no date.
        if(!filter.get(5).equals("")) {
            try {
                txtStartDateFrom.setText(Utils.parseDate(dbHelper, filter.get(5)));
                btnClearStartDateFrom.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                txtStartDateFrom.setText("");
            }
        }

        txtStartDateTo = (EditText) mView.findViewById(R.id.txtStartDateTo);
        txtStartDateTo.setOnTouchListener(mOnTouchListener);

        btnClearStartDateTo = (Button) mView.findViewById(R.id.btnClearStartDateTo);
        btnClearStartDateTo.setOnClickListener(mOnClickListener);

        if(!filter.get(6).equals("")) {
            try {
                txtStartDateTo.setText(Utils.parseDate(dbHelper, filter.get(6)));
                btnClearStartDateTo.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                txtStartDateTo.setText("");
            }
        }

        txtEndDateFrom = (EditText) mView.findViewById(R.id.txtEndDateFrom);
        txtEndDateFrom.setOnTouchListener(mOnTouchListener);

        btnClearEndDateFrom = (Button) mView.findViewById(R.id.btnClearEndDateFrom);
        btnClearEndDateFrom.setOnClickListener(mOnClickListener);

        if(!filter.get(7).equals("")) {
            try {
                txtEndDateFrom.setText(Utils.parseDate(dbHelper, filter.get(7)));
                btnClearEndDateFrom.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                txtEndDateFrom.setText("");
            }
        }

        txtEndDateTo = (EditText) mView.findViewById(R.id.txtEndDateTo);
        txtEndDateTo.setOnTouchListener(mOnTouchListener);

        btnClearEndDateTo = (Button) mView.findViewById(R.id.btnClearEndDateTo);
        btnClearEndDateTo.setOnClickListener(mOnClickListener);

        if(!filter.get(8).equals("")) {
            try {
                txtEndDateTo.setText(Utils.parseDate(dbHelper, filter.get(8)));
                btnClearEndDateTo.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                txtEndDateTo.setText("");
            }
        }

        spSubContractor = (SearchableSpinner) mView.findViewById(R.id.spSubContractor);
        adapter = new SpinnerAdapter(context, R.layout.spinner_textview, contractors);
        spSubContractor.setAdapter(adapter);
        // The subcontractor spinner fills position 9, last in the list, although it is set up
        // after the dates here.
        if(!filter.get(9).equals("All")) {
            int index = adapter.positionOfValue(filter.get(9));
            adapter.selected = index;
            spSubContractor.setSelection(index);
        }

        Button btnReset = (Button) mView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset empties every field, selects "All" in each spinner and hides the clear
                // buttons. It then applies the now-empty filter, so the caller receives the
                // cleared list rather than just a closed dialog.
                txtId.setText("");
                spManager.setSelection(0);
                spLocation.setSelection(0);
                txtDaysRemaining.setText("");
                sbCheck.setChecked(false);
                txtStartDateFrom.setText("");
                btnClearStartDateFrom.setVisibility(View.GONE);
                txtStartDateTo.setText("");
                btnClearStartDateTo.setVisibility(View.GONE);
                txtEndDateFrom.setText("");
                btnClearEndDateFrom.setVisibility(View.GONE);
                txtEndDateTo.setText("");
                btnClearEndDateTo.setVisibility(View.GONE);
                spSubContractor.setSelection(0);

                // Filter runs after dismiss; it only reads the views, which keep their values once
                // the dialog is closed.
                dialog.dismiss();

                Filter();
            }
        });

        Button btnCancel = (Button) mView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnSet = (Button) mView.findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Filter();
            }
        });

        dialog.setContentView(mView);
        Utils.showFullScreen(dialog);
    }

    /**
     * Collects the ten values in the same order as the list that create reads, and sends them to
     * the listener with the code 1050.
     */
    public void Filter() {
        List<String> list = new ArrayList<>();

        // Only the ID is trimmed; days remaining goes out exactly as typed.
        list.add(txtId.getText().toString().trim());
        // The cast gives the selected string itself, which is "All" while index 0 is selected.
        list.add((String) spManager.getSelectedItem());
        list.add((String) spLocation.getSelectedItem());
        list.add(txtDaysRemaining.getText().toString());
        list.add(String.valueOf(sbCheck.isChecked()));

        String tmpDate = txtStartDateFrom.getText().toString();

        // An empty date passes through as "". A non-empty one is converted with Utils.formatDate,
        // and if that throws ParseException an empty string is sent instead, so a date that cannot
        // be converted counts as no date.
        if(tmpDate.equals("")) {
            list.add(tmpDate);
        } else {
            try {
                tmpDate = Utils.formatDate(dbHelper, tmpDate);
                list.add(tmpDate);
            } catch (ParseException e) {
                list.add("");
            }
        }

        tmpDate = txtStartDateTo.getText().toString();

        if(tmpDate.equals("")) {
            list.add(tmpDate);
        } else {
            try {
                tmpDate = Utils.formatDate(dbHelper, tmpDate);
                list.add(tmpDate);
            } catch (ParseException e) {
                list.add("");
            }
        }

        tmpDate = txtEndDateFrom.getText().toString();

        if(tmpDate.equals("")) {
            list.add(tmpDate);
        } else {
            try {
                tmpDate = Utils.formatDate(dbHelper, tmpDate);
                list.add(tmpDate);
            } catch (ParseException e) {
                list.add("");
            }
        }

        tmpDate = txtEndDateTo.getText().toString();

        if(tmpDate.equals("")) {
            list.add(tmpDate);
        } else {
            try {
                tmpDate = Utils.formatDate(dbHelper, tmpDate);
                list.add(tmpDate);
            } catch (ParseException e) {
                list.add("");
            }
        }

        list.add((String) spSubContractor.getSelectedItem());

        mClickListener.handleItem(1050, list);
    }

    /**
     * Takes scanned text. With selectedControl 1 it always replaces the ID, and with 3 only when
     * the ID field has focus. In both cases it then sends the filter and closes the dialog; any
     * other value does nothing.
     */
    public void SetResult(String scanContent) {
        switch (selectedControl) {
            case 1:
                txtId.setText(scanContent);
                Filter();
                dialog.dismiss();
                break;
            case 3:
                if(txtId.hasFocus()) {
                    txtId.setText(scanContent);
                }
                Filter();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Shows a calendar popup for the date field identified by ViewID. On a day press it checks the
     * range against the paired field, writes the formatted day into the field and shows that
     * field's clear button.
     */
    public void ShowTaskDateDialog(final int ViewID, String currentDate) {
        Date date = null;

        // If the current text cannot be parsed, date stays null and the calendar opens without a
        // preset day.
        try {
            date = Utils.getDate(dbHelper, currentDate);
        } catch (ParseException e) {

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.calendar_dialog, null);

        builder.setIcon(android.R.drawable.ic_input_get);

        CalendarView calendarView = (CalendarView) view.findViewById(R.id.calendar_view);
        if (date != null) {
            calendarView.SetDate(date);
        }
        calendarView.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDayPress(Date date) {
                // A null date only closes the popup and leaves the field unchanged.
                if (date == null) {
                    pwDialog.dismiss();
                } else {
                    DateFormat formatter = Utils.getDateFormat(dbHelper);

                    try {
                        Date startDate;
                        Date endDate;

                        // Pairs the picked day with the other end of the same range: a From pick
                        // reads the matching To field, and a To pick reads the matching From
                        // field. The final else covers txtEndDateTo.
                        if (ViewID == R.id.txtStartDateFrom) {
                            startDate = date;
                            endDate = Utils.getDate(dbHelper, txtStartDateTo.getText().toString());
                        } else if (ViewID == R.id.txtEndDateFrom) {
                            startDate = date;
                            endDate = Utils.getDate(dbHelper, txtEndDateTo.getText().toString());
                        } else if (ViewID == R.id.txtStartDateTo) {
                            endDate = date;
                            startDate = Utils.getDate(dbHelper, txtStartDateFrom.getText().toString());
                        } else {
                            endDate = date;
                            startDate = Utils.getDate(dbHelper, txtEndDateFrom.getText().toString());
                        }

                        // Example: picking the 20th for start-from while start-to holds the 10th
                        // puts startDate after endDate on different days. The message is shown,
                        // the popup closes and the field keeps its old text.
                        if ((!isDateValid(startDate, endDate))) {
                            Utils.showMessage(context, "Incorrect Date", "From Date cannot be greater than To Date");
                            pwDialog.dismiss();

                            return;
                        }

                    } catch (ParseException ex) {

                    }

                    TextView txt = (TextView) mView.findViewById(ViewID);
                    txt.setText(formatter.format(date));

                    // Showing the clear button here, and hiding it in the clear and Reset
                    // handlers, keeps each button visible only while its field holds a date.
                    if(ViewID == R.id.txtStartDateFrom) {
                        btnClearStartDateFrom.setVisibility(View.VISIBLE);
                    } else if(ViewID == R.id.txtStartDateTo) {
                        btnClearStartDateTo.setVisibility(View.VISIBLE);
                    } else if(ViewID == R.id.txtEndDateFrom) {
                        btnClearEndDateFrom.setVisibility(View.VISIBLE);
                    } else if(ViewID == R.id.txtEndDateTo) {
                        btnClearEndDateTo.setVisibility(View.VISIBLE);
                    }

                    pwDialog.dismiss();
                }
            }
        });

        builder.setView(view);
        builder.setCancelable(true);
        builder.setInverseBackgroundForced(true);

        builder.create();
        // builder.show creates and displays the popup, and the returned dialog is the one
        // onDayPress dismisses.
        pwDialog = builder.show();
    }

    /**
     * Returns true when startDate is before endDate, or when both fall on the same calendar day,
     * judged by year and day of year in the default time zone. Example: 18:00 and 09:00 on the
     * same day is valid even though the start is later; the 21st against the 20th is not.
     */
    public boolean isDateValid(Date startDate, Date endDate) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.DATE, today.get(Calendar.DATE));
        today.set(Calendar.MONTH, today.get(Calendar.MONTH));
        today.set(Calendar.YEAR, today.get(Calendar.YEAR));

        Calendar reminderDate1 = Calendar.getInstance();
        reminderDate1.setTime(startDate);

        Calendar reminderDate2 = Calendar.getInstance();
        reminderDate2.setTime(endDate);

        boolean sameDay = reminderDate1.get(Calendar.YEAR) == reminderDate2.get(Calendar.YEAR) &&
                reminderDate1.get(Calendar.DAY_OF_YEAR) == reminderDate2.get(Calendar.DAY_OF_YEAR);

        return startDate.before(endDate) || sameDay;
    }
}
