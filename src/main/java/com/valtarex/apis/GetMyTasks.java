/*
 * Downloads every task assigned to a foreman and stores it with its EVM entries, assigned people
 * and assigned managers. Load calls the mobile GetMyTask endpoint and hands the task list,
 * together with clearAll, to the task repository. Then, for each task, it replaces the EVM rows
 * and updates the assigned people. Finally it asks GetAssignedManagers to load managers for the
 * foreman's task row ids, which are read back from the database. It returns "OK" or an error text.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.EVMRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.people.R;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GetMyTasks {

    static class Response {
        public List<ProjectNew.Task> Data;
        public Integer status;
    }

    public static String Load(Context context, WebService webservice, DatabaseHelper db, String pWebApiKey, Gson gson,
                              String pForemanRowId, boolean clearAll) throws Exception {

        String url = "";
        String response = "";

        TaskRepository taskRepo = new TaskRepository(db);
        EVMRepository  evmRepo  = new EVMRepository(db);
        AssignedPersonRepository assignRepo = new AssignedPersonRepository(db);

        url = db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetMyTask?ForemanRowId=" + pForemanRowId;
        webservice = new WebService(url);

        String selectedSiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

        webservice.ApiKey = pWebApiKey;
        webservice.site = selectedSiteId;

        String data = webservice.webInvoke("GET", pWebApiKey);

        // Either unreachable-server marker returns before anything is written.
        if (data.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (data.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Response results = gson.fromJson(data, new TypeToken<Response>(){}.getType());
            if (results != null) {
                // Status 400 returns "OK" with nothing stored, 500 returns a fixed English message
                // rather than a localised one, and any other status also falls through to "OK".
                if (results.status == 200) {
                    // An empty or missing list writes nothing, so clearAll has no effect in that
                    // case.
                    if (results.Data != null && results.Data.size() > 0) {
                        taskRepo.CreateAll(results.Data, pForemanRowId, clearAll);

                        for (ProjectNew.Task task: results.Data) {
                            //Save the tasks' EVM
                            evmRepo.DeleteByTaskRowId(String.valueOf(task.RowId.longValue()));
                            // EVM rows were deleted for every task just above, so a task that
                            // arrives without EVM ends with none stored.
                            if (task.TaskEVM != null && task.TaskEVM.size() > 0) {
                                evmRepo.Create(task.TaskEVM);
                            }

                            //Save the tasks' assigned person
                            if (task.WorkForceMemberIds != null && task.WorkForceMemberIds.size() > 0) {
                                // Assigned people are updated only when the task lists some; a
                                // task with an empty or missing list leaves its stored assignments
                                // untouched by this call.
                                assignRepo.Update(String.valueOf(task.RowId), task.WorkForceMemberIds);
                            }
                        }

                        //Save assigned managers of tasks
                        List<String> selectedTasks = taskRepo.SelectMyByField(pForemanRowId, "Task.RowId");
                        // The row ids are whatever SelectMyByField returns for the foreman after
                        // the writes above; a non-"OK" result from the manager load is returned as
                        // is, with the tasks already saved.
                        String mResult = GetAssignedManagers.Load(context, webservice, db, pWebApiKey, gson,
                                "Task", selectedTasks);
                        if (!mResult.equals("OK")) return mResult;
                    }
                } else if (results.status == 400) {

                } else if (results.status == 500) {
                    return "Internal Server Error";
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

}
