/*
 * Downloads one project with details from the Project GetWithDetail endpoint and stores it
 * locally. It uses the same flow as GetProject, but EVM rows are not handled and no manager
 * assignments are fetched afterwards. Load resets the static lists, the attachment repository,
 * baseURL and the lookup tables, then calls SaveProjectDetail to flatten the response. It then
 * writes the project, productions, tasks, images, contacts and attachments in that order. It
 * returns "OK" or a localized error string.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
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
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GetProjectWithDetail {

    /**
     * Static buffers filled by SaveProjectDetail and emptied by Load at the start of every call.
     * SaveProjectDetail adds to them and does not clear them itself.
     */
    static List<ProjectNew.Project> mProjects;
    static List<ProjectNew.Production> mProductions;
    static List<ProjectNew.Task> mTasks;
    static List<AssetImage> mImages;
    static List<ProjectNew.Contact> mContacts;
    static List<ProjectNew.Attachment> mAttachments;
    /**
     * Assigned in Load. SaveProjectDetail uses it to delete the attachments stored under each
     * production and task RowId.
     */
    static AttachmentRepository attachRepo;
    static String baseURL;

    /**
     * Lookup tables read from local repositories and passed unchanged to productionRepo.CreateAll.
     */
    static Hashtable<String, String> hUoM;
    static Hashtable<String, String> hLocations;
    static Hashtable<String, String> hSupervisors;
    static Hashtable<String, String> hContractors;

    /**
     * The payload here arrives under the JSON key "Project", not "Data" as in GetProject.
     */
    static class Response {
        public Integer status;
        public ProjectNew.Project Project;
    }

    /**
     * Builds its own WebService rather than taking one, and declares no checked exceptions.
     */
    public static String Load(Context context, DatabaseHelper db, String APIKey, Gson gson, long ProjectRowId) {
        mProjects = new ArrayList<>();
        mProductions = new ArrayList<>();
        mTasks = new ArrayList<>();
        mImages = new ArrayList<>();
        mContacts = new ArrayList<>();
        mAttachments = new ArrayList<>();

        baseURL = db.getValue(DatabaseHelper.SettingKey.ServerURL);
        ProjectRepository projectRepo = new ProjectRepository(db);
        ProductionRepository productionRepo = new ProductionRepository(db);
        TaskRepository taskRepo = new TaskRepository(db);
        ImageRepository imageRepo = new ImageRepository(db);
        ProjectContactRepository contactRepo = new ProjectContactRepository(db);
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
        // "<ServerURL>/api/Project/GetWithDetail?isMobile=true&ProjectRowId=42".
        WebService serverCall = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/Project/GetWithDetail?isMobile=true&ProjectRowId=" + String.valueOf(ProjectRowId));

        String SiteId = db.getValue(DatabaseHelper.SettingKey.SelectedSiteId);
        serverCall.ApiKey = APIKey;
        serverCall.site = SiteId;

        String jsonString = serverCall.webInvoke("GET", APIKey);

        // A body containing the not-found text, or a body that is exactly "{}", is reported as no
        // server communication before any parsing.
        if (jsonString.contains("File or directory not found")) {
            return context.getString(R.string.no_server_communication);
        } else if (jsonString.equals("{}")) {
            return context.getString(R.string.no_server_communication);
        }

        Type type = new TypeToken<Response>() {
        }.getType();

        Response response = gson.fromJson(jsonString, type);
        if (response != null && response.status == 200) {

            // SaveProjectDetail runs before the inserts, so its attachment deletes cannot remove
            // the rows inserted just after. A null Project skips all writes.
            if (response.Project != null) {
                SaveProjectDetail(response.Project);
                projectRepo.CreateAll(mProjects);
                productionRepo.CreateAll(mProductions, hUoM, hLocations, hSupervisors, hContractors);
                taskRepo.CreateAll(mTasks);
                imageRepo.Create(mImages);
                contactRepo.CreateAll(mContacts);
                attachRepo.CreateAll(mAttachments);
            }
            System.gc();

            // Returned for any status 200, including when the Project payload was absent.
            return "OK";
        }
        return context.getString(R.string.invalid_server_response);
    }

    /**
     * Must be called after Load has created the lists and attachRepo. The Contacts and Attachments
     * of the project are added without a null check.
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
                        attachRepo.DeleteByProjectId(String.valueOf(task.RowId));
                        mAttachments.addAll(task.Attachments);
                    }
                }
            }
        }
        if (project.Images != null && project.Images.size() > 0) {
            for (ProjectNew.Image image : project.Images) {
                AssetImage assetImage = new AssetImage();
                assetImage.AssetId = String.valueOf(project.RowId.longValue());
                assetImage.ImageData = baseURL + image.ImgUrl.replace("\\u0026", "&").replace("../..", "");
                assetImage.IsSync = true;
                mImages.add(assetImage);
            }
        }

    }
}
