/*
 * Drives the attachment screens end to end under Robolectric against a per-test server rule.
 * Static step helpers open a project's attachment list from the productivity screen, start the
 * capture screen and add a note. Other steps replay the capture's result into the list, deliver a
 * download-complete broadcast to the registered receiver, and walk a picked image through a
 * read-permission request. Each test logs in, combines these steps, then checks list rows, toasts,
 * the server's stored attachments and the local repositories. TestSupport.clearFileProviderCache
 * is called before every test, ahead of the login.
 */
package com.valtarex.people;

import static com.valtarex.people.ProductivityTest.*;
import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.UpdatesRepository;
import com.valtarex.imagepicker.CropImageActivity;
import com.valtarex.sync.Attachment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    /**
     * A new server for each test. The tests stop it, swap its data with useData, query its API
     * with call, and fetch stored file contents with download and get.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() throws Exception {
        TestSupport.clearFileProviderCache();
    }

    // ---- steps ----

    /** North Tower Structure's attachments, through the project options popup. */
    static AttachmentView openProjectAttachments(ProductivityNew screen) {
        // projectOption comes from the statically imported ProductivityTest helpers and presses
        // the given button in the project options. next is expected to yield the AttachmentView
        // the productivity screen started.
        projectOption(screen, R.id.btnProjectAttachments);
        return TestSupport.next(screen, AttachmentView.class);
    }

    static ListView list(Activity screen) {
        // Both the attachment list and the capture screen are queried through this one
        // lstAttachments id, so the helper takes any Activity.
        return screen.findViewById(R.id.lstAttachments);
    }

    /** Add on the attachment list: the capture screen it starts for result. */
    static AttachmentCapture add(AttachmentView view) {
        // The list starts the capture screen for result, which is why close can later find it
        // among the list's started-for-result intents.
        view.findViewById(R.id.btnAdd).performClick();
        return TestSupport.next(view, AttachmentCapture.class);
    }

    static void note(AttachmentCapture capture, String text) {
        // Save may refuse a blank note or go on to upload it, so callers check the outcome
        // themselves through toasts or the list.
        capture.findViewById(R.id.btnAddNote).performClick();
        ((EditText) capture.findViewById(R.id.txtNote)).setText(text);
        capture.findViewById(R.id.btnSave).performClick();
    }

    /** Save on the capture list closes it; its result goes back to the attachment list. */
    static void close(AttachmentView view, AttachmentCapture capture) {
        capture.findViewById(R.id.btnSave).performClick();
        // The capture must finish on Save; a capture that stayed open would never hand its result
        // to the list.
        assertTrue(capture.isFinishing());
        // The intent is taken from the list's shadow, and the capture's result code and data are
        // replayed into the list as the system would. The tests then wait for the list to reload.
        ShadowActivity.IntentForResult started = shadowOf(view).getNextStartedActivityForResult();
        shadowOf(view).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /**
     * The download manager's completion broadcast, handed to the receiver the screen registered
     * with the screen as its context, as a device does.
     */
    static void completed(Activity screen, long id) {
        // The broadcast carries the download id that the download manager's query returned, so the
        // receiver can match it.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Only the first receiver whose filter has the download-complete action is called. It is
        // called directly with the screen as its context, not the application.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                w.getBroadcastReceiver().onReceive(screen, done);
                return;
            }
        }
        // Reached when no receiver was registered for the action, so a screen that never
        // registered one fails the step.
        throw new AssertionError("no download receiver");
    }

    /**
     * A picked image whose provider refuses it without the read permission, as the media store
     * does: the permission is asked for, and once it is granted the crop starts.
     */
    static void pickNeedingReadPermission(Activity screen) {
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Reading this URI throws the SecurityException a media provider raises without the
        // permission, which forces the screen onto its permission path.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(image, () -> {
            throw new SecurityException("Permission Denial: requires READ_EXTERNAL_STORAGE");
        });
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.btnAddImage).performClick();
        // The chooser that the image button started is answered with the URI, as a gallery pick
        // would be.
        shadowOf(screen).receiveResult(startedForResult(screen, Intent.ACTION_CHOOSER).intent, Activity.RESULT_OK, new Intent().setData(image));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(asked);
        // The request must name exactly the read permission and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The shadow application grants the permission before the result is delivered, so any
        // check the screen makes afterwards sees it as granted.
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The crop activity must then have been started for result; the test pins its request code
        // to 203.
        assertEquals(203, startedForResult(screen, CropImageActivity.class.getName()).requestCode);
    }

    // ---- 1. AttachmentView ----

    @Test
    public void projectAttachmentsListAndANoteAddedReachesTheServer() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        AttachmentView view = openProjectAttachments(openNorthTower(menu));
        // The list fills only after the server answers; the project starts with one attachment,
        // site-notes.
        TestSupport.waitFor(() -> rows(list(view)) == 1);
        row(list(view), "site-notes");
        // With rows present, the empty-list message stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.lblMessage).getVisibility());

        AttachmentCapture capture = add(view);
        // The capture gets the project's row id as ROW_ID, the same id 1 that the server is
        // queried with below.
        assertEquals("1", capture.getIntent().getStringExtra("ROW_ID"));

        // An empty note is refused and the note stays open.
        note(capture, "   ");
        assertEquals("Please enter some comments", lastToast());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.layoutNote).getVisibility());

        ((EditText) capture.findViewById(R.id.txtNote)).setText("Crane moved to the east side.");
        capture.findViewById(R.id.btnSave).performClick();
        // The check on the capture's own list happens only after settled returns.
        settled();
        assertEquals(View.VISIBLE, list(capture).getVisibility());
        assertEquals(1, rows(list(capture)));

        // The server holds the note for the project; the list shows it after the reload.
        assertTrue(server.call("GET", "/api/mobile/GetProject?ProjectRowId=1", null).contains("\"RowId\":3,\"TableRowId\":1,\"TableName\":\"Pr_Project_Attachement\",\"FileName\":\"Note_"));
        // The stored file content is exactly the typed note.
        assertEquals("Crane moved to the east side.", server.download(3));
        close(view, capture);
        TestSupport.waitFor(() -> rows(list(view)) == 2);
        row(list(view), "Note_");

        // Without the server the capture stays on the device and says so.
        server.stop();
        AttachmentCapture offline = add(view);
        note(offline, "Second note.");
        settled();
        // The expected toast is read from the string resource, so the check follows the resource's
        // wording.
        assertEquals(view.getString(R.string.no_server_communication), lastToast());
    }

    @Test
    public void tapDownloadsTheAttachmentAndOpensIt() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        AttachmentView view = openProjectAttachments(openNorthTower(menu));
        TestSupport.waitFor(() -> rows(list(view)) == 1);
        // As on a device, the public Downloads folder lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        tapRow(list(view), "site-notes");

        // The download manager fetches the file from the server into Downloads.
        DownloadManager dm = (DownloadManager) view.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // After the first tap there is exactly one request.
        assertEquals(1, shadowDm.getRequestCount());
        long id;
        // With a single request in the shadow, the first row of an unfiltered query is that
        // request.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            c.moveToFirst();
            id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowDm.getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        // The request targets the server's download endpoint, on the rule's port, for attachment
        // row 1.
        assertEquals("http://127.0.0.1:" + server.port + "/apiv2/Uploader/Download?rowId=1", shadowRequest.getUri().toString());
        File file = new File(shadowRequest.getDestination().getPath());
        assertEquals("site-notes", file.getName());
        // The test writes the server's bytes to the request's destination itself, fetching the
        // same path and query the request names.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), server.get(shadowRequest.getUri().getPath() + "?" + shadowRequest.getUri().getQuery()));
        // The status is set to successful before the completion broadcast is delivered for this
        // id.
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completed(view, id);

        assertEquals("Download Completed", lastToast());
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The screen opens the file through the app's content URI, not through a plain file path.
        assertEquals("content://com.valtarex.people/external/Download/site-notes", open.getData().toString());
        assertEquals("North Tower site notes, revision B.\n", Files.readString(file.toPath()));

        // The row now points at the downloaded copy: a second tap opens it without a download.
        tapRow(list(view), "site-notes");
        // The request count staying at 1 shows that the second tap did not download again.
        assertEquals(1, shadowDm.getRequestCount());
        Intent again = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, again.getAction());
        // This time the started intent's path is the downloaded file's own path.
        assertEquals(file.getPath(), again.getData().getPath());
    }

    @Test
    public void swipeDeleteRemovesTheAttachmentFromTheServer() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        AttachmentView view = openProjectAttachments(openNorthTower(menu));
        TestSupport.waitFor(() -> rows(list(view)) == 1);

        row(list(view), "site-notes").findViewById(R.id.lblDelete).performClick();
        assertEquals("Are you sure?: Delete this attachment?", alertText());
        confirm(true);
        // After the delete, the list empties, the empty message shows, and the project's
        // Attachments array on the server is empty.
        TestSupport.waitFor(() -> rows(list(view)) == 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.lblMessage).getVisibility());
        assertTrue(server.call("GET", "/api/mobile/GetProject?ProjectRowId=1", null).contains("\"Attachments\":[],\"Productions\""));
    }

    @Test
    public void withoutAddOrDeleteAccessNeitherIsOffered() throws Exception {
        // The upload and remove-attachment endpoint names are each paired with an empty string.
        // With that data the test expects the add button hidden and deletes refused.
        server.useData("\"apiv2/Uploader/Attachement\",", "", "\"api/attachment/removeattachment\",", "");
        MainMenu menu = LoginTest.loginToMainMenu();
        AttachmentView view = openProjectAttachments(openNorthTower(menu));
        TestSupport.waitFor(() -> rows(list(view)) == 1);
        assertEquals(View.GONE, view.findViewById(R.id.btnAdd).getVisibility());

        row(list(view), "site-notes").findViewById(R.id.lblDelete).performClick();
        // The row still offers delete, but pressing it only toasts InvalidAccess: no confirmation
        // opens and the row stays.
        assertEquals(view.getString(R.string.InvalidAccess), lastToast());
        assertNull(alert());
        assertEquals(1, rows(list(view)));
    }

    @Test
    public void offlineACaptureIsKeptOnTheDeviceAndDeletesAreQueued() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        openNorthTower(menu);
        DatabaseHelper db = new DatabaseHelper(menu);
        // SyncMode is switched off in the settings store, and the productivity screen is then
        // reopened so that it starts under that setting.
        db.setValue(DatabaseHelper.SettingKey.SyncMode, "false");
        menu.findViewById(R.id.btnProductivity).performClick();
        ProductivityNew screen = TestSupport.next(menu, ProductivityNew.class);
        // Two work packages must be listed before the project options are used.
        TestSupport.waitFor(() -> rows(screen.findViewById(R.id.lstWorkPackages)) == 2);
        AttachmentView view = openProjectAttachments(screen);
        TestSupport.waitFor(() -> rows(list(view)) == 1);

        // The capture is not uploaded; it comes back to the list and is stored for the next sync.
        AttachmentCapture capture = add(view);
        // Offline, the capture gets no ROW_ID, unlike in the online test.
        assertNull(capture.getIntent().getStringExtra("ROW_ID"));
        note(capture, "Scaffold tag missing on level 3.");
        close(view, capture);
        TestSupport.waitFor(() -> rows(list(view)) == 2);
        List<Attachment> created = new AttachmentRepository(db).SelectCreated();
        assertEquals(1, created.size());
        Attachment local = created.get(0);
        // The unsent attachment has row id -1, the project's table row id 1 and the project table
        // name. Its rowDescription holds the path of the note file.
        assertEquals(-1L, (long) local.rowId);
        assertEquals(1L, (long) local.tableRowId);
        assertEquals("Pr_Project_Attachement", local.tableName);
        assertEquals("Scaffold tag missing on level 3.", Files.readString(Paths.get(local.rowDescription)));
        // The server never received the note.
        assertFalse(server.call("GET", "/api/mobile/GetProject?ProjectRowId=1", null).contains("Note_"));

        // Tapping it opens the file on the device.
        tapRow(list(view), local.fileName);
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The local copy opens by its file path.
        assertEquals(local.rowDescription, open.getData().getPath());

        // Deleting it drops it from the upload; deleting a server attachment is queued.
        UpdatesRepository updates = new UpdatesRepository(db);
        row(list(view), local.fileName).findViewById(R.id.lblDelete).performClick();
        confirm(true);
        TestSupport.waitFor(() -> rows(list(view)) == 1);
        assertEquals(0, new AttachmentRepository(db).SelectCreated().size());
        // Deleting the unsent capture removes it from the created list and adds nothing to the
        // updates queried with 200 and 308.
        assertEquals(0, updates.SelectData(200, 308).size());

        row(list(view), "site-notes").findViewById(R.id.lblDelete).performClick();
        confirm(true);
        TestSupport.waitFor(() -> rows(list(view)) == 0);
        // Deleting the server's attachment queues one update whose UpdateId is that attachment's
        // row id 1.
        assertEquals(1, updates.SelectData(200, 308).size());
        assertEquals("1", updates.SelectData(200, 308).get(0).UpdateId);
        // The server still serves the file after the queued delete.
        assertEquals("North Tower site notes, revision B.\n", server.download(1));
    }

    // ---- 2. AttachmentCapture ----

    @Test
    public void workPackageImageAndVoiceRecordingReachTheServer() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        // The work package is selected before Attach, so the list opened is that package's own.
        tapRow(screen.findViewById(R.id.lstWorkPackages), "Level 1 Slab");
        screen.findViewById(R.id.btnAttach).performClick();
        AttachmentView view = TestSupport.next(screen, AttachmentView.class);
        assertEquals("Pr_Production_Attachement", view.getIntent().getStringExtra("TABLE_NAME"));
        // This work package starts with no attachments, so the empty message shows.
        assertEquals(0, rows(list(view)));
        assertEquals(View.VISIBLE, view.findViewById(R.id.lblMessage).getVisibility());
        AttachmentCapture capture = add(view);

        // An image from the gallery, cropped.
        addPhoto(capture, false);
        settled();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Uri image = shadowOf(capture).getResultIntent().getData();
        assertTrue(image.getPath().endsWith(".jpg"));
        // The result carries the cropped jpg path, and server row 3 holds the same bytes.
        assertArrayEquals(Files.readAllBytes(Paths.get(image.getPath())), server.get("/apiv2/Uploader/Download?rowId=3"));

        // A voice recording: the recorder writes the file, the second press stops it.
        capture.findViewById(R.id.btnAddVoice).performClick();
        // Voice mode hides the action buttons.
        assertEquals(View.GONE, capture.findViewById(R.id.layoutActions).getVisibility());
        capture.findViewById(R.id.btnRecord).performClick();
        // mRecorder is read directly from the capture to reach its shadow recorder.
        ShadowMediaRecorder recorder = shadowOf(capture.mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The test writes bytes at the recorder's output path before the second press stops it.
        Files.write(Paths.get(recorder.getOutputPath()), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        capture.findViewById(R.id.btnRecord).performClick();
        settled();
        Uri voice = shadowOf(capture).getResultIntent().getData();
        assertEquals(recorder.getOutputPath(), voice.getPath());
        // Server row 4 holds those bytes, and the capture's list now shows both uploads.
        assertArrayEquals(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, server.get("/apiv2/Uploader/Download?rowId=4"));
        assertEquals(2, rows(list(capture)));

        // Both are the work package's now; the list shows them after the reload.
        String wp = server.call("GET", "/api/mobile/GetProduction?ProductionRowId=101", null);
        // Both uploads are tied to production 101, with file names starting cropped_ and
        // RECORDING_.
        assertTrue(wp.contains("\"RowId\":3,\"TableRowId\":101,\"TableName\":\"Pr_Production_Attachement\",\"FileName\":\"cropped_"));
        assertTrue(wp.contains("\"RowId\":4,\"TableRowId\":101,\"TableName\":\"Pr_Production_Attachement\",\"FileName\":\"RECORDING_"));
        close(view, capture);
        TestSupport.waitFor(() -> rows(list(view)) == 2);
        row(list(view), "cropped_");
        row(list(view), "RECORDING_");
    }

    @Test
    public void aPickedImageNeedingTheReadPermissionAsksForItAndIsCroppedOnceGranted() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        // Composes the steps: open the project list, add a capture, then the permission walk on
        // the capture screen.
        pickNeedingReadPermission(add(openProjectAttachments(openNorthTower(menu))));
    }
}
