/*
 * Asks the server to attach a list of manager row ids to a project, production or task, and
 * reduces the reply to one string. Load builds the endpoint from the stored server URL and entity
 * name and fills a Request with a single parent id. It returns a localized message for transport
 * failure or an unparsable reply, the server's message for a non-200 status, and "OK" otherwise.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class AddAssignedManagers {

    public static String Load(Context context, WebService ws, DatabaseHelper db, String api_key, Gson gson, String parentEntity, String parentEntityRowId, List<String> ids) throws Exception {
        // The passed-in ws is replaced; for example, parentEntity "Task" targets
        // ".../api/mobile/AddTaskManagers/".
        ws = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL)+"/api/mobile/Add"+parentEntity+"Managers/");
        String site = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        ws.ApiKey=api_key;
        ws.site=site;
        Request request = new Request();
        // Any entity other than "Project" or "Production" is sent as a task, and only one of the
        // three id fields is set.
        if (parentEntity.equals("Project")) request.ProjectRowId=parentEntityRowId;
        else if (parentEntity.equals("Production")) request.ProductionRowId=parentEntityRowId;
        else request.TaskRowId=parentEntityRowId;
        request.ManagerRowIds = new ArrayList<String>();
        request.ManagerRowIds.addAll(ids);
        String response = ws.webInvoke("POST",request);
        if (response.contains("File or directory not found")){return context.getString(R.string.no_server_communication);}
        // An empty JSON object is handled like an unreachable server.
        if (response.equals("{}")) return context.getString(R.string.no_server_communication);

        Response r = gson.fromJson(response, new TypeToken<Response>(){}.getType());
        if (r==null) return context.getString(R.string.invalid_server_response);
        if (r.status!=200){
            // The server's message is returned so the caller can show why the request was refused.
            return r.message;
        }
        System.gc();
        return "OK";
    }

    public static class Request{
        public String ProjectRowId;
        public String ProductionRowId;
        public String TaskRowId;
        public List<String> ManagerRowIds;
    }

    public static class Response{
        public Integer status;
        public String message;
    }

}
