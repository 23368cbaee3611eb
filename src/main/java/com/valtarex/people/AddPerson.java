/*
 * Android screen that creates or updates a member record and attaches access cards and photos to
 * it. onCreate reads the reader type, scan mode and power level from the settings store, prepares
 * the matching RFID reader and starts LoadDefaults. When that load succeeds it binds the option
 * lists and calls Clear; when it fails it shows the status and closes the screen. Each server
 * exchange runs in an AsyncTask that checks connectivity, sets serverStatus to "Sync Complete"
 * once every step passes, and lets onPostExecute act on that string on the UI thread. Picked
 * values travel in view tags, with null meaning nothing chosen, while the shared item object
 * carries shifts, meals, row id and access cards between the pickers, Save and AccessCard.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.atid.lib.ATRfidManager;
import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.AccessCardAdapter;
import com.valtarex.adapters.AttributeList;
import com.valtarex.adapters.CalendarView;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.GearAdapter;
import com.valtarex.adapters.GradeSpinnerAdapter;
import com.valtarex.adapters.HorizontalListView;
import com.valtarex.adapters.ImageNewAssetsAdapter;
import com.valtarex.adapters.ItemStatusAdapter;
import com.valtarex.adapters.MealSelectionAdapter;
import com.valtarex.adapters.MemberTitleAdapter;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.OnHandleImageListener;
import com.valtarex.adapters.OnZebraEventListener;
import com.valtarex.adapters.PayScaleAdapter;
import com.valtarex.adapters.SiteSpinnerAdapter;
import com.valtarex.adapters.SubContractorSpinnerAdapter;
import com.valtarex.adapters.TimeSlotAdapter;
import com.valtarex.adapters.TimeSlotSelectionAdapter;
import com.valtarex.adapters.TradeAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetGears;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.MemberRepository;
import com.valtarex.db.SiteRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.dialogs.SelectManagerDialog;
import com.valtarex.dialogs.SettingsDialog;
import com.valtarex.imagepicker.CropImage;
import com.valtarex.imagepicker.CropImageView;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.AccessCardDetails;
import com.valtarex.sync.AccessCardRequest;
import com.valtarex.sync.AssetImage;
import com.valtarex.sync.Attribute;
import com.valtarex.sync.CapturedAttribute;
import com.valtarex.sync.Contractor;
import com.valtarex.sync.DefaultOptionsResponse;
import com.valtarex.sync.Gear;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Grade;
import com.valtarex.sync.Item;
import com.valtarex.sync.ItemInfo;
import com.valtarex.sync.ItemStatus;
import com.valtarex.sync.Meal;
import com.valtarex.sync.MealResponse;
import com.valtarex.sync.MemberCategory;
import com.valtarex.sync.PageLoad;
import com.valtarex.sync.PayScale;
import com.valtarex.sync.SaveItem;
import com.valtarex.sync.SaveMember;
import com.valtarex.sync.Site;
import com.valtarex.sync.Trade;
import com.valtarex.sync.UoM;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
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
 * The activity is its own click and touch listener, so a single onClick and a single onTouch
 * dispatch on the view id; permission results come back through onRequestPermissionsResult.
 */
public class AddPerson extends BaseActivity implements OnClickListener, OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final boolean D = false;

    /**
     * Set once in onCreate from the RFIDReader setting and compared with the CODES reader
     * constants in every lifecycle, settings and display branch. A value matching none of them
     * leaves mReader, tslReader and zebraReader all null.
     */
    private int READER_TYPE, ENCODING_TYPE;

    /**
     * Icon glyph strings used as the exclude-tracking label's text; the label's tag, "checked" or
     * "unchecked", is what onClick toggles and what Save reads.
     */
    String checked, unchecked;
    /**
     * scanDialog is the access-card dialog built in onClick, and confirmDialog is the second-entry
     * check opened by showConfirmDialog. Reader and barcode results are only applied while
     * scanDialog is showing.
     */
    Dialog scanDialog, confirmDialog;
    EditText txtTagID;
    /**
     * The member being edited. Clear replaces it with a new Item, and the pickers write
     * AllowedShiftIds and MealRowIds into it. Save stores the server RowId back, and AccessCard
     * sends that RowId, which is why the card button appears only after a successful save.
     */
    Item item;
    EditText txtMemberId, txtLastName, txtFirstName, txtDateJoined;
    EditText txtReportsTo, txtShifts, txtMemberCategory, txtMeals;
    SearchableSpinner spAssignedLocation, spSafetyGear;
    Spinner spTitle, spGrade, spStatus, spSubcontractor, spPayScale, spMemberTrade;
    Button btnNew, btnSave, btnClear;
    Button btnAddImage, btnAddCardID, btnClearDateJoined;
    Button btnOptions, btnReaderState;
    /**
     * Spinner adapters rebuilt by BindListBoxes. Each carries an init flag that makes its listener
     * ignore the first selection callback after setAdapter, and a selected index that is written
     * on every later pick.
     */
    GradeSpinnerAdapter gradeAdapter;
    PayScaleAdapter payscaleAdapter;
    TradeAdapter tradeAdapter;
    SubContractorSpinnerAdapter contractorAdapter;
    GearAdapter gearAdapter;
    TimeSlotAdapter timeSlotAdapter;
    MemberTitleAdapter titleAdapter;
    SiteSpinnerAdapter siteAdapter;
    ItemStatusAdapter itemStatusAdapter;
    ImageNewAssetsAdapter imageAdapter;
    SettingsDialog settings;
    ListView lstTags;
    LinearLayout layoutAttributes, layoutAccessCardTitle;
    RelativeLayout layoutImages;
    HorizontalListView lstImages;
    /**
     * Option lists filled by LoadDefaults; it assigns fresh empty lists first, so a reload never
     * appends to old entries.
     */
    List<Gear> gears;
    List<Meal> meals;
    List<AssetImage> imageList;
    List<UoM> valueList1;
    List<UoM> titles;
    List<Trade> trades;
    AttributeList attributeList;
    List<PayScale> payScales;
    /**
     * The pageLoad response. BindListBoxes and Clear read isAutoMemberID, grades, itemStatuses and
     * contractor from it, and the shift picker reads timeSlot. Save fetches it again for a new
     * member to get nextNumber.
     */
    PageLoad pageLoad;
    TabHost tabHost;
    TextView lblTitle, lblMessage, lblCheckExcludeTracking;
    LinearLayout layoutMemberId;
    Calendar viewCalendar;
    AlertDialog pwDialog;

    /**
     * Parallel lists built depth-first by the tree tasks: index i gives a node's id in ListIds,
     * its display name in ListData and its depth, as a string, in tempList.
     */
    ArrayList<String> ListData;
    ArrayList<String> ListIds;
    ArrayList<String> tempList;
    /**
     * Output power read from settings in onCreate. It is replaced and persisted when the settings
     * dialog reports back, and displayReaderState pushes it to the connected reader.
     */
    int PowerLevel;

    // TSL Reader.
    TSLReader tslReader;

    // Zebra Reader.
    ZebraReader zebraReader;

    // RFBlaster Module
    RFBlaster mReader = null;

    // It determines if the current mode is Single (true) or Inventory (false).
    private boolean SCAN_MODE = true;

    private boolean isFirst = true;

    /**
     * It determines if there are unsaved changes.
     */
    private boolean hasChanged = false;

    // TSL inventory model
    private InventoryModel mModel;

    // Bluetooth activity request codes
    private static final int REQUEST_SELECT_DEVICE = 10;

    /**
     * Activity request code for Zebra device selection; onActivityResult connects the chosen
     * device when the result is OK.
     */
    private static final int ZEBRA_REQUEST_SELECT_DEVICE = 120;

    boolean isTextView = false;
    /**
     * Selection set handed to every SimpleStandardAdapter the tree tasks build; the same set
     * instance is reused across tree dialogs.
     */
    private final Set<Long> selected = new HashSet<Long>();
    private TreeViewList treeView;
    /**
     * Replaced with a new InMemoryTreeStateManager each time a tree dialog is built, so it always
     * describes the last tree shown.
     */
    TreeStateManager<Long> manager = null;
    private SimpleStandardAdapter simpleAdapter;
    private BlockingQueue<Runnable> mDecodeWorkQueue;
    ThreadPoolExecutor threadPool;
    /**
     * Records which control opened the last picker: 0 image, 1 barcode scan, 2 category, 3 shifts,
     * 4 date joined, 5 meals. A camera grant resumes the image picker for 0 and the barcode
     * scanner for any other value, and onClickCheckBox only applies a tree pick when the value is
     * 2.
     */
    int selectedControl = 0;
    /** A picked image that waits for the read permission before its crop. */
    private Uri mCropImageUri;
    int _state = 0;
    /**
     * Count of distinct barcodes accepted by ProcessRFID; a repeated read does not add to it.
     */
    public long AllCaptured = 0;
    /**
     * Barcodes already seen, each mapped to -1. Only the key matters, because ProcessRFID uses
     * containsKey to reject repeats.
     */
    private Hashtable<String, Integer> tagHash = new Hashtable<String, Integer>();

    CalendarView mView = null;
    int year = 0, month = 0, day = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Built when the activity object is constructed, before onCreate, with the activity as its
     * context. The four repositories below share this one helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    MemberCategoryRepository categoryRepository = new MemberCategoryRepository(dbHelper);
    inv_LocationRepository locationRepository = new inv_LocationRepository(dbHelper);
    MemberRepository memberRepository = new MemberRepository(dbHelper);
    SiteRepository siteRepository = new SiteRepository(dbHelper);

    /**
     * Builds the form, tabs and reader before any data exists. The option lists, pageLoad and item
     * stay null until LoadDefaults finishes and calls BindListBoxes and Clear, so the pickers
     * depend on that load having completed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_new_people);
        ExceptionHandler.Set(this);

        // RFIDReader and PowerLevel must be stored as integer strings, since Integer.valueOf
        // throws on anything else. ScanMode is read with Boolean.valueOf, which yields true only
        // for "true" in any letter case.
        READER_TYPE = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.RFIDReader));
        SCAN_MODE = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.ScanMode));
        PowerLevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));

        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblCheckExcludeTracking = (TextView) findViewById(R.id.lblCheckExcludeTracking);
        // The tag, not the glyph text, holds the checkbox state; starting at "unchecked" matches
        // the state Clear sets later.
        lblCheckExcludeTracking.setTag("unchecked");
        lblCheckExcludeTracking.setOnClickListener(this);
        btnOptions = (Button) findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(this);
        btnReaderState = (Button) findViewById(R.id.btnReaderState);
        // displayReaderState flips this tag between "ON" and "OFF", and onClick reads it to choose
        // between connecting and disconnecting.
        btnReaderState.setTag("OFF");

        txtMemberId = (EditText) findViewById(R.id.txtMemberId);
        spAssignedLocation = (SearchableSpinner) findViewById(R.id.spAssignedLocation);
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
            }
        });
        txtMemberCategory = (EditText) findViewById(R.id.txtMemberCategory);
        // Touch listeners on this field and the four below make them act as pickers. onTouch
        // returns true for every event, so the fields' own touch handling never runs and a tap
        // opens a dialog instead of the keyboard.
        txtMemberCategory.setOnTouchListener(this);
        spTitle = (Spinner) findViewById(R.id.spTitle);
        txtReportsTo = (EditText) findViewById(R.id.txtReportsTo);
        txtReportsTo.setOnTouchListener(this);
        txtShifts = (EditText) findViewById(R.id.txtShifts);
        txtShifts.setOnTouchListener(this);
        txtDateJoined = (EditText) findViewById(R.id.txtDateJoined);
        txtDateJoined.setOnTouchListener(this);
        txtMeals = (EditText) findViewById(R.id.txtMeals);
        txtMeals.setOnTouchListener(this);

        spGrade = (Spinner) findViewById(R.id.spGrade);
        spStatus = (Spinner) findViewById(R.id.spStatus);
        spSubcontractor = (Spinner) findViewById(R.id.spSubcontractor);
        spPayScale = (Spinner) findViewById(R.id.spPayScale);
        spMemberTrade = (Spinner) findViewById(R.id.spMemberTrade);

        btnNew = (Button) findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnAddImage = (Button) findViewById(R.id.btnAddImage);
        btnAddImage.setOnClickListener(this);
        btnAddCardID = (Button) findViewById(R.id.btnAddCardID);
        btnAddCardID.setOnClickListener(this);
        // Hidden until Save succeeds, because an access card is posted with the member's server
        // row id.
        btnAddCardID.setVisibility(View.GONE);
        btnClearDateJoined = (Button) findViewById(R.id.btnClearDateJoined);
        btnClearDateJoined.setOnClickListener(this);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // setup must run before tabs are added when the TabHost is found by id in an ordinary
        // activity.
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("Member");
        spec1.setIndicator("Member");
        spec1.setContent(R.id.tabMember);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Details");
        spec2.setIndicator("Details");
        spec2.setContent(R.id.tabDetails);

        tabHost.addTab(spec1);
        tabHost.addTab(spec2);

        // Gives every tab indicator the unselected background and lets its title wrap and fill the
        // tab height. The first tab is then marked selected by hand, because the change listener
        // only fires on later switches.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected));
            View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
            if (tabView != null) {
                View tv = tabView.findViewById(android.R.id.title);
                if (tv instanceof TextView) {

                    ((TextView) tv).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    ((TextView) tv).setSingleLine(false);
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    tv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }

        }
        tabHost.getTabWidget().setCurrentTab(0);
        tabHost.getTabWidget().getChildAt(0).setBackground(getResources().getDrawable(R.drawable.tab_selected));


        // On every switch all indicators go back to the unselected background and only the current
        // tab gets the selected one, so exactly one tab looks active.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String s) {
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected));
                }
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected));
            }
        });

        layoutImages = (RelativeLayout) findViewById(R.id.layoutImages);
        lstImages = (HorizontalListView) findViewById(R.id.lstImages);
        layoutMemberId = (LinearLayout) findViewById(R.id.layoutMemberId);
        layoutAttributes = (LinearLayout) findViewById(R.id.layoutAttributes);

        // RF Blaster: reuses the reader kept in sharedRespository by an earlier screen, recreating
        // its reader, or else builds a new one. Either way the handler is pointed at this screen
        // and the power range is read before the state is shown.
        if (READER_TYPE == CODES.RFBlaster) {
            mReader = sharedRespository.RFBlasterDevice;
            if (mReader == null) {
                mReader = new RFBlaster(AddPerson.this);
            } else {
                mReader.createReader();
            }

            mReader.setHandler(mGenericModelHandler);
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();
            displayReaderState();
        } else if (READER_TYPE == CODES.TSLReader) {
            // TSL: reuse depends only on the commander's isConnected call not throwing. A false
            // answer still keeps the shared reader, which is then rebound to this context; a throw
            // or a missing shared reader creates a new TSLReader.
            AsciiCommander commander = null;
            if (sharedRespository.TSLDevice != null) {
                commander = sharedRespository.TSLDevice.getCommander();
                try {
                    commander.isConnected();
                } catch (Exception ex) {
                    commander = null;
                }
            }
            if (commander == null) {
                tslReader = new TSLReader(AddPerson.this, false);
            } else {
                tslReader = sharedRespository.TSLDevice;
                tslReader.changeContext(AddPerson.this);
            }

            // The logger and synchronous responders are added to whichever commander is in use,
            // and the inventory model posts to the same handler as the other readers; onDestroy
            // clears these responders again.
            AsciiCommander mCommander = tslReader.getCommander();
            mCommander.addResponder(new LoggerResponder());
            mCommander.addSynchronousResponder();
            mModel = new InventoryModel();
            mModel.setCommander(tslReader.getCommander());
            mModel.setHandler(mGenericModelHandler);
        } else if (READER_TYPE == CODES.ZebraReader) {
            // Zebra events reach this screen through the application-wide listener slot, which
            // every create of this screen overwrites with its own listener.
            zebraReader = new ZebraReader(AddPerson.this);
            Application.mEventListener = mEventListener;
            displayReaderState();
        }

        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();

        threadPool =
                new ThreadPoolExecutor(1000, // Initial pool size
                        1000, // Max pool size
                        1, TimeUnit.SECONDS, mDecodeWorkQueue);

        dbHelper.hasAccess("api/MemberMaster/Save");
        // Loads pageLoad and the option lists; the form is bound and cleared only when this
        // finishes.
        new LoadDefaults().execute();

    }

    /**
     * TSL only: disables the inventory model and stops listening for commander state broadcasts
     * while the screen is hidden. onResume reverses both, so registering and unregistering stay
     * paired.
     */
    @Override
    public synchronized void onPause() {

        super.onPause();
        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(false);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
        }

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (READER_TYPE == CODES.TSLReader) {

            mModel.setEnabled(true);

            // Only broadcasts with this action reach mCommanderMessageReceiver, which toasts the
            // reason and refreshes the reader state.
            IntentFilter filter = new IntentFilter();
            filter.addAction("TSLAsciiCommanderStateChangedNotification");
            LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver, filter);

            displayReaderState();
        }


    }

    /**
     * Releases the reader chosen in onCreate before the activity goes. For TSL the responders
     * added in onCreate are cleared, so a later screen reusing the shared commander starts without
     * them.
     */
    @Override
    public void onDestroy() {
        if (READER_TYPE == CODES.TSLReader) {
            AsciiCommander mCommander = tslReader.getCommander();
            mCommander.clearResponders();
        } else if (READER_TYPE == CODES.RFBlaster) {
            if (mReader != null) {
                mReader.destroyReader();
            }
        } else if (READER_TYPE == CODES.ZebraReader) {
            if (zebraReader != null) {
                zebraReader.removeListener();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false; // Set this to true to show menu
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every branch reacts only to ACTION_DOWN, so one press opens one picker. The method returns
     * true for all views and actions, so no touch reaches the text field itself.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (view.getId() == R.id.txtMemberCategory && action == MotionEvent.ACTION_DOWN) {
            // Category chain: the current tag is placed in sharedRespository.FieldId, then
            // LoadCategories refreshes the local category table and BuildMemberCategoryTree shows
            // it as a tree. The picked node reaches onClickCheckBox, which sets this field and
            // loads the category's attributes.
            selectedControl = 2;
            // load categories from server
            sharedRespository.FieldId = txtMemberCategory.getTag();
            new LoadCategories().execute();

        } else if (view.getId() == R.id.txtReportsTo && action == MotionEvent.ACTION_DOWN) {
            // The manager choice comes back through mClickListener, whose 1067 branch writes the
            // id into this field's tag and the name into its text.
            SelectManagerDialog manDialog = new SelectManagerDialog(this, mClickListener);
            manDialog.create();

        } else if (view.getId() == R.id.txtShifts && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 3;
            final Dialog dialog = new Dialog(this,
                    android.R.style.Theme_DeviceDefault);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater li = LayoutInflater.from(this);
            View layout = li.inflate(R.layout.popup_spinner, null);

            ((TextView) layout.findViewById(R.id.lblTitle)).setText("Allowed Shifts");

            // AllowedShiftIds is a comma-joined id string: "3,7" preselects ids "3" and "7", while
            // null or "" starts with nothing selected.
            List<String> selections = new ArrayList<>();
            if (item.AllowedShiftIds != null && !item.AllowedShiftIds.equals("")) {
                selections = Arrays.asList(item.AllowedShiftIds.split(","));
            }

            ListView lstItems = (ListView) layout.findViewById(R.id.lstItems);

            // Choices come from pageLoad.timeSlot. item.AllowedShiftIds is only rewritten when Set
            // is pressed, so Cancel leaves the stored string as it was.
            final TimeSlotSelectionAdapter adapter = new TimeSlotSelectionAdapter(this, R.layout.datarow_spinner, pageLoad.timeSlot,
                    selections, mClickListener, dialog);
            lstItems.setAdapter(adapter);

            Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                }
            });

            Button btnSet = (Button) layout.findViewById(R.id.btnSet);
            btnSet.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    dialog.dismiss();

                    // The adapter's ids are joined back into one string and the label shows a
                    // count. Ids "3,7" give "2 shifts selected", one id gives "1 shift selected",
                    // and an empty result restores "Select", which Save() rejects.
                    item.AllowedShiftIds = Utils.JoinValues(adapter.selections);
                    List<String> ShiftIds = new ArrayList<>();
                    if (!(item.AllowedShiftIds == null) && !item.AllowedShiftIds.equals("")) {
                        ShiftIds = Arrays.asList(item.AllowedShiftIds.split(","));
                        if (ShiftIds.size() == 1) {
                            txtShifts.setText("1 shift selected");
                        } else {
                            txtShifts.setText(String.valueOf(ShiftIds.size()) + " shifts selected");
                        }
                    } else {
                        txtShifts.setText("Select");
                    }
                }
            });

            dialog.setContentView(layout);
            dialog.setCancelable(true);
            dialog.show();

        } else if (view.getId() == R.id.txtDateJoined && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 4;
            // The date dialog opens on the date already in the field, if that text parses.
            ShowDateDialog(R.id.txtDateJoined, txtDateJoined.getText().toString());

        } else if (view.getId() == R.id.txtMeals && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 5;

            final Dialog dialog = new Dialog(this,  android.R.style.Theme_DeviceDefault);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater li = LayoutInflater.from(this);
            View layout = li.inflate(R.layout.popup_spinner, null);

            ((TextView) layout.findViewById(R.id.lblTitle)).setText("Active Meals");

            // A separate list is passed to the adapter, so item.MealRowIds is only replaced when
            // Set is pressed and Cancel keeps the old meals.
            List<String> mealIds = new ArrayList<>();
            if (item.MealRowIds != null && item.MealRowIds.size() != 0) {
                mealIds.addAll(item.MealRowIds);
            }

            ListView lstItems = (ListView) layout.findViewById(R.id.lstItems);

            final MealSelectionAdapter adapter = new MealSelectionAdapter(this, R.layout.datarow_spinner, meals,
                    mealIds, mClickListener, dialog);
            lstItems.setAdapter(adapter);

            Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                }
            });

            Button btnSet = (Button) layout.findViewById(R.id.btnSet);
            btnSet.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    dialog.dismiss();

                    // item.MealRowIds is rebuilt from the adapter's selections. Two meals show "2
                    // meals selected" and an empty choice shows "0 meals selected"; Save() does
                    // not require meals.
                    item.MealRowIds = new ArrayList<>();
                    item.MealRowIds.addAll(adapter.selections);
                    if (!(item.MealRowIds == null)) {
                        if (item.MealRowIds.size() == 1) {
                            txtMeals.setText("1 meal selected");
                        } else {
                            txtMeals.setText(String.valueOf(item.MealRowIds.size()) + " meals selected");
                        }
                    } else {
                        txtMeals.setText("Select");
                    }
                }
            });

            dialog.setContentView(layout);
            dialog.setCancelable(true);
            dialog.show();

        }
        // Returning true consumes the touch for every view this listener is attached to.
        return true;
    }

    /**
     * Dispatches every click the activity handles, keyed on the view id.
     */
    @Override
    public void onClick(final View view) {

        if (view.getId() == R.id.btnOptions) {
            // The dialog starts from the current power and scan mode and is given the active
            // reader. Its confirmed values return through mClickListener with
            // CODES.REQUEST_SETTINGS, which stores them and reapplies them.
            settings = new SettingsDialog(this.PowerLevel, this.SCAN_MODE, mClickListener);

            if (READER_TYPE == CODES.RFBlaster) {// RF Blaster
                settings.initRFBlaster(mReader);
            } else if (READER_TYPE == CODES.TSLReader) {// TSL
                settings.initTSLReader(tslReader, mModel);
            } else if (READER_TYPE == CODES.ZebraReader) {

                settings.initZebraReader(zebraReader);
            }
            settings.create(this, view);
        } else if (view.getId() == R.id.lblCheckExcludeTracking) {

            // Toggles on the tag and swaps the glyph to match; SpanTextView is reapplied after
            // each text change.
            if (lblCheckExcludeTracking.getTag().toString().equals("checked")) {
                lblCheckExcludeTracking.setText(unchecked);
                lblCheckExcludeTracking.setTag("unchecked");
                Utils.SpanTextView(lblCheckExcludeTracking);
            } else {
                lblCheckExcludeTracking.setText(checked);
                lblCheckExcludeTracking.setTag("checked");
                Utils.SpanTextView(lblCheckExcludeTracking);
            }

        } else if (view.getId() == R.id.btnNew) {
            // New clears the form at once, while Clear asks for confirmation first; both end in
            // Clear(), which starts a fresh item.
            Clear();

        } else if (view.getId() == R.id.btnSave) {
            Save();
        } else if (view.getId() == R.id.btnClear) {
            new CustomAlertDialog(this, 3)
                    .setTitleText("Are you sure?")
                    .setContentText("Clear?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            Clear();
                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.cancel();

                        }
                    })
                    .show();
        } else if (view.getId() == R.id.btnAddImage) {

            // Image and access-card actions are gated per user by AppSecurity; without access only
            // a toast is shown.
            if (!AppSecurity.hasAddImageAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }

            // Marking 0 tells onRequestPermissionsResult to resume the image picker if the camera
            // permission prompt ends in a grant.
            selectedControl = 0;
            if (MyPermissions.checkCameraPermission(this)) {
                CropImage.startPickImageActivity(this);
            }
        } else if (view.getId() == R.id.btnAddCardID) {
            if (!AppSecurity.hasAddAccessCardAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }

            if (item.TagId != null) {
                item.TagId.trim();
            }
            // Builds the access-card dialog: a gear picker, a tag field filled by typing, a camera
            // scan or the RFID reader, and the member's current cards.
            scanDialog = new Dialog(this, R.style.TransparentProgressDialog);
            scanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            scanDialog.setCancelable(true);
            scanDialog.setOnCancelListener(null);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dView = inflater.inflate(R.layout.dialog_access_card, null, true);

            txtTagID = (EditText) dView.findViewById(R.id.txtTagID);
            spSafetyGear = (SearchableSpinner) dView.findViewById(R.id.spSafetyGear);
            // The gear list starts with a "Select" placeholder whose Id is "-1"; the listener maps
            // it to a null tag, and the save button requires a real gear.
            List<Gear> items = new ArrayList<>();
            Gear select = new Gear();
            select.Id = "-1";
            select.Value = "Select";

            items.add(select);
            items.addAll(gears);

            gearAdapter = new GearAdapter(this, android.R.layout.simple_spinner_item, items);
            spSafetyGear.setAdapter(gearAdapter);
            spSafetyGear.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                    // The first callback after setAdapter is ignored, so the tag stays null until
                    // the user picks a gear.
                    if (gearAdapter.init) {
                        gearAdapter.init = false;
                    } else {
                        gearAdapter.selected = position;

                        Gear obj = (Gear) gearAdapter.getItem(position);
                        if (obj.Id.equals("-1")) {
                            spSafetyGear.setTag(null);
                        } else {
                            spSafetyGear.setTag(obj.Id);
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            Button btnScanAccessCardID = (Button) dView.findViewById(R.id.btnScanAccessCardID);
            btnScanAccessCardID.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Marking 1 makes a later camera grant start the barcode scanner. The scan
                    // result lands in onActivityResult and is copied into txtTagID while this
                    // dialog is open.
                    selectedControl = 1;

                    if (MyPermissions.checkCameraPermission(AddPerson.this)) {
                        new IntentIntegrator(AddPerson.this).initiateScan();
                    }
                }
            });

            layoutAccessCardTitle = (LinearLayout) dView.findViewById(R.id.layoutAccessCardTitle);
            lstTags = (ListView) dView.findViewById(R.id.lstTags);
            // Cards already on the member are listed. The list's delete action comes back through
            // mClickListener flag 1061, which runs AccessCard in its delete form.
            if (item.MemberAccessCards != null && item.MemberAccessCards.size() > 0) {
                layoutAccessCardTitle.setVisibility(View.VISIBLE);
                lstTags.setAdapter(new AccessCardAdapter(AddPerson.this, item.MemberAccessCards, mClickListener));
            } else {
                layoutAccessCardTitle.setVisibility(View.GONE);
            }
            Button btnSave = (Button) dView.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    scanDialog.dismiss();
                    // Checks run in order: gear first, then a non-empty tag. AccessCard with these
                    // two arguments adds the card and then reloads the list.
                    if (spSafetyGear.getTag() == null || spSafetyGear.getTag().toString().equals("-1")) {
                        Utils.ShowToast(AddPerson.this, "Select safety gear!");
                    } else {
                        if (txtTagID.getText().toString().equals("")) {
                            Utils.ShowToast(AddPerson.this, "Enter / Scan Tag ID!");
                        } else {
                            scanDialog.dismiss();
                            new AccessCard().execute(txtTagID.getText().toString(), spSafetyGear.getTag().toString());
                        }
                    }

                }
            });
            Button btnCancel = (Button) dView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    scanDialog.dismiss();
                }
            });

            scanDialog.setContentView(dView);
            Utils.showFullScreen(scanDialog);

        } else if (view.getId() == R.id.btnClearDateJoined) {
            // Clearing the date hides its clear button; ShowDateDialog shows it again after a
            // pick, and Save sends null for an empty date.
            txtDateJoined.setText("");
            btnClearDateJoined.setVisibility(View.GONE);
        }

        else if (view.getId() == R.id.btnReaderState) {
            // The "OFF" tag starts device selection for the configured reader; any other tag
            // disconnects the current device.
            if (READER_TYPE == CODES.TSLReader) {
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    tslReader.selectDevice();
                } else {
                    tslReader.disconnectDevice();
                }
            } else if (READER_TYPE == CODES.RFBlaster) {
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    ATRfidManager.openDeviceListActivity(this);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The read permission asked for a picked image: its crop starts once it is granted.
            case MyPermissions.MY_PERMISSIONS_REQUEST_STORAGE:
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCropImageActivity(mCropImageUri);
                break;
            // On a camera grant the action that asked is resumed: selectedControl 0 reopens the
            // image picker and any other value starts the barcode scanner. A denial only shows a
            // toast.
            case MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera Access Granted
                    if (selectedControl == 0) {
                        CropImage.startPickImageActivity(AddPerson.this);
                    } else {
                        new IntentIntegrator(AddPerson.this).initiateScan();
                    }
                } else {
                    // Camera Access Denied
                    Utils.ShowToast(this, "Camera access denied");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // RFBlaster
            case 1:
            // Request codes 1 to 3 belong to the RF Blaster manager and are handed to it
            // unchanged; for 2 and 3 an OK result also shows a connecting toast.
            case 2:
            case 3:
                ATRfidManager.onActivityResult(requestCode, resultCode, data);
                if ((requestCode == 2) || (requestCode == 3)) {
                    if (resultCode == RESULT_OK) {
                        Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Both TSL device-selection results connect the chosen device; the two codes differ
            // only in the boolean passed to connectToDevice.
            case REQUEST_SELECT_DEVICE:
                if (resultCode == RESULT_OK) {
                    tslReader.connectToDevice(data, true);
                }

                break;

            case TSLReader.REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == RESULT_OK) {
                    tslReader.connectToDevice(data, false);
                }
                break;

            case TSLReader.REQUEST_ENABLE_BT:
                // Declining to enable Bluetooth is reported through the TSL reader's error path.
                if (resultCode != RESULT_OK) {
                    // User did not enable Bluetooth or an error occurred
                    tslReader.bluetoothNotAvailableError("Bluetooth was not enabled\nApplication Quitting...");
                }
                break;

            case ZEBRA_REQUEST_SELECT_DEVICE:
                if (resultCode == RESULT_OK) {
                    zebraReader.connectToDevice(data, false);
                }
                break;

            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    Uri imageUri = CropImage.getPickImageResultUri(this, data);

                    // The crop starts here when no extra storage permission is needed, otherwise
                    // in onRequestPermissionsResult once the permission asked for here is granted.
                    if (!CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                        startCropImageActivity(imageUri);
                    } else {
                        mCropImageUri = imageUri;
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                MyPermissions.MY_PERMISSIONS_REQUEST_STORAGE);
                    }
                }
                break;
            }
            // A cropped image becomes an unsynced AssetImage with an empty AssetId. Save uploads
            // every entry whose IsSync is false once the member has a row id.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    AssetImage item = new AssetImage();
                    item.AssetId = "";
                    item.ImageUri = result.getUri();
                    item.ImageData = item.ImageUri.toString();
                    item.IsSync = false;
                    imageList.add(item);
                    imageAdapter.notifyDataSetChanged();
                    layoutImages.setVisibility(imageList.size() == 0 ? View.GONE : View.VISIBLE);
                    // Marks unsaved work so onBackPressed offers to save.
                    hasChanged = true;
                } else if (resultCode == 204) {
                    Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Scanner result: the contents are copied into the tag field only while the
            // access-card dialog is showing, with the cursor moved to the end. A null parse result
            // shows a toast, and null contents are ignored.
            case IntentIntegrator.REQUEST_CODE:
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null) {

                    // handle scan result
                    String upc = scanResult.getContents();
                    if (upc != null) {
                        if (scanDialog != null && scanDialog.isShowing()) {
                            txtTagID.setText(upc);
                            txtTagID.setSelection(txtTagID.getText().length());
                        }

                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
                }
                break;
        }// end switch

        // super is called for every code, whether it was handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the cropper with guidelines on, multi-touch enabled and an initial padding ratio of 0;
     * its result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(true)
                .setInitialCropWindowPaddingRatio(0).start(this);
    }

    /**
     * Binds every spinner from the loaded data. LoadDefaults calls it once, before Clear, so
     * pageLoad and the option lists must already be set.
     */
    void BindListBoxes() {
        txtMemberId.setEnabled(true);
        // With server-side numbering the member ID row is hidden, and Save() skips the ID check
        // because layoutMemberId is not shown.
        if (pageLoad.isAutoMemberID) {
            layoutMemberId.setVisibility(View.GONE);
        } else {
            layoutMemberId.setVisibility(View.VISIBLE);
        }

        // Every spinner except status starts with a "Select" placeholder carrying id -1 at
        // position 0. Its listener turns the placeholder into a null tag and any other row into
        // that row's id, and Save reads only the tags. Sites come from the local table.
        List<Site> items = new ArrayList<>();
        Site select = new Site();
        select.id = -1L;
        select.name = "Select";

        items.add(select);
        items.addAll(siteRepository.SelectAll());

        siteAdapter = new SiteSpinnerAdapter(AddPerson.this, android.R.layout.simple_spinner_item, items);
        spAssignedLocation.setAdapter(siteAdapter);
        spAssignedLocation.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // The init flag swallows the callback fired by setAdapter, so no tag is written
                // until a real pick; each later pick also records its position.
                if (siteAdapter.init) {
                    siteAdapter.init = false;
                } else {
                    siteAdapter.selected = position;

                    Site obj = (Site) siteAdapter.getItem(position);
                    // Comparing with Long.valueOf(-1L).equals avoids unboxing a null id. A null id
                    // and the placeholder both leave the tag null, which Save() reports as "Please
                    // select Assigned Site".
                    spAssignedLocation.setTag(Long.valueOf(-1L).equals(obj.id) ? null : obj.id);
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Titles use the same placeholder scheme; the list is the paramTypeId 11 result from
        // LoadDefaults.
        List<UoM> titleItems = new ArrayList<>();
        UoM titlePlaceholder = new UoM();
        titlePlaceholder.Id = (long) -1;
        titlePlaceholder.Value = "Select";

        titleItems.add(titlePlaceholder);
        titleItems.addAll(titles);

        titleAdapter = new MemberTitleAdapter(AddPerson.this,
                android.R.layout.simple_spinner_item, titleItems);
        spTitle.setAdapter(titleAdapter);
        spTitle.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                if (titleAdapter.init) {
                    titleAdapter.init = false;
                } else {
                    titleAdapter.selected = position;

                    UoM obj = (UoM) titleAdapter.getItem(position);
                    if (Long.valueOf(-1L).equals(obj.Id)) {
                        spTitle.setTag(null);
                    } else {
                        spTitle.setTag(obj.Id);
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Grade ids are strings, so the placeholder is the string "-1" and is compared with
        // equals.
        List<Grade> gradeItems = new ArrayList<>();
        Grade gradePlaceholder = new Grade();
        gradePlaceholder.RowId = "-1";
        gradePlaceholder.GradeName = "Select";

        gradeItems.add(gradePlaceholder);
        gradeItems.addAll(pageLoad.grades);

        gradeAdapter = new GradeSpinnerAdapter(AddPerson.this, android.R.layout.simple_spinner_item, gradeItems);
        spGrade.setAdapter(gradeAdapter);
        spGrade.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                if (gradeAdapter.init) {
                    gradeAdapter.init = false;
                } else {
                    gradeAdapter.selected = position;

                    Grade obj = (Grade) gradeAdapter.getItem(position);
                    if (obj.RowId.equals("-1")) {
                        spGrade.setTag(null);
                    } else {
                        spGrade.setTag(obj.RowId);
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Statuses have no placeholder: position 0 is a real status, and a pick becomes a null tag
        // only if its RowId is "-1".
        List<ItemStatus> itemStatuses = new ArrayList<>();
        itemStatuses.addAll(pageLoad.itemStatuses);

        itemStatusAdapter = new ItemStatusAdapter(AddPerson.this, android.R.layout.simple_spinner_item, itemStatuses);
        spStatus.setAdapter(itemStatusAdapter);
        spStatus.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                if (itemStatusAdapter.init) {
                    itemStatusAdapter.init = false;
                } else {
                    itemStatusAdapter.selected = position;

                    ItemStatus obj = (ItemStatus) itemStatusAdapter.getItem(position);
                    if (obj.RowId.equals("-1")) {
                        spStatus.setTag(null);
                    } else {
                        spStatus.setTag(obj.RowId);
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The first status is preselected and its RowId is written straight into the tag, because
        // the init flag hides the callback that would do it. Save reads this tag without a null
        // check, and an empty list leaves the tag null.
        if (itemStatuses.size() != 0) {
            spStatus.setSelection(0);
            spStatus.setTag(pageLoad.itemStatuses.get(0).RowId);
        }

        // Subcontractors come from pageLoad.contractor, behind a placeholder whose RowId is -1.
        List<Contractor> contractorItems = new ArrayList<>();
        Contractor contractorPlaceholder = new Contractor();
        contractorPlaceholder.RowId = (long) -1;
        contractorPlaceholder.ContractorName = "Select";

        contractorItems.add(contractorPlaceholder);
        contractorItems.addAll(pageLoad.contractor);
        contractorAdapter = new SubContractorSpinnerAdapter(AddPerson.this, android.R.layout.simple_spinner_item, contractorItems);
        spSubcontractor.setAdapter(contractorAdapter);
        spSubcontractor.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                if (contractorAdapter.init) {
                    contractorAdapter.init = false;
                } else {
                    contractorAdapter.selected = position;

                    Contractor obj = (Contractor) contractorAdapter.getItem(position);
                    if (Long.valueOf(-1L).equals(obj.RowId)) {
                        spSubcontractor.setTag(null);
                    } else {
                        spSubcontractor.setTag(obj.RowId);
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Pay scales come from the PayScale list call in LoadDefaults.
        List<PayScale> payScaleItems = new ArrayList<>();
        PayScale payScalePlaceholder = new PayScale();
        payScalePlaceholder.RowId = (long) -1;
        payScalePlaceholder.Name = "Select";

        payScaleItems.add(payScalePlaceholder);
        payScaleItems.addAll(payScales);
        payscaleAdapter = new PayScaleAdapter(AddPerson.this, android.R.layout.simple_spinner_item, payScaleItems);
        spPayScale.setAdapter(payscaleAdapter);
        spPayScale.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                if (payscaleAdapter.init) {
                    payscaleAdapter.init = false;
                } else {
                    payscaleAdapter.selected = position;

                    PayScale obj = (PayScale) payscaleAdapter.getItem(position);
                    if (Long.valueOf(-1L).equals(obj.RowId)) {
                        spPayScale.setTag(null);
                    } else {
                        spPayScale.setTag(obj.RowId);
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Trades are the paramTypeId 12 result, already converted from UoM to Trade by
        // LoadDefaults.
        List<Trade> tradeItems = new ArrayList<>();
        Trade tradePlaceholder = new Trade();
        tradePlaceholder.Id = (long) -1;
        tradePlaceholder.Value = "Select";

        tradeItems.add(tradePlaceholder);
        tradeItems.addAll(trades);
        tradeAdapter = new TradeAdapter(AddPerson.this, android.R.layout.simple_spinner_item, tradeItems);
        spMemberTrade.setAdapter(tradeAdapter);
        spMemberTrade.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                if (tradeAdapter.init) {
                    tradeAdapter.init = false;
                } else {
                    tradeAdapter.selected = position;

                    Trade obj = (Trade) tradeAdapter.getItem(position);
                    if (Long.valueOf(-1L).equals(obj.Id)) {
                        spMemberTrade.setTag(null);
                    } else {
                        spMemberTrade.setTag(obj.Id);
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Adds or deletes one access card, then reloads the member's card list. Two arguments (tag id,
     * gear id) mean add, and three (row id plus two "DELETE" markers) mean delete. After either,
     * the list call replaces item.MemberAccessCards, and onPostExecute refreshes the open dialog.
     */
    private class AccessCard extends AsyncTask<String, Integer, Void> {
        String serverStatus = "";
        String mStatus = "";
        /**
         * A cancellable progress dialog. Its cancel listener shuts down the connections of
         * whichever web service the field holds at that moment, and the field is reassigned before
         * each call, so cancel reaches the request in flight.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(AddPerson.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // After shutdown a new WebService is assigned, so the field never keeps
                    // pointing at the closed client.
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown(); // Terminate all connections on this connection manager.
                    webService = new WebService(getOuter().dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success the dialog, if still open, is refreshed. The tag field is emptied,
            // item.TagId takes the first card's tag or "" when no cards remain, and the gear
            // picker returns to its placeholder.
            if (serverStatus.equals("Sync Complete")) {

                if (scanDialog != null && scanDialog.isShowing()) {
                    txtTagID.setText("");
                    if (item.MemberAccessCards != null && item.MemberAccessCards.size() > 0) {
                        item.TagId = item.MemberAccessCards.get(0).TagId;
                        layoutAccessCardTitle.setVisibility(View.VISIBLE);

                        lstTags.setAdapter(new AccessCardAdapter(AddPerson.this, item.MemberAccessCards, mClickListener));
                    } else {
                        item.TagId = "";
                        layoutAccessCardTitle.setVisibility(View.GONE);

                        lstTags.setAdapter(new AccessCardAdapter(AddPerson.this, new ArrayList<AccessCardDetails>(), mClickListener));
                    }
                    // Moving to position 0 lets the gear listener map the placeholder back to a
                    // null tag, provided the position actually changes.
                    spSafetyGear.setSelection(0);
                }

                // mStatus is "Saved" or "Deleted", giving toasts such as "Deleted successfully";
                // it stays "" when only the list was reloaded.
                if (!mStatus.equals(""))
                    Utils.ShowToast(AddPerson.this, mStatus + " successfully");
            } else {
                Utils.ShowToast(AddPerson.this, serverStatus);

            }
            if (dialog.isShowing()) dialog.dismiss();
        }

        /**
         * Every failure returns early with a message in serverStatus. Any exception, including a
         * failed parse, becomes invalid_server_response.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(final String... params) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Online means Wi-Fi or mobile connected. If the Wi-Fi NetworkInfo is null,
                // the exception reaches the catch and the status becomes invalid_server_response.
                if (wifiInfo.isConnected() || (mobInfo != null && mobInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                // The API key and selected site are set on each WebService before it is used; all
                // three calls below share them.
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);

                AccessCardRequest objData = new AccessCardRequest();
                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                Gson gson = gsonb.create();
                AccessCardRequest response;

                String data = "";

                // Add: posts the tag id, gear id and member row id; on status 200, item.TagId
                // becomes the new tag.
                if (params.length == 2) {// Add AccessCard

                    publishProgress(1);
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MemberAccessCard/Create/");
                    webService.ApiKey = apiKey;
                    webService.site = site;

                    objData.AccessCard = params[0];
                    objData.Gear = params[1];
                    objData.ItemRowId = item.RowId;

                    data = webService.webInvoke("POST", objData);
                    // A body containing "File or directory not found", or exactly "{}", is treated
                    // as no server communication. Every call in this class checks both before
                    // parsing.
                    if (data.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else if (data.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    Type responseType = new TypeToken<AccessCardRequest>() {
                    }.getType();
                    response = gson.fromJson(data, responseType);
                    if (response == null || !(response.status == 200)) {
                        serverStatus = response.message;
                        return null;
                    }
                    item.TagId = params[0];
                    mStatus = "Saved";
                    serverStatus = "Sync Complete";
                } else if (params.length == 3) {// delete
                    publishProgress(2);
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MemberAccessCard/Delete/");
                    webService.ApiKey = apiKey;
                    webService.site = site;

                    objData.RowId = Long.valueOf(params[0]);

                    data = webService.webInvoke("POST", objData);
                    if (data.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else if (data.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    Type responseType = new TypeToken<AccessCardRequest>() {
                    }.getType();
                    response = gson.fromJson(data, responseType);
                    // A failed delete records the server message, with "<br>" turned into line
                    // breaks, but does not return, so the list is still reloaded below.
                    if (response != null && response.status == 200) {
                        mStatus = "Deleted";
                        serverStatus = "Sync Complete";
                    } else if (response != null && response.message != null) {
                        serverStatus = response.message.replace("<br>", "\n");
                    } else {
                        serverStatus = getString(R.string.no_server_communication);
                    }
                }

                // The list call reuses objData, so after an add it still carries the card fields
                // alongside ItemRowId.
                publishProgress(3);
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MemberAccessCard/List/");
                webService.ApiKey = apiKey;
                webService.site = site;

                objData.ItemRowId = item.RowId;

                data = webService.webInvoke("POST", objData);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type responseType = new TypeToken<AccessCardRequest>() {
                }.getType();
                response = gson.fromJson(data, responseType);
                // A failed list call overrides any earlier outcome, even a successful add or
                // delete.
                if (response == null || !(response.status == 200)) {
                    if (response != null && response.message != null) {
                        serverStatus = response.message.replace("<br>", "\n");
                    } else {
                        serverStatus = getString(R.string.no_server_communication);

                    }
                    return null;
                }
                // The server list replaces the local one whole, so deleted cards drop out here.
                item.MemberAccessCards = response.data;
                // A failed delete keeps its message after the list reload.
                if (serverStatus.equals("") || serverStatus.equals("Sync Complete")) {
                    serverStatus = "Sync Complete";
                }

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        /**
         * 1 is published for saving, 2 for deleting and 3 for the list reload; each only retitles
         * the dialog.
         */
        @Override
        public void onProgressUpdate(final Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Saving");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 2) {
                dialog.setTitleText("Deleting");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 3) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }

        /**
         * Lets the cancel listener's anonymous class reach the activity's dbHelper.
         */
        final AddPerson getOuter() {
            return AddPerson.this;
        }
    }

    /**
     * Saves the member. For a new member it first refreshes pageLoad to pick the member ID, then
     * posts the form with its attributes, stores the returned RowId and uploads each unsynced
     * image to that row. onPostExecute drops the uploaded images, locks the ID field and shows the
     * card button.
     */
    private class Save extends AsyncTask<Void, Integer, Void> {
        String serverStatus = "";
        String MemberId = "";
        private final CustomAlertDialog dialog = new CustomAlertDialog(AddPerson.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {

            dialog.setTitleText("Saving");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown(); // Terminate all connections on this connection manager.
                    webService = new WebService(getOuter().dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Saving");
                dialog.setContentText("Please wait...");
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... params) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifiInfo.isConnected() || (mobInfo != null && mobInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/membermaster/pageLoad/");
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                Gson gson = gsonb.create();

                String data = "";
                GeneralRequest request = new GeneralRequest();

                // A null RowId means the member was never saved. pageLoad is then fetched again so
                // an auto-numbered member gets the server's current nextNumber; a saved member
                // keeps the ID shown in the field.
                if (item.RowId == null) {
                    webService.ApiKey = apiKey;
                    webService.site = site;

                    data = webService.webInvoke("POST", request);
                    if (data.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else if (data.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }
                    Type responseType = new TypeToken<PageLoad>() {
                    }.getType();
                    PageLoad response = gson.fromJson(data, responseType);
                    if (!(response.status == 200)) {
                        serverStatus = "*" + response.message;
                        return null;
                    }
                    // The fresh response replaces pageLoad for the whole screen, including the
                    // lists that Clear reads.
                    pageLoad = response;

                    // Example: with isAutoMemberID true and nextNumber "1042" the member is saved
                    // as "1042"; with it false, the typed text is used as it stands.
                    MemberId = (pageLoad.isAutoMemberID) ? pageLoad.nextNumber : txtMemberId.getText().toString();

                    // A blank ID stops the save with a message. A non-blank typed ID is sent
                    // untrimmed.
                    if (MemberId.trim().equals("")) {
                        serverStatus = "Enter Memmber ID";
                        return null;
                    }
                } else {
                    MemberId = txtMemberId.getText().toString();
                }

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MemberMaster/Save/");
                webService.ApiKey = apiKey;
                webService.site = site;

                SaveItem request2 = new SaveItem();

                request2.Member = new SaveMember();

                // Shifts and meals come from item, where the pickers put them; every other field
                // is read from view tags and texts.
                request2.Member.AllowedShiftIds = item.AllowedShiftIds;
                // Null tags become "" for contractor and grade, and null for location, manager,
                // pay scale, title and trade.
                request2.Member.ContractorRowId = (spSubcontractor.getTag() == null) ? "" : spSubcontractor.getTag().toString();
                request2.Member.FirstName = txtFirstName.getText().toString();
                request2.Member.GradeRowId = (spGrade.getTag() == null) ? "" : spGrade.getTag().toString();
                request2.Member.ItemId = MemberId;
                // The status and category tags are read without null checks. Save() requires the
                // category, and BindListBoxes and Clear set the status tag.
                request2.Member.ItemStatusId = spStatus.getTag().toString();
                // The category tag holds a tree node id and is parsed as a long.
                request2.Member.ItemTypeRowId = Long.valueOf(txtMemberCategory.getTag().toString());
                request2.Member.LastName = txtLastName.getText().toString();
                request2.Member.LocationRowId = (spAssignedLocation.getTag() == null) ? null : Long.valueOf(spAssignedLocation.getTag().toString());
                request2.Member.ManagerId = (txtReportsTo.getTag() == null) ? null : txtReportsTo.getTag().toString();
                request2.Member.PayScaleRowId = (spPayScale.getTag() == null) ? null : spPayScale.getTag().toString();
                // The tag id is always sent empty here; cards are managed only through AccessCard.
                request2.Member.TagId = "";
                request2.Member.TitleRowId = (spTitle.getTag() == null) ? null : spTitle.getTag().toString();
                request2.Member.TradeId = (spMemberTrade.getTag() == null) ? null : spMemberTrade.getTag().toString();

                // The date text is converted by Utils.formatDate, which is given dbHelper; an
                // empty field sends null.
                request2.Member.DateJoined = (txtDateJoined.getText().toString().equals("")) ? null : Utils.formatDate(dbHelper, txtDateJoined.getText().toString());

                // Always a list, empty when no meal was chosen.
                request2.Member.MealRowIds = new ArrayList<>();
                if (item.MealRowIds != null && item.MealRowIds.size() != 0) {
                    request2.Member.MealRowIds.addAll(item.MealRowIds);
                }

                if (lblCheckExcludeTracking.getTag().toString().equals("checked")) {
                    request2.Member.ExcludeTracking = true;
                } else {
                    request2.Member.ExcludeTracking = false;
                }

                // Null on a first save, so the server creates the row; later saves send the stored
                // RowId.
                request2.Member.RowId = item.RowId;
                // The screen collects none of these details, so each one is sent as an empty
                // string.
                request2.Info = new ItemInfo();
                request2.Info.Address1 = "";
                request2.Info.Address2 = "";
                request2.Info.City = "";
                request2.Info.State = "";
                request2.Info.Country = "";
                request2.Info.HomePhone = "";
                request2.Info.MobilePhone = "";
                request2.Info.OtherPhone = "";
                request2.Info.Email = "";
                request2.Info.GurdianName = "";
                request2.Info.GurdianRelationship = "";
                request2.Info.GurdianHomePhone = "";
                request2.Info.GurdianMobilePhone = "";
                request2.Info.GurdianOtherPhone = "";
                request2.Info.GurdianEmail = "";
                request2.Info.PassportCountry = "";
                request2.Info.PassportIssueLocation = "";
                request2.Info.PassportNoTextBox = "";
                request2.Info.DriverLicNo = "";
                request2.Info.EmiratesIDNo = "";
                request2.Info.VisaIssueingAuthority = "";
                request2.Info.VisaNo = "";
                request2.Info.VisaSponsorName = "";
                request2.Info.VisaType = "";

                // One entry per captured attribute. "UserInput" and "Date" send their text as
                // SpecificationName. Other types send SelectedValueRowId, where null or -1 becomes
                // 0 and a value such as 17 stays 17.
                request2.AttributesValue = new ArrayList<>();
                for (CapturedAttribute attr : attributeList.getAttributes()) {
                    Attribute specData = new Attribute();
                    specData.RowId = attr.RowId;
                    if (attr.SpecificationType.equals("UserInput") || attr.SpecificationType.equals("Date")) {
                        specData.SpecificationName = attr.SpecificationValue;
                    } else {
                        specData.SelectedValueRowId = !(attr.SelectedValueRowId == null || attr.SelectedValueRowId == -1) ? attr.SelectedValueRowId: 0;
                    }
                    specData.SpecificationType = attr.SpecificationType;
                    request2.AttributesValue.add(specData);
                }

                data = webService.webInvoke("POST", request2);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type responseType = new TypeToken<SaveItem>() {
                }.getType();
                SaveItem response = gson.fromJson(data, responseType);
                // Any status other than 200 ends the task with the server message.
                if (!(response != null && response.status == 200)) {
                    serverStatus = response.message;
                    return null;
                }
                // The status and RowId are set before the uploads, so a later save updates this
                // member instead of creating another, even if an upload fails.
                serverStatus = "Sync Complete";
                item.RowId = response.RowId;

                // Upload Images
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/apiv2/Uploader/UploadMemberImage");

                // Images already marked synced are skipped. Each other image is uploaded against
                // the member row id and marked synced only on the reply "OK"; otherwise the
                // failure is logged and the image waits for the next save. An exception here still
                // makes the task report invalid_server_response, although the member row was
                // stored.
                for (AssetImage objImage : imageList) {
                    if (objImage.IsSync) continue;
                    String obj = webService.uploadFile(String.valueOf(item.RowId), objImage.ImageUri);
                    if (obj.equals("OK")) {
                        objImage.IsSync = true;
                    } else {
                        Log.e("Upload Exception", "Exception : " + obj);
                    }
                }

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        /**
         * Only full success changes the form; on failure the form and the images stay as they are
         * and the status is toasted.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                // Images that did not upload stay in the list so the next save retries them.
                for (int i = imageList.size() - 1; i >= 0; i--) {
                    if (imageList.get(i).IsSync) imageList.remove(i);
                }
                // hasChanged stays true while images are still waiting, so leaving the screen
                // still offers to save them.
                hasChanged = imageList.size() != 0;
                imageAdapter.notifyDataSetChanged();
                layoutImages.setVisibility(imageList.size() == 0 ? View.GONE : View.VISIBLE);

                txtMemberId.setEnabled(false);
                txtMemberId.setText(MemberId);
                layoutMemberId.setVisibility(View.VISIBLE);
                btnAddCardID.setVisibility(View.VISIBLE);

                Utils.ShowToast(AddPerson.this, imageList.size() == 0 ? "Saved successfully" : "Saved successfully, but some images were not uploaded");
            } else {
                Utils.ShowToast(AddPerson.this, serverStatus);
            }
            if (dialog.isShowing()) dialog.dismiss();
        }

        final AddPerson getOuter() {
            return AddPerson.this;
        }
    }

    /**
     * Loads everything the form needs in seven calls: pageLoad, four value lists by paramTypeId,
     * pay scales and meals. Any failing call stops the chain with a message. Success binds the
     * spinners and clears the form, and failure closes the screen.
     */
    private class LoadDefaults extends AsyncTask<Long, Integer, Void> {
        String serverStatus = "";
        private final CustomAlertDialog dialog = new CustomAlertDialog(AddPerson.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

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
                    webService.httpClient.getConnectionManager().shutdown(); // Terminate all connections on this connection manager.
                    webService = new WebService(getOuter().dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        /**
         * The screen cannot be filled in without these lists, so a failed load toasts and finishes
         * the activity.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                BindListBoxes();
                Clear();
            } else {
                Utils.ShowToast(AddPerson.this, serverStatus);
                finish();
            }
            if (dialog.isShowing()) dialog.dismiss();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Long... params) {
            try {
                // All lists are replaced by empty ones first, so a repeated load does not append
                // to the previous entries.
                valueList1 = new ArrayList<>();
                titles = new ArrayList<>();
                gears = new ArrayList<>();
                payScales = new ArrayList<>();
                trades = new ArrayList<>();
                meals = new ArrayList<>();

                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifiInfo.isConnected() || (mobInfo != null && mobInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/membermaster/pageLoad/");
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);
                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                Gson gson = gsonb.create();

                String data = "";
                GeneralRequest request = new GeneralRequest();

                webService.ApiKey = apiKey;
                webService.site = site;

                data = webService.webInvoke("POST", request);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type responseType = new TypeToken<PageLoad>() {
                }.getType();
                PageLoad response = gson.fromJson(data, responseType);
                if (!(response.status == 200)) {
                    serverStatus = "*" + response.message;
                    return null;
                }
                // Stored before the list calls; a later failure leaves pageLoad set, but the
                // screen closes anyway.
                pageLoad = response;

                // The paramTypeId 8 result fills valueList1.
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/");
                request = new GeneralRequest();
                request.paramTypeId = 8;

                webService.ApiKey = apiKey;
                webService.site = site;

                data = webService.webInvoke("POST", request);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type valueListResponseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse valueListResponse = gson.fromJson(data, valueListResponseType);
                // A missing valueList stops the load with the server message; an empty one is
                // accepted and leaves the list empty.
                if (valueListResponse.valueList == null) {
                    serverStatus = "*" + valueListResponse.message;
                    return null;
                }
                if ((!(valueListResponse.valueList == null)) && (!(valueListResponse.valueList.size() == 0))) {
                    valueList1 = new ArrayList<>();
                    valueList1.addAll(valueListResponse.valueList);
                }

                // The paramTypeId 11 result fills titles.
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/");
                request = new GeneralRequest();
                request.paramTypeId = 11;

                webService.ApiKey = apiKey;
                webService.site = site;

                data = webService.webInvoke("POST", request);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type titleResponseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse titleResponse = gson.fromJson(data, titleResponseType);
                if (titleResponse.valueList == null) {
                    serverStatus = "*" + titleResponse.message;
                    return null;
                }
                if ((!(titleResponse.valueList == null)) && (!(titleResponse.valueList.size() == 0))) {
                    titles = new ArrayList<>();
                    titles.addAll(titleResponse.valueList);
                }

                // The paramTypeId 26 result is parsed as gears; a missing list gives "*Error"
                // rather than a server message.
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/");
                request = new GeneralRequest();
                request.paramTypeId = 26;

                webService.ApiKey = apiKey;
                webService.site = site;

                data = webService.webInvoke("POST", request);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type gearResponseType = new TypeToken<GetGears.Response>() {
                }.getType();
                GetGears.Response gearResponse = gson.fromJson(data, gearResponseType);
                if (gearResponse.valueList == null) {
                    serverStatus = "*Error";
                    return null;
                }
                if ((!(gearResponse.valueList == null)) && (!(gearResponse.valueList.size() == 0))) {
                    gears = new ArrayList<>();
                    gears.addAll(gearResponse.valueList);
                }

                // Pay scales are checked by status 200 instead of by list presence, and they
                // arrive in the projects field.
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/PayScale/getList/");

                webService.ApiKey = apiKey;
                webService.site = site;
                data = webService.webInvoke("POST", new GeneralRequest());
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type payScaleResponseType = new TypeToken<DefaultOptionsResponse>() {
                }.getType();
                DefaultOptionsResponse payScaleResponse = gson.fromJson(data, payScaleResponseType);
                if (!(payScaleResponse.status == 200)) {
                    serverStatus = "*" + payScaleResponse.message;
                    return null;
                }
                if (!(payScaleResponse.projects == null) && !(payScaleResponse.projects.size() == 0)) {
                    payScales.addAll(payScaleResponse.projects);
                }


                // The paramTypeId 12 result arrives as UoM rows and is converted below into Trade
                // objects with the same Id and Value.
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/");
                request = new GeneralRequest();
                request.paramTypeId = 12;

                webService.ApiKey = apiKey;
                webService.site = site;
                data = webService.webInvoke("POST", request);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type tradeResponseType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse tradeResponse = gson.fromJson(data, tradeResponseType);
                if (tradeResponse.valueList == null) {
                    serverStatus = "*" + tradeResponse.message;
                    return null;
                }
                if ((!(tradeResponse.valueList == null)) && (!(tradeResponse.valueList.size() == 0))) {
                    for (UoM item : tradeResponse.valueList) {
                        Trade trade = new Trade();
                        trade.Id = item.Id;
                        trade.Value = item.Value;
                        trades.add(trade);
                    }
                }

                // Meals are fetched with GET, passing the API key as the request argument.
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Mobile/GetMeals/");

                webService.ApiKey = apiKey;
                webService.site = site;
                data = webService.webInvoke("GET", apiKey);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type mealResponseType = new TypeToken<MealResponse>() {
                }.getType();
                MealResponse mealResponse = gson.fromJson(data, mealResponseType);
                // A reply without Data is an invalid response, but an empty Data list is accepted.
                if ((mealResponse.Data == null)) {
                    serverStatus = getString(R.string.invalid_server_response);
                    return null;
                }
                meals.addAll(mealResponse.Data);

                // Reached only after all seven calls succeed.
                serverStatus = "Sync Complete";

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        /**
         * This task publishes only 1, so the other two titles never show here.
         */
        @Override
        public void onProgressUpdate(final Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 2) {
                dialog.setTitleText("Updating");
                dialog.setContentText("Time Slots...");
            } else if (values[0] == 3) {
                dialog.setTitleText("Updating");
                dialog.setContentText("Projects...");
            }
        }

        final AddPerson getOuter() {
            return AddPerson.this;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first problem with a toast: member ID if its row
     * is shown, then site, category, first name, last name and shifts. If all pass, the Save task
     * starts.
     */
    void Save() {
        if (layoutMemberId.isShown() && txtMemberId.getText().toString().trim().equals("")) {
            Utils.ShowToast(this, "Member ID is required");
            return;
        } else if (spAssignedLocation.getTag() == null) {
            Utils.ShowToast(this, "Please select Assigned Site");
            return;
        } else if (txtMemberCategory.getTag() == null) {
            Utils.ShowToast(this, "Please select Category");
            return;
        } else if (txtFirstName.getText().toString().trim().equals("")) {
            Utils.ShowToast(this, "Please enter First Name");
            return;
        } else if (txtLastName.getText().toString().trim().equals("")) {
            Utils.ShowToast(this, "Please enter Last Name");
            return;
        } else if (txtShifts.getText().toString().trim().equals("Select")) {
            Utils.ShowToast(this, "Please select Shifts");
            return;
        }

        new Save().execute();
    }

    /**
     * Resets the form to a new, unsaved member. It reads pageLoad, so it may only run after
     * LoadDefaults has filled it.
     */
    void Clear() {
        hasChanged = false;

        // A new Item drops RowId, shifts, meals and cards, so the next save creates a new member.
        item = new Item();
        // The image list is replaced and the adapter is rebuilt around the new list, with the
        // strip hidden until a crop adds an image.
        imageList = new ArrayList<>();

        imageAdapter = new ImageNewAssetsAdapter(AddPerson.this, R.layout.image_add_new, mImageListener, imageList);
        lstImages.setAdapter(imageAdapter);
        layoutImages.setVisibility(View.GONE);

        txtMemberId.setText("");
        txtMemberId.setEnabled(true);
        if (pageLoad.isAutoMemberID) {
            layoutMemberId.setVisibility(View.GONE);
        } else {
            layoutMemberId.setVisibility(View.VISIBLE);
        }
        // The card button is hidden again until the new member is saved.
        btnAddCardID.setVisibility(View.GONE);
        spAssignedLocation.setSelection(0);
        spAssignedLocation.setTag(null);
        txtMemberCategory.setText("Select");
        txtMemberCategory.setTag(null);
        txtFirstName.setText("");
        txtLastName.setText("");
        spTitle.setSelection(0);
        spTitle.setTag(null);
        txtShifts.setText("Select");
        txtShifts.setTag(null);
        spGrade.setSelection(0);
        spGrade.setTag(null);
        txtReportsTo.setText("Select");
        txtReportsTo.setTag(null);
        // Status goes back to the first entry and its RowId, as in BindListBoxes.
        spStatus.setSelection(0);
        if (pageLoad.itemStatuses.size() != 0) {
            spStatus.setSelection(0);
            spStatus.setTag(pageLoad.itemStatuses.get(0).RowId);
        }
        spSubcontractor.setSelection(0);
        spSubcontractor.setTag(null);
        spPayScale.setSelection(0);
        spPayScale.setTag(null);
        spMemberTrade.setSelection(0);
        spMemberTrade.setTag(null);
        txtMeals.setText("Select");
        txtMeals.setTag(null);

        // Exclude tracking returns to unchecked, in both text and tag.
        lblCheckExcludeTracking.setText(unchecked);
        lblCheckExcludeTracking.setTag("unchecked");
        Utils.SpanTextView(lblCheckExcludeTracking);

        // Only the attribute rows are removed here; the next category pick builds a new attribute
        // list.
        layoutAttributes.removeAllViews();
    }

    /**
     * Requires a category tag. The AttributeList is built for that category, and
     * refreshAttributeList lays out its rows.
     */
    void BindSpecifications(List<Attribute> items) {
        attributeList = new AttributeList(this, items, txtMemberCategory.getTag().toString());
        refreshAttributeList();
    }

    /**
     * Each row is built by the adapter's getView with no recycled view and added to
     * layoutAttributes at full width and wrapped height; earlier rows are removed first.
     */
    private void refreshAttributeList() {
        layoutAttributes.removeAllViews();
        for (int i = 0; i < attributeList.getCount(); i++) {
            View item = attributeList.getView(i, null, layoutAttributes);

            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            layoutAttributes.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        layoutAttributes.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Opens a calendar on the date in currentDate and writes the picked date into the view whose
     * id is viewId.
     */
    public void ShowDateDialog(final int viewId, String currentDate) {

        Date dt = null;
        // Text that does not parse leaves dt null, and the calendar keeps its own starting date.
        try {
            dt = Utils.getDate(dbHelper, currentDate);
        } catch (ParseException e) {
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater mInflater = LayoutInflater.from(this);
        View dView = mInflater.inflate(R.layout.calendar_dialog, null);

        builder.setIcon(android.R.drawable.ic_input_get);
        final CalendarView cal = (CalendarView) dView.findViewById(R.id.calendar_view);
        if (dt != null) {
            cal.SetDate(dt);
        }
        cal.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDayPress(Date date) {
                // A null date only closes the dialog and leaves the field as it was.
                if (date == null) {
                    pwDialog.dismiss();
                } else {
                    // The display format comes from Utils.getDateFormat, which is given dbHelper.
                    DateFormat formatDate = Utils.getDateFormat(dbHelper);
                    TextView txtView = (TextView) findViewById(viewId);
                    txtView.setText(formatDate.format(date));

                    if (viewId == R.id.txtDateJoined) {
                        btnClearDateJoined.setVisibility(View.VISIBLE);
                    }

                    pwDialog.dismiss();
                }
            }
        });

        builder.setView(dView);
        builder.setCancelable(true);
        builder.setInverseBackgroundForced(true);
        builder.create();
        // pwDialog is shared with the tree dialogs and always holds the last dialog shown, which
        // is the one onDayPress and onClickCheckBox dismiss.
        pwDialog = builder.show();
    }

    /**
     * Back asks before leaving when hasChanged is set. Only a crop, a category pick or images left
     * unsent after a save set it, so typed text alone does not trigger the prompt.
     */
    @Override
    // Handle a click on the Android back button
    public void onBackPressed() {

        if (hasChanged) {
            new CustomAlertDialog(this, 3)
                    .setTitleText("Save changes")
                    .setContentText("There are unsaved changes.\nDo you want to save them?")
                    .showCancelButton(true)
                    .setConfirmText("Save")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            // Save starts the save task, and the screen stays open.
                            sDialog.dismissWithAnimation();
                            Save();
                        }
                    })
                    .setCancelText("Cancel")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            // Cancel discards the changes and closes the screen.
                            sDialog.cancel();
                            hasChanged = false;
                            finish();
                        }
                    })
                    .show();
        } else {
            finish();
        }

    }

    /**
     * Receives the view of the picked tree node, whose tag is the adapter's NodeInfo. A null view,
     * such as a tree dismissed with no pick, returns at once.
     */
    public void onClickCheckBox(View v) {
        if (v == null) {
            return;
        }

        SimpleStandardAdapter.NodeInfo nodeInfo = (SimpleStandardAdapter.NodeInfo) v.getTag();

        // Closes the tree dialog before applying the choice.
        pwDialog.dismiss();
        // Only the category picker applies its choice: the name becomes the text and the id the
        // tag, and then the category's attributes are loaded.
        if (selectedControl == 2) {
            txtMemberCategory.setText(nodeInfo.name);
            txtMemberCategory.setTag(nodeInfo.id);
            hasChanged = true;

            new LoadAttributes().execute();
        }

    }

    /**
     * Fetches the attribute definitions for the chosen category. On success it rebuilds the
     * attribute rows, even when there are none.
     */
    private class LoadAttributes extends AsyncTask<Void, Integer, Void> {
        String serverStatus = "";
        private final CustomAlertDialog dialog = new CustomAlertDialog(AddPerson.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        List<Attribute> items = new ArrayList<>();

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
                    webService.httpClient.getConnectionManager().shutdown(); // Terminate all connections on this connection manager.
                    webService = new WebService(getOuter().dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty result shows "No data to show" and still calls BindSpecifications, which
            // clears the old rows.
            if (serverStatus.equals("Sync Complete")) {
                if (items != null && items.size() > 0) {
                    lblMessage.setVisibility(View.GONE);
                } else {
                    lblMessage.setText("No data to show");
                    lblMessage.setVisibility(View.VISIBLE);
                }
                BindSpecifications(items);
            } else {
                Utils.ShowToast(AddPerson.this, serverStatus);
            }
            if (dialog.isShowing()) dialog.dismiss();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... params) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifiInfo.isConnected() || (mobInfo != null && mobInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MemberMaster/LoadDetails/");
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);

                webService.ApiKey = apiKey;
                webService.site = site;

                GeneralRequest request = new GeneralRequest();
                // The category id comes from the tag that onClickCheckBox set.
                request.itemTypeId = Long.valueOf(txtMemberCategory.getTag().toString());

                String data = webService.webInvoke("POST", request);
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                Gson gson = new Gson();
                GeneralResponse response = gson.fromJson(data, responseType);

                // A missing or empty details list is not an error; the task still ends in "Sync
                // Complete".
                if (response.details != null && response.details.size() != 0) {
                    publishProgress(2);
                    items.addAll(response.details);
                }

                serverStatus = "Sync Complete";

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Attributes...");
            }
        }

        final AddPerson getOuter() {
            return AddPerson.this;
        }
    }

    /**
     * Turns the stored locations into a tree dialog. doInBackground walks the local table
     * depth-first into ListIds, ListData and tempList, and onPostExecute builds the tree on the UI
     * thread. Cancelling the tree dialog calls onClickCheckBox with sharedRespository.view.
     */
    private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(AddPerson.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            manager = new InMemoryTreeStateManager<>();
            TreeBuilder<Long> treeBuilder = new TreeBuilder<>(manager);
            // Node i is added at depth tempList[i]. Depths 0,1,1,0,1,2 give max 2, and max + 1 = 3
            // levels are passed to the adapter.
            int max = 0;
            for (int i = 0; i < tempList.size(); i++) {

                treeBuilder.sequentiallyAddNextNode((long) i, Integer.valueOf(tempList.get(i)));
                if (Integer.valueOf(tempList.get(i)) > max) {
                    max = Integer.valueOf(tempList.get(i));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(AddPerson.this);
            final LayoutInflater mInflater = LayoutInflater.from(AddPerson.this);
            View dView = mInflater.inflate(R.layout.tree_view, null, false);
            treeView = (TreeViewList) dView.findViewById(R.id.mainTreeView);
            builder.setView(dView);
            builder.create();
            builder.setOnCancelListener(this);
            pwDialog = builder.show();

            simpleAdapter = new SimpleStandardAdapter(AddPerson.this, pwDialog, selected, manager, max + 1, ListIds, ListData);
            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);
            // All nodes start collapsed, so only the top level shows.
            manager.collapseChildren(null);
            simpleAdapter.SetSelected(AddPerson.this);
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first, so a cancel without a pick reaches onClickCheckBox with null and does
            // nothing.
            sharedRespository.view = null;
            ListIds = new ArrayList<>();
            ListData = new ArrayList<>();
            tempList = new ArrayList<>();

            String ParentID = "0";

            // Top-level locations are those with parent "0"; when there are none, the first stored
            // row's Parentid is used as the root instead.
            List<inv_Location> list = locationRepository.SelectByLocationParentId("0");
            if (list.size() == 0) {

                List<inv_Location> items = locationRepository.SelectAll();
                if(items.size()!=0) {
                    ParentID = String.valueOf(items.get(0).Parentid);
                }

            }
            // Each top-level node goes in at depth 0 and its subtree follows it at once, which is
            // the sequential order the tree builder expects.
            list = locationRepository.SelectByLocationParentId(String.valueOf(ParentID));
            for (inv_Location obj : list) {
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(obj.Id));
                ListData.add(obj.Name);
                PopulateLocationTree(String.valueOf(obj.Id), 0);
            }
            System.gc();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Dismissing the dialog applies the node held in sharedRespository.view, or nothing when
         * it is null.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            onClickCheckBox(sharedRespository.view);

        }

    }

    /**
     * Appends every descendant of ParentLocation in pre-order: each child at nodeLevel + 1,
     * followed by its own subtree. For a root A with child B and grandchild C the depths are 0, 1,
     * 2.
     */
    public void PopulateLocationTree(String ParentLocation, int nodeLevel) {
        nodeLevel += 1;
        List<inv_Location> list = locationRepository.SelectByLocationParentId(String.valueOf(ParentLocation));
        for (inv_Location obj : list) {
            tempList.add(String.valueOf(nodeLevel));
            ListIds.add(String.valueOf(obj.Id));
            ListData.add(obj.Name);
            PopulateLocationTree(String.valueOf(obj.Id), nodeLevel);
        }
    }

    /**
     * Refreshes the local location table from the server and then shows the location tree.
     */
    private class LoadLocations extends AsyncTask<Void, Integer, Void> {
        String serverStatus = "";
        int type;
        private final CustomAlertDialog dialog = new CustomAlertDialog(AddPerson.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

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
                    webService.httpClient.getConnectionManager().shutdown(); // Terminate all connections on this connection manager.
                    webService = new WebService(getOuter().dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                new BuildLocationTree().execute();
            } else {
                Utils.ShowToast(AddPerson.this, serverStatus);
            }
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifiInfo.isConnected() || (mobInfo != null && mobInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Location/Get/");

                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                webService.ApiKey = apiKey;
                // With a site selected, the child-locations endpoint is used and the site header
                // is "-100"; otherwise Location/Get is called with no site set.
                if (!dbHelper.getValue(SettingKey.SelectedSiteId).equals("")) {
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Location/GetChildsOfSites?LocationRowId=null");
                    webService.ApiKey = apiKey;
                    webService.site = "-100";
                }

                String data = webService.webInvoke("POST", new GeneralRequest());
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                Gson gson = new Gson();
                GeneralResponse response = gson.fromJson(data, responseType);

                // The local table is replaced only when the server returns locations; an empty
                // reply keeps the stored ones.
                if (response.Location != null && response.Location.size() != 0) {
                    publishProgress(2);

                    locationRepository.Delete();
                    locationRepository.Create(response.Location);
                }

                serverStatus = "Sync Complete";

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Locations...");
            }
        }

        final AddPerson getOuter() {
            return AddPerson.this;
        }
    }

    /**
     * Same tree flow as BuildLocationTree, built from the local member category table; the picked
     * node becomes the category through onClickCheckBox.
     */
    private class BuildMemberCategoryTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(AddPerson.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Asset Types");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            manager = new InMemoryTreeStateManager<>();
            TreeBuilder<Long> treeBuilder = new TreeBuilder<>(manager);
            int max = 0;
            for (int i = 0; i < tempList.size(); i++) {

                treeBuilder.sequentiallyAddNextNode((long) i, Integer.valueOf(tempList.get(i)));
                if (Integer.valueOf(tempList.get(i)) > max) {
                    max = Integer.valueOf(tempList.get(i));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(AddPerson.this);
            final LayoutInflater mInflater = LayoutInflater.from(AddPerson.this);
            View dView = mInflater.inflate(R.layout.tree_view, null, false);
            treeView = (TreeViewList) dView.findViewById(R.id.mainTreeView);
            builder.setView(dView);
            builder.create();
            builder.setOnCancelListener(this);
            pwDialog = builder.show();

            simpleAdapter = new SimpleStandardAdapter(AddPerson.this, pwDialog, selected, manager, max + 1, ListIds, ListData);
            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);
            manager.collapseChildren(null);
            simpleAdapter.SetSelected(AddPerson.this);
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            sharedRespository.view = null;
            ListIds = new ArrayList<>();
            ListData = new ArrayList<>();
            tempList = new ArrayList<>();

            String ItemTypeId = "0";

            // Top-level categories have parent "0"; when there are none, column 2 of the first
            // category row is used as the root parent.
            List<MemberCategory> list = categoryRepository.getMemberCategoryByParentID("0");
            if (list.size() == 0) {
                Cursor cursor = categoryRepository.getAllMemberCategories();
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    ItemTypeId = cursor.getString(2);
                }
                // The cursor is closed whether or not it had rows.
                cursor.close();
            }
            list = categoryRepository.getMemberCategoryByParentID(String.valueOf(ItemTypeId));
            for (MemberCategory obj : list) {
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(obj.id));
                ListData.add(obj.name);
                PopulateAssetTypeTree(String.valueOf(obj.id), 0);
            }
            System.gc();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            onClickCheckBox(sharedRespository.view);

        }

    }

    /**
     * Same pre-order walk as PopulateLocationTree, over member categories.
     */
    public void PopulateAssetTypeTree(String ParentID, int nodeLevel) {
        nodeLevel += 1;
        List<MemberCategory> list = categoryRepository.getMemberCategoryByParentID(String.valueOf(ParentID));
        for (MemberCategory obj : list) {
            tempList.add(String.valueOf(nodeLevel));
            ListIds.add(String.valueOf(obj.id));
            ListData.add(obj.name);
            PopulateAssetTypeTree(String.valueOf(obj.id), nodeLevel);
        }
    }

    /**
     * Refreshes the local category table from the server and then opens the category tree.
     */
    private class LoadCategories extends AsyncTask<Void, Integer, Void> {
        String serverStatus = "";
        int type;
        private final CustomAlertDialog dialog = new CustomAlertDialog(AddPerson.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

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
                    webService.httpClient.getConnectionManager().shutdown(); // Terminate all connections on this connection manager.
                    webService = new WebService(getOuter().dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                new BuildMemberCategoryTree().execute();
            } else {
                Utils.ShowToast(AddPerson.this, serverStatus);
            }
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifiInfo.isConnected() || (mobInfo != null && mobInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);

                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MemberMaster/GetMemberTypes/");
                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                String site = dbHelper.getValue(SettingKey.SelectedSiteId);

                webService.ApiKey = apiKey;
                webService.site = site;

                String data = webService.webInvoke("POST", new GeneralRequest());
                if (data.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (data.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                Type responseType = new TypeToken<GeneralResponse>() {
                }.getType();
                Gson gson = new Gson();
                GeneralResponse response = gson.fromJson(data, responseType);
                // A non-200 status gives the server message prefixed with "*".
                if (!(response.status == 200)) {
                    serverStatus = "*" + response.message;
                    return null;
                }

                // Categories are replaced only when the server returns some; otherwise the stored
                // table is kept for the tree.
                if (response.itemTypes != null && response.itemTypes.ItemTypes.size() != 0) {
                    publishProgress(2);

                    categoryRepository.Delete();
                    categoryRepository.Create(response.itemTypes.ItemTypes);
                }

                serverStatus = "Sync Complete";

            } catch (Exception e) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Member Categories...");
            }
        }

        final AddPerson getOuter() {
            return AddPerson.this;
        }
    }

    /**
     * It changes the current mode.
     */
    private void changeMode(boolean mode) {
        // Only a connected reader is touched. The RF Blaster gets key action on and continuous
        // mode set to mode. The TSL model gets the stored output power and a configuration update,
        // and the mode argument is used only by the RF Blaster branch.
        if (READER_TYPE == CODES.RFBlaster) {// RF Blaster
            if (mReader.IsConnected) {
                try {
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(mode);
                } catch (ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }
        } else if (READER_TYPE == CODES.TSLReader) {// TSL
            if (tslReader.getCommander().isConnected()) {
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        }
    }

    /**
     * Shows the reader name or "Disconnected" in the title, pushes power and scan mode to a
     * connected reader, and sets btnReaderState's colour and tag from the connection state.
     */
    private void displayReaderState() {
        String state = "";
        boolean flag = false;
        if (READER_TYPE == CODES.RFBlaster) {
            state = "Reader: " + ((mReader.IsConnected) ? mReader.getReader().getAddress() : "Disconnected");
            flag = mReader.IsConnected;

            if (flag) {
                try {
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(false);
                    mReader.setPowerGain(PowerLevel);
                    // SCAN_MODE true (single) is passed as false and inventory mode as true; the
                    // Zebra branch below maps it the same way.
                    mReader.ChangeMode(SCAN_MODE ? false : true);
                } catch (ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }
        } else if (READER_TYPE == CODES.TSLReader) {
            state = "Reader: " + ((tslReader.getCommander().isConnected()) ? tslReader.getCommander().getConnectedDeviceName() : "Disconnected");
            flag = tslReader.getCommander().isConnected();
            if (flag) {
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        } else if (READER_TYPE == CODES.ZebraReader) {
            // For Zebra the connection is read from the application-wide reader. Power and mode
            // are pushed even when it is not connected, and the title always reads "Reader:
            // Zebra".
            flag = (Application.mConnectedReader != null && Application.mConnectedReader.isConnected());
            zebraReader.updatePowerSetting(PowerLevel);
            zebraReader.ChangeMode(SCAN_MODE ? false : true);

            state = "Reader: Zebra";
        }

        setTitle(state);

        if (flag) {
            // When connected, both reader fields are stored for reuse by other screens; only the
            // field for the active reader type can be non-null.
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
     * Handles barcode and tag data. Empty data is ignored, and a barcode loses its line breaks and
     * counts only once. Every other call then posts CODES.EVENT_UPDATE to the handler with the
     * barcode flag.
     */
    public void ProcessRFID(boolean isBarcode, String tagData) {
        if (tagData.equals("")) return;
        if (isBarcode) {
            String ReadTag = tagData.replace("\n", "");

            if (tagHash.containsKey(ReadTag)) {
                Utils.ShowToast(this, "This barcode has already been scanned before");
            } else {
                AllCaptured += 1;
                tagHash.put(ReadTag, -1);
            }
        }
        Message msg = mGenericModelHandler.obtainMessage(CODES.EVENT_UPDATE, isBarcode);
        mGenericModelHandler.sendMessage(msg);
    }

    /**
     * Reader models post their messages here, and each one is passed on as notifyHandler(what,
     * obj).
     */
    private final WeakHandler<AddPerson> mGenericModelHandler = new WeakHandler<AddPerson>(this) {
        @Override
        public void handleMessage(Message msg, AddPerson target) {
            notifyHandler(msg.what, msg.obj);
        }
    };

    /**
     * General message handler.
     *
     * @param id  Message identifier.
     * @param obj Message parameter.
     */
    void notifyHandler(int id, Object obj) {
        // Only message and status notifications are acted on, and other ids do nothing. Any
        // exception, such as a payload that is not a String, is swallowed.
        try {

            switch (id) {
                case RFBlaster.MESSAGE_NOTIFICATION:
                    onReadMessage((String) obj);
                    break;
                case RFBlaster.STATUS_NOTIFICATION:
                    Toast.makeText(this, (String) obj, Toast.LENGTH_SHORT).show();
                    displayReaderState();
                    break;
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Routes a reader message by prefix. "ER:" and "Inventory" are dropped, "Battery:" updates the
     * settings dialog and "BC:" is a barcode. Anything else is a single tag id used for access
     * cards.
     */
    private void onReadMessage(String message) {
        if (message.startsWith("ER:")) {
            // errors are ignored
        } else if (message.startsWith("Battery:")) {
            // The level is the integer after the first colon, so "Battery:85" gives 85; a
            // non-number throws, and notifyHandler swallows the exception.
            int bat = Integer.valueOf(message
                    .substring(message.indexOf(":") + 1));
            if (!(settings == null)) {
                settings.checkBattery(bat);
            }
        } else if (message.startsWith("BC:")) {
            // "BC:12345\n" passes "12345\n" on, and ProcessRFID strips the newline.
            ProcessRFID(true, message.substring(3));
        } else if (message.startsWith("Inventory")) {
            // inventory responses are ignored
        } else {// Single Tag
            // Tags are uppercased, so "e200ab" and "E200AB" are treated as the same card.
            String ProcessResult = message.toUpperCase();
            // Tag reads matter only while the access-card dialog is open. The first read fills the
            // tag field and asks for confirmation, and a second read made while the confirmation
            // is open must match it.
            if (scanDialog != null && scanDialog.isShowing()) {

                if (confirmDialog != null && confirmDialog.isShowing()) {
                    // A matching second read adds the card if a gear is chosen; a different tag
                    // clears the confirmation field and shows a warning.
                    if (txtTagID.getText().toString().equals(ProcessResult)) {
                        confirmDialog.dismiss();
                        if (spSafetyGear.getTag() == null || spSafetyGear.getTag().toString().equals("-1")) {
                            Utils.ShowToast(this, "Select safety gear!");
                        } else {
                            new AccessCard().execute(txtTagID.getText().toString(), spSafetyGear.getTag().toString());
                        }
                    } else {
                        EditText txtTagConfirm = (EditText) confirmDialog.findViewById(R.id.txtTagID);
                        txtTagConfirm.setText("");
                        Utils.ShowToast(this, "Tag IDs does not match");
                    }
                } else {
                    txtTagID.setText(ProcessResult);
                    showConfirmDialog();
                }
            }

        }
    }

    /**
     * The broadcast receiver for receiving status updates from the TSL commander.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
        // Fires on the TSL commander state changes registered for in onResume: shows the reason
        // extra and refreshes the connection display.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the connected state
            Toast.makeText(context, intent.getStringExtra("reason_key"), Toast.LENGTH_SHORT).show();
            displayReaderState();
        }

    };

    /**
     * Zebra events call notifyHandler directly rather than going through mGenericModelHandler.
     */
    private OnZebraEventListener mEventListener = new OnZebraEventListener() {

        @Override
        public void handleMessage(int what, String obj) {
            notifyHandler(what, obj);
        }
    };

    /**
     * Asks for the tag a second time, typed or read again by the reader, and adds the card only
     * when both entries match and a gear is chosen. Cancel also empties the first entry, so the
     * access-card dialog starts over.
     */
    public void showConfirmDialog() {
        confirmDialog = new Dialog(this, R.style.TransparentProgressDialog);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setCancelable(true);
        confirmDialog.setOnCancelListener(null);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dView = inflater.inflate(R.layout.dialog_access_card_confirm, null, true);

        final EditText txtTagConfirm = (EditText) dView.findViewById(R.id.txtTagID);
        Button btnSave = (Button) dView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // The two entries are compared exactly, including letter case.
                if (txtTagID.getText().toString().equals(txtTagConfirm.getText().toString())) {
                    confirmDialog.dismiss();
                    if (spSafetyGear.getTag() == null || spSafetyGear.getTag().toString().equals("-1")) {
                        Utils.ShowToast(AddPerson.this, "Select safety gear!");
                    } else {
                        new AccessCard().execute(txtTagID.getText().toString(), spSafetyGear.getTag().toString());
                    }
                } else {
                    txtTagConfirm.setText("");
                    Utils.ShowToast(AddPerson.this, "Tag IDs does not match");
                }
            }
        });

        Button btnCancel = (Button) dView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                txtTagID.setText("");
            }
        });

        confirmDialog.setContentView(dView);
        Utils.showFullScreen(confirmDialog);
    }

    /**
     * Removes the given image from the pending list and refreshes the strip, hiding it when the
     * list is empty; hasChanged is left as it was.
     */
    private OnHandleImageListener mImageListener = new OnHandleImageListener() {

        @Override
        public void handleImage(AssetImage obj) {
            Uri uri = obj.ImageUri;
            imageList.remove(obj);

            imageAdapter.notifyDataSetChanged();
            layoutImages.setVisibility(imageList.size() == 0 ? View.GONE : View.VISIBLE);

        }
    };

    /**
     * Callback shared by this screen's dialogs and adapters, keyed by flag. 0 reruns LoadDefaults,
     * 1067 sets the manager, 1061 deletes a card, and CODES.REQUEST_SETTINGS stores the settings;
     * flag 1 does nothing.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int flag, List<String> data) {
            if (flag == 0) {// load details
                Long Id = Long.valueOf(data.get(0));
                new LoadDefaults().execute(Id);
            } else if (flag == 1) {

            } else if (flag == 1067) {
                // data holds the manager id first and the display name second.
                txtReportsTo.setTag(data.get(0));
                txtReportsTo.setText(data.get(1));
            } else if (flag == 1061) {// delete tag
                // The two "DELETE" entries make three arguments, which AccessCard treats as a
                // delete of the card whose row id is data.get(0).
                new AccessCard().execute(data.get(0), "DELETE", "DELETE");
            } else if (flag == CODES.REQUEST_SETTINGS) {
                // The new mode and power are kept in fields, written to the settings store so the
                // next screen starts with them, and pushed to the reader.
                SCAN_MODE = settings.SCAN_MODE;
                PowerLevel = settings.Powerlevel;
                dbHelper.setValue(SettingKey.ScanMode, String.valueOf(SCAN_MODE));
                dbHelper.setValue(SettingKey.PowerLevel, String.valueOf(PowerLevel));
                displayReaderState();
            }

        }
    };

}
