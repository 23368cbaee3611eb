/*
 * Fetches one page of tasks and stores them along with their related data. The tasks are written
 * first. Then, for each task, its EVM entries are created and the assigned people are updated with
 * the task's workforce member ids. The page comes from a GET using the stored key and the selected
 * site. As with the other paged loaders, the result is "Total:<n>" while pages remain and "OK" at
 * the end.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.EVMRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GetAllTasks {

    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson, long nTake, long nSkip)  {

        TaskRepository tRepo = new TaskRepository(helper);
        EVMRepository eRepo = new EVMRepository(helper);
        AssignedPersonRepository apRepo = new AssignedPersonRepository(helper);

        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetTasks?Take="+nTake+"&Skip="+nSkip+"&IncludeClosed=true";
        WebService service1 = new WebService(url);

        String selectedSiteId = helper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        service1.ApiKey = currentSecuredCode;
        service1.site = selectedSiteId;

        String r = service1.webInvoke("GET", currentSecuredCode);

        if (r.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        }else if (r.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }else{
            Type resType = new TypeToken<Response>() {}.getType();
            Response actualResponse = gson.fromJson(r, resType);
            if (actualResponse == null || (actualResponse!=null && actualResponse.status!=200)) return context.getString(R.string.invalid_server_response);

            long nTotal = 0;
            if(actualResponse.Data!=null && actualResponse.Data.Tasks!=null && actualResponse.Data.Tasks.size() > 0 ){
                nTotal  = actualResponse.Data.TotalRow;
                // All tasks in the page are written before the loop, so the per-task EVM and
                // assignment writes come after their task rows.
                tRepo.CreateAll(actualResponse.Data.Tasks);
                for (ProjectNew.Task task: actualResponse.Data.Tasks){
                    // Tasks with a null or empty TaskEVM list add no EVM rows.
                    if(task.TaskEVM != null && task.TaskEVM.size() > 0){  eRepo.Create(task.TaskEVM); }
                    // The task's RowId is passed as a string together with its member ids. Tasks
                    // with no member ids leave assigned people unchanged.
                    if(task.WorkForceMemberIds != null && task.WorkForceMemberIds.size() > 0){  apRepo.Update(String.valueOf(task.RowId), task.WorkForceMemberIds); }
                }
            }
            System.gc();
            // more pages remain
            if((nSkip+nTake)<nTotal){
                return "Total:"+nTotal;
            }else {
                return "OK";
            }
        }
    }

    static class Response {

        public Integer status;
        public ResponseData Data;
    }

    /**
     * Tasks is the current page; each task may carry TaskEVM entries and WorkForceMemberIds.
     */
    static class ResponseData {
        public long TotalRow;
        public long Take;
        public List<ProjectNew.Task> Tasks;
    }
}
