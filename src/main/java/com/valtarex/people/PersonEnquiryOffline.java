/*
 * Looks up people by codes from three sources and shows the matches in a grid. The codes come from
 * an RFID reader (RFBlaster, TSL or Zebra, chosen by a stored setting), from Bluetooth LE device
 * addresses seen during a scan, or from barcodes typed or read with the camera. Reader events
 * arrive through mGenericModelHandler or mEventListener and all meet in notifyHandler. Each new
 * code is recorded in tagHash so repeats are dropped, counted in AllCaptured, and passed to
 * ProcessRFID, whose Search adds the people linked to that code in the local tables to mMembers.
 * onCreate must run first because it sets READER_TYPE, the reader objects and the thread pool;
 * onResume and onPause then enable and disable the TSL inventory model.
 */
package com.valtarex.people;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.adapters.OfflineMemberAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.OnZebraEventListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberRepository;
import com.valtarex.db.TagRepository;
import com.valtarex.dialogs.SettingsDialog;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.AssignedPerson;
import com.valtarex.sync.sharedRespository;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PersonEnquiryOffline extends BaseActivity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Loaded from settings in onCreate. When true, the barcode entry row is hidden, and the reader
     * is always passed !SCAN_MODE through ChangeMode.
     */
    private boolean SCAN_MODE = true;
    /**
     * Gates the barcode TextWatcher so that a burst of typed characters schedules only one delayed
     * ProcessRFID call.
     */
    private boolean isFirst = true;
    private boolean hasChanged = false;
    /**
     * Request code for the enable-Bluetooth intent; onActivityResult matches it to handle a
     * refusal.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final boolean D = false;
    /**
     * True while an LE scan is running, so onDestroy knows it must stop the scan.
     */
    private boolean mScanning;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private BluetoothAdapter mBluetoothAdapter;

    Button
            btnOptions,
            btnReaderState,
            btnScanBle,
            btnClear,
            btnScanBarcode;

    EditText txtBarcode;
    TextView lblTotalScanned;
    LinearLayout layoutBarcode;
    GridView gdMembers;
    private boolean isScan = false;

    /**
     * RFBlaster wrapper, used only when READER_TYPE is CODES.RFBlaster. It is shared across
     * screens through sharedRespository.
     */
    RFBlaster mReader = null;
    /**
     * Count of distinct codes accepted since the last clear. It only decides whether the clear
     * dialog is shown; the on-screen total comes from mMembers instead.
     */
    public long AllCaptured = 0;
    /**
     * Used as a set: each key is a code already accepted, and -1 is only a placeholder value. The
     * RFID, BLE and barcode paths all check it before counting, and clearing replaces it so codes
     * can be accepted again.
     */
    private Hashtable<String, Integer> tagHash = new Hashtable<>();
    /**
     * Backing list of OfflineMemberAdapter. It is only appended on the UI thread (see Search) and
     * only emptied by the clear dialog.
     */
    List<AssignedPerson> mMembers = new ArrayList<>();
    OfflineMemberAdapter mAdapter;
    SettingsDialog settings;
    /**
     * Runs ProcessRFID for RFID and BLE codes off the UI thread, so database lookups do not block
     * event handling.
     */
    ThreadPoolExecutor threadPool;
    private BlockingQueue<Runnable> mDecodeWorkQueue;
    private InventoryModel mModel;
    TSLReader tslReader;
    ZebraReader zebraReader;
    int PowerLevel;
    MediaPlayer mMediaPlayer;
    LocationManager locationManager;
    private int ENCODING_TYPE;
    /**
     * Holds one of CODES.RFBlaster, CODES.TSLReader or CODES.ZebraReader and decides which reader
     * fields are set up and used.
     */
    private int READER_TYPE;


    /**
     * All three repositories share this one helper, which also stores the reader, scan mode and
     * power settings read in onCreate.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    MemberRepository memberRepo = new MemberRepository(dbHelper);
    AssignedPersonRepository personRepo = new AssignedPersonRepository(dbHelper);
    TagRepository tagRepo = new TagRepository(dbHelper);

    /**
     * Forwards each message's what and obj to notifyHandler. RFBlaster and InventoryModel send
     * reader events here, and ProcessRFID sends EVENT_UPDATE here so the grid refresh goes through
     * the same path.
     */
    private final WeakHandler<PersonEnquiryOffline> mGenericModelHandler = new WeakHandler<PersonEnquiryOffline>(this) {
        @Override
        public void handleMessage(Message msg, PersonEnquiryOffline activity) {
            notifyHandler(msg.what, msg.obj);
        }
    };

    /**
     * Installed as Application.mEventListener in onCreate for the Zebra reader, so Zebra events
     * reach notifyHandler with their source string as the payload.
     */
    private OnZebraEventListener mEventListener = new OnZebraEventListener() {
        @Override
        public void handleMessage(int msgType, String mSource) {
            notifyHandler(msgType, mSource);
        }
    };

    /**
     * Registered only while resumed and only for the TSL reader. On each commander state change it
     * shows the reason text and refreshes the title and button state.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast
                    .makeText(context, intent.getStringExtra("reason_key"), Toast.LENGTH_SHORT)
                    .show();
            displayReaderState();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_person_inquiry_offline);

        ExceptionHandler.Set(this);

        // Integer.valueOf throws NumberFormatException if the stored value is not a number, so
        // these settings must hold numeric strings.
        READER_TYPE = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.RFIDReader));

        // Boolean.valueOf gives true only for "true" in any letter case; any other stored value
        // selects the false mode.
        SCAN_MODE = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.ScanMode));
        PowerLevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));

        lblTotalScanned = findViewById(R.id.lblTotalScanned);

        btnOptions = findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(this);


        btnReaderState = findViewById(R.id.btnReaderState);
        // The tag is switched between "OFF" and "ON" by displayReaderState to match the reader's
        // connection.
        btnReaderState.setTag("OFF");

        btnScanBarcode = this.findViewById(R.id.btnScanBarcode);
        btnScanBarcode.setOnClickListener(this);


        btnClear = this.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        btnScanBle = findViewById(R.id.btnScanBle);
        // onClick reads this tag to choose between starting and stopping an LE scan; Started and
        // Stopped keep it in step.
        btnScanBle.setTag("Start");
        btnScanBle.setOnClickListener(this);


        gdMembers = findViewById(R.id.gdMembers);
        // The adapter keeps a reference to mMembers, so each change to the list must be followed
        // by notifyDataSetChanged (ReBind does this).
        mAdapter = new OfflineMemberAdapter(this, mMembers);
        gdMembers.setAdapter(mAdapter);

        layoutBarcode = findViewById(R.id.layoutBarcode);
        layoutBarcode.setVisibility(SCAN_MODE ? View.GONE : View.VISIBLE);

        txtBarcode = findViewById(R.id.txtBarcode);
        // Debounces input: the first change starts a 500 ms timer, and whatever the field holds
        // when the timer fires is processed once. For example, a wedge scanner typing "ab12"
        // within that time gives one ProcessRFID(true, "AB12").
        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isFirst) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling the timer ends its background thread after this single
                            // run.
                            timer.cancel();
                            // The timer thread cannot touch views, so reading and clearing the
                            // field happen on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PersonEnquiryOffline.this.ProcessRFID(true, txtBarcode.getText().toString().toUpperCase());
                                    // Turning isFirst off around setText("") stops the change made
                                    // by clearing from scheduling another timer; setting it back
                                    // to true arms the watcher for the next barcode.
                                    isFirst = false;
                                    txtBarcode.setText("");
                                    isFirst = true;
                                    ReBind();
                                }
                            });
                        }
                    }, 500);

                    // Keeps later keystrokes in the same burst from scheduling more timers until
                    // the pending one fires.
                    isFirst = false;
                }
            }
        });

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();

        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Utils.ShowToast(this, getResources().getString(R.string.error_bluetooth_not_supported));
            finish();
            return;
        }

        // Loads the beep that plays for each LE scan result. Any failure while loading is
        // swallowed.
        mMediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor descriptor = getAssets().openFd("beep.mp3");
            mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mMediaPlayer.setLooping(false);
            mMediaPlayer.prepare();
        } catch (Exception e) {
        }

        // A shared RFBlaster from an earlier screen is reused after its reader is created again;
        // otherwise a new one is built.
        if (READER_TYPE == CODES.RFBlaster) {
            mReader = sharedRespository.RFBlasterDevice;
            if (mReader == null) {
                mReader = new RFBlaster(this);
            } else {
                mReader.createReader();
            }

            mReader.setHandler(mGenericModelHandler);
            // Caches the reader's power gain range on the wrapper.
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();
            displayReaderState();
        } else if (READER_TYPE == CODES.TSLReader) {

            // The shared TSL reader is reused only if querying its commander does not throw. The
            // isConnected result itself is ignored, because only the exception matters.
            AsciiCommander commander = null;

            // Reuse the shared commander only if it can still be queried
            if (sharedRespository.TSLDevice != null) {
                AsciiCommander sharedCommander = sharedRespository.TSLDevice.getCommander();
                try {
                    sharedCommander.isConnected();
                    commander = sharedCommander;
                } catch (Exception e) {
                }
            }

            if (commander == null) {
                tslReader = new TSLReader(this, false);
            } else {
                tslReader = sharedRespository.TSLDevice;
                // Rebinds the reused reader to this activity as its context.
                tslReader.changeContext(this);
            }

            commander = tslReader.getCommander();

            // A logging responder and the synchronous responder are added to whichever commander
            // is in use; onDestroy clears all responders again.
            LoggerResponder logResponder = new LoggerResponder();
            commander.addResponder(logResponder);
            commander.addSynchronousResponder();

            // The inventory model runs reads through the commander and reports them to
            // mGenericModelHandler. onResume and onPause enable and disable it.
            mModel = new InventoryModel();
            mModel.setCommander(tslReader.getCommander());
            mModel.setHandler(mGenericModelHandler);

        } else if (READER_TYPE == CODES.ZebraReader) {
            zebraReader = new ZebraReader(this);
            Application.mEventListener = mEventListener;
            displayReaderState();
        }

        // The pool has 1000 core and maximum threads and an unbounded queue. Because core threads
        // may time out, idle workers end after 1 second.
        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        threadPool = new ThreadPoolExecutor(1000, 1000, 1,
                TimeUnit.SECONDS, mDecodeWorkQueue);
        threadPool.allowCoreThreadTimeOut(true);
    }


    @Override
    synchronized public void onPause() {
        super.onPause();
        // Only the TSL path has a model and a broadcast receiver to suspend. onResume re-enables
        // and re-registers them in reverse.
        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(false);

            // Unregister for reader message notifications
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
        }
    }

    @Override
    synchronized public void onResume() {
        super.onResume();
        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(true);

            // Register for reader message notifications
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mCommanderMessageReceiver,
                    new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

            displayReaderState();
        }
    }

    @Override
    public void onDestroy() {
        // Releases only the reader matching READER_TYPE, then stops any running LE scan and frees
        // the beep player before the base teardown.
        if (READER_TYPE == CODES.TSLReader) {
            tslReader.getCommander().clearResponders();
        } else if (READER_TYPE == CODES.RFBlaster) {
            if (mReader != null) {
                mReader.destroyReader();
            }
        } else if (READER_TYPE == CODES.ZebraReader) {
            if (zebraReader != null) {
                zebraReader.removeListener();
            }
        }
        if (mScanning) {
            scanLeDevice(false);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnOptions) {
            // A new dialog is built on each press with the current power and mode. Its result
            // comes back through mClickListener as CODES.REQUEST_SETTINGS.
            settings = new SettingsDialog(PowerLevel, SCAN_MODE, mClickListener);
            if (READER_TYPE == CODES.RFBlaster) {
                settings.initRFBlaster(mReader);
            } else if (READER_TYPE == CODES.TSLReader) {
                settings.initTSLReader(tslReader, mModel);
            } else if (READER_TYPE == CODES.ZebraReader) {
                settings.initZebraReader(zebraReader);
            }

            settings.create(this, view);
        } else if (view.getId() == R.id.btnScanBarcode) {
            // When the camera check returns false, a later grant handled in
            // onRequestPermissionsResult starts the scan instead.
            if (MyPermissions.checkCameraPermission(this)) {
                new IntentIntegrator(this).initiateScan();
            }
        } else if (view.getId() == R.id.btnClear) {
            // Nothing has been accepted yet, so the confirmation dialog is skipped.
            if (AllCaptured == 0) {
                return;
            }

            CustomAlertDialog sDialog = new CustomAlertDialog(this, 3);
            sDialog.setTitleText("Are you sure?")
                    .setContentText("Clear all scanned tags?")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sDialog) {

                            sDialog.dismissWithAnimation();
                            // Resets the counter, the list and the duplicate table together so
                            // that previously seen codes are accepted again after clearing.
                            AllCaptured = 0L;
                            mMembers.clear();
                            tagHash = new Hashtable<String, Integer>();
                            mAdapter.notifyDataSetChanged();
                            ReBind();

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
        } else if (view.getId() == R.id.btnScanBle) {
            // state ends true only if Bluetooth is already on. Otherwise an enable request is
            // launched and the button is left in its Start state; onActivityResult handles only a
            // cancelled request.
            boolean state = true;
            if (btnScanBle.getTag().toString().equals("Start")) {
                if (mBluetoothAdapter.isEnabled() || mBluetoothAdapter.isEnabled()) {
                    state = true;
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    state = false;
                }

                // Location permission is requested on each start, and its result is not waited for
                // before scanning.
                checkLocationPermission();

                if (state) {
                    scanLeDevice(true);
                    Started();
                } else {
                    Stopped();
                }
            } else {
                scanLeDevice(false);
                Stopped();
            }
        }
    }
    /************************** Handler of the Bluetooth Reader *********************************/

    void notifyHandler(int msgType, Object payload) {
        // Any exception thrown while handling a message is swallowed here, including failed casts
        // of the payload.
        try {
            switch (msgType) {
                case CODES.EVENT_UPDATE:
                    ReBind();
                    break;
                // The payload string is sorted by prefix. "ER:" and "Inventory" messages are
                // ignored, "Battery:" updates the settings dialog, "BC:" carries a barcode, and
                // anything else is treated as a tag code.
                case RFBlaster.MESSAGE_NOTIFICATION:
                    try {

                        String message = (String) payload;
                        if (message.startsWith("ER:")) {
                        } else if (message.startsWith("Battery:")) {
                            // For "Battery:85", pos is 7 and the substring after it gives 85. A
                            // non-numeric value throws and is swallowed by the inner catch.
                            int pos = message.indexOf(":");
                            int battery = Integer.valueOf(message.substring(pos + 1));
                            if (settings != null) {
                                settings.checkBattery(battery);
                            }
                        } else if (message.startsWith("BC:")) {
                            // For "BC:12345", ProcessRFID(true, "12345") runs directly on this
                            // thread and applies the barcode duplicate check. This text is not
                            // upper-cased first.
                            ProcessRFID(true, message.substring(3));
                        } else if (message.startsWith("Inventory")) {
                        } else {
                            final String data = message.toUpperCase();
                            // Upper-casing before the lookup makes reads that differ only in
                            // letter case count as one code.
                            if (tagHash.containsKey(data)) {
                                return;
                            }

                            // The code is counted and marked as seen before the pool runs, so a
                            // repeat read arriving during the lookup is dropped.
                            AllCaptured = AllCaptured + 1;

                            tagHash.put(data, -1);

                            threadPool.execute(new Runnable() {
                                public void run() {
                                    ProcessRFID(false, data);
                                }
                            });

                        }
                    } catch (Exception ex) {
                    }

                    break;
                // Status payloads are shown as toasts, and the reader display is refreshed because
                // the connection may have changed.
                case RFBlaster.STATUS_NOTIFICATION:
                    try {
                        Toast.makeText(this, (String) payload, Toast.LENGTH_SHORT).show();
                        displayReaderState();
                    } catch (Exception ex) {

                    }

                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Utility function to display the state of the reader
     */
    private void displayReaderState() {

        boolean connected = false;
        String title = "";

        if (READER_TYPE == CODES.RFBlaster) {
            String deviceName = "Disconnected";
            if (mReader.IsConnected) {
                deviceName = mReader.getReader().getAddress();
            }

            title = "Reader: " + deviceName;

            boolean isConnected = mReader.IsConnected;
            connected = isConnected;
            if (isConnected) {
                try {
                    // Applies key-trigger and continuous reading plus the stored power and mode. A
                    // reader error is only printed.
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(true);
                    mReader.setPowerGain(PowerLevel);
                    mReader.ChangeMode(!SCAN_MODE);
                } catch (ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }
        } else if (READER_TYPE == CODES.TSLReader) {
            String deviceName = "Disconnected";
            if (tslReader.getCommander().isConnected()) {
                deviceName = tslReader.getCommander().getConnectedDeviceName();
            }

            title = "Reader: " + deviceName;

            // Apply the configured output power while the reader is connected
            if (tslReader.getCommander().isConnected()) {
                connected = true;
                // Power is set on the model's command and applied to the reader through
                // updateConfiguration.
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            } else {
                connected = false;
            }
        } else if (READER_TYPE == CODES.ZebraReader) {
            // The Zebra connection state comes from Application.mConnectedReader, while power and
            // mode are sent to zebraReader whether or not it is connected.
            if (Application.mConnectedReader != null && Application.mConnectedReader.isConnected()) {
                connected = true;
            }

            zebraReader.updatePowerSetting(PowerLevel);
            zebraReader.ChangeMode(!SCAN_MODE);
            title = "Reader: Zebra";
        }

        setTitle(title);
        if (connected) {
            // Both shared fields are written, so the one that does not match READER_TYPE is set to
            // null; with the Zebra reader, both are.
            sharedRespository.RFBlasterDevice = mReader;
            sharedRespository.TSLDevice = tslReader;

            btnReaderState.setTextColor(this.getResources().getColor(R.color.bluetooth_active));
            btnReaderState.setTag("ON");
        } else {
            btnReaderState.setTextColor(this.getResources().getColor(R.color.white));
            btnReaderState.setTag("OFF");
        }
    }

    public void ReBind() {
        mAdapter.notifyDataSetChanged();
        // The total shows how many people have been found, which can differ from AllCaptured: one
        // code may match several people or none.
        lblTotalScanned.setText(String.valueOf(mMembers.size()));
    }


    /**
     * Called from pool threads for RFID and BLE codes, and on the UI thread for barcodes. The
     * caller has already checked RFID and BLE codes for duplicates, while barcodes are checked
     * here. Empty input is ignored before any counting.
     */
    public void ProcessRFID(boolean isBarcode, String data) {

        if (data.equals("")) {
            return;
        }

        boolean continueProcess = true;

        if (isBarcode) {
            // Newlines from scanner input are stripped before the duplicate check, so "X1\n" and
            // "X1" count as one barcode.
            data = data.replace("\n", "");

            if (tagHash.containsKey(data)) {
                continueProcess = false;
                Utils.ShowToast(this, "This barcode has already been scanned before");

            } else {
                ++AllCaptured;
                tagHash.put(data, -1);
            }
        }


        if (continueProcess) {
            Search(data);
        }

        Message msg;
        // EVENT_UPDATE is sent even for a repeated barcode; notifyHandler ignores the isBarcode
        // payload and only calls ReBind.
        msg = mGenericModelHandler.obtainMessage(CODES.EVENT_UPDATE, isBarcode);
        mGenericModelHandler.sendMessage(msg);
    }

    /** Adds the people holding the code, found in the local tables, to the list. */
    void Search(String data) {
        // Looks up the tag row ids stored for this code; if there are none, no one is added.
        List<String> tags = tagRepo.SelectItemRowIds(data);

        if (tags.size() > 0) {
            final List<AssignedPerson> persons = personRepo.Select(tags);
            for (AssignedPerson ap : persons) {
                // Each match is stamped with the code that found it, so the grid can show which
                // card was read.
                ap.AccessCardId = data;
            }

            // Search usually runs on a pool thread, so the list is changed on the UI thread. This
            // post is queued ahead of the EVENT_UPDATE message that ProcessRFID sends afterwards.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMembers.addAll(persons);
                }
            });
        }
    }


    /**
     * Receives the settings dialog result. It copies the chosen mode and power, stores them as
     * strings in the same form onCreate parses, updates the barcode row, and pushes the new values
     * to the reader.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int id, List<String> selectedItems) {
            switch (id) {
                case CODES.REQUEST_SETTINGS:
                    SCAN_MODE = settings.SCAN_MODE;
                    PowerLevel = settings.Powerlevel;

                    dbHelper.setValue(DatabaseHelper.SettingKey.ScanMode, String.valueOf(SCAN_MODE));
                    dbHelper.setValue(DatabaseHelper.SettingKey.PowerLevel, String.valueOf(PowerLevel));

                    layoutBarcode.setVisibility(SCAN_MODE ? View.GONE : View.VISIBLE);
                    displayReaderState();
                    break;
            }
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the camera request is handled. A grant starts the zxing scan that was blocked in
        // onClick.
        switch (requestCode) {
            case MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    new IntentIntegrator(this).initiateScan();
                } else {
                    Utils.ShowToast(this, "Camera access denied");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                // The scanned text is placed in txtBarcode rather than processed here, so the
                // TextWatcher debounce sends it to ProcessRFID. A null content means the scan was
                // cancelled.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    String contents = result.getContents();
                    if (contents != null) {
                        txtBarcode.setText(contents);
                        // Moves the cursor to the end of the inserted text.
                        txtBarcode.setSelection(txtBarcode.getText().length());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_CANCELED) {
                    scanLeDevice(false);
                    Stopped();
                }
                break;
        }
    }

    /**
     * While an LE scan runs, barcode entry, camera scanning and clearing are disabled, and the
     * button switches to its Stop form.
     */
    private void Started() {
        btnScanBle.setTag("Stop");
        btnScanBle.setText(getString(R.string.icon_stop_scan_ble));
        btnScanBle.setTextColor(getResources().getColor(R.color.error_stroke_color));
        Utils.SpanButton(btnScanBle);

        txtBarcode.setEnabled(false);
        btnScanBarcode.setEnabled(false);
        btnClear.setEnabled(false);
    }

    /**
     * Restores the Start form of the button and re-enables the inputs that Started disabled.
     */
    private void Stopped() {
        btnScanBle.setTag("Start");
        btnScanBle.setText(getString(R.string.icon_start_scan_ble));
        btnScanBle.setTextColor(getResources().getColor(R.color.bluetooth_active));
        Utils.SpanButton(btnScanBle);

        txtBarcode.setEnabled(true);
        btnScanBarcode.setEnabled(true);
        btnClear.setEnabled(true);
    }

    /**
     * Starting and stopping use the same callback object, which stopLeScan needs to find the
     * running scan. mScanning tracks the state for onDestroy.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        invalidateOptionsMenu();
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String data = device.getAddress().replace(":", "").toUpperCase();
                    mMediaPlayer.start();
                    if (tagHash.containsKey(data)) {
                        return;
                    }

                    AllCaptured = AllCaptured + 1;
                    tagHash.put(data, -1);
                    threadPool.execute(new Runnable() {
                        public void run() {
                            ProcessRFID(false, data);

                        }
                    });
                }
            });
        }
    };

    /**
     * Returns true only when fine location is already granted. Otherwise it asks for permission,
     * showing an explanation dialog first when the system says one is due, and returns false while
     * the answer arrives asynchronously.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle("This app needs location access")
                        .setMessage("Please grant location access so this app can detect peripherals.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(PersonEnquiryOffline.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

}
