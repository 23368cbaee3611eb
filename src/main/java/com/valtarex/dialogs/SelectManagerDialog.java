/*
 * Builds a full-screen Android dialog for picking one manager. The list starts with locally stored
 * defaults and is replaced by server search results as the user types. Typing is debounced by a
 * one-shot Timer, and the search runs in Load, which replaces the shared managers list. An
 * endless-scroll listener runs LoadPage to append further pages while fewer rows are shown than
 * the server's reported total. Both tasks fill their own fields in the background and touch the
 * adapter's list only in onPostExecute on the UI thread. The dialog field stays null until
 * create() runs, and showing the dialog is left to the caller.
 */
package com.valtarex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valtarex.adapters.EndlessScrollListener;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SelectManagerAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ManagerRepository;
import com.valtarex.people.R;
import com.valtarex.sync.ManagerResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectManagerDialog {

    Context context;
    OnHandleClickListener mClickListener;
    EditText txtSearch;
    ListView lstManagers;
    DatabaseHelper dbHelper;
    ManagerRepository managerRepo;
    /**
     * Created in create() and handed to the adapter, so later code clears and refills this same
     * object, then calls notifyDataSetChanged so the view follows.
     */
    List<ManagerResponse.ManagerItem> managers;
    Button btnSave,btnCancel;
    SelectManagerAdapter mAdapter;
    public Dialog dialog;
    /**
     * True while no debounce timer is pending. It goes false when a timer is scheduled and back to
     * true when the timer fires, so edits within the 500 ms window start no extra timers.
     */
    boolean isFirst = true;
    /**
     * Total row count from the last Load that parsed. It is written on Load's background thread
     * and read by the scroll listener and the adapter. While it is 0, the totalItemsCount < mTotal
     * test never passes, so no paging happens before a search returns.
     */
    long mTotal = 0;

    /**
     * Only opens the database helper and repository; no views exist until create() is called.
     */
    public SelectManagerDialog(Context context,OnHandleClickListener mItemListener) {
        this.context = context;
        this.mClickListener = mItemListener;
        dbHelper = new DatabaseHelper(context);
        managerRepo = new ManagerRepository(dbHelper);
    }

    public void create(){
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // With no cancel listener, cancelling closes the dialog without calling mClickListener.
        dialog.setOnCancelListener(null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.dialog_select_manager, null, true);

        managers = new ArrayList<ManagerResponse.ManagerItem>();
        // The list is filled from the repository before the adapter is built, so the first render
        // already shows the defaults.
        InitManagers();

        lstManagers = (ListView)v.findViewById(R.id.lstManagers);
        mAdapter = new SelectManagerAdapter(context,R.layout.datarow_radio_spinner,managers);
        lstManagers.setAdapter(mAdapter);
        // The listener supplies a page number and the current row count. For example, with mTotal
        // 45 and 20 rows shown, a page is requested, and once 45 rows are shown no more requests
        // are made.
        lstManagers.setOnScrollListener(new EndlessScrollListener(){
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                if(totalItemsCount < mTotal) {
                    // The query is trimmed and upper-cased exactly as in the debounced search, so
                    // pages match the query Load used. txtSearch is assigned below, but it is set
                    // by the time a scroll can fire this.
                    new LoadPage().execute(txtSearch.getText().toString().trim().toUpperCase(),String.valueOf(page));
                }
                return true;
            }
        });

        txtSearch = (EditText)v.findViewById(R.id.txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            // The text is read when the timer fires, not from s, so the search uses whatever the
            // box holds after the 500 ms wait.
            public void afterTextChanged(Editable s) {

                // Debounce typing: run the search 500 ms after the first change
                if (isFirst) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling the Timer from its own task lets its thread end after
                            // this single run.
                            timer.cancel();
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    String sSearch = txtSearch.getText().toString().trim().toUpperCase();
                                    // An empty box restores the local defaults without any network
                                    // call.
                                    if(sSearch.equals("")){
                                        managers.clear();
                                        InitManagers();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    else {
                                        new Load().execute(sSearch);
                                    }
                                    // The flag is reset only after the search starts, so the next
                                    // edit schedules a fresh timer.
                                    isFirst = true;
                                }
                            });
                        }
                    }, 500);
                    isFirst = false;
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });

        btnSave = (Button)v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selected string means no row has been chosen, so the dialog stays open.
                if(mAdapter.selected.equals("")){
                    Utils.ShowToast(context,"Select a Manager");
                }
                else {
                    // The dialog is dismissed before the callback runs.
                    dialog.dismiss();
                    // The listener gets a two-element list: the selected key at index 0 and its
                    // name from getItemName at index 1, passed with the fixed code 1067.
                    List<String> mResult = new ArrayList<String>();
                    mResult.add(mAdapter.selected);
                    mResult.add(mAdapter.getItemName(mAdapter.selected));
                    mClickListener.handleItem(1067,mResult);
                }

            }
        });

        btnCancel = (Button)v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });



        dialog.setContentView(v);
        Utils.showFullScreen(dialog);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

        }
    };

    /**
     * Replaces the list's contents in place with the repository defaults, keeping the object the
     * adapter holds.
     */
    void InitManagers(){
        managers.clear();
        managers.addAll(managerRepo.SelectAllDefault());
    }

    /**
     * Runs one search request. serverStatus, items and sQuery carry the outcome from
     * doInBackground to onPostExecute.
     */
    private class Load extends AsyncTask<String, Integer, Void> {

        WebService webService = null;
        String serverStatus;
        List<ManagerResponse.ManagerItem> items;
        String sQuery;

        public Load() {
            // doInBackground builds its own WebService with the full search URL, replacing this
            // one.
            webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPostExecute(Void v) {

            // Results for a query that no longer matches the box are dropped.
            if(!txtSearch.getText().toString().trim().toUpperCase().equals(sQuery)){
                return;
            }

            // serverStatus is "OK" only when the parsed response had Items. Any other value,
            // including the "" left when Items is null, restores the defaults and shows that
            // status as a toast.
            if(serverStatus.equals("OK")){
                // A search replaces the list, while LoadPage appends to it. The list is the
                // adapter's, so it changes here on the UI thread.
                managers.clear();
                managers.addAll(items);
                // The adapter receives the server total along with the new rows.
                mAdapter.setServerListSize(mTotal);
                mAdapter.notifyDataSetChanged();
            }
            else {
                managers.clear();
                InitManagers();
                mAdapter.notifyDataSetChanged();
                Utils.ShowToast(context,serverStatus);
            }


        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {

            try {

                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetwork = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // The query is recorded first, so the staleness check in onPostExecute still works
                // when the offline branch returns early.
                sQuery = params[0];
                // This counts as offline only when Wi-Fi is not connected and mobile data is not
                // connected.
                if (!wifiNetwork.isConnected() && !(mobileNetwork != null && mobileNetwork.isConnected())) {
                    serverStatus = context.getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                // Cleared here and set to "OK" only at the end of the success path.
                serverStatus = "";

                String sAPIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();

                // The query is URL-encoded as UTF-8 so spaces and symbols survive in the query
                // string. No page parameter is sent here; LoadPage adds one.
                String sURL = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/membermaster/SearchMemberPaging?content=" + URLEncoder.encode(params[0], "UTF-8")  ;
                webService = new WebService(sURL);

                String sApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String sSite = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

                // The API key and site id from settings are set on the WebService, and the key is
                // also passed to webInvoke.
                webService.ApiKey = sApiKey;
                webService.site = sSite;
                String result = webService.webInvoke("GET", sAPIKey);

                // A body containing this text, or an empty JSON object below, is treated as the
                // server not answering with data.
                if(result.contains("File or directory not found")){
                    serverStatus = context.getString(R.string.no_server_communication);
                    return null;
                }
                if(result.equals("{}")){
                    serverStatus = context.getString(R.string.no_server_communication);
                    return null;
                }

                // Dates in the response are parsed by the registered deserializer. Gson gives null
                // for empty input, which is caught next.
                ManagerResponse insResponse = gson.fromJson(result, new TypeToken<ManagerResponse>() {}.getType());

                if (insResponse == null) {
                    serverStatus = context.getString(R.string.invalid_server_response);
                    return null;
                }
                // The total is stored before Items is checked, so it updates even when Items is
                // null.
                mTotal = insResponse.total_count;

                if(insResponse.Items != null){
                    items = insResponse.Items;
                    serverStatus = "OK";
                }

                System.gc();

                } catch (Exception e) {
                    serverStatus = context.getString(R.string.invalid_server_response);
                }
                return null;
            }


            @Override
            public void onProgressUpdate(Integer... progress) {

                switch (progress[0]) {
                    case 1:

                        break;

                    case 2:

                        break;

                    default:
                        break;
                }

            }
        }

    /**
     * Fetches one further page of the same query and appends it. Unlike Load, it neither checks
     * for a stale query nor updates mTotal.
     */
    private class LoadPage extends AsyncTask<String, Integer, Void> {

        WebService webService = null;
        String serverStatus;
        List<ManagerResponse.ManagerItem> items;

        public LoadPage() {
            webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPostExecute(Void v) {

            // If the raw box text is empty when the page arrives, the page is discarded and the
            // defaults are restored. This test does not trim, unlike Load's.
            if(txtSearch.getText().toString().equals("")){
                managers.clear();
                InitManagers();
                mAdapter.notifyDataSetChanged();
            }
            else {
                if (serverStatus.equals("OK")) {
                    // Rows are appended after those already shown, in the order pages finish.
                    managers.addAll(items);
                    mAdapter.notifyDataSetChanged();
                } else {
                    Utils.ShowToast(context, serverStatus);
                }
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {

            try {

                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetwork = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // This is the same offline test as in Load, written the other way round. By De
                // Morgan, !(m != null && m.isConnected()) equals (m == null || !m.isConnected()).
                if (!wifiNetwork.isConnected() && (mobileNetwork == null || !mobileNetwork.isConnected())) {
                    serverStatus = context.getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                serverStatus = "";

                String sAPIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();

                // The listener's page number is appended. For example, query "SMITH" and page "2"
                // give ...?content=SMITH&page=2.
                String sURL = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/membermaster/SearchMemberPaging?content=" + URLEncoder.encode(params[0], "UTF-8") + "&page=" + params[1];
                webService = new WebService(sURL);

                String sApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String sSite = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

                webService.ApiKey = sApiKey;
                webService.site = sSite;
                String result = webService.webInvoke("GET", sAPIKey);

                if(result.contains("File or directory not found")){
                    serverStatus = context.getString(R.string.no_server_communication);
                    return null;
                }
                if(result.equals("{}")){
                    serverStatus = context.getString(R.string.no_server_communication);
                    return null;
                }

                ManagerResponse insResponse = gson.fromJson(result, new TypeToken<ManagerResponse>() {}.getType());

                if (insResponse == null) {
                    serverStatus = context.getString(R.string.invalid_server_response);
                    return null;
                }

                // As in Load, the status becomes "OK" only when Items is present. Otherwise ""
                // reaches onPostExecute and is shown as a toast.
                if(insResponse.Items != null){
                    items = insResponse.Items;
                    serverStatus = "OK";
                }

                System.gc();

            } catch (Exception e) {
                // Any exception, including parsing or network failure, becomes the
                // invalid-response message.
                serverStatus = context.getString(R.string.invalid_server_response);
            }
            return null;
        }


        @Override
        public void onProgressUpdate(Integer... progress) {

            switch (progress[0]) {
                case 1:

                    break;

                case 2:

                    break;

                default:
                    break;
            }

        }
    }



}
