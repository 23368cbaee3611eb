/*
 * Shows each subcontractor's name, total and share of the sum of all totals, and opens a
 * searchable details popup when the underlined name is tapped. A tap starts a
 * LoadKPISubcontractorsDetailsList task with the subcontractor id. That task shows a cancelable
 * loading dialog, checks Wi-Fi or mobile connectivity, sends a GET to the KPI details endpoint
 * with the server URL, API key and selected site read from DatabaseHelper, and parses the JSON
 * with Gson. Its result reaches onPostExecute only through the serverStatus string and the data
 * field.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.KPIResponse;
import com.valtarex.sync.KPISubcontractorsDetailsList;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

public class SubcontractorsAdapter extends ArrayAdapter<KPIResponse.GetKPISubcontractors.Response>
{
	DatabaseHelper dbHelper;
	Context context;
	List<KPIResponse.GetKPISubcontractors.Response> subcontractors;
	private final LayoutInflater mInflater;
	OnHandleClickListener mClickListener;
	/**
	 * The sum of every row's Total, computed once in the constructor; percentages are shares of
	 * this sum, and later changes to the list do not update it.
	 */
	long mMax = 0;

	public SubcontractorsAdapter(Context context, List<KPIResponse.GetKPISubcontractors.Response> subcontractors, OnHandleClickListener itemClickListener)
	{
        super(context, R.layout.datarow_subcontractor, subcontractors);
        this.context = context;
        this.subcontractors = subcontractors;
        this.mClickListener = itemClickListener;
        mInflater = LayoutInflater.from(context);
	    dbHelper = new DatabaseHelper(context);

		for (KPIResponse.GetKPISubcontractors.Response s : subcontractors)
		{
			mMax += s.Total;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
 	   	LayoutInflater inflater = (LayoutInflater) this.mInflater;
 	   	final View rowView = inflater.inflate(R.layout.datarow_subcontractor, parent, false);

 	   	// Get references to the views in the row
 	   	TextView lblColumn1  = rowView.findViewById(R.id.lblColumn1);
 	   	TextView lblColumn2  = rowView.findViewById(R.id.lblColumn2);
 	   	TextView lblColumn3  = rowView.findViewById(R.id.lblColumn3);

		// The underline spans the whole name, which is the part of the row wired to the details
		// click below.
		SpannableString content = new SpannableString(subcontractors.get(position).SubcontractorName);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		double d = subcontractors.get(position).Total;
		double max = mMax;
		// Share of the sum, rounded to a whole percent: totals 30, 50 and 20 give mMax 100, so the
		// 30 row shows 30 %; a total of 1 out of 3 shows 33 %. If every Total is 0, 0/0 is NaN and
		// Math.round returns 0, so each row shows 0 %.
		String strPercent = String.valueOf((int) Math.round((d * 100) / max));

		lblColumn1.setText(content);
		lblColumn2.setText(String.valueOf(subcontractors.get(position).Total));
		lblColumn3.setText(" ( " + strPercent + " % )");

  	    lblColumn1.setOnTouchListener(new TextViewTouchListener());

  	    lblColumn1.setOnClickListener(new View.OnClickListener(){
  	        public void onClick(View v) {
  				// The subcontractor id as a string becomes params[0] of the task and ends up in
  				// the SubContractorRowId query parameter; each tap starts a separate task.
  				String SubcontractorRowId = subcontractors.get(position).SubcontractorId.toString();
  				new LoadKPISubcontractorsDetailsList().execute(new String[]{SubcontractorRowId});
  	        }
  	     });

		return rowView;
	}

	private class LoadKPISubcontractorsDetailsList extends AsyncTask<String, Integer, Void>
	{
		/**
		 * Empty until doInBackground sets it; onPostExecute treats only the exact text "Sync
		 * Complete" as success and shows any other value as a toast.
		 */
		String serverStatus = "";
	    KPISubcontractorsDetailsList data;
	    /**
	     * Field initializers run when the task is constructed in the click handler, so the loading
	     * dialog and the first WebService exist before onPreExecute runs.
	     */
	    private final CustomAlertDialog dialog = new CustomAlertDialog(context, 5);
	    WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

	    @Override
	    protected void onPreExecute()
	    {
	        this.dialog.setTitleText("Loading");
	        this.dialog.setContentText("Please wait...");
	        this.dialog.setCancelable(true);
	        this.dialog.show();

	        dialog.setOnCancelListener(new Dialog.OnCancelListener()
          	{
				@Override
				public void onCancel(DialogInterface dialog)
				{
	                    // Cancelling closes the connections of whichever WebService doInBackground
	                    // last stored, replaces it with a fresh client and cancels the task; a
	                    // cancelled AsyncTask runs onCancelled instead of onPostExecute.
	                    webService.httpClient.getConnectionManager().closeExpiredConnections();
	                    webService.httpClient.getConnectionManager().shutdown();

					webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
					LoadKPISubcontractorsDetailsList.this.cancel(true);
				}
	        });
	    }

	    @Override
	    protected void onPostExecute(Void result)
	    {
	    	// Success needs the status marker, a parsed response and a non-null data list; a "Sync
	    	// Complete" response whose list is null shows neither popup nor toast.
	    	if (serverStatus.equals("Sync Complete"))
	    	{
	    		if (data != null)
	    		{
	    			if (data.data != null)
	    			{
	    		        final KPISubcontractorsDetailsListAdapter mAdapter = new KPISubcontractorsDetailsListAdapter(context, data.data);

	    		    	// Inside this block dialog means the new details popup; the loading dialog
	    		    	// field of the same name is dismissed further down.
	    		    	final Dialog dialog = new Dialog(context, R.style.TransparentProgressDialog);
	                  	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                  	dialog.setCancelable(true);
	                  	dialog.setOnCancelListener(null);

	            	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	               	    View rowView = inflater.inflate(R.layout.popup_details, null, true);

	                    TextView lblTitle = rowView.findViewById(R.id.lblTitle);
	                    lblTitle.setText("Subcontractor Details");

	            	    final SearchView search = rowView.findViewById(R.id.search);

	                    List<TextView> textViews = Utils.findChildrenByClass(search, TextView.class);

	                    // Both the text and the hint of the TextViews inside the SearchView are
	                    // turned white.
	                    for (TextView tv : textViews)
	                    {
	                        tv.setTextColor(0xFFFFFFFF);
	                        tv.setHintTextColor(0xFFFFFFFF);
	                    }

						// Both submit and every text change run the adapter's filter, so the list
						// narrows as the user types.
						search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
							@Override
							public boolean onQueryTextSubmit(String query) {
								mAdapter.getFilter().filter(query);
								return false;
							}

							@Override
							public boolean onQueryTextChange(String newText) {
								mAdapter.getFilter().filter(newText);
								return false;
							}
						});

	                    RecyclerView recyclerView = rowView.findViewById(R.id.recycler_view);
	                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
	                    recyclerView.setAdapter(mAdapter);

	                	dialog.setContentView(rowView);

	              	  	Utils.showFullScreen(dialog);
	    			}
	    		}
	    	}
	    	else
	    	{
				Utils.ShowToast(context, serverStatus);
	    	}

	    	// Runs after both success and failure, so the loading dialog closes whether the popup
	    	// or the toast was shown.
	    	if (dialog.isShowing())
	    	{
	    		dialog.dismiss();
	    	}

	    }

	    @Override
	  	public void onProgressUpdate(Integer... values)
	    {
	    	// Progress value 1 is published just before the request starts and restores the
	    	// loading text.
	    	if (values[0] == 1)
	        {
	        	dialog.setTitleText("Loading");
	        	dialog.setContentText("Please wait...");
	        }
	    }

	    @Override
	    protected Void doInBackground(String... params)
	    {
	        try
	        {
	        	// The request proceeds when Wi-Fi or mobile data is connected.
	        	// Otherwise the status reports no internet connection.
	        	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        	NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        	NetworkInfo info1 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	   			if ((info != null && info.isConnected()) || (info1 != null && info1.isConnected()))
	   			{
	   				serverStatus = "";

	                publishProgress(1);

	   				// The new client is also stored in webService so that the cancel handler
	   				// closes this request's connections rather than those of the client built at
	   				// construction.
	   				WebService ws = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/KPIDashboard/KPISubcontractorsDetailsList?SubContractorRowId=" + params[0]);
	   				webService = ws;

					String APIKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
					String SelectedSiteId = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

					ws.ApiKey = APIKey;
					ws.site = SelectedSiteId;

	                String input = ws.webInvoke("GET", APIKey);

					// A response containing the not-found text, or exactly "{}", is reported as no
					// server communication; any other text is parsed.
					if (input.contains("File or directory not found"))
					{
						serverStatus = context.getString(R.string.no_server_communication);
					}
					else if(input.equals("{}"))
					{
						serverStatus = context.getString(R.string.no_server_communication);
					}
					else
					{
                        Gson gson = new GsonBuilder()
                         .registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer())
                         .create();
						// This local data hides the field; only a non-null result is copied into
						// this.data, which onPostExecute reads, and Date fields go through
						// Utils.JsonDateDeserializer.
						KPISubcontractorsDetailsList data = gson.fromJson(input, new TypeToken<KPISubcontractorsDetailsList>(){}.getType());

	   					if (data == null)
	   					{
	   						serverStatus = "Error";
	   					}
	   					else
	   					{
		   					this.data = data;

		   					serverStatus = "Sync Complete";
	   					}
	   				}
	   			}
	   			else
	   			{
	   				serverStatus = context.getString(R.string.no_internet_connection);
	   			}

	        }
	        catch (Exception e)
	        {
			  		// Any exception from the connectivity check, the request or the JSON parsing
			  		// ends here, so serverStatus still holds a message for onPostExecute.
			  		serverStatus = context.getString(R.string.invalid_server_response);
	        }
	        return null;
	    }


	}
}
