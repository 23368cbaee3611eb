/*
 * Stand-in for the ATID SDK's ATRfidManager (not served): the SDK's entry point. It holds the one
 * reader, checks Bluetooth and opens the reader picker.
 */
package com.atid.lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.atid.lib.device.DeviceListActivity;

/**
 * Request codes of the activities it starts: REQUEST_ENABLE_BLUETOOTH (1) and
 * REQUEST_CONNECT_DEVICE (2, the reader picker). The caller hands their results to
 * onActivityResult, which connects to the reader picked.
 */
public final class ATRfidManager {

    public static final int REQUEST_ENABLE_BLUETOOTH = 1;
    public static final int REQUEST_CONNECT_DEVICE = 2;

    private static ATRfidReader sReader;
    private static Context sContext;

    private ATRfidManager() {
    }

    public static synchronized ATRfidReader getInstance() {
        if (sReader == null) {
            sReader = new ATRfidReader();
        }
        return sReader;
    }

    /** The Context the manager reaches Bluetooth through; released by onDestroy. */
    public static void setContext(Context context) {
        sContext = context;
    }

    /** Releases the Context; the reader stays connected for the next screen. */
    public static void onDestroy() {
        sContext = null;
    }

    public static boolean isBluetoothSupported() {
        BluetoothManager manager = (BluetoothManager) sContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }

    /** Asks the user to turn Bluetooth on when it is off (the context must be an Activity). */
    public static void checkEnableBluetooth(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled() && context instanceof Activity) {
            ((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /** Connects to the reader whose address the reader holds (ATRfidReader.setAddress). */
    public static void connectMostRecentDevice() {
        ATRfidReader reader = getInstance();
        reader.connect(reader.getAddress());
    }

    public static void openDeviceListActivity(Activity activity) {
        activity.startActivityForResult(new Intent(activity, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_OK && data != null) {
            getInstance().connect(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        }
    }
}
