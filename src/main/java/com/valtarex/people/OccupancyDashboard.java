/*
 * Shows how full each location is, as a grouped bar chart or as a list that one button switches
 * between, with totals of capacity and people present. On create, and on each tap of the refresh
 * label, a background task posts to the occupancy dashboard endpoint using the stored server URL
 * and API key, parses the JSON reply and passes the location list to setData on the UI thread. The
 * task reports its outcome through one status string: "OK" means the list is ready, and anything
 * else is shown as a toast. setData fills the chart, the list adapter and both total labels from
 * the same list.
 */
package com.valtarex.people;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OccupancyAdapter;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.graph.charts.BarChart;
import com.valtarex.graph.components.AxisBase;
import com.valtarex.graph.components.Legend;
import com.valtarex.graph.components.XAxis;
import com.valtarex.graph.components.YAxis;
import com.valtarex.graph.data.BarData;
import com.valtarex.graph.data.BarDataSet;
import com.valtarex.graph.data.BarEntry;
import com.valtarex.graph.formatter.IAxisValueFormatter;
import com.valtarex.graph.interfaces.datasets.IBarDataSet;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.OccupancyLocation;
import com.valtarex.sync.OccupancyResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class OccupancyDashboard extends BaseActivity implements View.OnClickListener {

    BarChart chart;
    ListView lstOccupancy;
    Button btnSearch;
    TextView lblRefresh, lblTotalCapacity, lblTotalPresent;
    int ColorBlue, ColorOrange, ColorTransparent;
    Boolean isScaled = false;
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView adds content; Android
        // rejects the request once content is present.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_occupancy_dashboard);
        ExceptionHandler.Set(this);

        ColorBlue = getResources().getColor(R.color.label);
        ColorOrange = getResources().getColor(R.color.labelhighlight);
        ColorTransparent = getResources().getColor(R.color.float_transparent);

        lblRefresh = (TextView) findViewById(R.id.lblRefresh);
        lblRefresh.setOnClickListener(this);

        lblTotalCapacity = (TextView) findViewById(R.id.lblTotalCapacity);
        lblTotalPresent = (TextView) findViewById(R.id.lblTotalPresent);

        chart = (BarChart) findViewById(R.id.graph);

        lstOccupancy = (ListView) findViewById(R.id.lstOccupancy);

        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);
        // The tag records which view is showing, and onClick reads it to decide which way to
        // toggle; "Graph" matches the chart being visible at start.
        btnSearch.setTag("Graph");

        // The first load starts only after every view is bound, because setData writes to the
        // chart, the list and both labels.
        new FetchData().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The settings item is reported as handled with no further action; every other item goes
        // to the base class.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.lblRefresh) {

            new FetchData().execute();

        } else if (v.getId() == R.id.btnSearch) {

            // toggle between the chart and the list view
            if (btnSearch.getTag().toString().equals("Graph")) {

                // Under the "Graph" tag the chart is visible, so this hides it and shows the list;
                // the button text then names the view the next tap brings back.
                btnSearch.setText(getString(R.string.GraphView));
                btnSearch.setTag("List");

                chart.setVisibility(View.GONE);
                lstOccupancy.setVisibility(View.VISIBLE);

            } else {

                btnSearch.setText(getString(R.string.ListView));
                btnSearch.setTag("Graph");

                chart.setVisibility(View.VISIBLE);
                lstOccupancy.setVisibility(View.GONE);
            }

        }

    }

    private class FetchData extends AsyncTask<Void, Integer, Void> {
        /**
         * Each task builds its own non-cancelable dialog, shown in onPreExecute and dismissed in
         * onPostExecute, so every refresh gets a fresh one.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(OccupancyDashboard.this, 5);

        /**
         * "OK" means Items is filled, text starting with "*" is a message from the server, and
         * anything else is a local error string.
         */
        String serverStatus;
        List<OccupancyLocation> Items;

        @Override
        protected void onPreExecute() {

            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground, which assigns serverStatus on every path
            // (the catch included), so it is never null here.
            if (serverStatus.equals("OK")) {
                setData(Items);
            } else {
                // The leading "*" only marks a server-supplied message and is stripped before
                // display.
                Toast.makeText(context, serverStatus.startsWith("*") ? serverStatus.substring(1) : serverStatus, Toast.LENGTH_LONG).show();
            }

            if (dialog.isShowing()) dialog.dismiss();

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Any exception in this block, from the network checks, the request or the JSON
                // parsing, lands in the catch and becomes the invalid-response message.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // With neither Wi-Fi nor mobile connected, the request is skipped and no
                // progress is published.
                if (!wifiNetwork.isConnected() && (mobileNetwork == null || !mobileNetwork.isConnected())) {

                    serverStatus = getString(R.string.no_internet_connection);
                    return null;

                }

                // Code 1 makes onProgressUpdate switch the dialog from "Connecting to server" to
                // "Fetching Data" once a network is known to be up.
                publishProgress(1);

                serverStatus = "";
                WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Occupancy/GetDashboardData/");
                webService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String webResponse = webService.webInvoke("POST", new GeneralRequest());
                // A reply containing this text, or an empty JSON object, is treated as the server
                // being unreachable rather than as data.
                if (webResponse.contains("File or directory not found")) {

                    serverStatus = getString(R.string.no_server_communication);
                    return null;

                }

                if (webResponse.equals("{}")) {

                    serverStatus = getString(R.string.no_server_communication);
                    return null;

                }

                Type utilityType = new TypeToken<OccupancyResponse>() {
                }.getType();
                Gson gson = new Gson();
                OccupancyResponse response = gson.fromJson(webResponse, utilityType);

                // A status other than 200 is passed back with the "*" prefix, so the toast shows
                // the server's own message.
                if (response.status != 200) {

                    serverStatus = "*" + response.message;
                    return null;

                }

                // The locations are copied into a list owned by the task; a missing In list throws
                // here and ends in the catch.
                Items = new ArrayList<>();
                Items.addAll(response.In);

                System.gc();

                serverStatus = "OK";

            } catch (Exception ex) {

                serverStatus = getString(R.string.invalid_server_response);

            }

            return null;

        }

        @Override
        public void onProgressUpdate(Integer... progress) {

            // 1 is the only progress code published, so other values leave the dialog text
            // unchanged.
            if (progress[0] == 1) {

                dialog.setTitleText("Fetching Data");
                dialog.setContentText("Please wait...");

            }

        }

    }

    /**
     * Example: location A (capacity 50, 20 present) and B (capacity null, 5 present) give x
     * positions 0 and 1, capacity bars 50 and 0, present bars 20 and 5, and totals 50 and 25.
     */
    private void setData(List<OccupancyLocation> objItems) {

        final List<String> xLabels = new ArrayList<>();
        List<Integer> xAxis = new ArrayList<>();
        List<Integer> yCapacity = new ArrayList<>();
        List<Integer> yInside = new ArrayList<>();
        // Starting at -1 gives the first location x position 0, so each position equals that
        // location's index in xLabels.
        int counter = -1;
        int totalCapacity = 0;
        int totalInside = 0;

        for (OccupancyLocation item : objItems) {

            counter += 1;
            totalCapacity = totalCapacity + (item.MaxCapacity != null ? item.MaxCapacity : 0);
            totalInside = totalInside + (item.TotalMembers != null ? item.TotalMembers : 0);
            xLabels.add(item.LocationName != null ? item.LocationName : "");
            xAxis.add(counter);
            yCapacity.add(item.MaxCapacity != null ? item.MaxCapacity : 0);
            yInside.add(item.TotalMembers != null ? item.TotalMembers : 0);

        }

        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);

        chart.setDescription(null);

        // if more than 50 entries are displayed in the chart, no values will be drawn
        chart.setMaxVisibleValueCount(50);

        // scaling can now only be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.SQUARE);
        l.setTextSize(13f);
        l.setFormSize(13f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        XAxis xAxis1 = chart.getXAxis();
        xAxis1.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis1.setTextColor(Color.WHITE);
        xAxis1.setGranularity(1f);

        xAxis1.setDrawGridLines(false);
        xAxis1.setCenterAxisLabels(true);
        xAxis1.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Truncating the axis value gives back a location index for its label; a value
                // outside the list is shown as the bare number.
                int iValue = (int) value;
                if (iValue >= 0 && iValue < xLabels.size())
                    return xLabels.get(iValue);

                return String.valueOf(iValue);

            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(10f);
        leftAxis.setAxisMinValue(0f);
        // Returning an empty string hides the left-axis numbers, while the axis still starts at 0
        // with 10% headroom above the tallest bar.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        List<BarEntry> yCapacityVals = new ArrayList<BarEntry>();
        List<BarEntry> yInsideVals = new ArrayList<BarEntry>();

        // The loop below pairs each x position with the matching capacity and present values by
        // walking the parallel lists with counter1.
        int groupCount = xLabels.size();
        int counter1 = 0;
        for (int item : xAxis) {

            yCapacityVals.add(new BarEntry(item, yCapacity.get(counter1)));
            yInsideVals.add(new BarEntry(item, yInside.get(counter1)));
            counter1 = counter1 + 1;

        }

        chart.getXAxis().setAxisMinValue(0);
        // Each group is exactly one x unit wide (see the bar width below), so an axis from 0 to
        // groupCount fits every group; three locations span 0 to 3.
        chart.getXAxis().setAxisMaxValue((float) groupCount);

        chart.getXAxis().setLabelRotationAngle(-30f);
        // Since a group is one unit wide, at most five locations are visible at once and the rest
        // are reached by scrolling.
        chart.setVisibleXRangeMaximum(5f);

        chart.getXAxis().setTextSize(13f);

        chart.setExtraBottomOffset(10f);

        chart.invalidate();

        // On later refreshes the chart already holds data, and the sets at index 0 and 1 are the
        // capacity and present sets built in the else branch, so only their values are replaced.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {

            BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
            BarDataSet set2 = (BarDataSet) chart.getData().getDataSetByIndex(1);
            set1.setValues(yCapacityVals);
            set2.setValues(yInsideVals);

            // Regrouping is needed because the new entries carry the raw indexes 0, 1, 2... as x
            // values rather than grouped positions.
            chart.groupBars(0, 0.32f, 0.04f);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();

        } else {

            // create 2 DataSets
            BarDataSet set1 = new BarDataSet(yCapacityVals, "Total Capacity");
            set1.setColor(ColorBlue);
            set1.setValueTextColor(ColorBlue);
            set1.setValueTextSize(15f);

            BarDataSet set2 = new BarDataSet(yInsideVals, "Total Present");
            set2.setColor(ColorOrange);
            set2.setValueTextColor(ColorOrange);
            set2.setValueTextSize(15f);

            List<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(set2);

            BarData data = new BarData(dataSets);
            // Two bars of 0.30 plus two bar spaces of 0.04 plus a group space of 0.32 add up to
            // 1.0, so each group fills one x unit starting at 0.
            data.setBarWidth(0.30f);
            data.groupBars(0, 0.32f, 0.04f);
            data.setHighlightEnabled(false);
            chart.setData(data);

        }

        // The adapter is rebuilt on every refresh from the same list as the chart, so the list and
        // the bars always show the same locations.
        OccupancyAdapter objAdapter = new OccupancyAdapter(OccupancyDashboard.this, R.layout.datarow_occupancy, objItems);
        lstOccupancy.setAdapter(objAdapter);

        lblTotalCapacity.setText(String.valueOf(totalCapacity));
        lblTotalPresent.setText(String.valueOf(totalInside));

    }

}
