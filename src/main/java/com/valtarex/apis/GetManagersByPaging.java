/*
 * Downloads one page of managers of a given kind and stores them locally, tagged with that kind.
 * The type string is placed into the endpoint path. The caller passes count 0 to have the total
 * fetched first. A result of "Total:n" means rows remain past this page. "OK" means this was the
 * last page or the server reported status 400.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AssignedManagerRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.people.R;
import com.valtarex.sync.Manager;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GetManagersByPaging {

	public static String Load(Context context, WebService ws, DatabaseHelper setting, String handheldid, Gson gson, String type, long limit, long skip, long count)  {

		AssignedManagerRepository re 	= new AssignedManagerRepository(setting);
		// The count URL always uses Skip=0, so the caller's skip plays no part in the count
		// request.
		WebService 	web		= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/mobile/Get"+type+"ManagersPaging?ReturnRowCount=true&Skip=0&Take="+String.valueOf(limit));
		String	site		= setting.getValue(SettingKey.SelectedSiteId);

		web.ApiKey 	= handheldid;
		web.site 	= site;

		// First call only fetches the total row count
		if(count == 0)
		{
			

			// The GET passes the handheld id to webInvoke; paging travels in the query string.
			String result = web.webInvoke("GET", handheldid);
			if(result.contains("File or directory not found"))
			{
				return context.getString(R.string.no_server_communication);
			}
			else if(result.equals("{}"))
			{
				return context.getString(R.string.no_server_communication);
			}

			Response r = gson.fromJson(result, new TypeToken<Response>(){}.getType());

			if(r == null)
			{
				return context.getString(R.string.invalid_server_response);
			}
			else
			{
				// Status 400 on the count call ends with "OK" and nothing stored. Any other
				// non-200 status leaves count at 0, so the page is still fetched, and the call
				// then returns "OK".
				if(r.Data != null && r.status == 200)
				{
					count = r.Data.TotalRow;
				}
				else if(r.status == 400)
				{
					return "OK";
				}
			}
		}

		// The page request uses the caller's skip, so limit 50 with skip 100 asks for the rows
		// starting at 100, fifty at most.
		web		= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/mobile/Get"+type+"ManagersPaging?ReturnRowCount=false&Skip="+String.valueOf(skip)+"&Take="+String.valueOf(limit));
		web.site 	= site;

		String result = web.webInvoke("GET", handheldid);
		if(result.contains("File or directory not found"))
		{
			return context.getString(R.string.no_server_communication);
		}
		else if(result.equals("{}"))
		{
			return context.getString(R.string.no_server_communication);
		}

		Response r = gson.fromJson(result, new TypeToken<Response>(){}.getType());

		if(r != null)
		{
			if(r.Data != null && r.Data.Managers != null && r.Data.Managers.size() > 0)
			{
				// No rows are deleted in this method, so the pages from successive calls are all
				// written through CreateAll.
				re.CreateAll(r.Data.Managers, type);
			}
		}
		System.gc();

		// Example: limit 50, skip 100, count 120 gives 150, which is not below 120, so "OK"; with
		// count 400 the call returns "Total:400".
		limit = limit + skip;

		if(limit < count)
			return "Total:"+count;
		else
			return "OK";
	}

	static class ResponseData
	{
		public long TotalRow;
		public List<Manager> Managers;
	}

	static class Response
	{
		public Integer status;
		public ResponseData Data;
	}
}
