/*
 * Shows the tasks of one production record, whose row id arrives as the PO_ID extra, and lets the
 * user filter them and open capture, workforce, attachment, edit, new-task and status screens for
 * a single selected task. onCreate reads the reader type and power level from settings, hides
 * buttons by sync mode and access rights, attaches an RFID reader of the configured type, then
 * calls ReBind to fill the list and counters. Reader traffic from RFBlaster and TSL arrives
 * through mGenericModelHandler, ZebraReader traffic through mEventListener, and both end in
 * notifyHandler, which can push scanned values into the open filter dialog. The ten-slot filter
 * list is shared by ReBind, SetFilter, the clear button and the dialog callback, and only ReBind
 * first fills it. Child screens started for a result use request code 2, and any result other than
 * a barcode scan rebuilds the list.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.OnZebraEventListener;
import com.valtarex.adapters.ProductionTasksAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.Defaults;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.dialogs.MainMenuDialog;
import com.valtarex.dialogs.TaskFilterDialog;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.Production;
import com.valtarex.sync.Project;
import com.valtarex.sync.Task;
import com.valtarex.sync.sharedRespository;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.util.ArrayList;
import java.util.List;

public class CaptureWorkPackage extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    private static final boolean D = false;
    /**
     * READER_TYPE is compared with CODES.RFBlaster, CODES.TSLReader and CODES.ZebraReader
     * throughout and decides which reader field is set; PowerLevel is applied to the reader by
     * displayReaderState.
     */
    private int READER_TYPE, PowerLevel;
    TextView lblWorkPackage, lblProject, lblPending, lblTotal, lblClosed, lblMessage;
    Button btnRefresh, btnCapture, btnWorkforce, btnAttach,btnEdit,btnNew,btnSearch,btnClearSearch;
    ListView lstTasks;
    /**
     * PO_ID stays null when the intent has no extras, and then onCreate never calls ReBind.
     */
    String PO_ID;
    String serverStatus;
    View subLayout;
    ProductionTasksAdapter taskAdapter;
    MainMenuDialog dashboardMenu;
    AlertDialog pwDialog;

    /**
     * onClick treats these entries as task row ids; the same list instance goes into every
     * ProductionTasksAdapter built by ReBind and is cleared whenever the filter changes or
     * defaults are refreshed.
     */
    List<String> selections = new ArrayList<String>();
    /**
     * Positional filter values (search text, type, status, from date, overdue flag, to date, from
     * progress, to progress, resource, assign-to-me), empty until the first ReBind adds the
     * defaults; code that writes by index checks size first.
     */
    List<String> filter = new ArrayList<String>();
    int ColorRed, ColorGreen, ColorWhite;
    Production _production;
    /**
     * Built in a field initializer with the activity as context, before onCreate; the three
     * repositories share this one helper.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    ProjectRepository projectRepo = new ProjectRepository(dbHelper);
    ProductionRepository productionRepo = new ProductionRepository(dbHelper);
    TaskRepository taskRepo = new TaskRepository(dbHelper);
    LinearLayout layoutSearchTitle;
    TaskFilterDialog options;
    private boolean SCAN_MODE = true;
    // Reader
    RFBlaster mReader = null;
    /**
     * onCreate assigns only the reader field that matches READER_TYPE, so the others stay null and
     * every use of them sits behind the same READER_TYPE test.
     */
    ZebraReader zebraReader;
    TSLReader tslReader;
    boolean _state = false;
    /**
     * Created only on the TSL path; onPause and onResume touch it only under the TSL check.
     */
    private InventoryModel mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_work_package);
        ExceptionHandler.Set(this);

        // Integer.valueOf throws NumberFormatException when a stored setting is null or not
        // numeric, while Boolean.valueOf yields false for anything other than "true", ignoring
        // case.
        READER_TYPE = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.RFIDReader));
        SCAN_MODE = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.ScanMode));
        PowerLevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));

        ColorRed = getResources().getColor(R.color.error_stroke_color);
        ColorWhite = getResources().getColor(R.color.white);
        ColorGreen = getResources().getColor(R.color.greenyellow);

        lblProject = (TextView) findViewById(R.id.lblProject);
        lblWorkPackage = (TextView) findViewById(R.id.lblWorkPackage);
        lblPending = (TextView) findViewById(R.id.lblPending);
        lblTotal = (TextView) findViewById(R.id.lblTotal);
        lblClosed = (TextView) findViewById(R.id.lblClosed);
        lblMessage = (TextView) findViewById(R.id.lblMessage);
        layoutSearchTitle = (LinearLayout)findViewById(R.id.layoutSearchTitle);

        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        btnCapture = (Button) findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(this);
        btnWorkforce = (Button) findViewById(R.id.btnWorkforce);
        btnWorkforce.setOnClickListener(this);
        btnAttach = (Button) findViewById(R.id.btnAttach);
        btnAttach.setOnClickListener(this);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(this);
        btnNew = (Button) findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);
        btnClearSearch = (Button) findViewById(R.id.btnClearSearch);
        btnClearSearch.setOnClickListener(this);

        // With sync mode off, Refresh and New are hidden; New can also be hidden below by the
        // add-task check.
        boolean syncMode = Utils.GetSyncMode(dbHelper);
        if(!syncMode)
        {
            btnRefresh.setVisibility(View.GONE);
            btnNew.setVisibility(View.GONE);
        }

        // Each access check hides only its own button; onClick still re-checks add-task access for
        // New.
        boolean hasCurrentAccess = AppSecurity.hasUpdateTaskQuantityAccess(dbHelper);
        if (!hasCurrentAccess)
            btnCapture.setVisibility(View.GONE);

        hasCurrentAccess = AppSecurity.hasMembersAccess(dbHelper);
        if (!hasCurrentAccess)
            btnWorkforce.setVisibility(View.GONE);

        hasCurrentAccess = AppSecurity.hasAttachmentAccess(dbHelper);
        if (!hasCurrentAccess)
            btnAttach.setVisibility(View.GONE);

        hasCurrentAccess =  AppSecurity.hasAddTaskAccess(dbHelper);
        if (!hasCurrentAccess)
            btnNew.setVisibility(View.GONE);

        lstTasks = (ListView) findViewById(R.id.lstTasks);
        if(READER_TYPE==CODES.RFBlaster)
        {
            // Reuses the RFBlaster kept in sharedRespository when one exists and asks it to create
            // its reader again; otherwise a new one is built. The handler routes its messages into
            // notifyHandler.
            mReader = sharedRespository.RFBlasterDevice;
            if(mReader==null)
                mReader=new RFBlaster(this);
            else
                mReader.createReader();
            mReader.setHandler(mGenericModelHandler);
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();
            displayReaderState();


        } else if(READER_TYPE==CODES.TSLReader) {
            // A stored TSL device is reused only if querying its commander does not throw; the
            // boolean from isConnected is ignored, and any exception drops the commander so a new
            // TSLReader is made.
            AsciiCommander UHFcommander=null;
            if(sharedRespository.TSLDevice!=null)
            {
                UHFcommander= sharedRespository.TSLDevice.getCommander();
                try
                {
                    UHFcommander.isConnected();
                }
                catch (Exception ex){UHFcommander=null;  }
            }
            if(UHFcommander==null)
                tslReader=new TSLReader(this,false);
            else
            {
                tslReader= sharedRespository.TSLDevice;
                tslReader.changeContext(this);
            }

            // These responders are removed again by clearResponders in onDestroy.
            AsciiCommander commander = tslReader.getCommander();
            commander.addResponder(new LoggerResponder());
            commander.addSynchronousResponder();

            // The inventory model shares the commander and the same handler, and is enabled in
            // onResume and disabled in onPause.
            mModel = new InventoryModel();
            mModel.setCommander(tslReader.getCommander());
            mModel.setHandler(mGenericModelHandler);

        }  else if(READER_TYPE==CODES.ZebraReader) {
            zebraReader=new ZebraReader(this);

            // Zebra events reach notifyHandler through this static listener; onDestroy calls
            // removeListener on the reader.
            Application.mEventListener=mEventListener;

            displayReaderState();
        }

        // Loads the production record and the project named by the Project setting; both labels
        // remove one fixed character sequence from the id before display.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        {
            PO_ID = bundle.getString("PO_ID");
            _production = productionRepo.SelectByRowId(PO_ID);
            Project _project = projectRepo.SelectByRowId(dbHelper.getValue(DatabaseHelper.SettingKey.Project));
            lblProject.setText(_project.ProjectName + " ( # " + _project.ProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") +" ) ");
            lblWorkPackage.setText(_production.ProductionName + " ( # " + _production.ProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") +" ) ");

            // Resets the stored sTask setting to "-1" before the first list build.
            dbHelper.setValue(DatabaseHelper.SettingKey.sTask, "-1");
            ReBind();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();

        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(false);
            // Stop receiving broadcast notifications
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
        }
    }

    @Override
    public synchronized void onResume() {


        // Only the TSL path refreshes the reader state here; RFBlaster and Zebra do it once in
        // onCreate.
        super.onResume();

        // Register to receive notifications from the AsciiCommander
        if (READER_TYPE == CODES.TSLReader) {
            mModel.setEnabled(true);
            LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver,
                    new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

            displayReaderState();
        }
    }

    @Override
    public void onDestroy()
    {
        // Releases the reader of the active type: responders for TSL, the reader for RFBlaster and
        // the listener for Zebra.
        if (READER_TYPE == CODES.TSLReader)
            tslReader.getCommander().clearResponders();
        else if(READER_TYPE == CODES.RFBlaster)
        {
            if(mReader!=null)
                mReader.destroyReader();
        }  else if(READER_TYPE==CODES.ZebraReader) {
            if(zebraReader!=null)
                zebraReader.removeListener();

        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The settings item is reported as handled without doing anything.
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void  onClick(View v)
    {
        // Runs Defaults for this production; when it reports back with CODES.DEFAULTS_TASKS,
        // dClickListener clears the selection and rebuilds the list.
        if (v.getId() == R.id.btnRefresh) {
            new Defaults(this, CODES.DEFAULTS_TASKS, this.dClickListener).
                    execute(PO_ID);
        }
        else if (v.getId() == R.id.btnCapture)
        {
            // Zero selected tasks shows a toast and exactly one proceeds; with two or more nothing
            // happens. The same pattern is used by Workforce, Attach and Edit.
            if (this.selections.size() == 0)
                Utils.ShowToast(this, "Please select a task!");
            else if (this.selections.size() == 1)
            {
                // A closed task or one without a UOM is refused with a message; otherwise
                // CaptureTask opens with request code 2, whose result triggers ReBind.
                Task t = taskRepo.SelectByRowId(this.selections.get(0));
                if(t.mStatusName.equals("Closed"))
                    Utils.showMessage(this, "Cannot Capture", "Task is closed!");
                else if(t.UOMId == null)
                    Utils.showMessage(this, "Cannot Capture", "No Uom is defined!");
                else
                {
                    Intent i = new Intent(this, CaptureTask.class);
                    i.putExtra("PO_ID", this.PO_ID);
                    i.putExtra("TK_ID", this.selections.get(0));
                    startActivityForResult(i, 2);
                }
            }
        }
        else if (v.getId() == R.id.btnWorkforce)
        {
            if (this.selections.size() == 0)
                Utils.ShowToast(this, "Please select a task!");
            else if (this.selections.size() == 1)
            {
                Task t = taskRepo.SelectByRowId(this.selections.get(0));
                if(t.mStatusName.equals("Closed"))
                    Utils.showMessage(this, "Cannot Allocate", "Task is closed!");
                else
                {
                    Intent i = new Intent(this, AssignedPeople.class);
                    i.putExtra("PO_ID", this.PO_ID);
                    i.putExtra("TK_ID", this.selections.get(0));
                    startActivityForResult(i, 2);
                }
            }
        }
        else if (v.getId() == R.id.btnAttach)
        {
            if (this.selections.size() == 0)
                Utils.ShowToast(this, "Please select a task!");
            else if (this.selections.size() == 1)
            {
                Task t = taskRepo.SelectByRowId(this.selections.get(0));
                // Attachments open with startActivity, not for a result, so coming back does not
                // reach onActivityResult or rebuild the list.
                if("Closed".equals(t.mStatusName))
                    Utils.showMessage(this, "Cannot Attach", "Task is closed!");
                else
                {
                    // Attach
                    Intent i = new Intent(this, AttachmentView.class);
                    i.putExtra("ROW_ID", this.selections.get(0));
                    i.putExtra("TABLE_NAME", "Pr_Task_Attachement");
                    startActivity(i);
                }
            }
        }
        else if (v.getId() == R.id.btnEdit)
        {
            if (this.selections.size() == 0)
                Utils.ShowToast(this, "Please select a task!");
            else if (this.selections.size() == 1)
            {
                // Edit and New both open NewTask; edit sends CODE_TYPE 14 with the task id, New
                // sends 13 and no TK_ID.
                Intent i = new Intent(this, NewTask.class);
                i.putExtra("CODE_TYPE", 14);
                i.putExtra("PO_ID", this.PO_ID);
                i.putExtra("TK_ID", this.selections.get(0));
                startActivityForResult(i, 2);
            }
        }
        else if (v.getId() == R.id.btnNew)
        {
            boolean AddTask = AppSecurity.hasAddTaskAccess(dbHelper);
            if(!AddTask)
            {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }

            Intent i = new Intent(this, NewTask.class);
            i.putExtra("CODE_TYPE", 13);
            i.putExtra("PO_ID", this.PO_ID);
            startActivityForResult(i, 2);
        }
        else if (v.getId() == R.id.btnSearch)
        {
            // Stops a second filter dialog from opening while one is showing; the dialog gets the
            // live filter list and reports back through mClickListener.
            if(options != null && options.dialog.isShowing())
                return;

            options = new TaskFilterDialog(this, this.PO_ID, this.filter, mClickListener);
            options.create();

        }
        else if (v.getId() == R.id.btnClearSearch)
        {
            // Resets the ten slots to the same defaults ReBind adds, only when they already exist;
            // if the list is still empty, ReBind adds them itself.
            this.selections.clear();
            if(this.filter.size() != 0) {
                filter.set(0, ""); // Search String
                filter.set(1, "All"); // Type
                filter.set(2, "All"); // Status
                filter.set(3, ""); // From Date
                filter.set(4, "false"); // is Overdue
                filter.set(5, ""); // To Date
                filter.set(6, ""); // From Progress
                filter.set(7, ""); // To Progress
                filter.set(8, ""); // Resource
                filter.set(9, "All"); // Assign to Me
            }
            ReBind();
        }
    }

    /**
     * The callback's selections parameter hides the field of the same name, which is why the field
     * is reached as CaptureWorkPackage.this.selections.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener()
    {
        @Override
        public void handleItem(int flag, List<String> selections)
        {
            // Flag 1060 copies ten values from the dialog's list into filter slot by slot, keeping
            // the same list object; a list shorter than ten throws IndexOutOfBoundsException.
            if(flag == 1060) {
                CaptureWorkPackage.this.selections.clear();
                if(filter.size() != 0) {
                    filter.set(0, selections.get(0)); // Search String
                    filter.set(1, selections.get(1)); // Type
                    filter.set(2, selections.get(2)); // Status
                    filter.set(3, selections.get(3)); // From Date
                    filter.set(4, selections.get(4)); // is Overdue
                    filter.set(5, selections.get(5)); // To Date
                    filter.set(6, selections.get(6)); // From Progress
                    filter.set(7, selections.get(7)); // To Progress
                    filter.set(8, selections.get(8)); // Resource
                    filter.set(9, selections.get(9)); // Assign to Me

                }
                ReBind();
            }
            else if(flag == 1059) {
                // Flag 1059 opens ProductivityStatus for the task id at index 0 of the callback's
                // list, not of the activity's selection.
                Intent i = new Intent(CaptureWorkPackage.this, ProductivityStatus.class);
                i.putExtra("STATE_TYPE", String.valueOf(CODES.DEFAULTS_TASKS));
                i.putExtra("PO_ID", PO_ID);
                i.putExtra("TK_ID", selections.get(0));
                startActivityForResult(i, 2);
            }
            else if(flag == CODES.REQUEST_ASSIGNED_MANAGER) {
                // CODES.REQUEST_ASSIGNED_MANAGER opens AssignedManagers for the task at index 0 of
                // the callback's list.
                Intent i = new Intent(CaptureWorkPackage.this, AssignedManagers.class);
                i.putExtra("VIEW_ID", selections.get(0));
                i.putExtra("VIEW", "Task");
                startActivityForResult(i, 2);
            }
        }
    };

    OnHandleClickListener dClickListener = new OnHandleClickListener()
    {
        @Override
        public void handleItem(int flag, List<String> selections)
        {
            if(flag == CODES.DEFAULTS_TASKS)
            {
                CaptureWorkPackage.this.selections.clear();
                ReBind();
            }
        }
    };

    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Shows the reason_key extra sent with the commander's state-change broadcast, then
            // updates the title and reader settings.
            Toast toast = Toast.makeText(context, intent.getStringExtra("reason_key"), Toast.LENGTH_SHORT);
            toast.show();
            displayReaderState();
        }
    }; // End of mCommanderMessageReceiver

    /**
     * Common sink for reader messages on all three reader paths, keyed by the RFBlaster and CODES
     * message constants; obj is expected to be a String for the message and status codes.
     */
    void notifyHandler(int what, Object obj)
    {
        String value;

        switch (what)
        {
            case RFBlaster.BUSY_STATE_CHANGED_NOTIFICATION:

                break;
            case RFBlaster.MESSAGE_NOTIFICATION:   // Reader data
                // Any exception inside, such as a non-String obj or a non-numeric battery value,
                // is swallowed. For example "Battery:85" is cut after the colon and parsed to 85.
                try {
                    value = (String)obj;
                    if (value.startsWith("ER:")) {
                        // Error
                    }
                    else if(value.startsWith("Battery:")){
                        int val = value.indexOf(":");
                        value = value.substring(val + 1);

                        int batValue = Integer.valueOf(value);
                    }
                    else if (value.startsWith("BC:")) {
                        // A "BC:" value reaches the filter dialog only while it is showing, with
                        // its first three characters removed and selectedControl set to 3; for
                        // example "BC:A12" sends "A12".
                        if(options != null && options.dialog.isShowing()) {
                            options.selectedControl = 3;
                            options.SetResult(value.substring(3));
                        }
                    }
                    else if(value.startsWith("Inventory")) {

                    }
                    else {
                        // Any other untagged value is upper-cased and sent to the dialog whenever
                        // one has been created, even if it is no longer showing.
                        value = value.toUpperCase();
                        if(options != null) {
                            options.selectedControl = 3;
                            options.SetResult(value);
                        }
                    }

                } catch (Exception e) {

                }
                break;
            case RFBlaster.STATUS_NOTIFICATION:     // Toast message
                try
                {
                    // Status text is shown as a toast, and the reader state is refreshed so the
                    // title follows connection changes.
                    value = (String)obj;
                    Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
                    displayReaderState();
                }
                catch(Exception e){}

                break;
            // An update event rebuilds the task list; failures are ignored.
            case CODES.EVENT_UPDATE:     // Update task list
                try {
                    ReBind();
                }catch(Exception e){}

                break;
        }
    }


    private OnZebraEventListener mEventListener = new OnZebraEventListener()
    {
        @Override
        public void handleMessage(int what, String text)
        {
            // Forwards Zebra events into the same switch used for the handler-based readers.
            notifyHandler(what, text);
        }
    };

    private final WeakHandler<CaptureWorkPackage> mGenericModelHandler = new WeakHandler<CaptureWorkPackage>(this)
    {
        @Override
        public void handleMessage(Message msg, CaptureWorkPackage activity)
        {
            // Passes each message to notifyHandler on the activity instance the handler supplies.
            activity.notifyHandler(msg.what, msg.obj);

        }
    };


    /**
     * Update the state of the UI to reflect whether a reader is connected or not
     */
    private void displayReaderState() {
        String readerName = "";

        Boolean connected = false;

        // When connected, the RFBlaster is set to trigger-key use, non-continuous mode and the
        // stored power level; ATRfidReaderException is only printed, leaving later steps unrun.
        if(READER_TYPE == CODES.RFBlaster) {
            readerName = "Reader: " + (mReader.IsConnected ? mReader.getReader().getAddress() : "Disconnected");
            connected = mReader.IsConnected;
            if(connected) {
                try {
                    mReader.getReader().setUseKeyAction(true);
                    mReader.getReader().setContinuousMode(false);
                    mReader.setPowerGain(PowerLevel);
                    mReader.ChangeMode(true);
                } catch (ATRfidReaderException e) {
                    e.printStackTrace();
                }
            }

        }else if(READER_TYPE == CODES.TSLReader) {
            // The TSL output power is set on the model's command and pushed with
            // updateConfiguration only when the commander reports a connection.
            readerName = "Reader: " +( tslReader.getCommander().isConnected() ? tslReader.getCommander().getConnectedDeviceName() : "Disconnected");
            connected = tslReader.getCommander().isConnected();
            if(connected) {
                mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        } else if(READER_TYPE == CODES.ZebraReader) {
            // Zebra power and mode are applied whether or not a reader is connected; the title
            // always shows the fixed Zebra name.
            readerName = "Reader: Zebra";
            connected = (Application.mConnectedReader != null && Application.mConnectedReader.isConnected());
            zebraReader.updatePowerSetting(PowerLevel);
            zebraReader.ChangeMode(true);
        }

        setTitle(readerName);
        // On connection both shared device slots are written, so the slot of the inactive reader
        // type is set to null; later screens reuse whatever is stored.
        if(connected) {
            sharedRespository.RFBlasterDevice = mReader;
            sharedRespository.TSLDevice = tslReader;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On camera permission the barcode scanner starts only if a filter dialog exists; the scan
        // result is handled in onActivityResult.
        if (requestCode == MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA) {
            // Received permission result for camera permission.

            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(options != null) {
                    new IntentIntegrator(CaptureWorkPackage.this).initiateScan();
                }
            } else {
                Utils.ShowToast(this, "Camera access denied");
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            case CODES.REQUEST_SCAN_BARCODE:
                // A parsed result with null contents is ignored without a message; only a null
                // parse result shows the toast.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    String contents = result.getContents();
                    if (contents != null) {
                        if(options != null) {
                            options.SetResult(contents);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
                }
                break;

            // Every other request code, including the 2 used by child screens, rebuilds the list
            // regardless of resultCode.
            default:
                ReBind();
                break;

        }
    }

    void ReBind()
    {
        // Reloads the production record so the label and counters reflect changes made in child
        // screens.
        _production = productionRepo.SelectByRowId(PO_ID);
        lblWorkPackage.setText(_production.ProductionName + " ( # " + _production.ProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") +" ) ");

        if(filter.size() == 0) {
            filter.add(""); // Search String
            filter.add("All"); // Type
            filter.add("All"); // Status
            filter.add(""); // From Date
            filter.add("false"); // is Overdue
            filter.add(""); // To Date
            filter.add(""); // From Progress
            filter.add(""); // To Progress
            filter.add(""); // Resource
            filter.add("All"); // Assign to Me
        }

        // The new adapter is set on the ListView before changeCursor(null) is called on the
        // previous one, so the list never points at a released adapter.
        ProductionTasksAdapter oldAdapter = taskAdapter;
        taskAdapter = new ProductionTasksAdapter(this, taskRepo.SelectByProductionRowId(PO_ID, filter), 0, selections, mClickListener);
        lstTasks.setAdapter(taskAdapter);
        if (oldAdapter != null) oldAdapter.changeCursor(null);

        // SelectCount's list is read as total, pending and closed, at indexes 0 to 2.
        List<String> list = taskRepo.SelectCount(PO_ID);
        lblTotal.setText(list.get(0));
        lblPending.setText(list.get(1));
        lblClosed.setText(list.get(2));
        SetFilter();
    }

    /**
     * b is true only when all ten slots hold their defaults; then Search turns white and the title
     * row hides, otherwise Search turns yellow and the row shows. For example status "Open" with
     * all else default shows the row. Needs the ten slots that ReBind adds.
     */
    void SetFilter(){

        boolean b = filter.get(0).equals("") && // Search String
                filter.get(1).equals("All") && // Type
                filter.get(2).equals("All") && // Status
                filter.get(3).equals("") && // From Date
                filter.get(4).equals("false") && // is Overdue
                filter.get(5).equals("") && // To Date
                filter.get(6).equals("") && // From Progress
                filter.get(7).equals("") && // To Progress
                filter.get(8).equals("") && // Resource
                filter.get(9).equals("All"); // Assign to Me

        if(b) {
            btnSearch.setTextColor(this.getResources().getColor(R.color.white));
            layoutSearchTitle.setVisibility(View.GONE);
        }
        else{

            btnSearch.setTextColor(this.getResources().getColor(R.color.yellow));
            layoutSearchTitle.setVisibility(View.VISIBLE);
        }


    }

}
