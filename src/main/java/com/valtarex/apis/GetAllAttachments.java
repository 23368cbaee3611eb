/*
 * Downloads one page of attachments from the server's mobile GetAttachments endpoint and stores
 * them through AttachmentRepository. Load builds the paged URL, issues a GET and rejects two known
 * bad bodies as no communication. It then parses the JSON with Gson into the nested
 * Response/ResponseData classes. The return is a status string: "OK" when done, "Total:N" when
 * more rows remain beyond this page, or a localized error message.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GetAllAttachments {
	public static String Load(Context context, WebService webService, DatabaseHelper dbHelper, String ApiKey, Gson gson, long take, long skip)
    {
		AttachmentRepository attachmentRepo = new AttachmentRepository(dbHelper);

        // The webService argument is replaced by a new instance built for this page's URL; Take
        // and Skip select the page and closed records are always included.
        webService = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetAttachments?Take=" + String.valueOf(take) + "&Skip=" + String.valueOf(skip) + "&IncludeClosed=true");
        webService.ApiKey = ApiKey;
        webService.site = dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        
        String Content = webService.webInvoke("GET", ApiKey);
        String message = "OK";
        java.lang.reflect.Type type = new TypeToken<Response>() {}.getType();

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

                // An empty or missing list leaves TotalRows at 0, so the paging test below returns
                // "OK" even if the server reported more rows.
                if (responseObj.Data != null && 
                    responseObj.Data.Attachments != null && 
                    responseObj.Data.Attachments.size() > 0)
                {
                    TotalRows = responseObj.Data.TotalRow;
                    attachmentRepo.CreateAll(responseObj.Data.Attachments);                    
                }
                System.gc();

                // More pages remain on the server
                if (take + skip < TotalRows)
                {                   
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
	 * Gson maps JSON keys to these field names, so they must match the server's casing exactly.
	 */
	static class Response{
        public Integer status;
        public ResponseData Data;
	}

    static class ResponseData{
        public long Take;
        public long TotalRow;
        public List<ProjectNew.Attachment> Attachments;
    }
}
