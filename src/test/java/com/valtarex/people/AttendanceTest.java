package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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
import com.uk.tsl.rfid.TSLBluetoothDeviceApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import pl.polidea.treeview.TreeViewList;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        int port = server.start(0);
        TestSupport.pointAt(RuntimeEnvironment.getApplication(), port);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("reader.tags.file");
        // The ATID reader is kept by its manager for the next screen, even the next test's.
        ATRfidManager.getInstance().disconnectDevice();
    }

    // ---- attendance register ----

    @Test
    public void attendanceRegisterMovesTheScannedMembersToTheLocation() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnAttendanceRegister).performClick();
        RFIDSetup setup = TestSupport.next(menu, RFIDSetup.class);
        setup.findViewById(R.id.btnSave).performClick();
        AttendanceRegister screen = TestSupport.next(setup, AttendanceRegister.class);
        TextView scanned = screen.findViewById(R.id.lblScannedValue);

        pickLocation(screen, "North Tower Site", "Level 2");
        assertEquals("Level 2", ((TextView) screen.findViewById(R.id.btnLocation)).getText().toString());

        // Ravi and Ali by the reader, Peter's card by the camera, John's wristband by BLE; the BLE
        // scan's return starts the search.
        connectTslReader(screen);
        readerField("tag E20000000000000000000003", "tag E20000000000000000000004");
        tslCommander().pressTrigger();
        TestSupport.waitFor(() -> scanned.getText().toString().equals("2"));
        cameraScan(screen, "E20000000000000000000006");
        TestSupport.waitFor(() -> scanned.getText().toString().equals("3"));
        bleScan(screen, "C0:A8:B1:00:00:05");

        TextView found = screen.findViewById(R.id.lblTotalFound);
        TestSupport.waitFor(() -> found.getText().toString().equals("4"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewResults).getVisibility());
        ListView results = screen.findViewById(R.id.lstResult);
        assertEquals(4, results.getAdapter().getCount());

        screen.findViewById(R.id.lblCheckAll).performClick();
        assertEquals("4", ((TextView) screen.findViewById(R.id.lblTotalSelected)).getText().toString());
        screen.findViewById(R.id.btnContinue).performClick();
        TestSupport.waitFor(() -> "4 members updated successfully".equals(lastToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewScan).getVisibility());
        assertEquals(View.GONE, scanned.getVisibility());

        for (String tag : new String[]{"E20000000000000000000003", "E20000000000000000000006", "C0A8B1000005"}) {
            JsonObject member = searchMember(tag);
            assertEquals(13, member.get("CurrentLocationRowId").getAsLong());
            assertEquals("Level 2", member.get("Location").getAsString());
        }
    }

    @Test
    public void attendanceRegisterChecksItsInput() throws Exception {
        LoginTest.loginToMainMenu();
        AttendanceRegister screen = Robolectric.buildActivity(AttendanceRegister.class).setup().get();
        TextView scanned = screen.findViewById(R.id.lblScannedValue);

        screen.findViewById(R.id.btnProcess).performClick();
        assertEquals("Please scan some members first", lastToast());

        // A card typed into the barcode box counts once; the second time it is refused.
        EditText barcode = screen.findViewById(R.id.txtBarcode);
        barcode.setText("E20000000000000000000003");
        TestSupport.waitFor(() -> scanned.getText().toString().equals("1"));
        barcode.setText("e20000000000000000000003");
        TestSupport.waitFor(() -> "This barcode has already been scanned before".equals(lastToast()));
        assertEquals("1", scanned.getText().toString());

        screen.findViewById(R.id.btnProcess).performClick();
        assertEquals("Please select a location", lastToast());

        pickLocation(screen, "North Tower Site", "Site Office");
        screen.findViewById(R.id.btnProcess).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals("Please select some members first", lastToast());

        // Back goes to the scan view; leaving it with scans asks first.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewScan).getVisibility());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        CustomAlertDialog ask = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("Exit will clear the scanned results!",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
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
        assertEquals(0, again.AllCaptured);
        assertEquals(View.VISIBLE, again.findViewById(R.id.viewScan).getVisibility());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    // ---- punch in and out ----

    @Test
    public void punchMenuOpensEachPunchScreenBehindItsGate() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        openPunchMenu(menu).findViewById(R.id.btnSingle).performClick();
        assertEquals(PunchInOut.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        openPunchMenu(menu).findViewById(R.id.btnMultiple).performClick();
        assertEquals(PunchInOutMultiple.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The timekeeper may punch himself only, and has neither the register nor mustering.
        MainMenu limited = loginAs("timekeeper");
        openPunchMenu(limited).findViewById(R.id.btnMultiple).performClick();
        assertEquals(limited.getString(R.string.InvalidAccess), lastToast());
        assertNull(shadowOf(limited).getNextStartedActivity());
        openPunchMenu(limited).findViewById(R.id.btnSingle).performClick();
        assertEquals(PunchInOut.class.getName(),
                shadowOf(limited).getNextStartedActivity().getComponent().getClassName());
        shadowOf(limited).getNextStartedActivity();
        limited.findViewById(R.id.btnAttendanceRegister).performClick();
        assertEquals(limited.getString(R.string.InvalidAccess), lastToast());
        assertNull(shadowOf(limited).getNextStartedActivity());
    }

    @Test
    public void punchInOutTakesBreaksPunchesOutAndInWithPhotos() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        setLocation(25.2049, 55.2707);
        ShadowCamera.addCameraInfo(0, frontCamera());

        // Ravi clocked in some hours ago: the punched-in view with his punch-in time.
        openPunchMenu(menu).findViewById(R.id.btnSingle).performClick();
        PunchInOut screen = TestSupport.next(menu, PunchInOut.class);
        Button breakButton = screen.findViewById(R.id.btnBreak);
        TestSupport.waitFor(() -> breakButton.getText().toString().equals("Start Break")
                && !((TextView) screen.findViewById(R.id.lblPunchInTime)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewPunchedIn).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewCamera).getVisibility());

        breakButton.performClick();
        TestSupport.waitFor(() -> breakButton.getText().toString().equals("Stop Break"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutBreak).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutAction).getVisibility());
        breakButton.performClick();
        TestSupport.waitFor(() -> breakButton.getText().toString().equals("Start Break"));
        assertEquals(1, ((ListView) screen.findViewById(R.id.lstBreaks)).getAdapter().getCount());

        // Punch out: the camera view, a photo, submit; the screen closes.
        screen.findViewById(R.id.btnPunchOut).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewCamera).getVisibility());
        assertEquals(screen.getString(R.string.CompletePunchOutTitle),
                ((Button) screen.findViewById(R.id.btnPunchInOut)).getText().toString());
        takePhotoAndSubmit(screen);
        TestSupport.waitFor(screen::isFinishing);

        String status = clockStatus(3);
        assertTrue(status, status.contains("\"ClockInOutType\":3") && status.contains("\"ClockInOutType\":4"));
        assertEquals(2, lastMovementType(status));

        // Next time the punch-in view: photo, submit, punched in.
        openPunchMenu(menu).findViewById(R.id.btnSingle).performClick();
        PunchInOut again = TestSupport.next(menu, PunchInOut.class);
        TestSupport.waitFor(() -> again.findViewById(R.id.viewCamera).getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.PunchInTitle),
                ((Button) again.findViewById(R.id.btnPunchInOut)).getText().toString());
        takePhotoAndSubmit(again);
        TestSupport.waitFor(() -> again.findViewById(R.id.viewPunchedIn).getVisibility() == View.VISIBLE);
        assertFalse(again.isFinishing());
        assertEquals(1, lastMovementType(clockStatus(3)));
    }

    @Test
    public void punchInOutNeedsALocation() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        openPunchMenu(menu).findViewById(R.id.btnSingle).performClick();
        PunchInOut screen = TestSupport.next(menu, PunchInOut.class);
        Button breakButton = screen.findViewById(R.id.btnBreak);
        TestSupport.waitFor(() -> !((TextView) screen.findViewById(R.id.lblPunchInTime)).getText().toString().isEmpty());

        breakButton.performClick();
        TestSupport.waitFor(() -> "Failed to acquire location!".equals(lastToast()));
        assertEquals("Start Break", breakButton.getText().toString());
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
        ATRfidManager.getInstance().pressTrigger();
        TestSupport.waitFor(() -> scanned.getText().toString().equals("3"));
        screen.findViewById(R.id.btnProcess).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        assertEquals("3", ((TextView) screen.findViewById(R.id.lblTotalFound)).getText().toString());
        screen.findViewById(R.id.lblCheckAll).performClick();
        screen.findViewById(R.id.btnClockIn).performClick();

        TestSupport.waitFor(() -> screen.findViewById(R.id.viewFinal).getVisibility() == View.VISIBLE);
        ListView success = screen.findViewById(R.id.lstSuccess);
        ListView errors = screen.findViewById(R.id.lstErrors);
        assertEquals(2, success.getAdapter().getCount());
        assertEquals(1, errors.getAdapter().getCount());
        assertEquals("Member already Clocked In", ((ClockInOutData) errors.getAdapter().getItem(0)).Status);
        assertEquals("Ravi Kumar", ((ClockInOutData) errors.getAdapter().getItem(0)).Fullname);
        assertEquals("Clocked In", ((ClockInOutData) success.getAdapter().getItem(0)).Status);
        assertEquals(1, ((TabHost) screen.findViewById(R.id.tabHost)).getCurrentTab());
        assertEquals("Success\n 2 ", tabTitle(screen, 0));
        assertEquals(screen.getString(R.string.PunchInTitle), ((TextView) screen.findViewById(R.id.lblTitle)).getText().toString());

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
        assertEquals(0, success.getAdapter().getCount());
        assertEquals("No valid members to Clock In.", ((TextView) screen.findViewById(R.id.lblMessage1)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lblMessage1).getVisibility());

        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewResults).getVisibility());
        screen.findViewById(R.id.btnClockOut).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewFinal).getVisibility() == View.VISIBLE
                && success.getAdapter().getCount() == 1);
        assertEquals("Clocked Out", ((ClockInOutData) success.getAdapter().getItem(0)).Status);
        assertEquals("No errors found.", ((TextView) screen.findViewById(R.id.lblMessage2)).getText().toString());
        assertEquals(0, ((TabHost) screen.findViewById(R.id.tabHost)).getCurrentTab());
        assertEquals(2, lastMovementType(clockStatus(5)));
        assertEquals(1, lastMovementType(clockStatus(6)));
    }

    @Test
    public void crewClockingChecksItsInput() throws Exception {
        LoginTest.loginToMainMenu();
        PunchInOutMultiple screen = Robolectric.buildActivity(PunchInOutMultiple.class).setup().get();
        TextView scanned = screen.findViewById(R.id.lblScannedValue);

        screen.findViewById(R.id.btnProcess).performClick();
        assertEquals("Please scan some members first", lastToast());

        ((EditText) screen.findViewById(R.id.txtBarcode)).setText("E20000000000000000000004");
        TestSupport.waitFor(() -> scanned.getText().toString().equals("1"));
        screen.findViewById(R.id.btnProcess).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btnClockOut).performClick();
        assertEquals("Please select some members first", lastToast());

        // Ali is clocked in: clocking him out needs a position.
        screen.findViewById(R.id.lblCheckAll).performClick();
        screen.findViewById(R.id.btnClockOut).performClick();
        TestSupport.waitFor(() -> "Failed to acquire location!".equals(lastToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewResults).getVisibility());
        assertEquals(4, lastMovementType(clockStatus(4)));
    }

    // ---- mustering ----

    @Test
    public void musterScanMovesMembersToTheAssemblyPointAndTheDashboardCountsThem() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnDashboards).performClick();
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
        assertEquals(1, graph.getAdapter().getCount());
        assertEquals("Assembly Point A", ((MusteringDashboardResponse.ResponseDataChart.ResponseLocation)
                graph.getAdapter().getItem(0)).LocationName);

        // List view of the missing members, searchable; the present list is empty.
        dashboard.findViewById(R.id.btnSearch).performClick();
        ListView list = dashboard.findViewById(R.id.lstMustering);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, list.getAdapter().getCount());
        ((SearchView) dashboard.findViewById(R.id.search)).setQuery("Ravi", false);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        dashboard.findViewById(R.id.lblShowPresent).performClick();
        assertEquals(0, list.getAdapter().getCount());
        dashboard.onBackPressed();
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertFalse(dashboard.isFinishing());

        // The muster scan: Ravi and Ali reach Assembly Point A (Zebra reader).
        new DatabaseHelper(menu).setValue(DatabaseHelper.SettingKey.RFIDReader, "5002");
        dashboard.findViewById(R.id.btnScan).performClick();
        Intent scanIntent = startedForResult(dashboard, MusteringScan.class.getName()).intent;
        MusteringScan scan = Robolectric.buildActivity(MusteringScan.class, scanIntent).setup().get();
        scan.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please scan some members first", lastToast());
        connectZebraReader(scan);
        readerField("tag E20000000000000000000003", "tag E20000000000000000000004");
        Application.mConnectedReader.pressTrigger();
        TextView scanned = scan.findViewById(R.id.lblScannedValue);
        TestSupport.waitFor(() -> scanned.getText().toString().equals("2"));
        scan.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please select a location", lastToast());
        pickLocation(scan, "North Tower Site", "Assembly Point A");
        scan.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(() -> "2 members updated successfully".equals(lastToast()));
        assertEquals(0, scan.AllCaptured);

        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        shadowOf(dashboard).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        TestSupport.waitFor(() -> present.getText().toString().equals("2"));
        assertEquals("4", expected.getText().toString());
        assertEquals("2", missing.getText().toString());
        assertEquals(2L, (long) ((MusteringDashboardResponse.ResponseDataChart.ResponseLocation)
                graph.getAdapter().getItem(0)).MemberCount);
        assertEquals("Assembly Point A", searchMember("E20000000000000000000004").get("Location").getAsString());
    }

    // ---- helpers ----

    /** Text of the latest toast, shown with Toast.makeText or with Utils.ShowToast's own view. */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        if (toast.getView() instanceof TextView)
            return ((TextView) toast.getView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Puts these lines ("tag EPC", "barcode text") into the stand-in readers' field. */
    static void readerField(String... lines) throws Exception {
        File file = File.createTempFile("h11-tags", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty("reader.tags.file", file.getAbsolutePath());
    }

    static com.uk.tsl.rfid.asciiprotocol.AsciiCommander tslCommander() {
        return ((TSLBluetoothDeviceApplication) RuntimeEnvironment.getApplication()).getCommander();
    }

    /** Connects the TSL reader through the screen's reader button and the device picker. */
    static void connectTslReader(Activity screen) {
        View button = screen.findViewById(R.id.btnReaderState);
        button.performClick();
        Intent picker = startedForResult(screen, com.uk.tsl.rfid.DeviceListActivity.class.getName()).intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(com.uk.tsl.rfid.DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:AA:BB:CC"));
        TestSupport.waitFor(() -> "ON".equals(button.getTag()));
    }

    /**
     * Opens the screen's location tree and picks the location: the names lead from a top-level
     * location down, rows with children are opened by a click, the last one is checked.
     */
    static void pickLocation(Activity screen, String... path) {
        screen.findViewById(R.id.btnLocation).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mainTreeView) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TreeViewList tree = dialog.findViewById(R.id.mainTreeView);
        for (int step = 0; step < path.length; step++) {
            String name = path[step];
            int position = -1;
            for (int i = 0; i < tree.getAdapter().getCount() && position < 0; i++) {
                View view = tree.getAdapter().getView(i, null, tree);
                if (((TextView) view.findViewById(R.id.tree_view_item_description)).getText().toString().equals(name))
                    position = i;
            }
            assertTrue(name, position >= 0);
            final int at = position;
            tree.setSelection(at);
            TestSupport.waitFor(() -> at >= tree.getFirstVisiblePosition() && at <= tree.getLastVisiblePosition());
            View row = tree.getChildAt(at - tree.getFirstVisiblePosition());
            if (step < path.length - 1) {
                tree.performItemClick(row, at, tree.getItemIdAtPosition(at));
            } else {
                ((CheckBox) row.findViewById(R.id.tree_view_item_checkbox)).performClick();
            }
        }
        TestSupport.waitFor(() -> !dialog.isShowing());
    }

    /**
     * The screen started for a result with this component class or action; other screens started
     * before are passed over.
     */
    static ShadowActivity.IntentForResult startedForResult(Activity from, String screen) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(from).getNextStartedActivityForResult()) != null) {
            Intent i = started.intent;
            if (screen.equals(i.getAction()) || (i.getComponent() != null && screen.equals(i.getComponent().getClassName())))
                return started;
        }
        throw new AssertionError("not started: " + screen);
    }

    static Dialog openPunchMenu(MainMenu menu) {
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // screens started before are passed over
        }
        menu.findViewById(R.id.btnPunchInOut).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Logs in as another user, through the site dialog, to MainMenu. */
    static MainMenu loginAs(String user) {
        MainActivity activity = LoginTest.typeAndLogin(user, user);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.spSite) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog sites = ShadowDialog.getLatestDialog();
        ((Spinner) sites.findViewById(R.id.spSite)).setSelection(1);
        TestSupport.waitFor(() -> true);
        sites.findViewById(R.id.confirm_button).performClick();
        return TestSupport.next(activity, MainMenu.class);
    }

    /** The device's last known GPS position. */
    static void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static Camera.CameraInfo frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        return info;
    }

    /** Presses the punch button (the camera takes the photo), then Submit on the photo dialog. */
    static void takePhotoAndSubmit(PunchInOut screen) {
        screen.findViewById(R.id.btnPunchInOut).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.imgImage) != null);
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(new File(screen.mImagePath).exists());
        photo.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(() -> !photo.isShowing());
    }

    static String tabTitle(PunchInOutMultiple screen, int tab) {
        TabHost tabs = screen.findViewById(R.id.tabHost);
        return ((TextView) tabs.getTabWidget().getChildAt(tab).findViewById(android.R.id.title)).getText().toString();
    }

    /** The server's answer to GetClockInOutStatus for the member. */
    static String clockStatus(long memberId) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        WebService ws = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL)
                + "/api/mobile/GetClockInOutStatus?ItemRowId=" + memberId);
        return ws.webInvoke("GET", db.getValue(DatabaseHelper.SettingKey.APIKey));
    }

    /** ClockInOutType of the last movement in a GetClockInOutStatus answer. */
    static int lastMovementType(String status) {
        JsonArray movements = JsonParser.parseString(status).getAsJsonObject()
                .getAsJsonObject("Data").getAsJsonArray("Movements");
        return movements.get(movements.size() - 1).getAsJsonObject().get("ClockInOutType").getAsInt();
    }

    /** The server's SearchMember row of the tag's holder. */
    static JsonObject searchMember(String tag) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        WebService ws = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/MemberMaster/SearchMember/");
        ws.ApiKey = db.getValue(DatabaseHelper.SettingKey.APIKey);
        GeneralRequest request = new GeneralRequest();
        request.TagID = new ArrayList<>(Arrays.asList(tag));
        String answer = ws.webInvoke("POST", request);
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** Connects the ATID reader through the screen's reader button and the device picker. */
    static void connectAtidReader(Activity screen) {
        View button = screen.findViewById(R.id.btnReaderState);
        button.performClick();
        ShadowActivity.IntentForResult picker = startedForResult(screen, com.atid.lib.device.DeviceListActivity.class.getName());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(com.atid.lib.device.DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:AA:BB:01"));
        TestSupport.waitFor(() -> "ON".equals(button.getTag()));
    }

    /** Connects the Zebra reader through the screen's reader button and the device picker. */
    static void connectZebraReader(Activity screen) {
        View button = screen.findViewById(R.id.btnReaderState);
        button.performClick();
        ShadowActivity.IntentForResult picker = startedForResult(screen, com.zebra.rfid.api3.DeviceListActivity.class.getName());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(com.zebra.rfid.api3.DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:AA:BB:02"));
        TestSupport.waitFor(() -> "ON".equals(button.getTag()));
    }

    /**
     * The camera barcode scan through zxing: a scanner app answers the scan intent with the
     * contents.
     */
    static void cameraScan(Activity screen, String contents) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scanIntent, scanner);

        screen.findViewById(R.id.btnScanBarcode).performClick();
        ShadowActivity.IntentForResult scan = startedForResult(screen, "com.google.zxing.client.android.SCAN");
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
    }

    /** The BLE scan screen finds the devices; all are checked and returned with Done. */
    static void bleScan(Activity screen, String... addresses) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        screen.findViewById(R.id.btnScanBle).performClick();
        ShadowActivity.IntentForResult started = startedForResult(screen, BLEScan.class.getName());
        assertEquals(49375, started.requestCode);
        BLEScan ble = Robolectric.buildActivity(BLEScan.class, started.intent).setup().get();

        // Bluetooth is off: the user lets the system turn it on, and the scan starts.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowActivity.IntentForResult enable = startedForResult(ble, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        shadowOf(adapter).setEnabled(true);
        shadowOf(ble).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        for (String address : addresses)
            for (ScanCallback callback : scanner.getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(adapter.getRemoteDevice(address), null, -60, 0));
        ListView devices = ble.findViewById(R.id.lvDevices);
        TestSupport.waitFor(() -> devices.getAdapter().getCount() == addresses.length);
        for (int i = 0; i < addresses.length; i++)
            devices.setItemChecked(i, true);
        ble.findViewById(R.id.btnDone).performClick();
        assertTrue(ble.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(ble).getResultCode(), shadowOf(ble).getResultIntent());
    }
}
