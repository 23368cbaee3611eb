/*
 * Fetches one page of productions and stores it locally. Each call fills four lookup tables from
 * local repositories: units of measure, locations, supervisors and contractors. It then GETs the
 * page chosen by Take and Skip, using the stored key and the selected site. A page with status 200
 * is passed to ProductionRepository.CreateAll together with those tables. The return value tells
 * the caller whether to request another page.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ManagerRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.UoMRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.List;

public class GetAllProductions {

    /**
     * These static tables are reassigned at the start of every Load and are shared by all callers.
     * Calling Load concurrently would overwrite one call's tables with another's.
     */
    static Hashtable<String, String> hUoM, hLocations, hSupervisors, hContractors;

    /**
     * Returns "Total:<n>" while more rows remain and "OK" on the last page. For example, with
     * nTake 100 and TotalRow 450: nSkip 200 gives 300<450, so "Total:450"; nSkip 300 gives
     * 400<450, so "Total:450" again; nSkip 400 gives 500, so "OK". Error results are localized
     * messages.
     */
    public static String Load(Context context, WebService service, DatabaseHelper helper, String currentSecuredCode, Gson gson, long nTake, long nSkip)  {

        ProductionRepository pRepo = new ProductionRepository(helper);
        UoMRepository uRepo = new UoMRepository(helper);
        inv_LocationRepository lRepo = new inv_LocationRepository(helper);
        ManagerRepository sRepo = new ManagerRepository(helper);
        SubcontractorRepository cRepo = new SubcontractorRepository(helper);

        // The tables are loaded before the request so that CreateAll can resolve the ids that
        // productions refer to.
        hUoM = uRepo.SelectHash();

        hLocations = lRepo.SelectHash();

        hSupervisors = sRepo.SelectHash();

        hContractors = cRepo.SelectHash();

        String url = helper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetProductions?Take="+nTake+"&Skip="+nSkip+"&IncludeClosed=true";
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
            // A body that parses to null, or any status other than 200, stores nothing and returns
            // the invalid-response message.
            if (actualResponse == null || (actualResponse!=null && actualResponse.status!=200)) return context.getString(R.string.invalid_server_response);

            long nTotal = 0;
            // If the page is empty, nTotal stays 0, so the check below returns "OK" and paging
            // stops whatever TotalRow says.
            if(actualResponse.Data!=null && actualResponse.Data.Productions!=null && actualResponse.Data.Productions.size() > 0 ){
                nTotal  = actualResponse.Data.TotalRow;
                pRepo.CreateAll(actualResponse.Data.Productions, hUoM, hLocations, hSupervisors, hContractors);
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

    //#region GetProductions
    static class Response {

        public Integer status;
        public ResponseData Data;
    }

    /**
     * TotalRow is the row count across all pages and drives the paging decision; Productions holds
     * only the current page.
     */
    static class ResponseData {
        public long TotalRow;
        public long Take;
        public List<ProjectNew.Production> Productions;
    }
    //#endregion GetProductions


}
