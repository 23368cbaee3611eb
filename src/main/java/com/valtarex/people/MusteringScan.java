/*
 * Runs a mustering screen that collects member tag IDs and moves the matching members to a chosen
 * location on a server. Tags arrive from one of three RFID reader types, from typed or
 * camera-scanned barcodes, or from a BLE device scan. Every source funnels into notifyHandler or
 * ProcessRFID, which dedupe through tagHash and keep AllCaptured equal to its size. A location is
 * picked from a tree dialog built from locations that LoadLocations downloads into the local
 * repository and BuildLocationTree flattens. Submit runs Update, which searches members by tag,
 * posts their row ids with the location id, and on success drops the sent tags.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atid.lib.ATRfidManager;
import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.OnZebraEventListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.dialogs.SettingsDialog;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Member;
import com.valtarex.sync.UpdateRequest;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.lang.reflect.Type;
import java.util.ArrayList;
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
 * The reader type is read once in onCreate from the stored RFIDReader setting; every later branch
 * compares READER_TYPE against the same three codes, so a value matching none leaves every reader
 * field null.
 */
public class MusteringScan extends BaseActivity implements View.OnClickListener,
ActivityCompat.OnRequestPermissionsResultCallback {

	private static final boolean D = false;
	private int ENCODING_TYPE;
	/**
	 * Loaded from settings, replaced by the settings dialog, and pushed to the connected reader by
	 * displayReaderState.
	 */
	int PowerLevel;
	private int READER_TYPE;
	/**
	 * True hides the barcode entry layout; displayReaderState passes the negation to the reader's
	 * ChangeMode.
	 */
	private boolean SCAN_MODE = true;
	
	Button btnReaderState;
	
	Button btnOptions,btnClear,btnSubmit,btnLocation,btnScanBarcode,btnScanBle;

	Dialog dialog;
	TextView lblTitle, lblScannedValue, lblScannedTitle;

	SettingsDialog settings;
	/**
	 * Debounce flag for the barcode text watcher: false while a 500 ms timer is pending, so
	 * further keystrokes in that window do not schedule another run.
	 */
	private boolean isFirst = true;
	EditText txtBarcode;
	/**
	 * Set only by a successful Update; onBackPressed turns it into result 1.
	 */
	private boolean isUpdated = false;
	LinearLayout layoutBarcode;
	RFBlaster mReader = null;
	ZebraReader zebraReader;
	TSLReader tslReader;
	
	private InventoryModel mModel;
	
	private final Set<Long> selected = new HashSet<>();
	private TreeViewList treeView;
	private TreeStateManager<Long> manager = null;
	/**
	 * Parallel lists filled depth-first by BuildLocationTree: index i holds one location's depth,
	 * id, name and mustering flag, and i is also its node id in the tree.
	 */
	ArrayList<String> tempList,ListIds,ListData;
	ArrayList<Boolean> ListShow;
	ArrayAdapter<String> arrayAdapter;
	AlertDialog pwDialog;
	/**
	 * Value 2 tells onClickCheckBox that the picked tree node sets btnLocation.
	 */
	int selectedControl = 0;
	private SimpleStandardAdapter simpleAdapter;
	/**
	 * Count of distinct tags in tagHash; each path that adds or removes a key changes it by one,
	 * and ClearScan resets both.
	 */
	public long AllCaptured = 0;
	/**
	 * Keys are upper-cased RFID ids, barcode text or colon-free BLE addresses; every value stored
	 * is -1, so only the keys matter.
	 */
	private Hashtable<String, Integer> tagHash = new Hashtable<>();
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
	final String[] mFileFilter = { ".csv" };

	// Worker pool and queue for processing scanned tags
	private BlockingQueue<Runnable> mDecodeWorkQueue;
    /**
     * Receives the new RFID tags from notifyHandler and is shut down in onDestroy.
     */
    ThreadPoolExecutor threadPool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mustering_scan);

		ExceptionHandler.Set(MusteringScan.this);

		// Integer.valueOf throws NumberFormatException, so the RFIDReader and PowerLevel settings
		// must already hold numeric strings.
		READER_TYPE = Integer.valueOf(dbHelper.getValue(SettingKey.RFIDReader));
		// Boolean.valueOf yields false for anything except "true" (any case), so a missing value
		// means barcode mode with the entry layout visible.
		SCAN_MODE = Boolean.valueOf(dbHelper.getValue(SettingKey.ScanMode));
		PowerLevel = Integer.valueOf(dbHelper
				.getValue(SettingKey.PowerLevel));

		
		lblTitle = (TextView) findViewById(R.id.lblTitle);
		
		btnReaderState = (Button) findViewById(R.id.btnReaderState);
		// The "OFF"/"ON" tag decides whether a reader-button click connects or disconnects;
		// displayReaderState keeps it current.
		btnReaderState.setTag("OFF");

		btnOptions = (Button) findViewById(R.id.btnOptions);
		btnOptions.setOnClickListener(this);
		
		btnLocation = (Button) findViewById(R.id.btnLocation);
		btnLocation.setOnClickListener(this);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		
		btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		
		btnScanBle = (Button) findViewById(R.id.btnScanBle);
		btnScanBle.setOnClickListener(this);
		
		layoutBarcode = (LinearLayout) findViewById(R.id.layoutBarcode);
		layoutBarcode.setVisibility((SCAN_MODE) ? View.GONE : View.VISIBLE);

		txtBarcode = (EditText) findViewById(R.id.txtBarcode);
		txtBarcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The first change schedules one run 500 ms later and clears isFirst, so a scanner
				// typing "ab12\n" character by character yields a single tag "AB12" once the
				// newline is stripped.
				if (isFirst) {
					new java.util.Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer fires on a java.util.Timer thread, so the work is moved to
							// the UI thread before views are touched.
							runOnUiThread(new Runnable() {
								public void run() {
								    ProcessRFID(true, txtBarcode.getText().toString().toUpperCase());
									// isFirst is false while the field is cleared, so the change
									// caused by setText("") schedules no new timer; it is then set
									// back for the next scan.
									isFirst = false;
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

		lblScannedValue = (TextView) findViewById(R.id.lblScannedValue);
		lblScannedTitle = (TextView) findViewById(R.id.lblScannedTitle);
		btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
		btnScanBarcode.setOnClickListener(this);
		
		// A shared RFBlaster from an earlier screen is reused with createReader, otherwise a new
		// one is built; either way its handler is pointed at this activity so its messages reach
		// notifyHandler.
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

			// Here connected means isConnected() returned without throwing, whatever value it
			// returned; any exception leads to a fresh TSLReader.
			boolean connected = false;
			// Check if we have a reader
			if (sharedRespository.TSLDevice != null) {
				// Reuse the existing reader if its commander responds
				AsciiCommander existingCommander = sharedRespository.TSLDevice
						.getCommander();
				try {
					existingCommander.isConnected();
					connected = true;
				} catch (Exception e) {
					connected = false;
				}
			}

			if (!connected) {
				// Create reader class
				tslReader = new TSLReader(this, false);
			} else {
				// Change the context
				tslReader = sharedRespository.TSLDevice;
				tslReader.changeContext(this);
			}

			// Add the LoggerResponder - this simply echoes all lines received
			// from the reader to the log.
			AsciiCommander commander = tslReader.getCommander();
			// Responders are added on every create; onDestroy clears them from the commander.
			commander.addResponder(new LoggerResponder());

			// Add a SynchronousResponder to be used to handle synchronous
			// receipt of responses
			commander.addSynchronousResponder();

			// mModel exists only for the TSL reader, and only the TSL branches of onPause,
			// onResume and displayReaderState use it.
			mModel = new InventoryModel();
			mModel.setCommander(tslReader.getCommander());
			mModel.setHandler(mGenericModelHandler);
		} else if (READER_TYPE == CODES.ZebraReader) {
			zebraReader = new ZebraReader(this);
			// The listener is stored in the Application's static field so Zebra events reach
			// notifyHandler through mEventListener.
			Application.mEventListener = mEventListener;
			displayReaderState();
		}

		// Queue for the reader to hold items for processing by the worker
		// thread
		mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		// With core and maximum both 1000 and an unbounded queue, each submitted task gets a new
		// thread until 1000 are alive, and only then queues; idle threads end after 1 second
		// because core timeout is allowed.
		threadPool = new ThreadPoolExecutor(1000,
		        1000,
		        1, TimeUnit.SECONDS,
		        mDecodeWorkQueue);
		threadPool.allowCoreThreadTimeOut(true);
		

	}
	
	@Override
	public synchronized void onPause() {
		// Always call the superclass method first
		super.onPause();

		// Only the TSL reader needs pausing; onResume re-enables the model and re-registers the
		// same receiver.
		if (READER_TYPE == CODES.TSLReader) {
			// Stop the message reader as we have lost focus
			mModel.setEnabled(false);

			// Cancel the receiver
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mCommanderMessageReceiver);
		}
	}
	
	@Override
	public synchronized void onResume() {
		// Always call the superclass method first
		super.onResume();

		if (READER_TYPE == CODES.TSLReader) {
			// Enable the message reader
			mModel.setEnabled(true);

			LocalBroadcastManager.getInstance(this).registerReceiver(
					mCommanderMessageReceiver,
					new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

			// The connection may have changed while paused, so the button state and reader
			// settings are refreshed.
			displayReaderState();

		}

	}
	
	/**
	 * Messages from the RFBlaster, the TSL model and ProcessRFID are all passed to notifyHandler,
	 * the same switch the Zebra listener uses.
	 */
	private final WeakHandler<MusteringScan> mGenericModelHandler = new WeakHandler<MusteringScan>(
			this) {
		@Override
		public void handleMessage(Message msg, MusteringScan thiz) {
			notifyHandler(msg.what, msg.obj);
		}
	};
	
	@Override
	public void onDestroy() {
		if (READER_TYPE == CODES.TSLReader) {
			tslReader.getCommander().clearResponders();
		} else if (READER_TYPE == CODES.RFBlaster) {
			if (mReader != null)
				mReader.destroyReader();
		} else if (READER_TYPE == CODES.ZebraReader) {
			if (zebraReader != null)
				zebraReader.removeListener();
		}
		// shutdown lets queued tag tasks finish but accepts no new ones.
		threadPool.shutdown();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private OnZebraEventListener mEventListener = new OnZebraEventListener() {
		@Override
		public void handleMessage(int msg, String value) {
			notifyHandler(msg, value);
		}
	};
	
	OnHandleClickListener mClickListener = new OnHandleClickListener() {
		@Override
		public void handleItem(int itemId, List<String> Values) {

			if (itemId == CODES.REQUEST_SETTINGS) {
				
				// Copies the dialog's values, stores them as strings that onCreate later parses,
				// and lets displayReaderState push the new power and mode to a connected reader.
				SCAN_MODE = settings.SCAN_MODE;
				PowerLevel = settings.Powerlevel;
				dbHelper.setValue(SettingKey.ScanMode,
						String.valueOf(SCAN_MODE));
				dbHelper.setValue(SettingKey.PowerLevel,
						String.valueOf(PowerLevel));
				layoutBarcode.setVisibility((SCAN_MODE) ? View.GONE
						: View.VISIBLE);
				displayReaderState();

			}
		}
	};
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnOptions) {
			// A new dialog is built with the current values each time; the settings field keeps it
			// so notifyHandler can forward battery readings.
			settings = new SettingsDialog(PowerLevel, SCAN_MODE,
					mClickListener);
			if (READER_TYPE == CODES.RFBlaster)
				settings.initRFBlaster(mReader);
			else if (READER_TYPE == CODES.TSLReader)
				settings.initTSLReader(tslReader, mModel);
			else if (READER_TYPE == CODES.ZebraReader)
				settings.initZebraReader(zebraReader);
			settings.create(this, v);
		}
		else if (v.getId() == R.id.btnLocation) {
			
			selectedControl = 2;
			// Holds the current location tag, which is null until a location has been picked.
			sharedRespository.FieldId = btnLocation.getTag();
			// LoadLocations refreshes the local location table and, on success, starts
			// BuildLocationTree, which shows the picker.
			new LoadLocations().execute();
		}
		else if (v.getId() == R.id.btnScanBarcode) {

			// When camera permission is not held no scan starts here; onRequestPermissionsResult
			// starts it once the permission is granted.
			if (MyPermissions.checkCameraPermission(MusteringScan.this)) {
				IntentIntegrator scanIntegrator = new IntentIntegrator(
						MusteringScan.this);
				// start the scanning activity from the com.google.zxing.client.android.SCAN
				// intent
				scanIntegrator.initiateScan();
			}
		}
		else if (v.getId() == R.id.btnSubmit) {
			// Submit needs at least one tag and a picked location; Update reads the location id
			// from the button's tag.
			if (AllCaptured == 0) {
				Utils.ShowToast(MusteringScan.this, "Please scan some members first");
			}
			else if (btnLocation.getTag() == null) {
				Utils.ShowToast(MusteringScan.this, "Please select a location");
			}
			else {
				new Update().execute();
			}
		}
		else if (v.getId() == R.id.btnClear) {
			if (AllCaptured == 0) {
				return;
			}
			
			new CustomAlertDialog(MusteringScan.this, 3)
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
				public void onClick(CustomAlertDialog sweetAlertDialog) {
			    	sweetAlertDialog.cancel();
			          }
			      })
            .show();
		}
		else if (v.getId() == R.id.btnScanBle) {
			Intent intent = new Intent(this, BLEScan.class);
			// tagHash goes along as a Serializable extra; the devices found come back through
			// sharedRespository.mBles under REQUEST_SCAN_BLE.
			intent.putExtra("hashScanned", tagHash);
			startActivityForResult(intent,CODES.REQUEST_SCAN_BLE);
		}
		else if (v.getId() == R.id.btnReaderState) {
			if (READER_TYPE == CODES.TSLReader) {
				// The tag set by displayReaderState chooses between opening a device picker and
				// disconnecting the current reader.
				if (btnReaderState.getTag().toString().equals("OFF"))
					this.tslReader.selectDevice();
				else
					this.tslReader.disconnectDevice();
			} else if (READER_TYPE == CODES.RFBlaster) {
				if (btnReaderState.getTag().toString().equals("OFF"))
					ATRfidManager.openDeviceListActivity(this);
				else
					this.mReader.getReader().disconnectDevice();
			} else if (READER_TYPE == CODES.ZebraReader) {
				if (btnReaderState.getTag().toString().equals("OFF"))
					this.zebraReader.selectDevice();
				else
					this.zebraReader.disconnectFromBluetoothDevice();
			}
		}
	}
	
	/**
	 * Called with a tree row whose tag is a NodeInfo; it closes the picker and, in location mode,
	 * shows the name and keeps the id as the tag that Update parses as a long.
	 */
	public void onClickCheckBox(View view) {
		// BuildLocationTree.onCancel passes sharedRespository.view, which is set to null before
		// the tree is built, so cancelling without a pick returns here.
		if (view == null) return;
		
		SimpleStandardAdapter.NodeInfo e = (SimpleStandardAdapter.NodeInfo)view.getTag();
		pwDialog.dismiss();
		if (selectedControl == 2) {    		
			btnLocation.setText(e.name);
			btnLocation.setTag(e.id);
		}
	}
	
	@Override
    public void onBackPressed() {   
        if (isUpdated) {
        	setResult(1);
        }
        else {
        	setResult(0);
        }
      finish();   
    }
	
	/**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	new IntentIntegrator(MusteringScan.this).initiateScan();
            } else {
            	Utils.ShowToast(MusteringScan.this, "Camera access denied");
            }

        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes 1 to 3 belong to ATRfidManager's device flow; for 2 and 3 a RESULT_OK
		// shows a connecting toast.
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
			ATRfidManager.onActivityResult(requestCode, resultCode, intent);

			if (requestCode == 2
					|| requestCode == 3) {
				if (resultCode == RESULT_OK) {
					Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG)
							.show();
				}
			}
			break;

		 case IntentIntegrator.REQUEST_CODE:
             IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
             if (scanResult != null) {
                 String barcode = scanResult.getContents();
                 // A cancelled scan returns null contents and changes nothing; otherwise setting
                 // the text fires the text watcher, which processes it as a barcode 500 ms later.
                 if (barcode != null) {
                     txtBarcode.setText(barcode);
                     txtBarcode.setSelection(txtBarcode.getText().length());
                 }
             }
             else{
                 Toast toast = Toast.makeText(getApplicationContext(), 
                         "No scan data received!", Toast.LENGTH_SHORT);
                 toast.show();
             }
             break;

		case TSLReader.REQUEST_CONNECT_DEVICE_SECURE:
			// When the DeviceListActivity returns with a device to connect
			if (resultCode == RESULT_OK) {
				// The boolean chooses a secure (true) or insecure (false) Bluetooth connection.
				tslReader.connectToDevice(intent, true);
			}
			break;
		case TSLReader.REQUEST_CONNECT_DEVICE_INSECURE:
			// When the DeviceListActivity returns with a device to connect
			if (resultCode == RESULT_OK) {
				tslReader.connectToDevice(intent, false);
			}
			break;
		case TSLReader.REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == RESULT_OK) {
				// Bluetooth is now enabled
			} else {
				// User did not enable Bluetooth or an error occurred
				tslReader.bluetoothNotAvailableError("Bluetooth was not enabled\nApplication Quitting...");
			}
			break;
			
		case ZebraReader.REQUEST_SELECT_DEVICE:
			if (resultCode == RESULT_OK) {
				zebraReader.connectToDevice(intent, false);
			}
			break;

		case CODES.REQUEST_SCAN_BLE:
			if (resultCode == RESULT_OK) {
				for(BluetoothDevice d: sharedRespository.mBles) {
					// Colons are removed so an address such as "AA:BB:CC:DD:EE:FF" is stored as
					// the tag "AABBCCDDEEFF".
					String tag = d.getAddress().replace(":", "");
					// An address already in tagHash is skipped, and the remaining devices are
					// still processed.
					if (tagHash.containsKey(tag)) {
						continue;
					} else {
						// The tag is counted here, so ProcessRFID(false, …) only posts the counter
						// refresh.
						AllCaptured++;
						tagHash.put(tag, -1);
						ProcessRFID(false, tag);
						
					}
				}
				// Submitting right away still passes the btnSubmit checks, so without a picked
				// location only a toast appears.
				btnSubmit.performClick();
			}
			break;
		default:
			break;
		}

		// super is called for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Decodes reader messages by prefix: "ER:" and "Inventory" are ignored, "Battery:" carries a
	 * level, "BC:" a barcode, and any other text is an RFID tag id; exceptions such as a
	 * non-numeric battery value are swallowed.
	 */
	void notifyHandler(int msg, Object value) {
		switch (msg) {
		case RFBlaster.BUSY_STATE_CHANGED_NOTIFICATION:

			break;
		case RFBlaster.MESSAGE_NOTIFICATION: // Data received
			try {
				String s = (String) value;
				if (s.startsWith("ER:")) {
				} else if (s.startsWith("Battery:")) {
					// Parses the text after the first colon, so "Battery:87" gives 87, which goes
					// to the settings dialog only if one was opened.
					int battery = Integer.valueOf(s
							.substring(s.indexOf(":") + 1));
					
					if (settings != null)
						settings.checkBattery(battery);
				} else if (s.startsWith("BC:")) {
					ProcessRFID(true, s.substring(3));
				}
				else if (s.startsWith("Inventory")) {

				} else {
					// Upper-casing makes RFID ids match the upper-cased barcode entries in the
					// same map.
					s = s.toUpperCase();
					
					// Reads repeat continuously, so a key already in the map is dropped; a new one
					// is counted before its worker runs.
					if (tagHash.containsKey(s)) {
						return;
					} else {
						
						AllCaptured++;
						tagHash.put(s, -1);
						final String tag = s;
						
						// The worker only calls ProcessRFID(false, tag), which posts EVENT_UPDATE
						// back to the handler to refresh the counter.
						threadPool.execute(new Runnable() {
					        public void run() {
					        	ProcessRFID(false, tag);
					        }
					    });
					}
				}
			} catch (Exception tve) {
			}
			break;
		case RFBlaster.STATUS_NOTIFICATION:
			try {
				Toast.makeText(this, (String) value, Toast.LENGTH_SHORT)
						.show();
				displayReaderState();
			} catch (Exception tve) {
			}

			break;
		// Posted by ProcessRFID after each accepted tag to redraw the counter.
		case CODES.EVENT_UPDATE:
			try {
				ReBind();
			} catch (Exception e) {
			}

			
			break;
		default:
			break;
		}

	}


	/**
	 * Sets the title from the reader's name or address and, when connected, pushes key action,
	 * continuous mode, power and mode to it; ChangeMode receives true when SCAN_MODE is false.
	 */
	private void displayReaderState() {
		String s = "";
		boolean IsConnected = false;
		if (READER_TYPE == CODES.RFBlaster) {
			s = "Reader: " + ((mReader.IsConnected) ? mReader.getReader().getAddress() : "Disconnected");
			IsConnected = mReader.IsConnected;
			if(IsConnected){
				try {
					mReader.getReader().setUseKeyAction(true);
					mReader.getReader().setContinuousMode(true);
					mReader.setPowerGain(PowerLevel);
					mReader.ChangeMode((!SCAN_MODE) ? true : false);
				} catch (ATRfidReaderException e) {
					e.printStackTrace();
				}
			}
		} else if (READER_TYPE == CODES.TSLReader) {
			s = "Reader: " + ((tslReader.getCommander().isConnected()) ? tslReader.getCommander().getConnectedDeviceName() : "Disconnected");
			IsConnected = tslReader.getCommander().isConnected();
			if(IsConnected){
				mModel.getCommand().setOutputPower(PowerLevel);
				mModel.updateConfiguration();
			}
			
		} else if (READER_TYPE == CODES.ZebraReader) {
			// The Zebra power and mode are applied whether or not a reader is connected, and the
			// title does not depend on the connection.
			IsConnected = (Application.mConnectedReader != null && Application.mConnectedReader
					.isConnected() == true) ? true : false;
			zebraReader.updatePowerSetting(PowerLevel);
			zebraReader.ChangeMode((!SCAN_MODE) ? true : false);
			s = "Reader: Zebra";
		}
		this.setTitle(s);

		if (IsConnected) {
			// Both fields are stored whatever the type, so the next onCreate can reuse a connected
			// RFBlaster or TSL reader.
			sharedRespository.RFBlasterDevice = mReader;
			sharedRespository.TSLDevice = tslReader;
			btnReaderState.setTextColor(getResources().getColor(R.color.bluetooth_active));
			btnReaderState.setTag("ON");
		} else {
			btnReaderState.setTextColor(getResources().getColor(R.color.white));
			btnReaderState.setTag("OFF");
		}
	}
	
	private void changeMode(boolean scan_mode) {
		if (READER_TYPE == CODES.RFBlaster) {


			if (mReader.IsConnected) {
				try {

					mReader.getReader().setUseKeyAction(true);
					mReader.getReader().setContinuousMode(scan_mode);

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

	
	public void ReBind() {
		// With no tags the count label is hidden and the prompt text shown instead of the total.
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
	 * Empty input is ignored; a barcode has newlines removed and is deduped here with a toast,
	 * while an RFID tag (false) was already deduped and counted by its caller.
	 */
	public void ProcessRFID(boolean isBarcode, String tag) {
		if (tag.equals("")) {
			return;
		}
		
		if (isBarcode) {
			tag = tag.replace("\n", "");
			if (tagHash.containsKey(tag)) {
				if (isBarcode)
					Utils.ShowToast(MusteringScan.this, "This barcode has already been scanned before");
				return;
			} else {
				AllCaptured++;
				
				tagHash.put(tag, -1);
			}

		}

		// The counter refresh goes through the handler's EVENT_UPDATE case rather than a direct
		// ReBind, which is how calls from the worker pool reach it.
		Message msg = mGenericModelHandler.obtainMessage(CODES.EVENT_UPDATE, isBarcode);
		mGenericModelHandler.sendMessage(msg);

	}

	
	public void ClearScan() {

		AllCaptured = 0;
		// A new map is assigned rather than cleared, so an Update running now removes nothing from
		// it and cannot decrement AllCaptured below zero.
		tagHash = new Hashtable<>();
		ReBind();

	}

	
	/**
	 * Appends each child of parentId and then its whole subtree, giving preorder; count is the
	 * parent's depth plus one, so root A with child B and grandchild C yields depths 0, 1, 2.
	 */
	public void PopulateLocationTree(String parentId,int count) {
		count++;
		List<inv_Location> list = locationRepo.SelectByLocationParentId(String.valueOf(parentId));
		for (inv_Location r : list) {
			tempList.add(String.valueOf(count));
			ListIds.add(String.valueOf(r.Id));
			ListData.add(r.Name);
			ListShow.add(r.IsMustering);
			PopulateLocationTree(String.valueOf(r.Id), count);
		}
		
		
	}

	
	private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the reason from the TSL state broadcast and refreshes the reader button.
			String message = intent.getStringExtra("reason_key");
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			displayReaderState();
		}
	};
	
	/**
	 * Runs two POSTs in doInBackground: a member search by tag ids, then a mass update of the
	 * found members to the picked location; s carries "OK" or the message shown in onPostExecute.
	 */
	private class Update extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(MusteringScan.this, 5);

		/**
		 * total counts members found by the search, not tags sent; sentTags is the snapshot of
		 * keys that was sent.
		 */
		int total = 0;
		ArrayList<String> sentTags = new ArrayList<>();
		String s = "";
		/**
		 * Cancelling the dialog shuts down the connection manager of whichever client w holds at
		 * that moment and puts a fresh one in w.
		 */
		WebService w = new WebService(dbHelper.getValue(SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {
			
			dialog.setTitleText("Updating");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					w.httpClient.getConnectionManager().closeExpiredConnections();
					w.httpClient.getConnectionManager().shutdown();

					w = new WebService(dbHelper.getValue(SettingKey.ServerURL));
					
				}
			});
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// "OK" is the success sentinel. It removes the sent tags from the scan and sets
			// isUpdated, so going back returns result 1.
			if (s.equals("OK")) {
				isUpdated = true;
				// remove returns non-null only for keys still present, so if 5 tags were sent and
				// the scan was cleared meanwhile, nothing is subtracted and the count stays 0.
				for (String key : sentTags) {
					if (tagHash.remove(key) != null)
						AllCaptured--;
				}
				ReBind();
				Utils.ShowToast(MusteringScan.this, String.valueOf(total) + " members updated successfully");
			} else {
				Utils.ShowToast(MusteringScan.this, s);
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(final Void... args) {
			try {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mInternet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Either Wi-Fi or mobile connected is enough to proceed.
				if ( info.isConnected() || (mInternet != null && mInternet.isConnected()) ) {
					// Progress 1 only resets the dialog text in onProgressUpdate.
					publishProgress(1);
				} else {
					s = getString(R.string.no_internet_connection);
					return null;
				}
				s = "";
				
				String ApiKey;
				w = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MemberMaster/SearchMember/");
				ApiKey = dbHelper.getValue(SettingKey.APIKey);
				w.ApiKey = ApiKey;

				GeneralRequest searchRequest = new GeneralRequest();
				searchRequest.TagID = new ArrayList<>();
				// Keys are copied at this moment, so tags scanned while the request runs stay in
				// the map after success.
				sentTags = new ArrayList<>(tagHash.keySet());
				for(String key: sentTags) {
		    		// Blank keys are left out of the request.
		    		if (!key.trim().equals(""))
						searchRequest.TagID.add(key);
				}
				
				String jSearchResponse = w.webInvoke("POST", searchRequest);
				
				// A body containing "File or directory not found", or exactly "{}", is reported as
				// no server communication.
				if (jSearchResponse.contains("File or directory not found")) {
					s = getString(R.string.no_server_communication);
					return null;
				} else if (jSearchResponse.equals("{}")) {
					s = getString(R.string.no_server_communication);
					return null;
				} else {
					Type collectionType = new TypeToken<GeneralResponse>() {	}.getType();
					GeneralResponse searchResponse = (new Gson()).fromJson(jSearchResponse, collectionType);
					if (searchResponse.items == null || searchResponse.items.size() == 0) {
						s = "No members were found";
						return null;
					}
					
					// Move the found members to the selected location
					publishProgress(2);
					w = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/MassUpdate/Update/");
					w.ApiKey = ApiKey;
					UpdateRequest updateRequest = new UpdateRequest();
					// The location tag must parse as a long; if not, the exception is caught below
					// and reported as an invalid server response.
					updateRequest.CurrentLocationRowId = Long.valueOf(btnLocation.getTag().toString());
					updateRequest.ItemRowId = new ArrayList<>();
					
					for(Member m: searchResponse.items) {
						updateRequest.ItemRowId.add(m.RowId);
						total++;
					}
					
					String jUpdateResponse = w.webInvoke("POST", updateRequest);
					if (jUpdateResponse.contains("File or directory not found")) {
						s = getString(R.string.no_server_communication);
						return null;
					} 
					else if (jUpdateResponse.equals("{}")) {
						s = getString(R.string.no_server_communication);
						return null;
					}
					else {
						collectionType = new TypeToken<GeneralResponse>() {}.getType();
						GeneralResponse updateResponse = (new Gson()).fromJson(jUpdateResponse, collectionType);
						// Status 200 sets the "OK" sentinel; any other status becomes "*" plus the
						// server message, shown as a toast.
						if (updateResponse.status == 200) {
							System.gc();
							s = "OK";
						} else {
							s = "*" + updateResponse.message;
							return null;
						}
					}
				}
			} catch (Exception ex) {
				// Any failure, including a null or unparsable body, ends as the
				// invalid-server-response text.
				s = getString(R.string.invalid_server_response);
		    }
			return null;
		}
		
		@Override
		public void onProgressUpdate(final Integer... args) {
			switch(args[0]) {
				case 1:
					dialog.setTitleText("Updating");
					dialog.setContentText("Please wait...");
					break;
			}
		}
	}
	
	/**
	 * Downloads all locations into the local repository, then starts BuildLocationTree on success.
	 */
	private class LoadLocations extends AsyncTask<Void, Integer, Void> {
		private final CustomAlertDialog dialog = new CustomAlertDialog(MusteringScan.this, 5);

		int type;
		String s = "";
		WebService w = new WebService(dbHelper.getValue(SettingKey.ServerURL));

		@Override
		protected void onPreExecute() {
			
			dialog.setTitleText("Loading");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					w.httpClient.getConnectionManager().closeExpiredConnections();
					w.httpClient.getConnectionManager().shutdown();

					w = new WebService(dbHelper.getValue(SettingKey.ServerURL));
					
				}
			});
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// "Sync Complete" is also set when the server returns no locations; the stored ones
			// are then kept and still used for the tree.
			if (s.equals("Sync Complete")) {
				new BuildLocationTree().execute();
			}
			else {
				Utils.ShowToast(MusteringScan.this, s);
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(final Void... args) {
			try {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mInternet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if ( info.isConnected() || (mInternet != null && mInternet.isConnected()) ) {}
					else {
						s = getString(R.string.no_internet_connection);
						return null;
					}
				s = "";
				publishProgress(1);
				
				String ApiKey;
				w = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Location/Get/");
				ApiKey = dbHelper.getValue(SettingKey.APIKey);
				w.ApiKey = ApiKey;
				String siteId = dbHelper.getValue(SettingKey.SelectedSiteId);

				// The stored site id is only tested for emptiness here, not sent; when set, the
				// children-of-sites endpoint is used and w.site is set as shown.
				if(!siteId.equals("")) {
					w = new WebService(dbHelper.getValue(SettingKey.ServerURL)+"/api/Location/GetChildsOfSites?LocationRowId=null");
					w.ApiKey = ApiKey;
					w.site = "-100";
				}

				GeneralRequest request = new GeneralRequest();
				String jFollowerResponse = w.webInvoke("POST",request);
				
				if (jFollowerResponse.contains("File or directory not found")) {
					s = getString(R.string.no_server_communication);
					return null;
				}
				else if (jFollowerResponse.equals("{}")) {
					s = getString(R.string.no_server_communication);
					return null;
				}
				else {
					Type collectionType = new TypeToken<GeneralResponse>() {}.getType();
					GeneralResponse response = (new Gson()).fromJson(jFollowerResponse, collectionType);
					// An empty or missing list leaves the local table untouched.
					if (response.Location == null || response.Location.size() == 0) {
					}
					else {
						publishProgress(2);
						// The whole table is replaced: all rows are deleted before the new list is
						// stored.
						locationRepo.Delete();
						locationRepo.Create(response.Location);
					}
				}
				s = "Sync Complete";
			} catch (Exception ex) {
				s = getString(R.string.invalid_server_response);
		    }
			return null;
		}
		
		@Override
		public void onProgressUpdate(final Integer... args) {
			switch(args[0]) {
				case 1:
					dialog.setTitleText("Loading");
					dialog.setContentText("Please wait...");
					break;
				case 2:
					dialog.setTitleText("Loading");
					dialog.setContentText("Locations...");
					break;
			}
		}
	}
	
	/**
	 * doInBackground flattens the stored locations into the parallel lists; onPostExecute builds
	 * the tree from them and shows it in a dialog.
	 */
	private class BuildLocationTree extends AsyncTask<Void, Integer, Void>
	implements DialogInterface.OnCancelListener {
		private final CustomAlertDialog dialog = new CustomAlertDialog(MusteringScan.this, 5);

		@Override
		protected void onPreExecute() {
			
			dialog.setTitleText("Loading...");
			dialog.setContentText("Locations");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Node ids are list positions 0..n-1, so the adapter can look up ListIds and ListData
			// by node id; preLevel ends as the greatest depth, so depths 0, 1, 2, 1 give 3 levels.
			manager = new InMemoryTreeStateManager<>();
			final TreeBuilder<Long> treeBuilder = new TreeBuilder<>(manager);
			
			int count = 0,preLevel = 0;
			for (String s : tempList) {
				treeBuilder.sequentiallyAddNextNode((long) count, Integer.valueOf(s));
				if (Integer.valueOf(s) > preLevel) {
					preLevel = Integer.valueOf(s);
				}
				count++;
			}
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( MusteringScan.this);
		    LayoutInflater inflater = LayoutInflater.from(MusteringScan.this);
		    @SuppressLint("InflateParams")
			View convertView = inflater.inflate(R.layout.tree_view, null, false);
		    
		    treeView = (TreeViewList) convertView.findViewById(R.id.mainTreeView);
		    dialogBuilder.setView(convertView);
		    dialogBuilder.create();
		    // Cancelling the picker calls onCancel below.
		    dialogBuilder.setOnCancelListener(this);
		   
		    pwDialog = dialogBuilder.show();
		    
		    simpleAdapter = new SimpleStandardAdapter(
					MusteringScan.this, pwDialog, selected, manager, preLevel+1,ListIds,ListData);
			simpleAdapter.init(ListShow);
			treeView.setAdapter(simpleAdapter);
			treeView.setCollapsible(true);
			
			// The tree opens with only the top-level locations shown.
			manager.collapseChildren(null);
			
			simpleAdapter.SetSelected(MusteringScan.this);
			
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(final Void... args) {
			// Cleared so a cancel before any pick hands null to onClickCheckBox.
			sharedRespository.view = null;
		    
		    ListIds = new ArrayList<>();
		    ListData = new ArrayList<>();
		    ListShow = new ArrayList<>();
		    tempList = new ArrayList<>();
					
			// Top-level locations are stored with parent id "0".
			String parentId = "0";
			List<inv_Location> list = locationRepo.SelectByLocationParentId(parentId);

			// Fall back to the parent of the first stored location when there are no root locations
			if (list.size() == 0) {
				List<inv_Location> list2 = locationRepo.SelectAll();
				// If the first stored row has Parentid 7, the rows with parent 7 become the top
				// level.
				parentId = (list2.size() == 0) ? "0" : String.valueOf(list2.get(0).Parentid);
			}
			
			List<inv_Location> lList = locationRepo.SelectByLocationParentId(String.valueOf(parentId));
			for (inv_Location r : lList) {
				// Top-level rows are depth 0, so PopulateLocationTree places their children at
				// depth 1.
				int count = 0;
				tempList.add(String.valueOf(count));
				ListIds.add(String.valueOf(r.Id));
				ListData.add(r.Name);
				ListShow.add(r.IsMustering);

				PopulateLocationTree(String.valueOf(r.Id), count);
				
			}
			System.gc();
			return null;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Applies the row kept in sharedRespository.view, if any, as the pick when the dialog
			// is cancelled.
			onClickCheckBox(sharedRespository.view);
		}
		
		@Override
		public void onProgressUpdate(final Integer... args) {
			
		}
	}
}
