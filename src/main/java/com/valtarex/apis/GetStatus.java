/*
 * Posts an empty GeneralRequest to the project GetStatus endpoint and stores the returned statuses
 * under the type "Project". Existing statuses of that type are deleted first. It returns "OK" or a
 * localized error string.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.StatusRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.StatusResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetStatus {

    public static String Load(Context context, WebService serverCall, DatabaseHelper db, String APIKey, Gson gson) throws Exception {
        StatusRepository statusRepo = new StatusRepository(db);

        // The passed serverCall is discarded and replaced by a client for this endpoint.
        serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/project/GetStatus/");

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        String jsonString = serverCall.webInvoke("POST", new GeneralRequest());

        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<StatusResponse>() {
        }.getType();

        StatusResponse response = gson.fromJson(jsonString, type);

        // No status code is read. Only a body that fails to parse is reported as invalid.
        if (response == null)
            return context.getString(R.string.invalid_server_response);


        // Any non-null data, even an empty list, triggers the delete. So an empty list clears all
        // "Project" statuses and inserts nothing.
        if (response.data != null) {
            statusRepo.DeleteByType("Project");

            statusRepo.Create(response.data, "Project");
        }

        System.gc();

        return "OK";

    }
}
