/*
 * Downloads a single task with its EVM rows and attachments from the mobile GetTask endpoint. Once
 * the server answers with status 200, the stored task and its EVM rows are removed. SaveTaskDetail
 * then collects the new rows into static lists and clears old EVM rows and attachments. Load
 * inserts the collected rows. ProjectRowId and ProductionRowId are accepted, but the request is
 * built from TaskRowId alone.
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
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetTask {

    /**
     * Static buffers that Load recreates on each call. SaveTaskDetail fills them, and Load writes
     * them after it returns.
     */
    static List<ProjectNew.Task> mTasks;
    static List<EVM> mTaskEVMs;
    static List<ProjectNew.Attachment> mAttachments;
    static AttachmentRepository attachRepo;
    static EVMRepository evmRepo;

    static class Response {
        public Integer status;
        public ProjectNew.Task Data;

    }

    public static String Load(Context context, WebService serverCall, DatabaseHelper db, String APIKey, Gson gson, long ProjectRowId, long ProductionRowId, long TaskRowId) {
        mTasks = new ArrayList<ProjectNew.Task>();
        mTaskEVMs = new ArrayList<EVM>();
        mAttachments = new ArrayList<ProjectNew.Attachment>();

        TaskRepository taskRepo = new TaskRepository(db);
        evmRepo = new EVMRepository(db);
        attachRepo = new AttachmentRepository(db);

        // For example, TaskRowId 7 gives
        // "<ServerURL>/api/mobile/GetTask?&TaskRowId=7&IncludeClosed=true".
        serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetTask?&TaskRowId=" + String.valueOf(TaskRowId) + "&IncludeClosed=true");

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        String jsonString = serverCall.webInvoke("GET", APIKey);

        // A body containing the not-found text, or a body equal to "{}", is reported as no server
        // communication.
        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<Response>() {
        }.getType();

        Response response = gson.fromJson(jsonString, type);
        if (response != null && response.status == 200) {
            // The stored task and its EVM rows are replaced only once the server has answered.
            taskRepo.DeleteByRowId(String.valueOf(TaskRowId));
            evmRepo.DeleteByTaskRowId(String.valueOf(TaskRowId));
            // If Data is null, the task has already been deleted above and nothing replaces it,
            // yet "OK" is returned.
            if (response.Data != null) {
                SaveTaskDetail(response.Data);
                taskRepo.CreateAll(mTasks);
                evmRepo.Create(mTaskEVMs);
                attachRepo.CreateAll(mAttachments);
            }

            System.gc();

            return "OK";
        }
        return context.getString(R.string.invalid_server_response);

    }

    /**
     * The lists are filled before the deletes, and the deletes run before Load's inserts, so the
     * new rows survive. The EVM delete repeats the one in Load whenever task.RowId equals
     * TaskRowId.
     */
    public static void SaveTaskDetail(ProjectNew.Task task) {
        mTasks.add(task);
        mTaskEVMs.addAll(task.TaskEVM);
        mAttachments.addAll(task.Attachments);

        evmRepo.DeleteByTaskRowId(String.valueOf(task.RowId));
        attachRepo.DeleteByProjectId(String.valueOf(task.RowId));
    }
}
