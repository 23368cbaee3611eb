/*
 * Downloads the people who match the filters saved in local settings and replaces the locally
 * stored assigned people with them. Load reads the foreman, subcontractor, category, trade and
 * grade ids from settings. It copies each id that is not "-1" into a Request and POSTs it with the
 * stored key and the selected site. If the reply has status 200 and carries data, all stored
 * assigned people are deleted and the returned set is written in their place. Load returns "OK", a
 * localized no-communication message, or the server's message prefixed with "*".
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetAllPeople {

    public static String Load(Context context, DatabaseHelper helper, String currentSecuredCode, Gson gson)  {

        String foremanId = helper.getValue(DatabaseHelper.SettingKey.ForemanId);
        String contractorId = helper.getValue(DatabaseHelper.SettingKey.SubContractorId);
        String categoryId = helper.getValue(DatabaseHelper.SettingKey.CategoryId);
        String tradeId = helper.getValue(DatabaseHelper.SettingKey.TradeId);
        String gradeId= helper.getValue(DatabaseHelper.SettingKey.GradeId);

        AssignedPersonRepository apRepo = new AssignedPersonRepository(helper);
        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Production/GetAllPeopleByFilter";
        WebService service = new WebService(url);

        String selectedSiteId = helper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        service.ApiKey = currentSecuredCode;
        service.site = selectedSiteId;
        Request request = new Request();

        // "-1" means no filter selected
        if (!foremanId.equals("-1")) {
            // A filter left at "-1" keeps its field null. A setting such as "42" becomes 42L here,
            // and a non-numeric setting makes Long.valueOf throw NumberFormatException before any
            // request is sent.
            request.formanId = Long.valueOf(foremanId);
        }

        if (!contractorId.equals("-1")) {
            request.subContractorRowId = Long.valueOf(contractorId);
        }

        if (!categoryId.equals("-1")) {
            request.categoryRowId = Long.valueOf(categoryId);
        }

        if (!tradeId.equals("-1")) {
            request.tradeRowId = Long.valueOf(tradeId);
        }

        if (!gradeId.equals("-1")) {
            request.gradeRowId = Long.valueOf(gradeId);
        }

        String response = service.webInvoke("POST", request);

        // Both the not-found text and an empty JSON object count as a failed connection, and
        // neither is parsed.
        if (response.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        }

        if (response.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type resType = new TypeToken<GeneralResponse>() {
        }.getType();
        GeneralResponse actualResponse = new Gson().fromJson(response, resType);
        // Any status other than 200 returns the server message with a leading "*". For example,
        // status 500 with message "Denied" gives "*Denied".
        if (actualResponse.status != 200) {
            return "*" + actualResponse.message;
        }

        // If data is null, the stored people are left as they are. Delete runs before CreateAll,
        // so the stored set becomes the returned one and is not merged with it.
        if (actualResponse.data != null) {
            // Delete
            apRepo.Delete();
            String serverUrl = helper.getValue(DatabaseHelper.SettingKey.ServerURL);
            apRepo.CreateAll(actualResponse.data,-1, serverUrl);
        }
        return "OK";
    }

    /**
     * Carries the optional filter ids in the request body; a null field means that filter was "-1"
     * in settings.
     */
    static class Request {

        Long formanId;

        Long subContractorRowId;

        Long categoryRowId;

        Long tradeRowId;

        Long gradeRowId;
    }
}
