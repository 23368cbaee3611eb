/*
 * Shows the current foreman's tasks in a filterable list, lets the user act on exactly one
 * selected task, and can reload those tasks from the server. Startup reads the foreman id from
 * settings, then either runs the background load (sync mode) or binds straight from the local
 * database; the background load also ends by rebinding. ReBind builds the list adapter from a
 * ten-slot filter list and the shared selections list, then fills the totals and the search
 * indicator. The filter dialog and the list rows report back through one click listener keyed by
 * numeric codes. Screens started for a result cause a rebind when they return, except barcode
 * scans, whose content goes to the open filter dialog.
 */
package com.valtarex.people;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MyTasksAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetMyTasks;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.dialogs.MyTaskFilterDialog;
import com.valtarex.sync.Task;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTasks extends Activity implements
		View.OnClickListener,
		TextView.OnEditorActionListener,
		ActivityCompat.OnRequestPermissionsResultCallback {

	Button btnEdit;
	Button btnAttach;
	Button btnCapture;
	Button btnRefresh;
	Button btnWorkforce;
	ListView lstTasks;
	TextView lblTotal;
	TextView lblClosed;
	TextView lblPending;
	TextView lblMessage;
	String serverStatus;

	Button btnSearch;
	Button btnClearSearch;
	LinearLayout layoutSearchTitle;
	boolean isFirst = true;
	MyTasksAdapter taskAdapter;
	MyTaskFilterDialog options;

	/**
	 * Row ids of checked tasks; the same list object is handed to every new adapter, and the
	 * action buttons read whatever it holds. Actions run only when exactly one id is held: zero
	 * shows a toast and two or more does nothing.
	 */
	List<String> selections = new ArrayList<String>();
	/**
	 * Ten positional filter values, empty until the first ReBind fills the defaults: slots 1 and 2
	 * are "All", slot 4 is "false" and the rest are empty strings. The dialog, the cursor query
	 * and SetFilter all index it by position, so the slot order must stay in step with them.
	 */
	List<String> filter = new ArrayList<String>();

	List<Task> mTasks;
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	TaskRepository taskRepo = new TaskRepository(dbHelper);
	StatusRepository statusRepo = new StatusRepository(dbHelper);

	/**
	 * Read once in onCreate from settings; every query, count and server load in this screen is
	 * scoped by it.
	 */
	String ForemanRowId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_tasks);

		ExceptionHandler.Set(this);

		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		lblPending = (TextView) findViewById(R.id.lblPending);
		lblTotal = (TextView) findViewById(R.id.lblTotal);
		lblClosed = (TextView) findViewById(R.id.lblClosed);
		lblMessage = (TextView) findViewById(R.id.lblMessage);
		layoutSearchTitle = (LinearLayout) findViewById(R.id.layoutSearchTitle);

		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		btnCapture = (Button) findViewById(R.id.btnCapture);
		btnCapture.setOnClickListener(this);

		btnWorkforce = (Button) findViewById(R.id.btnWorkforce);
		btnWorkforce.setOnClickListener(this);

		btnAttach = (Button) findViewById(R.id.btnAttach);
		btnAttach.setOnClickListener(this);

		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);

		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		btnClearSearch = (Button) findViewById(R.id.btnClearSearch);
		btnClearSearch.setOnClickListener(this);

		lstTasks = (ListView) findViewById(R.id.lstTasks);

		ForemanRowId = dbHelper.getValue(SettingKey.ForemanId);

		// In sync mode the list is bound only when the background load finishes, because its
		// onPostExecute rebinds. Otherwise refresh is hidden and local data is bound at once.
		if(Utils.GetSyncMode(dbHelper))
			new LoadMyTasks().execute();
		else{
			btnRefresh.setVisibility(View.GONE);
			ReBind();
		}

		// Each action button is hidden when the stored security settings deny that right; Edit and
		// Search always stay visible.
		if(!AppSecurity.hasUpdateTaskQuantityAccess(dbHelper))
			btnCapture.setVisibility(View.GONE);

		if(!AppSecurity.hasMembersAccess(dbHelper))
			btnWorkforce.setVisibility(View.GONE);

		if(!AppSecurity.hasAttachmentAccess(dbHelper))
			btnAttach.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRefresh) {
			new LoadMyTasks().execute();

		} else if (v.getId() == R.id.btnCapture) {
			if (selections.size() == 0)
				Utils.ShowToast(this, "Please select a task!");

			else if (selections.size() == 1) {
				Task task = taskRepo.SelectMyTaskByRowId(selections.get(0));
				// Closed tasks and tasks without a unit of measure are refused before the capture
				// screen opens. The production id is sent as a decimal string.
				if(task.mStatusName.equals("Closed")){
					Utils.showMessage(this, "Cannot Capture", "Task is closed!");
					return;
				}
				if(task.UOMId==null){
					Utils.showMessage(this, "Cannot Capture", "No Uom is defined!");
					return;
				}
				Intent intent = new Intent(this, CaptureMyTask.class);
				intent.putExtra("PO_ID", String.valueOf(task.ProductionRowId.longValue()));
				intent.putExtra("TK_ID", selections.get(0));
				// Request code 2 is shared by every screen started here; onActivityResult rebinds
				// for any code other than the scanner's.
				startActivityForResult(intent, 2);
			}
		}

		else if (v.getId() == R.id.btnWorkforce) {
			if (selections.size() == 0)
				Utils.ShowToast(this, "Please select a task!");

			else if (selections.size() == 1) {
				Task task = taskRepo.SelectMyTaskByRowId(selections.get(0));
				if(task.mStatusName.equals("Closed")){
					Utils.showMessage(this, "Cannot Allocate", "Task is closed!");
					return;
				}
				Intent intent = new Intent(this, AssignedPeople.class);
				intent.putExtra("PO_ID", String.valueOf(task.ProductionRowId.longValue()));
				intent.putExtra("TK_ID", selections.get(0));
				intent.putExtra("MY_TASK", true);
				startActivityForResult(intent, 2);
			}
		}

		else if(v.getId() == R.id.btnAttach){
			if(selections.size() == 0)
				Utils.ShowToast(this, "Please select a task!");

			else if(selections.size() == 1) {
				Task task = taskRepo.SelectMyTaskByRowId(selections.get(0));
				if("Closed".equals(task.mStatusName)){
					Utils.showMessage(this, "Cannot Attach", "Task is closed!");
					return;
				}
				Intent intent = new Intent(this, AttachmentView.class);
				intent.putExtra("ROW_ID", selections.get(0));
				// The attachment screen is started without a result, so returning from it does not
				// rebind.
				intent.putExtra("TABLE_NAME", "Pr_Task_Attachement");
				startActivity(intent);
			}
		}

		else if(v.getId() == R.id.btnEdit){
			if(selections.size() == 0)
				Utils.ShowToast(this, "Please select a task!");

			else if(selections.size() == 1) {
				// Edit opens even for closed tasks, unlike capture, workforce and attach.
				Task task = taskRepo.SelectMyTaskByRowId(selections.get(0));

				Intent intent = new Intent(this, NewMyTask.class);
				intent.putExtra("CODE_TYPE", 14);
				intent.putExtra("PO_ID", String.valueOf(task.ProductionRowId.longValue()));
				intent.putExtra("TK_ID", selections.get(0));
				startActivityForResult(intent, 2);
			}
		}

		else if(v.getId() == R.id.btnSearch) {
			// A second tap while the filter dialog is still showing is ignored, so only one dialog
			// is open at a time.
			if (options != null)
				if (options.dialog.isShowing())
					return;

			// The dialog receives the live filter list and reports its choices back through
			// mClickListener.
			options = new MyTaskFilterDialog(this, filter, mClickListener);

			options.create();
		}

		else if(v.getId() == R.id.btnClearSearch) {
			selections.clear();

			// Slots are reset in place only after ReBind has created them; before that, the ReBind
			// call below adds the defaults itself.
			if(filter.size()!=0) {
				filter.set(0, "");
				filter.set(1, "All");
				filter.set(2, "All");
				filter.set(3, "");
				filter.set(4, "false");
				filter.set(5, "");
				filter.set(6, "");
				filter.set(7, "");
				filter.set(8, "");
				filter.set(9, "");
			}

			ReBind();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A grant starts a barcode scan only while a filter dialog exists, since the
					// scan result is delivered to that dialog.
					if (options != null)
						new IntentIntegrator(this).initiateScan();
				} else
					Utils.ShowToast(this, "Camera access denied");

				return;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any non-scanner result, including a cancelled one, triggers a rebind, so changes made in
		// the child screen show up.
		if (requestCode != IntentIntegrator.REQUEST_CODE)
			ReBind();
		else {

			IntentResult scanningResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);
			if (scanningResult != null) {
				String scanContent = scanningResult.getContents();

				// A cancelled scan has null contents and is ignored silently; only a null parsed
				// result shows the toast.
				if (scanContent != null) {
					if (options != null)
						options.SetResult(scanContent);

				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"No scan data received!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}

	/**
	 * Shared by the filter dialog and the list adapter: the code picks the action and the values
	 * list carries positional arguments.
	 */
	OnHandleClickListener mClickListener = new OnHandleClickListener() {
		@Override
		public void handleItem(int code, List<String> values) {
			// 1060: apply filter values and rebind the list
			if (code == 1060){
				selections.clear();

				// Copies ten positional values, so values must hold at least ten entries or get
				// throws IndexOutOfBoundsException.
				if(filter.size() != 0) {
					filter.set(0, values.get(0));
					filter.set(1, values.get(1));
					filter.set(2, values.get(2));
					filter.set(3, values.get(3));
					filter.set(4, values.get(4));
					filter.set(5, values.get(5));
					filter.set(6, values.get(6));
					filter.set(7, values.get(7));
					filter.set(8, values.get(8));
					filter.set(9, values.get(9));
				}

				ReBind();
			}
			// 1059: open the productivity status screen for the task
			else if (code == 1059) {
				// Here values[0] is the production id and values[1] the task id. The task id is
				// also stored in settings before the status screen opens.
				dbHelper.setValue(SettingKey.sTask, values.get(1));

				Intent intent = new Intent(MyTasks.this, ProductivityStatus.class);
				intent.putExtra("STATE_TYPE", String.valueOf(CODES.DEFAULTS_MY_TASKS));
				intent.putExtra("TK_ID", values.get(1));
				intent.putExtra("PO_ID", values.get(0));
				startActivityForResult(intent, 2);
			}
			// 1066: open the assigned managers screen for the task
			else if (code == CODES.REQUEST_ASSIGNED_MANAGER) {
				Intent intent = new Intent(MyTasks.this, AssignedManagers.class);
				intent.putExtra("VIEW_ID", values.get(0));
				intent.putExtra("VIEW", "Task");
				startActivityForResult(intent, 2);
			}

		}

	};

	void ReBind() {

		// Defaults are added only on the first bind; later binds reuse the same list object that
		// the dialog and the query already hold.
		if (filter.size() == 0) {
			filter.add("");
			filter.add("All");
			filter.add("All");
			filter.add("");
			filter.add("false");
			filter.add("");
			filter.add("");
			filter.add("");
			filter.add("");
			filter.add("");
		}

		// Every bind replaces the adapter with a new one over a fresh filtered cursor.
		taskAdapter = new MyTasksAdapter(this,
				taskRepo.SelectFilteredCursor(filter, ForemanRowId), 0, selections,
				mClickListener);

		lstTasks.setAdapter(taskAdapter);

		// Counts are positional: [0] total, [1] pending, [2] closed. A null pending or closed
		// count shows as 0. Counts depend only on the foreman, not the filter, so a filter
		// matching nothing still shows the list, only empty.
		List<String> counts = taskRepo.SelectMyCount(ForemanRowId);
		lblTotal.setText(counts.get(0));

		lblPending.setText(counts.get(1) == null ? "0" : counts.get(1));
		lblClosed.setText(counts.get(2) == null ? "0" : counts.get(2));
		SetFilter();

		// The empty message replaces the list only when the total is exactly "0"; for example, a
		// total of "0" shows lblMessage and hides lstTasks.
		lblMessage.setVisibility(counts.get(0).equals("0") ? View.VISIBLE
				: View.GONE);
		lstTasks.setVisibility(counts.get(0).equals("0") ? View.GONE
				: View.VISIBLE);

	}

	void SetFilter() {
		// The search button turns yellow and the title row appears whenever any slot differs from
		// its default, e.g. slot 1 holding anything but "All".
		if (filter.get(0).equals("") && filter.get(1).equals("All")
				&& filter.get(2).equals("All") && filter.get(3).equals("")
				&& filter.get(4).equals("false") && filter.get(5).equals("")
				&& filter.get(6).equals("") && filter.get(7).equals("")
				&& filter.get(8).equals("") && filter.get(9).equals("")) {
			btnSearch.setTextColor(getResources().getColor(R.color.white));
			layoutSearchTitle.setVisibility(View.GONE);
		} else {
			btnSearch.setTextColor(getResources().getColor(R.color.yellow));
			layoutSearchTitle.setVisibility(View.VISIBLE);
		}
	}

	void ClearFilter() {
		// Builds a new default list rather than resetting the slots in place, so a dialog or
		// adapter still holding the old list keeps its old values. It does not rebind.
		filter = new ArrayList<String>();
		filter.add("");
		filter.add("All");
		filter.add("All");
		filter.add("");
		filter.add("false");
		filter.add("");
		filter.add("");
		filter.add("");
		filter.add("");
		filter.add("");

		SetFilter();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Consumes every editor action without acting on it.
		return true;
	}

	/**
	 * Deletes the foreman's local tasks and reloads them from the server off the UI thread, behind
	 * a cancellable progress dialog.
	 */
	private class LoadMyTasks extends AsyncTask<Void, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(
				MyTasks.this, 5);
		WebService webService;
		/**
		 * Shadows the activity field of the same name; onPostExecute reads this one.
		 */
		String serverStatus;

		LoadMyTasks() {
			webService = new WebService(dbHelper
					.getValue(SettingKey.ServerURL));
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setTitleText("Connecting to server");
			this.dialog.setContentText("Please wait...");
			this.dialog.setCancelable(true);
			this.dialog.show();
			// Cancelling shuts down the HTTP connection manager to break off a request in flight,
			// then cancels the task. A cancelled AsyncTask skips onPostExecute, so the list is not
			// rebound.
			this.dialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							webService.httpClient.getConnectionManager()
									.closeExpiredConnections();
							webService.httpClient.getConnectionManager()
									.shutdown();
							LoadMyTasks.this.cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(Void args) {

			// The old selections are dropped, since they may point to rows that were deleted and
			// reloaded, or deleted by a load that failed.
			selections.clear();
			ReBind();
			// serverStatus is "OK" on success; any other value is an error text and is shown as a
			// toast.
			if (!serverStatus.equals("OK"))
				Utils.ShowToast(MyTasks.this, serverStatus);

			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... v) {
			try {
				// CHECK NETWORK CONNECTIVITY
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobNetInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// Reports no connection only when Wi-Fi is not connected and mobile data is not
				// connected.
				if (!activeNetInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected())) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				// Progress value 1 switches the dialog from its connecting text to its loading
				// text.
				this.publishProgress(1);
				serverStatus = "";
				String apiKey = dbHelper.getValue(SettingKey.APIKey);
				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class,
						new Utils.JsonDateDeserializer()).create();

				String jsonString = dbHelper.getValue(SettingKey.APIKey);

				taskRepo.DeleteByForemanRowId(ForemanRowId);
				String result = GetMyTasks.Load(MyTasks.this, webService, dbHelper,
						jsonString, gson, ForemanRowId, true);
				// Any result other than "OK" becomes the message toasted after the rebind.
				if (!result.equals("OK")) {
					serverStatus = result;
					return null;
				}
				System.gc();

				serverStatus = result;
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}
			return null;
		}

		public void onProgressUpdate(Integer... args) {
			if (args[0] == 1) {
				this.dialog.setTitleText("Loading");
				this.dialog.setContentText("Please wait...");
			}
		}
	}

}
