/*
 * Reads the server's date-time and date formats and saves them in local settings. It POSTs an
 * empty general request with the stored key and the selected site. The date format is adjusted
 * before saving, and the method returns "OK" whenever the body parses, even if the settings are
 * not updated.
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

import java.lang.reflect.Type;

public class GetDateTimeFormat {

    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson) throws Exception {

        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/GeneralSettings/GetDateTimeFormat/";
        WebService service1 = new WebService(url);

        String selectedSiteId = helper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        service1.ApiKey = currentSecuredCode;
        service1.site = selectedSiteId;

        GeneralResponse actualResponse;

        GeneralRequest oRequest = new GeneralRequest();
        String r = service1.webInvoke("POST", oRequest);

        if (r.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        }else if (r.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }else {
            Type resType = new TypeToken<GeneralResponse>() {
            }.getType();
            actualResponse = gson.fromJson(r, resType);

            if (actualResponse != null) {
                // Any status other than 200 skips both writes but still returns "OK", so the
                // previously saved formats stay in use.
                if (actualResponse.status == 200) {
                    helper.setValue(DatabaseHelper.SettingKey.DateTimeFormat, actualResponse.DateTimeFormat);
                    // Only "D" and "Y" are lowercased, and "M" is kept. For example, "DD/MM/YYYY"
                    // becomes "dd/MM/yyyy" while "MM" stays month.
                    helper.setValue(DatabaseHelper.SettingKey.DateFormat, actualResponse.DateFormat.replace("D","d").replace("Y","y"));
                }
                System.gc();
                return "OK";
            } else {
                // Here a body that parses to null is reported as a communication failure, not as
                // an invalid response.
                return context.getString(R.string.no_server_communication);
            }
        }
    }
}
