/*
 * Pushes queued member assignments to tasks in one bulk call, then settles the local queue from
 * the per-item answers. Update reads grouped queue rows from UpdatesRepository and turns each
 * group into a Request with production, task, shift, formatted date and the group's members. It
 * posts the whole list, then walks the returned Request items. Members of items with
 * OperationStatus 200 are deleted from the queue, and the rest are updated with the returned
 * status and message. Request doubles as the reply item, so the server has to echo Members and the
 * operation fields.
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

public class UpdateAllAssignPeople
{
    /**
     * result reuses Request, which is why Request carries OperationStatus and OperationMessage
     * fields that are never set when sending.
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
        public Long ShiftRowId;
        public List<MemberRequest> Members;
        public Integer OperationStatus;
        public String OperationMessage;
        public String AssignDate;
    }

    /**
     * Public, unlike the other nested types; SelectGroupMembers supplies lists of this type for
     * each request.
     */
    public static class MemberRequest
    {
        public Long MemberRowId;
        public Long TradeRowId;
    }


    /**
     * The pair 202/306 identifies these queue rows. It must match in SelectGrouped,
     * SelectGroupMembers, Delete and Update.
     */
    public static String Update(Context context,
                                WebService webService,
                                DatabaseHelper databaseHelper,
                                String apiKey,
                                Gson gson) throws Exception
    {
        //repositories
        UpdatesRepository repository = new UpdatesRepository(databaseHelper);

        //connection setup
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/task/BulkAssignPeople/";
        webService = new WebService(url);
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        webService.ApiKey = apiKey;
        webService.site = site;


        //load data to update
        List<EnqueueData> enqueueData = repository.SelectGrouped(CODES.TASK, CODES.ACTION_ADD_MEMBER);
        List<Request> requests = new ArrayList<>();

        for (EnqueueData data : enqueueData)
        {
            Request request = new Request();
            // ProjectId, UpdateId and Param are parsed with Long.valueOf. A non-numeric value
            // throws NumberFormatException and aborts the run before anything is sent.
            request.ProductionRowId = Long.valueOf(data.ProjectId);
            request.TaskRowId = Long.valueOf(data.UpdateId);

            request.ShiftRowId = Long.valueOf(data.Param);
            request.AssignDate = Utils.formatDate(databaseHelper, data.Date);

            // Members are fetched by the same task, production and date that define the group.
            // Each grouped row therefore yields one request that lists all of its queued members.
            request.Members = repository.SelectGroupMembers(CODES.TASK, CODES.ACTION_ADD_MEMBER,
                    data.UpdateId, data.ProjectId, data.Date);

            requests.add(request);
        }

        // Every group goes out in a single POST, and an empty queue still posts an empty list.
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

        // Queue rows change only when the overall status is 200 and a result list is present.
        // Otherwise every row stays queued and "OK" is still returned.
        if (response.status == 200 && response.result != null)
        {
            for (Request request : response.result)
            {
                for (MemberRequest memberRequest : request.Members)
                {
                    // The item's status is checked for each member, so all members of one item
                    // share its outcome. For example, an item with OperationStatus 409 and three
                    // members gets three Update calls carrying 409 and the item's message.
                    if (request.OperationStatus == 200)
                    {
                        //update is ok => delete from stored updates on the device
                        repository.Delete(String.valueOf(memberRequest.MemberRowId.longValue()),
                                CODES.TASK, CODES.ACTION_ADD_MEMBER);
                    }
                    else
                        repository.Update(String.valueOf(memberRequest.MemberRowId.longValue()),
                            CODES.TASK, CODES.ACTION_ADD_MEMBER,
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
