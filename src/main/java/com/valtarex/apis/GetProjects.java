/*
 * Fetches the list of projects as tree nodes by posting a request with Status "0" and an empty
 * Locations list to the Project List endpoint. A non-empty result is passed to
 * ProjectRepository.CreateProjectTree. It returns "OK" or a localized error string.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProjectRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetProjects {

    static class Response {
        public Integer status;
        public String message;
        public List<mProject> Projects;
    }

    /**
     * One node as returned by the server. Every field, including ids and flags, is kept as a
     * string and handed as-is to CreateProjectTree.
     */
    public static class mProject {
        public String id;
        public String projectId;
        public String parent;
        public String type;
        public String text;
        public String statusId;
        public String opened;
    }

    public static String Load(Context context, WebService serverCall, DatabaseHelper db, String APIKey, Gson gson) throws Exception {

        ProjectRepository projectRepo = new ProjectRepository(db);

        // The serverCall argument is overwritten here, so whatever the caller passed is not used.
        serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Project/List/");

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        GeneralRequest req = new GeneralRequest();
        req.Status = "0";
        req.Locations = new ArrayList<>();
        String jsonString = serverCall.webInvoke("POST", req);

        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<Response>() {
        }.getType();

        Response response = gson.fromJson(jsonString, type);
        // No status field is checked. Only a body that fails to parse into a Response is treated
        // as invalid.
        if (response == null)
            return context.getString(R.string.invalid_server_response);


        // A null or empty Projects list leaves the stored tree untouched, and "OK" is still
        // returned.
        if (response.Projects != null && response.Projects.size() > 0) {
            projectRepo.CreateProjectTree(response.Projects);
        }

        System.gc();

        return "OK";

    }
}
