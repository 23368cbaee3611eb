/*
 * Each test logs in, switches Settings to offline through goOffline, and makes edits on the
 * device. It checks that those edits wait in UpdatesRepository while the server, queried directly
 * with server.call, still has the old values. Settings' update defaults then uploads the queue and
 * downloads again, and the test checks both the server and the local tables. Helpers from
 * ProductivityTest, TestSupport, TasksTest, WorkforceTest, AttachmentTest and SettingsTest do the
 * screen steps; goOffline must come before any edit for it to be queued instead of sent.
 */
package com.valtarex.people;

import static com.valtarex.people.ProductivityTest.*;
import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.UpdatesRepository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline mode: Settings' switch and its full download, edits queued on the device by the
 * productivity screens, their upload by "update defaults", the exceptions dialog for refused rows.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * The server holds the state the device syncs against; tests also change it directly to act as
     * another device.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() throws Exception {
        TestSupport.clearFileProviderCache();
    }

    // ---- steps ----

    /** Settings' switch from online to offline, confirmed; waits for the download to end. */
    static Settings goOffline(MainMenu menu) {
        Settings settings = SettingsTest.openSettings(menu);
        settings.findViewById(R.id.btnCommunicationMode).performClick();
        // The confirmation is answered yes. The download runs in the background, and the toast
        // text is the only end signal these waits use.
        confirm(true);
        TestSupport.waitFor(() -> "Defaults Updated".equals(lastToast()));
        return settings;
    }

    /** Settings' "update defaults": uploads the queue, downloads again; waits for the end. */
    static void sync(Settings settings) {
        // Reset first, because the previous download ended with the same toast; without the reset
        // the wait would pass before this sync started.
        ShadowToast.reset();
        settings.findViewById(R.id.layoutUpdateDefaults).performClick();
        TestSupport.waitFor(() -> "Defaults Updated".equals(lastToast()));
    }

    /**
     * Reads the first column of the first row, so it suits single-value queries such as COUNT(*);
     * args bind to the "?" placeholders, and the cursor is closed on return.
     */
    static int count(DatabaseHelper db, String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // ---- 1. switch and download ----

    @Test
    public void goingOfflineAsksThenDownloadsTheSitesWork() {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        Settings settings = SettingsTest.openSettings(menu);
        // "No" stays online.
        settings.findViewById(R.id.btnCommunicationMode).performClick();
        confirm(false);
        // SyncMode "true" means online and "false" means offline, as the asserts after the yes
        // answer show.
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.SyncMode));
        // Nothing has been downloaded yet, so the Task table is still empty.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM Task"));

        settings.findViewById(R.id.btnCommunicationMode).performClick();
        confirm(true);
        TestSupport.waitFor(() -> "Defaults Updated".equals(lastToast()));
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.SyncMode));
        // The button's tag holds the mode name that the screen is showing.
        assertEquals("Offline", settings.findViewById(R.id.btnCommunicationMode).getTag());
        // North Tower Site: two projects, three work packages, six tasks.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM Project"));
        assertEquals(3, count(db, "SELECT COUNT(*) FROM Production"));
        assertEquals(6, count(db, "SELECT COUNT(*) FROM Task"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM ProjectContact"));
        assertEquals(2, count(db, "SELECT COUNT(*) FROM Attachment"));
        // The site's six members; those on a task are filed under it.
        assertEquals(6, count(db, "SELECT COUNT(*) FROM AssignedPerson"));
        assertEquals(3, count(db, "SELECT COUNT(*) FROM AssignedPerson WHERE ViewId='-1'"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM AssignedPerson WHERE ViewId='1001' AND MemberRowId='4'"));
        // Managers, own and inherited, of the projects, work packages and tasks.
        assertEquals(3 + 6 + 12, count(db, "SELECT COUNT(*) FROM AssignedManager"));
        assertEquals(2, count(db, "SELECT COUNT(*) FROM AssignedManager WHERE ViewId='1001'"));
        // The foreman's tasks are marked as his.
        assertEquals(4, count(db, "SELECT COUNT(*) FROM Task WHERE ForemanRowId='3'"));
    }

    // ---- 2. work packages ----

    @Test
    public void workPackageEditedOfflineIsQueuedAndReachesTheServerOnSync() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        // Settings is finished at once; later checks open a fresh one through
        // SettingsTest.openSettings.
        goOffline(menu).finish();

        ProductivityNew screen = openNorthTower(menu);
        assertEquals("You are in Offline Mode", text(screen, R.id.lblCommunicationMode));
        ListView list = screen.findViewById(R.id.lstWorkPackages);
        tapRow(list, "Level 2 Blockwork");
        screen.findViewById(R.id.btnEdit).performClick();
        NewProduction form = TestSupport.next(screen, NewProduction.class);
        // The form loads in the background; the subtitle with the work package id shows that it
        // has finished.
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).equals("Work Package # WP-002"));
        ((TextView) form.findViewById(R.id.txtProductionName)).setText("Level 2 Walls");
        // OnHold is picked here, and the server reports it afterwards as ProductionStatus 2.
        pickStatus(form, "OnHold");
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        form.finish();

        // Kept on the device until the sync; Settings counts it.
        UpdatesRepository updates = new UpdatesRepository(db);
        // Exactly one queued row under the pair (201, 302) holds this edit.
        assertEquals(1, updates.SelectData(201, 302).size());
        // The server still has the old name, so nothing was sent before the sync.
        assertTrue(server.call("GET", "/api/mobile/GetProduction?ProductionRowId=102", null).contains("Level 2 Blockwork"));
        Settings settings = SettingsTest.openSettings(menu);
        assertEquals("( 1 update(s) pending )", text(settings, R.id.lblUpdateStatus));

        // After the sync the queue is empty, the pending label is gone, and the downloaded row
        // carries the new name and status.
        sync(settings);
        String wp = server.call("GET", "/api/mobile/GetProduction?ProductionRowId=102", null);
        assertTrue(wp, wp.contains("\"ProductionName\":\"Level 2 Walls\""));
        assertTrue(wp, wp.contains("\"ProductionStatus\":2"));
        assertEquals(0, updates.SelectAll().size());
        assertEquals(View.GONE, settings.findViewById(R.id.lblUpdateStatus).getVisibility());
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Production WHERE ProductionName='Level 2 Walls' AND Status='2'"));
    }

    // ---- 3. tasks ----

    @Test
    public void taskCapturesEditsAndClosingsMadeOfflineReachTheServerOnSync() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        goOffline(menu).finish();

        CaptureWorkPackage screen = TasksTest.openTasks(menu, "Level 1 Slab", 2);
        // Two captures on Formwork (240 of 400 so far).
        CaptureTask capture = TasksTest.openCapture(screen, "Formwork");
        // Formwork starts at 240: 240 + 40 = 280 and 280 + 10 = 290, read from the completed label
        // after each save.
        TasksTest.type(capture, "40");
        TasksTest.save(capture);
        TestSupport.waitFor(() -> "280.00 m2".equals(text(capture, R.id.lblCompleted)));
        TasksTest.type(capture, "10");
        TasksTest.save(capture);
        TestSupport.waitFor(() -> "290.00 m2".equals(text(capture, R.id.lblCompleted)));
        capture.finish();
        // The result is handed back by hand, as the screen would receive it when the capture
        // screen returns.
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);

        // Formwork, still picked, renamed.
        screen.findViewById(R.id.btnEdit).performClick();
        NewTask edit = TestSupport.next(screen, NewTask.class);
        TestSupport.waitFor(() -> text(edit, R.id.lblSubTitle).equals("Task # T-001"));
        ((TextView) edit.findViewById(R.id.txtTaskName)).setText("Formwork and Shoring");
        edit.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        edit.finish();
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);

        UpdatesRepository updates = new UpdatesRepository(db);
        // The two captures end up as a single queued row, and the rename as another row under a
        // different pair.
        assertEquals(1, updates.SelectData(202, 304).size());
        assertEquals(1, updates.SelectData(202, 302).size());
        // The server still reports 240, because the captures wait for the sync.
        assertTrue(server.call("GET", "/api/mobile/GetTask?TaskRowId=1001", null).contains("\"CapturedQty\":240.0"));

        // Both tasks closed with what remains; the last one closes the work package too.
        CaptureTask pour = TasksTest.openCapture(screen, "Concrete Pour");
        // Closing with the rest books what remains of the target. For Formwork that is 400 − 290 =
        // 110, giving the 400 the server reports after the sync.
        TasksTest.closeWithTheRest(pour);
        pour.finish();
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);
        CaptureTask formwork = TasksTest.openCapture(screen, "Formwork and Shoring");
        TasksTest.closeWithTheRest(formwork);
        // Closing the last open task of the work package asks whether to close the package as
        // well; answering yes queues that close too.
        assertEquals("Close Work Package?: Have you achieved all Work Package targets?", alertText());
        confirm(true);
        TestSupport.waitFor(formwork::isFinishing);
        // One close row per task, plus one row for the work package.
        assertEquals(2, updates.SelectData(202, 305).size());
        assertEquals(1, updates.SelectData(201, 305).size());

        sync(SettingsTest.openSettings(menu));
        String shoring = server.call("GET", "/api/mobile/GetTask?TaskRowId=1001&IncludeClosed=true", null);
        assertTrue(shoring, shoring.contains("\"TaskName\":\"Formwork and Shoring\""));
        assertTrue(shoring, shoring.contains("\"TaskStatus\":3"));
        assertTrue(shoring, shoring.contains("\"CapturedQty\":400.0"));
        // The device sends no planned hours per trade: the server keeps its own.
        assertTrue(shoring, shoring.contains("\"PlannedLaborHour\":\"600\""));
        String pourNow = server.call("GET", "/api/mobile/GetTask?TaskRowId=1002&IncludeClosed=true", null);
        assertTrue(pourNow, pourNow.contains("\"TaskStatus\":3"));
        assertTrue(pourNow, pourNow.contains("\"CapturedQty\":400.0"));
        assertTrue(server.call("GET", "/api/mobile/GetProduction?ProductionRowId=101&IncludeClosed=true", null)
                .contains("\"ProductionStatus\":3"));
        assertEquals(0, updates.SelectAll().size());
        // Downloaded again: the device's totals are the server's.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Task WHERE RowId='1001' AND CapturedQty='400.0' AND PreCapturedQty='400.0'"));
    }

    @Test
    public void myTaskCapturedAndEditedOfflineReachesTheServerOnSync() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        goOffline(menu).finish();

        MyTasks screen = TasksTest.openMyTasks(menu, 4);
        TasksTest.pickTask(screen, "Plastering");
        screen.findViewById(R.id.btnCapture).performClick();
        CaptureMyTask capture = TestSupport.next(screen, CaptureMyTask.class);
        // The label ends with a space, so the comparison must include it.
        TestSupport.waitFor(() -> text(capture, R.id.lblTask).equals("Plastering ( # T-004 ) "));
        TasksTest.type(capture, "25");
        TasksTest.save(capture);
        // This task starts from nothing captured, so the label shows just the 25 typed.
        TestSupport.waitFor(() -> "25.00 m2".equals(text(capture, R.id.lblCompleted)));
        capture.finish();
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);

        screen.findViewById(R.id.btnEdit).performClick();
        NewMyTask edit = TestSupport.next(screen, NewMyTask.class);
        TestSupport.waitFor(() -> text(edit, R.id.lblSubTitle).equals("Task # T-004"));
        ((TextView) edit.findViewById(R.id.txtTaskName)).setText("Plastering and Rendering");
        edit.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        edit.finish();

        UpdatesRepository updates = new UpdatesRepository(db);
        assertEquals(1, updates.SelectData(202, 304).size());
        assertEquals(1, updates.SelectData(202, 302).size());
        sync(SettingsTest.openSettings(menu));
        String task = server.call("GET", "/api/mobile/GetTask?TaskRowId=1004", null);
        assertTrue(task, task.contains("\"TaskName\":\"Plastering and Rendering\""));
        assertTrue(task, task.contains("\"CapturedQty\":25.0"));
        assertEquals(0, updates.SelectAll().size());
    }

    // ---- 4. people ----

    /** North Tower → work package → Tasks → task → Workforce, loaded. */
    static AssignedPeople openWorkforce(MainMenu menu, String wp, String task) {
        return WorkforceTest.openTaskWorkforce(TasksTest.openTasks(menu, wp, 2), task);
    }

    /** Allocate on the task's workforce: any foreman's people, the member, the day shift. */
    static void allocate(AssignedPeople people, String member) {
        // The started intent is taken first, so the result can later be handed back for that same
        // request.
        people.findViewById(R.id.btnAllocate).performClick();
        Intent started = shadowOf(people).peekNextStartedActivityForResult().intent;
        AssignPeople assign = TestSupport.next(people, AssignPeople.class);
        ListView pool = assign.findViewById(R.id.lstPeople);
        // Waits for both the list adapter and the end of the busy indicator before the filter is
        // touched.
        TestSupport.waitFor(() -> pool.getAdapter() != null && !busy());
        assign.findViewById(R.id.btnFilter).performClick();
        TestSupport.waitFor(() -> dialogWith(R.id.spForeman) != null && !busy());
        Dialog filter = dialogWith(R.id.spForeman);
        // "All" lists every foreman's people, so members of other foremen can be chosen.
        select(filter.findViewById(R.id.spForeman), "All");
        filter.findViewById(R.id.btnSet).performClick();
        TestSupport.waitFor(() -> rows(pool) > 0 && !busy());
        row(pool, member).performClick();
        assign.findViewById(R.id.btnAllocate).performClick();
        WorkforceTest.pickShift("Day");
        TestSupport.waitFor(() -> "Allocated Successfully".equals(lastToast()));
        // Hands the pick screen's result code and intent back to the workforce screen, as if it
        // had returned by itself.
        shadowOf(people).receiveResult(started, shadowOf(assign).getResultCode(), shadowOf(assign).getResultIntent());
        WorkforceTest.waitLoaded(people);
    }

    @Test
    public void peopleDeallocatedMovedAndAllocatedOfflineAreMovedOnTheServerOnSync() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        goOffline(menu).finish();

        // John Mensah leaves Blockwork.
        AssignedPeople blockwork = openWorkforce(menu, "Level 2 Blockwork", "Blockwork");
        // Tapping a row selects that member for the delete button.
        row(blockwork.findViewById(R.id.lstMyTeam), "John Mensah").performClick();
        blockwork.findViewById(R.id.btnDelete).performClick();
        TestSupport.waitFor(() -> "Deallocated Successfully".equals(lastToast()));
        blockwork.finish();

        // Ali Hassan moves from Formwork to Concrete Pour.
        AssignedPeople formwork = openWorkforce(menu, "Level 1 Slab", "Formwork");
        ListView team = formwork.findViewById(R.id.lstMyTeam);
        row(team, "Ali Hassan").performClick();
        formwork.findViewById(R.id.btnReassign).performClick();
        Intent started = shadowOf(formwork).peekNextStartedActivityForResult().intent;
        ReassignPeople reassign = TestSupport.next(formwork, ReassignPeople.class);
        Spinner wp = reassign.findViewById(R.id.spWorkPackage);
        TestSupport.waitFor(() -> wp.getAdapter() != null && !busy());
        // The same work package is kept and only the task changes, so the member moves between two
        // tasks of one package.
        select(wp, "Level 1 Slab");
        select(reassign.findViewById(R.id.spTask), "Concrete Pour");
        reassign.findViewById(R.id.btnReassign).performClick();
        WorkforceTest.pickShift("Day");
        TestSupport.waitFor(reassign::isFinishing);
        shadowOf(formwork).receiveResult(started, shadowOf(reassign).getResultCode(), shadowOf(reassign).getResultIntent());
        WorkforceTest.waitLoaded(formwork);
        // The team list empties once the moved member has left Formwork.
        TestSupport.waitFor(() -> rows(team) == 0);

        // Sara Nasser, of another foreman's people, is allocated to Formwork.
        allocate(formwork, "Sara Nasser");
        // One member remains on Formwork: the one moved away is gone and the newly allocated one
        // counts.
        assertEquals("1", text(formwork, R.id.lblTotalAssigned));
        formwork.finish();

        UpdatesRepository updates = new UpdatesRepository(db);
        // Four queued rows, split two and two across two pairs: the test makes two removals and
        // two additions.
        assertEquals(2, updates.SelectData(202, 306).size());
        assertEquals(2, updates.SelectData(202, 307).size());
        // The server still has member 4 on Formwork until the sync.
        assertEquals("[4]", workforce(1001));

        // Allocations go up before removals: Ali's removal from Formwork, which he left for
        // Concrete Pour in the same upload, is not refused.
        sync(SettingsTest.openSettings(menu));
        assertEquals(0, updates.SelectAll().size());
        // After the sync, Formwork has member 2, Concrete Pour has member 4, and Blockwork is
        // empty.
        assertEquals("[2]", workforce(1001));
        assertEquals("[4]", workforce(1002));
        assertEquals("[]", workforce(1003));
        // The device has the server's allocations again.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM AssignedPerson WHERE ViewId='1002' AND MemberRowId='4'"));
    }

    /** The members the server has on the task now. */
    String workforce(long task) throws Exception {
        String answer = server.call("GET", "/api/mobile/GetTask?TaskRowId=" + task + "&IncludeClosed=true", null);
        // The greedy ".*" on both sides leaves only the captured array. For example,
        // ..."WorkForceMemberIds":[2],... becomes "[2]". If the key is absent, the answer comes
        // back unchanged.
        return answer.replaceAll(".*\"WorkForceMemberIds\":(\\[[^\\]]*\\]).*", "$1");
    }

    // ---- 5. attachments ----

    @Test
    public void attachmentsAddedAndDeletedOfflineAreUploadedAndRemovedOnSync() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        goOffline(menu).finish();

        AttachmentView view = AttachmentTest.openProjectAttachments(openNorthTower(menu));
        ListView list = AttachmentTest.list(view);
        // The project starts with one attachment, the one the test deletes below.
        TestSupport.waitFor(() -> rows(list) == 1);
        AttachmentCapture capture = AttachmentTest.add(view);
        AttachmentTest.note(capture, "Scaffold tag missing on level 3.");
        AttachmentTest.close(view, capture);
        TestSupport.waitFor(() -> rows(list) == 2);
        // The delete is confirmed in a dialog; the list then drops back to one row, the new note.
        row(list, "site-notes").findViewById(R.id.lblDelete).performClick();
        confirm(true);
        TestSupport.waitFor(() -> rows(list) == 1);
        view.finish();

        Settings settings = SettingsTest.openSettings(menu);
        // Two pending updates: one addition and one removal.
        assertEquals("( 2 update(s) pending )", text(settings, R.id.lblUpdateStatus));
        sync(settings);
        String project = server.call("GET", "/api/mobile/GetProject?ProjectRowId=1", null);
        assertFalse(project, project.contains("site-notes"));
        // The uploaded note receives row id 3 from the server, and its file name starts with
        // "Note_".
        assertTrue(project, project.contains("\"RowId\":3,\"TableRowId\":1,\"TableName\":\"Pr_Project_Attachement\",\"FileName\":\"Note_"));
        // The file stored on the server holds exactly the note text.
        assertEquals("Scaffold tag missing on level 3.", server.download(3));
        assertEquals(View.GONE, settings.findViewById(R.id.lblUpdateStatus).getVisibility());
        // The device lists the server's row now.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Attachment WHERE TableName='Pr_Project_Attachement'"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Attachment WHERE RowId='3'"));
    }

    @Test
    public void anAttachmentRemovalTheServerRefusesStaysQueued() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        goOffline(menu).finish();

        AttachmentView view = AttachmentTest.openProjectAttachments(openNorthTower(menu));
        ListView list = AttachmentTest.list(view);
        TestSupport.waitFor(() -> rows(list) == 1);
        row(list, "site-notes").findViewById(R.id.lblDelete).performClick();
        confirm(true);
        TestSupport.waitFor(() -> rows(list) == 0);
        view.finish();
        // Another device removes it first: the server answers the queued removal with 404.
        server.call("/api/attachment/removeattachment/", "{\"rowIds\":\"1\"}");

        sync(SettingsTest.openSettings(menu));
        // The refused removal stays in the queue under the pair (200, 308) instead of being
        // dropped.
        assertEquals(1, new UpdatesRepository(db).SelectData(200, 308).size());
    }

    // ---- 6. refused rows ----

    @Test
    public void anEditTheServerRefusesStaysInTheExceptionsDialogUntilRemoved() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        DatabaseHelper db = new DatabaseHelper(menu);
        goOffline(menu).finish();

        // Sara Nasser allocated to Formwork, which another device closes meanwhile.
        AssignedPeople formwork = openWorkforce(menu, "Level 1 Slab", "Formwork");
        allocate(formwork, "Sara Nasser");
        formwork.finish();
        // The task is closed directly on the server, with status "3" as a closed task reports
        // after a sync, so the queued allocation is refused.
        server.call("POST", "/api/Production/SetTaskStatus/", "{\"productionRowId\":101,\"taskRowId\":1001,\"status\":\"3\"}");

        Settings settings = SettingsTest.openSettings(menu);
        // Reset so that a toast from the earlier download cannot be read as a successful sync.
        ShadowToast.reset();
        settings.findViewById(R.id.layoutUpdateDefaults).performClick();
        // A refusal opens the exceptions dialog instead of the success toast, so the wait looks
        // for that dialog.
        TestSupport.waitFor(() -> dialogWith(R.id.lstExceptions) != null && !busy());
        Dialog exceptions = dialogWith(R.id.lstExceptions);
        ListView list = exceptions.findViewById(R.id.lstExceptions);
        assertEquals(1, rows(list));
        // The row is found by its text, and its second column holds the server's reason.
        View row = row(list, "Task is closed.");
        assertEquals("Task is closed.", text(row, R.id.lblColumn2));
        assertFalse("Defaults Updated".equals(lastToast()));
        // The refused allocation left the server's Formwork list unchanged.
        assertEquals("[4]", workforce(1001));

        // Still pending: the mode cannot change.
        assertEquals("( 1 update(s) pending )", text(settings, R.id.lblUpdateStatus));
        settings.findViewById(R.id.btnCommunicationMode).performClick();
        // The switch is refused while an update is pending, and SyncMode keeps "false".
        assertEquals("Cannot change communication mode.\nSync your pending updates!", lastToast());
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.SyncMode));

        // Refresh sends it again; it is refused again.
        exceptions.findViewById(R.id.btnRefresh).performClick();
        // Refresh closes this dialog and sends the update again; the same refusal opens a new
        // dialog.
        assertFalse(exceptions.isShowing());
        TestSupport.waitFor(() -> dialogWith(R.id.lstExceptions) != null && !busy());
        // Cancel closes it; "update defaults" shows it again before any upload.
        dialogWith(R.id.lstExceptions).findViewById(R.id.btnCancel).performClick();
        assertNull(dialogWith(R.id.lstExceptions));
        settings.findViewById(R.id.layoutUpdateDefaults).performClick();
        // Shown at once, without a wait and with no busy indicator, because nothing is uploaded
        // before the refused row is dealt with.
        exceptions = dialogWith(R.id.lstExceptions);
        assertFalse(busy());
        list = exceptions.findViewById(R.id.lstExceptions);

        // Removing the row drops the edit; the device may go online again.
        row(list, "Task is closed.").findViewById(R.id.lblDelete).performClick();
        assertEquals(0, rows(list));
        assertEquals(0, new UpdatesRepository(db).SelectAll().size());
        assertEquals(View.GONE, settings.findViewById(R.id.lblUpdateStatus).getVisibility());
        exceptions.findViewById(R.id.btnCancel).performClick();
        // With the queue empty, one click goes online: SyncMode becomes "true" with no
        // confirmation answered.
        settings.findViewById(R.id.btnCommunicationMode).performClick();
        assertEquals("true", db.getValue(DatabaseHelper.SettingKey.SyncMode));
        assertEquals("Online", settings.findViewById(R.id.btnCommunicationMode).getTag());
    }
}
