/*
 * An activity screen with a member-id tab and a location tab, where the location tab lets the user
 * pick a location from a tree. Choosing the location tab or the change button starts
 * LoadLocations, which downloads locations from the server and replaces the local location table.
 * On success it starts BuildLocationTree, which walks the stored hierarchy depth-first into three
 * parallel lists (depth, id, name) and shows them as a collapsible tree in a dialog. Picking or
 * cancelling in that dialog reaches onClickCheckBox, which copies the chosen node's name and id
 * into txtLocation.
 */
package com.valtarex.people;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.valtarex.sync.inv_Location;
import com.valtarex.sync.sharedRespository;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class InspectionHistory extends BaseActivity implements View.OnClickListener {

	/**
	 * Built at field initialisation with the activity as its context; locationRepo shares this
	 * helper, so both read the same database.
	 */
	DatabaseHelper dbHelper = new DatabaseHelper(this);
    inv_LocationRepository locationRepo = new inv_LocationRepository(dbHelper);
    

	Button btnMember, btnLocation, btnChangeLocation;
	LinearLayout layoutMemberId, layoutLocation;
	EditText txtLocation;
	ListView lstHistory;
	
	/**
	 * Marks which field receives a tree selection; onClickCheckBox writes only when it is 2, the
	 * value set by both location buttons.
	 */
	int selectedControl = 0;
	/**
	 * Back-navigation depth: each back press lowers it by one until it reaches 0, and the next
	 * press finishes the activity.
	 */
	int _state = 0;

	/**
	 * These three lists are parallel, so index i describes the same node in each: tempList holds
	 * its depth as a decimal string, ListIds its id and ListData its name. They are recreated on
	 * every tree build.
	 */
	ArrayList<String> tempList;
	ArrayList<String> ListIds;
	ArrayList<String> ListData;
	/**
	 * The tree dialog; onClickCheckBox dismisses it, so that method relies on BuildLocationTree
	 * having shown the dialog first.
	 */
	AlertDialog pwDialog;

	private TreeViewList treeView;
    /**
     * Node selection set handed to the tree adapter.
     */
    private final Set<Long> selected = new HashSet<Long>();
    private TreeStateManager<Long> manager = null;
    private SimpleStandardAdapter simpleAdapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspection_history);
		
		btnMember = (Button) findViewById(R.id.btnMember);
		btnMember.setOnClickListener(this);
		btnLocation = (Button) findViewById(R.id.btnLocation);
		btnLocation.setOnClickListener(this);
		btnChangeLocation = (Button) findViewById(R.id.btnChangeLocation);
		btnChangeLocation.setOnClickListener(this);
		layoutMemberId = (LinearLayout) findViewById(R.id.layoutMemberId);
		layoutLocation = (LinearLayout) findViewById(R.id.layoutLocation);
		btnMember = (Button) findViewById(R.id.btnMember);
		btnMember.setOnClickListener(this);

		txtLocation = (EditText) findViewById(R.id.txtLocation);		
		lstHistory = (ListView) findViewById(R.id.lstHistory);
	}

	@Override
    public void onBackPressed() {
        if(_state >  0)    
        {
        	_state--;
        	SetState(_state );
        }
        else 
        {
            this.finish();
        }
    }
 	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imgViolation || v.getId() == R.id.btnViolation) {
			
		}
		else if (v.getId() == R.id.btnMember) {
			btnMember.setTextColor(this.getResources().getColor(R.color.black));
			btnMember.setBackground(this.getResources().getDrawable(
					R.drawable.theme_frame_rounded_fill));
			btnLocation.setTextColor(this.getResources().getColor(
					R.color.button_orange));
			btnLocation.setBackground(this.getResources().getDrawable(
					R.drawable.theme_frame_rounded));

			// Converts 10 dp to pixels, rounding to nearest by adding 0.5 before truncating; at
			// density 2.0 this gives 20.5, which becomes 20 px.
			int dps = 10;
			final float scale = getResources().getDisplayMetrics().density;
			int pixels = (int) (dps * scale + 0.5f);
			btnMember.setPadding(pixels, pixels, pixels, pixels);
			btnLocation.setPadding(pixels, pixels, pixels, pixels);
			layoutMemberId.setVisibility(View.VISIBLE);
			layoutLocation.setVisibility(View.GONE);
			
		} else if (v.getId() == R.id.btnLocation) {
			btnMember.setTextColor(this.getResources().getColor(
					R.color.button_orange));
			btnMember.setBackground(this.getResources().getDrawable(
					R.drawable.theme_frame_rounded));
			btnLocation.setTextColor(this.getResources().getColor(R.color.black));
			btnLocation.setBackground(this.getResources().getDrawable(
					R.drawable.theme_frame_rounded_fill));

			btnMember.setPadding(10, 10, 10, 10);
			btnLocation.setPadding(10, 10, 10, 10);
			int dps = 10;
			final float scale = getResources().getDisplayMetrics().density;
			int pixels = (int) (dps * scale + 0.5f);			
			btnMember.setPadding(pixels, pixels, pixels, pixels);
			btnLocation.setPadding(pixels, pixels, pixels, pixels);
			layoutMemberId.setVisibility(View.GONE);
			layoutLocation.setVisibility(View.VISIBLE);
        	// The location tab always fetches fresh data from the server before the tree is shown.
        	selectedControl = 2;
            new LoadLocations().execute();
		}
		else if (v.getId() == R.id.btnChangeLocation) {
        	selectedControl = 2;
            new LoadLocations().execute();
        }

	}
	
	/**
	 * Only records the depth; onBackPressed reads and lowers it.
	 */
	public void SetState(int state) {
		_state = state;
	}
	
	/**
	 * Returns early on a null view, for instance when the tree dialog is cancelled while
	 * sharedRespository.view still holds the null set at the start of the tree build.
	 */
	public void onClickCheckBox(View v) {
    	if (v == null) return;
		
    	// The tag must be the adapter's NodeInfo; any other tag type makes this cast throw.
    	SimpleStandardAdapter.NodeInfo nodeInfo = ((SimpleStandardAdapter.NodeInfo)v.getTag());
		pwDialog.dismiss();
		if (selectedControl == 2) {
			txtLocation.setText(nodeInfo.name);
			// The tag keeps the chosen location's id alongside the displayed name.
			txtLocation.setTag(nodeInfo.id);
		}
	}

	/**
	 * Turns the parallel lists into tree nodes and shows them in a dialog; the lists are filled
	 * off the UI thread and read here in onPostExecute.
	 */
	private class BuildLocationTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {

        private final CustomAlertDialog dialog = new CustomAlertDialog(InspectionHistory.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading...");
            dialog.setContentText("Locations");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Void unused) {
		    // A fresh manager per build, so no nodes carry over from an earlier dialog.
		    manager = new InMemoryTreeStateManager<Long>();
		    TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
			int i=0, level = 0;
            // Node i gets depth tempList[i]; sequential adding needs depth-first order, which
            // PopulateLocationTree produces. level ends as the greatest depth, e.g. depths 0,1,2,1
            // give 2, so the adapter is told 3 levels.
            for (String word : tempList) {
				treeBuilder.sequentiallyAddNextNode(Long.valueOf(i++), Integer.valueOf(word));
				if (Integer.valueOf(word) > level) level = Integer.valueOf(word);
			}

		    AlertDialog.Builder builder = new AlertDialog.Builder(InspectionHistory.this); 
			LayoutInflater inflater = LayoutInflater.from(InspectionHistory.this);
			View dialogLayout = inflater.inflate(R.layout.tree_view, null, false);

			treeView = (TreeViewList) dialogLayout.findViewById(R.id.mainTreeView);
			builder.setView(dialogLayout);
			builder.create();
			// Cancelling the dialog routes through onCancel below to onClickCheckBox.
			builder.setOnCancelListener(this);
			// pwDialog is assigned before the adapter is built because the adapter receives it.
			pwDialog = builder.show();
			simpleAdapter = new SimpleStandardAdapter(InspectionHistory.this, pwDialog, selected, manager, level + 1, ListIds, ListData);
			
		    treeView.setAdapter(simpleAdapter);
		    treeView.setCollapsible(true);
		    // Collapses nodes from the top so the dialog opens with only root-level locations
		    // visible.
		    manager.collapseChildren(null);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(final Void... args)
        {
            // Cleared so a cancel does not reuse a view from an earlier dialog.
            sharedRespository.view = null;
            ListIds = new ArrayList<String>();
            ListData = new ArrayList<String>();
            tempList = new ArrayList<String>();
            // Parent id "0" marks root-level locations. If none exist, the first stored row's
            // parent becomes the root id; with an empty table it stays "0" and the tree is empty.
            String locParentId = "0";

            List<inv_Location> locations = locationRepo.SelectByLocationParentId(locParentId);
        	if (locations.size() == 0) {
	            // no root-level locations: use the parent of the first stored location as root
	            List<inv_Location> allLocations = locationRepo.SelectAll();
	            if (allLocations.size() != 0) {
	            	locParentId = String.valueOf(allLocations.get(0).Parentid);
	            }
        	}
            locations = locationRepo.SelectByLocationParentId(String.valueOf(locParentId));
        	for (inv_Location invLoc: locations) {
        		// i + 1 is 0, so roots get depth 0 and their children depth 1.
        		int i = -1;
        		tempList.add(String.valueOf(i + 1));
        		ListIds.add(String.valueOf(invLoc.Id));
        		ListData.add(invLoc.Name);
    			PopulateLocationTree(String.valueOf(invLoc.Id), i + 1);
	        }
            
			System.gc();
			
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... v) {

        }

		/**
		 * Cancel is treated as a selection of whatever view sharedRespository holds.
		 */
		@Override
		public void onCancel(DialogInterface arg0) {
			onClickCheckBox(sharedRespository.view);
		}

        
    }

    /**
     * Downloads the location list, replaces the local table, then chains into BuildLocationTree.
     */
    private class LoadLocations extends AsyncTask<Void, Integer, Void> {
		
        private final CustomAlertDialog dialog = new CustomAlertDialog(InspectionHistory.this, 5);
        /**
         * Carries the outcome to onPostExecute: only "Sync Complete" builds the tree, and any
         * other text is shown as a toast.
         */
        String serverStatus = "";
        int type;
        
        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // The text must match the value set in doInBackground exactly.
            if (serverStatus.equals("Sync Complete")) {
               	new BuildLocationTree().execute();
            }
            else {
	            Utils.ShowToast(InspectionHistory.this, serverStatus);
	            
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(final Void... args)
        {
        	try {
	            ConnectivityManager connec =  (ConnectivityManager)InspectionHistory.this.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            
	            // Sync goes ahead if Wi-Fi or mobile data is connected.
	            if (!wifi.isConnected() && (mobile == null || !mobile.isConnected())) {
	            	serverStatus = "No connectivity with the server";
	            	return null;
	            }
	            // Cleared before the request so an earlier message cannot leak into the result.
	            serverStatus = "";
				
				publishProgress(1);
				// The endpoint is the stored server URL plus the location path, and the API key
				// also comes from stored settings.
				WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Location/Get/");
			    webService.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
				GeneralRequest request = new GeneralRequest();
				String response = webService.webInvoke("POST", request);
	            // Both raw-text checks run before parsing so these replies give a readable message
	            // instead of a parse error.
	            if (response.contains("File or directory not found")) {
	            	serverStatus = "There appears to be a problem with your internet connection";
	            	return null;
	            }
				if (response.equals("{}")) {
					serverStatus = "No User Found";
					return null;
				}
	            Type listType = new TypeToken<GeneralResponse>(){}.getType();
	            // Malformed JSON throws here and is caught below, so its message becomes the
	            // toast.
	            GeneralResponse responseObject = new Gson().fromJson(response, listType);
				// The table is replaced only when the reply has locations; an empty or missing
				// list keeps the stored rows and still reports success.
				if (responseObject.Location != null && responseObject.Location.size() != 0) {
					publishProgress(2);
					// Deleting before creating leaves only the downloaded rows.
					locationRepo.Delete();
					locationRepo.Create(responseObject.Location);
				}
            	
				serverStatus = "Sync Complete";
	        }
	        catch(Exception ex) {
	        	// Every failure, including network and parse errors, ends as toast text rather
	        	// than a crash.
	        	serverStatus = ex.toString();
			}
        	
            return null;
        }

        @Override
        public void onProgressUpdate(final Integer... v) {
        	// Codes 1 and 2 match the publishProgress calls in doInBackground: request sent, and
        	// table being replaced.
        	if (v[0] == 1) {
	            dialog.setTitleText("Loading");
	            dialog.setContentText("Please wait...");
        	}
        	else if (v[0] == 2) {
	            dialog.setTitleText("Loading");
	            dialog.setContentText("Locations...");
        	}
        	
        }

        
    }

    /**
     * Recursive depth-first walk: each child of locationId is appended at level + 1, then its own
     * children follow before its next sibling. E.g. root A with children B and C, and D under B,
     * gives order A,B,D,C with depths 0,1,2,1. It runs on the background thread and appends to the
     * lists that doInBackground created.
     */
    public void PopulateLocationTree(String locationId, int level) {
    	List<inv_Location> locations = locationRepo.SelectByLocationParentId(String.valueOf(locationId));
    	
    	for (inv_Location invLoc: locations) {
    		tempList.add(String.valueOf(level + 1));
    		ListIds.add(String.valueOf(invLoc.Id));
    		ListData.add(invLoc.Name);
			PopulateLocationTree(String.valueOf(invLoc.Id), level + 1);
    	}
    }


	OnHandleClickListener mClickListener = new OnHandleClickListener() {

		@Override
		public void handleItem(int talukaId, List<String> list) {
		}
	};
}
