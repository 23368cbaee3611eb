/*
 * Robolectric tests that drive the work-package screens (ProductivityNew, the Productivity
 * dashboard, NewProduction, ProductivityStatus, ProjectContacts and AssignedManagers) against the
 * test server held in the server rule, asserting on labels, list rows, toasts, alerts and started
 * intents. Each test logs in through LoginTest, opens a screen from the main menu and goes on
 * through the static helpers, which build on each other: layout lets a list make its child views,
 * row finds a row by text, and tapRow, pickProject, pickUnder, pickLocation, pickStatus and filter
 * click inside those rows or dialogs. Changes made "on another device" go straight to the server
 * through server.call and show up only after a refresh or a fresh load. Screen-to-screen results
 * are handed back by hand with receiveResult, using the intent kept by
 * peekNextStartedActivityForResult before TestSupport.next opens the started activity.
 */
package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.adapters.CODES;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProductionRepository;
import com.valtarex.sync.Supervisor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The Robolectric runner gives each test a simulated Android environment, so activities, dialogs,
 * toasts and started intents can be inspected through the shadowOf accessors without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductivityTest {

    /**
     * As a JUnit rule on an instance field, the server is set up around every test method, and
     * JUnit makes a new test instance per method. Data seeded with server.call or changed with
     * server.useData therefore stays within one test; seeding must come before login whenever the
     * screens should load it on first open.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    // ---- steps ----

    static void layout(View v) {
        // Measuring and laying out at exactly 1080 by 1920 is what makes a ListView create child
        // views for its visible rows; without it getChildCount stays 0 and row could find rows
        // only through the adapter.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /**
     * A depth-first search that matches a substring of any TextView's text, which also covers
     * buttons and edit fields because they extend TextView; for example "Level 1" is found inside
     * "Level 1 Slab ( WP-001 )". Non-text leaves and empty groups give false.
     */
    static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (contains(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The row of the list that holds the text: a shown one, else one made by the adapter. */
    static View row(ListView list, String text) {
        // The list is laid out first so the rows that fit on screen are real children; clicks on
        // them then reach the listeners the list set up.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (contains(v, text)) return v;
        }
        // Rows beyond the laid-out screen are built fresh through the adapter with no recycled
        // view. Such a view is not attached to the list, so only the listeners its own views carry
        // respond to clicks on it. If neither pass matches, the AssertionError names the missing
        // text.
        for (int i = 0; i < rows(list); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (contains(v, text)) return v;
        }
        throw new AssertionError("no row " + text);
    }

    static int rows(ListView list) {
        // A list without an adapter counts as zero rows, so waitFor conditions built on rows can
        // be checked before a screen has loaded anything.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Taps the row that holds the text: the list's selection (a work package, a task...). */
    static void tapRow(ListView list, String text) {
        // The click goes to the row's layoutView child, not through the list's item-click path,
        // because the selection is wired to that child.
        row(list, text).findViewById(R.id.layoutView).performClick();
    }

    static void pickProject(ListView tree, String name) {
        // The project is picked through its checkbox in the row, the way the tree marks the chosen
        // project.
        row(tree, name).findViewById(R.id.tree_view_item_checkbox).performClick();
    }

    /** Opens the tree's first row, the parent, and checks the child below it. */
    static void pickUnder(ListView tree, String parent, String child) {
        // The item click always reports position 0 and the id of position 0, whatever row holds
        // the parent text, so the parent must be the tree's first row. Opening it is what brings
        // the child row into the list for pickProject to find.
        tree.performItemClick(row(tree, parent), 0, tree.getItemIdAtPosition(0));
        pickProject(tree, child);
    }

    /** The tree of the project or location selector that opens, once it lists its rows. */
    static ListView treeDialog() {
        // Both parts of the waitFor condition matter: the selector dialog must exist and its tree
        // must already hold rows, since row searches only what the adapter has when called.
        TestSupport.waitFor(() -> dialogWith(R.id.mainTreeView) != null
                && rows(dialogWith(R.id.mainTreeView).findViewById(R.id.mainTreeView)) > 0);
        return dialogWith(R.id.mainTreeView).findViewById(R.id.mainTreeView);
    }

    /** Touches the form's location field and picks the location under the parent in the tree. */
    static void pickLocation(Activity form, int field, String parent, String name) {
        // The location field opens the selector when touched; the waitFor on the field's text
        // makes sure the choice was written back to the form before the caller goes on.
        touch(form.findViewById(field));
        pickUnder(treeDialog(), parent, name);
        TestSupport.waitFor(() -> text(form, field).equals(name));
    }

    /** Touches the form's status field and taps the status in the list it opens. */
    static void pickStatus(Activity form, String status) {
        touch(form.findViewById(R.id.txtStatus));
        tapStatus(status);
    }

    /** Taps the status in the status list shown. */
    static void tapStatus(String status) {
        // The status list lives in a dialog; the found row view itself is clicked, not a child
        // view inside it.
        row(dialogWith(R.id.lstSatus).findViewById(R.id.lstSatus), status).performClick();
    }

    static ProductivityNew openProductivityNew(MainMenu menu) {
        // The menu button starts ProductivityNew, and TestSupport.next hands back the started
        // activity; the waitFor on the project tree keeps callers from looking at an empty tree.
        menu.findViewById(R.id.btnProductivity).performClick();
        ProductivityNew screen = TestSupport.next(menu, ProductivityNew.class);
        ListView tree = screen.findViewById(R.id.treeProject);
        TestSupport.waitFor(() -> rows(tree) > 0);
        return screen;
    }

    /** ProductivityNew with North Tower Structure picked and its work packages listed. */
    static ProductivityNew openNorthTower(MainMenu menu) {
        // Two is the number of North Tower Structure work packages in the unchanged seed data.
        return openNorthTower(menu, 2);
    }

    static ProductivityNew openNorthTower(MainMenu menu, int workPackages) {
        ProductivityNew screen = openProductivityNew(menu);
        pickProject(screen.findViewById(R.id.treeProject), "North Tower Structure");
        ListView list = screen.findViewById(R.id.lstWorkPackages);
        // Callers that seed extra work packages for project 1 before login pass the new count; for
        // example the filter test adds Facade Repair and passes 3.
        TestSupport.waitFor(() -> rows(list) == workPackages);
        return screen;
    }

    /** Options on ProductivityNew, then the option's button in the popup; returns the popup. */
    static Dialog projectOption(ProductivityNew screen, int option) {
        // The Options button opens a popup; dialogWith finds it by the id of the requested
        // option's button, and that button is clicked. The popup is returned so callers can check
        // whether it is still showing.
        screen.findViewById(R.id.btnOptions).performClick();
        Dialog options = dialogWith(option);
        options.findViewById(option).performClick();
        return options;
    }

    /**
     * The Productivity dashboard: no project is chosen yet, so the projects are loaded and the
     * selector opens; North Tower Structure is picked and its work packages listed.
     */
    static Productivity openProductivity(MainMenu menu) {
        // With no project chosen yet, the dashboard opens the project selector itself, which
        // treeDialog waits for and pickProject answers.
        menu.findViewById(R.id.btnProjectDashboard).performClick();
        Productivity screen = TestSupport.next(menu, Productivity.class);
        pickProject(treeDialog(), "North Tower Structure");
        TestSupport.waitFor(() -> true);
        // The dashboard's own list, lstProduction, must show both North Tower work packages before
        // the caller checks anything.
        TestSupport.waitFor(() -> rows(screen.findViewById(R.id.lstProduction)) == 2);
        return screen;
    }

    /** Opens the date picker of the field and taps the day, a month ahead when asked. */
    static void pickDate(View field, boolean nextMonth, int day) {
        touch(field);
        // The date field opens a dialog holding calendar_view; every day cell and the arrow are
        // searched for below that view.
        Dialog picker = dialogWith(R.id.calendar_view);
        View calendar = picker.findViewById(R.id.calendar_view);
        // The view whose whole text is ">" is clicked to move the calendar one month ahead, so day
        // 1 of the next month always falls after any day of the current month.
        if (nextMonth) click(calendar, ">");
        click(calendar, String.valueOf(day));
        TestSupport.waitFor(() -> true);
    }

    /** Clicks the first view under root whose whole text is the text. */
    static void click(View root, String text) {
        // viewWithText matches the whole text, not a substring as contains does, so "1" does not
        // pick "10" or "21".
        View v = viewWithText(root, text);
        if (v == null) throw new AssertionError("no view " + text);
        v.performClick();
    }

    static int today() {
        // The day of the current month by the default calendar; pickDate uses it to tap today
        // without a month change.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** A date as the app sends it, days from today. */
    static String appDate(int days) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000");
        // The date is shifted by whole days of 86,400,000 ms; the L makes the product a long, so
        // days times that count cannot overflow int. The time part of the pattern is literal text,
        // so every result ends in T00:00:00.0000000 whatever the hour; appDate(-1) gives
        // yesterday's date in that form.
        return f.format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    // ---- 1. ProductivityNew ----

    @Test
    public void productivityNewListsProjectsAndWorkPackages() throws Exception {
        // Each test starts from a fresh login to the main menu with the rule's server data.
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openProductivityNew(menu);
        assertEquals("You are in Online Mode", text(screen, R.id.lblCommunicationMode));
        ListView tree = screen.findViewById(R.id.treeProject);
        // Only the projects of the foreman's site: North Tower Structure (with its child).
        assertEquals(1, rows(tree));
        // The project row also shows its status text, Active here.
        assertTrue(contains(row(tree, "North Tower Structure"), "Active"));

        pickProject(tree, "North Tower Structure");
        ListView list = screen.findViewById(R.id.lstWorkPackages);
        TestSupport.waitFor(() -> rows(list) == 2);
        assertEquals("North Tower Structure ( # PRJ-001 )", text(screen, R.id.lblProject));
        // Both North Tower work packages are open, so total 2 splits into 2 pending and 0 closed.
        assertEquals("2", text(screen, R.id.lblTotal));
        assertEquals("2", text(screen, R.id.lblPending));
        assertEquals("0", text(screen, R.id.lblClosed));
        View slab = row(list, "Level 1 Slab ( WP-001 )");
        assertTrue(contains(slab, "Level 1"));
        // In the slab row, lblColumn3 shows 2 and lblColumn4 the progress, the same 36.25 % the
        // status screen shows for this work package.
        assertEquals("2", text(slab, R.id.lblColumn3));
        assertEquals("36.25 %", text(slab, R.id.lblColumn4));

        // The actions need a selected work package.
        screen.findViewById(R.id.btnTasks).performClick();
        assertEquals("Please select a work package!", lastToast());

        // Offline the screen works from the stored rows, without server actions.
        new DatabaseHelper(screen).setValue(DatabaseHelper.SettingKey.SyncMode, "false");
        server.stop();
        menu.findViewById(R.id.btnProductivity).performClick();
        // A second ProductivityNew is started from the menu; the first one stays open, so
        // assertions here read the new instance.
        ProductivityNew offline = TestSupport.next(menu, ProductivityNew.class);
        assertEquals("You are in Offline Mode", text(offline, R.id.lblCommunicationMode));
        assertEquals(View.GONE, offline.findViewById(R.id.btnNew).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.btnRefresh).getVisibility());
        TestSupport.waitFor(() -> rows(offline.findViewById(R.id.lstWorkPackages)) == 2);
        assertEquals("North Tower Structure ( # PRJ-001 )", text(offline, R.id.lblProject));
    }

    @Test
    public void productivityNewFiltersByStatusRefreshesAndGuardsClosedWorkPackages() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        ListView list = screen.findViewById(R.id.lstWorkPackages);

        // Another device closes Level 2 Blockwork and adds a work package; Refresh shows both.
        server.call("/api/Production/SetProductionStatus/", "{\"productionRowId\":102,\"status\":\"3\"}");
        server.call("/api/Production/Create/", "{\"ProjectId\":1,\"ProductionName\":\"Roof Works\",\"Status\":\"1\",\"Tasks\":[]}");
        screen.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> rows(list) == 3);
        assertEquals("3", text(screen, R.id.lblTotal));
        assertEquals("2", text(screen, R.id.lblPending));
        assertEquals("1", text(screen, R.id.lblClosed));

        // A closed work package takes no attachments.
        tapRow(list, "Level 2 Blockwork");
        screen.findViewById(R.id.btnAttach).performClick();
        assertEquals("Cannot Attach: Work package is closed!", alertText());
        // The closed check ends the action before any activity starts, so the queue of started
        // activities is empty.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The project tree by status: no project is closed, all are active.
        screen.findViewById(R.id.btnExpand).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutProjects).getVisibility());
        Spinner status = screen.findViewById(R.id.spViewBy);
        ListView tree = screen.findViewById(R.id.treeProject);
        // With Closed chosen the tree empties, as no project is closed; All brings back the one
        // top-level row.
        select(status, "Closed");
        TestSupport.waitFor(() -> rows(tree) == 0);
        select(status, "All");
        TestSupport.waitFor(() -> rows(tree) == 1);

        // Refresh projects keeps the chosen project.
        screen.findViewById(R.id.btnRefreshProjects).performClick();
        // The refresh is done only once the tree is back to one row and no alert from it is still
        // showing; then the project label must still name the chosen project.
        TestSupport.waitFor(() -> rows(tree) == 1 && (alert() == null || !alert().isShowing()));
        assertEquals("North Tower Structure ( # PRJ-001 )", text(screen, R.id.lblProject));
    }

    // ---- 2. Productivity ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the photos as the device does
    public void productivityDashboardShowsProjectDetailsImagesAndWorkPackages() throws Exception {
        // The host's native graphics fill their JNI class cache on first use; a decode here, on
        // the test thread, does that before the image loader's threads decode (where it aborted
        // the JVM now and then).
        File warmUp = File.createTempFile("warm-up", ".png");
        // A 1 by 1 ARGB_8888 bitmap is written as PNG to a temporary file so the decode below
        // reads a real image file.
        try (FileOutputStream out = new FileOutputStream(warmUp)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(warmUp.getPath());
        MainMenu menu = LoginTest.loginToMainMenu();
        Productivity screen = openProductivity(menu);
        ListView list = screen.findViewById(R.id.lstProduction);
        assertEquals("North Tower Structure ( # PRJ-001 )", text(screen, R.id.lblProject));
        assertEquals("2", text(screen, R.id.lblTotal));

        // Details: location and the project images.
        screen.findViewById(R.id.btnExpand).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutProjectDetails).getVisibility());
        assertEquals("North Tower Site", text(screen, R.id.lblLocation));
        screen.findViewById(R.id.imgImage).performClick();
        FlipImage images = TestSupport.next(screen, FlipImage.class);
        // The gallery opens on the first of the project's two images.
        assertEquals("1 / 2", text(images, R.id.lblPosition));
        // The first project photo (8 x 6) is downloaded and decoded in place of the placeholder.
        ViewPager pager = images.findViewById(R.id.pagerImages);
        // The condition checks the width of the shown bitmap, 8, because only the downloaded photo
        // has that size; a placeholder drawable fails either the BitmapDrawable test or the width
        // test.
        TestSupport.waitFor(() -> {
            Drawable shown = ((ImageView) pager.getChildAt(0)).getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 8;
        });
        images.findViewById(R.id.btnNext).performClick();
        assertEquals("2 / 2", text(images, R.id.lblPosition));
        // On the last image Next is disabled, so the position cannot move past 2 / 2.
        assertFalse(images.findViewById(R.id.btnNext).isEnabled());

        // Filter by id.
        screen.findViewById(R.id.btnCollapse).performClick();
        screen.findViewById(R.id.btnFilter).performClick();
        Dialog filter = dialogWith(R.id.txtId);
        ((TextView) filter.findViewById(R.id.txtId)).setText("wp-002");
        filter.findViewById(R.id.btnSet).performClick();
        assertEquals(1, rows(list));
        assertTrue(contains(row(list, "Level 2 Blockwork"), "WP-002"));

        // The row dashboard.
        row(list, "Level 2 Blockwork").findViewById(R.id.lblDashboard).performClick();
        // getNextStartedActivityForResult takes the intent off the queue, so the next such call
        // sees only what is started after it.
        Intent status = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ProductivityStatus.class.getName(), status.getComponent().getClassName());
        // STATE_TYPE and PO_ID are read as strings; row 102 is Level 2 Blockwork, the same row id
        // the server calls use.
        assertEquals("3002", status.getStringExtra("STATE_TYPE"));
        assertEquals("102", status.getStringExtra("PO_ID"));

        // The row's managers.
        View managers = row(list, "Level 2 Blockwork").findViewById(R.id.lblManager);
        assertEquals(View.VISIBLE, managers.getVisibility());
        managers.performClick();
        Intent assigned = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AssignedManagers.class.getName(), assigned.getComponent().getClassName());
        assertEquals("102", assigned.getStringExtra("VIEW_ID"));
        assertEquals("Production", assigned.getStringExtra("VIEW"));

        // Add a work package.
        screen.findViewById(R.id.lblAddProduction).performClick();
        // Adding a work package only starts NewProduction here; the test checks the intent and
        // does not open the form.
        assertEquals(NewProduction.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Change the project to the child project; Refresh brings what another device added.
        screen.findViewById(R.id.btnChangeProject).performClick();
        // The condition needs exactly one row, the top-level North Tower Structure, before
        // pickUnder opens it.
        TestSupport.waitFor(() -> dialogWith(R.id.mainTreeView) != null
                && rows(dialogWith(R.id.mainTreeView).findViewById(R.id.mainTreeView)) == 1);
        ListView tree2 = dialogWith(R.id.mainTreeView).findViewById(R.id.mainTreeView);
        pickUnder(tree2, "North Tower Structure", "North Tower MEP");
        // Both parts are needed: the list must shrink to MEP's one work package and the project
        // label must have changed, so an old list is not taken for the new one.
        TestSupport.waitFor(() -> rows(list) == 1 && text(screen, R.id.lblProject).startsWith("North Tower MEP"));
        row(list, "Electrical First Fix");
        // ProjectId 3 is North Tower MEP, the project now shown, so Refresh lists Lighting beside
        // Electrical First Fix.
        server.call("/api/Production/Create/", "{\"ProjectId\":3,\"ProductionName\":\"Lighting\",\"Status\":\"1\",\"Tasks\":[]}");
        screen.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> rows(list) == 2);
        row(list, "Lighting");
    }

    // ---- 5. Project options ----

    @Test
    public void projectOptionsOpenManagersContactsAndAttachments() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);

        // Each option is followed by a check of the started intent and its extras; project row id
        // 1 is North Tower Structure.
        projectOption(screen, R.id.btnProjectManagers);
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(AssignedManagers.class.getName(), i.getComponent().getClassName());
        assertEquals("Project", i.getStringExtra("VIEW"));
        assertEquals("1", i.getStringExtra("VIEW_ID"));

        projectOption(screen, R.id.btnProjectContacts);
        i = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProjectContacts.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("ROW_ID"));

        projectOption(screen, R.id.btnProjectAttachments);
        i = shadowOf(screen).getNextStartedActivity();
        assertEquals(AttachmentView.class.getName(), i.getComponent().getClassName());
        // The attachments screen is told the table name of project attachments as an extra.
        assertEquals("Pr_Project_Attachement", i.getStringExtra("TABLE_NAME"));
    }

    // ---- 7. ProductivityStatus ----

    @Test
    public void rowDashboardShowsTheWorkPackageStatus() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        ListView list = screen.findViewById(R.id.lstWorkPackages);
        row(list, "Level 1 Slab").findViewById(R.id.lblDashboard).performClick();
        ProductivityStatus status = TestSupport.next(screen, ProductivityStatus.class);
        // The status screen shows the work package and project as name and code; the figures agree
        // with each other, as 800 − 290 = 510 m2 and 290 / 800 = 36.25 %.
        assertEquals("Level 1 Slab ( # WP-001 )", text(status, R.id.lblWorkPackage));
        assertEquals("North Tower Structure ( # PRJ-001 )", text(status, R.id.lblProject));
        assertEquals("( Active )", text(status, R.id.lblStatus));
        assertEquals("36.25 %", text(status, R.id.lblPercent));
        assertEquals("20", text(status, R.id.lblDaysRemaining));
        assertEquals("800 m2", text(status, R.id.lblPlannedQty));
        assertEquals("290 m2", text(status, R.id.lblActualQty));
        assertEquals("510 m2", text(status, R.id.lblDeviationQty));
        assertEquals("1200", text(status, R.id.lblTargetHours));
    }

    // ---- 3. Filter dialog ----

    @Test
    public void filterDialogFiltersByTypedOrScannedId() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        ListView list = screen.findViewById(R.id.lstWorkPackages);

        // btnSearch opens the same filter dialog that the filter helper uses; l2-blk matches Level
        // 2 Blockwork alone.
        screen.findViewById(R.id.btnSearch).performClick();
        Dialog filter = dialogWith(R.id.txtId);
        ((TextView) filter.findViewById(R.id.txtId)).setText("l2-blk");
        filter.findViewById(R.id.btnSet).performClick();
        assertEquals(1, rows(list));
        row(list, "Level 2 Blockwork");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSearchTitle).getVisibility());
        // Clearing the search brings back both rows and hides the title that showed the search was
        // on.
        screen.findViewById(R.id.btnClearSearch).performClick();
        assertEquals(2, rows(list));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutSearchTitle).getVisibility());

        // The camera scan: no scanner app runs here, so its answer comes back as the scanner's
        // activity result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.btnSearch).performClick();
        dialogWith(R.id.btnScanId).findViewById(R.id.btnScanId).performClick();
        // The scan result is handed straight to onActivityResult with RESULT_OK and the
        // SCAN_RESULT extra; after it the list holds only the WP-001 row and the filter dialog is
        // gone.
        screen.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "WP-001"));
        assertEquals(1, rows(list));
        row(list, "Level 1 Slab");
        assertNull(dialogWith(R.id.btnScanId));
    }

    @Test
    public void filterDialogFiltersByManagerLocationDaysOverdueDatesAndSubcontractor() throws Exception {
        // All three seeds come before login so they are part of the first load: manager 5 on row
        // 102, Facade Repair in project 1 with an end date of yesterday, and Lighting in project
        // 3, which is why North Tower Structure opens with three work packages.
        server.call("/api/mobile/AddProductionManagers/", "{\"ProductionRowId\":\"102\",\"ManagerRowIds\":[\"5\"]}");
        server.call("/api/Production/Create/", "{\"ProjectId\":1,\"ProductionName\":\"Facade Repair\",\"Status\":\"1\",\"EndDate\":\"" + appDate(-1) + "\",\"Tasks\":[]}");
        server.call("/api/Production/Create/", "{\"ProjectId\":3,\"ProductionName\":\"Lighting\",\"Status\":\"1\",\"Tasks\":[]}");
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu, 3);
        ListView list = screen.findViewById(R.id.lstWorkPackages);

        // Each filter call clears the previous filter first, so every check below tests one filter
        // on its own against the three rows.
        filter(screen, f -> select(f.findViewById(R.id.spManager), "John Mensah"));
        assertEquals(1, rows(list));
        row(list, "Level 2 Blockwork");

        filter(screen, f -> select(f.findViewById(R.id.spLocation), "Level 2"));
        assertEquals(1, rows(list));
        row(list, "Level 2 Blockwork");

        // 30 days remaining leaves only Level 1 Slab, whose status screen shows 20 days remaining.
        filter(screen, f -> ((TextView) f.findViewById(R.id.txtDaysRemaining)).setText("30"));
        assertEquals(1, rows(list));
        row(list, "Level 1 Slab");

        // Checking the switch leaves only Facade Repair, the one seeded with yesterday's end date.
        filter(screen, f -> ((CompoundButton) f.findViewById(R.id.sbCheck)).setChecked(true));
        assertEquals(1, rows(list));
        row(list, "Facade Repair");

        // Start dates up to today; a From date after the To date is refused.
        filter(screen, f -> {
            // The To date is set first to today; a From date on day 1 of next month is then later
            // than it and is refused and cleared, leaving only the To limit.
            pickDate(f.findViewById(R.id.txtStartDateTo), false, today());
            pickDate(f.findViewById(R.id.txtStartDateFrom), true, 1);
            assertEquals("Incorrect Date: From Date cannot be greater than To Date", alertText());
            assertEquals("", text(f, R.id.txtStartDateFrom));
        });
        // With start dates up to today, two of the three rows remain.
        assertEquals(2, rows(list));

        // Subcontractor, on North Tower MEP.
        screen.findViewById(R.id.btnExpand).performClick();
        ListView tree = screen.findViewById(R.id.treeProject);
        // Switching to North Tower MEP lists Electrical First Fix and the seeded Lighting, the two
        // rows the subcontractor filter then narrows to one.
        pickUnder(tree, "North Tower Structure", "North Tower MEP");
        TestSupport.waitFor(() -> rows(list) == 2);
        filter(screen, f -> select(f.findViewById(R.id.spSubContractor), "Bright Electric LLC"));
        assertEquals(1, rows(list));
        row(list, "Electrical First Fix");
    }

    /**
     * A single-method interface, so each test can pass the filling of the dialog as a lambda.
     */
    interface FilterStep {
        void fill(Dialog filter);
    }

    /** Opens the filter, resets it, fills it and sets it. */
    static void filter(Activity screen, FilterStep step) {
        // The clear comes first so the filter set at the end is the only one in force; without it
        // the rows left by the previous filter would be filtered again.
        screen.findViewById(R.id.btnClearSearch).performClick();
        screen.findViewById(R.id.btnSearch).performClick();
        // The dialog is found by its Set button, which every filling step ends with.
        Dialog f = dialogWith(R.id.btnSet);
        step.fill(f);
        f.findViewById(R.id.btnSet).performClick();
    }

    // ---- 4. NewProduction ----

    @Test
    public void newWorkPackageFromTemplateIsCreatedAndListed() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        screen.findViewById(R.id.btnNew).performClick();
        // peek leaves the intent queued, so TestSupport.next can still open the form, while the
        // kept intent later lets receiveResult deliver the form's result to the right request.
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        NewProduction form = TestSupport.next(screen, NewProduction.class);
        ExpandableListView templates = form.findViewById(R.id.lstItems);
        TestSupport.waitFor(() -> templates.getExpandableListAdapter() != null);
        // The template list shows two groups; row later finds templates within it because
        // ExpandableListView is a ListView.
        assertEquals(2, templates.getExpandableListAdapter().getGroupCount());
        // The id comes from the server: no id field.
        assertEquals(View.GONE, form.findViewById(R.id.layoutProductionId).getVisibility());

        form.findViewById(R.id.btnNext).performClick();
        // Next without a checked template stops with a toast and does not open the order section.
        assertEquals("Please select a Work Package", lastToast());

        // The template list is laid out before searching so the Concrete Slab row is a real child
        // whose lblCheck responds.
        layout(templates);
        row(templates, "Concrete Slab").findViewById(R.id.lblCheck).performClick();
        form.findViewById(R.id.btnNext).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutOrder).getVisibility());
        // Picking the template fills the name with its name and sets the status to Active.
        assertEquals("Concrete Slab", text(form, R.id.txtProductionName));
        assertEquals("Active", text(form, R.id.txtStatus));

        ((TextView) form.findViewById(R.id.txtProductionName)).setText("");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter a Work Package Name", lastToast());

        ((TextView) form.findViewById(R.id.txtProductionName)).setText("Level 3 Slab");
        // Location from the site's tree, and a supervisor.
        pickLocation(form, R.id.txtLocation, "North Tower Site", "Level 2");
        select(form.findViewById(R.id.spSupervisor), "Ravi Kumar");
        // A start after the end is refused.
        pickDate(form.findViewById(R.id.txtEndDate), false, today());
        pickDate(form.findViewById(R.id.txtStartDate), true, 1);
        assertEquals("Incorrect Date: Start Date cannot be greater than End Date", alertText());
        assertEquals("", text(form, R.id.txtStartDate));

        form.findViewById(R.id.btnSave).performClick();
        // The toast condition alone is not enough: the subtitle must also show the id the server
        // gave, WP-006, before the saved form is checked.
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).equals("Work Package # WP-006"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnDelete).getVisibility());
        assertEquals("Level 2", text(form, R.id.txtLocation));
        assertEquals("Ravi Kumar", ((Supervisor) ((Spinner) form.findViewById(R.id.spSupervisor)).getSelectedItem()).FullName);
        assertFalse(text(form, R.id.txtEndDate).isEmpty());

        // Finishing the form sets RESULT_SUBMITTED, which receiveResult passes back to
        // ProductivityNew so it lists the new row without a refresh.
        form.finish();
        assertEquals(CODES.RESULT_SUBMITTED, shadowOf(form).getResultCode());
        shadowOf(screen).receiveResult(started, shadowOf(form).getResultCode(), null);
        ListView list = screen.findViewById(R.id.lstWorkPackages);
        assertEquals(3, rows(list));
        View created = row(list, "Level 3 Slab ( WP-006 )");
        assertEquals("Level 2", text(created, R.id.lblColumn2));
        // The new row shows the chosen location in lblColumn2 and 3 in lblColumn3, where the
        // seeded slab row shows 2.
        assertEquals("3", text(created, R.id.lblColumn3));
    }

    @Test
    public void workPackageIsEditedClosedAndDeleted() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        ListView list = screen.findViewById(R.id.lstWorkPackages);

        // Edit, like the other actions, needs a selected work package.
        screen.findViewById(R.id.btnEdit).performClick();
        assertEquals("Please select a work package!", lastToast());
        tapRow(list, "Level 2 Blockwork");
        screen.findViewById(R.id.btnEdit).performClick();
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        NewProduction form = TestSupport.next(screen, NewProduction.class);
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).equals("Work Package # WP-002"));
        assertEquals("Level 2 Blockwork", text(form, R.id.txtProductionName));
        assertEquals("Level 2", text(form, R.id.txtLocation));

        // Rename and close it.
        ((TextView) form.findViewById(R.id.txtProductionName)).setText("Level 2 Walls");
        // The rename and the new Closed status are saved together in one Save.
        pickStatus(form, "Closed");
        assertEquals("Closed", text(form, R.id.txtStatus));
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        // Once saved as closed, the form disables its location field; the tests below rely on that
        // state being reached.
        TestSupport.waitFor(() -> !form.findViewById(R.id.txtLocation).isEnabled());

        // Closed: no more saving, deleting or attaching.
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Cannot Save: Work package is closed!", alertText());
        form.findViewById(R.id.btnDelete).performClick();
        assertEquals("Cannot Delete: Work package is closed.", alertText());
        form.finish();
        // The form's result is handed back so the list redraws with the new name and status, and
        // the closed count rises to 1.
        shadowOf(screen).receiveResult(started, shadowOf(form).getResultCode(), null);
        assertTrue(contains(row(list, "Level 2 Walls"), "Closed"));
        assertEquals("1", text(screen, R.id.lblClosed));

        // Delete the other one.
        tapRow(list, "Level 1 Slab");
        screen.findViewById(R.id.btnEdit).performClick();
        started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        NewProduction form2 = TestSupport.next(screen, NewProduction.class);
        TestSupport.waitFor(() -> text(form2, R.id.lblSubTitle).equals("Work Package # WP-001"));
        form2.findViewById(R.id.btnDelete).performClick();
        // Deleting asks for confirmation; the form finishes once the delete is done, which the
        // waitFor on isFinishing expects before the result is passed back.
        confirm(true);
        TestSupport.waitFor(form2::isFinishing);
        shadowOf(screen).receiveResult(started, shadowOf(form2).getResultCode(), null);
        assertEquals(1, rows(list));
        screen.findViewById(R.id.btnRefresh).performClick();
        // Refresh from the server gives the same single row, so the delete reached the server as
        // well as the list.
        TestSupport.waitFor(() -> rows(list) == 1 && "1".equals(text(screen, R.id.lblTotal)));
    }

    @Test
    public void newWorkPackageChecksItsIdWhenNotAutoNumberedAndRefusesClosed() throws Exception {
        // The seed text is changed so the server no longer numbers work packages or works out
        // their share of the project, which brings back the id field and the percent field.
        server.useData("\"autoNumberProduction\": true", "\"autoNumberProduction\": false", "\"autoPercentOfParent\": true", "\"autoPercentOfParent\": false");

        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        screen.findViewById(R.id.btnNew).performClick();
        NewProduction form = TestSupport.next(screen, NewProduction.class);
        ExpandableListView templates = form.findViewById(R.id.lstItems);
        TestSupport.waitFor(() -> templates.getExpandableListAdapter() != null);
        // Without server numbering, the id field is shown, and Save requires it.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutProductionId).getVisibility());
        layout(templates);
        row(templates, "Masonry Wall").findViewById(R.id.lblCheck).performClick();
        form.findViewById(R.id.btnNext).performClick();

        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter a Work Package ID", lastToast());

        ((TextView) form.findViewById(R.id.txtProductionId)).setText("WP-001");
        pickStatus(form, "Closed");
        form.findViewById(R.id.btnSave).performClick();
        // The closed status is refused before anything is sent, so the duplicate id is only found
        // after switching back to Active.
        assertEquals("Cannot Save: Work package is closed!", alertText());

        // The server refuses an id in use.
        pickStatus(form, "Active");
        form.findViewById(R.id.btnSave).performClick();
        // The duplicate check comes from the server's reply, so the waitFor condition is the toast
        // naming the id.
        TestSupport.waitFor(() -> "Work package ID WP-001 already exists.".equals(lastToast()));

        ((TextView) form.findViewById(R.id.txtProductionId)).setText("WP-100");
        // Without the server working it out, the share of the project is entered.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutPercentOfProject).getVisibility());
        // Its work packages take 50 % each and North Tower MEP 30 %.
        assertEquals("Remaining to apply = -30.00%", text(form, R.id.lblRemainingPercent));
        ((TextView) form.findViewById(R.id.txtProjectPercent)).setText("10");
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).equals("Work Package # WP-100"));
        assertEquals("10.0", text(form, R.id.txtProjectPercent));
        assertEquals("Remaining to apply = -40.00%", text(form, R.id.lblRemainingPercent));
    }

    /** Logs in and opens a new North Tower work package from the "Concrete Slab" template. */
    static NewProduction newFromConcreteSlab(MainMenu menu) {
        // The menu must come from a login already done; the form is returned with Concrete Slab
        // chosen and Next pressed, ready for Save.
        ProductivityNew screen = openNorthTower(menu);
        screen.findViewById(R.id.btnNew).performClick();
        NewProduction form = TestSupport.next(screen, NewProduction.class);
        ExpandableListView templates = form.findViewById(R.id.lstItems);
        TestSupport.waitFor(() -> templates.getExpandableListAdapter() != null);
        layout(templates);
        row(templates, "Concrete Slab").findViewById(R.id.lblCheck).performClick();
        form.findViewById(R.id.btnNext).performClick();
        return form;
    }

    @Test
    public void autoNumberReplyWithoutAnIdIsNotReportedAsSaved() throws Exception {
        // A work package id too long for the server to count past: its GetIdMod reply has no id.
        server.useData("\"WP-005\"", "\"WP-50000000000000000000\"");

        NewProduction form = newFromConcreteSlab(LoginTest.loginToMainMenu());
        ((TextView) form.findViewById(R.id.txtProductionName)).setText("Level 3 Slab");
        form.findViewById(R.id.btnSave).performClick();
        // settled runs before the checks so the toasts come from the finished save.
        settled();
        assertEquals(form.getString(R.string.invalid_server_response), lastToast());
        // The server's project 1 must not list the name, so the failed reply did not leave a
        // stored work package behind.
        assertFalse(server.call("GET", "/api/mobile/GetProject?ProjectRowId=1", null).contains("Level 3 Slab"));
    }

    @Test
    public void createReplyWithoutTheSavedWorkPackageIsNotReportedAsSaved() throws Exception {
        // A task id too long for the server to count past: Create fails on the template's tasks.
        server.useData("\"T-010\"", "\"T-10000000000000000000\"");

        NewProduction form = newFromConcreteSlab(LoginTest.loginToMainMenu());
        form.findViewById(R.id.btnSave).performClick();
        settled();
        // Only the failure is shown: no "Saved Successfully" before it, and nothing is stored.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(form.getString(R.string.invalid_server_response), lastToast());
        // The local store still has the two seeded work packages of project 1.
        assertEquals(2, new ProductionRepository(new DatabaseHelper(form)).SelectByProjectId("1").size());
    }

    @Test
    public void newWorkPackageIsCreatedOnTheServerWhileOffline() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        // The offline screen is finished straight away; only the setting it leaves matters for the
        // form opened next.
        OfflineTest.goOffline(menu).finish();
        NewProduction form = newFromConcreteSlab(menu);
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).equals("Work Package # WP-006"));
        // The server's project 1 lists WP-006 after the save, though the app is in offline mode.
        assertTrue(server.call("GET", "/api/mobile/GetProject?ProjectRowId=1", null).contains("WP-006"));
    }

    @Test
    public void workPackageFormOffTheNetworkKeepsTheStoredOneAndAsksForATemplate() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        // The server stops after the list is loaded, so the edit form's load fails with
        // invalid_server_response while the stored row 101 still holds Level 1 Slab.
        server.stop();
        tapRow(screen.findViewById(R.id.lstWorkPackages), "Level 1 Slab");
        screen.findViewById(R.id.btnEdit).performClick();
        NewProduction edit = TestSupport.next(screen, NewProduction.class);
        TestSupport.waitFor(() -> edit.getString(R.string.invalid_server_response).equals(lastToast()));
        assertEquals("Level 1 Slab", new ProductionRepository(new DatabaseHelper(edit)).SelectByRowId("101").ProductionName);
        edit.finish();

        // With the network off, the new form shows no_internet_connection and loads no templates,
        // so Next asks for one.
        DeviceSetupTest.network(false);
        screen.findViewById(R.id.btnNew).performClick();
        NewProduction form = TestSupport.next(screen, NewProduction.class);
        TestSupport.waitFor(() -> form.getString(R.string.no_internet_connection).equals(lastToast()));
        form.findViewById(R.id.btnNext).performClick();
        assertEquals("Please select a Work Package", lastToast());
    }

    @Test
    public void newWorkPackageStatusCanBePickedWithoutAnActiveStatus() throws Exception {
        // Renaming the Active status to Open leaves the form with no default status, so txtStatus
        // starts empty and a status must be picked by hand.
        server.useData("{\"name\": \"Active\"", "{\"name\": \"Open\"");
        NewProduction form = newFromConcreteSlab(LoginTest.loginToMainMenu());
        assertEquals("", text(form, R.id.txtStatus));
        pickStatus(form, "Open");
        assertEquals("Open", text(form, R.id.txtStatus));
    }

    // ---- 5. The options behind their gates ----

    @Test
    public void projectOptionsNeedTheirAccessRights() throws Exception {
        // The planner account lacks the work-package rights, so the three buttons are hidden.
        MainMenu menu = LoginTest.loginAs("planner");
        ProductivityNew screen = openNorthTower(menu);
        // No right to add, edit or attach work packages.
        assertEquals(View.GONE, screen.findViewById(R.id.btnNew).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnAttach).getVisibility());

        // The toasts are reset each round so lastToast reads the toast of this button; each option
        // closes its popup, shows InvalidAccess and starts nothing.
        for (int button : new int[]{R.id.btnProjectManagers, R.id.btnProjectContacts, R.id.btnProjectAttachments}) {
            ShadowToast.reset();
            Dialog options = projectOption(screen, button);
            assertFalse(options.isShowing());
            assertEquals(screen.getString(R.string.InvalidAccess), lastToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    // ---- 6. Project contacts ----

    @Test
    public void projectContactsAreListedAddedEditedAndDeleted() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        projectOption(screen, R.id.btnProjectContacts);
        ProjectContacts contacts = TestSupport.next(screen, ProjectContacts.class);
        ListView list = contacts.findViewById(R.id.lstContacts);
        TestSupport.waitFor(() -> rows(list) == 1);
        assertEquals("North Tower Structure ( # PRJ-001 )", text(contacts, R.id.lblProject));
        // The contact row shows a number with the title in brackets.
        assertTrue(contains(row(list, "Nadia Farouk"), "1001 ( Site Engineer )"));

        // Add, with the form's checks.
        contacts.findViewById(R.id.btnAdd).performClick();
        TestSupport.waitFor(() -> dialogWith(R.id.txtContactName) != null);
        Dialog form = dialogWith(R.id.txtContactName);
        // The form checks its fields in order: name, title, mobile, then email; each Save below
        // fills one more and meets the next message.
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter a Contact Name", lastToast());
        ((TextView) form.findViewById(R.id.txtContactName)).setText("Yusuf Amin");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select a Title", lastToast());
        select(form.findViewById(R.id.spTitle), "Project Manager");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter a Mobile Number", lastToast());
        ((TextView) form.findViewById(R.id.txtContactMobile)).setText("+971 50 555 7003");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter an Email Address", lastToast());
        ((TextView) form.findViewById(R.id.txtContactEmail)).setText("yusuf.amin@client.example");
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> rows(list) == 2);
        // The new contact gets number 1003 and the chosen title.
        assertTrue(contains(row(list, "Yusuf Amin"), "1003 ( Project Manager )"));

        // Edit.
        row(list, "Yusuf Amin").findViewById(R.id.lblEdit).performClick();
        TestSupport.waitFor(() -> dialogWith(R.id.txtContactName) != null);
        Dialog edit = dialogWith(R.id.txtContactName);
        assertEquals("Yusuf Amin", text(edit, R.id.txtContactName));
        ((TextView) edit.findViewById(R.id.txtContactEmail)).setText("y.amin@client.example");
        edit.findViewById(R.id.btnSave).performClick();
        // The edit is seen once the listed row shows the new email.
        TestSupport.waitFor(() -> contains(row(list, "Yusuf Amin"), "y.amin@client.example"));

        // Delete.
        row(list, "Nadia Farouk").findViewById(R.id.lblDelete).performClick();
        // Delete asks for confirmation; the list drops to the one added contact.
        confirm(true);
        TestSupport.waitFor(() -> rows(list) == 1);
        row(list, "Yusuf Amin");
    }

    @Test
    public void productivityContactsPopupListsAndAddsContacts() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        Productivity screen = openProductivity(menu);

        screen.findViewById(R.id.btnExpand).performClick();
        // On the dashboard the contacts open in a popup list after expanding the details; adding
        // through it uses the same contact form.
        screen.findViewById(R.id.lblContacts).performClick();
        Dialog popup = dialogWith(R.id.lstItems);
        ListView list = popup.findViewById(R.id.lstItems);
        TestSupport.waitFor(() -> rows(list) == 1);
        row(list, "Nadia Farouk");

        popup.findViewById(R.id.lblAdd).performClick();
        TestSupport.waitFor(() -> dialogWith(R.id.txtContactName) != null);
        Dialog form = dialogWith(R.id.txtContactName);
        ((TextView) form.findViewById(R.id.txtContactName)).setText("Yusuf Amin");
        select(form.findViewById(R.id.spTitle), "Site Engineer");
        ((TextView) form.findViewById(R.id.txtContactMobile)).setText("+971 50 555 7003");
        ((TextView) form.findViewById(R.id.txtContactEmail)).setText("yusuf.amin@client.example");
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> rows(list) == 2);
        row(list, "Yusuf Amin");
    }

    // ---- 8. Managers ----

    @Test
    public void workPackageManagersAreListedAddedThroughThePickerAndRemoved() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        ListView wps = screen.findViewById(R.id.lstWorkPackages);
        row(wps, "Level 2 Blockwork").findViewById(R.id.lblManager).performClick();
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        AssignedManagers managers = TestSupport.next(screen, AssignedManagers.class);
        ListView list = managers.findViewById(R.id.lstManagers);
        TestSupport.waitFor(() -> rows(list) == 2);
        // The label ends with a space, and the expected text keeps it.
        assertEquals("Level 2 Blockwork ( # WP-002 ) ", text(managers, R.id.lblWorkPackage));
        // The foreman's own assignment and the project manager's, inherited from the project.
        View ravi = row(list, "Ravi Kumar");
        // Ravi Kumar's row hides lblColumn3 and has no delete; Omar Haddad's row shows lblColumn3
        // but also has no delete, as an assignment taken over from the project.
        assertEquals(View.GONE, ravi.findViewById(R.id.lblColumn3).getVisibility());
        assertEquals(View.GONE, ravi.findViewById(R.id.lblDelete).getVisibility());
        View omar = row(list, "Omar Haddad");
        assertEquals(View.VISIBLE, omar.findViewById(R.id.lblColumn3).getVisibility());
        assertEquals(View.GONE, omar.findViewById(R.id.lblDelete).getVisibility());

        // Add through the picker: search, pick, save.
        managers.findViewById(R.id.btnAdd).performClick();
        Dialog picker = dialogWith(R.id.txtSearch);
        ListView found = picker.findViewById(R.id.lstManagers);
        // Save with nothing picked stops with a toast.
        picker.findViewById(R.id.btnSave).performClick();
        assertEquals("Select a Manager", lastToast());
        ((TextView) picker.findViewById(R.id.txtSearch)).setText("sara");
        // Typing sara gives one hit, whose row also shows M002.
        TestSupport.waitFor(() -> rows(found) == 1 && contains(row(found, "Sara Nasser"), "M002"));
        row(found, "Sara Nasser").performClick();
        picker.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> rows(list) == 3);
        View sara = row(list, "Sara Nasser");
        // A manager added here, unlike the two listed before, can be deleted.
        assertEquals(View.VISIBLE, sara.findViewById(R.id.lblDelete).getVisibility());

        // Swipe-delete.
        sara.findViewById(R.id.lblDelete).performClick();
        confirm(true);
        TestSupport.waitFor(() -> rows(list) == 2);

        // Refresh shows what another device assigned.
        server.call("/api/mobile/AddProductionManagers/", "{\"ProductionRowId\":\"102\",\"ManagerRowIds\":[\"5\"]}");
        managers.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> rows(list) == 3);
        row(list, "John Mensah");

        // Another device closes the work package: no more changes to its managers.
        server.call("/api/Production/SetProductionStatus/", "{\"productionRowId\":102,\"status\":\"3\"}");
        managers.finish();
        // The managers screen is finished and its result handed back as cancelled, so
        // ProductivityNew continues and can refresh its counts.
        shadowOf(screen).receiveResult(started, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> "1".equals(text(screen, R.id.lblClosed)));
        row(wps, "Level 2 Blockwork").findViewById(R.id.lblManager).performClick();
        AssignedManagers closed = TestSupport.next(screen, AssignedManagers.class);
        TestSupport.waitFor(() -> rows(closed.findViewById(R.id.lstManagers)) == 3);
        closed.findViewById(R.id.btnAdd).performClick();
        // The closed check stops the add before the picker opens, so no search dialog exists.
        assertEquals("Cannot Add Managers: Work package is closed!", alertText());
        assertNull(dialogWith(R.id.txtSearch));
    }

    @Test
    public void managerPickerPagesThroughTheSearch() throws Exception {
        // The page size is cut from 20 to 2 so one search needs several pages.
        server.useData("\"pageSize\": 20", "\"pageSize\": 2");

        MainMenu menu = LoginTest.loginToMainMenu();
        ProductivityNew screen = openNorthTower(menu);
        projectOption(screen, R.id.btnProjectManagers);
        AssignedManagers managers = TestSupport.next(screen, AssignedManagers.class);
        ListView list = managers.findViewById(R.id.lstManagers);
        TestSupport.waitFor(() -> rows(list) == 1);
        row(list, "Omar Haddad");

        managers.findViewById(R.id.btnAdd).performClick();
        Dialog picker = dialogWith(R.id.txtSearch);
        ListView found = picker.findViewById(R.id.lstManagers);
        // "a" matches the six members of the site; they come two at a time as the list scrolls.
        ((TextView) picker.findViewById(R.id.txtSearch)).setText("a");
        // Laying out inside the condition lets the list show its last rows, so more pages load as
        // if it were scrolled: six matches in pages of two take three loads.
        TestSupport.waitFor(() -> {
            layout(found);
            return rows(found) == 6;
        });
        row(found, "Peter Okafor").performClick();
        picker.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> rows(list) == 2);
        row(list, "Peter Okafor");
    }
}
