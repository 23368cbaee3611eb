/*
 * Uploads every task queued for a general update as a full Task object to the server's bulk task
 * endpoint, then updates the queue from the reply. The reply's result is a list of Task objects.
 * Each one's RowId identifies its queue entry, and its OperationStatus decides what happens to it:
 * 200 deletes the entry, and anything else records the status and message on it.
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

public class UpdateAllTasks {

	static class Response {
		public Integer status;
		public String message;
		public List<Task> result;
	}

	public static String Update(Context context, WebService webService, DatabaseHelper dbHelper, String APIKEY, Gson gson)
			throws Exception {

		TaskRepository taskService = new TaskRepository(dbHelper);
		UpdatesRepository updateService = new UpdatesRepository(dbHelper);
		WebService bulkTaskService = new WebService(
				dbHelper.getValue(SettingKey.ServerURL) + "/api/Task/BulkUpdate/");
		String site = dbHelper.getValue(SettingKey.SelectedSiteId);
		bulkTaskService.ApiKey = APIKEY;
		bulkTaskService.site = site;
		List<EnqueueData> updates = updateService.SelectData(CODES.TASK, CODES.ACTION_UPDATE);
		List<Task> records = new ArrayList<Task>();
		// Whole Task records are posted, not a reduced request shape as in the capture and status
		// uploads.
		for (EnqueueData update : updates) {
			Task task = taskService.SelectByRowId(update.UpdateId);
			records.add(task);
		}
		// Unlike the status upload, this posts even when the queue is empty.
		String response = bulkTaskService.webInvoke("POST", records);
		if (response.contains("File or directory not found"))
			return context.getString(R.string.no_server_communication);
		if (response.equals("{}"))
			return context.getString(R.string.no_server_communication);
		Response updateResponse = gson.fromJson(response, new TypeToken<Response>() {
		}.getType());
		if (updateResponse == null)
			return context.getString(R.string.no_server_communication);
		else if (updateResponse.status == 200) {
			// Only an overall status of 200 touches the queue, and other statuses return "OK" with
			// every entry kept.
			if (updateResponse.result != null)
				for (Task result : updateResponse.result) {
					if (result.OperationStatus == 200) {
						updateService.Delete(String.valueOf(result.RowId), CODES.TASK, CODES.ACTION_UPDATE);
					} else {
						updateService.Update(String.valueOf(result.RowId.longValue()), CODES.TASK, CODES.ACTION_UPDATE, result.OperationStatus,
								result.OperationMessage);
					}
				}
		}
		System.gc();
		return "OK";
	}
}
