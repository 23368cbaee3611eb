/*
 * Downloads locations and replaces the local location table when the reply holds any. With no
 * selected site, the plain location endpoint is called. Once a site id is set, a child-location
 * endpoint is used instead, through a fresh WebService with a fixed site value.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GetLocations {
	
	public static String Load(Context context, WebService ws, DatabaseHelper setting, String handheldid, Gson gson)  throws Exception {

		inv_LocationRepository re 	= new inv_LocationRepository(setting);
		WebService 	web		= new WebService(setting.getValue(SettingKey.ServerURL)+ "/api/Location/Get/");

		web.ApiKey 	= handheldid;
		String	site		= setting.getValue(SettingKey.SelectedSiteId);
		
		// Any non-empty site id, whatever its value, switches the endpoint. The selected id itself
		// is not passed on, because web.site gets "-100" instead.
		if (!site.equals(""))
		{
			web		= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/Location/GetChildsOfSites?LocationRowId=null");
			web.ApiKey 	= handheldid;
			web.site 	= "-100";
		}

		// Both endpoints receive the same empty request body.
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
			// A null or empty list keeps the existing location rows.
			if(r.Location != null && r.Location.size() > 0)
			{			
				re.Delete();
				re.Create(r.Location);
			}
		}
		System.gc();
		return "OK";
	}
}
