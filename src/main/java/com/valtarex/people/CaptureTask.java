/*
 * Shows one task of a work package and lets the user capture progress, set a target and unit,
 * change the status, attach files or delete the task. onCreate wires the views and starts
 * LoadTask, which refreshes the task from the server in sync mode and then reads the production,
 * task and EVM rows locally and renders them through SetTaskCapture. The seek bar, the +/- labels
 * and the capture box all feed a pending quantity into _task.Completed. Save, ReOpenTask,
 * SetProductionStatus and DeleteTask either write to the local repositories or post to the server,
 * depending on the sync mode. Each of them reports through the shared serverStatus field, and on
 * success Save and ReOpenTask run LoadTask again. The background tasks and the UI handlers share
 * _task, the quantity snapshots, TaskUoM and serverStatus.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.valtarex.adapters.CostCodeSpinnerAdapter;
import com.valtarex.adapters.EVMAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SpinnerAdapter;
import com.valtarex.adapters.StatusAdapter;
import com.valtarex.adapters.SubContractorSpinnerAdapter;
import com.valtarex.adapters.UoMAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.Utils.JsonDateDeserializer;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetProduction;
import com.valtarex.apis.GetTask;
import com.valtarex.contextmenu.MenuObject;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.CostCodeRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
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
import com.valtarex.sync.AssignedPerson;
import com.valtarex.sync.CaptureRequest;
import com.valtarex.sync.CaptureTaskRequest;
import com.valtarex.sync.Contractor;
import com.valtarex.sync.CostCode;
import com.valtarex.sync.EVM;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Production;
import com.valtarex.sync.SetStatusRequest;
import com.valtarex.sync.Supervisor;
import com.valtarex.sync.Task;
import com.valtarex.sync.Trade;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.UoM;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * The activity is its own listener for clicks, long clicks, touches and editor actions, and
 * onClick branches on the id of the view that was hit. Several branches re-check access rights
 * even though onCreate already hides the buttons the user may not use.
 */
public class CaptureTask extends BaseActivity implements OnClickListener, OnLongClickListener, OnTouchListener, OnEditorActionListener {
    /**
     * FontAwesome typeface loaded in onCreate; the close-task dialog applies it to its two option
     * buttons so that the check and uncheck icon strings render as glyphs.
     */
    Typeface font;
    /**
     * Task row for TK_ID, assigned only in LoadTask.onPostExecute after a successful load. Until
     * then it is null, which is why the status, target and save branches of onClick return early.
     */
    Task _task;
    Production _production;
    TextView lblProject, lblWorkPackage, lblTask, lblPercentWP, lblTaskStatus;
    Button btnSave, btnAttach, btnEditStatus, btnDelete;
    /**
     * Row ids of the work package and the task, taken as strings from the intent extras. The
     * background tasks parse them with Long.valueOf inside their try blocks, so a non-numeric id
     * ends as the invalid-server-response message rather than a crash.
     */
    String PO_ID, TK_ID;
    LinearLayout layoutProgress, layoutCompletedPercentage, layoutOnHoldText;
    LinearLayout layoutTarget, layoutCompleted, layoutRemaining, layoutCapture, layoutStatus, layoutActions;
    TextView lblCPercent, lblRPercent, lblMinus, lblPlus, lblSetTarget;
    TextView lblTarget, lblCompleted, lblRemaining, lblCompletedPercent, lblRemainingPercent, lblUoM;
    SeekBar sbPercentage;
    EditText txtCapture;
    /**
     * Resolved once in onCreate and used by SetTaskCapture to colour the status label: green for
     * Active, red for Closed, white otherwise.
     */
    int ColorRed, ColorWhite, ColorGreen;
    List<EVM> _taskEVM;
    String checked;
    String unchecked;
    List<MenuObject> menuObjects;
    private SimpleStandardAdapter simpleAdapter;
    private TreeViewList treeView;
    private final Set<Long> selected = new HashSet<Long>();
    ArrayList<String> ListData;
    ArrayList<String> ListIds;
    private TreeStateManager<Long> manager = null;
    /**
     * onClickCheckBox acts only when this equals 1, which routes the picked tree node into the
     * task-location field.
     */
    int selectedControl = 0;
    /**
     * Result channel shared by every background task: doInBackground stores "OK" or a user-facing
     * message, and onPostExecute compares against "OK" to choose between the success path and a
     * toast.
     */
    String serverStatus;
    /**
     * Read by onEditorAction and onClickCheckBox. The dialogs in onClick inflate into local
     * variables of the same name, so opening them does not change this field.
     */
    View subLayout;
    /**
     * Dismissed by onClickCheckBox before the chosen node is applied.
     */
    AlertDialog pwDialog;
    ArrayList<String> tempList;
    /**
     * Debounce gate for the capture box: true means no timer is pending. afterTextChanged clears
     * it when it schedules a timer, and the timer callback sets it again once the value has been
     * applied.
     */
    private boolean isFirst = true;

    /** Takes the typed quantity into the task, for the debounce and for Save. */
    private void applyTypedQuantity() {
        // The text is read on the UI thread. A lone "-" or "." is what the box holds mid-typing
        // and would make Double.valueOf throw, so it leaves the previous value in place, while an
        // empty box counts as 0. For example "12.5" sets Completed to 12.5, "" sets it to 0 and
        // "-" changes nothing.
        String val = txtCapture.getText().toString();
        if (!val.equals("-") && !val.equals(".")) {
            double newvalue = val.equals("") ? 0 : Double.valueOf(val);
            if (_task != null)
                _task.Completed = newvalue;
        }
    }
    /**
     * Set by either option of the close-task dialog; that dialog's save button refuses to proceed
     * until it is true. Opening the status or close dialog resets it.
     */
    private boolean isSelected = false;
    /**
     * Becomes true when a new target is applied and false after a successful load or save.
     * onBackPressed uses it, together with the capture box, to decide whether to ask about saving.
     */
    private boolean isChange = false;
    /**
     * Read from the settings in onCreate. Boolean.valueOf yields true only for the text "true" in
     * any case, so a missing setting disables auto-closing and the save button asks the user
     * instead.
     */
    private boolean AutoCloseTask = true;
    String TaskUoM;
    /**
     * Snapshots of the task taken by SetTaskCapture and used by updateQuantity and by the close
     * dialog. CompletedQty is set to 0 when the task has no pending quantity, so it is non-null
     * after the first render.
     */
    Double TargetQty, CapturedQty, CompletedQty;

    /**
     * Created during field initialisation with the activity as context, before onCreate runs.
     * Every repository below shares this one helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    StatusRepository statusRepo = new StatusRepository(dbHelper);
    ProjectRepository projectRepo = new ProjectRepository(dbHelper);
    ProductionRepository productionRepo = new ProductionRepository(dbHelper);
    TaskRepository taskRepo = new TaskRepository(dbHelper);
    AttachmentRepository attachRepo = new AttachmentRepository(dbHelper);
    AssignedPersonRepository personRepo = new AssignedPersonRepository(dbHelper);
    List<AssignedPerson> persons;
    ManagerRepository managerRepo = new ManagerRepository(dbHelper);
    List<Supervisor> Managers;
    EVMAdapter evmAdapter;
    UoMRepository uomRepo = new UoMRepository(dbHelper);
    List<UoM> UoMs;
    CostCodeRepository costcodeRepo = new CostCodeRepository(dbHelper);
    CostCodeSpinnerAdapter costcodeAdapter;
    List<CostCode> costcodes;
    SpinnerAdapter orderTypeAdapter;
    SubcontractorRepository subContractorRepo = new SubcontractorRepository(dbHelper);
    List<Contractor> subContractors;
    SubContractorSpinnerAdapter subContractorAdapter;
    TradeRepository tradeRepo = new TradeRepository(dbHelper);
    List<Trade> trades;
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    EVMRepository evmRepo = new EVMRepository(dbHelper);
    UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture_task);

        ExceptionHandler.Set(this);

        font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);
        ColorRed = getResources().getColor(R.color.error_stroke_color);
        ColorWhite = getResources().getColor(R.color.white);
        ColorGreen = getResources().getColor(R.color.greenyellow);

        // The auto-close setting decides whether reaching the target closes the task without
        // asking.
        AutoCloseTask = Boolean.valueOf(dbHelper.getValue(SettingKey.AutoCloseTask));

        lblProject = (TextView) findViewById(R.id.lblProject);
        lblWorkPackage = (TextView) findViewById(R.id.lblWorkPackage);
        lblTask = (TextView) findViewById(R.id.lblTask);
        lblPercentWP = (TextView) findViewById(R.id.lblPercentWP);
        lblTaskStatus = (TextView) findViewById(R.id.lblTaskStatus);

        btnEditStatus = (Button) findViewById(R.id.btnEditStatus);
        btnEditStatus.setOnClickListener(this);

        // The completed-percent label acts like the minus label and the remaining-percent label
        // like the plus label. Each tap moves the slider by one percent through Step.
        lblCPercent = (TextView) findViewById(R.id.lblCPercent);
        lblCPercent.setOnClickListener(this);
        lblRPercent = (TextView) findViewById(R.id.lblRPercent);
        lblRPercent.setOnClickListener(this);
        lblMinus = (TextView) findViewById(R.id.lblMinus);
        lblMinus.setOnClickListener(this);
        // Minus and plus also get long-click and touch listeners: the long click starts the
        // auto-repeat, and the touch listener stops it when the finger lifts.
        lblMinus.setOnLongClickListener(this);
        lblMinus.setOnTouchListener(this);
        lblPlus = (TextView) findViewById(R.id.lblPlus);
        lblPlus.setOnClickListener(this);
        lblPlus.setOnLongClickListener(this);
        lblPlus.setOnTouchListener(this);
        sbPercentage = (SeekBar) findViewById(R.id.sbPercentage);
        // The seek bar listener only relabels the percentages while dragging. The quantity is
        // recomputed when the drag ends.
        sbPercentage.setOnSeekBarChangeListener(mPercentageSeekBarListener);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        layoutCompletedPercentage = (LinearLayout) findViewById(R.id.layoutCompletedPercentage);
        layoutOnHoldText = (LinearLayout) findViewById(R.id.layoutOnHoldText);
        layoutTarget = (LinearLayout) findViewById(R.id.layoutTarget);
        layoutCompleted = (LinearLayout) findViewById(R.id.layoutCompleted);
        layoutRemaining = (LinearLayout) findViewById(R.id.layoutRemaining);
        layoutCapture = (LinearLayout) findViewById(R.id.layoutCapture);
        layoutStatus = (LinearLayout) findViewById(R.id.layoutStatus);
        layoutActions = (LinearLayout) findViewById(R.id.layoutActions);
        txtCapture = (EditText) findViewById(R.id.txtCapture);

        txtCapture.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The first change of a burst schedules one 500 ms timer, and later changes inside
            // that window schedule nothing. The value applied is therefore whatever the box holds
            // when the timer fires. For example, typing "1", "2", "5" within half a second
            // produces a single timer that reads "125".
            public void afterTextChanged(Editable s) {
                // Debounce: take the typed value into the task after a short pause
                if (isFirst) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // A java.util.Timer runs on its own thread; cancelling it after the
                            // single run lets that thread end. The work is then posted to the UI
                            // thread because it reads the EditText and writes _task.
                            timer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyTypedQuantity();
                                    // Reopening the gate after the value is applied lets the next
                                    // edit start a new timer.
                                    isFirst = true;
                                }
                            });
                        }
                    }, 500);
                    // Cleared after scheduling, so edits that arrive before the timer fires do not
                    // queue additional timers.
                    isFirst = false;
                }
            }
        });

        lblTarget = (TextView) findViewById(R.id.lblTarget);
        lblSetTarget = (TextView) findViewById(R.id.lblSetTarget);
        lblSetTarget.setOnClickListener(this);
        lblCompleted = (TextView) findViewById(R.id.lblCompleted);
        lblCompletedPercent = (TextView) findViewById(R.id.lblCompletedPercent);
        lblRemaining = (TextView) findViewById(R.id.lblRemaining);
        lblRemainingPercent = (TextView) findViewById(R.id.lblRemainingPercent);
        lblUoM = (TextView) findViewById(R.id.lblUoM);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        // Buttons the user has no right to use are removed from the layout. SetTaskCapture hides
        // the capture area under the same quantity-access rule.
        if (!AppSecurity.hasUpdateTaskQuantityAccess(dbHelper)) btnSave.setVisibility(View.GONE);
        btnAttach = (Button) findViewById(R.id.btnAttach);
        btnAttach.setOnClickListener(this);
        if (!AppSecurity.hasAttachmentAccess(dbHelper)) btnAttach.setVisibility(View.GONE);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        if (!AppSecurity.hasDeleteTaskAccess(dbHelper)) btnDelete.setVisibility(View.GONE);

        // Without extras PO_ID and TK_ID stay null. The later Long.valueOf calls then fail inside
        // the background tasks' catch blocks.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            PO_ID = b.getString("PO_ID");
            TK_ID = b.getString("TK_ID");
        }

        // Started after every view is bound, because its onPostExecute calls SetTaskCapture, which
        // writes to them.
        new LoadTask().execute();
    }

    @Override
    public void onBackPressed() {
        // The screen closes directly only when no target was changed and the capture box is empty.
        // Otherwise exit() asks whether to save first.
        if (!isChange && txtCapture.getText().toString().equals(""))
            finish();
        else
            exit();
    }

    /**
     * Moves focus from the target-quantity field to the unit row of the subLayout field when Next
     * is pressed. It returns true for every action, so the keyboard's default handling is
     * consumed.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (v.getId() == R.id.txtTargetQty) {
                Utils.hideSoftKeyboard(this, subLayout.findViewById(R.id.txtTargetQty));
                subLayout.findViewById(R.id.layoutTaskUoM).requestFocus();
            }
        }

        return true;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnAttach) {
            if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }
            // The task is read again from the repository rather than from _task, so the closed
            // check uses the stored status name. The same pattern guards delete and set-target.
            Task to = taskRepo.SelectByRowId(TK_ID);
            if(to.mStatusName.equals("Closed")){
                Utils.showMessage(this, "Cannot Attach","Task is closed!");
                return;
            }

            // The attachment screen receives the task row id and the attachment table name as
            // extras.
            Intent i = new Intent(this, AttachmentView.class);
            i.putExtra("ROW_ID", TK_ID);
            i.putExtra("TABLE_NAME", "Pr_Task_Attachement");
            startActivity(i);
        } else if (v.getId() == R.id.btnDelete) {
            if (!AppSecurity.hasDeleteTaskAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }
            Task to = taskRepo.SelectByRowId(TK_ID);
            if(to.mStatusName.equals("Closed")){
                Utils.showMessage(this, "Cannot Delete","Task is closed!");
                return;
            }

            // Deletion runs only after the user confirms. DeleteTask talks to the server and
            // closes the screen on success.
            new CustomAlertDialog(CaptureTask.this, 3)
                    .setTitleText("Are you sure?")
                    .setContentText("Delete this task?")
                    .showCancelButton(true).setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            new DeleteTask().execute();
                        }
                    }).setCancelText("No").setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(CustomAlertDialog sDialog) {
                    sDialog.cancel();
                }
            })
                    .show();
        } else if (v.getId() == R.id.btnEditStatus) {
            if (!AppSecurity.hasUpdateTaskStatusAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }

            if (_task == null) return;

            isSelected = false;
            // The status picker lists the statuses of type "Project". Tapping a row reports back
            // through mClickListener, which receives the dialog so it can be closed there.
            final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(null);
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View subLayout = li.inflate(R.layout.dialog_select_status, null, true);

            ListView lstSatus = (ListView) subLayout.findViewById(R.id.lstSatus);
            // The current status is preselected in the list; no status counts as status 3.
            StatusAdapter sAdapter = new StatusAdapter(this, R.layout.datarow_status, statusRepo.getStatusByType("Project"), mClickListener, dialog);
            sAdapter.selected = _task.Status == null ? 3 : _task.Status;
            lstSatus.setAdapter(sAdapter);

            dialog.setContentView(subLayout);
            Utils.showFullScreen(dialog);
        } else if (v.getId() == R.id.lblCPercent || v.getId() == R.id.lblMinus) {
            // Both labels share Step; the flag chosen here sets the direction of the one-percent
            // move.
            IsIncrement = false;
            Step();
        } else if (v.getId() == R.id.lblRPercent || v.getId() == R.id.lblPlus) {
            IsIncrement = true;
            Step();
        } else if (v.getId() == R.id.lblSetTarget) {
            if (_task == null) return;

            Task to = taskRepo.SelectByRowId(TK_ID);
            if(to.mStatusName.equals("Closed")){
                Utils.showMessage(this, "Cannot Set Target", "Task is closed!");
                return;
            }

            // The target dialog sets a quantity and a unit. Nothing is saved yet: the update
            // button only changes _task in memory and re-renders.
            final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(null);
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View subLayout = li.inflate(R.layout.dialog_set_target, null, true);

            final EditText txtTarget = (EditText) subLayout.findViewById(R.id.txtTarget);
            final Spinner spUoM = (Spinner) subLayout.findViewById(R.id.spUoM);
            // UoMs is filled in LoadTask's background step before _task is assigned, so it is
            // populated once the _task guard above has passed.
            final UoMAdapter uomAdapter = new UoMAdapter(this, R.layout.datarow_spinner, UoMs);
            spUoM.setAdapter(uomAdapter);
            spUoM.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View selectedItemView, int position, long id) {
                    // Skip the selection fired while the spinner is first laid out
                    if (uomAdapter.init) {
                        uomAdapter.init = false;
                        return;
                    }

                    // The chosen position is recorded, and the unit id is kept as the spinner's
                    // tag for the update button. An entry with Id -1 changes neither the tag nor
                    // the target field.
                    uomAdapter.selected = position;
                    UoM temp = uomAdapter.getItem(position);
                    if (temp != null && temp.Id != -1) {
                        spUoM.setTag(String.valueOf(temp.Id));
                        // Picking "%" forces the target to 100 and locks the field, since a
                        // percentage target is always the whole.
                        if (temp.Value.equals("%")) {
                            txtTarget.setText("100");
                            txtTarget.setEnabled(false);
                        } else
                            txtTarget.setEnabled(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            // The first selection event is swallowed by the init flag, so the tag and the "%" rule
            // for the initially shown first unit are set here. Without this, accepting the default
            // unit would leave the tag null. For example, if the first unit is "%", the field
            // shows "100" and is disabled.
            if (UoMs.size() > 0) {
                spUoM.setTag(String.valueOf(UoMs.get(0).Id));
                if (UoMs.get(0).Value.equals("%")) {
                    txtTarget.setText("100");
                    txtTarget.setEnabled(false);
                } else
                    txtTarget.setEnabled(true);
            }

            Button btnUpdate = (Button) subLayout.findViewById(R.id.btnSave);
            btnUpdate.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // A target without a digit (blank or a lone ".") is ignored.
                    if (txtTarget.getText().toString().matches(".*\\d.*")) {
                        // Marks the screen as changed so that Back prompts to save.
                        isChange = true;
                        _task.TargetQty = Double.valueOf(txtTarget.getText().toString());
                        // With no tag the unit id becomes null. The local save later treats a task
                        // with neither target nor unit as a 100 "%" task.
                        _task.UOMId = spUoM.getTag() == null ? null : spUoM.getTag().toString();
                        // Re-renders with the new target. This recomputes the snapshots, the unit
                        // text and the percentages from _task.
                        SetTaskCapture();
                    }
                }
            });

            Button btnCancel = (Button) subLayout.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(subLayout);
            Utils.showFullScreen(dialog);
        }else if(v.getId() == R.id.btnSave){
            if (_task == null) return;

            // A null status counts as 3, so a quantity is demanded only when the stored status is
            // 1. An empty box then stops the save, and the toast appears only if the percentage
            // and capture rows are on screen.
            boolean statusIsActive = (_task.Status == null ? 3 : _task.Status.intValue()) == 1;
            if(statusIsActive && txtCapture.getText().toString().trim().equals("")){
                if(layoutCompletedPercentage.isShown() && layoutCapture.isShown())
                    Utils.ShowToast(this, "Please enter the quantity");

                return;
            }


            // The typed quantity is taken now, as the debounce may not have applied it yet.
            applyTypedQuantity();

            // The target is treated as reached when target and captured-plus-pending agree to two
            // decimals, so float residue below a cent counts as equal. Example: target 50,
            // captured 30.004 and typed 20 both format as "50.00". A task with no target and
            // nothing captured also matches, as "0.00" equals "0.00".
            Double tQty = _task.TargetQty == null ? 0 : _task.TargetQty;
            Double cQty = _task.CapturedQty == null ? 0 : _task.CapturedQty;
            Double pQty = _task.Completed == null ? 0 : _task.Completed;

            String tmpTQty = String.format("%.2f", tQty);
            String tmpAchievedQty = String.format("%.2f",(cQty + pQty));
            if(tmpTQty.equals(tmpAchievedQty)){
                // With auto-close on, the save carries the work package, task and Closed status
                // value. If no Closed status is defined, the plain quantity save runs instead.
                if(AutoCloseTask){
                    TypeStatus status = statusRepo.getStatusByName("Project", "Closed");
                    if (status != null) {
                        new Save().execute(PO_ID, String.valueOf(_task.RowId), status.Value);
                    }else{
                        new Save().execute();
                    }
                } else {
                    // With auto-close off, the user chooses. "Yes" saves together with the Closed
                    // status, and "No" still saves the quantity without changing the status.
                    new CustomAlertDialog(this, 3)
                            .setTitleText("Close Task?")
                            .setContentText("100% Target Achieved?")
                            .showCancelButton(true).setConfirmText("Yes")
                            .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    TypeStatus status = statusRepo.getStatusByName("Project", "Closed");
                                    if (status != null) {
                                        new Save().execute(PO_ID, String.valueOf(_task.RowId), status.Value);
                                    }else{
                                        new Save().execute();
                                    }
                                }
                            }).setCancelText("No").setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();
                            new Save().execute();
                        }
                    })
                            .show();
                }
            } else {
                // Target not reached: only the quantity is saved and the status is left alone.
                new Save().execute();
            }
        } else if (v.getId() == R.id.btnCancel) {
            finish();
        }
    }

    /**
     * True while a +/- label is held after a long click. RptUpdater keeps stepping until onTouch
     * clears it on release or cancel.
     */
    private boolean mAuto = false;
    boolean IsIncrement = true;

    @Override
    public boolean onLongClick(View v) {

        if (v.getId() == R.id.lblPlus) {
            IsIncrement = true;
        } else if (v.getId() == R.id.lblMinus) {
            IsIncrement = false;
        }

        // Setting the flag before posting matters: the first RptUpdater run checks it and would
        // stop immediately if it were false.
        mAuto = true;
        repeatUpdateHandler.post(new RptUpdater());

        return false;
    }

    /**
     * The touch handler only ends the auto-repeat. It returns false so the view still performs its
     * normal click and long-click detection.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAuto) {
            mAuto = false;
        }

        return false;
    }

    /**
     * Delay in milliseconds between repeated steps. At 50 ms the slider moves about 20 percent per
     * second, so going from 0 to 100 takes roughly five seconds.
     */
    int REP_DELAY = 50;
    /**
     * Created on the main thread with the activity, so the posted RptUpdater runs on the UI thread
     * and may touch the seek bar.
     */
    private Handler repeatUpdateHandler = new Handler();

    // Keeps stepping the percentage while a +/- label is held down
    class RptUpdater implements Runnable {
        /**
         * Each run steps once and schedules a fresh instance. The chain ends on the first run that
         * finds mAuto false.
         */
        public void run() {
            if (mAuto) {
                Step();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }
        }
    }

    /**
     * The tapped view's tag must be a tree NodeInfo. The picker dialog is closed, and for control
     * 1 the node's name and id go into the task-location field of the subLayout field before focus
     * moves to the supervisor row.
     */
    public void onClickCheckBox(View view) {
        if (view == null) return;
        SimpleStandardAdapter.NodeInfo nInfo = (SimpleStandardAdapter.NodeInfo) view.getTag();
        pwDialog.dismiss();
        if (selectedControl == 1) {
            EditText txtTaskLocation = (EditText) subLayout.findViewById(R.id.txtTaskLocation);
            txtTaskLocation.setText(nInfo.name);
            txtTaskLocation.setTag(nInfo.id);
            subLayout.findViewById(R.id.layoutSupervisor).requestFocus();
        }
    }

    OnHandleClickListener dClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int what, List<String> params) {

        }
    };

    /**
     * Receives actions from the status adapter. For 1047 and 1048 the second parameter is used as
     * the task row id with fixed status values. For 1065 the first parameter is the chosen status
     * value and the second its name.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int what, final List<String> params) {
            // 1047 saves the quantity and sets status "2"; 1048 reopens with status "1" without a
            // quantity save.
            if (what == 1047) {
                new Save().execute(PO_ID, params.get(1), "2");
            } else if (what == 1048) {
                new ReOpenTask().execute(PO_ID, params.get(1), "1");
            } else if (what == 1065 && !String.valueOf(_task.Status == null ? 3 : _task.Status.intValue()).equals(params.get(0))) {
                // Choosing "Active", or any status other than "Closed", asks for confirmation and
                // then changes only the status through ReOpenTask, which reloads the task
                // afterwards.
                if(params.get(1).equals("Active")){
                    new CustomAlertDialog(CaptureTask.this, 3)
                            .setTitleText("Are you sure?")
                            .setContentText("Reopen this task!")
                            .showCancelButton(true).setConfirmText("Yes")
                            .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    new ReOpenTask().execute(PO_ID, String.valueOf(_task.RowId), params.get(0));
                                }
                            }).setCancelText("No").setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                            .show();
                }
                else if(!params.get(1).equals("Closed")){
                    new CustomAlertDialog(CaptureTask.this, 3)
                            .setTitleText("Are you sure?")
                            .setContentText("Change status to " + params.get(1) + "!")
                            .showCancelButton(true).setConfirmText("Yes")
                            .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    new ReOpenTask().execute(PO_ID, String.valueOf(_task.RowId), params.get(0));
                                }
                            }).setCancelText("No").setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                            .show();
                } else {
                    // Tasks with no target, or with a 100 "%" target, are closed straight away
                    // with the quantity already pending. The final-quantity dialog is skipped
                    // because there is no remainder to settle.
                    Double tQty = _task.TargetQty == null ? 0 : _task.TargetQty;
                    if(tQty == 0 || (tQty == 100 && TaskUoM.equals("%"))){
                        new Save().execute(PO_ID, String.valueOf(_task.RowId), params.get(0));
                        return;
                    }

                    // Closing a task with a real target asks how to settle it. Option one books
                    // the exact remainder, and option two lets the user type a final quantity.
                    isSelected = false;
                    final Dialog dialog = new Dialog(CaptureTask.this, R.style.TransparentProgressDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(null);
                    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View subLayout = li.inflate(R.layout.dialog_close_task, null, true);

                    TextView lblRemainingQty = (TextView) subLayout.findViewById(R.id.lblRemainingQty);
                    final EditText txtFinalCapture = (EditText) subLayout.findViewById(R.id.txtFinalCapture);

                    TextView lblUoM = (TextView) subLayout.findViewById(R.id.lblUoM);
                    lblUoM.setText(TaskUoM);

                    final LinearLayout layoutRemaining = (LinearLayout) subLayout.findViewById(R.id.layoutRemaining);
                    final LinearLayout layoutOption1 = (LinearLayout) subLayout.findViewById(R.id.layoutOption1);
                    LinearLayout layoutOption2 = (LinearLayout) subLayout.findViewById(R.id.layoutCapture);

                    final Button btnOption1 = (Button) subLayout.findViewById(R.id.btnOption1);
                    final Button btnOption2 = (Button) subLayout.findViewById(R.id.btnOption2);

                    // Option one ticks its own button, unticks the other and disables the
                    // final-quantity box, because the remainder is computed at save time. The text
                    // labels share the button handlers so that tapping the caption works as well.
                    View.OnClickListener radionOneClick = new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            isSelected = true;
                            btnOption1.setText(getString(R.string.icon_check));
                            btnOption1.setTypeface(font);
                            Utils.SpanButton(btnOption1);

                            btnOption2.setText(getString(R.string.icon_uncheck));
                            btnOption2.setTypeface(font);
                            Utils.SpanButton(btnOption2);

                            txtFinalCapture.setEnabled(false);
                        }
                    };

                    View.OnClickListener radionTwoClick = new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            isSelected = true;
                            btnOption1.setText(getString(R.string.icon_uncheck));
                            btnOption1.setTypeface(font);
                            Utils.SpanButton(btnOption1);

                            btnOption2.setText(getString(R.string.icon_check));
                            btnOption2.setTypeface(font);
                            Utils.SpanButton(btnOption2);

                            txtFinalCapture.setEnabled(true);
                        }
                    };
                    btnOption1.setOnClickListener(radionOneClick);
                    btnOption2.setOnClickListener(radionTwoClick);

                    TextView lblOption1 = (TextView) subLayout.findViewById(R.id.lblOption1);
                    lblOption1.setOnClickListener(radionOneClick);
                    TextView lblOption2 = (TextView) subLayout.findViewById(R.id.lblOption2);
                    lblOption2.setOnClickListener(radionTwoClick);

                    // Without a target snapshot there is no remainder. Only the typed option
                    // remains, already chosen and enabled, so the dialog can be saved directly.
                    if(TargetQty == null)
                    {
                        isSelected = true;
                        layoutRemaining.setVisibility(View.GONE);
                        layoutOption1.setVisibility(View.GONE);
                        btnOption2.setVisibility(View.GONE);
                        txtFinalCapture.setEnabled(true);

                    } else {
                        // The remainder is the target minus the quantity already captured, shown
                        // floored at 0. Example: target 200 and captured 150 show "50.00" followed
                        // by the unit. The box is prefilled with the current capture text.
                        Double tgtQty = TargetQty == null ? 0 : TargetQty;
                        Double cQty = CapturedQty == null ? 0 : CapturedQty;
                        Double remaining = tgtQty - cQty;

                        lblRemainingQty.setText(String.format("%.2f", remaining < 0 ? 0 : remaining) + " " + TaskUoM);
                        txtFinalCapture.setText(txtCapture.getText().toString());
                    }

                    Button btnSave = (Button) subLayout.findViewById(R.id.btnSave);
                    btnSave.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if(!isSelected){
                                Utils.ShowToast(CaptureTask.this, "Please select one of the options");
                                return;
                            }

                            dialog.dismiss();
                            // An enabled box means option two or the no-target case. Text
                            // containing no digit books 0.
                            if(txtFinalCapture.isEnabled()){
                                String fCapture = txtFinalCapture.getText().toString();
                                double newvalue = fCapture.matches(".*\\d.*") ? Double.valueOf(fCapture) : 0;
                                _task.Completed = newvalue;
                            }else {
                                // Option one sets the pending quantity to the remainder, so
                                // captured plus pending equals the target. Example: 200 - 150
                                // books 50. If more than the target was already captured, 0 is
                                // booked.
                                Double tQty = TargetQty == null ? 0 : TargetQty;
                                Double cQty = CapturedQty == null ? 0 : CapturedQty;
                                Double remaining = tQty - cQty;
                                double finalQty = remaining < 0 ? 0 : remaining;
                                _task.Completed = finalQty;
                            }
                            // The task is marked inactive in memory before the save. The save
                            // sends the chosen status together with the quantity.
                            _task.Active = false;
                            new Save().execute(PO_ID, String.valueOf(_task.RowId), params.get(0));
                        }
                    });

                    Button btnCancel = (Button) subLayout.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(subLayout);
                    Utils.showFullScreen(dialog);

                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the people workforce count is refreshed from the stored row when request code 9
        // returns; the rest of _task is left as it is.
        if (requestCode == 9)
            _task.PeopleWorkForceLocalCount = taskRepo.SelectByRowId(TK_ID).PeopleWorkForceLocalCount;
    }

    /**
     * Renders _task. It also refreshes the TargetQty, CapturedQty, CompletedQty and TaskUoM
     * snapshots that updateQuantity and the close dialog read, and it may assign the "%" unit to
     * _task in memory. It runs after every load and after a target change.
     */
    public void SetTaskCapture() {
        // Each header line is the name followed by its id in brackets, with a fixed character
        // sequence removed from the id. The project, production and task ids must be non-null for
        // replace to work.
        lblProject.setText(_task.mProjectName + " ( # " + _task.mProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
        lblWorkPackage.setText(_task.mProductionName + " ( # " + _task.mProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
        lblTask.setText(_task.TaskName + " ( # " + _task.TaskId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
        // A missing share of the work package shows as "0.0 %".
        double percentWP = _task.PercentOfProduction == null ? 0 : _task.PercentOfProduction;
        lblPercentWP.setText(String.valueOf(percentWP) + " %");

        TypeStatus status = null;
        if(_task.Status != null) {
            status = statusRepo.getStatusByValue("Project", String.valueOf(_task.Status));
        } else {
            lblTaskStatus.setText("( No Status Defined )");
            lblTaskStatus.setTextColor(ColorWhite);
        }

        // These defaults apply when there is no status or an unknown one: the task counts as
        // active and not on hold.
        boolean isActive = true;
        boolean onHold = false;

        // Active shows green, Closed shows red and turns the task inactive, OnHold shows white and
        // sets on-hold, and any other name shows white and stays active.
        if(status != null) {
            lblTaskStatus.setText(status.Name);
            if (status.Name.equals("Active")) {
                lblTaskStatus.setTextColor(ColorGreen);
                onHold = false; isActive = true;
            } else if (status.Name.equals("Closed")) {
                lblTaskStatus.setTextColor(ColorRed);
                onHold = false; isActive = false;
            } else if (status.Name.equals("OnHold")) {
                lblTaskStatus.setTextColor(ColorWhite);
                onHold = true; isActive = true;
            } else {
                lblTaskStatus.setTextColor(ColorWhite);
                onHold = false; isActive = true;
            }
        }

        if(isActive) {
            layoutProgress.setVisibility(View.VISIBLE);
            layoutTarget.setVisibility(View.VISIBLE);
            layoutCompleted.setVisibility(View.VISIBLE);
            layoutRemaining.setVisibility(View.VISIBLE);
            layoutCapture.setVisibility(View.VISIBLE);
            layoutStatus.setVisibility(View.GONE);
            layoutActions.setVisibility(View.VISIBLE);
        } else {
            layoutProgress.setVisibility(View.GONE);
            layoutTarget.setVisibility(View.GONE);
            layoutCompleted.setVisibility(View.VISIBLE);
            layoutRemaining.setVisibility(View.GONE);
            layoutCapture.setVisibility(View.GONE);
            layoutStatus.setVisibility(View.VISIBLE);
            layoutActions.setVisibility(View.INVISIBLE);
        }

        // On hold overrides the active layout. Progress and the percentage row are hidden, the
        // on-hold text is shown and the actions become invisible.
        if (onHold) {
            layoutProgress.setVisibility(View.GONE);
            layoutCompletedPercentage.setVisibility(View.GONE);
            layoutOnHoldText.setVisibility(View.VISIBLE);
            layoutActions.setVisibility(View.INVISIBLE);
        } else {
            if(isActive)
                layoutProgress.setVisibility(View.VISIBLE);

            layoutCompletedPercentage.setVisibility(View.VISIBLE);
            layoutOnHoldText.setVisibility(View.GONE);
        }



        TargetQty = _task.TargetQty;
        CapturedQty = _task.CapturedQty;
        // Pending quantity not yet saved; 0 when absent, so later sums need no null check.
        CompletedQty = _task.Completed == null ? 0 : _task.Completed;

        // UOMId is stored as text and compared numerically with each unit's Id. An unknown id, a
        // missing id or an empty unit list all give an empty unit text.
        String tmpUoM = _task.UOMId;
        if (tmpUoM == null || UoMs == null || UoMs.size() <= 0)
            tmpUoM = "";
        else {
            boolean found = false;
            for (UoM item : UoMs) {
                if (item.Id.longValue() == Long.valueOf(tmpUoM)) {
                    tmpUoM = item.Value;
                    found = true;
                    break;
                }
            }
            if (!found) tmpUoM = "";
        }

        TaskUoM = tmpUoM;

        // Neither target nor captured quantity: an active task offers the set-target link and
        // hides the quantity rows. An inactive one shows just the pending amount as completed.
        if (TargetQty == null && CapturedQty == null) {
            lblTarget.setText("-");
            if(isActive) {
                lblTarget.setVisibility(View.GONE);
                lblSetTarget.setVisibility(View.VISIBLE);
            }

            if(isActive) {
                lblCompleted.setText("-");
                layoutCompleted.setVisibility(View.GONE);
                layoutRemaining.setVisibility(View.GONE);
                layoutCapture.setVisibility(View.GONE);
            } else {
                double tQty = CapturedQty == null ? 0 : CapturedQty;
                tQty += CompletedQty;
                lblCompleted.setText(String.format("%.2f", tQty) + " " + tmpUoM);
            }
            lblCompletedPercent.setText("");
            lblRemaining.setText("-");
            lblRemainingPercent.setText("");
        } else {
            // The completed figure is the stored captured quantity plus the pending one. Example:
            // target 200, captured 120 and pending 30 show 150 completed at 75 % and 50 remaining
            // at 25 %.
            Double tQty = TargetQty == null ? 0 : TargetQty;
            Double cQty = CapturedQty == null ? 0 : CapturedQty;
            cQty += CompletedQty;

            lblTarget.setText(String.format("%.2f", tQty) + " " + tmpUoM);
            // A zero target hides the target value and shows the set-target link in its place.
            lblTarget.setVisibility(tQty == 0 ? View.GONE : View.VISIBLE);
            lblSetTarget.setVisibility(tQty == 0 ? View.VISIBLE : View.GONE);

            // A target of 100 without a unit is treated as a percentage
            if (tQty == 100 && tmpUoM.equals("")) {
                // Only _task in memory gets the "%" unit id; it is stored on the next save.
                for (UoM item : UoMs) {
                    if (item.Value.equals("%")) {
                        _task.UOMId = String.valueOf(item.Id);
                        break;
                    }
                }
                TaskUoM = "%";
                tmpUoM = "%";
            }

            // Percentage-style tasks (no target, or 100 "%") drop the quantity rows and let the
            // slider show the total directly. intValue truncates, so 42.7 shows as 42 % on the
            // slider.
            if (tQty == 0 || (tQty == 100 && tmpUoM.equals("%"))) {
                lblCompleted.setText(String.format("%.2f", cQty) + " " + tmpUoM);
                lblCompletedPercent.setText("");
                lblRemaining.setText("-");
                lblRemainingPercent.setText("");

                if(cQty != 0){
                    lblCPercent.setText(String.valueOf(cQty.intValue()) + " %");
                    lblRPercent.setText(String.valueOf(100-cQty.intValue()) + " %");
                    sbPercentage.setProgress(cQty.intValue());
                    layoutCompletedPercentage.setVisibility(View.GONE);
                }

                // The target row stays visible for a zero target so that the set-target link can
                // be reached, and is hidden for a 100 "%" target.
                layoutTarget.setVisibility(tQty == 100 && tmpUoM.equals("%") ? View.GONE : View.VISIBLE);
                layoutCompleted.setVisibility(View.GONE);
                layoutRemaining.setVisibility(View.GONE);
                layoutCapture.setVisibility(View.GONE);
            } else {
                // Integer percent of target, truncated. Overshoot is clamped: target 80 with 100
                // done would be 125 % and remaining -20, shown instead as 100 % and 0.
                int completedPer = (int) ((cQty * 100) / tQty);
                Double remaining = tQty - cQty;
                if (remaining < 0) {
                    completedPer = 100;
                    remaining = Double.valueOf(0);
                }
                lblCompleted.setText(String.format("%.2f", cQty) + " " + tmpUoM);
                // The active and inactive cases differ only in whether the bracketed percentage
                // next to the completed quantity is shown.
                if (isActive) {
                    lblCPercent.setText(String.valueOf(completedPer) + " %");
                    lblCompletedPercent.setText("(" + completedPer + " %)");
                } else {
                    lblCPercent.setText(String.valueOf(completedPer) + " %");
                    lblCompletedPercent.setText("");
                }
                lblRemaining.setText(String.format("%.2f", remaining) + " " + tmpUoM);
                lblRemainingPercent.setText("(" + (100 - completedPer) + " %)");
                lblRPercent.setText(String.valueOf(100-completedPer) + " %");

                // Setting the progress in code runs onProgressChanged, which relabels the
                // percentages, but not onStopTrackingTouch. The capture box is therefore not
                // recomputed here.
                sbPercentage.setProgress(completedPer);
            }
        }

        lblUoM.setText(tmpUoM);

        // Setting the text fires the watcher, so after the debounce _task.Completed is re-read
        // from this formatted text. A zero pending quantity shows as an empty box.
        txtCapture.setText(CompletedQty == 0 ? "" : String.format("%.2f", CompletedQty));

        // Without quantity access the slider and box are disabled and the capture and action rows
        // are made invisible, even for an active task.
        if (!AppSecurity.hasUpdateTaskQuantityAccess(dbHelper)) {
            sbPercentage.setEnabled(false);
            txtCapture.setEnabled(false);
            layoutCapture.setVisibility(View.INVISIBLE);
            layoutActions.setVisibility(View.INVISIBLE);
        }
    }

    public void Step() {
        // Moves the slider one percent in the chosen direction and converts the new position into
        // a quantity. At the ends nothing happens: 99 with plus goes to 100, and 100 with plus
        // stays at 100.
        int percent = sbPercentage.getProgress();
        if (IsIncrement) {
            if (percent != 100) {
                int newPercent = percent + 1;
                sbPercentage.setProgress(newPercent);
                updateQuantity(newPercent);
            }
        } else {
            if (percent != 0) {
                int newPercent = percent - 1;
                sbPercentage.setProgress(newPercent);
                updateQuantity(newPercent);
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener mPercentageSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            // The quantity follows the slider only when the drag ends, so intermediate positions
            // update just the two percentage labels.
            updateQuantity(arg0.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
            lblCPercent.setText(String.valueOf(progress) + " %");
            lblRPercent.setText(String.valueOf(100 - progress) + " %");
        }
    };

    /**
     * Converts a slider percent into the pending quantity to add on top of what is already
     * captured, and writes it to the capture box; the watcher then copies it into _task. A zero
     * result shows as an empty box.
     */
    public void updateQuantity(int percent) {
        Double tQty = TargetQty == null ? 0 : TargetQty;
        Double cQty = CapturedQty == null ? 0 : CapturedQty;

        // Percentage-style task: the slider value is the total percent, so the pending amount is
        // the percent minus what is captured. Example: captured 40 and slider 55 give "15.0". The
        // percentage row reappears only when both the stored and the pending amount are zero.
        if (tQty == 0 || (TargetQty == 100 && TaskUoM.equals("%"))) {
            layoutCompletedPercentage.setVisibility(View.GONE);
            Double captured = (double) percent;
            captured = captured - cQty;
            txtCapture.setText(captured == 0 ? "" : String.valueOf(captured));

            if(captured == 0 && cQty == 0)
                layoutCompletedPercentage.setVisibility(View.VISIBLE);
        } else {
            layoutCompletedPercentage.setVisibility(View.VISIBLE);

            // Quantity task: the captured share is truncated to a whole percent, and the slider
            // delta is scaled by the target. Example: target 200 and captured 150 give 75 %;
            // moving to 80 gives 5 * 200 / 100 = 10.0.
            int cPercent = (int) ((cQty * 100) / tQty);
            int diff = percent - cPercent;

            Double captured = ((Double) (diff * tQty.doubleValue())) / 100;
            txtCapture.setText(captured == 0 ? "" : String.valueOf(captured));

            Double remaining = tQty - cQty;
            // The endpoints override the scaled value so that the truncation cannot leave a gap.
            // Example: target 300 and captured 100 at 100 % give exactly "200.00", and at 0 % give
            // "-100.00", which undoes everything captured.
            if (percent == 0) {
                txtCapture.setText(String.format("%.2f", cQty * -1));
            } else if (percent == 100) {
                txtCapture.setText(String.format("%.2f", remaining));
            }

        }
    }

    public void allClosed(){
        // The work package offer appears only when the first and third counts that SelectCount
        // returns for it are equal. On confirm, SetProductionStatus posts the Closed status value
        // and the screen closes on success.
        List<String> counts = taskRepo.SelectCount(PO_ID);

        if(counts.get(0).equals(counts.get(2))) {
            new CustomAlertDialog(CaptureTask.this, 3)
                    .setTitleText("Close Work Package?")
                    .setContentText("Have you achieved all Work Package targets?")
                    .showCancelButton(true).setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            TypeStatus status = statusRepo.getStatusByName("Project", "Closed");
                            if (status != null) {
                                SetProductionStatus productionStatus = new SetProductionStatus();
                                productionStatus.execute(PO_ID, String.valueOf(status.Value));
                            }
                        }
                    }).setCancelText("No").setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(CustomAlertDialog sDialog) {
                    sDialog.cancel();
                }
            })
                    .show();
        }
    }

    /**
     * "Yes" runs Save, and a successful save reloads the task and keeps the screen open. "No"
     * leaves without saving.
     */
    public void exit() {

        new CustomAlertDialog(CaptureTask.this, 3)

                .setTitleText("Save?")
                .setContentText("Do you want to save?")
                .showCancelButton(true).setConfirmText("Yes")
                .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(CustomAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        new Save().execute();
                    }
                }).setCancelText("No").setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(CustomAlertDialog sDialog) {
                sDialog.cancel();
                finish();
            }
        })
                .show();
    }


    /**
     * Loads the task. In sync mode it first refreshes the task from the server; in either mode
     * onPostExecute then reads the production, task and EVM rows from the local repositories and
     * renders them.
     */
    private class LoadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * A cancelable progress dialog. Cancelling it closes expired connections, shuts down the
         * current client's connection manager and replaces webService with a fresh instance built
         * from the stored server URL.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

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
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {

            // Only a successful status leads to reading the local rows. After rendering, isChange
            // is cleared and the work package close offer is checked.
            if (serverStatus.equals("OK")) {
                _production = productionRepo.SelectByRowId(PO_ID);
                _task = taskRepo.SelectByRowId(TK_ID);
                _taskEVM = evmRepo.SelectByTaskRowId(TK_ID);
                SetTaskCapture();

                isChange = false;
                allClosed();

            } else {
                // On failure the message is shown and _task keeps its previous value, which is
                // null on the first load.
                Utils.ShowToast(CaptureTask.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Units are loaded before the sync check, so the target dialog and the unit lookup
                // have them in both modes.
                UoMs = uomRepo.SelectAll();

                // Offline mode skips the server entirely and reports success, so the local rows
                // are shown as stored.
                boolean isSync = Utils.GetSyncMode(dbHelper);
                if (!isSync) {
                    serverStatus = "OK";
                    return null;
                }

                persons = new ArrayList<AssignedPerson>();
                // The task's assigned persons are removed locally before the refresh, and the list
                // is reset to empty.
                personRepo.DeleteByViewId(TK_ID);

                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Either Wi-Fi or mobile must be connected.
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    publishProgress(1);
                    serverStatus = "";

                    String apiKey = dbHelper.getValue(SettingKey.APIKey);

                    // The Date deserializer lets Gson parse the server's date format in the
                    // downloaded rows.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();

                    // The project, work package and task ids are parsed here. Any parse failure
                    // falls to the catch below and shows the invalid-server-response text.
                    long projectId = Long.valueOf(dbHelper.getValue(SettingKey.Project));
                    long PO = Long.valueOf(PO_ID);
                    long TKID = Long.valueOf(TK_ID);

                    // GetTask.Load replaces the local task and its EVM rows once the server answers.
                    String status = GetTask.Load(CaptureTask.this, webService, dbHelper, apiKey, gson, projectId, PO, TKID);
                    if (!status.equals("OK")) {
                        serverStatus = status;
                        return null;
                    }
                    System.gc();
                    serverStatus = "OK";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                }

            } catch (Exception e) {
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

    /**
     * Saves the pending quantity. With no parameters only the quantity is saved. With three
     * parameters (work package row id, task row id, status value) the status is set as well:
     * locally only the third is used, while the server call also sends the first two.
     */
    private class Save extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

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
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("OK")) {
                isChange = false;
                Utils.ShowToast(CaptureTask.this, "Saved Successfully");
                new LoadTask().execute();
            } else {
                Utils.ShowToast(CaptureTask.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                boolean isSync = Utils.GetSyncMode(dbHelper);
                if (!isSync) {
                    //Update locally

                    Double cQty = _task.CapturedQty == null ? 0 : _task.CapturedQty;
                    // The stored captured quantity becomes captured plus pending, floored at 0.
                    // Example: captured 50 with pending -70 gives -20, so 0 is stored.
                    Double pQty = _task.Completed == null ? 0 : _task.Completed;
                    pQty += cQty;
                    pQty = pQty >= 0 ? pQty : Double.valueOf(0);

                    // A task saved with neither target nor unit becomes a percentage task: target
                    // 100 in the "%" unit, if one exists.
                    if (_task.TargetQty == null && _task.UOMId == null) {
                        for (UoM item : UoMs) {
                            if (item.Value.equals("%")) {
                                _task.UOMId = String.valueOf(item.Id);
                                break;
                            }
                        }
                        _task.TargetQty = Double.valueOf(100.0);
                    }
                    _task.CapturedQty = pQty;

                    taskRepo.Update(_task);
                    // Each local change also adds an updates row keyed by task and work package,
                    // with the capture action code.
                    updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_CAPTURE);

                    //Set the status
                    if (params.length > 0) {
                        _task.Status = Integer.valueOf(params[2]);
                        taskRepo.Update(_task);
                        updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_CHANGE_STATUS);
                    }


                    serverStatus = "OK";
                    return null;
                }

                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    publishProgress(1);
                    serverStatus = "";

                    // The quantity goes to the set-task-quantity endpoint, with the stored API key
                    // and selected site attached to the web service.
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/SetTaskQty/");
                    String apiKey = dbHelper.getValue(SettingKey.APIKey);

                    String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                    webService.ApiKey = apiKey;
                    webService.site = site;

                    // One request holds the work package row id and a single task entry with its
                    // target, quantity and unit id.
                    CaptureRequest req = new CaptureRequest();
                    req.ProductionRowId = _production.RowId;
                    req.tasks = new ArrayList<CaptureTaskRequest>();

                    CaptureTaskRequest cTask = new CaptureTaskRequest();
                    cTask.TaskRowId = _task.RowId;
                    cTask.TargetQty = _task.TargetQty;
                    Double cQty = _task.CapturedQty == null ? 0 : _task.CapturedQty;
                    Double pQty = _task.Completed == null ? 0 : _task.Completed;
                    // Only the newly captured amount is sent; zero if the total would go negative
                    cTask.CapturedQty = cQty + pQty < 0 ? Double.valueOf(0) : pQty;
                    // The text unit id is sent as a number, or null when no unit is set.
                    cTask.UOMRowId = _task.UOMId == null ? null : Long.valueOf(_task.UOMId);
                    req.tasks.add(cTask);

                    String tStatus = webService.webInvoke("POST", req);
                    // An empty body, a body containing "File or directory not found", or "{}"
                    // counts as no server communication, and the save stops before any status
                    // call.
                    if (tStatus.contains("File or directory not found") || tStatus.equals("")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (tStatus.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();

                    // The body must parse as a list of task entries; a parse failure goes to the
                    // catch and shows the invalid-server-response text.
                    List<CaptureTaskRequest> status = gson.fromJson(
                            tStatus, new TypeToken<List<CaptureTaskRequest>>() {
                            }.getType());
                    System.gc();

                    // The status call runs only after the quantity call has succeeded. If the
                    // status call fails, the quantity stays saved on the server and the error is
                    // shown.
                    if (params.length > 0) {
                        webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/SetTaskStatus/");
                        webService.ApiKey = apiKey;
                        webService.site = site;

                        SetStatusRequest stReq = new SetStatusRequest();
                        stReq.productionRowId = Long.valueOf(params[0]);
                        stReq.taskRowId = Long.valueOf(params[1]);
                        stReq.status = params[2];
                        tStatus = webService.webInvoke("POST", stReq);
                        if (tStatus.contains("File or directory not found") || tStatus.equals("")) {
                            serverStatus = getString(R.string.no_server_communication);
                            return null;
                        }

                        if (tStatus.equals("{}")) {
                            serverStatus = getString(R.string.no_server_communication);
                            return null;
                        }

                        GeneralResponse response = gson.fromJson(
                                tStatus, new TypeToken<GeneralResponse>() {
                                }.getType());

                        // The server's own failure is shown with a leading "*"; a body that parses
                        // to nothing is reported as an invalid response.
                        if (response == null || response.status != 200) {
                            serverStatus = response == null ? getString(R.string.invalid_server_response) : "*" + response.message;
                            return null;
                        }

                        serverStatus = "OK";
                    }

                    serverStatus = "OK";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                }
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
     * Sets the status of the whole work package, with parameters work package row id and status
     * value. On success the activity finishes.
     */
    private class SetProductionStatus extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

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
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {

            if (serverStatus.equals("OK")) {
                finish();
            } else {
                Utils.ShowToast(CaptureTask.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                boolean isSync = Utils.GetSyncMode(dbHelper);
                if (!isSync) {
                    //Update locally
                    if (params.length > 0) {
                        // Locally the work package gets the new status, and taskRepo.Update
                        // receives the work package id, the new status and the value of the Closed
                        // status. An empty string is passed when no Closed status exists. One
                        // updates row is added with the work package code, using the work package
                        // id for both ids.
                        String cStatus = "";
                        TypeStatus sStatus = statusRepo.getStatusByName("Project", "Closed");
                        if (sStatus != null) {
                            cStatus = sStatus.Value;
                        }
                        Production objProduction = productionRepo.SelectByRowId(params[0]);
                        objProduction.Status = params[1];
                        productionRepo.Update(objProduction);
                        taskRepo.Update(params[0], params[1], cStatus);
                        updateRepo.Create(params[0], params[0], CODES.WORK_PACKAGE, CODES.ACTION_CHANGE_STATUS);
                    }

                    serverStatus = "OK";
                    return null;
                }

                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    publishProgress(1);
                    serverStatus = "";

                    // Online, the status is posted to the set-production-status endpoint. On a 200
                    // response GetProduction.Load downloads the work package again.
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/SetProductionStatus/");
                    String apiKey = dbHelper.getValue(SettingKey.APIKey);

                    String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                    webService.ApiKey = apiKey;
                    webService.site = site;

                    SetStatusRequest req = new SetStatusRequest();
                    req.productionRowId = Long.valueOf(params[0]);
                    req.status = params[1];
                    String status = webService.webInvoke("POST", req);
                    if (status.contains("File or directory not found") || status.equals("")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (status.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();

                    GeneralResponse response = gson.fromJson(
                            status, new TypeToken<GeneralResponse>() {
                            }.getType());

                    // A non-200 response or a null parse stops before the reload, with the same
                    // message rules as Save.
                    if (response == null || response.status != 200) {
                        serverStatus = response == null ? getString(R.string.invalid_server_response) : "*" + response.message;
                        return null;
                    }

                    // GetProduction.Load replaces the local production, task and attachment rows
                    // once the server answers.
                    long projectId = Long.valueOf(dbHelper.getValue(SettingKey.Project));
                    long PO = Long.valueOf(params[0]);

                    String lStatus = GetProduction.Load(CaptureTask.this, webService, dbHelper, apiKey, gson, projectId, PO);
                    // A failed reload reports its own status text, even though the status change
                    // itself was accepted.
                    if (!lStatus.equals("OK")) {
                        serverStatus = lStatus;
                        return null;
                    }

                    System.gc();
                    System.gc();

                    serverStatus = "OK";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                }

            } catch (Exception e) {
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

    /**
     * Changes only the task status, with parameters work package row id, task row id and status
     * value; no quantity is sent. It serves both reopening and other status changes, and on
     * success the task is loaded again.
     */
    private class ReOpenTask extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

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
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("OK")) {
                new LoadTask().execute();
            } else {
                Utils.ShowToast(CaptureTask.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {

                boolean isSync = Utils.GetSyncMode(dbHelper);
                if (!isSync) {
                    //Update locally
                    if (params.length > 0) {
                        // Offline, the status is parsed as an integer, stored on _task and queued
                        // as an updates row with the status-change code.
                        _task.Status = Integer.valueOf(params[2]);
                        taskRepo.Update(_task);
                        updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_CHANGE_STATUS);
                    }

                    serverStatus = "OK";
                    return null;
                }

                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    publishProgress(1);
                    serverStatus = "";

                    // Online, the task status goes to the set-task-status endpoint, with the same
                    // empty-body, not-found and "{}" checks as the other calls.
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/SetTaskStatus/");
                    String apiKey = dbHelper.getValue(SettingKey.APIKey);

                    String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                    webService.ApiKey = apiKey;
                    webService.site = site;

                    SetStatusRequest req = new SetStatusRequest();
                    req.productionRowId = Long.valueOf(params[0]);
                    req.taskRowId = Long.valueOf(params[1]);
                    req.status = params[2];
                    String status = webService.webInvoke("POST", req);
                    if (status.contains("File or directory not found") || status.equals("")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (status.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();

                    GeneralResponse response = gson.fromJson(
                            status, new TypeToken<GeneralResponse>() {
                            }.getType());

                    if (response == null || response.status != 200) {
                        serverStatus = response == null ? getString(R.string.invalid_server_response) : "*" + response.message;
                        return null;
                    }

                    serverStatus = "OK";

                    System.gc();
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                }

            } catch (Exception e) {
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

    /**
     * Deletes the task on the server and then locally. There is no offline branch, so deleting
     * needs a network connection whatever the sync mode is.
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureTask.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        int removePosition;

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
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("OK")) {
                finish();
            } else {
                Utils.ShowToast(CaptureTask.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    publishProgress(1);
                    serverStatus = "";

                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/DeleteTask/");
                    String apiKey = dbHelper.getValue(SettingKey.APIKey);

                    String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                    webService.ApiKey = apiKey;
                    webService.site = site;

                    GeneralRequest req = new GeneralRequest();
                    req.ProductionRowId = Long.valueOf(PO_ID);
                    req.TaskRowId = Long.valueOf(TK_ID);
                    String status = webService.webInvoke("POST", req);
                    // The raw server answer is written to the debug log under the tag
                    // "TASK-DELETE".
                    Log.d("TASK-DELETE", status);
                    if (status.contains("File or directory not found") || status.equals("")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    if (status.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();

                    GeneralResponse response = gson.fromJson(
                            status, new TypeToken<GeneralResponse>() {
                            }.getType());

                    if (response == null || response.status != 200) {
                        serverStatus = response.message;
                        return null;
                    }

                    // The local task and its EVM rows are removed only after the server answers
                    // 200, and onPostExecute then closes the screen.
                    serverStatus = "OK";
                    taskRepo.DeleteByRowId(TK_ID);
                    evmRepo.DeleteByTaskRowId(TK_ID);
                    System.gc();
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                }

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                // The title switches to "Deleting" once a network is found and the request is
                // about to be sent.
                dialog.setTitleText("Deleting");
                dialog.setContentText("Please wait...");
            }
        }
    }
}
