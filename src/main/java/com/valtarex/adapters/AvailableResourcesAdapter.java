/*
 * Binds each available-resources row to a row layout that shows the resource name underlined, plus
 * its available, allocated and idle counts. Tapping a name starts a background task that fetches
 * that resource's list over HTTP. The task reads the server URL, API key and selected site from
 * the settings database and parses the JSON reply with Gson. On success the list appears in a
 * full-screen dialog whose search box filters it; on failure the status text is shown as a toast.
 * A cancellable progress dialog stays up while the request runs.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.KPIResourcesList;
import com.valtarex.sync.KPIResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

public class AvailableResourcesAdapter extends ArrayAdapter<KPIResponse.GetKPIAvailableResources.Response>
{
    private final LayoutInflater mInflater;
    Context context;
    /**
     * The list also handed to the ArrayAdapter superclass; getView and the click handler read rows
     * from it by position.
     */
    List<KPIResponse.GetKPIAvailableResources.Response> resources;
    /**
     * Settings store opened once per adapter; both the task constructor and doInBackground read
     * the server URL, API key and site id from it.
     */
    DatabaseHelper dbHelper;
    OnHandleClickListener mClickListener;

    public AvailableResourcesAdapter(Context context, List<KPIResponse.GetKPIAvailableResources.Response> list, OnHandleClickListener mClickListener)
    {
        super(context, R.layout.datarow_available_resources, list);
        this.context = context;
        this.resources = list;
        this.mClickListener = mClickListener;

        mInflater = LayoutInflater.from(context);

        dbHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call rather than reusing convertView, so the listeners
        // attached below belong only to this row.
        View row = mInflater.inflate(R.layout.datarow_available_resources, parent, false);

        TextView lblResourceName = (TextView) row.findViewById(R.id.lblResourceName);
        TextView lblAvailable = (TextView) row.findViewById(R.id.lblAvailable);
        TextView lblAllocated = (TextView) row.findViewById(R.id.lblAllocated);
        TextView lblIdle = (TextView) row.findViewById(R.id.lblIdle);

        SpannableString spanString;
        spanString = new SpannableString(resources.get(position).ResourceName);
        // The underline runs from index 0 to the full length, so the whole name is marked.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        lblResourceName.setText(spanString);

        lblAvailable.setText(String.valueOf(resources.get(position).Available));
        lblAllocated.setText(String.valueOf(resources.get(position).Allocated));
        lblIdle.setText(String.valueOf(resources.get(position).Idle));

        lblResourceName.setOnTouchListener(new TextViewTouchListener());

        lblResourceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row's ResourceId becomes the CategoryRowId query value in
                // doInBackground; a new task is made per tap because an AsyncTask instance can run
                // only once.
                String sCategoryRowId = resources.get(position).ResourceId.toString();
                LoadResourceList task = new LoadResourceList();
                task.execute(sCategoryRowId);
            }
        });

        return row;
    }

    /**
     * The String parameter is the id, progress value 1 refreshes the dialog text, and results
     * travel back through the fields data and serverStatus rather than the Void return.
     */
    private class LoadResourceList extends AsyncTask<String, Integer, Void>
    {
        WebService webService;
        KPIResourcesList data;
        /**
         * Written by doInBackground and read by onPostExecute: exactly "Sync Complete" means
         * success, and any other text, such as "Error" or a string resource, is shown as a toast.
         */
        String serverStatus = "";
        private final CustomAlertDialog dialog = new CustomAlertDialog(context, 5);

        private LoadResourceList()
        {
            // Building a client here gives the cancel listener a webService to shut down even
            // before doInBackground swaps in the one built for the request URL.
            webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            // Cancelling shuts down the connection manager of whichever client is current and
            // cancels the task.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    // A cancelled AsyncTask skips onPostExecute, so after cancelling neither the
                    // result dialog nor the toast appears.
                    LoadResourceList.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Compared with the exact literal set at the end of doInBackground; every failure path
            // leaves some other text.
            if(serverStatus.equals("Sync Complete"))
            {
                // A parsed response with a null list shows nothing; only the progress dialog is
                // closed below.
                if(data != null && data.data != null)
                {
                    // Held final so the search listener below filters the same adapter the
                    // RecyclerView displays.
                    final KPIResourcesListAdapter mAdapter = new KPIResourcesListAdapter(context, data.data);

                    final Dialog detailedDialog = new Dialog(context, R.style.TransparentProgressDialog);

                    detailedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    detailedDialog.setCancelable(true);
                    detailedDialog.setOnCancelListener(null);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.popup_details, null, true);
                    TextView lblTitle = (TextView)layout.findViewById(R.id.lblTitle);
                    lblTitle.setText("Available Resources");

                    SearchView searchView = (SearchView)layout.findViewById(R.id.search);
                    // Every TextView returned from inside the SearchView gets white text and a
                    // white hint.
                    for (TextView t : Utils.findChildrenByClass(searchView, TextView.class))
                    {
                        t.setTextColor(Color.WHITE);
                        t.setHintTextColor(Color.WHITE);
                    }
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            mAdapter.getFilter().filter(query);
                            // Returning false leaves the SearchView's default submit handling in
                            // place.
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Filtering on each change narrows the list as the user types; submit
                            // repeats the same filter.
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });

                    RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setAdapter(mAdapter);

                    detailedDialog.setContentView(layout);
                    Utils.showFullScreen(detailedDialog);
                }
            }
            else
            {
                Utils.ShowToast(context, serverStatus);
            }

            // Dismissed only after the result dialog or toast has been set up.
            if(dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        public void onProgressUpdate(Integer... values)
        {
            // Only value 1 is ever published, just before the request; it restates the text set in
            // onPreExecute.
            if(values[0] == 1)
            {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // There is no connection when wifi is not connected and mobile is not connected.
                // Any exception in this block, including from these lookups or a null jsonData,
                // ends with the invalid-response status.
                if (!wifiNetwork.isConnected() && (mobileNetwork == null || !mobileNetwork.isConnected()))
                {
                    serverStatus = context.getString(R.string.no_internet_connection);
                    return null;
                }

                serverStatus = "";
                publishProgress(1);

                // The id is appended to the query string, so a ResourceId of 12 requests
                // ".../api/KPIDashboard/GetKPIAvailableResourcesList?CategoryRowId=12".
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/GetKPIAvailableResourcesList?CategoryRowId=" + params[0]);

                String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String siteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = key;
                webService.site = siteId;
                // The key is both stored on the client and passed to webInvoke.
                String jsonData = webService.webInvoke("GET", key);

                // A body containing this text, or exactly "{}", counts as no server communication
                // rather than as data.
                if (jsonData.contains("File or directory not found"))
                {
                    serverStatus = context.getString(R.string.no_server_communication);
                    return null;
                }
                else if (jsonData.equals("{}"))
                {
                    serverStatus = context.getString(R.string.no_server_communication);
                    return null;
                }

                // Dates in the JSON go through Utils.JsonDateDeserializer; an empty body makes
                // Gson return null, which the next check turns into "Error".
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                KPIResourcesList response = gson.fromJson(jsonData, new TypeToken<KPIResourcesList>(){}.getType());

                if (response == null)
                {
                    serverStatus = "Error";
                    return null;
                }

                // data is assigned only here, so onPostExecute finds it set only when the status
                // is "Sync Complete".
                data = response;
                serverStatus = "Sync Complete";
            }
            catch (Exception ex)
            {
                // Malformed JSON that Gson rejects also ends here.
                serverStatus = context.getString(R.string.invalid_server_response);
            }
            return null;
        }
    }
}
