/*
 * An Android screen that draws workforce movements as horizontal time bars (a Highcharts xrange
 * series) at three drill-down levels: shift, direct manager and member. FetchData picks a server
 * endpoint for the requested level, caches the parsed list for that level, and on success switches
 * _state and redraws through UpdateChart and showPagePanel. Tapping a bar starts a fetch for the
 * next level, using row ids carried on the point. Back steps up one level from the cached lists
 * without a request. Lists are shown eight records per page. The page list redraws the chosen
 * page, and every drawing step reads _state to decide labels, titles and tooltip content.
 */
package com.valtarex.people;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.PageNumberAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.AnalyticsDashboardResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.highsoft.highcharts.common.HIColor;
import com.highsoft.highcharts.common.hichartsclasses.HIButtonOptions;
import com.highsoft.highcharts.common.hichartsclasses.HICredits;
import com.highsoft.highcharts.common.hichartsclasses.HIDataLabelsOptionsObject;
import com.highsoft.highcharts.common.hichartsclasses.HIEvents;
import com.highsoft.highcharts.common.hichartsclasses.HIExporting;
import com.highsoft.highcharts.common.hichartsclasses.HILegend;
import com.highsoft.highcharts.common.hichartsclasses.HINavigation;
import com.highsoft.highcharts.common.hichartsclasses.HIOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPlotOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPoint;
import com.highsoft.highcharts.common.hichartsclasses.HISeries;
import com.highsoft.highcharts.common.hichartsclasses.HITitle;
import com.highsoft.highcharts.common.hichartsclasses.HITooltip;
import com.highsoft.highcharts.common.hichartsclasses.HIXAxis;
import com.highsoft.highcharts.common.hichartsclasses.HIXrange;
import com.highsoft.highcharts.common.hichartsclasses.HIYAxis;
import com.highsoft.highcharts.core.HIChartContext;
import com.highsoft.highcharts.core.HIChartView;
import com.highsoft.highcharts.core.HIFunction;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class WorkforceAnalyticsDashboard extends Activity implements View.OnClickListener {
    HIChartView chartView;

    TextView lblTotalTitle;
    TextView lblTotal;
    /**
     * _state is always one of "Shift", "Direct Manager" or "Member". ShiftName and DirectManager
     * keep the names picked while drilling down and appear only in the chart title of the level
     * below.
     */
    String _state="Shift",ShiftName="",DirectManager="";
    /**
     * Number of records drawn per page; both getPage and showPagePanel divide by it.
     */
    public static int pageSize=8;
    /**
     * One cached list per level, replaced in doInBackground after a successful fetch and reused by
     * GoBack and paging without another request; a failed fetch leaves the previous list in place.
     */
    List<AnalyticsDashboardResponse.ResponseData> MemberData,ManagerData,ShiftData;
    /**
     * Row ids of the shift and manager last clicked, used again by Refresh; either may be null,
     * which String.valueOf sends to FetchData as the text "null".
     */
    Long shiftRowId,directManagerRowId;
    /**
     * Backing list shared with pgAdapter; showPagePanel rewrites it in place so the adapter sees
     * the new page numbers.
     */
    List<String> pages = new ArrayList<>();
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    ListView lstPages;
    PageNumberAdapter pgAdapter;
    Button btnRefresh;
    LinearLayout layoutPages ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_workforce_analytics_dashboard);
        ExceptionHandler.Set(this);
        lblTotalTitle = (TextView) findViewById(R.id.lblTotalTitle);
        lblTotal = (TextView) findViewById(R.id.lblTotal);
        lstPages = (ListView) findViewById(R.id.lstPages);
        chartView = (HIChartView) findViewById(R.id.hc);
        layoutPages = (LinearLayout) findViewById(R.id.layoutPages);
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        // The xrange plugin must be loaded into the chart view for the xrange series built below
        // to render.
        chartView.plugins = new ArrayList<>(Arrays.asList("xrange"));
        chartView.setHorizontalScrollBarEnabled(true);
        chartView.setVerticalScrollBarEnabled(true);

        HICredits credits = new HICredits();
        credits.setEnabled(false);
        chartView.addCredits(credits);

        // The empty placeholder chart is set first; UpdateChart later reads these options back and
        // replaces parts of them. The fetch starts at the initial "Shift" level.
        LoadChart();
        new FetchData().execute(_state);

        // The adapter is created after execute, but onPostExecute runs on the UI thread and cannot
        // run before onCreate returns, so pgAdapter exists by the time showPagePanel uses it.
        pgAdapter=new PageNumberAdapter(this,pages,mClickListener);
        lstPages.setAdapter(pgAdapter);


    }

    @Override
    public void onBackPressed() {
        // On a lower level Back moves up one level using cached data; only at the shift level does
        // it close the screen.
        if(_state.equals("Member") || _state.equals("Direct Manager")){
            GoBack();
        }else{
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRefresh:
                // Refresh fetches the current level again with the stored row ids; the adapter
                // selection is reset at once while onPostExecute later draws page 1.
                if(_state.equals("Shift")){
                    new FetchData().execute(_state);
                }else if(_state.equals("Direct Manager")){
                    new FetchData().execute(_state,String.valueOf(shiftRowId));
                }else if(_state.equals("Member")){
                    new FetchData().execute(_state,String.valueOf(shiftRowId),String.valueOf(directManagerRowId));
                }
                pgAdapter.selected=0;
                pgAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    void LoadChart() {
        HIOptions options = new HIOptions();
        HITitle title = new HITitle();
        title.setText("Workforce Analytics - No Data to show");
        options.setTitle(title);

        HIExporting exporting = new HIExporting();
        exporting.setEnabled(false);
        options.setExporting(exporting);



        final HIXAxis xAxis = new HIXAxis();
        xAxis.setType("datetime");
        xAxis.setGridLineWidth(1);
        xAxis.setLineColor(HIColor.initWithName("black"));
        xAxis.setTickColor(HIColor.initWithName("black"));
        // 60000 ms times 5 gives 300000 ms, so the x axis never zooms in past a five-minute span.
        xAxis.setMinRange(60000 * 5);
        options.setXAxis(new ArrayList<HIXAxis>(){{
            add(xAxis);
        }});

        final HIYAxis yAxis = new HIYAxis();
        yAxis.setMinorTickInterval("auto");
        yAxis.setLineColor(HIColor.initWithName("black"));
        yAxis.setLineWidth(1);
        yAxis.setTickWidth(1);
        yAxis.setTickColor(HIColor.initWithName("black"));
        yAxis.setCategories(new ArrayList<>(Arrays.asList("")));
        yAxis.setTitle(new HITitle());
        yAxis.getTitle().setText("");
        yAxis.setOpposite(false);
        // Reversed so category index 0, the first record of the page, sits at the top.
        yAxis.setReversed(true);//Default Set To True
        options.setYAxis(new ArrayList<HIYAxis>() {{
            add(yAxis);
        }});


        HIXrange xrange = new HIXrange();

        HILegend legend = new HILegend();
        legend.setEnabled(false);
        options.setLegend(legend);

        HIPlotOptions plotOptions = new HIPlotOptions();
        plotOptions.setSeries(new HISeries());
        plotOptions.getSeries().setLineWidth(1);
        plotOptions.getSeries().setPoint(new HIPoint());
        plotOptions.getSeries().getPoint().setEvents(new HIEvents());
        // Clicking a bar drills down: Shift -> Direct Manager -> Member
        plotOptions.getSeries().getPoint().getEvents().setClick(new HIFunction((HIChartContext context) -> {
                long arrivalTime = new Double((Double) context.getProperty("x")).longValue();
                long departureTime = new Double((Double) context.getProperty("x2")).longValue();
                long yValue = new Double((Double) context.getProperty("y")).longValue();
                String color = (String) context.getProperty("color");
                Long shRowId;
                if(_state.equals("Shift")){
                    // A point without a shift row id leaves shiftRowId null, and the fetch then
                    // receives "null", which doInBackground turns into an empty query value.
                    shRowId = context.getProperty("shiftRowId")==null?null:new Double((double) context.getProperty("shiftRowId")).longValue();
                    shiftRowId = shRowId;
                    ShiftName = (String) context.getProperty("shiftName");
                    new FetchData().execute("Direct Manager",String.valueOf(shRowId));
                }else if(_state.equals("Direct Manager")){
                    shRowId = context.getProperty("shiftRowId")==null?null:new Double((double) context.getProperty("shiftRowId")).longValue();
                    shiftRowId = shRowId;
                    directManagerRowId = context.getProperty("directManagerRowId")==null?null:new Double((double) context.getProperty("directManagerRowId")).longValue();
                    DirectManager = (String) context.getProperty("DirectManagerName");
                    new FetchData().execute("Member",String.valueOf(shRowId),String.valueOf(directManagerRowId));
                }
        }, new String[]{"x", "x2", "y", "color","shiftRowId","shiftName","directManagerRowId","DirectManagerName"}));
        options.setPlotOptions(plotOptions);

        options.setSeries(new ArrayList<>(Arrays.asList(xrange)));

        HINavigation nav = new HINavigation();
        HIButtonOptions buttonOptions = new HIButtonOptions();
        buttonOptions.setEnabled(true);
        nav.setButtonOptions(buttonOptions);
        options.setNavigation(nav);

        chartView.setOptions(options);

    }

    @SuppressWarnings("unchecked")
    void UpdateChart(List<AnalyticsDashboardResponse.ResponseData> data , int selected) {
        HIOptions options = chartView.getOptions();

        HITooltip tooltip = new HITooltip();
        // The tooltip is JavaScript source assembled by getTooltip for the current level, so it is
        // rebuilt on every redraw.
        tooltip.setFormatter(new HIFunction("function () { " + getTooltip() + "}"));
        tooltip.setShared(false);
        tooltip.setSplit(false);
        tooltip.setUseHTML(true);
        options.setTooltip(tooltip);

        HIXrange xrange = new HIXrange();
        xrange.setShowInLegend(false);
        xrange.setName(_state);
        xrange.setPointPadding(0);
        xrange.setGroupZPadding(0);
        xrange.setPointWidth(15);
        // A turbo threshold of 0 turns off Highcharts' limit on points given as objects, which
        // every point here is; the high crop threshold keeps off-screen bars from being dropped.
        xrange.setTurboThreshold(0);
        xrange.setCropThreshold(100000);
        xrange.setBorderRadius(0);
        xrange.setBorderWidth(0);
        ArrayList<String> category = new ArrayList<>();
        ArrayList<HashMap<String, Object>> data_xRange = new ArrayList<>();

        // i is the y row within the page, starting at 0, so rows restart at 0 on every page.
        int i=-1;
        // total sums TotalMember over the whole list, not just the page; e.g. shifts with 10, 12
        // and 5 members give "[27 workforce]" in the shift title.
        long total=0;
        if(data != null){
            // The count label shows the full list size, e.g. 19, even when only 8 records are
            // drawn.
            setTitle(data.size());
            if(!_state.equals("Member")){
                for(AnalyticsDashboardResponse.ResponseData cs : data){
                    if(_state.equals("Shift")) {
                        total +=cs.TotalMember;//Total Members For Shift
                    } else if(_state.equals("Direct Manager")){
                        total +=cs.TotalMember;//Total Members For Direct Manager
                    }
                }
            }
            // With 19 records and selected 2, getPage returns list entries 8 through 15.
            for (AnalyticsDashboardResponse.ResponseData m : getPage(data,selected)){
                i++;
                if(_state.equals("Shift")) {
                    // Names are HTML-escaped because the labels carry markup; a shift label reads
                    // like "Day<br/>(12 workforce)".
                    category.add(encodeHtml(m.ShiftName)+"<br/>"+"("+String.valueOf(m.TotalMember)+" workforce)");
                } else if(_state.equals("Direct Manager")){
                    category.add(encodeHtml(m.DirectManagerName));
                } else {
                    category.add(encodeHtml(m.MemberName));
                }
                for (AnalyticsDashboardResponse.ResponseMovement mv : m.Movments){
                    HashMap<String, Object> points = new HashMap<>();
                    // Arrival and departure strings are parsed as UTC; one that cannot be parsed
                    // becomes 0.
                    points.put("x", datetomilli(mv.ArrivalDateTime));
                    points.put("x2", datetomilli(mv.DepartureDateTime));
                    points.put("y", i);
                    points.put("partialFill", 0);
                    // Colour comes from the movement's productivity percentage through perc2color.
                    points.put("color", perc2color(mv.PercentProductivityZone));
                    // The remaining keys ride along on each point for the click handler and the
                    // tooltip script; missing names are stored as "-".
                    points.put("shiftRowId", m.ShiftRowId);
                    points.put("shiftName", m.ShiftName==null?"-":m.ShiftName);
                    points.put("directManagerRowId", m.DirectManagerRowId);
                    points.put("DirectManagerId", m.DirectManagerId);
                    points.put("DirectManagerName", m.DirectManagerName==null?"-":m.DirectManagerName);
                    points.put("CategoryName", m.CategoryName==null?"-":m.CategoryName);
                    points.put("TitleName", m.TitleName==null?"-":m.TitleName);
                    points.put("MemberId", m.MemberId);
                    points.put("PercentProductivityZone", mv.PercentProductivityZone);
                    points.put("SeriesName", _state);
                    data_xRange.add(points);
                }
            }
        }



        HITitle title = new HITitle();
        if(_state.equals("Shift")) {
            title.setText("Workforce Analytics (Shift) [" + total + " workforce]");
        } else if(_state.equals("Direct Manager")){
            // The title names the parent picked on the previous click, escaped the same way as the
            // labels.
            title.setText("Workforce Analytics For "+encodeHtml(ShiftName)+ " (Direct Manager)");
        } else {
            title.setText("Workforce Analytics For "+encodeHtml(DirectManager)+ " (Members)");
        }
        options.setTitle(title);

        final HIYAxis yAxis = new HIYAxis();
        yAxis.setMinorTickInterval("auto");
        yAxis.setLineColor(HIColor.initWithName("black"));
        yAxis.setLineWidth(1);
        yAxis.setTickWidth(1);
        yAxis.setTickColor(HIColor.initWithName("black"));
        // A fresh y axis replaces the previous one, with a copy of the labels in y order so row i
        // shows label i.
        yAxis.setCategories((ArrayList<String>)category.clone());
        yAxis.setTitle(new HITitle());
        yAxis.getTitle().setText("");
        yAxis.setOpposite(false);
        yAxis.setReversed(true);//Default Set To True
        chartView.getOptions().setYAxis(new ArrayList<HIYAxis>() {{
            add(yAxis);
        }});

        // The series is rebuilt from the point maps, set back on the options, and reload makes the
        // view redraw.
        xrange.setData(new ArrayList<>(data_xRange));
        xrange.setDataLabels(new HIDataLabelsOptionsObject());
        xrange.getDataLabels().setEnabled(false);
        options.setSeries(new ArrayList<>(Arrays.asList(xrange)));
        chartView.setOptions(options);
        chartView.reload();

        if (options.getChart() != null) {
            options.getChart().setShowAxes(true);
        }
    }


    @Override
    public void setTitle(int cnt){
        if(_state.equals("Shift")) {
            lblTotalTitle.setText("Total Shift(s) : ");
            lblTotal.setText(String.valueOf(cnt));
        } else if(_state.equals("Direct Manager")){
            lblTotalTitle.setText("Total Direct Manager(s) : ");
            lblTotal.setText(String.valueOf(cnt));
        } else if(_state.equals("Member")){
            lblTotalTitle.setText("Total Member(s) : ");
            lblTotal.setText(String.valueOf(cnt));
        }
    }




    /**
     * Only position 0 redraws. The first string in content is parsed as the 1-based page number
     * and applied to the list cached for the current level, and the page panel is rebuilt from
     * that same list.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int position, List<String> content) {
            if (position == 0) {
                if(_state.equals("Shift")) {
                    UpdateChart(ShiftData,(Integer.valueOf(content.get(0))));
                    showPagePanel(ShiftData);

                } else if(_state.equals("Direct Manager")){
                    UpdateChart(ManagerData,(Integer.valueOf(content.get(0))));
                    showPagePanel(ManagerData);
                } else if(_state.equals("Member")){
                    UpdateChart(MemberData,(Integer.valueOf(content.get(0))));
                    showPagePanel(MemberData);
                }
                pgAdapter.notifyDataSetChanged();
            }
        }
    };





    /**
     * _state changes before UpdateChart because UpdateChart reads it for labels, title and
     * tooltip. Cached lists are used and the view returns to page 1.
     */
    public void GoBack(){
        if(_state.equals("Member")) {
            _state="Direct Manager";
            UpdateChart(ManagerData,1);
            showPagePanel(ManagerData);
            pgAdapter.selected=0;
            pgAdapter.notifyDataSetChanged();
        } else if(_state.equals("Direct Manager")){
            _state="Shift";
            UpdateChart(ShiftData,1);
            showPagePanel(ShiftData);
            pgAdapter.selected=0;
            pgAdapter.notifyDataSetChanged();
        }
    }

    /**
     * sel is 1-based. With pageSize 8, sel 3 and 19 records, fromIndex is 16 and toIndex 24 is
     * clipped to 19, giving 3 records. sel must point at an existing page, since subList throws
     * when fromIndex is beyond the size. The result is a view of data.
     */
    public List<AnalyticsDashboardResponse.ResponseData> getPage(List<AnalyticsDashboardResponse.ResponseData> data,int sel){
        int fromIndex = (sel - 1) * pageSize;
        int toIndex = sel * pageSize;
        return data.subList(fromIndex, toIndex > data.size() ? data.size() : toIndex);

    }

    public void showPagePanel(List<AnalyticsDashboardResponse.ResponseData> ds){
        // Pages are counted by rounding up: 19 records give 19 / 8 = 2 with remainder 3, so 3
        // pages. With 8 or fewer records the panel is hidden, and the old page list is left as it
        // was.
        if(ds.size() > pageSize){
            int pageCount=0,remainder=0;
            pageCount = ds.size() / pageSize;
            remainder = ds.size() % pageSize;
            if(remainder != 0){ pageCount+=1; }
            pages.clear();
            for(int p=1; p<=pageCount; p++){
                pages.add(String.valueOf(p));
            }
            pgAdapter.notifyDataSetChanged();
            layoutPages.setVisibility(View.VISIBLE);
        } else {
            layoutPages.setVisibility(View.GONE);
        }
    }

    private static String encodeHtml(String s){
        // String.valueOf turns a null name into "null" before escaping, so the call never receives
        // null.
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Returns the body of a JavaScript tooltip function. esc escapes five HTML characters in
     * server values. At the shift level the name comes from the point's shiftName; at other levels
     * it comes from yCategory, which already holds the escaped label. Times are formatted in UTC
     * with moment, the same zone datetomilli parses in, so the tooltip shows the server's clock
     * times.
     */
    public String getTooltip(){
        String html = "var esc = function(s){ return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;'); };";
        if(_state.equals("Shift")){
            html += "var html = '<p class=\"chart-tooltip\">' + this.point.options.SeriesName + ' Name:<span> ' + esc(this.point.options.shiftName) +'</span><p>';";
        }else{
            html += "var html = '<p class=\"chart-tooltip\">' + this.point.options.SeriesName + ' Name:<span> ' + this.yCategory +'</span><p>';";
        }

        if(_state.equals("Member")){
            html +="html += '  <p class=\"chart-tooltip\">Member ID:<span> ' + esc(this.point.options.MemberId) + '</span><p>';";
            html +="html += '  <p class=\"chart-tooltip\">Category Name:<span> ' + esc(this.point.options.CategoryName) + '</span><p>';";
            html +="html += '  <p class=\"chart-tooltip\">Title Name: <span>' + esc(this.point.options.TitleName) + '</span><p>';";
        }
        if(_state.equals("Direct Manager")){
            html +="html += '  <p class=\"chart-tooltip\">Direct Manager ID:<span> ' + esc(this.point.options.DirectManagerId) + '</span><p>';";
        }
        html += "html += '<p class=\"chart-tooltip\">Time: <span>' + moment(this.point.options.x).tz('UTC').format('HH:mm') + ' - ' + moment(this.point.options.x2).tz('UTC').format('HH:mm') + '</span><p>';";
        html += "html += '<p class=\"chart-tooltip\">Productivity Percentage: <span>' + this.point.options.PercentProductivityZone + '%</span><p>';";
        html += "return html;";
        return html;
    }


    /**
     * Parses a zone-less timestamp of the form yyyy-MM-dd'T'HH:mm:ss as UTC milliseconds. A new
     * formatter is made on each call, and any failure, including a null string, returns 0.
     */
    public long datetomilli(final String strdt) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(strdt).getTime();
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Maps a percentage to a red-to-green hex colour. Below 50, red stays 255 and green rises by
     * 5.1 per point; from 50 up, green stays 255 and red falls. For 25, g = round(127.5) = 128,
     * giving "#ff8000"; for 75, r = 128, giving "#80ff00".
     */
    public String perc2color(double value) {
        long r = 0, g = 0;
        if(value < 50) {
            g = Math.round(5.1 * value);
            r = 255;
        }
        else {
            g = 255;
            r = Math.round(510 - 5.10 * value);
        }
        long h = r * 0x10000 + g * 0x100 + 0 * 0x1;
        // Zero-padding then keeping the last six digits keeps the colour six digits long; for 100,
        // the hex "ff00" becomes "#00ff00".
        String s = "000000" + Long.toHexString(h);
        return "#"+ s.substring(s.length() - 6);
    }

    /**
     * args[0] is the level to load, followed by the shift row id and the manager row id as text.
     * Results go back through fields, not the return value.
     */
    private class FetchData extends AsyncTask<String, Integer, Void> {

        String u, s, site,state,serverStatus;

        List<AnalyticsDashboardResponse.ResponseData> Data;

        private final CustomAlertDialog dialog = new CustomAlertDialog(WorkforceAnalyticsDashboard.this, 5);

        /**
         * Starts with the bare server address; doInBackground replaces it with a level-specific
         * instance. The cancel listener reads this field when it fires, so it shuts down whichever
         * instance is current then.
         */
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {

            this.dialog.setTitleText("Connecting to server");
            this.dialog.setContentText("Please wait...");
            this.dialog.setCancelable(true);
            this.dialog.show();
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Shutting down the connection manager aborts the pending request, and the
                    // task is cancelled.
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    FetchData.this.cancel(true);
                }
            });

        }

        @Override
        protected void onPostExecute(Void result) {
            // _state is switched only after the fetch succeeds, so the chart, the title and the
            // tooltip all describe the level just loaded.
            if (serverStatus.equals("OK")) {
                _state=state;
                UpdateChart(Data,1);
                showPagePanel(Data);
            } else {
                // On failure the status text is shown as a toast, and _state and the chart stay as
                // they were. A cancelled task gets onCancelled instead, so none of this runs.
                Utils.ShowToast(WorkforceAnalyticsDashboard.this, serverStatus);
            }
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... args) {

            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // The fetch runs only if wifi or mobile is connected. Otherwise the
                // status reports no internet.
                if (networkInfo.isConnected() || (mobileInfo != null && mobileInfo.isConnected())) {

                    this.serverStatus = "";
                    // state is stored before the request so onPostExecute can switch _state to it;
                    // it stays null when there is no connection.
                    this.state = args[0];

                    if(state.equals("Shift")){
                        // Each level has its own endpoint; dateStep is always 5.
                        this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/SiteProductivityDashboard/GetSiteProductivityShift?dateStep="+5);
                    }else if(state.equals("Direct Manager")){
                        String ShiftRowId= "";
                        // The text "null" comes from String.valueOf on a null row id and is sent
                        // as an empty parameter.
                        if(!args[1].equals("null")){ ShiftRowId = args[1]; }
                        this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/SiteProductivityDashboard/GetSiteProductivityDirectManager?ShiftRowId="+ShiftRowId+"&dateStep="+5);
                    }else{
                        String ShiftRowId= "";
                        String DirectManagerRowId= "";
                        if(!args[1].equals("null")){ ShiftRowId = args[1]; }
                        if(!args[2].equals("null")){ DirectManagerRowId = args[2]; }
                        this.webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/SiteProductivityDashboard/GetSiteProductivityMembers?ShiftRowId="+ShiftRowId+"&DirectManagerRowId="+DirectManagerRowId+"&dateStep="+5);
                    }

                    // The API key is both set on the service and passed to webInvoke; the selected
                    // site goes on the service.
                    this.u = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    this.site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                    this.webService.ApiKey = this.u;
                    this.webService.site = this.site;
                    s = webService.webInvoke("GET", u);
                    // Two textual checks reject a not-found page and an empty object before any
                    // JSON parsing is tried.
                    if (s.contains("File or directory not found")) {
                        this.serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    if (s.equals("{}")) {
                        this.serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    // Dates are parsed with the custom deserializer from Utils; the whole body
                    // becomes one response object.
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                    Type listType = new TypeToken<AnalyticsDashboardResponse>() {}.getType();
                    AnalyticsDashboardResponse wResp = gson.fromJson(s, listType);

                    if (wResp.status != 200) {
                        // The server message is shown with a leading "*" marking it as a
                        // server-side rejection.
                        this.serverStatus = "*" + wResp.message;
                        return null;
                    }

                    // Data is this task's own copy for onPostExecute; the cache for the requested
                    // level is replaced here, on the background thread.
                    Data = new ArrayList<>();
                    this.Data.addAll(wResp.data);
                    if(state.equals("Shift")) {
                        ShiftData = new ArrayList<>();
                        ShiftData.addAll(wResp.data);
                    }else if(state.equals("Direct Manager")) {
                        ManagerData = new ArrayList<>();
                        ManagerData.addAll(wResp.data);
                    }else if(state.equals("Member")) {
                        MemberData = new ArrayList<>();
                        MemberData.addAll(wResp.data);
                    }
                    System.gc();
                    this.serverStatus = "OK";

                } else {
                    this.serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
            } catch (Exception e) {
                // Any exception, including one from parsing or from a missing response field, is
                // reported as an invalid server response.
                this.serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // A progress value of 1 switches the dialog text to the fetching message; any other
            // value leaves it unchanged.
            if (progress[0] == 1) {
                this.dialog.setTitleText("Fetching Data");
                this.dialog.setContentText("Please wait...");
            }
        }
    }
}
