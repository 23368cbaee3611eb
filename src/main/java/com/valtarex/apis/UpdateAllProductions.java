/*
 * Uploads edited productions queued for update in one bulk call, then settles the queue from the
 * per-item answers. Update reads queue rows from UpdatesRepository, loads each production from
 * ProductionRepository and copies its fields into a ProductionRequest with an empty task list. It
 * posts the list and parses a reply whose result items are Production objects carrying
 * OperationStatus and OperationMessage. Items answered with 200 have their queue rows deleted, and
 * the rest are updated with the returned status and message.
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
import com.valtarex.sync.ProductionRequest;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.valtarex.adapters.CODES;

public class UpdateAllProductions
{
    /**
     * result is typed as Production, so each reply item must carry RowId and the operation fields
     * that key and settle the queue row.
     */
    static class Response
    {
        public Integer status;
        public String message;
        public List<Production> result;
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
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/api/Production/BulkUpdate/";
        webService = new WebService(url);
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        webService.ApiKey = apiKey;
        webService.site = site;


        List<EnqueueData> enqueueData = updatesRepository.SelectData(CODES.WORK_PACKAGE, CODES.ACTION_UPDATE);
        List<ProductionRequest> requests = new ArrayList<>();

        for (EnqueueData data : enqueueData)
        {
            Production _production = repository.SelectByRowId(data.UpdateId);

            ProductionRequest request = new ProductionRequest();

            // useCSI is set to false for every request built here.
            request.useCSI = false;


            request.RowId =  _production.RowId;
            request.RefId = _production.RefId;
            // Every occurrence of the given character sequence is stripped from ProductionId
            // before sending.
            request.ProductionId = _production.ProductionId.replace("ï¿½","").replace("ï¿½","");
            request.ProductionName = _production.ProductionName;

            request.ProjectId = _production.ProjectId;
            request.LocationId = _production.LocationId;


            // SupervisorId stays null when unset; otherwise it is sent as its text form.
            if (_production.SupervisorId != null)
                request.SupervisorId = String.valueOf(_production.SupervisorId) ;

            request.UoM = _production.UoM;
            request.StartDate = _production.StartDate;
            request.EndDate = _production.EndDate;


            request.PercentOfProject = _production.PercentOfproject;

            request.Hours = _production.TargetHours;

            request.TargetCost = _production.TargetCosts;

            // A null TargetQty is sent as an empty string and any other value as its text, so this
            // field is never null in the request.
            request.TargetQty = String.valueOf((_production.TargetQty == null) ? "" : _production.TargetQty);
            request.UseWP = _production.UseWP;
            // Status is stored as text and parsed here, so "3" becomes 3. A non-numeric value
            // throws NumberFormatException and aborts the run before anything is posted.
            request.Status = (_production.Status == null) ? null : Integer.valueOf(Integer.valueOf(_production.Status)) ;
            // Tasks are sent as an empty list rather than null.
            request.Tasks = new ArrayList<>();

            requests.add(request);
        }

        // Every queued production goes in one POST, and an empty queue still posts an empty list.
        String jsonResult = webService.webInvoke("POST", requests);
        if (jsonResult.contains("File or directory not found"))
            return context.getString(R.string.no_server_communication);

        if (jsonResult.equals("{}"))
            return context.getString(R.string.no_server_communication);

        Type responseType = new TypeToken<Response>() {
        }.getType();
        Response response = gson.fromJson(jsonResult, responseType);

        if (response == null)
            return "*Error";

        // If the overall status is not 200 or result is absent, no queue row changes and "OK" is
        // still returned.
        if (response.status == 200 && response.result != null)
        {
            for (Production production : response.result)
            {
                // Success deletes by String.valueOf(RowId) and failure updates by the text of its
                // longValue; both give the same digits.
                if (production.OperationStatus == 200)
                {
                    //update is ok => delete from stored updates on the device
                    updatesRepository.Delete(String.valueOf(production.RowId), CODES.WORK_PACKAGE, CODES.ACTION_UPDATE);
                }
                else
                    updatesRepository.Update(String.valueOf(production.RowId.longValue()), CODES.WORK_PACKAGE, CODES.ACTION_UPDATE,
                        production.OperationStatus, production.OperationMessage);
            }
        }

        //cleanup
        webService = null;
        System.gc();

        return "OK";
    }
}
