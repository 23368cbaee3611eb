/*
 * Drives the people screens end to end under Robolectric: adding a member with photos and access
 * cards, My Team, Mass Update, both person enquiries and the subcontractor views. Each test logs
 * in through LoginTest, opens a screen from MainMenu, works it through its views and dialogs, and
 * checks toasts, labels and list counts. Several tests then post straight to the server the app is
 * set to, to confirm what a save stored. The static helpers at the end find dialogs, rows and
 * labels by text and wait on state through TestSupport.waitFor, so they can be used from other
 * screens' tests.
 */
package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.AssignedPersonRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.WebService;
import com.valtarex.sync.sharedRespository;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Hashtable;

import pl.polidea.treeview.TreeViewList;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * Server fixture held as a JUnit rule for each test; tests reshape its data with useData or
     * stop it to make the app's calls fail.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Runs before each test: file-provider state left by an earlier test is cleared, and camera
     * permission is granted so photo and camera-scan flows need no prompt.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.clearFileProviderCache();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // The property is cleared after each test so reader tag data set in one test does not
        // reach the next.
        System.clearProperty("reader.tags.file");
    }

    /**
     * Fills a Subcontractor Staff member with every kind of field, two photos and attributes,
     * saves, then reads the member back from the server by id and by each attribute value. A
     * second Save must update the same record, and New must reset the form.
     */
    @Test
    public void addPersonSavesANewMemberWithAPhoto() throws Exception {
        AddPerson screen = openAddPerson();
        fillRequired(screen, "Maria", "Lopez");
        pickSpinner(screen.findViewById(R.id.spTitle), "Electrician");
        pickSpinner(screen.findViewById(R.id.spMemberTrade), "Electrical");
        pickSpinner(screen.findViewById(R.id.spSubcontractor), "Bright Electric LLC");
        touch(screen.findViewById(R.id.txtReportsTo));
        pickManager("Ravi Kumar");
        assertEquals("Ravi Kumar", text(screen, R.id.txtReportsTo));
        touch(screen.findViewById(R.id.txtMeals));
        pickInList("Lunch");
        assertEquals("1 meal selected", text(screen, R.id.txtMeals));
        touch(screen.findViewById(R.id.txtDateJoined));
        pickDay("15");
        // The date label is only checked for the picked day, because the month and year shown
        // depend on the current calendar month.
        assertTrue(text(screen, R.id.txtDateJoined).startsWith("15/"));

        // The category's attributes, on the Details tab.
        screen.tabHost.setCurrentTab(1);
        // The Details tab holds one row per attribute of the picked category; Subcontractor Staff
        // is expected to bring three, and rows 0 and 2 get a picked value and a typed value.
        LinearLayout attributes = screen.findViewById(R.id.layoutAttributes);
        assertEquals(3, attributes.getChildCount());
        pickSpinner(attributes.getChildAt(0).findViewById(R.id.spAttributeValues), "O-");
        ((EditText) attributes.getChildAt(2).findViewById(R.id.txtAttributeValue)).setText("+971 50 555 1234");
        screen.tabHost.setCurrentTab(0);

        // Two photos, one from the gallery and one from the camera, each cropped.
        addPhoto(screen, false);
        // One photo comes from the gallery (false) and one from the camera (true), and each goes
        // through the crop step inside addPhoto.
        addPhoto(screen, true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutImages).getVisibility());

        screen.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved successfully".equals(lastToast()));
        // With the default server data the server numbers members, so the saved member gets the
        // next id, M009, and the id field is locked.
        assertEquals("M009", text(screen, R.id.txtMemberId));
        assertFalse(screen.findViewById(R.id.txtMemberId).isEnabled());
        // Access cards can only be added once the member exists, so the card button appears only
        // after the first save; the photo strip is hidden at the same time.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAddCardID).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutImages).getVisibility());

        String found = post(screen, "/api/MemberMaster/SearchMember/", "{\"ItemId\":\"M009\"}");
        assertTrue(found, found.contains("\"FirstName\":\"Maria\"") && found.contains("\"ItemTypeName\":\"Subcontractor Staff\""));
        assertTrue(found, found.contains("\"ImageSource\":\"/Uploads/Members/9/"));
        // The attribute search names the attribute by ItemSpecificationTypeID and its value as a
        // string; both searches must return the new member, showing each attribute value was
        // stored.
        found = post(screen, "/api/MemberMaster/SearchMember/", "{\"ItemSpecificationTypeID\":1,\"ItemSpecificationValueString\":\"O-\"}");
        assertTrue(found, found.contains("\"ItemId\":\"M009\""));
        found = post(screen, "/api/MemberMaster/SearchMember/", "{\"ItemSpecificationTypeID\":3,\"ItemSpecificationValueString\":\"+971 50 555 1234\"}");
        assertTrue(found, found.contains("\"ItemId\":\"M009\""));
        String staff = post(screen, "/api/SubContractor/GetStaffList/", "{\"SubcontractorRowId\":1}");
        // Splitting on the member's upload folder gives one more part than there are occurrences:
        // two photo paths in the staff list give 3 parts.
        assertEquals(staff, 3, staff.split("/Uploads/Members/9/").length);

        // Saving again updates the same member; New starts an empty form.
        ((EditText) screen.findViewById(R.id.txtLastName)).setText("Lopez Diaz");
        // The toast history is reset so the wait below can only be satisfied by the second save,
        // not the first one's toast.
        ShadowToast.reset();
        screen.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved successfully".equals(lastToast()));
        found = post(screen, "/api/MemberMaster/SearchMember/", "{\"FirstName\":\"Maria\"}");
        // One "RowId" in the answer splits it into 2 parts, so exactly one Maria exists: the
        // second Save updated the record instead of creating another.
        assertTrue(found, found.contains("\"LastName\":\"Lopez Diaz\"") && found.split("\"RowId\"").length == 2);
        screen.findViewById(R.id.btnNew).performClick();
        assertEquals("", text(screen, R.id.txtFirstName));
        assertEquals("Select", text(screen, R.id.txtMemberCategory));
        assertEquals(View.GONE, screen.findViewById(R.id.btnAddCardID).getVisibility());
    }

    /**
     * A gallery image that needs read permission must trigger the permission request and be
     * cropped once it is granted; the steps live in AttachmentTest.
     */
    @Test
    public void addPersonAsksForTheReadPermissionAPickedImageNeedsAndCropsItOnceGranted() throws Exception {
        AttachmentTest.pickNeedingReadPermission(openAddPerson());
    }

    @Test
    public void addPersonChecksTheFormInOrderAndShowsTheServersRefusal() throws Exception {
        // A server that does not number members: the member id is typed.
        server.useData("\"autoNumberMember\": true", "\"autoNumberMember\": false");

        // Each Save below is refused by the first rule still unmet, so the expected toasts follow
        // the order Member ID, Assigned Site, Category, First Name, Last Name, Shifts.
        AddPerson screen = openAddPerson();
        View save = screen.findViewById(R.id.btnSave);
        // Without server numbering the member-id row is shown and the id is required before
        // anything else.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutMemberId).getVisibility());
        save.performClick();
        assertEquals("Member ID is required", lastToast());
        ((EditText) screen.findViewById(R.id.txtMemberId)).setText("M001");
        save.performClick();
        assertEquals("Please select Assigned Site", lastToast());
        pickSpinner(screen.findViewById(R.id.spAssignedLocation), "North Tower Site");
        save.performClick();
        assertEquals("Please select Category", lastToast());
        // Picking "Select" again takes the site back off.
        pickSpinner(screen.findViewById(R.id.spAssignedLocation), "Select");
        save.performClick();
        assertEquals("Please select Assigned Site", lastToast());
        pickSpinner(screen.findViewById(R.id.spAssignedLocation), "North Tower Site");
        // The category is picked from a tree: the parent node first, then the child.
        touch(screen.findViewById(R.id.txtMemberCategory));
        pickTreeNode("Employees", "Labour");
        save.performClick();
        assertEquals("Please enter First Name", lastToast());
        ((EditText) screen.findViewById(R.id.txtFirstName)).setText("Maria");
        save.performClick();
        assertEquals("Please enter Last Name", lastToast());
        ((EditText) screen.findViewById(R.id.txtLastName)).setText("Lopez");
        save.performClick();
        assertEquals("Please select Shifts", lastToast());
        touch(screen.findViewById(R.id.txtShifts));
        pickInList("Day", "Night");
        assertEquals("2 shifts selected", text(screen, R.id.txtShifts));

        save.performClick();
        // Every form check passes here, so the refusal comes from the server: M001 already belongs
        // to a member in the server data.
        TestSupport.waitFor(() -> "Member ID M001 is already in use.".equals(lastToast()));
        ((EditText) screen.findViewById(R.id.txtMemberId)).setText("C-100");
        save.performClick();
        TestSupport.waitFor(() -> "Saved successfully".equals(lastToast()));
        assertEquals("C-100", text(screen, R.id.txtMemberId));
    }

    /**
     * Stops the server before the screen opens, so loading the form's lists fails and the screen
     * must close itself with the invalid-response toast.
     */
    @Test
    public void addPersonClosesWhenItsListsDoNotLoad() {
        MainMenu menu = LoginTest.loginToMainMenu();
        server.stop();
        menu.findViewById(R.id.btnAddPerson).performClick();
        AddPerson failed = TestSupport.next(menu, AddPerson.class);
        TestSupport.waitFor(failed::isFinishing);
        assertEquals(failed.getString(R.string.invalid_server_response), lastToast());
    }

    /**
     * With unsaved input, Clear and Back each ask first; Yes on Clear empties the form, and Cancel
     * on the Save-changes dialog leaves without saving.
     */
    @Test
    public void addPersonAsksBeforeClearingOrLeavingWithChanges() {
        AddPerson screen = openAddPerson();
        touch(screen.findViewById(R.id.txtMemberCategory));
        pickTreeNode("Subcontractor Staff");
        ((EditText) screen.findViewById(R.id.txtFirstName)).setText("Maria");

        screen.findViewById(R.id.btnClear).performClick();
        confirm("Are you sure?", "Yes");
        assertEquals("", text(screen, R.id.txtFirstName));
        assertEquals("Select", text(screen, R.id.txtMemberCategory));

        touch(screen.findViewById(R.id.txtMemberCategory));
        pickTreeNode("Subcontractor Staff");
        screen.onBackPressed();
        // The screen must stay open until the Save-changes dialog is answered.
        assertFalse(screen.isFinishing());
        confirm("Save changes", "Cancel");
        assertTrue(screen.isFinishing());
    }

    /**
     * Covers every way a card is entered for a saved member: two reader reads that confirm each
     * other, typing, and a camera scan. It then deletes one card from the list.
     */
    @Test
    public void accessCardsAreAddedTypedScannedOrReadTwiceAndDeleted() throws Exception {
        AddPerson screen = openAddPerson();
        fillRequired(screen, "Maria", "Lopez");
        screen.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved successfully".equals(lastToast()));

        // Read twice with the reader: the second read confirms the first.
        connectTslReader(screen);
        Dialog open = openCards(screen);
        // The card-list title is hidden while the member has no cards and appears after the first
        // one is saved.
        assertEquals(View.GONE, open.findViewById(R.id.layoutAccessCardTitle).getVisibility());
        pickSpinner(open.findViewById(R.id.spSafetyGear), "Access Card");
        // The reader's next answer is queued as a tag line; pressing the trigger makes the
        // connected reader deliver it.
        readerField("tag E2000000000000000000AA01");
        tslCommander().pressTrigger();
        // The first read only fills the tag field and opens the confirmation dialog; nothing is
        // saved until a second read confirms it.
        TestSupport.waitFor(() -> "E2000000000000000000AA01".equals(text(open, R.id.txtTagID))
                && screen.confirmDialog != null && screen.confirmDialog.isShowing());
        tslCommander().pressTrigger();
        TestSupport.waitFor(() -> "Saved successfully".equals(lastToast()));
        ListView first = open.findViewById(R.id.lstTags);
        TestSupport.waitFor(() -> first.getAdapter() != null && first.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, open.findViewById(R.id.layoutAccessCardTitle).getVisibility());
        assertEquals("", text(open, R.id.txtTagID));
        open.findViewById(R.id.btnCancel).performClick();

        // Typed.
        Dialog cards = openCards(screen);
        pickSpinner(cards.findViewById(R.id.spSafetyGear), "Helmet Tag");
        ((EditText) cards.findViewById(R.id.txtTagID)).setText("e2000000000000000000aa02");
        ShadowToast.reset();
        cards.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved successfully".equals(lastToast()));

        // Scanned with the camera.
        cards = openCards(screen);
        pickSpinner(cards.findViewById(R.id.spSafetyGear), "Wristband");
        cameraScan(screen, cards.findViewById(R.id.btnScanAccessCardID), "E2000000000000000000AA03");
        assertEquals("E2000000000000000000AA03", text(cards, R.id.txtTagID));
        ShadowToast.reset();
        cards.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved successfully".equals(lastToast()));

        cards = openCards(screen);
        ListView tags = cards.findViewById(R.id.lstTags);
        // Reopening the dialog lists all three cards: the read one, the typed one and the scanned
        // one.
        assertEquals(3, tags.getAdapter().getCount());
        TestSupport.waitFor(() -> rowWithText(tags, "E2000000000000000000AA02") != null);

        // Swiped open and deleted.
        View row = rowWithText(tags, "E2000000000000000000AA01");
        // The row's action label opens the swiped row, which reveals its delete label; deleting
        // still asks for confirmation.
        row.findViewById(R.id.lblAction).performClick();
        row.findViewById(R.id.lblDelete).performClick();
        ShadowToast.reset();
        confirm("Are you sure?", "Yes");
        TestSupport.waitFor(() -> "Deleted successfully".equals(lastToast()));
        TestSupport.waitFor(() -> tags.getAdapter().getCount() == 2 && rowWithText(tags, "E2000000000000000000AA01") == null);
    }

    /**
     * Card entry refusals, in order: no safety gear, no tag id, a tag another member holds, two
     * reads that differ and a typed confirmation that differs.
     */
    @Test
    public void accessCardChecksAndRefusals() throws Exception {
        AddPerson screen = openAddPerson();
        fillRequired(screen, "Maria", "Lopez");
        screen.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved successfully".equals(lastToast()));

        Dialog cards = openCards(screen);
        ((EditText) cards.findViewById(R.id.txtTagID)).setText("E2000000000000000000AA01");
        cards.findViewById(R.id.btnSave).performClick();
        assertEquals("Select safety gear!", lastToast());
        // A missing safety gear both shows the toast and closes the card dialog, which is why a
        // new one is opened before each later case.
        assertFalse(cards.isShowing());

        cards = openCards(screen);
        pickSpinner(cards.findViewById(R.id.spSafetyGear), "Helmet Tag");
        cards.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter / Scan Tag ID!", lastToast());

        // A tag another member holds.
        cards = openCards(screen);
        pickSpinner(cards.findViewById(R.id.spSafetyGear), "Helmet Tag");
        ((EditText) cards.findViewById(R.id.txtTagID)).setText("E20000000000000000000001");
        cards.findViewById(R.id.btnSave).performClick();
        // Only the start of the toast is checked; the server's refusal names the member who holds
        // the tag.
        TestSupport.waitFor(() -> lastToast().startsWith("Tag ID E20000000000000000000001 is already assigned to Omar Haddad"));

        // Two reads of different tags, then a typed confirmation that differs.
        connectTslReader(screen);
        Dialog open = openCards(screen);
        pickSpinner(open.findViewById(R.id.spSafetyGear), "Helmet Tag");
        readerField("tag E2000000000000000000AA05");
        tslCommander().pressTrigger();
        TestSupport.waitFor(() -> screen.confirmDialog != null && screen.confirmDialog.isShowing());
        readerField("tag E2000000000000000000AA06");
        tslCommander().pressTrigger();
        // Reads AA05 then AA06 do not match, so nothing is saved and the confirmation dialog stays
        // open.
        TestSupport.waitFor(() -> "Tag IDs does not match".equals(lastToast()));
        assertTrue(screen.confirmDialog.isShowing());
        ((EditText) screen.confirmDialog.findViewById(R.id.txtTagID)).setText("E2000000000000000000AA07");
        screen.confirmDialog.findViewById(R.id.btnSave).performClick();
        assertEquals("Tag IDs does not match", lastToast());
        // A typed confirmation that differs is refused and its field emptied, so the next attempt
        // starts blank.
        assertEquals("", text(screen.confirmDialog, R.id.txtTagID));
        screen.confirmDialog.findViewById(R.id.btnCancel).performClick();
        // Cancelling the confirmation also empties the tag field of the card dialog underneath.
        assertEquals("", text(open, R.id.txtTagID));
    }

    /**
     * Checks the foreman's team totals and group tree, opens a member's movements for the day,
     * then moves the one present member to another manager from the Present tab.
     */
    @Test
    public void myTeamShowsTheForemansTeamAndMovesCheckedMembersToAnotherManager() {
        MyTeam screen = openMyTeam();
        ListView all = screen.findViewById(R.id.lstAll);
        // The totals labels carry their title and count in one text with a line break, e.g. 3
        // listed members split into 1 present and 2 absent.
        assertEquals("List\n 3 ", screen.lblTotal1.getText().toString());
        assertEquals("Present\n 1 ", screen.lblTotal2.getText().toString());
        assertEquals("Absent\n 2 ", screen.lblTotal3.getText().toString());

        // Group: the members under the foreman; a present one shows the movements of the day.
        TreeViewList tree = screen.findViewById(R.id.treeList);
        TestSupport.waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() == 3);
        View ali = shownRow(tree, "Ali Hassan ( M004 )").findViewById(R.id.lblColumn1);
        ((View) ali.getParent().getParent()).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lstDetail) != null);
        ListView movements = ShadowDialog.getLatestDialog().findViewById(R.id.lstDetail);
        assertEquals(4, movements.getAdapter().getCount());
        shownRow(movements, "Level 1 - Zone A");
        ShadowDialog.getLatestDialog().dismiss();

        // Present tab: the one present member; check it and move it to Omar Haddad.
        screen.tabHost.setCurrentTab(2);
        ListView present = screen.findViewById(R.id.lstPresent);
        shownRow(present, "Ali Hassan ( M004 )").findViewById(R.id.lblCheck1).performClick();
        assertEquals("1", text(screen, R.id.lblTotalSelected2));
        screen.findViewById(R.id.btnReportsTo).performClick();
        // Typing "oma" makes the manager picker search the server, which must narrow the list to
        // one row before Omar Haddad is picked.
        pickManager("oma", "Omar Haddad");
        TestSupport.waitFor(() -> "Update Successfull".equals(lastToast()));
        // After the move the member no longer reports to the foreman, so All drops from 3 to 2,
        // Present from 1 to 0, the empty-list message shows and the selection resets.
        TestSupport.waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2);
        assertEquals("Present\n 0 ", screen.lblTotal2.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lblMessagePresent).getVisibility());
        assertEquals("0", text(screen, R.id.lblTotalSelected2));
    }

    /**
     * Reports To needs checked members; Check All and Clear set and reset the count. A member
     * moved to the foreman by a direct server call appears only after Refresh.
     */
    @Test
    public void myTeamNeedsCheckedMembersAndClearsAndRefreshes() {
        MyTeam screen = openMyTeam();
        ListView all = screen.findViewById(R.id.lstAll);

        // Tab 1 is All, whose counters end in 1.
        screen.tabHost.setCurrentTab(1);
        screen.findViewById(R.id.btnReportsTo).performClick();
        assertEquals("Please select some members first", lastToast());

        screen.findViewById(R.id.lblCheckAll1).performClick();
        assertEquals("3", text(screen, R.id.lblTotalSelected1));
        screen.findViewById(R.id.btnClear).performClick();
        assertEquals("0", text(screen, R.id.lblTotalSelected1));

        // A member reporting to the foreman elsewhere shows after a refresh.
        String answer = post(screen, "/api/MassUpdate/Update/", "{\"ItemRowId\":[8],\"ManagerId\":\"3\"}");
        assertTrue(answer, answer.contains("\"status\":200"));
        screen.findViewById(R.id.lblRefresh).performClick();
        TestSupport.waitFor(() -> all.getAdapter().getCount() == 4);
        shownRow(all, "Chen Wei ( M008 )");
    }

    /**
     * Searches by category, attribute and location, checks one result, then updates its status,
     * grade and foreman. The server's copy of the member is read back afterwards.
     */
    @Test
    public void massUpdateFindsMembersBySearchAndUpdatesThem() {
        MassUpdate screen = openMassUpdate();
        screen.findViewById(R.id.btnSearchPeople).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewSearch).getVisibility());
        touch(screen.findViewById(R.id.txtMemberCategory));
        pickTreeNode("Employees", "Labour");
        pickBloodGroup(screen, "O+");
        touch(screen.findViewById(R.id.txtCurrentLocation));
        pickTreeNode("North Tower Site", "Level 1");
        assertEquals("Level 1", text(screen, R.id.txtCurrentLocation));
        // Clearing the category drops its attribute too, and the search runs on the location alone.
        screen.findViewById(R.id.btnClearMemberCategory).performClick();
        screen.findViewById(R.id.btnSearch).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        assertEquals("3", text(screen, R.id.lblTotalFound));
        // Back from the results returns to the search form, where category and attribute are
        // picked again; with Level 1 still set, the search narrows to M004 only.
        screen.onBackPressed();
        touch(screen.findViewById(R.id.txtMemberCategory));
        pickTreeNode("Employees", "Labour");
        pickBloodGroup(screen, "O+");
        screen.findViewById(R.id.btnSearch).performClick();

        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        assertEquals("1", text(screen, R.id.lblTotalFound));
        ListView results = screen.findViewById(R.id.lstResult);
        shownRow(results, "M004");
        screen.findViewById(R.id.lblCheckAll).performClick();
        assertEquals("1", text(screen, R.id.lblTotalSelected));
        screen.findViewById(R.id.btnContinue).performClick();
        Spinner status = screen.findViewById(R.id.spUpdateStatus);
        // The status spinner is filled when the update form opens; the wait expects four entries.
        TestSupport.waitFor(() -> status.getAdapter() != null && status.getAdapter().getCount() == 4);
        assertEquals("1", text(screen, R.id.lblTotalToUpdate));
        pickSpinner(status, "On Leave");
        pickSpinner(screen.findViewById(R.id.spUpdateMemberGrade), "Grade A");
        touch(screen.findViewById(R.id.txtUpdateForeman));
        pickManager("Omar Haddad");
        screen.findViewById(R.id.btnUpdate).performClick();
        TestSupport.waitFor(() -> "Update Successfull".equals(lastToast()));

        String found = post(screen, "/api/MemberMaster/SearchMember/", "{\"ItemId\":\"M004\"}");
        // The stored member must carry the status and grade picked in the form, read back as
        // ItemStatusId 2 and GradeRowId 1.
        assertTrue(found, found.contains("\"ItemStatusId\":2") && found.contains("\"GradeRowId\":1"));
        // M004 must still be found by its own tag id after the update.
        String team = post(screen, "/api/MemberMaster/SearchMember/", "{\"TagID\":[\"E20000000000000000000004\"]}");
        assertTrue(team, team.contains("\"ItemId\":\"M004\""));
    }

    /**
     * Finds members by reader tags, by reader barcodes and by a BLE beacon. A repeated barcode is
     * refused and does not raise the count.
     */
    @Test
    public void massUpdateFindsMembersByReaderBarcodeAndBleScans() throws Exception {
        // A member whose card is a BLE beacon.
        MassUpdate screen = openMassUpdate();
        // Gives member row 5 a card whose id is the beacon address below without its colons, so
        // the BLE scan can find that member.
        String answer = post(screen, "/api/MemberAccessCard/Create/", "{\"AccessCard\":\"A1B2C3D4E5F6\",\"Gear\":\"3\",\"ItemRowId\":5}");
        assertTrue(answer, answer.contains("\"status\":200"));

        screen.findViewById(R.id.btnScanPeople).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewScan).getVisibility());
        connectTslReader(screen);
        // Queues two tag answers and one barcode answer: a trigger press reads the two tags (count
        // 2), and a double press reads the barcode (count 3).
        readerField("tag E20000000000000000000003", "tag E20000000000000000000004", "barcode E20000000000000000000006");
        tslCommander().pressTrigger();
        TestSupport.waitFor(() -> "2".equals(text(screen, R.id.lblScannedValue)));
        tslCommander().doublePressTrigger();
        TestSupport.waitFor(() -> "3".equals(text(screen, R.id.lblScannedValue)));
        // A second double press reads the same barcode again, so it is refused and the count stays
        // 3.
        tslCommander().doublePressTrigger();
        TestSupport.waitFor(() -> "This barcode has already been scanned before".equals(lastToast()));
        assertEquals("3", text(screen, R.id.lblScannedValue));

        // The BLE scan adds the device and looks the members up at once.
        bleScan(screen, "A1:B2:C3:D4:E5:F6");
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        assertEquals("4", text(screen, R.id.lblTotalFound));
        shownRow(screen.findViewById(R.id.lstResult), "M005");
    }

    /**
     * Walks the refusals and navigation of Mass Update: Process with no scans, clearing scans, a
     * search without a match, Continue with no selection, and a foreman the server refuses. Back
     * then steps through the views.
     */
    @Test
    public void massUpdateChecksAndShowsTheServersValidation() {
        MassUpdate screen = openMassUpdate();
        screen.findViewById(R.id.btnScanPeople).performClick();
        screen.findViewById(R.id.btnProcess).performClick();
        assertEquals("Please scan some members first", lastToast());
        // A barcode typed by a keyboard scanner; clearing the scans asks first.
        ((EditText) screen.findViewById(R.id.txtBarcode)).setText("E20000000000000000000003");
        TestSupport.waitFor(() -> "1".equals(text(screen, R.id.lblScannedValue)));
        screen.findViewById(R.id.btnClear).performClick();
        confirm("Are you sure?", "Yes");
        // After clearing, the count label is hidden and the title returns to the scan prompt.
        assertEquals(View.GONE, screen.findViewById(R.id.lblScannedValue).getVisibility());
        assertEquals(screen.getString(R.string.PleaseScan), text(screen, R.id.lblScannedTitle));
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewAction).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewScan).getVisibility());

        // Search by a scanned member id.
        screen.findViewById(R.id.btnSearchPeople).performClick();
        ((EditText) screen.findViewById(R.id.txtLastName)).setText("Nobody");
        screen.findViewById(R.id.btnSearch).performClick();
        TestSupport.waitFor(() -> "No match was found".equals(lastToast()));
        cameraScan(screen, screen.findViewById(R.id.btnScanMemberID), "M003");
        // A scanned member id replaces the typed search fields and runs the search at once,
        // finding only M003.
        assertEquals("", text(screen, R.id.txtLastName));
        TestSupport.waitFor(() -> screen.findViewById(R.id.viewResults).getVisibility() == View.VISIBLE);
        assertEquals("1", text(screen, R.id.lblTotalFound));

        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals("Please select some members first", lastToast());
        // Tapping a result row toggles its check, like the row's check label.
        shownRow(screen.findViewById(R.id.lstResult), "M003").performClick();
        assertEquals("1", text(screen, R.id.lblTotalSelected));
        screen.findViewById(R.id.btnClearSelection).performClick();
        confirm("Are you sure?", "Yes");
        assertEquals("0", text(screen, R.id.lblTotalSelected));
        shownRow(screen.findViewById(R.id.lstResult), "M003").performClick();

        // Ravi Kumar cannot report to himself: the server refuses.
        screen.findViewById(R.id.btnContinue).performClick();
        Spinner status = screen.findViewById(R.id.spUpdateStatus);
        TestSupport.waitFor(() -> status.getAdapter() != null);
        touch(screen.findViewById(R.id.txtUpdateForeman));
        pickManager("Ravi Kumar");
        screen.findViewById(R.id.btnUpdate).performClick();
        // The server refuses making a member report to themselves; the message shows the picked
        // member is M003.
        TestSupport.waitFor(() -> "Ravi Kumar cannot report to themselves.".equals(lastToast()));

        // Back goes from the update form to the results, and on to the search.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewResults).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewUpdate).getVisibility());
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewSearch).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewResults).getVisibility());
    }

    /**
     * Online enquiry: MainMenu opens the reader setup first, where the reader is connected through
     * the device-list picker before Save opens PersonEnquiry. Read and typed codes are looked up
     * on the server, and a member's details show the code that found him and the day's movements.
     */
    @Test
    public void personEnquiryOnlineFindsTheReadTagsOnTheServerWithDetailsAndMovements() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        // The device is given the BLE feature before any enquiry screen is opened.
        shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // Online, the reader is connected in the reader setup that MainMenu opens first.
        menu.findViewById(R.id.btnPersonEnquiry).performClick();
        RFIDSetup setup = TestSupport.next(menu, RFIDSetup.class);
        setup.findViewById(R.id.btnConnect).performClick();
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        // Answers the device picker as if a reader address had been chosen; the setup screen then
        // connects to it.
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(com.uk.tsl.rfid.DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:AA:BB:CC"));
        TestSupport.waitFor(() -> tslCommander().isConnected());
        setup.findViewById(R.id.btnSave).performClick();
        PersonEnquiry screen = TestSupport.next(setup, PersonEnquiry.class);
        GridView members = screen.findViewById(R.id.gdMembers);

        // Two known tags and one that nobody holds.
        readerField("tag E20000000000000000000004", "tag E20000000000000000000099", "tag E20000000000000000000006");
        tslCommander().pressTrigger();
        // All three read codes are counted as captured, but only the two codes that belong to
        // members count as scanned and appear in the grid.
        TestSupport.waitFor(() -> screen.AllCaptured == 3 && members.getChildCount() == 2);
        assertEquals("2", text(screen, R.id.lblTotalScanned));
        assertTrue(hasText(members, "Ali Hassan") && hasText(members, "Peter Okafor"));
        // A typed barcode is looked up too; one read before is not.
        ((TextView) screen.findViewById(R.id.txtBarcode)).setText("e20000000000000000000003");
        TestSupport.waitFor(() -> "3".equals(text(screen, R.id.lblTotalScanned)) && hasText(members, "Ravi Kumar"));
        ((TextView) screen.findViewById(R.id.txtBarcode)).setText("E20000000000000000000003");
        TestSupport.waitFor(() -> "This barcode has already been scanned before".equals(lastToast()));

        // Ali's details, with the code that found him and where he has moved today.
        rowWithText(members, "Ali Hassan").performClick();
        TestSupport.waitFor(() -> dialogWith(R.id.lstMovements) != null);
        Dialog details = dialogWith(R.id.lstMovements);
        // The details dialog shows the member id, the tag id that found him and his last location.
        assertEquals("M004", text(details, R.id.lblID));
        assertEquals("E20000000000000000000004", text(details, R.id.lblTagId));
        assertEquals("Level 1 - Zone A", text(details, R.id.lblLocation));
        ListView movements = details.findViewById(R.id.lstMovements);
        assertEquals(2, movements.getAdapter().getCount());
        // Row 0 of the movements is taken as the latest: from Site Office (column 3) to Level 1 -
        // Zone A (column 4), matching the location above.
        View last = movements.getAdapter().getView(0, null, movements);
        assertEquals("Site Office", text(last, R.id.lblColumn3));
        assertEquals("Level 1 - Zone A", text(last, R.id.lblColumn4));
    }

    /**
     * Offline enquiry: the members are stored locally and SyncMode is set to false, so MainMenu
     * opens PersonEnquiryOffline without the reader setup. Camera scans, typed codes and a BLE
     * device are matched against the local data.
     */
    @Test
    public void personEnquiryOfflineShowsWhoHoldsTheScannedCodesFromTheLocalData() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        storeLocally(member(4L, "M004", "Ali Hassan", "E20000000000000000000004"),
                member(6L, "M006", "Peter Okafor", "E20000000000000000000006", "E20000000000000000000009"),
                member(5L, "M005", "John Mensah", "A1B2C3D4E5F6"));
        // SyncMode "false" is what sends the enquiry button to the offline screen.
        new DatabaseHelper(menu).setValue(DatabaseHelper.SettingKey.SyncMode, "false");
        shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The beep (assets/beep.mp3) plays as a sound of 0.1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        // Offline, the enquiry opens at once.
        menu.findViewById(R.id.btnPersonEnquiry).performClick();
        PersonEnquiryOffline screen = TestSupport.next(menu, PersonEnquiryOffline.class);
        GridView members = screen.findViewById(R.id.gdMembers);

        // E20000000000000000000009 is Peter Okafor's second tag, so a member holding several tags
        // is found by any of them.
        cameraScan(screen, screen.findViewById(R.id.btnScanBarcode), "E20000000000000000000009");
        TestSupport.waitFor(() -> "1".equals(text(screen, R.id.lblTotalScanned)));
        ((TextView) screen.findViewById(R.id.txtBarcode)).setText("e20000000000000000000004");
        TestSupport.waitFor(() -> "2".equals(text(screen, R.id.lblTotalScanned)));
        ((TextView) screen.findViewById(R.id.txtBarcode)).setText("E20000000000000000000004");
        TestSupport.waitFor(() -> "This barcode has already been scanned before".equals(lastToast()));
        assertEquals("2", text(screen, R.id.lblTotalScanned));
        TestSupport.waitFor(() -> members.getChildCount() == 2);
        // Two scanned codes, two members: the repeat of Ali's tag adds no card to the grid.
        assertTrue(hasText(members, "Peter Okafor") && hasText(members, "Ali Hassan"));

        // A BLE tag nearby.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and location permission granted before the BLE scan is started.
        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.findViewById(R.id.btnScanBle).performClick();
        // The button's tag holds what the next press does: Stop while scanning, Start after.
        assertEquals("Stop", screen.findViewById(R.id.btnScanBle).getTag());
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(adapter.getRemoteDevice("A1:B2:C3:D4:E5:F6"), -60, new byte[0]);
        TestSupport.waitFor(() -> "3".equals(text(screen, R.id.lblTotalScanned)));
        screen.findViewById(R.id.btnScanBle).performClick();
        assertEquals("Start", screen.findViewById(R.id.btnScanBle).getTag());

        // Clearing asks first.
        screen.findViewById(R.id.btnClear).performClick();
        confirm("Are you sure?", "Yes");
        // Yes on the clear confirmation resets the scanned count to 0.
        assertEquals("0", text(screen, R.id.lblTotalScanned));

        // A barcode scanned with the camera.
        cameraScan(screen, screen.findViewById(R.id.btnScanBarcode), "e20000000000000000000006");
        TestSupport.waitFor(() -> "1".equals(text(screen, R.id.lblTotalScanned)));
        // After the clear only the new scan counts, so the grid holds Peter Okafor alone.
        TestSupport.waitFor(() -> members.getChildCount() == 1 && hasText(members, "Peter Okafor"));
    }

    /**
     * Picks a subcontractor from the list dialog and checks its view: one project, one staff
     * member behind the Staff tab, and the project's work packages in a second dialog.
     */
    @Test
    public void subcontractorsOpenFromTheLocalListWithProjectsStaffAndWorkPackages() {
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnSubContractors).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lstItems) != null);
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals("Subcontractors", text(list, R.id.lblTitle));
        View row = shownRow(list.findViewById(R.id.lstItems), "Bright Electric LLC");
        // Opening a row closes the list dialog and starts the view with the row id of Bright
        // Electric LLC, "1", as an intent extra.
        row.findViewById(R.id.layoutView).performClick();
        assertFalse(list.isShowing());

        SubContractorsView screen = TestSupport.next(menu, SubContractorsView.class);
        assertEquals("1", screen.getIntent().getStringExtra("ROW_ID"));
        ListView projects = screen.findViewById(R.id.lstProjects);
        TestSupport.waitFor(() -> projects.getAdapter() != null);
        assertEquals(1, projects.getAdapter().getCount());
        View project = shownRow(projects, "North Tower MEP");

        // The Staff and Projects labels act as tabs: each shows its own list and hides the other.
        screen.findViewById(R.id.lblStaff).performClick();
        ListView staff = screen.findViewById(R.id.lstStaff);
        assertEquals(View.VISIBLE, staff.getVisibility());
        assertEquals(View.GONE, projects.getVisibility());
        assertEquals(1, staff.getAdapter().getCount());
        shownRow(staff, "Peter Okafor");

        screen.findViewById(R.id.lblProjects).performClick();
        project.findViewById(R.id.lblView).performClick();
        // The packages dialog uses the same list id as the subcontractor list, so the wait also
        // requires it to be a different dialog from that list.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != list && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.lstItems) != null);
        Dialog packages = ShadowDialog.getLatestDialog();
        assertEquals("Assigned Productions", text(packages, R.id.lblTitle));
        ListView rows = packages.findViewById(R.id.lstItems);
        assertEquals(1, rows.getAdapter().getCount());
        shownRow(rows, "Electrical First Fix");
    }

    // ---- helpers ----

    static AddPerson openAddPerson() {
        // Logs in, opens Add Person and returns once the status spinner has an adapter, which the
        // wait takes as the sign that the form's lists have loaded.
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnAddPerson).performClick();
        AddPerson screen = TestSupport.next(menu, AddPerson.class);
        Spinner status = screen.findViewById(R.id.spStatus);
        TestSupport.waitFor(() -> status.getAdapter() != null);
        return screen;
    }

    /** MyTeam from MainMenu, its list of the foreman's three members loaded. */
    static MyTeam openMyTeam() {
        // Returns only when the All list holds the three members the fixture data gives the
        // foreman.
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnMyTeam).performClick();
        MyTeam screen = TestSupport.next(menu, MyTeam.class);
        ListView all = screen.findViewById(R.id.lstAll);
        TestSupport.waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 3);
        return screen;
    }

    /**
     * In a member search form (MassUpdate, PeopleViolation) with Labour picked: the attribute
     * Blood Group, of Labour's four, with the group, of its seven values.
     */
    static void pickBloodGroup(Activity screen, String group) {
        // Labour's attributes fill the attribute spinner once the category is picked; the values
        // spinner fills only after an attribute is chosen, so each wait must come before its pick.
        Spinner attribute = screen.findViewById(R.id.spMemberAttribute);
        TestSupport.waitFor(() -> attribute.getAdapter() != null && attribute.getAdapter().getCount() == 4);
        pickSpinner(attribute, "Blood Group");
        Spinner value = screen.findViewById(R.id.spMemberAttributeValue);
        TestSupport.waitFor(() -> value.getAdapter() != null && value.getAdapter().getCount() == 7);
        pickSpinner(value, group);
    }

    /** Site, category, names and a shift: what Save requires. */
    static void fillRequired(AddPerson screen, String first, String last) {
        // Picks the site, the Subcontractor Staff category, the two names and the Day shift, the
        // fields Save checks in addPersonChecksTheFormInOrderAndShowsTheServersRefusal, so the
        // form saves at once.
        pickSpinner(screen.findViewById(R.id.spAssignedLocation), "North Tower Site");
        touch(screen.findViewById(R.id.txtMemberCategory));
        pickTreeNode("Subcontractor Staff");
        ((EditText) screen.findViewById(R.id.txtFirstName)).setText(first);
        ((EditText) screen.findViewById(R.id.txtLastName)).setText(last);
        touch(screen.findViewById(R.id.txtShifts));
        pickInList("Day");
    }

    /** Posts the JSON to the server the app uses, with the app's key; returns the answer. */
    static String post(Activity screen, String path, String json) {
        // Server URL and API key are read from the app's settings, so the call reaches the same
        // server with the same key as the screen.
        DatabaseHelper db = new DatabaseHelper(screen);
        // WebService is given the application context through the shared static field before the
        // call is built.
        sharedRespository.appContext = screen.getApplicationContext();
        WebService ws = new WebService(db.getValue(DatabaseHelper.SettingKey.ServerURL) + path);
        ws.ApiKey = db.getValue(DatabaseHelper.SettingKey.APIKey);
        return ws.webInvoke("POST", json);
    }

    /** Presses the button of the confirmation dialog with the title. */
    static void confirm(String title, String button) {
        // Waits until the latest dialog is a showing CustomAlertDialog whose window contains the
        // title text anywhere, then clicks the view carrying the button's text.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title) != null);
        viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
        // A condition that is true at once: the call is made for waitFor's own pass after the
        // click, not to wait on any state.
        TestSupport.waitFor(() -> true);
    }

    /** In the manager picker shown, selects the manager and presses Save. */
    static void pickManager(String name) {
        // No search text: the manager is picked from the list as first loaded.
        pickManager(null, name);
    }

    /** The same, after typing the search text (the server's member search) when there is one. */
    static void pickManager(String search, String name) {
        // Waits for the manager picker by its list id, since other dialogs may still be the
        // latest.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lstManagers) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lstManagers);
        if (search != null) {
            ((EditText) dialog.findViewById(R.id.txtSearch)).setText(search);
            // With a search the list is expected to narrow to exactly one manager before the pick.
            TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        }
        // A one-element array holds the found row, because the lambda below can only assign into
        // an effectively final holder.
        final View[] row = new View[1];
        TestSupport.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.lblColumn1);
                // Rows read "Name ( ID )", so the name plus " (" keeps one name from matching a
                // longer one that begins the same; if several rows match, the last one wins.
                if (label != null && label.getText().toString().startsWith(name + " ("))
                    row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
        dialog.findViewById(R.id.btnSave).performClick();
        // Returns only once the picker has closed, so the caller sees the picked manager in its
        // form.
        TestSupport.waitFor(() -> !dialog.isShowing());
    }

    /** In the calendar shown, presses the day of the shown month. */
    static void pickDay(String day) {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.calendar_view) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The day is found by its text in the calendar, so a label such as "15" must appear once
        // in the shown month.
        viewWithText(dialog.findViewById(R.id.calendar_view), day).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
    }

    /** In the multi-pick dialog shown (popup_spinner), taps the rows and presses Set. */
    static void pickInList(String... labels) {
        // Waits for a showing dialog with the popup list; each label then waits for its row to be
        // laid out before the tap, and Set applies all taps at once.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.lstItems) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lstItems);
        for (String label : labels) {
            final View[] row = new View[1];
            TestSupport.waitFor(() -> (row[0] = rowWithText(list, label)) != null);
            row[0].performClick();
        }
        dialog.findViewById(R.id.btnSet).performClick();
    }

    /** The shown row of the list holding a text view with the text. */
    static View rowWithText(ViewGroup list, String text) {
        // Only rows currently laid out are searched, not every adapter item; shownRow scrolls for
        // those off screen. Returns null when no shown row has the text.
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text))
                return list.getChildAt(i);
        return null;
    }

    /** Scrolls the list until a row with the text is shown, and returns that row. */
    static View shownRow(ListView list, String text) {
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Scrolls one position per step, checking the laid-out rows before each move: a row at
        // position 10 of a list showing 6 is found once the selection has moved far enough to lay
        // it out.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            View row = rowWithText(list, text);
            if (row != null)
                return row;
            list.setSelection(position);
            TestSupport.waitFor(() -> true);
        }
        View row = rowWithText(list, text);
        // A row that never appears after every position fails the assertion with the text in its
        // message.
        assertNotNull("No row " + text, row);
        return row;
    }

    /**
     * True when the view, or any view inside it, carries the text, as found by viewWithText.
     */
    static boolean hasText(View view, String text) {
        return viewWithText(view, text) != null;
    }

    /** Opens the member's access-card dialog. */
    static Dialog openCards(AddPerson screen) {
        // The card dialog is AddPerson's scanDialog field; the button is shown only after the
        // member is saved.
        screen.findViewById(R.id.btnAddCardID).performClick();
        TestSupport.waitFor(() -> screen.scanDialog != null && screen.scanDialog.isShowing());
        return screen.scanDialog;
    }

    /** MainMenu's Mass Update opens the reader setup first; its Save opens the screen. */
    static MassUpdate openMassUpdate() {
        // The reader setup is saved without connecting a reader, so Mass Update opens with no
        // reader until a test connects one.
        MainMenu menu = LoginTest.loginToMainMenu();
        menu.findViewById(R.id.btnMassUpdate).performClick();
        RFIDSetup setup = TestSupport.next(menu, RFIDSetup.class);
        setup.findViewById(R.id.btnSave).performClick();
        return TestSupport.next(setup, MassUpdate.class);
    }

    /** A member as the offline download (mobile/GetPeopleByFilterPaging) hands it over. */
    static ProjectNew.Member member(Long rowId, String code, String name, String... tags) {
        // Both ItemRowId and MemberRowId take the same row id, and every member is given the
        // status "active".
        ProjectNew.Member m = new ProjectNew.Member();
        m.ItemRowId = rowId;
        m.MemberRowId = rowId;
        m.MemberId = code;
        m.FullName = name;
        m.TagIds = Arrays.asList(tags);
        m.ProductivityStatus = "active";
        return m;
    }

    /** Stores the members in the local tables the way the offline download does. */
    static void storeLocally(ProjectNew.Member... members) {
        // Writes through AssignedPersonRepository.CreateAll with the settings' server URL, the
        // argument "-1" and five empty Hashtables, so the rows land in the tables the offline
        // screens read.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        new AssignedPersonRepository(db).CreateAll(Arrays.asList(members), "-1",
                db.getValue(DatabaseHelper.SettingKey.ServerURL), new Hashtable<String, String>(),
                new Hashtable<String, String>(), new Hashtable<String, String>(),
                new Hashtable<String, String>(), new Hashtable<String, String>());
    }
}
