/*
 * Shows a list of safety events and reloads it from a server in the background. onCreate and the
 * refresh button each start a FetchData task. Its background step reads the server URL, API key
 * and site id from DatabaseHelper, posts to the safety list endpoint and parses the JSON with Gson
 * into mItems, while its UI steps show and update a progress dialog. When the task reports OK,
 * ReBind binds a SafetyEventAdapter over a fixed set of four events; any other status is shown as
 * a toast.
 */
package com.valtarex.people;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SafetyEventAdapter;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.SafetyData;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SafetyDashboard extends Activity implements View.OnClickListener {

	Button btnRefresh, btnClose, btnRespond;

	String serverStatus;
	SafetyEventAdapter mAdapter;
	ListView gridItems;

	int selectedControl = 0;
	int _state = 0;
	/**
	 * Selection list passed to every new SafetyEventAdapter; the same instance is kept across
	 * rebinds.
	 */
	List<String> selections = new ArrayList<>();
	/**
	 * Starts empty; FetchData reads its size to decide whether to contact the server, and both the
	 * background fetch and ReBind replace it.
	 */
	List<SafetyData.SafetyEvent> mItems = new ArrayList<>();
	boolean isChange = false;
	/**
	 * Built during field initialisation with the activity as context, before onCreate runs; the
	 * FetchData field initialiser also reads settings through it.
	 */
	DatabaseHelper dbHelper = new DatabaseHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_safety_dashboard);
		ExceptionHandler.Set(this);

		btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		btnRespond = findViewById(R.id.btnRespond);
		btnRespond.setOnClickListener(this);

		btnClose = findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);

		gridItems = findViewById(R.id.gridItems);
		// Clears the shared ascending-sort flag each time the screen is created.
		sharedRespository.sortAsc = false;

		// First load: mItems is still empty, so this run reports OK without a network request and
		// ReBind supplies the rows.
		new FetchData().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the refresh button starts a task here; each click creates a fresh FetchData because
		// an AsyncTask instance can run only once.
		if (v.getId() == R.id.btnRefresh) {
			new FetchData().execute();
		}
	}

	OnHandleClickListener mClickListener = new OnHandleClickListener() {
		@Override
		public void handleItem(int ActionId, List<String> selections) {

		}
	};

	/**
	 * Replaces mItems with four fixed events and binds a new adapter over them; it runs on the UI
	 * thread from onPostExecute when the status is OK. Items 1 and 4 share a member and differ
	 * only in EventType and Status, while items 1 to 3 cover Status 1, 2 and 3.
	 */
	void ReBind() {

		SafetyData.SafetyEvent item1 = new SafetyData().new SafetyEvent();
		item1.RowId = 1L;
		item1.ActionDate = "2019-01-28T20:00:00";
		item1.RecordTime = "2019-01-28T20:00:00";
		item1.RespondedTime = "2019-01-28T20:00:00";
		item1.EventType = 1;
		item1.Status = 1;
		item1.Lat = 55.28449;
		item1.Lng = 16d;
		item1.ShiftName = "Day Shift";
		item1.LocationName = "P 292";
		item1.SiteName = "P 292";
		item1.MemberName = "SAMPLE MEMBER ONE     ";
		item1.MemberId = "ASGCW00510";
		item1.Title = null;
		item1.Category = "New Category";

		SafetyData.SafetyEvent item2 = new SafetyData().new SafetyEvent();
		item2.RowId = 2L;
		item2.ActionDate = "2019-01-28T20:00:00";
		item2.RecordTime = "2019-01-28T20:00:00";
		item2.RespondedTime = "2019-01-28T20:00:00";
		item2.EventType = 1;
		item2.Status = 2;
		item2.Lat = 55.28449;
		item2.Lng = 16d;
		item2.ShiftName = null;
		item2.LocationName = "P 292";
		item2.SiteName = "P 292";
		item2.MemberName = "SAMPLE MEMBER TWO ";
		item2.MemberId = "ASGCW00542";
		item2.Title = null;
		item2.Category = "New Category";

		SafetyData.SafetyEvent item3 = new SafetyData().new SafetyEvent();
		item3.RowId = 3L;
		item3.ActionDate = "2019-01-28T20:00:00";
		item3.RecordTime = "2019-01-28T20:00:00";
		item3.RespondedTime = "2019-01-28T20:00:00";
		item3.EventType = 1;
		item3.Status = 3;
		item3.Lat = 55.28449;
		item3.Lng = 16d;
		item3.ShiftName = null;
		item3.LocationName = "P 292";
		item3.SiteName = "P 292";
		item3.MemberName = "SAMPLE MEMBER THREE ";
		item3.MemberId = "ASGCW00620";
		item3.Title = null;
		item3.Category = "New Category";

		SafetyData.SafetyEvent item4 = new SafetyData().new SafetyEvent();
		item4.RowId = 4L;
		item4.ActionDate = "2019-01-28T20:00:00";
		item4.RecordTime = "2019-01-28T20:00:00";
		item4.RespondedTime = "2019-01-28T20:00:00";
		item4.EventType = 2;
		item4.Status = 3;
		item4.Lat = 55.28449;
		item4.Lng = 16d;
		item4.ShiftName = "Day Shift";
		item4.LocationName = "P 292";
		item4.SiteName = "P 292";
		item4.MemberName = "SAMPLE MEMBER ONE     ";
		item4.MemberId = "ASGCW00510";
		item4.Title = null;
		item4.Category = "New Category";

		mItems = new ArrayList<>();
		mItems.add(item1);
		mItems.add(item2);
		mItems.add(item3);
		mItems.add(item4);

		// A new adapter each time, sharing the selections list and the click listener above.
		mAdapter = new SafetyEventAdapter(this, mItems, selections, mClickListener);
		gridItems.setAdapter(mAdapter);
	}

	private class FetchData extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(SafetyDashboard.this, 5);
		/**
		 * The initial client is built from the bare server URL, so the cancel listener has a
		 * client to shut down before doInBackground replaces it with one for the endpoint.
		 */
		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
		/**
		 * Result text for onPostExecute; it shadows the activity's field of the same name, which
		 * this task never sets.
		 */
		String serverStatus;

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();

			// The listener reads the webService field when it fires, so it shuts down whichever
			// client is current at that moment. A cancelled AsyncTask skips onPostExecute, so
			// neither the toast nor the rebind happens.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling releases the current client's connections and cancels the task.
					webService.httpClient.getConnectionManager().closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();
					FetchData.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only the exact text OK counts as success; any other status, including a message
			// taken from the server, is shown as a toast.
			if (serverStatus.equals("OK")) {
				ReBind();
			} else {
				Toast.makeText(SafetyDashboard.this, serverStatus, Toast.LENGTH_LONG).show();
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {

				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// With no items yet, the task returns OK without any request, so the first run
				// only leads to ReBind. Once ReBind has filled four items, a refresh goes on to
				// the network checks.
				if (mItems.size() == 0) {
					serverStatus = "OK";
					return null;
				}

				// Fails only when neither Wi-Fi nor mobile reports a connection.
				if (!wifiNetwork.isConnected() && !mobileNetwork.isConnected()) {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}

				// Switches the dialog text to the fetch stage through onProgressUpdate.
				publishProgress(1);

				serverStatus = "";
				String URLAppend = "/api/Safety/GetAll/";
				// Rebuilds the client with /api/Safety/GetAll/ appended to the stored server URL;
				// after this, cancelling shuts down this new client.
				webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + URLAppend);
				String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				String sitID = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

				webService.ApiKey = apiKey;
				webService.site = sitID;
				// POSTs an empty body; the key and site id travel through the client fields set
				// just above.
				String response = webService.webInvoke("POST", "");
				// A not-found page and an empty JSON object are both reported as no server
				// communication.
				if (response.contains("File or directory not found")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}

				if (response.equals("{}")) {
					serverStatus = getString(R.string.no_server_communication);
					return null;
				}

				Type listType = new TypeToken<SafetyData>() {
				}.getType();
				// Parses into the SafetyData wrapper; any status other than 200 returns the
				// wrapper's message as the status text.
				SafetyData data = new Gson().fromJson(response, listType);
				if (data.status != 200) {
					serverStatus = data.message;
					return null;
				}
				// Assigns a new list rather than clearing the old one, so the adapter bound
				// earlier keeps its own list untouched.
				mItems = new ArrayList<>();
				mItems.addAll(data.list);

				System.gc();
				serverStatus = "OK";
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... args) {
			// Only the value 1 is published, from doInBackground just before the request.
			if (args[0] == 1) {
				dialog.setTitleText("Fetching Data");
				dialog.setContentText("Please wait...");
			}

		}
	}
}
