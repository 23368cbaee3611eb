/*
 * Fetches the list of gear items from the server with one POST. When the reply holds a non-empty
 * list, it replaces the whole local gear table with that list. The result is a string: "OK" on
 * success or a localized error message. Only exceptions thrown by the web call or by JSON parsing
 * escape the method.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.GearRepository;
import com.valtarex.people.R;
import com.valtarex.sync.Gear;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GetGears {

	public static String Load(Context context, WebService ws, DatabaseHelper setting, String handheldid, Gson gson)  throws Exception {

		GearRepository re 	= new GearRepository(setting);
		WebService 	web		= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/DefaultOptionSetup/GetSelectedItemValues/");
		String	site		= setting.getValue(SettingKey.SelectedSiteId);

		web.ApiKey 	= handheldid;
		web.site 	= site;

		GeneralRequest req = new GeneralRequest();
		req.paramTypeId = 26 ;

		// An unreachable endpoint and an empty JSON object both map to the no-communication
		// message before any parsing is tried.
		String result = web.webInvoke("POST",req);
		if(result.contains("File or directory not found"))
		{
			return context.getString(R.string.no_server_communication);
		}
		else if(result.equals("{}"))
		{
			return context.getString(R.string.no_server_communication);
		}

		Response r = gson.fromJson(result, new TypeToken<Response>(){}.getType());

		if(r == null || r.valueList == null )
		{
			return context.getString(R.string.invalid_server_response);
		}
		else
		{
			// The delete runs only when new rows arrived, so an empty list keeps the previous gear
			// data.
			if(r.valueList != null && r.valueList.size() > 0)
			{
				re.Delete();
				re.Create(r.valueList);
			}
		}
		System.gc();
		return "OK";
	}
	
	
	/**
	 * Gson fills these public fields by name from the reply; status is parsed but not checked by
	 * Load.
	 */
	public static class Response {
		public List<Gear> valueList;
		public Integer status;
	}	
}
