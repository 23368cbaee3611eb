/*
 * Downloads all managers and replaces the local manager table with them. The result is "OK", or a
 * localized message when the server is unreachable or the reply does not parse.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ManagerRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GetManagers 
{
	
	public static String Load(Context context, WebService ws, DatabaseHelper setting, String handheldid, Gson gson)  throws Exception {

		ManagerRepository re 	= new ManagerRepository(setting);
		WebService 	web		= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/MemberMaster/GetAllManager/");
		String	site		= setting.getValue(SettingKey.SelectedSiteId);

		web.ApiKey 	= handheldid;
		web.site 	= site;

		String result = web.webInvoke("POST", new GeneralRequest());

		if(result.contains("File or directory not found"))
		{
			return context.getString(R.string.no_server_communication);
		}
		else if(result.equals("{}"))
		{
			return context.getString(R.string.no_server_communication);
		}

		GeneralResponse r = gson.fromJson(result, new TypeToken<GeneralResponse>(){}.getType());

		if(r == null)
		{
			return context.getString(R.string.invalid_server_response);
		}
		else
		{
			// There is no size check here: an empty but present list still deletes every stored
			// manager and writes none.
			if(r.Managers != null)
			{
				re.Delete();
				re.Create(r.Managers);
			}
		}
		System.gc();
		return "OK";
	}
}
