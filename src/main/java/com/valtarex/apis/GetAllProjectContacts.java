/*
 * Fetches one page of project contacts and stores it locally. Before the GET, it loads a title
 * lookup table that ProjectContactRepository.CreateAll uses to resolve titles. The call sends the
 * stored key and the selected site, and the page is stored only when the status is 200. It returns
 * "Total:<n>" while skip plus take is below the server's total row count, and "OK" otherwise.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProjectContactRepository;
import com.valtarex.db.TitleRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.List;

public class GetAllProjectContacts {

    /**
     * This static table is refreshed on every Load and shared between calls.
     */
    static Hashtable<String, String> hTitles;

    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson, long nTake, long nSkip)  {


        ProjectContactRepository pcRepo = new ProjectContactRepository(helper);

        TitleRepository tRepo = new TitleRepository(helper);
        hTitles = tRepo.SelectHash();

        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetProjectContact?Take="+nTake+"&Skip="+nSkip+"&IncludeClosed=true";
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
            // A null parse result or any status other than 200 returns the invalid-response
            // message, and no contacts are written.
            if (actualResponse == null || (actualResponse!=null && actualResponse.status!=200)) return context.getString(R.string.invalid_server_response);

            long nTotal = 0;
            // nTotal is taken only from a non-empty page. An empty page leaves it at 0, which ends
            // paging with "OK".
            if(actualResponse.Data!=null && actualResponse.Data.ProjectsContact!=null && actualResponse.Data.ProjectsContact.size() > 0 ){
                nTotal  = actualResponse.Data.TotalRow;
                pcRepo.CreateAll(actualResponse.Data.ProjectsContact, hTitles);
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
     * ProjectsContact holds one page, and TotalRow counts all contacts across pages.
     */
    static class ResponseData {
        public long TotalRow;
        public long Take;
        public List<ProjectNew.Contact> ProjectsContact;
    }
}
