package com.valtarex.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.uk.tsl.rfid.DeviceListActivity;
import com.uk.tsl.rfid.TSLBluetoothDeviceApplication;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import java.util.Timer;
import java.util.TimerTask;

public class TSLReader{
	private Context context;
	private Activity activity;
	
	// Intent request code
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 10;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 20;
    public static final int REQUEST_ENABLE_BT = 30;
    
    // Debugging
    private static final String TAG = "TSLBluetoothDeviceActivity";
    private static final boolean D = false;
	
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Bluetooth device
    public BluetoothDevice mDevice = null;
    public boolean IsReconnect = true;
    
    /**
     * Get the Commander instance
     * 
     * @return the application's AsciiCommander
     */
    public AsciiCommander getCommander() {
        // The application object must be a TSLBluetoothDeviceApplication, or this cast throws.
        return ((TSLBluetoothDeviceApplication)activity.getApplication()).getCommander();
    }
    public void changeContext(Context newContext) {
        context = newContext;
        // The new context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;
    }
    public TSLReader(Context baseContext){
    	this.context=baseContext;
    	this.activity=(Activity) context;
    	this.onCreate();
    	this.onStart();
    }
    public TSLReader(Context baseContext, boolean isReconnect){
    	this.context=baseContext;
    	this.IsReconnect = isReconnect;
    	this.activity=(Activity) context;
    	this.onCreate();
    	// With isReconnect false, no automatic connect to the last used reader is attempted.
    	if(isReconnect == true){
    		this.onStart();
    	}
    }

    protected void onCreate() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
        	bluetoothNotAvailableError("Bluetooth is not available on this device\nApplication Quitting...");
            // Return early so no commander is created when the device has no Bluetooth adapter.
            return;
        }
        
      //Ensure there is a commander available
      if (getCommander() == null) {
          try {
              ((TSLBluetoothDeviceApplication)activity.getApplication()).setCommander(new AsciiCommander(activity.getApplicationContext()));
          }
          catch (Exception e) {
        	  fatalError("Unable to create AsciiCommander!");
          }
      }
    }

    //Display an error and then quit the app
    private void fatalError(final String errorMsg)
    {
      Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
      // The activity finishes on the Timer's thread 1800 ms later, so the toast is shown first.
      final Timer autoQuit = new Timer();
      autoQuit.schedule(new TimerTask() {
        @Override
        public void run() {
          activity.finish(); // Close app after error msg
          autoQuit.cancel();
        }
      }, 1800);
    }
	public void bluetoothNotAvailableError(final String errorMsg){
		fatalError(errorMsg);
	}
    public void onStart() {
      if (getCommander() == null) {
          return;
      }
      // Only reconnect when no device has been chosen; a chosen device is connected in
      // connectToDevice.
      if (mDevice == null) {
          Toast.makeText(context, "Reconnecting to last used reader...",
	              Toast.LENGTH_SHORT).show();
        	// Passing null asks the commander to connect to the last used reader.
        	getCommander().connect(null);
        }
    }

    public void onStop() {
        // Tell commander to close down the transport connection
        getCommander().disconnect();
        mDevice = null;
    }
    
    /**
     * Handles the return from the DeviceListActivity. Creates a Bluetooth
     * device based on the address passed back from the activity and asks the
     * commander to connect to it. The connect() of the commander is
     * asynchronous. Therefore, the phone is not immediately ready for
     * communications.
     * 
     * @param data
     *            Intent data that was passed back from the DeviceListActivity
     * @param secure
     *            not used
     */

    @SuppressLint("LongLogTag")
	public void connectToDevice(final Intent data, final boolean secure) {
    	Toast.makeText(context.getApplicationContext(),"Connecting...",Toast.LENGTH_LONG).show();
      // Get the device MAC address
      String address = data.getExtras().getString(
              DeviceListActivity.EXTRA_DEVICE_ADDRESS);
      // Get the BLuetoothDevice object
      mDevice = mBluetoothAdapter.getRemoteDevice(address);

      // Ensure we have a device to connect to
      if (mDevice != null) {
      // Establish an asynchronous connect - does not make an automatic reconnect
      getCommander().connect(mDevice);
      }
    }
    
    /**
     * The picked device comes back as an activity result tagged with
     * REQUEST_CONNECT_DEVICE_INSECURE.
     */
    public void selectDevice(){
            // Launch the DeviceListActivity to pick a device
            Intent INSERCONNECT = new Intent(context, DeviceListActivity.class);
            ((Activity) context).startActivityForResult(INSERCONNECT,
                    REQUEST_CONNECT_DEVICE_INSECURE);
    }
    public void disconnectDevice(){
    	// The device is cleared so a later onStart falls back to reconnecting to the last used
    	// reader.
    	mDevice=null; 	
    	getCommander().disconnect();
    }
    public void reconnectDevice(){
        getCommander().connect(null);
    }
}
