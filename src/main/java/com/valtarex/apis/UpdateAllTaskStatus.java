/*
 * Posts queued task status changes to the server's bulk status endpoint, optionally limited to one
 * status value, then updates the local queue from the per-task results. Entries come from the
 * update queue, are resolved to Tasks and converted to Request objects. The reply's Request list
 * carries each task's OperationStatus. A 200 result removes the queue entry, and any other result
 * stores its status and message on it.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.people.R;
import com.valtarex.sync.EnqueueData;
import com.valtarex.sync.Task;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import com.valtarex.adapters.CODES;

public class UpdateAllTaskStatus {

	static class Request {
		public Long ProductionId;
		public Long TaskId;
		public String Status;
		public Integer OperationStatus;
		public String OperationMessage;
	}

	static class Response {
		public Integer status;
		public String message;
		public List<Request> result;
	}

	public static String Update(Context context, WebService webService, DatabaseHelper dbHelper, String APIKEY,
			Gson gson, String filter) throws Exception {

		TaskRepository taskService = new TaskRepository(dbHelper);
		UpdatesRepository updateService = new UpdatesRepository(dbHelper);
		WebService bulkTaskService = new WebService(
				dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/BulkSetTaskStatus/");
		String site = dbHelper.getValue(SettingKey.SelectedSiteId);
		bulkTaskService.ApiKey = APIKEY;
		bulkTaskService.site = site;
		List<EnqueueData> updates = updateService.SelectData(CODES.TASK, CODES.ACTION_CHANGE_STATUS);
		List<Request> records = new ArrayList<Request>();
		for (EnqueueData update : updates) {
			Task task = taskService.SelectByRowId(update.UpdateId);
			Request taskRequest = new Request();
			taskRequest.ProductionId = task.ProductionRowId;
			taskRequest.TaskId = task.RowId;
			// The status is sent as its integer text, so 3 becomes "3".
			taskRequest.Status = String.valueOf(task.Status.intValue());
			// A filter of "3" sends only tasks with status 3, while "All" sends every one. Skipped
			// entries stay queued and untouched.
			if (filter.equals(taskRequest.Status) || filter.equals("All"))
				records.add(taskRequest);
		}
		// With nothing to send, no request is made and the call succeeds.
		if (records.size() == 0)
			return "OK";
		String response = bulkTaskService.webInvoke("POST", records);
		// An empty, not-found or unparsable reply reports no server communication, and a non-200
		// overall status leaves the queue as it is.
		if (response.contains("File or directory not found"))
			return context.getString(R.string.no_server_communication);
		if (response.equals("{}"))
			return context.getString(R.string.no_server_communication);
		Response updateResponse = gson.fromJson(response, new TypeToken<Response>() {
		}.getType());
		if (updateResponse == null)
			return context.getString(R.string.no_server_communication);
		else if (updateResponse.status == 200) {
			if (updateResponse.result != null)
				for (Request result : updateResponse.result) {
					if (result.OperationStatus == 200) {
						updateService.Delete(String.valueOf(result.TaskId), CODES.TASK, CODES.ACTION_CHANGE_STATUS);
					} else {
						updateService.Update(String.valueOf(result.TaskId.longValue()), CODES.TASK, CODES.ACTION_CHANGE_STATUS, result.OperationStatus,
								result.OperationMessage);
					}
				}
		}
		System.gc();
		return "OK";
	}
}
