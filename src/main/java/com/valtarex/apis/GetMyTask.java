/*
 * Downloads one task by its row id and rewrites its local copy. Load fetches the task from the
 * mobile GetTask endpoint, and SaveTaskDetail fills the shared static lists and clears the task's
 * stored EVM and attachment rows. Load then writes those lists through the task, EVM and
 * attachment repositories. The static lists and the two static repositories are shared between the
 * two methods, so Load must run first to create them. Load returns "OK" on success or a localised
 * error message.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.EVMRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.people.R;
import com.valtarex.sync.EVM;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.Task;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GetMyTask {

    static class Response {
        public ProjectNew.Task Data;
        public Integer status;
    }

    /**
     * Reset by each Load call and filled by SaveTaskDetail; they hold what Load's create calls
     * write afterwards.
     */
    static List<ProjectNew.Task> mTasks;
    static List<EVM> mTaskEVMs;
    static List<ProjectNew.Attachment> mAttachments;

    static EVMRepository evmRepo;
    static AttachmentRepository attachRepo;

    public static String Load(Context context, WebService webservice, DatabaseHelper db, String pWebApiKey, Gson gson,
                              long pTaskRowId, String foremanId) throws Exception {

        String url = "";
        String response = "";

        mTasks = new ArrayList<ProjectNew.Task>();
        mTaskEVMs = new ArrayList<EVM>();
        mAttachments = new ArrayList<ProjectNew.Attachment>();

        TaskRepository taskRepo = new TaskRepository(db);
        evmRepo = new EVMRepository(db);
        attachRepo = new AttachmentRepository(db);

        // For row id 42 the request goes to
        // "<ServerURL>/api/mobile/GetTask?&TaskRowId=42&IncludeClosed=true"; the API key and
        // selected site are set on the WebService before the call.
        url = db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetTask?&TaskRowId=" + String.valueOf(pTaskRowId) + "&IncludeClosed=true";
        webservice = new WebService(url);

        String selectedSiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

        webservice.ApiKey = pWebApiKey;
        webservice.site = selectedSiteId;

        String data = webservice.webInvoke("GET", pWebApiKey);

        // A body containing this text, or consisting of exactly "{}", is reported as no server
        // communication; anything else is parsed as a Response.
        if (data.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (data.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Response results = gson.fromJson(data, new TypeToken<Response>() {
            }.getType());
            // A status of 200 with a null Data still ends in "OK" without any database writes.
            if (results != null && results.status == 200) {
                if (results.Data != null) {
                    // The local row is read before saving so that its project and production
                    // fields can be copied onto the downloaded task.
                    Task oldTask = taskRepo.SelectMyTaskByRowId(String.valueOf(pTaskRowId));
                    SaveTaskDetail(results.Data, oldTask);

                    //Save project tasks
                    taskRepo.CreateAll(mTasks, foremanId, false);

                    //Save evm
                    evmRepo.Create(mTaskEVMs);

                    //Save attachments
                    attachRepo.CreateAll(mAttachments);
                }
            } else {
                return context.getString(R.string.invalid_server_response);
            }

            results = null;
            System.gc();
            response = "OK";
        }
        return response;
    }

    public static void SaveTaskDetail(ProjectNew.Task tsk, Task oldTask) {
        // When a local row exists, it supplies the project and production identity, which replaces
        // whatever the server sent in these fields; without a local row the server values are
        // kept.
        if (oldTask != null) {
            tsk.ProjectRowId = oldTask.mProjectRowId;
            tsk.ProjectId = oldTask.mProjectId;
            tsk.ProjectRefId = oldTask.mProjectRefId;
            tsk.ProjectName = oldTask.mProjectName;
            tsk.ProjectLocationRowId = oldTask.mProjectLocationRowId;

            tsk.ProductionId = oldTask.mProductionId;
            tsk.ProductionRefId = oldTask.mProductionRefId;
            tsk.ProductionName = oldTask.mProductionName;
            tsk.ProductionLocationRowId = oldTask.mProductionLocationRowId;
        }

        // Relies on Load having just created these lists and repositories; before any Load call
        // these static fields are still null.
        mTasks.add(tsk);
        mTaskEVMs.addAll(tsk.TaskEVM);
        // The deletes below run before Load's create calls, so the task's stored EVM and
        // attachment rows are replaced by the downloaded ones; both deletes are keyed by the
        // task's row id.
        mAttachments.addAll(tsk.Attachments);

        //delete evm by task row id
        evmRepo.DeleteByTaskRowId(String.valueOf(tsk.RowId));
        //delete attachment by taskId
        attachRepo.DeleteByProjectId(String.valueOf(tsk.RowId));
    }
}
