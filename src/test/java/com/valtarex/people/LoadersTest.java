/*
 * Each test logs in through the screens against a local test server, empties the tables one loader
 * writes, calls that loader's static Load, and checks both its return value and the rows it
 * stored. Load returns "OK" on success, "Total:N" on a first page that reports a total, an error
 * text, a server message, or null. setUp shares four things with every test: the server address,
 * the logged-in context, a DatabaseHelper on the app's database, and the API key the login saved
 * there. The Gson is built the same way for every call.
 */
package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valtarex.adapters.Utils;
import com.valtarex.apis.GetAllMembers;
import com.valtarex.apis.GetImages;
import com.valtarex.apis.GetPeople;
import com.valtarex.apis.GetProductionNumberSetting;
import com.valtarex.apis.GetProductionWithDetail;
import com.valtarex.apis.GetProductions;
import com.valtarex.apis.GetProjectWithDetail;
import com.valtarex.apis.GetProjects;
import com.valtarex.apis.GetTaskWithDetail;
import com.valtarex.apis.GetTasks;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ImageRepository;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.ProjectContactRepository;
import com.valtarex.db.ProjectRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.sync.AssetImage;
import com.valtarex.sync.AssignedPerson;
import com.valtarex.sync.Production;
import com.valtarex.sync.Project;
import com.valtarex.sync.Task;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The com.valtarex.apis loaders that no screen calls, called as a library caller would once the
 * app is logged in (foreman, site North Tower Site): each loads its list from the server into the
 * local tables.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    /**
     * The server is started for each test; its port builds url and serves the login that setUp
     * performs.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    String url;
    Context context;
    DatabaseHelper db;
    String key;
    Gson gson;

    @Before
    public void setUp() throws Exception {
        // The loaders store image links as absolute addresses on this server, so the image
        // assertions compare against url.
        url = "http://127.0.0.1:" + server.port;
        // Must run before the key is read, because the login is what stores APIKey in the
        // database.
        context = LoginTest.loginToMainMenu();
        db = new DatabaseHelper(context);
        key = db.getValue(DatabaseHelper.SettingKey.APIKey);
        // The loaders' callers parse with this Gson (Defaults).
        gson = new GsonBuilder().registerTypeAdapter(Date.class, new Utils.JsonDateDeserializer()).create();
    }

    /**
     * Collects FullName in list order so a test can check membership by display name.
     */
    private static List<String> names(List<AssignedPerson> people) {
        List<String> out = new ArrayList<>();
        for (AssignedPerson p : people)
            out.add(p.FullName);
        return out;
    }

    @Test
    public void getAllMembersStoresTheSiteMembersPageByPage() {
        // Emptied first, so the six rows counted below can only come from these two calls.
        new AssignedPersonRepository(db).Delete();

        // 6 members in the site: after the first page of 4 the total is signalled
        assertEquals("Total:6", GetAllMembers.Load(context, db, key, gson, 4, 0));
        // Same page size of 4 at offset 4: the last two members come back with a plain "OK", and 4
        // + 2 = 6 rows end up stored.
        assertEquals("OK", GetAllMembers.Load(context, db, key, gson, 4, 4));

        // The member loader files every row under view id "-1", so all six are found there.
        List<AssignedPerson> people = new AssignedPersonRepository(db).SelectByViewId("-1");
        assertEquals(6, people.size());
        assertTrue(names(people).contains("Ali Hassan"));
        // Looked up by the member's row id; the category and grade names come from the same load.
        AssignedPerson ali = new AssignedPersonRepository(db).SelectByItemRowId("4");
        assertEquals("Labour", ali.CategoryName);
        assertEquals("Grade C", ali.GradeName);
    }

    @Test
    public void getProjectsStoresTheProjectTreeUnderTheCompany() throws Exception {
        ProjectRepository projects = new ProjectRepository(db);
        projects.Delete();

        assertEquals("OK", GetProjects.Load(context, null, db, key, gson));

        // Row "0" is the company root. Top-level projects hang under parent "0", and the child
        // project hangs under its parent's row id "1".
        Project company = projects.SelectByRowId("0");
        assertEquals("Demo Construction Co.", company.ProjectName);
        List<Project> top = projects.SelectByParentProjectRowId("0");
        assertEquals(1, top.size());   // the other site's project is not listed
        assertEquals("PRJ-001", top.get(0).ProjectId);
        assertEquals("North Tower Structure", top.get(0).ProjectName);
        List<Project> children = projects.SelectByParentProjectRowId("1");
        assertEquals(1, children.size());
        assertEquals("North Tower MEP", children.get(0).ProjectName);
    }

    @Test
    public void getProjectWithDetailStoresTheProjectWithWorkPackagesTasksContactsImagesAndAttachments() {
        // Every table the detail loader writes is emptied, so each assertion below shows what this
        // single call stored.
        new ProjectRepository(db).Delete();
        new ProductionRepository(db).Delete();
        new TaskRepository(db).Delete();
        new AttachmentRepository(db).Delete();
        new ImageRepository(db).Delete();
        new ProjectContactRepository(db).Delete();

        // The last argument is the project's row id.
        assertEquals("OK", GetProjectWithDetail.Load(context, db, key, gson, 1));

        assertEquals("North Tower Structure", new ProjectRepository(db).SelectByRowId("1").ProjectName);
        assertEquals("Level 1 Slab", new ProductionRepository(db).SelectByRowId("101").ProductionName);
        assertEquals("Level 2 Blockwork", new ProductionRepository(db).SelectByRowId("102").ProductionName);
        assertEquals(2, new TaskRepository(db).SelectByProductionRowId("101").size());
        assertEquals(2, new TaskRepository(db).SelectByProductionRowId("102").size());
        // SelectByProjectId is keyed by the owner's row id: project 1 and task 1001 are each
        // looked up through it.
        assertEquals("site-notes", new AttachmentRepository(db).SelectByProjectId("1").get(0).fileName);
        assertEquals("formwork-inspection", new AttachmentRepository(db).SelectByProjectId("1001").get(0).fileName);
        assertEquals(1, new ProjectContactRepository(db).SelectByProjectId("1").size());
        List<AssetImage> images = new ImageRepository(db).SelectByAssetId("1");
        assertEquals(2, images.size());
        // The link stored is the absolute address on this server, not a relative path.
        assertEquals(url + "/Uploads/Projects/nt-structure-1.png", images.get(0).ImageData);

        // a project of another site is not found
        assertEquals(context.getString(R.string.invalid_server_response),
                GetProjectWithDetail.Load(context, db, key, gson, 2));
    }

    @Test
    public void getProductionWithDetailStoresTheWorkPackageWithItsTasks() {
        new ProductionRepository(db).Delete();
        new TaskRepository(db).Delete();
        new AttachmentRepository(db).Delete();

        // Arguments are the project row id 1 and the work package row id 101.
        assertEquals("OK", GetProductionWithDetail.Load(context, db, key, gson, 1, 101));

        Production wp = new ProductionRepository(db).SelectByRowId("101");
        assertEquals("WP-001", wp.ProductionId);
        assertEquals(Long.valueOf(1), wp.ProjectId);
        List<Task> tasks = new TaskRepository(db).SelectByProductionRowId("101");
        assertEquals(2, tasks.size());
        assertEquals(1, new AttachmentRepository(db).SelectByProjectId("1001").size());
        // Only the requested work package is stored; 102 stays absent after the delete above.
        assertNull(new ProductionRepository(db).SelectByRowId("102"));
    }

    @Test
    public void getTaskWithDetailStoresTheTaskAndItsAttachments() {
        new TaskRepository(db).Delete();
        new AttachmentRepository(db).Delete();

        // Arguments are the project, work package, and task row ids, in that order.
        assertEquals("OK", GetTaskWithDetail.Load(context, db, key, gson, 1, 101, 1001));

        Task task = new TaskRepository(db).SelectByRowId("1001");
        assertEquals("Formwork", task.TaskName);
        assertEquals(Double.valueOf(240), task.CapturedQty);
        assertEquals("formwork-inspection", new AttachmentRepository(db).SelectByProjectId("1001").get(0).fileName);
    }

    @Test
    public void getProductionsStoresTheProjectsWorkPackagesWithTheirTasks() {
        new ProductionRepository(db).Delete();
        new TaskRepository(db).Delete();

        assertEquals("OK", GetProductions.Load(context, db, key, gson, 1));

        List<Production> wps = new ProductionRepository(db).SelectByProjectId("1");
        assertEquals(2, wps.size());
        Production wp = new ProductionRepository(db).SelectByRowId("101");
        assertEquals("Level 1 Slab", wp.ProductionName);
        assertEquals(Double.valueOf(290), wp.CapturedQty);
        assertEquals(2, new TaskRepository(db).SelectByProductionRowId("101").size());
        assertEquals(2, new TaskRepository(db).SelectByProductionRowId("102").size());
    }

    @Test
    public void getTasksStoresTheWorkPackagesTasks() {
        new TaskRepository(db).Delete();

        // GetTasks needs only the work package row id.
        assertEquals("OK", GetTasks.Load(context, db, key, gson, 102));

        Task blockwork = new TaskRepository(db).SelectByRowId("1003");
        assertEquals("Blockwork", blockwork.TaskName);
        assertEquals(Double.valueOf(80), blockwork.CapturedQty);
        assertEquals("T-004", new TaskRepository(db).SelectByRowId("1004").TaskId);
        // an unknown work package has no task list
        assertNull(GetTasks.Load(context, db, key, gson, 999));
    }

    @Test
    public void getProductionNumberSettingStoresTheDateFormat() {
        // Seeded with a different format, so reading "dd/MM/yyyy" afterwards proves the loader
        // wrote the setting.
        db.setValue(DatabaseHelper.SettingKey.DateFormat, "yyyy-MM-dd");

        assertEquals("OK", GetProductionNumberSetting.Load(context, db, key, gson));

        assertEquals("dd/MM/yyyy", db.getValue(DatabaseHelper.SettingKey.DateFormat));
    }

    @Test
    public void getImagesStoresTheProjectImages() {
        new ImageRepository(db).Delete();

        assertEquals("OK", GetImages.Load(context, db, key, gson, 1));

        List<AssetImage> images = new ImageRepository(db).SelectByAssetId("1");
        assertEquals(2, images.size());
        // The images keep the server's order; the second one is the "-2" file.
        assertEquals(url + "/Uploads/Projects/nt-structure-2.png", images.get(1).ImageData);
    }

    @Test
    public void getPeopleStoresTheTaskWorkforce() {
        new AssignedPersonRepository(db).Delete();

        // Arguments are the project, work package, and task row ids; only the task's members are
        // stored under its row id.
        assertEquals("OK", GetPeople.Load(context, db, key, gson, 1, 101, 1001));

        // Ali Hassan is on the task
        assertEquals(Arrays.asList("4"), new AssignedPersonRepository(db).SelectAllItemRowIds("1001"));
        // a task of another work package: the server's message
        assertEquals("*Task not found.", GetPeople.Load(context, db, key, gson, 1, 102, 1001));
    }
}
