/*
 * Shows workforce figures for a user-chosen set of floor locations and lets the user add, remove,
 * sort, inspect and save that set. At start, saved location ids are read from the local database
 * under ItemRowId. If there are any, FetchData posts them to the server, keeps one row per
 * location and ReBind shows the rows sorted. Adding a location runs LoadLocations, which refreshes
 * the local location table from the server, then BuildLocationTree, which walks that table from
 * the selected site and shows a tree picker. Tapping a row runs FetchDetails, which shows a list
 * or summary popup. mLocations is the working set, selected mirrors the picker's ticks, and
 * isChange stays true until Save writes mLocations back or the user discards on back.
 */
package com.valtarex.people;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.FloorDetailsListAdapter;
import com.valtarex.adapters.FloorLevelAdapter;
import com.valtarex.adapters.FloorSummaryListAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.FloorLevelRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.sort.SortFloorLevel;
import com.valtarex.sync.FloorData;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.KPIWorkforceLcoation;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.MultipleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Handles clicks for its own buttons and also for the Select and Cancel buttons inside the tree
 * picker, which BuildLocationTree points at this activity.
 */
public class FloorLevelDashboard extends Activity implements android.view.View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback  {
    /**
     * The tree picker dialog. BuildLocationTree sets it, and the Select and Cancel handlers and
     * onClickCheckBox dismiss it.
     */
    AlertDialog pwDialog;
    private MultipleStandardAdapter multipleAdapter;
    private TreeViewList treeView;
    /**
     * Location ids ticked in the picker. The same list object is handed to
     * MultipleStandardAdapter. Cancel resets it from mLocations, and Select copies it into
     * mLocations.
     */
    private final List<String> selected = new ArrayList<String>();
    /**
     * Replaced with a new in-memory manager each time the picker is built.
     */
    private TreeStateManager<Long> manager = null;
    /**
     * Key under which the saved location set is read, written and deleted. It becomes "-1" for
     * admin users.
     */
    String ItemRowId;
    ListView gridItems;
    /**
     * Rows from the last successful FetchData, with at most one row per location. ReBind sorts
     * this list in place, so it must be set before ReBind runs.
     */
    List<KPIWorkforceLcoation.FloorLevelData> data = null;
    FloorDetailsListAdapter detailsAdapter;
    FloorSummaryListAdapter summaryAdapter;
    FloorLevelAdapter mAdapter;
    /**
     * Which button opened the location picker
     * 2 - Add
     */
    int selectedControl = 0;
    int _state = 0;
    /**
     * True while mLocations differs from what Save last wrote. onBackPressed uses it to offer
     * saving.
     */
    boolean isChange = false;

    /**
     * Working list of location ids. FetchData sends these ids to the server, and Save persists
     * them.
     */
    List<String> mLocations = new ArrayList<String>();
    String serverStatus;
    Button btnNew, btnSave, btnClear, btnSort, btnRefresh;

    /**
     * The two repositories share this one helper, so location and saved-set reads and writes use
     * the same database helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    FloorLevelRepository floorRepo = new FloorLevelRepository(dbHelper);
    /**
     * Drawable ids for the details popup's two tab labels. A filled background marks the active
     * tab.
     */
    int fillLeft,unfillLeft,fillRight,unfillRight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The requestWindowFeature call above must come before this line, because Android rejects
        // window features requested after content is set.
        setContentView(R.layout.activity_floor_level_dashboard);
        ExceptionHandler.Set(this);

        fillLeft = R.drawable.theme_frame_blue_fill_left;
        unfillLeft = R.drawable.theme_frame_blue_unfill_left;
        fillRight = R.drawable.theme_frame_blue_fill_right;
        unfillRight = R.drawable.theme_frame_blue_unfill_right;

        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        btnNew = (Button) findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnSort = (Button) findViewById(R.id.btnSort);
        btnSort.setOnClickListener(this);

        // The tag always holds the opposite icon string, and onClick compares it to choose the
        // next order. The text starts as the ascending icon with the descending tag, which matches
        // sortAsc being false below.
        btnSort.setText(getString(R.string.icon_sort_numeric_asc));
        btnSort.setTag(getString(R.string.icon_sort_numeric_desc));

        Utils.SpanButton(btnSort);
        // The button stays hidden until ReBind has rows to sort.
        btnSort.setVisibility(View.INVISIBLE);

        gridItems = (ListView)findViewById(R.id.gridItems);

        // Resets the shared sort flag so the first ReBind uses the order that matches the icon set
        // above.
        sharedRespository.sortAsc = false;
        ItemRowId = dbHelper.getValue(DatabaseHelper.SettingKey.ItemRowId);
        // For admins, the saved set is read and written under "-1" instead of the user's own id.
        if (dbHelper.getValue(DatabaseHelper.SettingKey.isAdmin).equals("true")) {
            ItemRowId = "-1";
        }

        //Bring in the saved data to locations
        mLocations = new ArrayList<>();

        mLocations.addAll(floorRepo.SelectByItemRowId(ItemRowId));
        // With nothing saved, no fetch runs, and the list and sort button stay empty and hidden.
        if(mLocations.size() != 0)
        {
            // Seeds the picker state, so when the picker opens the saved locations are already
            // ticked.
            selected.addAll(mLocations);
            new FetchData().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false means the inflated menu is not shown.
        return false;
    }

    @Override
    public void onClick(View v) {


        if(v.getId() == R.id.btnRefresh){
            // A refresh re-posts the current working set. It is skipped when the set is empty.
            if(mLocations.size() != 0){
                new FetchData().execute();
            }
        }else if (v.getId() == R.id.btnNew) {
            // Value 2 tells onClickCheckBox that a tapped node should be added to mLocations.
            selectedControl = 2;
            sharedRespository.FieldId = btnNew.getTag();
            // Syncs locations from the server first. On success it chains into BuildLocationTree
            // to show the picker.
            new LoadLocations().execute();
        }else if(v.getId() == R.id.btnSave){
            if(mLocations.size() == 0){
                Utils.ShowToast(FloorLevelDashboard.this,"Nothing to save.");
                return;
            }
            Save();
        }else if(v.getId() == R.id.btnClear){
            if(mLocations.size() == 0){
                Utils.ShowToast(FloorLevelDashboard.this,"Nothing to clear.");
                return;
            }

            new CustomAlertDialog(FloorLevelDashboard.this, 3)
                    .setTitleText("Confirm")
                    .setContentText("Clear all saved locations?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // Clearing takes effect immediately, without Save. The working set and
                            // picker ticks are emptied, the saved rows are deleted, and the list
                            // is unbound.
                            mLocations = new ArrayList<>();
                            selected.clear();
                            floorRepo.DeleteByItemRowId(ItemRowId);
                            gridItems.setAdapter(null);
                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    }).show();

        }else if(v.getId() == R.id.btnSort){
            if(mLocations.size() == 0){
                Utils.ShowToast(FloorLevelDashboard.this,"Nothing to sort.");
                return;
            }
            // Example: the first press finds the tag holding the descending icon, so it takes the
            // else branch. It sets sortAsc to true and swaps the text to descending and the tag to
            // ascending. The next press then takes this branch and reverses it. The flag is
            // changed before ReBind so the sort runs after the new value is set.
            if(btnSort.getTag().toString().equals(getString(R.string.icon_sort_numeric_asc))){
                sharedRespository.sortAsc = false;
                ReBind();
                btnSort.setText(getString(R.string.icon_sort_numeric_asc));
                btnSort.setTag(getString(R.string.icon_sort_numeric_desc));
                Utils.SpanButton(btnSort);
            }else{
                sharedRespository.sortAsc = true;
                ReBind();
                btnSort.setText(getString(R.string.icon_sort_numeric_desc));
                btnSort.setTag(getString(R.string.icon_sort_numeric_asc));
                Utils.SpanButton(btnSort);
            }

        }else if (v.getId() == R.id.btnSelect) {
            // Select accepts the picker's ticks as a whole. mLocations becomes a copy of selected,
            // and the rows are fetched again.
            if (pwDialog != null && pwDialog.isShowing())
                pwDialog.dismiss();
            isChange = true;
            mLocations.clear();
            mLocations.addAll(selected);
            new FetchData().execute();

        } else if (v.getId() == R.id.btnCancel) {
            // Cancel throws away the ticks made in the picker by restoring selected from the
            // working set.
            if (pwDialog != null && pwDialog.isShowing())
                pwDialog.dismiss();
            //Reset it
            selected.clear();
            selected.addAll(mLocations);
        }

    }

    @Override
    public void onBackPressed() {
        // Only when there are unsaved changes does back ask first. Otherwise it closes at once.
        if (isChange) {
            new CustomAlertDialog(FloorLevelDashboard.this, 3)
                    .setTitleText("Save changes")
                    .setContentText("There are unsaved changes.\nDo you want to save them?")
                    .showCancelButton(true)
                    .setConfirmText("Save")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // Save does not call finish, so the screen stays open after the user
                            // chooses Save.
                            Save();
                        }
                    })
                    .setCancelText("Cancel")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();
                            // Discarding writes nothing. The flag is cleared before closing.
                            isChange = false;
                            finish();
                        }
                    }).show();
        }
        else {
            finish();
        }
    }

    /**
     * Handles a single tap on a tree node. The view's tag carries the node info, whose id is the
     * location id string.
     */
    public void onClickCheckBox(View v) {

        if (v == null)
            return;



        MultipleStandardAdapter.NodeInfo cb = (MultipleStandardAdapter.NodeInfo) v.getTag();
        // The picker closes on every tap, including taps that end up ignored below.
        pwDialog.dismiss();

       // A node is added only when the picker was opened from New. An id already in mLocations
       // returns without refetching or marking a change.
       if (selectedControl == 2) {
            if(mLocations.contains(cb.id))
                return;
            isChange = true;
            mLocations.add(cb.id);
            new FetchData().execute();
        }

    }

    /**
     * Sorts data in place with SortFloorLevel, binds a new adapter each time, and shows the sort
     * button. Callers rely on a successful FetchData having filled data. The sort button that also
     * calls this only becomes visible here.
     */
    void ReBind() {
        Collections.sort(data, new SortFloorLevel());
        mAdapter = new FloorLevelAdapter(FloorLevelDashboard.this, data, mClickListener);
        gridItems.setAdapter(mAdapter);
        btnSort.setVisibility(View.VISIBLE);
    }
/**
 * Row actions carry the location id as the first string. View opens the List details for that
 * location. Delete removes the id from both the working set and the picker ticks and marks a
 * change. The displayed rows are left as they are until the next fetch.
 */
final OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int id, List<String> data) {
            if (id == CODES.RESULT_VIEW) {

                new FetchDetails().execute("List",data.get(0));
            }
            else if (id == CODES.RESULT_DELETE) {
                isChange = true;
                mLocations.remove(data.get(0));
                selected.remove(data.get(0));
            }
        }
    };

    /**
     * Replaces the saved set instead of merging. The old rows under ItemRowId are deleted first,
     * so saving twice does not add duplicates. If mLocations is empty when reached from the back
     * dialog, this leaves no saved rows.
     */
    void Save()
    {
        //Save local changes
        floorRepo.DeleteByItemRowId(ItemRowId);
        floorRepo.CreateAll(mLocations,ItemRowId);
        Utils.ShowToast(FloorLevelDashboard.this,"Saved Successfully.");
        isChange = false;
    }

    Dialog dDialog;
    SearchView search;
    RecyclerView recyclerView;
    /**
     * Builds the popup only when none is showing. When a tab click refetches while the popup is
     * open, this call skips the build and only swaps the search listener and the list adapter on
     * the existing views. The tab listeners keep the locationRowId from the call that built the
     * popup.
     */
    void showDetails(final String type,final String locationRowId, final FloorData data) {

        if (dDialog == null || !dDialog.isShowing()) {
            dDialog = new Dialog(FloorLevelDashboard.this, R.style.TransparentProgressDialog);
            dDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dDialog.setCancelable(true);
            dDialog.setOnCancelListener(null);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.popup_floor_details, null, true);
            //Build your popup
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            lblTitle.setText("Details");
            final TextView lblListView = (TextView) view.findViewById(R.id.lblListView);
            final TextView lblSummaryView = (TextView) view.findViewById(R.id.lblSummaryView);

            // Each tab first moves the filled background to itself, then fetches its own data. The
            // fetch comes back into showDetails with the new type.
            lblListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lblListView.setBackgroundResource(fillLeft);
                    lblSummaryView.setBackgroundResource(unfillRight);
                    new FetchDetails().execute("List",locationRowId);
                }
            });

            lblSummaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lblListView.setBackgroundResource(unfillLeft);
                    lblSummaryView.setBackgroundResource(fillRight);
                    new FetchDetails().execute("Summary",locationRowId);

                }
            });

            search = (SearchView) view.findViewById(R.id.search);
            // Whitens the text and hint of the SearchView's inner TextViews so they can be read on
            // the popup.
            for (TextView child : Utils.findChildrenByClass(search, TextView.class)) {
                child.setTextColor(Color.WHITE);
                child.setHintTextColor(Color.WHITE);
            }
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(mLayoutManager);

                dDialog.setContentView(view);
                Utils.showFullScreen(dDialog);


            }
        // Set again on every call so the listener's captured type matches the adapter that was
        // just bound. Otherwise typing would filter the adapter of the other tab.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //Here u can get the value "query" which is entered in the search box.
                if(type.equals("List"))
                    detailsAdapter.getFilter().filter(query);
                else
                    summaryAdapter.getFilter().filter(query);
                // Returning false lets the SearchView also carry out its default action for the
                // query.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(type.equals("List"))
                    detailsAdapter.getFilter().filter(newText);
                else
                    summaryAdapter.getFilter().filter(newText);
                return false;
            }
        });
        // "List" binds the details adapter, and any other type binds the summary adapter. The same
        // FloorData list feeds both.
        if(type.equals("List")){
            detailsAdapter = new FloorDetailsListAdapter(FloorLevelDashboard.this,data.data);
            recyclerView.setAdapter(detailsAdapter);
        }
        else{
            summaryAdapter = new FloorSummaryListAdapter(FloorLevelDashboard.this,(data.data));
            recyclerView.setAdapter(summaryAdapter);
        }


    }

    /**
     * Three parallel lists filled in depth-first order: names, location ids and tree depth as
     * strings. Index i describes the same node in all three, and BuildLocationTree uses that index
     * as the tree node id.
     */
    ArrayList<String> ListData;
    ArrayList<String> ListIds;
    ArrayList<String> tempList;

    /**
     * Appends the children of ParentId in pre-order at depth Level plus 1, recursing into each
     * child before the next sibling. Example: a site with child A, and A with child B, gives
     * depths 0, 1, 2 in that order. The call stack grows as deep as the location tree.
     */
    public void PopulateLocationTree(String ParentId, int Level) {

        List<inv_Location> childLocations = locationRepo.SelectByLocationParentId(String.valueOf(ParentId));
        Level += 1;
        for (inv_Location child : childLocations) {
            tempList.add(String.valueOf(Level));
            ListIds.add(String.valueOf( child.Id));
            ListData.add( child.Name);
            PopulateLocationTree(String.valueOf(child.Id), Level);
        }
    }

    private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(FloorLevelDashboard.this, 5);

        @Override
        protected void onPreExecute() {

            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            // A new manager each run, so nodes from an earlier picker do not carry over.
            manager = new InMemoryTreeStateManager<Long>();

            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(
                    manager);

            // Node ids are the indexes 0 to n-1, matching the parallel lists. level ends as the
            // deepest depth seen. Example: depths 0, 1, 2 give level 2, so the adapter is told
            // there are 3 levels.
            long id = 0;
            int level = 0;
            for (String s : tempList) {
                treeBuilder.sequentiallyAddNextNode(id, Integer.valueOf(s));
                if (Integer.valueOf(s) > level)
                    level = Integer.valueOf(s);
                id++;
            }

            // set up custom adapter
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    FloorLevelDashboard.this);

            LayoutInflater factory = LayoutInflater.from(FloorLevelDashboard.this);
            final View view = factory.inflate(R.layout.tree_view_multiple, null, false);

            treeView = (TreeViewList) view.findViewById(R.id.mainTreeView);
            Button btnSelect = (Button) view.findViewById(R.id.btnSelect);
            // These buttons report to the activity's onClick, which handles btnSelect and
            // btnCancel.
            btnSelect.setOnClickListener(FloorLevelDashboard.this);

            Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(FloorLevelDashboard.this);


            builder.setView(view);
            builder.create();
            builder.setOnCancelListener(this);


            // pwDialog is stored here so that Select, Cancel and node taps can dismiss it.
            pwDialog = builder.show();

            // The adapter gets the shared selected list and the parallel id and name lists whose
            // indexes match the node ids built above.
            multipleAdapter = new MultipleStandardAdapter(FloorLevelDashboard.this,
                    pwDialog, selected, manager, level + 1, ListIds,
                    ListData);

            treeView.setAdapter(multipleAdapter);

            treeView.setCollapsible(true);

            // start off with everything collapsed
            manager.collapseChildren(null);


            multipleAdapter.SetSelected(FloorLevelDashboard.this);
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The selected site's location is the only root. If the local table has no row with
            // that id, all three lists stay empty and the picker is empty.
            String parentRowId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

            sharedRespository.view = null;
            // Fresh lists on each run, so a rebuild does not append to the nodes of the previous
            // picker.
            ListIds = new ArrayList<String>();
            ListData = new ArrayList<String>();
            tempList = new ArrayList<String>();

            inv_Location siteLocation = locationRepo.SelectByLocationId(parentRowId);
            List<inv_Location> roots = new ArrayList<inv_Location>();
            if (siteLocation != null)
                roots.add(siteLocation);

            for (inv_Location root : roots) {
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf( root.Id));
                ListData.add( root.Name);
                PopulateLocationTree(String.valueOf(root.Id), 0);
            }

            System.gc();

            return null;
        }

        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Posts the working set to the workforce endpoint and, on success, replaces data and rebinds
     * the list. Its serverStatus hides the activity field of the same name, and onPostExecute
     * reads this one.
     */
    private class FetchData extends AsyncTask<Void, Integer, Void> {


        private final CustomAlertDialog dialog = new CustomAlertDialog(FloorLevelDashboard.this, 5);
        /**
         * Starts with a base-URL client, so a cancel that arrives before doInBackground swaps
         * clients still has a client to shut down.
         */
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        String serverStatus;


        @Override
        protected void onPreExecute() {

            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // Shutting down the connection manager is what cuts off the pending request.
                    // The AsyncTask itself is not cancelled, so doInBackground still returns and
                    // onPostExecute still runs. doInBackground replaces webService, so this acts on
                    // whichever client is current.
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

                }

            });
        }

        @Override
        protected void onPostExecute(Void result) {

            // Only a full success rebinds. Any other status is shown as a toast, and the
            // list keeps its previous content.
            if (serverStatus.equals("OK")) {
                ReBind();
            } else {
                Utils.ShowToast(FloorLevelDashboard.this, serverStatus);
            }
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {


            try {
                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                // The mobile entry may be null on devices without that network type. That is why
                // it is null-checked before being asked whether it is connected.
                NetworkInfo networkInfoWIFI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo networkInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Counts as offline only when Wi-Fi is not connected and mobile is not connected.
                if (!networkInfoWIFI.isConnected() && (networkInfoMobile == null || !networkInfoMobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                } else {
                    // onProgressUpdate runs on the UI thread and retitles the dialog to "Fetching
                    // Data".
                    publishProgress(1);
                    serverStatus = "";


                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIWorkforceLcoation/");

                    String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    String Site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                    webService.ApiKey = apiKey;
                    webService.site = Site;
                    KPIWorkforceLcoation js = new KPIWorkforceLcoation();
                    js.locationRowIds = new ArrayList<>();
                    // The request body carries a copy of the current working ids.
                    js.locationRowIds.addAll(mLocations);

                    String result = webService.webInvoke("POST", js);
                    // Both a "File or directory not found" body and an empty JSON object are
                    // reported as no server communication. A body that fails to parse throws and
                    // ends in the catch below.
                    if (result.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);

                    } else {
                        if (result.equals("{}")) {
                            serverStatus = getString(R.string.no_server_communication);

                        } else {

                            Type type = new TypeToken<KPIWorkforceLcoation>() {
                            }.getType();
                            KPIWorkforceLcoation res = new Gson().fromJson(result, type);

                            // A non-200 status inside the response shows the server's message, and
                            // data is left unchanged.
                            if (res.status != HttpURLConnection.HTTP_OK) {
                                serverStatus = res.message;

                            } else {

                                // Keep only the first entry for each location
                                List<Long> temp = new ArrayList<Long>();
                                // data is replaced only on this success path. On every failure
                                // path it keeps its previous rows.
                                data =  new ArrayList<KPIWorkforceLcoation.FloorLevelData>();
                                for (KPIWorkforceLcoation.FloorLevelData d: res.data)
                                {
                                    if(!temp.contains(d.locationRowId)){
                                        temp.add(d.locationRowId);
                                        data.add(d);
                                    }
                                }

                                System.gc();
                                serverStatus = "OK";
                            }

                        }
                    }


                }

            } catch (Exception e) {
                // Any exception, including a network or JSON failure or a null result, ends up as
                // the invalid-response message.
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Fetching Data");
                dialog.setContentText("Please wait...");
            }

        }


    }

    /**
     * Params are the view type ("List" or anything else, which means summary) and the location id.
     * On success it opens or updates the details popup.
     */
    private class FetchDetails extends AsyncTask<String, Integer, Void> {


        private final CustomAlertDialog dialog = new CustomAlertDialog(FloorLevelDashboard.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        FloorData data;

        /**
         * Starts empty so the status check in onPostExecute never reads null.
         */
        String serverStatus="";
        String type = "";
        String locationRowId ="";


        @Override
        protected void onPreExecute() {

            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

                }

            });
        }

        @Override
        protected void onPostExecute(Void result) {

            // "Sync Complete" is the only success marker. A success with no data list shows
            // nothing and no toast.
            if (serverStatus.equals("Sync Complete")) {
                if(data != null && data.data != null)
                {
                    showDetails(type,locationRowId,data);
                }
            }else{
                Utils.ShowToast(FloorLevelDashboard.this,serverStatus);
            }

            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(String... params) {


            try {
                // Params are read inside the try, so a call without both values ends in the catch
                // and the invalid-response toast.
                type = params[0];
                locationRowId = params[1];
                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfoWIFI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo networkInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!networkInfoWIFI.isConnected() && (networkInfoMobile == null || !networkInfoMobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                } else {
                    serverStatus = "";
                    publishProgress(1);

                    String url ="";

                    // The location id is appended to the query string exactly as given.
                    if(type.equals("List"))
                        url =  (dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIWorkforceLcoationList?locationRowId=" + locationRowId);
                    else
                        url = (dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIWorkforceLocationSummaryList?locationRowId=" + locationRowId);

                    webService = new WebService(url);
                    String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    String Site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                    webService.ApiKey = apiKey;
                    webService.site = Site;
                    String result = webService.webInvoke("GET", apiKey);
                    if (result.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);

                    } else {
                        if (result.equals("{}")) {
                            serverStatus = getString(R.string.no_server_communication);

                        } else {

                            // Registers the project's Date deserializer so that date fields in
                            // FloorData are parsed by it.
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.registerTypeAdapter(Date.class,
                                    new Utils.JsonDateDeserializer());
                            Gson gson = gsonBuilder.create();

                            Type type = new TypeToken<FloorData>() {
                            }.getType();
                            FloorData res = gson.fromJson(result, type);

                            // A null parse result is shown as "Error".
                            if (res == null) {
                                serverStatus = "Error";

                            } else {

                                data = res;

                                serverStatus = "Sync Complete";
                            }

                        }
                    }


                }

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }

        }


    }

    /**
     * Syncs the location list from the server into the local table. On success it starts
     * BuildLocationTree, which reads only that table.
     */
    private class LoadLocations extends AsyncTask<Void, Integer, Void> {


        private final CustomAlertDialog dialog = new CustomAlertDialog(FloorLevelDashboard.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        String serverStatus = "";
        int type;

        @Override
        protected void onPreExecute() {

            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

                }

            });
        }

        @Override
        protected void onPostExecute(Void result) {

            // The picker is built only after a successful sync. Any failure shows its status as a
            // toast instead.
            if (serverStatus.equals("Sync Complete")) {
                new BuildLocationTree().execute();
            }
            else
                Utils.ShowToast(FloorLevelDashboard.this,serverStatus);
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {


            try {
                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfoWIFI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo networkInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!networkInfoWIFI.isConnected() && (networkInfoMobile == null || !networkInfoMobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                } else {
                    serverStatus = "";
                    publishProgress(1);


                    // This is the default endpoint. It is replaced below when a site is selected.
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/Get/");
                    String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    webService.ApiKey = apiKey;

                    //Use the child-locations endpoint when a site is selected
                    if (!dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId).equals("")) {
                        webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/GetChildsOfSites?LocationRowId=null");
                        webService.ApiKey = apiKey;
                        webService.site = "-100";
                    }

                    // The request body is an empty GeneralRequest.
                    String result = webService.webInvoke("POST", new GeneralRequest());
                    if (result.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);

                    } else {
                        if (result.equals("{}")) {
                            serverStatus = getString(R.string.no_server_communication);

                        } else {

                            Type type = new TypeToken<GeneralResponse>() {
                            }.getType();
                            GeneralResponse res = new Gson().fromJson(result, type);

                            // The local table is rewritten only when the server returns at least
                            // one location. An empty list keeps the cached rows but still counts
                            // as success, so the tree is then built from those cached rows.
                            if (res.Location != null && res.Location.size() != 0) {
                                // Retitles the dialog to "Locations..." before the local table is
                                // rewritten.
                                publishProgress(2);

                                // Delete runs before create, so the table ends up holding exactly
                                // the server's list with no leftovers.
                                locationRepo.Delete();
                                locationRepo.Create(res.Location);
                            }

                            serverStatus = "Sync Complete";
                        }
                    }


                }

            } catch (Exception e) {
                // Any failure, including one during the database rewrite, is shown as an invalid
                // server response and no picker is built.
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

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


}
