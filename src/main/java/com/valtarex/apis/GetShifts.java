/*
 * Downloads all shifts from the TimeSlot GetAllShifts endpoint. When the server answers with
 * status 200 and at least one shift, it replaces the stored time slots with them. Otherwise it
 * returns a localized error or the server's message, with "OK" meaning the call succeeded.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.TimeSlotRepository;
import com.valtarex.people.R;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetShifts {

    public static String Load(Context context, WebService serverCall, DatabaseHelper db, String APIKey, Gson gson) throws Exception {
        TimeSlotRepository timeSlotRepo = new TimeSlotRepository(db);

        // The serverCall argument is replaced here by a WebService for the shift endpoint.
        serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/TimeSlot/GetAllShifts/");

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        String jsonString = serverCall.webInvoke("GET", APIKey);

        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<GeneralResponse>() {
        }.getType();

        // Parses with a new default Gson, so settings on the passed gson do not apply. A null
        // result is reported as no server communication.
        GeneralResponse response = new Gson().fromJson(jsonString, type);

        if (response == null) {
            return context.getString(R.string.no_server_communication);
        }

        // With status 200 but a null or empty shift list, the stored slots are kept unchanged.
        if (response.status == 200) {
            if (response.shifts != null && response.shifts.size() != 0) {
                //delete shifts, and then insert.
                timeSlotRepo.Delete();

                timeSlotRepo.Create(response.shifts);
            }

        } else
            return "*" + response.message;

        System.gc();

        return "OK";
    }
}
