/*
 * Downloads the member types and replaces the locally stored member categories with them. The
 * request is a POST of an empty general request with the stored key and the selected site, and its
 * reply is parsed as a GeneralResponse. The categories are replaced only when the reply has status
 * 200 and a non-empty list. It returns "OK", a localized failure message, or a fixed message
 * prefixed with "*".
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetCategories {

    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson) throws Exception {

        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/GetMemberTypes/";
        WebService service1 = new WebService(url);

        String selectedSiteId = helper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        service1.ApiKey = currentSecuredCode;
        service1.site = selectedSiteId;

        MemberCategoryRepository cRepo = new MemberCategoryRepository(helper);
        GeneralResponse actualResponse;

        GeneralRequest oRequest = new GeneralRequest();
        String r = service1.webInvoke("POST", oRequest);

        if (r.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (r.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Type resType = new TypeToken<GeneralResponse>() {
            }.getType();
            actualResponse = new Gson().fromJson(r, resType);
            // Parsing an empty body can give null, and that is reported as an invalid response.
            if (actualResponse == null) return context.getString(R.string.invalid_server_response);

            // Any status other than 200 returns a fixed, non-localized error marked with "*", like
            // the server messages in the other loaders.
            if (actualResponse.status != 200) return "*Error retrieving Categories";

            // An empty list keeps the existing categories and still returns "OK". Delete runs
            // before Create, so the stored list is replaced and not appended to.
            if (actualResponse.itemTypes != null && actualResponse.itemTypes.ItemTypes.size() != 0) {
                // Delete
                cRepo.Delete();
                // Create
                cRepo.Create(actualResponse.itemTypes.ItemTypes);
            }
            System.gc();
            return "OK";

        }
    }
}
