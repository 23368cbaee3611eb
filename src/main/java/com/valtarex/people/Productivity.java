/*
 * Shows the work packages of one selected project and lets the user filter them, change their
 * status, delete them, manage project contacts and switch projects through a tree picker. The
 * chosen project row id and tree status filter persist in DatabaseHelper settings: SetProject
 * writes them, and ReBind reloads the list, counts and image from them. Dialogs, adapters and
 * child activities report back to mClickListener by numeric codes, and Defaults refreshes report
 * to dClickListener. The AsyncTask classes call the web service or, offline, local repositories,
 * each returning its outcome through the shared serverStatus field. A reader chosen by a setting
 * feeds scans through notifyHandler.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.OnZebraEventListener;
import com.valtarex.adapters.ProjectContactsAdapter;
import com.valtarex.adapters.ProjectSpinnerAdapter;
import com.valtarex.adapters.StatusAdapter;
import com.valtarex.adapters.StatusSpinnerAdapter;
import com.valtarex.adapters.TitleAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.WorkPackageAdapter;
import com.valtarex.adapters.CODES;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.Defaults;
import com.valtarex.apis.GetProduction;
import com.valtarex.apis.GetTitles;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ImageRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectContactRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.TitleRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.dialogs.MainMenuDialog;
import com.valtarex.dialogs.ProductionFilterDialog;
import com.valtarex.image.ImageLoader;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.AssetImage;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Production;
import com.valtarex.sync.Project;
import com.valtarex.sync.ProjectContact;
import com.valtarex.sync.ProjectContactResponse;
import com.valtarex.sync.SetStatusRequest;
import com.valtarex.sync.Title;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Serves as the click listener for the controls wired in onCreate. It is also the cancel listener
 * of the project picker, where a cancel commits whatever tree node sharedRespository.view holds.
 * Camera permission results come back here to start a barcode scan for the filter dialog.
 */
public class Productivity extends BaseActivity implements View.OnClickListener, OnCancelListener, ActivityCompat.OnRequestPermissionsResultCallback {

  /**
   * Loaded from the ScanMode setting in onCreate; Boolean.valueOf gives false for a missing or
   * non-"true" value.
   */
  private boolean SCAN_MODE = true;

  private static final boolean D = false;

  /**
   * Resolved once in onCreate and used only to colour the online or offline banner.
   */
  int ColorGreen, ColorOrange;

  /**
   * READER_TYPE is compared with CODES.RFBlaster, TSLReader and ZebraReader in every lifecycle
   * method to decide which one of mReader, tslReader or zebraReader is live. PowerLevel is pushed
   * to that reader whenever displayReaderState runs.
   */
  private int READER_TYPE, PowerLevel;

  /**
   * Set only for the RFBlaster reader type; it is reused from sharedRespository when another
   * screen left one there.
   */
  RFBlaster mReader = null;


  MainMenuDialog dashboardMenu;


  /**
   * lblPending, lblClosed and lblTotal show the three counts from productionRepo.SelectCount;
   * lblProject and lblProject2 both show the project name and number, one in the collapsed title
   * bar and one in the expanded details.
   */
  TextView lblCommunicationMode, lblProject, lblPending, lblClosed, lblTotal, lblProject2, lblLocation;

  /**
   * lstItems is bound only while the contacts dialog is open, and LoadProjectContacts sets its
   * adapter, so that dialog must be built before the task finishes. lstProduction holds the work
   * packages for the stored project.
   */
  ListView lstItems, lstProduction;

  ImageView imgImage;

  Button btnAction, btnFilter, btnRefresh, btnExpand, btnCollapse;

  LinearLayout layoutProductions, layoutProjectDetails, layoutTitle, layoutCommunicationMode, layoutProjectTitle;

  /**
   * Result slot shared by every AsyncTask here: doInBackground leaves "OK" on success or a message
   * to toast otherwise, and it is blanked while a request is under way. Server-side rejections are
   * prefixed with "*".
   */
  String serverStatus;

  /**
   * Images of the current project, reloaded by ReBind; the image click opens FlipImage only when
   * this list is non-empty.
   */
  List<AssetImage> imageList;

  ProjectSpinnerAdapter projectAdapter;

  /**
   * Contacts of the stored project in the order the adapter shows them; codes 1053 and 1054 and
   * LoadTitles.Index are positions in this list.
   */
  List<ProjectContact> projectContacts;

  ProjectContactsAdapter pContactsAdapter;

  Dialog pVTasks;

  /**
   * The open filter dialog, if any; camera scans and reader messages are delivered into it with
   * SetResult.
   */
  ProductionFilterDialog options;

  /**
   * Reassigned each time a project picker is inflated, so BuildProjectTree always binds the tree
   * of the newest picker.
   */
  private TreeViewList treeView;

  private SimpleStandardAdapter simpleAdapter;

  /**
   * Project picker dialog; onClickCheckBox dismisses it when a node is chosen, and its cancel
   * routes through onCancel.
   */
  AlertDialog pwDialog;

  /**
   * Set handed to SimpleStandardAdapter on every tree rebuild; the same instance is kept across
   * rebuilds.
   */
  private final Set<Long> selected = new HashSet<Long>();

  /**
   * Tree state built fresh in BuildProjectTree.onPostExecute; node ids are positions in the
   * parallel lists below.
   */
  private TreeStateManager<Long> manager = null;
  /**
   * The most recently started tree build; starting a new one cancels this one first.
   */
  private BuildProjectTree mTreeTask = null;

  /**
   * Depth of each tree node as text. Together with ListData, ListIds and ListStatus it forms
   * parallel lists in pre-order, so index i in all four describes the same project.
   */
  ArrayList<String> tempList;

  ArrayList<String> ListData;

  ArrayList<String> ListIds;

  ArrayList<Integer> ListStatus;

  /**
   * 2 marks the project tree as the active selection target; onClickCheckBox acts only on that
   * value.
   */
  int selectedControl = 0;

  /**
   * pStatus is the project status value that filters the tree, "-1" standing for All; it starts as
   * "1" unless the ProjectStatus setting holds one. tmpPO_ID keeps the production row id between
   * code 1064, which opens the status list, and code 1065, which applies the chosen status.
   */
  String pStatus = "1", tmpPO_ID = "";

  TSLReader tslReader; ZebraReader zebraReader;

  private InventoryModel mModel;

  /**
   * Set to true once titles have been loaded from the server by LoadTitles.
   */
  boolean isAutoId = false;

  /**
   * One helper built at field initialisation with this activity as context; every repository below
   * shares it, and its settings table carries the state read across screens.
   */
  DatabaseHelper dbHelper = new DatabaseHelper(this);
  StatusRepository statusRepo = new StatusRepository(dbHelper);
  ProjectRepository projectRepo = new ProjectRepository(dbHelper);
  ProductionRepository productionRepo = new ProductionRepository(dbHelper);
  TaskRepository taskRepo = new TaskRepository(dbHelper);
  AttachmentRepository attachRepo = new AttachmentRepository(dbHelper);
  inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
  ImageRepository imageRepo = new ImageRepository(dbHelper);
  TitleRepository titleRepo = new TitleRepository(dbHelper);
  ProjectContactRepository contactRepo = new ProjectContactRepository(dbHelper);
  AssignedPersonRepository personRepo = new AssignedPersonRepository(dbHelper);
  UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);

  /**
   * Called when the activity is first created.
   */

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The setting reads below run before any view lookups. Integer.valueOf throws
    // NumberFormatException when a setting is missing or not numeric, and nothing here catches it.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_productivity);

    ExceptionHandler.Set(this);

    // The stored reader type picks one of the three reader branches further down; any other value
    // sets up no reader at all.
    READER_TYPE = Integer.valueOf(dbHelper.getValue(SettingKey.RFIDReader));
    SCAN_MODE = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.ScanMode));
    PowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));

    ColorOrange = getResources().getColor(R.color.orange);
    ColorGreen = getResources().getColor(R.color.greenyellow);

    // Decides only the banner text and colour; the other online checks in this class call
    // Utils.GetSyncMode instead.
    boolean SYNC_MODE = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));

    lblCommunicationMode = (TextView) findViewById(R.id.lblCommunicationMode);
    lblProject = (TextView) findViewById(R.id.lblProject);
    lblProject2 = (TextView) findViewById(R.id.lblProject2);
    lblLocation = (TextView) findViewById(R.id.lblLocation);
    lblPending = (TextView) findViewById(R.id.lblPending);
    lblTotal = (TextView) findViewById(R.id.lblTotal);
    lblClosed = (TextView) findViewById(R.id.lblClosed);

    TextView lblPlus = (TextView) findViewById(R.id.lblPlus);
    lblPlus.setOnClickListener(this);

    TextView lblAddProduction = (TextView) findViewById(R.id.lblAddProduction);
    lblAddProduction.setOnClickListener(this);

    TextView lblContacts = (TextView) findViewById(R.id.lblContacts);
    lblContacts.setOnClickListener(this);

    TextView lblAttachments = (TextView) findViewById(R.id.lblAttachments);
    lblAttachments.setOnClickListener(this);

    Button btnChangeProject = (Button) findViewById(R.id.btnChangeProject);
    btnChangeProject.setOnClickListener(this);

    Button btnChangeProject2 = (Button) findViewById(R.id.btnChangeProject2);
    btnChangeProject2.setOnClickListener(this);

    imgImage = (ImageView) findViewById(R.id.imgImage);
    imgImage.setOnClickListener(this);

    lstProduction = (ListView) findViewById(R.id.lstProduction);

    layoutCommunicationMode = (LinearLayout) findViewById(R.id.layoutCommunicationMode);

    layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
    layoutTitle.setOnClickListener(this);

    layoutProjectTitle = (LinearLayout) findViewById(R.id.layoutProjectTitle);
    layoutProjectTitle.setOnClickListener(this);

    layoutProjectDetails = (LinearLayout) findViewById(R.id.layoutProjectDetails);
    layoutProductions = (LinearLayout) findViewById(R.id.layoutProductions);

    btnExpand = (Button) findViewById(R.id.btnExpand);
    btnExpand.setOnClickListener(this);

    btnCollapse = (Button) findViewById(R.id.btnCollapse);
    btnCollapse.setOnClickListener(this);

    btnRefresh = (Button) findViewById(R.id.btnRefresh);
    btnRefresh.setOnClickListener(this);

    // Refreshing productions from the server makes sense only online, so the button is removed
    // when offline.
    if (!Utils.GetSyncMode(dbHelper)) {
      btnRefresh.setVisibility(View.GONE);
    }

    btnFilter = (Button) findViewById(R.id.btnFilter);
    btnFilter.setOnClickListener(this);

    btnAction = (Button) findViewById(R.id.btnAction);
    btnAction.setOnClickListener(this);

    if (SYNC_MODE) {
      lblCommunicationMode.setText("You are in Online Mode");
      layoutCommunicationMode.setBackgroundColor(ColorGreen);

    } else {
      lblCommunicationMode.setText("You are in Offline Mode");
      layoutCommunicationMode.setBackgroundColor(ColorOrange);
    }

    // An RFBlaster left in sharedRespository is reused, and createReader is called on it again;
    // otherwise a new one is built. In both cases its handler is pointed at mGenericModelHandler
    // so reader messages reach notifyHandler, and its power range is read from the live reader.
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
      // A shared TSL device is reused only if its commander answers isConnected without throwing;
      // a throw clears commander, and a fresh TSLReader is then created.
      AsciiCommander commander = null;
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

      // Responders are added to whichever commander is in use, and onDestroy clears them again.
      // The InventoryModel wraps the same commander and posts its messages to
      // mGenericModelHandler; onResume and onPause enable and disable it.
      commander = tslReader.getCommander();
      commander.addResponder(new LoggerResponder());
      commander.addSynchronousResponder();

      mModel = new InventoryModel();
      mModel.setCommander(tslReader.getCommander());
      mModel.setHandler(mGenericModelHandler);
    } else if (READER_TYPE == CODES.ZebraReader) {
      // Zebra events arrive through the static Application.mEventListener, which is pointed at
      // this activity's listener so they reach notifyHandler.
      zebraReader = new ZebraReader(this);
      Application.mEventListener = mEventListener;

      displayReaderState();
    }

    // The screen starts with the project details hidden and the work package list at full weight.
    Expand(false);

    if (!Utils.GetSyncMode(dbHelper)) {
      btnAction.setVisibility(View.GONE);
    }

    // The stored tree status filter replaces the default "1" only when the setting exists.
    String _status = dbHelper.getValue(DatabaseHelper.SettingKey.ProjectStatus);
    pStatus = _status == null ? pStatus : _status;

    String projectRowId = dbHelper.getValue(DatabaseHelper.SettingKey.Project);
    // With no stored project, or no projects in the local table, an online device runs the project
    // Defaults refresh, whose DEFAULTS_PROJECT branch in dClickListener opens the picker when no
    // project is stored. Offline, the user is only told to update defaults when the table is
    // empty. A stored project is otherwise applied directly.
    if (projectRowId == null || projectRepo.SelectAll().size() == 0) {
      if (Utils.GetSyncMode(dbHelper)) {
        OnHandleClickListener listener = dClickListener;
        new Defaults(this, CODES.DEFAULTS_PROJECT, listener).execute();
      } else {
        if (projectRepo.SelectAll().size() == 0) {
          Utils.ShowToast(this, "Please update the defaults first");
        }
      }
    } else {
      SetProject(projectRepo.SelectByRowId(projectRowId));
    }
  }

  @Override
  public synchronized void onPause() {
    super.onPause();

    // Only the TSL reader needs pausing: its model stops and the commander-state receiver
    // registered in onResume is removed, keeping the register and unregister calls paired.
    if (READER_TYPE == CODES.TSLReader) {
      mModel.setEnabled(false);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
    }
  }

  @Override
  public synchronized void onResume() {
    super.onResume();

    // TSL resumes its model and listens for commander state broadcasts, which
    // mCommanderMessageReceiver turns into a toast and a title refresh. A connected RFBlaster gets
    // its handler pointed back at this screen, and Zebra gets a new ZebraReader and listener on
    // every resume.
    if (READER_TYPE == CODES.TSLReader) {
      mModel.setEnabled(true);
      LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
      displayReaderState();
    } else if (READER_TYPE == CODES.RFBlaster) {
      if (mReader.IsConnected) {
        mReader.setHandler(mGenericModelHandler);
      }
    } else if (READER_TYPE == CODES.ZebraReader) {
      zebraReader = new ZebraReader(this);
      Application.mEventListener = mEventListener;
      displayReaderState();
    }
  }

  @Override
  public void onDestroy() {
    // Each reader type releases what onCreate attached: TSL responders are cleared, the RFBlaster
    // reader is destroyed, and the Zebra listener is removed.
    if (READER_TYPE == CODES.TSLReader) {
      tslReader.getCommander().clearResponders();
    } else if (READER_TYPE == CODES.RFBlaster) {
      if (mReader != null) {
        mReader.destroyReader();
      }
    } else if (READER_TYPE == CODES.ZebraReader) {

        if (zebraReader!=null) {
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

    // The settings item is consumed without any action.
    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View view) {
    // Adding a work package needs all three access rights; with a project stored, NewProduction is
    // started with request code 2, and onActivityResult then rebinds the list whatever result it
    // returns.
    if (view.getId() == R.id.lblPlus || view.getId() == R.id.lblAddProduction || view.getId() == R.id.btnAction) {
      if (!AppSecurity.hasAddWorkPackageAccess(dbHelper) || !AppSecurity.hasCSIsAccess(dbHelper) || !AppSecurity.hasWorkPackageIDAccess(dbHelper)) {
        Utils.ShowToast(this, getString(R.string.InvalidAccess));
        return;
      }
      String projectRowId = dbHelper.getValue(DatabaseHelper.SettingKey.Project);

      if (projectRowId != null) {
        Intent intent = new Intent(this, NewProduction.class);
        startActivityForResult(intent, 2);
      }
    } else if (view.getId() == R.id.lblContacts) {
      // Contacts need contact access and a stored project; without either the click does nothing
      // beyond the toast.
      if (!AppSecurity.hasContactAccess(dbHelper)) {
        Utils.ShowToast(this, getString(R.string.InvalidAccess));
        return;
      }
      String projectRowId = dbHelper.getValue(DatabaseHelper.SettingKey.Project);
      if (projectRowId == null) {
        return;
      }

      // Both the plus label and the add row open the new-contact form through LoadTitles with
      // index -1, but only the add row checks the add-contact right. The add row is hidden
      // offline.
      final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      String title = "Project Contacts";
      LayoutInflater mInflater = LayoutInflater.from(this);
      View popupView = mInflater.inflate(R.layout.dialog_select_list, null);

      TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
      lblTitle.setText(title);

      TextView lblPlus = (TextView) popupView.findViewById(R.id.lblPlus);
      lblPlus.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          new LoadTitles().execute(-1);
        }
      });

      TextView lblAdd = (TextView) popupView.findViewById(R.id.lblAdd);
      lblAdd.setText("Create New Contact");
      lblAdd.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          if (!AppSecurity.hasAddContactAccess(dbHelper)) {
            Utils.ShowToast(Productivity.this, getString(R.string.InvalidAccess));
            return;
          }
          new LoadTitles().execute(-1);
        }
      });
      LinearLayout layoutAdd = (LinearLayout) popupView.findViewById(R.id.layoutAdd);
      layoutAdd.setVisibility(View.VISIBLE);
      if (!Utils.GetSyncMode(dbHelper)) {
        layoutAdd.setVisibility(View.GONE);
      }

      // Captured before the dialog is shown so that LoadProjectContacts can bind the fetched list
      // into this dialog.
      lstItems = (ListView) popupView.findViewById(R.id.lstItems);

      dialog.setContentView(popupView);
      dialog.setCancelable(true);
      dialog.getWindow().getAttributes().windowAnimations = R.style.DialogThemeSlide;
      dialog.show();

      // Action -1 only fetches and lists contacts, with no create, update or delete call first.
      new LoadProjectContacts(-1, null).execute();
    } else if (view.getId() == R.id.lblAttachments) {
      if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
        Utils.ShowToast(this, getString(R.string.InvalidAccess));
        return;
      }
      // Project attachments are opened against the project attachment table, keyed by the stored
      // project row id.
      String projectRowId = dbHelper.getValue(DatabaseHelper.SettingKey.Project);
      if (projectRowId != null) {
        Intent intent = new Intent(this, AttachmentView.class);
        intent.putExtra("ROW_ID", projectRowId);
        intent.putExtra("TABLE_NAME", "Pr_Project_Attachement");
        startActivity(intent);
      }
    } else if (view.getId() == R.id.btnChangeProject || view.getId() == R.id.btnChangeProject2) {
      // Builds the project picker: a status spinner led by an All entry with value "-1", then the
      // Project statuses, and a tree of projects filtered by the chosen status.
      AlertDialog.Builder dailogBuilder;
      dailogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault);

      LayoutInflater inflater = LayoutInflater.from(this);
      View popupView = inflater.inflate(R.layout.dialog_select_projects, null, false);

      Button btnProjectRefresh = (Button) popupView.findViewById(R.id.btnRefresh);
      btnProjectRefresh.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          new Defaults(Productivity.this, CODES.DEFAULTS_PROJECT, dClickListener).execute();
        }
      });
      if (!Utils.GetSyncMode(dbHelper)) {
        btnProjectRefresh.setVisibility(View.GONE);
      }

      treeView = (TreeViewList) popupView.findViewById(R.id.mainTreeView);

      final Spinner spViewBy = (Spinner) popupView.findViewById(R.id.spViewBy);

      List<TypeStatus> statusList = new ArrayList<TypeStatus>();

      TypeStatus allStatus = new TypeStatus();
      allStatus.Value = "-1";
      allStatus.Name = "All";

      statusList.add(allStatus);
      statusList.addAll(statusRepo.getStatusByType("Project"));

      final StatusSpinnerAdapter viewByAdapter = new StatusSpinnerAdapter(this, android.R.layout.simple_spinner_item, statusList);
      // Preselects the stored pStatus. The adapter's init flag swallows the first onItemSelected
      // callback, which the initial selection triggers, so the tree is not built a second time on
      // open.
      int position = viewByAdapter.selected = viewByAdapter.getItemPosition(pStatus);
      spViewBy.setAdapter(viewByAdapter);
      spViewBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (viewByAdapter.init) {
            viewByAdapter.init = false;
          } else {

            // Each later pick stores the status value in pStatus and rebuilds the tree with it;
            // SetProject persists it once a project is chosen.
            viewByAdapter.selected = position;
            TypeStatus item = viewByAdapter.getItem(position);
            spViewBy.setTag(item.Value);
            pStatus = item.Value;
            new BuildProjectTree().execute();
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
      spViewBy.setSelection(position);
      spViewBy.setTag(pStatus);

      dailogBuilder.setView(popupView);
      pwDialog = dailogBuilder.create();
      // Cancelling the picker calls onCancel, which commits the node held in
      // sharedRespository.view, if any.
      pwDialog.setOnCancelListener(this);
      pwDialog.getWindow().getAttributes().windowAnimations = R.style.DialogThemeSlide;
      pwDialog.show();

      // the project tree is the active selection target
      selectedControl = 2;
      // The first build runs right away for the preselected status.
      new BuildProjectTree().execute();
    } else if (view.getId() == R.id.layoutTitle || view.getId() == R.id.btnExpand) {
      Expand(true);
    } else if (view.getId() == R.id.layoutProjectTitle || view.getId() == R.id.btnCollapse) {
      Expand(false);
    } else if (view.getId() == R.id.btnRefresh) {
      // The DEFAULTS_PRODUCTIONS branch of dClickListener rebinds the list after the refresh.
      OnHandleClickListener listener = dClickListener;
      new Defaults(this, CODES.DEFAULTS_PRODUCTIONS, listener).execute();
    } else if (view.getId() == R.id.btnFilter) {

      final String ProjectRowId = dbHelper.getValue(DatabaseHelper.SettingKey.Project);

      // When the details panel is open it is collapsed first, and the filter dialog opens after
      // 1000 ms. The timer cancels itself and posts the work to the UI thread because TimerTask
      // runs on a background thread.
      if (_state) {
        Expand(false);
        Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                  @Override
                  public void run() {
                    timer.cancel();
                    Productivity.this.runOnUiThread(new Runnable() {
                      public void run() {
                        if (ProjectRowId != null) {
                          // A second filter dialog is never stacked on one already showing. The
                          // dialog receives the shared filter list and mClickListener, whose code
                          // 1050 copies the ten chosen values back.
                          if (options != null && options.dialog.isShowing()) {
                            return;
                          }

                          options = new ProductionFilterDialog(Productivity.this, ProjectRowId, filter, mClickListener);
                          options.create();
                        }
                      }
                    });
                  }
                },
                1000
        );
      } else {

        if (ProjectRowId != null) {
          if (options != null && options.dialog.isShowing()) {
            return;
          }

          options = new ProductionFilterDialog(Productivity.this, ProjectRowId, filter, mClickListener);
          options.create();
        }
      }
    } else if (view.getId() == R.id.imgImage) {
      // Opens the full-screen image viewer only when the project has at least one image.
      if (imageList != null && imageList.size() > 0) {
        Intent intent = new Intent(this, FlipImage.class);
        startActivity(intent);
      }

    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
    // A granted camera permission starts a zxing scan, but only while a filter dialog exists to
    // take the result; the scan returns through onActivityResult.
    if (requestCode == MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (options != null) {
          IntentIntegrator integrator = new IntentIntegrator(this);
          integrator.initiateScan();
        }
      } else {
        Utils.ShowToast(this, "Camera access denied");
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every request code other than the scanner's, such as 2 from the child activities, rebinds
    // the list regardless of resultCode.
    if (requestCode != IntentIntegrator.REQUEST_CODE) {

      ReBind();
    } else {
      IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

      if (scanningResult != null) {
        //get content from Intent Result
        String scanContent = scanningResult.getContents();
        // A scan with no content is ignored silently; only a missing scan result shows the toast.
        if (scanContent != null) {
          if (options != null) {
            options.SetResult(scanContent);
          }
        }
      } else {
        Toast toast = Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT);
        toast.show();
      }
    }
  }

  //region Handler
  void notifyHandler(int type, Object object) {
    // other message types are ignored
    switch (type) {
      // Status changes of the reader connection are toasted and the title and reader settings are
      // refreshed; a payload that is not a String throws, and the catch discards it.
      case RFBlaster.STATUS_NOTIFICATION:
        try {
          Toast.makeText(this, (String) object, Toast.LENGTH_SHORT).show();
          displayReaderState();
        } catch (Exception ex) {

        }
        break;

      case RFBlaster.MESSAGE_NOTIFICATION:
        try {
          String msg = (String) object;
          // Reader text is told apart by prefix: "ER:" errors are dropped, "Battery:" reports end
          // here, and "BC:" carries a barcode.
          if (msg.startsWith("ER:")) {
            return;
          }

          if (msg.startsWith("Battery:")) {
            // the battery level is parsed but not shown
            Integer.valueOf(msg.substring(msg.indexOf(":") + 1));
            return;
          }

          if (msg.startsWith("BC:")) {
            // The three-character prefix is cut off, so "BC:12345" gives "12345". The barcode is
            // delivered only while the filter dialog is showing, into its control 3.
            if (options != null && options.dialog.isShowing()) {
              options.selectedControl = 3;
              options.SetResult(msg.substring(3));
            }
            return;
          }

          // Any other text not starting with "Inventory" is taken as a tag EPC, upper-cased, and
          // put into control 3 of the filter dialog. Exceptions in this case are swallowed so that
          // a malformed message cannot stop the handler.
          if (!msg.startsWith("Inventory")) {
            String tmpEPC = msg.toUpperCase();
            options.selectedControl = 3;
            options.SetResult(tmpEPC);
          }
        } catch (Exception ex) {
        }
        break;

      // An update event reloads the work package list and counts.
      case CODES.EVENT_UPDATE:
        try {
          ReBind();
        } catch (Exception ex) {
        }
        break;
    }
  }

  /**
   * Sets the activity title to "Reader: " followed by the connected device address or name,
   * "Disconnected", or "Zebra". It also pushes PowerLevel and scan settings to the live reader.
   */
  private void displayReaderState() {
    String Name = "";
    boolean IsConnected = false;
    if (READER_TYPE == CODES.RFBlaster) {
      Name = "Reader: " + (mReader.IsConnected ? mReader.getReader().getAddress() : "Disconnected");
      IsConnected = mReader.IsConnected;
      // A connected RFBlaster is switched to key-triggered, non-continuous reads at the stored
      // power gain; a reader exception is only printed.
      if (IsConnected) {

        try {
          mReader.getReader().setUseKeyAction(true);
          mReader.getReader().setContinuousMode(false);

          mReader.setPowerGain(PowerLevel);
          mReader.ChangeMode(true);
        } catch (ATRfidReaderException e) {
          e.printStackTrace();
        }
      }


    } else if (READER_TYPE == CODES.TSLReader) {
      Name = "Reader: " + (tslReader.getCommander().isConnected() ? tslReader.getCommander().getConnectedDeviceName() : "Disconnected");
      IsConnected = tslReader.getCommander().isConnected();

      // TSL power is applied through the inventory command and takes effect only after
      // updateConfiguration.
      if (IsConnected) {
        mModel.getCommand().setOutputPower(PowerLevel);
        mModel.updateConfiguration();
      }
    } else if (READER_TYPE == CODES.ZebraReader) {
      // Zebra power and mode are applied whether or not the connected reader reports a connection;
      // IsConnected only decides whether the devices are shared below.
      if (Application.mConnectedReader != null && Application.mConnectedReader.isConnected()) {
        IsConnected = true;
      }

        zebraReader.updatePowerSetting(PowerLevel);
        zebraReader.ChangeMode(true);

      Name = "Reader: Zebra";
    }

    final String Name2 = Name;

    setTitle(Name2);
    // On a connection both device fields are stored for the next screen's onCreate to reuse; the
    // one not in use may be null.
    if (IsConnected) {
      sharedRespository.RFBlasterDevice = mReader;
      sharedRespository.TSLDevice = tslReader;
    }
  }

  //endregion

  //region State
  boolean _state = false;

  /**
   * Expanded gives the project details 40% and the list 60% of the weight and hides the title bar;
   * collapsed hides the details and gives the list all of it. _state records which is showing for
   * the back key and the filter button.
   */
  void Expand(boolean state) {
    _state = state;
    if (state) {
      layoutTitle.setVisibility(View.GONE);
      layoutProjectDetails.setVisibility(View.VISIBLE);
      Utils.SetWeight(layoutProjectDetails, 0.4f);
      Utils.SetWeight(layoutProductions, 0.6f);
    } else {
      layoutTitle.setVisibility(View.VISIBLE);
      layoutProjectDetails.setVisibility(View.GONE);
      Utils.SetWeight(layoutProjectDetails, 0f);
      Utils.SetWeight(layoutProductions, 1f);
    }
  }

  @Override
  public void onBackPressed() {
    // Back first collapses an expanded details panel; only a second press from the collapsed state
    // finishes the activity.
    if (_state) {
      Expand(false);
    } else {
      finish();
    }
  }

  //endregion

  //region Page

  Project FindProject(List<Project> list, String rowId) {
    // Depth-first search by row id: each project is matched before its children are searched, and
    // the first match at any depth wins, or null comes back. rowId must parse as a long, or
    // Long.valueOf throws.
    Project project = null;

    for (Project p : list) {
      if (p.RowId.longValue() == Long.valueOf(rowId)) {
        project = p;
        break;
      } else {
        if (p.Children != null && p.Children.size() > 0) {
          project = FindProject(p.Children, rowId);

          if (project != null) {
            break;
          }
        }
      }
    }

    return project;
  }

  void SetProject(Project item) {
    // The production selection setting is reset to "-1" on every call, even when item is null and
    // nothing else changes.
    dbHelper.setValue(DatabaseHelper.SettingKey.sProduction, "-1");

    if (item != null) {
      // The project number is shown after the given character sequence is removed from it; the
      // same stripped value goes into sharedRespository.ProjectID.
      lblProject.setText(item.ProjectName + " ( # " + item.ProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " )");
      lblProject2.setText(item.ProjectName + " ( # " + item.ProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " )");
      // The location lookup must find a row for the project's LocationId, since its Name is read
      // directly.
      lblLocation.setText(locationRepo.SelectByLocationId(item.LocationId).Name);

      // Persisting both the row id and the current tree status lets onCreate restore this project
      // and the picker's filter next time.
      dbHelper.setValue(DatabaseHelper.SettingKey.Project, String.valueOf(item.RowId));
      dbHelper.setValue(DatabaseHelper.SettingKey.ProjectStatus, pStatus);

      sharedRespository.ProjectID = item.ProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
      sharedRespository.ProjectName = item.ProjectName;


      ReBind();
    }
  }

  void ReBind() {
    // Reads the project from settings rather than taking a parameter, so it must run after
    // SetProject has stored one.
    final String ProjectRowId = dbHelper.getValue(DatabaseHelper.SettingKey.Project);

      // The filter holds the ten entries of ProductionFilterDialog (id, manager, location, days
      // remaining, overdue, four dates, subcontractor), at the defaults that mean "no filter".
      // SetFilter and handler 1050 index it by these positions.
      if (filter.size()==0) {
          filter.add("");
          filter.add("All");
          filter.add("All");
          filter.add("");
          filter.add("false");
          filter.add("");
          filter.add("");
          filter.add("");
          filter.add("");
          filter.add("All");
      }

    // The adapter is built from the production rows matching the project and the filter list. The
    // old adapter's cursor is released with changeCursor(null) only after the new adapter is
    // installed, so the list never shows a closed cursor.
    WorkPackageAdapter adapter = new WorkPackageAdapter(this, productionRepo.SelectByProjectId(ProjectRowId, filter), 0, new ArrayList<>(), mClickListener);
    WorkPackageAdapter oldAdapter = (WorkPackageAdapter) lstProduction.getAdapter();
    lstProduction.setAdapter(adapter);
    if (oldAdapter != null) oldAdapter.changeCursor(null);

    // The repository returns the total, pending and closed counts at positions 0, 1 and 2.
    List<String> result = productionRepo.SelectCount(ProjectRowId);
    lblTotal.setText(result.get(0));
    lblPending.setText(result.get(1));
    lblClosed.setText(result.get(2));

    // Images load synchronously at a required size of 200, with the no-image drawable as stub; an
    // empty path shows that stub when the project has no images.
    ImageLoader imageLoader = new ImageLoader(this);
    imageLoader.Sync = true;
    imageLoader.stub_id = R.drawable.no_image_available;
    imageLoader.REQUIRED_SIZE = 200;

    imageList = imageRepo.SelectByAssetId(ProjectRowId);

    if (imageList != null && imageList.size() > 0) {
      imageLoader.DisplayImage(imageList.get(0).ImageData, imgImage);
    } else {
      imageLoader.DisplayImage("", imgImage);
    }

    // Runs last so the filter button reflects the filter that was just applied.
    SetFilter();
  }

  void SetFilter() {
    // The button is drawn plain only when all ten filter slots hold their defaults. Any other
    // value switches to the highlighted frame to show that a filter is active.
    if (filter.get(0).equals("") && filter.get(1).equals("All") && filter.get(2).equals("All") && filter.get(3).equals("")
            && filter.get(4).equals("false") && filter.get(5).equals("") && filter.get(6).equals("")
            && filter.get(7).equals("") && filter.get(8).equals("") && filter.get(9).equals("All")) {
      btnFilter.setTextColor(getResources().getColor(R.color.white));
      btnFilter.setBackground(getResources().getDrawable(R.drawable.theme_frame_rounded));
    } else {
      btnFilter.setTextColor(getResources().getColor(R.color.black));
      btnFilter.setBackground(getResources().getDrawable(R.drawable.theme_frame_rounded_highlight));
    }

    // Convert the dps to pixels, based on density scale
    float scale = getResources().getDisplayMetrics().density;
    int dpAsPixels = (int) (5 * scale + 0.5f);
    int LeftAsPixels = (int) (10 * scale + 0.5f);

    btnFilter.setPadding(LeftAsPixels, dpAsPixels, LeftAsPixels, dpAsPixels);
  }

  //endregion


    List<String> filter = new ArrayList<>();

    /**
     * Receives the results of the Defaults refreshes started from this screen, keyed by the CODES
     * value each was started with.
     */
    OnHandleClickListener dClickListener = new OnHandleClickListener() {

        @Override
        public void handleItem(int objectType, List<String> params) {
            if (objectType == CODES.DEFAULTS_PROJECT) {
                // With no project stored after the refresh, the picker is opened exactly as the
                // change-project button builds it. If the picker is already open, its tree is
                // rebuilt with the refreshed projects; otherwise the stored project is applied
                // again.
                String projectRowId = dbHelper.getValue(DatabaseHelper.SettingKey.Project);

                if (projectRowId == null) {
                    AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(Productivity.this, android.R.style.Theme_DeviceDefault);

                    View popupView = LayoutInflater.from(Productivity.this).inflate(R.layout.dialog_select_projects, null, false);

                    Button btnProjectRefresh = (Button) popupView.findViewById(R.id.btnRefresh);
                    btnProjectRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            new Defaults(Productivity.this, CODES.DEFAULTS_PROJECT, Productivity.this.dClickListener).execute();
                        }
                    });
                    if (!Utils.GetSyncMode(dbHelper)) {
                        btnProjectRefresh.setVisibility(View.GONE);
                    }

                    treeView = (TreeViewList) popupView.findViewById(R.id.mainTreeView);

                    final Spinner spViewBy = (Spinner) popupView.findViewById(R.id.spViewBy);

                    List<TypeStatus> statusList = new ArrayList<TypeStatus>();

                    TypeStatus allStatus = new TypeStatus();
                    allStatus.Value = "-1";
                    allStatus.Name = "All";

                    statusList.add(allStatus);
                    statusList.addAll(statusRepo.getStatusByType("Project"));

                    // The init flag again swallows the first selection callback, so only later
                    // spinner picks rebuild the tree.
                    final StatusSpinnerAdapter viewByAdapter = new StatusSpinnerAdapter(Productivity.this, android.R.layout.simple_spinner_item, statusList);
                    int position = viewByAdapter.selected = viewByAdapter.getItemPosition(pStatus);
                    spViewBy.setAdapter(viewByAdapter);
                    spViewBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (viewByAdapter.init) {
                                viewByAdapter.init = false;
                            } else {
                                viewByAdapter.selected = position;
                                TypeStatus item = viewByAdapter.getItem(position);
                                spViewBy.setTag(item.Value);
                                pStatus = item.Value;
                                new BuildProjectTree().execute();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    spViewBy.setSelection(position);
                    spViewBy.setTag(pStatus);

                    dailogBuilder.setView(popupView);
                    dailogBuilder.create();
                    dailogBuilder.setOnCancelListener(Productivity.this);
                    // pwDialog takes the dialog returned by show, which carries the cancel
                    // listener set on the builder.
                    pwDialog = dailogBuilder.show();

                    selectedControl = 2;
                    new BuildProjectTree().execute();
                } else if (pwDialog != null && pwDialog.isShowing()) {
                    selectedControl = 2;
                    new BuildProjectTree().execute();
                } else {
                    SetProject(projectRepo.SelectByRowId(projectRowId));
                }
            }

            else if (objectType == CODES.DEFAULTS_PRODUCTIONS) {
                // A production refresh rebinds the list and counts, then redisplays the first
                // project image with the same loader settings ReBind uses.
                ReBind();

                ImageLoader imageLoader = new ImageLoader(Productivity.this);
                imageLoader.Sync = true;
                imageLoader.stub_id = R.drawable.no_image_available;
                imageLoader.REQUIRED_SIZE = 200;

                if (imageList != null && imageList.size() > 0) {
                    imageLoader.DisplayImage(imageList.get(0).ImageData, imgImage);
                } else {
                    imageLoader.DisplayImage("", imgImage);
                }
            }
        }
    };

    /**
     * Dispatches callbacks from the tree picker, filter dialog, work package rows, status list and
     * contact rows by numeric code; params.get(0) is usually a row id or a list position as text.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {

        @Override
        public void handleItem(int objectType, List<String> params) {


      // Code 6 is a project picked in the tree: the filter goes back to its defaults before
      // SetProject so the new project's list is unfiltered. Its productions are then refreshed
      // from the server online, or the offline path runs the same DEFAULTS_PRODUCTIONS branch
      // directly.
      if (objectType == 6) {
          filter = new ArrayList<String>();
          filter.add("");
          filter.add("All");
          filter.add("All");
          filter.add("");
          filter.add("false");
          filter.add("");
          filter.add("");
          filter.add("");
          filter.add("");
          filter.add("All");

        SetProject(projectRepo.SelectByRowId(params.get(0)));

        if (Utils.GetSyncMode(dbHelper)) {
          OnHandleClickListener listener = dClickListener;
          new Defaults(Productivity.this, CODES.DEFAULTS_PRODUCTIONS, listener).execute();
        } else {
          dClickListener.handleItem(CODES.DEFAULTS_PRODUCTIONS, params);
        }
      }

      else if (objectType == 1050) {
          // params must carry ten values in the same slot order as the filter defaults. An empty
          // filter is left unchanged.
          if(filter.size()!=0) {
              filter.set(0,params.get(0));
              filter.set(1,params.get(1));
              filter.set(2,params.get(2));
              filter.set(3,params.get(3));
              filter.set(4,params.get(4));
              filter.set(5,params.get(5));
              filter.set(6,params.get(6));
              filter.set(7,params.get(7));
              filter.set(8,params.get(8));
              filter.set(9,params.get(9));
          }
        ReBind();
      }

            else if (objectType == 1039) {
                // Opens the capture screen for the work package row id; the request code 2 makes
                // onActivityResult rebind on return.
                Intent intent = new Intent(Productivity.this, CaptureWorkPackage.class);
                intent.putExtra("PO_ID", params.get(0));
                startActivityForResult(intent, 2);
            }

      else if (objectType == 1055) {
          // Work package attachments use the production attachment table, keyed by the work
          // package row id.
          Intent intent = new Intent(Productivity.this, AttachmentView.class);
          intent.putExtra("ROW_ID", params.get(0));
          intent.putExtra("TABLE_NAME", "Pr_Production_Attachement");
          startActivity(intent);
      }

      else if (objectType == CODES.REQUEST_ASSIGNED_MANAGER) {
          // Assigned managers are opened in Production view for the given row id, with a rebind on
          // return.
          Intent intent = new Intent(Productivity.this, AssignedManagers.class);
          intent.putExtra("VIEW_ID", params.get(0));
          intent.putExtra("VIEW", "Production");
          startActivityForResult(intent, 2);
      }

      else if (objectType == 1036) {
          // Opens NewProduction with CODE_TYPE 2 for the given work package row id, with a rebind
          // on return.
          Intent intent = new Intent(Productivity.this, NewProduction.class);
          intent.putExtra("CODE_TYPE", 2);
          intent.putExtra("PO_ID", params.get(0));
          startActivityForResult(intent, 2);
      }

      else if (objectType == 1063) {
          // Deletion goes straight to the server task; that task rebinds the list only when the
          // server confirms.
          new DeleteProduction().execute(params.get(0));
      }

            else if (objectType == 1064) {
                // The row id is remembered before the access check so that code 1065 can find the
                // work package when a status is picked. The status list marks the current status
                // by parsing production.Status as an integer.
                tmpPO_ID = params.get(0);
                final Production production = productionRepo.SelectByRowId(params.get(0));

                if (!AppSecurity.hasUpdateWorkPackageStatusAccess(dbHelper)) {
                    Utils.ShowToast(Productivity.this,getString(R.string.InvalidAccess));
                    return;
                }
                final Dialog dialog = new Dialog(Productivity.this, R.style.TransparentProgressDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(null);
                LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = mInflater.inflate(R.layout.dialog_select_status, null, true);
                ListView lstSatus = (ListView) popupView.findViewById(R.id.lstSatus);

                List<TypeStatus> entities = statusRepo.getStatusByType("Project");

                // The adapter gets mClickListener and the dialog itself, so a picked status comes
                // back through this same dispatcher.
                StatusAdapter pStatusAdapter = new StatusAdapter(Productivity.this, R.layout.datarow_status, entities, mClickListener, dialog);
                pStatusAdapter.selected = Integer.valueOf(production.Status);
                lstSatus.setAdapter(pStatusAdapter);

                dialog.setContentView(popupView);
                Utils.showFullScreen(dialog);
            }

            else if (objectType == 1065) {
                // params.get(0) is the picked status value and params.get(1) its name. Picking the
                // status already set does nothing; otherwise the confirmation text depends on the
                // name, with Active asking to reopen and Closed asking about targets.
                final Production production = productionRepo.SelectByRowId(tmpPO_ID);
                if (!production.Status.equals(params.get(0))) {
                    if (params.get(1).equals("Active")) {
                        CustomAlertDialog mDialog = new CustomAlertDialog(Productivity.this, 3);
                        mDialog.setTitleText("Are you sure?")
                                .setContentText("Reopen Work Package?")
                                .showCancelButton(true)
                                .setConfirmText("Yes")
                                .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(CustomAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        // Only the Yes button starts the status task with the work
                                        // package row id and new status value; No just closes the
                                        // prompt.
                                        new SetProductionStatus().execute(String.valueOf(production.RowId.longValue()), params.get(0));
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
                    } else {
                        if (params.get(1).equals("Closed")) {
                            CustomAlertDialog mDialog = new CustomAlertDialog(Productivity.this, 3);
                            mDialog.setTitleText("Are you sure?")
                                    .setContentText("Have you achieved all Work Package targets?")
                                    .showCancelButton(true)
                                    .setConfirmText("Yes")
                                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(CustomAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            new SetProductionStatus().execute(String.valueOf(production.RowId.longValue()), params.get(0));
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
                        } else {
                            CustomAlertDialog mDialog = new CustomAlertDialog(Productivity.this, 3);
                            mDialog.setTitleText("Are you sure?")
                                    .setContentText("Change status to " + params.get(1) + "!")
                                    .showCancelButton(true)
                                    .setConfirmText("Yes")
                                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(CustomAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            new SetProductionStatus().execute(String.valueOf(production.RowId.longValue()), params.get(0));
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
            }

            else if (objectType == 1042) {
                // The status screen gets the DEFAULTS_PRODUCTIONS code as text alongside the work
                // package row id.
                Intent intent = new Intent(Productivity.this, ProductivityStatus.class);
                intent.putExtra("STATE_TYPE", String.valueOf(CODES.DEFAULTS_PRODUCTIONS));
                intent.putExtra("PO_ID", params.get(0));
                startActivityForResult(intent, 2);
            }

            else if (objectType == 1053) {
                // Code 1053 edits the contact at this list position, loading titles first so the
                // form's title spinner can be filled.
                int index = Integer.valueOf(params.get(0));

                new LoadTitles().execute(index);
            }

            else if (objectType == 1054) {
                // Code 1054 passes action 2, which LoadProjectContacts sends to the delete
                // endpoint before it reloads the list.
                int index = Integer.valueOf(params.get(0));
                ProjectContact pCOntact = projectContacts.get(index);

                new LoadProjectContacts(2, pCOntact).execute();
            }
        }
    };

    /**
     * Loads contact titles and then opens the contact form, for a new contact when Index is -1 or
     * for projectContacts.get(Index) otherwise. Offline titles come from the local table; online
     * they are fetched first and then read back from it.
     */
    private class LoadTitles extends AsyncTask<Integer, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(Productivity.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        int Index;

        List<Title> titles = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait dialog shuts the connection manager down to abort the
                    // pending request, and cancels the task.
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    // cancel(true) also means onPostExecute will not run, so no form opens after a
                    // cancel.
                    webService.httpClient.getConnectionManager().shutdown();

                    LoadTitles.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // The form opens only on "OK"; any other status, including a network or parse failure,
            // is toasted and no form appears.
            if (serverStatus.equals("OK")) {

                if (Index == -1) {
                    AddProjectContact(null, titles);
                }
                else {
                    AddProjectContact(projectContacts.get(Index), titles);
                }
            } else {
                Utils.ShowToast(Productivity.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Integer... values) {
            try {
                // Kept as a field so onPostExecute knows which contact, if any, to edit.
                Index = values[0];

                if (!Utils.GetSyncMode(dbHelper)) {
                    titles = titleRepo.SelectAll();
                    serverStatus = "OK";
                    return null;
                }
                // Connectivity is checked through the Wi-Fi and mobile network entries; only the
                // mobile entry is tested for null.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // The request goes ahead if Wi-Fi or mobile data is connected.
                if (!info.isConnected() && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                } else {
                    publishProgress(1);

                    serverStatus = "";

                    String apiKey = dbHelper.getValue(SettingKey.APIKey);
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                    Gson gson = builder.create();


                    // GetTitles.Load reports "OK" or an error text; on "OK" the titles are re-read
                    // from titleRepo, and any other text is passed on unchanged to be toasted.
                    String ServerStatus1 = GetTitles.Load(Productivity.this, webService, dbHelper, apiKey, gson);

                    if (ServerStatus1.equals("OK")) {
                        titles = titleRepo.SelectAll();
                        isAutoId = true;

                        System.gc();

                        serverStatus = "OK";
                    } else {
                        serverStatus = ServerStatus1;
                    }
                }
            } catch (Exception ex) {
                // Any exception, including a failed JSON parse, is reported as an invalid server
                // response.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Optionally sends one contact change to the server and then always reloads the project's
     * contact list. action -1 skips the change, 0 creates, 1 updates, and any other value deletes.
     * Offline, the list is read from the local table and no change is sent.
     */
    private class LoadProjectContacts extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(Productivity.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
        int action;
        ProjectContact contact;

        LoadProjectContacts(int action, ProjectContact contact) {
            this.action = action;
            this.contact = contact;
        }

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Unlike LoadTitles, cancelling does not cancel the task: the old client is
                    // shut down and replaced, and the running doInBackground carries on and sets
                    // serverStatus as its calls then turn out.
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();

                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {

                // A fresh adapter is bound to the contacts dialog's list on success, built over
                // the projectContacts field filled in doInBackground.
                pContactsAdapter = new ProjectContactsAdapter(Productivity.this, projectContacts, mClickListener);
                lstItems.setAdapter(pContactsAdapter);
            } else {
                Utils.ShowToast(Productivity.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... values) {
            try {
                if (!Utils.GetSyncMode(dbHelper)) {
                    String ProjectId = dbHelper.getValue(SettingKey.Project);
                    projectContacts = contactRepo.SelectByProjectId(ProjectId);

                    serverStatus = "OK";
                    return null;
                }
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!info.isConnected() && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                } else {
                    publishProgress(1);

                    serverStatus = "";

                    String apiKey = dbHelper.getValue(SettingKey.APIKey);
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                    Gson gson = builder.create();
                    GeneralResponse response = new GeneralResponse();


                    // Each change call goes to its own endpoint URL and switches the progress text
                    // to match, using progress values 2, 3 and 4.
                    if (action != -1) {
                        if (action==0) {
                            publishProgress(2);
                            webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/ProjectContact/Create/");
                        } else if (action==1) {
                            publishProgress(3);
                            webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/ProjectContact/Update/");
                        } else {
                            publishProgress(4);
                            webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/ProjectContact/Delete/");
                        }

                        webService.ApiKey = apiKey;

                        String responseData = webService.webInvoke("POST", contact);

                        // A body containing "File or directory not found", or exactly "{}", counts
                        // as no server communication and stops before any parsing.
                        if (responseData.contains("File or directory not found")) {
                            serverStatus = getString(R.string.no_server_communication);
                            return null;
                        } else if (responseData.equals("{}")) {
                            serverStatus = getString(R.string.no_server_communication);
                            return null;
                        }

                        // parsing json data during pull
                        response = new GeneralResponse();
                        Type presponse = new TypeToken<GeneralResponse>() {
                        }.getType();
                        response = gson.fromJson(responseData, presponse);

                        // The change counts only when the message is exactly "Successfully";
                        // otherwise the server text is shown with a "*" prefix and the reload is
                        // skipped.
                        if (!"Successfully".equals(response.message)) {
                            serverStatus = "*" + response.message;
                            return null;
                        }

                        System.gc();
                    }


                    // The reload posts the stored project row id, so it always reflects the
                    // project stored in settings when the task runs.
                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/ProjectContact/GetAllByProjectRowId/");
                    webService.ApiKey = apiKey;
                    GeneralRequest request = new GeneralRequest();
                    request.ProjectRowId = Long.valueOf(dbHelper.getValue(SettingKey.Project));

                    String responseData = webService.webInvoke("POST", request);

                    if (responseData.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else if (responseData.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }


                    // parsing json data during pull
                    ProjectContactResponse infoResponse = new ProjectContactResponse();
                    Type pResponse = new TypeToken<ProjectContactResponse>() {
                    }.getType();
                    infoResponse = gson.fromJson(responseData, pResponse);
                    response.projectContacts = infoResponse.ContactList;

                    // A response without a contact list returns with serverStatus still empty, so
                    // the local contacts are left untouched and onPostExecute toasts that empty
                    // status.
                    if (response.projectContacts == null) {
                        return null;
                    }

                    String ProjectId = String.valueOf(request.ProjectRowId);
                    // The local contacts of the project are replaced wholesale: deleted, recreated
                    // from the response, then read back in repository order.
                    contactRepo.DeleteByProjectId(ProjectId);
                    contactRepo.Create(response.projectContacts);

                    projectContacts = contactRepo.SelectByProjectId(ProjectId);

                    System.gc();

                    serverStatus = "OK";
                }
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 2) {
                dialog.setTitleText("Adding Contact");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 3) {
                dialog.setTitleText("Updating Contact");
                dialog.setContentText("Please wait...");
            } else if (values[0] == 4) {
                dialog.setTitleText("Deleting Contact");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Shows the contact form; a null contact means a new one. Saving validates the input, then
     * hands the contact to LoadProjectContacts with action 0 for a new contact or 1 for an edit.
     */
    public void AddProjectContact(final ProjectContact contact, List<Title> titles) {
        final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = mInflater.inflate(R.layout.dialog_add_contact, null, true);

        TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
        final EditText txtContactId = (EditText) popupView.findViewById(R.id.txtContactId);
        final EditText txtContactName = (EditText) popupView.findViewById(R.id.txtContactName);
        final EditText txtContactMobile = (EditText) popupView.findViewById(R.id.txtContactMobile);
        final EditText txtContactEmail = (EditText) popupView.findViewById(R.id.txtContactEmail);
        final CheckBox chkExcludeNotification = (CheckBox) popupView.findViewById(R.id.chkExcludeNotification);

        final Spinner spTitle = (Spinner) popupView.findViewById(R.id.spTitle);

        LinearLayout layoutContactId = (LinearLayout) popupView.findViewById(R.id.layoutContactId);

        List<Title> entities = new ArrayList<>();

        // The "Select" entry with id "-1" heads the title list; choosing it clears the spinner
        // tag, and a null tag is what save treats as no title.
        Title titlePlaceholder = new Title();
        titlePlaceholder.Id = "-1";
        titlePlaceholder.Value = "Select";

        entities.add(titlePlaceholder);
        entities.addAll(titles);

        final TitleAdapter entityAdapter = new TitleAdapter(this, android.R.layout.simple_spinner_item, entities);
        spTitle.setAdapter(entityAdapter);
        spTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The init flag skips the first selection callback, so an edit's preset tag is not
                // overwritten by the initial spinner event.
                if (entityAdapter.init) {
                    entityAdapter.init = false;
                } else {
                    entityAdapter.selected = position;
                    Title item = entityAdapter.getItem(position);
                    if (String.valueOf(item.Id).equals("-1")) {
                        spTitle.setTag(null);
                    }
                    else {
                        spTitle.setTag(String.valueOf(item.Id));
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (contact == null) {
            lblTitle.setText(R.string.AddContact);
        } else {
            lblTitle.setText(R.string.EditContact);
            
            txtContactName.setText(contact.ContactName==null?"":contact.ContactName);
            txtContactMobile.setText(contact.Mobile==null?"":contact.Mobile);
            txtContactEmail.setText(contact.Email==null?"":contact.Email);
            if (contact.ExcludeFromNotifications != null) {
                chkExcludeNotification.setChecked(contact.ExcludeFromNotifications);
            }
            // An existing title is selected by its id and stored in the tag directly, because the
            // first selection callback is skipped.
            if (contact.TitleId!=null && !contact.TitleId.equals("-1")) {
                entityAdapter.selected = entityAdapter.getItemPosition(String.valueOf(contact.TitleId));
                spTitle.setSelection(entityAdapter.selected);
                spTitle.setTag(contact.TitleId);
            }
        }

        Button btnSave = (Button) popupView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order and stop at the first failure: name, title, mobile,
                // then email, each trimmed and required non-empty.
                if (txtContactName.getText().toString().trim().equals("")) {
                    Utils.ShowToast(Productivity.this, "Please enter a Contact Name");
                    return;
                }

                if (spTitle.getTag()==null) {
                    Utils.ShowToast(Productivity.this, "Please select a Title");
                    return;
                }

                if (txtContactMobile.getText().toString().trim().equals("")) {
                    Utils.ShowToast(Productivity.this, "Please enter a Mobile Number");
                    return;
                }

                if (txtContactEmail.getText().toString().trim().equals("")) {
                    Utils.ShowToast(Productivity.this, "Please enter an Email Address");
                    return;
                }

                dialog.dismiss();

                if (contact == null) {
                    ProjectContact tempCont = new ProjectContact();
                    tempCont.ContactName = txtContactName.getText().toString().trim();
                    tempCont.Email = txtContactEmail.getText().toString().trim();
                    tempCont.Mobile = txtContactMobile.getText().toString().trim();
                    // TitleId becomes null for a missing or "-1" tag and is otherwise parsed as a
                    // long; the project id comes from the stored setting.
                    tempCont.TitleId = (spTitle.getTag() == null || spTitle.getTag().toString().equals("-1"))?null:Long.valueOf(spTitle.getTag().toString());
                    tempCont.ProjectId = Long.valueOf(dbHelper.getValue(SettingKey.Project));
                    tempCont.ExcludeFromNotifications = chkExcludeNotification.isChecked();

                    new LoadProjectContacts(0, tempCont).execute();
                }
                else {
                    // An edit updates the list element in place before the server call, so the
                    // shown object changes even if the update is later rejected.
                    contact.ContactName = txtContactName.getText().toString().trim();
                    contact.Email = txtContactEmail.getText().toString().trim();
                    contact.Mobile = txtContactMobile.getText().toString().trim();
                    contact.TitleId = (spTitle.getTag() == null || spTitle.getTag().toString().equals("-1"))?null:Long.valueOf(spTitle.getTag().toString());
                    contact.ProjectId = Long.valueOf(dbHelper.getValue(SettingKey.Project));
                    contact.ExcludeFromNotifications = chkExcludeNotification.isChecked();

                    new LoadProjectContacts(1, contact).execute();
                }
            }
        });

        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(popupView);
        Utils.showFullScreen(dialog);
    }

    //region Command View Click
    public void onClickCheckBox(final View label) {
        if (label == null)
            return;

        // The tag must be the NodeInfo that the tree adapter attaches to its row views; its id is
        // the project row id taken from ListIds.
        final SimpleStandardAdapter.NodeInfo nodeInfo = (SimpleStandardAdapter.NodeInfo) label.getTag();

        // The picker is dismissed before the selection is applied, so SetProject and the
        // production refresh run with the picker closed.
        pwDialog.dismiss();

        //Project
        if (selectedControl == 2) {
            // The chosen node's project row id goes through code 6, as a project pick does.
            List<String> params = new ArrayList<String>();
            params.add(nodeInfo.id);
            mClickListener.handleItem(6, params);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // sharedRespository.view is cleared at the start of each tree build, so a cancel with no
        // node recorded since then returns at the null check without changing the project.
        onClickCheckBox(sharedRespository.view);
    }
    //endregion

    //region Build Project Tree

    public void PopulateProjectTree(String id, int level) {
        // Appends the children of id that match pStatus, each one level below its parent, depth
        // first. level++ raises the depth for each child, and level-- passes that raised value on
        // before lowering it again. From level 0, siblings get depth 1 and their children depth 2.
        List<Project> Groups = projectRepo.SelectByParentProjectRowId(String.valueOf(id), pStatus);
        for (Project group : Groups) {
            level++;
            tempList.add(String.valueOf(level));
            ListIds.add(String.valueOf(group.RowId));
            ListData.add(group.ProjectName);
            PopulateProjectTree(String.valueOf(group.RowId), level--);
        }
    }

    private void GetHierarchyList(Project project, List<Project> list) {
        // Post-order walk: each child's visibility is settled by its own recursion before the
        // parent looks at it, and only visible children are added to project.Children.
        List<Project> data = projectRepo.SelectByParentProjectRowId(String.valueOf(project.RowId));

        if (data.size() > 0) {
            for (Project itemX : data) {
                GetHierarchyList(itemX, list);
                if (itemX.Visible) {
                    project.Children.add(itemX);
                }
            }

            // A parent with children stays visible when All (-1) is selected, when its own status
            // matches pStatus, or when any child stayed visible. With pStatus "3", a parent of
            // status 1 with one child of status 3 keeps both.
            boolean visible = false;
            for (Project g : data) {
                if (g.Visible) {
                    visible = true;
                    break;
                }
            }

            if (Integer.valueOf(pStatus)!=-1) {
                if (project.Status.intValue() != Integer.valueOf(pStatus) && !visible) {
                    project.Visible = false;
                }
            }
        } else {
            // A leaf gets an empty child list and is hidden only when a specific status is
            // selected that it does not have. Visible is only ever set to false here.
            project.Children = new ArrayList<>();

            if (Integer.valueOf(pStatus)!=-1) {
                if (project.Status.intValue() != Integer.valueOf(pStatus)) {
                    project.Visible = false;
                }
            }
        }
    }

    public void PopulateProjectTree(Project list, int level) {
        // Pre-order walk of the pruned tree: each child is written at its parent's depth plus one,
        // followed by its own subtree. A root at 0 gives its children 1 and grandchildren 2,
        // keeping the four lists parallel.
        int thislevel = level + 1;

        List<Project> Groups = list.Children;


        for (Project group : Groups) {
            tempList.add(String.valueOf(thislevel));
            ListIds.add(String.valueOf(group.RowId));
            ListData.add(group.ProjectName);
            ListStatus.add(group.Status);
            PopulateProjectTree(group, thislevel);
        }
    }

    /**
     * Builds the project tree off the UI thread into the four parallel lists, then binds it to the
     * picker's tree view on the UI thread. At most one build is meant to be current, tracked
     * through mTreeTask.
     */
    private class BuildProjectTree extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(Productivity.this, 5);

        @Override
        protected void onPreExecute() {
            // A newer build supersedes an older one; cancel(false) lets the older doInBackground
            // finish but stops its onPostExecute, and onCancelled closes that build's dialog.
            if (mTreeTask != null) {
                mTreeTask.cancel(false);
            }
            mTreeTask = this;
            dialog.setTitleText("Loading...");
            dialog.setContentText("Projects");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nodes are added in list order with ids 0 to n-1 and depth from tempList, so each id
            // is also the index into ListIds and ListData. The deepest depth plus one sets the
            // level count: depths 0, 1, 1, 0 give ids 0 to 3 and 2 levels.
            manager = new InMemoryTreeStateManager<Long>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
            int Level = 0;
            int treeCount = 0;
            for (String pr : tempList) {

                treeBuilder.sequentiallyAddNextNode(Long.valueOf(treeCount), Integer.valueOf(pr));

                if (Integer.valueOf(pr) > Level) {
                    Level = Integer.valueOf(pr);
                }

                treeCount++;
            }

            simpleAdapter = new SimpleStandardAdapter(Productivity.this, pwDialog, selected, manager, Level + 1, ListIds, ListData);
            simpleAdapter.initStatus(Productivity.this, ListStatus);
            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);

            // Passing null collapses everything below the roots, so the picker opens showing
            // top-level projects only.
            manager.collapseChildren(null);

            // The stored project is exposed through FieldId so that the adapter's SetSelected can
            // mark it.
            sharedRespository.FieldId = dbHelper.getValue(SettingKey.Project);
            simpleAdapter.SetSelected(Productivity.this);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... values) {
            sharedRespository.view = null;

            // The lists are rebuilt from scratch on every run. onPostExecute reads them
            // afterwards, so onPreExecute cancels any earlier run.
            ListIds = new ArrayList<String>();
            ListData = new ArrayList<String>();
            ListStatus = new ArrayList<Integer>();
            tempList = new ArrayList<String>();

            // Roots are the projects whose parent is "0". When none exist, the parent row id of
            // the first project in the table is used as the root instead, and with an empty table
            // the root stays "0".
            String ProjectRowId = "0";
            if (projectRepo.SelectByParentProjectRowId("0").size()==0) {
                List<Project> items = projectRepo.SelectAll();
                if (items.size() != 0) {
                    ProjectRowId = String.valueOf(items.get(0).ParentProjectRowId);
                }
            }

            // The visibility pass runs over every root first; only roots still visible afterwards
            // are written, each at depth 0 followed by its subtree.
            List<Project> list = projectRepo.SelectByParentProjectRowId(String.valueOf(ProjectRowId));
            for (Project pr : list) {
                GetHierarchyList(pr, pr.Children);
            }

            List<Project> dataList = new ArrayList<>();

            for (Project pr : list) {
                if (pr.Visible) {
                    dataList.add(pr);
                }
            }

            System.gc();

            for (Project pr : dataList) {
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(pr.RowId));
                ListData.add(pr.ProjectName);
                ListStatus.add(pr.Status);

                PopulateProjectTree(pr, 0);
            }

            System.gc();
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Sets one work package's status from row id value[0] and status value value[1], then rebinds
     * on "OK". Offline the change is applied locally and queued; online the server applies it and
     * the work package is reloaded from there.
     */
    private class SetProductionStatus extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(Productivity.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();

                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                ReBind();
            } else {
                Utils.ShowToast(Productivity.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... value) {
            try {
                if (!Utils.GetSyncMode(dbHelper)) {
                    // Offline: update locally and queue the change for sync
                    if (value.length>0) {
                        // The Closed value of the Project statuses, or "" if none is defined, is
                        // passed to the task update together with the new status.
                        TypeStatus statusItem = statusRepo.getStatusByName("Project", "Closed");
                        String closedStatus = statusItem!=null?statusItem.Value:"";

                        Production production = productionRepo.SelectByRowId(value[0]);
                        production.Status = value[1];
                        productionRepo.Update(production);

                        taskRepo.Update(value[0], value[1], closedStatus);

                        // An update record keyed by the work package row id, with the work package
                        // and change-status codes, queues the local change for a later sync.
                        updateRepo.Create(value[0], value[0], CODES.WORK_PACKAGE, CODES.ACTION_CHANGE_STATUS);
                    }
                    serverStatus = "OK";
                    return null;
                }
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!info.isConnected() && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                } else {
                    publishProgress(1);

                    serverStatus = "";


                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/SetProductionStatus/");
                    String apiKey = dbHelper.getValue(SettingKey.APIKey);
                    webService.ApiKey = apiKey;

                    SetStatusRequest request = new SetStatusRequest();
                    request.productionRowId = Long.valueOf(value[0]);
                    request.status = value[1];

                    String responseData = webService.webInvoke("POST", request);

                    if (responseData.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else if (responseData.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    // parsing json data during pull
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                    Gson gson = builder.create();


                    GeneralResponse response = new GeneralResponse();
                    Type presponse = new TypeToken<GeneralResponse>() {
                    }.getType();
                    response = gson.fromJson(responseData, presponse);

                    // Success here requires a parsed response with status 200; a null parse is
                    // reported as invalid, and any other status shows the server message with a
                    // "*" prefix.
                    if (response == null || response.status != 200) {
                        serverStatus = response == null ? getString(R.string.invalid_server_response) : "*" + response.message;
                        return null;
                    }

                    long ProjectRowId = Long.valueOf(dbHelper.getValue(SettingKey.Project));
                    long productionRowId = Long.valueOf(value[0]);

                    // The work package is then reloaded from the server for the stored project, so
                    // local data matches the server; a failed reload passes its message on.
                    String ServerStatus1 = GetProduction.Load(Productivity.this, webService, dbHelper, apiKey, gson, ProjectRowId, productionRowId);

                    if (!ServerStatus1.equals("OK")) {
                        serverStatus = ServerStatus1;
                        return null;
                    }

                    System.gc();
                    System.gc();

                    serverStatus = "OK";

                }
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }

    /**
     * Deletes a work package on the server and, once confirmed, its local row and tasks. There is
     * no offline branch: without a network it only reports no internet connection.
     */
    private class DeleteProduction extends AsyncTask<String, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(Productivity.this, 5);
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();

            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();

                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (serverStatus.equals("OK")) {
                ReBind();
            } else {
                Utils.ShowToast(Productivity.this, serverStatus);
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... value) {
            try {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (!info.isConnected() && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                } else {
                    publishProgress(1);

                    serverStatus = "";


                    webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/Delete/");
                    String apiKey = dbHelper.getValue(SettingKey.APIKey);
                    webService.ApiKey = apiKey;

                    GeneralRequest request = new GeneralRequest();
                    request.ProductionRowId = Long.valueOf(value[0]);

                    String responseData = webService.webInvoke("POST", request);

                    if (responseData.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else if (responseData.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    }

                    // parsing json data during pull
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer());
                    Gson gson = builder.create();


                    GeneralResponse response = new GeneralResponse();
                    Type presponse = new TypeToken<GeneralResponse>() {
                    }.getType();
                    response = gson.fromJson(responseData, presponse);

                    if (response != null) {
                        // Local rows are deleted only when the message is exactly "Successfully";
                        // any other message is shown with a "*" prefix and the local data is kept.
                        if (response.message.equals("Successfully")) {
                            serverStatus = "OK";

                            // delete old data
                            productionRepo.DeleteByRowId(value[0]);
                            taskRepo.DeleteByProductionRowId(value[0]);
                        } else {
                            serverStatus = "*" + response.message;
                        }
                    } else {
                        serverStatus = "Error deleting this work package!";
                    }

                    System.gc();
                }
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                dialog.setTitleText("Deleting");
                dialog.setContentText("Please wait...");
            }
        }
    }

    //endregion

    // Broadcast receiver for receiving status updates from the IAsciiCommander
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Context ctx = context;

            String msg = null;
            // IAsciiCommander has changed state
            msg = intent.getStringExtra("reason_key");
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            displayReaderState();

        }
    };


    // Pass the reader events to the state handler.
    private final WeakHandler<Productivity> mGenericModelHandler = new WeakHandler<Productivity>(this) {
        @Override
        public void handleMessage(Message msg, Productivity target) {
            // Dispatches msg.what as the notification type and msg.obj as its payload to
            // notifyHandler on the activity the handler was created for.
            target.notifyHandler(msg.what, msg.obj);
        }
    };

    private OnZebraEventListener mEventListener = new OnZebraEventListener() {

        @Override
        public void handleMessage(int action, String message) {
            // Zebra events go to the same notifyHandler as the other readers, with the action as
            // the type and the text as the payload.
            notifyHandler(action, (Object)message);
        }

    };
}
