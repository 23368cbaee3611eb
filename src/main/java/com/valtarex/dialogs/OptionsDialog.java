/*
 * Shows a popup filter dialog for choosing a foreman or sub-contractor, a member category, a trade
 * and a grade, and stores the choices as settings through DatabaseHelper. create reads the current
 * settings, places the layout in a MenuDialog and starts LoadDefaults. LoadDefaults gathers
 * foremen, sub-contractors, trades and grades from local repositories or, in sync mode, partly
 * from the server, and BindListBoxes then fills the spinners with an "All" entry first. Touching
 * the category field runs LoadCategories, which may refresh stored categories before
 * BuildMemberCategoryTree shows them as a tree; cancelling that tree dialog passes the node in
 * sharedRespository.view to onClickCheckBox. Each spinner keeps its chosen id in its view tag, and
 * the Set button copies the tags into settings with SetValue, using "-1" for no filter, then
 * notifies the OnHandleClickListener.
 */
package com.valtarex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.valtarex.adapters.ForemanAdapter;
import com.valtarex.adapters.GradeSpinnerAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.SubContractorSpinnerAdapter;
import com.valtarex.adapters.TradeAdapter;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.GradeRepository;
import com.valtarex.db.ManagerRepository;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.TradeRepository;
import com.valtarex.people.R;
import com.valtarex.sort.SortForemanName;
import com.valtarex.sort.SortSubcontractorName;
import com.valtarex.sync.Contractor;
import com.valtarex.sync.Foreman;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Grade;
import com.valtarex.sync.MemberCategory;
import com.valtarex.sync.Trade;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;
import com.valtarex.views.SearchableSpinner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.SimpleStandardAdapter;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Each create call rebuilds the repositories, views and MenuDialog, and every later callback and
 * task works through the fields below.
 */
public class OptionsDialog {
	Context context;
	public MenuDialog menu;
	Typeface font;
	DatabaseHelper dbHelper;
	/**
	 * Given in the constructor and never replaced here; it receives handleItem with code 1043 and
	 * an empty list once Set has saved the filters.
	 */
	OnHandleClickListener mClickListener;
	int ColorRed,ColorOrange,ColorYellow,ColorGreen;
	
	MemberCategoryRepository memberCategoryRepo;
	TradeRepository tradeRepo;
	GradeRepository gradeRepo;
	SubcontractorRepository subContractorRepo;
	AssignedPersonRepository personRepo;
	ManagerRepository managerRepo;
	
	LinearLayout layoutTrade, layoutGrade,layoutForeman,layoutCategory,layoutSubContractor;
	SearchableSpinner spForeman,spSubContractor,spTrade,spGrade;
	Button btnClearMemberCategory,btnClearForeman,btnClearTrade,btnClearGrade,btnClearSubContractor;
	EditText txtMemberCategory;
	ToggleButton tgBtnSelect; 
	
	/**
	 * Filter ids read from settings in create; "-1" stands for "All" in each of them, both when
	 * read here and when SetValue writes them back.
	 */
	String CategoryId,ForemanId,SubContractorId,TradeId,GradeId;
	/**
	 * Parallel lists filled by BuildMemberCategoryTree in depth-first order: tempList holds each
	 * node's depth as text, ListIds its category id and ListData its name, so index i in all three
	 * is the same node.
	 */
	ArrayList<String> ListIds, ListData, tempList;
	
	public OptionsDialog(OnHandleClickListener mClickListener)
	{
		this.mClickListener = mClickListener;
	}
	
	/**
	 * The context is cast to Activity here and again when the tree is shown, so it must be one;
	 * source anchors the popup's position. Settings are read first because BindListBoxes, run
	 * later from LoadDefaults, compares them against "-1".
	 */
	public void create(Context context, View source) {
		this.context = context;
		ColorRed=context.getResources().getColor(R.color.error_stroke_color);
		ColorOrange=context.getResources().getColor(R.color.labelhighlight);
		ColorYellow=context.getResources().getColor(R.color.yellow);
		ColorGreen=context.getResources().getColor(R.color.greenyellow);
		
		// All repositories share this one helper, which also holds the filter settings read and
		// written by this class.
		dbHelper = new DatabaseHelper(context);
		memberCategoryRepo = new MemberCategoryRepository(dbHelper);
		tradeRepo = new TradeRepository(dbHelper);
		gradeRepo = new GradeRepository(dbHelper);
		subContractorRepo = new SubcontractorRepository(dbHelper);
		managerRepo= new ManagerRepository(dbHelper);
        personRepo= new AssignedPersonRepository(dbHelper);
        
        ForemanId = dbHelper.getValue(SettingKey.ForemanId);
        SubContractorId = dbHelper.getValue(SettingKey.SubContractorId);
        CategoryId = dbHelper.getValue(SettingKey.CategoryId);
        TradeId = dbHelper.getValue(SettingKey.TradeId);
        GradeId = dbHelper.getValue(SettingKey.GradeId);
        
		final View _view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_options, null);
		font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
		
		final Button btnCancel = (Button)_view.findViewById(R.id.btnCancel);
		btnCancel.setTypeface(font);
		Utils.SpanButton(btnCancel);
		// Cancel only closes the popup; nothing is written to settings and the listener is not
		// called.
		btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });
		final Button btnSet = (Button)_view.findViewById(R.id.btnSet);
		btnSet.setTypeface(font);
		Utils.SpanButton(btnSet);
		btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// In sub-contractor mode a real sub-contractor is required: a null tag means
            	// nothing was picked or restored since binding, and "-1" is the id of the "All"
            	// placeholder, so both keep the popup open with a toast.
            	if(tgBtnSelect.isChecked()){
            		if(spSubContractor.getTag()==null)
            		{
            			Utils.ShowToast(context, "Please select a sub-contractor!");
            		}
            		else if(spSubContractor.getTag().toString().equals("-1"))
            		{
            			Utils.ShowToast(context, "Please select a sub-contractor!");
            		}
            		else
            		{
            			// SetValue runs before handleItem, so the settings are already written
            			// when the listener is called.
            			menu.dismiss();
            			SetValue();
            			mClickListener.handleItem(1043,new ArrayList<String>());
            		}
                }else{
                	// Foreman mode needs no check, since SetValue writes "-1" when no foreman is
                	// chosen.
                	menu.dismiss();
                	SetValue();
                	mClickListener.handleItem(1043,new ArrayList<String>());
                }
            }
        });
		
		txtMemberCategory=(EditText)_view.findViewById(R.id.txtMemberCategory);
		// Returning true consumes every touch, so the field acts as a button and takes no typed
		// input; each ACTION_DOWN starts a new LoadCategories run, which ends with the tree
		// dialog.
		txtMemberCategory.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            final int action = event.getAction();
	            switch (v.getId()) {
	            case R.id.txtMemberCategory:
	                if (action == MotionEvent.ACTION_DOWN) 
	                {
	                	new LoadCategories().execute();
	                }
	                break;
	            default:
	                break;
	            }
	            return true;
	        }
		});
		spForeman=(SearchableSpinner)_view.findViewById(R.id.spForeman);
		spSubContractor=(SearchableSpinner)_view.findViewById(R.id.spSubContractor);
		spTrade=(SearchableSpinner)_view.findViewById(R.id.spTrade);
		spGrade=(SearchableSpinner)_view.findViewById(R.id.spGrade);
		
		btnClearForeman=(Button)_view.findViewById(R.id.btnClearForeman);
		btnClearForeman.setOnClickListener(mOnlickListener);
		btnClearMemberCategory=(Button)_view.findViewById(R.id.btnClearMemberCategory);
		btnClearMemberCategory.setOnClickListener(mOnlickListener);
		btnClearSubContractor=(Button)_view.findViewById(R.id.btnClearSubContractor);
		btnClearSubContractor.setOnClickListener(mOnlickListener);
		btnClearTrade=(Button)_view.findViewById(R.id.btnClearTrade);
		btnClearTrade.setOnClickListener(mOnlickListener);
		btnClearGrade=(Button)_view.findViewById(R.id.btnClearGrade);
		btnClearGrade.setOnClickListener(mOnlickListener);
		
		layoutForeman=(LinearLayout)_view.findViewById(R.id.layoutForeman);
		layoutCategory=(LinearLayout)_view.findViewById(R.id.layoutCategory);
		layoutSubContractor=(LinearLayout)_view.findViewById(R.id.layoutSubContractor);
		layoutTrade=(LinearLayout)_view.findViewById(R.id.layoutTrade);
		layoutGrade=(LinearLayout)_view.findViewById(R.id.layoutGrade);
		
		tgBtnSelect=(ToggleButton)_view.findViewById(R.id.tgBtnSelect);
		// SELECT_TYPE is applied before the listener is attached; the setChecked calls further
		// down run with the listener in place and update SELECT_TYPE when the state changes.
		tgBtnSelect.setChecked(SELECT_TYPE);
		tgBtnSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SELECT_TYPE = tgBtnSelect.isChecked();				
				layoutForeman.setVisibility(SELECT_TYPE? View.GONE: View.VISIBLE);
				layoutSubContractor.setVisibility(SELECT_TYPE? View.VISIBLE: View.GONE);
		    }
		});
		
		// A stored category id other than "-1" restores its saved name as text and the id as tag,
		// which SetValue later reads back.
		if(CategoryId.equals("-1"))
		{
			txtMemberCategory.setText("All");
			txtMemberCategory.setTag(null);
		}
		else
		{
			txtMemberCategory.setText(dbHelper.getValue(SettingKey.CategoryName));
			txtMemberCategory.setTag(CategoryId);
			btnClearMemberCategory.setVisibility(View.VISIBLE);
		}
		
		// The mode follows the stored settings. For example, a stored sub-contractor id of "15"
		// checks the toggle, the listener sets SELECT_TYPE to true, and the foreman row is hidden.
		if(SubContractorId.equals("-1"))
		{
			tgBtnSelect.setChecked(false);
		}
		else
		{
			tgBtnSelect.setChecked(true);
		}
		
		// Applied again because setChecked fires the listener only on a change; when the toggle
		// already matched, these lines still bring the rows in line with SELECT_TYPE.
		layoutForeman.setVisibility(SELECT_TYPE? View.GONE: View.VISIBLE);
		layoutSubContractor.setVisibility(SELECT_TYPE? View.VISIBLE: View.GONE);
		
		_view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
		// The popup is shown before LoadDefaults starts, so the spinners stay empty until
		// BindListBoxes fills them.
		menu = new MenuDialog(context);
		menu.setLayout(_view)
				.setBackgroundColor(context.getResources().getColor(R.color.gray))
				.setLocationByAttachedView(source)
				.setGravity(1)
				.setAnimationAlphaShow(1000, 0.3f, 1.0f)
				.setAnimationAlphaDismiss(500, 1.0f, 0.0f)
				.setTouchOutsideDismiss(true).setMatchParent(true)
				.setMarginLeftAndRight(24, 24)
				.setOutsideColor(context.getResources().getColor(R.color.background_color_dimmed)).show();
		
		new LoadDefaults().execute();
	}

	
	/**
	 * Each clear button resets one filter and hides itself: the category field goes back to "All"
	 * with no tag, and each spinner goes back to position 0, which holds the "All" placeholder
	 * with id -1.
	 */
	View.OnClickListener mOnlickListener = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v) {
	    	if(v.getId()==R.id.btnClearMemberCategory)
	        {
	    		txtMemberCategory.setText("All");
	        	txtMemberCategory.setTag(null);
	        	btnClearMemberCategory.setVisibility(View.GONE);
	        }else if(v.getId()==R.id.btnClearForeman)
	        {
	        	spForeman.setSelection(0);	        	
	        	btnClearForeman.setVisibility(View.GONE);
	        }else if(v.getId()== R.id.btnClearSubContractor)
	        {
	        	spSubContractor.setSelection(0);
	        	btnClearSubContractor.setVisibility(View.GONE);
	        }else if(v.getId()==R.id.btnClearTrade)
	        {
	        	spTrade.setSelection(0);
	        	btnClearTrade.setVisibility(View.GONE);
	        }else if(v.getId()==R.id.btnClearGrade)
	        {
	        	spGrade.setSelection(0);
	        	btnClearGrade.setVisibility(View.GONE);
	        }
	    }
	};
	
	/**
	 * Loads the four spinner lists on a background thread behind a non-cancelable progress dialog.
	 * serverStatus doubles as the result: only "Sync Complete" leads to BindListBoxes, and any
	 * other text is shown as a toast.
	 */
	private class LoadDefaults extends AsyncTask<Void, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(context, 5);
		String serverStatus = "";
		List<Trade> trades;
		List<Grade> grades;
		List<Contractor> subcontractors;
		List<Foreman> managers;
		
		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Loading");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (serverStatus.equals("Sync Complete"))
			{
				BindListBoxes(managers, subcontractors, trades, grades);
			} 
			else
				Utils.ShowToast(context, serverStatus);

			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				trades = new ArrayList<Trade>();
				grades = new ArrayList<Grade>();
				subcontractors = new ArrayList<Contractor>();
				managers= new ArrayList<Foreman>();
				
				// With sync mode off, all four lists come from the local database and no network
				// request is made.
				if(!(Boolean) Utils.GetSyncMode(dbHelper))
				{	
					trades.addAll(tradeRepo.SelectAll());
					grades.addAll(gradeRepo.SelectAll());
					subcontractors.addAll(subContractorRepo.SelectAll());
					managers.addAll(managerRepo.SelectAllForeman());		
					
					serverStatus = "Sync Complete";
					return null;
				}
					
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// Either Wi-Fi or mobile must be connected.
				if(wifiInfo.isConnected() || (mobileInfo != null && mobileInfo.isConnected())) 
				{//available
					serverStatus = "";
					publishProgress(1);
					
					// Posts an empty GeneralRequest, with the stored API key and selected site, to
					// the pageLoad endpoint under the stored server URL.
					WebService service = new WebService(
							dbHelper.getValue(SettingKey.ServerURL)	+ "/api/membermaster/pageLoad/");
					
					String ApiKey = dbHelper.getValue(SettingKey.APIKey);
					String site = dbHelper.getValue(SettingKey.SelectedSiteId);
					service.ApiKey = ApiKey;
					service.site = site;
					String json = service.webInvoke("POST", new GeneralRequest());

					// A body containing this text, or one equal to "{}", is reported as no contact
					// with the server.
					if(json.contains("File or directory not found"))
					{
						serverStatus = context.getString(R.string.no_server_communication);
						return null;
					}
					if(json.equals("{}") ){
						serverStatus = context.getString(R.string.no_server_communication);
						return null;
					}
					// Any status other than 200 stores the server message with a "*" prefix; for
					// example, status 401 with message "Invalid key" gives the toast "*Invalid
					// key".
					Type type = new TypeToken<GeneralResponse>() {}.getType();
					GeneralResponse result = new Gson().fromJson(json, type);
					if(result.status!=200){
						serverStatus = "*"+ result.message;
						return null;
					}
					else
					{
						publishProgress(2);		
						
						// Trades still come from the local repository in sync mode, and this
						// assignment replaces the list instead of adding to it; grades,
						// contractors and managers come from the response, and a missing or empty
						// array leaves that list empty.
						trades = tradeRepo.SelectAll();
						
						if(result.grades!=null && result.grades.size()!=0)
					    	grades.addAll(result.grades);
						if(result.contractor!=null && result.contractor.size()!=0)
					    	subcontractors.addAll(result.contractor);
						if(result.managers!=null && result.managers.size()!=0)
							managers.addAll(result.managers);
						
						System.gc();
						serverStatus = "Sync Complete";
					}
				}
					else
					{
						//not available
						serverStatus = context.getString(R.string.no_internet_connection);
					}
			}
			catch (Exception e)
			{
				// Any exception thrown in the steps above, such as a failed parse, ends with the
				// invalid-response message and no binding.
				serverStatus = context.getString(R.string.invalid_server_response);
			}
		return null;

	}

		@Override
		public void onProgressUpdate(Integer... progress)
		{
			// Stage 1 is reported while the request is being made, stage 2 after a 200 response.
			if(progress[0]==1)
			{
				dialog.setTitleText("Loading");
				dialog.setContentText("Please wait...");
			}
			else if(progress[0]==2){
				dialog.setTitleText("Updating");
				dialog.setContentText("Defaults...");
			}
		}
	}
	
	/**
	 * Refreshes the stored member categories before the tree is built. Outside sync mode it
	 * reports success without a request, so the tree comes from whatever the local table already
	 * holds.
	 */
	private class LoadCategories extends AsyncTask<Void, Integer, Void> {

		private final CustomAlertDialog dialog = new CustomAlertDialog(
				context, 5);
		String serverStatus = "";

		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Loading");
			dialog.setContentText("Please wait...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (serverStatus.equals("Sync Complete")) {
				new BuildMemberCategoryTree().execute();
			} else
				Utils.ShowToast(context, serverStatus);

			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				if((Boolean) Utils.GetSyncMode(dbHelper))
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifiInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mobileInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					
					if (wifiInfo.isConnected() || (mobileInfo != null && mobileInfo.isConnected())) 
					{
						serverStatus = "";
						publishProgress(1);
	
						WebService service = new WebService(dbHelper
								.getValue(SettingKey.ServerURL)
								+ "/api/MemberMaster/GetMemberTypes/");
						
						String ApiKey = dbHelper.getValue(SettingKey.APIKey);
						String site = dbHelper.getValue(SettingKey.SelectedSiteId);
						service.ApiKey = ApiKey;
						service.site = site;
	
						String json = service.webInvoke("POST",
								new GeneralRequest());
						if (json.contains("File or directory not found")) {
							serverStatus = context
									.getString(R.string.no_server_communication);
							return null;
						}
						if (json.equals("{}") ){
							serverStatus = context
									.getString(R.string.no_server_communication);
							return null;
						}
	
						Type type = new TypeToken<GeneralResponse>() {
						}.getType();
						GeneralResponse result = new Gson().fromJson(json, type);
						if (result.status != 200) {
							// As in LoadDefaults, the server message is prefixed with "*" and
							// shown as a toast.
							serverStatus = "*"+ result.message;
							return null;
						} 
						else 
						{
							// The local table is cleared and refilled only when the response
							// carries at least one item type; a missing or empty list keeps the
							// old rows and still counts as success.
							if(result.itemTypes!=null && result.itemTypes.ItemTypes.size()!=0)
							{
								publishProgress(2);
								memberCategoryRepo.Delete();
							    memberCategoryRepo.Create(result.itemTypes.ItemTypes);
							}
							serverStatus = "Sync Complete";
						}
					}
					else
						serverStatus = context.getString(R.string.no_internet_connection);

				}
				else
				{
					serverStatus = "Sync Complete";
				}

			} catch (Exception e) {
				serverStatus = context.getString(R.string.invalid_server_response);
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
				dialog.setContentText("Member Categories...");
			}
		}
	}
	
	/**
	 * Reads the stored categories into the three parallel lists on a background thread, then
	 * builds a tree from them and shows it in an AlertDialog. It also listens for that dialog's
	 * cancel, the step that applies a pick in this class.
	 */
	private class BuildMemberCategoryTree extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener
	{
		private final CustomAlertDialog dialog = new CustomAlertDialog(context, 5);
		@Override
		protected void onPreExecute() {
			dialog.setTitleText("Loading...");
			dialog.setContentText("Asset Types");
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Tree node ids are list indexes 0..n-1 as Long and each level comes from tempList, so
			// nodes are added in the same depth-first order they were collected. depth ends as the
			// largest level: for levels 0, 1, 2, 0 it is 2, and the adapter is given 3 levels.
			manager = new InMemoryTreeStateManager<Long>();
	        final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
	        int depth = 0;
	        int index=0;
	        for(String _item:tempList)
	        {
	        	treeBuilder.sequentiallyAddNextNode(Long.valueOf(index++), Integer.valueOf(_item));
	        	if(Integer.valueOf(_item)>depth)
	        		depth=Integer.valueOf(_item);
	        }					      	
			 
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			final View contact = layoutInflater.inflate(R.layout.tree_view, null, false);
			treeView = (TreeViewList) contact.findViewById(R.id.mainTreeView);
			builder.setView(contact);
			builder.create();
			builder.setOnCancelListener(this);
			
			// show both creates and displays the dialog; the adapter gets this dialog, the shared
			// selected set and the parallel id and name lists.
			pwDialog = builder.show();
			
			// Setup the adapter
			simpleAdapter = new SimpleStandardAdapter((Activity) context,pwDialog, selected, manager, depth+1, ListIds, ListData);
			treeView.setAdapter(simpleAdapter);
			treeView.setCollapsible(true);
			// Collapsing from the null root leaves only the top-level categories visible at first.
			manager.collapseChildren(null);
			
			if(dialog.isShowing())
				dialog.dismiss();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Cleared first, so unless the view is set again before the tree dialog is cancelled,
			// onClickCheckBox receives null and returns without change.
			sharedRespository.view = null;
			ListIds = new ArrayList<String>();
			ListData= new ArrayList<String>();
			tempList= new ArrayList<String>();
			
			//Without root-level categories, fall back to the parent of the first stored category
			List<MemberCategory> mc_list;
			// Top-level categories are those with parent id "0".
			String topParent="0";
			mc_list = memberCategoryRepo.getMemberCategoryByParentID(topParent);
			if(mc_list.size()==0)		
			{
				Cursor cc = memberCategoryRepo.getAllMemberCategories();
				if(cc.getCount()!=0)
				{
					cc.moveToFirst();
					// Column index 2 of the first row is taken as the parent id; with no rows
					// topParent stays "0" and the tree is empty.
					topParent = cc.getString(2);	
				}				
				cc.close();
			}
			
			List<MemberCategory> categoriesList = memberCategoryRepo.getMemberCategoryByParentID(topParent);
			
			// Each top-level entry is added at depth 0 and followed at once by its descendants.
			// For root 5 with child 7 and grandchild 9, plus a second root 6, the depths become 0,
			// 1, 2, 0 and the ids 5, 7, 9, 6.
			for(MemberCategory _item: categoriesList)
			{
				tempList.add(String.valueOf(0));
				ListIds.add(String.valueOf(_item.id));
				ListData.add(_item.name);
				PopulateAssetTypeTree(String.valueOf(_item.id),0);
			}
			System.gc();
			return null;
		}
		
		@Override
		public void onProgressUpdate(Integer... progress){}

		/**
		 * Cancelling the tree dialog applies the node held in sharedRespository.view to the
		 * category field.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			onClickCheckBox(sharedRespository.view);
		}
	}
	
	/**
	 * Recursively appends every descendant of parentId one level deeper than depth, each child
	 * followed at once by its own subtree; recursion stops at a category with no children.
	 */
	public void PopulateAssetTypeTree(String parentId, int depth)
	{
		int _depth = depth+1;
		List<MemberCategory> categoriesList = memberCategoryRepo.getMemberCategoryByParentID(parentId);
		for(MemberCategory _item: categoriesList)
		{
			tempList.add(String.valueOf(_depth));
			ListIds.add(String.valueOf(_item.id));
			ListData.add(_item.name);
			PopulateAssetTypeTree(String.valueOf(_item.id), _depth);
		}
	}
	/**
	 * Passed to the tree adapter each time the tree is shown; this class only creates it.
	 */
	private final Set<Long> selected = new HashSet<Long>();
	private TreeViewList treeView;
	private TreeStateManager<Long> manager = null;
	private SimpleStandardAdapter simpleAdapter;
	AlertDialog pwDialog;
	/**
	 * True means sub-contractor mode and false foreman mode; the toggle listener keeps it in step
	 * with tgBtnSelect.
	 */
	public boolean SELECT_TYPE = false;
	boolean init=true;
	
	/**
	 * The view's tag must be a SimpleStandardAdapter.NodeInfo: its name becomes the field text and
	 * its id the field tag, which SetValue saves as the category id. A null view returns at once.
	 */
	public void onClickCheckBox(View v) 
	{	
		if(v==null)
			return;
		
		final SimpleStandardAdapter.NodeInfo info = (SimpleStandardAdapter.NodeInfo) v.getTag();
        pwDialog.dismiss();
    	txtMemberCategory.setText(info.name);
	    txtMemberCategory.setTag(info.id); 
	    btnClearMemberCategory.setVisibility(View.VISIBLE);
	    
	}
	
	/**
	 * Runs on the UI thread from LoadDefaults.onPostExecute. Foremen and sub-contractors are
	 * sorted by name after sharedRespository.sortAsc is set to true, while trades and grades keep
	 * their order. Each spinner gets an "All" placeholder with id -1 at position 0, so list
	 * position i+1 holds input item i.
	 */
	void BindListBoxes(List<Foreman> managers,List<Contractor> subcontractors,List<Trade> trades,List<Grade> grades)
	{
		sharedRespository.sortAsc=true;
		Collections.sort(managers,new SortForemanName());
		Collections.sort(subcontractors,new SortSubcontractorName());
		
		List<Foreman> tempList = new ArrayList<Foreman>();
        
        Foreman manager=new Foreman();
        manager.RowId=-1l;
        manager.FullName="All";
        tempList.add(manager);
        
        tempList.addAll(managers);
        
        final ForemanAdapter foremanAdapter = new ForemanAdapter(context, android.R.layout.simple_spinner_item,tempList);
        spForeman.setAdapter(foremanAdapter);
        spForeman.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				
				// While the adapter's init flag is set the callback only clears it, so the
				// selection reported after setAdapter neither sets the tag nor shows the clear
				// button; later picks store the row id in the tag and the position in the adapter.
				if(foremanAdapter.init)
				{
					foremanAdapter.init=false;
				}
				else
				{
					foremanAdapter.selected=position;
					Foreman item = foremanAdapter.getItem(position);
					spForeman.setTag(item.RowId);
					btnClearForeman.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
        
        // A stored foreman id is restored: getItemPosition finds its position, and the tag gets
        // the stored string, so SetValue writes it back unchanged if nothing else is picked.
        if(!ForemanId.equals("-1"))
        {
        	foremanAdapter.selected=foremanAdapter.getItemPosition(ForemanId);
        	spForeman.setSelection(foremanAdapter.selected);
        	spForeman.setTag(ForemanId);
        	btnClearForeman.setVisibility(View.VISIBLE);
        }
        
        List<Contractor> contractorItems = new ArrayList<Contractor>();
        Contractor contractorPlaceholder= new Contractor();
        contractorPlaceholder.RowId=-1l;
        contractorPlaceholder.ContractorName="All";
        contractorItems.add(contractorPlaceholder);
        contractorItems.addAll(subcontractors);
        
        final SubContractorSpinnerAdapter subcontractorAdapter = new SubContractorSpinnerAdapter(context, android.R.layout.simple_spinner_item, contractorItems);
        spSubContractor.setAdapter(subcontractorAdapter);
        spSubContractor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Same init handling as the foreman spinner.
				if(subcontractorAdapter.init)
				{
					subcontractorAdapter.init=false;
				}
				else
				{
					subcontractorAdapter.selected=position;
					Contractor item = subcontractorAdapter.getItem(position);
					
					spSubContractor.setTag(item.RowId);
					btnClearSubContractor.setVisibility(View.VISIBLE);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
        // Same restore as for foremen, using the stored sub-contractor id.
        if(!SubContractorId.equals("-1"))
        {
        	subcontractorAdapter.selected=subcontractorAdapter.getItemPosition(SubContractorId);
        	spSubContractor.setSelection(subcontractorAdapter.selected);
        	spSubContractor.setTag(SubContractorId);
        	btnClearSubContractor.setVisibility(View.VISIBLE);
        }
        
        List<Trade> tradeItems = new ArrayList<Trade>();
        Trade tradePlaceholder= new Trade();
        tradePlaceholder.Id=-1l;
        tradePlaceholder.Value="All";
        tradeItems.add(tradePlaceholder);
        tradeItems.addAll(trades);
        
        final TradeAdapter tradeAdapter= new TradeAdapter(context,android.R.layout.simple_spinner_item, tradeItems); 
        spTrade.setAdapter(tradeAdapter);
        spTrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				
				if(tradeAdapter.init)
				{
					tradeAdapter.init=false;
				}
				else
				{
					tradeAdapter.selected=position;
					Trade item = tradeAdapter.getItem(position);
					spTrade.setTag(item.Id);
					btnClearTrade.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
        // Same restore for the stored trade id.
        if(!TradeId.equals("-1"))
        {
        	tradeAdapter.selected=tradeAdapter.getItemPosition(TradeId);
        	spTrade.setSelection(tradeAdapter.selected);
        	spTrade.setTag(TradeId);
        	btnClearTrade.setVisibility(View.VISIBLE);
        }
        
        List<Grade> gradeItems = new ArrayList<Grade>();
        Grade gradePlaceholder= new Grade();
        // Grade ids are strings, unlike the Long ids of the other placeholders, so this spinner's
        // tag holds a String.
        gradePlaceholder.RowId="-1";
        gradePlaceholder.GradeName="All";
        gradeItems.add(gradePlaceholder);
        gradeItems.addAll(grades);
        
        final GradeSpinnerAdapter gradeAdapter = new GradeSpinnerAdapter(context, android.R.layout.simple_spinner_item, gradeItems);
        spGrade.setAdapter(gradeAdapter);
        spGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				if(gradeAdapter.init)
				{
					gradeAdapter.init=false;
				}
				else
				{
					gradeAdapter.selected=position;
					Grade item = gradeAdapter.getItem(position);
					spGrade.setTag(item.RowId);
					btnClearGrade.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
        // Same restore for the stored grade id.
        if(!GradeId.equals("-1"))
        {
        	gradeAdapter.selected=gradeAdapter.getItemPosition(GradeId);
        	spGrade.setSelection(gradeAdapter.selected);
        	spGrade.setTag(GradeId);
        	btnClearGrade.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Writes the dialog's choices into settings. The modes exclude each other: sub-contractor mode
	 * resets ForemanId to "-1" and foreman mode resets SubContractorId, so at most one holds a
	 * real id. Names are written only alongside a real id; choosing "All" writes "-1" and leaves
	 * the old name stored.
	 */
	void SetValue()
	{	
		if(tgBtnSelect.isChecked())
		{
			dbHelper.setValue(SettingKey.ForemanId, "-1");
			// Relies on the Set button's check that the tag is neither null nor "-1" in this mode.
			dbHelper.setValue(SettingKey.SubContractorId, spSubContractor.getTag().toString());
			Contractor item = (Contractor)spSubContractor.getSelectedItem();
			dbHelper.setValue(SettingKey.SubContractorName, item.ContractorName);
		}else{
			
			dbHelper.setValue(SettingKey.SubContractorId, "-1");
			
			// A null tag means the spinner was neither picked nor restored since binding; both it
			// and "-1" store "All".
			if(spForeman.getTag()!=null && !spForeman.getTag().toString().equals("-1"))
	        {
	        	dbHelper.setValue(SettingKey.ForemanId, spForeman.getTag().toString());
	        	Foreman item = (Foreman)spForeman.getSelectedItem();
				dbHelper.setValue(SettingKey.ForemanName, item.FullName);
	        }else{
	        	dbHelper.setValue(SettingKey.ForemanId, "-1");
	        }
		}
		
		// The tag is either the stored category id or the id of a picked tree node; no tag means
		// "All".
		if(txtMemberCategory.getTag()!=null)
		{
			dbHelper.setValue(SettingKey.CategoryId, txtMemberCategory.getTag().toString());
			dbHelper.setValue(SettingKey.CategoryName, txtMemberCategory.getText().toString());
		}
		else{
        	dbHelper.setValue(SettingKey.CategoryId, "-1");
        }
        
        if(spTrade.getTag()!=null && !spTrade.getTag().toString().equals("-1"))
        {
        	dbHelper.setValue(SettingKey.TradeId, spTrade.getTag().toString());
        	Trade item = (Trade)spTrade.getSelectedItem();
			dbHelper.setValue(SettingKey.TradeName, item.Value);
        }else{
        	dbHelper.setValue(SettingKey.TradeId, "-1");
        }
        if(spGrade.getTag()!=null && !spGrade.getTag().toString().equals("-1"))
        {
        	dbHelper.setValue(SettingKey.GradeId, spGrade.getTag().toString());
        	Grade item = (Grade)spGrade.getSelectedItem();
			dbHelper.setValue(SettingKey.GradeName, item.GradeName);
        }else{
        	dbHelper.setValue(SettingKey.GradeId, "-1");
        }
	}	
}
