/*
 * Runs a mass-update screen for member records. The user gathers members either by a server search
 * on typed filters or by scanning RFID tags, barcodes and BLE devices, ticks rows in the result
 * list, then sends one update request that sets new field values on every ticked member. _state
 * decides which of five panels is visible, and SetState, ClearState and onBackPressed move between
 * them in the order action, search or scan, result, update. Reader callbacks, handler messages and
 * AsyncTasks all meet in shared fields such as tagHash, AllCaptured and selections. Search results
 * are written to the local member repository under CODES.VIEW_MASS_UPDATE, and the result list,
 * the check-all action and the update all read them back from there.
 */
package com.valtarex.people;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.atid.lib.ATRfidManager;
import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.GradeSpinnerAdapter;
import com.valtarex.adapters.ItemStatusAdapter;
import com.valtarex.adapters.MealSelectionAdapter;
import com.valtarex.adapters.MemberSearch;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.OnZebraEventListener;
import com.valtarex.adapters.PayScaleAdapter;
import com.valtarex.adapters.SelectedMemberList;
import com.valtarex.adapters.SiteSpinnerAdapter;
import com.valtarex.adapters.SpecificationAdapter;
import com.valtarex.adapters.SpecificationValueAdapter;
import com.valtarex.adapters.SpinnerAdapter;
import com.valtarex.adapters.SubContractorSpinnerAdapter;
import com.valtarex.adapters.TimeSlotAdapter;
import com.valtarex.adapters.TimeSlotSelectionAdapter;
import com.valtarex.adapters.TitleAdapter;
import com.valtarex.adapters.TradeAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.GetPayScales;
import com.valtarex.apis.GetShifts;
import com.valtarex.apis.GetTitles;
import com.valtarex.apis.GetTrades;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.MemberRepository;
import com.valtarex.db.PayScaleRepository;
import com.valtarex.db.SiteRepository;
import com.valtarex.db.TimeSlotRepository;
import com.valtarex.db.TitleRepository;
import com.valtarex.db.TradeRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.dialogs.SelectManagerDialog;
import com.valtarex.dialogs.SettingsDialog;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.Attribute;
import com.valtarex.sync.AttributeValue;
import com.valtarex.sync.Contractor;
import com.valtarex.sync.Foreman;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Grade;
import com.valtarex.sync.ItemStatus;
import com.valtarex.sync.MassUpdateResponse;
import com.valtarex.sync.Meal;
import com.valtarex.sync.MealResponse;
import com.valtarex.sync.Member;
import com.valtarex.sync.MemberCategory;
import com.valtarex.sync.PayScale;
import com.valtarex.sync.SearchRequest;
import com.valtarex.sync.Site;
import com.valtarex.sync.TimeSlot;
import com.valtarex.sync.Title;
import com.valtarex.sync.Trade;
import com.valtarex.sync.UpdateRequest;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.CustomLabel;
import com.valtarex.views.IconLabel;
import com.valtarex.views.SearchableSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * The activity is its own click and touch listener, so onClick and onTouch pick the action by view
 * id for every control registered with this; it also receives the camera permission result through
 * onRequestPermissionsResult.
 */
public class MassUpdate extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private static final boolean D = false;

    /**
     * Panel ids held in _state. SetState shows a panel, and onBackPressed steps back: VIEW_RESULT
     * returns to VIEW_SCAN or VIEW_SEARCH depending on isScan, VIEW_SCAN returns to VIEW_ACTION,
     * and the other panels go to the id one lower.
     */
    public static final int VIEW_ACTION = 0;
    public static final int VIEW_SEARCH = 1;
    public static final int VIEW_SCAN = 2;
    public static final int VIEW_RESULT = 3;
    public static final int VIEW_UPDATE = 4;

    /**
     * When true the manual barcode row is hidden; when false it is shown. It is loaded from and
     * saved to the ScanMode setting as text, and displayReaderState hands its negation to the
     * reader's ChangeMode.
     */
    private boolean SCAN_MODE = true;
    /**
     * Output power applied to a connected reader by displayReaderState and changeMode; saved as
     * text under the PowerLevel setting.
     */
    int PowerLevel;
    /**
     * Gate for the txtBarcode text watcher: it is false while a 500 ms timer is pending, so
     * keystrokes that arrive in that window do not schedule more timers.
     */
    private boolean isFirst = true;
    /**
     * Records whether the current results came from SearchScan (true) or Search (false), so Back
     * from the result panel returns to the panel that produced them.
     */
    private boolean isScan = false;

    /**
     * One of CODES.RFBlaster, CODES.TSLReader or CODES.ZebraReader, read once in onCreate; every
     * reader-specific branch in the class tests it, and only the matching reader field among
     * mReader, tslReader and zebraReader is set.
     */
    private int READER_TYPE;
    private int ENCODING_TYPE;
    RFBlaster mReader = null;
    TSLReader tslReader;
    private InventoryModel mModel;

    ZebraReader zebraReader;

    AlertDialog pwDialog;
    ArrayList<String> tempList;
    ArrayList<String> ListIds;
    ArrayList<String> ListData;
    /**
     * Queue and pool that run ProcessRFID off the UI thread for each new tag read from
     * notifyHandler; onCreate sets their size and idle timeout, and onDestroy shuts the pool down.
     */
    private BlockingQueue<Runnable> mDecodeWorkQueue;
    ThreadPoolExecutor threadPool;
    Button btnOptions;
    Button btnClear;
    boolean isTextView = false;
    IconLabel lblNames;
    TextView lblScannedValue;
    TextView lblScannedTitle;
    TextView lblSubTitle;
    LinearLayout layoutSubTitle;
    LinearLayout viewAction;
    LinearLayout viewSearch;
    LinearLayout viewScan;
    LinearLayout viewResults;
    LinearLayout viewUpdate;
    CustomLabel lblCheckAll;
    TextView lblTotalFound;
    TextView lblTotalSelected;
    TextView lblTotalToUpdate;
    ListView lstResult;
    private Cursor resultCursor;
    EditText txtMemberID;
    EditText txtLastName;
    EditText txtFirstName;
    EditText txtMemberCategory;
    EditText txtAccessCardID;
    EditText txtCurrentLocation;
    Spinner spAssignedShift;
    Spinner spMemberAttribute;
    Spinner spMemberAttributeValue;
    Button btnScanMemberID;
    Button btnScanAccessCardID;
    Button btnClearMemberID;
    Button btnClearAccessCardID;
    Button btnClearLastName;
    Button btnClearFirstName;
    Button btnClearMemberCategory;
    Button btnClearCurrentLocation;
    Button btnSearchPeople;
    Button btnScanPeople;
    Button btnSearch;
    Button btnClearSearch;
    Button btnProcess;
    Button btnScanBle;
    Button btnContinue;
    Button btnClearSelection;
    Spinner spSelect1;
    Spinner spSelect2;
    SpinnerAdapter spSelection1;
    SpinnerAdapter spSelection2;
    SearchableSpinner spUpdateAssignedLocation;
    EditText txtUpdateCurrentLocation;
    Button btnClearUpdateAssignedLocation;
    Button btnClearUpdateCurrentLocation;
    EditText txtUpdateShift;
    SearchableSpinner spUpdateStatus;
    EditText txtUpdateForeman;
    Button btnClearUpdateForeman;
    SearchableSpinner spUpdateMemberGrade;
    SearchableSpinner spUpdateSubContractor;
    SearchableSpinner spUpdatePayScale;
    SearchableSpinner spUpdateTitle;
    SearchableSpinner spUpdateTrade;
    EditText txtUpdateMeal;
    Spinner spUpdateExcludeTracking;
    Button btnUpdate;
    Button btnClearUpdate;
    Button btnScanBarcode;
    Button btnReaderState;
    IconLabel lblUpdateNames;
    LinearLayout layoutBarcode;
    EditText txtBarcode;
    SettingsDialog settings;
    String checked;
    String unchecked;

    /**
     * Tree picker state, rebuilt by BuildMemberCategoryTree and BuildLocationTree each time a
     * picker opens; the selected set is created once and handed to every new
     * SimpleStandardAdapter.
     */
    private TreeViewList treeView;
    private SimpleStandardAdapter simpleAdapter;
    private final Set<Long> selected = new HashSet<Long>();
    private TreeStateManager<Long> manager = null;

    /**
     * Which field the tree picker or selection dialog serves: 2 search category, 3 search current
     * location, 5 update current location, 6 shifts, 7 meals. onClickCheckBox acts only on 2, 3
     * and 5.
     */
    int selectedControl = 0;

    /**
     * Current panel id, one of the VIEW_ constants. ClearState switches on this value rather than
     * on its argument, so SetState has to run before ClearState when entering a panel.
     */
    int _state = 0;

    /**
     * Comma-joined ids chosen in the shift and meal dialogs; an empty string means none chosen.
     * Both are reset by ClearState on the update panel and by BindDefaults, and Update sends them.
     */
    String AllowedShiftIds = "";
    String AllowedMeals = "";
    /**
     * Count of distinct keys added to tagHash since the last reset. Zero makes Process show a
     * toast and Clear do nothing; ReBind shows it as the scanned total.
     */
    public long AllCaptured = 0;
    /**
     * Row ids ticked in the result list. The same list object is handed to MemberSearch in Rebind,
     * so each reset replaces it with a fresh empty list and then rebinds; Update, the
     * selected-members popup and the Continue check read it.
     */
    List<String> selections;
    /**
     * Keys already captured this session, used to drop duplicate reads; every put stores -1, so
     * only the keys matter. Hashtable is synchronized, and SearchScan reads it on a background
     * thread while reader callbacks may still add to it.
     */
    private Hashtable<String, Integer> tagHash = new Hashtable<String, Integer>();
    TimeSlotAdapter timeSlotAdapter;

    /**
     * Every repository below shares this one DatabaseHelper, built in a field initializer with the
     * activity as context; onCreate also reads the reader, mode and power settings from it.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    MemberCategoryRepository memberCategoryRepo = new MemberCategoryRepository(dbHelper);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    MemberRepository memberRepo = new MemberRepository(dbHelper);
    PayScaleRepository payscaleRepo = new PayScaleRepository(dbHelper);
    TimeSlotRepository shiftRepo = new TimeSlotRepository(dbHelper);
    TitleRepository titleRepo = new TitleRepository(dbHelper);
    TradeRepository tradeRepo = new TradeRepository(dbHelper);
    SiteRepository siteRepo = new SiteRepository(dbHelper);
    /**
     * Label currently chosen in each sort spinner. When one spinner changes, the previous label is
     * written into the other spinner's list at the spot where the new label sat, so the label
     * chosen in one spinner never appears in the other's list.
     */
    String LastSelect1 = "Member ID";
    String LastSelect2 = "Category";
    /**
     * Backing lists of the two sort spinners. Arrays.asList gives fixed-size lists whose elements
     * can still be replaced with set, which is the only change the swap in onCreate makes.
     */
    List<String> Values1 = Arrays.asList(new String[] { "Member ID", "First Name", "Last Name", "Tag ID", "Assigned Site" });
    List<String> Values2 = Arrays.asList(new String[] { "Category", "First Name", "Last Name", "Tag ID", "Assigned Site" });

    /**
     * Full shift and meal lists from the last LoadDefaults, shown by the allowed-shifts and
     * allowed-meals dialogs in onTouch.
     */
    List<TimeSlot> timeSlot;
    List<Meal> meal;

    /**
     * Handler of messages posted by the reader models.
     */
    private final WeakHandler<MassUpdate> mGenericModelHandler = new WeakHandler<MassUpdate>(this) {
        @Override
        public void handleMessage(Message msg, MassUpdate target) {
            // Forwards every message, including the EVENT_UPDATE messages that ProcessRFID posts
            // from pool threads, to notifyHandler on the UI thread where the activity creates this
            // handler, so view updates happen there.
            notifyHandler(msg.what, msg.obj);
        }
    };

    /**
     * Zebra events arrive through this listener, which onCreate installs as
     * Application.mEventListener; each type and text pass through the same notifyHandler switch as
     * the other readers' messages.
     */
    private OnZebraEventListener mEventListener = new OnZebraEventListener() {

        @Override
        public void handleMessage(int type, String msg) {
            notifyHandler(type, msg);

        }
    };

    /**
     * Registered only for TSLReader, between onResume and onPause. On each commander state
     * broadcast it shows the reason_key text and refreshes the title and reader button.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra("reason_key"),
                    Toast.LENGTH_SHORT).show();
            displayReaderState();
        }
    };

    /**
     * Callback handed to MemberSearch, the shift and meal dialogs, SelectManagerDialog and
     * SettingsDialog; the id argument picks which of the actions below runs.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {

        @Override
        public void handleItem(int id, List<String> items) {
            // id 0 resets the check-all icon to unchecked and refreshes the selected count from
            // selections; id 1 only refreshes the count.
            if (id == 0) {
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
            }
            else if (id == 1) {
                lblTotalSelected.setText(String.valueOf(selections.size()));
            }
            else if (id == 1067) {
                // items holds the chosen manager's id first and display name second; the id goes
                // into the tag that Update parses as ManagerId.
                txtUpdateForeman.setTag(items.get(0));
                txtUpdateForeman.setText(items.get(1));
                btnClearUpdateForeman.setVisibility(View.VISIBLE);
            }
            else if (id == CODES.REQUEST_SETTINGS) {
                // Copies the dialog's mode and power, persists them as text for the next onCreate,
                // updates the barcode row, then lets displayReaderState push power and mode to a
                // connected reader.
                SCAN_MODE = settings.SCAN_MODE;
                PowerLevel = settings.Powerlevel;

                dbHelper.setValue(DatabaseHelper.SettingKey.ScanMode, String.valueOf(SCAN_MODE));
                dbHelper.setValue(DatabaseHelper.SettingKey.PowerLevel, String.valueOf(PowerLevel));

                layoutBarcode.setVisibility(SCAN_MODE ? View.GONE : View.VISIBLE);

                displayReaderState();
            }
        }
    };

    // Setup

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_update);

        ExceptionHandler.Set(MassUpdate.this);

        // Settings are stored as text and parsed here; a value that is not a number makes
        // Integer.valueOf throw and stops onCreate before any view is bound.
        READER_TYPE = Integer.valueOf(dbHelper
                .getValue(DatabaseHelper.SettingKey.RFIDReader));
        SCAN_MODE = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.ScanMode));
        PowerLevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));
        // Icon-font strings that lblCheckAll swaps between; its tag, checked or unchecked, mirrors
        // which one is showing and is what the click handler tests.
        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        lblSubTitle = (TextView) findViewById(R.id.lblSubTitle);
        btnOptions = (Button) findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(this);

        btnReaderState = (Button) findViewById(R.id.btnReaderState);
        // The tag, not the colour, carries the connection state: displayReaderState writes ON or
        // OFF and the reader-button branch of onClick reads it to choose connect or disconnect.
        btnReaderState.setTag("OFF");

        lblCheckAll = (CustomLabel) findViewById(R.id.lblCheckAll);
        lblCheckAll.setTag("unchecked");
        lblCheckAll.setOnClickListener(this);
        lblScannedValue = (TextView) findViewById(R.id.lblScannedValue);
        lblScannedTitle = (TextView) findViewById(R.id.lblScannedTitle);
        lblTotalFound = (TextView) findViewById(R.id.lblTotalFound);
        lblTotalSelected = (TextView) findViewById(R.id.lblTotalSelected);
        lblTotalToUpdate = (TextView) findViewById(R.id.lblTotalToUpdate);

        txtMemberID = (EditText) findViewById(R.id.txtMemberID);
        // Each of these watchers shows the field's clear button only while the field holds text;
        // the work happens in afterTextChanged and the other two callbacks are empty.
        txtMemberID.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btnClearMemberID.setVisibility(txtMemberID.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }
        });

        txtAccessCardID = (EditText) findViewById(R.id.txtAccessCardID);
        txtAccessCardID.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btnClearAccessCardID.setVisibility(txtAccessCardID.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }
        });

        txtLastName = (EditText) findViewById(R.id.txtLastName);
        txtLastName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btnClearLastName.setVisibility(txtLastName.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }
        });

        txtFirstName = (EditText) findViewById(R.id.txtFirstName);
        txtFirstName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btnClearFirstName.setVisibility(txtFirstName.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }
        });

        txtMemberCategory = (EditText) findViewById(R.id.txtMemberCategory);
        // These fields open pickers from onTouch instead of being typed into; onTouch consumes
        // every event they receive.
        txtMemberCategory.setOnTouchListener(this);

        txtCurrentLocation = (EditText) findViewById(R.id.txtCurrentLocation);
        txtCurrentLocation.setOnTouchListener(this);

        spAssignedShift = (Spinner) findViewById(R.id.spAssignedShift);

        spMemberAttribute = (Spinner) findViewById(R.id.spMemberAttribute);

        spMemberAttributeValue = (Spinner) findViewById(R.id.spMemberAttributeValue);

        spSelect1 = (Spinner) findViewById(R.id.spSelect1);
        spSelection1 = new SpinnerAdapter(this, R.layout.datarow_spinner, Values1);
        spSelect1.setAdapter(spSelection1);
        spSelect1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback after the adapter is bound is swallowed while init is set, so
                // only a later pick changes the sort.
                if (spSelection1.init) {
                    spSelection1.init = false;
                    return;
                }

                spSelection1.selected = position;

                // Example: choosing First Name here finds it at index 1 of Values2, writes the old
                // LastSelect1 there, and Values2 becomes Category, Member ID, Last Name, Tag ID,
                // Assigned Site; LastSelect1 is then First Name.
                String selected = spSelection1.getItem(position);
                int selectedIndex = spSelection2.getPosition(selected);
                Values2.set(selectedIndex, LastSelect1);

                spSelection2.notifyDataSetChanged();

                LastSelect1 = selected;

                // Rebinds the result list with the new pair, here First Name and Category, which
                // Rebind maps to FirstName and ItemTypeName.
                Rebind(LastSelect1, LastSelect2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spSelect2 = (Spinner) findViewById(R.id.spSelect2);
        spSelection2 = new SpinnerAdapter(this, R.layout.datarow_spinner, Values2);
        spSelect2.setAdapter(spSelection2);
        spSelect2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mirror of the first spinner: the second spinner's choice is swapped out of
                // Values1 and the previous LastSelect2 takes its place there.
                if (spSelection2.init) {
                    spSelection2.init = false;
                    return;
                }

                spSelection2.selected = position;

                String selected = spSelection2.getItem(position);
                int selectedIndex = spSelection1.getPosition(selected);
                Values1.set(selectedIndex, LastSelect2);

                spSelection1.notifyDataSetChanged();

                LastSelect2 = selected;

                Rebind(LastSelect1, LastSelect2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        layoutSubTitle = (LinearLayout) findViewById(R.id.layoutSubTitle);
        viewAction = (LinearLayout) findViewById(R.id.viewAction);
        viewSearch = (LinearLayout) findViewById(R.id.viewSearch);
        viewScan = (LinearLayout) findViewById(R.id.viewScan);
        viewResults = (LinearLayout) findViewById(R.id.viewResults);
        viewUpdate = (LinearLayout) findViewById(R.id.viewUpdate);

        btnScanMemberID = (Button) findViewById(R.id.btnScanMemberID);
        btnScanMemberID.setOnClickListener(this);
        btnScanAccessCardID = (Button) findViewById(R.id.btnScanAccessCardID);
        btnScanAccessCardID.setOnClickListener(this);
        btnClearMemberID = (Button) findViewById(R.id.btnClearMemberID);
        btnClearMemberID.setOnClickListener(this);
        btnClearAccessCardID = (Button) findViewById(R.id.btnClearAccessCardID);
        btnClearAccessCardID.setOnClickListener(this);
        btnClearLastName = (Button) findViewById(R.id.btnClearLastName);
        btnClearLastName.setOnClickListener(this);
        btnClearFirstName = (Button) findViewById(R.id.btnClearFirstName);
        btnClearFirstName.setOnClickListener(this);
        btnClearMemberCategory = (Button) findViewById(R.id.btnClearMemberCategory);
        btnClearMemberCategory.setOnClickListener(this);
        btnClearCurrentLocation = (Button) findViewById(R.id.btnClearCurrentLocation);
        btnClearCurrentLocation.setOnClickListener(this);
        btnSearchPeople = (Button) findViewById(R.id.btnSearchPeople);
        btnSearchPeople.setOnClickListener(this);
        btnScanPeople = (Button) findViewById(R.id.btnScanPeople);
        btnScanPeople.setOnClickListener(this);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);
        btnClearSearch = (Button) findViewById(R.id.btnClearSearch);
        btnClearSearch.setOnClickListener(this);
        btnProcess = (Button) findViewById(R.id.btnProcess);
        btnProcess.setOnClickListener(this);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnScanBle = (Button) findViewById(R.id.btnScanBle);
        btnScanBle.setOnClickListener(this);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);
        btnClearSelection = (Button) findViewById(R.id.btnClearSelection);
        btnClearSelection.setOnClickListener(this);

        lstResult = (ListView) findViewById(R.id.lstResult);

        txtUpdateCurrentLocation = (EditText) findViewById(R.id.txtUpdateCurrentLocation);
        txtUpdateCurrentLocation.setOnTouchListener(this);

        btnClearUpdateAssignedLocation = (Button) findViewById(R.id.btnClearUpdateAssignedLocation);
        btnClearUpdateAssignedLocation.setOnClickListener(this);
        btnClearUpdateCurrentLocation = (Button) findViewById(R.id.btnClearUpdateCurrentLocation);
        btnClearUpdateCurrentLocation.setOnClickListener(this);

        txtUpdateShift = (EditText) findViewById(R.id.txtUpdateShift);
        txtUpdateShift.setOnTouchListener(this);

        txtUpdateForeman = (EditText) findViewById(R.id.txtUpdateForeman);
        txtUpdateForeman.setOnTouchListener(this);

        txtUpdateMeal = (EditText) findViewById(R.id.txtUpdateMeal);
        txtUpdateMeal.setOnTouchListener(this);

        btnClearUpdateForeman = (Button) findViewById(R.id.btnClearUpdateForeman);
        btnClearUpdateForeman.setOnClickListener(this);

        spUpdateAssignedLocation = (SearchableSpinner) findViewById(R.id.spUpdateAssignedLocation);

        spUpdateStatus = (SearchableSpinner) findViewById(R.id.spUpdateStatus);

        spUpdateMemberGrade = (SearchableSpinner) findViewById(R.id.spUpdateMemberGrade);

        spUpdateSubContractor = (SearchableSpinner) findViewById(R.id.spUpdateSubContractor);

        spUpdatePayScale = (SearchableSpinner) findViewById(R.id.spUpdatePayScale);

        spUpdateTitle = (SearchableSpinner) findViewById(R.id.spUpdateTitle);

        spUpdateTrade = (SearchableSpinner) findViewById(R.id.spUpdateTrade);

        spUpdateExcludeTracking = (Spinner) findViewById(R.id.spUpdateExcludeTracking);

        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(this);
        btnClearUpdate = (Button) findViewById(R.id.btnClearUpdate);
        btnClearUpdate.setOnClickListener(this);

        lblNames = (IconLabel) findViewById(R.id.lblNames);
        lblNames.setOnClickListener(this);
        lblUpdateNames = (IconLabel) findViewById(R.id.lblUpdateNames);
        lblUpdateNames.setOnClickListener(this);

        layoutBarcode = (LinearLayout) findViewById(R.id.layoutBarcode);
        // The barcode row is visible only when SCAN_MODE is false; the settings callback repeats
        // this whenever the mode changes.
        layoutBarcode.setVisibility(SCAN_MODE ? View.GONE : View.VISIBLE);
        txtBarcode = (EditText) findViewById(R.id.txtBarcode);
        txtBarcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable s) {
                // Only the first change of a burst starts a 500 ms timer; later changes see
                // isFirst false and are ignored. Example: a scanner typing twelve characters and a
                // newline within 200 ms leads to a single ProcessRFID call with the whole
                // upper-cased text.
                if (isFirst) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Runs on the UI thread because it reads and clears the field.
                                    // isFirst is dropped to false around setText("") so the
                                    // clearing edit does not start another timer, then raised
                                    // again for the next scan.
                                    ProcessRFID(true, txtBarcode.getText().toString().toUpperCase());
                                    isFirst = false;
                                    txtBarcode.setText("");
                                    isFirst = true;
                                    ReBind();
                                }
                            });
                            // Each burst uses its own Timer, cancelled after its single run so its
                            // thread ends.
                            timer.cancel();
                        }
                    }, 500);
                    isFirst = false;
                }
            }
        });

        btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
        btnScanBarcode.setOnClickListener(this);

        // Fills the assigned-shift search spinner from local data before any reader is set up.
        BindListBoxes();

        // Reader setup depends on the stored reader type; only the matching branch runs, and for
        // any other value no reader field is set.
        if (READER_TYPE == CODES.RFBlaster) {
            // RFBlaster reader
            mReader = sharedRespository.RFBlasterDevice;
            // Reuses the reader that displayReaderState stored in sharedRespository on an earlier
            // screen, recreating its underlying reader, or builds a new one when none is stored.
            if (mReader == null) mReader = new RFBlaster(this);
            else mReader.createReader();

            mReader.setHandler(mGenericModelHandler);
            // The reader's power range is copied onto the model object for use by other code that
            // reads mPowerRange.
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();

            displayReaderState();
        }
        else if (READER_TYPE == CODES.TSLReader) {
            // TSL reader, reusing the shared one while its commander responds
            boolean connected = false;
            // A null shared reader makes the isConnected call throw, which the catch turns into a
            // new TSLReader; when the call returns, whatever its value, the shared reader is
            // reused and pointed at this activity.
            AsciiCommander sharedCommander = sharedRespository.TSLDevice != null ? sharedRespository.TSLDevice.getCommander() : null;
            try {
                sharedCommander.isConnected();
                connected = true;
            }
            catch (Exception e) {
                connected = false;
            }
            if (!connected) tslReader = new TSLReader(this, false);
            else {
                tslReader = sharedRespository.TSLDevice;
                tslReader.changeContext(MassUpdate.this);
            }

            AsciiCommander commander = tslReader.getCommander();
            // Adds a logging responder and the synchronous responder to the commander, then
            // connects a new InventoryModel to it and routes its messages to mGenericModelHandler.
            commander.addResponder(new LoggerResponder());
            commander.addSynchronousResponder();
            mModel = new InventoryModel();
            mModel.setCommander(tslReader.getCommander());
            mModel.setHandler(mGenericModelHandler);
        }
        else if (READER_TYPE == CODES.ZebraReader) {
            // Zebra reader
            zebraReader = new ZebraReader(this);
            // Zebra events reach this screen only through the listener placed on Application, so
            // it has to be set before any event arrives.
            Application.mEventListener = mEventListener;

            displayReaderState();
        }

        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum size are equal and the queue is unbounded, so each task starts on a new
        // worker up to that size and queues beyond it; allowCoreThreadTimeOut lets idle workers
        // exit after one second, so the pool shrinks between scan bursts.
        threadPool = new ThreadPoolExecutor(1000, 1000, 1L, TimeUnit.SECONDS,
                mDecodeWorkQueue);
        threadPool.allowCoreThreadTimeOut(true);
    }

    @Override
    public synchronized void onPause() {
        // For TSLReader the inventory model is disabled and the broadcast receiver removed while
        // the screen is not in front; onResume undoes both.
        super.onPause();

        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(false);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mCommanderMessageReceiver);
        }
    }

    @Override
    public synchronized void onResume() {
        // Re-enables the inventory model, registers for commander state broadcasts, and refreshes
        // the title and reader button, all only for TSLReader.
        super.onResume();

        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(true);

            LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver,
                    new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

            displayReaderState();
        }
    }

    @Override
    public void onDestroy() {
        // Releases only the resources of the configured reader type: TSL responders, the RFBlaster
        // reader, or the Zebra listener.
        if (READER_TYPE == CODES.TSLReader) tslReader.getCommander().clearResponders();
        else if (READER_TYPE == CODES.RFBlaster) {
            if (mReader != null) mReader.destroyReader();
        }
        else if (READER_TYPE == CODES.ZebraReader) {
            if (zebraReader != null) zebraReader.removeListener();
        }

        // shutdown stops new tasks being accepted; work already queued still runs.
        if (threadPool != null) threadPool.shutdown();

        super.onDestroy();
    }

    // Events

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Every branch reacts only to ACTION_DOWN, so one touch opens one picker rather than one
        // per move or lift event.
        final int action = motionEvent.getAction();

        if (view.getId() == R.id.txtMemberCategory && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 2;
            // The field's current tag goes into the shared FieldId before the picker is built.
            sharedRespository.FieldId = txtMemberCategory.getTag();

            // LoadCategories refreshes local categories from the server and then opens the
            // category tree; picking a node comes back through onClickCheckBox with
            // selectedControl 2.
            new LoadCategories().execute();
        } else if (view.getId() == R.id.txtCurrentLocation && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 3;
            sharedRespository.FieldId = txtCurrentLocation.getTag();

            new LoadLocations().execute();
        } else if (view.getId() == R.id.txtUpdateCurrentLocation && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 5;
            sharedRespository.FieldId = txtUpdateCurrentLocation.getTag();

            new LoadLocations().execute();
        } else if (view.getId() == R.id.txtUpdateShift && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 6;

            final Dialog dlg = new Dialog(this, android.R.style.Theme_DeviceDefault);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view2 = LayoutInflater.from(this).inflate(R.layout.popup_spinner, null);

            TextView title = (TextView) view2.findViewById(R.id.lblTitle);
            title.setText("Allowed Shifts");

            ListView mListView = (ListView) view2.findViewById(R.id.lstItems);
            List<String> AllowedShifts = new ArrayList<String>();
            // Example: an empty AllowedShiftIds splits into a list holding one empty string, and
            // "4,9" into two ids; the list goes to the adapter with the full timeSlot list.
            AllowedShifts = Arrays.asList(AllowedShiftIds.split(","));
            final TimeSlotSelectionAdapter adapter = new TimeSlotSelectionAdapter(this,
                    R.layout.datarow_spinner, timeSlot, AllowedShifts, mClickListener, dlg);
            mListView.setAdapter(adapter);

            Button btnCancel = (Button) view2.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

            Button btnSet = (Button) view2.findViewById(R.id.btnSet);
            btnSet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();

                    // The label counts one less than adapter.selections.size(): a size of 3 reads
                    // 2 Shifts Selected, and a size of 1 clears the field.
                    AllowedShiftIds = Utils.JoinValues(adapter.selections);
                    if (adapter.selections.size() - 1 != 0)
                        txtUpdateShift.setText(String.valueOf(adapter.selections.size() - 1)
                                + " Shifts Selected");
                    else txtUpdateShift.setText("");
                }
            });

            dlg.setContentView(view2);
            dlg.setCancelable(true);
            dlg.show();
        } else if (view.getId() == R.id.txtUpdateMeal && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 7;

            final Dialog dlg = new Dialog(this, android.R.style.Theme_DeviceDefault);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view2 = LayoutInflater.from(this).inflate(R.layout.popup_spinner, null);

            TextView title = (TextView) view2.findViewById(R.id.lblTitle);
            title.setText("Allowed Meals");

            ListView mListView = (ListView) view2.findViewById(R.id.lstItems);
            List<String> AllowedMeals2 = new ArrayList<String>();
            AllowedMeals2 = Arrays.asList(AllowedMeals.split(","));
            final MealSelectionAdapter adapter = new MealSelectionAdapter(this,
                    R.layout.datarow_spinner, meal, AllowedMeals2, mClickListener, dlg);
            mListView.setAdapter(adapter);

            Button btnCancel = (Button) view2.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

            Button btnSet = (Button) view2.findViewById(R.id.btnSet);
            btnSet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();

                    // Same counting rule as the shift dialog: a selections size of 1 clears the
                    // field and any larger size shows one less than the size.
                    AllowedMeals = Utils.JoinValues(adapter.selections);
                    if (adapter.selections.size() - 1 != 0)
                        txtUpdateMeal.setText(String.valueOf(adapter.selections.size() - 1)
                                + " Meals Selected");
                    else txtUpdateMeal.setText("");
                }
            });

            dlg.setContentView(view2);
            dlg.setCancelable(true);
            dlg.show();
        } else if (view.getId() == R.id.txtUpdateForeman && action == MotionEvent.ACTION_DOWN) {
            // SelectManagerDialog reports the chosen manager through mClickListener, which fills
            // txtUpdateForeman and its tag.
            SelectManagerDialog selectManagerDialog = new SelectManagerDialog(this, mClickListener);
            selectManagerDialog.create();
        }

        // Returning true consumes every touch on these fields, so they open pickers and are not
        // edited directly.
        return true;
    }

    @Override
    public void onClick(final View view) {

        if (view.getId() == R.id.btnOptions) {
            // A new SettingsDialog is built on each open from the current power and mode, then
            // given the active reader; its result returns through mClickListener with
            // CODES.REQUEST_SETTINGS.
            settings = new SettingsDialog(PowerLevel, SCAN_MODE, mClickListener);

            if (READER_TYPE == CODES.RFBlaster) settings.initRFBlaster(mReader);
            else if (READER_TYPE == CODES.TSLReader) settings.initTSLReader(tslReader,
                    mModel);
            else if (READER_TYPE == CODES.ZebraReader) settings.initZebraReader(zebraReader);

            settings.create(MassUpdate.this, view);
        }
        else if (view.getId() == R.id.btnScanMemberID) {
            // Focus is set before scanning because onActivityResult routes the scanned text to
            // whichever field has focus.
            txtMemberID.requestFocus();

            // When permission is missing, checkCameraPermission returns false and the scan starts
            // later from onRequestPermissionsResult if access is granted.
            if (MyPermissions.checkCameraPermission(this)) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan();
            }
        }
        else if (view.getId() == R.id.btnScanAccessCardID) {
            txtAccessCardID.requestFocus();

            if (MyPermissions.checkCameraPermission(this)) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan();
            }
        }
        else if (view.getId() == R.id.btnClearMemberID) {
            txtMemberID.setText("");
            btnClearMemberID.setVisibility(View.GONE);
        }
        else if (view.getId() == R.id.btnClearAccessCardID) {
            txtAccessCardID.setText("");
            btnClearAccessCardID.setVisibility(View.GONE);
        }
        else if (view.getId() == R.id.btnClearLastName) {
            txtLastName.setText("");
            btnClearLastName.setVisibility(View.GONE);
        }
        else if (view.getId() == R.id.btnClearFirstName) {
            txtFirstName.setText("");
            btnClearFirstName.setVisibility(View.GONE);
        }
        else if (view.getId() == R.id.btnClearMemberCategory) {
            // Clearing the category also clears and disables both attribute spinners, since their
            // lists were loaded for that category.
            txtMemberCategory.setText("");
            txtMemberCategory.setTag(null);
            btnClearMemberCategory.setVisibility(View.GONE);
            spMemberAttribute.setAdapter(null);
            spMemberAttribute.setTag(null);
            spMemberAttribute.setEnabled(false);
            spMemberAttributeValue.setAdapter(null);
            spMemberAttributeValue.setTag(null);
            spMemberAttributeValue.setEnabled(false);
        }
        else if (view.getId() == R.id.btnClearCurrentLocation) {
            txtCurrentLocation.setText("");
            txtCurrentLocation.setTag(null);
            btnClearCurrentLocation.setVisibility(View.GONE);
        }
        else if (view.getId() == R.id.btnSearchPeople) {
            // SetState runs first because ClearState switches on _state; in this order the search
            // form is what gets reset.
            SetState(VIEW_SEARCH);
            ClearState(VIEW_SEARCH);
        }
        else if (view.getId() == R.id.btnScanPeople) {
            SetState(VIEW_SCAN);

            // Entering the scan panel starts a fresh session: the count and the duplicate table
            // are reset before ReBind shows the prompt again.
            AllCaptured = 0;
            tagHash = new Hashtable<String, Integer>();

            ReBind();
        }
        else if (view.getId() == R.id.btnSearch) new Search().execute();
        else if (view.getId() == R.id.btnClearSearch) ClearState(VIEW_SEARCH);
        else if (view.getId() == R.id.lblCheckAll) {
            // With everything ticked, a tap empties selections; otherwise every local search row
            // id is ticked. Either way the list is rebound so MemberSearch sees the new selections
            // object.
            if (lblCheckAll.getTag().toString().equals("checked")) {
                selections = new ArrayList<String>();

                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));

                Rebind(LastSelect1, LastSelect2);
            }
            else {
                selections = new ArrayList<String>();
                selections.addAll(memberRepo.SelectAllRowIds(CODES.VIEW_MASS_UPDATE,
                        Member.MemberStatus.Search));

                lblCheckAll.setText(checked);
                lblCheckAll.setTag("checked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));

                Rebind(LastSelect1, LastSelect2);
            }
        }
        else if (view.getId() == R.id.lblNames || view.getId() == R.id.lblUpdateNames) {

            final Dialog dlg = new Dialog(this, android.R.style.Theme_DeviceDefault);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view2 = LayoutInflater.from(this).inflate(R.layout.popup_list_add_new, null);

            TextView title = (TextView) view2.findViewById(R.id.lblTitle);
            title.setText("Selected Members");

            ListView mListView = (ListView) view2.findViewById(R.id.lstDetails);
            // Shows only the ticked members from the local search rows; the cursor stays open
            // while the dialog is up and is closed by the dismiss listener.
            final Cursor slctMember = memberRepo.SelectByViewID_MemberStatus(
                    CODES.VIEW_MASS_UPDATE, Member.MemberStatus.Search, selections);
            SelectedMemberList adapter = new SelectedMemberList(this, slctMember, 0);
            mListView.setAdapter(adapter);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    slctMember.close();
                }
            });

            dlg.setContentView(view2);
            dlg.setCancelable(true);
            dlg.show();
        }
        else if (view.getId() == R.id.btnScanBarcode) {
            txtBarcode.requestFocus();

            if (MyPermissions.checkCameraPermission(this)) {
                IntentIntegrator integrator = new IntentIntegrator(MassUpdate.this);
                integrator.initiateScan();
            }
        }
        else if (view.getId() == R.id.btnProcess) {
            // Process needs at least one captured key; otherwise SearchScan looks up every key in
            // tagHash on the server.
            if (AllCaptured == 0) Utils.ShowToast(MassUpdate.this, "Please scan some members first");
            else new SearchScan().execute();
        }
        else if (view.getId() == R.id.btnClear) {
            // With nothing captured there is nothing to clear, so no confirmation is shown.
            if (AllCaptured == 0) {
                return;
            }

            CustomAlertDialog pDialog = new CustomAlertDialog(MassUpdate.this, 3);
            pDialog.setTitleText("Are you sure?");
            pDialog.setContentText("Clear all scanned tags?");
            pDialog.showCancelButton(true);
            pDialog.setConfirmText("Yes");
            pDialog.setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(CustomAlertDialog sDialog) {
                    sDialog.dismissWithAnimation();

                    // Clearing resets the same two fields as entering the scan panel, so later
                    // reads of the same tags count again.
                    AllCaptured = 0;
                    tagHash = new Hashtable<String, Integer>();

                    ReBind();
                }
            });
            pDialog.setCancelText("No");
            pDialog.setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(CustomAlertDialog sDialog) {
                    sDialog.cancel();
                }
            });
            pDialog.show();
        }
        else if (view.getId() == R.id.btnScanBle) {
            Intent i = new Intent(MassUpdate.this, BLEScan.class);
            // The keys captured so far are passed to BLEScan; new devices come back through
            // onActivityResult under CODES.REQUEST_SCAN_BLE.
            i.putExtra("hashScanned", tagHash);

            MassUpdate.this.startActivityForResult(i, CODES.REQUEST_SCAN_BLE);
        }
        else if (view.getId() == R.id.btnContinue) {
            // Continue needs at least one ticked member; otherwise the update panel opens, shows
            // the count, resets its fields and starts LoadDefaults to fill its spinners.
            if (selections.size() == 0) {
                Utils.ShowToast(MassUpdate.this, "Please select some members first");
            }
            else {
                SetState(VIEW_UPDATE);
                lblTotalToUpdate.setText(String.valueOf(selections.size()));
                ClearState(VIEW_UPDATE);

                new LoadDefaults().execute();
            }
        }
        else if (view.getId() == R.id.btnClearSelection) {
            if (selections.size() == 0) {
                return;
            }

            CustomAlertDialog pDialog = new CustomAlertDialog(MassUpdate.this, 3);
            pDialog.setTitleText("Are you sure?");
            pDialog.setContentText("Clear all selection?");
            pDialog.showCancelButton(true);
            pDialog.setConfirmText("Yes");
            pDialog.setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(CustomAlertDialog sDialog) {
                    sDialog.dismissWithAnimation();

                    // Runs while the result panel is showing, so ClearState empties selections,
                    // resets the check-all icon and rebinds the list.
                    ClearState(VIEW_RESULT);
                }
            });
            pDialog.setCancelText("No");
            pDialog.setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(CustomAlertDialog sDialog) {
                    sDialog.cancel();
                }
            });
            pDialog.show();
        }
        else if (view.getId() == R.id.btnClearUpdateAssignedLocation) {
            // Position 0 is the Select placeholder added in BindDefaults, and the null tag makes
            // Update skip the assigned location.
            spUpdateAssignedLocation.setSelection(0);
            spUpdateAssignedLocation.setTag(null);
            btnClearUpdateAssignedLocation.setVisibility(View.GONE);
        }
        else if (view.getId() == R.id.btnClearUpdateCurrentLocation) {
            txtUpdateCurrentLocation.setText("");
            txtUpdateCurrentLocation.setTag(null);
            btnClearUpdateCurrentLocation.setVisibility(View.GONE);
        }
        else if (view.getId() == R.id.btnClearUpdateForeman) {
            // Select is the same idle text ClearState puts back; the null tag keeps ManagerId out
            // of the request.
            txtUpdateForeman.setText("Select");
            txtUpdateForeman.setTag(null);
            btnClearUpdateForeman.setVisibility(View.GONE);
        }
        else if (view.getId() == R.id.btnUpdate) new Update().execute();
        else if (view.getId() == R.id.btnClearUpdate) ClearState(VIEW_UPDATE);
        else if (view.getId() == R.id.btnReaderState) {
            if (READER_TYPE == CODES.TSLReader) {
                // ON or OFF in the button's tag, set by displayReaderState, decides between
                // opening the device picker and disconnecting.
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    tslReader.selectDevice();
                }
                else {
                    tslReader.disconnectDevice();
                }
            }
            else if (READER_TYPE == CODES.RFBlaster) {
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    ATRfidManager.openDeviceListActivity(this);
                }
                else {
                    mReader.getReader().disconnectDevice();
                }
            }
            else if (READER_TYPE == CODES.ZebraReader) {
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    zebraReader.selectDevice();
                }
                else {
                    zebraReader.disconnectFromBluetoothDevice();
                }
            }
        }
    }

    public void ClearState(int viewid) {
        // Resets the panel named by _state. The search panel clears every filter, both attribute
        // spinners and the sort spinners; the result panel empties the selection; the update panel
        // returns every field to its placeholder; the scan panel has nothing to reset.
        switch (_state) {
            case VIEW_SEARCH:
                txtMemberID.setText("");
                txtAccessCardID.setText("");
                txtLastName.setText("");
                txtFirstName.setText("");
                spAssignedShift.setSelection(0);
                spAssignedShift.setTag(null);
                txtMemberCategory.setText("");
                txtMemberCategory.setTag(null);
                btnClearMemberCategory.setVisibility(View.GONE);
                spMemberAttribute.setAdapter(null);
                spMemberAttribute.setTag(null);
                spMemberAttribute.setEnabled(false);
                spMemberAttributeValue.setAdapter(null);
                spMemberAttributeValue.setTag(null);
                spMemberAttributeValue.setEnabled(false);
                txtCurrentLocation.setText("");
                txtCurrentLocation.setTag(null);
                btnClearCurrentLocation.setVisibility(View.GONE);

                // A new empty list is assigned rather than clearing the old one, because Rebind
                // hands the current list to a new MemberSearch adapter.
                selections = new ArrayList<String>();
                spSelect1.setSelection(0);
                spSelect2.setSelection(0);
                break;
            case VIEW_SCAN:
                break;
            case VIEW_RESULT:
                selections = new ArrayList<String>();
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));

                Rebind(LastSelect1, LastSelect2);
                break;
            case VIEW_UPDATE:
                // Shift and meal choices live only in these strings, so clearing them here is what
                // empties the allowed shifts and meals sent by Update.
                AllowedShiftIds = "";
                AllowedMeals = "";
                spUpdateAssignedLocation.setSelection(0);
                btnClearUpdateAssignedLocation.setVisibility(View.GONE);
                txtUpdateCurrentLocation.setText("");
                txtUpdateCurrentLocation.setTag(null);
                btnClearUpdateCurrentLocation.setVisibility(View.GONE);
                txtUpdateShift.setText("");
                txtUpdateShift.setTag(null);
                spUpdateStatus.setSelection(0);
                txtUpdateForeman.setText("Select");
                txtUpdateForeman.setTag(null);
                btnClearUpdateForeman.setVisibility(View.GONE);
                spUpdateMemberGrade.setSelection(0);
                spUpdateSubContractor.setSelection(0);
                spUpdatePayScale.setSelection(0);
                spUpdateTitle.setSelection(0);
                spUpdateTrade.setSelection(0);
                txtUpdateMeal.setText("");
                txtUpdateMeal.setTag(null);
                spUpdateExcludeTracking.setSelection(0);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Example: from VIEW_UPDATE Back goes to VIEW_RESULT, then to VIEW_SCAN or VIEW_SEARCH by
        // isScan, then to VIEW_ACTION; Back on VIEW_ACTION finishes the activity.
        if (_state > 0) {
            if (_state == VIEW_RESULT) {
                if (isScan) _state = VIEW_SCAN;
                else _state = VIEW_SEARCH;
            }
            else {
                if (_state == VIEW_SCAN) _state = VIEW_ACTION;
                else _state -= 1;
            }

            SetState(_state);
        }
        else {
            finish();
        }
    }

    public void onClickCheckBox(View view) {

        // A null view means no node was stored before the tree dialog was cancelled, so nothing is
        // picked.
        if (view == null) return;

        // The view's tag holds the picked node's id and name; the id goes into the field's tag,
        // which is what Search and Update read.
        SimpleStandardAdapter.NodeInfo info = (SimpleStandardAdapter.NodeInfo) view.getTag();
        pwDialog.dismiss();
        switch (selectedControl) {
            case 2:
                txtMemberCategory.setText(info.name);
                txtMemberCategory.setTag(info.id);
                btnClearMemberCategory.setVisibility(View.VISIBLE);

                // Picking a category loads its attributes from the server, which
                // BindSpecifications shows in spMemberAttribute.
                new LoadAttributes().execute();
                break;
            case 3:
                txtCurrentLocation.setText(info.name);
                txtCurrentLocation.setTag(info.id);
                btnClearCurrentLocation.setVisibility(View.VISIBLE);
                break;
            case 5:
                txtUpdateCurrentLocation.setText(info.name);
                txtUpdateCurrentLocation.setTag(info.id);
                btnClearUpdateCurrentLocation.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        if (requestCode == MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA) {
            // Granting camera access starts the scan that was waiting on permission; denial shows
            // a toast and nothing else.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                new IntentIntegrator(this).initiateScan();
            else Utils.ShowToast(MassUpdate.this, "Camera access denied");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // These request codes are handed to ATRfidManager; for codes 2 and 3 with
                // RESULT_OK a Connecting toast is shown.
                ATRfidManager.onActivityResult(requestCode, resultCode, data);

                if (requestCode == 2 || requestCode == 3)
                    if (resultCode == RESULT_OK) Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();

                break;

            case TSLReader.REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == RESULT_OK) {
                    // The secure and insecure picker results differ only in the flag passed to
                    // connectToDevice.
                    tslReader.connectToDevice(data, true);
                }
                break;

            case TSLReader.REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == RESULT_OK) {
                    tslReader.connectToDevice(data, false);
                }
                break;

            case TSLReader.REQUEST_ENABLE_BT:
                if (resultCode != RESULT_OK) {
                    // Declining to turn Bluetooth on is reported through the reader's own error
                    // path.
                    tslReader.bluetoothNotAvailableError("Bluetooth was not enabled\nApplication Quitting...");
                }

                break;

            case IntentIntegrator.REQUEST_CODE:
                // A scan result is routed by focus: member ID and access card fields reset the
                // search form and run Search at once, while the barcode field only sets text and
                // leaves its watcher to process it.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (scanResult != null) {
                    String result = scanResult.getContents();

                    if (result != null) {
                        // Handle successful scan
                        if (txtMemberID.hasFocus()) {
                            // ClearState here resets whatever panel _state names; the scanned
                            // value is set after it so the reset does not erase it.
                            ClearState(VIEW_SEARCH);
                            txtMemberID.setText(result);
                            txtMemberID.setSelection(txtMemberID.getText().length());

                            new Search().execute();
                        }
                        else if (txtAccessCardID.hasFocus()) {
                            ClearState(VIEW_SEARCH);
                            txtAccessCardID.setText(result);
                            txtAccessCardID.setSelection(txtAccessCardID.getText().length());

                            new Search().execute();
                        }
                        else if (txtBarcode.hasFocus()) {
                            // Setting the text fires the txtBarcode watcher, which debounces and
                            // then calls ProcessRFID with the upper-cased value.
                            txtBarcode.setText(result);
                            txtBarcode.setSelection(txtBarcode.getText().length());
                        }
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "No scan data received!",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case CODES.REQUEST_SCAN_BLE:
                if (resultCode == RESULT_OK) {

                    // Each device address has its colons removed to form the key, so six
                    // colon-separated pairs become one 12-character key; keys already in tagHash
                    // are skipped, new ones are counted and stored.
                    for (BluetoothDevice dev : sharedRespository.mBles) {
                        String key = dev.getAddress().replace(":", "");

                        if (tagHash.containsKey(key)) continue;

                        AllCaptured += 1;
                        tagHash.put(key, -1);

                        ProcessRFID(false, key);
                    }

                    // Clicking Process right away sends all captured keys to SearchScan; if
                    // AllCaptured is still zero it only shows the please-scan toast.
                    btnProcess.performClick();
                }
                break;

            case ZebraReader.REQUEST_SELECT_DEVICE:
                if (resultCode == RESULT_OK) zebraReader.connectToDevice(data, false);
                break;
        }
    }

    /**
     * Handles messages posted by the reader models.
     * 
     * @param id
     * @param data
     */
    void notifyHandler(int id, Object data) {
        // Reader messages are text with a prefix: ER lines are dropped, Battery lines carry a
        // level, BC lines carry a barcode, Inventory lines are ignored, and any other text is
        // treated as a tag id. Any exception, such as a battery level that is not a number, is
        // swallowed.
        try {
            switch (id) {
                case RFBlaster.MESSAGE_NOTIFICATION: {
                    String message = (String) data;

                    if (message.startsWith("ER:")) break;

                    if (message.startsWith("Battery:")) {
                        // Example: Battery:85 yields level 85, which reaches the settings dialog
                        // only if it has been opened at least once.
                        int level = Integer.valueOf(message.substring(message.indexOf(":") + 1));
                        if (settings != null) settings.checkBattery(level);
                    }
                    else if (message.startsWith("BC:")) {
                        // On the search panel a barcode fills the focused ID field; on other
                        // panels it goes through ProcessRFID, which handles duplicates and
                        // counting for barcodes itself.
                        if (_state == VIEW_SEARCH) {
                            if (txtMemberID.hasFocus()) txtMemberID.setText(message.substring(3));
                            else if (txtAccessCardID.hasFocus()) txtAccessCardID.setText(message.substring(3));
                        }
                        else ProcessRFID(true, message.substring(3));
                    }
                    else if (!message.startsWith("Inventory")) {
                        // Tag ids are upper-cased before comparison, so the same tag reported in
                        // different letter case counts once.
                        final String key = message.toUpperCase();

                        if (_state == VIEW_SEARCH) {
                            if (txtMemberID.hasFocus()) txtMemberID.setText(key);
                            else if (txtAccessCardID.hasFocus()) txtAccessCardID.setText(key);
                        }
                        else {
                            // The key is checked and stored here on the UI thread before the pool
                            // task starts, so a repeat read returns at once and is never queued.
                            if (tagHash.containsKey(key)) return;

                            AllCaptured += 1;
                            tagHash.put(key, -1);

                            // ProcessRFID for a tag only posts EVENT_UPDATE, so the pool thread
                            // hands the refresh back to the UI thread through the handler.
                            threadPool.execute(new Runnable() {

                                public void run() {
                                    ProcessRFID(false, key);
                                }
                            });
                        }
                    }
                    break;
                }

                case RFBlaster.STATUS_NOTIFICATION:
                    // Status messages are shown as a toast and the connection display is
                    // refreshed.
                    Toast.makeText(this, (String) data, Toast.LENGTH_SHORT).show();
                    displayReaderState();
                    break;

                case CODES.EVENT_UPDATE:
                    // EVENT_UPDATE only refreshes the scanned count; the key was already stored by
                    // the caller.
                    ReBind();
                    break;
            }
        }
        catch (Exception e) {
            // Messages that cannot be handled are ignored
        }
    }

    /**
     * Display the connection state
     */
    private void displayReaderState() {
        // Builds the window title and the button state from the active reader; while connected it
        // also reapplies power and mode, so settings changes and reconnects take effect without
        // extra calls.
        boolean enabled = false;
        String connectionState = "Disconnected";

        if (READER_TYPE == CODES.RFBlaster) {
            connectionState = "Reader: "
                    + (mReader.IsConnected ? mReader.getReader().getAddress() : connectionState);

            enabled = mReader.IsConnected;
            if (enabled) {
                try {
                    // Key action and continuous mode are set on every refresh of a connected
                    // RFBlaster, before power and the mode derived from SCAN_MODE.
                    mReader.getReader().setUseKeyAction(true);// Enable hardware Key action
                    mReader.getReader().setContinuousMode(true);

                    mReader.setPowerGain(PowerLevel);
                    mReader.ChangeMode(SCAN_MODE ? false : true);
                }
                catch (ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (READER_TYPE == CODES.TSLReader) {
            connectionState = "Reader: "
                    + (tslReader.getCommander().isConnected() ? tslReader.getCommander()
                            .getConnectedDeviceName() : connectionState);

            // For TSLReader the output power is written into the model's command and applied with
            // updateConfiguration.
            enabled = tslReader.getCommander().isConnected();
            if (enabled) {
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        }
        else if (READER_TYPE == CODES.ZebraReader) {
            connectionState = "Reader: Zebra";
            // The Zebra state comes from the reader stored on Application; power and mode are sent
            // to zebraReader whether or not it is connected.
            enabled = Application.mConnectedReader != null
                    && Application.mConnectedReader.isConnected();

            zebraReader.updatePowerSetting(PowerLevel);
            zebraReader.ChangeMode(SCAN_MODE ? false : true);
        }
        else {
            connectionState = "";
        }

        setTitle(connectionState);

        if (enabled) {
            // When connected, both shared slots are overwritten with this screen's readers; for
            // the type not in use the field is null, so that slot is cleared.
            sharedRespository.RFBlasterDevice = mReader;
            sharedRespository.TSLDevice = tslReader;

            btnReaderState.setTextColor(getResources().getColor(R.color.bluetooth_active));
            btnReaderState.setTag("ON");
        }
        else {
            btnReaderState.setTextColor(getResources().getColor(R.color.white));
            btnReaderState.setTag("OFF");
        }
    }

    /**
     * Called by SetState: the search panel passes false and the scan panel true, which for a
     * connected RFBlaster switches continuous mode off or on; for TSLReader it only reapplies
     * power; Zebra is not handled here.
     */
    private void changeMode(boolean mLongPress) {
        if (READER_TYPE == CODES.RFBlaster) {
            if (mReader.IsConnected) {
                try {
                    mReader.getReader().setUseKeyAction(true);// Enable hardware Key action
                    mReader.getReader().setContinuousMode(mLongPress ? true : false);
                }
                catch (ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (READER_TYPE == CODES.TSLReader) {
            if (tslReader.getCommander().isConnected()) {
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        }
    }

    public void ReBind() {

        // With nothing captured the count is hidden and the prompt text shown; otherwise the count
        // appears under the total-scanned title.
        if (AllCaptured == 0) {
            lblScannedValue.setVisibility(View.GONE);
            lblScannedTitle.setText(getString(R.string.PleaseScan));
        }
        else {
            lblScannedValue.setText(String.valueOf(AllCaptured));
            lblScannedValue.setVisibility(View.VISIBLE);
            lblScannedTitle.setText(getString(R.string.totalscanned));
        }
    }

    public void ProcessRFID(boolean isBarcode, String data) {

        // An empty value is ignored. Barcodes are counted and stored here, with newlines removed;
        // tag and BLE keys were already counted by the caller, so for them this only posts the
        // refresh.
        if (data.equals("")) return;
        if (isBarcode) {
            String key = data.replace("\n", "");

            // A repeated barcode is reported with a toast and not counted again, but the refresh
            // message below is still posted.
            if (tagHash.containsKey(key)) {
                Utils.ShowToast(MassUpdate.this, "This barcode has already been scanned before");
            }
            else {
                AllCaptured += 1;
                tagHash.put(key, -1);
            }
        }

        // The message carries isBarcode as its object; notifyHandler ignores it for EVENT_UPDATE
        // and just calls ReBind.
        Message m = mGenericModelHandler.obtainMessage(CODES.EVENT_UPDATE, isBarcode);
        mGenericModelHandler.sendMessage(m);
    }

    public void SetState(int viewid) {

        // Stores the panel first, then sets visibility for only the views that panel needs; views
        // not named in a case keep their previous visibility.
        _state = viewid;

        switch (_state) {
            case VIEW_ACTION:
                layoutSubTitle.setVisibility(View.GONE);
                viewAction.setVisibility(View.VISIBLE);
                viewSearch.setVisibility(View.GONE);
                viewScan.setVisibility(View.GONE);
                break;
            case VIEW_SEARCH:
                lblSubTitle.setText("Search");
                layoutSubTitle.setVisibility(View.VISIBLE);
                viewAction.setVisibility(View.GONE);
                viewSearch.setVisibility(View.VISIBLE);
                viewResults.setVisibility(View.GONE);
                // The search panel reads one tag at a time into the ID fields, while the scan
                // panel reads continuously.
                changeMode(false);
                break;
            case VIEW_SCAN:
                lblSubTitle.setText("Scan");
                layoutSubTitle.setVisibility(View.VISIBLE);
                viewAction.setVisibility(View.GONE);
                viewScan.setVisibility(View.VISIBLE);
                viewResults.setVisibility(View.GONE);
                changeMode(true);
                break;
            case VIEW_RESULT:
                layoutSubTitle.setVisibility(View.GONE);
                viewSearch.setVisibility(View.GONE);
                viewScan.setVisibility(View.GONE);
                viewResults.setVisibility(View.VISIBLE);
                viewUpdate.setVisibility(View.GONE);
                break;
            case VIEW_UPDATE:
                viewResults.setVisibility(View.GONE);
                viewUpdate.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void PopulateAssetTypeTree(String parent, int ident) {

        // Depth-first walk of the local categories under parent, appending each child's level, id
        // and name to tempList, ListIds and ListData in matching order. Example: a root added at
        // level 0 by the caller gets its children at level 1 and grandchildren at 2, each child
        // directly followed by its own subtree.
        List<MemberCategory> items = memberCategoryRepo.getMemberCategoryByParentID(parent);

        // ident is raised once per call, before the loop, so all children of one parent share the
        // same level.
        ident += 1;
        for (MemberCategory item : items) {
            tempList.add(String.valueOf(ident));
            ListIds.add(String.valueOf(item.id));
            ListData.add(item.name);
            PopulateAssetTypeTree(String.valueOf(item.id), ident);
        }
    }

    public void PopulateLocationTree(String parent, int ident) {

        // Same walk as PopulateAssetTypeTree over local locations, with the same three parallel
        // lists and level rule.
        List<inv_Location> items = locationRepo.SelectByLocationParentId(String.valueOf(parent));

        ident += 1;
        for (inv_Location item : items) {
            tempList.add(String.valueOf(ident));
            ListIds.add(String.valueOf(item.Id));
            ListData.add(item.Name);
            PopulateLocationTree(String.valueOf(item.Id), ident);
        }
    }

    // Render

    void BindSpecifications(List<Attribute> items) {
        // Position 0 is a Select placeholder with RowId -1, so a list from the server always has a
        // neutral first entry even when empty.
        List<Attribute> AttributeData = new ArrayList<Attribute>();
        Attribute trade = new Attribute();
        trade.RowId = (long) -1;
        trade.SpecificationName = "Select";

        AttributeData.add(trade);
        AttributeData.addAll(items);
        final SpecificationAdapter adapter = new SpecificationAdapter(MassUpdate.this,
                android.R.layout.simple_spinner_item, AttributeData);
        spMemberAttribute.setEnabled(true);
        spMemberAttribute.setAdapter(adapter);
        spMemberAttribute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.init) {
                    adapter.init = false;
                    return;
                }

                adapter.selected = position;

                Attribute attribute = adapter.getItem(position);
                // Any pick, the placeholder included, stores the RowId as the attribute tag and
                // loads its values; the placeholder therefore sends -1 to the values request.
                spMemberAttribute.setTag(attribute.RowId);

                new LoadAttributeValues().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A new attribute list makes any earlier value list stale, so the value spinner is emptied
        // and its tag cleared.
        spMemberAttributeValue.setAdapter(null);
        spMemberAttributeValue.setTag(null);
    }

    void BindSpecificationValues(List<AttributeValue> items) {
        List<AttributeValue> AttributeData = new ArrayList<AttributeValue>();
        AttributeValue trade = new AttributeValue();
        trade.RowId = (long) -1;
        trade.SpecificationValue = "Select";

        AttributeData.add(trade);
        AttributeData.addAll(items);
        final SpecificationValueAdapter adapter = new SpecificationValueAdapter(MassUpdate.this,
                android.R.layout.simple_spinner_item, AttributeData);
        spMemberAttributeValue.setEnabled(true);
        spMemberAttributeValue.setTag(null);
        spMemberAttributeValue.setAdapter(adapter);
        spMemberAttributeValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.init) {
                    adapter.init = false;
                    return;
                }

                adapter.selected = position;

                // Picking the placeholder clears the tag, which makes Search leave out the
                // attribute filter altogether.
                if (position == 0) {
                    spMemberAttributeValue.setTag(null);
                }
                else {
                    AttributeValue attributeData = adapter.getItem(position);
                    spMemberAttributeValue.setTag(attributeData.RowId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void BindListBoxes() {

        // Shifts here come from local data, inactive ones included, with a Select placeholder at
        // position 0 whose pick clears the tag so Search sends no shift filter.
        List<TimeSlot> shifts = new ArrayList<TimeSlot>();
        TimeSlot cat = new TimeSlot();
        cat.RowId = (long) -1;
        cat.TimeIntervalName = "Select";
        shifts.add(cat);
        shifts.addAll(shiftRepo.SelectAllIncludingInactive());
        timeSlotAdapter = new TimeSlotAdapter(MassUpdate.this,
                android.R.layout.simple_spinner_item, shifts);
        spAssignedShift.setAdapter(timeSlotAdapter);
        spAssignedShift.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (timeSlotAdapter.init) {
                    timeSlotAdapter.init = false;
                    return;
                }

                timeSlotAdapter.selected = position;

                if (position == 0) {
                    spAssignedShift.setTag(null);
                }
                else {
                    TimeSlot timeSlotData = timeSlotAdapter.getItem(position);
                    spAssignedShift.setTag(timeSlotData.RowId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void Rebind(String value1, String value2) {
        // Maps each sort label to the column name passed to the repository query: Member ID to
        // ItemId, Category to ItemTypeName, First Name to FirstName, Last Name to LastName, Tag ID
        // to AccessCardId, and anything else, Assigned Site included, to CurrentLocation.
        String p1 = value1.equals("Member ID") ? "ItemId" : value1.equals("Category") ? "ItemTypeName"
                : value1.equals("First Name") ? "FirstName"
                        : value1.equals("Last Name") ? "LastName"
                                : value1.equals("Tag ID") ? "AccessCardId" : "CurrentLocation";
        String p2 = value2.equals("Member ID") ? "ItemId" : value2.equals("Category") ? "ItemTypeName"
                : value2.equals("First Name") ? "FirstName"
                        : value2.equals("Last Name") ? "LastName"
                                : value2.equals("Tag ID") ? "AccessCardId" : "CurrentLocation";

        // Only local rows stored for this view with the Search status are listed, which are the
        // rows Search or SearchScan wrote.
        Cursor cursor = memberRepo.SelectByViewID_MemberStatus(
                CODES.VIEW_MASS_UPDATE, p1, p2, Member.MemberStatus.Search);
        MemberSearch adp = new MemberSearch(this, cursor, 0, selections, mClickListener);
        lstResult.setAdapter(adp);
        // The old cursor is closed only after the new adapter is in place, so the list never shows
        // a closed cursor.
        if (resultCursor != null) resultCursor.close();
        resultCursor = cursor;
    }

    void BindDefaults(List<TimeSlot> shifts, List<ItemStatus> itemStatuses, List<Foreman> managers,
            List<Grade> grades, List<Contractor> subContractors, List<PayScale> payScales,
            List<Title> titles, List<Trade> trades, List<Meal> meals) {
        // Resets the shift and meal choices and keeps copies of the full lists for the selection
        // dialogs, then binds every update spinner with a Select placeholder at position 0.
        AllowedShiftIds = "";
        timeSlot = new ArrayList<TimeSlot>();
        timeSlot.addAll(shifts);
        AllowedMeals = "";
        meal = new ArrayList<Meal>();
        meal.addAll(meals);

        // Sites

        List<Site> sites = new ArrayList<Site>();
        Site site = new Site();
        site.id = (long) -1;
        site.name = "Select";
        sites.add(site);
        // Sites come from the local repository, not from the server lists passed in.
        sites.addAll(siteRepo.SelectAll());
        final SiteSpinnerAdapter siteAdapter = new SiteSpinnerAdapter(this,
                android.R.layout.simple_spinner_item, sites);
        spUpdateAssignedLocation.setAdapter(siteAdapter);
        spUpdateAssignedLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (siteAdapter.init) {
                    siteAdapter.init = false;
                    return;
                }

                siteAdapter.selected = position;

                Site site = siteAdapter.getItem(position);
                // The placeholder's id -1 is stored like any other; Update drops -1 for every
                // spinner it reads this way.
                spUpdateAssignedLocation.setTag(site.id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Statuses

        List<ItemStatus> itemstatus = new ArrayList<ItemStatus>();
        ItemStatus statusPlaceholder = new ItemStatus();
        statusPlaceholder.RowId = (long) -1;
        statusPlaceholder.ItemStatusName = "Select";
        itemstatus.add(statusPlaceholder);
        itemstatus.addAll(itemStatuses);
        final ItemStatusAdapter itemStatusAdapter = new ItemStatusAdapter(this,
                android.R.layout.simple_spinner_item, itemstatus);
        spUpdateStatus.setAdapter(itemStatusAdapter);
        spUpdateStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (itemStatusAdapter.init) {
                    itemStatusAdapter.init = false;
                    return;
                }

                itemStatusAdapter.selected = position;

                ItemStatus itemStatus = itemStatusAdapter.getItem(position);
                spUpdateStatus.setTag(itemStatus.RowId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Grades

        List<Grade> grade = new ArrayList<Grade>();
        Grade gradePlaceholder = new Grade();
        // Grade and title placeholders use the text -1 because their ids are strings; Update
        // parses every tag with Long.valueOf, so -1 is skipped and 12 becomes 12.
        gradePlaceholder.RowId = "-1";
        gradePlaceholder.GradeName = "Select";
        grade.add(gradePlaceholder);
        grade.addAll(grades);
        final GradeSpinnerAdapter gradeAdapter = new GradeSpinnerAdapter(this,
                android.R.layout.simple_spinner_item, grade);
        spUpdateMemberGrade.setAdapter(gradeAdapter);
        spUpdateMemberGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gradeAdapter.init) {
                    gradeAdapter.init = false;
                    return;
                }

                gradeAdapter.selected = position;

                Grade gradeData = gradeAdapter.getItem(position);
                spUpdateMemberGrade.setTag(gradeData.RowId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sub contractors

        List<Contractor> contractors = new ArrayList<Contractor>();
        Contractor subContractor = new Contractor();
        subContractor.RowId = (long) -1;
        subContractor.ContractorName = "Select";
        contractors.add(subContractor);
        contractors.addAll(subContractors);
        final SubContractorSpinnerAdapter subContractorAdapter = new SubContractorSpinnerAdapter(
                this, android.R.layout.simple_spinner_item, contractors);
        spUpdateSubContractor.setAdapter(subContractorAdapter);
        spUpdateSubContractor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (subContractorAdapter.init) {
                    subContractorAdapter.init = false;
                    return;
                }

                subContractorAdapter.selected = position;

                Contractor contractor = subContractorAdapter.getItem(position);
                spUpdateSubContractor.setTag(contractor.RowId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Pay scales

        List<PayScale> payscales = new ArrayList<PayScale>();
        PayScale payscale = new PayScale();
        payscale.RowId = (long) -1;
        payscale.Name = "Select";
        payscales.add(payscale);
        payscales.addAll(payScales);
        final PayScaleAdapter payScaleAdapter = new PayScaleAdapter(this,
                android.R.layout.simple_spinner_item, payscales);
        spUpdatePayScale.setAdapter(payScaleAdapter);
        spUpdatePayScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (payScaleAdapter.init) {
                    payScaleAdapter.init = false;
                    return;
                }

                payScaleAdapter.selected = position;

                PayScale payScaleData = payScaleAdapter.getItem(position);
                spUpdatePayScale.setTag(payScaleData.RowId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Titles

        List<Title> title = new ArrayList<Title>();
        Title titlePlaceholder = new Title();
        titlePlaceholder.Id = "-1";
        titlePlaceholder.Value = "Select";
        title.add(titlePlaceholder);
        title.addAll(titles);
        final TitleAdapter titleAdapter = new TitleAdapter(this,
                android.R.layout.simple_spinner_item, title);
        spUpdateTitle.setAdapter(titleAdapter);
        spUpdateTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (titleAdapter.init) {
                    titleAdapter.init = false;
                    return;
                }

                titleAdapter.selected = position;

                Title titleData = titleAdapter.getItem(position);
                spUpdateTitle.setTag(titleData.Id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Trades

        List<Trade> tradeItems = new ArrayList<Trade>();
        Trade tradePlaceholder = new Trade();
        tradePlaceholder.Id = (long) -1;
        tradePlaceholder.Value = "Select";
        tradeItems.add(tradePlaceholder);
        tradeItems.addAll(trades);
        final TradeAdapter tradeAdapter = new TradeAdapter(this,
                android.R.layout.simple_spinner_item, tradeItems);
        spUpdateTrade.setAdapter(tradeAdapter);
        spUpdateTrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (tradeAdapter.init) {
                    tradeAdapter.init = false;
                    return;
                }

                tradeAdapter.selected = position;

                Trade tradeData = tradeAdapter.getItem(position);
                spUpdateTrade.setTag(tradeData.Id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Exclude Tracking
        List<String> data = new ArrayList<String>();
        data.add("Select");
        data.add("No");
        data.add("Yes");
        final SpinnerAdapter adapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, data);
        spUpdateExcludeTracking.setAdapter(adapter);
        spUpdateExcludeTracking.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.init) {
                    adapter.init = false;
                    return;
                }
                adapter.selected = position;

                // Exclude tracking maps position 0 to a null tag, 1 to false and 2 to true, and
                // Update turns the text into a Boolean only when the tag is set.
                if (position == 0) {
                    spUpdateExcludeTracking.setTag(null);
                }
                else if (position == 1) {
                    spUpdateExcludeTracking.setTag("false");
                }
                else if (position == 2) {
                    spUpdateExcludeTracking.setTag("true");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Looks up every captured key on the server and stores the matching members locally for the
     * result list. Its status string ends as Sync Complete only on success; any other text is
     * shown as a toast and the panel stays as it was.
     */
    private class SearchScan extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        WebService webService = new WebService(dbHelper
                .getValue(DatabaseHelper.SettingKey.ServerURL));
        List<Member> items = new ArrayList<Member>();

        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            // Cancelling closes the connection manager of whichever WebService the field holds at
            // that moment, the endpoint-specific one once doInBackground has replaced it, and
            // swaps in a fresh client. The task itself is not cancelled, so onPostExecute still
            // runs with the status the background step ends with.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void unused) {

            // On success the result panel opens with the found count, an empty selection and a
            // fresh list from the local rows.
            if (serverStatus.equals("Sync Complete")) {
                SetState(VIEW_RESULT);
                lblTotalFound.setText(String.valueOf(items.size()));
                lblTotalSelected.setText("0");
                selections = new ArrayList<String>();
                Rebind(LastSelect1, LastSelect2);
            }
            else {
                Utils.ShowToast(MassUpdate.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Marks the results as scan-based before any network check, so Back from the
                // result panel returns to the scan panel even if the request later fails.
                isScan = true;

                // Earlier results for this view are deleted first, so the list shows only the rows
                // this request stores.
                memberRepo.DeleteByViewId(CODES.VIEW_MASS_UPDATE);
                ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifiInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // The request goes ahead if Wi-Fi or mobile data is connected.
                // It stops only when both checks fail.
                if (!wifiInfo.isConnected() && (mobileInfo == null || !mobileInfo.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                serverStatus = "";

                publishProgress(1);

                // The endpoint is built from the stored server URL, and the API key and selected
                // site travel with the request.
                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL)
                        + "/api/MemberMaster/SearchMember/");
                final String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                final String selectedSite = dbHelper
                        .getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIKey;
                webService.site = selectedSite;

                GeneralRequest formData = new GeneralRequest();
                formData.TagID = new ArrayList<String>();

                // The entries are copied into a list first, so the loop walks a snapshot rather
                // than the live table that reader callbacks may still add to; blank keys are left
                // out.
                for (Map.Entry<String, Integer> tag : new ArrayList<Map.Entry<String, Integer>>(
                        tagHash.entrySet())) {
                    if (tag.getKey().trim().equals("")) continue;

                    formData.TagID.add(tag.getKey());
                }

                // Send request
                final String result = webService.webInvoke("POST", formData);

                // A missing-resource page or an empty JSON object both count as no server
                // communication and stop before parsing.
                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, responseType);

                // A response without items ends with No match was found, leaving the local rows
                // empty after the earlier delete.
                if (response.items == null || response.items.size() == 0) {
                    serverStatus = "No match was found";
                    return null;
                }

                publishProgress(2);

                items.addAll(response.items);

                // The members are stored locally with the Search status; Rebind and Update read
                // them from there, not from items.
                memberRepo.CreateSearch(items, CODES.VIEW_MASS_UPDATE, Member.MemberStatus.Search);

                serverStatus = "Sync Complete";
            }
            catch (Exception ex) {
                // Any failure, a missing connection info object or unparsable JSON among them,
                // ends with the invalid-response message.
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {
            // Progress code 1 shows the waiting text once the request starts, and 2 shows the
            // members text once results are being stored.
            if (statusId[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
            else if (statusId[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Members...");
            }
        }
    }

    /**
     * Same flow as SearchScan, but the request is built from the search form filters and the
     * results are marked as search-based for Back navigation.
     */
    private class Search extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        WebService webService = new WebService(dbHelper
                .getValue(DatabaseHelper.SettingKey.ServerURL));
        List<Member> items = new ArrayList<Member>();

        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (serverStatus.equals("Sync Complete")) {
                SetState(VIEW_RESULT);
                lblTotalFound.setText(String.valueOf(items.size()));
                lblTotalSelected.setText("0");
                selections = new ArrayList<String>();
                Rebind(LastSelect1, LastSelect2);
            }
            else {
                Utils.ShowToast(MassUpdate.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                isScan = false;

                memberRepo.DeleteByViewId(CODES.VIEW_MASS_UPDATE);
                ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifiInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!wifiInfo.isConnected() && (mobileInfo == null || !mobileInfo.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                serverStatus = "";

                publishProgress(1);

                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL)
                        + "/api/MemberMaster/SearchMember/");
                final String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                final String selectedSite = dbHelper
                        .getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIKey;
                webService.site = selectedSite;

                SearchRequest formData = new SearchRequest();
                // IsSearchAll stays true only when every filter below is empty or untagged.
                // Example: with only the first-name box filled, the request carries FirstName and
                // IsSearchAll false.
                formData.IsSearchAll = true; // all
                if (!txtMemberID.getText().toString().trim().equals("")) {
                    formData.ItemId = txtMemberID.getText().toString().trim();
                    formData.IsSearchAll = false;
                }

                if (!txtAccessCardID.getText().toString().trim().equals("")) {
                    formData.TagId = txtAccessCardID.getText().toString().trim();
                    formData.IsSearchAll = false;
                }

                if (!txtLastName.getText().toString().trim().equals("")) {
                    formData.LastName = txtLastName.getText().toString().trim();
                    formData.IsSearchAll = false;
                }

                if (!txtFirstName.getText().toString().trim().equals("")) {
                    formData.FirstName = txtFirstName.getText().toString().trim();
                    formData.IsSearchAll = false;
                }

                if (spAssignedShift.getTag() != null) {
                    // Spinner and picker filters are read from tags, which hold ids; a null tag
                    // means no filter was chosen.
                    formData.ShiftRowId = Long.valueOf(spAssignedShift.getTag().toString());
                    formData.IsSearchAll = false;
                }

                if (txtMemberCategory.getTag() != null) {
                    formData.ItemTypeId = Long.valueOf(txtMemberCategory.getTag().toString());
                    formData.IsSearchAll = false;
                }

                // The attribute filter counts only once a value is picked; the attribute id comes
                // from spMemberAttribute's tag and the value is sent as its text from the selected
                // AttributeValue, not as its row id.
                if (spMemberAttributeValue.getTag() != null) {
                    formData.ItemSpecificationTypeID = Long.valueOf(spMemberAttribute.getTag()
                            .toString());
                    formData.ItemSpecificationValueString = ((AttributeValue) spMemberAttributeValue
                            .getSelectedItem()).SpecificationValue;
                    formData.IsSearchAll = false;
                }

                if (txtCurrentLocation.getTag() != null) {
                    formData.LocationId = Long.valueOf(txtCurrentLocation.getTag().toString());
                    formData.IsSearchAll = false;
                }

                // Send request
                final String result = webService.webInvoke("POST", formData);

                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, responseType);

                if (response.items == null || response.items.size() == 0) {
                    serverStatus = "No match was found";
                    return null;
                }

                publishProgress(2);

                items.addAll(response.items);

                memberRepo.CreateSearch(items, CODES.VIEW_MASS_UPDATE, Member.MemberStatus.Search);

                serverStatus = "Sync Complete";
            }
            catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {
            if (statusId[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
            else if (statusId[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Members...");
            }
        }
    }

    /**
     * Fetches the values of the attribute stored in spMemberAttribute's tag and binds them through
     * BindSpecificationValues.
     */
    private class LoadAttributeValues extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        WebService webService = new WebService(dbHelper
                .getValue(DatabaseHelper.SettingKey.ServerURL));
        List<AttributeValue> items = new ArrayList<AttributeValue>();

        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (serverStatus.equals("Sync Complete")) {
                BindSpecificationValues(items);
            }
            else {
                Utils.ShowToast(MassUpdate.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifiInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!wifiInfo.isConnected() && (mobileInfo == null || !mobileInfo.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                serverStatus = "";

                publishProgress(1);

                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL)
                        + "/api/MemberMaster/GetAttributeValueByAttributeID/");
                final String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                final String selectedSite = dbHelper
                        .getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIKey;
                webService.site = selectedSite;

                GeneralRequest formData = new GeneralRequest();
                // The tag here is the attribute RowId set by BindSpecifications, which is -1 when
                // the placeholder was picked.
                formData.MemberAttributeID = Long
                        .valueOf(spMemberAttribute.getTag().toString());

                // Send request
                final String result = webService.webInvoke("POST", formData);

                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, responseType);

                // An empty or missing value list still counts as success, so the value spinner is
                // rebound with only its placeholder.
                if (response.specificationValues == null || response.specificationValues.size() == 0) {
                    serverStatus = "Sync Complete";
                }
                else {
                    publishProgress(2);
                    items.addAll(response.specificationValues);
                    serverStatus = "Sync Complete";
                }
            }
            catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {
            if (statusId[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
            else if (statusId[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Attribute Values...");
            }
        }
    }

    /**
     * Fetches the attributes of the category held in txtMemberCategory's tag and binds them
     * through BindSpecifications.
     */
    private class LoadAttributes extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        WebService webService = new WebService(dbHelper
                .getValue(DatabaseHelper.SettingKey.ServerURL));
        List<Attribute> items = new ArrayList<Attribute>();

        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (serverStatus.equals("Sync Complete")) {
                BindSpecifications(items);
            }
            else {
                Utils.ShowToast(MassUpdate.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifiInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!wifiInfo.isConnected() && (mobileInfo == null || !mobileInfo.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                serverStatus = "";

                publishProgress(1);

                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL)
                        + "/api/MemberMaster/GetAttributesByMemberType/");
                final String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                final String selectedSite = dbHelper
                        .getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIKey;
                webService.site = selectedSite;

                GeneralRequest formData = new GeneralRequest();
                // The category id comes from the tag set by onClickCheckBox when a category node
                // was picked.
                formData.MemberTypeID = Long.valueOf(txtMemberCategory.getTag().toString());

                // Send request
                final String result = webService.webInvoke("POST", formData);

                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, responseType);

                // As with attribute values, an empty list is a success and yields a spinner
                // holding only the placeholder.
                if (response.specification == null || response.specification.size() == 0) {
                    serverStatus = "Sync Complete";
                }
                else {
                    publishProgress(2);
                    items.addAll(response.specification);
                    serverStatus = "Sync Complete";
                }
            }
            catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {
            if (statusId[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
            else if (statusId[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Attributes...");
            }
        }
    }

    /**
     * Loads every list the update panel offers. The page-load call supplies statuses, managers,
     * grades and contractors; pay scales, shifts, titles and trades are refreshed into local
     * tables by their loaders and read back; meals come from a separate GET call. The first
     * failing step stops the chain with its status.
     */
    private class LoadDefaults extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        WebService webService = new WebService(dbHelper
                .getValue(DatabaseHelper.SettingKey.ServerURL));
        List<TimeSlot> timeSlots;
        List<ItemStatus> itemStatuses;
        List<Foreman> managers;
        List<Grade> grades;
        List<Contractor> subContractors;
        List<PayScale> payScales;
        List<Title> titles;
        List<Trade> trades;
        int type;
        List<Meal> meals;

        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (serverStatus.equals("Sync Complete")) {
                BindDefaults(timeSlots, itemStatuses, managers, grades, subContractors, payScales,
                        titles, trades, meals);
            }
            else {
                Utils.ShowToast(MassUpdate.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Every list starts empty here, so BindDefaults never receives null even when the
                // server leaves a list out.
                timeSlots = new ArrayList<TimeSlot>();
                itemStatuses = new ArrayList<ItemStatus>();
                managers = new ArrayList<Foreman>();
                grades = new ArrayList<Grade>();
                subContractors = new ArrayList<Contractor>();
                payScales = new ArrayList<PayScale>();
                titles = new ArrayList<Title>();
                trades = new ArrayList<Trade>();
                meals = new ArrayList<Meal>();

                ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifiInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!wifiInfo.isConnected() && (mobileInfo == null || !mobileInfo.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                serverStatus = "";

                publishProgress(1);

                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL)
                        + "/api/membermaster/pageLoad/");
                final String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                final String selectedSite = dbHelper
                        .getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIKey;
                webService.site = selectedSite;

                GeneralRequest formData = new GeneralRequest();

                // Send request
                final String result = webService.webInvoke("POST", formData);

                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                // Deserialize the json response
                Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = gson.fromJson(result, responseType);

                // A non-200 page-load status stops here, with the server message shown prefixed by
                // an asterisk.
                if (response.status != 200) {
                    serverStatus = "*" + response.message;
                    return null;
                }
                else {
                    if (response.itemStatuses != null && response.itemStatuses.size() != 0) {
                        this.itemStatuses.addAll(response.itemStatuses);
                    }

                    if (response.managers != null && response.managers.size() != 0) {
                        this.managers.addAll(response.managers);
                    }

                    if (response.grades != null && response.grades.size() != 0) {
                        this.grades.addAll(response.grades);
                    }

                    if (response.contractor != null && response.contractor.size() != 0) {
                        this.subContractors.addAll(response.contractor);
                    }
                }

                // Each loader returns OK on success; any other text becomes the status and ends
                // the task before later lists are loaded. Example: if shifts fail, titles, trades
                // and meals are not fetched.
                String status = GetPayScales.Load(MassUpdate.this, webService, dbHelper, APIKey,
                        gson);
                if (!status.equals("OK")) {
                    serverStatus = status;
                    return null;
                }
                payScales.addAll(payscaleRepo.SelectAll());

                String status3 = GetShifts.Load(MassUpdate.this, webService, dbHelper, APIKey,
                        gson);
                if (!status3.equals("OK")) {
                    serverStatus = status3;
                    return null;
                }
                timeSlots.addAll(shiftRepo.SelectAll());

                String status4 = GetTitles.Load(MassUpdate.this, webService, dbHelper, APIKey, gson);
                if (!status4.equals("OK")) {
                    serverStatus = status4;
                    return null;
                }
                titles.addAll(titleRepo.SelectAll());

                String status5 = GetTrades.Load(MassUpdate.this, webService, dbHelper, APIKey,
                        gson);
                if (!status5.equals("OK")) {
                    serverStatus = status5;
                    return null;
                }
                trades.addAll(tradeRepo.SelectAll());

                // Meals use their own endpoint with a GET request whose argument is the API key,
                // on a fresh WebService with the same key and site.
                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL)
                        + "/api/Mobile/GetMeals/");
                webService.ApiKey = APIKey;
                webService.site = selectedSite;

                // Send request
                final String result2 = webService.webInvoke("GET", APIKey);

                if (result2.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result2.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type responseType2 = new TypeToken<MealResponse>() {
                }.getType();
                MealResponse response2 = gson.fromJson(result2, responseType2);

                // A meal response with no Data list counts as an invalid response, unlike the
                // empty lists above which are accepted.
                if (response2.Data == null) {
                    serverStatus = getString(R.string.invalid_server_response);
                    return null;
                }

                meals.addAll(response2.Data);

                serverStatus = "Sync Complete";
            }
            catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {
            if (statusId[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
            else if (statusId[0] == 2) {
                dialog.setTitleText("Updating");
                dialog.setContentText("Defaults...");
            }
            else if (statusId[0] == 3) {
                dialog.setTitleText("Updating");
                dialog.setContentText("Projects...");
            }
        }
    }

    /**
     * Sends one request that applies the chosen update fields to every ticked member. Only fields
     * the user set are filled; OK in the status shows the success toast, and anything else is
     * shown as it is.
     */
    private class Update extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        WebService webService = new WebService(dbHelper
                .getValue(DatabaseHelper.SettingKey.ServerURL));

        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Updating");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (serverStatus.equals("OK")) Utils.ShowToast(MassUpdate.this, "Update Successfull");
            else Utils.ShowToast(MassUpdate.this, serverStatus);

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifiInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!wifiInfo.isConnected() && (mobileInfo == null || !mobileInfo.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                serverStatus = "";

                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL)
                        + "/api/MassUpdate/Update/");
                final String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                final String selectedSite = dbHelper
                        .getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIKey;
                webService.site = selectedSite;

                UpdateRequest formData = new UpdateRequest();

                // Each spinner tag is parsed and the -1 placeholder skipped, so only real choices
                // reach the request.
                if (spUpdateAssignedLocation.getTag() != null) {
                    Long val = Long.valueOf(spUpdateAssignedLocation.getTag().toString());
                    if (val != -1) formData.AssignedLocationRowId = val;
                }

                // The current location has no placeholder; a null tag leaves it out and any set
                // tag is sent.
                if (txtUpdateCurrentLocation.getTag() != null) formData.CurrentLocationRowId = Long
                        .valueOf(txtUpdateCurrentLocation.getTag().toString());

                // Allowed shifts are sent as the comma-joined string, empty when none were chosen.
                formData.AllowedShiftIds = AllowedShiftIds;

                if (spUpdateStatus.getTag() != null) {
                    Long val = Long.valueOf(spUpdateStatus.getTag().toString());
                    if (val != -1) formData.MemberStatus = String.valueOf(val);
                }

                if (txtUpdateForeman.getTag() != null) {
                    Long val = Long.valueOf(txtUpdateForeman.getTag().toString());
                    if (val != -1) formData.ManagerId = String.valueOf(val);
                }

                if (spUpdateMemberGrade.getTag() != null) {
                    Long val = Long.valueOf(spUpdateMemberGrade.getTag().toString());
                    if (val != -1) formData.GradeId = val;
                }

                if (spUpdateSubContractor.getTag() != null) {
                    Long val = Long.valueOf(spUpdateSubContractor.getTag().toString());
                    if (val != -1) formData.ContractId = val;
                }

                if (spUpdatePayScale.getTag() != null) {
                    Long val = Long.valueOf(spUpdatePayScale.getTag().toString());
                    if (val != -1) formData.PayScaleId = val;
                }

                if (spUpdateTitle.getTag() != null) {
                    Long val = Long.valueOf(spUpdateTitle.getTag().toString());
                    if (val != -1) formData.TitleId = val;
                }

                if (spUpdateTrade.getTag() != null) {
                    Long val = Long.valueOf(spUpdateTrade.getTag().toString());
                    if (val != -1) formData.TradeId = val;
                }

                // Meal ids are sent as a list, with blank parts skipped. Example: an empty
                // AllowedMeals splits into one blank part, so MealRowId stays null and no meals
                // are sent; "3,7" gives a list of two.
                List<String> AllowedMeals2 = new ArrayList<String>();
                AllowedMeals2 = Arrays.asList(AllowedMeals.split(","));

                for (String rowId : AllowedMeals2) {
                    if (rowId.trim().equals("")) continue;

                    if (formData.MealRowId == null) formData.MealRowId = new ArrayList<String>();
                    formData.MealRowId.add(rowId);
                }

                if (spUpdateExcludeTracking.getTag() != null) formData.Exclude = Boolean
                        .valueOf(spUpdateExcludeTracking.getTag().toString());

                // The request always asks for a normal, not forced, update.
                formData.ForceUpdate = false;
                formData.ItemRowId = new ArrayList<Long>();
                // The server receives item row ids looked up from the local search rows for the
                // ticked selections, not the selection strings themselves.
                formData.ItemRowId.addAll(memberRepo.SelectAllItemRowIds(
                        CODES.VIEW_MASS_UPDATE, Member.MemberStatus.Search, selections));

                // Send request
                final String result = webService.webInvoke("POST", formData);

                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type responseType = new TypeToken<MassUpdateResponse>() {
                }.getType();
                MassUpdateResponse response = new Gson().fromJson(result, responseType);

                // A non-200 status shows the server message with an asterisk; a 200 response that
                // carries result entries shows the first entry's ValidationMessage instead of
                // success.
                if (response.status != 200) {
                    serverStatus = "*" + response.message;
                    return null;
                }
                else if (response != null && response.result != null && response.result.size() > 0) {
                    serverStatus = response.result.get(0).ValidationMessage;
                    return null;
                }

                System.gc();
                serverStatus = "OK";
            }
            catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {
            if (statusId[0] == 1) {
                dialog.setTitleText("Updating");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Refreshes the local location table from the server and then opens the location tree through
     * BuildLocationTree; the tree opens whether or not the server returned any locations.
     */
    private class LoadLocations extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        WebService webService = new WebService(dbHelper
                .getValue(DatabaseHelper.SettingKey.ServerURL));
        int type;

        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (serverStatus.equals("Sync Complete")) {
                new BuildLocationTree().execute();
            }
            else {
                Utils.ShowToast(MassUpdate.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifiInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!wifiInfo.isConnected() && (mobileInfo == null || !mobileInfo.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                serverStatus = "";

                publishProgress(1);

                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/Get/");
                final String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                // The default endpoint carries only the API key; when a site is selected it is
                // replaced by the child-locations endpoint with site -100.
                webService.ApiKey = APIKey;

                if (!dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId).equals("")) {
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL)
                            + "/api/Location/GetChildsOfSites?LocationRowId=null");
                    webService.ApiKey = APIKey;
                    webService.site = "-100";
                }

                GeneralRequest formData = new GeneralRequest();

                // Send request
                final String result = webService.webInvoke("POST", formData);

                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, responseType);

                // Local locations are replaced only when the response holds some; an empty
                // response keeps the existing table for the tree.
                if (response.Location == null || response.Location.size() == 0) {
                    serverStatus = "Sync Complete";
                }
                else {
                    publishProgress(2);

                    // Delete runs before Create so the table holds exactly the server's list.
                    locationRepo.Delete();
                    locationRepo.Create(response.Location);

                    serverStatus = "Sync Complete";
                }
            }
            catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {
            if (statusId[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
            else if (statusId[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Locations...");
            }
        }
    }

    /**
     * Refreshes the local member categories from the server and then opens the category tree
     * through BuildMemberCategoryTree.
     */
    private class LoadCategories extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        WebService webService = new WebService(dbHelper
                .getValue(DatabaseHelper.SettingKey.ServerURL));
        int type;

        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    webService = new WebService(dbHelper
                            .getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void unused) {

            if (serverStatus.equals("Sync Complete")) {
                new BuildMemberCategoryTree().execute();
            }
            else {
                Utils.ShowToast(MassUpdate.this, serverStatus);
            }

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifiInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileInfo = connectionService
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!wifiInfo.isConnected() && (mobileInfo == null || !mobileInfo.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                serverStatus = "";

                publishProgress(1);

                webService = new WebService(dbHelper
                        .getValue(DatabaseHelper.SettingKey.ServerURL)
                        + "/api/MemberMaster/GetMemberTypes/");
                final String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                final String selectedSite = dbHelper
                        .getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                webService.ApiKey = APIKey;
                webService.site = selectedSite;

                GeneralRequest formData = new GeneralRequest();

                // Send request
                final String result = webService.webInvoke("POST", formData);

                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                else if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, responseType);

                // On a non-200 status the server message is shown, prefixed with "*".
                if (response.status != 200) {
                    serverStatus = "*" + response.message;
                    return null;
                }
                else if (response.itemTypes == null
                        || response.itemTypes.ItemTypes.size() == 0) {
                    // An empty category list still counts as success, so the tree opens over
                    // whatever categories are already stored.
                    serverStatus = "Sync Complete";
                }
                else {
                    publishProgress(2);

                    // Local categories are replaced as a whole, delete first, whenever the server
                    // returns some.
                    memberCategoryRepo.Delete();
                    memberCategoryRepo.Create(response.itemTypes.ItemTypes);

                    serverStatus = "Sync Complete";
                }
            }
            catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {
            if (statusId[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
            else if (statusId[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Member Categories...");
            }
        }
    }

    /**
     * Builds the category tree off the UI thread into three parallel lists, then shows it in a
     * dialog on the UI thread. Node ids are list positions, so ListIds and ListData at a node's
     * position give its real id and name.
     */
    private class BuildMemberCategoryTree extends AsyncTask<Void, Integer, Void> implements
            DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Asset Types");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void unused) {

            // A new state manager per opening means the tree always reflects the lists just built.
            manager = new InMemoryTreeStateManager<Long>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);

            int levelid = 0;
            int count = 0;

            // Nodes are added in list order with ids 0, 1, 2 and so on at the recorded levels,
            // which requires each node to follow its parent as the depth-first walk guarantees.
            // Example: levels 0, 1, 1, 0 give nodes 0 to 3 and a deepest level of 1.
            for (String id : tempList) {
                treeBuilder.sequentiallyAddNextNode(Long.valueOf(count), Integer.valueOf(id));
                if (Integer.valueOf(id) > levelid) levelid = Integer.valueOf(id);
                count++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MassUpdate.this);
            LayoutInflater li = LayoutInflater.from(MassUpdate.this);
            View view = li.inflate(R.layout.tree_view, null, false);

            treeView = (TreeViewList) view.findViewById(R.id.mainTreeView);

            builder.setView(view);
            builder.create();
            builder.setOnCancelListener(this);
            pwDialog = builder.show();

            // The adapter gets the deepest level plus one as the level count, so the example above
            // gives 2 levels.
            simpleAdapter = new SimpleStandardAdapter(MassUpdate.this, pwDialog, selected, manager,
                    levelid + 1, ListIds, ListData);
            treeView.setAdapter(simpleAdapter);

            treeView.setCollapsible(true);

            // Collapsing from the root shows only the top-level nodes when the dialog opens.
            manager.collapseChildren(null);

            simpleAdapter.SetSelected(MassUpdate.this);

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The shared view is cleared first so a cancel without a pick hands null to
            // onClickCheckBox, which then does nothing.
            sharedRespository.view = null;
            ListIds = new ArrayList<String>();
            ListData = new ArrayList<String>();

            tempList = new ArrayList<String>();

            // Without root categories, start from the parent of the first stored category
            String parent = "0";
            // When no category has parent 0, the walk starts from the value in the third column of
            // the first stored category; with no categories at all it stays at 0 and the tree is
            // empty.
            if (memberCategoryRepo.getMemberCategoryByParentID("0").size() == 0) {
                Cursor allCategories = memberCategoryRepo.getAllMemberCategories();
                if (allCategories.getCount() != 0) {
                    allCategories.moveToFirst();
                    parent = allCategories.getString(2);
                }
                allCategories.close();
            }

            // Top-level items are recorded at level 0 here, and PopulateAssetTypeTree adds their
            // descendants from level 1 down.
            for (MemberCategory item : memberCategoryRepo.getMemberCategoryByParentID(parent)) {
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(item.id));
                ListData.add(item.name);
                PopulateAssetTypeTree(String.valueOf(item.id), 0);
            }

            System.gc();

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the tree dialog passes whatever node view sharedRespository.view holds to
            // onClickCheckBox, which fills the field named by selectedControl.
            onClickCheckBox(sharedRespository.view);
        }
    }

    /**
     * Same build and display as BuildMemberCategoryTree, over local locations and
     * PopulateLocationTree.
     */
    private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements
            DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(MassUpdate.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void unused) {

            manager = new InMemoryTreeStateManager<Long>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);

            int levelid = 0;
            int count = 0;

            for (String id : tempList) {
                treeBuilder.sequentiallyAddNextNode(Long.valueOf(count), Integer.valueOf(id));
                if (Integer.valueOf(id) > levelid) levelid = Integer.valueOf(id);
                count++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MassUpdate.this);
            LayoutInflater li = LayoutInflater.from(MassUpdate.this);
            View view = li.inflate(R.layout.tree_view, null, false);

            treeView = (TreeViewList) view.findViewById(R.id.mainTreeView);

            builder.setView(view);
            builder.create();
            builder.setOnCancelListener(this);
            pwDialog = builder.show();

            simpleAdapter = new SimpleStandardAdapter(MassUpdate.this, pwDialog, selected, manager,
                    levelid + 1, ListIds, ListData);
            treeView.setAdapter(simpleAdapter);

            treeView.setCollapsible(true);

            manager.collapseChildren(null);

            simpleAdapter.SetSelected(MassUpdate.this);

            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {

            sharedRespository.view = null;
            ListIds = new ArrayList<String>();
            ListData = new ArrayList<String>();

            tempList = new ArrayList<String>();

            // Without root locations, start from the parent of the first stored location
            String parent = "0";
            // When no location has parent 0, the walk starts from the Parentid of the first stored
            // location; with none stored it stays at 0 and the tree is empty.
            if (locationRepo.SelectByLocationParentId("0").size() == 0) {
                List<inv_Location> allLocations = locationRepo.SelectAll();
                if (allLocations.size() != 0) parent = String.valueOf(allLocations.get(0).Parentid);
            }

            for (inv_Location item : locationRepo.SelectByLocationParentId(String.valueOf(parent))) {
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(item.Id));
                ListData.add(item.Name);
                PopulateLocationTree(String.valueOf(item.Id), 0);
            }

            System.gc();

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... statusId) {

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // As with categories, a cancel hands the stored node view to onClickCheckBox; the
            // result fills the search or update location field depending on selectedControl.
            onClickCheckBox(sharedRespository.view);
        }
    }
}
