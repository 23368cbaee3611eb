/*
 * Shows the managers assigned to one project, work package or task, and lets the user add or
 * remove them. The VIEW and VIEW_ID intent extras pick the record. onCreate loads that record,
 * fills the heading labels, keeps its status name and then starts LoadManagers. LoadManagers runs
 * in the background: at most one add or remove call, then a fetch, with all network work skipped
 * when sync mode is off. On "OK", ReBind redraws the list from the local repository. Add and
 * remove requests arrive through mClickListener, which is given to both the selection dialog and
 * the list adapter, and isClosed refuses them when the status name is "Closed".
 */
package com.valtarex.people;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.AssignedManagerAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AddAssignedManagers;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.GetAssignedManagers;
import com.valtarex.apis.RemoveAssignedManagers;
import com.valtarex.db.AssignedManagerRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.dialogs.SelectManagerDialog;
import com.valtarex.sync.Production;
import com.valtarex.sync.Project;
import com.valtarex.sync.Task;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AssignedManagers extends BaseActivity implements View.OnClickListener
{
    TextView lblProject;
    TextView lblWorkPackage;
    TextView lblTask;
    TextView lblMessage;
    LinearLayout layoutActions;
    Button btnRefresh;
    Button btnAdd;
    ListView lstManagers;
    
    /**
     * VIEW names the kind of record and is matched by substring; VIEW_ID is the row id passed to
     * the repositories and web calls; ID receives a project row id while the heading is built.
     */
    String ID, VIEW, VIEW_ID;

    /**
     * Starts empty, so isClosed allows changes unless a loaded record sets it to "Closed".
     */
    String mStatusName = "";
    String serverStatus;

    DatabaseHelper dbHelper;
    ProjectRepository projectRepo;
    ProductionRepository productionRepo;
    TaskRepository taskRepo;
    AssignedManagerRepository managerRepo;
    StatusRepository statusRepo;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_assigned_managers);
        
        ExceptionHandler.Set(this);
        
        dbHelper = new DatabaseHelper(this);
        projectRepo = new ProjectRepository(dbHelper);
        productionRepo = new ProductionRepository(dbHelper);
        taskRepo = new TaskRepository(dbHelper);
        managerRepo = new AssignedManagerRepository(dbHelper);
        statusRepo = new StatusRepository(dbHelper);
        
        lblProject = (TextView)findViewById(R.id.lblProject);
        lblWorkPackage = (TextView)findViewById(R.id.lblWorkPackage);
        lblTask = (TextView)findViewById(R.id.lblTask);
        lblMessage = (TextView)findViewById(R.id.lblMessage);
        layoutActions = (LinearLayout)findViewById(R.id.layoutActions);
        
        btnRefresh = (Button)findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        lstManagers = (ListView)findViewById(R.id.lstManagers);
        
        // With sync mode off, the refresh button and the add actions are hidden, and LoadManagers
        // only redraws local rows.
        if (!Utils.GetSyncMode(dbHelper)) {
            btnRefresh.setVisibility(View.GONE);
            layoutActions.setVisibility(View.GONE);
        }
        
        // This check can only hide the actions, never show them, so missing add access hides them
        // even when sync mode is on.
        if (!AppSecurity.hasAddManagerAccess(dbHelper)) {
            layoutActions.setVisibility(View.GONE);
        }
        
        // Without extras nothing is looked up and no load starts, so the list stays empty.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            VIEW_ID = b.getString("VIEW_ID");
            VIEW = b.getString("VIEW");
            
            // The kind is tested by substring in the order Project, Production, Task, and only the
            // first match is handled.
            if (VIEW.contains("Project")) {
                ID = dbHelper.getValue(DatabaseHelper.SettingKey.Project);
                Project project = projectRepo.SelectByRowId(VIEW_ID);
                if (project != null) {
                    // The project's numeric Status is turned into a string and looked up among the
                    // "Project" statuses to get the display name used by isClosed.
                    mStatusName = statusRepo.getStatusByValue("Project", String.valueOf(project.Status)).Name;
                    
                    // Each heading label follows the pattern name, " ( # ", number, " ) ", for
                    // example "Alpha ( # 12 ) ".
                    lblProject.setText(project.ProjectName + " ( # " + project.ProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
                } else lblProject.setVisibility(View.GONE);
            } else if (VIEW.contains("Production")) {
                ID = dbHelper.getValue(DatabaseHelper.SettingKey.Project);
                Production production = productionRepo.SelectByRowId(VIEW_ID);
                mStatusName = production.mStatusName;
                lblWorkPackage.setText(production.ProductionName + " ( # " + production.ProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
                lblWorkPackage.setVisibility(View.VISIBLE);
                
                // The parent project is found by turning the production's numeric ProjectId into a
                // string row id.
                Project project =projectRepo.SelectByRowId(production.ProjectId.longValue() + "" );
                if (project != null) lblProject.setText(project.ProjectName + " ( # " + project.ProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "") + " ) ");
                else lblProject.setVisibility(View.GONE);
            } else if (VIEW.contains("Task")) {
                String projectNoText, projectNameText, ProductionNoText, ProductionNameText, TaskNoText, TaskNameText;
                Task task = taskRepo.SelectByRowId(VIEW_ID);
                // The status name is taken from the first task lookup, before any reload below.
                mStatusName = task.mStatusName;
                Production production =productionRepo.SelectByRowId(task.ProductionRowId.longValue() + "");
                // When the task's work package isn't in the local table, the task is reloaded with
                // SelectMyTaskByRowId. The heading then uses the project and work package fields
                // carried on the task itself, not the current-project setting.
                if (production == null) task = taskRepo.SelectMyTaskByRowId(VIEW_ID);
                if (production == null)
                {
                    ID = task.mProjectRowId.longValue() + "";
                    projectNoText = task.mProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
                    projectNameText = task.mProjectName;
                    ProductionNoText = task.mProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
                    ProductionNameText = task.mProductionName;
                }
                else
                {
                    ID = dbHelper.getValue(DatabaseHelper.SettingKey.Project);
                    Project project = projectRepo.SelectByRowId(ID);
                    projectNoText = project.ProjectId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
                    projectNameText = project.ProjectName;
                    ProductionNoText = production.ProductionId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
                    ProductionNameText = production.ProductionName;
                }
                TaskNoText = task.TaskId.replace("\u00ef\u00bf\u00bd", "").replace("\u00ef\u00bf\u00bd", "");
                TaskNameText = task.TaskName;
                
                lblProject.setText(projectNameText + " ( # " + projectNoText + " ) ");
                lblProject.setVisibility(View.VISIBLE);
                lblWorkPackage.setText(ProductionNameText + " ( # " + ProductionNoText + " ) ");
                lblWorkPackage.setVisibility(View.VISIBLE);
                lblTask.setText(TaskNameText + " ( # " + TaskNoText + " ) ");
                lblTask.setVisibility(View.VISIBLE);
            }
            
            // This also runs in non-sync mode, where doInBackground reports "OK" at once so ReBind
            // shows the local rows.
            new LoadManagers().execute();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnRefresh) {
            new LoadManagers().execute();
        } else if (v.getId() == R.id.btnAdd) {
            // Closed records are refused here, before the dialog opens, and again when a selection
            // comes back through mClickListener.
            if (isClosed(1)) return;
            
            new SelectManagerDialog(this, mClickListener).create();
        }
    }
    
    /**
     * The empty-list message shows only when the local count for VIEW_ID is zero. A new adapter is
     * built on each call with mClickListener, so list items can start remove requests.
     */
    void ReBind()
    {
        int assigned = 0;
        assigned = managerRepo.Count(VIEW_ID);
        
        lblMessage.setVisibility(assigned == 0 ? View.VISIBLE : View.GONE);
        
        AssignedManagerAdapter adapter = new AssignedManagerAdapter(this, managerRepo.SelectByView(VIEW_ID), 0, mClickListener);
        lstManagers.setAdapter(adapter);
    }
    
    OnHandleClickListener mClickListener = new OnHandleClickListener()
    {
        @Override
        public void handleItem(int handleType, List<String> idValues) {
            // 1067: a manager was selected to be added; 1068: a manager is to be removed
            if(handleType == 1067) {
                if (isClosed(1)) return;
                
                // One argument sends LoadManagers down the add branch with that id.
                AssignedManagers.this.new LoadManagers().execute(idValues.get(0));
            } else if (handleType == 1068) {
                if (isClosed(3)) return;
                
                // Two arguments select the remove branch; only the second id is sent to the remove
                // call.
                AssignedManagers.this.new LoadManagers().execute(idValues.get(0), idValues.get(1));
            }
        }
    };
    
    // handleType: 1 = add, 2 = edit, anything else = remove
    boolean isClosed(int handleType) {
        String action = handleType == 1 ? "Add Managers" : handleType == 2 ? "Edit Managers" : "Remove Managers";
        // The message is chosen with the same substring order as onCreate, and is empty when VIEW
        // matches no kind.
        String closeMessage = VIEW.contains("Project") ? "Project is closed!" : VIEW.contains("Production") ? "Work package is closed!" : VIEW.contains("Task") ? "Task is closed!" : "";

        // Only the exact name "Closed" blocks the action; any other status, or the empty default,
        // lets it go ahead.
        if (mStatusName.equals("Closed")) {
            Utils.showMessage(AssignedManagers.this, "Cannot " + action, closeMessage);
            return true;
        } else return false;
    }
    
    /**
     * The number of arguments picks the work: none means fetch only, one means add params[0] then
     * fetch, and two means remove params[1] then fetch. Each server step returns "OK" on success.
     * Any other string becomes serverStatus and stops the sequence before the next step.
     */
    private class LoadManagers extends AsyncTask<String, Integer, Void>
    {
        String serverStatus;
        /**
         * The progress dialog and web client are created with each task instance, so every execute
         * call gets its own.
         */
        final CustomAlertDialog dialog = new CustomAlertDialog(AssignedManagers.this, 5);
        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));

        @Override
        protected void onPreExecute()
        {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(true);
            dialog.show();
            // Cancelling shuts down the current client's connection manager and puts a fresh
            // WebService in its place, so later steps don't use the shut-down client.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    
                    webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
                }
            });
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            // serverStatus is set on every path through doInBackground. Only "OK" redraws the
            // list; any other text is shown as a toast, and the list keeps its old rows.
            if(serverStatus.equals("OK")) ReBind();
            else Utils.ShowToast(AssignedManagers.this, serverStatus);
            
            if(dialog.isShowing()) dialog.dismiss();
        }
        
        @Override
        protected Void doInBackground(String... params)
        {
            try {
                // Offline mode reports success without touching the network, so the caller rebinds
                // from local data.
                if (!Utils.GetSyncMode(dbHelper)) {
                    serverStatus = "OK";
                    return null;
                }
                
                ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    
                // Continues when Wi-Fi or mobile data is connected.
                if(!network.isConnected() && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                
                // Switches the dialog text from connecting to loading on the UI thread, through
                // onProgressUpdate.
                publishProgress(1);
                serverStatus = "";
                
                String apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                String subUrl;
                
                apiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    
                //Add Manager
                if (params.length == 1) {
                    // The single id is wrapped in a list because the add call takes a list of ids.
                    List <String> ids = new ArrayList<String>();
                    ids.add(params[0]);

                    subUrl = AddAssignedManagers.Load(AssignedManagers.this, webService, dbHelper, apiKey, gson, VIEW, VIEW_ID, ids);
                    if (!subUrl.equals("OK")) {
                        serverStatus = subUrl;
                        return null;
                    }
                }
                
                //Remove Manager
                if (params.length == 2) {
                    List <String> ids = new ArrayList<String>();
                    ids.add(params[1]);

                    subUrl = RemoveAssignedManagers.Load(AssignedManagers.this, webService, dbHelper, apiKey, gson, VIEW, VIEW_ID, ids);
                    if (!subUrl.equals("OK")) {
                        serverStatus = subUrl;
                        return null;
                    }
                }
                
                //GET
                
                subUrl = GetAssignedManagers.Load(AssignedManagers.this, webService, dbHelper, apiKey, gson, VIEW, VIEW_ID);
                if (!subUrl.equals("OK")) {
                    serverStatus = subUrl;
                    return null;
                }

                // On success serverStatus becomes "OK", which onPostExecute checks.
                System.gc();
                serverStatus = subUrl;
            } catch (Exception ex) {
                // Any exception, from the connectivity checks or from a server step, is reported
                // as the same invalid-response message.
                serverStatus = getString(R.string.invalid_server_response);
            }
            
            return null;
        }

        @Override
        public void onProgressUpdate(Integer ... strings) {
            // Only progress value 1 is handled, and that is the only value published.
            if(strings[0] == 1){
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }
}
