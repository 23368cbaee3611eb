/*
 * Fetches one page of projects with a paged GET and hands it to ProjectRepository.CreateAll. The
 * request uses the stored key and the selected site, and closed projects are included. It returns
 * "Total:<n>" when more pages remain, "OK" when they don't, and a localized message on failure.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProjectRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GetAllProjects {

    /**
     * The caller keeps calling with a larger nSkip while the result starts with "Total:". For
     * example, nTake 200 and TotalRow 500 take three calls, at skip 0, 200 and 400; the last gives
     * 600, not below 500, so "OK".
     */
    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson, long nTake, long nSkip)  {

        ProjectRepository pRepo = new ProjectRepository(helper);

        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetProjects?Take="+nTake+"&Skip="+nSkip+"&IncludeClosed=true";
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
            // A null parse or a status other than 200 stops here and stores nothing.
            if (actualResponse == null || (actualResponse!=null && actualResponse.status!=200)) return context.getString(R.string.invalid_server_response);

            long nTotal = 0;
            // An empty or missing project list leaves nTotal at 0, so the paging check returns
            // "OK".
            if(actualResponse.Data!=null && actualResponse.Data.Projects!=null && actualResponse.Data.Projects.size() > 0 ){
                nTotal  = actualResponse.Data.TotalRow;
                pRepo.CreateAll(actualResponse.Data.Projects);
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
     * TotalRow counts projects across every page and is compared against nSkip plus nTake.
     */
    static class ResponseData {
        public long TotalRow;
        public long Take;
        public List<ProjectNew.Project> Projects;
    }
}
