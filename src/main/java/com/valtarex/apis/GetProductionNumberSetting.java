/*
 * Asks the Production IsAutoNumberSetting endpoint for settings with an empty POST request and
 * stores the DateFormat it returns in the local settings, returning "OK" or a localised error
 * message.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GetProductionNumberSetting {

    public static String Load(Context context, DatabaseHelper db, String pWebApiKey, Gson gson) {

        String url = db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Production/IsAutoNumberSetting/";
        WebService webservice = new WebService(url);

        String selectedSiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        webservice.ApiKey = pWebApiKey;
        webservice.site = selectedSiteId;

        GeneralRequest obj = new GeneralRequest();
        String data = webservice.webInvoke("POST", obj);

        // An unreachable-server marker returns early and leaves the setting unchanged.
        if (data.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (data.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            GeneralResponse results = gson.fromJson(data, new TypeToken<GeneralResponse>(){}.getType());
            if (results != null) {
                // Only a 200 status writes the setting; any other status leaves the stored value
                // as it was and still returns "OK".
                if (results.status == 200) {
                    db.setValue(DatabaseHelper.SettingKey.DateFormat, results.DateFormat);
                }
            } else {
                return context.getString(R.string.invalid_server_response);
            }
        }
        System.gc();
        return "OK";
    }

}
