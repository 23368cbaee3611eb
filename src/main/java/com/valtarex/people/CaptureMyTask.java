/*
 * Shows one production task, chosen by row id, and lets the user record progress against its
 * target, set its target and unit, change its status, attach files or delete it. Changes go to the
 * server, or, when sync mode is off, to the local database along with queued update records.
 * onCreate binds the views and starts LoadTask, whose onPostExecute reads _task from the local
 * repositories and calls SetTaskCapture to render it. SetTaskCapture also fills the TargetQty,
 * CapturedQty, CompletedQty and TaskUoM fields that updateQuantity and the close-task dialog read.
 * The seek bar, the plus and minus labels and the quantity box all end up writing _task.Completed,
 * which Save either folds into the stored captured quantity or sends to the server. Each
 * server-facing task reports through the shared serverStatus string, and a successful save or
 * status change runs LoadTask again.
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetMyTask;
import com.valtarex.db.AssignedPersonRepository;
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
import com.valtarex.sync.SetStatusRequest;
import com.valtarex.sync.Supervisor;
import com.valtarex.sync.Task;
import com.valtarex.sync.Trade;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.UoM;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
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

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * The activity is its own click, long-click, touch and editor-action listener; onClick dispatches
 * on the view id, so any new button wired to this must get its own branch there.
 */
public class CaptureMyTask extends BaseActivity implements OnClickListener, View.OnLongClickListener, View.OnTouchListener, OnEditorActionListener {

	/**
	 * The task being edited, which stays null until LoadTask succeeds. The edit-status, set-target
	 * and save handlers return early while it is null, and the dialogs write target, unit,
	 * completed quantity, active flag and status straight into it before Save or ReOpenTask
	 * persist it.
	 */
	Task _task;
	List<EVM> _taskEVM;
	/**
	 * Both ids arrive as strings in the intent extras and are parsed with Long.valueOf wherever a
	 * request or lookup needs a number.
	 */
	String TK_ID;
	String PO_ID;
	/**
	 * Unit text resolved by SetTaskCapture from _task.UOMId, or empty when no unit matches; "%"
	 * together with a target of 100 switches the screen into percent mode.
	 */
	String TaskUoM;
	/**
	 * Copied from _task by SetTaskCapture on each render; TargetQty and CapturedQty may stay null,
	 * while CompletedQty falls back to 0.
	 */
	Double TargetQty;
	Double CompletedQty;
	Double CapturedQty;
	/**
	 * Status label colours, loaded once in onCreate and applied by SetTaskCapture according to the
	 * status name.
	 */
	int ColorRed;
	int ColorWhite;
	int ColorGreen;
	/**
	 * Foreman row id from the settings, passed to GetMyTask.Load when the task is fetched.
	 */
	String ForemanRowId;

	TextView lblProject;
	TextView lblWorkPackage;
	TextView lblTask;
	TextView lblTaskStatus;
	Button btnEditStatus;

	TextView lblCPercent;
	TextView lblRPercent;

	SeekBar sbPercentage;

	LinearLayout layoutProgress;
	LinearLayout layoutCompletedPercentage;
	LinearLayout layoutOnHoldText;
	LinearLayout layoutTarget;
	LinearLayout layoutCompleted;
	LinearLayout layoutRemaining;
	LinearLayout layoutCapture;
	LinearLayout layoutStatus;
	LinearLayout layoutActions;

	EditText txtCapture;


	TextView lblTarget;
	TextView lblCompleted;
	TextView lblCompletedPercent;
	TextView lblRemaining;
	TextView lblRemainingPercent;
	TextView lblUoM;
	TextView lblSetTarget;

	Button btnAttach;
	Button btnDelete;
	Button btnClearStartDate;
	Button btnClearEndDate;

	Button btnSave;

	TextView lblMinus;
	TextView lblPlus;

	/**
	 * Icon font from the assets folder; the close-task dialog sets it on its option buttons so the
	 * check and uncheck icon strings draw as glyphs.
	 */
	Typeface font;
	String checked;
	String unchecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture_my_task);
		
		ExceptionHandler.Set(this);
		
		font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

		checked = getResources().getString(R.string.icon_check_square);
		unchecked = getResources().getString(R.string.icon_uncheck_square);

		ColorRed = getResources().getColor(R.color.error_stroke_color);
		ColorWhite = getResources().getColor(R.color.white);
		ColorGreen = getResources().getColor(R.color.greenyellow);

		// Boolean.valueOf gives true only for the text "true" in any case; a missing setting
		// yields false, replacing the field's default of true.
		AutoCloseTask = Boolean.valueOf(dbHelper.getValue(SettingKey.AutoCloseTask));

		lblProject = (TextView) findViewById(R.id.lblProject);
		lblWorkPackage = (TextView) findViewById(R.id.lblWorkPackage);
		lblTask = (TextView) findViewById(R.id.lblTask);

		lblTaskStatus = (TextView) findViewById(R.id.lblTaskStatus);
		btnEditStatus = (Button) findViewById(R.id.btnEditStatus);
		btnEditStatus.setOnClickListener(this);

		lblCPercent = (TextView) findViewById(R.id.lblCPercent);
		lblCPercent.setOnClickListener(this);
		lblRPercent = (TextView) findViewById(R.id.lblRPercent);
		lblRPercent.setOnClickListener(this);

		// The plus and minus labels get three listeners: a click moves one step, a long click
		// starts repeated stepping, and a touch release stops it.
		lblMinus = (TextView) findViewById(R.id.lblMinus);
		lblMinus.setOnClickListener(this);
		lblMinus.setOnLongClickListener(this);
		lblMinus.setOnTouchListener(this);
		lblPlus = (TextView) findViewById(R.id.lblPlus);
		lblPlus.setOnClickListener(this);
		lblPlus.setOnLongClickListener(this);
		lblPlus.setOnTouchListener(this);

		sbPercentage = (SeekBar) findViewById(R.id.sbPercentage);
		sbPercentage.setOnSeekBarChangeListener(mPercentageSeekBarListener);

		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		layoutCompletedPercentage = (LinearLayout) findViewById(R.id.layoutCompletedPercentage);
		layoutOnHoldText =(LinearLayout) findViewById(R.id.layoutOnHoldText);
		layoutTarget = (LinearLayout) findViewById(R.id.layoutTarget);
		layoutCompleted = (LinearLayout) findViewById(R.id.layoutCompleted);
		layoutRemaining = (LinearLayout) findViewById(R.id.layoutRemaining);
		layoutCapture = (LinearLayout) findViewById(R.id.layoutCapture);
		layoutStatus = (LinearLayout) findViewById(R.id.layoutStatus);
		layoutActions = (LinearLayout) findViewById(R.id.layoutActions);

		txtCapture = (EditText) findViewById(R.id.txtCapture);
		txtCapture.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: apply the typed quantity to the task after 500 ms
                if (isFirst) {
                    // Only the first change in a quiet period schedules the timer; isFirst stays
                    // false until it fires, so the text read half a second later includes every
                    // keystroke typed in between. Typing 1, 2 and 5 quickly applies 125 once.
                    // setText calls from SetTaskCapture and updateQuantity also pass through here.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            // The Timer is single-use, so it is cancelled to end its thread; the
                            // work is posted to the UI thread because it reads the EditText and
                            // changes _task.
                            timer.cancel();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    applyTypedQuantity();
                                    isFirst = true;
                                }
                            });

                        }
                    }, 500);
                    isFirst = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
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
		// Buttons are hidden when the user lacks access, and onClick checks the same permission
		// again before acting.
		if (!AppSecurity.hasUpdateTaskQuantityAccess(dbHelper))
		{
			btnSave.setVisibility(View.GONE);
		}


		btnAttach = (Button) findViewById(R.id.btnAttach);
		btnAttach.setOnClickListener(this);
		if (!AppSecurity.hasAttachmentAccess(dbHelper))
		{
			btnAttach.setVisibility(View.GONE);
		}

		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		if (!AppSecurity.hasDeleteTaskAccess(dbHelper))
		{
			btnDelete.setVisibility(View.GONE);
		}



		ForemanRowId = dbHelper.getValue(SettingKey.ForemanId);

		// When the intent carries no extras, both ids stay null.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			PO_ID = b.getString("PO_ID");
			TK_ID = b.getString("TK_ID");
		}

		// LoadTask starts last, after every view and listener is bound, so SetTaskCapture finds
		// them all when the load completes.
		new LoadTask().execute();
	}

	/**
	 * Field initializers run while the activity is constructed, before onCreate, so the helper and
	 * every repository built on it already exist when onCreate reads settings; all the
	 * repositories share this one helper.
	 */
	DatabaseHelper dbHelper = new DatabaseHelper(this);

	StatusRepository statusRepo = new StatusRepository(dbHelper);
	ProjectRepository projectRepo = new ProjectRepository(dbHelper);
	ProductionRepository productionRepo = new ProductionRepository(dbHelper);
	TaskRepository taskRepo = new TaskRepository(dbHelper);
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
	 * Gate for the text watcher; true means no timer is pending.
	 */
	private boolean isFirst = true;
	/**
	 * Written by the background tasks in doInBackground and read in their onPostExecute; "OK"
	 * means success, and any other text is shown to the user as a toast.
	 */
	String serverStatus;

	/** Takes the typed quantity into the task, for the debounce and for Save. */
	private void applyTypedQuantity() {
		// A lone "-" or "." is a number still being typed, so it is left alone rather than parsed;
		// an empty box counts as 0, so clearing the box resets the pending quantity. The value is
		// a delta that Save adds to the stored CapturedQty, for example "12.5" adds 12.5.
		String cap = txtCapture.getText().toString();
		if (!cap.equals("-") && !cap.equals(".")) {
			cap = cap.equals("") ? "0" : cap;
			Double CaptureQty = Double.valueOf(cap);
			if (_task != null) {
				_task.Completed = CaptureQty;
			}
		}
	}
	/**
	 * isSelected is set when the user picks an option in the close-task dialog, whose Save refuses
	 * until then; isChange marks an unsaved target edit and is cleared after a load or save.
	 */
	private boolean isSelected = false;
	private boolean isChange = false;
	/**
	 * Default only; onCreate replaces it with the stored setting.
	 */
	private boolean AutoCloseTask = true;
	@Override
	public void onBackPressed() {
		// An unsaved target change, or any text left in the quantity box, triggers the save prompt
		// instead of closing at once.
		if(isChange || !txtCapture.getText().toString().equals(""))
			exit();
		else
			finish();
	}

	/**
	 * Returns true for every action, consuming it; only Next on the target field moves focus on,
	 * after hiding the keyboard.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			if(v.getId()== R.id.txtTargetQty)
			{
				Utils.hideSoftKeyboard(this, subLayout.findViewById(R.id.txtTargetQty));
				subLayout.findViewById(R.id.layoutTaskUoM).requestFocus();
			}
		}
		return true;
	}

    /**
     * Container in which onEditorAction and onClickCheckBox look up the target, UoM, location and
     * supervisor fields.
     */
    View subLayout;

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		// The attachment screen receives the task row id and the attachment table name it should
		// work on.
		if (v.getId() == R.id.btnAttach) {
			if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
				Utils.ShowToast(this, getString(R.string.InvalidAccess));
				return;
			}
			Intent i = new Intent(this, com.valtarex.people.AttachmentView.class);
			i.putExtra("ROW_ID", TK_ID);
			i.putExtra("TABLE_NAME", "Pr_Task_Attachement");
			this.startActivity(i);
		} else if (v.getId() == R.id.btnDelete) {
			if (!AppSecurity.hasDeleteTaskAccess(dbHelper)) {
				Utils.ShowToast(this, getString(R.string.InvalidAccess));
				return;
			}
			// Deletion runs only after the user confirms with Yes; No just closes the prompt.
			new CustomAlertDialog(this,
					3)
					.setTitleText("Are you sure?")
					.setContentText("Delete this task?")
					.showCancelButton(true)
					.setConfirmText("Yes")
					.setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(
								CustomAlertDialog sDialog) {
								sDialog.dismissWithAnimation();
								new DeleteTask().execute();
						}
					})
					.setCancelText("No")
					.setCancelClickListener(
							new CustomAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(
										CustomAlertDialog sDialog) {
									sDialog.cancel();
								}
							}).show();
		} else if (v.getId() == R.id.btnEditStatus) {
			if (!AppSecurity.hasUpdateTaskStatusAccess(dbHelper)) {
				Utils.ShowToast(this, getString(R.string.InvalidAccess));
				return;
			}
			if(_task==null)
				return;

			// The status list gets mClickListener and the prompt; the current status is
			// pre-selected so mClickListener can ignore a pick of the same value.
			isSelected = false;
			final Dialog prompt = new Dialog(this, R.style.TransparentProgressDialog);
			prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
			prompt.setCancelable(true);
			prompt.setOnCancelListener(null);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptView = inflater.inflate(R.layout.dialog_select_status, null, true);
			ListView lstStatus = (ListView) promptView.findViewById(R.id.lstSatus);

			StatusAdapter adapter =  new StatusAdapter(this, R.layout.datarow_status,statusRepo.getStatusByType("Project"), mClickListener, prompt);
			// The current status is pre-marked in the list; no status counts as status 3.
			adapter.selected = _task.Status == null ? 3 : _task.Status;
			lstStatus.setAdapter(adapter);

			prompt.setContentView(promptView);
			Utils.showFullScreen(prompt);
		}else if(v.getId()==R.id.lblCPercent || v.getId()==R.id.lblMinus)
		{
			IsIncrement = false;
			Step();
		}else if(v.getId()==R.id.lblRPercent || v.getId()==R.id.lblPlus)
		{
			IsIncrement = true;
			Step();
			
		}else if(v.getId()==R.id.lblSetTarget) {
            if(_task==null)
                return;

            // The target dialog edits _task in memory only; nothing is stored until the user saves
            // the task.
            final Dialog prompt = new Dialog(this, R.style.TransparentProgressDialog);
            prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
            prompt.setCancelable(true);
            prompt.setOnCancelListener(null);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View promptView = inflater.inflate(R.layout.dialog_set_target, null, true);

            final EditText txtTarget = (EditText) promptView.findViewById(R.id.txtTarget);
            final Spinner spUoM = (Spinner) promptView.findViewById(R.id.spUoM);

            final UoMAdapter uoMAdapter = new UoMAdapter(this, R.layout.datarow_spinner, UoMs);
            spUoM.setAdapter(uoMAdapter);
            spUoM.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {
                    // A Spinner reports its initial selection on its own once the adapter is
                    // attached, so while uoMAdapter.init is set the first callback only clears the
                    // flag; the tag and target field are then changed only by a real pick.
                    if(uoMAdapter.init)
                    {
                        uoMAdapter.init = false;
                        return;
                    }
                    uoMAdapter.selected = position;
                    UoM record = uoMAdapter.getItem(position);
                    if (record != null && record.Id != -1) {
                        spUoM.setTag(String.valueOf(record.Id));
                        // Choosing "%" forces a target of 100 and locks the field, so percent
                        // tasks always match the target-100 percent-mode test in SetTaskCapture
                        // and updateQuantity.
                        if(record.Value.equals("%"))
                        {txtTarget.setText("100");txtTarget.setEnabled(false);}
                        else
                        {txtTarget.setEnabled(true);}
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }

            });

            // The first unit is pre-seeded into the tag because the skipped first callback would
            // otherwise leave it unset; with no units the tag stays null and UOMId becomes null on
            // save.
            if(UoMs.size()>0)
            {
                spUoM.setTag(String.valueOf(UoMs.get(0).Id));
                if(UoMs.get(0).Value.equals("%"))
                {txtTarget.setText("100");txtTarget.setEnabled(false);}
                else
                {txtTarget.setEnabled(true);}
            }


            Button btnSave = (Button) promptView.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    prompt.dismiss();

                    // A target without a digit (blank or a lone ".") leaves the task unchanged.
                    if(txtTarget.getText().toString().matches(".*\\d.*"))
                    {
                        isChange = true;
                        // Double.valueOf parses the text; SetTaskCapture then redraws from _task,
                        // and isChange makes the back button offer to save.
                        _task.TargetQty = Double.valueOf(txtTarget.getText().toString());
                        _task.UOMId = spUoM.getTag()==null?null:spUoM.getTag().toString();
                        SetTaskCapture();
                    }
                }
            });
            Button btnCancel = (Button) promptView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    prompt.dismiss();
                }
            });

            prompt.setContentView(promptView);
            Utils.showFullScreen(prompt);
        }
        else if(v.getId()==R.id.btnSave){
			if(_task==null)
				return;

			// A task with no status counts as status 3, matching the status dialog.
			int StatusId = _task.Status==null? 3:(int)Integer.valueOf(_task.Status);

			// Status 1 with an empty box stops here without saving; the hint is shown only when
			// both the percentage row and the capture row are visible.
			if(StatusId==1 && txtCapture.getText().toString().trim().equals(""))
			{
				if(layoutCompletedPercentage.isShown())
				{
					if(layoutCapture.isShown())
						Utils.ShowToast(this,"Please enter the quantity");
                }
                return;
            }

			// The typed quantity is taken now, as the debounce may not have applied it yet.
			applyTypedQuantity();

			Double TargetQty = _task.TargetQty==null?0:_task.TargetQty;
			Double CapturedQty = _task.CapturedQty==null?0:_task.CapturedQty;
			Double CompletedQty = _task.Completed==null?0:_task.Completed;

			Double Result = CapturedQty + CompletedQty;

			// Totals are compared after rounding to two decimals, so 150 captured plus 50.004
			// typed gives "200.00" and matches a target of 200. With no target and nothing
			// captured or typed, "0.00" matches "0.00" and also takes the close path.
			if(String.format("%.2f", Result).equals(String.format("%.2f", TargetQty)))
			{
                // With auto-close on, the save carries the value of the "Closed" status at once;
                // otherwise the user is asked, and No still saves the quantity without changing
                // the status. If no "Closed" status exists, a plain save runs.
                if(AutoCloseTask)
                {
                    TypeStatus status = statusRepo.getStatusByName("Project", "Closed");
                    if(status!=null)
                        new Save().execute(PO_ID, String.valueOf(_task.RowId), status.Value);
                    else
                        new Save().execute();

                }else
                {
                    new CustomAlertDialog(this, 3)
                            .setTitleText("Close Task?")
                            .setContentText("100% Target Achieved?")
                            .showCancelButton(true)
                            .setConfirmText("Yes")
                            .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();

                                    TypeStatus status = statusRepo.getStatusByName("Project", "Closed");
                                    if(status!=null)
                                        new Save().execute(PO_ID, String.valueOf(_task.RowId), status.Value);
                                    else
                                        new Save().execute();
                                }
                            })
                            .setCancelText("No")
                            .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    sDialog.cancel();
                                    new Save().execute();
                                }
                            })
                            .show();
                }
            }else
            {
                new Save().execute();
            }
        }
		else if (v.getId() == R.id.btnCancel) {
			finish();
		}
	}

	/**
	 * Direction of Step; mAuto keeps the repeat chain alive; a REP_DELAY of 50 ms gives up to 20
	 * steps a second, so holding plus from 0 reaches 100 in about five seconds.
	 */
	boolean IsIncrement = true;
	private boolean mAuto = false;
	int REP_DELAY = 50;
    private Handler repeatUpdateHandler = new Handler();
    @Override
    public boolean onLongClick(View v) {
    	if (v.getId() == R.id.lblPlus) {
            IsIncrement = true;
        } else if (v.getId() == R.id.lblMinus) {
            IsIncrement = false;
        }
        mAuto = true;
        repeatUpdateHandler.post(new RptUpdater());
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAuto) {
            mAuto = false;
        }
        return false;
    }

    /**
     * Each run steps once and, while mAuto holds, posts a fresh runner after REP_DELAY; once mAuto
     * is false the chain ends at its next run.
     */
    class RptUpdater implements Runnable {
        public void run() {
            if (mAuto) {
                Step();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }
        }
    }

	/**
	 * Moves the seek bar one percent and recomputes the quantity. setProgress fires
	 * onProgressChanged, which updates the labels, but not onStopTrackingTouch, so updateQuantity
	 * is called here directly. At 100 a step up, or at 0 a step down, does nothing.
	 */
	public void Step()
	{
		int curPercent = sbPercentage.getProgress();
		
		if(IsIncrement)
    	{
    		if(curPercent!=100)
    		{
    			sbPercentage.setProgress(curPercent+1);
    			updateQuantity(curPercent+1);
    		}
    	}
		else{
			if(curPercent!=0)
    		{
    			sbPercentage.setProgress(curPercent-1);
    			updateQuantity(curPercent-1);
    		}
		}
	}

	OnHandleClickListener dClickListener = new OnHandleClickListener() {
		@Override
		public void handleItem(int position, List<String>params) {
		}
	};

	/**
	 * Receives events from the status list adapter, keyed by a position code: 1047 saves with
	 * status "2", 1048 reopens with status "1", and both take the task row id from params.get(1);
	 * 1065 is a status pick handled below.
	 */
	OnHandleClickListener mClickListener = new OnHandleClickListener() {

		@Override
		public void handleItem(int position,final List<String>params) {
			if (position == 1047) {
				//Updated Task Status. Save Task details
				new Save().execute(PO_ID, params.get(1), "2");
			}else if (position == 1048) {
				new ReOpenTask().execute(PO_ID, params.get(1), "1");
			}else if (position == 1065) {
				// Picking the task's current status does nothing; a task with no status counts as
				// status 3. params holds the status value first and its name second.
				if(!String.valueOf(_task.Status==null? 3:_task.Status.intValue()).equals(params.get(0)))
				{
					// Moving to "Active" only changes the status, through ReOpenTask, after the
					// user confirms.
					if (params.get(1).equals("Active")) {
						new CustomAlertDialog(CaptureMyTask.this, 3)
								.setTitleText("Are you sure?")
								.setContentText("Reopen this task!")
								.showCancelButton(true)
								.setConfirmText("Yes")
								.setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(CustomAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
										new ReOpenTask().execute(PO_ID, String.valueOf(_task.RowId), params.get(0));
									}
								}).setCancelText("No")
								.setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(CustomAlertDialog sDialog) {
										sDialog.cancel();
									}
								}).show();
					} else if (params.get(1).equals("Closed")) {
						// With no target, or with a target of 100 in "%", there is no remainder to
						// settle, so the task is saved straight away with the chosen status;
						// otherwise the close dialog asks how to finish the quantity.
						Double targetQty = _task.TargetQty == null ? 0 : _task.TargetQty;
						if (targetQty == 0 || (targetQty == 100 && TaskUoM.equals("%"))) {
							new Save().execute(PO_ID, String.valueOf(_task.RowId), params.get(0));
						} else {
							isSelected = false;
							final Dialog prompt = new Dialog(CaptureMyTask.this, R.style.TransparentProgressDialog);
							prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
							prompt.setCancelable(true);
							prompt.setOnCancelListener(null);
							LayoutInflater inflater = (LayoutInflater) CaptureMyTask.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View promptView = inflater.inflate(R.layout.dialog_close_task, null, true);

							TextView lblRemainingQty = (TextView) promptView.findViewById(R.id.lblRemainingQty);
							final EditText txtFinalCapture = (EditText) promptView.findViewById(R.id.txtFinalCapture);
							TextView lblUoM = (TextView) promptView.findViewById(R.id.lblUoM);
							lblUoM.setText(TaskUoM);

							LinearLayout layoutRemaining = (LinearLayout) promptView.findViewById(R.id.layoutRemaining);
							LinearLayout layoutOption1 = (LinearLayout) promptView.findViewById(R.id.layoutOption1);
							LinearLayout layoutCapture = (LinearLayout) promptView.findViewById(R.id.layoutCapture);
							final Button btnOption1 = (Button) promptView.findViewById(R.id.btnOption1);
							final Button btnOption2 = (Button) promptView.findViewById(R.id.btnOption2);

							// The first option finishes with the remaining quantity and locks the
							// box; the second uses the typed quantity. Either one sets isSelected.
							final android.view.View.OnClickListener option1Click = new OnClickListener() {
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

							final android.view.View.OnClickListener option2Click = new OnClickListener() {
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

							btnOption1.setOnClickListener(option1Click);
							btnOption2.setOnClickListener(option2Click);

							TextView lblOption1 = (TextView) promptView.findViewById(R.id.lblOption1);
							lblOption1.setOnClickListener(option1Click);
							TextView lblOption2 = (TextView) promptView.findViewById(R.id.lblOption2);
							lblOption2.setOnClickListener(option2Click);

							// Without a target there is no remainder, so only the typed quantity
							// is offered and the choice counts as already made.
							if (TargetQty == null) {
								isSelected = true;
								layoutRemaining.setVisibility(View.GONE);
								layoutOption1.setVisibility(View.GONE);
								btnOption2.setVisibility(View.GONE);
								txtFinalCapture.setEnabled(true);
							} else {
								Double targetQty1 = TargetQty == null ? 0 : TargetQty;
								Double capturedQty = CapturedQty == null ? 0 : CapturedQty;
								// For example, TargetQty 200 and CapturedQty 150 show "50.00" with
								// the unit; an overshoot is shown as 0. The box is prefilled with
								// whatever is in the main capture box.
								Double remainingQty = targetQty1 - capturedQty;
								if (remainingQty < 0)
									remainingQty = 0.0;
								lblRemainingQty.setText(String.format("%.2f", remainingQty) + " " + TaskUoM);

								txtFinalCapture.setText(txtCapture.getText().toString());
							}

							Button btnSave = (Button) promptView.findViewById(R.id.btnSave);
							btnSave.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!isSelected) {
										Utils.ShowToast(CaptureMyTask.this, "Please select one of the options");
										return;
									}
									prompt.dismiss();

									// An enabled box supplies the final quantity, or 0 when it
									// holds no digit; otherwise the remaining quantity is used.
									// With target 200 and 150 captured, the first option sets
									// Completed to 50, so an offline save stores 200. The task is
									// then marked inactive and saved with the chosen status.
									if (txtFinalCapture.isEnabled()) {
										String QtyCmp = txtFinalCapture.getText().toString();
										double finalCmp = !QtyCmp.matches(".*\\d.*") ? 0.0 : Double.valueOf(QtyCmp);
										_task.Completed = finalCmp;
									} else {
										Double targetQty = TargetQty == null ? 0 : TargetQty;
										Double capturedQty = CapturedQty == null ? 0 : CapturedQty;
										Double remainingQty1 = targetQty - capturedQty;
										if (remainingQty1 < 0)
											remainingQty1 = 0.0;
										_task.Completed = remainingQty1;
									}
									_task.Active = false;
									new Save().execute(PO_ID, String.valueOf(_task.RowId), params.get(0));
								}
							});
							Button btnCancel = (Button) promptView.findViewById(R.id.btnCancel);
							btnCancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									prompt.dismiss();
								}
							});

							prompt.setContentView(promptView);
							Utils.showFullScreen(prompt);
						}
					} else {
						// Any other status is changed through ReOpenTask after confirmation,
						// leaving the quantities untouched.
						new CustomAlertDialog(CaptureMyTask.this, 3)
								.setTitleText("Are you sure?")
								.setContentText("Change status to " + params.get(1) + "!")
								.showCancelButton(true)
								.setConfirmText("Yes")
								.setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(CustomAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
										new ReOpenTask().execute(PO_ID, String.valueOf(_task.RowId), params.get(0));
									}
								}).setCancelText("No")
								.setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(CustomAlertDialog sDialog) {
										sDialog.cancel();
									}
								}).show();
					}
				}
			}
		}
	};

	/**
	 * Renders _task. The status first decides whether progress is shown and whether the on-hold
	 * view replaces it; then the unit is resolved, and one of three layouts is chosen: no target
	 * and nothing captured, percent mode or zero target, or quantity mode with percentages worked
	 * out from the target.
	 */
	public void SetTaskCapture() {

		lblProject.setText(_task.mProjectName + " ( # "
				+ _task.mProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
		lblWorkPackage.setText(_task.mProductionName + " ( # "
				+ _task.mProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
		lblTask.setText(_task.TaskName + " ( # "
				+ _task.TaskId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
		
		Double _PercentOfProduction = _task.PercentOfProduction == null ? 0: _task.PercentOfProduction;

		boolean showProgress = true;
		boolean isOnHold = false;

		// Statuses are looked up by value within the "Project" type; a value with no match leaves
		// the label's text and colour as they were, with progress shown.
		TypeStatus taskStatus = null;
		if (_task.Status != null) {
			taskStatus = statusRepo.getStatusByValue("Project", String.valueOf(_task.Status));
		} else {
			lblTaskStatus.setText("( No Status Defined )");
			lblTaskStatus.setTextColor(ColorWhite);
		}

		if (taskStatus != null) {

			lblTaskStatus.setText(taskStatus.Name);
			if (taskStatus.Name.equals("Active")) {
				lblTaskStatus.setTextColor(ColorGreen);
				showProgress = true;
			} else if (taskStatus.Name.equals("Closed")) {
				lblTaskStatus.setTextColor(ColorRed);
				showProgress = false;
			} else if (taskStatus.Name.equals("OnHold")) {
				lblTaskStatus.setTextColor(ColorWhite);
				showProgress = true;
				isOnHold = true;
			} else {
				lblTaskStatus.setTextColor(ColorWhite);
				showProgress = true;
			}
		}

		// A closed task keeps only the completed total and the status row, and the actions become
		// INVISIBLE, which keeps their space in the layout.
		if(showProgress)
		{
			layoutProgress.setVisibility(View.VISIBLE);
			layoutTarget.setVisibility(View.VISIBLE);
			layoutCompleted.setVisibility(View.VISIBLE);
			layoutRemaining.setVisibility(View.VISIBLE);
			layoutCapture.setVisibility(View.VISIBLE);

			layoutStatus.setVisibility(View.GONE);
			layoutActions.setVisibility(View.VISIBLE);
		}else
		{
			layoutProgress.setVisibility(View.GONE);
            layoutTarget.setVisibility(View.GONE);
			layoutCompleted.setVisibility(View.VISIBLE);
			layoutRemaining.setVisibility(View.GONE);
			layoutCapture.setVisibility(View.GONE);

			layoutStatus.setVisibility(View.VISIBLE);
			layoutActions.setVisibility(View.INVISIBLE);
		}

		// On hold overrides the block above by hiding the slider and percentage row and showing
		// the on-hold text instead.
		if(isOnHold)
		{
			layoutProgress.setVisibility(View.GONE);
			layoutCompletedPercentage.setVisibility(View.GONE);
			layoutOnHoldText.setVisibility(View.VISIBLE);
			layoutActions.setVisibility(View.INVISIBLE);
		}else {
			if(showProgress)
				layoutProgress.setVisibility(View.VISIBLE);
			layoutCompletedPercentage.setVisibility(View.VISIBLE);
			layoutOnHoldText.setVisibility(View.GONE);
		}

		TargetQty = _task.TargetQty;
		CapturedQty = _task.CapturedQty;
		CompletedQty = _task.Completed == null ? 0 : _task.Completed;

        String uom = "";

        // The unit id is matched against the loaded UoMs list; no match, or an empty list, leaves
        // the unit blank.
        String uomId = _task.UOMId;
        if(uomId!=null)
        {
            if(UoMs!=null && UoMs.size()>0)
            {
                boolean found = false;
                for(UoM record : UoMs)
                {
                    if(record.Id.longValue()==Long.valueOf(uomId))
                    {
                        found = true;
                        uom = record.Value;
                        break;
                    }
                }

                if(!found)
                    uom = "";
            }
        }

        TaskUoM = uom;

		// With neither a target nor a captured amount, an open task shows the set-target link in
		// place of the target and hides the quantity rows; a closed task still shows its completed
		// total.
		if (TargetQty == null && CapturedQty == null) {
			lblTarget.setText("-");
			if(showProgress)
			{lblTarget.setVisibility(View.GONE);lblSetTarget.setVisibility(View.VISIBLE);}

			if(showProgress)
			{
				lblCompleted.setText("-");

				layoutCompleted.setVisibility(View.GONE);
				layoutRemaining.setVisibility(View.GONE);
				layoutCapture.setVisibility(View.GONE);
			}else {
                Double totalCmp = (CapturedQty == null ? 0 : CapturedQty) +  CompletedQty;
                lblCompleted.setText(String.format("%.2f", totalCmp) + " " + uom);

            }

			lblCompletedPercent.setText("");
			lblRemaining.setText("-");
			lblRemainingPercent.setText("");
		} else {

			Double targetQty = TargetQty == null ? 0 : TargetQty;
			Double capturedQty = CapturedQty == null ? 0 : CapturedQty;
			Double completedQty = CompletedQty;

			Double totalCmp = capturedQty + completedQty;

			lblTarget.setText(String.format("%.2f", targetQty) + " " + uom);
			// A target of 0 counts as unset, so the set-target link replaces the target text.
			lblTarget.setVisibility(targetQty==0?View.GONE:View.VISIBLE);
			lblSetTarget.setVisibility(targetQty==0?View.VISIBLE:View.GONE);

            // A target of 100 with no unit is taken as a percentage: the first "%" unit is written
            // into _task.UOMId (in memory only) and percent mode applies below.
            if(targetQty == 100 && uom.equals("")) {
                for (UoM record : UoMs) {
                    if (record.Value.equals("%"))
                    {_task.UOMId = String.valueOf(record.Id);break;}
                }
                TaskUoM = "%";
                uom = "%";

            }

			// In percent mode the total is itself the percentage: captured 40 plus a pending 5
			// moves the slider to 45 and shows "45 %" and "55 %". The int cast truncates, so 45.9
			// shows 45. A total of 0 leaves the slider where it was. The capture and remaining
			// rows are hidden because the slider is the input.
			if (targetQty == 0 || (targetQty==100 && uom.equals("%"))) {
				lblCompleted.setText(String.format("%.2f", totalCmp) + " " + uom);
				lblCompletedPercent.setText("");
				lblRemaining.setText("-");
				lblRemainingPercent.setText("");

                if(totalCmp!=0)
                {
					sbPercentage.setProgress((int)((double)totalCmp));
                    lblCPercent.setText(String.valueOf((int)((double)totalCmp)) + " %");
                    lblRPercent.setText(String.valueOf(100-(int)((double)totalCmp)) + " %");
					layoutCompletedPercentage.setVisibility(View.GONE);
                }

                layoutTarget.setVisibility(targetQty==100 && uom.equals("%")?View.GONE:View.VISIBLE);
				layoutCompleted.setVisibility(View.GONE);
				layoutRemaining.setVisibility(View.GONE);
				layoutCapture.setVisibility(View.GONE);
			} else {

				// In quantity mode, target 200, captured 50 and pending 30 give a total of 80,
				// which is 40 % done with 120.00 remaining. The cast truncates, so 199 of 200
				// shows 99 %, and an overshoot is clamped to 100 % with 0 remaining.
				int completedPercentage = (int) (totalCmp * 100 / targetQty);

				Double remainingQty = targetQty - totalCmp;
				if(remainingQty<0) { remainingQty=0.0;completedPercentage=100; }

				lblCompleted.setText(String.format("%.2f", totalCmp) + " " + uom);
				if(showProgress)
				{lblCPercent.setText(String.valueOf(completedPercentage) + " %");
					lblCompletedPercent.setText("(" + completedPercentage + " " + "%" + ")");}
				else
				{lblCPercent.setText(String.valueOf(completedPercentage) + " %");
					lblCompletedPercent.setText("");}

				lblRemaining.setText(String.format("%.2f", remainingQty) + " " + uom);
				lblRemainingPercent.setText("(" + (100 - completedPercentage) + " " + "%" + ")");
				lblRPercent.setText(String.valueOf(100 - completedPercentage) + " %");

				sbPercentage.setProgress(completedPercentage);
			}

		}

		lblUoM.setText(uom);
		// Refilling the box also fires the text watcher, which schedules applyTypedQuantity to
		// read the same value back into _task.Completed.
		txtCapture.setText(CompletedQty != 0 ? String.format("%.2f", CompletedQty) : "");
		
		// Without quantity access the inputs are disabled and the capture and action rows are
		// hidden, which keeps their space.
		if (!AppSecurity.hasUpdateTaskQuantityAccess(dbHelper))
		{
			sbPercentage.setEnabled(false);
			txtCapture.setEnabled(false);
			layoutCapture.setVisibility(View.INVISIBLE);
			layoutActions.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * onProgressChanged updates only the labels, both for drags and for setProgress calls; the
	 * quantity is computed once the drag ends, from the final position.
	 */
	private SeekBar.OnSeekBarChangeListener mPercentageSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
	    	updateQuantity(seekBar.getProgress());
	    }
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    	lblCPercent.setText(String.valueOf(progress) + " %");
			lblRPercent.setText(String.valueOf(100-progress) + " %");
	    }
	};
	
	/**
	 * Turns a slider percentage into text in the quantity box; the text watcher then copies that
	 * value into _task.Completed. Here completedQty holds CapturedQty, the amount already stored.
	 */
	public void updateQuantity(int percent)
	{
		Double targetQty = TargetQty == null ? 0 : TargetQty;
		Double completedQty = CapturedQty == null ? 0 : CapturedQty;
		
		if(targetQty==0 || (TargetQty==100 && TaskUoM.equals("%")))
		{
			layoutCompletedPercentage.setVisibility(View.GONE);
			
			// In percent mode the pending quantity is the percent minus the stored amount: with 40
			// stored, 45 gives "5.0" and 30 gives "-10.0", which lowers the total. When they are
			// equal the box empties, and with nothing stored the percentage row comes back.
			Double captureQty = percent - completedQty;
			txtCapture.setText(String.valueOf((captureQty!=0)?captureQty:""));
				
			if(captureQty==0 && completedQty==0)
				layoutCompletedPercentage.setVisibility(View.VISIBLE);
		}
		else
		{
			layoutCompletedPercentage.setVisibility(View.VISIBLE);

			// cp is the stored amount as a truncated percentage. With target 200 and 50 stored, cp
			// is 25, so moving to 30 % gives (30 - 25) * 200 / 100 = 10.
			double cp = (int) (completedQty * 100 / targetQty);

			double captureQty = ((percent - cp) * targetQty) / 100;

			txtCapture.setText(String.valueOf((captureQty != 0) ? captureQty : ""));


			Double remainingQty = targetQty - completedQty;
			// The end points use exact amounts because cp truncates. With target 300 and 100
			// stored, cp is 33, so 100 % would give 201; the override writes the remaining 200.00
			// instead, and 0 % writes -100.00 to clear the stored amount.
			if(percent==0)
				txtCapture.setText(String.format("%.2f", -completedQty));
			else if(percent==100)
				txtCapture.setText(String.format("%.2f", remainingQty));

		}
	}

	/**
	 * Parallel lists filled by BuildLocationTree in depth-first order: the tree level, the
	 * location id and the name, with index i in each list describing the same node.
	 */
	ArrayList<String> tempList;
	ArrayList<String> ListIds;
	ArrayList<String> ListData;

	/**
	 * Yes runs Save; No closes the screen without saving.
	 */
	public void exit() {

		new CustomAlertDialog(this, 3)
				.setTitleText("Save?")
				.setContentText("Do you want to save?")
				.showCancelButton(true)
				.setConfirmText("Yes")
				.setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(
							CustomAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						new Save().execute();
					}
				})
				.setCancelText("No")
				.setCancelClickListener(
						new CustomAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(
									CustomAlertDialog sDialog) {
								sDialog.cancel();
								finish();
							}
						}).show();
	}

	/**
	 * Syncs the task from the server when sync mode is on, then renders it from the local
	 * database; with sync off it renders the local copy straight away.
	 */
	private class LoadTask extends AsyncTask<Void, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureMyTask.this, 5);
		WebService webService;

		public LoadTask() {
			// The client is created up front so that the cancel listener has connections to shut
			// down even before doInBackground starts.
			webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
		}

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			// Cancelling shuts down the HTTP connections and cancels the task.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// cancel(true) also means AsyncTask skips onPostExecute, so a cancelled load
					// renders nothing.
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();
					LoadTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {

			// On success the task and its EVM rows are read from the local repositories and
			// rendered, and isChange is cleared; on failure the previous _task and screen stay as
			// they were.
			if (serverStatus.equals("OK")) {
				_task = taskRepo.SelectMyTaskByRowId(TK_ID);
				_taskEVM = evmRepo.SelectByTaskRowId(TK_ID);
				SetTaskCapture();
				isChange = false;
			} else {
				Utils.ShowToast(CaptureMyTask.this, serverStatus);
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				// Units are loaded on both paths because SetTaskCapture and the target dialog read
				// UoMs.
				UoMs = uomRepo.SelectAll();

				if (!Utils.GetSyncMode(dbHelper)) {
					serverStatus = "OK";
					return null;
				}

				// The assigned persons stored for this task are cleared before the reload.
				persons = new ArrayList<AssignedPerson>();
				personRepo.DeleteByViewId(TK_ID);

				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo i = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo m = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Requires either a connected Wi-Fi network or a connected mobile network.
				if (!i.isConnected() && (m == null || !m.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}
				// Progress value 1 switches the dialog text to "Loading".
				publishProgress(1);
				serverStatus = "";

				String token = dbHelper.getValue(SettingKey.APIKey);
				Gson gson = new GsonBuilder()
						.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
						.create();
				// A non-numeric TK_ID throws here and ends in the catch below. EVM rows are
				// cleared before GetMyTask.Load, and only its "OK" result counts as success; any
				// other text it returns is shown to the user.
				long rowId = Long.valueOf(TK_ID);
				evmRepo.DeleteByTaskRowId(TK_ID);
				String result = GetMyTask.Load(CaptureMyTask.this, webService, dbHelper, token, gson, rowId, ForemanRowId );
				if(!result.equals("OK"))
				{
					serverStatus = result;
					return null;
				}
					System.gc();
				serverStatus = "OK";

			} catch (Exception ex) {
				// Any exception during the load is reported with the generic invalid-response
				// text.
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
	 * Builds a pick-a-location tree in a dialog: doInBackground flattens the locations into the
	 * three lists, onPostExecute builds and shows the tree, and cancelling the dialog passes the
	 * last touched row to onClickCheckBox.
	 */
	private class BuildLocationTree extends  AsyncTask<Void, Integer, Void>
	implements  DialogInterface.OnCancelListener
	{
		private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureMyTask.this, 5);

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Loading...");
			dialog.setContentText("Locations");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {

			// Node ids are the list indexes 0 to n-1, and each node's level comes from tempList.
			// Sequential adding needs every parent to come before its children, which the
			// depth-first fill guarantees; maxLevel + 1 tells the adapter how many levels to draw.
			manager = new InMemoryTreeStateManager<Long>();
			TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
			int i = 0;
			int maxLevel = 0;
			for (String data : tempList) {
				treeBuilder.sequentiallyAddNextNode(Long.valueOf(i), Integer.valueOf(data));
				if (Integer.valueOf(data) > maxLevel)
					maxLevel = Integer.valueOf(data);
				i++;
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CaptureMyTask.this);
			LayoutInflater li = LayoutInflater.from(CaptureMyTask.this);
			View dialogView = li.inflate(R.layout.tree_view, null, false);
			treeView = (TreeViewList) dialogView
					.findViewById(R.id.mainTreeView);
			alertDialogBuilder.setView(dialogView);
			alertDialogBuilder.create();
			alertDialogBuilder.setOnCancelListener(this);
			pwDialog = alertDialogBuilder.show();


			simpleAdapter = new SimpleStandardAdapter(CaptureMyTask.this, pwDialog,
					selected, manager, maxLevel + 1, ListIds, ListData);
			treeView.setAdapter(simpleAdapter);

			treeView.setCollapsible(true);
			// Passing null collapses every node under the root, so the tree opens with only the
			// top level showing.
			manager.collapseChildren(null);
			simpleAdapter.SetSelected(CaptureMyTask.this);
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Resetting the shared view means a cancel with no pick passes null, and
			// onClickCheckBox then returns at once.
			sharedRespository.view = null;
			ListIds = new ArrayList<String>();
			ListData = new ArrayList<String>();
			tempList = new ArrayList<String>();

			String mLocationId = "0";

			// The top level is the children of parent "0"; when none exist, the parent id of the
			// first stored location is used instead, so that location and its siblings become the
			// top level.
			List<inv_Location> locations = locationRepo.SelectByLocationParentId("0");
			if(locations.size() == 0)
			{
				locations = locationRepo.SelectAll();
				if(locations.size()!=0)
					mLocationId = String.valueOf(locations.get(0).Parentid);
			}

			locations = locationRepo.SelectByLocationParentId(String.valueOf(mLocationId));

			for (inv_Location location : locations) {
				tempList.add(String.valueOf(0));
				ListIds.add(String.valueOf(location.Id));
				ListData.add(location.Name);
				PopulateLocationTree(String.valueOf(location.Id), 0);
			}
			System.gc();
			return null;
		}

		@Override
		public void onProgressUpdate (Integer...progress){

		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			onClickCheckBox(sharedRespository.view);
		}
	}


	/**
	 * Adds each child one level below its parent and recurses before moving to the next sibling,
	 * so a location A (level 0) with a child B yields levels 0, 1 and ids A, B next to each other.
	 */
	public void PopulateLocationTree(String parentId, int level) {
		List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(parentId));
		level = level + 1;
		for (inv_Location location : locations) {
			tempList.add(String.valueOf(level));
			ListIds.add(String.valueOf(location.Id));
			ListData.add(location.Name);
			PopulateLocationTree(String.valueOf(location.Id), level);
		}
	}

	private TreeViewList treeView;
	private final Set<Long> selected = new HashSet<Long>();
	private TreeStateManager<Long> manager = null;
	private SimpleStandardAdapter simpleAdapter;
	int selectedControl = 0;
	

	/**
	 * selectedControl 1 writes the chosen name and id into the task-location field and moves focus
	 * to the supervisor row; any other value only closes the tree dialog.
	 */
	public void onClickCheckBox(View view) {
		if (view == null)
			return;

		SimpleStandardAdapter.NodeInfo nodeInfo = (SimpleStandardAdapter.NodeInfo) view.getTag();
		pwDialog.dismiss();
		switch (selectedControl) {
		case 1:
			EditText txtTaskLocation = (EditText) subLayout.findViewById(R.id.txtTaskLocation);
			txtTaskLocation.setText(nodeInfo.name);
			txtTaskLocation.setTag(nodeInfo.id);
			subLayout.findViewById(R.id.layoutSupervisor).requestFocus();
			
			break;
		}
	}
	AlertDialog pwDialog;

	List<Contractor> subContractors;
	SubContractorSpinnerAdapter subContractorAdapter;
	List<Trade> trades;
	List<CostCode> costcodes;
	CostCodeSpinnerAdapter costcodeAdapter;
	SpinnerAdapter orderTypeAdapter;
	List<Supervisor> Managers;
	List<UoM> UoMs;
	List<AssignedPerson> persons;
	EVMAdapter evmAdapter;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Called with no arguments to save the quantity only, or with production row id, task row id
	 * and status value to save the quantity and then set the status.
	 */
	private class Save extends AsyncTask<String, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureMyTask.this, 5);
		WebService webService;

		public Save() {
			webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
		}

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling only drops the connections and replaces the client; the task
					// itself keeps running, and onPostExecute still reports the outcome.
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();
					webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {

			// A successful save clears isChange and reloads, so the screen shows the stored
			// totals.
			if (serverStatus.equals("OK")) {
				isChange = false;
				Utils.ShowToast(CaptureMyTask.this, "Saved Successfully");
				new LoadTask().execute();
			} else {
				Utils.ShowToast(CaptureMyTask.this, serverStatus);
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {

                boolean UpdateOffline = false;

				// With sync mode off, the change is written locally and recorded for upload later.
				if (!Utils.GetSyncMode(dbHelper)) {
                    UpdateOffline = true;
				}
                if(UpdateOffline)
				{
					Double capturedQty = _task.CapturedQty==null?0:_task.CapturedQty;
					Double completedQty = _task.Completed==null?0:_task.Completed;

					Double totalCmp = capturedQty + completedQty;
					// The stored total never drops below zero: 50 stored with -80 typed is kept as
					// 0.
					if(totalCmp<0) totalCmp = 0.0;

					// A task that has neither a target nor a unit is given a target of 100 with
					// the first "%" unit, which puts it into percent mode.
					if(_task.TargetQty==null && _task.UOMId==null)
					{
						for (UoM record : UoMs) {
							if (record.Value.equals("%"))
							{_task.UOMId = String.valueOf(record.Id);break;}
						}
						_task.TargetQty = 100.0;
					}

					// The pending quantity is folded into CapturedQty and a capture update is
					// queued; a status change is applied and queued as a second update afterwards.
					_task.CapturedQty = (double)totalCmp;
					taskRepo.Update(_task);
					updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_CAPTURE);
					if (params.length > 0) {
						_task.Status = Integer.valueOf(params[2]);
						taskRepo.Update(_task);
						updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_CHANGE_STATUS);
					}
					serverStatus = "OK";
					return null;
				}

				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo i = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo m = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!i.isConnected() && (m == null || !m.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}
				publishProgress(1);
				serverStatus = "";

				String Url = dbHelper.getValue(SettingKey.ServerURL)
						+ "/api/Production/SetTaskQty/";
				webService = new WebService(Url);
				String token = dbHelper.getValue(SettingKey.APIKey);
				String site = dbHelper.getValue(SettingKey.SelectedSiteId);
				webService.ApiKey = token;
				webService.site = site;

				// One request carries one task, keyed by its production row.
				CaptureRequest request = new CaptureRequest();
				request.ProductionRowId = _task.ProductionRowId;

				request.tasks = new ArrayList<CaptureTaskRequest>();

				CaptureTaskRequest capture = new CaptureTaskRequest();
				capture.TaskRowId = _task.RowId;
				capture.TargetQty = _task.TargetQty;

				Double capturedQty = _task.CapturedQty==null?0:_task.CapturedQty;
				Double completedQty = _task.Completed==null?0:_task.Completed;

                Double totalCmp = capturedQty + completedQty;

				// The server receives the pending delta, not the new total: with 50 stored and 30
				// typed it sends 30, and when the total would fall below zero it sends 0.
				capture.CapturedQty = totalCmp < 0 ? 0.0 : completedQty;
				capture.UOMRowId = _task.UOMId==null?null: Long.valueOf(Long.valueOf(_task.UOMId));


				request.tasks.add(capture);

				String requestBody = webService.webInvoke("POST", request);
				// An empty body, "{}" or a body containing the not-found message counts as no
				// server communication.
				if (requestBody.contains("File or directory not found") || requestBody.equals("") ) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}
				if(requestBody.equals("{}"))
				{
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}

				Gson gson = new GsonBuilder()
						.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
						.create();
				List<CaptureTaskRequest> responseTask = gson.fromJson(requestBody,
						new TypeToken<List<CaptureTaskRequest>>() {
						}.getType());

                System.gc();

				// The status is set only after the quantity request has passed its checks, using
				// the three arguments in order.
				if (params.length > 0) {
					Url = dbHelper.getValue(SettingKey.ServerURL)
							+ "/api/Production/SetTaskStatus/";
					webService = new WebService(Url);
					webService.ApiKey = token;
					webService.site = site;

					SetStatusRequest statusRequest = new SetStatusRequest();
					statusRequest.productionRowId = Long.valueOf(params[0]);
					statusRequest.taskRowId = Long.valueOf(params[1]);
					statusRequest.status = params[2];

					requestBody = webService.webInvoke("POST", statusRequest);
					if (requestBody.contains("File or directory not found") || requestBody.equals("")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}
					if(requestBody.equals("{}"))
					{
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}
					GeneralResponse resp = gson.fromJson(requestBody,
							new TypeToken<GeneralResponse>() {
							}.getType());

                    // Only a response status of 200 counts as success; a server message is shown
                    // with a leading "*".
                    if(resp==null || resp.status!=200)
                    {
                        serverStatus = resp==null ? getString(R.string.invalid_server_response) : "*"+resp.message;
                        return null;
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
				dialog.setTitleText("Saving");
				dialog.setContentText("Please wait...");
			}
		}
	}

    /**
     * Sends the whole _task to the task-update endpoint, or, with sync off, writes it locally and
     * queues an update record; success reloads the task.
     */
    private class UpdateTask extends AsyncTask<Void, Integer, Void> {

        private final CustomAlertDialog dialog = new CustomAlertDialog(
                CaptureMyTask.this, 5);
        WebService webService;

        public UpdateTask() {
            webService = new WebService(
                    dbHelper.getValue(SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Updating Task");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    webService.httpClient.getConnectionManager()
                            .closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(
                            dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {

            if (serverStatus.equals("OK")) {
                Utils.ShowToast(CaptureMyTask.this, "Saved Successfully");
                new LoadTask().execute();
            } else {
                Utils.ShowToast(CaptureMyTask.this, serverStatus);
            }
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                boolean UpdateOffline = false;

                if (!Utils.GetSyncMode(dbHelper)) {
                    UpdateOffline = true;
                }


                // Offline, the entire task row is rewritten and queued as an update, not as a
                // capture.
                if(UpdateOffline)
                {
                    taskRepo.Update(_task);

                    updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_UPDATE);
                    serverStatus = "OK";
                    return null;
                }

                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo i = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo m = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!i.isConnected() && (m == null || !m.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                publishProgress(1);
                serverStatus = "";

                String Url = dbHelper.getValue(SettingKey.ServerURL)
                        + "/api/Task/Update/";
                String token = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);

                GeneralRequest request = new GeneralRequest();

                webService = new WebService(Url);
                webService.ApiKey = token;
                webService.site = site;

                request.ProductionRowId = Long.valueOf(PO_ID);

                // The request body is _task itself; the response text is logged for debugging.
                String requestBody = webService.webInvoke("POST", _task);
                Log.d("PRODUCTION-CREATE:TASK",requestBody);
				if (requestBody.contains("File or directory not found") || requestBody.equals("") ) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}
				if(requestBody.equals("{}"))
				{
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                GeneralResponse responsePur = gson.fromJson(requestBody ,new TypeToken<GeneralResponse>() {}.getType());

                System.gc();
                serverStatus = "OK";

            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }
    }

    /**
     * Changes only the task's status. The arguments are the production row id, the task row id and
     * the status value; success reloads the task.
     */
    private class ReOpenTask extends AsyncTask<String, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(CaptureMyTask.this, 5);
		WebService webService;

		public ReOpenTask() {
			webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
		}

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();
					webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {

			if (serverStatus.equals("OK")) {
				new LoadTask().execute();
			} else {
				Utils.ShowToast(CaptureMyTask.this, serverStatus);
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {

				boolean UpdateOffline = false;

				if (!Utils.GetSyncMode(dbHelper)) {
					UpdateOffline = true;
				}

				if(UpdateOffline)
				{
                    // Offline, the status is stored locally and queued for upload; without
                    // arguments only "OK" is reported.
                    if (params.length > 0) {
                        _task.Status = Integer.valueOf(params[2]);
                        taskRepo.Update(_task);
                        updateRepo.Create(TK_ID, PO_ID, CODES.TASK, CODES.ACTION_CHANGE_STATUS);
                    }
					serverStatus = "OK";
					return null;
				}

				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo i = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo m = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!i.isConnected() && (m == null || !m.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}
				publishProgress(1);
				serverStatus = "";

				String Url = dbHelper.getValue(SettingKey.ServerURL)
						+ "/api/Production/SetTaskStatus/";
				webService = new WebService(Url);
				String token = dbHelper.getValue(SettingKey.APIKey);
				String site = dbHelper.getValue(SettingKey.SelectedSiteId);
				webService.ApiKey = token;
				webService.site = site;

				SetStatusRequest request = new SetStatusRequest();
				request.productionRowId = Long.valueOf(params[0]);
				request.taskRowId = Long.valueOf(params[1]);
				request.status = params[2];

				String requestBody = webService.webInvoke("POST", request);
				if (requestBody.contains("File or directory not found") || requestBody.equals("")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}
				if(requestBody.equals("{}"))
				{
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}
				Gson gson = new GsonBuilder()
						.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
						.create();
				GeneralResponse resp = gson.fromJson(requestBody,
						new TypeToken<GeneralResponse>() {
						}.getType());

				// Only a response status of 200 counts as success; otherwise the server message is
				// shown with a leading "*".
				if(resp==null || resp.status!=200)
				{
					serverStatus = resp==null ? getString(R.string.invalid_server_response) : "*"+resp.message;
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
	 * Deletes the task on the server; there is no offline path, so deleting needs a connection
	 * even with sync mode off. Success closes the screen.
	 */
	private class DeleteTask extends AsyncTask<Void, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(
				CaptureMyTask.this, 5);
		WebService webService;
		int removePosition;
		public DeleteTask() {
			webService = new WebService(
					dbHelper.getValue(SettingKey.ServerURL));
		}

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					webService.httpClient.getConnectionManager()
							.closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();
					webService = new WebService(
							dbHelper.getValue(SettingKey.ServerURL));
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {

			if (serverStatus.equals("OK")) {
				finish();
			} else {
				Utils.ShowToast(CaptureMyTask.this, serverStatus);
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo i = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo m = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (!i.isConnected() && (m == null || !m.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}
				publishProgress(1);
				serverStatus = "";

				String Url = dbHelper.getValue(SettingKey.ServerURL)
						+ "/api/Production/DeleteTask/";
				webService = new WebService(Url);
				String token = dbHelper.getValue(SettingKey.APIKey);
				String site = dbHelper.getValue(SettingKey.SelectedSiteId);
				webService.ApiKey = token;
				webService.site = site;

				GeneralRequest request = new GeneralRequest();
				request.ProductionRowId = Long.valueOf(PO_ID);
				request.TaskRowId = Long.valueOf(TK_ID);

				String requestBody = webService.webInvoke("POST", request);
				Log.d("TASK-DELETE",requestBody);
				if (requestBody.contains("File or directory not found") || requestBody.equals("") ) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}
				if(requestBody.equals("{}"))
				{
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}

				Gson gson = new GsonBuilder()
						.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
						.create();
				GeneralResponse resp = gson.fromJson(requestBody,
						new TypeToken<GeneralResponse>() {
						}.getType());

				// A status other than 200 is reported with the server's message as it stands.
				if(resp==null || resp.status!=200)
				{
					serverStatus = resp.message;
					return null;
				}

				serverStatus = "OK";

				// Local task and EVM rows are removed only after the server has confirmed the
				// delete.
				taskRepo.DeleteByRowId(TK_ID);
				evmRepo.DeleteByTaskRowId(TK_ID);
                System.gc();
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

}
