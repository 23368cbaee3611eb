/*
 * Downloads every cost code with a GET using the stored key and the selected site, and replaces
 * the local cost codes with them. The reply is a bare JSON array of CostCode, not a status
 * wrapper. The result is "OK" whenever a body is parsed, and a localized message when the server
 * can't be reached.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.CostCodeRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.CostCode;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GetCostCodes {

    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson) throws Exception {

        CostCodeRepository cRepo = new CostCodeRepository(helper);
        List<CostCode> response;

        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/CostCode/GetAll/";
        WebService service1 = new WebService(url);

        String selectedSiteId = helper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        service1.ApiKey = currentSecuredCode;
        service1.site = selectedSiteId;

        String r = service1.webInvoke("GET", currentSecuredCode);

        if (r.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        }else if (r.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }else{
            // The body is parsed straight as a list, so a JSON object here would fail to parse
            // instead of being reported as a status.
            Type resType = new TypeToken<List<CostCode>>() {}.getType();
            response = gson.fromJson(r, resType);
            // A null or empty array keeps the stored codes. A non-empty one makes Delete run
            // first, so the stored codes become the returned set.
            if (response != null && response.size() > 0 ){
                // Delete
                cRepo.Delete();
                // Create
                cRepo.Create(response);
            }

            System.gc();

            return "OK";
        }
    }
}
