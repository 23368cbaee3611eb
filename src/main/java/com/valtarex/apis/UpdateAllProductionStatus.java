/*
 * Sends the current status of every production queued for a status change in one bulk call, then
 * settles the queue from the per-item answers. Update reads queue rows from UpdatesRepository and
 * looks up each production in ProductionRepository, so the status sent is the one stored at send
 * time. It posts the list, deletes the queue rows whose items came back with OperationStatus 200,
 * and records the returned status and message on the rest.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.people.R;
import com.valtarex.sync.EnqueueData;
import com.valtarex.sync.Production;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.valtarex.adapters.CODES;

public class UpdateAllProductionStatus
{
    /**
     * result reuses Request, so the server's items have to echo ProductionRowId for the matching
     * queue row to be settled.
     */
    static class Response
    {
        public Integer status;
        public String message;
        public List<Request> result;
    }

    /**
     * status goes out as the stored string; OperationStatus and OperationMessage are only read
     * from replies.
     */
    static class Request
    {
        public Long ProductionRowId;
        public String status;
        public Integer OperationStatus;
        public String OperationMessage;
    }

    public static String Update(Context context,
                                WebService webService,
                                DatabaseHelper databaseHelper,
                                String apiKey,
                                Gson gson) throws Exception
    {
        //repositories
        ProductionRepository repository = new ProductionRepository(databaseHelper);
        UpdatesRepository updatesRepository = new UpdatesRepository(databaseHelper);

        //connection setup
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/Production/BulkSetProductionStatus/";
        webService = new WebService(url);
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        webService.ApiKey = apiKey;
        webService.site = site;

        List<EnqueueData> enqueueData = updatesRepository.SelectData(CODES.WORK_PACKAGE, CODES.ACTION_CHANGE_STATUS);
        List<Request> requests = new ArrayList<Request>();

        for (EnqueueData data : enqueueData)
        {
            // data.UpdateId supplies the production row id used for the lookup.
            Production _production = repository.SelectByRowId(data.UpdateId);

            Request request = new Request();
            request.ProductionRowId = _production.RowId.longValue();
            request.status = _production.Status;

            requests.add(request);
        }


        // All queued items go in a single POST, and an empty queue posts an empty list.
        String jsonResult = webService.webInvoke("POST", requests);
        if (jsonResult.contains("File or directory not found"))
            return context.getString(R.string.no_server_communication);

        if (jsonResult.equals("{}"))
            return context.getString(R.string.no_server_communication);

        Type responseType = new TypeToken<Response>(){}.getType();
        Response response = gson.fromJson(jsonResult, responseType);

        // A reply that parses to null returns the fixed "*Error" instead of a localized message.
        if (response == null)
            return "*Error";

        // If the overall status is not 200 or result is missing, no queue row changes and the
        // method still returns "OK".
        if (response.status == 200 && response.result != null)
        {
            for (Request result : response.result)
            {
                // Each item is judged by its own OperationStatus. Both branches turn the id into
                // the same digits, for example 57 becomes "57", so success and failure address the
                // same queue row.
                if (result.OperationStatus == 200)
                {
                    //update is ok => delete from stored updates on the device
                    updatesRepository.Delete(String.valueOf(result.ProductionRowId), CODES.WORK_PACKAGE, CODES.ACTION_CHANGE_STATUS);
                }
                else
                    updatesRepository.Update(String.valueOf(result.ProductionRowId.longValue()), CODES.WORK_PACKAGE, CODES.ACTION_CHANGE_STATUS,
                            result.OperationStatus, result.OperationMessage);

            }
        }


        //cleanup
        webService = null;
        System.gc();

        return "OK";
    }
}
