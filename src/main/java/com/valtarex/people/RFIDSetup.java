/*
 * Configures which of three handheld RFID reader kinds the app uses, and lets the user connect or
 * disconnect it, set its output power, toggle scan mode and see its battery level. The reader
 * type, power level and scan mode are kept as string settings in DatabaseHelper, read in onCreate
 * and written back as the user changes them. Reader instances are taken from sharedRespository
 * when present, and displayReaderState writes them back there once a connection is seen. Reader
 * messages reach notifyHandler through mGenericModelHandler or mEventListener. The "ON"/"OFF" tag
 * on btnConnect holds the connection state that click handling checks.
 */
package com.valtarex.people;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.atid.lib.ATRfidManager;
import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnZebraEventListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.sharedRespository;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.DeviceProperties;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

/**
 * Each per-reader method branches on READER_TYPE, and only the branch for the selected type
 * touches its reader field, so the other reader fields may be null.
 */
public class RFIDSetup extends BaseActivity implements View.OnClickListener {
	private static final boolean D = false;
	
	RelativeLayout layoutTSL;
	RelativeLayout layoutBlaster;
	RelativeLayout layoutZebra;
	SeekBar sbPower;
	Button btnConnect, btnSave;
	TextView lblReaderName, lblTagID;
	DatabaseHelper dbHelper;
	
	/**
	 * Parsed from the ScanMode setting; every call to a reader's ChangeMode passes the inverse of
	 * this flag.
	 */
	public boolean SCAN_MODE;
    ToggleButton tgBtnScanMode;
	
	TextView lblBattery;
	LinearLayout layoutBattery;
	TextView lblPowerValue;
	RelativeLayout layoutImage1;
	RelativeLayout layoutImage2;
	RelativeLayout layoutImage3;
	ImageView imgImage1;
	ImageView imgImage2;
	ImageView imgImage3;
	Typeface font;
	
	/**
	 * Holds one of the CODES reader constants; onCreate sends any value other than RFBlaster or
	 * TSLReader down the Zebra branch.
	 */
	private int READER_TYPE;
	Boolean isPeopleEnquiry = false;
	Boolean isMassUpdate = false;
	Boolean isAttendanceRegister = false;

	TSLReader tslReader;
	public ZebraReader zebraReader;
	RFBlaster mReader = null;
	/**
	 * Units depend on the reader: updatePowerSetting divides RFBlaster and Zebra levels by ten for
	 * display but shows TSL levels unchanged, which is why the per-type defaults in SaveReader are
	 * 300 and 29.
	 */
	private int mPowerLevel = 29;

	int ColorRed, ColorOrange,  ColorYellow, ColorGreen;

	private InventoryModel mModel;
	
	/**
	 * Built at construction so the settings lookups at the top of onCreate can use it.
	 */
	public RFIDSetup()
    {
		dbHelper = new DatabaseHelper(this);
    }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rfid_output_power);
		ExceptionHandler.Set(this);
		
		Intent intent = getIntent();
		isPeopleEnquiry =  intent.getBooleanExtra("isPeopleEnquiry", false);
		isMassUpdate =  intent.getBooleanExtra("isMassUpdate", false);
		isAttendanceRegister =  intent.getBooleanExtra("isAttendanceRegister", false);

		ColorRed = getResources().getColor(R.color.error_stroke_color);
		ColorOrange = getResources().getColor(R.color.labelhighlight);
		ColorYellow = getResources().getColor(R.color.yellow);
		ColorGreen = getResources().getColor(R.color.greenyellow);
		
		font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		// Integer.valueOf throws NumberFormatException if the stored reader setting is not a
		// decimal integer, so onCreate relies on the setting already holding one.
		READER_TYPE = Integer.valueOf(dbHelper.getValue(SettingKey.RFIDReader));
		SCAN_MODE =  Boolean.valueOf(dbHelper.getValue(SettingKey.ScanMode));
		layoutImage1 = (RelativeLayout) findViewById(R.id.layoutImage1);
		layoutImage2 = (RelativeLayout) findViewById(R.id.layoutImage2);
		layoutImage3 = (RelativeLayout) findViewById(R.id.layoutImage3);
		
		imgImage1 = (ImageView) findViewById(R.id.imgImage1);
		imgImage2 = (ImageView) findViewById(R.id.imgImage2);
		imgImage3 = (ImageView) findViewById(R.id.imgImage3);
		
		layoutTSL = (RelativeLayout) findViewById(R.id.layoutTSL);
		layoutTSL.setOnClickListener(this);
		
		layoutBlaster = (RelativeLayout) findViewById(R.id.layoutBlaster);
		layoutBlaster.setOnClickListener(this);
		
		layoutZebra = (RelativeLayout) findViewById(R.id.layoutZebra);
		layoutZebra.setOnClickListener(this);

		lblReaderName = (TextView) findViewById(R.id.lblReaderName);

		btnConnect = (Button) findViewById(R.id.btnConnect);
		btnConnect.setOnClickListener(this);
		// The tag "OFF" means disconnected; onClick allows changing reader type only in that
		// state, and displayReaderState flips it to "ON" once a connection is seen.
		btnConnect.setTag("OFF");
		
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);

		lblBattery = (TextView) findViewById(R.id.lblBattery);
		lblPowerValue = (TextView) findViewById(R.id.lblPowerLevel);
		sbPower = (SeekBar) findViewById(R.id.sbPower);
		sbPower.setOnSeekBarChangeListener(mPowerSeekBarListener);
		
		lblTagID = (TextView) findViewById(R.id.lblTagID);
		layoutBattery = (LinearLayout) findViewById(R.id.layoutBattery);
        tgBtnScanMode = (ToggleButton) findViewById(R.id.tgBtnScanMode);
        tgBtnScanMode.setChecked(SCAN_MODE);
        // Each toggle saves the new mode at once and pushes it to a connected reader through
        // switchMode, with no need to press Save.
        tgBtnScanMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SCAN_MODE = tgBtnScanMode.isChecked();
				dbHelper.setValue(SettingKey.ScanMode, String.valueOf(SCAN_MODE));
				switchMode();
			}        	
        });
		
		
		// Each branch frames the chosen reader's image and hides its tile so it cannot be picked
		// again, matching what SetReader does later for a new choice.
		if (READER_TYPE == CODES.RFBlaster) {
			Log.d("INFO", "RFIDSetup    00 ");
			imgImage2.setBackground(getResources().getDrawable(R.drawable.theme_frame_blue));
			layoutBlaster.setVisibility(View.INVISIBLE);
			lblReaderName.setText("RF Prisma");
			
			Log.d("INFO", "RFIDSetup    01 ");
			mReader = (sharedRespository.RFBlasterDevice == null) ? new RFBlaster(this, false) : sharedRespository.RFBlasterDevice;
            // A shared device is reused and has createReader called on it before the handler is
            // attached; otherwise a fresh instance is used.
            if (sharedRespository.RFBlasterDevice == null) {
            	Log.d("INFO", "RFIDSetup    02 ");
    			mReader = new RFBlaster(this, false);
			} else {
				Log.d("INFO", "RFIDSetup    03 ");
				mReader = sharedRespository.RFBlasterDevice;
				mReader.createReader();
			}
			Log.d("INFO", "RFIDSetup    04 ");
			mReader.setHandler(mGenericModelHandler);
			// The gain range read here gives the seek bar its bounds and the offset used to
			// convert between progress and power level.
			mReader.mPowerRange = mReader.getReader().getPowerGainRange();
			Log.d("INFO", "RFIDSetup    05 ");
			setPowerBarLimits();
			mPowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));
			// Progress is the power level minus the range minimum; for example a stored level of
			// 250 with a minimum of 50 puts the bar at 200.
			sbPower.setProgress(mPowerLevel - mReader.mPowerRange.getMin());
			Log.d("INFO", "RFIDSetup    06 ");
			displayReaderState();
		} else if (READER_TYPE == CODES.TSLReader) {
			imgImage1.setBackground(getResources().getDrawable(R.drawable.theme_frame_blue));
			layoutTSL.setVisibility(View.INVISIBLE);
			lblReaderName.setText("TSL 1128");
   
			AsciiCommander commander = null;
			// The shared commander is probed with isConnected, and any exception from it discards
			// it so that a new TSLReader is built instead.
			if (sharedRespository.TSLDevice != null) {
				commander = sharedRespository.TSLDevice.getCommander();
				try { commander.isConnected(); } catch (Exception e) { commander = null; }
			}
			if (commander == null) {
				tslReader = new TSLReader(this, false);
			} else {
				tslReader = sharedRespository.TSLDevice;
				// The reused reader is rebound to this activity with changeContext.
				tslReader.changeContext(this);
			}
			
			setPowerBarLimits();
			mPowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));
			sbPower.setProgress(mPowerLevel - tslReader.getCommander().getDeviceProperties().getMinimumCarrierPower());
			
			commander = tslReader.getCommander();
			// These responders stay on the commander until onDestroy clears them.
			commander.addResponder(new LoggerResponder());
			commander.addSynchronousResponder();
			
			// The inventory model sends its messages to the same handler as the RFBlaster path; it
			// is enabled in onResume and disabled in onPause. Unlike the other branches, this one
			// leaves the first displayReaderState call to onResume.
			mModel = new InventoryModel();
			mModel.setCommander(tslReader.getCommander());
			mModel.setHandler(mGenericModelHandler);
			
		} else {
			imgImage3.setBackground(getResources().getDrawable(R.drawable.theme_frame_blue));
			layoutZebra.setVisibility(View.INVISIBLE);
			lblReaderName.setText("Zebra RFD8500");
			
			zebraReader = new ZebraReader(this);
			// Registering the listener on Application is what routes Zebra events into
			// notifyHandler.
			Application.mEventListener = mEventListener;

			setPowerBarLimits();
			mPowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));
			sbPower.setProgress(mPowerLevel - zebraReader.minPowerLevel);
			displayReaderState();
		}
	}

	/**
	 * For TSL readers the model is disabled while paused, and the commander state receiver is
	 * removed for every reader type.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		if (READER_TYPE == CODES.TSLReader) {
			// Stop listening for changes to the device
			if (mModel != null) {
				mModel.setEnabled(false);
			}
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
	}

	/**
	 * For TSL readers this re-enables the model, listens again for commander state broadcasts and
	 * refreshes the connect button and title.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (READER_TYPE == CODES.TSLReader) {
			// Enable change notifications
		
			if (mModel != null) {
				mModel.setEnabled(true);
			}
			// Broadcasts under this action carry a "reason_key" extra that
			// mCommanderMessageReceiver shows in a toast.
			LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
			
			// Update display
			displayReaderState();
		}
	}

	/**
	 * Releases only the reader of the current type: TSL responders are cleared, the RFBlaster
	 * reader is destroyed, and the Zebra listener is removed.
	 */
	@Override
	public void onDestroy() {
		if (READER_TYPE == CODES.TSLReader) {
			if (tslReader != null) {
				tslReader.getCommander().clearResponders();
			}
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
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// A tile click while disconnected updates the tiles, saves the new type and, through
		// SaveReader, may rebuild the reader; while connected the click is ignored.
		if (v.getId() == R.id.layoutTSL) {
			if (btnConnect.getTag().equals("OFF")) {
				READER_TYPE = CODES.TSLReader;
				SetReader();
				SaveReader();
			}
		} else if (v.getId() == R.id.layoutBlaster) {
			if (btnConnect.getTag().equals("OFF")) {
				READER_TYPE = CODES.RFBlaster;
				SetReader();
				SaveReader();
			}
		} else if (v.getId() == R.id.layoutZebra) {
			if (btnConnect.getTag().equals("OFF")) {
				READER_TYPE = CODES.ZebraReader;
				SetReader();
				SaveReader();
			}
		} else if (v.getId() == R.id.btnConnect) {
			// Connecting first builds a fresh reader of the chosen type with ChangeReader, then
			// opens that reader's device picker; the picked device comes back through
			// onActivityResult.
			if (btnConnect.getTag().toString().equals("OFF")) {
			
        		if (READER_TYPE == CODES.RFBlaster) {
        			ChangeReader();
            		ATRfidManager.openDeviceListActivity(this);
				} else if (READER_TYPE == CODES.TSLReader) {
					ChangeReader();
					tslReader.selectDevice();
				} else if (READER_TYPE == CODES.ZebraReader) {
					ChangeReader();
					zebraReader.selectDevice();
				}
			}else {
				// The button returns to its CONNECT state before the reader is told to disconnect,
				// whatever the outcome of that call.
				btnConnect.setBackground(getResources().getDrawable(R.drawable.theme_button_square_blue));
				btnConnect.setText("CONNECT");
				btnConnect.setTag("OFF");

				if (READER_TYPE == CODES.RFBlaster) {
					mReader.disconnectDevice(false);
				} else if(READER_TYPE == CODES.TSLReader)  {
					tslReader.disconnectDevice();
				} else if (READER_TYPE == CODES.ZebraReader) {
					zebraReader.disconnectFromBluetoothDevice();
				}
        	}
		} else if (v.getId() == R.id.btnSave) {
			// Persists the current power level, then returns to the screen named by the launch
			// extras.
			SavePowerLevel();
			Utils.ShowToast(this, "Settings Saved");
			SwitchMenu();
		}
	}

	/**
	 * Changes only the tiles and the label: the selected reader's tile is hidden and its image
	 * framed, the other two are shown and unframed, and an unknown type leaves the UI unchanged.
	 */
	public void SetReader()
    {
		if (READER_TYPE == CODES.RFBlaster) {
			imgImage1.setBackground(null);
			layoutTSL.setVisibility(View.VISIBLE);

			imgImage2.setBackground(getResources().getDrawable(R.drawable.theme_frame_blue));
			layoutBlaster.setVisibility(View.INVISIBLE);

			imgImage3.setBackground(null);
			layoutZebra.setVisibility(View.VISIBLE);

			lblReaderName.setText("RF Prisma");
		} else if (READER_TYPE == CODES.TSLReader) {
			imgImage1.setBackground(getResources().getDrawable(R.drawable.theme_frame_blue));
			layoutTSL.setVisibility(View.INVISIBLE);

			imgImage2.setBackground(null);
			layoutBlaster.setVisibility(View.VISIBLE);

			imgImage3.setBackground(null);
			layoutZebra.setVisibility(View.VISIBLE);

			lblReaderName.setText("TSL 1128");
		} else if (READER_TYPE == CODES.ZebraReader) {
			imgImage1.setBackground(null);
			layoutTSL.setVisibility(View.VISIBLE);

			imgImage2.setBackground(null);
			layoutBlaster.setVisibility(View.VISIBLE);

			imgImage3.setBackground(getResources().getDrawable(R.drawable.theme_frame_blue));
			layoutZebra.setVisibility(View.INVISIBLE);

			lblReaderName.setText("Zebra RFD8500");
		}
    }
	
	/**
	 * Creates a new reader object for the current type each time it is called, rather than reusing
	 * any shared instance.
	 */
	public void ChangeReader()
    {
		if (READER_TYPE == CODES.RFBlaster) {
			mReader = new RFBlaster(this, false);
			mReader.setHandler(mGenericModelHandler);
			mReader.mPowerRange = mReader.getReader().getPowerGainRange();
			// setPowerBarLimits clamps the old mPowerLevel first; the stored level read next is
			// then placed with setProgress, which notifies mPowerSeekBarListener when the progress
			// changes, so mPowerLevel and its label become the minimum plus the clamped progress.
			setPowerBarLimits();
			mPowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));
			sbPower.setProgress(mPowerLevel - mReader.mPowerRange.getMin());
		} else if (READER_TYPE == CODES.TSLReader) {
			tslReader = new TSLReader(this, false);
			
			setPowerBarLimits();
			mPowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));
			sbPower.setProgress(mPowerLevel - tslReader.getCommander().getDeviceProperties().getMinimumCarrierPower());
			AsciiCommander commander = tslReader.getCommander();
			commander.addResponder(new LoggerResponder());
			commander.addSynchronousResponder();
			mModel = new InventoryModel();
			mModel.setCommander(tslReader.getCommander());
			mModel.setHandler(mGenericModelHandler);
			
			// The model and the broadcast receiver are only switched on when the saved reader type
			// is already TSL.
			if (Integer.valueOf(dbHelper.getValue(SettingKey.RFIDReader)) == CODES.TSLReader) {
				mModel.setEnabled(true);
				LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
				displayReaderState();
			}
		} else if (READER_TYPE == CODES.ZebraReader) {
			zebraReader = new ZebraReader(this);
			Application.mEventListener = mEventListener;

			setPowerBarLimits();
			mPowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));
			sbPower.setProgress(mPowerLevel - zebraReader.minPowerLevel);
			displayReaderState();
		}
    }
	
	/**
	 * The old type is read before being overwritten so a switch can be detected; for example,
	 * going from TSL to Zebra stores "300" and rebuilds the reader, while keeping the same type
	 * just saves the current mPowerLevel.
	 */
	public void SaveReader()
    {	
		int power = 0;
		int existingReaderType =  Integer.valueOf(dbHelper.getValue(SettingKey.RFIDReader));
		dbHelper.setValue(SettingKey.RFIDReader, String.valueOf(READER_TYPE));
		
		if (READER_TYPE == CODES.RFBlaster) {
			power = 300;
		} else if (READER_TYPE == CODES.TSLReader) {
			power = 29;
		} else if (READER_TYPE == CODES.ZebraReader) {
			power = 300;
		}
		
		if (existingReaderType == READER_TYPE) {
			dbHelper.setValue(SettingKey.PowerLevel, String.valueOf(mPowerLevel));
		} else {
			dbHelper.setValue(SettingKey.PowerLevel, String.valueOf(power));
			mPowerLevel = power;
			ChangeReader();
		}
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Routes each picker result to the reader that started it, and every request code, handled
		// or not, is then passed to the superclass.
		switch (requestCode)
        {
	        case ZebraReader.REQUEST_SELECT_DEVICE:
          	  	if (resultCode == Activity.RESULT_OK){
          		  	zebraReader.connectToDevice(data, false);
          	  	}
          	  	break;
        	case TSLReader.REQUEST_CONNECT_DEVICE_INSECURE:
          	  	if (resultCode == Activity.RESULT_OK){
          		  	tslReader.connectToDevice(data, false);
          	  	}
          	  	break;
        	case TSLReader.REQUEST_ENABLE_BT:
          	  	if (resultCode != Activity.RESULT_OK){
          	  		tslReader.bluetoothNotAvailableError("Bluetooth was not enabled\nApplication Quitting...");
          	  	}
          	  	break;
        	case TSLReader.REQUEST_CONNECT_DEVICE_SECURE:
          	  	if (resultCode == Activity.RESULT_OK){
          	  		tslReader.connectToDevice(data, true);
          	  	}
          	  	break;
        	// The literal codes 1, 2 and 3 are forwarded to ATRfidManager, and for 2 and 3 an OK
        	// result also shows a "Connecting..." toast.
        	case 1:
        	case 2:
        	case 3:
        		ATRfidManager.onActivityResult(requestCode, resultCode, data);
				if (requestCode == 2 || requestCode == 3) {
					if (resultCode == Activity.RESULT_OK) {
						Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
					}
				}
                break;
        }

		super.onActivityResult(requestCode, resultCode, data);
    }
	
	// Handles messages sent back by the reader models
	void notifyHandler(int type, Object message) {

		// Any exception while handling a message is swallowed, so a "Battery:" value that is not a
		// number leaves the display unchanged.
		try {
			switch (type) {
			case RFBlaster.MESSAGE_NOTIFICATION:
				String Msg = (String) message;
				// Prefixes pick the action: "ER:" and "BC:" show the text after their three
				// characters, and "Battery:" parses the text after the first colon, so "Battery:3"
				// becomes checkBattery(3). Messages starting with "Inventory" are ignored, and any
				// other message is shown as is.
				if (Msg.startsWith("ER:")){
					lblTagID.setText(Msg.substring(3));
				} else if (Msg.startsWith("Battery:")){
					int vBat = 0;
					String STR = Msg.substring(Msg.indexOf(":") + 1);	
					vBat = Integer.valueOf(STR);
					checkBattery(vBat);
				} else if (Msg.startsWith("BC:")) {
					lblTagID.setText(Msg.substring(3));
				} else if (!Msg.startsWith("Inventory")){
					lblTagID.setText(Msg);
				}
				break;
			// Status messages are shown as a toast and then trigger a full refresh of the
			// connection state.
			case RFBlaster.STATUS_NOTIFICATION:
				Toast.makeText(this, (String) message, Toast.LENGTH_SHORT).show();
				displayReaderState();
				break;
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Works out whether the selected reader is connected, pushes the current power and mode to it
	 * if so, and then updates the title, the connect button and the shared repository to match.
	 */
	private void displayReaderState() {
		String data = "";
		boolean connected =false;
		if (READER_TYPE ==  CODES.RFBlaster) {
			// The title shows the reader's address when connected and "Disconnected" otherwise.
			data = "Reader: " + ( mReader.IsConnected == true ? mReader.getReader().getAddress() : "Disconnected");
		
			connected = mReader.IsConnected;
			if (connected) {
				// On a connected RFBlaster this sets key action on, continuous mode off, the
				// current power and the inverse of SCAN_MODE, then reads the battery.
				try {
					mReader.getReader().setUseKeyAction(true);
					mReader.getReader().setContinuousMode(false);
					mReader.setPowerGain(mPowerLevel);
					mReader.ChangeMode(SCAN_MODE == true ? false : true);
					int value = mReader.getReader().getBatteryStatus();
					checkBattery(value);
				} catch (ATRfidReaderException e) {
					// Only a NotConnected result code marks the reader as disconnected; other
					// reader errors are printed, and the connected state is kept.
					if (e.getResultCode().name().equals("NotConnected")) {
						connected = false;
					}
					e.printStackTrace();
				}
			}
		} else if (READER_TYPE == CODES.TSLReader) {
			// A connected TSL reader gets the current output power, an updated configuration and a
			// battery request, whose reply comes back to notifyHandler as a message.
			data = "Reader: " + ( tslReader.getCommander().isConnected() ? tslReader.getCommander().getConnectedDeviceName() : "Disconnected");
			connected = tslReader.getCommander().isConnected();
			if (connected) {
				mModel.getCommand().setOutputPower(mPowerLevel);
				mModel.updateConfiguration();
				mModel.GetBatteryStatus();
			}
		} else if (READER_TYPE == CODES.ZebraReader) {
			// The Zebra connection state is read from Application.mConnectedReader rather than
			// from zebraReader.
			connected = (Application.mConnectedReader != null && Application.mConnectedReader.isConnected() == true);
			if (connected) {
				zebraReader.GetBatteryStatus();
			}
			data = "Reader: Zebra";
		}

		setTitle(data);
		
		// All three shared fields are overwritten, so reader types that are not in use are stored
		// as whatever this activity holds for them, including null.
		if (connected) {
			sharedRespository.RFBlasterDevice = mReader;
			sharedRespository.TSLDevice = tslReader;
			sharedRespository.ZebraDevice = zebraReader;

			btnConnect.setBackground(getResources().getDrawable(R.drawable.theme_button_square_red));
			btnConnect.setText("DISCONNECT");
			btnConnect.setTag("ON");
		} else {
			btnConnect.setBackground(getResources().getDrawable(R.drawable.theme_button_square_blue));
			btnConnect.setText("CONNECT");
			btnConnect.setTag("OFF");
			// When disconnected the battery display is hidden; checkBattery shows it again.
			layoutBattery.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pushes the scan mode to a connected RFBlaster or Zebra reader.
	 */
	public void switchMode()
    {
		boolean connected =false;
		if (READER_TYPE ==  CODES.RFBlaster) {
			if (mReader.IsConnected) {
				mReader.ChangeMode(SCAN_MODE == true ? false : true);
			}
		} else if (READER_TYPE == CODES.TSLReader) {
			// For TSL the connection state is read, but no mode command is sent.
			connected = tslReader.getCommander().isConnected();
		} else if (READER_TYPE == CODES.ZebraReader) {
			connected = (Application.mConnectedReader != null && Application.mConnectedReader.isConnected() == true);
			if (connected) {
				zebraReader.ChangeMode(SCAN_MODE == true ? false : true);
			}
		}
    }
	
	/**
	 * Repeats the SaveReader logic; it runs from the Save button and at the end of every seek bar
	 * drag.
	 */
	public void SavePowerLevel()
    {
		int power = 0;
		int existingReaderType =  Integer.valueOf(dbHelper.getValue(SettingKey.RFIDReader));
		dbHelper.setValue(SettingKey.RFIDReader, String.valueOf(READER_TYPE));
		
		if (READER_TYPE == CODES.RFBlaster) {
			power = 300;
		} else if (READER_TYPE == CODES.TSLReader) {
			power = 29;
		} else if (READER_TYPE == CODES.ZebraReader) {
			power = 300;
		}
		
		if (existingReaderType == READER_TYPE) {
			dbHelper.setValue(SettingKey.PowerLevel, String.valueOf(mPowerLevel));
		} else {
			dbHelper.setValue(SettingKey.PowerLevel, String.valueOf(power));
			mPowerLevel = power;
			ChangeReader();
		}
    }
	
	/**
	 * Each flag is checked on its own; the activity finishes and the matching screen starts, and
	 * the method returns true if any flag was set, otherwise the activity stays open.
	 */
	public boolean SwitchMenu()
    {	
		boolean done=false;
		// If more than one flag is set, several screens are started in turn.
		if (isPeopleEnquiry) {
			finish();
	    	Intent i = new Intent(this, PersonEnquiry.class);
			startActivity(i);
			done = true;
		}
		if (isMassUpdate) {
			finish();
	    	Intent i = new Intent(this, MassUpdate.class);
			startActivity(i);
			done = true;
		}
		if (isAttendanceRegister) {
			finish();
	    	Intent i = new Intent(this, AttendanceRegister.class);
			startActivity(i);
			done = true;
		}
		 return done;
    }
	
	/**
	 * The handler holds the activity weakly and passes it in as obj, so reader messages are sent
	 * on to notifyHandler with their what code as the message type.
	 */
	private final WeakHandler<RFIDSetup> mGenericModelHandler = new WeakHandler<RFIDSetup>(this) {
		@Override
		public void handleMessage(Message msg, RFIDSetup obj) {
			obj.notifyHandler(msg.what, msg.obj);
		}
	};
	
	/**
	 * Zebra events arrive here once Application.mEventListener points at this listener, and are
	 * handled exactly like model messages.
	 */
	private OnZebraEventListener mEventListener = new OnZebraEventListener() {
		@Override
		public void handleMessage(int what, String message) {
			notifyHandler(what, message);
		}
	};
	
	private SeekBar.OnSeekBarChangeListener mPowerSeekBarListener = new SeekBar.OnSeekBarChangeListener(){
		// While dragging, only mPowerLevel and its label are updated by adding progress to the
		// reader's minimum; nothing is sent to the device until the drag ends.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (READER_TYPE == CODES.RFBlaster) {
				updatePowerSetting(mReader.mPowerRange.getMin() + progress);
			} else if (READER_TYPE == CODES.TSLReader) {
				updatePowerSetting(tslReader.getCommander().getDeviceProperties().getMinimumCarrierPower() + progress);
			} else if (READER_TYPE == CODES.ZebraReader) {
				updatePowerSetting(zebraReader.minPowerLevel + progress);
			}
		}
		@Override public void onStartTrackingTouch(SeekBar seekBar) { }
		// When the drag ends, the power is sent to a connected RFBlaster or an active TSL model
		// and then saved for every reader type.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (READER_TYPE == CODES.RFBlaster) {
				if (mReader.IsConnected) {
					updatePowerSetting(mReader.mPowerRange.getMin() + seekBar.getProgress());
					mReader.setPowerGain(mPowerLevel);		
				}	
			} else if (READER_TYPE == CODES.TSLReader) {
				if (mModel.isReaderOn) {
					updatePowerSetting(tslReader.getCommander().getDeviceProperties().getMinimumCarrierPower() + seekBar.getProgress());
					mModel.getCommand().setOutputPower(mPowerLevel);
					mModel.updateConfiguration();
				}
			} else if (READER_TYPE == CODES.ZebraReader) {
				// The Zebra reader is sent the power without a connection check here.
				zebraReader.updatePowerSetting(mPowerLevel);
			}
			SavePowerLevel();
		}
    };
    
    /**
     * Whenever the TSL commander's state changes, this shows the reason and refreshes the display;
     * once connected it re-applies the power limits and output power, then resets the device and
     * updates its configuration.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, intent.getStringExtra("reason_key"), Toast.LENGTH_SHORT).show();
			displayReaderState();
			if (tslReader.getCommander().isConnected()) {
				setPowerBarLimits();
				mModel.getCommand().setOutputPower(mPowerLevel);
				mModel.resetDevice();
				mModel.updateConfiguration();
			}
		}
	};

	/**
	 * Runs a factory-defaults command synchronously on the TSL commander and toasts whether it
	 * succeeded; any exception is only printed.
	 */
	private void resetReader()
    {
    try {
            FactoryDefaultsCommand command = FactoryDefaultsCommand.synchronousCommand();
            tslReader.getCommander().executeCommand(command);
            String message = "Reset " + (command.isSuccessful() ? "succeeded" : "failed");
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
            e.printStackTrace();
    }
    }
	
	/**
	 * Turns a reading into a level from 0 to 4, and values outside that range match no case,
	 * leaving the previous icon visible.
	 */
	private void checkBattery(int value) {
		layoutBattery.setVisibility(View.VISIBLE);
		int vBat = 0;
		try {
			// The RFBlaster branch ignores the argument and queries the reader directly.
			if (READER_TYPE ==  CODES.RFBlaster) {
				vBat = mReader.getReader().getBatteryStatus();
			} else if (READER_TYPE == CODES.ZebraReader) {
				// Integer division by 21: for example 84 gives 4, while 105 gives 5, which matches
				// no case.
				vBat = value / 21;
			} else {
				// Halved and capped: for example 7 gives 3, and 10 gives 5, which is capped to 4.
				vBat = value / 2;
				vBat = (vBat >= 5) ? 4 : vBat;
			}
		} catch (ATRfidReaderException e) {
			layoutBattery.setVisibility(View.GONE);
			return;
		}
		
		
		// Each level sets the matching icon glyph in the icon font, rotated by -180 degrees;
		// levels 0 and 1 are red, 2 orange, 3 yellow and 4 green.
		switch (vBat) {
        case 0:
        	lblBattery.setText(R.string.icon_battery0);
			lblBattery.setTypeface(font);
			Utils.SpanTextView(lblBattery);
			lblBattery.setRotation(-180);
        	lblBattery.setTextColor(ColorRed);
            break;
        case 1:
            lblBattery.setText(R.string.icon_battery1);
			lblBattery.setTypeface(font);
			Utils.SpanTextView(lblBattery);
			lblBattery.setRotation(-180);
			lblBattery.setTextColor(ColorRed);
            break;
        case 2:
        	lblBattery.setText(R.string.icon_battery2);
			lblBattery.setTypeface(font);
			Utils.SpanTextView(lblBattery);
			lblBattery.setRotation(-180);
			lblBattery.setTextColor(ColorOrange);
            break;
        case 3:
        	lblBattery.setText(R.string.icon_battery3);
			lblBattery.setTypeface(font);
			Utils.SpanTextView(lblBattery);
			lblBattery.setRotation(-180);
			lblBattery.setTextColor(ColorYellow);
            break;
        case 4:
        	lblBattery.setText(R.string.icon_battery4);
			lblBattery.setTypeface(font);
			Utils.SpanTextView(lblBattery);
			lblBattery.setRotation(-180);
			lblBattery.setTextColor(ColorGreen);
            break;
		}
		
	}
	
	/**
	 * Sets the bar's maximum to max minus min, clamps mPowerLevel into the reader's range, then
	 * places the bar; for example a range of 10 to 29 with a level of 35 gives max 19, level 29
	 * and progress 19.
	 */
	private void setPowerBarLimits() {
		if (READER_TYPE == CODES.RFBlaster) {
			sbPower.setMax(mReader.mPowerRange.getMax()	- mReader.mPowerRange.getMin());
			// Clamping happens before setProgress, so the progress stays between zero and the
			// bar's maximum.
			if (mPowerLevel > mReader.mPowerRange.getMax())
				mPowerLevel = mReader.mPowerRange.getMax();
			else if (mPowerLevel < mReader.mPowerRange.getMin())
				mPowerLevel = mReader.mPowerRange.getMin();

			sbPower.setProgress(mPowerLevel - mReader.mPowerRange.getMin());
			
		} else if (READER_TYPE == CODES.TSLReader) {
			DeviceProperties deviceProperties = tslReader.getCommander().getDeviceProperties();
			sbPower.setMax(deviceProperties.getMaximumCarrierPower()	- deviceProperties.getMinimumCarrierPower());
			if (mPowerLevel > deviceProperties.getMaximumCarrierPower()) {
				mPowerLevel = deviceProperties.getMaximumCarrierPower();
			} else if (mPowerLevel < deviceProperties.getMinimumCarrierPower()) {
				mPowerLevel = deviceProperties.getMinimumCarrierPower();
			}
			sbPower.setProgress(mPowerLevel - deviceProperties.getMinimumCarrierPower());
			
		} else if (READER_TYPE == CODES.ZebraReader) {
			sbPower.setMax(zebraReader.maxPowerLevel	- zebraReader.minPowerLevel);
			if (mPowerLevel > zebraReader.maxPowerLevel) {
				mPowerLevel = zebraReader.maxPowerLevel;
			} else if (mPowerLevel < zebraReader.minPowerLevel) {
				mPowerLevel = zebraReader.minPowerLevel;
			}
			sbPower.setProgress(mPowerLevel - zebraReader.minPowerLevel);
			
		}
	}
	
	/**
	 * Stores the level and refreshes its label, and is called on every progress change.
	 */
	private void updatePowerSetting(int powerLevel) {
		mPowerLevel = powerLevel;
		if (READER_TYPE == CODES.RFBlaster) {
			// RFBlaster and Zebra levels are shown divided by ten using integer division, so 295
			// shows as "29 dBm".
			lblPowerValue.setText((mPowerLevel/10) + " dBm");
		} else if (READER_TYPE == CODES.TSLReader) {
			lblPowerValue.setText(mPowerLevel + " dBm");
		} else if (READER_TYPE == CODES.ZebraReader) {
			lblPowerValue.setText((mPowerLevel/10) + " dBm");
		}
	}
}
