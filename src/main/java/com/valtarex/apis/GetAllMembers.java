/*
 * Downloads one page of members from the mobile GetMembers endpoint and stores them through
 * AssignedPersonRepository. Before the request, Load fills five static lookup tables (categories,
 * grades, subcontractors, locations, trades) from local repositories, and these tables are handed
 * to CreateAll. After the same bad-body checks and Gson parsing used by the attachment download,
 * Load returns "OK", "Total:N" when more rows remain, or a localized error message. The lookup
 * tables are static, so each call overwrites them.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.GradeRepository;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.TagRepository;
import com.valtarex.db.TradeRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.List;

public class GetAllMembers {
	
	/**
	 * Shared static lookup tables, refilled at the start of every Load call; they reflect the
	 * local tables as they were when the latest page was fetched.
	 */
	static  Hashtable<String,String> hCategories;
    static  Hashtable<String,String> hGrades;
    static  Hashtable<String,String> hSubcontractors;
    static  Hashtable<String,String> hTrades;
    static  Hashtable<String,String> hLocations;
   
    public static String Load(Context context, DatabaseHelper dbHelper, String ApiKey, Gson gson, long take, long skip)
	{
        AssignedPersonRepository AssignedTaskPersonRespository = new AssignedPersonRepository(dbHelper);
        TagRepository tagRepository = new TagRepository(dbHelper);
        MemberCategoryRepository memberCategoryRepository = new MemberCategoryRepository(dbHelper);
        GradeRepository gradeRepository = new GradeRepository(dbHelper);
        SubcontractorRepository subcontractorRepository = new SubcontractorRepository(dbHelper);
        inv_LocationRepository locationRepository = new inv_LocationRepository(dbHelper);
        TradeRepository tradeRepository = new TradeRepository(dbHelper);

        // The tables are loaded before the network call, so members on the page can be resolved
        // against locally stored reference data by CreateAll.
        hCategories = memberCategoryRepository.SelectHash();
        hGrades = gradeRepository.SelectHash();
        hSubcontractors = subcontractorRepository.SelectHash();
        hLocations = locationRepository.SelectHash();
        hTrades = tradeRepository.SelectHash();

        WebService webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetMembers?Take=" + String.valueOf(take) + "&Skip=" + String.valueOf(skip) + "&IncludeClosed=true");
        webService.ApiKey = ApiKey;
        webService.site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        
        String Content = webService.webInvoke("GET", ApiKey);
        String message = "OK";
        java.lang.reflect.Type type = new TypeToken<Response>() {
        }.getType();

        // A body containing this text, or the empty JSON object checked next, is treated as no
        // server communication and returns before any parsing.
        if (Content.contains("File or directory not found"))
        {
            message = context.getString(R.string.no_server_communication);
            return message;
        }

        if (Content.equals("{}"))
        {
            message = context.getString(R.string.no_server_communication);
            return message;
        }

        Response responseObj = gson.fromJson(Content, type);
        if (responseObj != null)
        {
            if (responseObj.status == 200)
            {
            	long TotalRows = 0;

                if (responseObj.Data != null && 
                    responseObj.Data.Members != null && 
                    responseObj.Data.Members.size() > 0)
                {
                    TotalRows = responseObj.Data.TotalRow;
                    
                    // The server URL setting is passed as the image path for the stored members,
                    // and -1 is passed as the second argument for every member in the page.
                    String imagePath = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL);
                    AssignedTaskPersonRespository.CreateAll(responseObj.Data.Members, String.valueOf(-1), imagePath, hCategories, hGrades, hSubcontractors, hLocations, hTrades);                    
                }
                // Only a hint to the JVM to collect garbage; correctness does not depend on it.
                System.gc();

                // More pages remain on the server
                if (take + skip < TotalRows)
                {                   
                    // Example: take 50, skip 100, TotalRow 120 gives 150 < 120 false, so "OK" is
                    // returned; with skip 0, 50 < 120 returns "Total:120".
                    return "Total:" + TotalRows;
                }

                return message;                
            }
            else
            {
                message = context.getString(R.string.invalid_server_response);
            }
        }
        else
        {
            message = context.getString(R.string.invalid_server_response);
        }
        
        return message;
	}
	
	/**
	 * Field names are matched to JSON keys by Gson; a mismatch leaves a field null or 0.
	 */
	static class Response{
        public Integer status;
        public ResponseData Data;
	}

    static class ResponseData{
        public long Take;
        public long TotalRow;
        public List<ProjectNew.Member> Members;
    }
}
