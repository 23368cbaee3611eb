/*
 * Drives the attendance screens under Robolectric against a per-test server rule: the attendance
 * register, single and crew punch in and out, and the mustering scan with its dashboard. Tags
 * reach the screens in several ways: scripted reader output set with readerField and fired by a
 * reader's trigger, the barcode box, a camera scan and a BLE scan. Location, camera and dialog
 * state are faked through shadows. After the screens act, the helpers ask the server directly
 * through WebService, using the stored URL and API key, for clock status and member rows. Each
 * test therefore checks the server's records as well as the screen. tearDown clears the reader
 * tags property and disconnects the ATRfidManager singleton.
 */
package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.atid.lib.ATRfidManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.ClockInOutData;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.MusteringDashboardResponse;
import com.valtarex.sync.WebService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @After
    public void tearDown() {
        // Clears the reader.tags.file property so that no scripted tags carry into a later test.
        System.clearProperty("reader.tags.file");
        // The ATID reader is kept by its manager for the next screen, even the next test's.
        ATRfidManager.getInstance().disconnectDevice();
    }

    // ---- attendance register ----

    @Test
    public void attendanceRegisterMovesTheScannedMembersToTheLocation() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnAttendanceRegister).performClick();
        // The register is reached through the reader setup screen; saving there moves on to the
        // register.
        RFIDSetup setup = TestSupport.next(menu, RFIDSetup.class);
        setup.findViewById(R.id.btnSave).performClick();
        AttendanceRegister screen = TestSupport.next(setup, AttendanceRegister.class);
        TextView scanned = screen.findViewById(R.id.lblScannedValue);

        pickLocation(screen, "North Tower Site", "Level 2");
        // The picked location's name becomes the location button's text.
        assertEquals("Level 2", text(screen, R.id.btnLocation));

        // Ravi and Ali by the reader, Peter's card by the camera, John's wristband by BLE; the BLE
        // scan's return starts the search.
        connectTslReader(screen);
        readerField("tag E20000000000000000000003", "tag E20000000000000000000004");
        tslCommander().pressTrigger();
        // The two reader tags raise the scanned count to 2; the camera scan below makes it 3.
        TestSupport.waitFor(() -> scanned.getText().toString().equals("2"));
        cameraScan(screen, screen.findViewById(R.id.btnScanBarcode), "E20000000000000000000006");
        TestSupport.waitFor(() -> scanned.getText().toString().equals("3"));
        bleScan(screen, "C0:A8:B1:00:00:05");

        TextView found = screen.findViewById(R.id.lblTotalFound);
        // Four members are found, one for each tag.
        TestSupport.waitFor(() -> found.getText().toString().equals("4"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewResults).getVisibility());
        ListView results = screen.findViewById(R.id.lstResult);
        assertEquals(4, results.getAdapter().getCount());

        screen.findViewById(R.id.lblCheckAll).performClick();
        assertEquals("4", text(screen, R.id.lblTotalSelected));
        // Check all selects the four members, and continue updates them.
        screen.findViewById(R.id.btnContinue).performClick();
        TestSupport.waitFor(() -> "4 members updated successfully".equals(lastToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewScan).getVisibility());
        // After the update the screen is back on the scan view with the counter hidden.
        assertEquals(View.GONE, scanned.getVisibility());

        // For three of the holders, the server now shows current location row 13, Level 2. The BLE
        // address is looked up with its colons removed.
        for (String tag : new String[]{"E20000000000000000000003", "E20000000000000000000006", "C0A8B1000005"}) {
            JsonObject member = searchMember(tag);
            assertEquals(13, member.get("CurrentLocationRowId").getAsLong());
            assertEquals("Level 2", member.get("Location").getAsString());
        }
    }

    @Test
    public void attendanceRegisterChecksItsInput() throws Exception {
        LoginTest.loginToMainMenu();
        // The register is built directly after login, skipping the reader setup.
        AttendanceRegister screen = Robolectric.buildActivity(AttendanceRegister.class).setup().get();
        TextView scanned = screen.findViewById(R.id.lblScannedValue);

        screen.findViewById(R.id.btnProcess).performClick();
        // Processing with nothing scanned is refused.
        assertEquals("Please scan some members first", lastToast());

        // A card typed into the barcode box counts once; the second time it is refused.
        EditText barcode = screen.findViewById(R.id.txtBarcode);
        barcode.setText("E20000000000000000000003");
        TestSupport.waitFor(() -> scanned.getText().toString().equals("1"));
        // The lower-case copy of the same card is still caught as a duplicate, so the duplicate
        // check ignores case.
        barcode.setText("e20000000000000000000003");
        TestSupport.waitFor(() -> "This barcode has already been scanned before".equals(lastToast()));
        assertEquals("1", scanned.getText().toString());

        screen.findViewById(R.id.btnProcess).performClick();
        // With a scan but no location, process asks for a location.
        assertEquals("Please select a location", lastToast());

        pickLocation(screen, "North Tower Site", "Site Office");
        screen.findViewById(R.id.btnProcess).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btnContinue).performClick();
        // Process with a location shows the results, but continue with nothing checked is refused.
        assertEquals("Please select some members first", lastToast());

        // Back goes to the scan view; leaving it with scans asks first.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewScan).getVisibility());
        // The first back left the results for the scan view. This second back, with scans still
        // held, shows the CustomAlertDialog instead of finishing.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        CustomAlertDialog ask = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("Exit will clear the scanned results!",
                text(ask, android.R.id.message));
        // The dialog's positive button, button1, is what finishes the screen.
        ask.findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());

        // A tag nobody holds: the search finds nothing and the scan is dropped.
        AttendanceRegister again = Robolectric.buildActivity(AttendanceRegister.class).setup().get();
        TextView scannedAgain = again.findViewById(R.id.lblScannedValue);
        ((EditText) again.findViewById(R.id.txtBarcode)).setText("NOBODY-HOLDS-THIS");
        TestSupport.waitFor(() -> scannedAgain.getText().toString().equals("1"));
        pickLocation(again, "North Tower Site", "Site Office");
        again.findViewById(R.id.btnProcess).performClick();
        TestSupport.waitFor(() -> "No match was found".equals(lastToast()));
        // The failed search clears AllCaptured to 0 and returns to the scan view, so back then
        // finishes without asking.
        assertEquals(0, again.AllCaptured);
        assertEquals(View.VISIBLE, again.findViewById(R.id.viewScan).getVisibility());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    // ---- punch in and out ----

    @Test
    public void punchMenuOpensEachPunchScreenBehindItsGate() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        // The dialog from openPunchMenu offers single and multiple punching, and each opens its
        // own screen.
        openPunchMenu(menu).findViewById(R.id.btnSingle).performClick();
        assertEquals(PunchInOut.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        openPunchMenu(menu).findViewById(R.id.btnMultiple).performClick();
        assertEquals(PunchInOutMultiple.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The timekeeper may punch himself only, and has neither the register nor mustering.
        MainMenu limited = LoginTest.loginAs("timekeeper");
        openPunchMenu(limited).findViewById(R.id.btnMultiple).performClick();
        assertEquals(limited.getString(R.string.InvalidAccess), lastToast());
        // Nothing is started when access is refused.
        assertNull(shadowOf(limited).getNextStartedActivity());
        openPunchMenu(limited).findViewById(R.id.btnSingle).performClick();
        assertEquals(PunchInOut.class.getName(),
                shadowOf(limited).getNextStartedActivity().getComponent().getClassName());
        // Takes one more pending start off the queue, so that the null check below concerns only
        // the register button.
        shadowOf(limited).getNextStartedActivity();
        limited.findViewById(R.id.btnAttendanceRegister).performClick();
        assertEquals(limited.getString(R.string.InvalidAccess), lastToast());
        assertNull(shadowOf(limited).getNextStartedActivity());
    }

    @Test
    public void punchInOutTakesBreaksPunchesOutAndInWithPhotos() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        // A fresh GPS fix is set, and a front camera is registered for the punch photo.
        setLocation(25.2049, 55.2707);
        ShadowCamera.addCameraInfo(0, frontCamera());

        // Ravi clocked in some hours ago: the punched-in view with his punch-in time.
        openPunchMenu(menu).findViewById(R.id.btnSingle).performClick();
        PunchInOut screen = TestSupport.next(menu, PunchInOut.class);
        Button breakButton = screen.findViewById(R.id.btnBreak);
        // The screen is ready once the break button reads Start Break and the punch-in time is
        // filled.
        TestSupport.waitFor(() -> breakButton.getText().toString().equals("Start Break")
                && !text(screen, R.id.lblPunchInTime).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewPunchedIn).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewCamera).getVisibility());

        breakButton.performClick();
        TestSupport.waitFor(() -> breakButton.getText().toString().equals("Stop Break"));
        // During a break, the break layout replaces the action layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutBreak).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutAction).getVisibility());
        breakButton.performClick();
        TestSupport.waitFor(() -> breakButton.getText().toString().equals("Start Break"));
        // One start and stop pair yields one row in the breaks list.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lstBreaks)).getAdapter().getCount());

        // Punch out: the camera view, a photo, submit; the screen closes.
        screen.findViewById(R.id.btnPunchOut).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewCamera).getVisibility());
        assertEquals(screen.getString(R.string.CompletePunchOutTitle),
                text(screen, R.id.btnPunchInOut));
        takePhotoAndSubmit(screen);
        TestSupport.waitFor(screen::isFinishing);

        String status = clockStatus(3);
        // status is passed as the message, so a failing check prints the whole answer. Member 3's
        // movements include types 3 and 4 from the break.
        assertTrue(status, status.contains("\"ClockInOutType\":3") && status.contains("\"ClockInOutType\":4"));
        // After the punch out, the last movement type is 2.
        assertEquals(2, lastMovementType(status));

        // Next time the punch-in view: photo, submit, punched in.
        openPunchMenu(menu).findViewById(R.id.btnSingle).performClick();
        PunchInOut again = TestSupport.next(menu, PunchInOut.class);
        // The screen opens on the camera view this time, with the punch-in title on the button.
        TestSupport.waitFor(() -> again.findViewById(R.id.viewCamera).getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.PunchInTitle),
                text(again, R.id.btnPunchInOut));
        takePhotoAndSubmit(again);
        TestSupport.waitFor(() -> again.findViewById(R.id.viewPunchedIn).getVisibility() == View.VISIBLE);
        assertFalse(again.isFinishing());
        // After the punch in, the screen stays open on the punched-in view, and the last movement
        // type becomes 1.
        assertEquals(1, lastMovementType(clockStatus(3)));
    }

    @Test
    public void punchInOutNeedsALocation() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        openPunchMenu(menu).findViewById(R.id.btnSingle).performClick();
        PunchInOut screen = TestSupport.next(menu, PunchInOut.class);
        Button breakButton = screen.findViewById(R.id.btnBreak);
        TestSupport.waitFor(() -> !text(screen, R.id.lblPunchInTime).isEmpty());

        // No setLocation in this test, so the break fails for want of a position.
        breakButton.performClick();
        TestSupport.waitFor(() -> "Failed to acquire location!".equals(lastToast()));
        assertEquals("Start Break", breakButton.getText().toString());
        // The failed break leaves the button at Start Break and member 3's last movement at type
        // 1.
        assertEquals(1, lastMovementType(clockStatus(3)));
    }

    @Test
    public void crewIsClockedInAndOutByTheirTags() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        setLocation(25.2049, 55.2707);
        // The ATID reader (the type RFIDSetup saves).
        new DatabaseHelper(menu).setValue(DatabaseHelper.SettingKey.RFIDReader, "5000");
        openPunchMenu(menu).findViewById(R.id.btnMultiple).performClick();
        PunchInOutMultiple screen = TestSupport.next(menu, PunchInOutMultiple.class);
        TextView scanned = screen.findViewById(R.id.lblScannedValue);

        // Ravi is clocked in already, John and Peter are not.
        connectAtidReader(screen);
        readerField("tag E20000000000000000000003", "tag E20000000000000000000005", "tag E20000000000000000000006");
        // The trigger of the ATRfidManager singleton fires the three scripted tags.
        ATRfidManager.getInstance().pressTrigger();
        TestSupport.waitFor(() -> scanned.getText().toString().equals("3"));
        screen.findViewById(R.id.btnProcess).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        assertEquals("3", text(screen, R.id.lblTotalFound));
        // The results can be sorted by Member ID.
        TestSupport.waitFor(() -> !screen.spSelection1.init);
        pickSpinner(screen.findViewById(R.id.spSelect1), "Member ID");
        assertEquals(3, ((ListView) screen.findViewById(R.id.lstResult)).getAdapter().getCount());
        screen.findViewById(R.id.lblCheckAll).performClick();
        screen.findViewById(R.id.btnClockIn).performClick();

        TestSupport.waitFor(() -> screen.findViewById(R.id.viewFinal).getVisibility() == View.VISIBLE);
        ListView success = screen.findViewById(R.id.lstSuccess);
        ListView errors = screen.findViewById(R.id.lstErrors);
        // Two clock-ins succeed; Ravi, already clocked in, is the one error.
        assertEquals(2, success.getAdapter().getCount());
        assertEquals(1, errors.getAdapter().getCount());
        assertEquals("Member already Clocked In", ((ClockInOutData) errors.getAdapter().getItem(0)).Status);
        assertEquals("Ravi Kumar", ((ClockInOutData) errors.getAdapter().getItem(0)).Fullname);
        assertEquals("Clocked In", ((ClockInOutData) success.getAdapter().getItem(0)).Status);
        // With an error present the tab host opens on tab 1, and the success tab title carries the
        // count 2.
        assertEquals(1, ((TabHost) screen.findViewById(R.id.tabHost)).getCurrentTab());
        assertEquals("Success\n 2 ", tabTitle(screen, 0));
        assertEquals(screen.getString(R.string.PunchInTitle), text(screen, R.id.lblTitle));

        // Scan again: John is in now, so nobody is left to clock in; Clock Out clocks him out.
        screen.findViewById(R.id.btnScanPeople).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewScan).getVisibility());
        readerField("tag E20000000000000000000005");
        ATRfidManager.getInstance().pressTrigger();
        TestSupport.waitFor(() -> scanned.getText().toString().equals("1"));
        screen.findViewById(R.id.btnProcess).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.lblCheckAll).performClick();
        screen.findViewById(R.id.btnClockIn).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewFinal).getVisibility() == View.VISIBLE);
        // The only scanned member was already clocked in, so the success list is empty and the
        // message says so.
        assertEquals(0, success.getAdapter().getCount());
        assertEquals("No valid members to Clock In.", text(screen, R.id.lblMessage1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lblMessage1).getVisibility());

        screen.onBackPressed();
        // Back returns from the final view to the results, where Clock Out can be chosen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewResults).getVisibility());
        screen.findViewById(R.id.btnClockOut).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewFinal).getVisibility() == View.VISIBLE
                && success.getAdapter().getCount() == 1);
        assertEquals("Clocked Out", ((ClockInOutData) success.getAdapter().getItem(0)).Status);
        assertEquals("No errors found.", text(screen, R.id.lblMessage2));
        // With no errors, the tab host stays on tab 0.
        assertEquals(0, ((TabHost) screen.findViewById(R.id.tabHost)).getCurrentTab());
        // Member 5's last movement becomes type 2 after the clock out, and member 6 keeps type 1
        // from the earlier clock in.
        assertEquals(2, lastMovementType(clockStatus(5)));
        assertEquals(1, lastMovementType(clockStatus(6)));
    }

    @Test
    public void crewClockingChecksItsInput() throws Exception {
        LoginTest.loginToMainMenu();
        // Built directly after login, with no GPS fix set.
        PunchInOutMultiple screen = Robolectric.buildActivity(PunchInOutMultiple.class).setup().get();
        TextView scanned = screen.findViewById(R.id.lblScannedValue);

        screen.findViewById(R.id.btnProcess).performClick();
        assertEquals("Please scan some members first", lastToast());

        ((EditText) screen.findViewById(R.id.txtBarcode)).setText("E20000000000000000000004");
        TestSupport.waitFor(() -> scanned.getText().toString().equals("1"));
        screen.findViewById(R.id.btnProcess).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btnClockOut).performClick();
        // Clock out with nothing checked is refused.
        assertEquals("Please select some members first", lastToast());

        // Ali is clocked in: clocking him out needs a position.
        screen.findViewById(R.id.lblCheckAll).performClick();
        screen.findViewById(R.id.btnClockOut).performClick();
        TestSupport.waitFor(() -> "Failed to acquire location!".equals(lastToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewResults).getVisibility());
        // The failed clock out leaves member 4's last movement at type 4.
        assertEquals(4, lastMovementType(clockStatus(4)));
    }

    // ---- mustering ----

    @Test
    public void musterScanMovesMembersToTheAssemblyPointAndTheDashboardCountsThem() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnDashboards).performClick();
        // The dashboards dialog leads to the mustering dashboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMusteringDashboard).performClick();
        MusteringDashboard dashboard = TestSupport.next(menu, MusteringDashboard.class);

        // Omar, Sara, Ravi and Ali are clocked in at North Tower; nobody has mustered yet.
        TextView expected = dashboard.findViewById(R.id.lblTotalExpected);
        TextView present = dashboard.findViewById(R.id.lblTotalPresent);
        TextView missing = dashboard.findViewById(R.id.lblTotalMissing);
        TestSupport.waitFor(() -> expected.getText().toString().equals("4"));
        assertEquals("0", present.getText().toString());
        assertEquals("4", missing.getText().toString());
        ListView graph = dashboard.findViewById(R.id.lstGraph);
        // The graph has one location row.
        assertEquals(1, graph.getAdapter().getCount());
        assertEquals("Assembly Point A", ((MusteringDashboardResponse.ResponseDataChart.ResponseLocation)
                graph.getAdapter().getItem(0)).LocationName);

        // List view of the missing members, searchable; the present list is empty.
        dashboard.findViewById(R.id.btnSearch).performClick();
        ListView list = dashboard.findViewById(R.id.lstMustering);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, list.getAdapter().getCount());
        ((SearchView) dashboard.findViewById(R.id.search)).setQuery("Ravi", false);
        // The search for Ravi narrows the missing list to one row.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        dashboard.findViewById(R.id.lblShowPresent).performClick();
        // Showing present members lists nobody yet.
        assertEquals(0, list.getAdapter().getCount());
        dashboard.onBackPressed();
        // Back from the list returns to the graph instead of closing the dashboard.
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertFalse(dashboard.isFinishing());

        // The muster scan: Ravi and Ali reach Assembly Point A (Zebra reader).
        new DatabaseHelper(menu).setValue(DatabaseHelper.SettingKey.RFIDReader, "5002");
        dashboard.findViewById(R.id.btnScan).performClick();
        // The scan is started for result. The test builds MusteringScan from that intent itself so
        // that it can feed the scan's result back.
        Intent scanIntent = startedForResult(dashboard, MusteringScan.class.getName()).intent;
        MusteringScan scan = Robolectric.buildActivity(MusteringScan.class, scanIntent).setup().get();
        scan.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please scan some members first", lastToast());
        connectZebraReader(scan);
        readerField("tag E20000000000000000000003", "tag E20000000000000000000004");
        // The trigger is pressed on the reader held in Application.mConnectedReader.
        Application.mConnectedReader.pressTrigger();
        TextView scanned = scan.findViewById(R.id.lblScannedValue);
        TestSupport.waitFor(() -> scanned.getText().toString().equals("2"));
        scan.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please select a location", lastToast());
        pickLocation(scan, "North Tower Site", "Assembly Point A");
        scan.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(() -> "2 members updated successfully".equals(lastToast()));
        // AllCaptured drops to 0 after the successful submit.
        assertEquals(0, scan.AllCaptured);

        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        // Back has finished the scan; its result is replayed into the dashboard, which then
        // reports two present.
        shadowOf(dashboard).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        TestSupport.waitFor(() -> present.getText().toString().equals("2"));
        // Present is still chosen, so the list holds the two who mustered.
        dashboard.findViewById(R.id.btnSearch).performClick();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list's items are cursors here; names come from the FirstName column, which holds
            // full names such as Ravi Kumar.
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            names.add(c.getString(c.getColumnIndex("FirstName")));
        }
        assertTrue(names.toString(), names.contains("Ravi Kumar"));
        assertEquals(2, names.size());
        assertEquals("4", expected.getText().toString());
        // Expected stays at 4 while missing falls to 2, and the graph's Assembly Point A counts 2
        // members.
        assertEquals("2", missing.getText().toString());
        assertEquals(2L, (long) ((MusteringDashboardResponse.ResponseDataChart.ResponseLocation)
                graph.getAdapter().getItem(0)).MemberCount);
        // The server now places the scanned member at Assembly Point A.
        assertEquals("Assembly Point A", searchMember("E20000000000000000000004").get("Location").getAsString());
    }

    // ---- helpers ----

    /**
     * Opens the screen's location tree and picks the location: the names lead from a top-level
     * location down, rows with children are opened by a click, the last one is checked.
     */
    static void pickLocation(Activity screen, String... path) {
        screen.findViewById(R.id.btnLocation).performClick();
        // pickTreeNode walks the given names in the location tree the button opened.
        pickTreeNode(path);
    }

    static Dialog openPunchMenu(MainMenu menu) {
        // Drains the queue of started activities, so the caller's next check sees only what the
        // punch menu leads to.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // screens started before are passed over
        }
        menu.findViewById(R.id.btnPunchInOut).performClick();
        // The punch menu is a dialog, and it must be showing before its buttons are used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The device's last known GPS position. */
    static void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are both switched on, so the fix below is served from an
        // enabled provider.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // The fix is stamped with the current time and given 10 m accuracy.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static Camera.CameraInfo frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front-facing camera with sensor orientation 270.
        info.orientation = 270;
        return info;
    }

    /** Presses the punch button (the camera takes the photo), then Submit on the photo dialog. */
    static void takePhotoAndSubmit(PunchInOut screen) {
        screen.findViewById(R.id.btnPunchInOut).performClick();
        // The latest dialog counts as the photo dialog only once it is showing and has the image
        // view.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.imgImage) != null);
        Dialog photo = ShadowDialog.getLatestDialog();
        // The photo file at the screen's mImagePath must exist before submit. The helper returns
        // only once the dialog has closed.
        assertTrue(new File(screen.mImagePath).exists());
        photo.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(() -> !photo.isShowing());
    }

    /** The server's answer to GetClockInOutStatus for the member. */
    static String clockStatus(long memberId) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // GET on the stored server URL, with the stored API key passed to webInvoke.
        WebService ws = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL)
                + "/api/mobile/GetClockInOutStatus?ItemRowId=" + memberId);
        return ws.webInvoke("GET", db.getValue(DatabaseHelper.SettingKey.APIKey));
    }

    /** ClockInOutType of the last movement in a GetClockInOutStatus answer. */
    static int lastMovementType(String status) {
        // Reads Data.Movements and returns the type of its last entry; an empty array would throw
        // at index -1.
        JsonArray movements = JsonParser.parseString(status).getAsJsonObject()
                .getAsJsonObject("Data").getAsJsonArray("Movements");
        return movements.get(movements.size() - 1).getAsJsonObject().get("ClockInOutType").getAsInt();
    }

    /** The server's SearchMember row of the tag's holder. */
    static JsonObject searchMember(String tag) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Here the API key is set on the WebService field rather than passed to webInvoke.
        WebService ws = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/SearchMember/");
        ws.ApiKey = db.getValue(DatabaseHelper.SettingKey.APIKey);
        GeneralRequest request = new GeneralRequest();
        // The TagID list holds only this one tag.
        request.TagID = new ArrayList<>(Arrays.asList(tag));
        String answer = ws.webInvoke("POST", request);
        // Returns the first of the answer's items; an answer with no items makes the test fail
        // with an exception.
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** Connects the ATID reader through the screen's reader button and the device picker. */
    static void connectAtidReader(Activity screen) {
        // connectReader is handed the picker activity's class name, its address extra key and the
        // address to answer with.
        connectReader(screen, com.atid.lib.device.DeviceListActivity.class.getName(),
                com.atid.lib.device.DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:AA:BB:01");
    }

    /** Connects the Zebra reader through the screen's reader button and the device picker. */
    static void connectZebraReader(Activity screen) {
        // The same connect step, with the other library's picker, key and address.
        connectReader(screen, com.zebra.rfid.api3.DeviceListActivity.class.getName(),
                com.zebra.rfid.api3.DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:AA:BB:02");
    }
}
