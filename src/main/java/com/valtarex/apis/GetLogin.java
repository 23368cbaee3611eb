/*
 * Logs in with the stored user name, password and handheld id, then writes the session into
 * settings. The stored values are the returned API key, the foreman and item ids, the full name,
 * the admin flag and the API access list. A non-admin with no API rights gets a refusal and has no
 * access rows stored. A user whose stored rights fail the default-access check is refused as well.
 * The date and time are then set through Utils, and "OK" comes back only if that also succeeds.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.adapters.Utils;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetLogin
{	

	public static String Load(Context context, WebService ws, DatabaseHelper setting, String aPIkey, Gson gson) throws Exception
	{		
		String	ServerName	= setting.getValue(SettingKey.ServerURL);
		WebService 	web		= new WebService(ServerName + "/api/login/login/");	
		
		GeneralRequest gr   = 	new GeneralRequest();
		gr.Username 		= 	setting.getValue(SettingKey.ServerUserName);
		gr.Password 		= 	setting.getValue(SettingKey.ServerPassword);
		// Integer.valueOf throws NumberFormatException if the stored HHID is not numeric, and that
		// exception leaves Load.
		gr.HandheldId 		= 	Integer.valueOf(setting.getValue(SettingKey.HHID));
	
		String result = web.webInvoke("POST", gr);

		if(result.contains("File or directory not found"))
		{
			return context.getString(R.string.no_server_communication);
		}
		else if(result.equals("{}"))
		{
			return context.getString(R.string.no_server_communication);
		}
		else if (result.equals("Invalid Certificate Exception"))
		{
			// This exact string is passed back unchanged, after the client's connection manager is
			// shut down to release its connections.
			web.httpClient.getConnectionManager().closeExpiredConnections();
	        web.httpClient.getConnectionManager().shutdown();
			return "Invalid Certificate Exception";
		}
			
		// The login reply is parsed into GeneralRequest, which carries the result fields status,
		// message, apiKey and the rest.
		Type Response = new TypeToken<GeneralRequest>(){}.getType();			
		GeneralRequest r = new Gson().fromJson(result, Response);

		if(r == null)
		{
			return context.getString(R.string.no_server_communication);
		}
		// The status is compared as text, so only "200" counts as success; any other value returns
		// the server message as is.
		if(!r.status.equals("200"))
		{
			return r.message;
		}
		else
		{
			setting.setValue(SettingKey.APIKey, r.apiKey);

			// With a foreman id present, the subcontractor id is reset to "-1"; without one, the
			// foreman id becomes "-1" and the foreman name is cleared.
			if(null != r.ForemanRowId)
			{				
				setting.setValue(SettingKey.ForemanId, String.valueOf(r.ForemanRowId));
				setting.setValue(SettingKey.SubContractorId, "-1");			
			}
			else
			{				
				setting.setValue(SettingKey.ForemanId,"-1");
				setting.setValue(SettingKey.ForemanName,"");
			}														
			
			if(null != r.itemRowId)
			{				
				setting.setValue(SettingKey.ItemRowId, String.valueOf(r.itemRowId));
			}
			
			setting.setValue(SettingKey.userFullName, String.valueOf(r.fullName));
			setting.setValue(SettingKey.isAdmin, String.valueOf(r.isAdmin));

			// Admins may log in without any API access rights
			setting.DeleteAccess();
			if(r.apiList==null || r.apiList.size()==0)
			{
				if(!r.isAdmin)
					return "Unauthorized Access.\nPlease contact your IT department.";
			}
			else
			{
				setting.CreateAccess(r.apiList);
				// CreateAccess runs before the check, so hasDefaultAccess reads the list just
				// stored.
				if(!AppSecurity.hasDefaultAccess(setting))
				{
					return "Default access not provided.\nPlease contact your IT department.";
				}
			}
		
		}	
		
		// If date and time setup fails, its message is returned, but the settings written above
		// stay in place.
		String datetimeResult = Utils.SetDateTime();
		if(!datetimeResult.equals("OK"))
		{
			return datetimeResult;
		}
		
		System.gc();
		
		return "OK";
	}
	          	

}
