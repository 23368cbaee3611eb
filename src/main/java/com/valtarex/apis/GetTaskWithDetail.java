/*
 * Downloads one task with details from the Task GetWithDetail endpoint, identified by project,
 * production and task RowIds. It stores the task and its attachments, and the attachments already
 * stored under the task's RowId are deleted first. Load creates the lists and attachment
 * repository that SaveTaskDetail needs. It returns "OK" or a localized error string.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.TaskRepository;
import com.valtarex.people.R;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetTaskWithDetail {

    /**
     * Static buffers recreated by each Load call and filled by SaveTaskDetail.
     */
    static List<ProjectNew.Task> mTasks;
    static List<ProjectNew.Attachment> mAttachments;
    static AttachmentRepository attachRepo;

    /**
     * The payload arrives under the JSON key "Task".
     */
    static class Response {
        public Integer status;
        public ProjectNew.Task Task;

    }

    public static String Load(Context context, DatabaseHelper db, String APIKey, Gson gson, long ProjectRowId, long ProductionRowId, long TaskRowId) {
        mTasks = new ArrayList<ProjectNew.Task>();
        mAttachments = new ArrayList<ProjectNew.Attachment>();

        TaskRepository taskRepo = new TaskRepository(db);
        attachRepo = new AttachmentRepository(db);

        // For example, ids 1, 2 and 3 give
        // "<ServerURL>/api/Task/GetWithDetail?isMobile=true&ProjectRowId=1&ProductionRowId=2&TaskRowId=3".
        WebService serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Task/GetWithDetail?isMobile=true&ProjectRowId=" + String.valueOf(ProjectRowId) + "&ProductionRowId=" + String.valueOf(ProductionRowId) + "&TaskRowId=" + String.valueOf(TaskRowId));

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        String jsonString = serverCall.webInvoke("GET", APIKey);

        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<Response>() {
        }.getType();

        Response response = gson.fromJson(jsonString, type);
        if (response != null && response.status == 200) {
            // Unlike GetTask, no stored task or EVM row is deleted here. The task row is only
            // passed to taskRepo.CreateAll.
            if (response.Task != null) {
                SaveTaskDetail(response.Task);
                taskRepo.CreateAll(mTasks);
                attachRepo.CreateAll(mAttachments);
            }

            System.gc();

            // Returned for any status 200, even when the Task payload was null and nothing was
            // written.
            return "OK";
        }
        return context.getString(R.string.invalid_server_response);

    }

    /**
     * The delete runs before Load inserts mAttachments, so old attachments for this task are
     * cleared and the new ones are kept.
     */
    public static void SaveTaskDetail(ProjectNew.Task task) {
        mTasks.add(task);
        attachRepo.DeleteByProjectId(String.valueOf(task.RowId));

        mAttachments.addAll(task.Attachments);
    }
}
