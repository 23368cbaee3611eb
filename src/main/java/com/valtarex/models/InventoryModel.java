package com.valtarex.models;

import android.util.Log;

import com.uk.tsl.rfid.ModelBase;
import com.uk.tsl.rfid.ModelException;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.ReadTransponderCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySelect;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySession;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.utils.HexEncoding;

/**
* The InventoryModel handles the inventory, read, barcode and battery commands of the reader.
*
*
*/
public class InventoryModel extends ModelBase
{
	private boolean mEnabled;
	public boolean enabled() { return mEnabled; }
	
	public void setEnabled(boolean value)
	{
		// Responders are added or removed only when the value actually changes, so setting the
		// same value twice never registers them twice.
		boolean oldValue = mEnabled;
		mEnabled = value;
		
		if (oldValue != mEnabled)
		{
			if (mEnabled)
			{
				// Register responder
				getCommander().addResponder(mInventoryResponder);
				getCommander().addResponder(mBarcodeResponder);
				getCommander().addResponder(mBatteryResponder);
			}
			else
			{
				// Remove responder
				getCommander().removeResponder(mInventoryResponder);
				getCommander().removeResponder(mBarcodeResponder);
				getCommander().removeResponder(mBatteryResponder);
			}
		}
	}
	
	private InventoryCommand mInventoryCommand;
	public InventoryCommand getCommand() { return mInventoryCommand; }

	private final ReadTransponderCommand mReadCommand = ReadTransponderCommand.synchronousCommand();
	public ReadTransponderCommand getReadCommand() { return mReadCommand; }

	/**
	 * Decides which path reports tags. When false, inventory EPCs are sent; when true, the read
	 * loop runs and reports RSSI. It is also read by the background loop to know when to stop.
	 */
	public volatile boolean isReaderOn = false;

	private InventoryCommand mInventoryResponder;
	private BarcodeCommand mBarcodeResponder;
    private BatteryStatusCommand mBatteryResponder;
	private boolean	mAnyTagSeen;

	private int mTransponderCount;

	public InventoryModel()
	{
		// Create the inventory command to send to the reader
		mInventoryCommand = new InventoryCommand();
		mInventoryCommand.setIncludeTransponderRssi(TriState.YES);
		mInventoryCommand.setIncludeChecksum(TriState.YES);
		mInventoryCommand.setIncludePC(TriState.YES);
		
		// Create an inventory command to receive responses.
		// To reduce duplicated code we re-use the same Command type but set it up with the necessary delegates to respond to the inventory commands initiated by other apps
		mInventoryResponder = new InventoryCommand();
		// Captures responses to commands this library did not send, so inventories started from
		// the reader itself also reach this delegate.
		mInventoryResponder.setCaptureNonLibraryResponses(true);
		mInventoryResponder.setTransponderReceivedDelegate(new ITransponderReceivedDelegate()
		{
			// Counts tags for the whole life of the model and is never reset between responses.
			int mTagsSeen = 0;
			@Override
			public void transponderReceived(TransponderData transponder, boolean moreAvailable)
			{
				mAnyTagSeen = true;
				// EPCs are forwarded only while the read loop is off, so inventory and read
				// results do not mix.
				if(isReaderOn == false) {
					sendMessageNotification(transponder.getEpc());
				}
				mTagsSeen++;
				if(moreAvailable == false)
				{
					Log.d("TagCount", String.format("Tags seen: %s", mTagsSeen));
				}
			}
		}
		);
		mInventoryResponder.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate()
		{
			@Override
			public void responseBegan() {
				// Cleared at the start of each response and set again as soon as any transponder
				// arrives.
				mAnyTagSeen = false;
			}
			
			@Override
			public void responseEnded()
			{
			}
		});

		mBarcodeResponder = new BarcodeCommand();
		mBarcodeResponder.setCaptureNonLibraryResponses(true);
		mBarcodeResponder.setUseEscapeCharacter(TriState.YES);
		mBarcodeResponder.setBarcodeReceivedDelegate(new IBarcodeReceivedDelegate() {
												@Override
												public void barcodeReceived(String barcodeData) 
												{
													// Messages are tagged by prefix: "BC:" for barcodes,
													// "Battery:" for battery, "EX:" for read RSSI and
													// "ER:" for errors.
													sendMessageNotification("BC:" + barcodeData);
												}
											}
		);
		
        mBatteryResponder = new BatteryStatusCommand(); 
        mBatteryResponder.setResponseLifecycleDelegate( new ICommandResponseLifecycleDelegate() { //Send a notification about the battery status 

			@Override 
			public void responseBegan() {} 

			@Override 
			public void responseEnded() { if(mBatteryResponder.getBatteryLevel() == -1) { 
				sendMessageNotification("Battery:" + 0);
				} else 
				{ 
					// Rounded to tens, e.g. level 47 is sent as "Battery:5" and level 100 as
					// "Battery:10".
					sendMessageNotification("Battery:" + ((mBatteryResponder.getBatteryLevel() + 5) / 10));
				
				} 
				} 
				} ); 
				}
        
	public void GetBatteryStatus(){
    	try
    	{
	    	// Nothing is sent while disconnected, and a ModelException from performTask is
	    	// ignored.
	    	if(getCommander().isConnected())
	    	{
		        performTask(new Runnable()
		        {
		            public void run()
		            {
		                getCommander().executeCommand(mBatteryResponder);
		            }
		        } );
	    	}
    	}
    	catch (ModelException e){}
	}
    
	/**
	 * Sets the mask for selecting.
	 * This is only the select parameters and not the query
	 * @param sixteenBitMask	The mask value (as hex text)
	 */
	private void setMaskParameters(String sixteenBitMask)
	{
		mInventoryCommand.setResetParameters(TriState.YES);
		mInventoryCommand.setInventoryOnly(TriState.YES);
		// Starts 32 bits into EPC memory, past the 16-bit CRC and PC words.
		mInventoryCommand.setSelectOffset(32);			// Offset mask to EPC
		mInventoryCommand.setSelectLength(sixteenBitMask.length() * 4);	// Length in bits of the mask
		mInventoryCommand.setSelectData(sixteenBitMask);				// The mask as hex
		mInventoryCommand.setSelectAction(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A);
		mInventoryCommand.setSelectTarget(SelectTarget.SESSION_2);

		mInventoryCommand.setQuerySelect(QuerySelect.SELECTED);
		mInventoryCommand.setQuerySession(QuerySession.SESSION_2);
        mInventoryCommand.setQueryTarget(QueryTarget.TARGET_B);
	}
	
	private void setFixedReadParameters() 
	{
		mReadCommand.setResetParameters(TriState.YES);
		mReadCommand.setIncludeTransponderRssi(TriState.YES);

		// Whatever select data was set earlier on the read command decides between masked and
		// unmasked reads. Null or empty means no mask.
		String mask = mReadCommand.getSelectData();

		// Check if there is a mask
		if (mask != null && mask.length() != 0) 
		{
			mReadCommand.setInventoryOnly(TriState.NO);
			mReadCommand.setSelectOffset(32);
			// Each hex character is 4 bits, so a mask of "3000" selects 16 bits.
			mReadCommand.setSelectLength(mask.length() * 4);
			mReadCommand.setSelectAction(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A);
			mReadCommand.setSelectTarget(SelectTarget.SESSION_2);

			mReadCommand.setQuerySelect(QuerySelect.ALL);
			mReadCommand.setQuerySession(QuerySession.SESSION_2);
			mReadCommand.setQueryTarget(QueryTarget.TARGET_B);
		}
		else 
		{
			mReadCommand.setInventoryOnly(TriState.YES);

			mReadCommand.setQuerySelect(QuerySelect.ALL);
			mReadCommand.setQuerySession(QuerySession.SESSION_0);
			mReadCommand.setQueryTarget(QueryTarget.TARGET_A);

			// The select fields are cleared so that a mask used by an earlier read does not carry
			// over.
			mReadCommand.setSelectData(null);
			mReadCommand.setSelectOffset(-1);
			mReadCommand.setSelectLength(-1);
			mReadCommand.setSelectAction(SelectAction.NOT_SPECIFIED);
			mReadCommand.setSelectTarget(SelectTarget.NOT_SPECIFIED);
		}
        
		// A new delegate replaces the previous one on every read() call.
		mReadCommand.setTransponderReceivedDelegate(new ITransponderReceivedDelegate() {

            @Override
            public void transponderReceived(TransponderData transponder, boolean moreAvailable) {
                
                byte[] data = transponder.getReadData();
                String dataString = data == null ? "" : HexEncoding.bytesToString(data);

                // Convert the errors into something readable
                String errorString = transponder.getAccessErrorCode() == null ? "" : "\n" + transponder.getAccessErrorCode().getDescription() + " (EA)";
                errorString += transponder.getBackscatterErrorCode() == null ? "" : "\n" + transponder.getBackscatterErrorCode().getDescription() + " (EB)";

                if (errorString.length() > 0) {
                    errorString = "Error: " + errorString + "\n";
                }
            	// This acts on the Transponder received but we post a message to the handler to update the UI.
            	if(isReaderOn == true) {
            		// Only RSSI is reported, and only while the read loop is active.
            		sendMessageNotification("EX:" + transponder.getRssi());
            	}
                // The loop uses this count to detect an empty field.
                ++mTransponderCount;  // count the number of transponders received
            }
        });
	}

	/**
	 * Performs a read command
	 */
	public void read()
	{
		try 
		{
			setFixedReadParameters();

			// Reset before the loop starts so that stale counts from a previous read are not used.
			mTransponderCount = 0;

			performTask( new Runnable() 
			{
				@Override
				public void run()
				{
					// Loop in the background until the Read operation has been stopped
					while(isReaderOn)
					{
						// mReadCommand was created as a synchronous command, so the count below is
						// checked after this reply.
						getCommander().executeCommand(mReadCommand);

						// Report an empty field when no transponder was received
						if (mTransponderCount == 0)
						{
							// "EX:0" reports that no tag was in the field on this pass.
							sendMessageNotification("EX:0");
						}
						
						// Reset the transponder count for the next read
						mTransponderCount = 0;
					}
				}
			});

		} catch (ModelException e) 
		{
			sendMessageNotification("ER:Error! " + e.getMessage());
		}
	}
	
	/**
	 * Resets the device factory defaults
	 */
	public void resetDevice()
	{
		if (getCommander().isConnected())
		{
			getCommander().executeCommand(new FactoryDefaultsCommand());
		}
	}
	
	/**
	 * Updates the settings for the command on the reader
	 */
	public void updateConfiguration()
	{
		// Only update if the reader is connected
		if (getCommander().isConnected())
		{
			// Send a modified copy of the command but do not do any actual inventory
			mInventoryCommand.setTakeNoAction(TriState.YES);
			// Take no action sends the current settings to the reader without running an
			// inventory.
			getCommander().executeCommand(mInventoryCommand);
		}
	}
	
	/**
	 * Performs an inventory scan
	 */
	public void scan()
	{
		// An antenna error is only reported here. The scan below still runs.
		testForAntenna();
		// Only scan if the reader is connected
		if (getCommander().isConnected())
		{
			// Send the command and perform the inventory
			mInventoryCommand.setTakeNoAction(TriState.NO);
			// The flag persists on the command, so it is set to NO on every scan, in case
			// updateConfiguration left it at YES.
			getCommander().executeCommand(mInventoryCommand);
		}
	}

	/**
	 * Tests to see if there is a error loading the Inventory command with the Take No Action option
	 * Indicates if the antenna is disconnected
	 */
	public void testForAntenna()
	{
		// Only update if the reader is connected
		if (getCommander().isConnected())
		{
			// Execute the command synchronously
			InventoryCommand inventoryCommand = InventoryCommand.synchronousCommand(); 
			// Loading the command without acting tests only the configuration and antenna, and
			// reads no tags.
			inventoryCommand.setTakeNoAction(TriState.YES);
			getCommander().executeCommand(inventoryCommand);

			if(inventoryCommand.isSuccessful() != true)
			{
				sendMessageNotification("ER:Error! Code: " + inventoryCommand.getErrorCode() + " " + inventoryCommand.getMessages().toString());
			}
		}
	}

}
