/*
 * Downloads grades from the member page-load endpoint and replaces the local grade table when the
 * reply carries any. The result is "OK", a localized message for transport or parse failures, or
 * the server's own message prefixed with "*".
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.GradeRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetGrades {

	public static String Load(Context context, WebService ws, DatabaseHelper setting, String handheldid, Gson gson)  throws Exception {

		GradeRepository re 	= new GradeRepository(setting);
		WebService 	web		= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/membermaster/pageLoad/");
		String	site		= setting.getValue(SettingKey.SelectedSiteId);

		web.ApiKey 	= handheldid;
		web.site 	= site;

		// The request body is an empty GeneralRequest; the site and key travel on the WebService
		// fields set above.
		String result = web.webInvoke("POST", new GeneralRequest());
		if(result.contains("File or directory not found"))
		{
			return context.getString(R.string.no_server_communication);
		}
		else if(result.equals("{}"))
		{
			return context.getString(R.string.no_server_communication);
		}

		Type gResponse = new TypeToken<GeneralResponse>(){}.getType();
		GeneralResponse r = new Gson().fromJson(result, gResponse);

		if(r == null)
		{
			return context.getString(R.string.invalid_server_response);
		}
		else if(r.status !=200 )
		{
			// Any status other than 200 returns the server text with a leading asterisk, for
			// example status 500 with message "Error" gives "*Error".
			return "*"+r.message;
		}
		else
		{
			// A null or empty grade list leaves the existing grade rows untouched.
			if(r.grades != null && r.grades.size() != 0)
			{
				re.Delete();
				re.Create(r.grades);
			}
		}
		System.gc();
		return "OK";
	}

}
