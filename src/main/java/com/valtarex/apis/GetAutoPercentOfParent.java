/*
 * Asks the server for one configuration flag and saves it in local settings as the text "true" or
 * "false". The GET is sent with the stored key but a fixed site value rather than the selected
 * site. A reply without Data returns a plain error string, and a successful save returns "OK".
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetAutoPercentOfParent {

    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson) throws Exception {

        Response oResponse;

        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetAutoPercentOfParent/";
        WebService service1 = new WebService(url);

        String selectedSiteId = helper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        service1.ApiKey = currentSecuredCode;
        // This request does not use the selected site; it always sends "-100".
        service1.site = "-100";

        GeneralRequest oRequest = new GeneralRequest();

        String r = service1.webInvoke("GET", currentSecuredCode);

        if (r.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (r.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Type resType = new TypeToken<Response>() {
            }.getType();
            oResponse = gson.fromJson(r, resType);
            // Only the presence of Data is checked. String.valueOf of the boolean stores "true" or
            // "false", and when the field is absent from the JSON the boolean keeps its default of
            // false.
            if (oResponse != null && oResponse.Data != null) {

                helper.setValue(DatabaseHelper.SettingKey.AutoPercentOfParent, String.valueOf(oResponse.Data.IsAuto));

                System.gc();

                return "OK";
            } else {
                return "Error retrieving config";
            }
        }
    }

    /**
     * Of Data, only IsAuto is saved; Name is parsed but not stored.
     */
    public class Response {
        ResponseData Data;

        public class ResponseData {
            public boolean IsAuto;
            public String Name;
        }
    }
}
