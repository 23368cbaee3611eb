/*
 * Drives the safety screens under Robolectric. Each test logs in through LoginTest, opens a screen
 * from the main menu, clicks its views and checks the lists, dialogs, toasts, started intents and
 * saved settings that follow. Background work is awaited with TestSupport.waitFor. Screens started
 * for a result are built with Robolectric, and their result is handed back to the caller through
 * receiveResult. The server rule answers the screens' requests for each test; one test points the
 * app at its own loopback HttpServer instead, and another stops the rule's server to check that a
 * failed refresh keeps the list. Static helpers open the violation screen, inspect a checklist
 * item and open a member dialog.
 */
package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.adapters.HorizontalListView;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.dialogs.MenuDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The safety screens: people violations (member search, record, violation types, attachments,
 * reader), new and scheduled inspections, incidents, inspection history and the safety
 * dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyTest {

    /**
     * Runs as a JUnit rule around every test, so each test starts with the server its screens
     * query. The dashboard test stops it part way through to make a refresh fail.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Runs after every test, including the ones that never set a tag list.
     */
    @After
    public void tearDown() {
        // readerField keeps its tag list in this system property. A system property outlives the
        // test, so clearing it keeps one test's tags from being read in the next.
        System.clearProperty("reader.tags.file");
    }

    // ---- people violation ----

    @Test
    public void violationSearchFindsTheMemberByCategoryAttributeAndLocationAndOpensTheRecord() {
        // The search form is filled through its pickers: category and location come from tree
        // dialogs, and blood group comes from PeopleTest's helper.
        PeopleViolation screen = openViolation();
        touch(screen.findViewById(R.id.txtMemberCategory));
        pickTreeNode("Employees", "Labour");
        // The picked leaf's name, not its path, is what lands in the field.
        assertEquals("Labour", text(screen, R.id.txtMemberCategory));
        PeopleTest.pickBloodGroup(screen, "O+");
        touch(screen.findViewById(R.id.txtAssignedLocation));
        pickTreeNode("North Tower Site", "Level 1");
        assertEquals("Level 1", text(screen, R.id.txtAssignedLocation));

        // Labour at Level 1 are Ravi and Ali; only Ali has blood group O+.
        screen.findViewById(R.id.btnSearch).performClick();
        // The search answers asynchronously. A successful search swaps the search form for the
        // results view, so the wait ends when the results become visible.
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.viewSearch).getVisibility());
        // Only one member passes all three filters, as the comment above works out: Ravi is
        // dropped by blood group.
        assertEquals("1", text(screen, R.id.lblTotalFound));
        ListView results = screen.findViewById(R.id.lstResult);
        // Builds the first row straight from the adapter with no recycled view, so its cells can
        // be read without laying out the list.
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("M004", text(row, R.id.lblColumn1));
        assertEquals("Labour", text(row, R.id.lblColumn2));

        // The record: contact details, the fixed violations and history, the skills.
        row.performClick();
        // The row's own click listener loads the record in the background, then shows the main
        // view and hides the results.
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewMain).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.viewResults).getVisibility());
        assertEquals("Ali Hassan", text(screen, R.id.lblTitle));
        assertEquals("M004", text(screen, R.id.lblMemberID));
        assertEquals("+971 50 555 0004", text(screen, R.id.lblMobile));
        assertEquals("ali.hassan@example.com", text(screen, R.id.lblEmail));
        // Four fixed violations and four history entries are expected for this member. The next
        // list holds a single skill.
        assertEquals(4, ((ListView) screen.findViewById(R.id.lstViolations)).getAdapter().getCount());
        assertEquals(4, ((ListView) screen.findViewById(R.id.lstHistory)).getAdapter().getCount());
        ListView skills = screen.findViewById(R.id.lstSkills);
        assertEquals(1, skills.getAdapter().getCount());
        View skill = skills.getAdapter().getView(0, null, skills);
        assertEquals("Working at Height", text(skill, R.id.lblColumn1));
        assertEquals("Intermediate", text(skill, R.id.lblColumn2));

        // Back steps through the results to the search form, then leaves.
        screen.onBackPressed();
        // Each back press closes only the innermost view: record to results, then results to
        // search form. Only the third press finishes the activity.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewResults).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewMain).getVisibility());
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewSearch).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewResults).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void violationSearchReportsNoMatchAndNoUserFound() throws Exception {
        // M999 matches no member, so the search stays on the form and only a toast reports it.
        PeopleViolation screen = openViolation();
        ((EditText) screen.findViewById(R.id.txtMemberID)).setText("M999");
        screen.findViewById(R.id.btnSearch).performClick();
        // Waits on the toast text rather than a view, since neither view changes on no match.
        TestSupport.waitFor(() -> "No match was found".equals(lastToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewSearch).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewResults).getVisibility());

        // A server that knows no user for the key answers an empty object.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every request path, so whatever endpoint the search calls gets
        // the same empty JSON object.
        empty.createContext("/", exchange -> {
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length so the client reads a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response stream ends the exchange. Without it the client would wait for
            // more of the body.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Binding to port 0 lets the system choose a free port. The URL below reads the chosen
        // port back from the server's address.
        empty.start();
        try {
            // The ServerURL setting is changed before the search so that the search goes to the
            // empty server rather than the rule's server.
            new DatabaseHelper(screen).setValue(DatabaseHelper.SettingKey.ServerURL,
                    "http://127.0.0.1:" + empty.getAddress().getPort());
            // Clears the earlier "No match was found" toast, so lastToast can only match a toast
            // from this second search.
            ShadowToast.reset();
            screen.findViewById(R.id.btnSearch).performClick();
            TestSupport.waitFor(() -> "No User Found".equals(lastToast()));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.viewSearch).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.viewResults).getVisibility());
        } finally {
            // Stops at once with no grace period, even when an assertion above has failed.
            empty.stop(0);
        }
    }

    @Test
    public void violationTypesArePickedAndAViolationsAttachOpensTheCapture() {
        // M003 is searched by ID and opened the same way as in the search test, reaching Ravi
        // Kumar's record.
        PeopleViolation screen = openViolation();
        ((EditText) screen.findViewById(R.id.txtMemberID)).setText("M003");
        screen.findViewById(R.id.btnSearch).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        ListView results = screen.findViewById(R.id.lstResult);
        results.getAdapter().getView(0, null, results).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewMain).getVisibility() == View.VISIBLE);
        assertEquals("Ravi Kumar", text(screen, R.id.lblTitle));

        // Adding a violation opens a checklist popup with seven types.
        screen.findViewById(R.id.lblAddViolation).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Select a Violation Type", text(popup, R.id.lblTitle));
        ListView types = popup.findViewById(R.id.lstItems);
        assertEquals(7, types.getAdapter().getCount());
        // Builds the third row directly from the adapter. Its check label is read before the
        // clicks so the same view can be checked after each click.
        View type = types.getAdapter().getView(2, null, types);
        assertEquals("No Safety Boots", text(type, R.id.lblColumn1));
        TextView check = type.findViewById(R.id.lblCheck1);
        // Each tap flips the check icon: the first tap checks the type, the second unchecks it.
        type.performClick();
        assertEquals(screen.getString(R.string.icon_check_square), check.getText().toString());
        type.performClick();
        assertEquals(screen.getString(R.string.icon_uncheck_square), check.getText().toString());
        // Save closes the popup even when no type is left checked.
        popup.findViewById(R.id.btnSave).performClick();
        assertFalse(popup.isShowing());

        // A violation's Attach opens the attachment capture, which has no record to upload to.
        ListView violations = screen.findViewById(R.id.lstViolations);
        // The first fixed violation row carries its own Attach label, which starts the capture
        // screen directly rather than for a result.
        View violation = violations.getAdapter().getView(0, null, violations);
        assertEquals("No Safety Belt", text(violation, R.id.lblColumn1));
        violation.findViewById(R.id.lblAttach).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(AttachmentCapture.class.getName(), capture.getComponent().getClassName());
        // No ROW_ID extra is passed to the capture screen.
        assertNull(capture.getStringExtra("ROW_ID"));
        // Building and setting up the capture with that intent checks that it starts without a row
        // ID.
        Robolectric.buildActivity(AttachmentCapture.class, capture).setup();
    }

    @Test
    public void violationReaderFillsTheFocusedFieldAndItsPopupSavesTheSettings() throws Exception {
        PeopleViolation screen = openViolation();
        // The reader button's tag holds its state: it reads "OFF" until a reader is connected.
        Button reader = screen.findViewById(R.id.btnReaderState);
        assertEquals("OFF", reader.getTag());
        connectTslReader(screen);

        // A tag read while the access card field has focus fills it.
        EditText card = screen.findViewById(R.id.txtAccessCardID);
        // The tag read goes to whichever field has focus, so focus is set before the trigger is
        // pressed.
        card.requestFocus();
        // The reader field now holds a single tag. One trigger press then reads only that EPC.
        readerField("tag E20000000000000000000004");
        tslCommander().pressTrigger();
        TestSupport.waitFor(() -> card.getText().toString().equals("E20000000000000000000004"));
        // The access card number alone finds exactly one member, M004.
        screen.findViewById(R.id.btnSearch).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        ListView results = screen.findViewById(R.id.lstResult);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("M004", ((TextView) results.getAdapter().getView(0, null, results)
                .findViewById(R.id.lblColumn1)).getText().toString());

        // The reader popup keeps the power and scan mode for the next start.
        screen.findViewById(R.id.btnOptions).performClick();
        // The options button opens the reader popup as a MenuDialog.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof MenuDialog);
        ((SeekBar) popup.findViewById(R.id.sbPower)).setProgress(5);
        // One click flips the scan mode, and the saved value then reads "false". This matches what
        // RFIDSetup saves after one click of its own toggle.
        popup.findViewById(R.id.tgBtnScanMode).performClick();
        popup.findViewById(R.id.btnSet).performClick();
        DatabaseHelper db = new DatabaseHelper(screen);
        assertEquals("false", db.getValue(DatabaseHelper.SettingKey.ScanMode));
        assertEquals(String.valueOf(tslCommander().getDeviceProperties().getMinimumCarrierPower() + 5),
                db.getValue(DatabaseHelper.SettingKey.PowerLevel));

        // Pressing the reader button again disconnects, and the tag returns to "OFF" once that
        // finishes in the background.
        reader.performClick();
        TestSupport.waitFor(() -> "OFF".equals(reader.getTag()));
    }

    @Test
    public void violationScreenWithTheZebraReaderTypeClosesCleanly() {
        // The setting must be saved before the screen opens, because the screen reads the reader
        // type as it starts.
        MainMenu menu = LoginTest.loginToMainMenu();
        // The type RFIDSetup saves for the Zebra reader: this screen takes it as a TSL reader.
        new DatabaseHelper(menu).setValue(DatabaseHelper.SettingKey.RFIDReader, "5002");
        menu.findViewById(R.id.btnPeopleViolation).performClick();
        // The menu may have started other activities first. The loop skips them until it reaches
        // the PeopleViolation intent.
        Intent started;
        do {
            started = shadowOf(menu).getNextStartedActivity();
        } while (!PeopleViolation.class.getName().equals(started.getComponent().getClassName()));
        // setup runs create, start and resume, so the screen connects its reader as it would on a
        // device.
        ActivityController<PeopleViolation> screen = Robolectric.buildActivity(PeopleViolation.class, started).setup();
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        // Running pause, stop and destroy after back makes the reader teardown run with this
        // reader type. The test passes if none of these steps throws.
        screen.pause().stop().destroy();
    }

    // ---- inspections and incidents ----

    @Test
    public void newInspectionAddsAGroupAndCountsTheViolationsOfAnItem() {
        // A new inspection starts with no safety groups. Groups are added from a dialog that lists
        // all seven.
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnNewInspection).performClick();
        NewInspection screen = TestSupport.next(menu, NewInspection.class);
        ListView groups = screen.findViewById(R.id.lstSafetyGroups);
        assertEquals(0, groups.getAdapter().getCount());

        screen.findViewById(R.id.lblAddSafetyGroup).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertEquals(7, ((ListView) add.findViewById(R.id.lstAddSafetyGroups)).getAdapter().getCount());
        // Saving the add dialog without choosing adds one group, the first in its list.
        add.findViewById(R.id.btnSave).performClick();
        assertFalse(add.isShowing());
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals("Eye & Face Protection", groups.getAdapter().getItem(0));
        // The plus label opens the add dialog again. Its save then adds the next group, so groups
        // are taken in the dialog's order.
        screen.findViewById(R.id.lblPlus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        assertEquals("Sanitation", groups.getAdapter().getItem(1));

        // Opening a group swaps the group list for its checklist.
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.layoutView).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutChecklist).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutSafetyGroup).getVisibility());
        inspectItem(screen);

        // Back leaves the checklist for the group list, and Save then finishes the screen.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSafetyGroup).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutChecklist).getVisibility());
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scheduledInspectionOpensAGroupsChecklistAndCountsTheViolations() {
        // A scheduled inspection arrives with all seven groups already listed, so none are added.
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnScheduledInspection).performClick();
        ScheduledInspection screen = TestSupport.next(menu, ScheduledInspection.class);
        ListView groups = screen.findViewById(R.id.lstSafetyGroups);
        assertEquals(7, groups.getAdapter().getCount());
        // The third group is opened to check that the checklist also opens from a group other than
        // the first.
        groups.getAdapter().getView(2, null, groups).findViewById(R.id.layoutView).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutChecklist).getVisibility());
        inspectItem(screen);

        // Two back presses are needed here: the first closes the checklist, and the second
        // finishes the screen.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSafetyGroup).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newIncidentTakesMembersWithSpokenDescriptionsAndAttachments() {
        // NewIncident is reached the way a user reaches it, from a violation in a new inspection's
        // checklist item. It is then built from the intent that was started for a result.
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnNewInspection).performClick();
        NewInspection inspection = TestSupport.next(menu, NewInspection.class);
        ListView checklist = inspection.findViewById(R.id.lstChecklist);
        checklist.getAdapter().getView(0, null, checklist).findViewById(R.id.layoutView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imgViolation).performClick();
        Intent started = startedForResult(inspection, NewIncident.class.getName()).intent;
        NewIncident screen = Robolectric.buildActivity(NewIncident.class, started).setup().get();

        HorizontalListView members = screen.findViewById(R.id.lstMembers);
        // The strip starts with one tile. Its dialog adds a member, so it shows the member ID
        // field.
        assertEquals(1, members.getAdapter().getCount());
        Dialog dialog = memberDialog(screen, members, 0);
        assertEquals("Add Member", text(dialog, R.id.lblTitle));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutMemberId).getVisibility());

        // Typed text gets its clear button; speech adds a sentence to the field.
        EditText describe = dialog.findViewById(R.id.txtDescribe);
        describe.setText("Leak found. ");
        // The clear button appears as soon as the field holds text.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnClearDescribe).getVisibility());
        dialog.findViewById(R.id.btnSpeakDescribe).performClick();
        Dialog listening = ShadowDialog.getLatestDialog();
        assertNotNull(listening.findViewById(R.id.imgSpeak));
        // Speech is faked by handing the recognizer a result bundle. Only the first candidate,
        // "pipe burst", is used.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("pipe burst", "pipe first")));
        shadowOf(recognizer).triggerOnResults(heard);
        assertFalse(listening.isShowing());
        // The heard phrase is added after the typed text and closed with ". ", which gives "Leak
        // found. " + "pipe burst" + ". ".
        assertEquals("Leak found. pipe burst. ", describe.getText().toString());

        EditText harmed = dialog.findViewById(R.id.txtWhatHarmed);
        dialog.findViewById(R.id.btnSpeakWhatHarmed).performClick();
        // A no-match error shows a retry toast and leaves the field empty.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        TestSupport.waitFor(() -> "Please try again!!".equals(lastToast()));
        assertEquals("", harmed.getText().toString());

        // Clearing empties the field and hides the clear button again.
        dialog.findViewById(R.id.btnClearDescribe).performClick();
        assertEquals("", describe.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnClearDescribe).getVisibility());

        // Attach opens the attachments of the project picked in Productivity, if there is one.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // screens started before are passed over
        }
        // With no Project setting saved, Attach starts nothing.
        dialog.findViewById(R.id.btnAttach).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Once a project ID is saved, Attach opens the attachment view for that project row in the
        // project attachment table.
        new DatabaseHelper(screen).setValue(DatabaseHelper.SettingKey.Project, "1");
        dialog.findViewById(R.id.btnAttach).performClick();
        Intent attachments = shadowOf(screen).getNextStartedActivity();
        assertEquals(AttachmentView.class.getName(), attachments.getComponent().getClassName());
        assertEquals("1", attachments.getStringExtra("ROW_ID"));
        assertEquals("Pr_Project_Attachement", attachments.getStringExtra("TABLE_NAME"));

        // Saving the dialog adds a tile, bringing the strip to two.
        dialog.findViewById(R.id.btnSave).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, members.getAdapter().getCount());
        // The new tile's dialog is titled with its member number and hides the member ID field.
        Dialog second = memberDialog(screen, members, 1);
        assertEquals("Member # 3877", text(second, R.id.lblTitle));
        assertEquals(View.GONE, second.findViewById(R.id.layoutMemberId).getVisibility());
        // Cancel closes this dialog without changing the strip.
        second.findViewById(R.id.btnCancel).performClick();
        assertEquals(2, members.getAdapter().getCount());

        // Saving the incident finishes the screen.
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
    }

    // ---- inspection history ----

    @Test
    public void inspectionHistoryTogglesMemberAndLocationAndPicksFromTheTree() {
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnInspectionHistory).performClick();
        // The history screen opens in member mode: the member ID row is shown and the location row
        // is hidden.
        InspectionHistory screen = TestSupport.next(menu, InspectionHistory.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutMemberId).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutLocation).getVisibility());

        // The location button switches modes and opens the location tree right away, so a node can
        // be picked with no further click.
        screen.findViewById(R.id.btnLocation).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutMemberId).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutLocation).getVisibility());
        pickTreeNode("North Tower Site", "Level 2");
        EditText location = screen.findViewById(R.id.txtLocation);
        assertEquals("Level 2", location.getText().toString());
        // The field shows the node's name and keeps "13" in its tag alongside the text.
        assertEquals("13", location.getTag());

        // Change location reopens the tree, and the new pick replaces the text.
        screen.findViewById(R.id.btnChangeLocation).performClick();
        pickTreeNode("North Tower Site", "Main Gate");
        assertEquals("Main Gate", location.getText().toString());

        // Member mode hides the location row again.
        screen.findViewById(R.id.btnMember).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutMemberId).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutLocation).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    // ---- safety dashboard ----

    @Test
    public void safetyDashboardShowsItsEventsRefreshesAndOpensTheMap() {
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnDashboards).performClick();
        // The safety dashboard is reached through the dashboard menu that the Dashboards button
        // opens.
        menu.dashboardMenu.findViewById(R.id.btnSafetyDashboard).performClick();
        SafetyDashboard screen = TestSupport.next(menu, SafetyDashboard.class);
        ListView events = screen.findViewById(R.id.gridItems);
        // The event list's adapter is set only once loading finishes, so the test waits for it to
        // appear.
        TestSupport.waitFor(() -> events.getAdapter() != null);
        assertEquals(4, events.getAdapter().getCount());
        View first = events.getAdapter().getView(0, null, events);
        // The first event is "New" and the fourth is "Closed", so the status column is read per
        // row.
        assertEquals("ASGCW00510", text(first, R.id.lblColumn01));
        assertEquals("New", text(first, R.id.lblColumn4));
        View fourth = events.getAdapter().getView(3, null, events);
        assertEquals("Closed", text(fourth, R.id.lblColumn4));

        // A tap checks the event; the map button shows its coordinates.
        TextView check = first.findViewById(R.id.lblCheck1);
        // Tapping the row's view checks it and updates the check icon in place.
        first.findViewById(R.id.layoutView).performClick();
        assertEquals(screen.getString(R.string.icon_check_square), check.getText().toString());
        first.findViewById(R.id.btnLocation).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent is a geo URI whose query repeats the same coordinates, with a label in
        // brackets.
        assertEquals("geo:55.284490,16.000000?q=55.284490,16.000000(GPS Coordinates)", map.getData().toString());

        // Refresh asks the server and binds the list again; without the server it keeps the list.
        ListAdapter before = events.getAdapter();
        screen.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> events.getAdapter() != before);
        assertEquals(4, events.getAdapter().getCount());
        // With the server stopped, the next refresh fails.
        server.stop();
        ListAdapter kept = events.getAdapter();
        screen.findViewById(R.id.btnRefresh).performClick();
        // The refresh shows a dialog and closes it when the request ends. The wait ends once the
        // latest dialog exists and is no longer showing.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // A failed refresh keeps the same adapter object rather than binding an empty one.
        assertSame(kept, events.getAdapter());
    }

    // ---- helpers ----

    static PeopleViolation openViolation() {
        // Every call logs in afresh, so each test gets its own menu and screen.
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnPeopleViolation).performClick();
        return TestSupport.next(menu, PeopleViolation.class);
    }

    /** Opens the checklist item's dialog, records two violations through NewIncident, ends with Done. */
    static void inspectItem(Activity screen) {
        // The checklist has seven items. The fourth item is inspected, and the first item is used
        // afterwards for Passed.
        ListView checklist = screen.findViewById(R.id.lstChecklist);
        assertEquals(7, checklist.getAdapter().getCount());
        checklist.getAdapter().getView(3, null, checklist).findViewById(R.id.layoutView).performClick();
        // A fresh item dialog shows Passed and hides the violations area.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutPassed).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutViolations).getVisibility());
        // Each pass starts NewIncident for a result, saves it, and hands its result code back to
        // the screen. The counter should then read 1 after the first pass and 2 after the second.
        for (int count = 1; count <= 2; count++) {
            dialog.findViewById(R.id.imgViolation).performClick();
            ShadowActivity.IntentForResult incident = startedForResult(screen, NewIncident.class.getName());
            NewIncident record = Robolectric.buildActivity(NewIncident.class, incident.intent).setup().get();
            record.findViewById(R.id.btnSave).performClick();
            assertTrue(record.isFinishing());
            // No result data is passed back; the result code alone is handed to the screen.
            shadowOf(screen).receiveResult(incident.intent, shadowOf(record).getResultCode(), null);
            assertEquals(String.valueOf(count), text(dialog, R.id.lblTotalViolations));
        }
        // An incident left without saving is no violation.
        dialog.findViewById(R.id.imgViolation).performClick();
        // A cancelled result is handed back directly, with no incident built, and the counter
        // stays at 2.
        shadowOf(screen).receiveResult(startedForResult(screen, NewIncident.class.getName()).intent, Activity.RESULT_CANCELED, null);
        assertEquals("2", text(dialog, R.id.lblTotalViolations));
        // Once the item has violations, Passed is hidden and Done is shown instead.
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutPassed).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutDone).getVisibility());
        ListView violations = dialog.findViewById(R.id.lstViolations);
        assertEquals(2, violations.getAdapter().getCount());
        // Violations are listed by number, so the second is "Violation 2".
        assertEquals("Violation 2", violations.getAdapter().getItem(1));
        dialog.findViewById(R.id.imgDone).performClick();
        assertFalse(dialog.isShowing());

        // Passed closes the dialog of another item.
        checklist.getAdapter().getView(0, null, checklist).findViewById(R.id.layoutView).performClick();
        Dialog next = ShadowDialog.getLatestDialog();
        // The other item opens a new dialog rather than reusing the closed one.
        assertTrue(next != dialog && next.isShowing());
        next.findViewById(R.id.imgPassed).performClick();
        assertFalse(next.isShowing());
    }

    /** Taps the member tile of NewIncident and returns the dialog it opens. */
    static Dialog memberDialog(NewIncident screen, HorizontalListView members, int position) {
        // Clicks the tile's image rather than the whole tile, because the image carries the click
        // listener that opens the dialog.
        members.getAdapter().getView(position, null, members).findViewById(R.id.imgItem).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
