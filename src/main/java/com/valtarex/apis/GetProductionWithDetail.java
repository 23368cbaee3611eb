/*
 * Loads one production with its tasks and attachments from the Production GetWithDetail endpoint
 * and writes them locally, without EVM entries or assigned managers. Load builds lookup tables
 * from the local unit, location, manager and subcontractor data and fetches the production.
 * SaveProductionDetail then gathers the production, its tasks and all attachments into the static
 * lists. Load writes those lists through the production, task and attachment repositories.
 * SaveProductionDetail relies on Load having set up the lists and the attachment repository.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ManagerRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UoMRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.people.R;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GetProductionWithDetail {

    /**
     * The production arrives in a field named Production, unlike the Data field used by the mobile
     * endpoints.
     */
    static class Response {
        public ProjectNew.Production Production;
        public Integer status;
    }

    /**
     * Recreated empty by each Load and filled by SaveProductionDetail before the repository
     * writes.
     */
    static List<ProjectNew.Production> mProductions;
    static List<ProjectNew.Task>       mTasks;
    static List<ProjectNew.Attachment> mAttachments;

    static AttachmentRepository attachRepo;

    /**
     * Lookup tables read before the request and handed to the production repository's CreateAll.
     */
    static Hashtable<String, String> hUoM;
    static Hashtable<String, String> hLocations;
    static Hashtable<String, String> hSupervisors;
    static Hashtable<String, String> hContractors;

    public static String Load(Context context, DatabaseHelper db, String pWebApiKey, Gson gson,
                                long pProjectRowId, long pProductionRowId) {

        mProductions = new ArrayList<ProjectNew.Production>();
        mTasks = new ArrayList<ProjectNew.Task>();
        mAttachments = new ArrayList<ProjectNew.Attachment>();

        ProductionRepository prodRepo = new ProductionRepository(db);
        TaskRepository taskRepo = new TaskRepository(db);
        UoMRepository pUoMRepo = new UoMRepository(db);
        inv_LocationRepository pLocationRepo = new inv_LocationRepository(db);
        ManagerRepository pSupervisorRepo = new ManagerRepository(db);
        SubcontractorRepository pContractorRepo = new SubcontractorRepository(db);
        attachRepo = new AttachmentRepository(db);

        //Create hashtables to improve loading time
        hUoM = pUoMRepo.SelectHash();
        hLocations = pLocationRepo.SelectHash();
        hSupervisors = pSupervisorRepo.SelectHash();
        hContractors = pContractorRepo.SelectHash();

        // For project 7 and production 42 the URL ends in
        // "GetWithDetail?isMobile=true&ProjectRowId=7&ProductionRowId=42".
        String url = db.getValue(DatabaseHelper.SettingKey.ServerURL)
                + "/api/Production/GetWithDetail?isMobile=true&ProjectRowId="
                + String.valueOf(pProjectRowId)
                + "&ProductionRowId="
                + String.valueOf(pProductionRowId);

        WebService webservice = new WebService(url);

        String selectedSiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

        webservice.ApiKey = pWebApiKey;
        webservice.site = selectedSiteId;

        String data = webservice.webInvoke("GET", pWebApiKey);

        // Both unreachable-server markers return before any lookup is used or anything is written.
        if (data.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (data.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Response results = gson.fromJson(data, new TypeToken<Response>() {}.getType());
            // Unlike GetProduction, the stored production and its tasks are not deleted before the
            // writes; a 200 status with a null Production returns "OK" without writing.
            if (results != null && results.status == 200) {
                if (results.Production != null) {
                    SaveProductionDetail(results.Production);

                    //Save the production
                    prodRepo.CreateAll(mProductions, hUoM, hLocations, hSupervisors, hContractors);
                    //Save project tasks
                    taskRepo.CreateAll(mTasks);
                    //Save attachments
                    attachRepo.CreateAll(mAttachments);
                }
            } else {
                return context.getString(R.string.invalid_server_response);
            }

            results = null;
            System.gc();
            return "OK";
        }
    }

    /**
     * Only the tasks' stored attachments are cleared, each just before that task's downloaded
     * attachments are collected; the production's own attachments are collected without a delete.
     */
    public static void SaveProductionDetail(ProjectNew.Production prod) {
        mProductions.add(prod);

        //save prod's attachment
        mAttachments.addAll(prod.Attachments);

        //save prod's tasks
        if (prod.Tasks != null && prod.Tasks.size() > 0) {
            // A production with no tasks contributes only itself and its own attachments.
            mTasks.addAll(prod.Tasks);

            //save each task's attachments
            for (ProjectNew.Task task: prod.Tasks) {
                //delete attachment by task row id
                attachRepo.DeleteByProjectId(String.valueOf(task.RowId));

                //save task's attachment
                mAttachments.addAll(task.Attachments);
            }
        }
    }

}
