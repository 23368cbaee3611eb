/*
 * Lets the user pick a site, find a fixed reader by typed or scanned ID, and assign a zone name
 * and a physical location to each of its antenna ports. onCreate fills the site spinner, downloads
 * the reader list when the local table is empty, and lists readers flagged as pending. FindReader
 * resolves the ID locally and starts GetReaderById, which loads the reader into mReader, collects
 * the site's location ids into tempChildren, and opens the AddGateway dialog. Touching a location
 * field runs BuildLocationTree, and the chosen node comes back through onClickCheckBox using
 * selectedControl and subLayout. Saving runs SaveReader, which posts online or stores the zones
 * locally with the reader flagged; SavePending later posts every flagged reader.
 */
package com.valtarex.people;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.ReaderList;
import com.valtarex.adapters.SiteSpinnerAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.GetLocations;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.PortZoneRepository;
import com.valtarex.db.ReaderDataRepository;
import com.valtarex.db.SiteRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.ReaderData;
import com.valtarex.sync.Site;
import com.valtarex.sync.WebService;
import com.valtarex.sync.ZoneDetail;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * The activity is its own click, touch and editor-action listener, so each callback branches on
 * the id of the view that fired it.
 */
public class DeviceSetup extends Activity implements View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener {
    private static final boolean D = false;
    TextView lblReaderID;
    Spinner spSite;
    EditText txtReaderID;
    ListView lstReaders;
    Button btnSearchBarcode, btnScanBarcode, btnRefreshReaders, btnSubmit;
    LinearLayout layoutStatus;
    AlertDialog pwDialog;
    //Tree View
    ArrayList<String> tempList;
    /**
     * tempList, ListIds and ListData are parallel lists that share one index per tree node: the
     * depth as a string, the location id and the location name. BuildLocationTree.doInBackground
     * rebuilds all three, and onPostExecute and SimpleStandardAdapter read them.
     */
    ArrayList<String> ListIds;
    ArrayList<String> ListData;
    private TreeViewList treeView;
    /**
     * Node ids handed to SimpleStandardAdapter as its selection set; the same set object is reused
     * each time the tree is rebuilt.
     */
    private final Set<Long> selected = new HashSet<>();
    /**
     * Tree state for the location picker; a new manager is created on every BuildLocationTree run,
     * so no expand or collapse state carries over.
     */
    private TreeStateManager<Long> manager = null;
    /**
     * Layout of the most recently opened AddGateway dialog. onClickCheckBox looks up the location
     * fields inside it, so it must be inflated before a tree selection is applied.
     */
    View subLayout;
    private SimpleStandardAdapter simpleAdapter;
    /**
     * Codes 3 to 6 stand for txtLocation1 to txtLocation4. onTouch sets the code and
     * onClickCheckBox reads it to choose which field receives the picked location.
     */
    int selectedControl = 0;
    int _state = 0;
    /**
     * True until the first successful reader download, so the automatic load at startup finishes
     * without a "List updated" toast.
     */
    boolean isInit = true;
    /**
     * Ids, as strings, of the selected site and every location below it.
     * GetReaderById.onPostExecute rebuilds it, and the Save handler rejects any port whose
     * location tag is not in it.
     */
    List<String> tempChildren = new ArrayList<>();
    /**
     * Reader being edited. GetReaderById sets it, the Save handler replaces its PortZone list, and
     * SaveReader posts or stores it.
     */
    ReaderData mReader;

    /**
     * All four repositories share this one helper. It is created at field initialisation with the
     * activity as its context, before onCreate runs.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    SiteRepository siteRepo = new SiteRepository(dbHelper);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    ReaderDataRepository readerRepo = new ReaderDataRepository(dbHelper);
    PortZoneRepository zoneRepo = new PortZoneRepository(dbHelper);

    /**
     * Row handler for the pending-readers list; it ignores every row event.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int position, List<String> data) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay ahead
        // of the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gateway_setup);
        ExceptionHandler.Set(this);

        lblReaderID = (TextView) findViewById(R.id.lblReaderID);
        spSite = (Spinner) findViewById(R.id.spSite);

        txtReaderID = (EditText) findViewById(R.id.txtReaderID);
        txtReaderID.setOnEditorActionListener(this);

        lstReaders = (ListView) findViewById(R.id.lstReaders);

        btnSearchBarcode = (Button) findViewById(R.id.btnSearchBarcode);
        btnSearchBarcode.setOnClickListener(this);

        btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
        btnScanBarcode.setOnClickListener(this);

        btnRefreshReaders = (Button) findViewById(R.id.btnRefreshReaders);
        btnRefreshReaders.setOnClickListener(this);

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        layoutStatus = (LinearLayout) findViewById(R.id.layoutStatus);

        // SelectSite must run first because it restores spSite's tag, which onTouch later reads as
        // the root for the location tree.
        SelectSite();
        // The download runs only when no readers are stored, so reopening the screen offline keeps
        // working from the cached list.
        if (readerRepo.SelectAll().size() == 0)
            new GetAllFixedReader().execute();
        // Runs right away from local data; it does not wait for the asynchronous download started
        // above.
        ShowPending();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false stops the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The tree is built only on ACTION_DOWN; other touch actions fall through. The site id in
        // spSite's tag becomes the root of the tree, so a site must already be selected.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.txtLocation1) {
                    selectedControl = 3;
                    new BuildLocationTree().execute(spSite.getTag().toString());
                } else if (v.getId() == R.id.txtLocation2) {
                    selectedControl = 4;
                    new BuildLocationTree().execute(spSite.getTag().toString());
                } else if (v.getId() == R.id.txtLocation3) {
                    selectedControl = 5;
                    new BuildLocationTree().execute(spSite.getTag().toString());
                } else if (v.getId() == R.id.txtLocation4) {
                    selectedControl = 6;
                    new BuildLocationTree().execute(spSite.getTag().toString());
                }
                break;
        }
        // Returning true consumes every touch on these fields, so they never take focus or raise
        // the keyboard; a location can only be set through the tree picker.
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            // Only the Next key on the reader-ID field triggers a lookup. true is returned for
            // every action, so the default editor action is always consumed.
            case EditorInfo.IME_ACTION_NEXT: {
                if (v.getId() == R.id.txtReaderID) {
                    //hide keyboard
                    Utils.hideSoftKeyboard(this, txtReaderID);
                    FindReader(txtReaderID.getText().toString().trim());
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSearchBarcode) {
            //hide keyboard
            Utils.hideSoftKeyboard(this, txtReaderID);
            FindReader(txtReaderID.getText().toString().trim());
        } else if (v.getId() == R.id.btnScanBarcode) {
            // Starts the barcode scanner activity; the scanned value comes back through
            // onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        } else if (v.getId() == R.id.btnRefreshReaders) {
            // GetAllFixedReader deletes and recreates the local reader and zone tables, so it is
            // refused while any reader still has unsent changes, which it would otherwise wipe.
            if (readerRepo.getPendingCount() == 0)
                new GetAllFixedReader().execute();
            else
                Utils.ShowToast(this, "Submit unsaved changes first");
        } else if (v.getId() == R.id.btnSubmit) {
            // Posts every reader that was saved while offline.
            new SavePending().execute();
        }
    }

    /**
     * Applies a tree pick: the view's tag is the chosen NodeInfo. BuildLocationTree.onCancel also
     * calls this with sharedRespository.view, which is null when nothing was picked, and in that
     * case nothing changes. The node id goes into the field's tag, and the Save handler later
     * checks that tag against tempChildren.
     */
    public void onClickCheckBox(View v) {
        if (v == null) return;
        SimpleStandardAdapter.NodeInfo nodeInfo = (SimpleStandardAdapter.NodeInfo) v.getTag();
        // The tree dialog closes before the field is filled; a selectedControl value outside 3 to
        // 6 changes no field.
        pwDialog.dismiss();
        switch (selectedControl) {
            case 3:
                EditText txtLocation1 = (EditText) subLayout.findViewById(R.id.txtLocation1);
                txtLocation1.setText(nodeInfo.name);
                txtLocation1.setTag(nodeInfo.id);
                break;
            case 4:
                EditText txtLocation2 = (EditText) subLayout.findViewById(R.id.txtLocation2);
                txtLocation2.setText(nodeInfo.name);
                txtLocation2.setTag(nodeInfo.id);
                break;
            case 5:
                EditText txtLocation3 = (EditText) subLayout.findViewById(R.id.txtLocation3);
                txtLocation3.setText(nodeInfo.name);
                txtLocation3.setTag(nodeInfo.id);
                break;
            case 6:
                EditText txtLocation4 = (EditText) subLayout.findViewById(R.id.txtLocation4);
                txtLocation4.setText(nodeInfo.name);
                txtLocation4.setTag(nodeInfo.id);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only scanner results are handled here; every request code still reaches super below.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                String _id = result.getContents();
                // Null contents means the scan was cancelled, and it is ignored without a message.
                // A null result object instead gives the "No scan data" toast.
                if (_id != null) {
                    txtReaderID.setText(_id);
                    // The cursor moves to the end of the scanned text so further typing appends to
                    // it.
                    txtReaderID.setSelection(txtReaderID.getText().length());
                    FindReader(_id);
                }
            } else {
                Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Fills the spinner from locally stored sites, then restores the site saved in settings.
     * Accepting a new site saves its id and name in settings (the web calls and the dialog
     * subtitle read them back) and reloads the reader list.
     */
    void SelectSite() {
        List<Site> sites = new ArrayList<>();
        sites.addAll(siteRepo.SelectAll());
        final SiteSpinnerAdapter adapter = new SiteSpinnerAdapter(DeviceSetup.this, android.R.layout.simple_spinner_item, sites);
        spSite.setAdapter(adapter);
        spSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // While adapter.init is set, the spinner's first selection callback is swallowed,
                // so restoring the saved site at startup does not start a second download.
                if (adapter.init) {
                    adapter.init = false;
                } else {
                    // Changing sites would reload the reader tables, so with pending edits the
                    // spinner reverts to the last accepted position kept in adapter.selected.
                    if (readerRepo.getPendingCount() != 0) {
                        Utils.ShowToast(DeviceSetup.this, "Submit unsaved changes first");
                        spSite.setSelection(adapter.selected);
                        return;
                    }
                    adapter.selected = position;
                    Site site = adapter.getItem(position);
                    // Id -1 is the entry meaning no site: it clears the tag and leaves the saved
                    // settings and the reader list untouched.
                    if (site.id == -1) {
                        spSite.setTag(null);
                    } else {
                        spSite.setTag(String.valueOf(site.id));
                        dbHelper.setValue(DatabaseHelper.SettingKey.SelectedSiteId, String.valueOf(site.id));
                        dbHelper.setValue(DatabaseHelper.SettingKey.SelectedSiteName, site.name);
                        new GetAllFixedReader().execute();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // A missing setting or "-1" leaves the spinner on its default item with no tag. Otherwise
        // the stored id string is mapped back to a position and also set as the tag.
        String selectedSite = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        if (selectedSite != null && !selectedSite.equals("-1")) {
            adapter.selected = adapter.getItemPosition(selectedSite);
            spSite.setSelection(adapter.selected);
            spSite.setTag(selectedSite);
        }
    }

    /**
     * The ID is matched only against the locally downloaded reader list. An unknown ID gets a
     * toast with no network call, and a match passes the reader's local RowId to GetReaderById.
     */
    public void FindReader(String fixedReaderId) {
        ReaderData reader = readerRepo.SelectByFixedReaderId(fixedReaderId);
        if (reader != null) {
            new GetReaderById().execute(reader.RowId);
        } else {
            Utils.ShowToast(this, "Incorrect Reader ID!");
        }
    }

    /**
     * Builds the per-port editor for mReader and relies on GetReaderById having set mReader and
     * tempChildren first. subLayout is replaced on each call so that tree picks land in the dialog
     * now open.
     */
    public void AddGateway() {
        final Dialog dialog = new Dialog(DeviceSetup.this, R.style.TransparentProgressDialog);
        // Like the activity, the dialog's window feature has to be requested before setContentView
        // is called further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Cancelling only closes the dialog; nothing is saved and mReader keeps its previous
        // ports.
        dialog.setOnCancelListener(null);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        subLayout = inflater.inflate(R.layout.dialog_add_gateway, null, true);

        TextView lblTitle = (TextView) subLayout.findViewById(R.id.lblTitle);
        TextView lblSubTitle = (TextView) subLayout.findViewById(R.id.lblSubTitle);

        final EditText txtZone1 = (EditText) subLayout.findViewById(R.id.txtZone1);
        final EditText txtZone2 = (EditText) subLayout.findViewById(R.id.txtZone2);
        final EditText txtZone3 = (EditText) subLayout.findViewById(R.id.txtZone3);
        final EditText txtZone4 = (EditText) subLayout.findViewById(R.id.txtZone4);
        final EditText txtLocation1 = (EditText) subLayout.findViewById(R.id.txtLocation1);
        // Each location field opens the tree picker through onTouch instead of accepting typed
        // text.
        txtLocation1.setOnTouchListener(this);
        final EditText txtLocation2 = (EditText) subLayout.findViewById(R.id.txtLocation2);
        txtLocation2.setOnTouchListener(this);
        final EditText txtLocation3 = (EditText) subLayout.findViewById(R.id.txtLocation3);
        txtLocation3.setOnTouchListener(this);
        final TextView txtLocation4 = (TextView) subLayout.findViewById(R.id.txtLocation4);
        txtLocation4.setOnTouchListener(this);

        final LinearLayout layoutPort1 = (LinearLayout) subLayout.findViewById(R.id.layoutPort1);
        final LinearLayout layoutPort2 = (LinearLayout) subLayout.findViewById(R.id.layoutPort2);
        final LinearLayout layoutPort3 = (LinearLayout) subLayout.findViewById(R.id.layoutPort3);
        final LinearLayout layoutPort4 = (LinearLayout) subLayout.findViewById(R.id.layoutPort4);

        final LinearLayout layoutLine1 = (LinearLayout) subLayout.findViewById(R.id.layoutLine1);
        final LinearLayout layoutLine2 = (LinearLayout) subLayout.findViewById(R.id.layoutLine2);
        final LinearLayout layoutLine3 = (LinearLayout) subLayout.findViewById(R.id.layoutLine3);

        Button btnCancel = (Button) subLayout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(subLayout);
        Utils.showFullScreen(dialog);

        lblTitle.setText("Reader : " + mReader.FixedReaderId);
        lblSubTitle.setText(dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteName));

        // Ports 2 to 4 and their separators are shown only for a 4-port model; Brand is set from
        // the model's brand row id only in that case, when known (a reader read from the local
        // table offline has no brand row id and keeps its stored Brand).
        if (mReader.ModelDTO != null && mReader.ModelDTO.AntennaPorts != null && mReader.ModelDTO.AntennaPorts == 4) {
            layoutPort2.setVisibility(View.VISIBLE);
            layoutPort3.setVisibility(View.VISIBLE);
            layoutPort4.setVisibility(View.VISIBLE);
            layoutLine1.setVisibility(View.VISIBLE);
            layoutLine2.setVisibility(View.VISIBLE);
            layoutLine3.setVisibility(View.VISIBLE);
            if (mReader.ModelDTO.BrandRowId != null)
                mReader.Brand = String.valueOf(mReader.ModelDTO.BrandRowId.longValue());
        }

        // Fills the fields from the stored ports; each field's tag is the port's LocationRowId, so
        // an untouched port still passes the tempChildren check on save. Port numbers outside 1 to
        // 4 are skipped.
        if (mReader.PortZone != null)
            for (ZoneDetail z : mReader.PortZone) {
                switch (z.PortNo) {
                    case 1:
                        txtZone1.setText(z.LocationZone);
                        txtLocation1.setText(z.Location);
                        txtLocation1.setTag(z.LocationRowId);
                        break;
                    case 2:
                        txtZone2.setText(z.LocationZone);
                        txtLocation2.setText(z.Location);
                        txtLocation2.setTag(z.LocationRowId);
                        break;
                    case 3:
                        txtZone3.setText(z.LocationZone);
                        txtLocation3.setText(z.Location);
                        txtLocation3.setTag(z.LocationRowId);
                        break;
                    case 4:
                        txtZone4.setText(z.LocationZone);
                        txtLocation4.setText(z.Location);
                        txtLocation4.setTag(z.LocationRowId);
                        break;
                }
            }

        Button btnSave = (Button) subLayout.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates ports in order 1 to 4; the first failure shows a toast and returns
                // with the dialog still open, so nothing is saved. A port with both fields blank
                // is left out.
                List<ZoneDetail> Zones = new ArrayList<>();
                String zone1, zone2, zone3, zone4;
                String location1, location2, location3, location4;
                zone1 = txtZone1.getText().toString().trim();
                zone2 = txtZone2.getText().toString().trim();
                zone3 = txtZone3.getText().toString().trim();
                zone4 = txtZone4.getText().toString().trim();
                location1 = txtLocation1.getText().toString().trim();
                location2 = txtLocation2.getText().toString().trim();
                location3 = txtLocation3.getText().toString().trim();
                location4 = txtLocation4.getText().toString().trim();
                // A port counts as used when either field has text. An empty zone takes the
                // location's name, so zone "" with location "Dock A" is saved with zone "Dock A";
                // a zone with no location is refused.
                if (!zone1.equals("") || !location1.equals("")) {
                    if (zone1.equals("") && !location1.equals("")) zone1 = location1;
                    if (location1.equals("")) {
                        Utils.ShowToast(DeviceSetup.this, "Select physical location for Port 1");
                        return;
                    }
                    // The tag, a LocationRowId from the stored ports or a node id from the tree,
                    // is compared as a string, so a location outside the selected site's subtree
                    // is refused.
                    if (!tempChildren.contains(txtLocation1.getTag().toString())) {
                        Utils.ShowToast(DeviceSetup.this, "Incorrect physical location for Port 1");
                        return;
                    }
                    ZoneDetail z = new ZoneDetail();
                    z.Location = location1;
                    // The tag string is parsed back to a Long, so it must hold a numeric id.
                    z.LocationRowId = Long.valueOf(txtLocation1.getTag().toString());
                    z.LocationZone = zone1;
                    z.PortNo = 1;
                    Zones.add(z);
                }
                if (!zone2.equals("") || !location2.equals("")) {
                    if (zone2.equals("") && !location2.equals("")) zone2 = location2;
                    if (location2.equals("")) {
                        Utils.ShowToast(DeviceSetup.this, "Select physical location for Port 2");
                        return;
                    }
                    if (!tempChildren.contains(txtLocation2.getTag().toString())) {
                        Utils.ShowToast(DeviceSetup.this, "Incorrect physical location for Port 2");
                        return;
                    }
                    ZoneDetail z = new ZoneDetail();
                    z.Location = location2;
                    z.LocationRowId = Long.valueOf(txtLocation2.getTag().toString());
                    z.LocationZone = zone2;
                    z.PortNo = 2;
                    Zones.add(z);
                }
                if (!zone3.equals("") || !location3.equals("")) {
                    if (zone3.equals("") && !location3.equals("")) zone3 = location3;
                    if (location3.equals("")) {
                        Utils.ShowToast(DeviceSetup.this, "Select physical location for Port 3");
                        return;
                    }
                    if (!tempChildren.contains(txtLocation3.getTag().toString())) {
                        Utils.ShowToast(DeviceSetup.this, "Incorrect physical location for Port 3");
                        return;
                    }
                    ZoneDetail z = new ZoneDetail();
                    z.Location = location3;
                    z.LocationRowId = Long.valueOf(txtLocation3.getTag().toString());
                    z.LocationZone = zone3;
                    z.PortNo = 3;
                    Zones.add(z);
                }
                if (!zone4.equals("") || !location4.equals("")) {
                    if (zone4.equals("") && !location4.equals("")) zone4 = location4;
                    if (location4.equals("")) {
                        Utils.ShowToast(DeviceSetup.this, "Select physical location for Port 4");
                        return;
                    }
                    if (!tempChildren.contains(txtLocation4.getTag().toString())) {
                        Utils.ShowToast(DeviceSetup.this, "Incorrect physical location for Port 4");
                        return;
                    }
                    ZoneDetail z = new ZoneDetail();
                    z.Location = location4;
                    z.LocationRowId = Long.valueOf(txtLocation4.getTag().toString());
                    z.LocationZone = zone4;
                    z.PortNo = 4;
                    Zones.add(z);
                }
                // Keep the existing antenna and zone ids for ports that already exist
                List<ZoneDetail> temp = new ArrayList<>();
                // A port matched by PortNo keeps its stored AntennaRowId, LocationZoneId and
                // LocationZoneRowId and takes the new zone name and location. A port with no
                // stored match is added without those ids, and stored ports left blank are
                // dropped.
                for (ZoneDetail z1 : Zones) {
                    ZoneDetail zd = null;
                    for (ZoneDetail _z : mReader.PortZone)
                        if (_z.PortNo == z1.PortNo) {
                            zd = new ZoneDetail();
                            zd.AntennaRowId = _z.AntennaRowId;
                            zd.PortNo = _z.PortNo;
                            zd.LocationZone = z1.LocationZone;
                            zd.LocationZoneId = _z.LocationZoneId;
                            zd.LocationZoneRowId = _z.LocationZoneRowId;
                            zd.Location = z1.Location;
                            zd.LocationRowId = z1.LocationRowId;
                            break;
                        }
                    if (zd != null)
                        temp.add(zd);
                    else
                        temp.add(z1);
                }
                // PortZone is replaced outright, so it holds exactly the ports that passed
                // validation.
                mReader.PortZone = new ArrayList<>();
                mReader.PortZone.addAll(temp);
                new SaveReader().execute();
                // The dialog closes immediately; SaveReader reports its result by toast and
                // through the status area.
                dialog.dismiss();
            }
        });
    }

    /**
     * Hides both the list and the Submit button when no reader is flagged, so Submit appears only
     * when there is something to send.
     */
    void ShowPending() {
        List<ReaderData> list = readerRepo.SelectPending(true);
        if (list.size() == 0) {
            lstReaders.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);
        } else {
            lstReaders.setAdapter(new ReaderList(DeviceSetup.this, R.layout.datarow_reader_added, list, mClickListener));
            lstReaders.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends the descendants of parent_id to the three parallel lists in depth-first pre-order,
     * which is the order TreeBuilder consumes. Each call is one level deeper: called with level 0,
     * children get 1 and their children 2. The lists must already be initialised by
     * BuildLocationTree.
     */
    public void PopulateLocationTree(String parent_id, int itemLevel) {
        List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(parent_id));
        itemLevel++;
        for (inv_Location l : locations) {
            tempList.add(String.valueOf(itemLevel));
            ListIds.add(String.valueOf(l.Id));
            ListData.add(l.Name);
            PopulateLocationTree(String.valueOf(l.Id), itemLevel);
        }
    }

    /**
     * Depth-first walk that appends the id of every descendant of parent_id to tempChildren,
     * without recording levels.
     */
    public void FindChildren(String parent_id) {
        List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(parent_id));
        for (inv_Location l : locations) {
            tempChildren.add(String.valueOf(l.Id));
            FindChildren(String.valueOf(l.Id));
        }
    }

    /**
     * Downloads every fixed reader for the selected site, replaces the local reader and zone
     * tables, then refreshes locations through GetLocations.Load. serverStatus carries the result
     * to the UI thread: "Sync Complete" means success, and any other value is shown as a toast.
     */
    private class GetAllFixedReader extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(DeviceSetup.this, 5);
        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void results) {
            if (serverStatus.equals("Sync Complete")) {
                // Only the first success clears isInit, so later refreshes report success while
                // the startup load stays silent.
                if (!isInit) Utils.ShowToast(DeviceSetup.this, "List updated successfully");
                isInit = false;
            } else {
                Utils.ShowToast(DeviceSetup.this, serverStatus);
            }
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo gprsObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // The device counts as offline when Wi-Fi is not connected and mobile data is
                // either absent or not connected.
                if (!wifiObj.isConnected() && (gprsObj == null || !gprsObj.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                } else {
                    serverStatus = "";
                }

                publishProgress(1);
                // The server base URL, API key and selected site id all come from stored settings;
                // the site id limits which readers the server returns.
                String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/DeviceSetup/GetAllFixedReader/";
                WebService sv = new WebService(url);
                String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String SiteRowId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                sv.ApiKey = APIKey;
                sv.site = SiteRowId;

                GeneralRequest requestData = new GeneralRequest();
                String jsonString_Response = sv.webInvoke("POST", requestData);
                // A body containing "File or directory not found", or exactly "{}", is treated as
                // no contact with the server, and local data is left untouched.
                if (jsonString_Response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (jsonString_Response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else {
                    Type listType = new TypeToken<GeneralResponse>() {
                    }.getType();
                    GeneralResponse response = new Gson().fromJson(jsonString_Response, listType);
                    // Local tables are replaced only when status is 200 and a reader list is
                    // present. Deleting first leaves only the new download; zones are also
                    // cleared, and GetReaderById fetches them again per reader.
                    if (response.status == 200 && response.allFixedReaders != null) {
                        publishProgress(2);
                        readerRepo.Delete();
                        zoneRepo.Delete();
                        readerRepo.Create(response.allFixedReaders);
                    } else {
                        serverStatus = "No readers found";
                        return null;
                    }
                }
                //Get Locations
                Gson gson_Location = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                String statusLocation = GetLocations.Load(DeviceSetup.this, sv, dbHelper, APIKey, gson_Location);
                if (!statusLocation.equals("OK")) {
                    serverStatus = statusLocation;
                    return null;
                }
                serverStatus = "Sync Complete";
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (progress[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Fixed Readers..");
            } else if (progress[0] == 3) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Reader Details..");
            }
        }
    }

    /**
     * Loads one reader, by local RowId, into mReader. Online it takes the server copy and replaces
     * that reader's stored zones with the server's; offline it reads the stored row and zones
     * instead.
     */
    private class GetReaderById extends AsyncTask<Long, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(DeviceSetup.this, 5);
        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void results) {
            // Rebuilds tempChildren as the site id followed by every location under it. For site
            // "7" with child 12 whose child is 30, it becomes ["7","12","30"]. The dialog opens
            // only after this, so the Save check sees the current site.
            if (serverStatus.equals("Sync Complete")) {
                tempChildren = new ArrayList<>();
                String siteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                tempChildren.add(siteId);
                List<inv_Location> locations = locationRepo.SelectByLocationParentId(siteId);
                for (inv_Location l : locations) {
                    tempChildren.add(String.valueOf(l.Id));
                    FindChildren(String.valueOf(l.Id));
                }
                AddGateway();
            } else {
                Utils.ShowToast(DeviceSetup.this, serverStatus);
            }

            // The "reader saved" status area is hidden after any lookup, successful or not.
            layoutStatus.setVisibility(View.GONE);
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Long... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo gprsObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Offline, the lookup still reports "Sync Complete" using local data, so a reader
                // can be edited without a connection.
                if (!wifiObj.isConnected() && (gprsObj == null || !gprsObj.isConnected())) {
                    mReader = readerRepo.SelectByRowId(String.valueOf(params[0]));
                    mReader.PortZone = zoneRepo.SelectReaderRowId(String.valueOf(params[0]));
                    serverStatus = "Sync Complete";
                    return null;
                } else {
                    serverStatus = "";
                }

                publishProgress(1);
                String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/DeviceSetup/GetReaderById/";
                WebService sv = new WebService(url);
                String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String SiteRowId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                sv.ApiKey = APIKey;
                sv.site = SiteRowId;

                GeneralRequest requestData = new GeneralRequest();
                requestData.RowId = params[0];
                String jsonString_Response = sv.webInvoke("POST", requestData);
                if (jsonString_Response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (jsonString_Response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else {
                    Type listType = new TypeToken<GeneralResponse>() {
                    }.getType();
                    GeneralResponse response = new Gson().fromJson(jsonString_Response, listType);
                    if (response.status == 200 && response.reader != null) {
                        publishProgress(2);
                        // mReader is replaced by the server's copy, so the dialog uses the
                        // server's ModelDTO and port list.
                        mReader = response.reader;
                        zoneRepo.DeleteByReaderRowId(String.valueOf(mReader.RowId));
                        zoneRepo.Create(response.reader.PortZone, mReader.RowId);
                    } else {
                        // Any response without status 200 and a reader is reported as an incorrect
                        // ID.
                        serverStatus = "Incorrect Reader ID!";
                        return null;
                    }
                }
                serverStatus = "Sync Complete";
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (progress[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Reader Data..");
            }
        }
    }

    /**
     * Saves mReader. Online it posts the reader with its ports; offline it rewrites the reader's
     * stored zones and flags it with Update(RowId, true), the flag that SelectPending(true) lists
     * for later submission.
     */
    private class SaveReader extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(DeviceSetup.this, 5);
        String serverStatus = "";
        String message = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Saving");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void results) {
            if (serverStatus.equals("Sync Complete")) {
                // The reader id is shown in the status area only when no reader is flagged. After
                // an offline save the flag is set, so the area is hidden and the reader shows in
                // the pending list.
                if (readerRepo.getPendingCount() == 0) {
                    lblReaderID.setText(String.valueOf(mReader.FixedReaderId.longValue()));
                    layoutStatus.setVisibility(View.VISIBLE);
                } else
                    layoutStatus.setVisibility(View.GONE);
                ShowPending();
                // The offline path leaves message empty, so only an online save raises the
                // server's message as a toast.
                if (!message.equals(""))
                    Utils.ShowToast(DeviceSetup.this, message);
            } else
                Utils.ShowToast(DeviceSetup.this, serverStatus);
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo gprsObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!wifiObj.isConnected() && (gprsObj == null || !gprsObj.isConnected())) {
                    // Offline, old zones for this reader are deleted before the new ones are
                    // written, so the stored zones match the dialog exactly.
                    zoneRepo.DeleteByReaderRowId(String.valueOf(mReader.RowId));
                    zoneRepo.Create(mReader.PortZone, mReader.RowId);
                    readerRepo.Update(mReader.RowId, true);
                    serverStatus = "Sync Complete";
                    return null;
                } else {
                    serverStatus = "";
                }

                publishProgress(1);
                String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/DeviceSetup/SaveReader/";
                WebService sv = new WebService(url);
                String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String SiteRowId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                sv.ApiKey = APIKey;
                sv.site = SiteRowId;

                // The whole reader, including its new PortZone list, is the request body. The
                // online path writes nothing locally.
                String jsonString_Response = sv.webInvoke("POST", mReader);
                if (jsonString_Response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (jsonString_Response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else {
                    Type listType = new TypeToken<GeneralResponse>() {
                    }.getType();
                    GeneralResponse response = new Gson().fromJson(jsonString_Response, listType);
                    // Success needs status 200 and a non-null message; anything else is reported
                    // as "Reader not found".
                    if (response.status == 200 && response.message != null) {
                        publishProgress(2);
                        message = response.message;
                    } else {
                        serverStatus = "Reader not found";
                        return null;
                    }
                }
                serverStatus = "Sync Complete";
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Saving");
                dialog.setContentText("Please wait...");
            } else if (progress[0] == 2) {
                dialog.setTitleText("Saving");
                dialog.setContentText("Reader Data..");
            }
        }
    }

    /**
     * Posts every flagged reader with its locally stored zones and clears each flag as soon as the
     * server accepts it. A connection is required; offline it only reports the missing connection
     * and keeps all flags.
     */
    private class SavePending extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(DeviceSetup.this, 5);
        String serverStatus = "";
        String message = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Saving");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void results) {
            // Runs on every outcome, so readers already accepted before a failure drop out of the
            // list while the rest stay pending.
            ShowPending();
            if (serverStatus.equals("Sync Complete")) {
                Utils.ShowToast(DeviceSetup.this, message);
            } else
                Utils.ShowToast(DeviceSetup.this, serverStatus);
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo gprsObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!wifiObj.isConnected() && (gprsObj == null || !gprsObj.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                } else {
                    serverStatus = "";
                }

                publishProgress(1);
                String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/DeviceSetup/SaveReader/";
                WebService sv = new WebService(url);
                String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                String SiteRowId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
                sv.ApiKey = APIKey;
                sv.site = SiteRowId;

                // Readers are sent one at a time and the loop stops at the first failure. message
                // keeps the last accepted reader's server message, and that is the text shown on
                // success.
                for (ReaderData reader : readerRepo.SelectPending(true)) {
                    reader.PortZone = zoneRepo.SelectReaderRowId(String.valueOf(reader.RowId));
                    String jsonString_Response = sv.webInvoke("POST", reader);
                    if (jsonString_Response.contains("File or directory not found")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else if (jsonString_Response.equals("{}")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else {
                        Type listType = new TypeToken<GeneralResponse>() {
                        }.getType();
                        GeneralResponse response = new Gson().fromJson(jsonString_Response, listType);
                        if (response.status == 200 && response.message != null) {
                            publishProgress(2);
                            // The flag is cleared per reader right after its success, so a failure
                            // later in the loop does not resend readers already accepted.
                            readerRepo.Update(reader.RowId, false);
                            message = response.message;
                        } else {
                            serverStatus = "Reader not found";
                            return null;
                        }
                    }
                }
                serverStatus = "Sync Complete";
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Saving");
                dialog.setContentText("Please wait...");
            } else if (progress[0] == 2) {
                dialog.setTitleText("Saving");
                dialog.setContentText("Reader Data..");
            }
        }
    }

    /**
     * Refreshes the local location table and then opens the tree with no root argument. Offline it
     * reports success only when locations are already stored, so the tree can still be built from
     * the cache.
     */
    private class LoadLocations extends AsyncTask<Void, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(DeviceSetup.this, 5);
        String serverStatus = "";

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void results) {
            if (serverStatus.equals("Sync Complete")) {
                new BuildLocationTree().execute();
            } else {
                Utils.ShowToast(DeviceSetup.this, serverStatus);
            }
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo gprsObj = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!wifiObj.isConnected() && (gprsObj == null || !gprsObj.isConnected())) {
                    if (locationRepo.getCount() == 0) {
                        serverStatus = getString(R.string.no_internet_connection);
                    } else {
                        serverStatus = "Sync Complete";
                    }
                    return null;
                } else {
                    serverStatus = "";
                }

                publishProgress(1);
                String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/Get/";
                WebService sv = new WebService(url);
                String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                sv.ApiKey = APIKey;
                // When a site id is stored, the request switches from the plain location endpoint
                // to the children-of-sites endpoint, with a fixed site value on the WebService.
                if (!dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId).equals("")) {
                    url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/GetChildsOfSites?LocationRowId=null";
                    sv = new WebService(url);
                    sv.ApiKey = APIKey;
                    sv.site = "-100";
                }

                GeneralRequest requestData = new GeneralRequest();
                String jsonString_Response = sv.webInvoke("POST", requestData);
                if (jsonString_Response.contains("File or directory not found")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else if (jsonString_Response.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                } else {
                    Type listType = new TypeToken<GeneralResponse>() {
                    }.getType();
                    GeneralResponse response = new Gson().fromJson(jsonString_Response, listType);
                    // The stored locations are replaced only when the response holds at least one.
                    // An empty or missing list keeps the cache and still counts as "Sync
                    // Complete".
                    if (response.Location != null && response.Location.size() != 0) {
                        publishProgress(2);
                        locationRepo.Delete();
                        locationRepo.Create(response.Location);
                    }
                }
                serverStatus = "Sync Complete";
            } catch (Exception ex) {
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            } else if (progress[0] == 2) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Locations...");
            }
        }
    }

    /**
     * Builds and shows the location picker. doInBackground fills the parallel lists from the local
     * location table. onPostExecute turns them into tree nodes and opens an AlertDialog holding a
     * TreeViewList. An optional single argument is the root location id.
     */
    private class BuildLocationTree extends AsyncTask<String, Integer, Void> implements DialogInterface.OnCancelListener {
        private final CustomAlertDialog dialog = new CustomAlertDialog(DeviceSetup.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void results) {
            // Node ids are the list indexes 0 to n-1, so node j maps to ListIds[j] and
            // ListData[j]. Levels are added in the pre-order they were collected in, which is the
            // sequence this builder expects.
            manager = new InMemoryTreeStateManager<>();
            final TreeBuilder<Long> treeBuilder = new TreeBuilder<>(manager);
            int i = 0, j = 0;
            for (String _id : tempList) {
                treeBuilder.sequentiallyAddNextNode((long) j, Integer.valueOf(_id));
                // i ends as the deepest level, and the adapter is given i + 1 levels. For levels
                // 0, 1, 2, 1, i is 2 and the adapter gets 3.
                i = Integer.valueOf(_id) > i ? Integer.valueOf(_id) : i;
                j++;
            }

            AlertDialog.Builder pwDialogBuilder = new AlertDialog.Builder(DeviceSetup.this);
            final LayoutInflater buildTreeInflater = LayoutInflater.from(DeviceSetup.this);
            View treeLayout = buildTreeInflater.inflate(R.layout.tree_view, null, false);
            treeView = (TreeViewList) treeLayout.findViewById(R.id.mainTreeView);
            pwDialogBuilder.setView(treeLayout);
            // AlertDialog.Builder.show() creates a new dialog from the builder's current settings.
            // The cancel listener must be set before show(), and pwDialog must hold the shown
            // dialog so that onClickCheckBox dismisses the one on screen.
            pwDialog = pwDialogBuilder.create();
            pwDialogBuilder.setOnCancelListener(this);
            pwDialog = pwDialogBuilder.show();

            simpleAdapter = new SimpleStandardAdapter(DeviceSetup.this, pwDialog, selected, manager, i + 1, ListIds, ListData);
            treeView.setAdapter(simpleAdapter);
            treeView.setCollapsible(true);
            // Passing null collapses the whole tree, so only the top nodes show at first.
            manager.collapseChildren(null);
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(String... params) {
            // With no argument, "0" is the starting parent id.
            String parent_id = "0";
            if (params.length == 1) {
                parent_id = params[0];
            }
            // Cleared so that cancelling the picker without a new selection hands null to
            // onClickCheckBox, which then returns without changing a field.
            sharedRespository.view = null;
            ListIds = new ArrayList<>();
            ListData = new ArrayList<>();
            tempList = new ArrayList<>();
            int itemLevel = 0;

            List<inv_Location> locations = locationRepo.SelectByLocationParentId(parent_id);
            // Only the no-argument case falls back when nothing has parent "0": it takes the first
            // stored location's Parentid as the root parent. With no locations at all, the lists
            // stay empty.
            if (locations.size() == 0 && params.length != 1) {
                //take root siteid as parent id
                locations = locationRepo.SelectAll();
                if (locations.size() != 0)
                    parent_id = String.valueOf(locations.get(0).Parentid);
            }
            // With a root argument, the root is the single level-0 node and its descendants start
            // at level 1. Without one, the top locations themselves start at level 0.
            if (params.length == 1) {
                inv_Location parent = locationRepo.SelectByLocationId(parent_id);
                tempList.add(String.valueOf(itemLevel));
                ListIds.add(String.valueOf(parent.Id));
                ListData.add(parent.Name);
                itemLevel++;
            }
            //locations binding
            List<inv_Location> list = locationRepo.SelectByLocationParentId(String.valueOf(parent_id));
            for (inv_Location l : list) {
                tempList.add(String.valueOf(itemLevel));
                ListIds.add(String.valueOf(l.Id));
                ListData.add(l.Name);
                PopulateLocationTree(String.valueOf(l.Id), itemLevel);
            }
            System.gc();
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            onClickCheckBox(sharedRespository.view);
        }

        @Override
        public void onProgressUpdate(Integer... progress) {

        }
    }
}
