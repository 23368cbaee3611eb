/*
 * Drives a two-step screen that creates or edits a work package for the current project. onCreate
 * picks create mode when the intent has no extras, or edit mode with CODE_TYPE and PO_ID taken
 * from the intent. LoadData then gathers supervisors, CSI items and the auto-number flag, or
 * refreshes the stored package, and its onPostExecute binds the lists before LoadProduction fills
 * the form. In create mode state 0 shows the CSI list and state 1 the form; in edit mode the form
 * shows directly. Save, DeleteProduction, LoadLocations and BuildLocationTree run as AsyncTasks
 * that report through a status string, and a successful create switches the screen into edit mode
 * for the new row.
 */
package com.valtarex.people;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.CSIAdapter;
import com.valtarex.adapters.CalendarView;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.ProjectAdapter;
import com.valtarex.adapters.StatusAdapter;
import com.valtarex.adapters.SupervisorAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetProduction;
import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ManagerRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.sort.SortManagerName;
import com.valtarex.sync.CSIProduction;
import com.valtarex.sync.CSIResponse;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.NewProductionRequest;
import com.valtarex.sync.Production;
import com.valtarex.sync.ProductionRequest;
import com.valtarex.sync.Project;
import com.valtarex.sync.Supervisor;
import com.valtarex.sync.Task;
import com.valtarex.sync.TaskRequest;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.SearchableSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class NewProduction extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener {

    CalendarView mView = null;
    /**
     * The dialog that is open for a date pick or for the location tree. ShowDateDialog and
     * BuildLocationTree assign it, and the calendar handler and onClickCheckBox dismiss it, so
     * only the most recent of these dialogs is tracked.
     */
    AlertDialog pwDialog;
    int year = 0;
    int month = 0;
    int day = 0;
    int fillLeft;
    int fillRight;
    int unfillLeft;
    int unfillRight;
    /**
     * Text colours used by LoadStatus: green for Active, red for Closed and white for any other
     * status.
     */
    int ColorGreen;
    int ColorRed;
    int ColorWhite;
    /**
     * Filled by LoadData from the local manager table and sorted in BindListBoxes. The spinner
     * gets a copy of this list with a placeholder in front.
     */
    List<Supervisor> Managers;
    /**
     * CSI items fetched from the server in create mode; the list stays empty in edit mode.
     * CSIAdapter shows them, and the selected item supplies the name and tasks when state 1 is
     * entered.
     */
    List<CSIProduction> CSIs;
    /**
     * Tasks that go into the create request. LoadData replaces the list on each run, state 1
     * refills it from the chosen CSI item, and LoadProduction and a successful create reload it
     * from the local table.
     */
    List<Task> tasks;
    List<Project> projects;
    ProjectAdapter pAdapter;
    /**
     * Display ID of the package. LoadProduction reads it from the stored row; during a create it
     * comes from the server or from the typed field.
     */
    String ProductionID;
    /**
     * Local row id of the package, held as a string. It is set from the intent in edit mode and
     * from the server response after a create; delete, attach and every repository lookup by row
     * use it.
     */
    String PO_ID;
    // Tree View
    ArrayList<String> ListData;
    ArrayList<String> ListIds;
    ArrayList<String> tempList;
    /**
     * Tree state for the location dialog, created anew each time BuildLocationTree shows the tree.
     */
    private TreeStateManager<Long> manager = null;
    private TreeViewList treeView;
    /**
     * The same set instance is handed to each new SimpleStandardAdapter across tree builds.
     */
    private final Set<Long> selected = new HashSet<Long>();
    private SimpleStandardAdapter simpleAdapter;
    Calendar viewCalendar;
    SupervisorAdapter supervisorAdapter;
    /**
     * Tells onClickCheckBox which field the tree dialog feeds. onTouch sets 1 for the location
     * field, and onClickCheckBox acts only on 1.
     */
    int selectedControl = 0;
    /**
     * Outcome shared by LoadData, Save and DeleteProduction. Each background step writes it, and
     * onPostExecute compares it with "OK" (Save also accepts "SAVED"). Any other text is shown as
     * a toast. LoadLocations keeps a separate field of its own.
     */
    String serverStatus = "";
    /**
     * Set by LoadData from the server's auto-number flag in create mode. When it is true, the ID
     * field is hidden, the ID is not required on save, and Save asks the server for the ID.
     */
    boolean isAutoId = false;
    /**
     * Marks unsaved edits; while it is set, the back button prompts through exit(). Picking a
     * date, location or status sets it; a successful save or delete clears it.
     */
    boolean isChange = false;
    /**
     * Read from the AutoPercentOfParent setting. When it is true, the percent-of-project field is
     * hidden.
     */
    boolean isAutoPercent = false;
    TextView lblTitle;
    TextView lblSubTitle;
    TextView lblProjectID;
    TextView lblProjectName;
    TextView lblRemainingPercent;
    /**
     * Current step of the screen: 0 shows the CSI list and 1 shows the form. SetState applies it,
     * and in create mode btnNext and back move it by one.
     */
    int _state = 0;
    /**
     * With 0, state 1 takes the name and tasks from the selected CSI item and the requests send
     * useCSI true. Any other value starts the form with an empty name and no tasks.
     */
    int PRODUCTION_TYPE = 0;
    /**
     * 1 means create and 2 means edit. LoadData, SetState, Save and the back button branch on it,
     * and a successful create sets it to 2.
     */
    int CODE_TYPE = 1;
    /**
     * Passed to setResult after a successful save, when it becomes 2003, and on destroy. Otherwise
     * it stays 2013.
     */
    int VIEW_RESULT = CODES.RESULT_VIEW;
    int selectedPosition = 0;
    /**
     * Formats the remaining percentage with exactly two decimals. The integer digits are optional,
     * so 37.5 prints as "37.50", 100 as "100.00" and 0.5 as ".50".
     */
    DecimalFormat f = new DecimalFormat("##.00");

    // Load Control
    LinearLayout layoutSelect;
    LinearLayout layoutOrder;
    ExpandableListView lstItems;
    EditText txtProductionId;
    EditText txtRefProductionId;
    EditText txtStatus;
    EditText txtProductionName;
    EditText txtLocation;
    LinearLayout layoutProductionId;
    LinearLayout layoutSupervisor;
    LinearLayout layoutPercentOfProject;
    SearchableSpinner spSupervisor;
    EditText txtProjectPercent;
    EditText txtStartDate;
    EditText txtEndDate;
    Button btnNext;
    Button btnClearStartDate;
    Button btnClearEndDate;
    Button btnSave;
    Button btnDelete;
    Button btnAttach;
    CSIAdapter csiAdapter;

    Production _production;
    Task selectedTask = new Task();

    /**
     * Every repository shares this one helper, which also supplies settings such as the server
     * URL, API key, project and selected site.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    StatusRepository statusRepo = new StatusRepository(dbHelper);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    ManagerRepository managerRepo = new ManagerRepository(dbHelper);
    ProjectRepository projectRepo = new ProjectRepository(dbHelper);
    ProductionRepository productionRepo = new ProductionRepository(dbHelper);
    TaskRepository taskRepo = new TaskRepository(dbHelper);
    AttachmentRepository attachRepo = new AttachmentRepository(dbHelper);
    UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_production);
        ExceptionHandler.Set(this);
        fillLeft = R.drawable.theme_frame_blue_fill_left;
        unfillLeft = R.drawable.theme_frame_blue_unfill_left;
        fillRight = R.drawable.theme_frame_blue_fill_right;
        unfillRight = R.drawable.theme_frame_blue_unfill_right;
        ColorRed = getResources().getColor(R.color.error_stroke_color);
        ColorWhite = getResources().getColor(R.color.white);
        ColorGreen = getResources().getColor(R.color.greenyellow);
        // Load Control
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblProjectID = (TextView) findViewById(R.id.lblProjectID);
        lblProjectName = (TextView) findViewById(R.id.lblProjectName);
        lblSubTitle = (TextView) findViewById(R.id.lblSubTitle);
        lblRemainingPercent = (TextView) findViewById(R.id.lblRemainingPercent);
        layoutSelect = (LinearLayout) findViewById(R.id.layoutSelect);
        layoutOrder = (LinearLayout) findViewById(R.id.layoutOrder);
        layoutProductionId = (LinearLayout) findViewById(R.id.layoutProductionId);
        txtProductionId = (EditText) findViewById(R.id.txtProductionId);
        txtProductionId.setOnEditorActionListener(this);
        txtRefProductionId = (EditText) findViewById(R.id.txtRefProductionId);
        txtRefProductionId.setOnEditorActionListener(this);
        txtStatus = (EditText) findViewById(R.id.txtStatus);
        txtStatus.setOnTouchListener(this);
        txtProductionName = (EditText) findViewById(R.id.txtProductionName);
        txtLocation = (EditText) findViewById(R.id.txtLocation);
        txtLocation.setOnTouchListener(this);
        layoutSupervisor = (LinearLayout) findViewById(R.id.layoutSupervisor);
        layoutPercentOfProject = (LinearLayout) findViewById(R.id.layoutPercentOfProject);
        spSupervisor = (SearchableSpinner) findViewById(R.id.spSupervisor);
        txtProjectPercent = (EditText) findViewById(R.id.txtProjectPercent);
        txtProjectPercent.setOnEditorActionListener(this);
        txtStartDate = (EditText) findViewById(R.id.txtStartDate);
        txtStartDate.setOnTouchListener(this);
        txtEndDate = (EditText) findViewById(R.id.txtEndDate);
        txtEndDate.setOnTouchListener(this);
        lstItems = (ExpandableListView) findViewById(R.id.lstItems);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnAttach = (Button) findViewById(R.id.btnAttach);
        btnAttach.setOnClickListener(this);
        // Buttons the user has no right to use are hidden at start. onClick and SetState check the
        // same rights again before acting or showing the buttons again.
        if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
            btnAttach.setVisibility(GONE);
        }
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        if (!AppSecurity.hasDeleteWorkPackageAccess(dbHelper)) {
            btnDelete.setVisibility(GONE);
        }
        btnClearStartDate = (Button) findViewById(R.id.btnClearStartDate);
        btnClearStartDate.setOnClickListener(this);
        btnClearEndDate = (Button) findViewById(R.id.btnClearEndDate);
        btnClearEndDate.setOnClickListener(this);

        // Start Program
        lblProjectID.setText("Project # " + sharedRespository.ProjectID);
        lblProjectName.setText(sharedRespository.ProjectName);
        // Boolean.valueOf gives true only for the text "true", in any letter case, and false for
        // null or anything else. A missing setting therefore keeps the percent field visible.
        isAutoPercent = Boolean.valueOf(dbHelper
                .getValue(SettingKey.AutoPercentOfParent));
        layoutPercentOfProject.setVisibility(isAutoPercent ? GONE : VISIBLE);
        // Get Extras
        Bundle extras = getIntent().getExtras();
        // Any extras mean edit mode. The form is filled later by LoadProduction, which also sets
        // the state, so SetState is not called here.
        if (extras != null) {
            CODE_TYPE = extras.getInt("CODE_TYPE");
            PO_ID = extras.getString("PO_ID");
            lblTitle.setText(getString(R.string.EditProductionTitle));
            VIEW_RESULT = CODES.RESULT_VIEW;
        } else {
            // Try to get default Status
            TypeStatus st = statusRepo.getStatusByName("Project", "Active");
            if (CODE_TYPE == 1) {
                if (st != null) {
                    LoadStatus(st.Name, st.Value);
                }
            }
            // Sums the shares already assigned in the current project: each work package's
            // PercentOfproject plus each child project's PercentOfParent, with nulls counted as 0.
            // For packages at 30 and 20 and one child project at 15 the sum is 65, and the label
            // reads "Remaining to apply = 35.00%".
            double remPercent = 0;
            List<Production> _productions = productionRepo
                    .SelectByProjectId(dbHelper
                            .getValue(SettingKey.Project));
            for (Production pr : _productions) {
                double percent = pr.PercentOfproject == null ? 0
                        : Double.valueOf(pr.PercentOfproject);
                remPercent += percent;
            }
            List<Project> _projects = projectRepo
                    .SelectByParentProjectRowId(dbHelper
                            .getValue(SettingKey.Project));
            for (Project pr : _projects) {
                double percent = pr.PercentOfParent == null ? 0
                        : pr.PercentOfParent;
                remPercent += percent;
            }
            lblRemainingPercent.setText("Remaining to apply = "
                    + f.format(100 - remPercent) + "%");
            // first we load data
            SetState(0);
        }
        // Runs in both modes. In edit mode its onPostExecute calls LoadProduction, which needs the
        // supervisor adapter that BindListBoxes builds just before.
        new LoadData().execute();
    }

    @Override
    public void onDestroy() {
        // Reports VIEW_RESULT to the caller whenever the screen goes away, whether through back,
        // delete or finish. Once a save has succeeded, the caller sees the submitted result.
        setResult(VIEW_RESULT);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Next action moves focus: from the ID to the reference ID, then to location, and
        // from percent to the start date. The method returns true for every action, so these
        // fields never fall back to the keyboard's default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (v.getId() == R.id.txtProductionId) {
                Utils.hideSoftKeyboard(this, txtProductionId);
                txtRefProductionId.requestFocus();
                Utils.hideSoftKeyboard(this);
            } else if (v.getId() == R.id.txtRefProductionId) {
                Utils.hideSoftKeyboard(this, txtRefProductionId);
                txtLocation.requestFocus();
                Utils.hideSoftKeyboard(this);
            } else if (v.getId() == R.id.txtProjectPercent) {
                Utils.hideSoftKeyboard(this, txtProjectPercent);
                txtStartDate.requestFocus();
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The location, date and status fields act as pickers. Each reacts only to ACTION_DOWN,
        // and the method returns true on every path, so the touch is consumed and no keyboard
        // opens.
        final int action = event.getAction();
        String[] parts;
        if (v.getId() == R.id.txtLocation) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Marks the tree pick as being for the location and publishes the current location
                // id on sharedRespository. LoadLocations then refreshes the locations and starts
                // BuildLocationTree on success.
                selectedControl = 1;
                sharedRespository.FieldId = txtLocation.getTag();
                // Show TreeView
                new LoadLocations().execute();
            }
        }
        if (v.getId() == R.id.txtStartDate) {
            if (action == MotionEvent.ACTION_DOWN) {
                parts = txtStartDate.getText().toString().split("/");
                // The field's current text seeds the calendar; ShowDateDialog parses it with the
                // app's date format.
                ShowDateDialog(R.id.txtStartDate, txtStartDate.getText().toString());
            }
        } else if (v.getId() == R.id.txtEndDate) {
            if (action == MotionEvent.ACTION_DOWN) {
                parts = txtEndDate.getText().toString().split("/");
                ShowDateDialog(R.id.txtEndDate, txtEndDate.getText().toString());
            }
        } else if (v.getId() == R.id.txtStatus) {
            if (action == MotionEvent.ACTION_DOWN) {

                // Changing the status needs its own access right. Without it a toast is shown and
                // no dialog opens.
                if (!AppSecurity.hasUpdateWorkPackageStatusAccess(dbHelper)) {
                    Utils.ShowToast(NewProduction.this,
                            getString(R.string.InvalidAccess));
                    return true;
                }
                final Dialog dialog = new Dialog(NewProduction.this,
                        R.style.TransparentProgressDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(null);
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = li.inflate(R.layout.dialog_select_status, null,
                        true);
                ListView lstSatus = (ListView) layout.findViewById(R.id.lstSatus);
                // The adapter reports a pick through mClickListener with tag 1065, which passes
                // the value and name to LoadStatus.
                StatusAdapter stAdapter = new StatusAdapter(NewProduction.this,
                        R.layout.datarow_status, statusRepo.getStatusByType("Project"),
                        mClickListener, dialog);
                // The status tag holds the numeric value set by LoadStatus; with none set yet no
                // row is preselected.
                if (txtStatus.getTag() != null)
                    stAdapter.selected = Integer.valueOf(txtStatus.getTag().toString());
                lstSatus.setAdapter(stAdapter);
                dialog.setContentView(layout);
                Utils.showFullScreen(dialog);

            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Clearing a date empties the text and tag, marks a change and hides the clear button.
        // Save then leaves that date unset.
        if (v.getId() == R.id.btnClearStartDate) {
            isChange = true;
            txtStartDate.setText("");
            txtStartDate.setTag(null);
            btnClearStartDate.setVisibility(GONE);
        } else if (v.getId() == R.id.btnClearEndDate) {
            isChange = true;
            txtEndDate.setText("");
            txtEndDate.setTag(null);
            btnClearEndDate.setVisibility(GONE);
        } else if (v.getId() == R.id.btnNext) {
            // Next is visible only in state 0, so this moves to state 1. SetState may fall back to
            // 0 if no CSI item is chosen.
            _state++;
            SetState(_state);
        } else if (v.getId() == R.id.btnSave) {
            // The checks run in order and stop at the first failure: the ID (skipped when the
            // server numbers packages), then the name, then the closed rule.
            if (!isAutoId && txtProductionId.getText().toString().trim().equals("")) {
                Utils.ShowToast(NewProduction.this,
                        "Please enter a Work Package ID");
                return;
            }
            if (txtProductionName.getText().toString().trim().equals("")) {
                Utils.ShowToast(NewProduction.this,
                        "Please enter a Work Package Name");
                return;
            }
            // In create mode the status in the form decides. In edit mode the stored row decides,
            // but saving is still allowed when the form is set back to Active, which reopens a
            // closed package.
            if (CODE_TYPE == 1) {
                if (txtStatus.getText().toString().equals("Closed")) {
                    Utils.showMessage(NewProduction.this, "Cannot Save",
                            "Work package is closed!");
                    return;
                }
            } else {
                if (productionRepo.SelectByRowId(PO_ID).mStatusName.equals("Closed") && !txtStatus.getText().toString().equals("Active")) {
                    Utils.showMessage(NewProduction.this, "Cannot Save",
                            "Work package is closed!");
                    return;
                }
            }
            new Save().execute();
        } else if (v.getId() == R.id.btnAttach) {
            if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
                Utils.ShowToast(NewProduction.this,
                        getString(R.string.InvalidAccess));
                return;
            }
            // Attach and delete read the stored row by PO_ID, so they go by the saved status and
            // ignore an unsaved status change in the form.
            if (productionRepo.SelectByRowId(PO_ID).mStatusName.equals("Closed")) {
                Utils.showMessage(NewProduction.this, "Cannot Attach",
                        "Work package is closed!");
                return;
            }
            // AttachmentView receives the package row id and the name of the attachment table.
            Intent intent = new Intent(NewProduction.this,
                    AttachmentView.class);
            intent.putExtra("ROW_ID", PO_ID);
            intent.putExtra("TABLE_NAME", "Pr_Production_Attachement");
            startActivity(intent);
        } else if (v.getId() == R.id.btnDelete) {
            if (!AppSecurity.hasDeleteWorkPackageAccess(dbHelper)) {
                Utils.ShowToast(NewProduction.this,
                        getString(R.string.InvalidAccess));
                return;
            }
            if (productionRepo.SelectByRowId(PO_ID).mStatusName.equals("Closed")) {
                Utils.showMessage(NewProduction.this, "Cannot Delete",
                        "Work package is closed.");
                return;
            }
            // Deletion runs only after the user confirms with Yes. DeleteProduction receives PO_ID
            // and finishes the screen when the server reports success.
            new CustomAlertDialog(NewProduction.this, 3)
                    .setTitleText("Are you sure?")
                    .setContentText("Delete this work package?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            new DeleteProduction().execute(PO_ID);
                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Opens a calendar dialog for the start or end field named by viewId. The calendar opens on
     * the field's current date when that date parses. On a day press, the picked date is checked
     * against the other field, written in the app's date format, and the dialog is closed.
     */
    public void ShowDateDialog(final int viewId, String dateValue) {
        Date date = null;
        try {
            // A ParseException is swallowed here, leaving date null, so the calendar keeps its own
            // default day.
            date = Utils.getDate(dbHelper, dateValue);
        } catch (ParseException ex) {
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(NewProduction.this);
        LayoutInflater inflater = LayoutInflater.from(NewProduction.this);
        View imgEntryView = inflater.inflate(R.layout.calendar_dialog, null);
        alert.setIcon(android.R.drawable.ic_input_get);

        CalendarView calView = (CalendarView) imgEntryView
                .findViewById(R.id.calendar_view);
        if (date != null) {
            calView.SetDate(date);
        }
        // Handle day selection
        calView.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDayPress(Date date) {
                // A null day closes the dialog and leaves the field unchanged.
                if (date == null) {
                    pwDialog.dismiss();
                    return;
                }
                // Check dates
                String dateText = "";
                DateFormat format = Utils.getDateFormat(dbHelper);
                Date dateStart = null;
                Date dateEnd = null;
                try {
                    // The picked date takes the role of the field being edited, and the other
                    // field is parsed from its text. If that parse throws ParseException, the
                    // range check is skipped and the picked date is still written.
                    if (viewId == R.id.txtStartDate) {
                        dateStart = date;
                        dateEnd = Utils.getDate(dbHelper, txtEndDate
                                .getText().toString());
                    } else {
                        dateStart = Utils.getDate(dbHelper, txtStartDate
                                .getText().toString());
                        dateEnd = date;
                    }
                    // A start on the same calendar day as the end passes. A start after the end
                    // shows a message, closes the dialog and leaves the field unchanged.
                    if (!isDateValid(dateStart, dateEnd)) {
                        Utils.showMessage(NewProduction.this, "Incorrect Date",
                                "Start Date cannot be greater than End Date");
                        pwDialog.dismiss();
                        return;
                    }
                } catch (ParseException ex) {
                    // Do nothing
                }
                isChange = true;
                dateText = format.format(date);
                // Only the text is set, not the tag; Save reads dates from the text.
                TextView theText = (TextView) findViewById(viewId);
                theText.setText(dateText);
                // After a start date is set, focus moves to the end field. Each date field shows
                // its clear button once it has a value.
                if (viewId == R.id.txtStartDate) {
                    btnClearStartDate.setVisibility(VISIBLE);
                    txtEndDate.requestFocus();
                    Utils.hideSoftKeyboard(NewProduction.this);
                } else if (viewId == R.id.txtEndDate) {
                    btnClearEndDate.setVisibility(VISIBLE);
                }
                pwDialog.dismiss();
            }
        });

        alert.setView(imgEntryView);
        alert.setCancelable(true);
        alert.setInverseBackgroundForced(true);
        alert.create();
        // The shown dialog is kept in pwDialog so the day handler can dismiss it.
        pwDialog = alert.show();
    }

    /**
     * Returns true when the start is before the end, or when both fall on the same calendar day,
     * compared by year and day of year so the time of day is ignored. A start on day 70 at 18:00
     * and an end on day 70 at 09:00 pass through the same-day test; a start on day 71 and an end
     * on day 70 fail.
     */
    public boolean isDateValid(Date dateStart, Date dateEnd) {
        // Current day
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
        c.set(Calendar.MONTH, c.get(Calendar.MONTH));
        c.set(Calendar.YEAR, c.get(Calendar.YEAR));
        // Compare day
        Calendar startDate = Calendar.getInstance();
        // Both arguments must be non-null, because Calendar.setTime throws on null.
        startDate.setTime(dateStart);
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(dateEnd);
        boolean sameDate = startDate.get(Calendar.YEAR) == endDate
                .get(Calendar.YEAR)
                && startDate.get(Calendar.DAY_OF_YEAR) == endDate
                .get(Calendar.DAY_OF_YEAR);
        return (dateStart.before(dateEnd) || sameDate == true);
    }

    /**
     * Enables or disables the detail fields together. ID, name and status are not included, so the
     * status of a closed package can still be changed to reopen it.
     */
    public void EnableFields(boolean enable) {
        txtRefProductionId.setEnabled(enable);
        txtLocation.setEnabled(enable);
        spSupervisor.setEnabled(enable);
        txtProjectPercent.setEnabled(enable);
        txtStartDate.setEnabled(enable);
        txtEndDate.setEnabled(enable);
    }

    /**
     * Shows a status name in the status field and keeps the status value in the tag. Save sends
     * that tag as the status, and the status dialog uses it to preselect a row. The method returns
     * false only for "Closed", which LoadProduction uses to lock the fields; a null name shows "No
     * Status Defined" and still returns true.
     */
    public boolean LoadStatus(String statusName, String statusValue) {
        // //// Status /////
        txtStatus.setTag(statusValue);

        if (statusName == null) {
            txtStatus.setText("No Status Defined");
            txtStatus.setTextColor(ColorWhite);
        }
        if (statusName != null) {
            txtStatus.setText(statusName);

            if (statusName.equals("Active")) {
                txtStatus.setTextColor(ColorGreen);
            } else if (statusName.equals("Closed")) {
                txtStatus.setTextColor(ColorRed);
                return false;
            } else {
                txtStatus.setTextColor(ColorWhite);
            }
        }
        return true;
    }

    /**
     * Fills the form from the stored row for PO_ID, recomputes the remaining share, loads the
     * package's tasks and moves to state 1. It reads supervisorAdapter, so it has to run after
     * BindListBoxes.
     */
    public void LoadProduction() {
        _production = productionRepo.SelectByRowId(PO_ID);
        // A closed package loads with its detail fields disabled.
        EnableFields(LoadStatus(_production.mStatusName, _production.Status));
        // The subtitle's ID has a fixed character sequence removed; the ID field below shows the
        // stored value as it is.
        ProductionID = _production.ProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd",
                "");
        lblSubTitle.setText("Work Package # " + ProductionID);
        txtProductionId.setText(_production.ProductionId == null ? ""
                : _production.ProductionId);
        txtRefProductionId.setText(_production.RefId == null ? ""
                : _production.RefId);
        txtProductionName.setText(_production.ProductionName);
        txtLocation.setText(_production.LocationName);
        txtLocation.setTag(_production.LocationId);
        // A missing supervisor, stored as null or -1, selects the "Select" placeholder at position
        // 0 and clears the tag. Otherwise the adapter's getItemPosition finds the row for the id,
        // and the spinner, the adapter's selected index and the tag all point at it.
        if (_production.SupervisorId == null
                || _production.SupervisorId == -1) {
            spSupervisor.setSelection(0);
            spSupervisor.setTag(null);
        } else {
            int idx = supervisorAdapter.getItemPosition(String
                    .valueOf(_production.SupervisorId));
            supervisorAdapter.selected = idx;
            spSupervisor.setSelection(idx);
            spSupervisor.setTag(_production.SupervisorId);
        }
        // An empty stored percent leaves the field as it is.
        if (_production.PercentOfproject != null
                && !_production.PercentOfproject.equals("")) {
            txtProjectPercent.setText(_production.PercentOfproject);
        }
        // Same sum as in onCreate, with two differences. A child project whose parent row id
        // equals this package's row id is skipped, and child shares are cut to whole numbers, so
        // 12.7 counts as 12.
        double remPercent = 0;
        List<Production> _productions = productionRepo
                .SelectByProjectId(dbHelper
                        .getValue(SettingKey.Project));
        for (Production pr : _productions) {
            double percent = pr.PercentOfproject == null ? 0
                    : Double.valueOf(pr.PercentOfproject);
            remPercent += percent;
        }
        List<Project> _projects = projectRepo
                .SelectByParentProjectRowId(dbHelper
                        .getValue(SettingKey.Project));
        for (Project pr : _projects) {
            double percent = pr.ParentProjectRowId.longValue() != _production.RowId.longValue()
                    ? (pr.PercentOfParent == null ? 0 : pr.PercentOfParent.intValue())
                    : 0;
            remPercent += percent;
        }
        lblRemainingPercent.setText("Remaining to apply = "
                + f.format(100 - remPercent) + "%");
        // Stored dates are converted for display by Utils.parseDate. If that throws, the field and
        // its clear button keep their previous state.
        if (_production.StartDate != null && !_production.StartDate.equals("")) {
            try {
                txtStartDate.setText(Utils.parseDate(dbHelper,
                        _production.StartDate));
                btnClearStartDate.setVisibility(VISIBLE);
            } catch (Exception e) {
            }
        } else {
            txtStartDate.setText("");
            txtStartDate.setTag(null);
            btnClearStartDate.setVisibility(GONE);
        }
        if (_production.EndDate != null && !_production.EndDate.equals("")) {
            try {
                txtEndDate.setText(Utils.parseDate(dbHelper,
                        _production.EndDate));
                btnClearEndDate.setVisibility(VISIBLE);
            } catch (Exception e) {
            }
        } else {
            txtEndDate.setText("");
            txtEndDate.setTag(null);
            btnClearEndDate.setVisibility(GONE);
        }
        tasks = taskRepo.SelectByProductionRowId(PO_ID);
        SetState(1);
    }

    /**
     * Applies a step: stores it in _state and sets which panels and buttons are visible. A value
     * other than 0 or 1 only updates _state.
     */
    public void SetState(int _s) {
        _state = _s;
        switch (_state) {
            case 0:// Select Activity
                layoutSelect.setVisibility(VISIBLE);
                lstItems.setVisibility(VISIBLE);
                layoutOrder.setVisibility(GONE);
                // Create mode shows a fixed subtitle; edit mode shows the package ID in it.
                if (CODE_TYPE == 1) {
                    lblSubTitle.setText(getString(R.string.CreateProductionOrder));
                } else {
                    lblSubTitle.setText("Work Package ( " + ProductionID
                            + " )");
                }
                btnNext.setVisibility(VISIBLE);
                // Save, attach and delete stay hidden while the list step is shown.
                btnSave.setVisibility(GONE);
                btnAttach.setVisibility(GONE);
                btnDelete.setVisibility(GONE);
                break;
            case 1:
                layoutSelect.setVisibility(VISIBLE);
                if (CODE_TYPE == 1) {
                    if (PRODUCTION_TYPE == 0) {// CSI
                        // State 1 in create mode needs a selected CSI item. Without one, or before
                        // the CSI list has loaded, it falls back to state 0. Its tasks become the
                        // tasks sent on save.
                        CSIProduction csi = csiAdapter == null ? null : csiAdapter.getSelectedProduction();
                        if (csi == null) {
                            Utils.ShowToast(NewProduction.this,
                                    "Please select a Work Package");
                            SetState(0);
                            return;
                        }
                        txtProductionName.setText(csi.Name);
                        tasks.clear();
                        tasks.addAll(csi.Tasks);
                    } else {
                        txtProductionName.setText("");
                        tasks.clear();
                    }
                } else {
                    // State 0 hid these buttons, so edit mode shows delete and attach again, but
                    // only for users with access.
                    if (AppSecurity.hasDeleteWorkPackageAccess(dbHelper)) {
                        btnDelete.setVisibility(VISIBLE);
                    }
                    if (AppSecurity.hasAttachmentAccess(dbHelper)) {
                        btnAttach.setVisibility(VISIBLE);
                    }
                }
                lstItems.setVisibility(GONE);
                layoutOrder.setVisibility(VISIBLE);
                btnNext.setVisibility(GONE);
                btnSave.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Asks whether to save before leaving. Yes only closes the prompt and leaves the screen open
     * so the user can press Save; No discards the edits and finishes.
     */
    public void exit() {
        new CustomAlertDialog(NewProduction.this, 3)
                .setTitleText("Save?")
                .setContentText(
                        "Do you want to save?")
                .showCancelButton(true)
                .setConfirmText("Yes")
                .setConfirmClickListener(
                        new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();

                            }
                        })
                .setCancelText("No")
                .setCancelClickListener(
                        new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.cancel();
                                finish();
                            }
                        })
                .show();
    }

    /**
     * Binds the CSI list and the supervisor spinner after LoadData has filled Managers and CSIs.
     * It must run before LoadProduction reads supervisorAdapter.
     */
    public void BindListBoxes() {
        // sortAsc is set on the shared repository just before supervisors are sorted with
        // SortManagerName.
        sharedRespository.sortAsc = true;
        Collections.sort(Managers, new SortManagerName());

        csiAdapter = new CSIAdapter(this, CSIs, mClickListener);
        lstItems.setAdapter(csiAdapter);
        // Keeps one CSI group open: expanding a group collapses the group that was open before.
        lstItems.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup) {
                    lstItems.collapseGroup(previousGroup);
                }
                previousGroup = groupPosition;
            }
        });

        // Spinner position 0 is a placeholder with row id -1, so each real supervisor sits one
        // position after its index in Managers.
        List<Supervisor> supervisorList = new ArrayList<Supervisor>();
        Supervisor supervisorPlaceholder = new Supervisor();
        supervisorPlaceholder.RowId = -1L;
        supervisorPlaceholder.FullName = "Select";
        supervisorList.add(supervisorPlaceholder);
        supervisorList.addAll(Managers);

        supervisorAdapter = new SupervisorAdapter(this,
                android.R.layout.simple_spinner_item, supervisorList);

        spSupervisor.setAdapter(supervisorAdapter);
        spSupervisor
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // While the adapter's init flag is set, the first selection callback only
                        // clears the flag. Binding the spinner therefore neither moves focus nor
                        // changes the tag.
                        if (supervisorAdapter.init) {
                            supervisorAdapter.init = false;
                            return;
                        }

                        supervisorAdapter.selected = pos;
                        Supervisor selected = (Supervisor) supervisorAdapter
                                .getItem(pos);
                        // Choosing the placeholder clears the tag. Any other row stores its id as
                        // a string, which Save parses back with Long.valueOf.
                        if (String.valueOf(selected.RowId).equals("-1")) {
                            spSupervisor.setTag(null);
                        } else {
                            spSupervisor
                                    .setTag(String.valueOf(selected.RowId));
                        }

                        // After a pick, focus moves to the percent field and the keyboard is
                        // shown.
                        txtProjectPercent.requestFocus();
                        Utils.showSoftKeyboard(NewProduction.this,
                                txtProjectPercent);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        txtProjectPercent.requestFocus();
                        Utils.showSoftKeyboard(NewProduction.this,
                                txtProjectPercent);
                    }
                });
    }

    /**
     * In create mode, back steps from the form to the CSI list. From the list, or in edit mode, it
     * leaves the screen, prompting through exit() when isChange is set.
     */
    public void onBackPressed() {
        if (CODE_TYPE == 1) {
            if (_state == 0) {
                if (isChange) {
                    exit();
                } else {
                    finish();
                }
            } else {
                _state--;
                SetState(_state);
            }
        } else {
            if (isChange) {
                exit();
            } else {
                finish();
            }
        }
    }

    /**
     * Handles a pick in the location tree. The view's tag is the tree adapter's node info, whose
     * name and id become the location's text and tag. A null view returns at once without closing
     * anything.
     */
    public void onClickCheckBox(View view) {
        if (view == null) {
            return;
        }

        SimpleStandardAdapter.NodeInfo item = ((SimpleStandardAdapter.NodeInfo) view.getTag());
        // The tree dialog closes before the pick is applied; only selectedControl 1, the location
        // field, is handled.
        pwDialog.dismiss();
        if (selectedControl == 1) {
            isChange = true;
            txtLocation.setText(item.name);
            txtLocation.setTag(item.id);
            txtProjectPercent.requestFocus();
            Utils.showSoftKeyboard(NewProduction.this, txtProjectPercent);
        }
    }

    /**
     * Appends every descendant of ParentID in depth-first pre-order, one level deeper per call,
     * and keeps ListIds, ListData and tempList aligned. For root A with children B and C, where B
     * has child D, the lists continue after A(0) with B(1), D(2) and C(1), the order TreeBuilder
     * needs.
     */
    public void PopulateLocationTree(String ParentID, int Level) {
        List<inv_Location> locs = locationRepo.SelectByLocationParentId(String
                .valueOf(ParentID));
        // Level is raised once per call, so all children of one parent share the same level.
        Level++;
        for (inv_Location rec : locs) {
            tempList.add(String.valueOf(Level));
            ListIds.add(String.valueOf(rec.Id));
            ListData.add(rec.Name);

            PopulateLocationTree(String.valueOf(rec.Id), Level);
        }
    }

    /**
     * Shared callback for StatusAdapter and CSIAdapter. The list carries the status value at index
     * 0 and the name at index 1, which is the reverse of LoadStatus's parameter order.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int tag, List<String> arrayList) {
            // Status picked in the status dialog
            if (tag == 1065) {
                isChange = true;
                LoadStatus(arrayList.get(1), arrayList.get(0));
            }
        }
    };

    /**
     * Loads what the form needs on a background thread while a progress dialog is shown. Its
     * result decides whether the lists are bound and the form is filled.
     */
    private class LoadData extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(
                NewProduction.this, 5);
        /**
         * Starts as a service on the base URL, so the cancel listener has something to shut down
         * before doInBackground assigns the endpoint-specific services.
         */
        WebService webService = new WebService(dbHelper
                .getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Shuts down the connections of whichever web service was last assigned, then
                    // cancels the task.
                    webService.httpClient.getConnectionManager()
                            .closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadData.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // Lists are bound only on "OK". On failure the message is shown, and neither the lists
            // nor the form are loaded.
            if (serverStatus.equals("OK")) {
                BindListBoxes();
                // If Edit Production Order
                if (CODE_TYPE == 2) {
                    LoadProduction();
                } else {
                    if (isAutoId) {
                        layoutProductionId.setVisibility(GONE);
                    } else {
                        layoutProductionId.setVisibility(VISIBLE);
                    }
                }
            } else {
                Utils.ShowToast(NewProduction.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // Managers come from the local table. CSIs and tasks start as fresh lists on each
                // run, which drops anything left from an earlier load.
                Managers = managerRepo.SelectAll();
                CSIs = new ArrayList<>();
                tasks = new ArrayList<>();

                // An offline edit needs no server: tasks are read locally and the load counts as
                // OK. Create mode goes online even when sync mode is off.
                if (!Utils.GetSyncMode(dbHelper) && CODE_TYPE != 1) {
                    tasks = taskRepo
                            .SelectByProductionRowId(PO_ID);
                    serverStatus = "OK";
                    return null;
                }

                // Get ConnectivityManager
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // Either Wi-Fi or mobile must be connected. Otherwise the no-connection message is
                // returned and nothing is fetched.
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    publishProgress(1);
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                serverStatus = "";

                // Get CSI
                webService = new WebService(dbHelper
                        .getValue(SettingKey.ServerURL)
                        + "/api/Mobile/GetCSI/");
                String ApiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                // Create mode fetches the CSI list and then the auto-number flag for the
                // Pr_Production table. Each response is rejected when it contains the not-found
                // text or is exactly "{}".
                if (CODE_TYPE == 1) {
                    webService.ApiKey = ApiKey;
                    webService.site = site;
                    String jsonStream = webService.webInvoke("GET", ApiKey);
                    Log.d("PRODUCTION-NEW:GETCSI", jsonStream);
                    if (jsonStream.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    if (jsonStream.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    // Parse result
                    Gson gson;
                    Type collectionType;

                    collectionType = new TypeToken<CSIResponse>() {
                    }.getType();
                    gson = new Gson();
                    CSIResponse csiResponse = gson
                            .fromJson(jsonStream, collectionType);
                    // A response without Data leaves CSIs empty, so state 1 will ask for a
                    // selection.
                    if (csiResponse != null && csiResponse.Data != null) {
                        CSIs.addAll(csiResponse.Data);
                    }
                    System.gc();

                    // If Production order
                    // Get IsAutoNumber
                    webService = new WebService(dbHelper
                            .getValue(SettingKey.ServerURL)
                            + "/api/mobile/GetIsAutoNumber?TableName=Pr_Production");
                    webService.ApiKey = ApiKey;
                    webService.site = site;
                    jsonStream = webService.webInvoke("GET", ApiKey);
                    Log.d("PRODUCTION-NEW", jsonStream);
                    if (jsonStream.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    if (jsonStream.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    // Parse result
                    collectionType = new TypeToken<GeneralResponse>() {
                    }.getType();
                    gson = new Gson();
                    GeneralResponse isAutoResponse = gson.fromJson(
                            jsonStream, collectionType);
                    // isAutoId changes only when the flag is present; otherwise it keeps its
                    // earlier value.
                    if (isAutoResponse != null && isAutoResponse.Data != null && isAutoResponse.Data.IsAuto != null) {
                        isAutoId = isAutoResponse.Data.IsAuto;
                    }
                    System.gc();
                }
                // Edit mode: GetProduction.Load refetches the work package, its tasks and
                // attachments. If Load returns anything but "OK", that status is shown and the
                // local rows are kept.
                if (CODE_TYPE == 2) {
                    GsonBuilder gsonb;
                    gsonb = new GsonBuilder();
                    gsonb.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                    Gson gson = gsonb.create();
                    // Both ids must parse as numbers; a failure lands in the catch and is reported
                    // as an invalid server response.
                    long ProjectId = Long.valueOf(dbHelper.getValue(SettingKey.Project));
                    long ProductionId = Long.valueOf(PO_ID);
                    String result = GetProduction.Load(NewProduction.this, webService, dbHelper, ApiKey, gson, ProjectId, ProductionId);
                    if (!result.equals("OK")) {
                        serverStatus = result;
                        return null;
                    }
                    tasks = taskRepo.SelectByProductionRowId(PO_ID);
                    System.gc();
                }
                // Reached only when every step above succeeded.
                serverStatus = "OK";

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Progress 1 means the connection check passed, and the dialog switches to a loading
            // message.
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Writes the form either to the local table (offline edit) or to the server as a create or an
     * update. On success it reruns LoadData so the form shows the saved row.
     */
    private class Save extends AsyncTask<Void, Integer, Void> {

        private final CustomAlertDialog dialog = new CustomAlertDialog(
                NewProduction.this, 5);
        WebService webService = new WebService(dbHelper
                .getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            // Cancelling closes the current service's connections and swaps in a fresh service on
            // the base URL; the task itself is not cancelled.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    webService.httpClient.getConnectionManager()
                            .closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both "OK" and "SAVED" count as success: the change flag is cleared, the submitted
            // result is set for the caller, and LoadData reloads. After a create, CODE_TYPE is
            // already 2, so the reload runs in edit mode.
            if (serverStatus.equals("OK") || serverStatus.equals("SAVED")) {
                isChange = false;
                Utils.ShowToast(NewProduction.this, "Saved Successfully");
                VIEW_RESULT = CODES.RESULT_SUBMITTED;
                setResult(VIEW_RESULT);
                // Load Production Data
                new LoadData().execute();
            } else {
                Utils.ShowToast(NewProduction.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... values) {
            try {
                // Offline path for an edit. It writes the form into _production (loaded by
                // LoadProduction) and queues a pending update instead of calling the server. A new
                // work package is always created on the server, as LoadData goes online for it.
                if (!Utils.GetSyncMode(dbHelper) && CODE_TYPE != 1) {

                    // The status tag holds the value set by LoadStatus. Location and supervisor
                    // are overwritten only when their tags are set, and an empty date field leaves
                    // the stored date unchanged.
                    _production.Status = txtStatus.getTag().toString();
                    _production.RefId = txtRefProductionId.getText()
                            .toString().trim();
                    _production.ProductionName = txtProductionName.getText()
                            .toString().trim();
                    if (txtLocation.getTag() != null) {
                        _production.LocationName = txtLocation.getText()
                                .toString();
                        _production.LocationId = Long.valueOf(txtLocation
                                .getTag().toString());
                    }
                    if (spSupervisor.getTag() != null) {
                        Long sid = Long.valueOf(spSupervisor.getTag()
                                .toString());
                        if (!sid.equals(-1)) {
                            _production.SupervisorId = sid;
                        }
                    }
                    if (!txtStartDate.getText().toString().trim()
                            .equals("")) {
                        _production.StartDate = Utils.formatDate(dbHelper,
                                txtStartDate.getText().toString().trim());
                    }
                    if (!txtEndDate.getText().toString().trim().equals("")) {
                        _production.EndDate = Utils.formatDate(dbHelper,
                                txtEndDate.getText().toString().trim());
                    }
                    // The percent is stored as the typed text, which may be empty.
                    _production.PercentOfproject = txtProjectPercent
                            .getText().toString().trim();
                    // Update Data
                    productionRepo.Update(_production);
                    // Create Pending Process
                    updateRepo.Create(PO_ID, PO_ID, CODES.WORK_PACKAGE, CODES.ACTION_UPDATE);
                    serverStatus = "SAVED";
                    return null;
                }

                // Get ConnectivityManager
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // An online save needs Wi-Fi or mobile. The progress update then retitles the
                // dialog to Saving.
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    publishProgress(1);
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                serverStatus = "";

                String ApiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper
                        .getValue(SettingKey.SelectedSiteId);
                webService.ApiKey = ApiKey;
                webService.site = site;
                Gson gson;
                GsonBuilder gsonb;
                Type collectionType;
                // One Gson instance with the app's date deserializer parses every response below.
                gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(Date.class,
                        new Utils.JsonDateDeserializer());
                gson = gsonb.create();

                // Save Production
                if (CODE_TYPE == 1) {
                    // Get ProductionId param
                    String jsonData;
                    GeneralResponse response;
                    // Both branches produce JSON with a ProductionId field. It comes from the
                    // server's GetIdMod endpoint when numbering is automatic, or is built from the
                    // typed ID otherwise. Typing WP-12 gives {"ProductionId":"WP-12"}, which is
                    // then parsed the same way as a server reply.
                    if (isAutoId) {
                        // Get AutoNumber
                        webService = new WebService(dbHelper
                                .getValue(SettingKey.ServerURL)
                                + "/api/Production/GetIdMod/");
                        webService.ApiKey = ApiKey;
                        webService.site = site;
                        String jsonStream = webService.webInvoke("GET",
                                ApiKey);
                        Log.d("PRODUCTION:IDMODE", jsonStream);
                        if (jsonStream
                                .contains("File or directory not found")) {
                            serverStatus = getString(R.string.no_server_communication);
                            return null;
                        }
                        if (jsonStream.equals("{}")) {
                            serverStatus = getString(R.string.no_server_communication);
                            return null;
                        }
                        jsonData = jsonStream;
                    } else {
                        String eol = "\"";
                        jsonData = "{" + eol + "ProductionId" + eol + ":"
                                + eol
                                + txtProductionId.getText().toString().trim()
                                + eol + "}";
                    }
                    // Parse result
                    collectionType = new TypeToken<GeneralResponse>() {
                    }.getType();
                    response = gson.fromJson(jsonData, collectionType);
                    // Without a ProductionId the create stops with an invalid server response.
                    if (response != null && response.ProductionId != null) {
                        ProductionID = response.ProductionId;
                        // Save
                        webService = new WebService(dbHelper
                                .getValue(SettingKey.ServerURL)
                                + "/api/Production/Create/");
                        webService.ApiKey = ApiKey;
                        webService.site = site;
                        NewProductionRequest req = new NewProductionRequest();
                        // useCSI is true when PRODUCTION_TYPE is 0. RowId is sent empty because
                        // the server assigns it.
                        req.useCSI = PRODUCTION_TYPE == 0 ? true : false;
                        req.RowId = "";
                        req.RefId = txtRefProductionId.getText().toString()
                                .trim();
                        req.ProductionId = ProductionID;
                        req.ProductionName = txtProductionName.getText()
                                .toString().trim();
                        req.ProjectId = Long.valueOf(dbHelper
                                .getValue(SettingKey.Project));
                        // The tags hold the ids: the status value, the location id and the
                        // supervisor id. A null location or supervisor tag leaves that field unset
                        // in the request.
                        req.Status = txtStatus.getTag().toString();
                        if (txtLocation.getTag() != null) {
                            req.LocationId = Long.valueOf(txtLocation
                                    .getTag().toString());
                        }
                        if (spSupervisor.getTag() != null) {
                            Long sid = Long.valueOf(spSupervisor.getTag()
                                    .toString());
                            if (!sid.equals(-1)) {
                                req.SupervisorId = String.valueOf(sid);
                            }
                        }
                        // Dates pass through Utils.formatDate from the displayed format; an empty
                        // field leaves the request date unset.
                        if (!txtStartDate.getText().toString().trim()
                                .equals("")) {
                            req.StartDate = Utils.formatDate(dbHelper,
                                    txtStartDate.getText().toString()
                                            .trim());
                        }
                        if (!txtEndDate.getText().toString().trim()
                                .equals("")) {
                            req.EndDate = Utils.formatDate(dbHelper,
                                    txtEndDate.getText().toString().trim());
                        }
                        req.PercentOfProject = txtProjectPercent.getText()
                                .toString().trim();
                        // These four fields are sent as empty strings.
                        req.manpower_day = "";
                        req.week_no = "";
                        req.day_no = "";
                        req.hour_day = "";
                        req.Tasks = new ArrayList<>();
                        // Each task becomes a request entry. A task without a RowId gets TaskId
                        // "Automatic", null percent, target and completed values are sent as empty
                        // strings, and Operation is 0.
                        for (Task task : tasks) {
                            TaskRequest _task = new TaskRequest();
                            _task.RowId = task.RowId;
                            if (_task.RowId == null) {
                                _task.TaskId = "Automatic";
                            } else {
                                _task.TaskId = task.TaskId;
                            }
                            _task.TaskName = task.TaskName;
                            _task.ProductionRowId = task.ProductionRowId;
                            _task.PercentOfProduction = task.PercentOfProduction == null ? ""
                                    : String.valueOf(task.PercentOfProduction);
                            _task.TargetQty = task.TargetQty == null ? ""
                                    : String.valueOf(task.TargetQty);
                            _task.CapturedQty = task.Completed == null ? ""
                                    : String.valueOf(task.Completed);
                            _task.UOMId = task.UOMId;
                            _task.Status = task.Status;
                            _task.Active = task.Active;
                            _task.Done = task.Active;
                            _task.Operation = 0;
                            _task.TargetHours = task.TargetHours;
                            _task.TargetCost = task.TargetCost;
                            _task.StartDate = task.StartDate;
                            _task.EndDate = task.EndDate;
                            _task.CostCodeRowId = task.CostCodeRowId;
                            _task.SubcontractorRowId = task.SubcontractorRowId;
                            _task.OrderId = task.OrderId;
                            _task.OrderType = task.OrderType;
                            req.Tasks.add(_task);
                        }
                        String jsonStream = webService.webInvoke("POST",
                                req);
                        Log.d("PRODUCTION:SAVE", jsonStream);
                        if (jsonStream
                                .contains("File or directory not found")) {
                            serverStatus = getString(R.string.no_server_communication);
                            return null;
                        }
                        if (jsonStream.equals("{}")) {
                            serverStatus = getString(R.string.no_server_communication);
                            return null;
                        }
                        // Parse result
                        try {
                            collectionType = new TypeToken<GeneralResponse>(){}.getType();
                            response = gson.fromJson(jsonStream, collectionType);
                            if (response != null) {
                                // A status of 400 carries the server's message, which becomes the
                                // toast.
                                if (response.status == 400) {
                                    serverStatus = response.message;
                                    return null;
                                }
                                // Save data to device
                                CODE_TYPE = 2;
                                PO_ID = String.valueOf(response.Production.SavedProduction.RowId);
                                dbHelper.setValue(SettingKey.sProduction, PO_ID);
                                productionRepo.DeleteByRowId(PO_ID);
                                productionRepo.Create(response.Production.SavedProduction);

                                long ProjectId = Long.valueOf(dbHelper
                                        .getValue(SettingKey.Project));
                                long ProductionId = Long.valueOf(PO_ID);
                                // Load Production Data
                                String result = GetProduction.Load(
                                        NewProduction.this,
                                        webService, dbHelper, ApiKey, gson,
                                        ProjectId, ProductionId);
                                if (!result.equals("OK")) {
                                    serverStatus = result;
                                    return null;
                                }
                                // tasks is refilled in place from the local table for this
                                // package.
                                tasks.clear();
                                tasks.addAll(taskRepo
                                        .SelectByProductionRowId(PO_ID));
                            }
                        } catch (Exception e) {
                            serverStatus = getString(R.string.invalid_server_response);
                            return null;
                        }
                    } else {
                        serverStatus = getString(R.string.invalid_server_response);
                        return null;
                    }
                } else {// Update
                    // Edit mode posts an update built from the form, with one exception: the ID
                    // comes from the stored row, with the same sequence removed as in
                    // LoadProduction, so the typed ID is not sent.
                    webService = new WebService(dbHelper
                            .getValue(SettingKey.ServerURL)
                            + "/api/Production/Update/");
                    webService.ApiKey = ApiKey;
                    webService.site = site;
                    ProductionRequest req = new ProductionRequest();
                    req.useCSI = PRODUCTION_TYPE == 0 ? true : false;
                    req.RowId = Long.valueOf(PO_ID);
                    req.RefId = txtRefProductionId.getText().toString()
                            .trim();
                    req.ProductionId = _production.ProductionId.replace(
                            "\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
                    req.ProductionName = txtProductionName.getText()
                            .toString().trim();
                    req.ProjectId = Long.valueOf(dbHelper
                            .getValue(SettingKey.Project));
                    if (txtLocation.getTag() != null) {
                        req.LocationId = Long.valueOf(txtLocation.getTag()
                                .toString());
                    }
                    if (spSupervisor.getTag() != null) {
                        Long sid = Long.valueOf(spSupervisor.getTag()
                                .toString());
                        if (!sid.equals(-1)) {
                            req.SupervisorId = String.valueOf(sid);
                        }
                    }
                    if (!txtStartDate.getText().toString().trim()
                            .equals("")) {
                        req.StartDate = Utils.formatDate(dbHelper,
                                txtStartDate.getText().toString().trim());
                    }
                    if (!txtEndDate.getText().toString().trim()
                            .equals("")) {
                        req.EndDate = Utils.formatDate(dbHelper,
                                txtEndDate.getText().toString().trim());
                    }
                    req.PercentOfProject = txtProjectPercent.getText()
                            .toString().trim();

                    // The status is sent as a number, so the tag must hold a numeric value.
                    req.Status = Integer.valueOf(txtStatus.getTag()
                            .toString());
                    String jsonStream = webService.webInvoke("POST", req);
                    if (jsonStream.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    if (jsonStream.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    // Parse result
                    collectionType = new TypeToken<GeneralResponse>() {
                    }.getType();
                    GeneralResponse response = gson.fromJson(jsonStream,
                            collectionType);
                    // Any non-null parsed response counts as saved.
                    if (response != null) {
                        serverStatus = "SAVED";
                        return null;
                    }
                }
                // Reached after a create. Save's onPostExecute treats "OK" the same as "SAVED".
                System.gc();
                serverStatus = "OK";
            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Saving");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Deletes the package on the server, taking its row id as the only argument. On success it
     * removes the package and its tasks locally and closes the screen.
     */
    private class DeleteProduction extends AsyncTask<String, Integer, Void> {

        private final CustomAlertDialog dialog = new CustomAlertDialog(
                NewProduction.this, 5);
        WebService webService = new WebService(dbHelper
                .getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            // As in Save, cancelling shuts the current connections and swaps in a fresh service
            // without cancelling the task.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    webService.httpClient.getConnectionManager()
                            .closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only "OK" finishes the screen; onDestroy then reports VIEW_RESULT.
            if (serverStatus.equals("OK")) {
                isChange = false;
                finish();
            } else {
                Utils.ShowToast(NewProduction.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... values) {
            try {
                // Get ConnectivityManager
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    publishProgress(1);
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                serverStatus = "";
                webService = new WebService(dbHelper
                        .getValue(SettingKey.ServerURL)
                        + "/api/Production/Delete/");
                String ApiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper
                        .getValue(SettingKey.SelectedSiteId);
                webService.ApiKey = ApiKey;
                webService.site = site;
                GeneralRequest req = new GeneralRequest();
                req.ProductionRowId = Long.valueOf(values[0]);
                String jsonStream = webService.webInvoke("POST", req);
                if (jsonStream.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                if (jsonStream.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                GsonBuilder gsonb;
                gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                Gson gson = gsonb.create();
                Type collectionType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = gson.fromJson(jsonStream,
                        collectionType);
                if (response != null) {
                    // Success is recognised only by the exact message "Successfully". Any other
                    // message is shown with a "*" prefix, and nothing is deleted locally.
                    if (response.message.equals("Successfully")) {
                        serverStatus = "OK";
                        productionRepo.DeleteByRowId(values[0]);
                        taskRepo.DeleteByProductionRowId(values[0]);
                    } else {
                        serverStatus = "*" + response.message;
                    }
                } else {
                    // A null parse result is reported with a fixed message.
                    serverStatus = "Error deleting this work package!";
                }
                System.gc();

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Deleting");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Refreshes the local location table from the server and, on success, starts BuildLocationTree
     * to show the picker.
     */
    private class LoadLocations extends AsyncTask<Void, Integer, Void> {
        WebService webService = new WebService(dbHelper
                .getValue(SettingKey.ServerURL));
        private final CustomAlertDialog dialog = new CustomAlertDialog(
                NewProduction.this, 5);
        /**
         * Its own status field, separate from the activity's serverStatus, so loading locations
         * does not overwrite the result of LoadData or Save.
         */
        String serverStatus = "";
        int type = 0;

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    webService.httpClient.getConnectionManager()
                            .closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadLocations.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                // Show TreeView
                new BuildLocationTree().execute();
            } else {
                Utils.ShowToast(NewProduction.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {

                // Get ConnectivityManager
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // Without Wi-Fi or mobile, the no-connection message is shown and the tree is not
                // built.
                if (!wifi.isConnected() && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                serverStatus = "";
                publishProgress(1);

                webService = new WebService(dbHelper
                        .getValue(SettingKey.ServerURL)
                        + "/api/Location/Get/");
                String ApiKey = dbHelper.getValue(SettingKey.APIKey);
                webService.ApiKey = ApiKey;

                // When a site is selected, the request goes to the GetChildsOfSites endpoint with
                // site "-100" instead of the plain location list.
                if (!dbHelper.getValue(SettingKey.SelectedSiteId)
                        .equals("")) {
                    // Get Sites
                    webService = new WebService(
                            dbHelper.getValue(SettingKey.ServerURL)
                                    + "/api/Location/GetChildsOfSites?LocationRowId=null");
                    webService.ApiKey = ApiKey;
                    webService.site = "-100";
                }

                GeneralRequest req = new GeneralRequest();
                String jsonStream = webService.webInvoke("POST", req);
                if (jsonStream.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                if (jsonStream.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                // Parse result
                Gson gson;
                Type collectionType;
                collectionType = new TypeToken<GeneralResponse>() {
                }.getType();
                gson = new Gson();
                GeneralResponse syncResponse = gson.fromJson(jsonStream,
                        collectionType);
                // The local table is replaced only when the server returns at least one location;
                // an empty list keeps the existing rows.
                if (syncResponse.Location != null
                        && syncResponse.Location.size() != 0) {
                    publishProgress(2);
                    // Save location
                    locationRepo.Delete();
                    locationRepo.Create(syncResponse.Location);
                }
                // onPostExecute checks for this exact text before building the tree.
                serverStatus = "Sync Complete";
            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Step 1 means the connection check passed; step 2 means locations are being stored.
            if (progress[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (progress[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Locations...");
            }
        }
    }

    /**
     * Builds the location tree from the local table in the background and shows it in a dialog.
     * Cancelling that dialog routes through onClickCheckBox.
     */
    private class BuildLocationTree extends AsyncTask<Void, Integer, Void>
            implements DialogInterface.OnCancelListener {

        private final CustomAlertDialog dialog = new CustomAlertDialog(
                NewProduction.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Node ids are 0, 1, 2 and so on in list order, so node i maps to ListIds[i] and
            // ListData[i]. Levels are added in the pre-order that PopulateLocationTree produced.
            // Levels 0, 1, 2, 1 give a MaxLevel of 2, and the adapter is told there are 3 levels.
            manager = new InMemoryTreeStateManager<Long>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(
                    manager);
            int x = 0;
            int MaxLevel = 0;
            for (String level : tempList) {
                treeBuilder.sequentiallyAddNextNode(Long.valueOf(x++),
                        Integer.valueOf(level));
                if (Integer.valueOf(level) > MaxLevel) {
                    MaxLevel = Integer.valueOf(level);
                }
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(NewProduction.this);
            LayoutInflater inflater = LayoutInflater.from(NewProduction.this);
            View treeView1 = inflater.inflate(R.layout.tree_view, null, false);

            treeView = (TreeViewList) treeView1
                    .findViewById(R.id.mainTreeView);

            alert.setView(treeView1);
            alert.create();
            alert.setOnCancelListener(this);
            // pwDialog now points at the tree dialog, which onClickCheckBox dismisses after a
            // pick.
            pwDialog = alert.show();

            simpleAdapter = new SimpleStandardAdapter(NewProduction.this,
                    pwDialog, selected, manager, MaxLevel + 1, ListIds,
                    ListData);

            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);
            manager.collapseChildren(null);
            simpleAdapter.SetSelected(NewProduction.this);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Get Location rowId from Project
            String RootLocation = dbHelper
                    .getValue(SettingKey.SelectedSiteId);
            String pid = dbHelper.getValue(SettingKey.Project);
            if (pid != null) {
                Project p = projectRepo.SelectByRowId(pid);
                if (p != null) {
                    RootLocation = p.LocationId;
                }
            }

            // sharedRespository.view is cleared, so a cancel with no new pick reaches
            // onClickCheckBox with null and does nothing.
            sharedRespository.view = null;
            ListIds = new ArrayList<String>();
            ListData = new ArrayList<String>();
            tempList = new ArrayList<String>();

            inv_Location rootLocation = locationRepo
                    .SelectByLocationId(RootLocation);
            List<inv_Location> locations = new ArrayList<>();
            // When no root location matches, the lists stay empty and the dialog shows an empty
            // tree.
            if (rootLocation != null) {
                locations.add(rootLocation);
            }
            int Level = 0;
            for (inv_Location rec : locations) {
                tempList.add(String.valueOf(Level));
                ListIds.add(String.valueOf(rec.Id));
                ListData.add(rec.Name);

                PopulateLocationTree(String.valueOf(rec.Id), Level);
            }
            System.gc();
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            onClickCheckBox(sharedRespository.view);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }
    }
}
