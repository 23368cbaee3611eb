package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.people.R;
import com.valtarex.sync.EnqueueData;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;

import java.util.List;
import com.valtarex.adapters.CODES;

/**
 * Sends one removal request per attachment queued under 200/308, and deletes each queue row that
 * the server answers with status 200.
 */
public class UpdateAllRemoveAttachments
{
    public static String Update(Context context,
                                WebService webService,
                                DatabaseHelper databaseHelper,
                                String apiKey,
                                Gson gson) throws Exception
    {
        //repositories
        UpdatesRepository repository = new UpdatesRepository(databaseHelper);

        //connection setup
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/attachment/removeattachment/";
        webService = new WebService(url);
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        webService.ApiKey = apiKey;
        webService.site = site;


        List<EnqueueData> enqueueData = repository.SelectData(CODES.BASIC, CODES.ACTION_REMOVE_ATTACHMENT);

        for (EnqueueData data : enqueueData)
        {
            GeneralRequest generateRequest = new GeneralRequest();
            // UpdateId is passed through as the rowIds value without parsing.
            generateRequest.rowIds = data.UpdateId;

            String jsonResult = webService.webInvoke("POST", generateRequest);
            // This text and "{}" stop the loop. A reply without status 200 leaves the queue row
            // for the next run.
            if (jsonResult.contains("File or directory not found") || jsonResult.equals("{}"))
                return context.getString(R.string.no_server_communication);
            GeneralResponse response = gson.fromJson(jsonResult, GeneralResponse.class);
            if (response == null || response.status == null || response.status != 200)
                continue;

            //update is ok => delete from stored updates on the device
            repository.Delete(data.UpdateId, CODES.BASIC, CODES.ACTION_REMOVE_ATTACHMENT);
        }


        //cleanup
        webService = null;
        System.gc();

        return "OK";
    }
}
