/*
 * Downloads unit-of-measure values and replaces the rows held by UoMRepository, following the same
 * steps as GetTrades. Settings give the URL and site, a GeneralRequest is posted, and the raw
 * reply is screened. The reply is then parsed into a GeneralResponse and stored only when its list
 * is non-empty. Unlike the other loaders, Load declares no checked exception.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.UoMRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetUoM
{
    public static String Load(Context context,
                              WebService webService,
                              DatabaseHelper databaseHelper,
                              String apiKey,
                              Gson gson)
    {
        //repositories
        UoMRepository repository = new UoMRepository(databaseHelper);

        //connection setup
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/";
        webService = new WebService(url);
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        webService.ApiKey = apiKey;
        webService.site = site;

        GeneralRequest generalRequest = new GeneralRequest();
        // Only this value distinguishes the request from the title and trade loaders, which post
        // to the same URL.
        generalRequest.paramTypeId = 9;

        // This instance is overwritten by the parsed reply below, so its contents are never read.
        GeneralResponse response = new GeneralResponse();

        String jsonResult = webService.webInvoke("POST", generalRequest);

        if (jsonResult.contains("File or directory not found"))
            return context.getString(R.string.no_server_communication);

        if (jsonResult.equals("{}"))
            return context.getString(R.string.no_server_communication);

        Type responseType = new TypeToken<GeneralResponse>() {
        }.getType();
        response  = gson.fromJson(jsonResult, responseType);
        if (response == null) return context.getString(R.string.invalid_server_response);

        // A missing list returns "*" plus the server message. An empty list passes through to "OK"
        // and leaves the stored units untouched.
        if (response.valueList == null)
            return "*" + response.message;

        if (response.valueList != null && response.valueList.size() > 0)
        {
            // Delete comes before Create so the repository ends up holding only the downloaded
            // units.
            repository.Delete();
            repository.Create(response.valueList);
        }
        // Clearing these locals only drops references held by this method, which returns right
        // after.
        webService = null;
        generalRequest = null;
        response = null;
        System.gc();

        return "OK";
    }
}
