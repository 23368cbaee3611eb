/*
 * Moves a chosen group of people from their current task to another task, picked through a project
 * tree, a work package spinner, a task spinner and a shift list. The start-up extras give the
 * source project, work package, task and the people; Init then shows the project, loads its work
 * packages and fills the trade spinner. Each choice is kept in a view tag (txtProject,
 * spWorkPackage, spTask, spTrade), and Reassign checks those tags before opening the shift picker.
 * AddPeople then writes the move either as local update rows and recounts (sync mode off) or as a
 * POST to the AssignPeople endpoint. Defaults callbacks come back through dClickListener and
 * mClickListener, which decide whether to run Init, rebuild the tree or close the screen.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.ProductionSpinnerAdapter;
import com.valtarex.adapters.SelectShiftAdapter;
import com.valtarex.adapters.StatusSpinnerAdapter;
import com.valtarex.adapters.TaskSpinnerAdapter;
import com.valtarex.adapters.TradeAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.Defaults;
import com.valtarex.apis.GetProject;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.TimeSlotRepository;
import com.valtarex.db.TradeRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.sync.AssignMember;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Project;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.Task;
import com.valtarex.sync.Trade;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.SearchableSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.SimpleStandardAdapter.NodeInfo;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Acts as the click listener for the Change Project, Clear and Reassign buttons, and as the cancel
 * listener of the project tree dialog; cancelling that dialog is how a tree pick gets applied.
 */
public class ReassignPeople extends BaseActivity implements
		View.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * PO_ID and TK_ID are the work package and task the people are on now, and ID is the starting
	 * project row id; all three come from the intent extras.
	 */
	String PO_ID, TK_ID, ID;
	/**
	 * Identifiers of the people being moved; they are resolved to row ids through
	 * personRepo.SelectAllItemRowIds against TK_ID, and their count is shown in lblTotal.
	 */
	List<String> selections;
	/**
	 * Only handed to SimpleStandardAdapter; this class never reads or changes it.
	 */
	private final Set<Long> selected = new HashSet<Long>();
	private TreeStateManager<Long> manager = null;
	/**
	 * The most recent tree build; starting a new one cancels it with cancel(false), so its
	 * onCancelled closes its loading dialog and its onPostExecute does not run.
	 */
	private BuildProjectTree mTreeTask = null;
	SearchableSpinner spTrade;
	EditText txtProject;
	/**
	 * ListIds, ListData and tempList are parallel lists filled in depth-first order: index i holds
	 * the row id, the name and the depth (as text) of tree node i.
	 */
	ArrayList<String> ListIds;
	ArrayList<String> ListData;
	ArrayList<String> tempList;
	TextView lblTotal;
	String serverStatus;
	/**
	 * Set to 2 before the tree is shown; onClickCheckBox applies a pick only while it is 2.
	 */
	int selectedControl = 0;
	/**
	 * Stays true until Init first runs, so dClickListener can tell a start-up Defaults load from a
	 * later refresh.
	 */
	boolean IsInit = true;
	boolean isMyTask = false;
	private TreeViewList treeView;
	/**
	 * The project tree dialog; dClickListener rebuilds the tree only while it is showing, and
	 * onClickCheckBox dismisses it.
	 */
	AlertDialog pwDialog;
	Spinner spWorkPackage, spTask;
	Button btnChangeProject;

	/**
	 * All repositories share this one helper, created when the activity instance is built.
	 */
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	StatusRepository statusRepo = new StatusRepository(dbHelper);
	ProjectRepository projectRepo = new ProjectRepository(dbHelper);
	ProductionRepository productionRepo = new ProductionRepository(dbHelper);
	TaskRepository taskRepo = new TaskRepository(dbHelper);
	TradeRepository tradeRepo = new TradeRepository(dbHelper);
	TimeSlotRepository shiftRepo = new TimeSlotRepository(dbHelper);
	AssignedPersonRepository personRepo = new AssignedPersonRepository(dbHelper);
	UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);

	/**
	 * Status filter for the project tree. It is replaced by the ProjectStatus setting when that is
	 * present, and later by the View By spinner, whose added "All" entry has the value "-1".
	 */
	String pStatus = "1";

	/**
	 * Handles the end of a DEFAULTS_PROJECT load, started from onCreate when no projects are
	 * stored or from the Refresh button.
	 */
	OnHandleClickListener dClickListener = new OnHandleClickListener() {

		@Override
		public void handleItem(int RequestId, List<String> Message) {
			if (RequestId == CODES.DEFAULTS_PROJECT) {

				if (IsInit)
					Init();
				else {
					// After Init has run, a finished refresh rebuilds the tree, but only if the
					// picker is open.
					if (pwDialog != null && pwDialog.isShowing()) {
						selectedControl = 2;
						new BuildProjectTree().execute();
					}
				}

			}

		}
	};

	/**
	 * Receives the reload that Init(mClickListener) starts after an online reassignment; it stores
	 * the new allocated count for the source task and closes the screen with RESULT_SUBMITTED.
	 */
	OnHandleClickListener mClickListener = new OnHandleClickListener() {

		@Override
		public void handleItem(int RequestId, List<String> Message) {
			if (RequestId == CODES.DEFAULTS_TASK_PEOPLE) {
				long val = personRepo.CountAllocated(TK_ID);
				taskRepo.Update(TK_ID, val);
				setResult(CODES.RESULT_SUBMITTED);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reassign_people);
		ExceptionHandler.Set(this);
		lblTotal = (TextView) findViewById(R.id.lblTotal);
		txtProject = (EditText) findViewById(R.id.txtProject);
		spTrade =  (SearchableSpinner) findViewById(R.id.spTrade);
		spWorkPackage = (Spinner) findViewById(R.id.spWorkPackage);
		spTask = (Spinner) findViewById(R.id.spTask);
		btnChangeProject = (Button) findViewById(R.id.btnChangeProject);
		btnChangeProject.setOnClickListener(this);
		((Button) findViewById(R.id.btnClear)).setOnClickListener(this);
		((Button) findViewById(R.id.btnReassign)).setOnClickListener(this);

		// A missing ProjectStatus setting leaves the default "1" in place.
		String status = dbHelper
				.getValue(DatabaseHelper.SettingKey.ProjectStatus);
		pStatus = status == null ? pStatus : status;

		selections = new ArrayList<String>();
		Bundle extras = getIntent().getExtras();
		// Without extras no ids are set and Init never runs, so the screen stays empty.
		if (extras != null) {
			ID = extras.getString("ID");
			PO_ID = extras.getString("PO_ID");
			TK_ID = extras.getString("TK_ID");
			isMyTask = extras.getBoolean("MY_TASK", false);
			selections.addAll(extras.getStringArrayList("SELECTIONS"));
			lblTotal.setText(String.valueOf(selections.size()));

			// No projects stored locally yet: load defaults first, Init runs from the callback
			if (projectRepo.SelectAll().size() == 0)
				new Defaults(this, CODES.DEFAULTS_PROJECT, dClickListener).execute();
			else
				Init();

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {
		case R.id.action_settings:
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * One handler serves the Change Project, Clear and Reassign buttons, told apart by view id.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btnChangeProject) {
			// A new picker dialog and tree view are built on every press.
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					android.R.style.Theme_DeviceDefault);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(
					R.layout.dialog_select_projects, null, false);
			Button btnRefresh = (Button) dialogView
					.findViewById(R.id.btnRefresh);
			btnRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Refreshing goes back through dClickListener, which redraws this tree once
					// Init has run.
					new Defaults(ReassignPeople.this, CODES.DEFAULTS_PROJECT, dClickListener)
							.execute();
				}
			});
			// With sync mode off there is nothing to refresh from, so the button is hidden but
			// keeps its space.
			if (!Utils.GetSyncMode(dbHelper))
				btnRefresh.setVisibility(View.INVISIBLE);

			treeView = (TreeViewList) dialogView.findViewById(R.id.mainTreeView);
			final Spinner spViewBy = (Spinner) dialogView
					.findViewById(R.id.spViewBy);
			// An "All" entry with value "-1" is put ahead of the stored project statuses.
			List<TypeStatus> itemsProject = new ArrayList<TypeStatus>();
			TypeStatus tProject = new TypeStatus();
			tProject.Value = "-1";
			tProject.Name = "All";
			itemsProject.add(tProject);
			itemsProject.addAll(statusRepo.getStatusByType("Project"));
			final StatusSpinnerAdapter viewByAdapter = new StatusSpinnerAdapter(this,
					android.R.layout.simple_spinner_item, itemsProject);

			int index = viewByAdapter.getItemPosition(pStatus);
			viewByAdapter.selected = index;
			spViewBy.setAdapter(viewByAdapter);
			spViewBy.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View itemView,
						int position, long id) {

					// While the adapter's init flag is set, the first selection callback only
					// clears it, so opening the dialog does not start a second tree build; later
					// picks set pStatus and rebuild.
					if (viewByAdapter.init)
						viewByAdapter.init = false;
					else {
						viewByAdapter.selected = position;
						TypeStatus t = viewByAdapter.getItem(position);
						spViewBy.setTag(t.Value);
						pStatus = t.Value;
						new BuildProjectTree().execute();
					}

				}

				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			// Preselects the current filter and keeps its value in the spinner tag.
			spViewBy.setSelection(index);
			spViewBy.setTag(pStatus);

			builder.setView(dialogView);
			builder.create();
			// Cancelling this dialog calls onCancel below, which applies the node held in
			// sharedRespository.view.
			builder.setOnCancelListener(this);
			pwDialog = builder.show();

			// Must be 2 before the build so that a later pick is applied to txtProject.
			selectedControl = 2;
			new BuildProjectTree().execute();

		} else if (v.getId() == R.id.btnClear) {
			// Resets the work package spinner to its "Select" entry and removes the task list.
			spWorkPackage.setSelection(0);
			spTask.setAdapter(null);
		} else if (v.getId() == R.id.btnReassign) {
			// A null tag means no choice was made. The work package and trade listeners set their
			// tags to null when their placeholder is picked.
			if (txtProject.getTag() == null) {
				Utils.ShowToast(this, "Please select a Project first");

			} else {
				if (spWorkPackage.getTag() == null)
					Utils.ShowToast(this, "Please select a Work Package");
				else {
					if (spTask.getTag() == null)
						Utils.ShowToast(this, "Please select a Task");
					else {
						// Tags hold Long row ids and are compared as text with the source ids.
						// Example: tags 12 and 40 with PO_ID "12" and TK_ID "40" give the toast,
						// while TK_ID "41" opens the shift picker.
						if (spWorkPackage.getTag().toString().equals(PO_ID)
								&& spTask.getTag().toString().equals(TK_ID))

							Utils.ShowToast(this,
									"Members are already allocated to this task");
						else
							SelectShift();
					}
				}
			}
		}
	}

	/**
	 * Clears IsInit first, so later Defaults callbacks rebuild the tree instead of calling Init
	 * again. It then shows the project found by row id ID, starts the work package load and fills
	 * the trade spinner.
	 */
	void Init() {
		IsInit = false;
		txtProject.setText(projectRepo.SelectByRowId(ID).ProjectName);
		txtProject.setTag(ID);
		new LoadWorkPackages().execute(ID);
		BindListBoxes();

	}

	/**
	 * Reloads the people of the source task through Defaults. When isMyTask is set the project id
	 * is also passed, and the result goes to the given listener.
	 */
	public void Init(OnHandleClickListener clickListener) {
		Defaults task = new Defaults(this, CODES.DEFAULTS_TASK_PEOPLE, clickListener);
		if (isMyTask)
			task.execute(PO_ID, TK_ID, ID);
		else
			task.execute(PO_ID, TK_ID);
	}

	/**
	 * Clears the old work package tag and prepends a "Select" entry with RowId -1, so position 0
	 * means no work package.
	 */
	void BindWorkPackages(List<ProjectNew.Production> items) {
		// A work package picked under the previous project no longer applies.
		spWorkPackage.setTag(null);
		List<ProjectNew.Production> t = new ArrayList<ProjectNew.Production>();
		ProjectNew.Production p = new ProjectNew.Production();
		p.RowId = -1l;
		p.ProductionName = "Select";
		t.add(p);
		t.addAll(items);

		final ProductionSpinnerAdapter productionAdapter = new ProductionSpinnerAdapter(
				this, android.R.layout.simple_spinner_item, t);
		spWorkPackage.setAdapter(productionAdapter);
		spWorkPackage.setOnItemSelectedListener(new OnItemSelectedListener() {

			
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				if (productionAdapter.init)
					productionAdapter.init = false;
				else {
					productionAdapter.selected = position;
					ProjectNew.Production p = productionAdapter.getItem(position);
					spWorkPackage.setTag(p.RowId);

					// With sync mode off, tasks are read from the local database on each pick.
					// Otherwise the Tasks list that arrived with the server's production is used
					// as is.
					if (!Utils.GetSyncMode(dbHelper))
						p.Tasks = taskRepo.SelectByNewProductionRowId(String
									.valueOf(p.RowId));

					// With no task list, both the task adapter and its tag are cleared, so
					// Reassign asks for a task.
					if (p.Tasks != null)
						BindTasks(p.Tasks);
					else {
						spTask.setAdapter(null);
						spTask.setTag(null);
					}

					// Picking the placeholder still runs the task lookup above for -1, then clears
					// the tag so Reassign rejects it.
					if (p.RowId == -1)
						spWorkPackage.setTag(null);
				}
			}

			
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		});
		// No work package is chosen yet, so no tasks are offered.
		spTask.setAdapter(null);

	}

	/**
	 * Clears the old task tag and prepends a "Select" entry with RowId -1 ahead of the given
	 * tasks.
	 */
	void BindTasks(List<ProjectNew.Task> items) {
		// A task picked under the previous work package no longer applies.
		spTask.setTag(null);

		List<ProjectNew.Task> t = new ArrayList<ProjectNew.Task>();
		ProjectNew.Task s = new ProjectNew.Task();
		s.RowId = -1l;
		s.TaskName = "Select";
		t.add(s);
		t.addAll(items);

		final TaskSpinnerAdapter taskAdapter = new TaskSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, t);
		spTask.setAdapter(taskAdapter);
		spTask.setOnItemSelectedListener(new OnItemSelectedListener() {

			
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				if (taskAdapter.init)
					taskAdapter.init = false;
				else {
					taskAdapter.selected = position;
					ProjectNew.Task i = taskAdapter.getItem(position);
					spTask.setTag(i.RowId);
				}
			}

			
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		});
	}

	/**
	 * Fills the trade spinner with a "Select Trade" entry (Id -1) and the stored trades. The tag
	 * holds the chosen trade id as text, or null for the placeholder; only the online request uses
	 * it.
	 */
	public void BindListBoxes() {

		List<Trade> items = new ArrayList<Trade>();
		Trade t = new Trade();
		t.Id = -1l;
		t.Value = "Select Trade";
		items.add(t);
		items.addAll(tradeRepo.SelectAll());
		final TradeAdapter adapter = new TradeAdapter(this,
				android.R.layout.simple_spinner_item, items);
		spTrade.setAdapter(adapter);
		spTrade.setOnItemSelectedListener(new OnItemSelectedListener() {

			
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {

				if (adapter.init)
					adapter.init = false;
				else {
					adapter.selected = position;
					Trade trade = adapter.getItem(position);
					if (String.valueOf(trade.Id).equals("-1"))
						spTrade.setTag(null);
					else
						spTrade.setTag(String.valueOf(trade.Id));
				}

			}

			
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		});

	}

	/**
	 * Shows a full-screen list of shifts read through a cursor, with a search box that filters it.
	 * Save requires a chosen shift and then starts AddPeople with that shift's value.
	 */
	public void SelectShift() {
		final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(null);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_select_shift, null,
				true);
		final ListView lstShifts = (ListView) dialogView
				.findViewById(R.id.lstShifts);

		final SelectShiftAdapter adapter = new SelectShiftAdapter(this,
				shiftRepo.Select(), 0);
		lstShifts.setAdapter(adapter);
		// Each filter pass runs a new query with the typed text as its constraint.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			public Cursor runQuery(CharSequence constraint) {
				return shiftRepo.Select(constraint.toString());
			}
		});

		final SearchView search = (SearchView) dialogView
				.findViewById(R.id.search);
		// Turns every TextView inside the SearchView white, both its text and its hint.
		List<TextView> mTextViews = Utils.findChildrenByClass(search,
				TextView.class);
		for (TextView tv : mTextViews) {
			tv.setTextColor(Color.WHITE);
			tv.setHintTextColor(Color.WHITE);
		}
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			public boolean onQueryTextSubmit(String query) {
				search.clearFocus();
				return true;
			}

			public boolean onQueryTextChange(String newText) {

				SelectShiftAdapter adapter = (SelectShiftAdapter) lstShifts
						.getAdapter();
				adapter.getFilter().filter(newText);
				return true;
			}
		});

		Button btnAdd = (Button) dialogView.findViewById(R.id.btnSave);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty selected value means no shift has been chosen in the list yet.
				if (adapter.selected.equals("")) {
					Utils.ShowToast(ReassignPeople.this,
							"Please select a shift!");
				} else {
					// The dialog is dismissed before the task starts, and its dismiss listener
					// releases the shift cursor.
					dialog.dismiss();
					new AddPeople().execute(adapter.selected);
				}

			}
		});
		Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface d) {
				// changeCursor(null) closes the adapter's current cursor, including the one from
				// the last filter.
				adapter.changeCursor(null);
			}
		});

		dialog.setContentView(dialogView);
		Utils.showFullScreen(dialog);
	}

	/**
	 * Recursive depth-first walk: each child of ParentProjectId that matches pStatus adds depth
	 * level+1, its id and its name, and then its own children. Example: root A with child B and
	 * grandchild C gives tempList "0","1","2" and ListIds A,B,C.
	 */
	public void PopulateProjectTree(String ParentProjectId, int level) {
		List<Project> items = projectRepo.SelectByParentProjectRowId(
				String.valueOf(ParentProjectId), pStatus);
		level++;
		for (Project p : items) {

			tempList.add(String.valueOf(level));
			ListIds.add(String.valueOf(p.RowId));
			ListData.add(p.ProjectName);

			PopulateProjectTree(String.valueOf(p.RowId), level);
		}
	}

	/**
	 * Builds the project lists on a worker thread and then builds the tree widget on the UI
	 * thread.
	 */
	private class BuildProjectTree extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				ReassignPeople.this, 5);
		@Override
		protected void onPreExecute() {
			if (mTreeTask != null) {
				mTreeTask.cancel(false);
			}
			mTreeTask = this;
			dialog.setTitleText("Loading...");
			dialog.setContentText("Projects");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onCancelled() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		
		protected void onPostExecute(Void result) {
			// A new state manager is made on each build. Node ids are the list indices 0..n-1, so
			// each node maps back to ListIds and ListData, and sequentiallyAddNextNode relies on
			// the depth-first order.
			manager = new InMemoryTreeStateManager<Long>();
			final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
			int level = 0;
			int i = 0;
			for (String strLevel : tempList) {
				treeBuilder.sequentiallyAddNextNode((long) i++,
						Integer.valueOf(strLevel));
				if (Integer.valueOf(strLevel) > level)
					level = Integer.valueOf(strLevel);

			}

			// The adapter gets the number of levels, which is the deepest depth plus one. Example:
			// depths 0,1,2 give 3.
			level += 1;

			simpleAdapter = new SimpleStandardAdapter(ReassignPeople.this,
					pwDialog, selected, manager, level, ListIds, ListData);
			treeView.setAdapter(simpleAdapter);
			treeView.setCollapsible(true);
			manager.collapseChildren(null);
			// The project id goes through a shared static field before SetSelected reads it.
			sharedRespository.FieldId = ID;
			simpleAdapter.SetSelected(ReassignPeople.this);
			if (dialog.isShowing())
				dialog.dismiss();

		}

		
		protected Void doInBackground(Void... params) {

			// Clears the last node view before the rebuild, so a cancel before a new pick makes
			// onClickCheckBox return without doing anything.
			sharedRespository.view = null;
			ListIds = new ArrayList<String>();
			ListData = new ArrayList<String>();
			tempList = new ArrayList<String>();

			String ParentProjectId = "0";
			List<Project> items = projectRepo.SelectByParentProjectRowId("0", pStatus);
			// No top-level projects for this status: root the tree at the first match's parent
			if (items.size() == 0) {
				// Only the parent of the first match is used, so matching projects under other
				// parents are left out of the tree.
				items = projectRepo.SelectByStatus(pStatus);
				if (items.size() != 0)
					ParentProjectId = String
							.valueOf(items.get(0).ParentProjectRowId);
			}

			items = projectRepo.SelectByParentProjectRowId(
					String.valueOf(ParentProjectId), pStatus);
			// Top-level rows get depth 0, and PopulateProjectTree starts their children at depth
			// 1.
			for (Project p : items) {
				tempList.add(String.valueOf(0));
				ListIds.add(String.valueOf(p.RowId));
				ListData.add(p.ProjectName);
				PopulateProjectTree(String.valueOf(p.RowId), 0);
			}
			System.gc();

			return null;
		}

		
		public void onProgressUpdate(Integer... values) {

		}
	}

	private SimpleStandardAdapter simpleAdapter;

	/**
	 * Performs the reassignment with the chosen shift. serverStatus "OK" means success, and any
	 * other value is shown as a toast.
	 */
	private class AddPeople extends AsyncTask<String, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				ReassignPeople.this, 5);
		String serverStatus = "";
		WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Updating");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			// Cancelling only shuts down the current HTTP connection manager and replaces
			// webService; the task itself is not cancelled.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager()
							.closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();
					webService = new WebService(dbHelper
							.getValue(DatabaseHelper.SettingKey.ServerURL));
				}
			});
		}

		
		protected void onPostExecute(Void result) {
			if (serverStatus.equals("OK")) {
				Utils.ShowToast(ReassignPeople.this, "Reallocated Successfully");
				// With sync mode off the screen closes at once. Otherwise Init(mClickListener)
				// reloads the source task, and that listener closes the screen.
				if (!Utils.GetSyncMode(dbHelper)) {
					ReassignPeople.this.setResult(CODES.RESULT_SUBMITTED);
					ReassignPeople.this.finish();
				} else {
					Init(mClickListener);

				}
			} else {

				Utils.ShowToast(ReassignPeople.this, serverStatus);
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		
		protected Void doInBackground(String... params) {

			GeneralResponse response;
			Type type;
			String webResponse;
			try {
				// The value chosen in the shift picker, as text.
				String shift = params[0];

				if (!Utils.GetSyncMode(dbHelper)) {
					// Offline: record the move as local updates and refresh both task counts

					String date = Utils.getDateFormat(dbHelper).format(
							new Date());
					String TaskRowId = spTask.getTag().toString();

					List<Long> ids = new ArrayList<Long>();
					// Row ids of the selected people on the source task; the same ids are used for
					// every update row below.
					ids.addAll(personRepo.SelectAllItemRowIds(TK_ID, selections));

					// Each person gets a remove row for the source task and an add row for the
					// destination, with the same shift and timestamp.
					for (long id : ids) {
						updateRepo.Create(String.valueOf(id), TK_ID, CODES.TASK, CODES.ACTION_REMOVE_MEMBER,
								shift, date);
						updateRepo.Create(String.valueOf(id), TaskRowId, CODES.TASK, CODES.ACTION_ADD_MEMBER,
								shift, date);
					}

					// Both task counts are recounted from the people table rather than adjusted.
					// Example: moving 2 of 5 people leaves the source at the recounted value,
					// expected 3.
					personRepo.Update(TaskRowId, ids);

					int s = personRepo.Count(TK_ID);
					taskRepo.Update(TK_ID, s);

					int s1 = personRepo.Count(TaskRowId);
					taskRepo.Update(TaskRowId, s1);

					serverStatus = "OK";
					return null;
				} else {
					ConnectivityManager connManager = (ConnectivityManager) ReassignPeople.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWifi = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mMobile = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					// Returns early when neither Wi-Fi nor mobile is connected,
					// before any request is built.
					if (!mWifi.isConnected() && (mMobile == null || !mMobile.isConnected())) {
						serverStatus = getString(R.string.no_internet_connection);
						return null;
					}

					// Progress 1 only resets the dialog texts.
					publishProgress(1);
					serverStatus = "";

					webService = new WebService(
							dbHelper.getValue(SettingKey.ServerURL)
									+ "/api/task/AssignPeople/");
					String apiKey = dbHelper.getValue(SettingKey.APIKey);
					String site = dbHelper.getValue(SettingKey.SelectedSiteId);
					webService.ApiKey = apiKey;
					webService.site = site;

					GeneralRequest request = new GeneralRequest();
					// The ids come from the spinner tags. Any exception here or later, including a
					// number parse failure, ends in the invalid_server_response message.
					request.ProductionRowId = Long.valueOf(spWorkPackage
							.getTag().toString());
					request.TaskRowId = Long.valueOf(spTask.getTag().toString());
					request.ShiftRowId = Long.valueOf(shift);
					request.memberRowIds = new ArrayList<Long>();
					request.memberRowIds
							.addAll(personRepo.SelectAllItemRowIds(String.valueOf(TK_ID), selections));

					// TradeRowId stays null when no trade is chosen, and the same trade is sent
					// for every member.
					Long TradeRowId = null;
					if ((spTrade.getTag() != null)) {
						Long trade = Long.valueOf(spTrade.getTag().toString());
						if (!trade.equals(-1))
							TradeRowId = trade;
					}

					request.Members = new ArrayList<AssignMember>();
					for (Long i : request.memberRowIds) {

						AssignMember m = new AssignMember();
						m.MemberRowId = i;
						m.TradeRowId = TradeRowId;

						request.Members.add(m);
					}

					webResponse = webService.webInvoke("POST", request);
				}

				// Either marker is treated as the server being unreachable.
				if (webResponse.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}
				if (webResponse.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}

				type = new TypeToken<GeneralResponse>() {
				}.getType();

				Gson gson = new Gson();
				response = gson.fromJson(webResponse, type);

				// A status other than 200 shows the server's message with a "*" prefix.
				if (response.status != 200) {
					serverStatus = "*" + response.message;
					return null;
				}

				// On success the destination task's local count grows by the number of selections
				// instead of being recounted. Example: 4 plus 3 moved gives 7.
				Task task = taskRepo.SelectByRowId(spTask.getTag().toString());
				if (task != null) {
					task.PeopleWorkForceLocalCount += selections.size();
					taskRepo.Update(spTask.getTag().toString(),
							task.PeopleWorkForceLocalCount);
				}
				System.gc();
				serverStatus = "OK";

			} catch (Exception e) {
				serverStatus = getString(R.string.invalid_server_response);
			}
			return null;
		}

		
		public void onProgressUpdate(Integer... values) {
			if (values[0] == 1) {
				dialog.setTitleText("Updating");
				dialog.setContentText("Please wait...");
			}
		}
	}

	/**
	 * Loads the work packages of one project row id. Only serverStatus "Sync Complete" binds them;
	 * any other value is shown as a toast.
	 */
	private class LoadWorkPackages extends AsyncTask<String, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				ReassignPeople.this, 5);
		List<ProjectNew.Production> items = new ArrayList<ProjectNew.Production>();
		String serverStatus = "";
		WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Loading");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					webService.httpClient.getConnectionManager()
							.closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();
					// Unlike AddPeople, cancelling here also cancels the task with interruption.
					LoadWorkPackages.this.cancel(true);
				}
			});
		}

		
		protected void onPostExecute(Void result) {
			if (serverStatus.equals("Sync Complete")) {
				BindWorkPackages(items);
			} else {
				Utils.ShowToast(ReassignPeople.this, serverStatus);
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		
		protected Void doInBackground(String... params) {

			try {
				String projectRowId = params[0];
				// With sync mode off, the stored productions of the project are used and no
				// network is touched.
				if (!Utils.GetSyncMode(dbHelper)) {
					items.addAll(productionRepo.SelectByNewProjectId(projectRowId));
					serverStatus = "Sync Complete";
					return null;
				} else {
					ConnectivityManager connManager = (ConnectivityManager) ReassignPeople.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWifi = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mMobile = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (!mWifi.isConnected() && (mMobile == null || !mMobile.isConnected())) {
						serverStatus = getString(R.string.no_internet_connection);
						return null;
					}

					serverStatus = "";

					publishProgress(1);

					// Asks for the whole project, closed items included, and reads only its
					// Productions.
					webService = new WebService(
							dbHelper.getValue(SettingKey.ServerURL)
									+ "/api/mobile/GetProject?ProjectRowId="
									+ projectRowId + "&IncludeClosed=true");

					String ApiKey = dbHelper.getValue(SettingKey.APIKey);
					GsonBuilder gsonBuilder = new GsonBuilder();
					// The response dates need the project's own JSON date deserializer.
					gsonBuilder.registerTypeAdapter(Date.class,
							new Utils.JsonDateDeserializer());

					Gson gson = gsonBuilder.create();
					String site = dbHelper.getValue(SettingKey.SelectedSiteId);
					webService.ApiKey = ApiKey;
					webService.site = site;
					String webResponse = webService.webInvoke("GET", ApiKey);

					if (webResponse.contains("File or directory not found")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}
					if (webResponse.equals("{}")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}

					Type type = new TypeToken<GetProject.Response>() {
					}.getType();
					GetProject.Response response = gson.fromJson(webResponse,
							type);
					// With no productions block the task returns while serverStatus is still
					// empty, so the spinner is not rebound.
					if ((response.Data == null || response.Data.Productions == null)) {

						return null;
					}

					if (response.Data.Productions != null
							&& response.Data.Productions.size() > 0)
						items.addAll(response.Data.Productions);

					System.gc();
					serverStatus = "Sync Complete";
				}
			} catch (Exception e) {
				serverStatus = getString(R.string.invalid_server_response);
			}
			return null;
		}

		
		public void onProgressUpdate(Integer... values) {
			if (values[0] == 1) {
				dialog.setTitleText("Loading");
				dialog.setContentText("Please wait...");
			}
		}
	}

	
	/**
	 * Runs when the project dialog is cancelled, and applies whatever node view
	 * sharedRespository.view holds.
	 */
	public void onCancel(DialogInterface dialogInterface) {
		onClickCheckBox(sharedRespository.view);
		return;
	}

	/**
	 * Takes the project name and id from the node's NodeInfo tag and closes the picker. When
	 * selectedControl is 2 it makes that project current and reloads its work packages; a null
	 * view does nothing.
	 */
	public void onClickCheckBox(View v) {
		if (v == null)
			return;

		NodeInfo tag = (NodeInfo) v.getTag();

		pwDialog.dismiss();

		if (selectedControl == 2) {
			txtProject.setText(tag.name);
			txtProject.setTag(tag.id);

			new LoadWorkPackages().execute(tag.id);
		}

	}

}
