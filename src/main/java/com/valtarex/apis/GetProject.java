/*
 * Downloads one project from the mobile GetProject endpoint and saves it locally. Load resets the
 * static lists, repositories and lookup tables. SaveProjectDetail then flattens the nested
 * productions, tasks, EVM rows, contacts, attachments and images into those lists. Load writes
 * each list to its repository and then asks GetAssignedManagers for the managers of the stored
 * productions and tasks. SaveProjectDetail reads state that only Load sets, so it must run after
 * Load has initialised it. The result is "OK" or a localized error string.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.EVMRepository;
import com.valtarex.db.ImageRepository;
import com.valtarex.db.ManagerRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectContactRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.db.UoMRepository;
import com.valtarex.db.inv_LocationRepository;
import com.valtarex.people.R;
import com.valtarex.sync.AssetImage;
import com.valtarex.sync.EVM;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GetProject {

    /**
     * Shared between Load and SaveProjectDetail. Load replaces every list with a new one on each
     * call, so they only ever hold rows from the latest response.
     */
    static List<ProjectNew.Project> mProjects;
    static List<ProjectNew.Production> mProductions;
    static List<ProjectNew.Task> mTasks;
    static List<EVM> mTaskEVMs;
    static List<AssetImage> mImages;
    static List<ProjectNew.Contact> mContacts;
    static List<ProjectNew.Attachment> mAttachments;
    /**
     * Set by Load and used by SaveProjectDetail, which deletes the stored attachment and EVM rows
     * before Load inserts the new ones.
     */
    static AttachmentRepository attachRepo;
    static EVMRepository evmRepo;
    static String baseURL;

    /**
     * Lookup tables read from the local database before the download. They are handed to
     * productionRepo.CreateAll together with the productions.
     */
    static Hashtable<String, String> hUoM;
    static Hashtable<String, String> hLocations;
    static Hashtable<String, String> hSupervisors;
    static Hashtable<String, String> hContractors;

    /**
     * Gson fills these fields by matching the JSON keys "status" and "Data".
     */
    public static class Response {
        public Integer status;
        public ProjectNew.Project Data;
    }

    /**
     * The serverCall argument is replaced by a new WebService before use, so the caller's instance
     * is never invoked.
     */
    public static String Load(Context context, WebService serverCall, DatabaseHelper db, String APIKey, Gson gson, long ProjectRowId) throws Exception {
        mProjects = new ArrayList<ProjectNew.Project>();
        mProductions = new ArrayList<ProjectNew.Production>();
        mTasks = new ArrayList<ProjectNew.Task>();
        mTaskEVMs = new ArrayList<EVM>();
        mImages = new ArrayList<>();
        mContacts = new ArrayList<ProjectNew.Contact>();
        mAttachments = new ArrayList<ProjectNew.Attachment>();

        baseURL = db.getValue(DatabaseHelper.SettingKey.ServerURL);
        ProjectRepository projectRepo = new ProjectRepository(db);
        ProductionRepository productionRepo = new ProductionRepository(db);
        TaskRepository taskRepo = new TaskRepository(db);
        ImageRepository imageRepo = new ImageRepository(db);
        ProjectContactRepository contactRepo = new ProjectContactRepository(db);
        evmRepo = new EVMRepository(db);
        attachRepo = new AttachmentRepository(db);

        UoMRepository uomRepo = new UoMRepository(db);
        inv_LocationRepository locationRepo = new inv_LocationRepository(db);
        ManagerRepository managerRepo = new ManagerRepository(db);
        SubcontractorRepository subcontractorRepo = new SubcontractorRepository(db);

        hUoM = uomRepo.SelectHash();
        hLocations = locationRepo.SelectHash();
        hSupervisors = managerRepo.SelectHash();
        hContractors = subcontractorRepo.SelectHash();

        // For example, ProjectRowId 42 gives
        // "<ServerURL>/api/mobile/GetProject?ProjectRowId=42&IncludeClosed=true".
        serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/mobile/GetProject?ProjectRowId=" + String.valueOf(ProjectRowId) + "&IncludeClosed=true");

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        String jsonString = serverCall.webInvoke("GET", APIKey);

        // Two bodies count as no server communication: any body containing the not-found text, and
        // a body that is exactly "{}".
        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<Response>() {
        }.getType();

        Response response = gson.fromJson(jsonString, type);
        if (response != null && response.status == 200) {
            if (response.Data != null) {
                // SaveProjectDetail must run first: it fills the lists and removes old attachments
                // and EVM rows. Only after that can the CreateAll and Create calls insert the new
                // rows without those deletes removing them.
                SaveProjectDetail(response.Data);
                projectRepo.CreateAll(mProjects);
                productionRepo.CreateAll(mProductions, hUoM, hLocations, hSupervisors, hContractors);
                taskRepo.CreateAll(mTasks);
                evmRepo.Create(mTaskEVMs);
                imageRepo.Create(mImages);
                contactRepo.CreateAll(mContacts);
                attachRepo.CreateAll(mAttachments);

                //get assigned managers by production and task.
                List<String> lProductionRowId = productionRepo.SelectByField(String.valueOf(ProjectRowId), "Production.RowId");
                String message = "";
                if (lProductionRowId.size() > 0) {
                    message = GetAssignedManagers.Load(context, serverCall, db, APIKey, gson, "Production", lProductionRowId);
                    if (!message.equals("OK")) {
                        return message;
                    }
                }
                // The query runs even when lProductionRowId is empty. In that case the task
                // manager fetch happens only if SelectByField still returns rows.
                List<String> lTaskRowId = taskRepo.SelectByField(lProductionRowId, "RowId");
                if (lTaskRowId.size() > 0) {
                    message = GetAssignedManagers.Load(context, serverCall, db, APIKey, gson, "Task", lTaskRowId);
                    if (!message.equals("OK")) {
                        return message;
                    }
                }
            }

            System.gc();

            // "OK" is also returned when status is 200 but Data is null, in which case nothing is
            // written.
            return "OK";
        }
        // Reached when the body does not parse to a Response or when status is not 200.
        return context.getString(R.string.invalid_server_response);

    }

    /**
     * Project-level contacts and attachments are added without a null check, while productions and
     * tasks are checked. Deletes are issued for each production RowId and each task RowId so that
     * Load's later inserts replace those rows.
     */
    public static void SaveProjectDetail(ProjectNew.Project project) {
        mProjects.add(project);
        mContacts.addAll(project.Contacts);
        mAttachments.addAll(project.Attachments);

        if (project.Productions != null && project.Productions.size() > 0) {
            mProductions.addAll(project.Productions);
            for (ProjectNew.Production production : project.Productions) {
                attachRepo.DeleteByProjectId(String.valueOf(production.RowId));
                mAttachments.addAll(production.Attachments);
                if (production.Tasks != null && production.Tasks.size() > 0) {
                    mTasks.addAll(production.Tasks);
                    for (ProjectNew.Task task : production.Tasks) {
                        evmRepo.DeleteByTaskRowId(String.valueOf(task.RowId));
                        attachRepo.DeleteByProjectId(String.valueOf(task.RowId));
                        mTaskEVMs.addAll(task.TaskEVM);
                        mAttachments.addAll(task.Attachments);
                    }
                }
            }
        }
        if (project.Images != null && project.Images.size() > 0) {
            for (ProjectNew.Image image : project.Images) {
                AssetImage assetImage = new AssetImage();
                // Every image is keyed to the project's RowId and marked as already synced.
                assetImage.AssetId = String.valueOf(project.RowId.longValue());
                assetImage.ImageData = baseURL + image.ImgUrl.replace("\\u0026", "&").replace("../..", "");
                assetImage.IsSync = true;
                mImages.add(assetImage);
            }
        }
    }
}
