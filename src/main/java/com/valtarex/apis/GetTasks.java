/*
 * Posts a production RowId to the Production GetTasks endpoint and adds the returned tasks to the
 * local task table. Nothing is deleted first. It returns "OK", a localized no-communication
 * string, or null when the response has no data.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.TaskRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.TasksResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetTasks {

    public static String Load(Context context, DatabaseHelper db, String APIKey, Gson gson, long productionId) {

        TaskRepository taskRepo = new TaskRepository(db);

        // A new WebService is built for each call. Unlike most loaders here, no serverCall
        // parameter is taken.
        WebService serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Production/GetTasks/");

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        GeneralRequest req = new GeneralRequest();
        // The production is identified only by this field in the POST body. For example,
        // productionId 12 sends ProductionRowId 12.
        req.ProductionRowId = productionId;
        String jsonString = serverCall.webInvoke("POST", req);

        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<TasksResponse>() {
        }.getType();

        TasksResponse response = gson.fromJson(jsonString, type);
        // Returns null rather than an error string, so callers have to handle null as well as
        // "OK".
        if (response.data == null)
            return null;


        // A non-empty list is passed straight to taskRepo.Create, and no status field is read.
        if (response.data != null && response.data.size() > 0) {
            taskRepo.Create(response.data);
        }

        return "OK";
    }
}
