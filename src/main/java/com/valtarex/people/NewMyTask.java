/*
 * Runs a form for creating a new task under the production row given as PO_ID, or editing the task
 * given as TK_ID. onCreate reads the launch extras and starts one of two background loaders. Both
 * loaders end by calling BindListBoxes and then LoadTask(), so the spinners get their adapters
 * before LoadTask() selects positions in them. The Save button checks the fields, copies them into
 * the shared _task and posts it through CreateTask or UpdateTask. A successful create turns the
 * screen into edit mode and reloads it. The async classes and the UI methods pass results through
 * the fields serverStatus, TK_ID, _task and _taskEVM.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.valtarex.adapters.CalendarView;
import com.valtarex.adapters.CostCodeSpinnerAdapter;
import com.valtarex.adapters.EVMAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SelectDefaultTaskAdapter;
import com.valtarex.adapters.SpinnerAdapter;
import com.valtarex.adapters.StatusAdapter;
import com.valtarex.adapters.SubContractorSpinnerAdapter;
import com.valtarex.adapters.SupervisorAdapter;
import com.valtarex.adapters.TradeAdapter;
import com.valtarex.adapters.UoMAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetMyTask;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.CostCodeRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DefaultTaskRepository;
import com.valtarex.db.EVMRepository;
import com.valtarex.db.ManagerRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.TradeRepository;
import com.valtarex.db.UoMRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.sync.Contractor;
import com.valtarex.sync.CostCode;
import com.valtarex.sync.DefaultTasks;
import com.valtarex.sync.EVM;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Supervisor;
import com.valtarex.sync.Task;
import com.valtarex.sync.Trade;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.UoM;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * The activity is its own click, touch and editor-action listener. onClick and onTouch branch on
 * the id of the view that fired.
 */
public class NewMyTask extends BaseActivity implements OnClickListener, OnTouchListener, OnEditorActionListener {

    TextView lblTitle, lblSubTitle, lblRemainingPercent;
    EditText txtTaskId, txtTaskName, txtTaskLocation, txtStartDateTask,
            txtEndDateTask, txtPercentOfProduction, txtRefTaskId, txtTargetHoursTask, txtTargetMinutesTask, txtTargetCostsTask, txtOrderId, txtTargetQty;
    Button btnSave, btnDelete, btnSearch, btnClearStartDate,
            btnClearEndDate, btnHourDetail, btnAttach;
    Spinner spOrderTypeTask, spCostCodeTask, spSubContractorTask, spTaskUoM;
    SearchableSpinner spSupervisor;
    EditText txtStatus;
    LinearLayout layoutTaskId, layoutSupervisor, layoutPercentOfWorkPackage,
            layoutTaskUoM, layoutCostCodeTask, layoutSubContractorTask, layoutOrderType;
    /**
     * Picks the mode. 14 means edit and any other value means new, with 13 as the default.
     * onCreate overwrites it from the extras. CreateTask sets it to 14 after a successful create,
     * so the next Save goes through UpdateTask.
     */
    int CODE_TYPE = 13;
    /**
     * Row id of the parent production, kept as text. Save, create and delete parse it with
     * Long.valueOf, so it must hold digits.
     */
    String PO_ID;
    /**
     * TK_ID is the row id of the task being edited. In new mode it is null until CreateTask stores
     * the RowId the server returns. ForemanRowId is read from settings and passed to
     * GetMyTask.Load.
     */
    String TK_ID, ForemanRowId;
    int ColorRed, ColorWhite, ColorGreen;
    /**
     * Per-trade planned hours and costs. LoadTask() creates it empty in new mode, and the LoadTask
     * async class fills it from evmRepo in edit mode. EditHours edits a copy and replaces the
     * contents on save. Save copies its entries into _task.TaskEVM.
     */
    List<EVM> _taskEVM;
    /**
     * In new mode Save builds this as a fresh Task. In edit mode the LoadTask async class reads it
     * from taskRepo, and Save overwrites its fields before posting.
     */
    Task _task;

    CostCodeSpinnerAdapter costcodeAdapter;
    SubContractorSpinnerAdapter subContractorAdapter;
    SpinnerAdapter orderTypeAdapter;
    SupervisorAdapter supervisorAdapter;
    UoMAdapter uoMAdapter;
    EVMAdapter evmAdapter;

    private boolean isFirst = true;
    /**
     * onBackPressed opens the save prompt only while isChange is true, and the loaders reset it to
     * false. LoadData sets isAutoId from the server; when true, the Task ID field is hidden and
     * Save skips the ID check. isAutoPercent comes from settings and hides the
     * percent-of-production field.
     */
    private boolean isChange = false, isAutoId = false, isAutoPercent = false;
    private TreeViewList treeView;
    /**
     * Three parallel lists that BuildLocationTree fills in depth-first order. Index i in each
     * holds the same location's name (ListData), id (ListIds) and tree depth (tempList). The tree
     * node id is that index i.
     */
    java.util.ArrayList<String> ListData, ListIds, tempList;
    private final Set<Long> selected = new HashSet<Long>();
    private TreeStateManager<Long> manager = null;
    /**
     * Set to 1 when the location picker opens. onClickCheckBox writes the picked node into the
     * location field only when this is 1.
     */
    int selectedControl = 0;
    private SimpleStandardAdapter simpleAdapter;
    /**
     * Written on each background thread and read in the matching onPostExecute. "OK" means
     * success; any other text is shown as a toast.
     */
    String serverStatus;
    /**
     * Holds the AlertDialog currently shown by the location tree or the date picker, so
     * onClickCheckBox and the calendar handler can dismiss it. Several methods declare a local
     * Dialog with the same name, which hides this field inside those methods.
     */
    AlertDialog pwDialog;
    Typeface font;
    String TaskUoM;
    String checked;
    String unchecked;
    Double TargetQty,CapturedQty,CompletedQty;
    /**
     * Formats the remaining-percent label with two decimals. For example, 100 - 62.5 = 37.5 prints
     * as "37.50".
     */
    DecimalFormat f = new DecimalFormat("##.00");

    /**
     * One DatabaseHelper, built with this activity as its Context when the fields are initialised,
     * is shared by every repository below.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    StatusRepository statusRepo = new StatusRepository(dbHelper);
    ProjectRepository projectRepo = new ProjectRepository(dbHelper);
    ProductionRepository productionRepo = new ProductionRepository(dbHelper);
    TaskRepository taskRepo = new TaskRepository(dbHelper);
    DefaultTaskRepository defaultTaskRepo = new DefaultTaskRepository(dbHelper);
    AssignedPersonRepository personRepo = new AssignedPersonRepository(dbHelper);
    ManagerRepository managerRepo = new ManagerRepository(dbHelper);
    UoMRepository uomRepo = new UoMRepository(dbHelper);
    CostCodeRepository costcodeRepo = new CostCodeRepository(dbHelper);
    SubcontractorRepository subContractorRepo = new SubcontractorRepository(dbHelper);
    TradeRepository tradeRepo = new TradeRepository(dbHelper);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    EVMRepository evmRepo = new EVMRepository(dbHelper);
    UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);

    /**
     * Sets up the views and permissions, then starts the loader for the mode given by the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content. Requesting
        // it later makes Android throw.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_task);

        ExceptionHandler.Set(this);

        font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        ColorRed = getResources().getColor(R.color.error_stroke_color);
        ColorWhite = getResources().getColor(R.color.white);
        ColorGreen = getResources().getColor(R.color.greenyellow);

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblSubTitle = (TextView) findViewById(R.id.lblSubTitle);
        txtRefTaskId = (EditText) findViewById(R.id.txtRefTaskId);
        txtTaskId = (EditText) findViewById(R.id.txtTaskId);
        txtStatus = (EditText) findViewById(R.id.txtStatus);
        // Status and location are not typed into. Touching them goes to this class's onTouch,
        // which opens a picker dialog.
        txtStatus.setOnTouchListener(this);
        txtTaskName = (EditText) findViewById(R.id.txtTaskName);
        txtTaskLocation = (EditText) findViewById(R.id.txtTaskLocation);
        txtTaskLocation.setOnTouchListener(this);
        spSupervisor = (SearchableSpinner) findViewById(R.id.spSupervisor);
        txtStartDateTask = (EditText) findViewById(R.id.txtStartDateTask);
        txtEndDateTask = (EditText) findViewById(R.id.txtEndDateTask);
        txtPercentOfProduction = (EditText) findViewById(R.id.txtPercentOfProduction);
        lblRemainingPercent = (TextView) findViewById(R.id.lblRemainingPercent);
        txtTargetHoursTask = (EditText) findViewById(R.id.txtTargetHoursTask);
        txtTargetMinutesTask = (EditText) findViewById(R.id.txtTargetMinutesTask);
        txtTargetCostsTask = (EditText) findViewById(R.id.txtTargetCostsTask);
        txtTargetQty = (EditText) findViewById(R.id.txtTargetQty);
        // Only the target-quantity field sends its IME actions to onEditorAction.
        txtTargetQty.setOnEditorActionListener(this);
        spTaskUoM = (Spinner) findViewById(R.id.spTaskUoM);
        spOrderTypeTask = (Spinner) findViewById(R.id.spOrderType);
        spCostCodeTask = (Spinner) findViewById(R.id.spCostCodeTask);
        spSubContractorTask = (Spinner) findViewById(R.id.spSubContractorTask);
        txtOrderId = (EditText) findViewById(R.id.txtOrderId);

        layoutTaskId = (LinearLayout) findViewById(R.id.layoutTaskId);
        layoutSupervisor = (LinearLayout) findViewById(R.id.layoutSupervisor);
        layoutPercentOfWorkPackage = (LinearLayout) findViewById(R.id.layoutPercentOfWorkPackage);
        layoutTaskUoM = (LinearLayout) findViewById(R.id.layoutTaskUoM);
        layoutCostCodeTask = (LinearLayout) findViewById(R.id.layoutCostCodeTask);
        layoutSubContractorTask = (LinearLayout) findViewById(R.id.layoutSubContractorTask);
        layoutOrderType = (LinearLayout) findViewById(R.id.layoutOrderType);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnAttach = (Button) findViewById(R.id.btnAttach);
        btnAttach.setOnClickListener(this);
        // Attach and Delete are hidden here when the user lacks the permission.
        // LoadTask.onPostExecute shows them again after a successful load, if the permission
        // holds.
        if (!AppSecurity.hasAttachmentAccess(dbHelper)) btnAttach.setVisibility(View.GONE);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        if (!AppSecurity.hasDeleteTaskAccess(dbHelper)) btnDelete.setVisibility(View.GONE);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);
        btnClearStartDate = (Button) findViewById(R.id.btnClearStartDate);
        btnClearStartDate.setOnClickListener(this);
        btnClearEndDate = (Button) findViewById(R.id.btnClearEndDate);
        btnClearEndDate.setOnClickListener(this);
        btnHourDetail = (Button) findViewById(R.id.btnHourDetail);
        btnHourDetail.setOnClickListener(this);

        ForemanRowId = dbHelper.getValue(DatabaseHelper.SettingKey.ForemanId);

        // Boolean.valueOf returns true only for the text "true", in any case. A missing or
        // different setting leaves the percent field visible.
        isAutoPercent = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.AutoPercentOfParent));
        layoutPercentOfWorkPackage.setVisibility(isAutoPercent ? View.GONE : View.VISIBLE);

        // With no extras, neither loader runs. In that case the spinners never receive adapters
        // and LoadTask() is never called.
        Bundle _extra = getIntent().getExtras();
        if (_extra != null) {
            CODE_TYPE = _extra.getInt("CODE_TYPE");
            PO_ID = _extra.getString("PO_ID");

            // Edit mode needs TK_ID. The LoadTask async class refreshes the task and then fills
            // the form, and the default-task search button is hidden.
            if (CODE_TYPE == 14) {
                TK_ID = _extra.getString("TK_ID");
                lblTitle.setText(getString(R.string.EditTaskTitle));
                lblSubTitle.setText("Task # "); //view task
                btnSearch.setVisibility(View.GONE);
                new LoadTask().execute();
            } else {
                lblTitle.setText(getString(R.string.NewTaskTitle));
                lblSubTitle.setText(getString(R.string.CreateTask));
                btnAttach.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
                // New tasks start with the "Active" project status when the repository has one. If
                // it has none, the status tag stays null and Save stops with "Please select a
                // Status".
                TypeStatus status = statusRepo.getStatusByName("Project", "Active");
                if (status != null) this.LoadStatus(status.Name, status.Value);
                new LoadData().execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Asks about saving only when isChange is set; otherwise it closes the screen straight
        // away.
        if (isChange) exit();
        else finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // When the user presses Next on the target-quantity field, the code hides the keyboard and
        // moves focus to the UoM row. It returns true for every action, so the default IME
        // handling never runs.
        if ((actionId == EditorInfo.IME_ACTION_NEXT) && v.getId() == R.id.txtTargetQty) {
            Utils.hideSoftKeyboard(this, txtTargetQty);
            layoutTaskUoM.requestFocus();
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true on every path. This consumes the touch, so the field's own touch handling
        // does not run and the picker dialog replaces typing.
        final int action = event.getAction();

        if (v.getId() == R.id.txtTaskLocation && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 1;
            // Saves the location's current tag in the shared repository, then builds the tree off
            // the UI thread. BuildLocationTree shows the dialog when it finishes.
            sharedRespository.FieldId = txtTaskLocation.getTag();
            new BuildLocationTree().execute();
        } else if (v.getId() == R.id.txtStatus && action == MotionEvent.ACTION_DOWN) {
            // The permission is checked before any dialog is built. Without it, the touch is
            // consumed and only a toast appears.
            if (!AppSecurity.hasUpdateTaskStatusAccess(dbHelper)) {
                Utils.ShowToast(NewMyTask.this, getString(R.string.InvalidAccess));
                return true;
            }

            // Opens a full-screen list of project statuses. StatusAdapter reports a pick through
            // mClickListener, which calls LoadStatus.
            final Dialog pwDialog = new Dialog(this, R.style.TransparentProgressDialog);
            pwDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pwDialog.setCancelable(true);
            pwDialog.setOnCancelListener(null);
            LayoutInflater mainInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mainView = mainInflater.inflate(R.layout.dialog_select_status, null, true);
            ListView lstSatus = (ListView) mainView.findViewById(R.id.lstSatus);
            StatusAdapter statusAdapter = new StatusAdapter(NewMyTask.this, R.layout.datarow_status, statusRepo.getStatusByType("Project"), mClickListener, pwDialog);
            // The status tag holds the numeric status value as text and marks the current status
            // as selected in the list.
            if (txtStatus.getTag() != null) statusAdapter.selected = Integer.valueOf(txtStatus.getTag().toString());
            lstSatus.setAdapter(statusAdapter);
            pwDialog.setContentView(mainView);
            Utils.showFullScreen(pwDialog);
        }
        return true;
    }

    /**
     * Stores the status value in the tag, which Save reads as an Integer, and shows the name in a
     * colour: Active is green, Closed is red, anything else or no name is white. It returns false
     * only for Closed; LoadTask() passes that result to EnableFields. For example, ("Closed", "3")
     * turns red and returns false.
     */
    public boolean LoadStatus(String name, String value) {
        txtStatus.setTag(value);
        if (name == null) {
            txtStatus.setText("No Status Defined");
            txtStatus.setTextColor(ColorWhite);
        }
        if (name != null) {
            txtStatus.setText(name);
            if (name.equals("Active")) txtStatus.setTextColor(ColorGreen);
            else if (name.equals("Closed")) {
                txtStatus.setTextColor(ColorRed);
                return false;
            } else txtStatus.setTextColor(ColorWhite);
        }
        return true;
    }

    /**
     * Routes each button by id. Save does the most work: it validates the fields, fills _task and
     * starts the create or update request.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSave) {
            // In new mode a Task ID is needed unless the server auto-numbers tasks. A form whose
            // status reads Closed is refused.
            if (CODE_TYPE == 13) { //new task
                if (!isAutoId && txtTaskId.getText().toString().trim().equals("")) {
                    Utils.ShowToast(NewMyTask.this, "Please enter a Task ID");
                    return;
                }
                if (txtStatus.getText().toString().equals("Closed")) {
                    Utils.showMessage(this, "Cannot Save", "Task is closed!");
                    return;
                }
                //create new task
                _task = new Task();
                // Each Save in new mode builds a fresh Task, so fields from an earlier failed
                // attempt do not carry over.
                _task.isUpdate = true;
                if (!isAutoId) _task.TaskId = txtTaskId.getText().toString().trim();
                _task.Active = true;
                _task.Operation = 0;
            } else { //update task
                // Re-reads the stored task to check its saved status. A closed task can be saved
                // only if the status field was changed back to Active, which reopens it.
                Task obj = taskRepo.SelectMyTaskByRowId(TK_ID);
                if ("Closed".equals(obj.mStatusName)) {
                    if (!txtStatus.getText().toString().equals("Active")) {
                        Utils.showMessage(this, "Cannot Save", "Task is closed!");
                        return;
                    }
                }
            }

            if (txtTaskName.getText().toString().trim().equals("")) {
                Utils.ShowToast(NewMyTask.this, "Please enter a Task Name");
                return;
            }

            // Adds the entered percentage to the sibling tasks' percentages under the same
            // production. In edit mode the loop skips the task's own row so its old value is not
            // counted twice. For example, 30 entered with siblings at 50 and 25 gives 105, which
            // is refused. The (int) cast truncates, so 100.9 counts as 100 and passes.
            double commulativeBudget = txtPercentOfProduction.getText().toString().trim().equals("") ? 0.0 : Double.valueOf(txtPercentOfProduction.getText().toString().trim());

            if (CODE_TYPE == 13) {
                List<Task> lstTasks = taskRepo.SelectByProductionRowId(PO_ID);
                for (Task task : lstTasks) {
                    commulativeBudget += (task.PercentOfProduction == null) ? 0 : task.PercentOfProduction;
                }
            } else {
                List<Task> lstTasks = taskRepo.SelectByProductionRowId(PO_ID);
                for (Task task : lstTasks) {
                    if (task.RowId.longValue() != _task.RowId.longValue()) {
                        commulativeBudget += (task.PercentOfProduction == null) ? 0 : task.PercentOfProduction;
                    }
                }
            }
            if ((int)commulativeBudget > 100) {
                Utils.ShowToast(NewMyTask.this, "Total percent of production should not be greater than 100");
                return;
            }

            // A target quantity needs a real UoM. A null tag or the "-1" placeholder counts as no
            // unit.
            Double targetQty = null;
            if (!txtTargetQty.getText().toString().trim().equals("")) {
                targetQty = Double.valueOf(txtTargetQty.getText().toString().trim());
            }

            String uomId  = null;
            if (spTaskUoM.getTag() != null && !spTaskUoM.getTag().toString().equals("-1")) {
                uomId = spTaskUoM.getTag().toString();
            }

            if(targetQty != null && uomId == null){
                Utils.ShowToast(NewMyTask.this, "Please select an appropriate UoM");
                return;
            }

            // The status tag is set only by LoadStatus, from the default status or from a pick.
            if (txtStatus.getTag() == null) {
                Utils.ShowToast(NewMyTask.this, "Please select a Status");
                return;
            }
            _task.Status = Integer.valueOf(txtStatus.getTag().toString());
            _task.RefId = txtRefTaskId.getText().toString().trim();
            _task.ProductionRowId = Long.valueOf(PO_ID);
            _task.isUpdate = true;
            _task.TaskName = txtTaskName.getText().toString().trim();
            // The location tag can be a Long set by LoadTask() or an id set from a tree node.
            // Going through toString() parses both the same way.
            _task.LocationRowId = txtTaskLocation.getTag() == null ? null : Long.valueOf(Long.valueOf(txtTaskLocation.getTag().toString()));
            // The supervisor tag is a String after a spinner pick and a Long after LoadTask().
            // Parsing through Double handles both "12" and "12.0", which give 12.
            _task.ManagerRowId = spSupervisor.getTag() != null ? Long.valueOf(Double.valueOf(spSupervisor.getTag().toString().trim()).longValue()) : null;
            _task.TargetQty = targetQty;
            _task.UOMId = uomId;
            _task.PercentOfProduction = txtPercentOfProduction.getText().toString().trim().equals("") ? null : Double.valueOf(Double.valueOf(txtPercentOfProduction.getText().toString().trim()));

            // Target hours are replaced only when the hours field has text; minutes alone are
            // ignored. Blank minutes become "00", so "3" and "" become "3:00" for
            // Utils.convertStringToTime. With hours blank, TargetHours keeps its earlier value.
            if (!txtTargetHoursTask.getText().toString().trim().equals("")) {
                String hours = txtTargetHoursTask.getText().toString().trim();
                String mins = txtTargetMinutesTask.getText().toString().trim();
                _task.TargetHours = Utils.convertStringToTime((hours.equals("") ? "00" : hours) + ":" + (mins.equals("") ? "00" : mins));
            }

            _task.TargetCost = txtTargetCostsTask.getText().toString().trim();
            _task.OrderId = txtOrderId.getText().toString().trim();
            // The order-type tag is the spinner position as text: "1" for Contract, "2" for Change
            // Order.
            _task.OrderType = spOrderTypeTask.getTag() != null ? spOrderTypeTask.getTag().toString() : null;
            _task.CostCodeRowId = spCostCodeTask.getTag() != null ? Long.valueOf(Double.valueOf(spCostCodeTask.getTag().toString().trim()).longValue()) : null;
            // Unlike the other ids, no subcontractor is stored as an empty string rather than
            // null.
            _task.SubcontractorRowId = spSubContractorTask.getTag() != null ? spSubContractorTask.getTag().toString().trim() : "";

            // Dates are converted through Utils.formatDate using the app's date settings. If
            // parsing fails, the trace is printed and the field keeps its earlier value.
            if (!txtStartDateTask.getText().toString().trim().equals("")) {
                try {
                    _task.StartDate = Utils.formatDate(dbHelper, txtStartDateTask.getText().toString().trim());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                _task.StartDate = null;
            }
            if (!txtEndDateTask.getText().toString().trim().equals("")) {
                try {
                    _task.EndDate = Utils.formatDate(dbHelper, txtEndDateTask.getText().toString().trim());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                _task.EndDate = null;
            }
            // A new list holding the same EVM entries, so later changes to the list in _taskEVM do
            // not change _task.TaskEVM.
            _task.TaskEVM = new ArrayList<>();
            _task.TaskEVM.addAll(_taskEVM);

            if (CODE_TYPE == 13) {
                new CreateTask().execute();
            } else {
                new UpdateTask().execute();
            }
        } else if (id == R.id.btnAttach) {
            // Attachments are blocked for closed tasks. Otherwise it opens AttachmentView for this
            // task's row in the task-attachment table.
            if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
                Utils.ShowToast(NewMyTask.this, getString(R.string.InvalidAccess));
                return;
            }

            Task task = taskRepo.SelectMyTaskByRowId(TK_ID);
            if ("Closed".equals(task.mStatusName)) {
                Utils.showMessage(this, "Cannot Attach", "Task is closed!");
                return;
            }

            Intent intent = new Intent(this, AttachmentView.class);
            intent.putExtra("ROW_ID", TK_ID);
            intent.putExtra("TABLE_NAME", "Pr_Task_Attachement");
            startActivity(intent);
        } else if (id == R.id.btnDelete) {
            // Delete needs the permission and an open task, then a Yes in the confirmation dialog
            // before DeleteTask runs.
            if (!AppSecurity.hasDeleteTaskAccess(dbHelper)) {
                Utils.ShowToast(NewMyTask.this, getString(R.string.InvalidAccess));
                return;
            }

            Task task = taskRepo.SelectMyTaskByRowId(TK_ID);
            if ("Closed".equals(task.mStatusName)) {
                Utils.showMessage(this, "Cannot Delete", "Task is closed!");
                return;
            }

            new CustomAlertDialog(this, 3)
                    .setTitleText("Are you sure?")
                    .setContentText("Delete this task?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            new DeleteTask().execute();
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
        } else if (id == R.id.btnSearch) {
            // Search downloads the default task list and, on success, opens the picker in
            // LoadDefaultTasks.
            if (!AppSecurity.hasDefaultTaskAccess(dbHelper))
                Utils.ShowToast(NewMyTask.this, "No Access to Default Tasks");
            else
                new Search().execute();
        } else if (id == R.id.btnClearStartDate) {
            // Clearing a date hides its clear button. ShowTaskDateDialog shows it again when a day
            // is picked.
            txtStartDateTask.setText("");
            btnClearStartDate.setVisibility(View.GONE);
        } else if (id == R.id.btnClearEndDate) {
            txtEndDateTask.setText("");
            btnClearEndDate.setVisibility(View.GONE);
        } else if (id == R.id.btnHourDetail) {
            // Opens the per-trade hours editor, which writes its totals back into these three
            // fields.
            EditHours(txtTargetHoursTask, txtTargetMinutesTask, txtTargetCostsTask);
        }
    }

    public void onClickCheckBox(View el) {

        // The view passed in carries the tree node as its tag. BuildLocationTree.onCancel passes
        // sharedRespository.view, which is null when no row was picked, and the method then
        // returns before dismissing anything.
        if (el == null) return;
        SimpleStandardAdapter.NodeInfo item = (SimpleStandardAdapter.NodeInfo) el.getTag();
        pwDialog.dismiss();

        if (selectedControl == 1) {
            txtTaskLocation.setText(item.name);
            txtTaskLocation.setTag(item.id);
            txtStartDateTask.requestFocus();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by StatusAdapter and EVMAdapter, but only code 1065 is handled. For that code, data
     * holds the status name at index 0 and its value at index 1.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int code, List<String> data) {
            // status picked in the status dialog
            if (code == 1065) {
                String id = data.get(1);
                String name = data.get(0);
                LoadStatus(name, id);
            }
        }
    };

    /**
     * Gives each spinner a list whose position 0 is a "Select" placeholder with id -1, and keeps
     * the chosen id in the spinner's tag, with null meaning none. Each first selection callback
     * only clears the adapter's init flag and leaves the tag alone, so a tag LoadTask() set
     * survives it. LoadTask() looks up positions through these adapters, so this method must run
     * before it.
     */
    public void BindListBoxes() {

        List<Supervisor> _supervisors = new ArrayList<>();
        Supervisor _supervisor = new Supervisor();
        _supervisor.RowId = -1L;
        _supervisor.FullName = "Select";
        _supervisors.add(_supervisor);
        _supervisors.addAll(managerRepo.SelectAll());
        supervisorAdapter = new SupervisorAdapter(NewMyTask.this, android.R.layout.simple_spinner_item, _supervisors);
        spSupervisor.setAdapter(supervisorAdapter);
        spSupervisor.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                if (supervisorAdapter.init) {
                    supervisorAdapter.init = false;
                } else {
                    supervisorAdapter.selected = position;
                    Supervisor selected = supervisorAdapter.getItem(position);
                    // The placeholder is recognised by its RowId printing as "-1". Choosing it
                    // clears the tag, so Save stores no manager.
                    if (String.valueOf(selected.RowId).equals("-1")) {
                        //no selection
                        spSupervisor.setTag(null);
                    } else {
                        spSupervisor.setTag(String.valueOf(selected.RowId));
                    }
                    txtStartDateTask.requestFocus();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                txtStartDateTask.requestFocus();
            }
        });

        List<UoM> _uoms = new ArrayList<>();
        UoM _uom = new UoM();
        _uom.Id = -1L;
        _uom.Value = "Select";
        _uoms.add(_uom);
        _uoms.addAll(uomRepo.SelectAll());
        uoMAdapter = new UoMAdapter(NewMyTask.this, android.R.layout.simple_spinner_item, _uoms);
        spTaskUoM.setAdapter(uoMAdapter);
        spTaskUoM.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                if (uoMAdapter.init) {
                    uoMAdapter.init = false;
                } else {
                    uoMAdapter.selected = position;
                    UoM selected = uoMAdapter.getItem(position);
                    // Choosing the placeholder clears and unlocks the target quantity. Choosing
                    // "%" fixes the target at 100 and locks the field; any other unit unlocks it.
                    if (String.valueOf(selected.Id).equals("-1")) {
                        //no selection
                        spTaskUoM.setTag(null);
                        txtTargetQty.setText("");
                        txtTargetQty.setEnabled(true);
                    } else {
                        spTaskUoM.setTag(String.valueOf(selected.Id));

                        if (selected.Value.equals("%")) {
                            txtTargetQty.setText("100");
                            txtTargetQty.setEnabled(false);
                        } else {
                            txtTargetQty.setEnabled(true);
                        }
                    }
                    layoutCostCodeTask.requestFocus();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                layoutCostCodeTask.requestFocus();
            }
        });

        // The listener returns false, so the field's normal touch handling still runs after the
        // calendar opens.
        txtStartDateTask.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    String[] arrDte = txtStartDateTask.getText().toString().split("/");
                    ShowTaskDateDialog(R.id.txtStartDateTask, txtStartDateTask.getText().toString());
                }
                return false;
            }
        });

        txtEndDateTask.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    String[] arrDte = txtEndDateTask.getText().toString().split("/");
                    // The end-date picker is given the start field's text, so the calendar opens
                    // on the start date.
                    ShowTaskDateDialog(R.id.txtEndDateTask, txtStartDateTask.getText().toString());
                }
                return false;
            }
        });

        List<CostCode> costCodes = new ArrayList<>();
        CostCode costCode = new CostCode();
        costCode.Id = -1L;
        costCode.Name = "Select";
        costCodes.add(costCode);
        costCodes.addAll(costcodeRepo.SelectAll());
        costcodeAdapter = new CostCodeSpinnerAdapter(NewMyTask.this, android.R.layout.simple_spinner_item, costCodes);
        spCostCodeTask.setAdapter(costcodeAdapter);
        spCostCodeTask.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                if (costcodeAdapter.init) {
                    costcodeAdapter.init = false;
                } else {
                    costcodeAdapter.selected = position;
                    CostCode selected = costcodeAdapter.getItem(position);
                    // The cost-code placeholder sets Id, not RowId, so its RowId is null. The null
                    // check is what matches it here.
                    if (selected.RowId == null || String.valueOf(selected.RowId).equals("-1")) {
                        //no selection
                        spCostCodeTask.setTag(null);
                    } else {
                        spCostCodeTask.setTag(String.valueOf(selected.RowId));
                    }
                    layoutSubContractorTask.requestFocus();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                layoutSubContractorTask.requestFocus();
            }
        });

        List<Contractor> _subContactors = new ArrayList<>();
        Contractor _contactor = new Contractor();
        _contactor.RowId = -1L;
        _contactor.ContractorName = "Select";
        _subContactors.add(_contactor);
        _subContactors.addAll(subContractorRepo.SelectAll());
        subContractorAdapter = new SubContractorSpinnerAdapter(NewMyTask.this, android.R.layout.simple_spinner_item, _subContactors);
        spSubContractorTask.setAdapter(subContractorAdapter);
        spSubContractorTask.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                if (subContractorAdapter.init) {
                    subContractorAdapter.init = false;
                } else {
                    subContractorAdapter.selected = position;
                    Contractor selected = subContractorAdapter.getItem(position);
                    // A subcontractor pick stores the Long RowId itself as the tag, while
                    // LoadTask() stores the String id. Save reads it through toString, so both
                    // forms work.
                    if (selected.RowId == -1L) {
                        //no selection
                        spSubContractorTask.setTag(null);
                    } else {
                        spSubContractorTask.setTag(selected.RowId);
                    }
                    layoutOrderType.requestFocus();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                layoutOrderType.requestFocus();
            }
        });

        List<String> list = new ArrayList<>();
        list.add("Select");
        list.add("Contract");
        list.add("Change Order");
        orderTypeAdapter = new SpinnerAdapter(NewMyTask.this, android.R.layout.simple_spinner_item, list);
        spOrderTypeTask.setAdapter(orderTypeAdapter);
        spOrderTypeTask.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                if (orderTypeAdapter.init) {
                    orderTypeAdapter.init = false;
                } else {
                    orderTypeAdapter.selected = position;
                    // Position 0 is "Select". Positions 1 and 2 are stored as the text of the
                    // index, which LoadTask() maps back with positionOfIndexText.
                    if (position == 0) {
                        //no selection
                        spOrderTypeTask.setTag(null);
                    } else {
                        spOrderTypeTask.setTag(String.valueOf(position));
                    }
                    txtOrderId.requestFocus();
                    Utils.showSoftKeyboard(NewMyTask.this, txtOrderId);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                txtOrderId.requestFocus();
                Utils.showSoftKeyboard(NewMyTask.this, txtOrderId);
            }
        });
    }

    /**
     * Turns the editable task fields on or off together. Task ID, task name and status are left as
     * they are.
     */
    public void EnableFields(boolean val) {

        txtRefTaskId.setEnabled(val);
        txtTaskLocation.setEnabled(val);
        spSupervisor.setEnabled(val);
        txtStartDateTask.setEnabled(val);
        txtEndDateTask.setEnabled(val);
        txtPercentOfProduction.setEnabled(val);
        txtTargetHoursTask.setEnabled(val);
        txtTargetMinutesTask.setEnabled(val);
        btnHourDetail.setEnabled(val);
        txtTargetCostsTask.setEnabled(val);
        txtTargetQty.setEnabled(val);
        spTaskUoM.setEnabled(val);
        spCostCodeTask.setEnabled(val);
        spSubContractorTask.setEnabled(val);
        spOrderTypeTask.setEnabled(val);
        txtOrderId.setEnabled(val);
    }

    /**
     * In new mode this only sets the title and the Task ID visibility and starts an empty EVM
     * list. In edit mode it copies _task into every field. A Closed status disables the fields,
     * and captured quantity or EVM rows lock the fields whose values they control. Spinner
     * positions come from the adapters BindListBoxes set up.
     */
    public void LoadTask() {

        if (_task == null) {
            lblTitle.setText(R.string.AddTask);
            if (isAutoId) {
                txtTaskId.setEnabled(false);
                layoutTaskId.setVisibility(View.GONE);
            } else {
                txtTaskId.setEnabled(true);
                layoutTaskId.setVisibility(View.VISIBLE);
            }
            _taskEVM = new ArrayList<>();
        } else {
            Log.d("TASK", "LOAD UPDATE FORM");
            lblTitle.setText(R.string.EditTask);
            if (_task.TaskId == null) {
                layoutTaskId.setVisibility(View.GONE);
            } else {
                layoutTaskId.setVisibility(View.VISIBLE);
                txtTaskId.setText(_task.TaskId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", ""));
            }

            // The enable flag from the status also decides whether the quantity and hours fields
            // may be re-enabled below, so a closed task stays read-only.
            boolean enable = LoadStatus(_task.mStatusName, String.valueOf(_task.Status));
            EnableFields(enable);

            lblSubTitle.setText("Task # " + (_task.TaskId == null ? "" : _task.TaskId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "")));
            txtRefTaskId.setText(_task.RefId == null ? "" : _task.RefId);
            txtTaskName.setText(_task.TaskName);

            if (_task.LocationRowId == null) {
                txtTaskLocation.setText("Select");
                txtTaskLocation.setTag(null);
            } else {
                txtTaskLocation.setText(_task.mLocationName);
                txtTaskLocation.setTag(_task.LocationRowId);
            }

            // Once quantity has been captured, the target and UoM stay locked. The flag keeps the
            // UoM branch below from unlocking them again.
            boolean flag = false;
            if(_task.CapturedQty != null && _task.CapturedQty != 0){
                flag = true;
                //disable target and uom
                txtTargetQty.setEnabled(false);
                spTaskUoM.setEnabled(false);
            } else {
                if(enable) {
                    txtTargetQty.setEnabled(true);
                    spTaskUoM.setEnabled(true);
                }
            }

            txtTargetQty.setText(_task.TargetQty == null ? "" : String.valueOf(_task.TargetQty));
            txtPercentOfProduction.setText(_task.PercentOfProduction == null ? "" : String.valueOf(_task.PercentOfProduction));

            // Sums the percentages of every task under the production, this one included, and
            // shows what is left up to 100. For example, tasks at 60 and 25 show "Remaining to
            // apply = 15.00%".
            List<Task> lstTasks = taskRepo.SelectByProductionRowId(PO_ID);

            double remainingPercent = 0.0;
            for (Task task : lstTasks) {
                remainingPercent += (task.PercentOfProduction == null) ? 0 : task.PercentOfProduction;
            }

            lblRemainingPercent.setText("Remaining to apply = " + f.format((100 - remainingPercent)) + "%");

            if (_task.ManagerRowId != null && !_task.ManagerRowId.toString().equals("-1")) {
                int spos = supervisorAdapter.getItemPosition(_task.ManagerRowId.toString());
                supervisorAdapter.selected = spos;
                spSupervisor.setSelection(spos);
                spSupervisor.setTag(_task.ManagerRowId);
            }

            // Turns the stored UoM id into its display value so the "%" rule can be applied. An
            // unknown or missing id gives "", which matches no rule.
            String uomValue = _task.UOMId;
            List<UoM> lstUoMs = uomRepo.SelectAll();
            boolean isValid = false;
            if (uomValue != null && lstUoMs != null && lstUoMs.size() > 0) {
                for (UoM uom : lstUoMs) {
                    if (uom.Id.longValue() == Long.valueOf(uomValue).longValue()) {
                        uomValue = uom.Value;
                        isValid = true;
                        break;
                    }
                }
                if (!isValid) uomValue = "";
            }else{
                uomValue = "";
            }

            TaskUoM = uomValue;

            if (_task.UOMId != null && !_task.UOMId.equals("-1")) {
                int spos = uoMAdapter.getItemPosition(_task.UOMId);
                uoMAdapter.selected = spos;
                spTaskUoM.setSelection(spos);
                spTaskUoM.setTag(_task.UOMId);
                // For "%" the target is forced to 100 and locked, as in the UoM spinner listener.
                // Otherwise the field is unlocked only when the task is open and has no captured
                // quantity.
                if (TaskUoM.equals("%")) {
                    txtTargetQty.setText("100");
                    txtTargetQty.setEnabled(false);
                } else if(enable && !flag) {
                    txtTargetQty.setEnabled(true);
                }
            }

            txtOrderId.setText(_task.OrderId == null ? "" : _task.OrderId);
            txtTargetCostsTask.setText(_task.TargetCost == null ? "" : _task.TargetCost);

            if (_task.TargetHours == null) {
                txtTargetHoursTask.setText("");
                txtTargetMinutesTask.setText("");
            } else {
                // Utils.convertTimeToString yields "H:M" text, which is split into the two fields.
                // Text without a colon fills the hours field alone.
                String hrs = Utils.convertTimeToString(_task.TargetHours);
                String[] timeArray = (hrs.split(":"));
                if (timeArray.length == 2) {
                    String hours = timeArray[0];
                    String mins = timeArray[1];
                    txtTargetHoursTask.setText(hours);
                    txtTargetMinutesTask.setText(mins);
                } else {
                    txtTargetHoursTask.setText(timeArray[0]);
                    txtTargetMinutesTask.setText("");
                }
            }

            //if taskEVM exist, disable
            if (_taskEVM != null && _taskEVM.size() > 0) {
                // With EVM rows present, hours and cost are the totals EditHours computed, so they
                // are locked to keep them from drifting from the rows.
                txtTargetHoursTask.setEnabled(false);
                txtTargetMinutesTask.setEnabled(false);
                txtTargetCostsTask.setEnabled(false);
            } else if(enable){
                txtTargetHoursTask.setEnabled(true);
                txtTargetMinutesTask.setEnabled(true);
                txtTargetCostsTask.setEnabled(true);
            }

            if (_task.CostCodeRowId != null && !_task.CostCodeRowId.toString().equals("-1")) {
                int spos = costcodeAdapter.getItemPosition(_task.CostCodeRowId.toString());
                costcodeAdapter.selected = spos;
                spCostCodeTask.setSelection(spos);
                spCostCodeTask.setTag(_task.CostCodeRowId);
            }

            if (_task.SubcontractorRowId != null && !_task.SubcontractorRowId.equals("-1")) {
                int spos = subContractorAdapter.getItemPosition(_task.SubcontractorRowId);
                subContractorAdapter.selected = spos;
                spSubContractorTask.setSelection(spos);
                spSubContractorTask.setTag(_task.SubcontractorRowId);
            }

            if (_task.OrderType != null && !_task.OrderType.equals("-1")) {
                int spos = orderTypeAdapter.positionOfIndexText(_task.OrderType);
                orderTypeAdapter.selected = spos;
                spOrderTypeTask.setSelection(spos);
                spOrderTypeTask.setTag(_task.OrderType);
            }

            // Stored dates are reformatted for display. If parsing fails, the field keeps whatever
            // text it had and the clear button is unchanged.
            if (_task.StartDate != null && !_task.StartDate.equals("")) {
                try {
                    txtStartDateTask.setText(Utils.parseDate(dbHelper, _task.StartDate));
                    btnClearStartDate.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            } else {
                txtStartDateTask.setText("");
                btnClearStartDate.setVisibility(View.GONE);
            }

            if (_task.EndDate != null && !_task.EndDate.equals("")) {
                try {
                    txtEndDateTask.setText(Utils.parseDate(dbHelper, _task.EndDate));
                    btnClearEndDate.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            } else {
                txtEndDateTask.setText("");
                btnClearEndDate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Edits a copy of _taskEVM, so Cancel throws away every change. Add checks the row and appends
     * it to the copy. Save copies the list back and writes the summed hours and costs into the
     * three fields passed in, locking them when the hours are not zero.
     */
    public void EditHours(final EditText txtTargetHoursTask, final EditText txtTargetMinutesTask, final EditText txtTargetCostsTask) {

        final List<EVM> _tempTaskEVM = new ArrayList();
        _tempTaskEVM.addAll(_taskEVM);

        final Dialog pwDialog = new Dialog(this, R.style.TransparentProgressDialog);
        pwDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pwDialog.setCancelable(true);
        pwDialog.setOnCancelListener(null);
        LayoutInflater mainInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = mainInflater.inflate(R.layout.dialog_add_task_hours, null, true);
        final EditText txtTargetHours1 = (EditText) mainView.findViewById(R.id.txtTargetHours);
        final EditText txtTargetMinutes1 = (EditText) mainView.findViewById(R.id.txtTargetMinutes);
        final EditText txtTargetCosts1 = (EditText) mainView.findViewById(R.id.txtTargetCosts);
        ListView lstHours = (ListView) mainView.findViewById(R.id.lstHours);
        // The evmAdapter field is replaced on every call. The Save handler below reads the final
        // list from it.
        evmAdapter = new EVMAdapter(NewMyTask.this, _tempTaskEVM, mClickListener);
        lstHours.setAdapter(evmAdapter);

        final SearchableSpinner spTrade = (SearchableSpinner) mainView.findViewById(R.id.spTrade);
        List<Trade> _trades = new ArrayList<>();
        Trade tradePlaceholder = new Trade();
        tradePlaceholder.Id = -1L;
        tradePlaceholder.Value = "Select";
        _trades.add(tradePlaceholder);
        _trades.addAll(tradeRepo.SelectAll());
        final TradeAdapter tradeAdapter = new TradeAdapter(NewMyTask.this, android.R.layout.simple_spinner_item, _trades);
        spTrade.setAdapter(tradeAdapter);
        spTrade.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                if (tradeAdapter.init) {
                    tradeAdapter.init = false;
                } else {
                    tradeAdapter.selected = position;
                    Trade selected = tradeAdapter.getItem(position);
                    if (String.valueOf(selected.Id).equals("-1")) {
                        //no selection
                        spTrade.setTag(null);
                    } else {
                        spTrade.setTag(String.valueOf(selected.Id));
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        pwDialog.setContentView(mainView);
        Utils.showFullScreen(pwDialog);

        Button btnAdd = (Button) mainView.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String hours = txtTargetHours1.getText().toString().trim();
                String mins = txtTargetMinutes1.getText().toString().trim();
                // Hours and minutes are merged into one time value through
                // Utils.convertStringToTime. A result of "0.0" is treated as no hours entered and
                // refused.
                String h1 = Utils.convertStringToTime((hours.equals("") ? "00" : hours) + ":" + (mins.equals("") ? "00" : mins));
                if (h1.equals("0.0")) {
                    Utils.ShowToast(NewMyTask.this, "Please enter Planned Hours");
                    return;
                }

                // Each trade may appear once in the list. A trade already in the copy is refused
                // before a new EVM entry is built.
                if (spTrade.getTag() != null && !spTrade.getTag().toString().equals("-1")) {
                    long id = Long.valueOf(spTrade.getTag().toString());

                    for (EVM e : _tempTaskEVM) {
                        if (id == e.TradeRowId.longValue()) {
                            Utils.ShowToast(NewMyTask.this, "This Trade is already added!");
                            return;
                        }
                    }

                    EVM evm = new EVM();
                    evm.TradeRowId = id;
                    // In new mode TK_ID is null, so the entry has no task row yet.
                    evm.TaskRowId = TK_ID == null ? null : Long.valueOf(TK_ID);
                    evm.PlannedLaborHour = h1;
                    evm.PlannedLaborCost = txtTargetCosts1.getText().toString();

                    _tempTaskEVM.add(evm);
                    evmAdapter.notifyDataSetChanged();

                    spTrade.setSelection(0);
                    txtTargetHours1.setText("");
                    txtTargetMinutes1.setText("");
                    txtTargetCosts1.setText("");
                } else
                    Utils.ShowToast(NewMyTask.this, "Please select a Trade");
            }
        });

        Button btnSave = (Button) mainView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The summed strings are parsed with Double.valueOf. For example, hours "2.5" and
                // "1.5" with costs "100" and "" give 4.0 hours and 100.0 cost.
                pwDialog.dismiss();
                _taskEVM.clear();
                _taskEVM.addAll(evmAdapter.getAll());
                Double hours = 0.0;
                Double costs = 0.0;
                for (EVM evm : _taskEVM) {
                    if (evm.PlannedLaborHour != null && !evm.PlannedLaborHour.equals("")) {
                        hours += Double.valueOf((evm.PlannedLaborHour));
                    }
                    if (evm.PlannedLaborCost != null && !evm.PlannedLaborCost.equals("")) {
                        costs += Double.valueOf((evm.PlannedLaborCost));
                    }
                }
                // When the total hours are zero, the main fields are unlocked and keep their text.
                // Otherwise hours and minutes are filled from the sum and all three fields are
                // locked.
                if (hours == 0) {
                    txtTargetHoursTask.setEnabled(true);
                    txtTargetMinutesTask.setEnabled(true);
                    txtTargetCostsTask.setEnabled(true);
                } else {
                    String hrs = Utils.convertTimeToString(String.valueOf(hours));
                    String[] timeArray = (hrs.split(":"));
                    if (timeArray.length == 2) {
                        String hoursText = timeArray[0];
                        String minutesText = timeArray[1];
                        txtTargetHoursTask.setText(hoursText);
                        txtTargetMinutesTask.setText(minutesText);
                    } else {
                        txtTargetHoursTask.setText(timeArray[0]);
                        txtTargetMinutesTask.setText("");
                    }

                    txtTargetHoursTask.setEnabled(false);
                    txtTargetMinutesTask.setEnabled(false);
                    txtTargetCostsTask.setText(String.valueOf(costs));
                    txtTargetCostsTask.setEnabled(false);
                }
            }
        });

        Button btnCancel = (Button) mainView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pwDialog.dismiss();
            }
        });
    }

    /**
     * Shows a calendar for one of the two date fields, identified by its view id. The calendar
     * starts on the parsed date, or on its own default when parsing fails. The dialog is stored in
     * the pwDialog field so the day handler can close it.
     */
    public void ShowTaskDateDialog(int id, String date) {

        Date selected = null;
        try {
            selected = Utils.getDate(dbHelper, date);
        } catch (ParseException e) {
        }

        final int _int = id;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View calenderView = LayoutInflater.from(this).inflate(R.layout.calendar_dialog, null);
        builder.setIcon(android.R.drawable.ic_input_get);

        final CalendarView cv = (CalendarView) calenderView.findViewById(R.id.calendar_view);
        if (selected != null) cv.SetDate(selected);
        cv.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDayPress(Date date) {
                // A null day just closes the picker and changes nothing.
                if (date == null) {
                    pwDialog.dismiss();
                    return;
                }

                DateFormat df = Utils.getDateFormat(dbHelper);

                try {
                    Date StartDate = null, EndDate = null;
                    // The picked day is checked against the other date field's text. If either
                    // parse throws ParseException, the check is skipped and the day is accepted.
                    if (_int == R.id.txtStartDateTask) {
                        StartDate = date;
                        EndDate = Utils.getDate(dbHelper, txtEndDateTask.getText().toString());
                    } else {
                        StartDate = Utils.getDate(dbHelper, txtStartDateTask.getText().toString());
                        EndDate = date;
                    }

                    boolean isValid = isDateValid(StartDate,EndDate);
                    if (!isValid) {
                        Utils.showMessage(NewMyTask.this, "Incorrect Date", "Start Date cannot be greater than End Date");
                        pwDialog.dismiss();
                        return;
                    }
                } catch (ParseException e) {
                }

                // The picked day is written in the app's date format, its clear button is shown,
                // and focus moves on: start date to end date, end date to the percent field with
                // the keyboard open.
                TextView txtView = (TextView) findViewById(_int);
                txtView.setText(df.format(date));

                if (_int == R.id.txtStartDateTask) {
                    btnClearStartDate.setVisibility(View.VISIBLE);
                    EditText txtEndDate = ((EditText) findViewById(R.id.txtEndDateTask));
                    txtEndDate.requestFocus();
                } else if (_int == R.id.txtEndDateTask) {
                    btnClearEndDate.setVisibility(View.VISIBLE);
                    EditText txtPercentOfProduction = ((EditText) findViewById(R.id.txtPercentOfProduction));
                    txtPercentOfProduction.requestFocus();
                    Utils.showSoftKeyboard(NewMyTask.this, txtPercentOfProduction);
                }

                pwDialog.dismiss();
            }
        });

        builder.setView(calenderView);
        builder.setCancelable(true);
        builder.setInverseBackgroundForced(true);
        builder.create();
        pwDialog = builder.show();
    }


    //true if date is valid
    public boolean isDateValid(Date start, Date end) {
        // Returns true when start is before end or both fall on the same calendar day, compared by
        // year and day-of-year, so the time of day does not matter on equal days. For example, day
        // 10 at 15:00 against day 10 at 09:00 is valid. The cal steps do not affect the result.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(start);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);

        boolean sameDay = startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR);

        return start.before(end) || sameDay;
    }

    void LoadDefaultTasks() {
        // Lists the default tasks from the local table with a cursor adapter. Typing in the search
        // box re-runs the query through the filter provider. Dismissing the dialog calls
        // changeCursor(null), which closes the open cursor.
        final Dialog pwDialog = new Dialog(this, R.style.TransparentProgressDialog);
        pwDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pwDialog.setCancelable(true);
        pwDialog.setOnCancelListener(null);
        LayoutInflater mainInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = mainInflater.inflate(R.layout.dialog_select_default_task, null, true);
        final ListView lstTasks = (ListView) mainView.findViewById(R.id.lstTasks);
        final SelectDefaultTaskAdapter fAdapter = new SelectDefaultTaskAdapter(this, defaultTaskRepo.Select(), 0);
        pwDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                fAdapter.changeCursor(null);
            }
        });

        lstTasks.setAdapter(fAdapter);
        fAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                return defaultTaskRepo.Select(charSequence.toString());
            }
        });

        //search
        final SearchView search = (SearchView) mainView.findViewById(R.id.search);
        // Finds every TextView inside the SearchView and turns its text and hint white.
        List<TextView> myList = Utils.findChildrenByClass(search, TextView.class);
        for (TextView v : myList) {
            v.setTextColor(Color.WHITE);
            v.setHintTextColor(Color.WHITE);
        }

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                ((SelectDefaultTaskAdapter) lstTasks.getAdapter()).getFilter().filter(s);
                return true;
            }
        });
        //end search

        Button btnContinue = (Button) mainView.findViewById(R.id.btnContinue);
        // selected is "" until a row is picked. The chosen default task fills Task ID and name and
        // locks both. isAutoId is set false so Save asks for the ID again.
        btnContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fAdapter.selected.equals("")) {
                    Utils.ShowToast(NewMyTask.this, "Select a Task");
                } else {
                    pwDialog.dismiss();
                    DefaultTasks.Task task = defaultTaskRepo.SelectByRowId(fAdapter.selected);
                    if (task != null) {
                        isAutoId = false;

                        txtTaskId.setText(task.TaskId);
                        txtTaskId.setEnabled(false);

                        txtTaskName.setText(task.TaskName);
                        txtTaskName.setEnabled(false);
                    }
                }
            }
        });

        Button btnCancel = (Button) mainView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pwDialog.dismiss();
            }
        });

        pwDialog.setContentView(mainView);
        Utils.showFullScreen(pwDialog);
    }

    public void exit() {
        // Yes only closes the prompt and leaves the screen open; No closes the prompt and finishes
        // the activity.
        new CustomAlertDialog(this, 3)
                .setTitleText("Save?")
                .setContentText("Do you want to save?")
                .showCancelButton(true)
                .setConfirmText("Yes")
                .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(CustomAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .setCancelText("No")
                .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(CustomAlertDialog sDialog) {
                        sDialog.cancel();
                        finish();
                    }
                })
                .show();
    }

    //load location tree
    public void PopulateLocationTree(String Prow_Id, int lev) {

        // Walks the location hierarchy depth-first. Each child is added at depth lev+1 before its
        // own children, which keeps the order TreeBuilder needs. For example, root A with children
        // B and C, where B has child D, gives depths 0,1,2,1 for A,B,D,C. The three lists must be
        // created first, as doInBackground does.
        List<inv_Location> locationList = locationRepo.SelectByLocationParentId(String.valueOf(Prow_Id));

        final int level = lev + 1;

        for (inv_Location inv_location : locationList) {
            tempList.add(String.valueOf(level));
            ListIds.add(String.valueOf(inv_location.Id));
            ListData.add(inv_location.Name);

            PopulateLocationTree(String.valueOf(inv_location.Id), level);
        }
    }//end load location tree

    //location tree async
    private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        /**
         * Builds the location list off the UI thread, then builds and shows the tree on it.
         * Closing the tree dialog calls onClickCheckBox with whichever row is recorded in
         * sharedRespository.view.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(NewMyTask.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Node ids are the list indexes 0..n-1, added in list order with their depths.
            // simpleAdapter maps them back to ListIds and ListData. The number of levels passed is
            // the deepest depth plus one.
            manager = new InMemoryTreeStateManager<Long>();
            TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
            int j = 0;
            int maxlevel = 0;

            for (String str : tempList) {
                treeBuilder.sequentiallyAddNextNode((long) j, Integer.valueOf(str));
                if (Integer.valueOf(str) > maxlevel) maxlevel = Integer.valueOf(str);
                j++;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(NewMyTask.this);
            View calenderView = LayoutInflater.from(NewMyTask.this).inflate(R.layout.tree_view, null, false);

            treeView = (TreeViewList) calenderView.findViewById(R.id.mainTreeView);

            builder.setView(calenderView);
            builder.create();
            builder.setOnCancelListener(this);

            pwDialog = builder.show();

            simpleAdapter = new SimpleStandardAdapter(NewMyTask.this, pwDialog, selected, manager, (maxlevel + 1), ListIds, ListData);
            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);
            // Every branch starts collapsed, so only the root shows first.
            manager.collapseChildren(null);
            simpleAdapter.SetSelected(NewMyTask.this);

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
            // The root is the selected site. In edit mode the production's location replaces it,
            // or the project's location if the production has none.
            if (CODE_TYPE == 14) {
                //get locationId of parent production or project
                Task task = taskRepo.SelectMyTaskByRowId(TK_ID);
                if (task != null) {
                    if (task.mProductionLocationRowId != null) {
                        //use this
                        SelectedSiteId = task.mProductionLocationRowId;
                    } else if (task.mProjectLocationRowId != null) {
                        //use this
                        SelectedSiteId = task.mProjectLocationRowId;
                    }
                }
            }

            // Each tree starts with no row picked, and the three lists are rebuilt from scratch.
            // If the root is not found, the lists stay empty and the dialog shows an empty tree.
            sharedRespository.view = null;
            ListIds = new ArrayList<String>();
            ListData = new ArrayList<String>();
            tempList = new ArrayList<String>();

            inv_Location root = locationRepo.SelectByLocationId(SelectedSiteId);
            List<inv_Location> locations = new ArrayList<>();
            if (root != null) locations.add(root);

            for (inv_Location inv_location : locations) {
                tempList.add(String.valueOf(0)); // set level here
                ListIds.add(String.valueOf(inv_location.Id));
                ListData.add(inv_location.Name);
                PopulateLocationTree(String.valueOf(inv_location.Id), 0);
            }

            System.gc();
            return null;
        }

        @Override
        public void onCancel(DialogInterface arg0) {
            onClickCheckBox(sharedRespository.view);
        }
    } //end location tree async

    //load update form async
    private class LoadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Reloads the edit form. In sync mode it first refreshes this task from the server through
         * GetMyTask.Load. onPostExecute then reads the task and its EVM rows from the local
         * database and fills the form. Save and create both end by running this class.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(NewMyTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            // Cancelling the progress dialog shuts down the current HTTP connection manager and
            // swaps in a new WebService. doInBackground is not stopped; only its request is cut.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // Task and EVM rows are read here, after the refresh, so the form shows what
            // GetMyTask.Load stored.
            if (serverStatus.equals("OK")) {

                _task = taskRepo.SelectMyTaskByRowId(TK_ID);
                _taskEVM = evmRepo.SelectByTaskRowId(TK_ID);

                if (AppSecurity.hasAttachmentAccess(dbHelper)) btnAttach.setVisibility(View.VISIBLE);
                if (AppSecurity.hasDeleteTaskAccess(dbHelper)) btnDelete.setVisibility(View.VISIBLE);

                btnSearch.setVisibility(View.GONE);

                BindListBoxes();
                LoadTask();

                isChange = false;
            } else {
                Utils.ShowToast(NewMyTask.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Outside sync mode the server is skipped and the local data is used as it is.
                if (!Utils.GetSyncMode(dbHelper)){ serverStatus = "OK"; return null;}

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // The device counts as offline only when Wi-Fi is not connected and mobile data is
                // not connected.
                if (!networkInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected()))
                    serverStatus = getString(R.string.no_internet_connection);
                else {
                    publishProgress(1);
                    serverStatus = "";

                    String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
                            .create();

                    long ID = Long.valueOf(TK_ID);
                    // The local EVM rows are deleted before the request. A failed load leaves this
                    // task without local EVM rows until the next successful load.
                    evmRepo.DeleteByTaskRowId(TK_ID);

                    String response = GetMyTask.Load(NewMyTask.this, webService, dbHelper, APIKey, gson, ID, ForemanRowId);
                    if (response.equals("OK")) {
                        System.gc();
                        serverStatus = "OK";
                    } else serverStatus = response; //error msg

                }
            } catch (Exception ex) {
                // Any exception, including one from parsing TK_ID, ends with the generic
                // invalid-response message.
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }
    }

    //update task async
    private class UpdateTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Saves edits to an existing task. Outside sync mode it writes the task locally and
         * records an update entry in UpdatesRepository. Online it posts _task to the update
         * endpoint and needs a status of 200. On success it reloads through the LoadTask async
         * class.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(NewMyTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Updating Task");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // The online branch does not write the task locally. The reload that follows fetches
            // the saved version from the server.
            if (serverStatus.equals("OK")) {
                isChange = false;
                Utils.ShowToast(NewMyTask.this, "Saved Successfully");
                new LoadTask().execute();
            } else {
                Utils.ShowToast(NewMyTask.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                //offline mode: update locally
                if (!Utils.GetSyncMode(dbHelper)) {
                    // The update entry stores the task and production row ids together with the
                    // task-update codes.
                    taskRepo.Update(_task);

                    //create update entry
                    updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_UPDATE);

                    serverStatus = "OK";
                    return null;
                }

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!networkInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected()))
                    serverStatus = getString(R.string.no_internet_connection);
                else {
                    // UpdateTask does not override onProgressUpdate, so this call changes nothing
                    // on screen.
                    publishProgress(1);
                    serverStatus = "";

                    String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                    GeneralRequest apiRequest = new GeneralRequest();

                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Task/Update/");
                    webService.ApiKey = APIKey;
                    webService.site = SelectedSiteId;

                    GeneralRequest request = new GeneralRequest();
                    request.ProductionRowId = Long.valueOf(PO_ID);

                    String response = webService.webInvoke("POST", _task);
                    Log.d("PRODUCTION-CREATE:TASK", response);

                    // Empty text, "{}" or a not-found page all count as no server communication.
                    // Only parsed JSON with status 200 counts as saved.
                    if (response.contains("File or directory not found") || response.equals("")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (response.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else {
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
                                .create();

                        Type listType = new TypeToken<GeneralResponse>() {
                        }.getType();
                        GeneralResponse obj = gson.fromJson(response, listType);

                        if (obj == null || obj.status != 200) {
                            serverStatus = "Error updating task!";
                            return null;
                        }
                    }

                    System.gc();
                    serverStatus = "OK";
                }

            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }
    }

    //create task async
    private class CreateTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Posts a new task to the create endpoint. There is no offline branch, so creating always
         * needs a network connection. The server's RowId becomes TK_ID, and onPostExecute switches
         * to edit mode and reloads the task.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(NewMyTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Creating Task");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                isChange = false;
                // Switching to 14 makes the next Save an update and lets the LoadTask async class
                // use the new TK_ID.
                CODE_TYPE = 14;
                new LoadTask().execute();
            } else {
                Utils.ShowToast(NewMyTask.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!networkInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected()))
                    serverStatus = getString(R.string.no_internet_connection);
                else {
                    publishProgress(1);
                    serverStatus = "";

                    String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                    GeneralRequest apiRequest = new GeneralRequest();

                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Task/Create/");
                    webService.ApiKey = APIKey;
                    webService.site = SelectedSiteId;
                    GeneralRequest request = new GeneralRequest();
                    request.ProductionRowId = Long.valueOf(PO_ID);

                    String response = webService.webInvoke("POST", _task);

                    Log.d("PRODUCTION-CREATE:TASK", response);

                    if (response.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (response.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else {
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
                                .create();

                        Type listType = new TypeToken<GeneralResponse>() {
                        }.getType();
                        GeneralResponse obj = gson.fromJson(response, listType);

                        if (obj.status != 200) {
                            serverStatus = "Error creating task!";
                            return null;
                        }

                        // The new row id is also saved in the sTask setting.
                        TK_ID = String.valueOf(obj.RowId.longValue());
                        dbHelper.setValue(DatabaseHelper.SettingKey.sTask, String.valueOf(obj.RowId.longValue()));
                    }

                    System.gc();
                    serverStatus = "OK";
                }
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }
    }

    //delete task async
    private class DeleteTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Asks the server to delete the task, sending the production and task row ids. On success
         * it removes the task and its EVM rows from the local database and closes the screen. On
         * failure it shows the server's message.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(NewMyTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                finish();
            } else {
                Utils.ShowToast(NewMyTask.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!networkInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected()))
                    serverStatus = getString(R.string.no_internet_connection);
                else {
                    publishProgress(1);
                    serverStatus = "";

                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Production/DeleteTask/");

                    String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                    webService.ApiKey = APIKey;
                    webService.site = SelectedSiteId;

                    GeneralRequest request = new GeneralRequest();
                    request.ProductionRowId = Long.valueOf(PO_ID);
                    request.TaskRowId = Long.valueOf(TK_ID);

                    // The request body is a GeneralRequest, not the task itself.
                    String response = webService.webInvoke("POST", request);
                    Log.d("TASK-DELETE", response);

                    if (response.contains("File or directory not found") || response.equals("")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (response.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else {
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
                                .create();

                        Type listType = new TypeToken<GeneralResponse>() {
                        }.getType();
                        GeneralResponse obj = gson.fromJson(response, listType);

                        //condition fail
                        if (obj == null || obj.status != 200) {
                            serverStatus = obj.message;
                            return null;
                        }
                    }

                    //delete entry
                    serverStatus = "OK";
                    // serverStatus is set to "OK" before the local deletes. If a delete throws,
                    // the catch replaces it with the invalid-response message and the screen stays
                    // open.
                    taskRepo.DeleteByRowId(TK_ID);
                    evmRepo.DeleteByTaskRowId(TK_ID);
                    System.gc();
                }
            } catch (Exception ex) {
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

    //default task async
    private class Search extends AsyncTask<Void, Integer, Void> {
        /**
         * Downloads the default task list into the local table. On success onPostExecute opens
         * LoadDefaultTasks.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(NewMyTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                LoadDefaultTasks();
            } else {
                Utils.ShowToast(NewMyTask.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The local list is emptied before the network check. Without a connection the
                // toast appears and the table stays empty.
                defaultTaskRepo.Delete();

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!networkInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected()))
                    serverStatus = getString(R.string.no_internet_connection);
                else {
                    publishProgress(1);
                    serverStatus = "";

                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/CSITask/GetList/");

                    String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                    webService.ApiKey = APIKey;
                    webService.site = SelectedSiteId;

                    String response = webService.webInvoke("POST", new GeneralRequest());

                    if (response.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (response.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else {
                        Gson gson = new Gson();
                        Type anyType = new TypeToken<DefaultTasks>() {
                        }.getType();
                        DefaultTasks obj = gson.fromJson(response, anyType);

                        if (obj != null) {
                            if (obj.tasks != null) {
                                // Status 200 stores the tasks and 500 is an error. Any other
                                // status with a task list stores nothing and still ends as "OK",
                                // so the picker opens with an empty list.
                                if (obj.status == 200) { //OK
                                    defaultTaskRepo.CreateAll(obj.tasks);
                                } else if (obj.status == 500) {

                                    serverStatus = getString(R.string.invalid_server_response);
                                }
                            } else {
                                serverStatus = getString(R.string.invalid_server_response);
                            }
                        } else {
                            serverStatus = getString(R.string.invalid_server_response);
                        }

                    }

                    if (serverStatus.equals("")) serverStatus = "OK";
                }
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }

    //load new form async
    private class LoadData extends AsyncTask<Void, Integer, Void> {
        /**
         * Readies the new-task form. It asks the server whether task ids are numbered
         * automatically, then binds the spinners and fills the form. Without a connection or on an
         * error, it shows a toast and the form is never bound.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(NewMyTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                BindListBoxes();
                LoadTask();
            } else {
                Utils.ShowToast(NewMyTask.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!networkInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected()))
                    serverStatus = getString(R.string.no_internet_connection);
                else {
                    publishProgress(1);
                    serverStatus = "";

                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetIsAutoNumber?TableName=Pr_Task");
                    String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                    webService.ApiKey = APIKey;
                    webService.site = SelectedSiteId;

                    // The API key is passed as the argument of this GET call as well as set on the
                    // service.
                    String response = webService.webInvoke("GET", APIKey);

                    Log.d("TASK-NEW:GETID", response);

                    if (response.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (response.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else {
                        Gson gson = new Gson();
                        Type anyType = new TypeToken<GeneralResponse>() {
                        }.getType();
                        GeneralResponse obj = gson.fromJson(response, anyType);
                        if (obj != null) {
                            if (obj.Data != null) {
                                // isAutoId changes only when the response carries a flag. Any
                                // other response without an error still ends as "OK" and keeps the
                                // earlier value.
                                if (obj.Data.IsAuto != null) isAutoId = obj.Data.IsAuto;
                            }
                        }
                    }

                    serverStatus = "OK";
                }
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }

}
