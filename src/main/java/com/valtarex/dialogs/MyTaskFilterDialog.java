/*
 * Shows a full-screen dialog for editing a task-list filter and hands the edited filter back
 * through an OnHandleClickListener. The filter travels as a list of ten strings. create() copies
 * each entry into its control, and Filter() reads the controls back into a new list in the same
 * order and passes it with code 1060 to the listener. Touching a date field opens a calendar
 * popup, which checks the From/To pair before writing. The scan buttons start a barcode scan, and
 * SetResult writes its result into the field recorded earlier in selectedControl. create() must
 * run before any other method, since it builds the dialog and binds every view field.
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
import com.valtarex.db.TaskRepository;
import com.valtarex.db.inv_LocationRepository;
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

public class MyTaskFilterDialog {
    Context context;

    /**
     * Filter values passed in by the caller and read only in create(). Indices 0 to 9 hold id,
     * manager, location, days remaining, check state, start-from, start-to, end-from, end-to and
     * cost code.
     */
    List<String> filter;
    View mView;
    /**
     * Calendar popup shown by the latest ShowTaskDateDialog call. onDayPress closes the popup
     * through this field, and each new popup replaces it.
     */
    AlertDialog pwDialog;

    OnHandleClickListener mClickListener;

    DatabaseHelper dbHelper;
    inv_LocationRepository locationRepo;
    TaskRepository taskRepo;

    public Dialog dialog;

    /**
     * Chooses the field for the next scan result. It is 0 until a scan button is pressed, 1 means
     * txtId, 2 means txtCostCode, and 3 makes SetResult use whichever of the two has focus.
     */
    int selectedControl = 0;

    EditText txtId;
    SearchableSpinner spManager;
    SearchableSpinner spLocation;
    EditText txtDaysRemaining;
    SwitchButton sbCheck;
    EditText txtStartDateFrom;
    Button btnClearStartDateFrom;
    EditText txtStartDateTo;
    Button btnClearStartDateTo;
    EditText txtEndDateFrom;
    Button btnClearEndDateFrom;
    EditText txtEndDateTo;
    Button btnClearEndDateTo;
    EditText txtCostCode;

    /**
     * Opens the calendar for the touched date field on ACTION_DOWN only, so one tap opens one
     * popup rather than one per move or up event.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if(v.getId() == R.id.txtStartDateFrom && action == MotionEvent.ACTION_DOWN) {
                ShowTaskDateDialog(R.id.txtStartDateFrom, txtStartDateFrom.getText().toString());
            }
            else if(v.getId() == R.id.txtStartDateTo && action == MotionEvent.ACTION_DOWN) {
                ShowTaskDateDialog(R.id.txtStartDateTo, txtStartDateTo.getText().toString());
            }
            else if(v.getId() == R.id.txtEndDateFrom && action == MotionEvent.ACTION_DOWN) {
                ShowTaskDateDialog(R.id.txtEndDateFrom, txtEndDateFrom.getText().toString());
            }
            else if(v.getId() == R.id.txtEndDateTo && action == MotionEvent.ACTION_DOWN) {
                ShowTaskDateDialog(R.id.txtEndDateTo, txtEndDateTo.getText().toString());
            }

            // Returning false leaves the event unconsumed, so the EditText still handles the touch
            // itself.
            return false;
        }
    };

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btnScanId) {
                // Recorded before the permission check, so it stays set even when no scan starts.
                selectedControl = 1;
                if(MyPermissions.checkCameraPermission(context)) {
                    // The cast needs the context to be an Activity; any other Context throws
                    // ClassCastException here.
                    IntentIntegrator integrator = new IntentIntegrator((Activity) context);
                    integrator.initiateScan();
                }
            }
            else if(v.getId() == R.id.btnScanCostCode) {
                selectedControl = 2;
                if(MyPermissions.checkCameraPermission(context)) {
                    IntentIntegrator integrator = new IntentIntegrator((Activity) context);
                    integrator.initiateScan();
                }
            }
            else if(v.getId() == R.id.btnClearStartDateFrom) {
                // Empty text is what Filter() sends as no bound, and hiding the button matches the
                // empty state set up in create().
                txtStartDateFrom.setText("");
                btnClearStartDateFrom.setVisibility(View.GONE);
            }
            else if(v.getId() == R.id.btnClearStartDateTo) {
                txtStartDateTo.setText("");
                btnClearStartDateTo.setVisibility(View.GONE);
            }
            else if(v.getId() == R.id.btnClearEndDateFrom) {
                txtEndDateFrom.setText("");
                btnClearEndDateFrom.setVisibility(View.GONE);
            }
            else if(v.getId() == R.id.btnClearEndDateTo) {
                txtEndDateTo.setText("");
                btnClearEndDateTo.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only stores the arguments and opens the repositories on one shared DatabaseHelper; no views
     * exist until create() is called.
     */
    public MyTaskFilterDialog(Context context, List<String> filter, OnHandleClickListener clickListener) {
        this.context = context;
        this.filter = filter;
        mClickListener = clickListener;

        dbHelper = new DatabaseHelper(context);
        locationRepo = new inv_LocationRepository(dbHelper);
        taskRepo = new TaskRepository(dbHelper);
    }

    public void create() {
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelling with back closes the dialog without calling Filter(), just as the Cancel
        // button does.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.dialog_filter_my_tasks, null,
                true);

        // Position 0 is "All", which Reset selects and which create() treats as no manager filter.
        // The remaining entries come from SelectMyByField keyed by the stored ForemanId setting.
        List<String> listManager = new ArrayList<>();
        listManager.add("All");
        listManager.addAll(taskRepo.SelectMyByField(dbHelper.getValue(DatabaseHelper.SettingKey.ForemanId), "AssignedManager.FullName"));

        List<String> listLocation = new ArrayList<>();
        listLocation.add("All");
        listLocation.addAll(taskRepo.SelectMyByField(dbHelper.getValue(DatabaseHelper.SettingKey.ForemanId), "inv_Location.locationName"));

        txtId = (EditText) mView.findViewById(R.id.txtId);
        Button btnScanId = (Button) mView.findViewById(R.id.btnScanId);
        btnScanId.setOnClickListener(mOnClickListener);
        // Each filter.get(i).equals call needs at least ten non-null entries. A shorter list
        // throws IndexOutOfBoundsException, and a null entry throws NullPointerException.
        if(!filter.get(0).equals(""))
            txtId.setText(filter.get(0));

        spManager = (SearchableSpinner) mView.findViewById(R.id.spManager);
        SpinnerAdapter adapterManager = new SpinnerAdapter(context, R.layout.spinner_textview, listManager);
        spManager.setAdapter(adapterManager);
        if(!filter.get(1).equals("All")) {
            // Stores the matched position as the adapter's selected item and also selects it in
            // the spinner. The saved value has to be found by positionOfValue in listManager.
            int position = adapterManager.selected = adapterManager.positionOfValue(filter.get(1));
            spManager.setSelection(position);
        }

        spLocation = (SearchableSpinner) mView.findViewById(R.id.spLocation);
        SpinnerAdapter adapterLocation = new SpinnerAdapter(context, R.layout.spinner_textview, listLocation);
        spLocation.setAdapter(adapterLocation);
        if(!filter.get(2).equals("All")) {
            int position = adapterLocation.selected = adapterLocation.positionOfValue(filter.get(2));
            spLocation.setSelection(position);
        }

        txtDaysRemaining = (EditText) mView.findViewById(R.id.txtDaysRemaining);
        if(!filter.get(3).equals(""))
            txtDaysRemaining.setText(filter.get(3));

        sbCheck = (SwitchButton) mView.findViewById(R.id.sbCheck);
        // Boolean.valueOf gives true only for "true" in any letter case, so an empty or other
        // entry leaves the switch off.
        sbCheck.setChecked(Boolean.valueOf(filter.get(4)));

        txtStartDateFrom = (EditText) mView.findViewById(R.id.txtStartDateFrom);
        txtStartDateFrom.setOnTouchListener(mOnTouchListener);
        btnClearStartDateFrom = (Button) mView.findViewById(R.id.btnClearStartDateFrom);
        btnClearStartDateFrom.setOnClickListener(mOnClickListener);
        // The saved date is converted with Utils.parseDate for display, and the clear button is
        // shown only if that succeeds. A ParseException leaves the field empty and the button
        // unchanged. The same pattern repeats for the other three date fields.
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

        txtCostCode = (EditText) mView.findViewById(R.id.txtCostCode);
        Button btnScanCostCode = (Button) mView.findViewById(R.id.btnScanCostCode);
        btnScanCostCode.setOnClickListener(mOnClickListener);
        if(!filter.get(9).equals(""))
            txtCostCode.setText(filter.get(9));

        // Reset clears every control and applies the result at once. The listener therefore
        // receives "", "All", "All", "", "false", four empty dates and "".
        Button btnReset = (Button) mView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                txtCostCode.setText("");

                // The dialog is dismissed before Filter() runs, but the view fields still hold
                // their controls, so the values are read as shown.
                dialog.dismiss();
                Filter();
            }
        });

        Button btnCancel = (Button) mView.findViewById(R.id.btnCancel);
        // Cancel only dismisses, so the listener is not called and no new filter is produced.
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
     * Builds the ten-entry list in the same order create() reads it, then hands it to
     * mClickListener with code 1060.
     */
    public void Filter() {
        List<String> filter = new ArrayList<>();
        // Id and cost code are trimmed, but days remaining is passed as typed.
        filter.add(txtId.getText().toString().trim());
        // The spinner items are Strings from the manager list, so the cast holds. "All" is passed
        // on as plain text.
        filter.add((String) spManager.getSelectedItem());
        filter.add((String) spLocation.getSelectedItem());
        filter.add(txtDaysRemaining.getText().toString());
        filter.add(String.valueOf(sbCheck.isChecked()));
        // Each date field is converted back with Utils.formatDate. Empty text stays empty, and
        // text that throws ParseException becomes "", so entries 5 to 8 are either formatDate's
        // result or "".
        String startFrom = txtStartDateFrom.getText().toString();
        if(startFrom.equals(""))
            filter.add(startFrom);
        else {
            try {
                filter.add(Utils.formatDate(dbHelper, startFrom));
            } catch (ParseException e) {
                filter.add("");
            }
        }
        String startTo = txtStartDateTo.getText().toString();
        if(startTo.equals(""))
            filter.add(startTo);
        else {
            try {
                filter.add(Utils.formatDate(dbHelper, startTo));
            } catch (ParseException e) {
                filter.add("");
            }
        }
        String endFrom = txtEndDateFrom.getText().toString();
        if(endFrom.equals(""))
            filter.add(endFrom);
        else {
            try {
                filter.add(Utils.formatDate(dbHelper, endFrom));
            } catch (ParseException e) {
                filter.add("");
            }
        }
        String endTo = txtEndDateTo.getText().toString();
        if(endTo.equals(""))
            filter.add(endTo);
        else {
            try {
                filter.add(Utils.formatDate(dbHelper, endTo));
            } catch (ParseException e) {
                filter.add("");
            }
        }
        filter.add(txtCostCode.getText().toString().trim());

        // The listener receives a freshly built list; the list given to the constructor is not
        // changed.
        mClickListener.handleItem(1060, filter);
    }

    /**
     * Writes a scan result into the field chosen by selectedControl, then applies the filter and
     * closes the dialog, so a scan filters at once without pressing Set. Any other value,
     * including the initial 0, does nothing.
     */
    public void SetResult(String result) {
        switch (selectedControl) {
            case 1:
                txtId.setText(result);
                Filter();
                dialog.dismiss();
                break;
            case 2:
                txtCostCode.setText(result);
                Filter();
                dialog.dismiss();
                break;
            // If neither field has focus, the result is dropped, but the filter is still applied
            // and the dialog closed.
            case 3:
                if(txtId.hasFocus())
                    txtId.setText(result);
                else if(txtCostCode.hasFocus())
                    txtCostCode.setText(result);
                Filter();
                dialog.dismiss();
                break;
        }
    }

    /**
     * viewId names the date field being edited, and value is its current text, which preselects
     * the calendar day. Text that fails to parse opens the calendar with no day preselected.
     */
    public void ShowTaskDateDialog(final int viewId, String value) {
        Date dateSelected;
        try {
            dateSelected = Utils.getDate(dbHelper, value);
        } catch (ParseException e) {
            dateSelected = null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        final View vEvent = factory.inflate(R.layout.calendar_dialog, null);
        builder.setIcon(android.R.drawable.ic_input_get);

        final CalendarView calendarView = (CalendarView) vEvent.findViewById(R.id.calendar_view);
        if(dateSelected != null)
            calendarView.SetDate(dateSelected);

        calendarView.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDayPress(Date date) {
                // A null day closes the popup without changing the field.
                if(date == null) {
                    pwDialog.dismiss();
                    return;
                }

                // The picked day is checked against the current text of the other bound of the
                // same range. A From field is compared with its To field, and a To field with its
                // From field.
                Date dateFrom = null;
                Date dateTo = null;

                DateFormat format = Utils.getDateFormat(dbHelper);
                try {
                    if(viewId == R.id.txtStartDateFrom) {
                        dateFrom = date;
                        dateTo = Utils.getDate(dbHelper, txtStartDateTo.getText().toString());
                    }
                    else if(viewId == R.id.txtEndDateFrom) {
                        dateFrom = date;
                        dateTo = Utils.getDate(dbHelper, txtEndDateTo.getText().toString());
                    }
                    else if(viewId == R.id.txtStartDateTo) {
                        dateFrom = Utils.getDate(dbHelper, txtStartDateFrom.getText().toString());
                        dateTo = date;
                    }
                    else {
                        dateFrom = Utils.getDate(dbHelper, txtEndDateFrom.getText().toString());
                        dateTo = date;
                    }

                    // Example: picking a start-from day later than the day shown in start-to fails
                    // here, shows the message and keeps the old text.
                    if(!isDateValid(dateFrom, dateTo)) {
                        Utils.showMessage(context, "Incorrect Date", "From Date cannot be greater than To Date");
                        pwDialog.dismiss();
                        return;
                    }
                } catch (ParseException e) {
                }

                // If parsing the other bound throws ParseException, the check is skipped and the
                // picked date is written anyway.
                TextView txtDate = (TextView) mView.findViewById(viewId);
                txtDate.setText(format.format(date));

                // The clear button appears once the field holds a date, matching the state
                // create() sets for a parsed saved value.
                if(viewId == R.id.txtStartDateFrom)
                    btnClearStartDateFrom.setVisibility(View.VISIBLE);
                else if(viewId == R.id.txtStartDateTo)
                    btnClearStartDateTo.setVisibility(View.VISIBLE);
                else if (viewId == R.id.txtEndDateFrom)
                    btnClearEndDateFrom.setVisibility(View.VISIBLE);
                else if (viewId == R.id.txtEndDateTo)
                    btnClearEndDateTo.setVisibility(View.VISIBLE);

                pwDialog.dismiss();
            }
        });

        builder.setView(vEvent);
        builder.setCancelable(true);
        builder.setInverseBackgroundForced(true);
        builder.create();

        // Keeping the shown dialog in pwDialog is what lets onDayPress close it.
        pwDialog = builder.show();
    }

    /**
     * True when dateFrom is earlier than dateTo, or when both fall on the same calendar day
     * whatever their times. Both must be non-null, since Calendar.setTime reads the time from its
     * argument.
     */
    public boolean isDateValid(Date dateFrom, Date dateTo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, c.get(Calendar.DAY_OF_MONTH));
        c.set(Calendar.MONTH, c.get(Calendar.MONTH));
        c.set(Calendar.YEAR, c.get(Calendar.YEAR));

        Calendar cDateFrom = Calendar.getInstance();
        cDateFrom.setTime(dateFrom);
        Calendar cDateTo = Calendar.getInstance();
        cDateTo.setTime(dateTo);

        // Example: from and to on the same day at 14:00 and 09:00 make before() false, but
        // matching YEAR and DAY_OF_YEAR set isEqual, so the pair is valid.
        boolean isEqual = false;
        if(cDateFrom.get(Calendar.YEAR) == cDateTo.get(Calendar.YEAR) && cDateFrom.get(Calendar.DAY_OF_YEAR) == cDateTo.get(Calendar.DAY_OF_YEAR))
            isEqual = true;

        return dateFrom.before(dateTo) || isEqual;
    }
}
