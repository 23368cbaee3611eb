/*
 * Downloads all productions of a project from the Production GetAll endpoint and stores them with
 * their tasks, returning "OK" or a localised error message.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.Production;
import com.valtarex.sync.ProductionsResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GetProductions {

    public static String Load(Context context, DatabaseHelper db, String pWebApiKey, Gson gson, long pProjectId) {
        String selectedSiteId = "";
        String url = "";
        String response = "";
        String data = "";

        ProductionRepository prodRepo = new ProductionRepository(db);
        TaskRepository taskRepo = new TaskRepository(db);

        url = db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Production/GetAll/";
        WebService webservice = new WebService(url);
        webservice.ApiKey = pWebApiKey;

        selectedSiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        webservice.site = selectedSiteId;
        GeneralRequest obj = new GeneralRequest();
        // The project id is the only value set on the POST body.
        obj.ProjectId = pProjectId;
        data = webservice.webInvoke("POST", obj);

        // Either unreachable-server marker returns before any parsing.
        if (data.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (data.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            // The empty ProductionsResponse is replaced by Gson's result on the next line.
            ProductionsResponse results = new ProductionsResponse();
            results = gson.fromJson(data, new TypeToken<ProductionsResponse>(){}.getType());
            // A parsed body without a Productions list is reported as no server communication, not
            // as an invalid response.
            if (results == null || results.Productions == null) {
                return context.getString(R.string.no_server_communication);
            } else {
                // Productions are created first, then the tasks of each production that has any;
                // nothing stored is deleted beforehand, and an empty list writes nothing and
                // returns "OK".
                if (results.Productions != null && results.Productions.size() > 0) {
                    //Save project productions & tasks
                    prodRepo.Create(results.Productions);
                    for (Production prod : results.Productions) {
                        if (prod.Tasks != null && prod.Tasks.size() > 0) {
                            taskRepo.Create(prod.Tasks);
                        }
                    }
                }
            }
            results = null;
            System.gc();
            response = "OK";
        }
        return response;
    }

}
