/*
 * Asks the server to unassign a set of managers from a project, production or task, chosen by the
 * type argument. Load builds the endpoint name from type, fills exactly one parent id field in
 * Request, copies the manager ids and posts once. It then reads status and message from the
 * Response. No local data is changed, and the result is "OK" or a message for the caller.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.people.R;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RemoveAssignedManagers
{
    public static class Response
    {
        public Integer status;
        public String message;
    }

    public static class Request
    {
        public String ProjectRowId;
        public String ProductionRowId;
        public String TaskRowId;
        public List<String> ManagerRowIds;
    }

    public static String Load(Context context,
                              WebService webService,
                              DatabaseHelper databaseHelper,
                              String apiKey,
                              Gson gson,
                              String type,
                              String parentId,
                              List<String> managerIds) throws Exception
    {
        // type is spliced into the path, so "Project" gives
        // ".../api/mobile/RemoveProjectManagers/". type must name an endpoint the server offers.
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/mobile/Remove" + type + "Managers/";
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        webService = new WebService(url);
        webService.ApiKey = apiKey;
        webService.site = site;

        Request request = new Request();

        // The comparisons are case-sensitive, and any type other than "Project" or "Production" is
        // treated as a task, so the id goes to TaskRowId.
        if (type.equals("Project"))
            request.ProjectRowId = parentId;
        else if (type.equals("Production"))
            request.ProductionRowId = parentId;
        else
            request.TaskRowId = parentId;

        // The ids are copied into a new list owned by the request. A null managerIds makes addAll
        // throw a NullPointerException here.
        request.ManagerRowIds = new ArrayList<String>();
        request.ManagerRowIds.addAll(managerIds);

        String jsonResult = webService.webInvoke("POST", request);

        // The raw text is screened before parsing, the same way the loaders do it.
        if (jsonResult.contains("File or directory not found"))
            return context.getString(R.string.no_server_communication);

        if (jsonResult.equals("{}"))
            return context.getString(R.string.no_server_communication);

        Type responseType = new TypeToken<Response>() {
        }.getType();
        Response response =gson.fromJson(jsonResult, responseType);

        if (response == null)
            return context.getString(R.string.invalid_server_response);

        // Any status other than 200 returns the server's message as it stands, with no "*" prefix,
        // unlike the loaders.
        if (response.status != 200)
            return response.message;

        System.gc();
        return "OK";
    }
}
