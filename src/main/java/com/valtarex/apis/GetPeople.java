/*
 * Fetches the people for a project, production and task from the task GetPeople endpoint and
 * stores them as that task's assigned people, returning "OK" or a message.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetPeople {

    public static String Load(Context context, DatabaseHelper db, String pWebApiKey, Gson gson,
                              long pProjectRowId, long pProductionRowId, long pTaskRowId) {

        AssignedPersonRepository assignedRepo = new AssignedPersonRepository(db);

        String url = db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/task/GetPeople";
        WebService webservice = new WebService(url);

        String selectedSiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        webservice.ApiKey = pWebApiKey;
        webservice.site = selectedSiteId;

        // The three row ids are sent as the POST body; the task row id is also the key the results
        // are stored under.
        GeneralRequest requestObj = new GeneralRequest();
        requestObj.ProjectRowId = pProjectRowId;
        requestObj.ProductionRowId = pProductionRowId;
        requestObj.TaskRowId = pTaskRowId;

        String data = webservice.webInvoke("POST", requestObj);

        if (data.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (data.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Type type = new TypeToken<GeneralResponse>(){}.getType();
            GeneralResponse response = (GeneralResponse) new Gson().fromJson(data, type);

            if (response == null)
                return context.getString(R.string.invalid_server_response);


            // A non-200 status returns the server's own message with a leading asterisk, which
            // sets it apart from the localised messages returned above.
            if (response.status != 200)
                return "*" + response.message;

            // The server URL setting is passed as the avatar directory along with the task row id;
            // a null data list leaves the stored people untouched and still returns "OK".
            if (response.data != null) {
                String avatarDir = db.getValue(DatabaseHelper.SettingKey.ServerURL);
                assignedRepo.Create(response.data, String.valueOf(pTaskRowId), avatarDir);
            }
        }

        return "OK";
    }

}
