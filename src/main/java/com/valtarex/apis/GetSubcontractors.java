/*
 * Posts an empty GeneralRequest to the SubContractor GetAll endpoint. When the response holds at
 * least one subcontractor, the whole local subcontractor table is replaced. That table is what
 * GetProject and GetProjectWithDetail read through SelectHash as their contractor lookup. It
 * returns "OK" or a localized error string.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.people.R;
import com.valtarex.sync.ContractorResponse;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetSubcontractors {

    public static String Load(Context context, WebService serverCall, DatabaseHelper db, String APIKey, Gson gson) throws Exception {
        SubcontractorRepository subcontractorRepo = new SubcontractorRepository(db);

        // The passed serverCall is replaced by a new WebService for this endpoint.
        serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/SubContractor/GetAll/");

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        String jsonString = serverCall.webInvoke("POST", new GeneralRequest());

        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<ContractorResponse>() {
        }.getType();

        // A null parse result is reported as an invalid server response. No status field
        // is checked.
        ContractorResponse response = gson.fromJson(jsonString, type);
        if (response == null) {
            return context.getString(R.string.invalid_server_response);
        }

        // A null or empty list keeps the current rows. Otherwise every stored subcontractor is
        // deleted before the new list is created, so the table then matches the response.
        if (response.SubcontractorList != null && response.SubcontractorList.size() > 0) {
            subcontractorRepo.Delete();
            subcontractorRepo.Create(response.SubcontractorList);
        }

        System.gc();

        return "OK";

    }
}
