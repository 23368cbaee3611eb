/*
 * Downloads reference lists and project, work-package, task and people data from the server into
 * the local database on a background thread, behind a loading dialog the user can cancel. The
 * constructor reads settings and builds the repositories and web client. Calling execute runs
 * onPreExecute, then doInBackground, then onPostExecute, which on success marks defaults as loaded
 * and calls the listener. RequestType picks the branch in doInBackground. The basic branch can go
 * on to LoadAll, which first uploads queued local changes through UpdateAll in productivity mode
 * and then clears and reloads tables page by page. A failing step stores its message in the shared
 * serverStatus field and stops the run.
 */
package com.valtarex.apis;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.AssignedManagerRepository;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.EVMRepository;
import com.valtarex.db.ImageRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectContactRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.StatusRepository;
import com.valtarex.db.TagRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.people.R;
import com.valtarex.sync.EnqueueData;
import com.valtarex.sync.Production;
import com.valtarex.sync.Project;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AsyncTask with String inputs (only the task and people branches read them) and Integer progress
 * values whose first element picks the dialog text. It returns no result value; the outcome
 * travels in serverStatus instead.
 */
public class Defaults extends AsyncTask<String, Integer, Void> {

    /**
     * Read once from settings in the constructor. Boolean.valueOf yields true only for the text
     * "true" in any letter case, so a missing or different value turns productivity loading off.
     */
    boolean IsProductivity;
    /**
     * List handed to the listener on success. It is created empty in the constructor and is not
     * the varargs array that doInBackground receives under the same name.
     */
    List<String> params;
    /**
     * Selects the branch in doInBackground and is passed back to the listener unchanged.
     */
    int RequestType;
    /**
     * Receives RequestType and params after a successful run.
     */
    OnHandleClickListener dClickListener;
    /**
     * Outcome message read by onPostExecute: "OK" means success, and anything else is shown as a
     * toast.
     */
    String serverStatus;
    Context context;
    DatabaseHelper dbHelper;
    ProjectRepository projectRepo;
    ProductionRepository productionRepo;
    TaskRepository taskRepo;
    EVMRepository evmRepo;
    StatusRepository statusRepo;
    /**
     * Client built from the ServerURL setting. It is replaced when the dialog is canceled and also
     * inside UpdateAll, so later calls use whichever instance was assigned last.
     */
    WebService webService;
    CustomAlertDialog dialog;
    AssignedPersonRepository personRepo;
    TagRepository tagRepo;
    ImageRepository imageRepo;
    ProjectContactRepository contactRepo;
    AssignedManagerRepository managerRepo;
    AttachmentRepository attachRepo;
    UpdatesRepository updateRepo;

    /**
     * Builds every repository on one shared DatabaseHelper and reads the server URL and
     * productivity flag up front. A later change to the productivity setting does not affect this
     * task, although cancel and UpdateAll read the URL again.
     */
    public Defaults(Context context, int RequestType, OnHandleClickListener dClickListener) {
        this.context = context;
        this.RequestType = RequestType;
        this.dClickListener = dClickListener;
        params = new ArrayList<>();
        dialog = new CustomAlertDialog(this.context, 5);
        dbHelper = new DatabaseHelper(this.context);
        projectRepo = new ProjectRepository(dbHelper);
        productionRepo = new ProductionRepository(dbHelper);
        taskRepo = new TaskRepository(dbHelper);
        evmRepo = new EVMRepository(dbHelper);
        statusRepo = new StatusRepository(dbHelper);
        personRepo = new AssignedPersonRepository(dbHelper);
        tagRepo = new TagRepository(dbHelper);
        imageRepo = new ImageRepository(dbHelper);
        contactRepo = new ProjectContactRepository(dbHelper);
        managerRepo = new AssignedManagerRepository(dbHelper);
        attachRepo = new AttachmentRepository(dbHelper);
        updateRepo = new UpdatesRepository(dbHelper);
        webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
        IsProductivity = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.IsProductivity));
    }

    /**
     * Runs on the UI thread before the background work and shows the loading dialog, which the
     * user may dismiss to cancel.
     */
    protected void onPreExecute() {
        dialog.setTitleText("Loading");
        dialog.setContentText("Please wait...");
        dialog.setCancelable(true);
        dialog.show();
        // Canceling the dialog cancels the task with interruption and shuts down the client's
        // connection manager to abort any request in flight. A fresh WebService is then built
        // because a shut-down Apache connection manager cannot serve further requests.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancel(true);
                webService.httpClient.getConnectionManager().closeExpiredConnections();
                webService.httpClient.getConnectionManager().shutdown();
                webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL));
            }
        });
    }

    @Override
    protected void onPostExecute(Void result) {
        // Only "OK" counts as success. The Defaults setting is written as "true" before the
        // listener is called.
        if (serverStatus.equals("OK")) {
            dbHelper.setValue(DatabaseHelper.SettingKey.Defaults, "true");
            dClickListener.handleItem(RequestType, params);
        } else {
            Utils.ShowToast(context, serverStatus);
        }
        // The dialog is dismissed on both success and failure.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // This goes ahead when Wi-Fi or mobile data is connected.
            if (!mWifi.isConnected() && (mMobile == null || !mMobile.isConnected())) {
                // Without a connection the run stops with the localized no-connection message,
                // which onPostExecute shows as a toast.
                serverStatus = this.context.getString(R.string.no_internet_connection);
                return null;
            }

            // Code 1 resets the dialog to its plain loading text.
            publishProgress(1);

            // Reset before the branches run; a complete run sets it to "OK" at the end of the try.
            serverStatus = "";

            // One Gson with the project's Date deserializer and one API key are shared by every
            // loader in this run.
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
            String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);

            //Get Defaults
            if (RequestType == CODES.DEFAULTS_BASIC) {

                String r = GetLogin.Load(this.context, webService, dbHelper, key, gson);

                // Each loader reports "OK" or a message; the same check follows every call in this
                // branch.
                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetDateTimeFormat.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                // This loader runs only when the stored permissions grant that API path. Without
                // access it is skipped, and skipping is not treated as a failure.
                if (dbHelper.hasAccess("api/mobile/GetAutoPercentOfParent")) {
                    r = GetAutoPercentOfParent.Load(this.context, webService, dbHelper, key, gson);

                    if (!r.equals("OK")) {
                        serverStatus = r;
                        return null;
                    }
                }

                r = GetStatus.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetUoM.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetManagers.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetCostCodes.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetSubcontractors.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetPayScales.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetTrades.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetGrades.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetShifts.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetTitles.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetGears.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetLocations.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                r = GetCategories.Load(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }

                // When GetSyncMode is false, the full data set is reloaded as well. LoadAll stores
                // its own failure message, so a null here just ends the run.
                if (!Utils.GetSyncMode(dbHelper)) {
                    r = LoadAll();
                    if (r != null) {
                        if (!r.equals("OK")) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
            //Get Projects
            else if (RequestType == CODES.DEFAULTS_PROJECT) {

                // Project list: all local projects are removed before paging, so the table holds
                // only what the server returns.
                projectRepo.Delete();

                // Pages of 1000 are requested. A reply containing "Total" means another page
                // follows, and the offset advances by the page size, for example 0, 1000, 2000.
                // The loop ends on the first reply without "Total", and that reply must be "OK"
                // for success.
                int Amount = 1000;
                long Offset = 0L;

                String response = GetAllProjects.Load(this.context, webService, dbHelper, key, gson, Amount, Offset);

                while (response.contains("Total")) {
                    Offset = Offset + Amount;
                    response = GetAllProjects.Load(this.context, webService, dbHelper, key, gson, Amount, Offset);
                }

                if (!response.equals("OK")) {
                    serverStatus = response;
                    return null;
                }

                // Locations are refreshed only after all project pages succeed.
                response = GetLocations.Load(this.context, webService, dbHelper, key, gson);

                if (!response.equals("OK")) {
                    serverStatus = response;
                    return null;
                }

            }
            //Get Tree
            else if (RequestType == CODES.DEFAULTS_PRODUCTIONS) {

                // Project tree: the project id comes from the stored Project setting and must
                // parse as a number.
                long ProjectId = Long.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.Project));

                // Removes this project's row, contacts and attachments by id, while the
                // production, task, EVM and image tables are cleared through their argument-less
                // Delete calls. All of this happens before the one project is reloaded.
                projectRepo.DeleteByRowId(String.valueOf(ProjectId));
                productionRepo.Delete();
                taskRepo.Delete();
                evmRepo.Delete();
                imageRepo.Delete();
                contactRepo.DeleteByProjectId(String.valueOf(ProjectId));
                attachRepo.DeleteByProjectId(String.valueOf(ProjectId));

                // On failure the tables cleared above stay as they are now.
                String r = GetProject.Load(this.context, webService, dbHelper, key, gson, ProjectId);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }
            //Get Production
            else if (RequestType == CODES.DEFAULTS_TASKS) {

                // Single work package: params[0] must hold the production id. Nothing is deleted
                // locally in this branch.
                long ProjectId = Long.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.Project));
                long ProductionId = Long.valueOf(params[0]);

                // GetProduction replaces the production row and its tasks once the server answers.
                String r = GetProduction.Load(this.context, webService, dbHelper, key, gson, ProjectId, ProductionId);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }
            //Get People
            else if (RequestType == CODES.DEFAULTS_TASK_PEOPLE) {

                // People for one view: existing assignments under the view id in params[1] are
                // removed before reloading.
                personRepo.DeleteByViewId(params[1]);

                long ProjectId;

                // With exactly two params, the project id is found through the production row's
                // ProjectId and that project's RowId. Otherwise params[2] gives the project id
                // directly.
                if (params.length == 2) {
                    Production production = productionRepo.SelectByRowId(params[0]);
                    ProjectId = projectRepo.SelectByRowId(String.valueOf(production.ProjectId)).RowId;
                } else {
                    ProjectId = Long.valueOf(params[2]);
                }

                long ProductionId = Long.valueOf(params[0]);
                long ViewId = Long.valueOf(params[1]);
                // The first pass queries with ResourceId "-1"; the second pass below repeats the
                // paging with the foreman id from settings.
                String ResourceId = "-1";
                int Amount = 1000;
                long Offset = 0L;
                long Cursor = 0L;
                // The query is scoped by project, production and view ids, all sent as text.
                String response = GetMembersByPaging.Load(this.context, webService, dbHelper, key, gson, String.valueOf(ProjectId), String.valueOf(ProductionId), String.valueOf(ViewId), ResourceId, Amount, Offset, Cursor);

                // The text after the first colon of a "Total" reply becomes the cursor for the
                // next page. For a reply such as "Total:2500", the next call sends cursor 2500 and
                // offset 1000.
                while (response.contains("Total")) {
                    Cursor = Long.valueOf(response.split(":")[1]);
                    Offset = Offset + Amount;
                    response = GetMembersByPaging.Load(this.context, webService, dbHelper, key, gson, String.valueOf(ProjectId), String.valueOf(ProductionId), String.valueOf(ViewId), ResourceId, Amount, Offset, Cursor);
                }

                if (!response.equals("OK")) {
                    serverStatus = response;
                    return null;
                }

                // Offset and cursor restart at zero because this is a fresh query for the
                // foreman's resource id.
                ResourceId = dbHelper.getValue(DatabaseHelper.SettingKey.ForemanId);
                Offset = 0L;
                Cursor = 0L;
                response = GetMembersByPaging.Load(this.context, webService, dbHelper, key, gson, String.valueOf(ProjectId), String.valueOf(ProductionId), String.valueOf(ViewId), ResourceId, Amount, Offset, Cursor);

                while (response.contains("Total")) {
                    Cursor = Long.valueOf(response.split(":")[1]);
                    Offset = Offset + Amount;
                    response = GetMembersByPaging.Load(this.context, webService, dbHelper, key, gson, String.valueOf(ProjectId), String.valueOf(ProductionId), String.valueOf(ViewId), ResourceId, Amount, Offset, Cursor);
                }

                if (!response.equals("OK")) {
                    serverStatus = response;
                    return null;
                }
            }

            // Reached when the chosen branch finished, and also when RequestType matches none of
            // the branches.
            serverStatus = "OK";
        } catch (Exception ex) {
            // The exception's toString text is what remains in serverStatus and what the toast
            // shows.
            serverStatus = this.context.getString(R.string.invalid_server_response);
            serverStatus = ex.toString();
            return null;
        }
        return null;
    }

    /**
     * Runs on the UI thread for each publishProgress call. The first value picks the title. Code 1
     * resets the dialog. Codes 2 to 10 name an upload step and need current and total as the
     * second and third values. Codes 11 to 16 name a download step and show "..." when the code
     * arrives alone. Code 17 shows that managers are loading.
     */
    public void onProgressUpdate(Integer... progress) {
        if (progress[0] == 1) {
            dialog.setTitleText("Loading");
            dialog.setContentText("Please wait...");
        } else if (progress[0] == 2) {
            dialog.setTitleText("Updating Work Packages");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 3) {
            dialog.setTitleText("Updating Work Package Status");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 4) {
            dialog.setTitleText("Updating Captured Tasks");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 5) {
            dialog.setTitleText("Updating Tasks Status");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 6) {
            dialog.setTitleText("Updating Tasks");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 7) {
            dialog.setTitleText("Updating Allocated People");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 8) {
            dialog.setTitleText("Updating De-Allocated People");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 9) {
            dialog.setTitleText("Updating Attachments");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 10) {
            dialog.setTitleText("Deleting Attachments");
            dialog.setContentText(progress[1] + " of " + progress[2]);
        } else if (progress[0] == 11) {
            dialog.setTitleText("Loading Projects");
            if (progress.length == 1) {
                dialog.setContentText("...");
            } else {
                dialog.setContentText(progress[1] + " of " + progress[2]);
            }
        } else if (progress[0] == 12) {
            dialog.setTitleText("Loading Project Contacts");
            if (progress.length == 1) {
                dialog.setContentText("...");
            } else {
                dialog.setContentText(progress[1] + " of " + progress[2]);
            }
        } else if (progress[0] == 13) {
            dialog.setTitleText("Loading Members");
            if (progress.length == 1) {
                dialog.setContentText("...");
            } else {
                dialog.setContentText(progress[1] + " of " + progress[2]);
            }
        } else if (progress[0] == 14) {
            dialog.setTitleText("Loading Productions");
            if (progress.length == 1) {
                dialog.setContentText("...");
            } else {
                dialog.setContentText(progress[1] + " of " + progress[2]);
            }
        } else if (progress[0] == 15) {
            dialog.setTitleText("Loading Tasks");
            if (progress.length == 1) {
                dialog.setContentText("...");
            } else {
                dialog.setContentText(progress[1] + " of " + progress[2]);
            }
        } else if (progress[0] == 16) {
            dialog.setTitleText("Loading Attachments");
            if (progress.length == 1) {
                dialog.setContentText("...");
            } else {
                dialog.setContentText(progress[1] + " of " + progress[2]);
            }
        } else if (progress[0] == 17) {
            dialog.setTitleText("Loading Managers");
            dialog.setContentText("...");
        }
    }

    /**
     * Stores a project list depth first: each project is created before its children, by recursing
     * into Children. LocationId is the nested Location's RowId as text, or null when there is no
     * Location.
     */
    public void SaveProjectTree(List<Project> projects) {
        for (Project obj : projects) {
            obj.LocationId = obj.Location == null ? null : String.valueOf(obj.Location.RowId.longValue());
            projectRepo.Create(obj);
            SaveProjectTree(obj.Children);
        }
    }

    /**
     * Uploads queued local changes in a fixed order. It returns "OK" on success, or null on
     * failure with the reason in serverStatus.
     */
    public String UpdateAll() {
        String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
        // The shared webService field is replaced with a client for the update endpoint and given
        // the API key and selected site. LoadAll keeps using this client for its downloads
        // afterwards.
        webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Production/Update/");
        String site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        webService.ApiKey = key;
        webService.site = site;
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();

        try {

            String r;
            List<EnqueueData> data;
            // Each step reads its queue from the updates repository and runs only when that queue
            // is non-empty. The count feeds the dialog as "0 of n".
            data = updateRepo.SelectData(CODES.WORK_PACKAGE, CODES.ACTION_UPDATE);

            if (data.size() > 0) {
                publishProgress(2, 0, data.size());

                // Work package updates go first, and a failure here skips every later upload.
                r = UpdateAllProductions.Update(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            data = updateRepo.SelectData(CODES.WORK_PACKAGE, CODES.ACTION_CHANGE_STATUS);

            if (data.size() > 0) {
                publishProgress(3, 0, data.size());

                r = UpdateAllProductionStatus.Update(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            data = updateRepo.SelectData(CODES.TASK, CODES.ACTION_CAPTURE);

            if (data.size() > 0) {
                publishProgress(4, 0, data.size());

                r = UpdateAllTaskCapture.Update(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            data = updateRepo.SelectData(CODES.TASK, CODES.ACTION_CHANGE_STATUS);

            if (data.size() > 0) {
                // Passes the task status upload the value of the status named "Active" under
                // "Project", or an empty string when no such status exists.
                TypeStatus activeIsSubmit = statusRepo.getStatusByName("Project", "Active");

                String isSubmit = "";

                if (activeIsSubmit != null) {
                    isSubmit = activeIsSubmit.Value;
                }

                publishProgress(5, 0, data.size());

                r = UpdateAllTaskStatus.Update(this.context, webService, dbHelper, key, gson, isSubmit);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            data = updateRepo.SelectData(CODES.TASK, CODES.ACTION_UPDATE);

            if (data.size() > 0) {
                publishProgress(6, 0, data.size());

                r = UpdateAllTasks.Update(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            data = updateRepo.SelectData(CODES.TASK, CODES.ACTION_ADD_MEMBER);

            if (data.size() > 0) {
                publishProgress(7, 0, data.size());

                r = UpdateAllAssignPeople.Update(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            data = updateRepo.SelectData(CODES.TASK, CODES.ACTION_REMOVE_MEMBER);

            if (data.size() > 0) {
                publishProgress(8, 0, data.size());

                r = UpdateAllRemovePeople.Update(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            // Attachments are counted from the attachment table's created rows rather than from
            // the updates queue. The long count is cast to int for the dialog.
            long TotalCount = attachRepo.getCreatedCount();

            if (TotalCount > 0) {
                publishProgress(9, 0, (int) TotalCount);

                r = UpdateAllAttachments.Update(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            data = updateRepo.SelectData(CODES.BASIC, CODES.ACTION_REMOVE_ATTACHMENT);

            if (data.size() > 0) {
                publishProgress(10, 0, data.size());

                r = UpdateAllRemoveAttachments.Update(this.context, webService, dbHelper, key, gson);

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

            // The task status queue is read again after the other uploads, and anything still in
            // it is sent with "All" in place of the Active value used earlier.
            data = updateRepo.SelectData(CODES.TASK, CODES.ACTION_CHANGE_STATUS);

            if (data.size() > 0) {
                publishProgress(5, 0, data.size());

                r = UpdateAllTaskStatus.Update(this.context, webService, dbHelper, key, gson, "All");

                if (!r.equals("OK")) {
                    serverStatus = r;
                    return null;
                }
            }

        } catch (Exception ex) {
            // Any exception ends with the localized invalid-response message; unlike
            // doInBackground, this method does not keep the exception text.
            serverStatus = this.context.getString(R.string.invalid_server_response);
            return null;
        }

        // Leaves "OK" in the shared field, which LoadAll's later steps overwrite only on failure.
        serverStatus = "OK";

        return serverStatus;
    }

    /**
     * Rebuilds the local data set. It returns "OK" on success, or null on failure with
     * serverStatus set. Exceptions propagate to doInBackground's catch.
     */
    public String LoadAll() throws Exception {
        // In productivity mode, queued changes are uploaded before this method clears any table,
        // so a failed upload returns null before anything here is deleted.
        if (IsProductivity) {
            String r = UpdateAll();
            if (r != null) {
                if (!r.equals("OK")) {
                    return null;
                }
            } else {
                return null;
            }
        }

        publishProgress(1);
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
        String key = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
        String ResourceId = dbHelper.getValue(DatabaseHelper.SettingKey.ForemanId);

        // Ten tables are emptied before the download; the updates queue and the status table are
        // not touched.
        projectRepo.Delete();
        productionRepo.Delete();
        taskRepo.Delete();
        evmRepo.Delete();
        imageRepo.Delete();
        contactRepo.Delete();
        managerRepo.Delete();
        attachRepo.Delete();
        personRepo.Delete();
        tagRepo.Delete();

        // Locations and categories load in both modes. Without productivity mode the method ends
        // after them, leaving the other cleared tables empty.
        String response = GetLocations.Load(this.context, webService, dbHelper, key, gson);

        if (!response.equals("OK")) {
            serverStatus = response;
            return null;
        }

        response = GetCategories.Load(this.context, webService, dbHelper, key, gson);

        if (!response.equals("OK")) {
            serverStatus = response;
            return null;
        }

        // Each download below pages 1000 rows at a time while the reply contains "Total",
        // advancing the offset by the page size. It reports "offset of total" using the number
        // after the colon, for example "0 of 2500" and then "1000 of 2500".
        if (IsProductivity) {
            // Progress with only the code shows "..." until the first page reports a total.
            publishProgress(11);

            int ProjectAmount = 1000;
            long ProjectOffset = 0L;

            response = GetAllProjects.Load(this.context, webService, dbHelper, key, gson, ProjectAmount, ProjectOffset);

            while (response.contains("Total")) {
                publishProgress(11, (int) ProjectOffset, Integer.valueOf(response.split(":")[1]));
                ProjectOffset = ProjectOffset + ProjectAmount;
                response = GetAllProjects.Load(this.context, webService, dbHelper, key, gson, ProjectAmount, ProjectOffset);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }

            //Load Project Contacts
            publishProgress(12);

            int ProjectContactAmount = 1000;
            long ProjectContactOffset = 0L;

            response = GetAllProjectContacts.Load(this.context, webService, dbHelper, key, gson, ProjectContactAmount, ProjectContactOffset);

            while (response.contains("Total")) {
                publishProgress(12, (int) ProjectContactOffset, Integer.valueOf(response.split(":")[1]));
                ProjectContactOffset = ProjectContactOffset + ProjectContactAmount;
                response = GetAllProjectContacts.Load(this.context, webService, dbHelper, key, gson, ProjectContactAmount, ProjectContactOffset);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }

            //Load Members
            String ResourceIds = "-1";
            publishProgress(13);

            int peopleAmount = 1000;
            long peopleOffset = 0;
            long Cursor = 0;

            response = GetMembersByPaging.Load(this.context, webService, dbHelper, key, gson, ResourceIds, peopleAmount, peopleOffset, Cursor);

            // For members, the number after the colon serves both as the next cursor and as the
            // dialog's total.
            while (response.contains("Total")) {
                Cursor = Long.valueOf(response.split(":")[1]);
                publishProgress(13, (int) peopleOffset, Integer.valueOf(response.split(":")[1]));
                peopleOffset += peopleAmount;

                response = GetMembersByPaging.Load(this.context, webService, dbHelper, key, gson, ResourceIds, peopleAmount, peopleOffset, Cursor);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }


            //Load Productions
            publishProgress(14);

            int ProductionAmount = 1000;
            long ProductionOffset = 0L;

            response = GetAllProductions.Load(this.context, webService, dbHelper, key, gson, ProductionAmount, ProductionOffset);

            while (response.contains("Total")) {
                publishProgress(14, (int) ProductionOffset, Integer.valueOf(response.split(":")[1]));
                ProductionOffset = ProductionOffset + ProductionAmount;
                response = GetAllProductions.Load(this.context, webService, dbHelper, key, gson, ProductionAmount, ProductionOffset);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }

            //Load Tasks
            publishProgress(15);

            int TaskAmount = 1000;
            long TaskOffset = 0L;

            response = GetAllTasks.Load(this.context, webService, dbHelper, key, gson, TaskAmount, TaskOffset);

            while (response.contains("Total")) {
                publishProgress(15, (int) TaskOffset, Integer.valueOf(response.split(":")[1]));
                TaskOffset = TaskOffset + TaskAmount;
                response = GetAllTasks.Load(this.context, webService, dbHelper, key, gson, TaskAmount, TaskOffset);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }

            publishProgress(16);

            int AttachmentAmount = 1000;
            long AttachmentOffset = 0L;

            response = GetAllAttachments.Load(this.context, webService, dbHelper, key, gson, AttachmentAmount, AttachmentOffset);

            while (response.contains("Total")) {
                publishProgress(16, (int) AttachmentOffset, Integer.valueOf(response.split(":")[1]));
                AttachmentOffset = AttachmentOffset + AttachmentAmount;
                response = GetAllAttachments.Load(this.context, webService, dbHelper, key, gson, AttachmentAmount, AttachmentOffset);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }

            // The foreman's own tasks are loaded after the task pages, using the ResourceId read
            // from settings above.
            response = GetMyTasks.Load(this.context, webService, dbHelper, key, gson, ResourceId, true);

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }

            // Users without manager access stop here with success, and no manager pages are
            // loaded.
            if (!AppSecurity.hasManagerAccess(dbHelper)) {
                return "OK";
            }

            // The pages below hold the managers of every task, the foreman's tasks included, so
            // the rows GetMyTasks stored for those are dropped rather than doubled.
            managerRepo.Delete();

            // Load Project Managers
            publishProgress(17);

            int projectManagersAmount = 1000;
            long projectManagersOffset = 0;
            long projectManagerCursor = 0;

            // Managers are paged separately for "Project", "Production" and "Task", each with its
            // own offset and cursor starting from zero. The cursor comes from the text after the
            // colon of each "Total" reply.
            response = GetManagersByPaging.Load(this.context, webService, dbHelper, key, gson, "Project", projectManagersAmount, projectManagersOffset, projectManagerCursor);

            while (response.contains("Total")) {
                projectManagerCursor = Long.valueOf(response.split(":")[1]);
                projectManagersOffset += projectManagersAmount;
                response = GetManagersByPaging.Load(this.context, webService, dbHelper, key, gson, "Project", projectManagersAmount, projectManagersOffset, projectManagerCursor);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }

            // Load Production Managers
            int productionManagersAmount = 1000;
            long productionManagersOffset = 0;
            long productionManagerCursor = 0;

            response = GetManagersByPaging.Load(this.context, webService, dbHelper, key, gson, "Production", productionManagersAmount, productionManagersOffset, productionManagerCursor);

            while (response.contains("Total")) {
                productionManagerCursor = Long.valueOf(response.split(":")[1]);
                productionManagersOffset += productionManagersAmount;
                response = GetManagersByPaging.Load(this.context, webService, dbHelper, key, gson, "Production", productionManagersAmount, productionManagersOffset, productionManagerCursor);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }

            // Load Task Managers
            int taskManagersAmount = 1000;
            long taskManagersOffset = 0;
            long taskManagerCursor = 0;

            response = GetManagersByPaging.Load(this.context, webService, dbHelper, key, gson, "Task", taskManagersAmount, taskManagersOffset, taskManagerCursor);

            while (response.contains("Total")) {
                taskManagerCursor = Long.valueOf(response.split(":")[1]);
                taskManagersOffset += taskManagersAmount;
                response = GetManagersByPaging.Load(this.context, webService, dbHelper, key, gson, "Task", taskManagersAmount, taskManagersOffset, taskManagerCursor);
            }

            if (!response.equals("OK")) {
                serverStatus = response;
                return null;
            }
        }
        // Also reached directly when productivity mode is off.
        return "OK";

    }

}
