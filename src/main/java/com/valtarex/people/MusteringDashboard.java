/*
 * Shows a mustering dashboard: a background task posts a request to the configured server, stores
 * each returned member in the local repository as present or missing, and then draws a
 * per-location graph with totals. The user can switch between the graph and a searchable member
 * list, and can flip the list between present and missing members. Two view tags hold this state:
 * btnSearch carries "Graph" or "List" and btnToggle carries "Present" or "Missing". setData,
 * Rebind, SwitchView, onBackPressed and onClick all read these tags. A new FetchData starts from
 * onCreate, from the refresh label, and when the scan screen returns result 1.
 */
package com.valtarex.people;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MusteringAdapter;
import com.valtarex.adapters.MusteringGraphAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberRepository;
import com.valtarex.sort.SortMustering;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.Member;
import com.valtarex.sync.MusteringDashboardResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own click and query listener, so a single onClick routes every button and
 * label by view id.
 */
public class MusteringDashboard extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener {

	// Controls
	ListView lstGraph;
	ListView lstMustering;
	SearchView search;
	TextView lblShowPresent;
	TextView lblShowMissing;
	TextView lblRefresh;
	TextView lblMessage;
	Button btnSearch;
	Button btnToggle;
	Button btnScan;

	LinearLayout layoutShowView;

	TextView lblTotalExpected;
	TextView lblTotalPresent;
	TextView lblTotalMissing;

	// Data
	MusteringDashboardResponse.ResponseData Data;

	Boolean isScaled = false;

	// DBHelper
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	/**
	 * Shares dbHelper with the settings lookups; FetchData writes rows under CODES.VIEW_MUSTERING
	 * and Rebind reads them back by status.
	 */
	MemberRepository memberRepo = new MemberRepository(dbHelper);

	// Colors
	int ColorRed, ColorBlue, ColorOrange, ColorTransparent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mustering_dashboard);

		ExceptionHandler.Set(this);

		// Load Colors
		ColorRed = getResources().getColor(R.color.error_stroke_color);
		ColorBlue = getResources().getColor(R.color.label);
		ColorOrange = getResources().getColor(R.color.labelhighlight);
		ColorTransparent = getResources().getColor(R.color.float_transparent);

		// Controls
		lblRefresh = (TextView) findViewById(R.id.lblRefresh);
		lblRefresh.setOnClickListener(this);

		lblTotalMissing = (TextView) findViewById(R.id.lblTotalMissing);
		lblTotalPresent = (TextView) findViewById(R.id.lblTotalPresent);
		lblTotalExpected = (TextView) findViewById(R.id.lblTotalExpected);

		lblMessage = (TextView) findViewById(R.id.lblMessage);

		lstGraph = (ListView) findViewById(R.id.lstGraph);
		lstMustering = (ListView) findViewById(R.id.lstMustering);

		layoutShowView = (LinearLayout) findViewById(R.id.layoutShowView);

		lblShowPresent = (TextView) findViewById(R.id.lblShowPresent);
		lblShowPresent.setOnClickListener(this);

		lblShowMissing = (TextView) findViewById(R.id.lblShowMissing);
		lblShowMissing.setOnClickListener(this);

		btnToggle = (Button) findViewById(R.id.btnToggle);
		btnToggle.setOnClickListener(this);
		// The list starts on missing members.
		btnToggle.setTag("Missing");

		btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(this);

		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		// The view starts in graph mode. This tag and btnToggle's must be set before any click or
		// fetch, because readers call getTag().toString() on them.
		btnSearch.setTag("Graph");

		search = (SearchView) findViewById(R.id.search);

		// Set search view text color to white
		List<TextView> searchEditTextParentViewList = Utils.findChildrenByClass(search, TextView.class);
		// The SearchView's inner text views are found by class and recoloured white for both the
		// typed text and the hint.
		for (TextView searchEditText : searchEditTextParentViewList) {
			searchEditText.setTextColor(Color.WHITE);
			searchEditText.setHintTextColor(Color.WHITE);
		}

		search.setOnQueryTextListener(this);

		// The fetch starts last, after every view and tag exists, because onPostExecute and
		// setData touch them all.
		new FetchData().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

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
	public void onClick(View v) {
		if (v.getId() == R.id.lblRefresh) {
			new FetchData().execute();
		} else if (v.getId() == R.id.btnToggle || v.getId() == R.id.lblShowPresent
				|| v.getId() == R.id.lblShowMissing) {
			// Clicking the label of the set already shown returns early. Any other click on these
			// three views flips the set. For example, with the tag at "Missing", a tap on
			// lblShowPresent takes the else branch: the tag becomes "Present", the button rotates
			// to -180, the present label turns bold and Rebind(true) runs.
			String status = btnToggle.getTag().toString();
			if (v.getId() == R.id.lblShowPresent && status.equals("Present")) {
				return;
			} else if (v.getId() == R.id.lblShowMissing && status.equals("Missing")) {
				return;
			}

			if (status.equals("Present")) {
				btnToggle.setTag("Missing");
				btnToggle.setRotation(0);
				btnToggle.setTextColor(ColorRed);
				lblShowPresent.setTypeface(null, Typeface.NORMAL);
				lblShowMissing.setTypeface(null, Typeface.BOLD);
				Rebind(false);
			} else {
				btnToggle.setTag("Present");
				btnToggle.setRotation(-180);
				btnToggle.setTextColor(ColorBlue);
				lblShowPresent.setTypeface(null, Typeface.BOLD);
				lblShowMissing.setTypeface(null, Typeface.NORMAL);
				Rebind(true);
			}
		} else if (v.getId() == R.id.btnScan) {
			Intent intent = new Intent(MusteringDashboard.this, MusteringScan.class);
			// onActivityResult matches this request code.
			startActivityForResult(intent, 1062);
		} else if (v.getId() == R.id.btnSearch) {
			if (btnSearch.getTag().toString().equals("Graph")) {
				SwitchView(true);
			} else {
				SwitchView(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In list mode, back returns to the graph instead of closing the screen.
		if (btnSearch.getTag().toString().equals("List")) {
			SwitchView(false);
		} else {
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 from the scan screen triggers a refetch.
		if (requestCode == 1062 && resultCode == 1) {
			new FetchData().execute();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only clears focus, since filtering already ran on each text change.
		search.clearFocus();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The list has no adapter before the first successful fetch or after a failed one, so
		// typing is ignored then.
		if (lstMustering == null || lstMustering.getAdapter() == null) {
			return true;
		}
		((MusteringAdapter) lstMustering.getAdapter()).getFilter().filter(newText);
		return true;
	}

	/**
	 * List mode shows the search box, the present/missing selector and the member list, and hides
	 * the graph. The button text always names the other mode.
	 */
	private void SwitchView(boolean showList) {
		if (showList) {
			btnSearch.setText(getString(R.string.GraphView));
			btnSearch.setTag("List");
			lstGraph.setVisibility(View.GONE);
			search.setVisibility(View.VISIBLE);
			layoutShowView.setVisibility(View.VISIBLE);
			lstMustering.setVisibility(View.VISIBLE);
		} else {
			btnSearch.setText(getString(R.string.ListView));
			btnSearch.setTag("Graph");
			lstGraph.setVisibility(View.VISIBLE);
			search.setVisibility(View.GONE);
			layoutShowView.setVisibility(View.GONE);
			lstMustering.setVisibility(View.GONE);
		}
	}

	private void setData() {
		// With no locations, the totals are zeroed, the graph and list are cleared and lblMessage is
		// hidden.
		List locations = new ArrayList<>();
		// Only Locations may be null or empty here; Data and Data.DataChart are dereferenced
		// directly.
		if (Data.DataChart.Locations != null && Data.DataChart.Locations.size() > 0) {
			locations.addAll(Data.DataChart.Locations);
			// Locations are ordered with SortMustering before the graph adapter receives them.
			Collections.sort(locations, new SortMustering());

			MusteringGraphAdapter adapter = new MusteringGraphAdapter(MusteringDashboard.this, locations);
			lstGraph.setAdapter(adapter);

			lblTotalMissing.setText(String.valueOf(Data.DataChart.TotalMissing.intValue()));
			lblTotalPresent.setText(String.valueOf(Data.DataChart.TotalPresent.intValue()));
			lblTotalExpected.setText(String.valueOf(Data.DataChart.TotalExpected.intValue()));

			// The list is rebound to the present or missing set chosen by btnToggle after each fetch.
			Rebind(btnToggle.getTag().toString().equals("Present"));

			// Visibility is reapplied from btnSearch's tag because a failed fetch hides every
			// view. A later successful refresh therefore restores the mode the user was in.
			if (btnSearch.getTag().toString().equals("Graph")) {
				lstGraph.setVisibility(View.VISIBLE);
				lstMustering.setVisibility(View.GONE);
				search.setVisibility(View.GONE);
				layoutShowView.setVisibility(View.GONE);
			} else {
				lstGraph.setVisibility(View.GONE);
				lstMustering.setVisibility(View.VISIBLE);
				search.setVisibility(View.VISIBLE);
				layoutShowView.setVisibility(View.VISIBLE);
			}

			lblMessage.setVisibility(View.GONE);
		} else {
			lblTotalMissing.setText("0");
			lblTotalPresent.setText("0");
			lblTotalExpected.setText("0");
			lstGraph.setAdapter(null);
			lstMustering.setAdapter(null);
			lblMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a new cursor adapter over the repository rows for the chosen status. The old
	 * adapter's cursor is released with changeCursor(null) only after the new adapter is attached,
	 * so the list is not left bound to a closed cursor.
	 */
	public void Rebind(final Boolean status) {
		MusteringAdapter oldAdapter = (MusteringAdapter) lstMustering.getAdapter();
		MusteringAdapter adapter = new MusteringAdapter(MusteringDashboard.this,
				memberRepo.SelectByViewID_MemberStatus(CODES.VIEW_MUSTERING,
						status ? Member.MemberStatus.Present : Member.MemberStatus.Missing), 0, status);
		adapter.setView(status);
		lstMustering.setAdapter(adapter);
		if (oldAdapter != null) {
			oldAdapter.changeCursor(null);
		}

		// The provider captures status, so typed text searches only the set currently shown. Each
		// toggle or fetch installs a new adapter with its own provider.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return memberRepo.SelectByViewID_MemberStatus_Constraint(CODES.VIEW_MUSTERING, status
						? Member.MemberStatus.Present : Member.MemberStatus.Missing, constraint.toString());
			}
		});
	}

	/**
	 * serverStatus links the two threads. doInBackground sets it and onPostExecute reads it. "OK"
	 * means success. A leading "*" marks a message from the server, and the "*" is stripped before
	 * display. Any other value is a localised error string.
	 */
	private class FetchData extends AsyncTask<Void, Integer, Void> {

		String serverStatus;

		private final CustomAlertDialog dialog = new CustomAlertDialog(MusteringDashboard.this, 5);

		/**
		 * Starts on the base server URL; doInBackground replaces it with the dashboard endpoint
		 * before posting.
		 */
		WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			// Cancelling the dialog shuts down the connection manager of the client in use, then
			// replaces webService with a fresh instance on the base URL.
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
			// The totals are reset first so the error path shows zeros; setData overwrites them on
			// success.
			lblTotalMissing.setText("0");
			lblTotalPresent.setText("0");
			lblTotalExpected.setText("0");
			if (serverStatus.equals("OK")) {
				setData();
			} else {
				lstGraph.setAdapter(null);
				lstMustering.setAdapter(null);
				lstGraph.setVisibility(View.GONE);
				lstMustering.setVisibility(View.GONE);
				search.setVisibility(View.GONE);
				layoutShowView.setVisibility(View.GONE);

				// For example, "*Site not found" is shown as "Site not found"; strings without the
				// prefix are shown unchanged.
				lblMessage.setText(serverStatus.startsWith("*") ? serverStatus.substring(1) : serverStatus);
				lblMessage.setVisibility(View.VISIBLE);
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Any exception in the block lands in the catch and reports invalid_server_response.
			// That includes a JSON parse failure, a null response, or a throw after the old rows
			// were deleted.
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// Either Wi-Fi or mobile data must be connected.
				if (networkInfo.isConnected() || (mNetworkInfo != null && mNetworkInfo.isConnected())) {
					// Progress value 1 switches the dialog text to "Fetching Data" in
					// onProgressUpdate.
					publishProgress(1);
					serverStatus = "";

					// Webservice for the mustering dashboard data
					webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL)
							+ "/api/Mustering/GetDashboardData/");

					// Set APIKey
					String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
					String siteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

					webService.ApiKey = APIKey;
					webService.site = siteId;

					// Object to store the request params
					GeneralRequest request = new GeneralRequest();

					String response = webService.webInvoke("POST", request);

					// Both this text and an empty JSON object map to the no-server-communication
					// message.
					if (response.contains("File or directory not found")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}

					if (response.equals("{}")) {
						serverStatus = getString(R.string.no_server_communication);

						return null;
					}

					// _Gson
					Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();

					// Parse the Mustering dashboard
					Type mTypeMusteringList = new TypeToken<MusteringDashboardResponse>() {
					}.getType();
					MusteringDashboardResponse ws = gson.fromJson(response, mTypeMusteringList);

					// A non-200 status keeps the server's message, prefixed with "*" so
					// onPostExecute shows it as is.
					if (ws.status != 200) {
						serverStatus = "*" + ws.message;
						return null;
					}

					// Data is assigned on the background thread and read by setData on the UI
					// thread once onPostExecute runs.
					Data = ws.Data;

					final String urlImageFormat = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL)
							+ "//Controls/DisplayImage.ashx?Id=%1$s&Table=Attachemnt";

					// Earlier mustering rows are deleted first, so the repository holds only
					// members from this response.
					memberRepo.DeleteByViewId(CODES.VIEW_MUSTERING);

					List<Member> Present = new ArrayList<>();
					List<Member> Missing = new ArrayList<>();

					for (MusteringDashboardResponse.ResponseMember mustered : ws.Data.DataList) {
						Member newMember = new Member();

						// The whole FullName goes into FirstName with an empty LastName. A null
						// ShiftName becomes "No Shift". ActionDate is parsed into both
						// ModifiedDate and ActionDate.
						newMember.ItemId = mustered.ItemId;
						newMember.FirstName = mustered.FullName;
						newMember.LastName = "";
						newMember.Location = mustered.LocationName;
						newMember.ItemTypeName = mustered.Category;
						newMember.ItemDescription = mustered.ShiftName == null ? "No Shift" : mustered.ShiftName;
						newMember.ModifiedDate = Utils.parseIsoUtc(dbHelper, mustered.ActionDate);

						newMember.ActionDate = Utils.parseIsoUtc(dbHelper, mustered.ActionDate);

						// IsMustering true files the member as present; anything else files it as
						// missing.
						if (mustered.IsMustering) {
							Present.add(newMember);
						} else {
							Missing.add(newMember);
						}
					}

					// Both sets are written under the same view id, each tagged with the status
					// that Rebind later queries.
					memberRepo.Create(Present, CODES.VIEW_MUSTERING, Member.MemberStatus.Present);
					memberRepo.Create(Missing, CODES.VIEW_MUSTERING, Member.MemberStatus.Missing);

					// Call the Garbage Collector
					System.gc();

					// "OK" is set only after both writes succeed.
					serverStatus = "OK";
				} else {
					serverStatus = getString(R.string.no_internet_connection);
				}
			} catch (Exception ex) {
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			if (progress[0] == 1) {
				dialog.setTitleText("Fetching Data");
				dialog.setContentText("Please wait...");
			}
		}
	}
}
