package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.people.R;
import com.valtarex.sync.EnqueueData;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;

import java.util.List;
import com.valtarex.adapters.CODES;

/**
 * Sends one removal request per attachment queued under 200/308, and deletes each queue row after
 * its request.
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
            // Only this text stops the loop. Any other reply, "{}" included, is treated as done,
            // and the queue row is deleted.
            if (jsonResult.contains("File or directory not found"))
                return context.getString(R.string.no_server_communication);

            //update is ok => delete from stored updates on the device
            repository.Delete(data.UpdateId, CODES.BASIC, CODES.ACTION_REMOVE_ATTACHMENT);
        }


        //cleanup
        webService = null;
        System.gc();

        return "OK";
    }
}
