/*
 * Refreshes the locally stored managers for one or more projects, productions or tasks. The _type
 * argument does two things: it forms the endpoint name "Get<_type>Managers/", and it decides which
 * id list of the Request is filled. "Project" and "Production" are matched exactly, and any other
 * value fills TaskRowIds. Each overload POSTs the request with the stored key and the selected
 * site. When the reply parses with non-null Data, the stored managers for the given view ids are
 * deleted, and the returned managers are created tagged with _type. One overload takes a single
 * view id and the other takes a list; apart from how the ids are added, their flow is the same.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AssignedManagerRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.Manager;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetAssignedManagers {


    /**
     * For example, _type "Production" and ViewID "17" post to
     * ".../api/mobile/GetProductionManagers/" with ProductionRowIds ["17"]. Success here depends
     * on Data being non-null; status is not read.
     */
    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson, String _type, String ViewID) throws Exception {

        AssignedManagerRepository aRepo = new AssignedManagerRepository(helper);
        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/Get" + _type + "Managers/";
        WebService service1 = new WebService(url);

        String selectedSiteId = helper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        service1.ApiKey = currentSecuredCode;
        service1.site = selectedSiteId;

        GetAssignedManagers.Request oRequest = new GetAssignedManagers.Request();
        // The string match is case-sensitive, so "project" falls through to the task branch while
        // the URL still uses "project".
        if (_type.equals("Project")) {
            oRequest = new GetAssignedManagers.Request();
            oRequest.ProjectRowIds = new ArrayList<String>();
            oRequest.ProjectRowIds.add(ViewID);
        } else if (_type.equals("Production")) {
            oRequest = new GetAssignedManagers.Request();
            oRequest.ProductionRowIds = new ArrayList<String>();
            oRequest.ProductionRowIds.add(ViewID);
        } else {
            oRequest = new GetAssignedManagers.Request();
            oRequest.TaskRowIds = new ArrayList<String>();
            oRequest.TaskRowIds.add(ViewID);
        }


        String r = service1.webInvoke("POST", oRequest);

        if (r.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (r.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Type resType = new TypeToken<Response>() {
            }.getType();
            Response actualResponse = gson.fromJson(r, resType);
            // A non-null but empty Data list still deletes the stored managers for ViewID, so a
            // server that reports no managers clears them locally.
            if (actualResponse != null && actualResponse.Data != null) {

                aRepo.DeleteByViewId(ViewID);

                if (actualResponse.Data != null && actualResponse.Data.size() > 0) {
                    // Managers are created with _type, so rows can later be told apart by view
                    // kind.
                    aRepo.CreateAll(actualResponse.Data, _type);
                }
                System.gc();
                return "OK";
            } else {
                return context.getString(R.string.invalid_server_response);
            }
        }
    }

    /**
     * Works like the single-id overload but sends every id in ViewIDs. An empty list sends an
     * empty id list in the one field filled.
     */
    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson, String _type, List<String> ViewIDs) {

        AssignedManagerRepository aRepo = new AssignedManagerRepository(helper);
        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/Get" + _type + "Managers/";
        WebService service1 = new WebService(url);

        String selectedSiteId = helper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        service1.ApiKey = currentSecuredCode;
        service1.site = selectedSiteId;

        GetAssignedManagers.Request oRequest = new GetAssignedManagers.Request();
        if (_type.equals("Project")) {
            oRequest = new GetAssignedManagers.Request();
            oRequest.ProjectRowIds = new ArrayList<String>();
            oRequest.ProjectRowIds.addAll(ViewIDs);
        } else if (_type.equals("Production")) {
            oRequest = new GetAssignedManagers.Request();
            oRequest.ProductionRowIds = new ArrayList<String>();
            oRequest.ProductionRowIds.addAll(ViewIDs);
        } else {
            oRequest = new GetAssignedManagers.Request();
            oRequest.TaskRowIds = new ArrayList<String>();
            oRequest.TaskRowIds.addAll(ViewIDs);
        }


        String r = service1.webInvoke("POST", oRequest);

        if (r.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (r.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Type resType = new TypeToken<Response>() {
            }.getType();
            Response actualResponse = gson.fromJson(r, resType);
            if (actualResponse != null && actualResponse.Data != null) {

                // The delete covers every id that was sent, not only those that come back in Data,
                // so ids with no returned managers end up with none stored.
                aRepo.DeleteByViewId(ViewIDs);

                if (actualResponse.Data != null && actualResponse.Data.size() > 0) {
                    aRepo.CreateAll(actualResponse.Data, _type);
                }
                System.gc();
                return "OK";
            } else {
                return context.getString(R.string.invalid_server_response);
            }
        }
    }

    /**
     * Data is the list of managers across all requested views; a null Data is treated as an
     * invalid response.
     */
    public static class Response {

        public Integer status;
        public List<Manager> Data;
    }


    /**
     * Only the list that matches _type is filled in a request, and the other two stay null.
     */
    public static class Request {

        List<String> ProjectRowIds;
        List<String> ProductionRowIds;
        List<String> TaskRowIds;

    }
}
