/*
 * Builds a task-filter dialog whose controls are seeded from a ten-entry string list, and sends
 * the current values back as a new list of the same shape. The constructor stores the caller's
 * list, row id and listener. create() must run next: it inflates the layout, fills the three
 * spinners from TaskRepository, restores each field and wires the buttons, and every other method
 * reads the views it assigns. Filter() packs the controls into a list and passes it to the
 * listener with code 1060. Date fields open a calendar picker that rejects a range whose From day
 * falls after its To day, and a barcode scan can fill the id field through SetResult.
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

public class TaskFilterDialog
{
    public Dialog dialog;
    Context context;
    View mView;
    SearchableSpinner spManager, spLocation, spSubContractor;
    SwitchButton sbCheck;
    EditText txtId, txtDaysRemaining, txtStartDateFrom, txtStartDateTo, txtEndDateFrom, txtEndDateTo;
    Button btnClearStartDateFrom, btnClearStartDateTo, btnClearEndDateFrom, btnClearEndDateTo;
    TaskRepository taskRepo;
    DatabaseHelper dbHelper;
    /**
     * The open calendar picker, kept so the day-press handler can dismiss it; each call to
     * ShowTaskDateDialog replaces it.
     */
    AlertDialog pwDialog;
    String ProductionRowId;
    /**
     * Caller's filter values, read only by create(). Index 0 is the id, 1 the manager, 2 the
     * location, 3 days remaining, 4 "true"/"false" for sbCheck, 5 to 8 the start-from, start-to,
     * end-from and end-to dates in stored form, and 9 the subcontractor. It needs at least ten
     * entries, and a null at any index other than 4 makes the equals calls in create() throw.
     */
    List<String> filter;
    /**
     * Which control a scan result belongs to; it is -1 until the scan button sets it to 1.
     * SetResult acts only on 1 and 3, so any other value makes it do nothing.
     */
    public int selectedControl = -1;

    OnHandleClickListener mClickListener;

    /**
     * Only stores arguments and opens the database helpers; no views exist until create() is
     * called.
     */
    public TaskFilterDialog(Context Context, String productionRowId, List<String> _filter, OnHandleClickListener clickListener)
    {
        context = Context;
        filter = _filter;
        ProductionRowId = productionRowId;
        mClickListener = clickListener;

        // One DatabaseHelper serves both the repository queries and the date conversions done
        // through Utils.
        dbHelper = new DatabaseHelper(Context);
        taskRepo = new TaskRepository(dbHelper);
    }

    public void create()
    {
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = layoutInflater.inflate(R.layout.dialog_filter_tasks_new, null, true);

        // Each spinner list starts with "All" at position 0, which the reset button selects and
        // which create() treats as nothing to restore.
        List<String> managers = new ArrayList<String>();
        managers.add("All");
        managers.addAll(taskRepo.SelectByField(ProductionRowId,"AssignedManager.FullName"));

        List<String> inv_locations = new ArrayList<String>();
        inv_locations.add("All");
        inv_locations.addAll(taskRepo.SelectByField(ProductionRowId,"inv_Location.locationName"));

        List<String> subContractors = new ArrayList<String>();
        subContractors.add("All");
        subContractors.addAll(taskRepo.SelectByField(ProductionRowId,"ContractorName"));

        txtId = (EditText) mView.findViewById(R.id.txtId);
        Button btnScan = (Button) mView.findViewById(R.id.btnScanId);
        btnScan.setOnClickListener(mOnClickListener);

        if (!filter.get(0).equals(""))
            txtId.setText(filter.get(0));

        spManager = (SearchableSpinner) mView.findViewById(R.id.spManager);
        SpinnerAdapter adapter = new SpinnerAdapter(context, R.layout.spinner_textview, managers);
        spManager.setAdapter(adapter);
        // Only a value other than "All" is looked up, so entry 1 = "All" leaves the spinner on
        // position 0. The position from positionOfValue is given to both the adapter and the
        // spinner.
        if(!filter.get(1).equals("All"))
        {
            adapter.selected = adapter.positionOfValue(filter.get(1));
            spManager.setSelection(adapter.selected);
        }

        spLocation = (SearchableSpinner) mView.findViewById(R.id.spLocation);
        SpinnerAdapter adapter1 = new SpinnerAdapter(context, R.layout.spinner_textview, inv_locations);
        spLocation.setAdapter(adapter1);
        if(!filter.get(2).equals("All"))
        {
            adapter1.selected = adapter1.positionOfValue(filter.get(2));
            spLocation.setSelection(adapter1.selected);
        }

        txtDaysRemaining = (EditText) mView.findViewById(R.id.txtDaysRemaining);
        if (!filter.get(3).equals(""))
            txtDaysRemaining.setText(filter.get(3));

        sbCheck = (SwitchButton) mView.findViewById(R.id.sbCheck);
        // Boolean.valueOf gives true only for "true" in any case, so any other text, including
        // null, leaves the switch off.
        sbCheck.setChecked(Boolean.valueOf(filter.get(4)));

        txtStartDateFrom = (EditText) mView.findViewById(R.id.txtStartDateFrom);
        // Touching a date field opens the calendar instead of typing; see mOnTouchListener.
        txtStartDateFrom.setOnTouchListener(mOnTouchListener);
        btnClearStartDateFrom = (Button) mView.findViewById(R.id.btnClearStartDateFrom);
        btnClearStartDateFrom.setOnClickListener(mOnClickListener);
        // Stored dates are turned into display text with Utils.parseDate. The clear button is
        // shown only when that succeeds; a failed value leaves the field empty and the button as
        // the layout set it.
        if(!filter.get(5).equals(""))
        {
            try
            {
                txtStartDateFrom.setText(Utils.parseDate(dbHelper,filter.get(5)));
                btnClearStartDateFrom.setVisibility(View.VISIBLE);
            }
            catch (ParseException ex)
            {
                txtStartDateFrom.setText("");
            }
        }

        txtStartDateTo = (EditText) mView.findViewById(R.id.txtStartDateTo);
        txtStartDateTo.setOnTouchListener(mOnTouchListener);
        btnClearStartDateTo = (Button) mView.findViewById(R.id.btnClearStartDateTo);
        btnClearStartDateTo.setOnClickListener(mOnClickListener);
        if(!filter.get(6).equals(""))
        {
            try
            {
                txtStartDateTo.setText(Utils.parseDate(dbHelper,filter.get(6)));
                btnClearStartDateTo.setVisibility(View.VISIBLE);
            }
            catch (ParseException ex)
            {
                txtStartDateTo.setText("");
            }
        }

        txtEndDateFrom = (EditText) mView.findViewById(R.id.txtEndDateFrom);
        txtEndDateFrom.setOnTouchListener(mOnTouchListener);

        btnClearEndDateFrom = (Button) mView.findViewById(R.id.btnClearEndDateFrom);
        btnClearEndDateFrom.setOnClickListener(mOnClickListener);
        if(!filter.get(7).equals(""))
        {
            try
            {
                txtEndDateFrom.setText(Utils.parseDate(dbHelper,filter.get(7)));
                btnClearEndDateFrom.setVisibility(View.VISIBLE);
            }
            catch (ParseException ex)
            {
                txtEndDateFrom.setText("");
            }
        }

        txtEndDateTo = (EditText) mView.findViewById(R.id.txtEndDateTo);
        txtEndDateTo.setOnTouchListener(mOnTouchListener);
        btnClearEndDateTo = (Button) mView.findViewById(R.id.btnClearEndDateTo);
        btnClearEndDateTo.setOnClickListener(mOnClickListener);
        if(!filter.get(8).equals(""))
        {
            try
            {
                txtEndDateTo.setText(Utils.parseDate(dbHelper,filter.get(8)));
                btnClearEndDateTo.setVisibility(View.VISIBLE);
            }
            catch (ParseException ex)
            {
                txtEndDateTo.setText("");
            }
        }

        // The subcontractor spinner follows the same restore rule as the manager spinner, using
        // entry 9.
        spSubContractor = (SearchableSpinner) mView.findViewById(R.id.spSubContractor);
        SpinnerAdapter adapter2 = new SpinnerAdapter(context, R.layout.spinner_textview, subContractors);
        spSubContractor.setAdapter(adapter2);
        if(!filter.get(9).equals("All"))
        {
            adapter2.selected = adapter2.positionOfValue(filter.get(9));
            spSubContractor.setSelection(adapter2.selected);
        }

        Button btnReset = (Button) mView.findViewById(R.id.btnReset);
        // Reset clears every control, closes the dialog and reports at once. The listener receives
        // "", the position-0 manager, the position-0 location, "", "false", four empty dates and
        // the position-0 subcontractor, which create() filled with "All".
        btnReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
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
                // Dismissing first is harmless, because Filter() only reads the view objects,
                // which still exist after the dialog closes.
                dialog.dismiss();
                Filter();
            }
        });

        Button btnCancel = (Button) mView.findViewById(R.id.btnCancel);
        // Cancel closes without calling Filter(), so the listener receives nothing.
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        Button btnSet = (Button) mView.findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                Filter();
            }
        });

        // The content view is set before the dialog is handed to Utils.showFullScreen.
        dialog.setContentView(mView);

        Utils.showFullScreen(dialog);

    }

    /**
     * Opens the picker only on ACTION_DOWN, so one tap opens it once rather than on every move and
     * up event. The field's current text is passed so the calendar can start on that date.
     * Returning false leaves the event to the field's own handling.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int action = event.getAction();

            if (v.getId() == R.id.txtStartDateFrom && action == MotionEvent.ACTION_DOWN)
            {
               ShowTaskDateDialog(R.id.txtStartDateFrom, txtStartDateFrom.getText().toString());
            }
            else if (v.getId() == R.id.txtStartDateTo && action == MotionEvent.ACTION_DOWN)
            {
                ShowTaskDateDialog(R.id.txtStartDateTo, txtStartDateTo.getText().toString());
            }
            else if (v.getId() == R.id.txtEndDateFrom && action == MotionEvent.ACTION_DOWN)
            {
                ShowTaskDateDialog(R.id.txtEndDateFrom, txtEndDateFrom.getText().toString());
            }
            else if (v.getId() == R.id.txtEndDateTo && action == MotionEvent.ACTION_DOWN)
            {
               ShowTaskDateDialog(R.id.txtEndDateTo, txtEndDateTo.getText().toString());
            }
            return false;
        }
    };

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btnScanId)
            {
                // selectedControl is set before the permission check, so it stays 1 even when no
                // scan starts.
                selectedControl = 1;
                if (MyPermissions.checkCameraPermission(context))
                {
                    // The context must be an Activity or this cast throws. IntentIntegrator starts
                    // the scanner for a result, which ZXing delivers to that Activity's
                    // onActivityResult and not to this class; it reaches the dialog only if the
                    // Activity passes it to SetResult.
                    IntentIntegrator scanIntegrator = new IntentIntegrator((Activity) context);
                    scanIntegrator.initiateScan();
                }
            }
            else if (v.getId() == R.id.btnClearStartDateFrom)
            {
                txtStartDateFrom.setText("");
                btnClearStartDateFrom.setVisibility(View.GONE);
            }
            else if (v.getId() == R.id.btnClearStartDateTo)
            {
                txtStartDateTo.setText("");
                btnClearStartDateTo.setVisibility(View.GONE);
            }
            else if (v.getId() == R.id.btnClearEndDateFrom)
            {
                txtEndDateFrom.setText("");
                btnClearEndDateFrom.setVisibility(View.GONE);
            }
            else if (v.getId() == R.id.btnClearEndDateTo)
            {
                txtEndDateTo.setText("");
                btnClearEndDateTo.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds the result in the same index order that create() reads, then hands it to the
     * listener. The id is trimmed, but days remaining is passed as typed.
     */
    public void Filter()
    {
        // This local list shadows the filter field, so the caller's list is never modified.
        List<String> filter = new ArrayList<String>();
        filter.add(txtId.getText().toString().trim());
        filter.add((String) spManager.getSelectedItem());
        filter.add((String) spLocation.getSelectedItem());
        filter.add(txtDaysRemaining.getText().toString());
        filter.add(String.valueOf(sbCheck.isChecked()));

        // Each date is turned from display text into stored form with Utils.formatDate. An empty
        // field and a failed conversion both add "", so the list always has exactly ten entries.
        String StartDateFrom = txtStartDateFrom.getText().toString();
        if(StartDateFrom.equals(""))
            filter.add(StartDateFrom);
        else
        {
            try
            {
                StartDateFrom = Utils.formatDate(dbHelper, StartDateFrom);
                filter.add(StartDateFrom);
            }
            catch (ParseException ex)
            {
                filter.add("");
            }
        }

        String StartDateTo = txtStartDateTo.getText().toString();
        if(StartDateTo.equals(""))
            filter.add(StartDateTo);
        else
        {
            try
            {
                StartDateTo = Utils.formatDate(dbHelper,StartDateTo);
                filter.add(StartDateTo);
            }
            catch (ParseException ex)
            {
                filter.add("");
            }
        }

        String EndDateFrom = txtEndDateFrom.getText().toString();
        if(EndDateFrom.equals(""))
            filter.add(EndDateFrom);
        else
        {
            try
            {
                EndDateFrom = Utils.formatDate(dbHelper, EndDateFrom);
                filter.add(EndDateFrom);
            }
            catch (ParseException ex)
            {
                filter.add("");
            }
        }

        String EndDateTo = txtEndDateTo.getText().toString();
        if(EndDateTo.equals(""))
            filter.add(EndDateTo);
        else
        {
            try
            {
                EndDateTo = Utils.formatDate(dbHelper, EndDateTo);
                filter.add(EndDateTo);
            }
            catch (ParseException ex)
            {
                filter.add("");
            }
        }

        filter.add((String) spSubContractor.getSelectedItem());

        mClickListener.handleItem(1060, filter);
    }

    /**
     * Feeds a scan result back. With selectedControl 1 the text replaces the id; with 3 it does so
     * only while the id field has focus. In both cases the filter is sent at once and the dialog
     * is closed, here with Filter() before dismiss. Any other value, including the initial -1,
     * ignores Data.
     */
    public void SetResult(String Data)
    {

        switch(selectedControl)
        {
            case (1):
                txtId.setText(Data);
                Filter();
                dialog.dismiss();
                break;

            case (3):
                if (txtId.hasFocus())
                    txtId.setText(Data);
                Filter();
                dialog.dismiss();
                break;
        }


    }

    /**
     * Opens a calendar for the date field whose view id is ViewID. The day-press handler checks
     * the pick against the other end of the same range, writes it with Utils.getDateFormat and
     * shows that field's clear button.
     */
    public void ShowTaskDateDialog(final int ViewID, String ControlDateVal)
    {
        Date dateval = null;

        try
        {
            // A ParseException is swallowed and dateval stays null, so the calendar keeps its own
            // starting date.
            dateval = Utils.getDate(dbHelper, ControlDateVal);
        } catch (ParseException e)
        { }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.calendar_dialog, null);

        builder.setIcon(android.R.drawable.ic_input_get);
        CalendarView customCalendar = (CalendarView)dialogLayout.findViewById(R.id.calendar_view);

        if (dateval != null)
            customCalendar.SetDate(dateval);

        customCalendar.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDayPress(Date date) {

                // A null date just closes the picker and leaves the field unchanged.
                if (date == null)
                {
                    pwDialog.dismiss();
                    return;
                }

                java.text.DateFormat formatter = Utils.getDateFormat(dbHelper);
                try {
                    Date DateFrom, DateTo;

                    // The picked date is checked against the other end of its range
                    if (ViewID == R.id.txtStartDateFrom)
                    {
                        // If parsing the other field's text throws ParseException, the catch below
                        // skips the range check and the pick is still written to the field.
                        DateTo = Utils.getDate(dbHelper, txtStartDateTo.getText().toString());
                        DateFrom = date;
                    }
                    else if (ViewID != R.id.txtEndDateFrom)
                    {
                        // This branch serves txtStartDateTo and txtEndDateTo. The pick becomes the
                        // To end and is compared with the From field of the same range.
                        DateFrom = ViewID == R.id.txtStartDateTo
                                ? Utils.getDate(dbHelper, txtStartDateFrom.getText().toString())
                                : Utils.getDate(dbHelper, txtEndDateFrom.getText().toString());
                        DateTo = date;
                    }
                    else
                    {
                        DateTo = Utils.getDate(dbHelper, txtEndDateTo.getText().toString());
                        DateFrom = date;
                    }

                    // Example: picking the 10th for Start To while Start From reads the 12th calls
                    // isDateValid(12th, 10th), which returns false, so the message is shown and
                    // the field keeps its old text.
                    if(!isDateValid(DateFrom,DateTo))
                    {
                        Utils.showMessage(context,"Incorrect Date","From Date cannot be greater than To Date");
                        pwDialog.dismiss();
                        return;
                    }
                }
                catch (ParseException ex)
                {    }

                ((TextView) mView.findViewById(ViewID)).setText(formatter.format(date));

                if (ViewID == R.id.txtStartDateFrom)
                    btnClearStartDateFrom.setVisibility(View.VISIBLE);
                else if (ViewID == R.id.txtStartDateTo)
                    btnClearStartDateTo.setVisibility(View.VISIBLE);
                else if (ViewID == R.id.txtEndDateFrom)
                    btnClearEndDateFrom.setVisibility(View.VISIBLE);
                else if (ViewID == R.id.txtEndDateTo)
                    btnClearEndDateTo.setVisibility(View.VISIBLE);
                // The picker is dismissed on every path out of this handler: null date, rejected
                // range, or accepted pick.
                pwDialog.dismiss();
            }
        });

        builder.setView(dialogLayout);

        builder.setCancelable(true);

        builder.setInverseBackgroundForced(true);
        builder.create();
        // show() builds and displays a dialog. Its return value goes into pwDialog, which the
        // day-press handler reads only after this assignment.
        pwDialog = builder.show();
    }

    /**
     * Accepts when dateFrom is strictly earlier, or when both fall on the same calendar day in the
     * default time zone, so times within one day do not count. 5 March 18:00 to 5 March 09:00 is
     * valid; 6 March to 5 March is not. Both dates must be non-null, since setTime reads them.
     */
    public boolean isDateValid(Date dateFrom,Date dateTo)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        // Create the dates

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dateFrom);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(dateTo);

        // Same calendar day
        boolean sameYear = ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
                && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)));

        if(dateFrom.before(dateTo) || sameYear)
            return true;
        else
            return false;
    }
}
