/*
 * Shows, for one chosen location, how many members in each category are allocated or idle, with
 * overall totals, using figures fetched from a server. On start the saved location (or the first
 * local one) is put in txtLocation, whose tag holds its id, and FetchData runs. FetchData posts
 * that id plus every descendant id, found by walking the local location table, and hands the reply
 * to setData, which fills lstGraph and the total labels. Touching the location field runs
 * LoadLocations to refresh the local table, then BuildLocationTree to show a picker dialog. A pick
 * reaches onClickCheckBox, which saves the choice and fetches again.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.CategoryGraphAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.sort.SortCategory;
import com.valtarex.sync.CategoryDashboardData;
import com.valtarex.sync.CategoryData;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.ResponseCategory;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * The AsyncTasks below read and replace these fields directly, so their state is shared between
 * the UI thread and background work.
 */
public class CategoryDashboard extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	int ColorBlue;
	int ColorOrange;
	int ColorTransparent;
	/**
	 * ListData, ListIds and tempList are parallel: index k holds the name, id and tree depth of
	 * the same location, in depth-first order, so tree node k matches entry k.
	 */
	ArrayList<String> ListData;
	ArrayList<String> ListIds;
	TextView lblMessage;
	TextView lblRefresh;
	TextView lblTotalAllocated;
	TextView lblTotalIdle;
	TextView lblTotalPresent;
	ListView lstGraph;
	AlertDialog pwDialog;
	ArrayList<String> tempList;
	EditText txtLocation;
	private SimpleStandardAdapter simpleAdapter;
	private final Set<Long> selected = new HashSet<Long>();
	private TreeStateManager<Long> manager = null;
	private TreeViewList treeView;
	/**
	 * Touching the location field sets this to 1, and onClickCheckBox applies a picked node only
	 * when it is 1.
	 */
	int selectedControl = 0;
	Boolean isScaled = false;
	/**
	 * FetchData replaces this list before each walk so ids from an earlier fetch are not sent
	 * again.
	 */
	List<String> tempChildren = new ArrayList<String>();
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_category_dashboard);
		ExceptionHandler.Set(this);
		ColorBlue = this.getResources().getColor(R.color.label);
		ColorOrange = this.getResources().getColor(R.color.labelhighlight);
		ColorTransparent = this.getResources().getColor(R.color.float_transparent);
		txtLocation = ((EditText) findViewById(R.id.txtLocation));
		txtLocation.setOnTouchListener(this);
		lblRefresh = ((TextView) findViewById(R.id.lblRefresh));
		lblRefresh.setOnClickListener(this);
		lblTotalPresent = ((TextView) findViewById(R.id.lblTotalPresent));
		lblTotalAllocated = ((TextView) findViewById(R.id.lblTotalAllocated));
		lblTotalIdle = ((TextView) findViewById(R.id.lblTotalIdle));
		lblMessage = ((TextView) findViewById(R.id.lblMessage));
		lstGraph = (ListView) findViewById(R.id.lstGraph);
		// With no local locations nothing is selected or fetched, and the location tag stays null.
		List<inv_Location> locations = locationRepo.SelectAll();
		if (locations.size() >= 1) {
			String selectedLocation = dbHelper.getValue(SettingKey.ReceiveLocation);
			// A missing or empty saved setting is seeded with the first location's id.
			if (selectedLocation == null || selectedLocation.isEmpty()) {
				long siteId = locations.get(0).Id;
				selectedLocation = String.valueOf(siteId);
				dbHelper.setValue(SettingKey.ReceiveLocation, selectedLocation);
			}
			inv_Location selectedLoc = locationRepo.SelectByLocationId(selectedLocation);
			// A result whose Id is null is treated as not found: the code falls back to the first
			// location and overwrites the saved setting.
			if (selectedLoc.Id == null) {
				selectedLoc = locations.get(0);
				dbHelper.setValue(SettingKey.ReceiveLocation, String.valueOf(selectedLoc.Id));
			}
			txtLocation.setText(selectedLoc.Name);
			// The tag carries the location id that FetchData sends as StieRowID.
			txtLocation.setTag(selectedLoc.Id);
			new FetchData().execute();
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
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Only ACTION_DOWN starts a load, so one touch gesture gives one load. Returning true
		// consumes every touch, so the EditText's own touch handling never runs.
		if (v.getId() == R.id.txtLocation && action == MotionEvent.ACTION_DOWN) {
			selectedControl = 1;
			sharedRespository.FieldId = txtLocation.getTag();
			new LoadLocations().execute();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lblRefresh) {
			// The tag is null only when onCreate found no locations, so refresh does nothing then.
			if (txtLocation.getTag() != null) {
				new FetchData().execute();
			}
		}
	}

	/**
	 * Builds one row per category name, pairing index i of Categories with index i of the first
	 * location's AllocatedCount and IdleCount lists. The row's member count is their sum:
	 * allocated 3 and idle 2 gives 5. When Locations is null or empty, every row gets zeros. The
	 * totals come from the server's own totals, not from adding up rows.
	 */
	private void setData(CategoryData data) {
		List<ResponseCategory> list = new ArrayList<ResponseCategory>();
		int totalMemebrs;
		int totalAllocated;
		int totalIdle;

		int i = -1;
		for (String cat : data.Categories) {
			i++;
			ResponseCategory obj = new ResponseCategory();
			// A null category name becomes an empty string, so sorting and display get a non-null
			// name.
			if (cat == null) {
				cat = "";
			}
			obj.CategoryName = cat;
			if (data.Locations != null && data.Locations.size() > 0) {
				obj.MemebrsCount = data.Locations.get(0).AllocatedCount.get(i) + data.Locations.get(0).IdleCount.get(i);
				obj.AllocatedCount = data.Locations.get(0).AllocatedCount.get(i);
				obj.IdleCount = data.Locations.get(0).IdleCount.get(i);
			} else {
				obj.MemebrsCount = 0L;
				obj.AllocatedCount = 0L;
				obj.IdleCount = 0L;
			}
			list.add(obj);
		}
		totalMemebrs = data.TotalMemebrs.intValue();
		totalAllocated = data.TotalAllocated.intValue();
		totalIdle = data.TotalIdle.intValue();
		// With no categories it returns before touching the views, so the labels keep the "0" set
		// by FetchData and the list and message keep their previous visibility.
		if (list.size() == 0) {
			return;
		}

		Collections.sort(list, new SortCategory());

		final CategoryGraphAdapter adapter = new CategoryGraphAdapter(this, list);
		lstGraph.setAdapter(adapter);
		lblTotalPresent.setText(String.valueOf(totalMemebrs));
		lblTotalAllocated.setText(String.valueOf(totalAllocated));
		lblTotalIdle.setText(String.valueOf(totalIdle));
		lstGraph.setVisibility(View.VISIBLE);
		lblMessage.setVisibility(View.GONE);
		lblTotalPresent.setText(String.valueOf(totalMemebrs));
	}

	/**
	 * The view's tag is expected to be a NodeInfo. The picker dialog is dismissed before the
	 * choice is applied. A null view, for example after a cancel with no recorded node, returns at
	 * once.
	 */
	public void onClickCheckBox(View view) {
		if (view == null) {
			return;
		}
		SimpleStandardAdapter.NodeInfo info = (SimpleStandardAdapter.NodeInfo) view.getTag();
		pwDialog.dismiss();
		if (selectedControl == 1) {
			txtLocation.setText(info.name);
			txtLocation.setTag(info.id);
			// Saving the pick as ReceiveLocation makes the next onCreate open on this location.
			dbHelper.setValue(DatabaseHelper.SettingKey.ReceiveLocation, txtLocation.getTag().toString());
			new FetchData().execute();
		}
	}

	// Recursively appends the children of a location with their tree level
	public void PopulateLocationTree(String rootId, int level) {
		List<inv_Location> locationsList = locationRepo.SelectByLocationParentId(String.valueOf(rootId));
		// level is raised once before the loop, so every child of a node gets the parent's level
		// plus one: root 0, children 1, grandchildren 2. Each child is appended before its own
		// subtree, giving pre-order.
		int rootSpace = ++level;
		for (inv_Location inv_Location : locationsList) {
			tempList.add(String.valueOf(level));
			ListIds.add(String.valueOf(inv_Location.Id));
			ListData.add(inv_Location.Name);
			PopulateLocationTree(String.valueOf(inv_Location.Id), rootSpace);
		}
	}

	// Recursively collects the ids of all descendants of a location
	public void FindChildren(String rowId) {
		// Adds descendants in pre-order without depth. Each id is appended before its children are
		// searched.
		List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(rowId));
		for (inv_Location inv_Location : locations) {
			tempChildren.add(String.valueOf(inv_Location.Id));
			FindChildren(String.valueOf(inv_Location.Id));
		}
	}

	/**
	 * The background step reads the local tree under SelectedSiteId into the parallel lists.
	 * onPostExecute turns those depths into tree nodes and shows the picker.
	 */
	private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {

		private final CustomAlertDialog dialog = new CustomAlertDialog(CategoryDashboard.this, 5);

		protected void onPreExecute() {
			this.dialog.setTitleText("Loading...");
			this.dialog.setContentText("Locations");
			this.dialog.setCancelable(false);
			dialog.show();
		}

		protected Void doInBackground(Void... params) {
			String selectedSiteId = dbHelper.getValue(SettingKey.SelectedSiteId);
			// Clearing the shared view means a cancel before a new node is recorded passes null to
			// onClickCheckBox, which then does nothing.
			sharedRespository.view = null;
			// New lists on every run keep entries from an earlier tree from piling up.
			ListIds = new ArrayList<String>();
			ListData = new ArrayList<String>();
			tempList = new ArrayList<String>();
			inv_Location inv_Location = locationRepo.SelectByLocationId(selectedSiteId);
			List<inv_Location> categories = new ArrayList<inv_Location>();
			// Only the site location is the root. If the lookup returns null, the lists stay empty
			// and the dialog shows an empty tree.
			if (inv_Location != null) {
				categories.add(inv_Location);
			}
			for (inv_Location locations : categories) {
				tempList.add(String.valueOf(0));
				ListIds.add(String.valueOf(locations.Id));
				ListData.add(locations.Name);
				PopulateLocationTree(String.valueOf(locations.Id), 0);
			}
			System.gc();
			return null;
		}

		protected void onPostExecute(Void result) {
			manager = new InMemoryTreeStateManager<Long>();
			final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
			int ROOT = 0;
			int defaultVisibleLevel = 0;
			// Node ids are list positions 0..n-1, so they index straight into ListIds and
			// ListData. Pre-order depths from PopulateLocationTree give the sequence this builder
			// needs. Depths 0,1,2,1 give nodes 0 to 3 with a maximum of 2, so the adapter is told
			// 3 levels.
			for (String node : tempList) {
				treeBuilder.sequentiallyAddNextNode((long) ROOT, Integer.valueOf(node));
				if (Integer.valueOf(node) > defaultVisibleLevel) {
					defaultVisibleLevel = Integer.valueOf(node);
				}
				ROOT++;
			}
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CategoryDashboard.this);
			LayoutInflater inflater = LayoutInflater.from(CategoryDashboard.this);
			View inflatedView = inflater.inflate(R.layout.tree_view, null, false);
			treeView = (TreeViewList) inflatedView.findViewById(R.id.mainTreeView);
			alertDialogBuilder.setView(inflatedView);
			alertDialogBuilder.create();
			alertDialogBuilder.setOnCancelListener(this);
			// show() returns the dialog it shows, kept in pwDialog so onClickCheckBox can dismiss
			// it.
			pwDialog = alertDialogBuilder.show();
			simpleAdapter = new SimpleStandardAdapter(CategoryDashboard.this, pwDialog, selected, manager, defaultVisibleLevel + 1, ListIds, ListData);
			treeView.setAdapter(simpleAdapter);

			treeView.setCollapsible(true);
			// Collapsing from the root leaves only top-level nodes visible at first.
			manager.collapseChildren(null);

			simpleAdapter.SetSelected(CategoryDashboard.this);

			// The loading dialog stays up until the picker is on screen.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		public void onProgressUpdate(Integer... progress) {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			onClickCheckBox(sharedRespository.view);
		}
	}

	/**
	 * Replaces the local location table with the server's list. On success it chains to
	 * BuildLocationTree; any other status is shown as a toast.
	 */
	private class LoadLocations extends AsyncTask<Void, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(CategoryDashboard.this, 5);
		int type;
		String serverStatus = "";

		protected void onPreExecute() {
			dialog.setTitleText("Loading");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(false);
			dialog.show();
		}

		protected void onPostExecute(Void result) {

			// doInBackground sets this exact text only on its success path.
			if (serverStatus.equals("Sync Complete")) {
				new BuildLocationTree().execute();
			} else {
				Utils.ShowToast(CategoryDashboard.this, serverStatus);
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String webApiUrl;

				final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				final NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (wifiInfo.isConnected() || (mobileInfo != null && mobileInfo.isConnected())) {

					serverStatus = "";
					this.publishProgress(1);

					// The default endpoint is swapped for GetChildsOfSites with site "-100"
					// whenever a site id is stored.
					webApiUrl = dbHelper.getValue(SettingKey.ServerURL) + "/api/Location/Get/";

					WebService webService = new WebService(webApiUrl);

					String apiKey;
					apiKey = dbHelper.getValue(SettingKey.APIKey);
					webService.ApiKey = apiKey;
					String selectedSiteId;
					selectedSiteId = dbHelper.getValue(SettingKey.SelectedSiteId);
					if (!selectedSiteId.equals("")) {
						webApiUrl = dbHelper.getValue(SettingKey.ServerURL) + "/api/Location/GetChildsOfSites?LocationRowId=null";
						webService = new WebService(webApiUrl);
						webService.ApiKey = apiKey;
						webService.site = "-100";
					}

					String getResponseJSON;

					GeneralRequest data = new GeneralRequest();

					getResponseJSON = webService.webInvoke("POST", data);

					// A not-found page or an empty JSON object both count as no server
					// communication.
					if (getResponseJSON.contains("File or directory not found")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}

					if (getResponseJSON.equals("{}")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}

					Gson gson = new Gson();

					Type type = new TypeToken<GeneralResponse>() {
					}.getType();

					GeneralResponse response = gson.fromJson(getResponseJSON, type);

					// The table is replaced only when at least one location comes back. An empty
					// list keeps the old rows but still reports success, so the tree is built from
					// the existing data.
					if (response.Location != null && response.Location.size() != 0) {
						this.publishProgress(2);

						// Delete runs before Create, so the table holds exactly the server's list.
						locationRepo.Delete();
						locationRepo.Create(response.Location);
					}
					serverStatus = "Sync Complete";
				} else {
					serverStatus = getString(R.string.no_internet_connection);
					return null;
				}
			} catch (Exception e) {
				serverStatus = getString(R.string.invalid_server_response);
			}

			return null;
		}

		/**
		 * Progress 1 is sent before the request, and 2 before the table is replaced.
		 */
		public void onProgressUpdate(Integer... progress) {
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
	 * Posts the selected location id and all its descendant ids to the dashboard endpoint. A
	 * status of "OK" sends the data to setData; any other status hides the list and shows
	 * lblMessage, and the status text itself is not displayed.
	 */
	private class FetchData extends AsyncTask<Void, Integer, Void> {
		String serverStatus;
		CategoryData categoryData;
		private final CustomAlertDialog dialog = new CustomAlertDialog(CategoryDashboard.this, 5);
		/**
		 * The cancel listener shuts down whichever WebService this field holds. doInBackground
		 * reassigns it, so a cancel during the request closes that request's connection manager
		 * before a fresh instance is built.
		 */
		WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

		protected void onPreExecute() {
			dialog.setTitleText("Connecting to server");
			dialog.setContentText("Please wait...");
			// Unlike the other loading dialogs, this one can be cancelled, which ends the request.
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

		protected void onPostExecute(Void result) {
			// Totals are reset first so a failure leaves zeros, not stale numbers.
			lblTotalPresent.setText("0");
			lblTotalAllocated.setText("0");
			lblTotalIdle.setText("0");
			if (serverStatus.equals("OK")) {
				setData(categoryData);
			} else {
				lstGraph.setAdapter(null);
				lstGraph.setVisibility(View.GONE);
				lblMessage.setVisibility(View.VISIBLE);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String webApiUrl;

				final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				final NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				if (wifiInfo.isConnected() || (mobileInfo != null && mobileInfo.isConnected())) {
					publishProgress(1);
					serverStatus = "";
					webApiUrl = dbHelper.getValue(SettingKey.ServerURL) + "/api/CategoryDashboard/GetAvailableResourcesAtSiteDashboard/";
					webService = new WebService(webApiUrl);

					String apiKey;
					apiKey = dbHelper.getValue(SettingKey.APIKey);
					final String selectedSiteId = dbHelper.getValue(SettingKey.SelectedSiteId);

					webService.ApiKey = apiKey;
					webService.site = selectedSiteId;

					String getResponseJSON;

					CategoryDashboardData data = new CategoryDashboardData();
					data.request = new ArrayList<CategoryDashboardData.DataRequest>();
					CategoryDashboardData.DataRequest innerData = new CategoryDashboardData.DataRequest();
					// The tag holds the location id set in onCreate or onClickCheckBox, and the
					// name goes along with it.
					innerData.StieRowID = txtLocation.getTag().toString();
					innerData.StieName = txtLocation.getText().toString();
					tempChildren = new ArrayList<String>();
					// The selected location goes in StieRowID and only its descendants go in
					// ChildLocation. If A has children B and C and B has child D, the list is [B,
					// D, C].
					List<inv_Location> locations = locationRepo.SelectByLocationParentId(innerData.StieRowID);
					for (inv_Location location : locations) {
						tempChildren.add(String.valueOf(location.Id));
						FindChildren(String.valueOf(location.Id));
					}
					innerData.ChildLocation = new ArrayList<String>();
					innerData.ChildLocation.addAll(tempChildren);
					data.request.add(innerData);

					getResponseJSON = webService.webInvoke("POST", data);

					if (getResponseJSON.contains("File or directory not found")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}

					if (getResponseJSON.equals("{}")) {
						serverStatus = getString(R.string.no_server_communication);
						return null;
					}

					Type type = new TypeToken<CategoryDashboardData>() {
					}.getType();

					Gson gson = new Gson();
					CategoryDashboardData response = gson.fromJson(getResponseJSON, type);
					// A non-200 status stops here with the server message prefixed by "*", which
					// makes onPostExecute take the failure branch.
					if (response.status != 200) {
						serverStatus = "*" + response.message;
						return null;
					}

					categoryData = response.Data;

					// serverStatus becomes "OK" only after categoryData is set, so setData never
					// receives data from a failed fetch.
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

		/**
		 * Only progress code 1 is published here, and it switches the dialog to the fetching
		 * message.
		 */
		public void onProgressUpdate(Integer... progress) {
			if (progress[0] == 1) {
				dialog.setTitleText("Fetching Data");
				dialog.setContentText("Please wait...");
			}
		}
	}
}
