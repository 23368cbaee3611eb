/*
 * Shows and edits the attachments of one record, branching on the sync mode stored in the database
 * each time it is needed. Online, additions and deletions go to the server, and the list is
 * rebuilt after Refresh reloads the record through Defaults, GetMyTask or GetTask. Offline, they
 * change the local Attachment table and the update queue directly. onCreate reads the record keys
 * from the extras. onActivityResult, the delete listener and both AsyncTasks end in ReBind, which
 * rereads the local table, so the database has to be written before ReBind runs.
 */
package com.valtarex.people;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.AttachmentsAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.apis.Defaults;
import com.valtarex.apis.GetMyTask;
import com.valtarex.apis.GetTask;
import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.EVMRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.sync.Attachment;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.Task;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists the attachments of one project, work package or task (extras ROW_ID and TABLE_NAME) from
 * the local Attachment table. Add opens AttachmentCapture. Online, AttachmentCapture uploads each
 * capture itself for ROW_ID and TABLE_NAME, and the record is reloaded from the server on return.
 * Offline, the returned file is stored as a created attachment (negative RowId) for
 * UpdateAllAttachments. A delete removes the attachment on the server online, or queues it under
 * 200/308 offline.
 */
public class AttachmentView extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for AttachmentCapture; onActivityResult ignores results that carry any other
     * code.
     */
    static final int REQUEST_CAPTURE = 1;

    /**
     * Keys of the record whose attachments are shown, read from the extras. ROW_ID is parsed with
     * Long.valueOf when saving, deleting or loading a task, and TABLE_NAME selects the reload path
     * in Refresh.
     */
    String ROW_ID, TABLE_NAME;
    TextView lblMessage;
    ListView lstAttachments;
    Button btnAdd;
    AttachmentsAdapter attachmentAdapter;

    /**
     * All four repositories share this one helper, built with the activity as its context while
     * the fields are initialized.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    AttachmentRepository attachRepo = new AttachmentRepository(dbHelper);
    UpdatesRepository updateRepo = new UpdatesRepository(dbHelper);
    TaskRepository taskRepo = new TaskRepository(dbHelper);
    EVMRepository evmRepo = new EVMRepository(dbHelper);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_attachment_view);

        ExceptionHandler.Set(this);

        lblMessage = (TextView) findViewById(R.id.lblMessage);
        lstAttachments = (ListView) findViewById(R.id.lstAttachments);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        // Users without add access never see the button; onClick repeats the same check before
        // starting the capture.
        if (!AppSecurity.hasAddAttachmentAccess(dbHelper)) {
            btnAdd.setVisibility(View.GONE);
        }

        // Without extras both keys stay null; ReBind runs right after and fills the list from the
        // local table.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            ROW_ID = b.getString("ROW_ID");
            TABLE_NAME = b.getString("TABLE_NAME");
        }

        ReBind();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            if (!AppSecurity.hasAddAttachmentAccess(dbHelper)) {
                Utils.ShowToast(this, getString(R.string.InvalidAccess));
                return;
            }
            Intent intent = new Intent(this, AttachmentCapture.class);
            // Online the capture screen uploads for this record. Offline it only returns the file.
            if (Utils.GetSyncMode(dbHelper)) {
                intent.putExtra("ROW_ID", ROW_ID);
                intent.putExtra("TABLE_NAME", TABLE_NAME);
            }
            // The result returns to onActivityResult under REQUEST_CAPTURE.
            startActivityForResult(intent, REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;

        // The mode is read again on return. Online, the reload runs whatever resultCode is,
        // including a cancelled capture; offline, only RESULT_OK with a data URI is stored.
        if (Utils.GetSyncMode(dbHelper)) {
            // Uploads already ran in AttachmentCapture; show what the server now holds.
            Refresh();
        } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            SaveLocal(data.getData());
            ReBind();
        }
    }

    /**
     * Shows the local rows of this record. SelectByProjectId matches TableRowId only, so rows of
     * other tables with the same id are left out.
     */
    void ReBind() {
        List<Attachment> list = new ArrayList<>();
        // The table name is compared without regard to case, so a row whose tableName is
        // pr_project_attachement matches TABLE_NAME Pr_Project_Attachement.
        for (Attachment attachment : attachRepo.SelectByProjectId(ROW_ID)) {
            if (TABLE_NAME.equalsIgnoreCase(attachment.tableName)) list.add(attachment);
        }
        // The empty message shows only when no row passed the filter.
        lblMessage.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
        // A new adapter is built on every call, so the list never keeps rows from an earlier bind.
        attachmentAdapter = new AttachmentsAdapter(this, list, mClickListener);
        lstAttachments.setAdapter(attachmentAdapter);
    }

    /**
     * Stores a captured file as a created attachment: a new negative RowId, the file path in
     * rowDescription and IsLocal true, which is what UpdateAllAttachments uploads later.
     */
    void SaveLocal(Uri fileUri) {
        String path = fileUri.getPath();
        // Picks a RowId below every created one: starting at -1, each created row at or below the
        // running value moves it one below that row. Created ids -1 then -3 give -2, then -4; in
        // the order -3 then -1 they give -4, and -1 leaves it there. With no created rows the
        // result is -1.
        long rowId = -1;
        for (Attachment created : attachRepo.SelectCreated()) {
            if (created.rowId <= rowId) rowId = created.rowId - 1;
        }
        // The timestamp is in UTC, not device time, because of the time zone set on the next line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        Attachment attachment = new Attachment();
        attachment.rowId = rowId;
        // Long.valueOf throws NumberFormatException if ROW_ID is not a number.
        attachment.tableRowId = Long.valueOf(ROW_ID);
        attachment.tableName = TABLE_NAME;
        attachment.rowDescription = path;
        // fileName is the last path segment and extension keeps its dot from the last one:
        // /storage/pics/img.tar.gz gives img.tar.gz and .gz. A name without a dot gets an empty
        // extension.
        attachment.fileName = path.substring(path.lastIndexOf('/') + 1);
        attachment.extension = attachment.fileName.contains(".") ? attachment.fileName.substring(attachment.fileName.lastIndexOf('.')) : "";
        attachment.modifiedDate = format.format(new Date());
        attachment.isLocal = true;
        attachRepo.Create(attachment);
    }

    /**
     * Reloads the record from the server the way its screens do: the project tree (Defaults
     * 3002), the work package (Defaults 3003) or the task.
     */
    void Refresh() {
        // Table names are compared exactly here, unlike the case-insensitive filter in ReBind. Any
        // other name, task attachments included, takes the LoadTask path.
        if (TABLE_NAME.equals("Pr_Project_Attachement")) {
            // Only the work package case passes ROW_ID to execute. Both Defaults calls report back
            // to dClickListener.
            new Defaults(this, CODES.DEFAULTS_PRODUCTIONS, dClickListener).execute();
        } else if (TABLE_NAME.equals("Pr_Production_Attachement")) {
            new Defaults(this, CODES.DEFAULTS_TASKS, dClickListener).execute(ROW_ID);
        } else {
            new LoadTask().execute();
        }
    }

    /**
     * Defaults calls this when it is done; mode and rows are ignored and the local table is read
     * again.
     */
    OnHandleClickListener dClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int mode, List<String> rows) {
            ReBind();
        }
    };

    /**
     * 1051 from AttachmentsAdapter: delete the attachment, rows = (RowId, rowDescription).
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int mode, List<String> rows) {
            // The adapter may send other modes; only 1051 acts here.
            if (mode != 1051) return;
            String rowId = rows.get(0);
            // A negative RowId marks an attachment created offline by SaveLocal.
            if (Long.valueOf(rowId) < 0) {
                // Never uploaded: dropping the local row also drops it from the upload queue.
                attachRepo.DeleteByRowId(rowId);
                ReBind();
            } else if (!Utils.GetSyncMode(dbHelper)) {
                attachRepo.DeleteByRowId(rowId);
                updateRepo.Create(rowId, ROW_ID, CODES.BASIC, CODES.ACTION_REMOVE_ATTACHMENT);
                ReBind();
            } else {
                // Online, the server deletes first. The local list only changes through Refresh
                // after an OK status.
                new RemoveAttachment().execute(rowId);
            }
        }
    };

    /**
     * Online delete: POST /api/attachment/removeattachment/ with rowIds, then a reload.
     */
    private class RemoveAttachment extends AsyncTask<String, Integer, Void> {
        /**
         * doInBackground sets this on every path, to a message or to OK, and onPostExecute reads
         * it.
         */
        String serverStatus;
        /**
         * The dialog cannot be cancelled, so the screen waits until the request returns.
         */
        final CustomAlertDialog dialog = new CustomAlertDialog(AttachmentView.this, 5);
        WebService webService;

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) dialog.dismiss();
            // On OK, Refresh reloads the record so the deleted row is gone from the local table.
            // Any other status is shown as a toast.
            if (serverStatus.equals("OK")) Refresh();
            else Utils.ShowToast(AttachmentView.this, serverStatus);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // The device counts as offline only when Wi-Fi is down and mobile is either
                // missing or down.
                if (!wifi.isConnected() && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                // onProgressUpdate switches the dialog text to Deleting on the UI thread.
                publishProgress(1);

                // The endpoint, API key and site come from the settings as they are at call time.
                webService = new WebService(dbHelper.getValue(SettingKey.ServerURL) + "/api/attachment/removeattachment/");
                webService.ApiKey = dbHelper.getValue(SettingKey.APIKey);
                webService.site = dbHelper.getValue(SettingKey.SelectedSiteId);

                GeneralRequest request = new GeneralRequest();
                // rowIds carries the single RowId string from the adapter.
                request.rowIds = params[0];
                String jsonResult = webService.webInvoke("POST", request);
                // An error page or an empty JSON object means no communication, checked before any
                // parsing.
                if (jsonResult.contains("File or directory not found") || jsonResult.equals("{}")) {
                    serverStatus = getString(R.string.no_server_communication);
                    return null;
                }
                GeneralResponse response = new Gson().fromJson(jsonResult, new TypeToken<GeneralResponse>() {
                }.getType());
                // Only status 200 succeeds; any other status shows the server's message.
                if (response == null) serverStatus = getString(R.string.invalid_server_response);
                else if (response.status != 200) serverStatus = response.message;
                else serverStatus = "OK";
            } catch (Exception ex) {
                // Any failure, a parse error included, becomes the invalid response message.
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

    /**
     * Reloads the task as the task screens do: GetMyTask for a task of this foreman (MyTasks),
     * otherwise GetTask after removing the local task and EVM rows (CaptureTask).
     */
    private class LoadTask extends AsyncTask<Void, Integer, Void> {
        String serverStatus;
        final CustomAlertDialog dialog = new CustomAlertDialog(AttachmentView.this, 5);
        /**
         * Built from the base server URL when the task is constructed. GetMyTask or GetTask uses
         * it, and the cancel listener shuts down its HTTP client.
         */
        WebService webService = new WebService(dbHelper.getValue(SettingKey.ServerURL));

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            // Unlike the delete dialog, this one can be cancelled. Cancelling closes the
            // connections and cancels the AsyncTask.
            dialog.setCancelable(true);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    webService.httpClient.getConnectionManager().closeExpiredConnections();
                    webService.httpClient.getConnectionManager().shutdown();
                    LoadTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success the load has replaced the local rows, so ReBind shows the current
            // attachments.
            if (serverStatus.equals("OK")) ReBind();
            else Utils.ShowToast(AttachmentView.this, serverStatus);
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!wifi.isConnected() && (mobile == null || !mobile.isConnected())) {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
                // onProgressUpdate changes the dialog text to Loading.
                publishProgress(1);

                String apiKey = dbHelper.getValue(SettingKey.APIKey);
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
                String foremanRowId = dbHelper.getValue(SettingKey.ForemanId);
                long taskRowId = Long.valueOf(ROW_ID);

                // Checks whether ROW_ID is among this foreman's task RowIds. If ROW_ID is 42 and
                // the list holds 42, the EVM rows of task 42 are deleted and GetMyTask reloads it;
                // otherwise GetTask does.
                if (foremanRowId != null && taskRepo.SelectMyByField(foremanRowId, "Task.RowId").contains(ROW_ID)) {
                    evmRepo.DeleteByTaskRowId(ROW_ID);
                    serverStatus = GetMyTask.Load(AttachmentView.this, webService, dbHelper, apiKey, gson, taskRowId, foremanRowId);
                } else {
                    Task task = taskRepo.SelectByRowId(ROW_ID);
                    // A missing task or a null ProductionRowId falls back to 0.
                    long productionRowId = task != null && task.ProductionRowId != null ? task.ProductionRowId : 0;
                    // The project comes from the Project setting, not from the task.
                    long projectRowId = Long.valueOf(dbHelper.getValue(SettingKey.Project));
                    serverStatus = GetTask.Load(AttachmentView.this, webService, dbHelper, apiKey, gson, projectRowId, productionRowId, taskRowId);
                }
            } catch (Exception ex) {
                // Any exception, a non-numeric id included, ends as the invalid response message.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // doInBackground only ever sends 1, right after the connectivity check.
            if (values[0] == 1) {
                dialog.setTitleText("Loading");
                dialog.setContentText("Please wait...");
            }
        }
    }
}
