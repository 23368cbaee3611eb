/*
 * Lets a user search people on a server, pick one and open that person's details, while an RFID
 * reader fills search fields from scans. Every network call runs in an AsyncTask. The search
 * result is written to memberRepo under view id 8 and read back by Rebind, and tapping a result
 * runs LoadDefaults, whose data LoadData puts on screen. The category and location pickers refresh
 * a local repository, then build parallel depth, id and name lists that the tree dialog consumes,
 * and onClickCheckBox routes the picked node by selectedControl. _state records which of the
 * search, result or main panels is visible, and sharedRespository carries the reader object
 * between screens.
 */
package com.valtarex.people;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.atid.lib.ATRfidManager;
import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.HorizontalListView;
import com.valtarex.adapters.ImageNewAssetsAdapter;
import com.valtarex.adapters.MemberSearchList;
import com.valtarex.adapters.MemberSkillAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.OnHandleImageListener;
import com.valtarex.adapters.SpecificationAdapter;
import com.valtarex.adapters.SpecificationValueAdapter;
import com.valtarex.adapters.SpinnerAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.ViolationHistoryAdapter;
import com.valtarex.adapters.ViolationsAdapter;
import com.valtarex.adapters.ViolatonList;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.MemberRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.dialogs.SettingsDialog;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.sync.AssetImage;
import com.valtarex.sync.Attribute;
import com.valtarex.sync.AttributeValue;
import com.valtarex.sync.DefaultOptionsResponse;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Item;
import com.valtarex.sync.ItemInfo;
import com.valtarex.sync.Member;
import com.valtarex.sync.MemberCategory;
import com.valtarex.sync.PageLoad;
import com.valtarex.sync.PayScale;
import com.valtarex.sync.SearchRequest;
import com.valtarex.sync.UoM;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Serves as click listener for every button registered in onCreate and as touch listener for the
 * two picker fields, so onClick and onTouch dispatch on the view id.
 */
public class PeopleViolation extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private static final boolean D = false;
    /**
     * Values held in _state. SetState, ClearState and onBackPressed switch on them, and
     * onBackPressed steps back by subtracting one, so the order search 0, result 1, main 2 must be
     * kept.
     */
    public static final int VIEW_SEARCH = 0;
    public static final int VIEW_RESULT = 1;
    public static final int VIEW_MAIN= 2;

    private int ENCODING_TYPE;
    /**
     * Read from the stored ScanMode setting in onCreate and replaced by the settings dialog
     * result. displayReaderState hands its inverse to RFBlaster.ChangeMode.
     */
    private boolean SCAN_MODE = true;
    private boolean isFirst = true;
    RFBlaster mReader = null;
    boolean isTextView = false;

    /**
     * Passed to every SimpleStandardAdapter this activity creates, so the category tree and the
     * location tree share one set.
     */
    private final Set<Long> selected = new HashSet<Long>();
    /**
     * Replaced with a fresh InMemoryTreeStateManager each time a tree task reaches onPostExecute.
     */
    private TreeStateManager<Long> manager = null;

    TSLReader tslReader;
    private InventoryModel mModel;

    TextView lblAddViolation, lblTitle, lblSubTitle, lblTotalFound,lblPlus;
    TextView lblMemberID, lblMobile, lblEmail;
    Button btnOptions,btnSave,btnSearch,btnClearSearch,btnReaderState;
    ListView lstViolations,lstResult,lstHistory,lstSkills;
    HorizontalListView lstImages;
    TabHost tabHost;
    private int READER_TYPE;
    LinearLayout layoutSubTitle, viewSearch, viewResults,viewMain;
    Button btnClearMemberID, btnClearAccessCardID, btnClearLastName, btnClearFirstName,
            btnClearMemberCategory, btnClearAssignedLocation;
    EditText txtAssignedLocation, txtFirstName, txtLastName, txtMemberCategory,
            txtMemberID, txtAccessCardID;
    Spinner spMemberAttribute, spMemberAttributeValue, spSelect1, spSelect2;
    SpinnerAdapter spSelection1, spSelection2;
    String checked, unchecked;

    private SimpleStandardAdapter simpleAdapter;
    /**
     * ListIds, ListData and tempList are parallel lists: entry i holds tree node i's id, display
     * name and depth. The tree tasks recreate them in doInBackground and read them in
     * onPostExecute.
     */
    ArrayList<String> ListIds;
    ArrayList<String> ListData;
    private TreeViewList treeView;
    /**
     * Set by the tree tasks when the picker dialog is shown. onClickCheckBox dismisses it, so a
     * tree must have been shown before any check box is handled.
     */
    AlertDialog pwDialog;
    ArrayList<String> tempList;
    SettingsDialog settings;

    /**
     * Tells onClickCheckBox which field gets the picked node: 2 for member category and 3 for
     * assigned location from onTouch, 4 from the member assigned location control. It must be set
     * before the load task starts.
     */
    int selectedControl = 0;
    /**
     * Index of the visible panel, one of VIEW_SEARCH, VIEW_RESULT or VIEW_MAIN. It is written only
     * by SetState and onBackPressed.
     */
    int _state =  0;
    /**
     * Labels of the two columns currently shown in the result list. Rebind maps each label to a
     * field name, and the spinner listeners keep the two labels different.
     */
    String LastSelect1 = "Member ID";
    String LastSelect2 = "Category";
    /**
     * Arrays.asList gives fixed-size lists that allow set but not add or remove. The spinner
     * listeners only swap entries with set, so each list always holds five labels and never offers
     * the label chosen in the other spinner.
     */
    List<String> Values1 = Arrays.asList(new String[] {
            "Member ID",  "First Name", "Last Name", "Tag ID", "Assigned Site"});
    List<String> Values2 = Arrays.asList(new String[] {
            "Category",  "First Name", "Last Name", "Tag ID", "Assigned Site"});

    /**
     * The repositories below are built from this one helper at field initialisation, so they all
     * share its database.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    MemberCategoryRepository memberCategoryRepo = new MemberCategoryRepository(dbHelper);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    MemberRepository memberRepo = new MemberRepository(dbHelper);
    PageLoad pageLoad;
    List<UoM> valueList1;
    List<UoM> titles;
    List<PayScale> payScales;
    /**
     * Member loaded by LoadDefaults and shown by LoadData. It stays null until the first load, and
     * LoadData returns early while it is null.
     */
    Item item;
    Dialog detailsDialog;
    ImageNewAssetsAdapter imageAdapter;
    /**
     * LoadDefaults swaps in a new list here from its worker thread. LoadData therefore builds a
     * new image adapter rather than notifying the old one, which still holds the previous list.
     */
    List<AssetImage> imageList;
    int PowerLevel;
    /**
     * Called by the image adapter for one image: it drops that entry from imageList and refreshes
     * the adapter that reads the same list.
     */
    OnHandleImageListener mImageListener = new OnHandleImageListener() {
        @Override
        public void handleImage(AssetImage imageUri) {
            final Uri uri = imageUri.ImageUri;
            imageList.remove(imageUri);
            imageAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Callback shared by the result, violation, history and skill adapters and by the settings
     * dialog; the id tells which action to take.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int id, List<String> extra) {
            // Id 0 carries the member's row id as its first extra string. Long.valueOf throws
            // NumberFormatException if that string is not a whole number.
            if(id == 0){
                // Details
                Long memberItemRowID = Long.valueOf(extra.get(0));
                new LoadDefaults().execute(memberItemRowID);
            }
            if(id == 1055) {
                Intent intent = new Intent(PeopleViolation.this, AttachmentCapture.class);
                startActivity(intent);
            }else if(id == CODES.REQUEST_SETTINGS){
                SCAN_MODE = settings.SCAN_MODE;
                PowerLevel = settings.Powerlevel;

                dbHelper.setValue(DatabaseHelper.SettingKey.ScanMode, String.valueOf(SCAN_MODE));
                dbHelper.setValue(DatabaseHelper.SettingKey.PowerLevel, String.valueOf(PowerLevel));
            }
        }
    };

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_safety_violation);

        ExceptionHandler.Set(this);
        // Integer.valueOf throws NumberFormatException when a stored value is missing or not
        // numeric, which stops onCreate. Boolean.valueOf yields false for anything other than
        // "true", in any letter case.
        READER_TYPE = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.RFIDReader));
        SCAN_MODE = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.ScanMode));
        PowerLevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));

        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        lblTitle = (TextView)findViewById(R.id.lblTitle);
        lblSubTitle = (TextView)findViewById(R.id.lblSubTitle);
        btnOptions = (Button)findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(this);
        btnReaderState = (Button)findViewById(R.id.btnReaderState);
        btnReaderState.setOnClickListener(this);
        // The tag "OFF" or "ON" decides whether the reader button connects or disconnects in
        // onClick; displayReaderState rewrites it whenever the connection changes.
        btnReaderState.setTag("OFF");

        lblTotalFound = (TextView)findViewById(R.id.lblTotalFound);

        txtMemberID = (EditText)findViewById(R.id.txtMemberID);
        // Each watcher shows its clear button only while the field holds text. Its button hides
        // itself again in onClick after emptying the field.
        txtMemberID.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                btnClearMemberID.setVisibility(txtMemberID.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        txtAccessCardID = (EditText)findViewById(R.id.txtAccessCardID);
        txtAccessCardID.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                btnClearAccessCardID.setVisibility(txtAccessCardID.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        txtLastName = (EditText)findViewById(R.id.txtLastName);
        txtLastName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                btnClearLastName.setVisibility(txtLastName.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        txtFirstName = (EditText)findViewById(R.id.txtFirstName);
        txtFirstName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                btnClearFirstName.setVisibility(txtFirstName.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtMemberCategory = (EditText)findViewById(R.id.txtMemberCategory);
        // Category and location use touch instead of click, and onTouch consumes the event, so
        // tapping these fields opens the tree picker rather than starting normal text editing.
        txtMemberCategory.setOnTouchListener(this);
        txtAssignedLocation = (EditText)findViewById(R.id.txtAssignedLocation);
        txtAssignedLocation.setOnTouchListener(this);

        spMemberAttribute = (Spinner)findViewById(R.id.spMemberAttribute);
        spMemberAttributeValue = (Spinner)findViewById(R.id.spMemberAttributeValue);

        spSelect1 = (Spinner)findViewById(R.id.spSelect1);
        spSelection1 = new SpinnerAdapter(this, R.layout.datarow_spinner, Values1);
        spSelect1.setAdapter(spSelection1);
        spSelect1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner reports a selection when its adapter is first laid out. The adapter's
                // init flag swallows that first call, so the swap and Rebind run only for
                // selections the user makes.
                if(spSelection1.init)
                    spSelection1.init =false;
                else
                {
                    spSelection1.selected = position;
                    String selected  = spSelection1.getItem(position);
                    // Example: with columns Member ID and Category, picking First Name here finds
                    // First Name at index 1 of Values2 and writes Member ID there. Values2 becomes
                    // Category, Member ID, Last Name, Tag ID, Assigned Site, so each spinner still
                    // omits the other's choice. The picked label is always present in Values2
                    // because Values2 lacks only the label shown in this spinner.
                    int i = spSelection2.getPosition(selected);
                    Values2.set(i, LastSelect1);
                    spSelection2.notifyDataSetChanged();
                    LastSelect1 = selected;
                    Rebind(LastSelect1,LastSelect2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spSelect2 = (Spinner)findViewById(R.id.spSelect2);
        spSelection2 = new SpinnerAdapter(this, R.layout.datarow_spinner, Values2);
        spSelect2.setAdapter(spSelection2);
        spSelect2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(spSelection2.init)
                    spSelection2.init =false;
                else
                {
                    spSelection2.selected = position;
                    String selected  = spSelection2.getItem(position);
                    // Mirror of the first spinner's swap: the label just picked here is replaced
                    // in Values1 by the previous second-column label, then both columns are
                    // rebound.
                    int i = spSelection1.getPosition(selected);
                    Values1.set(i, LastSelect2);
                    spSelection1.notifyDataSetChanged();
                    LastSelect2 = selected;
                    Rebind(LastSelect1,LastSelect2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        layoutSubTitle = (LinearLayout)findViewById(R.id.layoutSubTitle);
        viewSearch = (LinearLayout)findViewById(R.id.viewSearch);
        viewResults = (LinearLayout)findViewById(R.id.viewResults);
        viewMain = (LinearLayout)findViewById(R.id.viewMain);

        btnClearMemberID = (Button)findViewById(R.id.btnClearMemberID);
        btnClearMemberID.setOnClickListener(this);
        btnClearAccessCardID = (Button)findViewById(R.id.btnClearAccessCardID);
        btnClearAccessCardID.setOnClickListener(this);
        btnClearLastName = (Button)findViewById(R.id.btnClearLastName);
        btnClearLastName.setOnClickListener(this);
        btnClearFirstName  = (Button)findViewById(R.id.btnClearFirstName);
        btnClearFirstName.setOnClickListener(this);
        btnClearMemberCategory = (Button)findViewById(R.id.btnClearMemberCategory);
        btnClearMemberCategory.setOnClickListener(this);
        btnClearAssignedLocation = (Button)findViewById(R.id.btnClearAssignedLocation);
        btnClearAssignedLocation.setOnClickListener(this);

        btnSearch = (Button)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);
        btnClearSearch = (Button)findViewById(R.id.btnClearSearch);
        btnClearSearch.setOnClickListener(this);

        lstResult = (ListView)findViewById(R.id.lstResult);

        tabHost=(TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        //Tab 1
        TabHost.TabSpec spec1=tabHost.newTabSpec("Violation");
        spec1.setIndicator("Violation");
        spec1.setContent(R.id.tabViolation);
        //Tab 2
        TabHost.TabSpec spec2=tabHost.newTabSpec("History");
        spec2.setIndicator("History");
        spec2.setContent(R.id.tabHistory);
        //Tab 3
        TabHost.TabSpec spec3=tabHost.newTabSpec("Training");
        spec3.setIndicator("Training");
        spec3.setContent(R.id.tabTraining);

        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);

        // Gives every tab the unselected background and lets its title wrap and centre across the
        // tab's full height.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected));
            View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
            if (tabView != null) {
                View tv = tabView.findViewById(android.R.id.title);
                if (tv instanceof TextView) {
                    TextView tabTextView = (TextView) tv;
                    tabTextView.setGravity(Gravity.CENTER);
                    tabTextView.setSingleLine(false);
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    tv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        }

        // The change listener fires only on later changes, so the first tab is highlighted here by
        // hand.
        tabHost.getTabWidget().setCurrentTab(0);
        tabHost.getTabWidget().getChildAt(0).setBackground(getResources().getDrawable(R.drawable.tab_selected));

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Clears every highlight before marking the current tab, so exactly one tab shows
                // the selected background.
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_not_selected));
                }
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected));
            }
        });

        lblPlus = (TextView)findViewById(R.id.lblPlus);
        lblPlus.setOnClickListener(this);
        lblAddViolation = (TextView)findViewById(R.id.lblAddViolation);
        lblAddViolation.setOnClickListener(this);
        lblMemberID = (TextView)findViewById(R.id.lblMemberID);
        lblMobile = (TextView)findViewById(R.id.lblMobile);
        lblEmail = (TextView)findViewById(R.id.lblEmail);

        btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        lstViolations = (ListView)findViewById(R.id.lstViolations);
        lstHistory = (ListView)findViewById(R.id.lstHistory);
        lstSkills = (ListView)findViewById(R.id.lstSkills);

        // imageList starts empty and is shared with the adapter, so removals made by
        // mImageListener show up after notifyDataSetChanged.
        lstImages = (HorizontalListView)findViewById(R.id.lstImages);
        imageList =new ArrayList<>();
        imageAdapter = new ImageNewAssetsAdapter(this, R.layout.image_add_new, mImageListener, imageList);
        lstImages.setAdapter(imageAdapter);

        // An RFBlaster already kept in sharedRespository is reused with createReader; otherwise a
        // new one is built. In both cases its messages are routed to mGenericModelHandler.
        if (READER_TYPE == CODES.RFBlaster) {
            mReader = sharedRespository.RFBlasterDevice;
            if (mReader == null)
                mReader = new RFBlaster(this);
            else {
                mReader.createReader();
            }

            mReader.setHandler(mGenericModelHandler);
            // Reads the reader's power gain range once, right after the reader is set up.
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();

            // The RFBlaster path shows the reader state here, while the TSL path does so in
            // onResume.
            displayReaderState();
        }
        else {
            boolean isNew = true;
            // The shared TSL reader is reused only when calling isConnected on its commander
            // throws nothing; the call's result is not read. Any exception, or no shared device at
            // all, leaves isNew true and a new TSLReader is built.
            if(sharedRespository.TSLDevice != null){
                AsciiCommander commander = sharedRespository.TSLDevice.getCommander();
                try {
                    commander.isConnected();
                    isNew = false;
                }catch (Exception e){}
            }
            if (isNew)
                tslReader = new TSLReader(this, false);
            else {
                tslReader = sharedRespository.TSLDevice;
                tslReader.changeContext(this);
            }

            AsciiCommander commander = tslReader.getCommander();
            // Responders are attached before the inventory model takes the commander, and the
            // model reports to the same handler as the RFBlaster path.
            commander.addResponder(new LoggerResponder());
            commander.addSynchronousResponder();
            mModel = new InventoryModel();
            mModel.setCommander(tslReader.getCommander());
            mModel.setHandler(mGenericModelHandler);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Turns off the model and the commander broadcast receiver while the screen is hidden,
        // undoing what onResume turns on.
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
            // Registers for the TSL commander's state-change broadcast, so any connect or
            // disconnect refreshes the title and the reader button while the screen is visible.
            LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
            displayReaderState();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The device lists opened by btnReaderState answer here: 1 to 3 belong to
        // ATRfidManager, 20 to TSLReader.selectDevice.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                ATRfidManager.onActivityResult(requestCode, resultCode, data);
                break;
            // The TSL device picker's answer connects only when the user confirmed a device; a
            // cancelled picker leaves the reader as it was.
            case TSLReader.REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == RESULT_OK)
                    tslReader.connectToDevice(data, false);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clear the commander reference for the responder; as in onCreate, every type but 5000
        // has the TSL reader.
        if (READER_TYPE != CODES.RFBlaster)
            tslReader.getCommander().clearResponders();
        else
            mReader.destroyReader();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only ACTION_DOWN starts a load, so a single tap does not also start loads for its move and
     * up events. Returning true for every touch on these fields keeps the default touch handling
     * from running.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        if (v.getId() == R.id.txtMemberCategory && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 2;
            new LoadCategories().execute();
        } else if (v.getId() == R.id.txtAssignedLocation && action == MotionEvent.ACTION_DOWN) {
            selectedControl = 3;
            new LoadLocations().execute();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOptions) {
            // The dialog starts from the current power and scan mode. Its choices come back
            // through mClickListener with CODES.REQUEST_SETTINGS.
            settings = new SettingsDialog(PowerLevel, SCAN_MODE, mClickListener);
            if(READER_TYPE == CODES.RFBlaster)
                settings.initRFBlaster(mReader);
            else
                settings.initTSLReader(tslReader, mModel);

            settings.create(this, v);
        }else if (v.getId() == R.id.btnClearMemberID){
            txtMemberID.setText("");
            btnClearMemberID.setVisibility(View.GONE);
        }else if (v.getId() == R.id.btnClearAccessCardID){
            txtAccessCardID.setText("");
            btnClearAccessCardID.setVisibility(View.GONE);
        }else if (v.getId() == R.id.btnClearLastName){
            txtLastName.setText("");
            btnClearLastName.setVisibility(View.GONE);
        }else if (v.getId() == R.id.btnClearFirstName){
            txtFirstName.setText("");
            btnClearFirstName.setVisibility(View.GONE);
        }else if (v.getId() == R.id.btnClearMemberCategory){
            txtMemberCategory.setText("");
            txtMemberCategory.setTag(null);
            btnClearMemberCategory.setVisibility(View.GONE);
            spMemberAttribute.setAdapter(null);
            spMemberAttributeValue.setAdapter(null);
            spMemberAttributeValue.setTag(null);
        }else if (v.getId() == R.id.btnClearAssignedLocation){
            txtAssignedLocation.setText("");
            txtAssignedLocation.setTag(null);
            btnClearAssignedLocation.setVisibility(View.GONE);
        }else if (v.getId() == R.id.btnSearchPeople){
            SetState(VIEW_SEARCH);
            ClearState(VIEW_SEARCH);
        }else if (v.getId() == R.id.btnSearch){
            new Search().execute();
        }else if (v.getId() == R.id.btnClearSearch){
            ClearState(VIEW_SEARCH);
        }else if (v.getId() == R.id.btnMemberAssignedLocation || v.getId() == R.id.lblMemberAssignedLocation){
            selectedControl = 4;
            new LoadLocations().execute();
        }else if (v.getId() == R.id.lblPlus || v.getId() == R.id.lblAddViolation){
            // Opens a full-screen, untitled dialog listing seven fixed violation types through
            // ViolatonList. The adapter gets an empty selection list, mClickListener and the popup
            // itself, and the dialog's Save button only closes it.
            final Dialog popup = new Dialog(this,  android.R.style.Theme_DeviceDefault);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater factory = LayoutInflater.from(this);
            View view = factory.inflate(R.layout.dialog_select_violation, null);
            TextView lblTitle = (TextView)view.findViewById(R.id.lblTitle);
            lblTitle.setText("Select a Violation Type");

            ListView lstItems = (ListView)view.findViewById(R.id.lstItems);
            List<String> list = Arrays.asList(new String[] {
                    "No Hardhat",  "No Safety Belt",
                    "No Safety Boots",  "No Safety Vest",
                    "No Safety Rope",  "No Safety Gloves",
                    "No Safety Goggles"});

            ViolatonList adapter = new ViolatonList(this, new ArrayList<String>(), list, mClickListener, popup);
            lstItems.setAdapter(adapter);

            Button btnSave = (Button) view.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
            popup.setContentView(view);
            popup.setCancelable(true);
            popup.show();
        } else if (v.getId() == R.id.btnReaderState){

            // The button's tag decides the action: "OFF" opens the device picker for the active
            // reader type, and any other tag disconnects the current device.
            if(READER_TYPE == CODES.TSLReader){
                if(btnReaderState.getTag().toString().equals("OFF"))
                    tslReader.selectDevice();
                else
                    tslReader.disconnectDevice();
            } else {
                if(btnReaderState.getTag().toString().equals("OFF"))
                    ATRfidManager.openDeviceListActivity(this);
                else
                    mReader.getReader().disconnectDevice();
            }
        } else if (v.getId() == R.id.btnSave){

        }
    }

    /**
     * Maps each column label to a member field name. A label matching none of the tests, such as
     * Assigned Site, maps to CurrentLocation. For example, Member ID and Category give ItemId and
     * ItemTypeName.
     */
    public void Rebind(String item1, String item2){
        String bind1 = "ItemId";
        if (item1.equals("Member ID"))
            bind1 = "ItemId";
        else if (item1.equals("Category"))
            bind1 = "ItemTypeName";
        else if (item1.equals("First Name"))
            bind1 = "FirstName";
        else if (item1.equals("Last Name"))
            bind1 = "LastName";
        else if (item1.equals("Tag ID"))
            bind1 = "AccessCardId";
        else
            bind1 = "CurrentLocation";

        String bind2 = "ItemId";
        if (item2.equals("Member ID"))
            bind2 = "ItemId";
        else if (item2.equals("Category"))
            bind2 = "ItemTypeName";
        else if (item2.equals("First Name"))
            bind2 = "FirstName";
        else if (item2.equals("Last Name"))
            bind2 = "LastName";
        else if (item2.equals("Tag ID"))
            bind2 = "AccessCardId";
        else
            bind2 = "CurrentLocation";

        MemberSearchList memberList;
        // Reads back the rows that Search stored under view id 8 with the Search status and shows
        // them in the two chosen columns through a new adapter.
        memberList = new MemberSearchList(PeopleViolation.this,memberRepo.SelectByViewID_MemberStatus(8, bind1, bind2, Member.MemberStatus.Search),0, mClickListener);
        lstResult.setAdapter(memberList);
    }

    public void LoadData(){
        // Runs only after LoadDefaults has set item; without a loaded member it does nothing.
        if(item == null) return;

        // Missing name parts are skipped, and the middle and last names get a leading space. For
        // example, first "A", no middle name and last "B" give "A B".
        String name = "";
        name += item.FirstName == null ? "" : item.FirstName;
        name += item.MiddleName == null ? "" : " " + item.MiddleName;
        name += item.LastName == null ? "" : " " + item.LastName;
        lblTitle.setText(name);
        lblMemberID.setText(item.ItemId);

        // LoadDefaults always sets item.info, so only its fields need null checks; a missing phone
        // or email is shown as "-".
        lblMobile.setText(item.info.MobilePhone == null ? "-" : item.info.MobilePhone);
        lblEmail.setText(item.info.Email == null ? "-" : item.info.Email);

        // A new adapter is needed because LoadDefaults replaced imageList; the adapter built in
        // onCreate still holds the old list.
        imageAdapter = new ImageNewAssetsAdapter(this, R.layout.image_add_new, mImageListener, imageList);
        lstImages.setAdapter(imageAdapter);
        lstImages.setVisibility(View.GONE);
        lstImages.setVisibility(View.VISIBLE);

        lstViolations.setAdapter(new ViolationsAdapter(this, Arrays.asList(new String[] {
                "No Safety Belt",  "No Safety Boots",
                "No Safety Gloves",  "Entering Hazardous Area"
        }), mClickListener));

        lstHistory.setAdapter(new ViolationHistoryAdapter(this, Arrays.asList(new String[] {
                "No Safety Belt",  "No Safety Boots",
                "No Safety Gloves",  "Entering Hazardous Area"
        }), mClickListener));

        // LoadDefaults always gives item.skills a list, empty when no skill response was parsed.
        lstSkills.setAdapter(new MemberSkillAdapter(this, item.skills, mClickListener));

        // Each loaded member opens on the first tab, Violation.
        tabHost.setCurrentTab(0);
    }

    public void ClearState(int view){
        // Acts on the stored _state; callers run SetState first so that the right panel is reset.
        switch(_state){
            case VIEW_SEARCH:
                // Nulling the category, attribute value and location tags matters as much as
                // clearing the text, because Search sends a filter only when the matching tag is
                // not null.
                txtMemberID.setText("");
                txtAccessCardID.setText("");
                txtLastName.setText("");
                txtFirstName.setText("");
                txtMemberCategory.setText("");
                txtMemberCategory.setTag(null);
                btnClearMemberCategory.setVisibility(View.GONE);
                spMemberAttribute.setAdapter(null);
                spMemberAttribute.setTag(null);
                spMemberAttributeValue.setAdapter(null);
                spMemberAttributeValue.setTag(null);
                txtAssignedLocation.setText("");
                txtAssignedLocation.setTag(null);
                btnClearAssignedLocation.setVisibility(View.GONE);
                break;
            case VIEW_RESULT:

                // On the result panel, resetting just shows the stored search rows again with the
                // current column choices.
                Rebind(LastSelect1,LastSelect2);
                break;
            case VIEW_MAIN:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Steps one panel back: main 2 goes to result 1, and result 1 goes to search 0. Back on
        // the search panel closes the activity.
        if(_state > 0)
        {
            if (_state == 1)
                _state = 0;
            else
                _state = _state - 1;
            SetState(_state);
        }
        else
        {
            finish();
        }
    }

    public void onClickCheckBox(View v){
        // Receives the picked tree row, whose tag holds a NodeInfo. The tree dialogs' cancel
        // handler also passes sharedRespository.view, which the tree tasks set to null before
        // building, so a cancel with nothing stored returns here.
        if(v == null)
            return;

        SimpleStandardAdapter.NodeInfo nInfo = (SimpleStandardAdapter.NodeInfo)v.getTag();
        // The dialog is closed before the pick is applied, whichever field receives it.
        pwDialog.dismiss();
        switch (selectedControl){
            case 1:
                break;
            case 2:
                txtMemberCategory.setText(nInfo.name);
                // The tag carries the category id that LoadAttributes and Search read, while the
                // text only shows the name.
                txtMemberCategory.setTag(nInfo.id);
                btnClearMemberCategory.setVisibility(View.VISIBLE);

                // Starts after the tag is set, because LoadAttributes reads the category id from
                // txtMemberCategory's tag.
                new LoadAttributes().execute();
                break;
            case 3:
                txtAssignedLocation.setText(nInfo.name);
                txtAssignedLocation.setTag(nInfo.id);
                btnClearAssignedLocation.setVisibility(View.VISIBLE);
                break;
            case 4:
                break;
        }
    }

    /**
     * Shows the connected device name or "Disconnected" as the title. When a reader is connected
     * it pushes the stored settings to it and publishes both reader objects in sharedRespository
     * for other screens. It also sets the reader button's colour and "ON" or "OFF" tag.
     */
    private void displayReaderState() {
        String title;
        boolean connected = false;
        if (READER_TYPE == CODES.RFBlaster) {
            title = "Reader: " + (mReader.IsConnected ? mReader.getReader().getAddress() : "Disconnected");
            connected = mReader.IsConnected;

            if(connected)
            {
                // Reapplied on every call, so after any reconnect the RFBlaster again has key
                // action, continuous mode, the stored power gain and the mode taken from
                // SCAN_MODE.
                try {
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(true);
                    mReader.setPowerGain(PowerLevel);
                    mReader.ChangeMode(!SCAN_MODE);
                } catch (ATRfidReaderException e) {
                    // A reader exception is only printed; the title and button state are still
                    // updated below.
                    e.printStackTrace();
                }
            }
        } else{
            title = "Reader: " + (tslReader.getCommander().isConnected() ? tslReader.getCommander().getConnectedDeviceName() : "Disconnected");
            connected = tslReader.getCommander().isConnected();
            if(connected){
                // For a connected TSL reader, the stored power level is written into the model's
                // command and sent with updateConfiguration.
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        }

        setTitle(title);
        if (connected) {
            // Both shared references are written whatever the reader type. The one for the unused
            // type is whatever this activity holds for it, which is null if it was never created.
            sharedRespository.RFBlasterDevice = mReader;
            sharedRespository.TSLDevice = tslReader;

            btnReaderState.setTextColor(getResources().getColor(R.color.bluetooth_active)) ;
            btnReaderState.setTag("ON");
        }else {
            btnReaderState.setTextColor(getResources().getColor(R.color.white)) ;
            btnReaderState.setTag("OFF");
        }
    }

    /**
     * For a connected RFBlaster, continuous mode follows the argument; SetState passes false when
     * the search panel opens. For a connected TSL reader, only the output power is reapplied. A
     * disconnected reader is left as it is.
     */
    private void changeMode(boolean isScanMode) {
        if (READER_TYPE == CODES.RFBlaster) {
            if(mReader.IsConnected)
            {
                try {
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(isScanMode);
                } catch (ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }
        }else{
            if(tslReader.getCommander().isConnected()){
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        }
    }

    public void SetState(int view){
        // _state is stored before the panels change, so ClearState and the reader handler see the
        // new panel.
        _state = view;
        switch(_state){
            case VIEW_SEARCH:
                lblTitle.setText(getString(R.string.PeopleSafetyViolation));
                lblSubTitle.setText(getString(R.string.SearchTitle));
                layoutSubTitle.setVisibility(View.VISIBLE);
                viewSearch.setVisibility(View.VISIBLE);
                viewResults.setVisibility(View.GONE);
                // Entering the search panel takes the RFBlaster out of continuous mode.
                changeMode(false);
                break;
            case VIEW_RESULT:
                lblTitle.setText(getString(R.string.PeopleSafetyViolation));
                lblSubTitle.setText(getString(R.string.SelectToContinue));
                layoutSubTitle.setVisibility(View.VISIBLE);

                layoutSubTitle.setVisibility(View.GONE);
                viewSearch.setVisibility(View.GONE);
                viewResults.setVisibility(View.VISIBLE);
                viewMain.setVisibility(View.GONE);
                break;
            case VIEW_MAIN:
                layoutSubTitle.setVisibility(View.GONE);
                viewResults.setVisibility(View.GONE);
                viewMain.setVisibility(View.VISIBLE);
                break;
        }
    }

    // load the child values
    public void PopulateAssetTypeTree(String pid, int val){
        // Adds the children of pid in depth-first preorder, each with depth val plus one and each
        // followed at once by its own subtree. For example, root A with children B and C, where B
        // has child D, yields the order A, B, D, C and depths 0, 1, 2, 1. The tree builder needs
        // exactly this order.
        List<MemberCategory> data = memberCategoryRepo.getMemberCategoryByParentID(pid);
        int position = val + 1;
        for(MemberCategory cn : data) {
            // add to the tree parent first
            tempList.add(String.valueOf(position));
            ListIds.add(String.valueOf(cn.id));
            ListData.add(cn.name);
            PopulateAssetTypeTree(String.valueOf(cn.id), position);

        }
    }

    /**
     * Same preorder walk as the category tree, but over locations: each location's depth, id and
     * name go into the three parallel lists just before its children.
     */
    public void PopulateLocationTree(String pid, int val){
        List<inv_Location> list = locationRepo.SelectByLocationParentId(String.valueOf(pid));
        int position = val + 1;
        for(inv_Location loc : list){
            // add to the tree parent first
            tempList.add(String.valueOf(position));
            ListIds.add(String.valueOf(loc.Id));
            ListData.add(loc.Name);
            PopulateLocationTree(String.valueOf(loc.Id), position);

        }
    }

    void BindSpecifications(List<Attribute> items){
        // Puts a "Select" placeholder with RowId -1 at position 0 ahead of the server's
        // attributes.
        List<Attribute> data = new ArrayList<>();
        Attribute item = new Attribute();
        item.RowId = -1L;
        item.SpecificationName = "Select";
        data.add(item);
        data.addAll(items);

        final SpecificationAdapter specificationAdapter = new SpecificationAdapter(this,
                android.R.layout.simple_spinner_item, data);
        spMemberAttribute.setAdapter(specificationAdapter);
        spMemberAttribute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback after the adapter is attached is skipped through init. A
                // later choice stores the attribute's RowId in the spinner tag, which
                // LoadAttributeValues reads, so the placeholder sends -1.
                if (specificationAdapter.init)
                    specificationAdapter.init = false;
                else {
                    specificationAdapter.selected = position;
                    Attribute item = specificationAdapter.getItem(position);
                    spMemberAttribute.setTag(item.RowId);
                    new LoadAttributeValues().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A new attribute list empties the value spinner and its tag, so no value from a previous
        // attribute stays selected for Search.
        spMemberAttributeValue.setAdapter(null);
        spMemberAttributeValue.setTag(null);
    }

    void BindSpecificationValues(List<AttributeValue> items){
        // Like BindSpecifications, puts a "Select" placeholder with RowId -1 first.
        List<AttributeValue> data = new ArrayList<>();
        AttributeValue item = new AttributeValue();
        item.RowId = -1L;
        item.SpecificationValue = "Select";
        data.add(item);
        data.addAll(items);

        final SpecificationValueAdapter specificationAdapter = new SpecificationValueAdapter(this,
                android.R.layout.simple_spinner_item, data);
        spMemberAttributeValue.setTag(null);
        spMemberAttributeValue.setAdapter(specificationAdapter);
        spMemberAttributeValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (specificationAdapter.init)
                    specificationAdapter.init = false;
                else {
                    specificationAdapter.selected = position;
                    AttributeValue item = specificationAdapter.getItem(position);
                    // Choosing the placeholder at position 0 clears the tag. Search sends the
                    // attribute filter only while this tag is not null.
                    spMemberAttributeValue.setTag(position == 0 ? null : item.RowId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Refreshes the local member category table from the server, then starts
     * BuildMemberCategoryTree to show the picker. Any other outcome is shown as a toast.
     */
    private class LoadCategories extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PeopleViolation.this, 5);
        String serverStatus;
        int type;

        public LoadCategories(){
            serverStatus = "";
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only the exact text "Sync Complete" leads to the tree. Every other status, including
            // the text of a caught exception, is shown as a toast, and the loading dialog closes
            // in both cases.
            if (serverStatus.equals("Sync Complete")) {
                new BuildMemberCategoryTree().execute();
            } else
                Utils.ShowToast(PeopleViolation.this, serverStatus);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(final Void... args) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // Continues when Wi-Fi or mobile data is connected; otherwise the
                // task stops with a message.
                if(!mWifi.isConnected() && (mobile == null || !mobile.isConnected())){
                    serverStatus = "No connectivity with the server";
                    return null;
                }

                serverStatus = "";
                publishProgress(1);

                WebService glService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/GetMemberTypes/");
                glService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

                GeneralRequest request = new GeneralRequest();
                // webInvoke returns the response body as text. A body containing "File or
                // directory not found" or equal to "{}" ends the task with a message before any
                // parsing.
                String jsonData = glService.webInvoke("POST", request);
                if (jsonData.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (jsonData.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                Type type = new TypeToken<GeneralResponse>(){}.getType();
                Gson gson = new Gson();
                GeneralResponse response = gson.fromJson(jsonData,type);

                // A status other than 200 ends the task with the server's message prefixed by "*".
                if(response.status != 200)
                {
                    serverStatus = "*" + response.message;
                    return null;
                } else {
                    // The local table is replaced only when the server sends at least one
                    // category. An empty or missing list keeps the old rows and still reports
                    // "Sync Complete".
                    if(response.itemTypes != null && response.itemTypes.ItemTypes.size() != 0){
                        publishProgress(2);
                        memberCategoryRepo.Delete();
                        memberCategoryRepo.Create(response.itemTypes.ItemTypes);
                    }
                }
                serverStatus = "Sync Complete";
            }catch (Exception e){
                serverStatus = e.toString();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if(values[0] == 1){
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 2){
                dialog.setTitleText("Loading");
                dialog.setContentText("Member Categories...");
            }
        }
    }

    /**
     * Location counterpart of LoadCategories: it refreshes the local location table and, on "Sync
     * Complete", starts BuildLocationTree.
     */
    private class LoadLocations extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PeopleViolation.this, 5);
        String serverStatus;
        int type;

        public LoadLocations(){
            serverStatus = "";
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                new BuildLocationTree().execute();
            } else
                Utils.ShowToast(PeopleViolation.this, serverStatus);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(final Void... args) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if(!mWifi.isConnected() && (mobile == null || !mobile.isConnected())){
                    serverStatus = "No connectivity with the server";
                    return null;
                }

                serverStatus = "";
                publishProgress(1);

                WebService glService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/Get/");
                glService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

                GeneralRequest gRequest = new GeneralRequest();
                String jsonData = glService.webInvoke("POST", gRequest);

                if (jsonData.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (jsonData.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                Type type = new TypeToken<GeneralResponse>(){}.getType();
                Gson gson = new Gson();
                // Unlike the category task, the response status is not checked here; the table is
                // replaced whenever the Location list is not empty, and otherwise the old rows
                // stay.
                GeneralResponse response = gson.fromJson(jsonData,type);

                if(response.Location != null && response.Location.size() != 0){
                    publishProgress(2);

                    locationRepo.Delete();
                    locationRepo.Create(response.Location);
                }
                serverStatus = "Sync Complete";
            }catch (Exception e){
                serverStatus = e.toString();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if(values[0] == 1){
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 2){
                dialog.setTitleText("Loading");
                dialog.setContentText("Locations...");
            }
        }
    }

    /**
     * Asks the server for the attributes of the picked category and, on success, fills
     * spMemberAttribute through BindSpecifications.
     */
    private class LoadAttributes extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PeopleViolation.this, 5);
        String serverStatus;
        List<Attribute> items;

        public LoadAttributes(){
            serverStatus = "";
            items = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                // An empty result still reaches BindSpecifications, which then offers only the
                // "Select" placeholder.
                BindSpecifications(items);
            } else
                Utils.ShowToast(PeopleViolation.this, serverStatus);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(final Void... args) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if(!mWifi.isConnected() && (mobile == null || !mobile.isConnected())){
                    serverStatus = "No connectivity with the server";
                    return null;
                }

                serverStatus = "";
                publishProgress(1);

                WebService glService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/GetAttributesByMemberType/");
                glService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

                GeneralRequest request = new GeneralRequest();
                // Reads the category id that onClickCheckBox put in the field's tag before
                // starting this task. A null tag would throw, and the exception text would become
                // the status.
                request.MemberTypeID= Long.valueOf(txtMemberCategory.getTag().toString());

                String jsonData = glService.webInvoke("POST", request);
                if (jsonData.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (jsonData.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                Type type = new TypeToken<GeneralResponse>(){}.getType();
                Gson gson = new Gson();
                GeneralResponse response = gson.fromJson(jsonData,type);

                if(response.specification != null && response.specification.size() != 0){
                    publishProgress(2);
                    items.addAll(response.specification);
                }
                serverStatus = "Sync Complete";
            }catch (Exception e){
                serverStatus = e.toString();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if(values[0] == 1){
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 2){
                dialog.setTitleText("Loading");
                dialog.setContentText("Attributes...");
            }
        }
    }

    /**
     * Asks the server for the values of the chosen attribute and fills spMemberAttributeValue
     * through BindSpecificationValues.
     */
    private class LoadAttributeValues extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PeopleViolation.this, 5);
        String serverStatus;
        List<AttributeValue> items;

        public LoadAttributeValues(){
            serverStatus = "";
            items = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                BindSpecificationValues(items);
            } else
                Utils.ShowToast(PeopleViolation.this, serverStatus);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(final Void... args) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if(!mWifi.isConnected() && (mobile == null || !mobile.isConnected())){
                    serverStatus = "No connectivity with the server";
                    return null;
                }

                serverStatus = "";
                publishProgress(1);

                WebService glService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/GetAttributeValueByAttributeID/");
                glService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

                GeneralRequest request = new GeneralRequest();
                // The attribute's RowId comes from the tag set by the attribute spinner's listener
                // just before this task started.
                request.MemberAttributeID= Long.valueOf(spMemberAttribute.getTag().toString());

                String jsonData = glService.webInvoke("POST", request);
                if (jsonData.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (jsonData.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                Type type = new TypeToken<GeneralResponse>(){}.getType();
                Gson gson = new Gson();
                GeneralResponse response = gson.fromJson(jsonData,type);

                if(response.specificationValues != null && response.specificationValues.size() != 0){
                    publishProgress(2);
                    items.addAll(response.specificationValues);
                }
                serverStatus = "Sync Complete";
            }catch (Exception e){
                serverStatus = e.toString();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if(values[0] == 1){
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 2){
                dialog.setTitleText("Loading");
                dialog.setContentText("Attribute Values...");
            }
        }
    }

    /**
     * Sends the filled search fields to the server, stores the members it returns under view id 8,
     * and then shows the result panel with the match count.
     */
    private class Search extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PeopleViolation.this, 5);
        List<Member> items;
        String serverStatus;

        public Search(){
            items = new ArrayList<>();
            serverStatus = "";
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("Sync Complete")) {
                // SetState runs first so the result panel is visible when Rebind fills its list;
                // the count label shows how many members came back.
                SetState(VIEW_RESULT);
                lblTotalFound.setText(String.valueOf(items.size()));
                Rebind(LastSelect1, LastSelect2);
            } else
                Utils.ShowToast(PeopleViolation.this, serverStatus);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(final Void... args) {
            try {
                // drop the previous search results
                memberRepo.DeleteByViewId(8);

                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if(!mWifi.isConnected() && (mobile == null || !mobile.isConnected())){
                    serverStatus = "No connectivity with the server";
                    return null;
                }

                serverStatus = "";
                publishProgress(1);

                WebService glService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/SearchMember/");
                glService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

                SearchRequest request = new SearchRequest();
                // Starts as a search for everyone, and any non-blank field or set tag turns that
                // off. For example, entering only last name "X" sends LastName "X" with
                // IsSearchAll false. Text fields are trimmed, so spaces alone do not count.
                request.IsSearchAll = true;

                if(!txtMemberID.getText().toString().trim().equals("")){
                    request.ItemId = txtMemberID.getText().toString().trim();
                    request.IsSearchAll = false;
                }
                if(!txtAccessCardID.getText().toString().trim().equals("")){
                    request.TagId = txtAccessCardID.getText().toString().trim();
                    request.IsSearchAll = false;
                }
                if(!txtLastName.getText().toString().trim().equals("")){
                    request.LastName = txtLastName.getText().toString().trim();
                    request.IsSearchAll = false;
                }
                if(!txtFirstName.getText().toString().trim().equals("")){
                    request.FirstName = txtFirstName.getText().toString().trim();
                    request.IsSearchAll = false;
                }
                if(txtMemberCategory.getTag() != null){
                    request.ItemTypeId = Long.valueOf(txtMemberCategory.getTag().toString());
                    request.IsSearchAll = false;
                }
                // The attribute's id goes with the picked value's text.
                if(spMemberAttributeValue.getTag() != null){
                    // The attribute id comes from spMemberAttribute's tag, and the selected
                    // AttributeValue's text is sent as the value to match.
                    request.ItemSpecificationTypeID = Long.valueOf(spMemberAttribute.getTag().toString());
                    request.ItemSpecificationValueString = ((AttributeValue) spMemberAttributeValue.getSelectedItem()).SpecificationValue;
                    request.IsSearchAll = false;
                }
                if(txtAssignedLocation.getTag() != null){
                    request.LocationId = Long.valueOf(txtAssignedLocation.getTag().toString());
                    request.IsSearchAll = false;
                }
                String jsonData = glService.webInvoke("POST", request);
                if (jsonData.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (jsonData.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                Type type = new TypeToken<GeneralResponse>(){}.getType();
                Gson gson = new Gson();
                GeneralResponse response = gson.fromJson(jsonData,type);

                // An empty or missing list ends with "No match was found", and the panel stays on
                // search.
                if(response.items == null || response.items.size() == 0){
                    serverStatus = "No match was found";
                    return null;
                }

                publishProgress(2);
                items.addAll(response.items);
                // Stored with view id 8 and the Search status, the same pair that Rebind queries
                // and that the next search deletes.
                memberRepo.CreateSearch(items, 8, Member.MemberStatus.Search);
                serverStatus = "Sync Complete";
            }catch (Exception e){
                serverStatus = e.toString();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if(values[0] == 1){
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 2){
                dialog.setTitleText("Loading");
                dialog.setContentText("Members...");
            }
        }
    }

    /**
     * Loads one member for the main panel through seven sequential POST calls: page load, value
     * lists for parameter types 8 and 11, pay scales, the item, its info and its skills. The first
     * failure ends the task with a message, and fields filled by earlier calls keep their new
     * values.
     */
    private class LoadDefaults extends AsyncTask<Long, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PeopleViolation.this, 5);
        String serverStatus;

        public LoadDefaults(){
            serverStatus = "";
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // LoadData runs before SetState, so the main panel appears already filled.
            if(serverStatus.equals("Sync Complete") ){
                LoadData();
                SetState(VIEW_MAIN);
            } else
                Utils.ShowToast(PeopleViolation.this, serverStatus);

            if (dialog.isShowing()){
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(final Long... ids){
            try {
                // The three lists are reset at the start, so a failed load leaves empty lists
                // rather than the previous member's.
                valueList1 = new ArrayList<>();
                titles = new ArrayList<>();
                payScales = new ArrayList<>();

                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if(!mWifi.isConnected() && (mobile == null || !mobile.isConnected())){
                    serverStatus = "No connectivity with the server";
                    return null;
                }

                serverStatus = "";
                publishProgress(1);

                // page load
                WebService wsPageLoad = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/membermaster/pageLoad/");
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                wsPageLoad.ApiKey = apiKey;

                GeneralRequest gRequest = new GeneralRequest();
                String jsonData = wsPageLoad.webInvoke("POST", gRequest);
                if (jsonData.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (jsonData.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                // One Gson with a custom Date deserializer parses every response in this task.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                Type type = new TypeToken<PageLoad>(){}.getType();
                PageLoad response =  gson.fromJson(jsonData, type);
                if(response.status != 200)
                {
                    serverStatus = "*" + response.message;
                    return null;
                }else {
                    pageLoad = response;
                }

                // selected item values, parameter type 8
                WebService wsSelectedItems = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/");
                GeneralRequest wsRequest = new GeneralRequest();
                wsRequest.paramTypeId = 8;
                wsSelectedItems.ApiKey = apiKey;
                String valueList = wsSelectedItems.webInvoke("POST", wsRequest);
                if (valueList.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (valueList.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                Type responseType = new TypeToken<GeneralResponse>(){}.getType();
                GeneralResponse list = gson.fromJson(valueList,responseType);
                // A missing value list ends the task with the message. An empty list passes, but
                // valueList1 then stays the empty list created above.
                if(list.valueList == null)
                {
                    serverStatus = "*" + list.message;
                    return null;
                }else {
                    if(list.valueList != null && list.valueList.size() != 0){
                        valueList1 = new ArrayList<>();
                        valueList1.addAll(list.valueList);
                    }
                }

                // titles, parameter type 11
                WebService titlesService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/");
                GeneralRequest titlesRequest = new GeneralRequest();
                titlesRequest.paramTypeId = 11;
                titlesService.ApiKey = apiKey;
                valueList = titlesService.webInvoke("POST", titlesRequest);
                if (valueList.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (valueList.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                list = gson.fromJson(valueList,responseType);
                if(list.valueList == null)
                {
                    serverStatus = "*" + list.message;
                    return null;
                }else {
                    if(list.valueList != null && list.valueList.size() != 0){
                        titles = new ArrayList<>();
                        titles.addAll(list.valueList);
                    }
                }

                // pay scales
                WebService payScaleService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/PayScale/getList/");
                payScaleService.ApiKey = apiKey;
                valueList = payScaleService.webInvoke("POST", new GeneralRequest());
                if (valueList.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (valueList.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                Type payScaleResponseType = new TypeToken<DefaultOptionsResponse>(){}.getType();
                DefaultOptionsResponse payScaleResponse = gson.fromJson(valueList,payScaleResponseType);

                if(payScaleResponse.status != 200)
                {
                    serverStatus = "*" + payScaleResponse.message;
                    return null;
                }else {
                    if(payScaleResponse.projects != null && payScaleResponse.projects.size() != 0){
                        // Pay scales arrive in the response's projects list and are appended only
                        // when it is not empty.
                        payScales.addAll(payScaleResponse.projects);
                    }
                }

                // get the item based on the id
                WebService itemService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/LoadItem/");
                GeneralRequest request = new GeneralRequest();
                // The row id passed from mClickListener; this request object is reused for the
                // LoadInfo and skill calls.
                request.itemRowId = ids[0];
                itemService.ApiKey = apiKey;
                jsonData = itemService.webInvoke("POST", request);
                if (jsonData.contains("File or directory not found"))
                {
                    serverStatus = "There appears to be a problem with your internet connection";
                    return null;
                }else if (jsonData.equals("{}"))
                {
                    serverStatus = "No User Found";
                    return null;
                }

                responseType = new TypeToken<GeneralResponse>(){}.getType();
                GeneralResponse gResponse = gson.fromJson(jsonData,responseType);

                if(gResponse.status != 200)
                {
                    serverStatus = "*" + gResponse.message;
                    return null;
                }else {
                    item = gResponse.item;

                    String hostURL = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
                    imageList =new ArrayList<>();
                    for(String img :item.ImageList) {
                        AssetImage image = new AssetImage();
                        image.AssetId = item.ItemId;
                        image.ImageData = hostURL + img.replace("\\u0026", "&").replace("../..", "");
                        image.IsSync = true;

                        imageList.add(image);
                    }

                    // When the member has no images, one entry with AssetId "-1" and just the host
                    // address is added, so the image strip always has at least one item.
                    if (imageList.size() == 0){
                        AssetImage image = new AssetImage();
                        image.AssetId = "-1";
                        image.ImageData = hostURL;
                        image.IsSync = true;

                        imageList.add(image);
                    }

                    // Member Info
                    WebService infoService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/LoadInfo/");
                    infoService.ApiKey = apiKey;
                    jsonData = infoService.webInvoke("POST", request);
                    if (jsonData.contains("File or directory not found"))
                    {
                        serverStatus = "There appears to be a problem with your internet connection";
                        return null;
                    }else if (jsonData.equals("{}"))
                    {
                        serverStatus = "No User Found";
                        return null;
                    }

                    // LoadInfo's body is parsed as an Item and only its info is kept. A null info
                    // becomes an empty ItemInfo so LoadData can read its fields directly.
                    responseType = new TypeToken<Item>(){}.getType();
                    Item infoItem = gson.fromJson(jsonData,responseType);
                    if(infoItem.info == null)
                        item.info = new ItemInfo();
                    else
                        item.info = infoItem.info;

                    // skills
                    WebService skillService= new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberSkill/GetMemberSkillList/");
                    skillService.ApiKey = apiKey;
                    jsonData = skillService.webInvoke("POST", request);
                    if (jsonData.contains("File or directory not found"))
                    {
                        serverStatus = "There appears to be a problem with your internet connection";
                        return null;
                    }else if (jsonData.equals("{}"))
                    {
                        serverStatus = "No User Found";
                        return null;
                    }

                    responseType = new TypeToken<GeneralResponse>(){}.getType();
                    GeneralResponse skillResponse = gson.fromJson(jsonData,responseType);
                    // A null response gives an empty skill list. A response whose skillList is
                    // null makes addAll throw, and the exception text becomes the status.
                    if(skillResponse == null)
                        item.skills = new ArrayList<>();
                    else
                    {
                        item.skills = new ArrayList<>();
                        item.skills.addAll(skillResponse.skillList);
                    }

                }
                serverStatus = "Sync Complete";
            }catch (Exception e){
                serverStatus = e.toString();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if(values[0] == 1){
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }else if(values[0] == 2){
                dialog.setTitleText("Updating");
                dialog.setContentText("Time Slots...");
            }else if(values[0] == 3){
                dialog.setTitleText("Updating");
                dialog.setContentText("Projects...");
            }
        }
    }

    /**
     * Builds the member category picker. doInBackground flattens the local table into the three
     * parallel lists, and onPostExecute turns them into a collapsible tree inside an AlertDialog.
     */
    private class BuildMemberCategoryTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PeopleViolation.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Asset Types");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Node ids are the list indexes 0, 1, 2 and so on, so node i's id and name are
            // ListIds[i] and ListData[i]. sequentiallyAddNextNode takes each node's depth in
            // preorder, and the deepest level plus one is passed to the adapter as the level
            // count.
            manager = new InMemoryTreeStateManager<Long>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
            int i = 0;
            int max = 0;
            for(String treeNode :tempList){
                treeBuilder.sequentiallyAddNextNode((long)i, Integer.valueOf(treeNode));
                if(Integer.valueOf(treeNode) > max)
                    max = Integer.valueOf(treeNode);
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(PeopleViolation.this);
            LayoutInflater factory = LayoutInflater.from(PeopleViolation.this);
            final View view = factory.inflate(R.layout.tree_view, null, false);

            treeView = (TreeViewList)view.findViewById(R.id.mainTreeView);
            builder.setView(view);
            builder.create();
            builder.setOnCancelListener(this);

            // show creates and displays the dialog. The result is kept in pwDialog so
            // onClickCheckBox can dismiss it after a pick.
            pwDialog = builder.show();
            simpleAdapter = new SimpleStandardAdapter(PeopleViolation.this, pwDialog, selected, manager, max + 1, ListIds, ListData);

            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);
            // Collapses every node so that only the top-level entries show at first.
            manager.collapseChildren(null);

            if (this.dialog.isShowing()){
                this.dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void...args){
            // Clears any row stored by an earlier tree, so cancelling this dialog without a pick
            // does nothing.
            sharedRespository.view = null;
            ListIds = new ArrayList<>();
            ListData = new ArrayList<>();
            tempList = new ArrayList<>();

            List<MemberCategory> list = null;
            String parentId = "0";
            list = memberCategoryRepo.getMemberCategoryByParentID(parentId);
            // When no category has parent "0", the root parent id is taken from the third column
            // of the first row of all categories, and with no rows at all it stays "0".
            if (list.size() == 0)
            {
                Cursor c = memberCategoryRepo.getAllMemberCategories();
                if (c.getCount() !=  0) {
                    c.moveToFirst();
                    parentId = c.getString(2);
                }
                c.close();
            }

            list = memberCategoryRepo.getMemberCategoryByParentID(parentId);
            for(MemberCategory cn : list) {
                // add to the tree parent first
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(cn.id));
                ListData.add(cn.name);
                PopulateAssetTypeTree(String.valueOf(cn.id), 0);
            }

            System.gc();
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            onClickCheckBox(sharedRespository.view);
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Location picker, built the same way as the category tree but from locationRepo. On cancel,
     * the row held in sharedRespository.view is applied through onClickCheckBox.
     */
    private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(PeopleViolation.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            manager = new InMemoryTreeStateManager<Long>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
            int i = 0;
            int max = 0;
            for(String treeNode :tempList){
                // Same preorder build as the category tree: index i becomes the node id, and
                // tempList gives its depth.
                treeBuilder.sequentiallyAddNextNode((long)i, Integer.valueOf(treeNode));
                if(Integer.valueOf(treeNode) > max)
                    max = Integer.valueOf(treeNode);
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(PeopleViolation.this);
            LayoutInflater factory = LayoutInflater.from(PeopleViolation.this);
            final View view = factory.inflate(R.layout.tree_view, null, false);

            treeView = (TreeViewList)view.findViewById(R.id.mainTreeView);
            builder.setView(view);
            builder.create();
            builder.setOnCancelListener(this);

            pwDialog = builder.show();
            simpleAdapter = new SimpleStandardAdapter(PeopleViolation.this, pwDialog, selected, manager, max + 1, ListIds, ListData);

            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);
            manager.collapseChildren(null);

            if (this.dialog.isShowing()){
                this.dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void...args){
            sharedRespository.view = null;
            ListIds = new ArrayList<>();
            ListData = new ArrayList<>();
            tempList = new ArrayList<>();

            String parentId = "0";
            List<inv_Location> list = locationRepo.SelectByLocationParentId("0");
            // When no location has parent "0", the first stored location's Parentid is used as the
            // root parent, and with none at all it stays "0".
            if (list.size() == 0){
                List<inv_Location> all = locationRepo.SelectAll();
                if (all.size() != 0)
                    parentId = String.valueOf(all.get(0).Parentid);
            }

           list = locationRepo.SelectByLocationParentId(String.valueOf(parentId));
            for(inv_Location loc : list) {
                // add to the tree parent first
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(loc.Id));
                ListData.add(loc.Name);
                PopulateLocationTree(String.valueOf(loc.Id), 0);
            }
            System.gc();
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            onClickCheckBox(sharedRespository.view);
        }



        @Override
        public void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Receives reader messages on the UI thread through a weak reference to this activity. Any
     * exception in handling, such as a battery text that is not a number, is caught and the
     * message is dropped.
     */
    @SuppressLint("HandlerLeak")
	private final WeakHandler<PeopleViolation> mGenericModelHandler = new WeakHandler<PeopleViolation>(this) {
        /**
         * This method receives the barcode string, status messages and other
         * messages from the UI and COMMAND modules
         */
        @Override
        public void handleMessage(Message msg, PeopleViolation text) {
            try{
                switch (msg.what) {
                    case RFBlaster.MESSAGE_NOTIFICATION:
                        // the message contains a StatusEvent
                        String status = (String) msg.obj;
                        // Status strings are handled by prefix: "ER:" is ignored, "Battery:"
                        // updates an open settings dialog, "BC:" and plain tag codes fill a search
                        // field, and "Inventory" is ignored.
                        if (status.startsWith("ER:")) {
                            // reader errors are ignored
                        } else if (status.startsWith("Battery:")) {
                            // Parses the text after the first colon, so "Battery:75" gives 75.
                            int start = status.indexOf(":");
                            int percentage = Integer.valueOf(status.substring(start + 1));

                            if(settings != null)
                                settings.checkBattery(percentage);
                        } else {
                            // The text after the three-character "BC:" prefix goes into the member
                            // ID or access card field, whichever has focus. It is used only while
                            // the search panel is shown.
                            if (status.startsWith("BC:")) {
                                if(_state == VIEW_SEARCH){
                                    if(txtMemberID.hasFocus()){
                                        txtMemberID.setText(status.substring(3));
                                    }
                                    else if(txtAccessCardID.hasFocus()){
                                        txtAccessCardID.setText(status.substring(3));
                                    }
                                }
                            } else if (status.startsWith("Inventory")) {
                                // inventory summaries are not shown
                            } else {
                                // Other reads are upper-cased, so "abc1" becomes "ABC1", and go
                                // into the focused search field on the search panel only.
                                String code1 = status.toUpperCase();
                                if(_state == VIEW_SEARCH){
                                    if(txtMemberID.hasFocus()){
                                        txtMemberID.setText(code1);
                                    }
                                    else if(txtAccessCardID.hasFocus()){
                                        txtAccessCardID.setText(code1);
                                    }
                                }else if(_state == VIEW_RESULT){

                                }
                            }
                        }

                        break;
                    // Connection status text from the reader is shown as a toast, and the title
                    // and reader button are refreshed.
                    case RFBlaster.STATUS_NOTIFICATION:
                        // Display a Toast message
                        Toast.makeText(PeopleViolation.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        displayReaderState();
                        break;
                }
            }catch (Exception ex){}
        }
    };

    /**
     * Registered only for the TSL reader, between onResume and onPause. It shows the broadcast's
     * reason_key text as a toast and refreshes the reader state.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("reason_key");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            displayReaderState();
        }
    };
}
