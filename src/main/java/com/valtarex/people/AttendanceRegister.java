/*
 * Collects scanned identifiers into tagHash and sends them to a member search endpoint. The
 * identifiers are RFID tags from one of three reader kinds, typed or camera barcodes, and
 * Bluetooth device addresses. The matches are stored locally, and the chosen members and location
 * are then posted to a location update endpoint. Reader events reach notifyHandler through
 * mGenericModelHandler or mEventListener; notifyHandler dedupes them, counts AllCaptured and
 * refreshes the counter. Process runs SearchScan, which moves _state to VIEW_RESULT, and Continue
 * runs Update, which clears the scan and returns to VIEW_SCAN. Locations are picked through
 * LoadLocations, then BuildLocationTree, then onClickCheckBox, which stores the chosen id in
 * btnLocation's tag.
 */
package com.valtarex.people;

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
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.MemberRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.dialogs.SettingsDialog;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.AttendanceUpdateRequest;
import com.valtarex.sync.AttendanceUpdateResponse;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Member;
import com.valtarex.sync.TimeSlot;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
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
import java.text.SimpleDateFormat;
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
 * Also handles the permission result, so a camera request raised from the barcode button can start
 * the scan once access is granted.
 */
public class AttendanceRegister extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    //region Class Variables
    //Local Variables
    private int ENCODING_TYPE;
    /**
     * Loaded from settings. When true, the manual barcode row is hidden, and the reader wrappers
     * receive its negation through ChangeMode.
     */
    private boolean SCAN_MODE = true;

    /**
     * The location tree dialog shown by BuildLocationTree; onClickCheckBox dismisses it once a
     * node has been handled.
     */
    AlertDialog pwDialog;
    private InventoryModel mModel;
    SettingsDialog settings;

    Button btnOptions, btnScanBarcode, btnReaderState, btnLocation,
            btnProcess, btnClear, btnScanBle, btnClearSelection, btnContinue;
    CustomLabel lblCheckAll;
    TextView lblTotalFound, lblTotalSelected, lblScannedTitle, lblScannedValue;
    LinearLayout viewScan, viewResults, layoutBarcode;
    ListView lstResult;
    IconLabel lblNames;
    /**
     * Set to 2 when the tree is opened from the location button, and 2 is the only value
     * onClickCheckBox acts on.
     */
    int selectedControl = 0;

    /**
     * Icon glyph strings for the check-all label; the label's tag, "checked" or "unchecked",
     * records which one is showing.
     */
    String checked, unchecked;
    EditText txtBarcode;
    /**
     * Gate for the barcode debounce: it is false while a 500 ms timer is pending, so keystrokes
     * inside that window are read as one value.
     */
    private boolean isFirst = true;

    /**
     * Row ids of the selected result members. It is assigned by the check-all label, ClearState or
     * a successful SearchScan, then given to MemberSearch and to the repository queries.
     */
    List<String> selections;

    /**
     * Current panel, VIEW_SCAN or VIEW_RESULT. notifyHandler ignores reader tags and barcodes
     * while it is VIEW_RESULT, and onBackPressed steps it down by one.
     */
    int _state = 0;
    //Shared Preference Variables
    private int READER_TYPE;
    /**
     * Reader output power from settings; displayReaderState and changeMode reapply it, and the
     * settings dialog callback replaces it.
     */
    int PowerLevel;
    String AllowedShiftIds = "";
    /**
     * Count of distinct identifiers added to tagHash since the last ClearScan. Zero blocks Process
     * and Clear, and lets Back finish without a prompt.
     */
    public long AllCaptured = 0;

    //Reader Variables
    private Hashtable<String, Integer> tagHash;
    /**
     * Reused from sharedRespository when displayReaderState stored a connected instance earlier,
     * so the link can outlive one screen.
     */
    RFBlaster mReader = null;
    TSLReader tslReader;
    ZebraReader zebraReader;

    //Command Variables
    boolean isTextView = false;

    //Database Variables
    DatabaseHelper dbHelper;
    MemberCategoryRepository memberCategoryRepo;
    inv_LocationRepository locationRepo;
    MemberRepository memberRepo;
    List<TimeSlot> timeSlot;


    Spinner spSelect1, spSelect2;
    SpinnerAdapter spSelection1, spSelection2;
    /**
     * Labels currently chosen in each spinner. The spinner listeners swap values between Values1
     * and Values2 so that these two never match.
     */
    String LastSelect1, LastSelect2;
    /**
     * Fixed-size lists from Arrays.asList backing the spinner adapters: set works in place, but
     * add or remove would throw UnsupportedOperationException.
     */
    List<String> Values1, Values2;

    //View states
    public static final int VIEW_SCAN = 0;
    public static final int VIEW_RESULT = 1;

    //Threading Variables
    private BlockingQueue<Runnable> mDecodeWorkQueue;
    ThreadPoolExecutor threadPool;

    /**
     * Node id set given to every tree adapter; it lives as long as the activity, so each tree
     * dialog shares it.
     */
    private final Set<Long> selected = new HashSet<Long>();
    private TreeViewList treeView;
    /**
     * Rebuilt on each BuildLocationTree run; its node ids are positions in tempList.
     */
    private TreeStateManager<Long> manager = null;
    private SimpleStandardAdapter simpleAdapter;
    //endregion

    //region Inherited Methods
    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_register);
        ExceptionHandler.Set(this);

        dbHelper = new DatabaseHelper(this);
        tagHash = new Hashtable<String, Integer>();

        // Settings are stored as strings. A missing or non-numeric value makes Integer.valueOf
        // throw during creation, and Boolean.valueOf yields false for anything other than "true"
        // in any case.
        READER_TYPE = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.RFIDReader));
        SCAN_MODE = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.ScanMode));
        PowerLevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));

        checked = getResources().getString(R.string.icon_check_square);
        unchecked = getResources().getString(R.string.icon_uncheck_square);

        memberCategoryRepo = new MemberCategoryRepository(dbHelper);
        locationRepo = new inv_LocationRepository(dbHelper);
        memberRepo = new MemberRepository(dbHelper);

        btnOptions = (Button) findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(this);
        btnReaderState = (Button) findViewById(R.id.btnReaderState);
        // The "OFF"/"ON" tag is the connection flag read by the reader-state button, and
        // displayReaderState keeps it current.
        btnReaderState.setTag("OFF");
        lblCheckAll = (CustomLabel) findViewById(R.id.lblCheckAll);
        // The tag, not the icon text, decides which branch a tap on the check-all label takes.
        lblCheckAll.setTag("unchecked");
        lblCheckAll.setOnClickListener(this);

        lblScannedValue = (TextView) findViewById(R.id.lblScannedValue);
        lblScannedTitle = (TextView) findViewById(R.id.lblScannedTitle);
        lblTotalFound = (TextView) findViewById(R.id.lblTotalFound);
        lblTotalSelected = (TextView) findViewById(R.id.lblTotalSelected);

        // The starting choices are the first entries of Values1 and Values2, and neither list
        // holds the other's choice, so the swap logic starts from a consistent pair.
        LastSelect1 = "Member ID";
        LastSelect2 = "Category";

        Values1 = Arrays.asList("Member ID", "First Name", "Last Name", "Tag ID", "Assigned Location");
        Values2 = Arrays.asList("Category", "First Name", "Last Name", "Tag ID", "Assigned Location");

        spSelect1 = (Spinner) findViewById(R.id.spSelect1);
        spSelection1 = new SpinnerAdapter(this, R.layout.datarow_spinner, Values1);
        spSelect1.setAdapter(spSelection1);
        spSelect1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // While the adapter's init flag is set, the call only clears the flag and returns,
                // so one selection event passes without a swap or a rebind.
                if (spSelection1.init) {
                    spSelection1.init = false;
                    return;
                }

                spSelection1.selected = position;

                String Tag = spSelection1.getItem(position);
                int int2 = spSelection2.getPosition(Tag);

                // Puts the label that spinner 1 just gave up into the slot spinner 2 held for the
                // new choice, so the two spinners never offer the same field. From Member
                // ID/Category, picking First Name in spinner 1 turns Values2 into Category, Member
                // ID, Last Name, Tag ID, Assigned Location.
                Values2.set(int2, LastSelect1);
                spSelection2.notifyDataSetChanged();

                LastSelect1 = Tag;

                // Both labels go to Rebind, which maps them to column names and reloads the result
                // list.
                Rebind(LastSelect1, LastSelect2);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spSelect2 = (Spinner) findViewById(R.id.spSelect2);
        spSelection2 = new SpinnerAdapter(this, R.layout.datarow_spinner, Values2);
        spSelect2.setAdapter(spSelection2);
        spSelect2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (spSelection2.init) {
                    spSelection2.init = false;
                    return;
                }

                spSelection2.selected = position;

                String Tag = spSelection2.getItem(position);
                int int1 = spSelection1.getPosition(Tag);

                // Mirror of the swap in spinner 1: the label spinner 2 gave up replaces its new
                // choice inside Values1, so spinner 1 can now offer it.
                Values1.set(int1, LastSelect2);
                spSelection1.notifyDataSetChanged();

                LastSelect2 = Tag;

                Rebind(LastSelect1, LastSelect2);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        viewScan = (LinearLayout) findViewById(R.id.viewScan);
        viewResults = (LinearLayout) findViewById(R.id.viewResults);

        btnLocation = (Button) findViewById(R.id.btnLocation);
        btnLocation.setOnClickListener(this);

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

        lblNames = (IconLabel) findViewById(R.id.lblNames);
        lblNames.setOnClickListener(this);

        layoutBarcode = (LinearLayout) findViewById(R.id.layoutBarcode);
        // The manual barcode entry row is visible only when SCAN_MODE is false; the settings
        // callback toggles it again.
        layoutBarcode.setVisibility(SCAN_MODE ? View.GONE : View.VISIBLE);

        txtBarcode = (EditText) findViewById(R.id.txtBarcode);
        txtBarcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first change starts a 500 ms timer and closes the gate, so a fast
                // keyboard-wedge scan of several characters collapses into one read. When the
                // timer fires on the UI thread, the whole text is uppercased and processed, for
                // example "ab12\n" becomes one ProcessRFID call with "AB12\n". The newline is
                // stripped later.
                if (isFirst) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling the Timer inside its own task lets its thread end after
                            // this single run.
                            timer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String story = txtBarcode.getText().toString().toUpperCase();
                                    ProcessRFID(true, story);
                                    // isFirst stays false while the text is cleared, so the change
                                    // caused by setText("") does not schedule another timer. It
                                    // reopens only afterwards.
                                    isFirst = false;
                                    //and clear your edittext
                                    txtBarcode.setText("");
                                    isFirst = true;
                                    ReBind();
                                }
                            });
                        }

                    }, 500);
                    isFirst = false;
                }
            }
        });
        btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
        btnScanBarcode.setOnClickListener(this);

        if (READER_TYPE == CODES.RFBlaster) { // RFBlaster
            // Reuses the reader stored by displayReaderState. Otherwise a new wrapper is made, and
            // a reused one recreates its reader.
            mReader = sharedRespository.RFBlasterDevice;
            if (mReader == null) {
                mReader = new RFBlaster(this);
            } else
                mReader.createReader();

            mReader.setHandler(mGenericModelHandler);
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();

            displayReaderState();
        } else if (READER_TYPE == CODES.TSLReader) {
            //create the ascii Commander - to use to communicate with the connected device
            AsciiCommander commander = null;
            // A stored TSL reader is reused only if its commander answers isConnected without
            // throwing. A missing or failing commander leads to a new TSLReader.
            if (sharedRespository.TSLDevice != null) {
                commander = sharedRespository.TSLDevice.getCommander();
                try {
                    commander.isConnected();
                } catch (Exception ex) {
                    commander = null;
                }
            }
            if (commander == null) {
                tslReader = new TSLReader(this, false);
            } else {
                tslReader = sharedRespository.TSLDevice;
                tslReader.changeContext(this);
            }

            commander = tslReader.getCommander();
            // Responders are added to whichever commander is in use. onDestroy clears them, so a
            // reused commander does not keep responders from a finished screen.
            commander.addResponder(new LoggerResponder());

            // Add a synchronous responder to handle synchronous interaction between view
            // and the asynchronous responder
            commander.addSynchronousResponder();
            //create the TSL Inventory model to carry out the communication
            mModel = new InventoryModel();
            // The inventory model and this screen's handler share the commander, so inventory
            // responses come back to notifyHandler as messages.
            mModel.setCommander(tslReader.getCommander());

            // Set the handler to update the UI
            mModel.setHandler(mGenericModelHandler);

        } else if (READER_TYPE == CODES.ZebraReader) {
            // A new ZebraReader is made each time, and its events reach notifyHandler through the
            // static Application.mEventListener.
            zebraReader = new ZebraReader(this);
            // Setup the event listener
            Application.mEventListener = mEventListener;

            displayReaderState();
        }

        // Instantiate the queue of work
        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum are both 1000 and the queue is unbounded, so the pool never grows past
        // 1000 threads. Core threads are allowed to time out, so idle threads end after the 1
        // second keep-alive. Extra tasks wait in the queue.
        threadPool = new ThreadPoolExecutor(1000, 1000, 1, TimeUnit.SECONDS, mDecodeWorkQueue);
        threadPool.allowCoreThreadTimeOut(true);
    }


    @Override
    public synchronized void onPause() {
        super.onPause();
        if (READER_TYPE == CODES.TSLReader) {
            // The TSL model and the commander-state receiver are live only between onResume and
            // onPause; the receiver registered in onResume is unregistered here.
            mModel.setEnabled(false);

            //unregister the receiver
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (READER_TYPE == CODES.TSLReader) {
            //enable the model and receivers
            mModel.setEnabled(true);

            //register the custom receiver to receive notifications from the ascii commander state
            LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver,
                    new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

            //update the display
            displayReaderState();
        }
    }

    @Override
    public void onDestroy() {
        // Each reader kind releases its own link: TSL responders are cleared, the RFBlaster reader
        // is destroyed, and the Zebra listener is removed.
        if (READER_TYPE == CODES.TSLReader) {
            tslReader.getCommander().clearResponders();
        } else if (READER_TYPE == CODES.RFBlaster) { //RFBlaster
            if (mReader != null) {
                mReader.destroyReader();
            }
        } else if (READER_TYPE == CODES.ZebraReader) {
            if (zebraReader != null)
                zebraReader.removeListener();
        }

        // After shutdown, tasks already queued still run but new ones are rejected. A tag that
        // arrives later makes execute throw, and the catch in notifyHandler absorbs it.
        threadPool.shutdown();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOptions) {
            // The dialog receives the current power and mode plus mClickListener, which picks up
            // the edited values under CODES.REQUEST_SETTINGS.
            settings = new SettingsDialog(PowerLevel, SCAN_MODE, mClickListener);

            if (READER_TYPE == CODES.RFBlaster) { //RFBlaster
                settings.initRFBlaster(mReader);
            } else if (READER_TYPE == CODES.TSLReader) {
                settings.initTSLReader(tslReader, mModel);
            } else if (READER_TYPE == CODES.ZebraReader) {
                settings.initZebraReader(zebraReader);
            }

            settings.create(this, v);
        } else if (v.getId() == R.id.btnLocation) {
            // Marks the tree as opened for the location button and publishes the current location
            // tag through sharedRespository.FieldId before the sync starts.
            selectedControl = 2;
            sharedRespository.FieldId = btnLocation.getTag();
            new LoadLocations().execute();
        } else if (v.getId() == R.id.btnScanBarcode) {
            // The scan starts here only when camera permission is already held; otherwise
            // onRequestPermissionsResult starts it once access is granted.
            if (MyPermissions.checkCameraPermission(this)) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan();
            }
        } else if (v.getId() == R.id.lblCheckAll) {
            // Toggles on the tag. Clearing replaces selections with an empty list; selecting all
            // fills it with every Search row id stored for this view, which are the rows
            // SearchScan saved. Either way, the count label and the list are refreshed.
            if (lblCheckAll.getTag().toString().equals("checked")) {
                selections = new ArrayList<>();
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
                Rebind(LastSelect1, LastSelect2);
            } else {
                selections = new ArrayList<>();
                selections.addAll(memberRepo.SelectAllRowIds(CODES.VIEW_ATTENDANCE_REGISTER, Member.MemberStatus.Search));
                lblCheckAll.setText(checked);
                lblCheckAll.setTag("checked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
                Rebind(LastSelect1, LastSelect2);
            }
        } else if (v.getId() == R.id.lblNames) {
            // Lists the selected members in a full-screen dialog without a title, read through a
            // cursor limited to the current selections.
            Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = LayoutInflater.from(this).inflate(R.layout.popup_list_add_new, null);

            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            lblTitle.setText("Selected Members");

            ListView lstDetails = (ListView) view.findViewById(R.id.lstDetails);
            final Cursor selectedMembers = memberRepo.SelectByViewID_MemberStatus(CODES.VIEW_ATTENDANCE_REGISTER, Member.MemberStatus.Search, selections);
            lstDetails.setAdapter(new SelectedMemberList(this, selectedMembers, 0));
            // The cursor stays open for as long as the list adapter reads it, and it is closed
            // only when the dialog is dismissed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    selectedMembers.close();
                }
            });

            dialog.setContentView(view);
            dialog.setCancelable(true);
            dialog.show();
        } else if (v.getId() == R.id.btnProcess) {
            // A search needs at least one captured identifier and a chosen location, because
            // Update later sends that location's id with the selected members.
            if (AllCaptured == 0) {
                Utils.ShowToast(this, "Please scan some members first");
                return;
            }

            if (btnLocation.getTag() == null) {
                Utils.ShowToast(this, "Please select a location");
                return;
            }

            new SearchScan().execute();
        } else if (v.getId() == R.id.btnClear) {
            if (AllCaptured == 0)
                return;

            // Clearing asks first; only a confirmed Yes calls ClearScan, and No just closes the
            // prompt.
            new CustomAlertDialog(this, 3)
                    .setTitleText("Are you sure?")
                    .setContentText("Clear all scanned tags?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            ClearScan();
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
        } else if (v.getId() == R.id.btnScanBle) {
            Intent intent = new Intent(this, BLEScan.class);
            // The current tag table goes to the Bluetooth scan screen as a serializable extra, and
            // its result is handled under CODES.REQUEST_SCAN_BLE.
            intent.putExtra("hashScanned", tagHash);
            startActivityForResult(intent, CODES.REQUEST_SCAN_BLE);
        } else if (v.getId() == R.id.btnContinue) {
            // Posts the location update only when at least one result member has been selected.
            if (selections.size() == 0) {
                Utils.ShowToast(this, "Please select some members first");
                return;
            }

            new Update().execute();
        } else if (v.getId() == R.id.btnClearSelection) {
            if (selections.size() == 0)
                return;

            new CustomAlertDialog(this, 3)
                    .setTitleText("Are you sure?")
                    .setContentText("Clear all selection?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // The reset done by ClearState depends on _state; from the result view
                            // it empties the selection and rebinds the list.
                            ClearState(VIEW_RESULT);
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
        } else if (v.getId() == R.id.btnReaderState) {
            if (READER_TYPE == CODES.TSLReader) {
                // The tag decides the action: "OFF" opens device selection for the active reader
                // kind, "ON" disconnects it. displayReaderState flips the tag when the state
                // changes.
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    tslReader.selectDevice();
                } else {
                    tslReader.disconnectDevice();
                }
            } else if (READER_TYPE == CODES.RFBlaster) { //RFBlaster
                if (btnReaderState.getTag().toString().equals("OFF")) {
                    // The device list result returns through onActivityResult, where request codes
                    // 1 to 3 are handed to ATRfidManager.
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

    /**
     * Chooses what to reset from the current _state. In the result view it empties selections,
     * resets the check-all label and count, and rebinds the list; in the scan view it only empties
     * selections.
     */
    public void ClearState(int ClearStateID) {
        switch (_state) {
            case VIEW_RESULT:
                selections = new ArrayList<>();
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
                Rebind(LastSelect1, LastSelect2);
                break;
            case VIEW_SCAN:
                selections = new ArrayList<>();
                break;
        }
    }

    /**
     * Forgets every captured identifier and zeroes the count, so the same tags can be captured
     * again; member rows already stored by SearchScan stay in the database.
     */
    public void ClearScan() {
        AllCaptured = 0;
        tagHash = new Hashtable<String, Integer>();
        ReBind();
    }

    @Override
    public void onBackPressed() {
        // From the result view, Back returns to the scan view through SetState, which also
        // restores the reader mode. In the scan view, Back leaves at once if nothing was captured,
        // and otherwise asks before discarding the scan.
        if (_state > 0) {
            --_state;
            SetState(_state);
        } else {
            if (AllCaptured == 0)
                finish();
            else {
                new CustomAlertDialog(this, 3)
                        .setTitleText("Are you sure?")
                        .setContentText("Exit will clear the scanned results!")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                finish();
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
            }
        }
    }

    /**
     * Receives the node view from the tree. A null view, as sent by a cancel with no stored pick,
     * changes nothing. Otherwise the tree dialog is dismissed, and for the location button the
     * node's name and id are written to its text and tag.
     */
    public void onClickCheckBox(View view) {
        if (view == null)
            return;

        SimpleStandardAdapter.NodeInfo node = (SimpleStandardAdapter.NodeInfo) view.getTag();
        pwDialog.dismiss();

        if (selectedControl == 2) {
            btnLocation.setText(node.name);
            btnLocation.setTag(node.id);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the request was cancelled, and that case is treated like
            // a denial.
            case MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.initiateScan();
                } else {
                    Utils.ShowToast(this, "Camera access denied");
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODES.REQUEST_SCAN_BARCODE:
                // Writing the contents into txtBarcode fires its TextWatcher, so a camera result
                // goes through the same 500 ms debounce and ProcessRFID path as typed input.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    String contents = result.getContents();
                    if (contents != null) {
                        txtBarcode.setText(contents);
                        txtBarcode.setSelection(txtBarcode.getText().length());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
                }
                break;
            case ZebraReader.REQUEST_SELECT_DEVICE:
                if (resultCode == RESULT_OK) {
                    zebraReader.connectToDevice(data, false);
                }
                break;
            // These request codes are handed to ATRfidManager.onActivityResult; for 2 or 3, a
            // successful result also shows a connecting toast.
            case 1:
            case 2:
            case 3:
                ATRfidManager.onActivityResult(requestCode, resultCode, data);
                if (requestCode == 2 || requestCode == 3) {
                    if (resultCode == RESULT_OK) {
                        Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case TSLReader.REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    tslReader.connectToDevice(data, true);
                }
                break;
            case TSLReader.REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == Activity.RESULT_OK) {
                    //Connect to the device
                    tslReader.connectToDevice(data, false);
                }
                break;
            case TSLReader.REQUEST_ENABLE_BT:
                // Declining to enable Bluetooth is reported through the TSL reader's error
                // routine, whose message says the application quits.
                if (resultCode != Activity.RESULT_OK) {
                    tslReader.bluetoothNotAvailableError("Bluetooth was not enabled\nApplication Quitting...");
                }
                break;
            case CODES.REQUEST_SCAN_BLE:
                if (resultCode == RESULT_OK) {
                    // A device whose address is already in tagHash is skipped, and the remaining
                    // devices are still processed. The address loses its colons to form
                    // the key, so "AA:BB:CC:DD:EE:FF" is stored as "AABBCCDDEEFF", matching how RF
                    // tags are keyed.
                    for (BluetoothDevice mDevice : sharedRespository.mBles) {
                        String macAddress = mDevice.getAddress().replace(":", "");
                        if (tagHash.containsKey(macAddress))
                            continue;

                        ++AllCaptured;
                        tagHash.put(macAddress, -1);
                        // With isBarCode false, ProcessRFID leaves tagHash alone and only posts a
                        // counter refresh, so the counting and dedupe done just above are the only
                        // ones for these addresses.
                        ProcessRFID(false, macAddress);
                    }

                    // The search starts straight away through the same button handler, so its
                    // checks apply: no captured identifiers or no chosen location stops it with a
                    // toast.
                    btnProcess.performClick();
                }
                break;
        }
        // The base class is called after every case, including request codes this switch does not
        // handle.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Reader Specific Methods
    void notifyHandler(final int MessageID, final Object message) {
        // Dispatches reader and internal messages by id. Zebra events arrive with their own ids
        // through mEventListener, so they are handled only if they use the same constants.
        switch (MessageID) {
            case RFBlaster.BUSY_STATE_CHANGED_NOTIFICATION:
                break;
            case RFBlaster.MESSAGE_NOTIFICATION:
                try {
                    String data = (String) message;
                    // Text messages are sorted by prefix: "ER:" and "Inventory" are ignored,
                    // "Battery:" feeds the settings dialog, "BC:" is a barcode, and anything else
                    // is taken as a tag id.
                    if (data.startsWith("ER:")) {
                    } else if (data.startsWith("Battery:")) {
                        // Parses everything after the first colon, so "Battery:85" yields 85. A
                        // non-numeric value throws and is dropped by the catch below.
                        int battery = Integer.valueOf(data.substring(data.indexOf(":") + 1));
                        if (settings != null) {
                            settings.checkBattery(battery);
                        }
                    } else if (data.startsWith("BC:")) {
                        // Barcodes from the reader are taken only in the scan view; ProcessRFID
                        // strips newlines and does the dedupe.
                        if (_state != VIEW_RESULT) {
                            ProcessRFID(true, data.substring(3));
                        }
                    } else if (data.startsWith("Inventory")) {

                    } else {
                        // Tag ids are uppercased before lookup, so "e200ab" and "E200AB" count
                        // once. They are counted here on the handler thread, and the pool task
                        // only posts the refresh back.
                        final String result = data.toUpperCase();
                        if (_state != VIEW_RESULT) {
                            if (tagHash.containsKey(result))
                                return;

                            ++AllCaptured;
                            tagHash.put(result, -1);

                            // ProcessRFID, run on a pool thread, posts CODES.EVENT_UPDATE back
                            // through mGenericModelHandler, so ReBind still runs on the handler's
                            // thread.
                            threadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ProcessRFID(false, result);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case RFBlaster.STATUS_NOTIFICATION:
                try {
                    // Status text is shown as a toast, and the title and button state are then
                    // refreshed from the reader.
                    Toast.makeText(this, (String) message, Toast.LENGTH_SHORT).show();
                    displayReaderState();
                } catch (Exception e) {
                }
                break;
            case CODES.EVENT_UPDATE:
                try {
                    // Sent by ProcessRFID after each capture; ReBind redraws the counter.
                    ReBind();
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Builds the title from the active reader. When it is connected, the stored power and scan
     * mode are pushed to it and the reader objects are kept in sharedRespository for reuse by
     * later screens. The button colour and its "ON"/"OFF" tag are then set.
     */
    private void displayReaderState() {
        String title = "";
        boolean connected = false;
        if (READER_TYPE == CODES.RFBlaster) {
            title = "Reader: " + ((mReader.IsConnected) ? mReader.getReader().getAddress() : "Disconnected");
            connected = mReader.IsConnected;
            if (mReader.IsConnected) {
                try {
                    // Key-triggered continuous reading is enabled before power and mode are
                    // applied. A reader exception here is printed and the rest of the method still
                    // runs.
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(true);

                    mReader.setPowerGain(PowerLevel);
                    mReader.ChangeMode(!SCAN_MODE);
                } catch (ATRfidReaderException e) {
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
            // For Zebra, the power and mode updates run whether or not the reader is connected,
            // and the title does not name a device.
            connected = (Application.mConnectedReader != null && Application.mConnectedReader.isConnected());

            zebraReader.updatePowerSetting(PowerLevel);
            zebraReader.ChangeMode(!SCAN_MODE);
            title = "Reader: Zebra";
        }

        setTitle(title);
        // Both shared fields are overwritten on connect. The field for an inactive reader kind is
        // null here, so stored references to the other kind are cleared.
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
     * Called from SetState on entering the scan view. For RFBlaster, it sets continuous mode to
     * the given value if connected; for TSL, it reapplies the output power if connected.
     */
    private void changeMode(boolean value) {
        if (READER_TYPE == CODES.RFBlaster) {
            if (mReader.IsConnected) {
                try {
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(value);
                } catch (ATRfidReaderException e) {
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

    // The Handler that gets information back from the other threads
    private final WeakHandler<AttendanceRegister> mGenericModelHandler = new WeakHandler<AttendanceRegister>(this) {
        // Forwards each message's what and obj to notifyHandler. This is the single path by which
        // reader models and ProcessRFID reach the screen.
        @Override
        public void handleMessage(final Message msg, final AttendanceRegister mAttendanceRegister) {
            mAttendanceRegister.notifyHandler(msg.what, msg.obj);
        }
    };

    // Setup the event listener
    private OnZebraEventListener mEventListener = new OnZebraEventListener() {
        // Routes Zebra events into the same dispatcher as the other reader kinds.
        @Override
        public void handleMessage(int eventID, String data) {
            notifyHandler(eventID, data);
        }
    };

    /**
     * The message receiver for the custom messages from the TSL ASCII Commander state changed
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
        // Registered only in onResume for the TSL reader. It shows the reason text from the
        // broadcast and refreshes the connection display.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            //display the given toast
            Toast.makeText(context, intent.getStringExtra("reason_key"), Toast.LENGTH_SHORT).show();
            displayReaderState();
        }
    };
    //endregion

    //region Define Callback Methods
    // Callbacks from the result list and the settings dialog
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        // Shared by the result list adapter and the settings dialog. Rebind gives MemberSearch the
        // selections list itself, so the sizes read here reflect that shared list.
        @Override
        public void handleItem(int viewID, List<String> items) {
            // Code 0 arrives when the list reports a change that leaves not all rows selected, so
            // the check-all label is reset as well as the count; code 1 only updates the count.
            if (viewID == 0) {
                lblCheckAll.setText(unchecked);
                lblCheckAll.setTag("unchecked");
                Utils.SpanTextView(lblCheckAll);
                lblTotalSelected.setText(String.valueOf(selections.size()));
            } else if (viewID == 1) {
                lblTotalSelected.setText(String.valueOf(selections.size()));
            } else if (viewID == CODES.REQUEST_SETTINGS) {
                // Copies the dialog's mode and power, saves both as strings, toggles the manual
                // barcode row, and reapplies the values to the reader through displayReaderState.
                SCAN_MODE = settings.SCAN_MODE;
                PowerLevel = settings.Powerlevel;

                dbHelper.setValue(DatabaseHelper.SettingKey.ScanMode, String.valueOf(SCAN_MODE));
                dbHelper.setValue(DatabaseHelper.SettingKey.PowerLevel, String.valueOf(PowerLevel));

                layoutBarcode.setVisibility((SCAN_MODE) ? View.GONE : View.VISIBLE);
                displayReaderState();
            }
        }
    };
    //endregion

    //region Custom Methods
    public void ProcessRFID(boolean isBarCode, String RFUID) {
        // An empty identifier is ignored. Barcodes are deduped and counted here, while RF tags and
        // Bluetooth addresses arrive already counted by their callers. Every accepted call posts
        // CODES.EVENT_UPDATE, so the counter refreshes on the handler thread even when this runs
        // on a pool thread.
        if (RFUID.equals(""))
            return;

        if (isBarCode) {
            // Newlines from a keyboard-wedge scan are removed before lookup, so "AB12\n" and
            // "AB12" are the same key.
            RFUID = RFUID.replace("\n", "");
            if (tagHash.containsKey(RFUID)) {
                if (isBarCode)
                    Utils.ShowToast(this, "This barcode has already been scanned before");

                return;
            }

            ++AllCaptured;
            tagHash.put(RFUID, -1);
        }

        Message msg = mGenericModelHandler.obtainMessage(CODES.EVENT_UPDATE, Boolean.valueOf(isBarCode));
        mGenericModelHandler.sendMessage(msg);
    }

    /**
     * Records the state and switches the visible panel. On the scan view, the reader mode is also
     * restored through changeMode.
     */
    public void SetState(int State) {
        _state = State;

        switch (_state) {
            case VIEW_SCAN:
                viewScan.setVisibility(View.VISIBLE);
                viewResults.setVisibility(View.GONE);
                changeMode(true);
                break;
            case VIEW_RESULT:
                viewScan.setVisibility(View.GONE);
                viewResults.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * With nothing captured, the count is hidden and the prompt text is shown; otherwise the count
     * is shown under the total title.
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

    //Build Locations Tree
    ArrayList<String> tempList;
    /**
     * Parallel lists filled in pre-order: depth as text, location id and name share one index per
     * location, and index i becomes tree node i.
     */
    ArrayList<String> ListData, ListIds;

    /**
     * Appends each child of ParentId at depth+1, then descends into it before the next sibling. A
     * top location A with child B, whose child is C, yields depths "0", "1", "2" in that order.
     */
    public void PopulateLocationTree(String ParentId, int depth) {
        List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(ParentId));
        depth++;
        for (inv_Location item : locations) {
            tempList.add(String.valueOf(depth));
            ListIds.add(String.valueOf(item.Id));
            ListData.add(item.Name);
            PopulateLocationTree(String.valueOf(item.Id), depth);
        }
    }

    /**
     * Maps each spinner label to a column name and loads the stored Search rows for this view
     * through MemberSearch, which shares selections and mClickListener.
     */
    public void Rebind(String Select1, String Select2) {
        //Bind primary
        String SetField1;
        if (Select1.equals("Member ID")) {
            SetField1 = "ItemId";
        } else if (Select1.equals("Category")) {
            SetField1 = "ItemTypeName";
        } else if (Select1.equals("First Name")) {
            SetField1 = "FirstName";
        } else if (Select1.equals("Last Name")) {
            SetField1 = "LastName";
        } else if (Select1.equals("Tag ID")) {
            SetField1 = "AccessCardId";
        } else {
            // Any other label, which in the spinner lists is only "Assigned Location", maps to
            // CurrentLocation.
            SetField1 = "CurrentLocation";
        }

        //Bind Secondary
        String SetField2;
        if (Select2.equals("Member ID")) {
            SetField2 = "ItemId";
        } else if (Select2.equals("Category")) {
            SetField2 = "ItemTypeName";
        } else if (Select2.equals("First Name")) {
            SetField2 = "FirstName";
        } else if (Select2.equals("Last Name")) {
            SetField2 = "LastName";
        } else if (Select2.equals("Tag ID")) {
            SetField2 = "AccessCardId";
        } else {
            SetField2 = "CurrentLocation";
        }

        MemberSearch custom = new MemberSearch(this,
                memberRepo.SelectByViewID_MemberStatus(CODES.VIEW_ATTENDANCE_REGISTER, SetField1, SetField2, Member.MemberStatus.Search),
                0, selections, mClickListener);

        // The new adapter is set before the old cursor is closed, so the list is never left
        // reading a closed cursor; on the first bind there is no old adapter.
        MemberSearch oldAdapter = (MemberSearch) lstResult.getAdapter();
        lstResult.setAdapter(custom);
        if (oldAdapter != null) oldAdapter.getCursor().close();
    }

    //endregion

    //region Build Location Tree Class
    private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        /**
         * Builds the location tree dialog. The lists are filled in the background from the local
         * table, and the tree and its dialog are built on the UI thread.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(AttendanceRegister.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Node ids are the list positions 0..n-1 and levels come from tempList.
            // sequentiallyAddNextNode relies on the pre-order that PopulateLocationTree produces.
            manager = new InMemoryTreeStateManager<Long>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(
                    manager);
            int maxLevel = 0;
            long i = 0;
            for (String item : tempList) {
                treeBuilder.sequentiallyAddNextNode((long) i, Integer.valueOf(item));
                if (Integer.valueOf(item) > maxLevel) {
                    maxLevel = Integer.valueOf(item);
                }
                ++i;
            }

            LayoutInflater inflater = LayoutInflater.from(AttendanceRegister.this);
            AlertDialog.Builder builder = new AlertDialog.Builder(AttendanceRegister.this);
            View view = inflater.inflate(R.layout.tree_view, null, false);
            treeView = (TreeViewList) view.findViewById(R.id.mainTreeView);

            builder.setView(view);
            builder.create();
            builder.setOnCancelListener(this);

            pwDialog = builder.show();

            // The adapter is told the number of levels as the deepest depth plus one; depths 0, 1
            // and 2 give 3. It also gets the id and name lists, whose indexes match the node ids.
            simpleAdapter = new SimpleStandardAdapter(AttendanceRegister.this, pwDialog, selected, manager, maxLevel + 1, ListIds, ListData);
            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);

            // Starts with every branch folded, so only top-level locations show.
            manager.collapseChildren(null);

            simpleAdapter.SetSelected(AttendanceRegister.this);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Clearing the stored view first means that cancelling the dialog without a pick
            // passes null to onClickCheckBox, which then does nothing.
            sharedRespository.view = null;
            ListIds = new ArrayList<>();
            ListData = new ArrayList<>();
            tempList = new ArrayList<>();
            // The tree normally starts at parent "0". When no row has that parent, the first
            // stored location's parent id is used instead, and an empty table leaves "0".
            String ParentId = "0";

            //Check if there is any 0 level
            if (locationRepo.SelectByLocationParentId("0").size() == 0) {
                List<inv_Location> locations = locationRepo.SelectAll();
                if (locations.size() != 0) {
                    ParentId = String.valueOf(locations.get(0).Parentid);
                }
            }

            List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(ParentId));
            // Top-level rows are depth 0, and PopulateLocationTree adds one per level below them.
            int depth = 0;
            for (inv_Location item : locations) {
                tempList.add(String.valueOf(depth));
                ListIds.add(String.valueOf(item.Id));
                ListData.add(item.Name);
                PopulateLocationTree(String.valueOf(item.Id), depth);
            }

            System.gc();
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // A cancelled tree dialog still applies whatever node view sharedRespository.view
            // holds.
            onClickCheckBox(sharedRespository.view);
        }
    }

    //Load Location Class
    private class LoadLocations extends AsyncTask<Void, Integer, Void> {
        /**
         * Refreshes the local location table from the server, then opens the tree. Any failure is
         * shown as a toast, and no tree is built.
         */
        private final CustomAlertDialog dialog = new CustomAlertDialog(AttendanceRegister.this, 5);
        WebService webService;
        String serverStatus;
        int type;

        LoadLocations() {
            serverStatus = "";
            webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

        @Override
        protected void onPreExecute() {

            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            // Cancelling closes the current client's connections and swaps in a new WebService.
            // The task itself is not cancelled, so onPostExecute still runs with whatever status
            // it reaches.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();

                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Only the exact "Sync Complete" status opens the tree; every other status text is
            // shown to the user.
            if (serverStatus.equals("Sync Complete")) {
                new BuildLocationTree().execute();
            } else {
                Utils.ShowToast(AttendanceRegister.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // Proceeds only when Wi-Fi or mobile data reports connected; otherwise the
                // no-connection status is returned.
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(AttendanceRegister.this.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo activeInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Runs when Wi-Fi or mobile data is connected.
                if (networkInfo.isConnected() || (activeInfo != null && activeInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/Get/");

                webService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                // With a site selected, the site-children endpoint replaces the plain location
                // list, and the site header is set to "-100".
                if (!dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId).equals("")) {
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/GetChildsOfSites?LocationRowId=null");
                    webService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    webService.site = "-100";
                }

                GeneralRequest obj = new GeneralRequest();
                String result = webService.webInvoke("POST", obj);
                // A body containing "File or directory not found", or exactly "{}", is reported as
                // no server communication.
                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type listType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, listType);

                // An empty or missing location list still counts as complete, and the stored table
                // is left unchanged.
                if (response.Location == null || response.Location.size() == 0) {
                    serverStatus = "Sync Complete";
                    return null;
                }

                publishProgress(2);
                // The table is emptied, then refilled from the response, so the tree reflects only
                // the latest server list.
                locationRepo.Delete();
                locationRepo.Create(response.Location);
                serverStatus = "Sync Complete";
            } catch (Exception ex) {
                // Any exception, including a parse failure or a null body, is reported as an
                // invalid server response.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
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

    /**
     * Sends every captured identifier to the member search endpoint and stores the matches as
     * Search rows for this view, which Rebind and the selection queries read.
     */
    private class SearchScan extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(AttendanceRegister.this, 5);
        WebService webService;
        List<Member> items;
        String serverStatus;

        SearchScan() {
            items = new ArrayList<>();
            serverStatus = "";
            webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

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

                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (serverStatus.equals("Sync Complete")) {
                // SetState runs before ClearState because ClearState branches on _state; with
                // VIEW_RESULT set, it resets the selection and check-all label.
                SetState(VIEW_RESULT);
                ClearState(VIEW_RESULT);
                lblTotalFound.setText(String.valueOf(items.size()));
                lblTotalSelected.setText("0");
                selections = new ArrayList<>();

                Rebind(LastSelect1, LastSelect2);
            } else {
                // On any failure, the captured identifiers are cleared as well, so the user starts
                // a new scan.
                ClearScan();
                Utils.ShowToast(AttendanceRegister.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Rows from the previous search are deleted before the network check, so even a failed
            // search leaves no old results in this view.
            try {
                //Preparing for fresh data
                memberRepo.DeleteByViewId(CODES.VIEW_ATTENDANCE_REGISTER);

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(AttendanceRegister.this.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo activeInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo.isConnected() || (activeInfo != null && activeInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/SearchMember/");

                webService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                webService.site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

                GeneralRequest obj = new GeneralRequest();
                obj.TagID = new ArrayList<>();
                // Iterates a copy of the entries, so tags added by reader callbacks meanwhile do
                // not disturb the loop; blank keys are skipped.
                for (Map.Entry<String, Integer> entry : new ArrayList<>(tagHash.entrySet())) {
                    if (!entry.getKey().trim().equals(""))
                        obj.TagID.add(entry.getKey());
                }

                String result = webService.webInvoke("POST", obj);
                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type listType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, listType);

                // A response without items is reported as no match rather than as success, so the
                // view does not change.
                if (response.items == null || response.items.size() == 0) {
                    serverStatus = "No match was found";
                    return null;
                }

                publishProgress(2);
                items.addAll(response.items);

                // Saved rows get Search status under this view's id, which is the pair that
                // check-all, the selected-member popup and Update query.
                memberRepo.CreateSearch(items, CODES.VIEW_ATTENDANCE_REGISTER, Member.MemberStatus.Search);
                serverStatus = "Sync Complete";
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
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
     * Posts the tag ids of the selected members and the chosen location to the update endpoint,
     * and counts the entries the server reports as done.
     */
    private class Update extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(AttendanceRegister.this, 5);
        WebService webService;
        String serverStatus;
        int total = 0;

        Update() {
            serverStatus = "";
            webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        }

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

                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Success clears the captured identifiers and returns to the scan view, while the
            // stored search rows and the selection are left in place.
            if (serverStatus.equals("OK")) {
                ClearScan();
                SetState(VIEW_SCAN);
                Utils.ShowToast(AttendanceRegister.this, String.valueOf(total) + " members updated successfully");
            } else {
                Utils.ShowToast(AttendanceRegister.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(AttendanceRegister.this.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo activeInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo.isConnected() || (activeInfo != null && activeInfo.isConnected())) {
                    serverStatus = "";
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }

                publishProgress(1);
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Massupdate/LocationUpdate/");

                webService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                webService.site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

                AttendanceUpdateRequest Arequest = new AttendanceUpdateRequest();
                Arequest.TagIdList = new ArrayList<>();
                // Tag ids are looked up from the stored Search rows whose row ids are in
                // selections.
                Arequest.TagIdList.addAll(memberRepo.SelectAllTagIds(CODES.VIEW_ATTENDANCE_REGISTER, Member.MemberStatus.Search, selections));
                // The action time is local device time formatted as year/month/day hour:minute,
                // without seconds.
                Arequest.ActionDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
                // The id comes from the tag written by onClickCheckBox; a non-numeric tag throws
                // and is reported as an invalid response.
                Arequest.LocationRowId = Long.valueOf(btnLocation.getTag().toString());

                String result = webService.webInvoke("POST", Arequest);
                if (result.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                if (result.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }

                Type listType = new TypeToken<GeneralResponse>() {
                }.getType();
                GeneralResponse response = new Gson().fromJson(result, listType);

                // A non-200 status is shown as the server's message prefixed with "*".
                if (response.status != 200) {
                    serverStatus = "*" + response.message;
                    return null;
                }

                // Counts only the results whose Status text is "200". With five results where four
                // are "200", the toast reads "4 members updated successfully".
                for (AttendanceUpdateResponse item : response.result) {
                    if (item.Status.equals("200")) {
                        total++;
                    }
                }

                System.gc();
                serverStatus = "OK";
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Only step 1 is ever published by this task, so only that text is set.
            if (progress[0] == 1) {
                dialog.setTitleText("Updating");
                dialog.setContentText("Please wait...");
            }
        }
    }
    //endregion
}
