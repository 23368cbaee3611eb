/*
 * Runs a screen that clocks many members in or out at once. Tag IDs are collected from one of
 * three RFID reader types (chosen by a stored setting), from typed or camera-scanned barcodes, or
 * from BLE device addresses, and each distinct ID is counted in tagHash and AllCaptured.
 * Processing posts those IDs to the server's member search, stores the matches locally under view
 * id 11 and switches to a result list where members are picked into selections. Clocking in or out
 * first asks the server which picked members are valid, splits them by their clocked-in flag, then
 * posts the eligible tags with the device location and fills a success tab and an error tab. The
 * _state field (scan, result, final) decides which panel is visible and what Back does, and every
 * reader message is routed through notifyHandler.
 */
package com.valtarex.people;

import android.database.Cursor;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.atid.lib.ATRfidManager;
import com.valtarex.adapters.ClockInOutStatusAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MemberSearch;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.OnZebraEventListener;
import com.valtarex.adapters.SelectedMemberList;
import com.valtarex.adapters.SpinnerAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.MemberRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.dialogs.SettingsDialog;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.ClockInOutData;
import com.valtarex.sync.ClockMultipleRequest;
import com.valtarex.sync.ClockMultipleRequest.ClockInOutType;
import com.valtarex.sync.ClockMultipleResponse;
import com.valtarex.sync.ClockMultipleUpdateResponse;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Member;
import com.valtarex.sync.TimeSlot;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.CustomLabel;
import com.valtarex.views.IconLabel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Implements the permission callback so that a camera scan blocked by a missing permission can
 * start once access is granted in onRequestPermissionsResult.
 */
public class PunchInOutMultiple extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Because D is false, each `if (D)` stack-trace print in the catch blocks below is skipped,
     * and those exceptions are dropped without output.
     */
    private static final boolean D = false;
    /**
     * READER_TYPE is read once in onCreate from the RFIDReader setting. It decides which of
     * mReader, tslReader or zebraReader is set up, and every reader-specific branch in this class
     * tests it before touching one of them.
     */
    private int READER_TYPE, ENCODING_TYPE;
    int PowerLevel;
    /**
     * SCAN_MODE true hides the manual barcode row, and its negation is passed to the readers'
     * ChangeMode. isFirst gates the 500 ms barcode timer so that one burst of typing schedules
     * only one timer.
     */
    private boolean SCAN_MODE = true, isFirst = true;
    RFBlaster mReader = null;
    Button btnReaderState, btnOptions, btnProcess, btnClear, btnScanBarcode, btnScanBle, btnClockIn, btnClockOut;
    EditText txtBarcode;
    LinearLayout viewFinal, viewScan, viewResults, layoutBarcode;
    TextView lblSuccess, lblErrors, lblMessage1, lblMessage2;
    boolean isTextView = false;
    /**
     * Icon glyph strings from resources that are shown on lblCheckAll. The label's tag, "checked"
     * or "unchecked", records which one is showing, and the click handler reads that tag to decide
     * whether to select or clear everything.
     */
    String checked, unchecked;
    private final Set<Long> selected = new HashSet<Long>();
    private TreeStateManager<Long> manager = null;
    private TreeViewList treeView;
    private SimpleStandardAdapter simpleAdapter;
    ListView lstResult, lstSuccess, lstErrors;
    SettingsDialog settings;
    TextView lblTitle, lblScannedValue, lblScannedTitle, lblTotalFound, lblTotalSelected;
    CustomLabel lblCheckAll;
    IconLabel lblNames;

    int selectedControl = 0;

    /**
     * Holds VIEW_SCAN, VIEW_RESULT or VIEW_FINAL. onBackPressed steps it down by one, so the
     * numeric order of these constants is also the back-navigation order.
     */
    int _state = 0;
    String AllowedShiftIds = "";
    public static final int VIEW_SCAN = 0;
    public static final int VIEW_RESULT = 1;
    public static final int VIEW_FINAL = 2;

    /**
     * Count of distinct tag IDs added to tagHash in the current scan session. A value of zero
     * blocks processing, makes Clear do nothing and lets Back exit without asking.
     */
    public long AllCaptured = 0;
    /**
     * Keys are the captured IDs: RFID reads uppercased, barcodes as entered, BLE addresses without
     * colons. Every value is -1, so only the keys carry meaning. Resets assign a new table instead
     * of clearing the old one, and the whole table is passed to BLEScan.
     */
    private Hashtable<String, Integer> tagHash = new Hashtable<>();

    /**
     * Built during field initialisation with the activity as its context, before onCreate runs.
     * The three repositories below share this one helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    MemberCategoryRepository memberCategoryRepo = new MemberCategoryRepository(dbHelper);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    MemberRepository memberRepo = new MemberRepository(dbHelper);
    Spinner spSelect1, spSelect2;
    SpinnerAdapter spSelection1, spSelection2;
    /**
     * The column labels currently shown by the two spinners. When one spinner changes, the label
     * it had before is written into the other spinner's list.
     */
    String LastSelect1 = "First Name", LastSelect2 = "Last Name";
    TabHost tabHost;
    /**
     * Both lists come from Arrays.asList, so they are fixed-size: set works, but add or remove
     * would throw. They are changed in place so that the two spinners swap labels instead of
     * gaining new ones.
     */
    List<String> Values1 = Arrays.asList("First Name", "Member ID", "Last Name", "Tag ID", "Assigned Site");
    List<String> Values2 = Arrays.asList("Last Name", "Category", "First Name", "Tag ID", "Assigned Site");
    ArrayList<String> ListIds;
    ArrayList<String> ListData;


    List<TimeSlot> timeSlot;
    /**
     * Row ids of the members picked in the result list. They are handed to the MemberSearch
     * adapter and later used to look up the tag IDs sent for clock in or out. They are replaced
     * with a new list rather than cleared.
     */
    List<String> selections;
    TSLReader tslReader;
    ZebraReader zebraReader;
    AlertDialog pwDialog;
    ArrayList<String> tempList;
    /**
     * Both lists are replaced at the start of every Update background run and read by its
     * onPostExecute to fill the two tabs.
     */
    List<ClockInOutData> successList = new ArrayList<>();
    List<ClockInOutData> errorList = new ArrayList<>();

    /**
     * Only set up for the TSL reader. The TSL branches of onPause, onResume, the settings dialog
     * and displayReaderState rely on it.
     */
    private InventoryModel mModel;

    /**
     * Settings are read before the controls are wired because the barcode row's visibility depends
     * on SCAN_MODE. The reader is set up after the views because displayReaderState writes to
     * btnReaderState, and the thread pool is created last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_clock_in_out_multiple);

        ExceptionHandler.Set(this);

        // Integer.valueOf needs a numeric string. Boolean.valueOf gives true only for "true" in
        // any letter case, so any other stored scan mode reads as false.
        READER_TYPE = Integer.valueOf(dbHelper.getValue(SettingKey.RFIDReader));
        SCAN_MODE = Boolean.valueOf(dbHelper.getValue(SettingKey.ScanMode));
        PowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));

        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        //Initialize controls
        btnOptions = (Button) findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(this);
        btnReaderState = (Button) findViewById(R.id.btnReaderState);
        btnReaderState.setTag("OFF");

        lblCheckAll = (CustomLabel) findViewById(R.id.lblCheckAll);
        lblCheckAll.setTag("unchecked");
        lblCheckAll.setOnClickListener(this);
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblScannedValue = (TextView) findViewById(R.id.lblScannedValue);
        lblScannedTitle = (TextView) findViewById(R.id.lblScannedTitle);
        lblTotalFound = (TextView) findViewById(R.id.lblTotalFound);
        lblTotalSelected = (TextView) findViewById(R.id.lblTotalSelected);

        spSelect1 = (Spinner) findViewById(R.id.spSelect1);
        spSelection1 = new SpinnerAdapter(this, R.layout.datarow_spinner, Values1);
        spSelect1.setAdapter(spSelection1);
        spSelect1.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Attaching the adapter fires one selection callback. The init flag swallows that
                // first call, so Rebind does not run before any search rows exist.
                if (spSelection1.init) {
                    spSelection1.init = false;
                } else {
                    spSelection1.selected = pos;
                    String s1 = spSelection1.getItem(pos);
                    int pos2 = spSelection2.getPosition(s1);
                    // The newly picked label's slot in the other spinner's list is overwritten
                    // with the label this spinner showed before. For example, with "First Name"
                    // showing, picking "Last Name" writes "First Name" into the slot of Values2
                    // that held "Last Name". When the label is absent from the other list, such as
                    // "Member ID", getPosition gives a negative value and nothing is swapped.
                    if (pos2 >= 0) Values2.set(pos2, LastSelect1);
                    spSelection2.notifyDataSetChanged();
                    LastSelect1 = s1;
                    Rebind(LastSelect1, LastSelect2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spSelect2 = (Spinner) findViewById(R.id.spSelect2);
        spSelection2 = new SpinnerAdapter(this, R.layout.datarow_spinner, Values2);
        spSelect2.setAdapter(spSelection2);
        spSelect2.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Mirrors the first spinner: the slot in Values1 that holds the newly picked label
                // receives LastSelect2. "Category" exists only in Values2, so picking it swaps
                // nothing.
                if (spSelection2.init) {
                    spSelection2.init = false;
                } else {
                    spSelection2.selected = pos;
                    String s2 = spSelection2.getItem(pos);
                    int pos1 = spSelection1.getPosition(s2);
                    if (pos1 >= 0) Values1.set(pos1, LastSelect2);
                    spSelection1.notifyDataSetChanged();
                    LastSelect2 = s2;
                    Rebind(LastSelect1, LastSelect2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        viewScan = (LinearLayout) findViewById(R.id.viewScan);
        viewResults = (LinearLayout) findViewById(R.id.viewResults);
        viewFinal = (LinearLayout) findViewById(R.id.viewFinal);

        btnProcess = (Button) findViewById(R.id.btnProcess);
        btnProcess.setOnClickListener(this);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnScanBle = (Button) findViewById(R.id.btnScanBle);
        btnScanBle.setOnClickListener(this);
        btnClockIn = (Button) findViewById(R.id.btnClockIn);
        btnClockIn.setOnClickListener(this);
        btnClockOut = (Button) findViewById(R.id.btnClockOut);
        btnClockOut.setOnClickListener(this);
        lstResult = (ListView) findViewById(R.id.lstResult);
        lstSuccess = (ListView) findViewById(R.id.lstSuccess);
        lstErrors = (ListView) findViewById(R.id.lstErrors);
        lblNames = (IconLabel) findViewById(R.id.lblNames);
        lblNames.setOnClickListener(this);

        layoutBarcode = (LinearLayout) findViewById(R.id.layoutBarcode);
        // Rows for manual barcode entry are shown only when SCAN_MODE is false. The settings
        // callback repeats this after the user changes the mode.
        layoutBarcode.setVisibility((SCAN_MODE) ? View.GONE : View.VISIBLE);
        txtBarcode = (EditText) findViewById(R.id.txtBarcode);
        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The first change in a burst schedules one timer and clears isFirst, so further
                // characters typed or pasted within 500 ms are gathered into the same text instead
                // of each being processed separately.
                if (isFirst) {
                    // java.util.Timer runs its task on a background thread, so the view work is
                    // posted back with runOnUiThread.
                    new java.util.Timer().schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Uppercased so that barcode IDs and RFID reads are
                                            // keyed the same way in tagHash before the duplicate
                                            // check in ProcessRFID.
                                            final String text = txtBarcode.getText().toString().toUpperCase();
                                            ProcessRFID(true, text);
                                            // isFirst is false while the field is cleared so that
                                            // the clear's own afterTextChanged does not schedule
                                            // another timer. It is then set back to true for the
                                            // next entry.
                                            isFirst = false;
                                            txtBarcode.setText("");
                                            isFirst = true;
                                            // Updates the counter right away; ProcessRFID also
                                            // posts an EVENT_UPDATE that ends in the same ReBind.
                                            ReBind();
                                        }
                                    });
                                }
                            },
                            500
                    );
                    isFirst = false;
                }
            }
        });
        btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
        btnScanBarcode.setOnClickListener(this);

        tabHost=(TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec1=tabHost.newTabSpec("Success");
        spec1.setIndicator("Success");
        spec1.setContent(R.id.tabSuccess);

        TabHost.TabSpec spec3=tabHost.newTabSpec("Errors");
        spec3.setIndicator("Errors");
        spec3.setContent(R.id.tabErrors);

        tabHost.addTab(spec1);
        tabHost.addTab(spec3);

        // Styles each tab: the unselected background, and a centred title allowed several lines so
        // that the "Success\n n" text set later shows the name above the count.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
            tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected)); //unselected
            View view = tabHost.getTabWidget().getChildTabViewAt(i);
            if (view != null) {
                View textView = view.findViewById(android.R.id.title);
                if (textView instanceof TextView) {
                    TextView tv = ((TextView) textView);
                    tv.setGravity(Gravity.CENTER);
                    tv.setSingleLine(false);
                    textView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        }

        // The Success tab starts out selected and marked with the normal selected background.
        tabHost.getTabWidget().setCurrentTab(0);
        tabHost.getTabWidget().getChildAt(0).setBackground(getResources().getDrawable(R.drawable.tab_selected)); //selected
        tabHost.getTabWidget().getChildAt(0).setFocusable(false);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected)); //unselected
                }
               // All tabs are reset first so that only the current one is highlighted. The Errors
               // tab at index 1 gets a red selected background; any other tab gets the normal one.
               if (tabHost.getCurrentTab() == 1) {
                    tabHost.getTabWidget().getChildAt(1).setBackground(getResources().getDrawable(R.drawable.tab_selected_red)); //selected
                } else {
                    tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected)); //selected
                }
            }
        });

        // Each tag holds a format string that Update.onPostExecute fills with the list size. For
        // example, 3 errors gives "Errors\n 3 ".
        lblSuccess = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        lblSuccess.setTag("Success\n %1$d ");
        lblErrors = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        lblErrors.setTag("Errors\n %1$d ");

        lblMessage1 = (TextView) findViewById(R.id.lblMessage1);
        lblMessage2 = (TextView) findViewById(R.id.lblMessage2);

        //Initialize RFID Reader
        if (READER_TYPE == CODES.RFBlaster) {
            mReader = sharedRespository.RFBlasterDevice;
            if (mReader == null) {
                mReader = new RFBlaster(this);
            } else {
                mReader.createReader();
            }
            mReader.setHandler(mGenericModelHandler);
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();
            displayReaderState();
        } else if (READER_TYPE == CODES.TSLReader) {
            // TSL: the shared commander is probed with isConnected, and any exception marks it
            // unusable, which leads to a fresh TSLReader. A reused reader is given this activity
            // as its context. The commander gets a logging responder and a synchronous responder,
            // and mModel is bound to it and to the handler.
            AsciiCommander tslCommander = null;
            if (sharedRespository.TSLDevice != null) {
                tslCommander = sharedRespository.TSLDevice.getCommander();
                try {
                    tslCommander.isConnected();
                } catch (Exception ex) {
                    tslCommander = null;
                }
            }
            if (tslCommander == null) {
                tslReader = new TSLReader(this, false);
            } else {
                tslReader = sharedRespository.TSLDevice;
                tslReader.changeContext(this);
            }
            tslCommander = tslReader.getCommander();
            tslCommander.addResponder(new LoggerResponder());
            tslCommander.addSynchronousResponder();
            mModel = new InventoryModel();
            mModel.setCommander(tslReader.getCommander());
            mModel.setHandler(mGenericModelHandler);
        } else if (READER_TYPE == CODES.ZebraReader) {
            // Zebra events arrive through the static Application.mEventListener, so it is pointed
            // at this activity's listener.
            zebraReader = new ZebraReader(this);
            Application.mEventListener = mEventListener;
            displayReaderState();
        }

        // Core and maximum size are both 1000 with an unbounded queue. allowCoreThreadTimeOut lets
        // idle threads end after the 1 second keep-alive. Each new RFID tag's ProcessRFID call
        // runs on this pool.
        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        threadPool = new ThreadPoolExecutor(1000, 1000, 1, TimeUnit.SECONDS,
                mDecodeWorkQueue);
        threadPool.allowCoreThreadTimeOut(true);
    }

    private BlockingQueue<Runnable> mDecodeWorkQueue;
    ThreadPoolExecutor threadPool;

    /**
     * Messages from RFBlaster and InventoryModel arrive here and are forwarded with their what
     * code and payload to notifyHandler, the single place where reader output is handled.
     */
    private final WeakHandler<PunchInOutMultiple> mGenericModelHandler = new WeakHandler<PunchInOutMultiple>(this) {
        @Override
        public void handleMessage(Message msg, PunchInOutMultiple target) {
            notifyHandler(msg.what, msg.obj);
        }
    };

    /**
     * Zebra callbacks carry an int code and a string and go to the same notifyHandler as the other
     * readers.
     */
    private OnZebraEventListener mEventListener = new OnZebraEventListener() {
        @Override
        public void handleMessage(int msg, String response) {
            notifyHandler(msg, response);
        }
    };

    /**
     * TSL only: turns the inventory model off and stops listening for commander state broadcasts
     * while the screen is hidden. onResume reverses both steps.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(false);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
        }
    }

    /**
     * Fires on the commander's state-change broadcast. It shows the reason extra as a toast and
     * refreshes the reader title and button state.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra("reason_key"), Toast.LENGTH_SHORT).show();
            displayReaderState();
        }
    };

    /**
     * Re-enables the model, registers the receiver and refreshes the reader state on every resume,
     * since the connection may have changed while the screen was paused.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(true);
            LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
            displayReaderState();
        }
    }

    /**
     * Releases only the resources of the active reader type. shutdown lets queued ProcessRFID
     * tasks finish but accepts no new ones.
     */
    @Override
    public void onDestroy() {
        if (READER_TYPE == CODES.TSLReader) {
            tslReader.getCommander().clearResponders();
        } else if (READER_TYPE == CODES.RFBlaster) {
            if (mReader != null) mReader.destroyReader();
        } else if (READER_TYPE == CODES.ZebraReader) {
            if (zebraReader != null) zebraReader.removeListener();
        }
        if (threadPool != null) threadPool.shutdown();
        super.onDestroy();
    }

    /**
     * Dispatches on the clicked view's id. Each branch stands alone, and the process, clear and
     * clock branches return early when their precondition fails.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnOptions) {
            // The dialog gets the current power level and scan mode plus mClickListener. When
            // saved, it calls back with CODES.REQUEST_SETTINGS, which stores and applies the new
            // values.
            settings = new SettingsDialog(PowerLevel, SCAN_MODE, mClickListener);
            if (READER_TYPE == CODES.RFBlaster) {
                settings.initRFBlaster(mReader);
            } else if (READER_TYPE == CODES.TSLReader) {
                settings.initTSLReader(tslReader, mModel);
            } else if (READER_TYPE == CODES.ZebraReader) {
                settings.initZebraReader(zebraReader);
            }
            settings.create(PunchInOutMultiple.this, view);
        } else if (view.getId() == R.id.btnScanBarcode) {
            // When the camera check fails, nothing starts here; onRequestPermissionsResult starts
            // the scan if access is then granted.
            if (MyPermissions.checkCameraPermission(this)) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan();
            }
        } else if (view.getId() == R.id.btnScanPeople) {
            // Returns to scanning with a new empty session: the count and tag table are reset and
            // the counter label is refreshed.
            SetState(VIEW_SCAN);
            AllCaptured = 0;
            tagHash = new Hashtable<>();
            ReBind();
        } else if (view.getId() == R.id.lblCheckAll) {
            // Toggles on the tag. Unchecking leaves an empty selection. Checking selects every
            // search row stored under view id 11. Both paths rebind so that each row shows the new
            // state.
            if (lblCheckAll.getTag().toString().equals("checked")) {
                selections = new ArrayList<>();
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
                Rebind(LastSelect1, LastSelect2);
            } else {
                selections = new ArrayList<>();
                selections.addAll(memberRepo.SelectAllRowIds(11, Member.MemberStatus.Search));
                lblCheckAll.setText(checked);
                lblCheckAll.setTag("checked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
                Rebind(LastSelect1, LastSelect2);
            }
        } else if(view.getId() == R.id.lblNames) {
            // Shows the picked members in a full-screen dialog. The adapter keeps the cursor open
            // while the dialog is visible, so the cursor is closed only on dismiss.
            Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View inflater = LayoutInflater.from(this).inflate(R.layout.popup_list_add_new, null);
            TextView lblTitle = (TextView) inflater.findViewById(R.id.lblTitle);
            lblTitle.setText("Selected Members");
            ListView listView = (ListView) inflater.findViewById(R.id.lstDetails);
            final Cursor selectedMembers = memberRepo.SelectByViewID_MemberStatus(11, Member.MemberStatus.Search, selections);
            SelectedMemberList adapter = new SelectedMemberList(this, selectedMembers, 0);
            listView.setAdapter(adapter);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    selectedMembers.close();
                }
            });
            dialog.setContentView(inflater);
            dialog.setCancelable(true);
            dialog.show();
        } else if (view.getId() == R.id.btnProcess) {
            // At least one capture is required before members can be searched.
            if (AllCaptured == 0) {
                Utils.ShowToast(this, "Please scan some members first");
                return;
            }
            new SearchScan().execute();
        } else if (view.getId() == R.id.btnClear) {
            if (AllCaptured == 0) return;
            // Asks before discarding; only Yes calls ClearScan. Selections and stored search rows
            // are left as they are.
            final CustomAlertDialog dialog = new CustomAlertDialog(this, 3);
            dialog
                    .setTitleText("Are you sure?")
                    .setContentText("Clear all scanned tags?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            ClearScan();
                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    })
                    .show();
        } else if (view.getId() == R.id.btnScanBle) {
            // Hands the current tag table to the BLE screen. The devices it finds are handled in
            // onActivityResult under REQUEST_SCAN_BLE.
            Intent intent = new Intent(this, BLEScan.class);
            intent.putExtra("hashScanned", tagHash);
            startActivityForResult(intent, CODES.REQUEST_SCAN_BLE);
        } else if (view.getId() == R.id.btnClockIn) {
            // A clock request needs at least one picked member. The type is passed to Update as
            // its single parameter.
            if (selections.size() == 0) {
                Utils.ShowToast(this, "Please select some members first");
                return;
            }
            new Update().execute(ClockInOutType.ClockIn);
        } else if (view.getId() == R.id.btnClockOut) {
            if (selections.size() == 0) {
                Utils.ShowToast(this, "Please select some members first");
                return;
            }
            new Update().execute(ClockInOutType.ClockOut);
        }  else if(view.getId() == R.id.btnClearSelection) {
            if(selections.size() == 0) return;
            final CustomAlertDialog dialog = new CustomAlertDialog(this, 3);
            dialog
                    .setTitleText("Are you sure?")
                    .setContentText("Clear all selection?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            ClearState(VIEW_RESULT);
                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    })
                    .show();
        } else if (view.getId() == R.id.btnReaderState) {
            // A tag of "OFF" means connect (open the device picker) and "ON" means disconnect.
            // displayReaderState keeps the tag in step with the real connection.
            if (READER_TYPE == CODES.TSLReader) {
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    tslReader.selectDevice();
                } else {
                    tslReader.disconnectDevice();
                }
            } else if (READER_TYPE == CODES.RFBlaster) {
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    ATRfidManager.openDeviceListActivity(PunchInOutMultiple.this);
                } else {
                    mReader.getReader().disconnectDevice();
                }
            } else if (READER_TYPE == CODES.ZebraReader) {
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    zebraReader.selectDevice();
                } else {
                    zebraReader.disconnectFromBluetoothDevice();
                }
            }
        }
    }

    public void ClearState(int state) {
        switch (_state) {
            case VIEW_SCAN:
                selections = new ArrayList<>();
                break;
            // In the result view this empties the selection, resets the check-all icon and count
            // to 0, and rebinds the list so that no row shows as picked.
            case VIEW_RESULT:
                selections = new ArrayList<>();
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
                Rebind(LastSelect1, LastSelect2);
                break;
            case VIEW_FINAL:
                break;
        }
    }

    /**
     * Ends the scan session: the count is reset, a new tag table is assigned and the counter label
     * returns to the prompt. Selections and stored search rows are not touched.
     */
    public void ClearScan() {
        AllCaptured = 0;
        tagHash = new Hashtable<>();
        ReBind();
    }

    /**
     * Steps back one panel, for example final (2) to result (1). From the scan panel it exits at
     * once when nothing was captured, otherwise only after the user confirms losing the scan.
     */
    @Override
    public void onBackPressed() {
        if (_state > 0) {
            _state--;
            SetState(_state);
        } else {
            if (AllCaptured == 0) {
                finish();
            } else {
                final CustomAlertDialog dialog = new CustomAlertDialog(this, 3);
                dialog
                        .setTitleText("Are you sure?")
                        .setContentText("Exit will clear the scanned results!")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                finish();
                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Only the camera request is handled. A grant starts the zxing scan that was blocked earlier,
     * and a denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan();
            } else {
                Utils.ShowToast(this, "Camera access denied");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1, 2 and 3 are handed to ATRfidManager. A successful 2 or 3 also shows a
        // "Connecting..." toast.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                ATRfidManager.onActivityResult(requestCode, resultCode, data);
                if ((requestCode == 2 || requestCode == 3) && resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
                }
                break;
            case TSLReader.REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    tslReader.connectToDevice(data, true);
                }
                break;
            case TSLReader.REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == Activity.RESULT_OK) {
                    tslReader.connectToDevice(data, false);
                }
                break;
            case TSLReader.REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    tslReader.bluetoothNotAvailableError("Bluetooth was not enabled\nApplication Quitting...");
                }
                break;
            case ZebraReader.REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    zebraReader.connectToDevice(data, false);
                }
                break;
            case CODES.REQUEST_SCAN_BARCODE:
                // Text from the camera scan is placed in txtBarcode, which triggers the 500 ms
                // watcher that processes it. getContents is null when the scan was cancelled, and
                // then nothing is entered.
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanningResult != null) {
                    String scanContent = scanningResult.getContents();
                    if (scanContent != null) {
                        txtBarcode.setText(scanContent);
                        txtBarcode.setSelection(txtBarcode.getText().length());
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case CODES.REQUEST_SCAN_BLE:
                if (resultCode == Activity.RESULT_OK) {
                    // Each BLE device's address, with the colons removed, is used as a tag ID and
                    // counted like an RFID read. A device already in tagHash is skipped, and the
                    // remaining devices are still handled.
                    for (BluetoothDevice device: sharedRespository.mBles) {
                        String tagId = device.getAddress().replace(":", "");
                        List<String> keysAsArray = new ArrayList<String>(tagHash.keySet());
                        if (keysAsArray.contains(tagId)) {
                            continue;
                        }
                        AllCaptured = AllCaptured + 1;
                        tagHash.put(tagId, -1);
                        ProcessRFID(false, tagId);
                    }
                    // Runs the member search right after BLE devices are added. If nothing at all
                    // was captured, the process branch shows its toast instead.
                    btnProcess.performClick();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses reader output by prefix. "ER:" and "Inventory" are ignored. "Battery:85" passes 85 to
     * an open settings dialog. "BC:12345" sends "12345" as a barcode without uppercasing. Any
     * other string is an RFID tag ID.
     */
    void notifyHandler(int what, Object obj) {
        String data;
        switch (what) {
            case RFBlaster.MESSAGE_NOTIFICATION:
                try {
                    data = (String) obj;
                    if (data.startsWith("ER:")) return;
                    if (data.startsWith("Battery:")) {
                        int battery = Integer.valueOf(data.substring(data.indexOf(":") + 1));
                        if (settings != null) settings.checkBattery(battery);
                    } else if (data.startsWith("BC:")) {
                        // Reads are ignored while the result list is shown, so the scan count does
                        // not change under the user's selection.
                        if (_state == VIEW_RESULT) return;
                        final String tagID = data.substring(3);
                        ProcessRFID(true, tagID);
                    } else if (data.startsWith("Inventory")) {
                        return;
                    } else {
                        // RFID IDs are uppercased before the duplicate test, so the same tag
                        // reported in different letter cases is counted once.
                        data = data.toUpperCase();
                        if (_state == VIEW_RESULT) return;
                        List<String> keysAsArray = new ArrayList<String>(tagHash.keySet());
                        if (keysAsArray.contains(data)) {
                            return;
                        } else {
                            // The count and tagHash are updated here on the handler thread. The
                            // pooled task only posts a 4000 message back, because ProcessRFID with
                            // isBarcode false does no bookkeeping of its own.
                            AllCaptured++;
                            tagHash.put(data, -1);
                            final String tagID = data;
                            threadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ProcessRFID(false, tagID);
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                    if (D) ignored.printStackTrace();
                }
                break;
            // Reader status text is shown as a toast, and the connection display is refreshed from
            // the reader itself.
            case RFBlaster.STATUS_NOTIFICATION:
                try {
                    data = (String) obj;
                    Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
                    displayReaderState();
                } catch (Exception ignored) {
                    if (D) ignored.printStackTrace();
                }
                break;
            // Posted by ProcessRFID. The payload is not read here; only the counter label is
            // refreshed.
            case CODES.EVENT_UPDATE:
                try {
                    ReBind();
                } catch (Exception ignored) {
                    if (D) ignored.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the title and connected flag for the active reader. On connection it applies
     * PowerLevel and the scan mode. While connected it stores mReader and tslReader in
     * sharedRespository for other screens to reuse, and the button tag set here drives the connect
     * or disconnect branch in onClick.
     */
    private void displayReaderState() {
        boolean connected = false;
        String title = "";
        if (READER_TYPE == CODES.RFBlaster) {
            title = "Reader: " + ((mReader.IsConnected) ? mReader.getReader().getAddress() : "Disconnected");
            connected = mReader.IsConnected;
            if (mReader.IsConnected) {
                try {
                    // Reader errors are only printed, so a failed setting leaves the screen
                    // showing the reader as connected.
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(true);
                    mReader.setPowerGain(PowerLevel);
                    mReader.ChangeMode(!SCAN_MODE);
                } catch (com.atid.lib.rfid.exception.ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }
        } else if (READER_TYPE == CODES.TSLReader) {
            title = "Reader: " + ((tslReader.getCommander().isConnected()) ? tslReader.getCommander().getConnectedDeviceName() : "Disconnected");
            connected = tslReader.getCommander().isConnected();
            if (connected) {
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        } else if (READER_TYPE == CODES.ZebraReader) {
            // Zebra connection comes from the shared Application.mConnectedReader. Power and mode
            // are pushed even when no reader is connected, and the title is fixed.
            connected = Application.mConnectedReader != null && Application.mConnectedReader.isConnected();
            zebraReader.updatePowerSetting(PowerLevel);
            zebraReader.ChangeMode(!SCAN_MODE);
            title = "Reader: Zebra";
        }
        setTitle(title);
        if (connected) {
            sharedRespository.RFBlasterDevice = mReader;
            sharedRespository.TSLDevice = tslReader;
            btnReaderState.setTextColor(getResources().getColor(R.color.bluetooth_active));
            btnReaderState.setTag("ON");
        } else {
            btnReaderState.setTextColor(getResources().getColor(R.color.white));
            btnReaderState.setTag("OFF");
        }
    }

    /**
     * RFBlaster sets continuous reading from the argument. For TSL the output power is re-applied.
     * Nothing is sent when the reader is disconnected.
     */
    private void changeMode(boolean isContinuous) {
        if (READER_TYPE == CODES.RFBlaster) {
            if (mReader.IsConnected) {
                try {
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(isContinuous);
                } catch (com.atid.lib.rfid.exception.ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }
        } else if (READER_TYPE == CODES.TSLReader) {
            if (tslReader.getCommander().isConnected()) {
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        }
    }

    /**
     * With nothing captured, the number is hidden and the prompt is shown; otherwise the count,
     * such as 4, is shown under the "total scanned" title.
     */
    public void ReBind() {
        if (AllCaptured == 0) {
            lblScannedValue.setVisibility(View.GONE);
            lblScannedTitle.setText(getString(R.string.PleaseScan));
        } else {
            lblScannedValue.setText(String.valueOf(AllCaptured));
            lblScannedValue.setVisibility(View.VISIBLE);
            lblScannedTitle.setText(getString(R.string.totalscanned));
        }
    }

    /**
     * Only the barcode path (isBarcode true) strips newlines and checks for duplicates here. RFID and
     * BLE callers add to tagHash and AllCaptured themselves before calling. An empty ID is
     * ignored.
     */
    public void ProcessRFID(boolean isBarcode, String tagID) {
        if (tagID.equals("")) return;
        if (isBarcode) {
            tagID = tagID.replace("\n", "");
            if (tagHash.containsKey(tagID)) {
                // The inner isBarcode test always holds here, since this branch is only reached when isBarcode
                // is true.
                if (isBarcode) Utils.ShowToast(this,"This barcode has already been scanned before");
                return;
            } else {
                AllCaptured = AllCaptured + 1;
                tagHash.put(tagID, -1);
            }
        }
        // The counter update goes through the handler instead of calling ReBind directly, so
        // callers on pool threads do not touch views themselves.
        Message msg = mGenericModelHandler.obtainMessage(CODES.EVENT_UPDATE, isBarcode);
        mGenericModelHandler.sendMessage(msg);
    }

    /**
     * Shows exactly one of the three panels. Entering the scan panel also turns continuous reading
     * back on. The final panel's title is set afterwards by Update.
     */
    public void SetState(int state) {
        _state = state;
        switch (_state) {
            case VIEW_SCAN:
                viewScan.setVisibility(View.VISIBLE);
                viewResults.setVisibility(View.GONE);
                viewFinal.setVisibility(View.GONE);
                lblTitle.setText(getString(R.string.RemotePunchTitle));
                changeMode(true);
                break;
            case VIEW_RESULT:
                viewScan.setVisibility(View.GONE);
                viewResults.setVisibility(View.VISIBLE);
                viewFinal.setVisibility(View.GONE);
                lblTitle.setText(getString(R.string.RemotePunchTitle));
                break;
            case VIEW_FINAL:
                viewScan.setVisibility(View.GONE);
                viewResults.setVisibility(View.GONE);
                viewFinal.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Searches the server for the captured tags. The background step clears old search rows,
     * checks the network, posts the IDs, parses GeneralResponse and stores any matches.
     * serverStatus "Sync Complete" is the only success signal; any other text is shown and the
     * scan is cleared.
     */
    private class SearchScan extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PunchInOutMultiple.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        List<Member> items = new ArrayList<Member>();
        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            // Cancelling the dialog shuts down the HTTP connection manager so a pending request is
            // cut off. The task itself is not cancelled, so onPostExecute still runs with whatever
            // status the background step set.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void param) {
            // On success the result panel opens with nothing picked, the found count, a selected
            // count of 0, and the list bound with the default first and last name columns.
            if (serverStatus.equals("Sync Complete")) {
                SetState(1);
                ClearState(1);
                lblTotalFound.setText(String.valueOf(items.size()));
                lblTotalSelected.setText("0");
                selections = new ArrayList<>();
                Rebind("First Name", "Last Name");
            } else {
                // Any failure discards the whole scan, so the tags must be scanned again.
                ClearScan();
                Utils.ShowToast(PunchInOutMultiple.this, serverStatus);
            }
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                // Old search rows are deleted before the network check, so a failed search also
                // leaves the result list empty.
                memberRepo.DeleteByViewId(11);
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mData = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // The call goes ahead if Wi-Fi or mobile data is connected.
                if (!mWifi.isConnected() && (mData == null || !mData.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                } else {
                    serverStatus = "";
                    publishProgress(1);
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MemberMaster/SearchMember/");
                    String ApiKey = dbHelper.getValue(SettingKey.APIKey);
                    String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                    webService.ApiKey = ApiKey;
                    webService.site = site;
                    GeneralRequest request = new GeneralRequest();
                    request.TagID = new ArrayList<>();
                    // Walks a copy of the entries and skips keys that are blank after trimming.
                    for (Map.Entry entry : new ArrayList<>(tagHash.entrySet())) {
                        if (!((String)entry.getKey()).trim().equals("")) {
                            ((List) request.TagID).add(entry.getKey());
                        }
                    }
                    String json = webService.webInvoke("POST", request);
                    // A reply holding "File or directory not found", or exactly "{}", counts as no
                    // server contact. Anything else is parsed, and a parse error falls into the
                    // catch as an invalid response.
                    if (json.contains("File or directory not found")) {
                        serverStatus = PunchInOutMultiple.this.getString(R.string.no_server_communication);
                    } else if (json.equals("{}")) {
                        serverStatus = PunchInOutMultiple.this.getString(R.string.no_server_communication);
                    } else {
                        Type listType = new TypeToken<GeneralResponse>() {
                        }.getType();
                        GeneralResponse response = new Gson().fromJson(json, listType);
                        // A missing or empty items list ends the search with "No match was found".
                        if (response.items == null || response.items.size() == 0) {
                            serverStatus = "No match was found";
                            return null;
                        } else {
                            publishProgress(2);
                            items.addAll(response.items);
                            // Stored with view id 11 and Search status. Rebind, check-all and the
                            // selected-members popup query the same pair.
                            memberRepo.CreateSearch(items, 11, Member.MemberStatus.Search);
                            serverStatus = "Sync Complete";
                        }
                    }
                }
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
                if (D) ex.printStackTrace();
            }
            return null;
        }

        /**
         * Stage 1 shows the waiting text and stage 2 shows that members are being loaded.
         */
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (progress[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Members...");
            }
        }
    }



    /**
     * Two server calls: GetValidMembersClockInOut checks the picked tags, then ClockInOutBulk
     * posts the eligible ones with the location. serverStatus "OK" means results are ready to
     * show, even when every member ended up in errorList.
     */
    private class Update extends AsyncTask<ClockInOutType, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PunchInOutMultiple.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        String serverStatus = "";
        ClockInOutType type;

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Updating");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Same cut-off as in SearchScan: the connection manager is shut down, and
                    // onPostExecute still runs with the status set in the background.
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void param) {
            // Fills both tabs and their counts. The Errors tab is opened when it has any entries.
            // For example, 2 successes and 1 error show "Success\n 2 " and "Errors\n 1 " with tab
            // 1 selected. An empty success list shows the clock-in or clock-out message instead.
            if (serverStatus.equals("OK")) {
                ClockInOutStatusAdapter adapter = new ClockInOutStatusAdapter(PunchInOutMultiple.this, successList, true);
                lstSuccess.setAdapter(adapter);
                int count = adapter.getCount();
                lblSuccess.setText(String.format(lblSuccess.getTag().toString(), count));
                if (count == 0) {
                    lblMessage1.setText((type == ClockInOutType.ClockIn) ? "No valid members to Clock In." : "No valid members to Clock Out.");
                    lblMessage1.setVisibility(View.VISIBLE);
                } else {
                    lblMessage1.setVisibility(View.GONE);
                }

                adapter = new ClockInOutStatusAdapter(PunchInOutMultiple.this, errorList, false);
                lstErrors.setAdapter(adapter);
                count = adapter.getCount();
                lblErrors.setText(String.format(lblErrors.getTag().toString(), count));
                if (count == 0) {
                    lblMessage2.setText("No errors found.");
                    lblMessage2.setVisibility(View.VISIBLE);
                    tabHost.setCurrentTab(0);
                } else {
                    lblMessage2.setVisibility(View.GONE);
                    tabHost.setCurrentTab(1);
                }
                // The title is set after SetState, because SetState leaves the final panel's title
                // unchanged.
                SetState(VIEW_FINAL);
                switch (type) {
                    case ClockIn:
                        lblTitle.setText(getString(R.string.PunchInTitle));
                        break;
                    case ClockOut:
                        lblTitle.setText(getString(R.string.PunchOutTitle));
                        break;
                }
            } else {
                Utils.ShowToast(PunchInOutMultiple.this, serverStatus);
            }
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(ClockInOutType... params) {
            try {
                // type is kept on the task for onPostExecute. New result lists are assigned so
                // that results from an earlier run do not carry over.
                type = params[0];
                successList = new ArrayList<>();
                errorList = new ArrayList<>();
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mData = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!mWifi.isConnected() && (mData == null || !mData.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                } else {
                    // Stage 1 titles the dialog "Clocking In" and stage 2 "Clocking Out", so the
                    // switch decides which one the user sees.
                    publishProgress(1);
                    serverStatus = "";
                    switch (type) {
                        case ClockIn:
                            publishProgress(1);
                            break;
                        case ClockOut:
                            publishProgress(2);
                            break;
                    }

                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/mobile/GetValidMembersClockInOut/");
                    String ApiKey = dbHelper.getValue(SettingKey.APIKey);
                    String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                    webService.ApiKey = ApiKey;
                    webService.site = site;
                    ClockMultipleRequest request = new ClockMultipleRequest();
                    request.tagList = new ArrayList<>();
                    // Tag IDs come from the locally stored search rows of the picked members, and
                    // the server's answers are matched against this same list.
                    request.tagList.addAll(memberRepo.SelectAllTagIds(11, Member.MemberStatus.Search, selections));

                    String json = webService.webInvoke("POST", request);
                    if (json.contains("File or directory not found")) {
                        serverStatus = PunchInOutMultiple.this.getString(R.string.no_server_communication);
                    } else if (json.equals("{}")) {
                        serverStatus = PunchInOutMultiple.this.getString(R.string.no_server_communication);
                    } else {
                        Type listType = new TypeToken<ClockMultipleResponse>() {
                        }.getType();
                        ClockMultipleResponse res = new Gson().fromJson(json, listType);
                        // Any status other than 200 stops here with the server's message as the
                        // toast.
                        if (res.status != 200) {
                            serverStatus = res.message;
                            return null;
                        } else {
                            webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/mobile/ClockInOutBulk/");
                            webService.ApiKey = ApiKey;
                            webService.site = site;

                            List<String> tagList = new ArrayList<>();
                            // Only members whose uppercased TagId is in the request list are
                            // considered. Clock in keeps members not yet clocked in and logs the
                            // others as "Member already Clocked In". Clock out keeps members
                            // clocked in and logs the others as "Member not Clocked In".
                            for(ClockMultipleResponse.ValidMember member : res.list) {
                                if (type == ClockInOutType.ClockIn) {
                                    if (request.tagList.contains(member.TagId.toUpperCase())) {
                                        if (!member.ClockedInBefore) {
                                            tagList.add(member.TagId.toUpperCase());
                                        } else {
                                            ClockInOutData clockInOutData = new ClockInOutData();
                                            clockInOutData.Fullname = member.FullName;
                                            clockInOutData.MemberId = member.MemberId;
                                            clockInOutData.Status = "Member already Clocked In";
                                            errorList.add(clockInOutData);
                                        }
                                    }
                                } else {
                                    if (request.tagList.contains(member.TagId.toUpperCase())) {
                                        if (member.ClockedInBefore) {
                                            tagList.add(member.TagId.toUpperCase());
                                        } else {
                                            ClockInOutData clockInOutData = new ClockInOutData();
                                            clockInOutData.Fullname = member.FullName;
                                            clockInOutData.MemberId = member.MemberId;
                                            clockInOutData.Status = "Member not Clocked In";
                                            errorList.add(clockInOutData);
                                        }
                                    }
                                }
                            }
                            // When no one is eligible, no second call is made. "OK" still opens
                            // the final panel, showing 0 successes and the filtered-out members as
                            // errors.
                            if (tagList.size() == 0) {
                                serverStatus = "OK";
                                return null;
                            }

                            request.tagList = new ArrayList<>();
                            request.tagList.addAll(tagList);
                            // A location is required for the bulk call. Without one, the message
                            // is shown and nothing is posted.
                            Location location = getCurrentLocation();
                            if (location == null) {
                                serverStatus = "Failed to acquire location!";
                                return null;
                            }
                            request.latitude = location.getLatitude();
                            request.longitude = location.getLongitude();
                            request.clockInOutType = type;
                            json = webService.webInvoke("POST", request);
                            if (json.contains("File or directory not found")) {
                                serverStatus = PunchInOutMultiple.this.getString(R.string.no_server_communication);
                            } else if (json.equals("{}")) {
                                serverStatus = PunchInOutMultiple.this.getString(R.string.no_server_communication);
                            } else {
                                listType = new TypeToken<ClockMultipleUpdateResponse>() {
                                }.getType();
                                ClockMultipleUpdateResponse updateResponse = new Gson().fromJson(json, listType);
                                if (updateResponse.status != 200) {
                                    serverStatus = updateResponse.message;
                                    return null;
                                } else {
                                    // Each returned tag is looked up locally for its name and
                                    // member id. An unknown tag gets empty fields, giving a full
                                    // name of " ".
                                    for (ClockMultipleUpdateResponse.UpdatedMember member : updateResponse.list) {
                                        Member dbMember = memberRepo.SelectByTagId(11, Member.MemberStatus.Search, member.tagId);
                                        if (dbMember == null) {
                                            dbMember = new Member();
                                            dbMember.FirstName = "";
                                            dbMember.LastName = "";
                                            dbMember.ItemId = "";
                                        }

                                        // A member-level status of 200 adds a "Clocked In" or
                                        // "Clocked Out" entry to successList; any other status
                                        // adds the server's message to errorList.
                                        if (member.status == 200) {
                                            ClockInOutData clockInOutData = new ClockInOutData();
                                            clockInOutData.Fullname = dbMember.FirstName + " " + dbMember.LastName;
                                            clockInOutData.MemberId = dbMember.ItemId;
                                            clockInOutData.Status = type == ClockInOutType.ClockIn ? "Clocked In" : "Clocked Out";
                                            successList.add(clockInOutData);
                                        } else {
                                            ClockInOutData clockInOutData = new ClockInOutData();
                                            clockInOutData.Fullname = dbMember.FirstName + " " + dbMember.LastName;
                                            clockInOutData.MemberId = dbMember.ItemId;
                                            clockInOutData.Status = member.message;
                                            errorList.add(clockInOutData);
                                        }
                                    }
                                    System.gc();
                                    serverStatus = "OK";
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
                if (D) ex.printStackTrace();
            }
            return null;
        }

        /**
         * Retitles the dialog according to the stage published in doInBackground.
         */
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Clocking In");
                dialog.setContentText("Please wait...");
            } else if (progress[0] == 2) {
                dialog.setTitleText("Clocking Out");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Maps each spinner label to a column name. Any label not listed, including "Assigned Site",
     * falls through to CurrentLocation.
     */
    public void Rebind(String select1, String select2) {

        String columnNumber = "";
        if (select1.equals("Member ID")) columnNumber = "ItemId";
        else if (select1.equals("Category")) columnNumber = "ItemTypeName";
        else if (select1.equals("First Name")) columnNumber = "FirstName";
        else if (select1.equals("Last Name")) columnNumber = "LastName";
        else if (select1.equals("Tag ID")) columnNumber = "AccessCardId";
        else columnNumber = "CurrentLocation";

        String columnNumber2 = "";
        if (select2.equals("Member ID")) columnNumber2 = "ItemId";
        else if (select2.equals("Category")) columnNumber2 = "ItemTypeName";
        else if (select2.equals("First Name")) columnNumber2 = "FirstName";
        else if (select2.equals("Last Name")) columnNumber2 = "LastName";
        else if (select2.equals("Tag ID")) columnNumber2 = "AccessCardId";
        else columnNumber2 = "CurrentLocation";

        // Queries the view-11 search rows using the two chosen columns. The adapter gets the
        // current selections and mClickListener to report row changes.
        Cursor items = memberRepo.SelectByViewID_MemberStatus(11, columnNumber, columnNumber2, Member.MemberStatus.Search);
        MemberSearch adapter = new MemberSearch(this, items, 0, selections, mClickListener);
        android.widget.ListAdapter oldAdapter = lstResult.getAdapter();
        lstResult.setAdapter(adapter);
        // The old adapter's cursor is closed only after the new adapter is attached, so the list
        // never binds a closed cursor and the old cursor is released.
        if (oldAdapter instanceof CursorAdapter && ((CursorAdapter) oldAdapter).getCursor() != null) {
            ((CursorAdapter) oldAdapter).getCursor().close();
        }
    }

    /**
     * Uses only last known fixes from enabled providers and never asks for a new fix. Only a
     * network fix returns it; no fix at all returns null. With both, the smaller accuracy radius
     * wins, for example network at 15 m over GPS at 20 m, and a tie keeps GPS.
     */
    @SuppressLint("MissingPermission")
    public Location getCurrentLocation() {
        Location gpslocation = null, networkLocation = null;
        LocationManager locationManager = (LocationManager) PunchInOutMultiple.this.getSystemService(Context.LOCATION_SERVICE);
        boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean NetworkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (GpsStatus) gpslocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (NetworkStatus) networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (gpslocation == null && networkLocation != null) {
            return networkLocation;
        } else if (gpslocation == null && networkLocation == null) {
            return null;
        } else {
            if (networkLocation != null && gpslocation.getAccuracy() > networkLocation.getAccuracy()) {
                return networkLocation;
            } else {
                return gpslocation;
            }
        }
    }

    /**
     * Shared by the settings dialog and the MemberSearch adapter. Op 0 resets the check-all icon
     * and updates the count, op 1 updates the count only, and REQUEST_SETTINGS stores and applies
     * the new scan mode and power. Counts are read from the activity's own selections field, not
     * from the parameter.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int op, List<String> selections) {
            if (op == 0) {
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(PunchInOutMultiple.this.selections.size()));
            } else if (op == 1) {
                lblTotalSelected.setText(String.valueOf(PunchInOutMultiple.this.selections.size()));
            } else if (op == CODES.REQUEST_SETTINGS) {
                // The new values are saved to the database so the next onCreate reads them. The
                // barcode row and the reader power and mode are then updated at once.
                SCAN_MODE = settings.SCAN_MODE;
                PowerLevel = settings.Powerlevel;
                dbHelper.setValue(SettingKey.ScanMode, String.valueOf(SCAN_MODE));
                dbHelper.setValue(SettingKey.PowerLevel, String.valueOf(PowerLevel));
                layoutBarcode.setVisibility((SCAN_MODE) ? View.GONE : View.VISIBLE);
                displayReaderState();
            }
        }
    };
}
