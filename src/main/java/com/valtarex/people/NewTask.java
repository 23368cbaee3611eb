/*
 * Drives the screen that creates or edits one task of a work package (PO_ID), including per-trade
 * EVM hour rows. onCreate reads CODE_TYPE from the intent. With 13 it starts a blank form after
 * LoadData asks the server whether task ids are auto-numbered. With 14 the LoadTask AsyncTask
 * refreshes task TK_ID, binds the spinners with BindListBoxes and fills the form with the LoadTask
 * method. Save checks the fields, builds _task from them and runs CreateTask or UpdateTask; after
 * a create, CODE_TYPE becomes 14 and the form reloads as an edit. Each AsyncTask writes
 * serverStatus in doInBackground and acts on it in onPostExecute, while isChange tracks unsaved
 * edits for the back-button prompt.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import com.valtarex.alertdialog.CustomAlertDialog.OnSweetClickListener;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.Defaults;
import com.valtarex.apis.GetProduction;
import com.valtarex.apis.GetTask;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.AttachmentRepository;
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
import com.valtarex.sync.Production;
import com.valtarex.sync.SetStatusRequest;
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
 * The activity is its own click, touch and editor-action listener. onClick and onTouch dispatch on
 * the view id, so a control registered with this needs a matching branch there. A touch on any
 * other view is still consumed because onTouch returns true.
 */
public class NewTask extends BaseActivity implements OnClickListener, OnTouchListener,
		TextView.OnEditorActionListener {
	/**
	 * Work package row id taken from the intent as a string. It is parsed with Long.valueOf when
	 * saving, deleting and loading, and it keys the sibling-task percent sums.
	 */
	String PO_ID;
	Button btnSave, btnAttach, btnDelete, btnSearch, btnClearStartDate,
			btnClearEndDate, btnHourDetail;
	TextView lblTitle, lblSubTitle, lblRemainingPercent;
	LinearLayout layoutTaskId, layoutSupervisor,
			layoutPercentOfWorkPackage, layoutTaskUoM, layoutCostCodeTask,
			layoutOrderType, layoutSubContractorTask;
	Task _task;
	EditText txtRefTaskId, txtTaskId, txtStatus, txtTaskName, txtTaskLocation,
			txtStartDateTask, txtEndDateTask, txtPercentOfProduction,
			txtTargetHoursTask, txtTargetMinutesTask, txtTargetCostsTask,
			txtTargetQty, txtOrderId;
	SearchableSpinner spSupervisor;
	Spinner spTaskUoM, spOrderTypeTask, spCostCodeTask, spSubContractorTask;
	/**
	 * Tells onClickCheckBox which field the location tree fills. onTouch sets 1 for the task
	 * location, and onClickCheckBox writes a pick only when the value is 1.
	 */
	int selectedControl = 0;

	SupervisorAdapter supervisorAdapter;
	UoMAdapter uoMAdapter;
	private TreeViewList treeView;
	/**
	 * Backing state for the location tree. manager is rebuilt on every BuildLocationTree run,
	 * while this same selected set is handed to each new SimpleStandardAdapter.
	 */
	private final Set<Long> selected = new HashSet<Long>();
	private TreeStateManager<Long> manager = null;
	private SimpleStandardAdapter simpleAdapter;
	/**
	 * tempList, ListIds and ListData are parallel lists filled depth-first by BuildLocationTree.
	 * Entry i holds the depth, id and name of the same location, and i is also that node's key in
	 * the tree.
	 */
	ArrayList<String> tempList;
	ArrayList<String> ListIds;
	ArrayList<String> ListData;
	/**
	 * 13 means a new task and 14 means editing TK_ID. The value stays 13 when the intent has no
	 * extras, and CreateTask switches it to 14 after a successful create so the next Save updates
	 * instead.
	 */
	int CODE_TYPE = 13;
	/**
	 * Every repository below shares this helper, which is created at field initialisation with the
	 * activity as its context.
	 */
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	TaskRepository taskRepo = new TaskRepository(dbHelper);
	StatusRepository statusRepo = new StatusRepository(dbHelper);
	ProjectRepository projectRepo = new ProjectRepository(dbHelper);
	ProductionRepository productionRepo = new ProductionRepository(dbHelper);
	AttachmentRepository attachRepo = new AttachmentRepository(dbHelper);
	AssignedPersonRepository personRepo = new AssignedPersonRepository(dbHelper);
	ManagerRepository managerRepo = new ManagerRepository(dbHelper);
	UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);
	DefaultTaskRepository defaultTaskRepo = new DefaultTaskRepository(dbHelper);
	UoMRepository uomRepo = new UoMRepository(dbHelper);
	CostCodeRepository costcodeRepo = new CostCodeRepository(dbHelper);
	SubcontractorRepository subContractorRepo = new SubcontractorRepository(dbHelper);
	TradeRepository tradeRepo = new TradeRepository(dbHelper);
	inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
	EVMRepository evmRepo = new EVMRepository(dbHelper);
	String TK_ID;
	List<EVM> _taskEVM;
	/**
	 * Stays true until the first LoadTask AsyncTask completes. Later completions, which follow an
	 * update, go on to allClosed.
	 */
	private boolean isLoad = true;
	private boolean isFirst = true;
	/**
	 * Set by user edits in the listeners and dialogs. It is cleared after a successful load,
	 * create, update or delete, and onBackPressed asks before leaving while it is true.
	 */
	private boolean isChange = false;
	/**
	 * isAutoId comes from the server in LoadData and decides whether a Task ID must be typed.
	 * isAutoPercent comes from the AutoPercentOfParent setting and hides the percent row.
	 */
	private boolean isAutoId = false, isAutoPercent = false;
	/**
	 * Formats the remaining-percent label: a remainder of 25 is shown as 25.00.
	 */
	DecimalFormat f = new DecimalFormat("##.00");
	Typeface font;
	String checked;
	String unchecked;
	int ColorRed;
	int ColorWhite;
	int ColorGreen;
	Double TargetQty, CompletedQty, CapturedQty;
	String TaskUoM;
	/**
	 * Shared by the location tree and the calendar dialog. Whichever was shown last is the one
	 * that onClickCheckBox and onDayPress dismiss.
	 */
	AlertDialog pwDialog;
	CostCodeSpinnerAdapter costcodeAdapter;
	SpinnerAdapter orderTypeAdapter;
	SubContractorSpinnerAdapter subContractorAdapter;
	EVMAdapter evmAdapter;
	/**
	 * Each AsyncTask's doInBackground writes OK here on success or a message otherwise. That
	 * task's onPostExecute reads it and shows anything other than OK as a toast.
	 */
	String serverStatus;

	/**
	 * Wires the controls and hides buttons the user's access rules forbid, then branches on the
	 * intent extras. Spinners are not bound here; BindListBoxes runs later in the AsyncTasks'
	 * onPostExecute, and the methods that read the adapters must run after that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_task);

		// Set the Exception Handler Context
		ExceptionHandler.Set(this);

		// SET ICONS
		font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		checked = getResources().getString(R.string.icon_check_square);
		unchecked = getResources().getString(R.string.icon_uncheck_square);
		ColorRed = getResources().getColor(R.color.error_stroke_color);
		ColorWhite = getResources().getColor(R.color.white);
		ColorGreen = getResources().getColor(R.color.greenyellow);

		// GET CONTROLS
		lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblSubTitle = (TextView) findViewById(R.id.lblSubTitle);
		txtRefTaskId = (EditText) findViewById(R.id.txtRefTaskId);		
		txtTaskId = (EditText) findViewById(R.id.txtTaskId);		
		txtStatus = (EditText) findViewById(R.id.txtStatus);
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
		txtTargetQty.setOnEditorActionListener(this);
		spTaskUoM = (Spinner) findViewById(R.id.spTaskUoM);
		spOrderTypeTask = (Spinner) findViewById(R.id.spOrderType);
		spCostCodeTask = (SearchableSpinner) findViewById(R.id.spCostCodeTask);
		spSubContractorTask = (SearchableSpinner) findViewById(R.id.spSubContractorTask);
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
		if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
			btnAttach.setVisibility(View.GONE);
		}
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		if (!AppSecurity.hasDeleteTaskAccess(dbHelper)) {
			btnDelete.setVisibility(View.GONE);
		}
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnClearStartDate = (Button) findViewById(R.id.btnClearStartDate);
		btnClearStartDate.setOnClickListener(this);
		btnClearEndDate = (Button) findViewById(R.id.btnClearEndDate);
		btnClearEndDate.setOnClickListener(this);
		btnHourDetail = (Button) findViewById(R.id.btnHourDetail);
		btnHourDetail.setOnClickListener(this);
		// Boolean.valueOf yields false for a missing value or any text other than true (any case).
		// The percent row is therefore visible unless the setting is exactly true.
		isAutoPercent = Boolean.valueOf(dbHelper
				.getValue(DatabaseHelper.SettingKey.AutoPercentOfParent));
		layoutPercentOfWorkPackage
				.setVisibility(isAutoPercent ? View.GONE : View.VISIBLE);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			CODE_TYPE = bundle.getInt("CODE_TYPE");
			PO_ID = bundle.getString("PO_ID");
			if (CODE_TYPE == 14) {
				TK_ID = bundle.getString("TK_ID");
				lblTitle.setText(getString(R.string.EditTaskTitle));
				lblSubTitle.setText("Task # ");
				btnSearch.setVisibility(View.GONE);
				LoadTask task = new LoadTask();
				task.execute();					
			} else {
				lblTitle.setText(getString(R.string.NewTaskTitle));
				lblSubTitle.setText(getString(R.string.CreateTask));
				btnAttach.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				// A new task starts with the Project status named Active. If that status is
				// missing, txtStatus keeps no tag and Save leaves _task.Status unset.
				TypeStatus status = statusRepo.getStatusByName("Project", "Active");
				if (status != null) {
					LoadStatus(status.Name, status.Value);					
				}
				LoadData task = new LoadData();
				task.execute();
			}			
		}
	}

	@Override
	public void onBackPressed() {
		// Unsaved edits lead to the prompt in exit(); otherwise the activity closes at once.
		if (isChange) {
			exit();
		} else {
			finish();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only txtTargetQty registers this listener. Next hides the keyboard and moves focus to
		// the UoM row, and returning true consumes every editor action on that field, Done
		// included.
		if (actionId == EditorInfo.IME_ACTION_NEXT
				&& v.getId() == R.id.txtTargetQty) {
			Utils.hideSoftKeyboard(NewTask.this, txtTargetQty);
			layoutTaskUoM.requestFocus();
		}

		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both fields react only to ACTION_DOWN. Returning true consumes the touch, so it does not
		// reach the EditText's own touch handling.
		int action = event.getAction();
		if (v.getId() == R.id.txtTaskLocation && action == MotionEvent.ACTION_DOWN) {
			selectedControl = 1;			
			// The current location id is published through sharedRespository before the tree is
			// built in the background.
			sharedRespository.FieldId = txtTaskLocation.getTag();
			new BuildLocationTree().execute();
		} else if (v.getId() == R.id.txtStatus && action == MotionEvent.ACTION_DOWN) {
			// Changing the status needs update-status access. StatusAdapter receives
			// mClickListener and this dialog, and handleItem's 1065 branch is the code path that
			// applies a chosen status to txtStatus.
			if (!AppSecurity.hasUpdateTaskStatusAccess(dbHelper)) {
				Utils.ShowToast(NewTask.this,
						getString(R.string.InvalidAccess));
			} else {				
				final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(null);

				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_select_status, null, true);
				ListView lstSatus = (ListView) view.findViewById(R.id.lstSatus);
				StatusAdapter statusAdapter = new StatusAdapter(NewTask.this,
						R.layout.datarow_status, statusRepo.getStatusByType("Project"), mClickListener, dialog);
				// Marks the current status in the list, when LoadStatus set a numeric tag.
				if (txtStatus.getTag() != null && !txtStatus.getTag().toString().equals("null")) statusAdapter.selected = Integer.valueOf(txtStatus.getTag().toString());
				lstSatus.setAdapter(statusAdapter);
				dialog.setContentView(view);
				Utils.showFullScreen(dialog);
			}
		} 
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSave) {
			// A new task needs a typed Task ID unless the server auto-numbers, and it cannot be
			// saved as Closed. A fresh Task is built only in this branch; editing reuses the _task
			// loaded earlier.
			if (CODE_TYPE == 13) {
				if (!isAutoId && txtTaskId.getText().toString().trim().equals("")) {
					Utils.ShowToast(NewTask.this, "Please enter a Task ID");
					return;
				} else if (txtStatus.getText().toString().equals("Closed")) {
					Utils.showMessage(NewTask.this, "Cannot Save", "Task is closed!");
					return;
				}
				
				_task = new Task();											
				_task.isUpdate = true;
				if (!isAutoId) {
					_task.TaskId = txtTaskId.getText().toString().trim();
				}
				_task.Active = true;
				_task.Operation = 0;		
			} else {
				// Editing re-reads the stored task. A task stored as Closed can be saved only when
				// the status field now reads Active, which reopens it.
				Task task = taskRepo.SelectByRowId(TK_ID);
				if ("Closed".equals(task.mStatusName) && !txtStatus.getText().toString().equals("Active")) {
					Utils.showMessage(NewTask.this, "Cannot Save", "Task is closed!");
					return;
				}
			}

			if (txtTaskName.getText().toString().trim().equals("")) {
				Utils.ShowToast(NewTask.this, "Please enter a Task Name");
				return;
			}

			// percent starts with the value typed for this task; the stored shares of the sibling
			// tasks in the same work package are added next.
			double percent = 0;
			if (!txtPercentOfProduction.getText().toString().trim().equals("")) {
				percent = Double.valueOf(txtPercentOfProduction.getText()
						.toString().trim());
			}

			// A new task is not stored yet, so every stored task counts. In edit mode the task's
			// own row is skipped, so its old share is replaced by the typed one.
			if (CODE_TYPE == 13) {
				List<Task> taskList = taskRepo
						.SelectByProductionRowId(PO_ID);
				for (Task t : taskList) {
					percent = percent
							+ (t.PercentOfProduction == null ? 0 : t.PercentOfProduction);
				}
			} else {
				List<Task> taskList = taskRepo
						.SelectByProductionRowId(PO_ID);
				for (Task t : taskList) {
					if (t.RowId.longValue() != _task.RowId.longValue()) {
						percent = percent
								+ (t.PercentOfProduction == null ? 0 : t.PercentOfProduction);
					}
				}
			}

			// The cast truncates the total. Siblings of 40 and 50 plus a typed 15 give 105, which
			// is rejected, while a total of 100.9 becomes 100 and passes.
			if ((int) percent > 100) {
				Utils.ShowToast(NewTask.this,
						"Total percent of production should not be greater than 100");
				return;
			}

			Double targetQty = null;
			if (!txtTargetQty.getText().toString().trim().equals("")) {
				targetQty = Double.valueOf(txtTargetQty.getText().toString()
						.trim());
			}

			// The UoM tag is an id string set by the spinner listener or by LoadTask; both -1 and
			// null mean no unit.
			String uomId = null;
			if (spTaskUoM.getTag() != null															
					&& !spTaskUoM.getTag().toString().equals("-1")) {
				uomId = spTaskUoM.getTag().toString();
			}

			// A target quantity requires a UoM, but a UoM without a quantity is allowed.
			if (targetQty != null && uomId == null) {
				Utils.ShowToast(NewTask.this,
						"Please select an appropriate UoM");
				return;
			}

			// The tag can hold the text null when LoadStatus received String.valueOf of a null
			// status. In that case _task.Status is left unchanged.
			if (txtStatus.getTag() != null && !txtStatus.getTag().toString().equals("null")) {
				_task.Status = Integer.valueOf(txtStatus.getTag().toString());
			}
			_task.RefId = txtRefTaskId.getText().toString().trim();
			_task.ProductionRowId = Long.valueOf(PO_ID);
			_task.isUpdate = true;
			_task.TaskName = txtTaskName.getText().toString().trim();
			// Tags can be a Long, set from the stored task, or a String, set by the listeners.
			// They are read through toString before parsing.
			_task.LocationRowId = txtTaskLocation.getTag() == null ? null : Long
					.valueOf(Long.valueOf(txtTaskLocation.getTag().toString()));
			// Parsing through Double accepts both 12 and 12.0, and longValue truncates the result
			// to a whole id.
			_task.ManagerRowId = spSupervisor.getTag() == null ? null : Double
					.valueOf(spSupervisor.getTag().toString().trim())
					.longValue();
			_task.TargetQty = targetQty;
			_task.UOMId = uomId;
			// An empty percent field stores null, which the sibling sums count as 0.
			_task.PercentOfProduction = txtPercentOfProduction.getText()
					.toString().trim().equals("") ? null : Double
					.valueOf(Double.valueOf(txtPercentOfProduction.getText()
							.toString().trim()));
			// Target hours are written only when the hours field has text. Minutes alone are
			// ignored, and an edited task then keeps its previous TargetHours. Empty parts become
			// 00 before Utils.convertStringToTime converts the h:mm text.
			if (!txtTargetHoursTask.getText().toString().trim().equals("")) {
				String hours = txtTargetHoursTask.getText().toString().trim();
				String minutes = txtTargetMinutesTask.getText().toString().trim();
				hours = hours.equals("") ? "00" : hours;
				minutes = minutes.equals("") ? "00" : minutes;				
				_task.TargetHours = Utils.convertStringToTime(hours + ":" + minutes);
			}
			// TargetCost and OrderId keep the raw trimmed text, including empty strings.
			_task.TargetCost = txtTargetCostsTask.getText().toString().trim();
			_task.OrderId = txtOrderId.getText().toString().trim();
			_task.OrderType = spOrderTypeTask.getTag() == null ? null
					: spOrderTypeTask.getTag().toString();
			_task.CostCodeRowId = spCostCodeTask.getTag() == null ? null
					: Double.valueOf(spCostCodeTask.getTag().toString().trim()).longValue();
			// No subcontractor is stored as an empty string rather than null, unlike the other
			// optional ids.
			_task.SubcontractorRowId = spSubContractorTask.getTag() == null ? "" : spSubContractorTask.getTag().toString().trim();

			// A start date that fails to parse is only logged, leaving _task.StartDate as it was;
			// an empty field clears it.
			if (!txtStartDateTask.getText().toString().trim().equals("")) {
				try {
					_task.StartDate = Utils.formatDate(dbHelper,
							txtStartDateTask.getText().toString().trim());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				_task.StartDate = null;
			}
			if (!txtEndDateTask.getText().toString().trim().equals("")) {
				try {
					_task.EndDate = Utils.formatDate(dbHelper,
							txtEndDateTask.getText().toString().trim());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				_task.EndDate = null;
			}

			// TaskEVM gets a new list holding the current hour rows. _taskEVM is set to an empty
			// list by the LoadTask method for new forms and read from evmRepo for edits.
			_task.TaskEVM = new ArrayList<EVM>();
			_task.TaskEVM.addAll(_taskEVM);
			// CODE_TYPE chooses between create and update; both AsyncTasks post the _task built
			// above.
			if (CODE_TYPE == 13) {
				CreateTask createTask = new CreateTask();
				createTask.execute();
			} else {
				UpdateTask updateTask = new UpdateTask();
				updateTask.execute();
			}
		} else if (v.getId() == R.id.btnAttach) {
			if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
				Utils.ShowToast(NewTask.this,
						getString(R.string.InvalidAccess));
			} else {
				// Attachments are refused for closed tasks. AttachmentView receives TK_ID together
				// with the attachment table name.
				Task task = taskRepo.SelectByRowId(TK_ID);
				if ("Closed".equals(task.mStatusName)) {
					Utils.showMessage(NewTask.this, "Cannot Attach", "Task is closed!");					
				} else {
					Intent intent = new Intent(NewTask.this,
							AttachmentView.class);
	
					intent.putExtra("ROW_ID", TK_ID);
					intent.putExtra("TABLE_NAME", "Pr_Task_Attachement");
					startActivity(intent);
				}
			}
		} else if (v.getId() == R.id.btnDelete) {
			if (!AppSecurity.hasDeleteTaskAccess(dbHelper)) {
				Utils.ShowToast(NewTask.this,
						getString(R.string.InvalidAccess));
			} else {
				Task task = taskRepo.SelectByRowId(TK_ID);
				if ("Closed".equals(task.mStatusName)) {
					Utils.showMessage(NewTask.this, "Cannot Delete", "Task is closed!");
				} else {
					// DeleteTask runs only after the user confirms; it needs a connection and
					// closes the activity on success.
					new CustomAlertDialog(NewTask.this, 3)
							.setTitleText("Are you sure?")
							.setContentText("Delete this task?")
							.showCancelButton(true)
							.setConfirmText("Yes")
							.setConfirmClickListener(
									new CustomAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												CustomAlertDialog sweetAlertDialog) {
											sweetAlertDialog.dismissWithAnimation();											
											DeleteTask task = new DeleteTask();
											task.execute();
										}
									})
							.setCancelText("No")
							.setCancelClickListener(new OnSweetClickListener() {
								@Override
								public void onClick(
										CustomAlertDialog sweetAlertDialog) {
									sweetAlertDialog.cancel();
								}
							}).show();
				}
			}
		} else if (v.getId() == R.id.btnSearch) {
			// The default task list is fetched fresh from the server before the picker opens.
			if (!AppSecurity.hasDefaultTaskAccess(dbHelper)) {
				Utils.ShowToast(NewTask.this, "No Access to Default Tasks");
			} else {
				Search s = new Search();
				s.execute();
			}
		} else if (v.getId() == R.id.btnClearStartDate) {
			// Clearing a date empties the field and hides its clear button, so Save then stores
			// null for that date.
			isChange = true;
			txtStartDateTask.setText("");
			btnClearStartDate.setVisibility(View.GONE);
		} else if (v.getId() == R.id.btnClearEndDate) {
			isChange = true;
			txtEndDateTask.setText("");
			btnClearEndDate.setVisibility(View.GONE);
		} else if (v.getId() == R.id.btnHourDetail) {
			EditHours(txtTargetHoursTask, txtTargetMinutesTask, txtTargetCostsTask);
		}
	}

	// LOCATION
	public void onClickCheckBox(View view) {
		// Called by the tree's checkbox and by BuildLocationTree when its dialog is cancelled. A
		// null view, meaning nothing was picked, returns before anything is dismissed.
		if (view == null) {
			return;
		}

		// Each tree row's tag is a NodeInfo carrying the location's name and id. Text and tag are
		// copied into the location field.
		SimpleStandardAdapter.NodeInfo Node = (SimpleStandardAdapter.NodeInfo) view.getTag();
		pwDialog.dismiss();
		TextView txtControl;
		if (selectedControl == 1) {
			isChange = true;
			txtControl = (TextView) findViewById(R.id.txtTaskLocation);
			txtControl.setText(Node.name);
			txtControl.setTag(Node.id);
			txtStartDateTask.requestFocus();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);		
	}

	/**
	 * Each spinner gets a placeholder Select item at position 0 with id -1, followed by the
	 * repository rows. Its listener writes the chosen id into the spinner's tag, which Save reads.
	 * While an adapter's init flag is set, the first selection callback only clears the flag, so
	 * the selection reported when the spinner is first laid out does not mark the form as changed.
	 */
	public void BindListBoxes() {
		// SUPERVISOR
		List<Supervisor> supervisors = new ArrayList<Supervisor>();
		Supervisor none = new Supervisor();
		none.RowId = -1L;
		none.FullName = "Select";
		supervisors.add(none);
		supervisors.addAll(managerRepo.SelectAll());
		supervisorAdapter = new SupervisorAdapter(this,
				android.R.layout.simple_spinner_item, supervisors);
		spSupervisor.setAdapter(supervisorAdapter);
		spSupervisor.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (supervisorAdapter.init) {
					supervisorAdapter.init = false;
				} else {
					isChange = true;
					supervisorAdapter.selected = arg2;
					Supervisor supervisor = supervisorAdapter.getItem(arg2);
					// Picking the placeholder clears the tag, so Save stores a null manager.
					if (String.valueOf(supervisor.RowId).equals("-1")) {
						spSupervisor.setTag(null);
					} else {
						spSupervisor.setTag(String.valueOf(supervisor.RowId));
					}
					txtStartDateTask.requestFocus();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				txtStartDateTask.requestFocus();
			}
		});

		// UoM
		List<UoM> uoms = new ArrayList<UoM>();
		UoM uom = new UoM();
		uom.Id = -1L;
		uom.Value = "Select";
		uoms.add(uom);
		uoms.addAll(uomRepo.SelectAll());
		uoMAdapter = new UoMAdapter(this,
				android.R.layout.simple_spinner_item, uoms);
		spTaskUoM.setAdapter(uoMAdapter);
		spTaskUoM.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (uoMAdapter.init) {
					uoMAdapter.init = false;
				} else {
					isChange = true;
					uoMAdapter.selected = arg2;
					UoM uom = uoMAdapter.getItem(arg2);
					if (String.valueOf(uom.Id).equals("-1")) {
						spTaskUoM.setTag(null);
						txtTargetQty.setText("");
						txtTargetQty.setEnabled(true);
					} else {
						spTaskUoM.setTag(String.valueOf(uom.Id));
						// The % unit fixes the target at 100 and locks the field. Picking another
						// unit unlocks the field but keeps its text.
						if (uom.Value.equals("%")) {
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

		// Start Date
		txtStartDateTask.setOnTouchListener(new OnTouchListener() {
			// The calendar opens on the date held in the start field. Returning false lets the
			// touch still reach the EditText.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String[] startDate = txtStartDateTask.getText().toString()
							.split("/");
					ShowTaskDateDialog(R.id.txtStartDateTask,
							txtStartDateTask.getText().toString());
				}

				return false;
			}
		});

		// END DATE
		txtEndDateTask.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String[] startDate = txtEndDateTask.getText().toString()
							.split("/");
					// The end-date calendar is also opened on the start field's text, not on the
					// end date.
					ShowTaskDateDialog(R.id.txtEndDateTask, txtStartDateTask
							.getText().toString());
				}

				return false;
			}
		});

		// CostCode
		List<CostCode> costCodes = new ArrayList<CostCode>();
		CostCode costCode = new CostCode();
		costCode.Id = -1L;
		costCode.Name = "Select";
		costCodes.add(costCode);
		costCodes.addAll(costcodeRepo.SelectAll());
		costcodeAdapter = new CostCodeSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, costCodes);
		spCostCodeTask.setAdapter(costcodeAdapter);
		spCostCodeTask.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (costcodeAdapter.init) {
					costcodeAdapter.init = false;
				} else {
					isChange = true;
					costcodeAdapter.selected = arg2;
					CostCode costcode = costcodeAdapter.getItem(arg2);
					// The placeholder sets Id, not RowId, so its RowId is null. The null check
					// therefore treats it as no cost code.
					if (costcode.RowId == null || String.valueOf(costcode.RowId).equals("-1")) {
						spCostCodeTask.setTag(null);
					} else {
						spCostCodeTask.setTag(String.valueOf(costcode.RowId));
					}
					layoutSubContractorTask.requestFocus();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				layoutSubContractorTask.requestFocus();
			}
		});

		// SubContractor
		List<Contractor> contractors = new ArrayList<Contractor>();
		Contractor contractor = new Contractor();
		contractor.RowId = -1L;
		contractor.ContractorName = "Select";
		contractors.add(contractor);
		contractors.addAll(subContractorRepo.SelectAll());
		subContractorAdapter = new SubContractorSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, contractors);
		spSubContractorTask.setAdapter(subContractorAdapter);
		spSubContractorTask
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						if (subContractorAdapter.init) {
							subContractorAdapter.init = false;
						} else {
							isChange = true;
							subContractorAdapter.selected = arg2;
							Contractor con = subContractorAdapter.getItem(arg2);
							// The contractor's RowId is stored here as a Long tag; Save reads it
							// through toString.
							if (con.RowId == -1) {
								spSubContractorTask.setTag(null);
							} else {
								spSubContractorTask.setTag(con.RowId);
							}
							layoutOrderType.requestFocus();
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						layoutOrderType.requestFocus();
					}
				});

		// OrderType
		List<String> orderTypes = new ArrayList<String>();
		orderTypes.add("Select");
		orderTypes.add("Contract");
		orderTypes.add("Change Order");
		orderTypeAdapter = new SpinnerAdapter(this,
				android.R.layout.simple_spinner_item, orderTypes);
		spOrderTypeTask.setAdapter(orderTypeAdapter);
		spOrderTypeTask.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (orderTypeAdapter.init) {
					orderTypeAdapter.init = false;
				} else {
					isChange = true;
					orderTypeAdapter.selected = arg2;
					// The order type is stored as its position string: 1 for Contract and 2 for
					// Change Order. LoadTask maps it back with positionOfIndexText.
					if (arg2 == 0) {
						spOrderTypeTask.setTag(null);
					} else {
						spOrderTypeTask.setTag(String.valueOf(arg2));
					}
					txtOrderId.requestFocus();
					Utils.showSoftKeyboard(NewTask.this, txtOrderId);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				txtOrderId.requestFocus();
				Utils.showSoftKeyboard(NewTask.this, txtOrderId);
			}
		});
	}
	
	/**
	 * Locks or unlocks every editable field except Task ID, Task Name and Status, which this
	 * method does not touch. LoadTask calls it with false for closed tasks.
	 */
	public void EnableFields(boolean enabled) {
		this.txtRefTaskId.setEnabled(enabled);
		this.txtTaskLocation.setEnabled(enabled);
		this.spSupervisor.setEnabled(enabled);
		this.txtStartDateTask.setEnabled(enabled);
		this.txtEndDateTask.setEnabled(enabled);
		this.txtPercentOfProduction.setEnabled(enabled);
		this.txtTargetHoursTask.setEnabled(enabled);
		this.txtTargetMinutesTask.setEnabled(enabled);
		this.btnHourDetail.setEnabled(enabled);
		this.txtTargetCostsTask.setEnabled(enabled);
		this.txtTargetQty.setEnabled(enabled);
		this.spTaskUoM.setEnabled(enabled);
		this.spCostCodeTask.setEnabled(enabled);
		this.spSubContractorTask.setEnabled(enabled);
		this.spOrderTypeTask.setEnabled(enabled);
		this.txtOrderId.setEnabled(enabled);
	}
	
	/**
	 * Stores the status value in the field's tag for Save and colours the name: green for Active,
	 * red for Closed, white otherwise. It returns false only for Closed, which LoadTask uses to
	 * disable the form. A null name shows No Status Defined and still returns true.
	 */
	public boolean LoadStatus(String statusName, String statusValue) {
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
	 * Fills the form from _task. With no task it prepares a blank new-task form; otherwise it
	 * loads every field. It reads supervisorAdapter, uoMAdapter and the other spinner adapters, so
	 * BindListBoxes must have run first, as the AsyncTasks' onPostExecute do before calling it.
	 */
	public void LoadTask() {
		if (_task == null) {
			lblTitle.setText(R.string.AddTask);
			// With server auto-numbering the Task ID row is hidden; otherwise the user must type
			// an ID.
			if (isAutoId) {
				txtTaskId.setEnabled(false);
				layoutTaskId.setVisibility(View.GONE);
			} else {
				txtTaskId.setEnabled(true);
				layoutTaskId.setVisibility(View.VISIBLE);
			}			
			_taskEVM = new ArrayList<EVM>();
		} else {
			Log.d("TASK", "LOAD UPDATE FORM");
			lblTitle.setText(R.string.EditTask);
			if (_task.TaskId == null) {
				layoutTaskId.setVisibility(View.GONE);
			} else {
				layoutTaskId.setVisibility(View.VISIBLE);
				txtTaskId.setText(_task.TaskId.replace("ï¿½", "").replace("ï¿½", ""));	
			}

			// A Closed task comes back false, which disables the fields. The enable steps further
			// down check this flag too, so they do not reopen them.
			boolean enable = LoadStatus(_task.mStatusName, String.valueOf(_task.Status));
			EnableFields(enable);
			lblSubTitle.setText("Task # " + (_task.TaskId == null ? "" : _task.TaskId.replace("ï¿½", "").replace("ï¿½", "")));
			txtRefTaskId.setText(_task.RefId == null ? "" : _task.RefId);			
			txtTaskName.setText(_task.TaskName);
			if (_task.LocationRowId == null) {
				txtTaskLocation.setText("Select");
				txtTaskLocation.setTag(null);
			} else {
				txtTaskLocation.setText(_task.mLocationName);
				txtTaskLocation.setTag(_task.LocationRowId);
			}
		
			// Once any quantity has been captured, the target quantity and the UoM stay locked
			// whatever the status.
			boolean locked = false;
			if (_task.CapturedQty != null && _task.CapturedQty != 0) {				
				txtTargetQty.setEnabled(false);
				spTaskUoM.setEnabled(false);
				locked = true;
			} else {
				if (enable) {
					txtTargetQty.setEnabled(true);
					spTaskUoM.setEnabled(true);
				}
			}
			
			txtTargetQty.setText(_task.TargetQty == null ? "" : String.valueOf(_task.TargetQty));
			txtPercentOfProduction.setText(_task.PercentOfProduction == null ? "" : String.valueOf(_task.PercentOfProduction));
			// The remaining figure subtracts every stored share from 100, this task's included.
			// Shares of 30 and 45 show Remaining to apply = 25.00%.
			double percent = 0.0;
			List<Task> taskList = taskRepo.SelectByProductionRowId(PO_ID);
			for (Task t : taskList) {
				percent = percent	+ (t.PercentOfProduction == null ? 0 : t.PercentOfProduction);
			}
			lblRemainingPercent.setText("Remaining to apply = " + f.format(100 - percent) + "%");
			// The spinner position is looked up from the stored id. The tag is also set directly,
			// so Save has the id even without a selection callback.
			if (_task.ManagerRowId != null && !_task.ManagerRowId.toString().equals("-1")) {
				int pos = supervisorAdapter.getItemPosition(_task.ManagerRowId.toString());
				supervisorAdapter.selected = pos;
				spSupervisor.setSelection(pos);
				spSupervisor.setTag(_task.ManagerRowId);
			}

			// LOAD UoM			
			String uomName = _task.UOMId;
			// UOMId holds a UoM id. The loop turns it into the unit text in TaskUoM, or into an
			// empty string when the id is missing or unmatched, so the % check below can compare
			// it.
			List<UoM> uomlist = uomRepo.SelectAll();
			if (uomName != null && uomlist != null && uomlist.size() > 0) {
				boolean found = false;
				for (UoM uom : uomlist) {
					if (uom.Id.longValue() == Long.valueOf(uomName).longValue()) {
						uomName = uom.Value;
						found = true;
						break;
					}
				}

				if (!found) {
					uomName = "";
				}
			} else {
				uomName = "";
			}
			TaskUoM = uomName;
			
			if (_task.UOMId != null && !_task.UOMId.equals("-1")) {
				int pos = uoMAdapter.getItemPosition(_task.UOMId);
				uoMAdapter.selected = pos;
				spTaskUoM.setSelection(pos);
				spTaskUoM.setTag(_task.UOMId);
				if (TaskUoM.equals("%")) {
					txtTargetQty.setText("100");
					txtTargetQty.setEnabled(false);
				} else if (enable && !locked) {
					txtTargetQty.setEnabled(true);
				}
			}
			
			txtOrderId.setText(_task.OrderId == null ? "" : _task.OrderId);
			txtTargetCostsTask.setText(_task.TargetCost == null ? "" : _task.TargetCost);
			// TargetHours is converted back to h:mm text by Utils.convertTimeToString. Without a
			// colon, the whole text goes into the hours field.
			if (_task.TargetHours == null) {
				txtTargetHoursTask.setText("");
				txtTargetMinutesTask.setText("");
			} else {
				String[] time = Utils.convertTimeToString(_task.TargetHours).split(":");
				if (time.length == 2) {
					txtTargetHoursTask.setText(time[0]);
					txtTargetMinutesTask.setText(time[1]);
				} else {
					txtTargetHoursTask.setText(time[0]);
					txtTargetMinutesTask.setText("");
				}
			}
			
			// When EVM rows exist, the hours and cost fields hold the totals that EditHours
			// computed, so they are read-only. Without rows they are editable unless the task is
			// closed.
			if (_taskEVM != null && _taskEVM.size() > 0) {
				txtTargetHoursTask.setEnabled(false);
				txtTargetMinutesTask.setEnabled(false);
				txtTargetCostsTask.setEnabled(false);	
			} else {
				if (enable) {
					txtTargetHoursTask.setEnabled(true);
					txtTargetMinutesTask.setEnabled(true);
					txtTargetCostsTask.setEnabled(true);
				}
			}

			if (_task.CostCodeRowId != null
					&& !_task.CostCodeRowId.toString().equals("-1")) {
				int pos = costcodeAdapter.getItemPosition(_task.CostCodeRowId.toString());
				costcodeAdapter.selected = pos;
				spCostCodeTask.setSelection(pos);
				spCostCodeTask.setTag(_task.CostCodeRowId);
			}

			if (_task.SubcontractorRowId != null && !_task.SubcontractorRowId.equals("-1")) {
				int pos = subContractorAdapter.getItemPosition(_task.SubcontractorRowId);
				subContractorAdapter.selected = pos;
				spSubContractorTask.setSelection(pos);
				spSubContractorTask.setTag(_task.SubcontractorRowId);
			}

			if (_task.OrderType != null && !_task.OrderType.equals("-1")) {
				int pos = orderTypeAdapter.positionOfIndexText(_task.OrderType);
				orderTypeAdapter.selected = pos;
				spOrderTypeTask.setSelection(pos);
				spOrderTypeTask.setTag(_task.OrderType);
			}

			// Stored dates are reformatted for display with Utils.parseDate. A failure leaves the
			// field and its clear button as they were.
			if (_task.StartDate != null && !_task.StartDate.equals("")) {
				try {
					txtStartDateTask.setText(Utils.parseDate(dbHelper,_task.StartDate));
					btnClearStartDate.setVisibility(View.VISIBLE);
				} catch (Exception ignored) {
				}
			} else {
				txtStartDateTask.setText("");
				btnClearStartDate.setVisibility(View.GONE);
			}

			// LOAD END DATE
			if (_task.EndDate != null && !_task.EndDate.equals("")) {
				try {
					txtEndDateTask.setText(Utils.parseDate(dbHelper, _task.EndDate));
					btnClearEndDate.setVisibility(View.VISIBLE);
				} catch (Exception ignored) {
				}
			} else {
				txtEndDateTask.setText("");
				btnClearEndDate.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Edits per-trade planned hours and costs on a copy of _taskEVM. Add appends a row to the
	 * copy. Save copies the adapter's rows back into _taskEVM and writes the totals into the three
	 * given fields. Cancel drops the copy.
	 */
	public void EditHours(EditText planHours, EditText planMinutes, EditText planCosts) {
		final List<EVM> _tempTaskEVM = new ArrayList<EVM>();
		_tempTaskEVM.addAll(_taskEVM);

		final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(null);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.dialog_add_task_hours, null, true);

		final EditText txtTargetHours = (EditText) view.findViewById(R.id.txtTargetHours);
		final EditText txtTargetMinutes = (EditText) view.findViewById(R.id.txtTargetMinutes);
		final EditText txtTargetCosts = (EditText) view.findViewById(R.id.txtTargetCosts);

		ListView lstHours = (ListView) view.findViewById(R.id.lstHours);		
		// evmAdapter is kept in a field so Save can read the rows from it. mClickListener is the
		// same listener the status picker uses.
		evmAdapter = new EVMAdapter(NewTask.this, _tempTaskEVM, mClickListener);
		lstHours.setAdapter(evmAdapter);

		final SearchableSpinner spTrade = (SearchableSpinner) view.findViewById(R.id.spTrade);
		// TRADE
		List<Trade> trades = new ArrayList<Trade>();
		Trade trade = new Trade();
		trade.Id = -1L;
		trade.Value = "Select";
		trades.add(trade);
		trades.addAll(tradeRepo.SelectAll());
		final TradeAdapter tradeAdapter = new TradeAdapter(this, android.R.layout.simple_spinner_item, trades);
		spTrade.setAdapter(tradeAdapter);
		spTrade.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The trade id goes into spTrade's tag, and the placeholder clears it; Add reads
				// the tag.
				if (tradeAdapter.init) {
					tradeAdapter.init = false;					
				} else {
					tradeAdapter.selected = position;
					Trade trade = tradeAdapter.getItem(position);
					if (String.valueOf(trade.Id).equals("-1")) {
						spTrade.setTag(null);
					} else {
						spTrade.setTag(String.valueOf(trade.Id));
					}					
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		dialog.setContentView(view);
		Utils.showFullScreen(dialog);

		Button btnAdd = (Button) view.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String hours = txtTargetHours.getText().toString().trim();
				String minutes = txtTargetMinutes.getText().toString().trim();
				hours = hours.equals("") ? "00" : hours;
				minutes = minutes.equals("") ? "00" : minutes;
				String PlannedHours = Utils.convertStringToTime(hours + ":" + minutes);
				// A conversion result of 0.0 is treated as no hours, so empty or zero entries are
				// rejected.
				if (PlannedHours.equals("0.0")) {
					Utils.ShowToast(NewTask.this, "Please enter Planned Hours");
					return;
				} else if (spTrade.getTag() == null || spTrade.getTag().toString().equals("-1")) {
					Utils.ShowToast(NewTask.this, "Please select a Trade");
					return;
				} else {
					// A trade can appear only once per task, so a duplicate is refused before a
					// row is built.
					long TradeRowId = Long.valueOf(spTrade.getTag().toString());
					for (EVM item : _tempTaskEVM) {
						if (TradeRowId == item.TradeRowId.longValue()) {
							Utils.ShowToast(NewTask.this, "This Trade is already added!");
							return;
						}
					}
					
					EVM item = new EVM(); 
					item.TradeRowId = TradeRowId;
					// A task that has not been created yet has no TK_ID, so the row's TaskRowId
					// stays null.
					item.TaskRowId = TK_ID == null ? null : Long.valueOf(TK_ID);
					item.PlannedLaborHour = PlannedHours;
					item.PlannedLaborCost = txtTargetCosts.getText().toString();
					_tempTaskEVM.add(item);
					evmAdapter.notifyDataSetChanged();
					spTrade.setSelection(0);
					txtTargetHours.setText("");
					txtTargetMinutes.setText("");
					txtTargetCosts.setText("");
				}
			}
		});

		Button btnSave = (Button) view.findViewById(R.id.btnSave);
		// The fields are copied into final locals so the anonymous Save listener can use them.
		final EditText planHoursTmp = planHours; 
		final EditText planMinutesTmp = planMinutes; 
		final EditText planCostsTmp = planCosts;
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				_taskEVM.clear();
				_taskEVM.addAll(evmAdapter.getAll());
				isChange = true;
				// Hours and costs are each summed as numbers parsed from the rows' text. Costs of
				// 100 and 50.5 put 150.5 in the cost field, and a whole total of 150 shows as
				// 150.0.
				Double hours = 0.0, costs = 0.0;
				for(EVM item: _taskEVM){
					if (item.PlannedLaborHour != null && !item.PlannedLaborHour.equals("")) {
						hours = hours + Double.valueOf(item.PlannedLaborHour);
					}
					
					if (item.PlannedLaborCost != null && !item.PlannedLaborCost.equals("")) {
						costs = costs + Double.valueOf(item.PlannedLaborCost);
					}
				}
				
				// When the hours total is zero, the fields are unlocked for manual entry but keep
				// their text. Otherwise they show the totals and are locked.
				if (hours == 0.0) {
					planHoursTmp.setEnabled(true);
					planMinutesTmp.setEnabled(true);
					planCostsTmp.setEnabled(true);
				} else {					
					// The summed hours go back through Utils.convertTimeToString and are split on
					// the colon into hours and minutes.
					String[] time = Utils.convertTimeToString(String.valueOf(hours)).split(":");
					if (time.length == 2) {
						planHoursTmp.setText(time[0]);
						planMinutesTmp.setText(time[1]);
					} else {
						planHoursTmp.setText(time[0]);
						planMinutesTmp.setText("");
					}
					planHoursTmp.setEnabled(false);
					planMinutesTmp.setEnabled(false);
					planCostsTmp.setText(String.valueOf(costs));
					planCostsTmp.setEnabled(false);
				}
			}
		});

		final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows a calendar on startDate when that text parses. The picked day is written into field
	 * ViewID in the configured date format, after a check against the other date field.
	 */
	public void ShowTaskDateDialog(final int ViewID, String startDate) {
		// Create custom dialog object
		Date _date = null;
		
		try {
			_date = Utils.getDate(dbHelper, startDate);
		} catch (ParseException ignored) {
		}

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				NewTask.this);

		LayoutInflater inflate = LayoutInflater.from(NewTask.this);
		View view = inflate.inflate(R.layout.calendar_dialog, null);

		builder.setIcon(android.R.drawable.ic_input_get);
		CalendarView cv = (CalendarView) view.findViewById(R.id.calendar_view);
		if (_date != null) {
			cv.SetDate(_date);
		}
		cv.setEventHandler(new CalendarView.EventHandler() {
			public void onDayPress(Date date) {
				// A null date closes the calendar and leaves the field unchanged.
				if (date == null) {
					// Close dialog
					pwDialog.dismiss();
				} else {
					DateFormat df = Utils.getDateFormat(dbHelper);
					// DO VALIDATION HERE
					try {
						Date startDate = null, endDate = null;
						// The picked day is paired with the other field's date. If parsing that
						// field throws ParseException, the check is skipped and the day is
						// accepted.
						if (ViewID == R.id.txtStartDateTask) {
							startDate = date;
							endDate = Utils.getDate(dbHelper, txtEndDateTask
									.getText().toString());
						} else {
							endDate = date;
							startDate = Utils.getDate(dbHelper,
									txtStartDateTask.getText().toString());
						}

						if (!isDateValid(startDate, endDate)) {
							Utils.showMessage(NewTask.this, "Incorrect Date",
									"Start Date cannot be greater than End Date");
							pwDialog.dismiss();
							return;
						}
					} catch (ParseException ignored) {
					}

					// A valid pick marks the form changed, shows the matching clear button and
					// moves focus on. After the start date focus goes to the end date; after the
					// end date it goes to the percent field with the keyboard.
					isChange = true;
					TextView txtControl = (TextView) findViewById(ViewID);
					txtControl.setText(df.format(date));
					if (ViewID == R.id.txtStartDateTask) {
						btnClearStartDate.setVisibility(View.VISIBLE);
						EditText editText = (EditText) findViewById(R.id.txtEndDateTask);
						editText.requestFocus();
					} else if (ViewID == R.id.txtEndDateTask) {
						btnClearEndDate.setVisibility(View.VISIBLE);
						EditText editText = (EditText) findViewById(R.id.txtPercentOfProduction);
						editText.requestFocus();
						Utils.showSoftKeyboard(NewTask.this, editText);
					}

					pwDialog.dismiss();
				}
			}
		});
		
		builder.setView(view);
		builder.setCancelable(true);
		builder.setInverseBackgroundForced(true);
		builder.create();
		// pwDialog keeps this dialog so onDayPress can close it.
		pwDialog = builder.show();
	}

	/**
	 * Returns true when start is before end, or when both fall on the same calendar day by year
	 * and day of year. Start 10 March 15:00 with end 10 March 09:00 is valid; start 11 March with
	 * end 10 March is not.
	 */
	public boolean isDateValid(Date startDate, Date endDate) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DATE));
		today.set(Calendar.MONTH, today.get(Calendar.MONTH));
		today.set(Calendar.YEAR, today.get(Calendar.YEAR));

		Calendar startDateCalendar = Calendar.getInstance();
		startDateCalendar.setTime(startDate);

		Calendar endDateCalendar = Calendar.getInstance();
		endDateCalendar.setTime(endDate);

		int startYear = startDateCalendar.get(Calendar.YEAR);
		int startDayOfYear = startDateCalendar.get(Calendar.DAY_OF_YEAR);

		int endYear = endDateCalendar.get(Calendar.YEAR);
		int endDayOfYear = endDateCalendar.get(Calendar.DAY_OF_YEAR);

		boolean isEqual = false;
		if (startYear == endYear) {
			if (startDayOfYear == endDayOfYear) {
				isEqual = true;
			}
		}

		if (startDate.before(endDate) || isEqual) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shared callback handed to Defaults, StatusAdapter and EVMAdapter; it branches on the code.
	 */
	OnHandleClickListener mClickListener = new OnHandleClickListener() {
		@Override
		public void handleItem(int code, List<String> data) {
			// Handles the code that CreateTask passes to Defaults along with this listener. The
			// new task TK_ID is reloaded from the local tables, attach and delete reappear where
			// access allows, search is hidden and the form is refilled as an edit.
			if (code == CODES.DEFAULTS_TASKS) {
				_task = taskRepo.SelectByRowId(TK_ID);
				_taskEVM = evmRepo.SelectByTaskRowId(TK_ID);
				if (AppSecurity.hasAttachmentAccess(dbHelper)) {
					btnAttach.setVisibility(View.VISIBLE);
				}
				if (AppSecurity.hasDeleteTaskAccess(dbHelper)) {
					btnDelete.setVisibility(View.VISIBLE);
				}
				btnSearch.setVisibility(View.GONE);
				LoadTask();
			} else if (code == 1065) {
				isChange = true;
				LoadStatus(data.get(1), data.get(0));				
			}
		}
	};

	/**
	 * Lists the default tasks that Search stored, with live filtering. The picked task's ID and
	 * name are copied into the form and both fields are locked.
	 */
	void LoadDefaultTasks() {
		final Dialog dialog = new Dialog(NewTask.this,
				R.style.TransparentProgressDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(null);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_select_default_task, null,
				true);
		final ListView lstTasks = (ListView) view.findViewById(R.id.lstTasks);
		final SelectDefaultTaskAdapter fAdapter = new SelectDefaultTaskAdapter(
				NewTask.this, defaultTaskRepo.Select(), 0);
		// Dismissing the dialog sets the adapter's cursor to null, so the query cursor goes with
		// the dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				fAdapter.changeCursor(null);
			}
		});
		lstTasks.setAdapter(fAdapter);
		// Every change to the search text runs a new repository query through this provider.
		fAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence arg0) {
				return defaultTaskRepo.Select(arg0.toString());
			}
		});

		final SearchView search = (SearchView) view.findViewById(R.id.search);
		List<TextView> searchTextViews = Utils.findChildrenByClass(search, TextView.class);
		for(TextView tv: searchTextViews) {
			tv.setTextColor(Color.WHITE);
			tv.setHintTextColor(Color.WHITE);
		}

		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				search.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				SelectDefaultTaskAdapter adapter = (SelectDefaultTaskAdapter) lstTasks
						.getAdapter();
				adapter.getFilter().filter(newText);
				return true;
			}
		});

		Button btnCall = (Button) view.findViewById(R.id.btnContinue);
		btnCall.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// selected is an empty string until a row is chosen.
				if (fAdapter.selected.equals("")) {
					Utils.ShowToast(NewTask.this, "Select a Task");
				} else {
					dialog.dismiss();
					DefaultTasks.Task task = defaultTaskRepo
							.SelectByRowId(fAdapter.selected);
					if (task != null) {
						// isAutoId becomes false, so Save requires this Task ID and sends it.
						isAutoId = false;
						isChange = true;
						txtTaskId.setText(task.TaskId);
						txtTaskId.setEnabled(false);
						txtTaskName.setText(task.TaskName);
						txtTaskName.setEnabled(false);
					}
				}
			}
		});

		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		Utils.showFullScreen(dialog);
	}

	/**
	 * Reads the task counts for the work package. When the first entry (allCount) equals the third
	 * (openCount), it asks whether to close the work package and, on Yes, runs SetProductionStatus
	 * with the Project status named Closed. It is called only from LoadTask's onPostExecute, on
	 * reloads after the first.
	 */
	public void allClosed() {
		List<String> list = taskRepo.SelectCount(PO_ID);
		String allCount = list.get(0);
		String openCount = list.get(2);
		if (allCount.equals(openCount)) {
			new CustomAlertDialog(NewTask.this, 3)
					.setTitleText("Close Work Package?")
					.setContentText("Have you achieved all Work Package targets?")
					.showCancelButton(true)
					.setConfirmText("Yes")
					.setConfirmClickListener(
							new CustomAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(
										CustomAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismissWithAnimation();

									// UPDATE PRODUCTION
									TypeStatus status = statusRepo
											.getStatusByName("Project", "Closed");
									// If Project has no Closed status, the prompt closes without
									// any change.
									if (status != null) {
										SetProductionStatus task = new SetProductionStatus();
										task.execute(PO_ID,
												String.valueOf(status.Value));
									}
								}
							}).setCancelText("No")
					.setCancelClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(
								CustomAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
						}
					}).show();
		}
	}

	/**
	 * Yes only closes the prompt and leaves the form open with its edits. No closes the prompt and
	 * finishes the activity, dropping the edits.
	 */
	public void exit() {
		new CustomAlertDialog(NewTask.this, 3)
				.setTitleText("Save?")
				.setContentText("Do you want to save?")
				.showCancelButton(true)
				.setConfirmText("Yes")
				.setConfirmClickListener(
						new CustomAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(
									CustomAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismissWithAnimation();
							}
						})
				.setCancelText("No")
				.setCancelClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(CustomAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
						finish();
					}
				}).show();
	}

	// LOCATION METHODS
	private class BuildLocationTree extends AsyncTask<Void, Integer, Void>
			implements DialogInterface.OnCancelListener {
		/**
		 * BuildLocationTree reads the location hierarchy into the parallel lists in the
		 * background. onPostExecute then builds the tree and shows it in pwDialog. This loading
		 * dialog cannot be cancelled.
		 */
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				NewTask.this, 5);

		@Override
		protected void onPreExecute() {			
			dialog.setTitleText("Loading...");
			dialog.setContentText("Locations");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			// sequentiallyAddNextNode takes nodes in depth-first order with their depth: root 0,
			// child 1, grandchild 2, then a second child at 1 attaches under the root again. The
			// node key is the list index.
			manager = new InMemoryTreeStateManager<Long>();
			final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
			int showMaxDepth = 0;
			int count = 0;
			for (String item : tempList) {
				treeBuilder.sequentiallyAddNextNode((long) count,
						Integer.valueOf(item));
				if (Integer.valueOf(item) > showMaxDepth) {
					showMaxDepth = Integer.valueOf(item);
				}

				count++;
			}

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					NewTask.this);
			LayoutInflater inflate = LayoutInflater.from(NewTask.this);
			View tree = inflate.inflate(R.layout.tree_view, null, false);
			treeView = (TreeViewList) tree.findViewById(R.id.mainTreeView);

			builder.setView(tree);
			builder.create();
			builder.setOnCancelListener(this);
			pwDialog = builder.show();

			// The adapter is given showMaxDepth + 1 levels, so a root with grandchildren has depth
			// 2 and gets 3 levels.
			simpleAdapter = new SimpleStandardAdapter(NewTask.this, pwDialog,
					selected, manager, showMaxDepth + 1, ListIds, ListData);

			treeView.setAdapter(simpleAdapter);
			treeView.setCollapsible(true);
			// Every node starts collapsed.
			manager.collapseChildren(null);
			simpleAdapter.SetSelected(NewTask.this);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The root is the selected site's location, unless the work package has its own
			// LocationId.
			String locationId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
			
			if (PO_ID != null) {
				Production p = productionRepo.SelectByRowId(PO_ID);
				if (p != null && p.LocationId != null) {				
					locationId = String.valueOf(p.LocationId);
				}
			}
			
			// The view is reset here, so cancelling without a pick hands null to onClickCheckBox
			// and changes nothing.
			sharedRespository.view = null;
			ListIds = new ArrayList<String>();
			ListData = new ArrayList<String>();
			tempList = new ArrayList<String>();

			// With no root found the lists stay empty and an empty tree is shown.
			inv_Location root = locationRepo.SelectByLocationId(locationId);
			List<inv_Location> list = new ArrayList<inv_Location>();
			if (root != null) {
				list.add(root);
			}

			for (inv_Location item : list) {
				tempList.add(String.valueOf(0));
				ListIds.add(String.valueOf(item.Id));
				ListData.add(item.Name);

				PopulateLocationTree(String.valueOf(item.Id), 0);
			}

			System.gc();
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Cancelling the tree dialog applies sharedRespository.view, which stays null unless
		 * something sets it after doInBackground.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			onClickCheckBox(sharedRespository.view);
		}
	}
	
	/**
	 * Appends each child of locationId at level + 1 and recurses into it before moving to the next
	 * sibling, giving the order TreeBuilder needs. For a root with children A and B, where A has
	 * child C, the depths come out 0, 1, 2, 1.
	 */
	public void PopulateLocationTree(String locationId, int level) {
		List<inv_Location> list = locationRepo.SelectByLocationParentId(String.valueOf(locationId));		
		level = level + 1;
		for (inv_Location item : list) {
			tempList.add(String.valueOf(level));
			ListIds.add(String.valueOf(item.Id));
			ListData.add(item.Name);

			PopulateLocationTree(String.valueOf(item.Id), level);
		}
	}

	/**
	 * Sets work package params[0] to status value params[1]. Offline it updates the production
	 * row, updates its tasks and queues a status-change record. Online it posts the request and
	 * then reloads the work package with GetProduction.Load. Success finishes the activity.
	 */
	private class SetProductionStatus extends AsyncTask<String, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				NewTask.this, 5);

		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {					
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			// Cancelling the wait dialog shuts down the current client's connection manager and
			// swaps in a new WebService. The AsyncTask itself is not cancelled, so onPostExecute
			// still runs with whatever serverStatus the background step set.
			dialog.setOnCancelListener(new OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();									
					webService =  new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void results) {
			if (serverStatus.equals("OK")) {				
				finish();
			} else {
				Utils.ShowToast(NewTask.this, serverStatus);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// GetSyncMode false selects the local path, which needs no connection and ends
				// with serverStatus OK.
				boolean isSyncMode = Utils.GetSyncMode(dbHelper);
				if (!isSyncMode) {
					if (params.length > 0) {						
						String closedValue = "";
						TypeStatus status = statusRepo.getStatusByName("Project", "Closed");
						if (status != null) {
							closedValue = status.Value;
						}
						
						Production production = productionRepo.SelectByRowId(params[0]);
						production.Status = params[1];
						productionRepo.Update(production);
						// taskRepo.Update receives the work package id, the new status and the
						// Closed status value; an empty string is passed when no Closed status
						// exists.
						taskRepo.Update(params[0], params[1], closedValue);
						updateRepo.Create(params[0], params[0], CODES.WORK_PACKAGE, CODES.ACTION_CHANGE_STATUS);						
					}

					serverStatus = "OK";
					return null;
				}
				
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mDataMobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);				
				// The connection counts as usable when Wi-Fi or mobile data is connected.
				if (!mWifi.isConnected() && (mDataMobileInfo == null || !mDataMobileInfo.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				// Progress 1 changes the wait dialog's text once the connection check has passed.
				publishProgress(1);			
				
				serverStatus = "";
				String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
				webService = new WebService(url + "/api/Production/SetProductionStatus/");
				String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
				webService.ApiKey = key;
				webService.site = site;

				// CONTINUE UPDATE PRODUCTION
				SetStatusRequest request = new SetStatusRequest();
				request.productionRowId = Long.valueOf(params[0]);
				request.status = params[1]; 
				String json = webService.webInvoke("POST", request);
				// A body that contains the not-found text, or is exactly {}, counts as no server
				// communication.
				if (json.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (json.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else {
					Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
					Type type = new TypeToken<GeneralResponse>() {}.getType();
					GeneralResponse response = gson.fromJson(json, type);
					// On status 200 the work package is downloaded again before success is
					// reported, so its local rows follow the server. A failed download returns its
					// own message.
					if (response != null && response.status == 200) {
						long projectRowId = Long.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.Project));
						long rowId = Long.valueOf(params[0]);

						// DOWN LOAD LATEST DATA
						String status = GetProduction.Load(NewTask.this,
								webService, dbHelper, key, gson, projectRowId, rowId);
						if (!status.equals("OK")) {
							serverStatus = status;
							return null;
						}

						System.gc();
						serverStatus = "OK";
					} else {
						serverStatus = (response == null || response.message == null)
								? getString(R.string.invalid_server_response) : response.message;
					}
				}
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			if (progress[0] == 1) {
				dialog.setTitleText("Loading");
				dialog.setContentText("Please wait...");
			}
		}
	}

	/**
	 * Deletes TK_ID on the server and, after a 200 response, removes the local task and its EVM
	 * rows. It has no offline branch, so a connection is required. Success clears isChange and
	 * finishes the activity.
	 */
	private class DeleteTask extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				NewTask.this, 5);

		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();									
					webService =  new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void results) {
			if (serverStatus.equals("OK")) {
				isChange = false;
				finish();
			} else {
				Utils.ShowToast(NewTask.this, serverStatus);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mDataMobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!mWifi.isConnected() && (mDataMobileInfo == null || !mDataMobileInfo.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				publishProgress(1);			
				
				serverStatus = "";
				String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
				webService = new WebService(url + "/api/Production/DeleteTask/");
				String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
				webService.ApiKey = key;
				webService.site = site;
				GeneralRequest request = new GeneralRequest();
				request.ProductionRowId = Long.valueOf(PO_ID);
				request.TaskRowId = Long.valueOf(TK_ID);
				String json = webService.webInvoke("POST", request);
				Log.d("TASK-DELETE", json);
				if (json.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (json.equals("")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (json.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else {
					Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
					Type type = new TypeToken<GeneralResponse>() {}.getType();
					GeneralResponse response = gson.fromJson(json, type);
					// Local rows are deleted only after the server reports 200.
					if (response != null && response.status == 200) {
						serverStatus = "OK";
						taskRepo.DeleteByRowId(TK_ID);
						evmRepo.DeleteByTaskRowId(TK_ID);
						System.gc();
					} else {
						serverStatus = response.message;
					}
				}
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			if (progress[0] == 1) {
				dialog.setTitleText("Deleting");
				dialog.setContentText("Please wait...");
			}
		}
	}

	/**
	 * Saves the edited _task. Offline it updates the local row and queues an update record for
	 * TK_ID. Online it posts _task to the Update endpoint and accepts only status 200. Success
	 * re-runs the LoadTask AsyncTask, which refreshes the form and, from its second completion on,
	 * checks whether the work package can be closed.
	 */
	private class UpdateTask extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				NewTask.this, 5);

		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Updating Task");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();									
					webService =  new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void results) {
			if (serverStatus.equals("OK")) {
				isChange = false;
				Utils.ShowToast(NewTask.this,"Saved Successfully");		
				// The first LoadTask completion only clears isLoad. After opening an existing
				// task, every later save therefore leads to allClosed. For a task created on this
				// screen, the first update's reload does not, because creation refills the form
				// through the method rather than this AsyncTask.
				LoadTask task = new LoadTask();
				task.execute();
			} else {
				Utils.ShowToast(NewTask.this,serverStatus);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {			
			try {
				boolean isOnlineMode = Utils.GetSyncMode(dbHelper);
				if (!isOnlineMode) {
					taskRepo.Update(_task);
					updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_UPDATE);
					serverStatus = "OK";
					return null;
				}
				
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mDataMobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!mWifi.isConnected() && (mDataMobileInfo == null || !mDataMobileInfo.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				publishProgress(1);
				
				serverStatus = "";
				String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

				GeneralRequest request = new GeneralRequest();
				String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
				webService = new WebService(url + "/api/Task/Update/");
				webService.ApiKey = key;
				webService.site = site;
				request.ProductionRowId = Long.valueOf(PO_ID);
				String json = webService.webInvoke("POST", _task);
				Log.d("PRODUCTION-CREATE:TASK", json);
				if (json.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (json.equals("")) { 
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (json.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else {
					Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
					Type type = new TypeToken<GeneralResponse>() {}.getType();
					// The update counts as saved only when the response reports status 200.
					GeneralResponse response = gson.fromJson(json, type);
					if (response == null || response.status != 200) {
						serverStatus = (response == null || response.message == null)
								? getString(R.string.invalid_server_response) : response.message;
						return null;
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

	/**
	 * Posts the new _task to the Create endpoint; it has no offline branch. A 200 response carries
	 * the new row id, which becomes TK_ID and is also saved in the sTask setting. Any other status
	 * reports Error creating task!.
	 */
	private class CreateTask extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				NewTask.this, 5);

		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Creating Task");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();									
					webService =  new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
				}
			});			
		}

		@Override
		protected void onPostExecute(Void results) {
			
			if (serverStatus.equals("OK")) {
				isChange = false;
				// After a create, the screen switches to edit mode and runs Defaults for the work
				// package with mClickListener. The CODES.DEFAULTS_TASKS branch in handleItem then
				// loads the new task from the local tables.
				CODE_TYPE = 14;
				Defaults task = new Defaults(NewTask.this, CODES.DEFAULTS_TASKS, mClickListener);
				task.execute(PO_ID);				
			} else {
				Utils.ShowToast(NewTask.this, serverStatus);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {			
			try {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mDataMobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!mWifi.isConnected() && (mDataMobileInfo == null || !mDataMobileInfo.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				publishProgress(1);
				
				serverStatus = "";
				String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

				GeneralRequest request = new GeneralRequest();
				String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
				webService = new WebService(url + "/api/Task/Create/");
				webService.ApiKey = key;
				webService.site = site;
				request.ProductionRowId = Long.valueOf(PO_ID);
				String json = webService.webInvoke("POST", _task);
				Log.d("PRODUCTION-CREATE:TASK", json);
				if (json.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (json.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else {
					Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
					Type type = new TypeToken<GeneralResponse>() {}.getType();
					GeneralResponse response = gson.fromJson(json, type);					
					if (response.status != 200) {
						serverStatus = "Error creating task!";
						return null;
					}

					TK_ID = String.valueOf(response.RowId.longValue());
					dbHelper.setValue(DatabaseHelper.SettingKey.sTask, String.valueOf(response.RowId.longValue()));
					System.gc();
					serverStatus = "OK";
				}
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}
	}

	/**
	 * This AsyncTask shares its name with the form-filling method: new LoadTask() builds it, while
	 * LoadTask() fills the form. Online it refreshes the task through GetTask.Load; offline it
	 * reports OK straight away.
	 */
	private class LoadTask extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(NewTask.this, 5);

		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {			
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();									
					webService =  new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void results) {
			// On success the task and its EVM rows are read from the local tables, the spinners
			// are rebound and the form is filled. isChange is cleared afterwards so the load
			// itself does not count as an edit.
			if (serverStatus.equals("OK")) {
				// LOAD DATA
				_task = taskRepo.SelectByRowId(TK_ID);
				_taskEVM = evmRepo.SelectByTaskRowId(TK_ID);

				BindListBoxes();
				LoadTask();
				isChange = false;
				if (isLoad) {
					isLoad = false;
				} else {
					allClosed();
				}
			} else {
				Utils.ShowToast(NewTask.this, serverStatus);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Offline, the local tables are used as they stand.
				boolean isOnlineMode = Utils.GetSyncMode(dbHelper);
				if (!isOnlineMode) {
					serverStatus = "OK";
					return null;
				}
				
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mDataMobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!mWifi.isConnected() && (mDataMobileInfo == null || !mDataMobileInfo.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				publishProgress(1);
				
				serverStatus = "";
				String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
				long projectRowid = Long.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.Project));
				long productionRowid = Long.valueOf(PO_ID);
				long taskRowid = Long.valueOf(TK_ID);
				// GetTask.Load replaces the local task and its EVM rows once the server answers,
				// so a failed load keeps them. In offline mode this block is skipped.
				String status = GetTask.Load(NewTask.this, webService,
						dbHelper, key, gson, projectRowid, productionRowid,
						taskRowid);
				if (!status.equals("OK")) {
					serverStatus = status;
					return null;
				}

				System.gc();
				serverStatus = "OK";
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			if (progress[0] == 1) {
				dialog.setTitleText("Loading");
				dialog.setContentText("Please wait...");
			}
		}
	}

	/**
	 * Replaces the local default task list with the server's CSITask list and opens the picker on
	 * success.
	 */
	private class Search extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(NewTask.this, 5);
		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
		
		@Override
		protected void onPreExecute() {	
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();									
					webService =  new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void results) {
			if (serverStatus.equals("OK")) {
				LoadDefaultTasks();					
			} else {
				Utils.ShowToast(NewTask.this, serverStatus);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The local list is emptied before the connection check. Any failed fetch
				// therefore leaves no default tasks, and the picker is not opened.
				defaultTaskRepo.Delete();
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mDataMobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!mWifi.isConnected() && (mDataMobileInfo == null || !mDataMobileInfo.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				publishProgress(1);
				
				serverStatus = "";
				String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
				webService = new WebService(url + "/api/CSITask/GetList/");
				String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
				webService.ApiKey = key;
				webService.site = site;
				GeneralRequest request = new GeneralRequest();
				String json = webService.webInvoke("POST", request);
				if (json.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (json.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else {
					Type type = new TypeToken<DefaultTasks>() {}.getType();
					Gson gson = new Gson();
					DefaultTasks response = gson.fromJson(json, type);
					// Rows are stored only when the response has a task list and status 200.
					if (response != null && response.tasks != null) {
						if (response.status == 200) {
							defaultTaskRepo.CreateAll(response.tasks);
							serverStatus = "OK";
						} else {
							serverStatus = getString(R.string.invalid_server_response);
						}
					} else {
						serverStatus = getString(R.string.invalid_server_response);
					}
				}
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			if (progress[0] == 1) {
				dialog.setTitleText("Loading");
				dialog.setContentText("Please wait...");
			}
		}
	}

	/**
	 * Asks the server whether Pr_Task ids are auto-numbered and stores the answer in isAutoId; a
	 * missing flag keeps false, so a Task ID is then required. Success binds the spinners and
	 * prepares the blank form. Failure only shows a toast, and the spinners stay unbound.
	 */
	private class LoadData extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(NewTask.this, 5);

		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {			
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();									
					webService =  new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void v) {
			if (serverStatus.equals("OK")) {
				BindListBoxes();
				LoadTask();				
			} else {
				Utils.ShowToast(NewTask.this, serverStatus);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			GeneralResponse response;
			try {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mDataMobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!mWifi.isConnected() && (mDataMobileInfo == null || !mDataMobileInfo.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				publishProgress(1);
				
				serverStatus = "";
				String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
				webService = new WebService(url + "/api/mobile/GetIsAutoNumber?TableName=Pr_Task");
				String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
				webService.ApiKey = key;
				webService.site = site;
				String json = webService.webInvoke("GET", key);				
				Log.d("TASK-NEW", json);
				if (json.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else if (json.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				} else {
					Type type = new TypeToken<GeneralResponse>() {}.getType();
					Gson gson = new Gson();
					response = gson.fromJson(json, type);
					if (response != null && response.Data != null
							&& response.Data.IsAuto != null) {
						isAutoId = response.Data.IsAuto;
					}
				}

				serverStatus = "OK";
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			if (progress[0] == 1) {
				dialog.setTitleText("Loading");
				dialog.setContentText("Please wait...");
			}
		}
	}
}
