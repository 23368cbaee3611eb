/*
 * Runs one BLE scan session. onCreate checks for BLE support and an adapter. StartScan then works
 * through permissions and enabling Bluetooth, and each of those answers comes back through its
 * callback, which calls StartScan again. Scan results are posted to the UI thread and merged into
 * the parallel lists mDevices and mNames, which the adapter reads by position. mScanning makes
 * StopScan act only while a scan runs. Done filters the checked positions against hashScanned and
 * hands the devices to the caller through a static field, not the result intent.
 */
package com.valtarex.people;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.Utils;
import com.valtarex.sync.sharedRespository;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Scans for Bluetooth Low Energy devices and lets the user check the ones to add. Started for
 * result with the extra "hashScanned" (the tag keys already scanned by the caller). Done puts the
 * checked devices into sharedRespository.mBles and returns RESULT_OK; Cancel or back returns
 * RESULT_CANCELED.
 * A device is keyed like a tag: its address without colons. Devices whose key is already in
 * hashScanned are listed as already scanned and cannot be checked.
 */
public class BLEScan extends BaseActivity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * These request codes tell the enable-Bluetooth result apart from the permission answer.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_PERMISSIONS = 2;

    Button btnScanBle, btnDone, btnCancel;
    TextView lblTotalFound;
    ListView lvDevices;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    /**
     * True from a successful startScan until StopScan or onScanFailed; StopScan does nothing while
     * it is false.
     */
    private boolean mScanning = false;
    /**
     * Only its keys are read here; the Integer values are never used.
     */
    private Map<String, Integer> hashScanned;

    /** Devices in the order they were first seen; names as advertised, null when none. */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Kept index-aligned with mDevices: AddDevice appends to both lists together and only ever
     * replaces names in place.
     */
    private final List<String> mNames = new ArrayList<>();
    DeviceAdapter mAdapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ble_scan);

        ExceptionHandler.Set(this);

        // An unchecked cast. A missing extra gives null, which becomes an empty table, so then
        // every device can be checked.
        hashScanned = (Map<String, Integer>) getIntent().getSerializableExtra("hashScanned");
        if (hashScanned == null) {
            hashScanned = new Hashtable<>();
        }

        lblTotalFound = findViewById(R.id.lblTotalFound);

        btnScanBle = findViewById(R.id.btnScanBle);
        btnScanBle.setOnClickListener(this);

        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        lvDevices = findViewById(R.id.lvDevices);
        // Multiple choice makes the ListView track the checked positions that Done reads.
        lvDevices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvDevices.setEmptyView(findViewById(R.id.lblEmpty));
        mAdapter = new DeviceAdapter();
        lvDevices.setAdapter(mAdapter);

        // Labels the button in its start state before any checks can close the screen.
        Stopped();

        // Closing here sets no result, so the caller receives RESULT_CANCELED.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Utils.ShowToast(this, getResources().getString(R.string.error_bluetooth_not_supported));
            finish();
            return;
        }

        // The scan starts at once; the button stops and restarts it.
        StartScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any scan stops whenever the screen leaves the foreground; resuming does not restart it.
        StopScan();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnScanBle) {
            if (mScanning) {
                StopScan();
            } else {
                StartScan();
            }
        } else if (view.getId() == R.id.btnDone) {
            ArrayList<BluetoothDevice> chosen = new ArrayList<>();
            // The ListView numbers rows the way the adapter does, so position i is
            // mDevices.get(i).
            SparseBooleanArray checked = lvDevices.getCheckedItemPositions();
            for (int i = 0; i < mDevices.size(); i++) {
                // Already scanned devices are skipped here as well as being disabled in the list.
                if (checked.get(i) && !isScanned(mDevices.get(i))) {
                    chosen.add(mDevices.get(i));
                }
            }

            if (chosen.size() == 0) {
                Utils.ShowToast(this, "Please select some devices first");
                return;
            }

            // Stops the callbacks before the screen closes.
            StopScan();
            // The caller reads the devices from this static field; the result intent carries none.
            sharedRespository.mBles = chosen;
            setResult(RESULT_OK);
            finish();
        } else if (view.getId() == R.id.btnCancel) {
            StopScan();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Starts the scan once the permissions are granted and Bluetooth is on; otherwise asks for
     * them first and starts again from their answers.
     */
    private void StartScan() {
        // From API level S on, the scan and connect permissions are required; earlier levels need
        // fine location instead.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                // One missing permission requests the whole set. If every permission is granted,
                // onRequestPermissionsResult calls StartScan again.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                return;
            }
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // If the user turns Bluetooth on, onActivityResult restarts the scan.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }

        // getBluetoothLeScanner returns null while Bluetooth is off.
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Utils.ShowToast(this, "Bluetooth is not ready, please try again");
            return;
        }

        // No filters or settings are passed, so every advertising device is reported, repeats
        // included.
        mScanner.startScan(mScanCallback);
        mScanning = true;
        Started();
    }

    private void StopScan() {
        // Done calls StopScan and then finish, and onPause calls it again; the flag makes that
        // second call do nothing.
        if (mScanning) {
            mScanning = false;
            // The scanner may be gone if Bluetooth was turned off meanwhile.
            if (mScanner != null && mBluetoothAdapter.isEnabled()) {
                mScanner.stopScan(mScanCallback);
            }
            Stopped();
        }
    }

    private void Started() {
        // An icon string resource is followed by the label, and Utils.SpanButton is applied again
        // after each text change.
        btnScanBle.setText(getString(R.string.icon_stop_scan_ble) + " Stop scan");
        btnScanBle.setTextColor(getResources().getColor(R.color.error_stroke_color));
        Utils.SpanButton(btnScanBle);
    }

    private void Stopped() {
        btnScanBle.setText(getString(R.string.icon_start_scan_ble) + " Start scan");
        btnScanBle.setTextColor(getResources().getColor(R.color.bluetooth_active));
        Utils.SpanButton(btnScanBle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // Any denied permission ends here with a toast. An empty result array, as from an
            // interrupted request, neither shows a toast nor restarts.
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    Utils.ShowToast(this, "Bluetooth scan permission denied");
                    return;
                }
            }
            if (grantResults.length > 0) {
                StartScan();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                StartScan();
            } else {
                Utils.ShowToast(this, "Bluetooth must be on to scan");
            }
        }
    }

    private boolean isScanned(BluetoothDevice device) {
        // The address AA:BB:CC:DD:EE:FF becomes the key AABBCCDDEEFF.
        return hashScanned.containsKey(device.getAddress().replace(":", ""));
    }

    /** Adds a newly seen device, or fills in its name when a later advertisement carries one. */
    private void AddDevice(BluetoothDevice device, String name) {
        // BluetoothDevice equality compares addresses, so repeated advertisements of one device
        // find the same row.
        int index = mDevices.indexOf(device);
        if (index < 0) {
            mDevices.add(device);
            mNames.add(name);
        } else if (name != null && !name.equals(mNames.get(index))) {
            mNames.set(index, name);
        } else {
            // Nothing changed, so the count and the list are not redrawn.
            return;
        }
        lblTotalFound.setText(String.valueOf(mDevices.size()));
        mAdapter.notifyDataSetChanged();
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            // The name is taken from the advertisement record and is null when the record has
            // none.
            final String name = record != null ? record.getDeviceName() : null;
            // The lists and views are only touched inside runOnUiThread, whichever thread delivers
            // this callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddDevice(device, name);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) {
                // Batch results take the same path one by one.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed scan leaves the session stopped, puts the button back in its start
                    // state and shows the error code.
                    mScanning = false;
                    Stopped();
                    Utils.ShowToast(BLEScan.this, "Bluetooth scan failed (" + errorCode + ")");
                }
            });
        }
    };

    /**
     * One checkable row per device: its name (or "Unknown device") and address. Rows of devices
     * already scanned are grayed and disabled, so they cannot be checked.
     */
    class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions can serve as ids because devices are only appended, never removed or
            // reordered.
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Tells the ListView that some rows may be disabled, so it asks isEnabled for each
            // row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isScanned(mDevices.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is always one of these CheckedTextViews, inflated from the platform
            // multiple-choice layout.
            CheckedTextView row = (CheckedTextView) convertView;
            if (row == null) {
                row = (CheckedTextView) getLayoutInflater().inflate(
                        android.R.layout.simple_list_item_multiple_choice, parent, false);
            }

            BluetoothDevice device = mDevices.get(position);
            String name = mNames.get(position);
            boolean scanned = isScanned(device);

            // A device with no name shows Unknown device above its address, with (already scanned)
            // added when its key is in hashScanned.
            row.setText((name == null || name.length() == 0 ? "Unknown device" : name) + "\n"
                    + device.getAddress() + (scanned ? "  (already scanned)" : ""));
            row.setTextColor(scanned ? Color.GRAY : Color.BLACK);
            // A disabled row ignores taps, so its checked state cannot be set from the list.
            row.setEnabled(!scanned);
            return row;
        }
    }
}
