/*
 * Sends every queued task-capture entry to the server's bulk quantity endpoint in one POST, then
 * updates the local update queue from the per-task results. Each queued entry is looked up as a
 * Task and turned into a TaskRequest, which is wrapped in its own Request, and the reply is parsed
 * into Response. Tasks the server reports with status 200 lose their queue entry. Others keep it,
 * updated with the server's status and message. A reply that is empty JSON, contains the not-found
 * text or parses to null returns the no-server-communication string instead of "OK".
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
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
import java.util.Date;
import java.util.List;

public class UpdateAllTaskCapture {

	static class TaskRequest
	{
		public Long TaskRowId;
		public Double TargetQty;
		public Double CapturedQty;
		public Long UOMRowId;
		public Integer OperationStatus;
		public String OperationMessage;
	}

	static class Response
	{
		public Integer status;
		public String message;
		public List<Request> result;
	}
	
	static class Request
	{
		public Long ProductionRowId;
		public String date;
		public List<TaskRequest> tasks;
		public List<TaskRequest> Tasks;
	}

	public static String Update(Context context, WebService webService, DatabaseHelper dbHelper, String APIKEY, Gson gson)
			throws Exception {

		// The date is taken once, so every record in this batch carries the same entry date.
		String entryDate = Utils.getDateFormat(dbHelper).format(new Date());
		TaskRepository taskService = new TaskRepository(dbHelper);
		UpdatesRepository updateService = new UpdatesRepository(dbHelper);
		WebService bulkTaskCaptureService = new WebService(
				dbHelper.getValue(SettingKey.ServerURL) + "/api/Production/BulkSetTaskQty/");
		String site = dbHelper.getValue(SettingKey.SelectedSiteId);
		bulkTaskCaptureService.ApiKey = APIKEY;
		bulkTaskCaptureService.site = site;
		List<EnqueueData> updates = updateService.SelectData(CODES.TASK, CODES.ACTION_CAPTURE);
		List<Request> records = new ArrayList<Request>();
		for (EnqueueData update : updates) {
			Task task = taskService.SelectByRowId(update.UpdateId);
			// For example, captured 12 with pre-captured 5 sends 7, and a null on either side
			// counts as 0.
			TaskRequest r = new TaskRequest();
			r.TaskRowId = task.RowId;
			r.TargetQty = task.TargetQty;
			// Only the quantity captured beyond the pre-captured amount is sent
			r.CapturedQty = (task.CapturedQty == null ? 0 : task.CapturedQty) 
					- (task.PreCapturedQty == null ? 0 : task.PreCapturedQty);
			r.UOMRowId = task.UOMId == null ? null : Long.valueOf(task.UOMId);
			// Each queued task becomes its own Request with a one-element tasks list, even when
			// several tasks share a production.
			Request taskCaptureRecord = new Request();
			taskCaptureRecord.ProductionRowId = task.ProductionRowId;
			taskCaptureRecord.date = Utils.formatDate(dbHelper, entryDate);
			taskCaptureRecord.tasks = new ArrayList<TaskRequest>();
			taskCaptureRecord.tasks.add(r);
			records.add(taskCaptureRecord);
		}
		String response = bulkTaskCaptureService.webInvoke("POST", records);
		if (response.contains("File or directory not found"))
			return context.getString(R.string.no_server_communication);
		if (response.equals("{}"))
			return context.getString(R.string.no_server_communication);
		Response updateResponse = gson.fromJson(response, new TypeToken<Response>() {
		}.getType());
		if (updateResponse == null)
			return context.getString(R.string.no_server_communication);
		else if (updateResponse.status == 200) {
			if (updateResponse.result != null) {
				for (Request result : updateResponse.result) {
					// Per-task outcomes are read from the capitalised Tasks field of each returned
					// record.
					if (result.Tasks != null) {
						for (TaskRequest updated : result.Tasks) {
							if (updated.OperationStatus == 200) {
								updateService.Delete(String.valueOf(updated.TaskRowId.longValue()), CODES.TASK, CODES.ACTION_CAPTURE);
							} else {
								updateService.Update(String.valueOf(updated.TaskRowId.longValue()), CODES.TASK, CODES.ACTION_CAPTURE,
										updated.OperationStatus, updated.OperationMessage);
							}
						}
					}

				}
			}
		}
		System.gc();
		// An overall status other than 200 leaves the queue unchanged and still returns "OK".
		return "OK";
	}

}
