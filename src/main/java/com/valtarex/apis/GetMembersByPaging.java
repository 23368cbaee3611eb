/*
 * Downloads one page of people matching a filter and stores them locally, using a count-then-page
 * protocol. Count 0 triggers a first request with ReturnRowCount set. The result is then "Total:n"
 * while rows remain past skip plus limit, and "OK" otherwise. Before any request, the category,
 * grade, subcontractor, location and trade tables are each read into hash lookups, which are
 * passed to the person repository with the page. The second overload adds project, production and
 * task filters and stores members under the task id instead of "-1". Both overloads assign the
 * lookups to static fields of the class, so each call replaces the tables left by the previous
 * one.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.GradeRepository;
import com.valtarex.db.MemberCategoryRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.TradeRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.people.R;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.List;

public class GetMembersByPaging {

	public static String Load(Context context, WebService ws, DatabaseHelper setting, String handheldid, Gson gson, String ForemanRowid, long limit, long skip, long count) throws Exception
	{

		AssignedPersonRepository personRepo	= new AssignedPersonRepository (setting);
		MemberCategoryRepository categoryRepo = new MemberCategoryRepository (setting);
		GradeRepository gradeRepo = new GradeRepository (setting);
		SubcontractorRepository subcontractorRepo = new SubcontractorRepository (setting);
		inv_LocationRepository locationRepo = new inv_LocationRepository (setting);
		TradeRepository tradeRepo = new TradeRepository (setting);
		
		// The lookups are reloaded on every call, so each page reads all five tables again.
		hCategories = categoryRepo.SelectHash();
		hGrades = gradeRepo.SelectHash();
		hSubcontractors = subcontractorRepo.SelectHash();
		hLocations = locationRepo.SelectHash();
		hTrades = tradeRepo.SelectHash();
		
		WebService	web				= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/mobile/GetPeopleByFilterPaging/");
		String		site			= setting.getValue(SettingKey.SelectedSiteId);

		web.ApiKey 	= handheldid;
		web.site 	= site;
		
		Request r = new Request();
		// "-1" means no foreman filter, and ForemanRowId then stays null in the request.
		if(!ForemanRowid.equals("-1"))
			r.ForemanRowId = ForemanRowid;
		// Skip and Take are set once and reused by both requests, so the count request also
		// carries the page window.
		r.Skip = skip;
		r.Take = limit;

		if(count == 0)
		{
			
			// The same Request object is sent twice, so ReturnRowCount must be reset to false
			// below before the page request.
			r.ReturnRowCount = true;
			
			String result = web.webInvoke("POST", r);
			if(result.contains("File or directory not found"))
			{
				return context.getString(R.string.no_server_communication);
			}
			else if(result.equals("{}"))
			{
				return context.getString(R.string.no_server_communication);
			}
			
			Response response = gson.fromJson(result, new TypeToken<Response>(){}.getType());

			if(response == null)
			{
				return context.getString(R.string.invalid_server_response);
			}
			else
			{
				// Status 400 on the count request ends the call with "OK" and nothing stored.
				// Another non-200 status leaves count at 0; the page is still fetched and stored,
				// and the call then returns "OK".
				if(response.Data != null && response.status == 200)
				{
					count = response.Data.TotalCount;
				}
				else if(response.status == 400)
				{
					return "OK";
				}
			}
		}

		r.ReturnRowCount = false;
		
		String result = web.webInvoke("POST", r);

		if(result.contains("File or directory not found"))
		{
			return context.getString(R.string.no_server_communication);
		}
		else if(result.equals("{}"))
		{
			return context.getString(R.string.no_server_communication);
		}

		Response response = gson.fromJson(result, new TypeToken<Response>(){}.getType());

		if(response != null)
		{
			if(response.Data != null && response.Data.Members != null && response.Data.Members.size() > 0)
			{
			String ServerURL = setting.getValue(SettingKey.ServerURL);
			
				// This overload stores members with task id "-1", and passes along ServerURL and
				// the five lookups.
				personRepo.CreateAll(response.Data.Members,String.valueOf(-1), ServerURL, hCategories, hGrades, hSubcontractors, hLocations, hTrades);
			}
		}
		System.gc();

		// Example: limit 25, skip 0, count 60 gives 25 < 60, so "Total:60"; a later call with skip
		// 50 computes 75 and returns "OK".
		limit = limit + skip;

		if(limit < count)
			return "Total:" + count;
		else
			return "OK";
	}
	
		/**
		 * Follows the same flow as the overload above, but also filters by project, production and
		 * task.
		 */
		public static String Load(Context context, WebService ws, DatabaseHelper setting, String handheldid, Gson gson,String ProjectRowId,String ProductionRowId, String TaskRowId, String ForemanRowid, long limit, long skip, long count) throws Exception
		{
				
			AssignedPersonRepository personRepo	= new AssignedPersonRepository (setting);
			MemberCategoryRepository categoryRepo = new MemberCategoryRepository (setting);
			GradeRepository gradeRepo = new GradeRepository (setting);
			SubcontractorRepository subcontractorRepo = new SubcontractorRepository (setting);
			inv_LocationRepository locationRepo = new inv_LocationRepository (setting);
			TradeRepository tradeRepo = new TradeRepository (setting);	
			
			hCategories = categoryRepo.SelectHash();
			hGrades = gradeRepo.SelectHash();
			hSubcontractors = subcontractorRepo.SelectHash();
			hLocations = locationRepo.SelectHash();
			hTrades = tradeRepo.SelectHash();
			
			WebService	web				= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/mobile/GetPeopleByFilterPaging/");
			String		site			= setting.getValue(SettingKey.SelectedSiteId);

			web.ApiKey 	= handheldid;
			web.site 	= site;
			
			Request r = new Request();
			if(!ForemanRowid.equals("-1"))
				r.ForemanRowId = ForemanRowid;
			// These three ids are copied as given, including null, whereas ForemanRowId uses "-1"
			// to mean no filter.
			r.ProjectRowId = ProjectRowId;
			r.ProductionRowId = ProductionRowId;
			r.TaskRowId = TaskRowId;
			r.Skip = skip;
			r.Take = limit;
			
			if(count == 0)
			{
				
				r.ReturnRowCount = true;
				
				String result = web.webInvoke("POST", r);
				if(result.contains("File or directory not found"))
				{
					return context.getString(R.string.no_server_communication);
				}
				else if(result.equals("{}"))
				{
					return context.getString(R.string.no_server_communication);
				}
				
				Response response = gson.fromJson(result, new TypeToken<Response>(){}.getType());

				if(response == null)
				{
					return context.getString(R.string.invalid_server_response);
				}
				else
				{
					// The total read here is TotalCount, whereas the manager loader reads
					// TotalRow.
					if(response.Data != null && response.status == 200)
					{
						count = response.Data.TotalCount;
					}
					else if(response.status == 400)
					{
						return "OK";
					}
				}
			}

			r.ReturnRowCount = false;
			
			String result = web.webInvoke("POST", r);

			if(result.contains("File or directory not found"))
			{
				return context.getString(R.string.no_server_communication);
			}
			else if(result.equals("{}"))
			{
				return context.getString(R.string.no_server_communication);
			}

			Response response = gson.fromJson(result, new TypeToken<Response>(){}.getType());

			if(response != null)
			{
				if(response.Data != null && response.Data.Members != null && response.Data.Members.size() > 0)
				{
				String ServerURL = setting.getValue(SettingKey.ServerURL);
				
					// Members are stored under TaskRowId here, while the first overload passes the
					// text "-1".
					personRepo.CreateAll(response.Data.Members,TaskRowId, ServerURL, hCategories, hGrades, hSubcontractors, hLocations, hTrades);
				}
			}
			System.gc();

			limit = limit + skip;

			if(limit < count)
				return "Total:" + count;
			else
				return "OK";
		}
		
		/**
		 * Gson maps the reply's Data object onto these fields; Take is parsed but not read by
		 * either Load.
		 */
		static class ResponseData
		{
			public long TotalCount;
			public long Take;
			public List<ProjectNew.Member> Members;
			
		}
		/**
		 * Request body for both overloads. TagIds, TradeRowId, GradeRowId, SubcontractorRowId and
		 * CategoryRowId are never set here and stay null.
		 */
		static class Request
		{
			public List<String> TagIds;
			public String TradeRowId;
			public String GradeRowId;
			public String SubcontractorRowId;
			public String CategoryRowId;
			public String ForemanRowId;
			public String ProjectRowId;
			public String ProductionRowId;
			public String TaskRowId;
			public Long Take;
			public Long Skip;
			public Boolean ReturnRowCount;
		}
		
		static class Response
		{
			public Integer status;
			public ResponseData Data;
		}
		
		/**
		 * Set at the start of every Load call and read later in that same call; being static, they
		 * are shared by all calls of both overloads.
		 */
		static Hashtable<String,String> hCategories,hGrades,hSubcontractors,hLocations,hTrades;
}
