/*
 * Pushes queued member removals from tasks in one bulk call, then settles the local queue from the
 * per-item answers. Update groups the queue rows with SelectGrouped and builds one Request per
 * group, carrying production, task, a formatted unassign date and the member ids from
 * SelectGroupMemberIds. It posts the list, then walks the returned items. Each member id of an
 * item with OperationStatus 200 is deleted from the queue, and the others get the returned status
 * and message.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.people.R;
import com.valtarex.sync.EnqueueData;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UpdateAllRemovePeople
{
    /**
     * result reuses Request, so each returned item has to repeat memberRowIds for its queue rows
     * to be settled.
     */
    static class Response
    {
        public Integer status;
        public String message;
        public List<Request> result;
    }

    static class Request
    {
        public Long ProductionRowId;
        public Long TaskRowId;
        /**
         * Unlike the assign flow, members are sent as bare ids with no trade.
         */
        public List<Long> memberRowIds;
        public Integer OperationStatus;
        public String OperationMessage;
        public String UnAssignDate;
    }

    public static String Update(Context context,
                                WebService webService,
                                DatabaseHelper databaseHelper,
                                String apiKey,
                                Gson gson) throws Exception
    {
        //repositories
        UpdatesRepository repository = new UpdatesRepository(databaseHelper);

        //connection setup
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/task/BulkRemovePeople/";
        webService = new WebService(url);
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        webService.ApiKey = apiKey;
        webService.site = site;

        //load data to update
        List<EnqueueData> enqueueData = repository.SelectGrouped(CODES.TASK, CODES.ACTION_REMOVE_MEMBER);
        // The pair 202/307 identifies these queue rows. It must match in SelectGrouped,
        // SelectGroupMemberIds, Delete and Update.
        List<Request> requests = new ArrayList<>();

        for (EnqueueData data : enqueueData)
        {
            Request request = new Request();
            // ProjectId and UpdateId are parsed with Long.valueOf. A non-numeric value throws
            // NumberFormatException before any request is sent.
            request.ProductionRowId = Long.valueOf(data.ProjectId);
            request.TaskRowId = Long.valueOf(data.UpdateId);
            request.UnAssignDate = Utils.formatDate(databaseHelper, data.Date);

            // Ids are selected by the same task, production and date that define the group, so one
            // request covers every member queued under that group.
            request.memberRowIds = repository.SelectGroupMemberIds(CODES.TASK, CODES.ACTION_REMOVE_MEMBER,
                    data.UpdateId, data.ProjectId, data.Date);

            requests.add(request);
        }

        // The whole batch is one POST; with nothing queued, an empty list is still sent.
        String jsonResult = webService.webInvoke("POST", requests);
        if (jsonResult.contains("File or directory not found"))
            return context.getString(R.string.no_server_communication);

        if (jsonResult.equals("{}"))
            return context.getString(R.string.no_server_communication);

        Type responseType = new TypeToken<Response>() {
        }.getType();
        Response response = gson.fromJson(jsonResult, responseType);

        // A reply that parses to null returns the fixed "*Error" instead of a localized message.
        if (response == null)
            return "*Error";

        // Queue rows change only when the overall status is 200 and result is present. Otherwise
        // all rows stay queued while "OK" is returned.
        if (response.status == 200 && response.result != null)
        {
            for (Request request : response.result)
            {
                for (Long memberId : request.memberRowIds)
                {
                    // The item's status applies to every member id in it. For example, an item
                    // with OperationStatus 404 and ids 5 and 8 triggers Update for "5" and for
                    // "8", each with 404 and the same message.
                    if (request.OperationStatus == 200)
                    {
                        //update is ok => delete from stored updates on the device
                        repository.Delete(String.valueOf(memberId.longValue()), CODES.TASK, CODES.ACTION_REMOVE_MEMBER);
                    }
                    else
                        repository.Update(String.valueOf(memberId.longValue()), CODES.TASK, CODES.ACTION_REMOVE_MEMBER,
                                request.OperationStatus, request.OperationMessage);
                }
            }
        }

        //cleanup
        webService = null;
        System.gc();

        return "OK";
    }
}
