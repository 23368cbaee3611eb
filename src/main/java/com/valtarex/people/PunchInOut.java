/*
 * Runs the clock-in, break and clock-out screen for the record whose id is stored under the
 * ItemRowId setting. onCreate starts GetStatus, which fetches that record's movements. With no
 * movements the camera punch-in view is shown; otherwise ReBind replays them to restore the
 * labels, the break list and both stopwatches. The punch button takes a picture through
 * CameraView, whose mClickListener callback opens a preview dialog; submitting it runs
 * ClockInAndOut, which posts the action with a last-known location and, for ClockIn and ClockOut,
 * uploads the photo. Break start and stop use the same task, and mHandler drives the stopwatches
 * and refreshes the duration labels.
 */
package com.valtarex.people;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.adapters.CustomLocationManager;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.GPSTracker;
import com.valtarex.adapters.LocationValue;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.PunchInBreakAdapter;
import com.valtarex.adapters.Stopwatch;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.image.ImageLoader;
import com.valtarex.sync.ClockRequest;
import com.valtarex.sync.ClockResponse;
import com.valtarex.sync.ClockStatusResponse;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.PunchInBreak;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.CameraView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class PunchInOut extends BaseActivity implements View.OnClickListener {

    /**
     * Values given to SetState. 0 shows the camera for punching in, 1 shows the punched-in panel
     * with timers and breaks, and 2 shows the camera again with the complete-punch-out button.
     */
    public static final int VIEW_PUNCH_IN=0;
    public static final int VIEW_PUNCHED_IN=1;
    public static final int VIEW_PUNCH_OUT=2;

    LinearLayout viewPunchedIn;
    LinearLayout viewCamera;

    TextView lblTitle;
    TextView lblPunchInDate;
    TextView lblPunchInTime;
    TextView lblPunchInDuration;
    TextView lblBreakDuration;
    TextView lblTotalBreakDuration;

    Button btnLocation;
    Button btnPunchInOut;
    Button btnBreak;
    Button btnPunchOut;

    /**
     * Handed to every CameraView built in this class; it is never assigned anywhere here.
     */
    private Camera mCamera = null;
    /**
     * Rebuilt by PunchIn, and by SetState(VIEW_PUNCH_OUT) when the camera frame is empty. onClick
     * calls takePicture on whichever instance this field holds last.
     */
    private CameraView mCameraView = null;
    int TAKE_PHOTO_CODE = 0;

    ListView lstBreaks;

    /**
     * Selection set handed to SimpleStandardAdapter on every tree build. It is final and never
     * cleared here, so selections persist across rebuilds.
     */
    private final Set<Long> selected = new HashSet<Long>();
    private TreeStateManager<Long> manager = null;

    /**
     * ListIds, ListData and tempList are parallel lists filled by BuildLocationTree. Entry i holds
     * the id, display name and depth of tree node i, and that index i is also the node id given to
     * TreeBuilder.
     */
    ArrayList<String> ListIds;
    ArrayList<String> ListData;
    /**
     * Target of a tree selection. onClickCheckBox only acts on 2, which the location button sets
     * before loading.
     */
    int selectedControl = 0;

    LinearLayout layoutLocation;
    LinearLayout layoutBreak;
    LinearLayout layoutAction;

    // _state holds UI state, 0=Punch In, 1=Punched In, 2=Punch Out
    int _state = 0;

    /**
     * Read from settings in onCreate. GetStatus sends it as a query parameter, and ClockInAndOut
     * parses it with Long.valueOf, so a non-numeric value ends each clock action with the
     * invalid-response message.
     */
    String ItemRowId = null;
    /**
     * Path of the photo last shown in the preview dialog. ClockInAndOut uploads this file after a
     * successful ClockIn or ClockOut.
     */
    String mImagePath= "";

    /**
     * Replaced with a new list at the start of each GetStatus run and filled in server order.
     * ReBind depends on that order, because each movement overwrites the state left by the one
     * before.
     */
    List<ClockStatusResponse.MemberMovement> movements = new ArrayList<ClockStatusResponse.MemberMovement>();

    FrameLayout camera_view;

    /**
     * Backing list of breakAdapter, so every change must be followed by notifyDataSetChanged.
     * ReBind clears it on movement types 1 and 2, which leaves only the breaks after the latest of
     * those listed.
     */
    List<PunchInBreak> breaks = new ArrayList<PunchInBreak>();
    PunchInBreakAdapter breakAdapter;

    private SimpleStandardAdapter simpleAdapter;
    private TreeViewList treeView;
    /**
     * Tree dialog shown by BuildLocationTree; onClickCheckBox dismisses it once a node is applied.
     */
    AlertDialog pwDialog;
    /**
     * Full-screen photo preview built by mClickListener. It is dismissed by its own cancel button
     * or after GetStatus or ClockInAndOut finishes with success.
     */
    Dialog punchDialog;
    ArrayList<String> tempList;
    ImageLoader imageLoader;
    
    /**
     * Created at field initialisation with the activity as context, before onCreate runs. The
     * repository and the network tasks read their settings through it.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_in_out);

        ExceptionHandler.Set(this);

        imageLoader=new ImageLoader(this);

        lblTitle = (TextView)findViewById(R.id.lblTitle);
        lblPunchInDate = (TextView)findViewById(R.id.lblPunchInDate);
        lblPunchInTime = (TextView)findViewById(R.id.lblPunchInTime);
        lblPunchInDuration = (TextView)findViewById(R.id.lblPunchInDuration);
        lblBreakDuration = (TextView)findViewById(R.id.lblBreakDuration);
        lblTotalBreakDuration = (TextView)findViewById(R.id.lblTotalBreakDuration);

        viewCamera = (LinearLayout)findViewById(R.id.viewCamera);
        viewPunchedIn = (LinearLayout)findViewById(R.id.viewPunchedIn);

        btnLocation = (Button)findViewById(R.id.btnLocation);
        btnLocation.setOnClickListener(this);

        btnPunchInOut = (Button)findViewById(R.id.btnPunchInOut);
        btnPunchInOut.setOnClickListener(this);

        btnBreak = (Button)findViewById(R.id.btnBreak);
        btnBreak.setOnClickListener(this);

        btnPunchOut = (Button)findViewById(R.id.btnPunchOut);
        btnPunchOut.setOnClickListener(this);

        lstBreaks = (ListView)findViewById(R.id.lstBreaks);
        // The adapter is built on the breaks list object itself. That list is only cleared and
        // appended to, never reassigned, which keeps the adapter in sync.
        breakAdapter = new PunchInBreakAdapter(PunchInOut.this, breaks);
        lstBreaks.setAdapter(breakAdapter);

        layoutLocation = (LinearLayout)findViewById(R.id.layoutLocation);
        layoutBreak = (LinearLayout)findViewById(R.id.layoutBreak);
        layoutAction = (LinearLayout)findViewById(R.id.layoutAction);

        camera_view = (FrameLayout)findViewById(R.id.camera_view);

        // Loaded before GetStatus starts, because the status query needs it.
        ItemRowId = dbHelper.getValue(SettingKey.ItemRowId);
        // No view state is chosen here; GetStatus picks the state once the movements have been
        // fetched.
        new GetStatus().execute();
    }

    public void onClick(View v) {
        if(v.getId()==R.id.btnLocation){
        	// Marks the location button as the target before loading, so onClickCheckBox writes
        	// the chosen node into it.
        	selectedControl=2;
            new LoadLocations().execute();
        }else if(v.getId()==R.id.btnPunchInOut){
            // Both states only take a picture. Whether ClockIn or ClockOut is sent is decided
            // later from _state, in the preview dialog's submit handler.
            if(_state==0){
                mCameraView.takePicture();
            }else{
                mCameraView.takePicture();
            }
        }else if(v.getId()==R.id.btnPunchOut){
            // Only switches to the camera for punch out; nothing is sent until a photo is taken
            // and submitted.
            SetState(2);
        }else if(v.getId()==R.id.btnBreak){
            // The button text doubles as the break flag. ReBind and ClockInAndOut set it to
            // exactly "Start Break" or "Stop Break", and MSG_UPDATE_TIMER compares it too, so all
            // these strings must stay identical.
            if(btnBreak.getText().toString().equals("Start Break")) {
                new ClockInAndOut().execute(ClockRequest.ClockInOutType.ClockBreakIn);
            }else {
                new ClockInAndOut().execute(ClockRequest.ClockInOutType.ClockBreakOut);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From the punch-out camera, back returns to the punched-in panel instead of leaving. From
        // any other state it closes the activity.
        if(_state==2){
            _state-=1;
            SetState(_state);
        }else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // MSG_UPDATE_TIMER reposts itself every REFRESH_RATE ms. All pending messages are dropped
        // here so the loop stops updating views of a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Applies a tree node to the control chosen by selectedControl. BuildLocationTree's cancel
     * listener calls it with sharedRespository.view, which that task resets to null before
     * building, so a cancel without a stored view returns at the guard.
     */
    public void onClickCheckBox(View _view){
    	// hack to check if view is not null from other thread
    	if(_view==null){
    		return;
    	}

		// The view's tag must be a SimpleStandardAdapter.NodeInfo. Its name becomes the button
		// text, and its id is kept as the button tag.
		SimpleStandardAdapter.NodeInfo nodeinfo = (SimpleStandardAdapter.NodeInfo)_view.getTag();
        pwDialog.dismiss();
        
        if(selectedControl==2){
        	btnLocation.setText(nodeinfo.name);
        	btnLocation.setTag(nodeinfo.id);
        }
        
    }

    /**
     * Replays movements in order to rebuild the labels, break list and stopwatch fields. Each
     * movement resets both flags, so only the last movement decides which view follows the loop.
     */
    public void ReBind(){

        try {
            // punchedin ends true when the last movement was a clock-out, so the punch-in view is shown
            boolean punchedin = false;
            boolean onbreak = false;

            for(ClockStatusResponse.MemberMovement movement : movements){
                // Type 1 restarts the session. Breaks are cleared, the work timer starts at the
                // arrival time, and the formatted arrival is split on spaces into date, time and a
                // third part, so that text must have at least three parts.
                if(movement.ClockInOutType!=null&&movement.ClockInOutType==1){
                    breaks.clear();
                    long start = Utils.parseIsoWithOffset(dbHelper, movement.ArrivalDateTime).getTime();
                    timer.startTime = start;

                    String[] localTime = Utils.formatIsoAsDateTime12h(dbHelper, movement.ArrivalDateTime).split(" ");
                    lblPunchInDate.setText(localTime[0]);
                    lblPunchInTime.setText(localTime[1] + " " + localTime[2]);
                    punchedin =false;
                    onbreak=false;
                }else if(movement.ClockInOutType!=null&&movement.ClockInOutType==3){
                    punchedin =false;
                    onbreak = true;
                    long start = Utils.parseIsoWithOffset(dbHelper, movement.ArrivalDateTime).getTime();
                    breakTimer.startTime = start;

                    timer.currentTime = start - timer.startTime;

                    lblPunchInDuration.setText(""+timer.toString(start));
                }else if(movement.ClockInOutType==null||movement.ClockInOutType==4){
                    long start = Utils.parseIsoWithOffset(dbHelper, movement.ArrivalDateTime).getTime();
                    timer.startTime = start - timer.currentTime;

                    PunchInBreak b = new PunchInBreak();
                    b.name = "Break " + (breaks.size()+1);
                    b.hours = breakTimer.getElapsedTimeHour(start);
                    b.minutes = breakTimer.getElapsedTimeMin(start);
                    b.seconds = breakTimer.getElapsedTimeSecs(start);
                    breaks.add(b);
                    breakAdapter.notifyDataSetChanged();
                    punchedin = false;
                    onbreak = false;
                }else if(movement.ClockInOutType!=null&&movement.ClockInOutType==2){
                    breaks.clear();

                    long start = new Date().getTime();
                    timer.startTime = start;

                    String[] localTime = Utils.formatIsoAsDateTime12h(dbHelper, movement.ArrivalDateTime).split(" ");
                    lblPunchInDate.setText(localTime[0]);
                    lblPunchInTime.setText(localTime[1] + " " + localTime[2]);
                    punchedin = true;
                    onbreak = false;
                }
            }

            if(punchedin){
                PunchIn();
            }else {
                // Ending on an open break shows the break panel and restarts breakTimer from its
                // stored start. Otherwise the work timer continues from its adjusted start. Either
                // way, one MSG_UPDATE_TIMER begins the refresh loop.
                if(onbreak){
                    layoutBreak.setVisibility(View.VISIBLE);
                    layoutAction.setVisibility(View.GONE);
                    btnBreak.setText("Stop Break");
                    breakTimer.start(breakTimer.startTime);
                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                }else {
                    layoutBreak.setVisibility(View.GONE);
                    layoutAction.setVisibility(View.VISIBLE);
                    btnBreak.setText("Start Break");
                    timer.start(timer.startTime);
                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                }

                // The rebuilt breaks are totalled only when the screen stays on the punched-in
                // panel.
                sumbreaktime();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds all breaks up in seconds, then splits the total into hours, minutes and seconds. For
     * example, breaks of 1h 5m 30s and 10m 45s give 3930 + 645 = 4575 s, which is 1 h with 975 s
     * left, which is 16 min and 15 s.
     */
    public void sumbreaktime(){
        long timecount=0;
        for(PunchInBreak temp : breaks){
            timecount += temp.seconds + (temp.minutes*60L) + (temp.hours*60L*60);
        }

        long h = timecount / (60*60);
        long lm = timecount % (60*60);
        long m = lm / (60);
        long ls = lm % 60;

        // Zero parts are omitted and each part keeps a trailing space, so an empty break list
        // gives an empty label.
        String time = h==0?"":h+" hrs ";
        time += m==0?"":m+" mins ";
        time += ls==0?"":ls+" secs ";

        lblTotalBreakDuration.setText(time);
    }

    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    String format(long temp){
        if(temp<10)
            return "0"+temp;
        else
            return ""+temp;
    }

    /**
     * Always builds a new CameraView wired to mClickListener, then switches to the punch-in camera
     * state.
     */
    public void PunchIn(){
        _state=VIEW_PUNCH_IN;
        if(_state==VIEW_PUNCH_IN){
            mCameraView=new CameraView(PunchInOut.this, mCamera, mClickListener);
        }
        SetState(_state);
    }

    /**
     * Switches the visible panel, the title and the punch button for the given state. Values other
     * than the three constants only update _state.
     */
    public void SetState(int state){
        _state = state;
        switch (_state){
            case VIEW_PUNCH_IN:
                // A view is added only to an empty frame, so calling this again never stacks two
                // camera previews.
                if(camera_view.getChildCount()==0) {
                    camera_view.addView(mCameraView);
                }

                lblTitle.setText(getString(R.string.PunchInTitle));

                btnPunchInOut.setText(getString(R.string.PunchInTitle));
                btnPunchInOut.setBackground(getResources().getDrawable(R.drawable.theme_button_square_green));

                viewCamera.setVisibility(View.VISIBLE);
                viewPunchedIn.setVisibility(View.GONE);

                break;
            case VIEW_PUNCHED_IN:

                // Removing the preview leaves the frame empty, which lets VIEW_PUNCH_OUT build a
                // fresh CameraView later.
                camera_view.removeAllViews();

                lblTitle.setText(getString(R.string.PunchOutTitle));

                viewCamera.setVisibility(View.GONE);
                viewPunchedIn.setVisibility(View.VISIBLE);

                break;
            case VIEW_PUNCH_OUT:

                if(camera_view.getChildCount()==0) {
                    mCameraView = new CameraView(PunchInOut.this, mCamera, mClickListener);
                    camera_view.addView(mCameraView);
                }

                lblTitle.setText(getString(R.string.PunchOutTitle));

                btnPunchInOut.setText(getString(R.string.CompletePunchOutTitle));
                btnPunchInOut.setBackground(getResources().getDrawable(R.drawable.theme_button_square_red));

                viewCamera.setVisibility(View.VISIBLE);
                viewPunchedIn.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Loads the current movements in the background. onPostExecute then shows punch in when there
     * are none, or replays them with ReBind; any other status closes the activity and toasts the
     * message.
     */
    private class GetStatus extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {

        private final CustomAlertDialog dialog = new CustomAlertDialog(PunchInOut.this, 5);
        /**
         * Replaced by the status URL in doInBackground. onCancel shuts down whichever client the
         * field holds at that moment.
         */
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        /**
         * Success is signalled only by the exact text "Sync Complete"; any other value is an error
         * message shown in a toast.
         */
        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                if (punchDialog != null && punchDialog.isShowing()) {
                    punchDialog.dismiss();
                }

                // A 400 status also reaches this point with no movements, so it is handled like a
                // first punch in.
                if(movements.size()==0){
                    PunchIn();
                }else {
                    ReBind();
                }

            }else {
                // Without a usable status the screen cannot choose a state, so it closes.
                finish();
                Utils.ShowToast(PunchInOut.this, serverStatus);
            }
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String strResponse;
                Type type;

                // A fresh list keeps movements from an earlier run from mixing with these. It is
                // assigned on the background thread and read in onPostExecute.
                movements = new ArrayList<ClockStatusResponse.MemberMovement>();

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Proceeds when Wi-Fi or mobile data is connected. The Wi-Fi NetworkInfo is not
                // checked for null.
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL)+"/api/mobile/GetClockInOutStatus?ItemRowId="+ItemRowId);
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;

                strResponse =  webService.webInvoke("GET", apiKey);


                // A body containing this text, or an empty JSON object, counts as no server
                // communication rather than as a parse error.
                if (strResponse.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (strResponse.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                type = new TypeToken<ClockStatusResponse>() {
                }.getType();
                // A body Gson cannot parse, or one that parses to null, throws into the catch and
                // becomes the invalid-response message.
                ClockStatusResponse response = new Gson().fromJson(strResponse, type);
                // A 200 status copies the movements when present. A 400 falls through as success
                // with none. A 500 and every other code stop with an error text prefixed by an
                // asterisk.
                if (response.status == 200) {
                    if (response.Data != null && response.Data.Movements!=null){
                        movements.addAll(response.Data.Movements);
                    }
                }else if(response.status==400){

                }else if(response.status==500){
                    serverStatus = "*Internal Server Error";
                    return null;
                }else {
                    serverStatus = "*Error";
                    return null;
                }

                System.gc();
                serverStatus = "Sync Complete";
            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            webService.httpClient.getConnectionManager().closeExpiredConnections();
            webService.httpClient.getConnectionManager().shutdown();
            webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        }
    }

    /**
     * Sends one clock action, passed as the single execute argument. Its UI change is applied in
     * onPostExecute, and only on success.
     */
    private class ClockInAndOut extends AsyncTask<ClockRequest.ClockInOutType, Integer, Void> implements DialogInterface.OnCancelListener{

        private final CustomAlertDialog dialog = new CustomAlertDialog(PunchInOut.this, 5);
        /**
         * Marked volatile because onCancel on the main thread reads and replaces this field while
         * doInBackground reassigns it.
         */
        volatile WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        String serverStatus = "";
        ClockRequest.ClockInOutType type;

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {

                if (punchDialog != null && punchDialog.isShowing()) {
                    punchDialog.dismiss();
                }

                // ClockIn shows the current device time as the punch-in time, starts the work
                // timer and shows the punched-in panel.
                if(type==ClockRequest.ClockInOutType.ClockIn) {

                    if (punchDialog != null && punchDialog.isShowing()) {
                        punchDialog.dismiss();
                    }

                    try {
                        String[] localTime = Utils.formatDateTime12h(dbHelper, new Date()).split(" ");
                        lblPunchInDate.setText(localTime[0]);
                        lblPunchInTime.setText(localTime[1] + " " + localTime[2]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(MSG_START_TIMER);
                    SetState(VIEW_PUNCHED_IN);
                }else if(type==ClockRequest.ClockInOutType.ClockOut){

                    // ClockOut freezes the work duration and leaves the screen.
                    mHandler.sendEmptyMessage(MSG_STOP_TIMER);
                    finish();
                }else if(type==ClockRequest.ClockInOutType.ClockBreakIn){
                    // Setting the label to Stop Break makes the refresh loop show breakTimer from
                    // its next tick.
                    mHandler.sendEmptyMessage(MSG_PAUSE_TIMER);
                    layoutBreak.setVisibility(View.VISIBLE);
                    layoutAction.setVisibility(View.GONE);
                    btnBreak.setText("Stop Break");
                }else if(type==ClockRequest.ClockInOutType.ClockBreakOut){
                    // MSG_RESUME_TIMER is only queued here; the handler runs it after this method
                    // returns. So breakTimer is read below before it is stopped, and the entry
                    // gets the full break length.
                    mHandler.sendEmptyMessage(MSG_RESUME_TIMER);
                    layoutBreak.setVisibility(View.GONE);
                    layoutAction.setVisibility(View.VISIBLE);
                    btnBreak.setText("Start Break");
                    PunchInBreak b = new PunchInBreak();
                    b.name = "Break " + (breaks.size()+1);
                    b.hours = breakTimer.getElapsedTimeHour();
                    b.minutes = breakTimer.getElapsedTimeMin();
                    b.seconds = breakTimer.getElapsedTimeSecs();
                    breaks.add(b);
                    breakAdapter.notifyDataSetChanged();
                    sumbreaktime();
                }
            } else {
                Utils.ShowToast(PunchInOut.this, serverStatus);
            }
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(ClockRequest.ClockInOutType... params) {
            try {
                String strResponse;
                Type responseType;

                // Stored on the task so onPostExecute can read it after the background work.
                this.type = params[0];

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                // Progress codes 1, 3, 5 and 7 select the dialog text for ClockIn, ClockOut,
                // ClockBreakIn and ClockBreakOut.
                switch (type){
                    case ClockIn:
                        publishProgress(1);
                        break;
                    case ClockOut:
                        publishProgress(3);
                        break;
                    case ClockBreakIn:
                        publishProgress(5);
                        break;
                    case ClockBreakOut:
                        publishProgress(7);
                        break;
                    default:break;
                }

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL)+"/api/mobile/ClockInOut/");
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                webService.ApiKey = apiKey;
                webService.site = site;

                ClockRequest request = new ClockRequest();
                // Long.valueOf throws on a null or non-numeric id, and the catch turns that into
                // the invalid-response message.
                request.ItemRowId = Long.valueOf(ItemRowId);

                // Only a last-known fix is used. Without one the action is never sent.
                Location location = getCurrentLocation();
                if(location==null){
                    serverStatus = "Failed to acquire location!";
                    return null;
                }

                request.Latitude = location.getLatitude();
                request.Longitude = location.getLongitude();
                request.clockInOutType = type;

                strResponse =  webService.webInvoke("POST", request);



                if (strResponse.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (strResponse.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                responseType = new TypeToken<ClockResponse>() {
                }.getType();
                ClockResponse response = new Gson().fromJson(strResponse, responseType);
                // Any status other than 200 shows the server's message with an asterisk prefix and
                // skips the photo upload.
                if (response.status == 200) {

                }else {
                    serverStatus = "*"+response.message;
                    return null;
                }

                // upload pictures
                if(type==ClockRequest.ClockInOutType.ClockIn || type ==ClockRequest.ClockInOutType.ClockOut){
                    // The upload sends the token returned by the clock call along with the record
                    // id, the type and mImagePath, so it can only run after that call succeeded.
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL)+"/apiv2/uploader/UploadClockInOutImage");
                    strResponse = webService.uploadFile(String.valueOf(response.token), ItemRowId, type, mImagePath);
                    boolean complete = false;
                    if(strResponse.contains("200")){
                        complete = true;
                    }
                }

                System.gc();
                serverStatus = "Sync Complete";
            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Clocking In");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 2){
                dialog.setTitleText("Clocking In");
                dialog.setContentText("Acquiring location...");
            }else if(values[0] == 3){
                dialog.setTitleText("Clocking Out");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 4){
                dialog.setTitleText("Clocking Out");
                dialog.setContentText("Acquiring location...");
            }else if(values[0] == 5){
                dialog.setTitleText("Starting Break");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 6){
                dialog.setTitleText("Staring Break");
                dialog.setContentText("Acquiring location...");
            }else if(values[0] == 7){
                dialog.setTitleText("Ending Break");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 8){
                dialog.setTitleText("Ending Break");
                dialog.setContentText("Acquiring location...");
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // cancel(true) interrupts the background thread and makes AsyncTask skip
            // onPostExecute, so a cancelled action changes no view. The client is then shut down
            // to abort the request.
            cancel(true);
            webService.httpClient.getConnectionManager().closeExpiredConnections();
            webService.httpClient.getConnectionManager().shutdown();
            webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        }

    }

    /**
     * Message codes for mHandler; they must stay distinct because handleMessage switches on them.
     */
    final int MSG_START_TIMER = 0;
    final int MSG_STOP_TIMER = 1;
    final int MSG_UPDATE_TIMER = 2;
    final int MSG_PAUSE_TIMER = 3;
    final int MSG_RESUME_TIMER = 4;

    /**
     * timer measures work time and breakTimer the current break. ReBind sets their fields
     * directly; otherwise the handler messages drive them.
     */
    Stopwatch timer = new Stopwatch();
    Stopwatch breakTimer = new Stopwatch();

    /**
     * Delay in milliseconds between label refreshes.
     */
    final int REFRESH_RATE = 100;
    /**
     * Created at field initialisation, so it is bound to the looper of the thread that constructs
     * the activity. All messages therefore run on that thread and may update views.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message m)
        {
            super.handleMessage(m);
            switch (m.what) {

                // Starting a break pauses the work time, starts breakTimer now and restarts the
                // refresh loop.
                case MSG_PAUSE_TIMER: {
                    timer.pause();
                    breakTimer.start();
                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    break;
                }

                case MSG_RESUME_TIMER: {
                    // Ending a break stops breakTimer and resumes the work time.
                    breakTimer.stop();
                    timer.resume();
                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    break;
                }

                case MSG_START_TIMER: {
                    timer.start();
                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    break;
                }

                // Clock out removes queued refreshes before writing the final duration, so no
                // later tick overwrites it.
                case MSG_STOP_TIMER: {
                    mHandler.removeMessages(MSG_UPDATE_TIMER); // no more updates.
                    timer.stop();
                    lblPunchInDuration.setText(""+timer.toString());
                    break;
                }

                case MSG_UPDATE_TIMER: {
                    // Shows work time while the button reads Start Break and break time otherwise,
                    // then reposts itself. The loop ends only through removeMessages or
                    // removeCallbacksAndMessages.
                    if(btnBreak.getText().toString().equals("Start Break")) {
                        lblPunchInDuration.setText(""+timer.toString());
                    }else{
                        lblBreakDuration.setText(""+breakTimer.toString());
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_RATE); // text view is refreshed every REFRESH_RATE ms
                    break;
                }
            }
        }
    };

    /**
     * Callback for showGPS. It toasts the reported coordinates, or a no-signal message when the
     * location is null.
     */
    public LocationValue locationValue = new LocationValue()
    {
        @Override
        public void getCurrentLocation(Location location)
        {
            if (location != null)
            {
                Toast.makeText(
                        getApplicationContext(),
                        "Your Location is - \nLat: "
                                + String.valueOf(location.getLatitude())
                                + "\nLong: "
                                + String.valueOf(location.getLongitude()),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                Utils.ShowToast(PunchInOut.this, "GPS Signal not available");
            }
        }
    };

    /**
     * Receives CameraView events. Mode 0 carries the saved photo path in params.get(0) and opens
     * the preview dialog; other modes are ignored.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener(){

        @SuppressLint("InflateParams")
        @Override
        public void handleItem(int mode, final List<String> params) {

            if (mode == 0) {

                punchDialog = new Dialog(PunchInOut.this,
                        R.style.TransparentProgressDialog);
                punchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                punchDialog.setCancelable(true);
                punchDialog.setOnCancelListener(null);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.dialog_camera_punch, null,
                        true);

                TextView lblTitle = (TextView) dialogView.findViewById(R.id.lblTitle);
                // The dialog copies the screen title, so it reads as punch in or punch out to
                // match the current state.
                lblTitle.setText(PunchInOut.this.lblTitle.getText().toString());

                ImageView imgImage = (ImageView)dialogView.findViewById(R.id.imgImage);

                // Kept for the upload in ClockInAndOut; a later photo replaces it.
                mImagePath=params.get(0);

                imageLoader.Sync=false;
                imageLoader.REQUIRED_SIZE=200;
                imageLoader.DisplayImage(params.get(0), imgImage);

                Button btnSubmit = (Button) dialogView.findViewById(R.id.btnSubmit);
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The clock type is chosen from _state when submit is pressed, not when
                        // the photo was taken.
                        if (_state == VIEW_PUNCH_IN) {
                            new ClockInAndOut().execute(ClockRequest.ClockInOutType.ClockIn);
                        } else {
                            new ClockInAndOut().execute(ClockRequest.ClockInOutType.ClockOut);
                        }
                    }
                });

                Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Cancelling deletes the photo and asks the media scanner to rescan its
                        // path, so the removed file drops out of the media index.
                        punchDialog.dismiss();

                        File file = new File(params.get(0));
                        file.delete();
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                });

                punchDialog.setContentView(dialogView);
                Utils.showFullScreen(punchDialog);
            }

        }
    };

    /**
     * Requests a location from CustomLocationManager, delivered to locationValue, when GPSTracker
     * reports one can be obtained. Otherwise it shows the tracker's settings prompt.
     */
    public void showGPS(){
        GPSTracker gps = new GPSTracker(PunchInOut.this);
        // check if GPS enabled
        if(gps.canGetLocation()){
            CustomLocationManager.getCustomLocationManager().getCurrentLocation(PunchInOut.this,
                    locationValue);
        }else{
            gps.showSettingsAlert();
        }
    }

    /**
     * Appends the children of parentId, and recursively their children, in preorder to the three
     * parallel lists, each child one level deeper than its parent. For example, a top-level A with
     * child B and grandchild C yields depths 0, 1, 2. The caller must create the lists first, and
     * the parent links must form a tree for the recursion to end.
     */
    public void PopulateLocationTree(String parentId, int depth){
        List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(parentId));
        int nextDepth=depth+1;
        for (inv_Location l : locations) {
            tempList.add(String.valueOf(nextDepth));
            ListIds.add(String.valueOf(l.Id));
            ListData.add(l.Name);
            PopulateLocationTree(String.valueOf(l.Id), nextDepth);
        }
    }
    
    /**
     * Refreshes the local location table from the server. On success it starts BuildLocationTree,
     * even when the server sent nothing new.
     */
    private class LoadLocations extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {

        private final CustomAlertDialog dialog = new CustomAlertDialog(PunchInOut.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        int type;
        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                new BuildLocationTree().execute();
            }else {
                Utils.ShowToast(PunchInOut.this, serverStatus);
            }
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String strResponse;
                Type type;

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifi.isConnected() || (mobile != null && mobile.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL)+"/api/Location/Get/");
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                webService.ApiKey = apiKey;

                // When a site is selected, the request goes to the child-locations endpoint
                // instead, replacing the client built above.
                if (!dbHelper.getValue(SettingKey.SelectedSiteId).equals("")) {
                    webService = new WebService(
                            dbHelper.getValue(SettingKey.ServerURL) + "/api/Location/GetChildsOfSites?LocationRowId="
                                    + null);
                    webService.ApiKey=apiKey;
                    webService.site="-100";
                }

                GeneralRequest request = new GeneralRequest();
                strResponse =  webService.webInvoke("POST", request);



                if (strResponse.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (strResponse.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                type = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(strResponse, type);
                // A missing or empty list still counts as success and leaves the stored locations
                // untouched, so the tree shows what was saved before.
                if (response.Location == null) {
                    serverStatus = "Sync Complete";
                    return null;
                } else if (response.Location.size() == 0) {
                    serverStatus = "Sync Complete";
                    return null;
                }

                publishProgress(2);
                // Delete before Create replaces the whole local table with the server's list.
                locationRepo.Delete();
                locationRepo.Create(response.Location);
                serverStatus = "Sync Complete";
            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 2){
                dialog.setTitleText("Loading");
                dialog.setContentText("Locations...");
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Aborts the running request by shutting down the client. Without cancel(true),
            // onPostExecute still runs afterwards.
            webService.httpClient.getConnectionManager().closeExpiredConnections();
            webService.httpClient.getConnectionManager().shutdown();
            webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        }
    }

    /**
     * Builds the preorder node lists from the local table off the main thread, then shows them as
     * a collapsible tree in a dialog. Cancelling that dialog applies the stored node view.
     */
    private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PunchInOut.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            // This progress dialog cannot be cancelled; the cancel listener is attached only to
            // the tree dialog.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // A new state manager on each run, so the tree holds only the lists just built.
            manager = new InMemoryTreeStateManager<Long>();

            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
            int counter=0;
            int maxDepth=0;

            for (String temp : tempList) {
                // Node ids are the list indexes 0..n-1. Depths arrive in preorder, so each depth
                // is at most one more than the previous one, which sequential adding requires.
                treeBuilder.sequentiallyAddNextNode((long) counter++, Integer.valueOf(temp));
                if (Integer.valueOf(temp) > maxDepth)
                    maxDepth = Integer.valueOf(temp);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(PunchInOut.this);
            LayoutInflater inflater = LayoutInflater.from(PunchInOut.this);
            View v = inflater.inflate(R.layout.tree_view, null, false);

            treeView = (TreeViewList) v.findViewById(R.id.mainTreeView);

            builder.setView(v);
            builder.create();
            builder.setOnCancelListener(this);
            pwDialog = builder.show();

            // maxDepth+1 is the level count, so depths 0 to 2 give 3 levels.
            simpleAdapter = new SimpleStandardAdapter(PunchInOut.this, pwDialog, selected, manager, maxDepth+1, ListIds, ListData);
            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);

            // Collapsing from the root shows only the top-level locations at first.
            manager.collapseChildren(null);

            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared so that cancelling without a new selection reaches onClickCheckBox with null
            // and does nothing.
            sharedRespository.view = null;

            ListIds = new ArrayList<String>();
            ListData = new ArrayList<String>();
            tempList = new ArrayList<String>();

            String defaultLocationId = "0";

            // Top-level locations normally have parent id 0. If none do, the parent id of the
            // first stored location becomes the root; with an empty table the root stays 0 and the
            // lists stay empty.
            List<inv_Location> allLocations = locationRepo.SelectByLocationParentId("0");
            if(allLocations.size()==0) {
                allLocations = locationRepo.SelectAll();
                if(allLocations.size()!=0)
                    defaultLocationId = String.valueOf(allLocations.get(0).Parentid);
            }

            allLocations = locationRepo.SelectByLocationParentId(String.valueOf(defaultLocationId));
            for (inv_Location l : allLocations) {
                // Top-level nodes get depth 0, and PopulateLocationTree adds their descendants
                // from depth 1.
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(l.Id));
                ListData.add(l.Name);
                PopulateLocationTree(String.valueOf(l.Id), 0);
            }
            System.gc();

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the tree dialog applies whatever node view sharedRespository holds at
            // that moment.
            onClickCheckBox(sharedRespository.view);
        }
    }

    /**
     * Returns the more accurate of the last-known GPS and network fixes from enabled providers,
     * without requesting a new fix. Returns null when neither provider has a fix.
     */
    @SuppressLint("MissingPermission")
    public Location getCurrentLocation(){
        LocationManager locationManager;
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean NetworkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Location gps_loc=null, network_loc=null;
        if(GpsStatus){
            gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if(NetworkStatus){
            network_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        Location mylocation = null;
        if(gps_loc!=null && network_loc!=null){
            // getAccuracy is a radius in metres, so the smaller value wins and a tie keeps GPS.
            // For example, GPS at 20 m against network at 50 m picks GPS.
            if(gps_loc.getAccuracy()>network_loc.getAccuracy())
                mylocation=network_loc;
            else
                mylocation=gps_loc;
        }else{
            if(gps_loc!=null){
                mylocation=gps_loc;
            }else if(network_loc!=null){
                mylocation=network_loc;
            }
        }

        if(mylocation!=null){
            return mylocation;
        }

        return null;
    }
}
