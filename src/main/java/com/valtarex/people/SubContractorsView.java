/*
 * Shows one subcontractor's projects and staff in two lists that the user switches between with
 * two tab labels. onCreate reads the subcontractor's row id from the intent and starts LoadInfo,
 * which posts to the Find and GetStaffList endpoints on a background thread and then fills the two
 * list adapters. A project click that reaches mClickListener with code 1039 starts
 * LoadProductions, which fetches that project's productions for this subcontractor and shows them
 * in a full-screen dialog. Both tasks report their outcome through the shared serverStatus field:
 * "OK" means success, and any other value is shown as a toast.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.StaffAdapter;
import com.valtarex.adapters.SubProductionsAdapter;
import com.valtarex.adapters.SubProjectsAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.image.ImageLoader;
import com.valtarex.sync.Contractor;
import com.valtarex.sync.ContractorStaffResponse;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Production;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubContractorsView extends BaseActivity implements View.OnClickListener{
	TextView lblProjects, lblStaff;
	ListView lstProjects, lstStaff;
	/**
	 * Subcontractor row id taken from the "ROW_ID" extra; it stays null when the intent has no
	 * extras, and both tasks send it as the subcontractor id.
	 */
	String ROW_ID;
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute; only the exact value "OK" is treated as success.
	 */
	String serverStatus = "";
	public ImageLoader imageLoader = new ImageLoader(SubContractorsView.this);
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	SubProjectsAdapter projectAdapter;
	StaffAdapter staffAdapter;
	
	/**
	 * Drawable ids for the selected and unselected tab frames, assigned in onCreate and swapped by
	 * onClick.
	 */
	int fillLeft, fillRight, unfillLeft, unfillRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_view_subcontractor);
	    ExceptionHandler.Set(this);
	    
	    fillLeft = R.drawable.theme_frame_blue_fill_left;
	    unfillLeft = R.drawable.theme_frame_blue_unfill_left;
	    fillRight = R.drawable.theme_frame_blue_fill_right;
	    unfillRight = R.drawable.theme_frame_blue_unfill_right;
	    
	    lblProjects = (TextView) findViewById(R.id.lblProjects);
	    lblProjects.setOnClickListener(this);
	    lblStaff = (TextView) findViewById(R.id.lblStaff);
	    lblStaff.setOnClickListener(this);
	    lstProjects = (ListView) findViewById(R.id.lstProjects);
	    lstStaff = (ListView) findViewById(R.id.lstStaff);
	    
	    Bundle extras = getIntent().getExtras();
        if(extras != null){
        	ROW_ID = extras.getString("ROW_ID");
        }
        
        // The argument is passed but never read: LoadInfo.doInBackground uses the ROW_ID field
        // directly.
        LoadInfo task = new LoadInfo();
        task.execute(ROW_ID);
	}
	
	/**
	 * Shared by all three adapters in this activity; only position code 1039 is acted on, and
	 * every other code is ignored.
	 */
	OnHandleClickListener mClickListener = new OnHandleClickListener() {
		
		@Override
		public void handleItem(int mPosition, List<String> clickedItems) {
			switch (mPosition) {
				case 1039:
					// The first clicked item is taken as the project id string, which
					// LoadProductions reads as args[0] and parses with Long.valueOf.
					String PRODUCTION_ID = clickedItems.get(0);
					LoadProductions task = new LoadProductions();
	        		task.execute(PRODUCTION_ID);
					break;
			}
			
		}
	};

	/**
	 * Fetches the subcontractor record and then its staff list, keeping a blocking progress dialog
	 * open until onPostExecute.
	 */
	private class LoadInfo extends AsyncTask<String, Integer, Void> {
		/**
		 * Created when the task is constructed, so each execution gets its own dialog.
		 */
		final CustomAlertDialog dialog = new CustomAlertDialog(SubContractorsView.this, 5);
		Contractor subcontractor;

			@Override
		    protected void onPreExecute() {
		        dialog.setTitleText("Connecting to server");
	            dialog.setContentText("Please wait...");
	            dialog.setCancelable(false);
	            dialog.show();
		    }
		    
		    @Override
		    protected void onPostExecute(Void file_url) {
        		// The Projects and Staff lists are each bound only when present; a null list
        		// leaves that ListView without an adapter.
        		if(serverStatus.equals("OK")){
	        		if(subcontractor != null){
	        			if(subcontractor.Projects != null){
			        		projectAdapter = new SubProjectsAdapter(SubContractorsView.this, subcontractor.Projects, mClickListener);
			        		lstProjects.setAdapter(projectAdapter);
	        			}
	        		}
	        		
	        		if(subcontractor != null){
	        			if(subcontractor.Staff != null){
	        				staffAdapter = new StaffAdapter(SubContractorsView.this, subcontractor.Staff, mClickListener);
			        		lstStaff.setAdapter(staffAdapter);
	        			}
	        		}
        		}else{
    				// Here serverStatus holds an error message string, or the cleared value when
    				// the Find response parsed to null.
    				Utils.ShowToast(SubContractorsView.this, serverStatus);
    			}
        		
	            // Runs on both branches, so the dialog is closed whether the load succeeded or
	            // failed.
	            if (dialog.isShowing()) {
	            	dialog.dismiss();
	            }
		    }
		    
		    @Override
			protected Void doInBackground(String... args) {
				
				try {
					ConnectivityManager connectivityManager = (ConnectivityManager) SubContractorsView.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					// Offline is reported when neither Wi-Fi nor mobile data is connected.
					if (!activeNetInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected())) {
						serverStatus = getString(R.string.no_internet_connection);
						return null;
					}else {
						// Progress value 1 makes onProgressUpdate switch the dialog text to
						// "Loading" on the UI thread.
						publishProgress(1); // 1 means loading
						// Cleared so that an "OK" left over from an earlier run cannot survive an
						// early return below.
						serverStatus = "";
						WebService webService;
			           	String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
			           	String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
			           	String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
			           	
			           	// The custom deserializer converts Date fields in the JSON the way Utils
			           	// expects; every other field uses Gson defaults.
			           	Gson gson = new GsonBuilder()
				            .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
				            .create();
			           	
			           	GeneralResponse respObj = new GeneralResponse();
			            
			            webService = new WebService(url + "/api/SubContractor/Find/");
			            // set the API KEY on the REST SERVICE CLIENT
			            webService.ApiKey = APIKey;
			            webService.site = SelectedSiteId;
			            GeneralRequest RowIdObj = new GeneralRequest();
			            // A null or non-numeric ROW_ID makes Long.valueOf throw
			            // NumberFormatException, which the catch below turns into
			            // invalid_server_response.
			            RowIdObj.RowId = Long.valueOf(ROW_ID);
			            String Response = webService.webInvoke("POST", RowIdObj);
			            Log.d("SubContractor::Find", Response);
			            // A response containing this text or equal to "{}" is reported as
			            // no_server_communication instead of being parsed.
			            if (Response.contains("File or directory not found")) {
	            			serverStatus = getString(R.string.no_server_communication);
	          				return null;
	            		}
			            
			            if(Response.equals("{}")){
			            	serverStatus = getString(R.string.no_server_communication);
	          				return null;
			            }
			            
			            respObj.subContractor = gson.fromJson(Response, new TypeToken<Contractor>() {}.getType());
			            // Returning here leaves serverStatus empty, so onPostExecute takes the
			            // toast branch instead of filling the lists.
			            if(respObj.subContractor == null){
			            	return null;
			            }
			            
			            // The field and respObj.subContractor refer to the same object, so the
			            // Staff list assigned further down is what onPostExecute sees.
			            subcontractor = respObj.subContractor;
			            
			            // Clear memory of data
			            System.gc(); 
			            
			            // The staff request is sent only after Find succeeded, and it uses the
			            // same URL, key and site.
			            webService = new WebService(url + "/api/SubContractor/GetStaffList/");
			            // set the API KEY on the REST SERVICE CLIENT
			            webService.ApiKey = APIKey;
			            webService.site = SelectedSiteId;
			            GeneralRequest SubcontractorRequest = new GeneralRequest();
			            SubcontractorRequest.SubcontractorRowId = Long.valueOf(ROW_ID);
			            Response = webService.webInvoke("POST", SubcontractorRequest);
			            Log.d("SubContractor", Response);
			            if (Response.contains("File or directory not found")) {
	            			serverStatus = getString(R.string.no_server_communication);
	          				return null;
	            		}
			            
			            if(Response.equals("{}")){
			            	serverStatus = getString(R.string.no_server_communication);
	          				return null;
			            }
			            
			            // A body containing "status":400 gives an empty staff list rather than an
			            // error, so the staff tab shows no rows and the projects still load.
			            if(Response.contains("\"status\":400")){
		            		respObj.subContractor.Staff = new ArrayList<>();
		            	}else{
		            		ContractorStaffResponse contractorStaffResponse = gson.fromJson(Response, new TypeToken<ContractorStaffResponse>(){}.getType());
		            		// Only the data list of the wrapper response is kept.
		            		respObj.subContractor.Staff = contractorStaffResponse.data;
		            	}
			            
			            // Set last, so "OK" means both requests completed and parsed without
			            // throwing.
			            serverStatus = "OK";
					}
				}catch(Exception ex){
					// Any exception, including a parse failure or a null response string, ends up
					// as this single message.
					serverStatus = getString(R.string.invalid_server_response);
				}
				return null;
			}
			
			@Override
			public void onProgressUpdate(Integer... progress) {
	           // Only code 1 is published, from doInBackground once connectivity has been
	           // confirmed.
	           if(progress[0] == 1){
	            	dialog.setTitleText("Loading");
		            dialog.setContentText("Please wait...");
	            }
	        }
	}
	
	/**
	 * Loads the productions for one project of this subcontractor and lists them in a dialog.
	 */
	private class LoadProductions extends AsyncTask<String, Integer, Void> {
		final CustomAlertDialog dialog = new CustomAlertDialog(SubContractorsView.this, 5);
		List<Production> productions;

			@Override
		    protected void onPreExecute() {
		        dialog.setTitleText("Connecting to server");
	            dialog.setContentText("Please wait...");
	            dialog.setCancelable(false);
	            dialog.show();
		    }
		    
		    @Override
		    protected void onPostExecute(Void file_url) {
        		if(serverStatus.equals("OK")){
        			// A separate full-screen dialog opens on top of the progress dialog, which is
        			// dismissed at the end of this method.
        			final Dialog sDialog = new Dialog(SubContractorsView.this, android.R.style.Theme_DeviceDefault);
	            	sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            	View view = LayoutInflater.from(SubContractorsView.this).inflate(R.layout.dialog_select_list, null);

	            	TextView titleText = (TextView) view.findViewById(R.id.lblTitle);
	            	titleText.setText("Assigned Productions");
	            	
	            	ListView lstDialog = (ListView) view.findViewById(R.id.lstItems);
	            	if(productions != null){
	            		// Clicks reported by this adapter go through the same handleItem switch as
	            		// clicks on the main lists.
	            		SubProductionsAdapter mAdapter = new SubProductionsAdapter(SubContractorsView.this, productions, mClickListener);
	            		lstDialog.setAdapter(mAdapter);
	            	}
	            	
	            	sDialog.setContentView(view);
	            	// Unlike the progress dialog, this one can be closed with back.
	            	sDialog.setCancelable(true);
	            	sDialog.show();
        		}else{
    				Utils.ShowToast(SubContractorsView.this, serverStatus);
    			}
        		
	            if (dialog.isShowing()) {
	            	dialog.dismiss();
	            }
		    }
		    
		    @Override
			protected Void doInBackground(String... args) {
				
				try {
					ConnectivityManager connectivityManager = (ConnectivityManager) SubContractorsView.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (!activeNetInfo.isConnected() && (mobNetInfo == null || !mobNetInfo.isConnected())) {
						serverStatus = getString(R.string.no_internet_connection);
						return null;
					}else {
						publishProgress(1); // 1 means loading
						serverStatus = "";
						// The project id that handleItem passed to execute.
						String ProjectId = args[0];
						WebService webService;
			           	String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
			           	String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
			           	String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
			           	
			           	Gson gson = new GsonBuilder()
				            .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
				            .create();
			           	
			           	GeneralResponse respObj = new GeneralResponse();
			            
			            webService = new WebService(url + "/api/Project/GetSubContractorProductions/");
			            // set the API KEY on the REST SERVICE CLIENT
			            webService.ApiKey = APIKey;
			            webService.site = SelectedSiteId;
			            GeneralRequest SubcontractorRequest = new GeneralRequest();
			            SubcontractorRequest.ProjectId = Long.valueOf(ProjectId);
			            // The request carries both ids, so the server can limit the productions to
			            // this project and this subcontractor.
			            SubcontractorRequest.SubcontractorRowId = Long.valueOf(ROW_ID);
			            String Response = webService.webInvoke("POST", SubcontractorRequest);
			            if (Response.contains("File or directory not found")) {
	            			serverStatus = getString(R.string.no_server_communication);
	          				return null;
	            		}
			            
			            if(Response.equals("{}")){
			            	serverStatus = getString(R.string.no_server_communication);
	          				return null;
			            }
			            
			            // The body is expected to be a JSON array of productions; a JSON object or
			            // other shape throws and is caught below.
			            respObj.Productions = gson.fromJson(Response, new TypeToken<List<Production>>() {}.getType());
			            if(respObj.Productions == null){
			            	return null;
			            }
			            
			            // Copied into a new list that only this task holds, and that list is what
			            // onPostExecute hands to the adapter.
			            productions = new ArrayList<Production>();
			            productions.addAll(respObj.Productions);
			            
			            // Clear memory of data
			            System.gc(); 
			            
			            serverStatus = "OK";
					}
				}catch(Exception ex){
					serverStatus = getString(R.string.invalid_server_response);
				}
				return null;
			}
			
			@Override
			public void onProgressUpdate(Integer... progress) {
	           if(progress[0] == 1){
	            	dialog.setTitleText("Loading");
		            dialog.setContentText("Please wait...");
	            }
	        }
	}

	@Override
	public void onClick(View v) {
		// The two labels act as a two-tab switch: the tapped label gets the filled frame, its list
		// becomes visible and the other list is removed from the layout with GONE.
		if(v.getId() == R.id.lblProjects){
			lblProjects.setBackgroundResource(fillLeft);
			lblStaff.setBackgroundResource(unfillRight);
			lstProjects.setVisibility(View.VISIBLE);
			lstStaff.setVisibility(View.GONE);
		}else if(v.getId() == R.id.lblStaff){
			lblProjects.setBackgroundResource(unfillLeft);
			lblStaff.setBackgroundResource(fillRight);
			lstProjects.setVisibility(View.GONE);
			lstStaff.setVisibility(View.VISIBLE);
		}
	}
}
