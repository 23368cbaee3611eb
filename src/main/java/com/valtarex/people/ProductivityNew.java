/*
 * An Android screen that lets the user pick a project from a status-filtered tree and then browse,
 * filter and act on that project's work packages, while an attached RFID or barcode reader feeds
 * scanned values into the filter dialog. onCreate reads the settings, gates buttons by access
 * rights, connects one of three reader types and gathers the allowed site locations. It then
 * either loads project defaults or restores the stored project. Choosing a project stores its row
 * id under SettingKey.Project and runs ReBind. The other methods and the BuildProjectTree task
 * read that setting back, together with the shared filter, selections and pStatus fields.
 * BuildProjectTree flattens the hierarchy in the background into parallel lists, and onPostExecute
 * turns those lists into the tree adapter.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.valtarex.adapters.StatusSpinnerAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.WorkPackageAdapter;
import com.valtarex.adapters.CODES;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.Defaults;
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
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.sync.Project;
import com.valtarex.sync.ProjectContact;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.uk.tsl.rfid.WeakHandler;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.ProjectTreeAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Implements the click and permission callbacks so that every button, including those inside the
 * options dialog, is handled by the single onClick dispatcher below.
 */
public class ProductivityNew extends BaseActivity implements View.OnClickListener,
		ActivityCompat.OnRequestPermissionsResultCallback {

	private static final boolean D = false;

	/**
	 * onCreate overwrites this from the ScanMode setting.
	 */
	private boolean SCAN_MODE = true;

	TextView lblCommunicationMode, lblProject, lblPending, lblTotal,
			lblClosed, lblMessage;
	Spinner spViewBy;
	LinearLayout layoutCommunicationMode, layoutTitle,
			layoutProjects, layoutWorkPackages, layoutSearchTitle;
	Button btnRefreshProjects, btnRefresh, btnNew, btnAttach, btnTasks, btnEdit,
			btnOptions, btnExpand, btnSearch, btnClearSearch;
	ListView lstWorkPackages;

	ProjectSpinnerAdapter projectAdapter;
	ProjectContactsAdapter pContactsAdapter;

	/**
	 * View ids accepted by SetView: one shows the project tree, one shows the work-package list,
	 * and VIEW_NONE shows only the message label.
	 */
	public static final int VIEW_NONE = 0;
	public static final int VIEW_PROJECTS = 1;
	public static final int VIEW_WORK_PACKAGES = 2;

	/**
	 * Used only when READER_TYPE is the RFBlaster code; it may be taken from sharedRespository and
	 * is written back there when connected.
	 */
	RFBlaster mReader = null;
	/**
	 * Created only for the TSL reader; onPause and onResume dereference it only in that case.
	 */
	private InventoryModel mModel;

	/**
	 * Parsed with Integer.valueOf from the RFIDReader setting, so a missing or non-numeric setting
	 * throws in onCreate.
	 */
	private int READER_TYPE;
	/**
	 * Output power applied to whichever reader is connected each time displayReaderState runs.
	 */
	private int PowerLevel;
	int ColorOrange;
	int ColorGreen;
	TSLReader tslReader;
	ZebraReader zebraReader;
	MainMenuDialog dashboardMenu;
    /**
     * Project status filter as a numeric string; "-1" means all statuses, matching the "All" entry
     * BindListBoxes puts first, and "1" is kept when no ProjectStatus setting exists.
     */
    String pStatus = "1";
    /**
     * Passed to ProjectTreeAdapter on every tree rebuild.
     */
    private final Set<Long> selected = new HashSet<Long>();
    private TreeViewList treeProject;
    /**
     * Stays null until the first BuildProjectTree finishes, which is why the expand handler checks
     * it before collapsing the tree.
     */
    private TreeStateManager<Long> manager = null;
    private ProjectTreeAdapter simpleAdapter;
    /**
     * The most recently started tree task; a new task cancels this one before replacing it.
     */
    private BuildProjectTree mTreeTask = null;
    AlertDialog pwDialog;
    /**
     * Parallel lists rebuilt by BuildProjectTree, with ListStatus alongside: entry i of each
     * describes the same tree node, and tempList holds that node's depth as a string.
     */
    ArrayList<String> ListIds, ListData, tempList;
    ArrayList<Integer> ListStatus;
    String tmpPO_ID = "";
    int selectedControl = 0;
    /**
     * Row ids of chosen work packages, handed to each new WorkPackageAdapter; Tasks, Attach and
     * Edit act only when it holds exactly one id.
     */
    List<String> selections = new ArrayList<String>();
    /**
     * Ten positional filter values. The defaults are "", "All", "All", "", "false", "", "", "",
     * "", "All". The list stays empty until ReBind or a project choice fills it.
     */
    List<String> filter = new ArrayList<String>();
    List<ProjectContact> projectContacts;
    /**
     * The open filter dialog, if any; camera and reader scan results are delivered into it.
     */
    ProductionFilterDialog options;
    boolean isAutoId = false;
    String serverStatus;
    boolean _expandState = false;
    /**
     * Set by the project refresh button so that the defaults callback keeps the current selection
     * instead of restoring the stored project.
     */
    boolean isRefresh = false;
	/**
	 * The selected site id followed by all of its descendant location ids, filled by FindChildren;
	 * a stored project whose location is outside this list is dropped.
	 */
	List<String> mAllLocations = new ArrayList<String>();
       
	/**
	 * All repositories below share this one helper, and settings read and written through it carry
	 * the selected project between methods and screens.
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
     * Registered only for the TSL reader in onResume and removed in onPause; it toasts the
     * "reason_key" extra and refreshes the title and reader configuration.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra("reason_key"), Toast.LENGTH_SHORT).show();
            displayReaderState();
        }
    };

    /**
     * Weak-referenced handler given to the RFBlaster and the TSL inventory model; it forwards each
     * message's what and obj to notifyHandler.
     */
    private final WeakHandler<ProductivityNew> mGenericModelHandler =
            new WeakHandler<ProductivityNew>(this) {
        @Override
        public void handleMessage(Message msg, ProductivityNew receiver) {
            notifyHandler(msg.what, msg.obj);
        }
    };

	/**
	 * Zebra events arrive here through Application.mEventListener and go to the same
	 * notifyHandler, carrying a String message.
	 */
	private OnZebraEventListener mEventListener = new OnZebraEventListener() {
		@Override
		public void handleMessage(int condition, String message) {
			notifyHandler(condition, message);
		}
	};

	/**
	 * Completion callback for the Defaults tasks, also invoked directly when offline so that both
	 * modes end in the same binding steps.
	 */
	OnHandleClickListener dClickListener = new OnHandleClickListener() {
		public void handleItem(final int itemId, List<String> values) {
			// 3001: project defaults loaded
			if (itemId == CODES.DEFAULTS_PROJECT) {
                // On a normal load, reopen the stored project if there is one, otherwise leave the
                // project tree expanded so one can be picked.
                if (isRefresh==false) {
                    String sProjectId = dbHelper.getValue(SettingKey.Project);
                    if (sProjectId != null && !sProjectId.equals("")) {
                        Expand(false);
                        SetProject(projectRepo.SelectByRowId(sProjectId));
                    } else {
                        Expand(true);
						if(!Utils.GetSyncMode(dbHelper)){
							btnRefresh.setVisibility(View.GONE);
						}
                    }
                } else {
                    // A manual refresh keeps whatever project is shown and only clears the flag it
                    // set.
                    isRefresh=false;
                }

				// The status spinner and the tree are rebuilt after every project load, whichever
				// branch ran above.
				BindListBoxes();
			
				selectedControl = VIEW_WORK_PACKAGES;
				new BuildProjectTree().execute();
			}
			// 3002: work package defaults loaded
			else if (itemId == CODES.DEFAULTS_PRODUCTIONS) {
				// Selected ids may not exist in the reloaded list, so they are dropped before
				// rebinding.
				selections.clear();
				ReBind();
			}
		}
	};
	/**
	 * Shared by the project tree adapter, the work-package adapter and the filter dialog; itemId
	 * says which action happened and values carries its data.
	 */
	OnHandleClickListener mClickListener = new OnHandleClickListener() {
		public void handleItem(final int itemId, List<String> values) {
			// 6: project chosen in the tree
			if (itemId == 6) {
				// A fresh default filter, so a filter set for the previous project does not carry
				// over to the new one.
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

				// values.get(0) is the chosen project's row id; SetProject stores it and rebinds
				// the list.
				SetProject(projectRepo.SelectByRowId(values.get(0)));

				// When GetSyncMode is true, production defaults are fetched first; otherwise the
				// callback runs at once with the local data, and both paths end in ReBind.
				if(Utils.GetSyncMode(dbHelper)) {
					new Defaults(ProductivityNew.this,
							CODES.DEFAULTS_PRODUCTIONS, dClickListener)
							.execute();
				}
				else{
					dClickListener.handleItem(CODES.DEFAULTS_PRODUCTIONS, values);
				}
			}
			// 1050: filter dialog applied
			else if (itemId == 1050) {
				selections.clear();
                // The copy runs only after the filter has been filled, and then expects the dialog
                // to return at least ten values in the same positional order.
                if (filter.size()!=0) {
                    filter.set(0, values.get(0));
                    filter.set(1, values.get(1));
                    filter.set(2, values.get(2));
                    filter.set(3, values.get(3));
                    filter.set(4, values.get(4));
                    filter.set(5, values.get(5));
                    filter.set(6, values.get(6));
                    filter.set(7, values.get(7));
                    filter.set(8, values.get(8));
                    filter.set(9, values.get(9));
                }
				ReBind();
			}
			// 1042: work package status
			else if (itemId == 1042) {
				// Request code 2 is not the scan code, so onActivityResult rebinds the list when
				// this screen returns.
				Intent intent = new Intent(ProductivityNew.this, ProductivityStatus.class);
				intent.putExtra("STATE_TYPE", String.valueOf(CODES.DEFAULTS_PRODUCTIONS));
				intent.putExtra("PO_ID", values.get(0));
				ProductivityNew.this.startActivityForResult(intent, 2);
			}
			// 1066: work package managers
			else if (itemId == CODES.REQUEST_ASSIGNED_MANAGER) {
				Intent intent = new Intent(ProductivityNew.this, AssignedManagers.class);
				intent.putExtra("VIEW_ID", values.get(0));
				intent.putExtra("VIEW", "Production");
				ProductivityNew.this.startActivityForResult(intent, 2);
			}
		}
	};

	/**
	 * Order matters here: settings are read first, then views are bound, access gating is applied,
	 * the reader is set up, the location scope is built, and only then is a project restored or
	 * fetched.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.activity_productivity_new);

		ExceptionHandler.Set(this);
        // Integer.valueOf throws on a missing value, while Boolean.valueOf simply yields false for
        // a null setting.
        READER_TYPE = Integer.valueOf(dbHelper.getValue(SettingKey.RFIDReader));
        SCAN_MODE = Boolean.valueOf(dbHelper.getValue(SettingKey.ScanMode));
        PowerLevel = Integer.valueOf(dbHelper.getValue(SettingKey.PowerLevel));
        ColorOrange = getResources().getColor(R.color.orange);
        ColorGreen = getResources().getColor(R.color.greenyellow);

		boolean syncEnabled = Boolean.valueOf(dbHelper.getValue(SettingKey.SyncMode));

		lblCommunicationMode = (TextView) this.findViewById(R.id.lblCommunicationMode);
		lblProject = (TextView) this.findViewById(R.id.lblProject);
		lblPending = (TextView) this.findViewById(R.id.lblPending);
		lblTotal = (TextView) this.findViewById(R.id.lblTotal);
		lblClosed = (TextView) this.findViewById(R.id.lblClosed);
		lblMessage = (TextView) this.findViewById(R.id.lblMessage);

		spViewBy = (Spinner) findViewById(R.id.spViewBy);

		treeProject = (TreeViewList) findViewById(R.id.treeProject);
		lstWorkPackages = (ListView) findViewById(R.id.lstWorkPackages);

		layoutCommunicationMode = (LinearLayout) findViewById(R.id.layoutCommunicationMode);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		layoutTitle.setOnClickListener(this);
		layoutProjects = (LinearLayout) findViewById(R.id.layoutProjects);
		layoutWorkPackages = (LinearLayout) findViewById(R.id.layoutWorkPackages);
		layoutSearchTitle = (LinearLayout) findViewById(R.id.layoutSearchTitle);

		btnExpand = (Button) findViewById(R.id.btnExpand);
		btnExpand.setOnClickListener(this);
		btnOptions = (Button) findViewById(R.id.btnOptions);
		btnOptions.setOnClickListener(this);
		btnRefreshProjects = (Button) findViewById(R.id.btnRefreshProjects);
		btnRefreshProjects.setOnClickListener(this);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		btnTasks = (Button) findViewById(R.id.btnTasks);
		btnTasks.setOnClickListener(this);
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

		// When GetSyncMode is false, refreshing work packages and creating new ones are
		// unavailable.
		if(!Utils.GetSyncMode(dbHelper)) {
			btnRefresh.setVisibility(View.GONE);
			btnNew.setVisibility(View.GONE);
		}

        if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
            btnAttach.setVisibility(View.GONE);
        }
        if (!AppSecurity.hasUpdateWorkPackageAccess(dbHelper)) {
        	btnEdit.setVisibility(View.GONE);
        }
        // Creating a work package needs all three rights; losing any one hides the button, and
        // onClick checks the same three again.
        if (!AppSecurity.hasAddWorkPackageAccess(dbHelper) ||
				!AppSecurity.hasCSIsAccess(dbHelper) ||
				!AppSecurity.hasWorkPackageIDAccess(dbHelper)){
			btnNew.setVisibility(View.GONE);
		}
        if (syncEnabled) {
            lblCommunicationMode.setText("You are in Online Mode");
            layoutCommunicationMode.setBackgroundColor(ColorGreen);
        }
        else {
            lblCommunicationMode.setText("You are in Offline Mode");
            layoutCommunicationMode.setBackgroundColor(ColorOrange);
        }

        // Reader types: 5000 RFBlaster, 5001 TSL, 5002 Zebra
        if (READER_TYPE == CODES.RFBlaster) {
            // Reuses a reader left in sharedRespository by another screen, recreating its
            // connection; otherwise a new RFBlaster is built.
            mReader = sharedRespository.RFBlasterDevice;
            if (mReader == null) {
                mReader = new RFBlaster(this);
            } else {
                mReader.createReader();
            }
            mReader.setHandler(mGenericModelHandler);
            // Reads the power range from the device through getReader, which must not be null at
            // this point.
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();
            displayReaderState();
        }
        else if (READER_TYPE == CODES.TSLReader) {
            // The shared commander is kept only if isConnected() runs without throwing; any
            // exception forces a new TSLReader.
            AsciiCommander commander = null;
            if (sharedRespository.TSLDevice != null) {
                commander = sharedRespository.TSLDevice.getCommander();
                try {
                    // Probe the shared commander; a failure means a new reader is needed
                    commander.isConnected();
                }
                catch (Exception e) {
                    commander = null;
                }
            }

            if (commander == null) {
                // Setup the commander and model
                tslReader = new TSLReader(this, false);
            }
            else {
                // Use the Singleton Commander
                tslReader = sharedRespository.TSLDevice;
                tslReader.changeContext(this);
            }

            // Responders are added on every creation of this screen, and onDestroy clears them
            // again so they do not pile up on a shared commander.
            AsciiCommander commanderX = tslReader.getCommander();
            commanderX.addResponder(new LoggerResponder());
            commanderX.addSynchronousResponder();
            mModel = new InventoryModel();
            mModel.setCommander(tslReader.getCommander());
            mModel.setHandler(mGenericModelHandler);
        }
        else if (READER_TYPE == CODES.ZebraReader) {
            // The listener is installed in the application-wide field, so Zebra events reach this
            // screen until another screen replaces it.
            zebraReader = new ZebraReader(this);
            Application.mEventListener = mEventListener;
            displayReaderState();
        }

		Expand(false);

		if(!Utils.GetSyncMode(dbHelper)) {
			btnNew.setVisibility(View.GONE);
		}

        // A stored status filter replaces the default "1".
        String sStatus = dbHelper.getValue(SettingKey.ProjectStatus);
        pStatus = (sStatus==null?pStatus:sStatus);

		// Example: with site "10" whose child is "11" and grandchild "12", the list becomes ["10",
		// "11", "12"].
		String sSelectedSiteId = dbHelper.getValue(SettingKey.SelectedSiteId);
		mAllLocations.add(sSelectedSiteId);
		FindChildren(sSelectedSiteId);

		// Check whether Project exists in db. If it does not exist, then sync defaults
		String sProjectId = dbHelper.getValue(SettingKey.Project);
		// With no stored project, or an empty project table, the tree has nothing to restore, so
		// defaults are requested or reused.
		if (sProjectId == null || sProjectId.equals("") || projectRepo.SelectAll().size() == 0) {
			RefreshProjectTree();
		}
		else {
			// A deleted project gives null here, so xSiteId is null and the branch below still
			// runs; SetProject(null) then only resets the production and view.
			Project project = projectRepo.SelectByRowId(sProjectId);
			String xSiteId = (project != null ? project.LocationId : null);
			// Example: with locations ["10", "11"], a project at "11" is restored, while one at
			// "12" clears the setting and reloads defaults.
			if (xSiteId == null || mAllLocations.contains(xSiteId)) {
				BindListBoxes();

				new BuildProjectTree().execute();

				SetProject(projectRepo.SelectByRowId(sProjectId));

			} else {
				dbHelper.setValue(SettingKey.Project, "");
				RefreshProjectTree();
			}
		}
	}

	/**
	 * Only the TSL path needs pausing: its model is disabled and commander broadcasts stop until
	 * onResume.
	 */
	public synchronized void onPause() {
		super.onPause();
		if (READER_TYPE == CODES.TSLReader) {
			mModel.setEnabled(false);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
		}
	}

	public synchronized void onResume() {
		super.onResume();
		if (READER_TYPE == CODES.RFBlaster) {
			// The handler is reattached only to a connected RFBlaster; mReader itself was set in
			// onCreate.
			if (mReader.IsConnected) {
				mReader.setHandler(mGenericModelHandler);
			}
		} else if (READER_TYPE == CODES.TSLReader) {
			mModel.setEnabled(true);

			// Register to receive notifications from the AsciiCommander
			LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver,
                    new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

			// Display the state of the reader
			displayReaderState();
		}
		else if (READER_TYPE == CODES.ZebraReader) {
			// A new ZebraReader is built on every resume as well as in onCreate, and the global
			// listener is pointed back at this screen.
			zebraReader = new ZebraReader(this);
			Application.mEventListener = mEventListener;
			displayReaderState();
		}
	}

	@Override
	public void onDestroy() {
		// Each reader type releases only what this screen attached to it.
		if (READER_TYPE == CODES.RFBlaster) {
			if(mReader != null) {
				mReader.destroyReader();
			}
		} else if (READER_TYPE == CODES.TSLReader) {
			tslReader.getCommander().clearResponders();
		} else if (READER_TYPE == CODES.ZebraReader) {
			if (zebraReader != null) {
				zebraReader.removeListener();
			}
		}

		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The settings item is consumed without any action; other items go to the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View src) {
		if (src.getId() == R.id.layoutTitle || src.getId() == R.id.btnExpand) {
			// Toggles between the project tree and the work-package list; opening the tree
			// collapses it and re-highlights the stored project through FieldId.
			if (_expandState) {
				Expand(false);
				SetView(VIEW_WORK_PACKAGES);
			}
			else {
				Expand(true);
				SetView(VIEW_PROJECTS);
				if (manager != null) {
					manager.collapseChildren(null);
					sharedRespository.FieldId = dbHelper.getValue(SettingKey.Project);
					simpleAdapter.SetSelected(this);
				}
			}
		}
		else if (src.getId() == R.id.btnOptions) {
            // The dialog's three buttons are wired back to this same method, so their branches
            // below first dismiss dashboardMenu.
            dashboardMenu = new MainMenuDialog(this, R.layout.dialog_productivity_options);
            Button btnManagers = (Button) dashboardMenu.findViewById(R.id.btnProjectManagers);
            btnManagers.setOnClickListener(this);
            Button btnContacts = (Button) dashboardMenu.findViewById(R.id.btnProjectContacts);
            btnContacts.setOnClickListener(this);
            Button btnAttach = (Button) dashboardMenu.findViewById(R.id.btnProjectAttachments);
            btnAttach.setOnClickListener(this);
		}
		else if (src.getId() == R.id.btnProjectManagers) {
            dashboardMenu.dismiss();
            if (!AppSecurity.hasManagerAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }
            String pno = dbHelper.getValue(SettingKey.Project);
            // Only null is rejected, so an empty stored project id is still passed on.
            if (pno != null) {
                Intent i = new Intent(this, AssignedManagers.class);
                i.putExtra("VIEW_ID", pno);
                i.putExtra("VIEW", "Project");
                startActivity(i);
            }
        }
		else if (src.getId() == R.id.btnProjectContacts) {
            dashboardMenu.dismiss();
            if (!AppSecurity.hasContactAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }
            String pno = dbHelper.getValue(SettingKey.Project);
            Intent i = new Intent(this, ProjectContacts.class);
            i.putExtra("ROW_ID", pno);
            startActivity(i);
        }
		else if (src.getId() == R.id.btnProjectAttachments) {
            dashboardMenu.dismiss();
            if (!AppSecurity.hasAttachmentAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }
            String pno = dbHelper.getValue(SettingKey.Project);
            if (pno != null) {
                Intent i = new Intent(this, AttachmentView.class);
                i.putExtra("ROW_ID", pno);
                i.putExtra("TABLE_NAME", "Pr_Project_Attachement");
                startActivity(i);
            }
        }
		else if (src.getId() == R.id.btnRefreshProjects) {
			// Tells dClickListener to keep the current project when the defaults finish.
			isRefresh=true;
            Defaults Default = new Defaults(this, CODES.DEFAULTS_PROJECT, dClickListener);
            Default.execute();
        }
		else if (src.getId() == R.id.btnRefresh) {
            new Defaults(this, CODES.DEFAULTS_PRODUCTIONS, this.dClickListener).execute();
        }
		else if (src.getId() == R.id.btnTasks) {
            // With none selected a toast is shown; with more than one the button does nothing.
            if (selections.size() == 0) {
                Utils.ShowToast(this, "Please select a work package!");
                return;
            }
			if (selections.size() == 1) {
				Intent i = new Intent(this, CaptureWorkPackage.class);
				i.putExtra("PO_ID", selections.get(0));
				startActivityForResult(i, 2);
			}
        }
		else if (src.getId() == R.id.btnAttach) {
            if (selections.size() == 0) {
                Utils.ShowToast(this, "Please select a work package!");
                return;
            }
			if (selections.size() == 1) {
				// A work package whose status name is "Closed" cannot take attachments.
				if(productionRepo.SelectByRowId(selections.get(0)).mStatusName.equals("Closed")){
					Utils.showMessage(this, "Cannot Attach", "Work package is closed!");
					return;
				}
				Intent i = new Intent(this, AttachmentView.class);
				i.putExtra("ROW_ID", selections.get(0));
				i.putExtra("TABLE_NAME", "Pr_Production_Attachement");
				startActivity(i);
			}
        }
		else if (src.getId() == R.id.btnEdit) {
			if (selections.size() == 0) {
				Utils.ShowToast(this, "Please select a work package!");
				return;
			}
			if (selections.size() == 1) {
			    Intent i = new Intent(this, NewProduction.class);
                i.putExtra("CODE_TYPE", 2);
                i.putExtra("PO_ID", selections.get(0));
                startActivityForResult(i, 2);
            }
        }
		else if (src.getId() == R.id.btnNew) {
            if (!AppSecurity.hasAddWorkPackageAccess(dbHelper) ||
                    !AppSecurity.hasCSIsAccess(dbHelper) ||
                    !AppSecurity.hasWorkPackageIDAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }

			String sProjectId2 = dbHelper.getValue(SettingKey.Project);
			// Any non-null stored project allows the create screen to open with request code 2.
			if(sProjectId2 != null) {
				startActivityForResult(new Intent(this, NewProduction.class), 2);
			}
        }
		else if (src.getId() == R.id.btnSearch) {
            String sProjectId1 = dbHelper.getValue(SettingKey.Project);
            if (sProjectId1 != null) {
				// Stops a second filter dialog from opening over one that is still showing.
				if(options != null && options.dialog.isShowing()) {
					return;
				}
                options = new ProductionFilterDialog(this, sProjectId1, filter, mClickListener);
                options.create();
			}
        }
		else if (src.getId() == R.id.btnClearSearch) {
            // Resets the ten filter entries in place to the defaults that SetFilter treats as "no
            // filter".
            selections.clear();

            if (filter.size()!=0) {
                filter.set(0, "");
                filter.set(1, "All");
                filter.set(2, "All");
                filter.set(3, "");
                filter.set(4, "false");
                filter.set(5, "");
                filter.set(6, "");
                filter.set(7, "");
                filter.set(8, "");
                filter.set(9, "All");
            }

			ReBind();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 100: camera permission request
		if (requestCode == MyPermissions.MY_PERMISSIONS_REQUEST_CAMERA) {
			// The scanner starts only when a filter dialog exists, since that dialog is the only
			// place the result is delivered.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (options != null) {
					IntentIntegrator scanIntegrator = new IntentIntegrator(this); // `this` is the current Activity
					scanIntegrator.initiateScan();
				}
			} else {
				Utils.ShowToast(this, "Camera access denied");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 49374: barcode scanner request code
		if(requestCode != CODES.REQUEST_SCAN_BARCODE) {
			ReBind();
		}
		else {

			// A null scanResult means the scanner did not answer; a null content means the scan
			// returned nothing and is ignored silently.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) {
				String sResult = scanResult.getContents();
				if (sResult != null) {
					if (options != null) {
						options.SetResult(sResult);
					}
				}
			}
			else {
				Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Central handler for all three readers and for update events; message is the kind of event
	 * and obj is usually a String.
	 */
	void notifyHandler(final int message, final Object obj) {
		switch (message) {
			// Barcode / reader data received
			case RFBlaster.MESSAGE_NOTIFICATION:
				// Any failure, such as obj not being a String, is swallowed so that a reader
				// message cannot crash the screen.
				try {
					String s = ((String) obj);
					// Prefixes decide routing: "ER:" and "Inventory" values are dropped, and "BC:"
					// values go to the dialog only while it is showing. Any other value is
					// upper-cased and passed to any existing dialog. Example: "BC:4711" gives
					// SetResult("4711").
					if (!s.startsWith("ER:")) {

						if (s.startsWith("Battery:")) {
							Integer.valueOf(s.substring(s.indexOf(":") + 1));
						} else {
							if (s.startsWith("BC:")) {
								if (options != null && options.dialog.isShowing()) {
									// The dialog's selectedControl is set to 3 before each result
									// is delivered.
									options.selectedControl = 3;
									options.SetResult(s.substring(3));
								}
							} else if(s.startsWith("Inventory")) {

							} else {
								s = s.toUpperCase();
								if (options != null) {
									options.selectedControl = 3;
									options.SetResult(s);
								}

							}
						}
					}
				}
				catch (final Exception ex) {
					// ignored
				}
				break;
			case RFBlaster.STATUS_NOTIFICATION:
				// The operation state has changed - update the action state
				try {
					Toast.makeText(this, (String) obj, Toast.LENGTH_SHORT).show();
					displayReaderState();
				}
				catch (final Exception ex) {
					// ignored
				}
				break;

			// Update events rebind the work-package list from the database.
			case CODES.EVENT_UPDATE:
				try {
					ReBind();
				}
				catch (final Exception ex) {
					// ignored
				}
				break;
		}
	}


	/**
	 * Builds the activity title from the connection state and pushes PowerLevel and mode settings
	 * to whichever reader type is configured.
	 */
	private void displayReaderState() {
        String title = "";
        Boolean enable = true;
        boolean connected = false;

        if (READER_TYPE == CODES.RFBlaster) {
            title = "Reader: " + (mReader.IsConnected ? mReader.getReader().getAddress() : "Disconnected");
            connected = mReader.IsConnected;
            if (connected) {
	           	try {
	           		// Configuration runs only while connected; a reader exception only shows a
	           		// toast and leaves the title as set above.
	           		mReader.getReader().setUseKeyAction(true);
	           		mReader.getReader().setContinuousMode(false);
	           		mReader.setPowerGain(PowerLevel);
				    mReader.ChangeMode(enable);
				 } catch (ATRfidReaderException e1) {
					e1.printStackTrace();
					Utils.ShowToast(this, "Reader configuration failed");
				}
            }
        }
        else if (READER_TYPE == CODES.TSLReader) {
            title = "Reader: " + (tslReader.getCommander().isConnected() ? tslReader.getCommander()
                    .getConnectedDeviceName() : "Disconnected");
            connected = tslReader.getCommander().isConnected();
            if (connected) {
            	// The TSL power is set on the model's command and then sent with
            	// updateConfiguration.
            	mModel.getCommand().setOutputPower(PowerLevel);
                mModel.updateConfiguration();
            }
        }
		else if (READER_TYPE == CODES.ZebraReader) {
			// For Zebra, power and mode are applied whether or not Application.mConnectedReader is
			// connected, and the title does not show the connection state.
			if (Application.mConnectedReader != null) {
				if (Application.mConnectedReader.isConnected()) {
					connected = true;
				}
			}
			zebraReader.updatePowerSetting(PowerLevel);
			zebraReader.ChangeMode(enable);
			title = "Reader: Zebra";
		}
        setTitle(title);
        // Both shared fields are overwritten, so the reader type not in use is stored as null.
        if (connected) {
			sharedRespository.RFBlasterDevice = mReader;
			sharedRespository.TSLDevice = tslReader;
        }
    }

	@Override
	public void onBackPressed() {

		if (!_expandState) {
			finish();
		}
		else {
			Expand(false);
		}
	}

	/**
	 * An id other than the three constants leaves the visibility unchanged.
	 */
	public void SetView(int viewId) {
		switch (viewId) {
		case VIEW_PROJECTS:
			lblMessage.setVisibility(View.GONE);
			layoutProjects.setVisibility(View.VISIBLE);
			layoutWorkPackages.setVisibility(View.GONE);
			break;
		case VIEW_WORK_PACKAGES:
			lblMessage.setVisibility(View.GONE);
			layoutProjects.setVisibility(View.GONE);
			layoutWorkPackages.setVisibility(View.VISIBLE);
			break;
		case VIEW_NONE:
			lblMessage.setVisibility(View.VISIBLE);
			layoutProjects.setVisibility(View.GONE);
			layoutWorkPackages.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Keeps _expandState, the chevron icon and the visible panel in step; true shows the projects
	 * and false shows the work packages.
	 */
	void Expand(boolean state) {
		_expandState = state;
		if (_expandState) {
			btnExpand.setText(R.string.icon_chevron_up);
			Utils.SpanButton(btnExpand);
			SetView(VIEW_PROJECTS);
		}
		else {
			btnExpand.setText(R.string.icon_chevron_down);
			Utils.SpanButton(btnExpand);
			SetView(VIEW_WORK_PACKAGES);
		}
	}

    /**
     * Depth-first search through nested Children for a row id. It returns the first match or null,
     * and throws if rowid is not numeric.
     */
    Project FindProject(List<Project> projects, String rowid) {
        Project _project = null;
        for (Project project : projects) {
            if (project.RowId.longValue() == Long.valueOf(rowid).longValue()) {
                _project = project;
                break;
            }
            else if (project.Children != null && project.Children.size() > 0) {
                _project = FindProject(project.Children, rowid);
                if (_project != null) {
                    break;
                }
            }
        }
        return _project;
    }

    /**
     * Always resets the production selection and shows the work-package panel, even when project
     * is null.
     */
    void SetProject(Project project) {
		//Set the selected production id = (No Production Selected)
		dbHelper.setValue(SettingKey.sProduction, "-1");

		Expand(false);
        SetView(VIEW_WORK_PACKAGES);
        if (project != null) {
            // The same two character sequences are removed from ProjectId for both the label and
            // sharedRespository. Example: name "Tower" with id "P-7" shows "Tower ( # P-7 )".
            String projectName = project.ProjectName + " ( # " +
                    project.ProjectId.replace("Â«", "").replace("Â»", "") + " )";
            lblProject.setText(projectName);
            // The status filter is saved together with the project, so the next onCreate restores
            // both.
            dbHelper.setValue(SettingKey.Project, String.valueOf(project.RowId));
            dbHelper.setValue(SettingKey.ProjectStatus, pStatus);

			sharedRespository.ProjectID = project.ProjectId.replace("Â«", "").replace("Â»", "");
			sharedRespository.ProjectName = project.ProjectName;

            // With a null project, nothing is stored or rebound and the previous list stays.
            ReBind();
		}
	}


	/**
	 * Rebuilds the work-package list and the counters for the stored project using the current
	 * filter and selections.
	 */
	void ReBind() {
        String projectRowId = dbHelper.getValue(SettingKey.Project);

        // Default filter values
        if (filter.size() == 0) {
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

        WorkPackageAdapter adapter = new WorkPackageAdapter(this,
                productionRepo.SelectByProjectId(projectRowId, filter), 0, selections, mClickListener);
        lstWorkPackages.setAdapter(adapter);

		// SelectCount returns the counts in order: total, pending and closed.
		List<String> list1 = productionRepo.SelectCount(projectRowId);
		lblTotal.setText(list1.get(0));
		lblPending.setText(list1.get(1));
		lblClosed.setText(list1.get(2));

        SetFilter();
    }

	/**
	 * The search button is white and the filter header hidden only when all ten entries match the
	 * defaults. Example: entry 1 set to "Open" turns the button yellow and shows the header.
	 */
	void SetFilter() {
		if (filter.get(0).equals("") &&
				filter.get(1).equals("All") &&
				filter.get(2).equals("All") &&
				filter.get(3).equals("") &&
				filter.get(4).equals("false") &&
				filter.get(5).equals("") &&
				filter.get(6).equals("") &&
				filter.get(7).equals("") &&
				filter.get(8).equals("") &&
				filter.get(9).equals("All")) {
			btnSearch.setTextColor(getResources().getColor(R.color.white));
			layoutSearchTitle.setVisibility(View.GONE);
		}
		else {
			btnSearch.setTextColor(getResources().getColor(R.color.yellow));
			layoutSearchTitle.setVisibility(View.VISIBLE);
		}
	}


    /**
     * Status spinner for the tree: a synthetic "All" entry with value "-1" comes first, followed
     * by the stored project statuses.
     */
    void BindListBoxes() {
		List<TypeStatus> tStatus = new ArrayList<>();
		TypeStatus ts = new TypeStatus();
		ts.Value = "-1";
		ts.Name = "All";
		tStatus.add(ts);
		tStatus.addAll(statusRepo.getStatusByType("Project"));
		final StatusSpinnerAdapter viewByAdapter = new StatusSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, tStatus);
		// Preselects the entry matching pStatus before the adapter is attached.
		viewByAdapter.selected = viewByAdapter.getItemPosition(pStatus);
		spViewBy.setAdapter(viewByAdapter);
		spViewBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// While the adapter's init flag is set, the first selection event only clears the
				// flag, so binding the spinner does not start a second tree build.
				if (viewByAdapter.init) {
					viewByAdapter.init = false;
					return;
				}

				viewByAdapter.selected = position;

				TypeStatus ts = viewByAdapter.getItem(position);
				spViewBy.setTag(ts.Value);

				// The new status takes effect in the tree at once but is saved to settings only
				// when a project is next chosen.
				pStatus = ts.Value;

				new BuildProjectTree().execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		spViewBy.setSelection(viewByAdapter.selected);
		spViewBy.setTag(pStatus);
	}

	/**
	 * Three cases: when GetSyncMode is true, defaults are fetched; when it is false and no
	 * projects are stored, a toast is shown; otherwise the stored projects go through the same
	 * callback.
	 */
	public void RefreshProjectTree() {
		if (Utils.GetSyncMode(dbHelper)) {
			Defaults Default = new Defaults(this, CODES.DEFAULTS_PROJECT, dClickListener);
			Default.execute();
		}
		else if(projectRepo.SelectAll().size()==0) {
			Utils.ShowToast(this, "Please update the defaults first");
		}
		else {
			// Offline the stored projects are shown as they are, through the same callback.
			dClickListener.handleItem(CODES.DEFAULTS_PROJECT, null);
		}
	}

	/**
	 * Appends descendants depth-first. Example: site 1 with children 2 and 3, where 2 has child 4,
	 * adds 2, 4, 3.
	 */
	public void FindChildren(String locationId) {
		List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(locationId));
		for(inv_Location location : locations) {
			mAllLocations.add(String.valueOf(location.Id));
			FindChildren(String.valueOf(location.Id));
		}
	}

    /**
     * Recursive flattening that queries each level by parent row id and status, so depth grows by
     * one per level; it fills only tempList, ListIds and ListData.
     */
    public void PopulateProjectTree(String parentId, int level) {
        List<Project> projects = projectRepo.SelectByParentProjectRowId(
                String.valueOf(parentId), pStatus);
        level++;
        for (Project project : projects) {
            tempList.add(String.valueOf(level));
            ListIds.add(String.valueOf(project.RowId));
            ListData.add(project.ProjectName);

            PopulateProjectTree(String.valueOf(project.RowId), level);
        }
    }

    /**
     * Post-order pass: children are resolved first, and only visible children are attached to
     * project.Children.
     */
    private void GetHierarchyList (Project project, List<Project> children) {
        List<Project> childrenList = projectRepo.SelectByParentProjectRowId(String.valueOf(project.RowId));
        if (childrenList.size() > 0) {
            for (Project child : childrenList) {
                GetHierarchyList(child, child.Children);
                if (child.Visible) {
                    project.Children.add(child);
                }
            }
            boolean statusCheck = false;
            for (Project child : childrenList) {
                if (child.Visible) {
                    statusCheck = true;
                    break;
                }
            }
            // Hide projects not matching the status filter unless a child is visible
            if (Integer.valueOf(pStatus)!=-1 &&
                    project.Status.intValue() != Integer.valueOf(pStatus) && !statusCheck) {
                project.Visible = false;
            }
        }
        else {
            // Leaves get an empty list so the later traversal can iterate without null checks.
            project.Children = new ArrayList<Project>();
            if (Integer.valueOf(pStatus)!=-1 &&
                    project.Status.intValue() != Integer.valueOf(pStatus)) {
                project.Visible = false;
            }
        }
    }

	/**
	 * Walks the already filtered Children lists, appending each node before its subtree, so list
	 * order matches tree order with depth taken from the parent's level plus one.
	 */
	public void PopulateProjectTree(Project parent, int level) {
		List<Project> projects = parent.Children;
		level++;
		for (Project project : projects) {
			tempList.add(String.valueOf(level));
			ListIds.add(String.valueOf(project.RowId));
			ListData.add(project.ProjectName);
			ListStatus.add(project.Status);
			PopulateProjectTree(project, level);
		}
	}


	/**
	 * Rebuilds the project tree: doInBackground fills the parallel lists and onPostExecute builds
	 * the tree on the UI thread, with a blocking dialog shown meanwhile.
	 */
	private class BuildProjectTree extends AsyncTask<Void, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(ProductivityNew.this, 5);

		@Override
		protected void onPreExecute() {
			// A cancelled task gets onCancelled instead of onPostExecute, so only the newest task
			// builds the adapter.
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
			// Each node's id is its index into the parallel lists. Example: depths 0, 1, 1, 0 give
			// ids 0 to 3 and a maxLevel of 1, so the adapter is given 2 levels.
			manager = new InMemoryTreeStateManager<Long>();
			final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
			long id = 0;
			int maxLevel = 0;
			for (String s : tempList) {
				treeBuilder.sequentiallyAddNextNode(id++, Integer.valueOf(s));
				if (Integer.valueOf(s) > maxLevel) {
					maxLevel = Integer.valueOf(s);
				}
			}
			simpleAdapter = new ProjectTreeAdapter(ProductivityNew.this, selected,
					manager, maxLevel + 1, ListIds, ListData, ListStatus, mClickListener);
			treeProject.setAdapter(simpleAdapter);
			treeProject.setCollapsible(true);

			// The tree opens collapsed, with the stored project marked through FieldId.
			manager.collapseChildren(null);
			sharedRespository.FieldId = dbHelper.getValue(SettingKey.Project);
			simpleAdapter.SetSelected(ProductivityNew.this);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
            sharedRespository.view = null;

            ListIds = new ArrayList<String>();
			ListData = new ArrayList<String>();
            ListStatus = new ArrayList<Integer>();
            tempList = new ArrayList<String>();

			// The root parent is "0". If no project has that parent, the ParentProjectRowId of the
			// first stored project is used as the root instead.
			String parent = "0";
			List<Project> _projects = projectRepo.SelectByParentProjectRowId("0");
			if (_projects.size() == 0) {
				_projects = projectRepo.SelectAll();
				if (_projects.size() != 0) {
					parent = String.valueOf(_projects.get(0).ParentProjectRowId);
				}
			}

			List<Project> projects = projectRepo.SelectByParentProjectRowId(String.valueOf(parent));
            for (Project project : projects) {
                GetHierarchyList(project, project.Children);
            }

            // Top-level projects hidden by the status filter are left out along with their whole
            // subtree.
            List<Project> parents = new ArrayList<Project>();
            for (Project project : projects) {
                if (project.Visible) {
                    parents.add(project);
                }
            }

            System.gc();
            // Top-level projects go in at depth 0, and their descendants follow at depth 1 and
            // deeper.
            for (Project parent1 : parents) {
                tempList.add(String.valueOf(0));
                ListIds.add(String.valueOf(parent1.RowId));
                ListData.add(parent1.ProjectName);
                ListStatus.add(parent1.Status);
                PopulateProjectTree(parent1, 0);
            }
            System.gc();
			return null;

		}

		@Override
		public void onProgressUpdate(Integer... values) {

		}
	}
}
