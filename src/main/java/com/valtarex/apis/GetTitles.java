/*
 * Downloads a list of Title values from the server's DefaultOptionSetup endpoint and replaces the
 * locally stored titles with it. Load builds a WebService from the stored server URL and selected
 * site, posts a GeneralRequest, and screens the raw reply for two no-communication cases. It then
 * parses the reply into the nested Response type and only after that swaps the stored rows. Every
 * outcome comes back as a string: "OK", or a localized message the caller can show.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.TitleRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.Title;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GetTitles
{
    /**
     * Only valueList is read after parsing. Gson fills status, but the code never checks it, so
     * any reply that has a list is accepted.
     */
    static class Response
    {
        public Integer status;
        public List<Title> valueList;
    }

    public static String Load(Context context,
                              WebService webService,
                              DatabaseHelper databaseHelper,
                              String apiKey,
                              Gson gson) throws Exception
    {
        TitleRepository repository = new TitleRepository(databaseHelper);

        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/";

        // The webService argument is replaced here, so any instance the caller passes in is not
        // used.
        webService = new WebService(url);


        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);
        webService.ApiKey = apiKey;
        webService.site = site;


            GeneralRequest generalRequest1 = new GeneralRequest();
            // GetTrades and GetUoM post to this same URL, and only paramTypeId differs between the
            // three requests.
            generalRequest1.paramTypeId = 11;
            String jsonResult = webService.webInvoke("POST", generalRequest1);

            // A reply containing this text, or one equal to "{}", is reported as lost
            // communication before any parsing is tried.
            if (jsonResult.contains("File or directory not found"))
                return context.getString(R.string.no_server_communication);

            if (jsonResult.equals("{}"))
                return context.getString(R.string.no_server_communication);

            Type responseType = new TypeToken<Response>() {
            }.getType();
            Response response = gson.fromJson(jsonResult, responseType);

            // A missing list counts as an invalid response. An empty list falls through to "OK"
            // without touching the stored titles.
            if (response == null || response.valueList == null)
                return context.getString(R.string.invalid_server_response);

            if (response.valueList != null && response.valueList.size() > 0)
            {
                // Delete runs before Create so the repository ends up holding the downloaded list
                // rather than a mix of old and new rows.
                repository.Delete();
                repository.Create(response.valueList);
            }

            webService = null;
            System.gc();

        return "OK";
    }

}
