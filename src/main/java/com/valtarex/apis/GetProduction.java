/*
 * Reloads one production with its tasks, EVM entries, attachments and assigned managers. Load
 * first builds lookup tables from the local unit, location, manager and subcontractor data and
 * fetches the production from the mobile GetProduction endpoint. It then clears the stored
 * production, its tasks and its attachments, and lets SaveProductionDetail collect everything into
 * the static lists while clearing each task's EVM and attachments. The lists are written through
 * the repositories in order, and GetAssignedManagers runs first for the productions and then for
 * their tasks. SaveProductionDetail depends on Load having created the lists and repositories.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.EVMRepository;
import com.valtarex.db.ManagerRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UoMRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.people.R;
import com.valtarex.sync.EVM;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GetProduction {

    public static class Response {
        public ProjectNew.Production Data;
        public Integer status;
    }

    /**
     * Recreated empty at the start of each Load and filled only by SaveProductionDetail.
     */
    static List<ProjectNew.Production> mProductions;
    static List<ProjectNew.Task>       mTasks;
    static List<EVM>                   mTaskEVMs;
    static List<ProjectNew.Attachment> mAttachments;

    static EVMRepository evmRepo;
    static AttachmentRepository attachRepo;

    /**
     * Lookup tables read from the local repositories before the request and passed to the
     * production repository when the production is written.
     */
    static Hashtable<String, String> hUoM;
    static Hashtable<String, String> hLocations;
    static Hashtable<String, String> hSupervisors;
    static Hashtable<String, String> hContractors;

    public static String Load(Context context, WebService webservice, DatabaseHelper db, String pWebApiKey, Gson gson,
                              long pProjectRowId, long pProductionRowId) throws Exception {

        String url = "";
        String response = "";

        mProductions = new ArrayList<ProjectNew.Production>();
        mTasks = new ArrayList<ProjectNew.Task>();
        mTaskEVMs = new ArrayList<EVM>();
        mAttachments = new ArrayList<ProjectNew.Attachment>();

        ProductionRepository prodRepo = new ProductionRepository(db);
        TaskRepository taskRepo = new TaskRepository(db);
        UoMRepository pUoMRepo = new UoMRepository(db);
        inv_LocationRepository pLocationRepo = new inv_LocationRepository(db);
        ManagerRepository pSupervisorRepo = new ManagerRepository(db);
        SubcontractorRepository pContractorRepo = new SubcontractorRepository(db);
        evmRepo = new EVMRepository(db);
        attachRepo = new AttachmentRepository(db);

        //Create hashtables to improve loading time
        hUoM = pUoMRepo.SelectHash();
        hLocations = pLocationRepo.SelectHash();
        hSupervisors = pSupervisorRepo.SelectHash();
        hContractors = pContractorRepo.SelectHash();

        // For production 42 the request goes to
        // "<ServerURL>/api/mobile/GetProduction?ProductionRowId=42&IncludeClosed=true".
        url = db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetProduction?ProductionRowId=" + String.valueOf(pProductionRowId) + "&IncludeClosed=true";
        webservice = new WebService(url);

        String selectedSiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);

        webservice.ApiKey = pWebApiKey;
        webservice.site = selectedSiteId;

        String data = webservice.webInvoke("GET", pWebApiKey);

        // Both unreachable-server markers return before anything is deleted.
        if (data.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (data.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        } else {
            Response results = gson.fromJson(data, new TypeToken<Response>() {}.getType());
            if (results != null && results.status == 200) {
                // The stored production, its tasks and attachments are replaced only once the
                // server has answered, so a failed load keeps them.
                prodRepo.DeleteByRowId(String.valueOf(pProductionRowId));
                taskRepo.DeleteByProductionRowId(String.valueOf(pProductionRowId));
                attachRepo.DeleteByProjectId(String.valueOf(pProductionRowId));
                // With status 200 and a null Data, the deletes above have already run, so the
                // production's rows stay removed and the method still returns "OK".
                if (results.Data != null) {
                    SaveProductionDetail(results.Data);

                    //Save the production
                    prodRepo.CreateAll(mProductions, hUoM, hLocations, hSupervisors, hContractors);

                    //Save project tasks
                    taskRepo.CreateAll(mTasks);

                    //Save evm
                    evmRepo.Create(mTaskEVMs);

                    //Save attachments
                    attachRepo.CreateAll(mAttachments);

                    //Save assigned managers of the productions and their tasks
                    List<String> pSelectedProductions = prodRepo.SelectByField(String.valueOf(pProjectRowId), "Production.RowId");
                    // The production ids are those SelectByField returns for the project row id,
                    // not only the downloaded production; managers are loaded only when that list
                    // is non-empty, and a failure is returned with the saved data left in place.
                    if (pSelectedProductions.size() > 0) {
                        String mResult = GetAssignedManagers.Load(context, webservice, db, pWebApiKey, gson,
                                "Production", pSelectedProductions);

                        if (!mResult.equals("OK")) return mResult;
                    }

                    // Task row ids are selected for the productions found above; as before, a
                    // non-"OK" manager result is returned and stops the method.
                    List<String> pSelectedTasks = taskRepo.SelectByField(pSelectedProductions, "RowId");
                    if (pSelectedTasks.size() > 0) {
                        String mResult = GetAssignedManagers.Load(context, webservice, db, pWebApiKey, gson,
                                "Task", pSelectedTasks);

                        if (!mResult.equals("OK")) return mResult;
                    }
                }
            } else {
                return context.getString(R.string.invalid_server_response);
            }

            results = null;
            System.gc();
            response = "OK";
        }
        return response;
    }

    public static void SaveProductionDetail(ProjectNew.Production prod) {
        // Collects rather than writes: the production, its attachments, its tasks and each task's
        // EVM and attachments go into the static lists that Load writes afterwards.
        mProductions.add(prod);

        //save prod's attachment
        mAttachments.addAll(prod.Attachments);

        //save prod's tasks
        if (prod.Tasks != null && prod.Tasks.size() > 0) {
            // For each task, the stored EVM and attachment rows keyed by its row id are deleted
            // here, before Load's create calls, so the downloaded ones replace them; a production
            // without tasks adds no tasks or EVM.
            mTasks.addAll(prod.Tasks);

            //save each task's attachments and evm
            for (ProjectNew.Task task: prod.Tasks) {
                //Save evm
                mTaskEVMs.addAll(task.TaskEVM);

                //save task's attachment
                mAttachments.addAll(task.Attachments);

                //delete evm by task row id
                evmRepo.DeleteByTaskRowId(String.valueOf(task.RowId));

                //delete attachment by task row id
                attachRepo.DeleteByProjectId(String.valueOf(task.RowId));
            }
        }
    }

}
