/*
 * Downloads trade values from the shared DefaultOptionSetup endpoint and replaces the rows held by
 * TradeRepository. Load reads the server URL and site from settings, posts a GeneralRequest and
 * screens the raw text for no-communication replies. It then parses a GeneralResponse and swaps
 * the stored rows only when the list has entries. It returns "OK", a localized error, or the
 * server's message prefixed with "*".
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.TradeRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetTrades
{
    public static String Load(Context context,
                              WebService webService,
                              DatabaseHelper databaseHelper,
                              String apiKey,
                              Gson gson) throws Exception
    {
        TradeRepository repository = new TradeRepository(databaseHelper);
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/DefaultOptionSetup/GetSelectedItemValues/";
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        // The passed-in webService is replaced by a new instance built for this URL.
        webService = new WebService(url);


        webService.ApiKey = apiKey;
        webService.site = site;


            GeneralRequest generalRequest = new GeneralRequest();
            // GetTitles and GetUoM post to the same URL, and this value is the only difference in
            // the request.
            generalRequest.paramTypeId = 12;
            String jsonResult = webService.webInvoke("POST", generalRequest);

            if (jsonResult.contains("File or directory not found"))
                return context.getString(R.string.no_server_communication);

            if (jsonResult.equals("{}"))
                return context.getString(R.string.no_server_communication);

            Type responseType = new TypeToken<GeneralResponse>() {
            }.getType();
            GeneralResponse response = gson.fromJson(jsonResult, responseType);
            if (response == null) return context.getString(R.string.invalid_server_response);

            // A missing list returns the server's own message marked with a leading "*". Java
            // string concatenation turns a null message into "*null".
            if (response.valueList == null)
                return "*" + response.message;

            // An empty list skips both Delete and Create, so the previously stored trades stay
            // unchanged.
            if (response.valueList != null && response.valueList.size() > 0)
            {
                repository.Delete();
                repository.Create(response.valueList);
            }
            webService = null;
            System.gc();

        return "OK";
    }
}
