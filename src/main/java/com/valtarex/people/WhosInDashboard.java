/*
 * Shows a who-is-in dashboard: it fetches the current occupancy from the server, stores the
 * members locally and displays the counts as productive and unproductive graphs plus a filterable
 * member list. onCreate builds the two-tab layout and starts a FetchData task. In the background
 * the task POSTs the request, parses the JSON with Gson, replaces the stored members for
 * VIEW_WHOS_IN, and fills Data and shifts. On success it calls LoadActiveShifts and then setData,
 * which binds both graphs and calls Rebind for the list. The activity's shared state is Data,
 * shifts, currentShift and btnSearch's tag, which holds the current view mode.
 */
package com.valtarex.people;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.SpinnerAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.WhoIsInGraphAdapter;
import com.valtarex.adapters.WhosInAdapter;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.MemberRepository;
import com.valtarex.sort.SortWhoIsIn;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.Member;
import com.valtarex.sync.Member.MemberStatus;
import com.valtarex.sync.WebService;
import com.valtarex.sync.WhosInDashboardResponse;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WhosInDashboard extends BaseActivity implements
		View.OnClickListener, OnQueryTextListener {

	SearchView search;
	ListView lstWhosIn, lstUnProductive, lstProductive;
	Spinner spShifts;
	Button btnSearch;
	TextView lblMessage, lblRefresh, lblTotalPresent, lblUnProductive,
			lblProductive;
	TabHost tabHost;
	Boolean isScaled = false;
	SpinnerAdapter shiftAdapter;
	LinearLayout layoutGraph, layoutList, layoutSwitch;
	int ColorBlue, ColorOrange, ColorTransparent;
	/**
	 * Empty until the first setData call turns it into "All Shifts". After that, only a spinner
	 * selection changes it, and the value survives refreshes so LoadActiveShifts can restore the
	 * selection.
	 */
	String currentShift = "";
	String checked, unchecked;
	/**
	 * Holds the last successful response payload; setData reads it again each time the shift
	 * spinner changes.
	 */
	WhosInDashboardResponse.ResponseData Data;
    /**
     * Distinct shift names from the last successful fetch, in first-seen order; LoadActiveShifts
     * needs it filled before it runs.
     */
    List<String> shifts;

	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	/**
	 * Shares dbHelper, so settings and stored members go through the same helper.
	 */
	MemberRepository memberRepo = new MemberRepository(dbHelper);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_whosin_dashboard);
		ExceptionHandler.Set(this);

		ColorBlue = getResources().getColor(R.color.label);
		ColorOrange = getResources().getColor(R.color.labelhighlight);
		ColorTransparent = getResources().getColor(R.color.float_transparent);
		checked = getResources().getString(R.string.icon_check_square);

		unchecked = getResources().getString(R.string.icon_uncheck_square);

		lblRefresh = (TextView) findViewById(R.id.lblRefresh);
		lblRefresh.setOnClickListener(this);
		lblMessage = (TextView) findViewById(R.id.lblMessage);
		lblTotalPresent = (TextView) findViewById(R.id.lblTotalPresent);
		layoutGraph = (LinearLayout) findViewById(R.id.layoutGraph);
		layoutList = (LinearLayout) findViewById(R.id.layoutList);
		layoutSwitch = (LinearLayout) findViewById(R.id.layoutSwitch);

		tabHost = (TabHost) findViewById(R.id.tabHost);
		tabHost.setup();

		// create tabs
		TabSpec spec1 = tabHost.newTabSpec("UnProductive");
		spec1.setIndicator("UnProductive");
		spec1.setContent(R.id.tabUnProductive);

		TabSpec spec2 = tabHost.newTabSpec("Productive");
		spec2.setIndicator("Productive");
		spec2.setContent(R.id.tabProductive);

		// add tabs
		tabHost.addTab(spec1);
		tabHost.addTab(spec2);

		// Style the tabs and their titles
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			// Every tab first gets the unselected background; tab 0 is then repainted as selected
			// below.
			tabHost.getTabWidget()
					.getChildAt(i)
					.setBackground(
							getResources().getDrawable(
									R.drawable.tab_not_selected));

			View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
			if (tabView != null) {
				View title = tabView.findViewById(android.R.id.title);
				if (title instanceof TextView) {
					TextView tv = (TextView) title;
					tv.setGravity(Gravity.CENTER);
					tv.setSingleLine(false);
					title.getLayoutParams().height = LayoutParams.MATCH_PARENT;
					title.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				}
			}

		}

		// Marks tab 0 as initially selected with the red drawable, matching what onTabChanged uses
		// for tab 0.
		tabHost.getTabWidget().setCurrentTab(0);
		tabHost.getTabWidget()
				.getChildAt(0)
				.setBackground(
						getResources().getDrawable(
								R.drawable.tab_selected_red));
		tabHost.getTabWidget().getChildAt(0).setFocusable(false);

		// Highlight the selected tab
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0) {
				// Resets every tab on each change, so only the newly current tab keeps a selected
				// background.
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
					tabHost.getTabWidget()
							.getChildAt(i)
							.setBackground(
									getResources().getDrawable(
											R.drawable.tab_not_selected));

				}
				// Tab 0 (UnProductive) uses the red selected drawable; any other tab uses the
				// plain one.
				if (tabHost.getCurrentTab() == 0) {

					tabHost.getTabWidget()
							.getChildAt(0)
							.setBackground(
									getResources().getDrawable(
											R.drawable.tab_selected_red));

				} else {
					tabHost.getTabWidget()
							.getChildAt(tabHost.getCurrentTab())
							.setBackground(
									getResources().getDrawable(
											R.drawable.tab_selected));
				}

			}
		});

		lblUnProductive = (TextView) tabHost.getTabWidget().getChildAt(0)
				.findViewById(android.R.id.title);
		// The tag holds a format string that setData fills with the count, e.g. UnProCount 7 gives
		// "UnProductive\n 7 ".
		lblUnProductive.setTag("UnProductive\n %1$d ");
		lblProductive = (TextView) tabHost.getTabWidget().getChildAt(1)
				.findViewById(android.R.id.title);
		lblProductive.setTag("Productive\n %1$d ");

		lstProductive = (ListView) findViewById(R.id.lstProductive);
		lstUnProductive = (ListView) findViewById(R.id.lstUnProductive);
		lstWhosIn = (ListView) findViewById(R.id.lstWhosIn);

		spShifts = (Spinner) findViewById(R.id.spShifts);

		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		// The tag "Graph" or "List" records which view is showing; onClick, onBackPressed and
		// setData all branch on it.
		btnSearch.setTag("Graph");

		search = (SearchView) findViewById(R.id.search);
		// Forces the SearchView's inner text and hint to white by walking its TextView children.
		for (TextView tv : Utils.findChildrenByClass(search, TextView.class)) {
			tv.setTextColor(Color.WHITE);
			tv.setHintTextColor(Color.WHITE);

		}
		search.setOnQueryTextListener(this);
		// Loads data as soon as the screen is built; the lists stay empty until the task finishes.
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

		// The settings item is consumed without any further action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Each refresh starts a new FetchData task, since an AsyncTask instance can run only once.
		if (v.getId() == R.id.lblRefresh)
			new FetchData().execute();
		else if (v.getId() == R.id.btnSearch) {
			// Toggles the view: in graph mode the button switches to the list, in list mode back
			// to the graph.
			if (btnSearch.getTag().toString().equals("Graph"))
				SwitchView(true);
			else
				SwitchView(false);
		}
	}

	@Override
	public void onBackPressed() {
		// In list mode, Back returns to the graph view instead of closing the activity.
		if (btnSearch.getTag().toString().equals("List"))
			SwitchView(false);
		else
			finish();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		search.clearFocus();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filtering runs through the FilterQueryProvider that Rebind installs. The null check
		// covers the time before the first successful load and after a failed one clears the list.
		if (lstWhosIn.getAdapter() != null)
			((WhosInAdapter) lstWhosIn.getAdapter()).getFilter().filter(newText);
		return true;
	}

	/**
	 * The button text always names the view the user can switch to, and the tag names the view now
	 * showing.
	 */
	private void SwitchView(boolean isList) {
		if (isList) {
			btnSearch.setText(getString(R.string.GraphView));
			btnSearch.setTag("List");
			layoutGraph.setVisibility(View.GONE);
			layoutList.setVisibility(View.VISIBLE);
		} else {
			btnSearch.setText(getString(R.string.ListView));
			btnSearch.setTag("Graph");
			layoutGraph.setVisibility(View.VISIBLE);
			layoutList.setVisibility(View.GONE);
		}

	}

	/**
	 * Runs one server round trip. doInBackground leaves its outcome in serverStatus, and
	 * onPostExecute reads it on the UI thread.
	 */
	private class FetchData extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(
				WhosInDashboard.this, 5);
		WebService webService;
		String serverStatus;

		/**
		 * Creates a client with the base URL, so the cancel handler has something to shut down
		 * even before doInBackground replaces it.
		 */
		public FetchData() {
			webService = new WebService(dbHelper
					.getValue(SettingKey.ServerURL));
		}

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			// Cancelling shuts down whichever client webService points to at that moment and
			// cancels the task. AsyncTask then skips onPostExecute.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling shuts down the connection manager of the client in use and
					// cancels the task.
					webService.httpClient.getConnectionManager()
							.closeExpiredConnections();
					webService.httpClient.getConnectionManager().shutdown();
					FetchData.this.cancel(true);
				}
			});

		}

		@Override
		protected void onPostExecute(Void result) {
			lblTotalPresent.setText("0");
			// Only "OK" counts as success; every error path leaves a different message in
			// serverStatus.
			if (serverStatus.equals("OK")) {
                // LoadActiveShifts must come first because setData's later reads of currentShift
                // depend on the restored spinner state.
                LoadActiveShifts();
                setData();
			} else {

                // On failure, all three lists are unbound and hidden and lblMessage is shown in
                // place of the dashboard.
                lstProductive.setAdapter(null);
                lstUnProductive.setAdapter(null);
                lstWhosIn.setAdapter(null);

                lstProductive.setVisibility(View.GONE);
                lstUnProductive.setVisibility(View.GONE);
                lstWhosIn.setVisibility(View.GONE);
                layoutSwitch.setVisibility(View.GONE);
                lblMessage.setVisibility(View.VISIBLE);

            }
			// Dismisses the dialog only if it is still showing.
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// The request goes ahead when Wi-Fi or mobile data is connected.
				if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {

					// Switches the dialog text to "Fetching Data" through onProgressUpdate.
					publishProgress(1);
					serverStatus = "";

                    // Replaces the constructor's client with one aimed at the dashboard endpoint,
                    // with the API key and selected site attached.
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/WhoIsIn/GetWhoIsInDashboard/");
                    String apiKey = dbHelper.getValue(SettingKey.APIKey);
                    String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                    webService.ApiKey = apiKey;
                    webService.site = site;
                    GeneralRequest param = new GeneralRequest();
                    String content = webService.webInvoke("POST", param);

					// A body containing "File or directory not found", or exactly "{}", is treated
					// as no server communication and parsing is skipped.
					if (content.contains("File or directory not found")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}
					if (content.equals("{}")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}

                    // Registers the project's date deserializer so that Date fields in the
                    // response are parsed by it.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
                            .create();
                    Type stringType = new TypeToken<WhosInDashboardResponse>() {}.getType();
					WhosInDashboardResponse response = gson.fromJson(content, stringType);

					// An application-level status other than 200 yields "*" plus the server's
					// message, which onPostExecute treats as failure.
					if (response.status != 200) {
						serverStatus = "*" + response.message;
						return null;
					}

                    // Rebuilt on every successful fetch, so shift names that have disappeared drop
                    // out of the spinner.
                    shifts = new ArrayList<String>();
					Data = response.Data;
					String attachemntURL = dbHelper.getValue(SettingKey.ServerURL) + "//Controls/DisplayImage.ashx?Id=%1$s&Table=Attachemnt";
					// The old rows for this view are deleted before inserting, so the store holds
					// only the members from this response.
					memberRepo.DeleteByViewId(CODES.VIEW_WHOS_IN);
					List<Member> lst = new ArrayList<Member>();
					for (WhosInDashboardResponse.ResponseMember m:response.Data.DataList) {
						Member newMember = new Member();
						newMember.ItemId = m.ItemID;
						newMember.FirstName = m.FullName;
						newMember.LastName = "";
						newMember.Location = m.LocationName;
						newMember.ItemTypeName = m.CategoryName;
						// A null ShiftName becomes "No Shift". For shifts A, null, A the list ends
						// up as ["A", "No Shift"].
						newMember.ItemDescription = (m.ShiftName==null) ? "No Shift" : m.ShiftName;
						if (!shifts.contains(newMember.ItemDescription))
							shifts.add(newMember.ItemDescription);
						newMember.ActionDate = Utils.parseIsoUtc(dbHelper, m.OccupancyDateTime);
						newMember.IsFacilityOut = m.Status;
						lst.add(newMember);
					}

					// Every fetched member is stored with status Present.
					memberRepo.Create(lst, CODES.VIEW_WHOS_IN, Member.MemberStatus.Present);
					System.gc();
					serverStatus = "OK";
				} else {
					serverStatus = getString(R.string.no_internet_connection);
				}
			} catch (Exception ex) {
				// Any exception, including a parse failure or a null field in the response, is
				// reported as an invalid server response.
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

	/**
	 * Called after each successful fetch and on each spinner change. The graph totals always use
	 * all of Data.DataChart; only the list built by Rebind depends on currentShift.
	 */
	private void setData() {

		int UnProCount = 0, ProCount = 0;
		List<WhosInDashboardResponse.ResponseDataChart> lstUnPacount = new ArrayList<WhosInDashboardResponse.ResponseDataChart>();
		List<WhosInDashboardResponse.ResponseDataChart> lstPacount = new ArrayList<WhosInDashboardResponse.ResponseDataChart>();

		// With no chart data, the labels are zeroed and the graphs stay empty. Rebind and the
		// visibility updates still run.
		if (Data.DataChart == null || Data.DataChart.size() <= 0) {
			lblTotalPresent.setText("0");
			lblUnProductive.setText(String.format(lblUnProductive.getTag().toString(), 0));
			lblProductive.setText(String.format(lblProductive.getTag().toString(), 0));
		}

		if (Data.DataChart != null)
		for (WhosInDashboardResponse.ResponseDataChart rd : Data.DataChart) {
			if (rd.ProductivityZone) {
				// A row counts both entrance kinds. WithEntrance 3 and WithoutEntrance 2 in a
				// productivity zone add 5 to ProCount.
				ProCount += (rd.WithEntrance + rd.WithoutEntrance);
				lstPacount.add(rd);
			} else {
				UnProCount += (rd.WithEntrance + rd.WithoutEntrance);
				lstUnPacount.add(rd);
			}
		}

		sharedRespository.sortAsc = false;
		Collections.sort(lstUnPacount, new SortWhoIsIn());
		Collections.sort(lstPacount, new SortWhoIsIn());

		WhoIsInGraphAdapter UnProAdapter = new WhoIsInGraphAdapter(this,
				lstUnPacount);
		lstUnProductive.setAdapter(UnProAdapter);

		WhoIsInGraphAdapter ProAdapter = new WhoIsInGraphAdapter(this,
				lstPacount);
		lstProductive.setAdapter(ProAdapter);

		// The first call maps the empty shift to "All Shifts", which makes Rebind take the
		// unfiltered query.
		if (currentShift.equals(""))
			currentShift = "All Shifts";

		lblTotalPresent.setText(String.valueOf(UnProCount + ProCount));
		lblUnProductive.setText(String.format(lblUnProductive.getTag()
				.toString(), UnProCount));
		lblProductive.setText(String.format(lblProductive.getTag().toString(),
				ProCount));

		// Rebuilds the member list for the current shift with present set to true.
		Rebind(true);

		lstProductive.setVisibility(View.VISIBLE);
		lstUnProductive.setVisibility(View.VISIBLE);
		lstWhosIn.setVisibility(View.VISIBLE);

		// Restores whichever view mode the tag records, because a refresh must not switch the
		// user's view.
		if (btnSearch.getTag().toString().equals("Graph")) {
			layoutGraph.setVisibility(View.VISIBLE);
			layoutList.setVisibility(View.GONE);
			layoutSwitch.setVisibility(View.VISIBLE);
			lblMessage.setVisibility(View.GONE);
		} else {
			layoutGraph.setVisibility(View.GONE);
			layoutList.setVisibility(View.VISIBLE);
			layoutSwitch.setVisibility(View.VISIBLE);
			lblMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * "All Shifts" loads every flagged member of the view. Any other shift queries by status and
	 * shift name, using Present when present is true and Absent otherwise.
	 */
	public void Rebind(Boolean present) {

        WhosInAdapter lstAdapter;
        if (currentShift.equals("All Shifts"))
            lstAdapter = new WhosInAdapter(this, memberRepo.SelectByViewID_Flag(CODES.VIEW_WHOS_IN, true), 0, present);
        else
		    lstAdapter = new WhosInAdapter(this,
				    memberRepo.SelectByViewID_MemberStatus(CODES.VIEW_WHOS_IN, (present) ? MemberStatus.Present : MemberStatus.Absent, currentShift),
				    0, present);


		lstAdapter.setView(present);
		// The new adapter is installed before the old one's cursor is dropped, so the list never
		// points at a released cursor.
		WhosInAdapter oldAdapter = (WhosInAdapter) lstWhosIn.getAdapter();
		lstWhosIn.setAdapter(lstAdapter);
		if (oldAdapter != null)
			oldAdapter.changeCursor(null);

		// Search text is matched against the whole view with the flag set to true; this query does
		// not take currentShift.
		lstAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
			@Override
			public Cursor runQuery(CharSequence constrain) {
				return memberRepo.SelectByViewID_Flag_Constraint(CODES.VIEW_WHOS_IN, true, constrain.toString());
			}
		});



	}

	/**
	 * Builds the spinner list as "All Shifts" followed by the fetched shifts. Must run after
	 * shifts is filled, or addAll fails on null.
	 */
	public void LoadActiveShifts()
    {
        List<String> shiftsList = new ArrayList<String>();
        shiftsList.add("All Shifts");
        shiftsList.addAll(shifts);

        shiftAdapter = new SpinnerAdapter(WhosInDashboard.this,
                android.R.layout.simple_spinner_item, shiftsList);
        spShifts.setAdapter(shiftAdapter);
        spShifts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // While shiftAdapter.init is set, a selection event only clears the flag and does
                // not reload. After that, each selection sets currentShift and calls setData.
                if (shiftAdapter.init)
                {
                    shiftAdapter.init = false;
                } else
                {
                    shiftAdapter.selected = i;
                    currentShift = shiftAdapter.getItem(i);
                    spShifts.setTag(currentShift);
                    setData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // After a refresh, reselects the shift chosen before. This is skipped on the first load,
        // when currentShift is still empty.
        if (!currentShift.equals("")) {
            int pos = shiftAdapter.positionOfIndexText(currentShift);
            shiftAdapter.selected = pos;
            spShifts.setSelection(pos);
            spShifts.setTag(currentShift);
        }

    }
}
