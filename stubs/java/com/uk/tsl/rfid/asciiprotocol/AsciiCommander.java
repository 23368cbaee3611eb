/*
 * Stand-in for the TSL ASCII protocol SDK's AsciiCommander (not served): the app's link to the
 * handheld reader over Bluetooth. It sends commands to the stand-in reader (AsciiReader) and hands
 * the responses to the command and to the responders.
 */
package com.uk.tsl.rfid.asciiprotocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.AsciiCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connecting is asynchronous: connect() reports "Connecting" at once and "Connected" from the main
 * Looper; disconnect() reports "Disconnected". Each change is a LocalBroadcastManager broadcast
 * with action STATE_CHANGED_NOTIFICATION and the text in the String extra REASON_KEY.
 * connect(null) reconnects to the last reader connected (kept in SharedPreferences).
 *
 * executeCommand sends a command to the connected reader (nothing happens without one). A
 * synchronous command is answered on the calling thread before executeCommand returns, and needs
 * addSynchronousResponder() (IllegalStateException otherwise); other commands are answered on the
 * main Looper. The response goes
 * first to the command sent, then to every responder added (see AsciiCommandBase for which
 * responses a command added as a responder takes).
 *
 * The reader's trigger: pressTrigger() stands for a press of the reader's trigger, on which the
 * reader runs an inventory with the .iv parameters it keeps; doublePressTrigger() for a double
 * press, on which it scans a barcode. Their responses are answers to no command sent, so they
 * reach the responders that capture non-library responses (on the main Looper).
 */
public class AsciiCommander {

    public static final String STATE_CHANGED_NOTIFICATION = "TSLAsciiCommanderStateChangedNotification";
    public static final String REASON_KEY = "reason_key";
    private static final String PREFERENCES = "AsciiCommander";
    private static final String KEY_LAST_DEVICE = "last_device_address";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<IAsciiCommandResponder> mResponders = new CopyOnWriteArrayList<IAsciiCommandResponder>();
    private final DeviceProperties mDeviceProperties =
            new DeviceProperties(AsciiReader.MINIMUM_POWER, AsciiReader.MAXIMUM_POWER);
    private volatile boolean mSynchronousResponderAdded;
    /** The reader being connected or connected. */
    private volatile BluetoothDevice mDevice;
    /** The far end of the link while connected. */
    private volatile AsciiReader mReader;

    public AsciiCommander(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Connects to the device, or with null to the last reader connected. */
    public void connect(BluetoothDevice device) {
        final SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (device == null) {
            String address = preferences.getString(KEY_LAST_DEVICE, null);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (address == null || adapter == null) {
                return;
            }
            device = adapter.getRemoteDevice(address);
        }
        if (mDevice != null) {
            disconnect();
        }
        final BluetoothDevice target = device;
        mDevice = target;
        sendStateChanged("Connecting");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Disconnected, or another reader chosen, in the meantime
                if (mDevice != target) {
                    return;
                }
                mReader = new AsciiReader();
                preferences.edit().putString(KEY_LAST_DEVICE, target.getAddress()).apply();
                sendStateChanged("Connected");
            }
        });
    }

    public void disconnect() {
        if (mDevice == null) {
            return;
        }
        mDevice = null;
        mReader = null;
        sendStateChanged("Disconnected");
    }

    public boolean isConnected() {
        return mReader != null;
    }

    /** The connected reader's Bluetooth name (its address when it has none), or null. */
    public String getConnectedDeviceName() {
        BluetoothDevice device = mDevice;
        if (mReader == null || device == null) {
            return null;
        }
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    public DeviceProperties getDeviceProperties() {
        return mDeviceProperties;
    }

    public void addResponder(IAsciiCommandResponder responder) {
        mResponders.add(responder);
    }

    public void removeResponder(IAsciiCommandResponder responder) {
        mResponders.remove(responder);
    }

    /** Removes every responder, the synchronous responder too. */
    public void clearResponders() {
        mResponders.clear();
        mSynchronousResponderAdded = false;
    }

    /** Adds the responder that passes synchronous commands their responses. */
    public void addSynchronousResponder() {
        mSynchronousResponderAdded = true;
    }

    public void executeCommand(final AsciiCommandBase command) {
        AsciiReader reader = mReader;
        if (reader == null) {
            return;
        }
        if (command.isSynchronousCommand() && !mSynchronousResponderAdded) {
            throw new IllegalStateException("A synchronous command needs addSynchronousResponder()");
        }
        final List<String> response = reader.execute(command.getCommandLine());
        if (command.isSynchronousCommand()) {
            deliver(response, command);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(response, command);
                }
            });
        }
    }

    /** The reader's trigger pressed once: the reader runs an inventory. */
    public void pressTrigger() {
        runOnReader(".iv");
    }

    /** The reader's trigger pressed twice: the reader scans a barcode. */
    public void doublePressTrigger() {
        runOnReader(".bc");
    }

    private void runOnReader(String commandLine) {
        AsciiReader reader = mReader;
        if (reader == null) {
            return;
        }
        final List<String> response = reader.execute(commandLine);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(response, null);
            }
        });
    }

    private void deliver(List<String> response, AsciiCommandBase sender) {
        if (sender != null) {
            sender.processResponse(response, true);
        }
        for (IAsciiCommandResponder responder : mResponders) {
            if (responder != sender) {
                responder.processResponse(response, false);
            }
        }
    }

    private void sendStateChanged(String reason) {
        Intent intent = new Intent(STATE_CHANGED_NOTIFICATION);
        intent.putExtra(REASON_KEY, reason);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
