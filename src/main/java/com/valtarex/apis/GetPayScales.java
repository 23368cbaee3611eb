/*
 * Refreshes the local pay scale table from the server's PayScale getList endpoint by posting an
 * empty GeneralRequest, and returns "OK" or a localised error message.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.PayScaleRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.PayScaleResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GetPayScales {

    public static String Load(Context context, WebService webservice, DatabaseHelper db, String pWebApiKey, Gson gson) throws Exception {
        String selectedSiteId = "";
        String url = "";
        String response = "";
        String data = "";

        PayScaleRepository payScaleRepo = new PayScaleRepository(db);

        url = db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/PayScale/getList/";
        webservice = new WebService(url);
        webservice.ApiKey = pWebApiKey;

        selectedSiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        webservice.site = selectedSiteId;
        data = webservice.webInvoke("POST", new GeneralRequest());

        // Either marker of an unreachable server returns early without touching the table.
        if (data.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (data.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            PayScaleResponse results = gson.fromJson(data, new TypeToken<PayScaleResponse>(){}.getType());
            // A body that Gson parses to null is reported as an invalid server response.
            if (results == null) {
                return context.getString(R.string.invalid_server_response);
            }
            // The stored pay scales are deleted and recreated only when the response carries a
            // non-empty list, so an empty or missing list keeps the existing rows and still
            // returns "OK".
            if (results.projects != null && results.projects.size() > 0) {
                payScaleRepo.Delete();
                payScaleRepo.Create(results.projects);
            }
        }
        System.gc();
        response = "OK";
        return response;
    }

}
