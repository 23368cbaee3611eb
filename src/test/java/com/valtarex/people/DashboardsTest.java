/*
 * Exercises the dashboard screens opened from MainMenu's Dashboards popup. Each test runs against
 * an HTTP server, managed by the server rule, that serves JSON built for that test. A test loads
 * the sample file with sampleWithoutAttendance(), adds clock-in and read events, shift assignments
 * or capacities through the data helpers, calls start(data), logs in through LoginTest, and opens
 * a screen with open(); open() taps the popup button and takes the next activity started. Screens
 * fill from server replies, so most checks poll with TestSupport.waitFor. UI helpers then tap
 * tabs, chart bars, tree rows and dialog buttons by view id, title or coordinates. Every test
 * starts the server before logging in.
 */
package com.valtarex.people;

import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.highsoft.highcharts.core.HIChartView;
import com.valtarex.adapters.FloorSummaryListAdapter;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.ClockRequest;
import com.valtarex.sync.KPIWorkforceLcoation;
import com.valtarex.sync.WebService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pl.polidea.treeview.TreeViewList;

/**
 * The dashboards reached from MainMenu's Dashboards popup, against the stand-in server started
 * with data made here: the sample data with the attendance (clock and location events) each test
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardsTest {

    /** Started by each test on its own data (start). */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server(false);

    // ---- KPI dashboard ----

    @Test
    public void kpiDashboardShowsTheSiteFiguresOnItsPagesWithDetailLists() throws Exception {
        // Starts from the sample with an empty events list, so only the events added below count.
        JsonObject data = sampleWithoutAttendance();
        // Shift 1 is stretched to 00:00–23:59, so today's clock-ins fall inside it whatever time
        // the test runs.
        shift(data, 1, "00:00", "23:59");
        // Ravi and Ali (direct) and Peter (Bright Electric) came today; Ali and Peter hold tasks.
        clockIn(data, 3, at(0.2), 11);
        read(data, 3, at(0.4), 121);
        clockIn(data, 4, at(0.3), 11);
        read(data, 4, at(0.5), 121);
        clockIn(data, 6, at(0.3), 11);
        // Member 6 is read at location 13, whereas members 3 and 4 are read at location 121.
        read(data, 6, at(0.6), 13);
        // The server starts only after every event is added, because start() serialises the object
        // at the moment of the call.
        start(data);

        MainMenu menu = LoginTest.loginToMainMenu();
        KPIDashboard kpi = open(menu, R.id.btnKPIDashboard, KPIDashboard.class);
        // The test waits until KPISubcontractors is set, which shows the dashboard reply has been
        // parsed before any label is read.
        TestSupport.waitFor(() -> kpi.dashboardResponse.KPISubcontractors != null);

        // Site status: planned labour of the site's tasks (2700 h, 195000).
        TestSupport.waitFor(() -> text(kpi, R.id.lblStatusCosts3).equals("AED " + KPIDashboard.withSuffix(195000)));
        // Man-days are planned hours over an 8-hour day: 2700 / 8.0 = 337.5, passed through
        // withSuffix.
        assertEquals(KPIDashboard.withSuffix(2700 / 8.0), text(kpi, R.id.lblStatusManDays3));
        assertEquals(View.GONE, kpi.findViewById(R.id.rlayoutLaborHours).getVisibility());

        // The tab bar leads to the attendance page.
        tapTab(kpi, 1);
        // tapTab taps by coordinates, so the pager index confirms the tap landed on the second
        // tab.
        assertEquals(1, kpi.viewPager.getCurrentItem());
        TestSupport.waitFor(() -> text(kpi, R.id.lblPresent).equals("3"));
        assertEquals("3", text(kpi, R.id.lblLateArrival));
        assertEquals("3", text(kpi, R.id.lblWorkforcePresent));
        // Shares of the three present members: 2/3 ≈ 66.7 shows as 67 % and 1/3 ≈ 33.3 as 33 %.
        assertEquals("2 ( 67 % )", text(kpi, R.id.lblDirect));
        assertEquals("1 ( 33 % )", text(kpi, R.id.lblSubcontractor));

        // The present list, searched.
        kpi.findViewById(R.id.lblPresentTitle).performClick();
        // popup() waits for the latest showing dialog whose lblTitle reads this title, so the
        // dialog returned is the one this click opened.
        Dialog present = popup("Attendance - Present");
        RecyclerView rows = present.findViewById(R.id.recycler_view);
        assertEquals(3, rows.getAdapter().getItemCount());
        ((SearchView) present.findViewById(R.id.search)).setQuery("Ali", false);
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        present.dismiss();

        // Project status: Formwork (Ali) and Conduit Installation (Peter) have people on them now.
        tapTab(kpi, 2);
        // The test waits for the active-task count on the project page before tapping it, because
        // the page loads its figures after the tab change.
        TestSupport.waitFor(() -> text(kpi, R.id.lblTask3).equals("2"));
        kpi.findViewById(R.id.lblTask3).performClick();
        Dialog active = popup("Active Tasks");
        assertEquals(2, ((RecyclerView) active.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        active.dismiss();

        // Available resources, idle members and subcontractors (with the staff popup).
        tapTab(kpi, 3);
        TestSupport.waitFor(() -> text(kpi, R.id.lblTotalWorkforceAvailable).equals("3"));
        ListView resources = kpi.findViewById(R.id.lstAvailableResources);
        // Finds the "Labour" row by its name column and clicks that same label, which opens the
        // popup listing the available staff.
        row(resources, R.id.lblResourceName, "Labour").findViewById(R.id.lblResourceName).performClick();
        Dialog labour = popup("Available Resources");
        assertEquals(2, ((RecyclerView) labour.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        labour.dismiss();
        tapTab(kpi, 4);
        TestSupport.waitFor(() -> text(kpi, R.id.lblTotalIdle).equals("1"));
        tapTab(kpi, 5);
        TestSupport.waitFor(() -> text(kpi, R.id.lblTotalAtSite).equals("1"));
        ListView subs = kpi.findViewById(R.id.lstSubcontractors);
        // getView builds a fresh row for the first subcontractor. A click on its first column
        // opens that subcontractor's staff popup.
        View row = subs.getAdapter().getView(0, null, subs);
        row.findViewById(R.id.lblColumn1).performClick();
        Dialog staff = popup("Subcontractor Details");
        assertEquals(1, ((RecyclerView) staff.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        staff.dismiss();

        // John clocks in at the gate; only the refreshed card shows him.
        clock(5, ClockRequest.ClockInOutType.ClockIn);
        tapTab(kpi, 1);
        kpi.findViewById(R.id.btnRefreshAttendance).performClick();
        TestSupport.waitFor(() -> text(kpi, R.id.lblPresent).equals("4"));
        // Present rises to 4 while workforce present stays at 3, so the two labels count different
        // things.
        assertEquals("3", text(kpi, R.id.lblWorkforcePresent));
    }

    @Test
    public void aDashboardOpensOnlyWithAllThePathsOfItsGate() throws Exception {
        JsonObject data = sampleWithoutAttendance();
        // The foreman may use nine of the ten KPI paths, and not the who's-in one.
        JsonArray paths = byName(data, "foreman").getAsJsonArray("apiList");
        // Walks the list backwards, so removing an entry does not shift the indexes still to be
        // visited.
        for (int i = paths.size() - 1; i >= 0; i--) {
            String path = paths.get(i).getAsString();
            if (path.equals("api/KPIDashboard/GetKPIIdleMembers") || path.equals("api/WhoIsIn/GetDashboardData")) {
                paths.remove(i);
            }
        }
        start(data);

        MainMenu menu = LoginTest.loginToMainMenu();
        // Both buttons are checked the same way: the popup closes, the InvalidAccess toast shows,
        // and no activity starts.
        for (int button : new int[]{R.id.btnKPIDashboard, R.id.btnWhosInDashboard}) {
            // Resetting the toasts each round makes lastToast read this button's message, not the
            // one left by the previous round.
            ShadowToast.reset();
            menu.findViewById(R.id.btnDashboards).performClick();
            menu.dashboardMenu.findViewById(button).performClick();
            assertFalse(menu.dashboardMenu.isShowing());
            assertEquals(menu.getString(R.string.InvalidAccess), lastToast());
            assertEquals(null, shadowOf(menu).getNextStartedActivity());
        }
        // The floor level dashboard still opens with the trimmed path list.
        open(menu, R.id.btnFloorLevelDashboard, FloorLevelDashboard.class);
    }

    // ---- who's in ----

    @Test
    public void whosInSplitsTheZonesAndFiltersByShiftAndSearch() throws Exception {
        JsonObject data = sampleWithoutAttendance();
        // Member 1 clocks in at location 15 and has no read event.
        clockIn(data, 1, at(0.2), 15);
        clockIn(data, 3, at(0.2), 11);
        read(data, 3, at(0.4), 121);
        clockIn(data, 4, at(0.3), 11);
        read(data, 4, at(0.5), 121);
        // Sara was read on Level 1 without clocking in; John works the night shift on Level 2.
        read(data, 2, at(0.5), 12);
        // The shiftIds [2] assignment puts member 5 on shift 2, which the spinner later lists at
        // index 2 as "Night Shift".
        member(data, 5).add("shiftIds", JsonParser.parseString("[2]"));
        clockIn(data, 5, at(0.3), 11);
        read(data, 5, at(0.6), 13);
        start(data);

        MainMenu menu = LoginTest.loginToMainMenu();
        WhosInDashboard who = open(menu, R.id.btnWhosInDashboard, WhosInDashboard.class);
        // Five present: four clocked in, plus the member who was read without clocking in.
        TestSupport.waitFor(() -> text(who, R.id.lblTotalPresent).equals("5"));
        // The label holds the title, a newline, then the count with a space on each side. The
        // comparison keeps those spaces.
        assertEquals("UnProductive\n 1 ", who.lblUnProductive.getText().toString());
        assertEquals("Productive\n 4 ", who.lblProductive.getText().toString());

        // Productive zones, busiest first; a zone opens the members who came in through the gate.
        ListView productive = who.findViewById(R.id.lstProductive);
        assertEquals(3, productive.getAdapter().getCount());
        View zone = productive.getAdapter().getView(0, null, productive);
        assertEquals("Level 1 - Zone A", text(zone, R.id.lblColumn2));
        // Clicking the row view itself opens the zone's members, taken here as the latest dialog
        // shown.
        zone.performClick();
        Dialog members = ShadowDialog.getLatestDialog();
        assertEquals("2", text(members, R.id.lblCount));
        assertEquals(2, ((ListView) members.findViewById(R.id.lstWhosInCategory)).getAdapter().getCount());
        members.dismiss();
        // The unproductive list's first row is read from its second column, the same column that
        // holds zone names in the productive list.
        ListView unproductive = who.findViewById(R.id.lstUnProductive);
        assertEquals("Site Office", ((TextView) unproductive.getAdapter().getView(0, null, unproductive)
                .findViewById(R.id.lblColumn2)).getText().toString());

        // The member list, by shift and by search.
        who.findViewById(R.id.btnSearch).performClick();
        // Search swaps the graph layout for the member list, so one is visible and the other gone.
        assertEquals(View.VISIBLE, who.findViewById(R.id.layoutList).getVisibility());
        assertEquals(View.GONE, who.findViewById(R.id.layoutGraph).getVisibility());
        ListView list = who.findViewById(R.id.lstWhosIn);
        assertEquals(5, list.getAdapter().getCount());
        Spinner shifts = who.findViewById(R.id.spShifts);
        assertEquals(3, shifts.getAdapter().getCount());
        assertEquals("Night Shift", shifts.getAdapter().getItem(2));
        // The test waits for shiftAdapter.init to turn false before selecting, and only then
        // expects the list to filter by shift.
        TestSupport.waitFor(() -> !who.shiftAdapter.init);
        // Index 2 is the night shift, which holds only member 5, so the list drops to one row.
        shifts.setSelection(2);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        ((SearchView) who.findViewById(R.id.search)).setQuery("Ali", false);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1
                && ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lblColumn1))
                .getText().toString().startsWith("Ali Hassan"));

        // Back returns to the graph first.
        who.onBackPressed();
        assertEquals(View.VISIBLE, who.findViewById(R.id.layoutGraph).getVisibility());
        assertFalse(who.isFinishing());
    }

    // ---- resources by category ----

    @Test
    public void categoryDashboardCountsThePickedLocationAndWhatLiesBelow() throws Exception {
        JsonObject data = sampleWithoutAttendance();
        clockIn(data, 1, at(0.2), 15);
        clockIn(data, 2, at(0.2), 11);
        read(data, 2, at(0.4), 12);
        clockIn(data, 3, at(0.2), 11);
        read(data, 3, at(0.4), 121);
        clockIn(data, 4, at(0.3), 11);
        read(data, 4, at(0.5), 121);
        start(data);

        MainMenu menu = LoginTest.loginToMainMenu();
        CategoryDashboard screen = open(menu, R.id.btnCategoryDashboard, CategoryDashboard.class);
        // The first stored location, the site, is the default.
        assertEquals("North Tower Site", text(screen, R.id.txtLocation));
        // Four present: members 1 to 4 have all clocked in.
        TestSupport.waitFor(() -> text(screen, R.id.lblTotalPresent).equals("4"));
        assertEquals("1", text(screen, R.id.lblTotalAllocated));
        assertEquals("3", text(screen, R.id.lblTotalIdle));

        touch(screen.findViewById(R.id.txtLocation));
        // pickTreeNode from TestSupport expands the site and picks the level under it.
        pickTreeNode("North Tower Site", "Level 1");
        // After the pick, present falls from 4 to 3 and idle from 3 to 2, while allocated stays at
        // 1.
        TestSupport.waitFor(() -> text(screen, R.id.lblTotalPresent).equals("3"));
        assertEquals("Level 1", text(screen, R.id.txtLocation));
        assertEquals("1", text(screen, R.id.lblTotalAllocated));
        assertEquals("2", text(screen, R.id.lblTotalIdle));
        ListView graph = screen.findViewById(R.id.lstGraph);
        // Row 0 of the graph list is the Labour category, and its three number columns are
        // asserted as 2, 1 and 1.
        View labour = graph.getAdapter().getView(0, null, graph);
        assertEquals("Labour", text(labour, R.id.lblColumn2));
        assertEquals("2", text(labour, R.id.lblColumn1));
        assertEquals("1", text(labour, R.id.lblColumn3));
        assertEquals("1", text(labour, R.id.lblColumn4));

        // A saved location that is no longer stored falls back to the site.
        new DatabaseHelper(menu).setValue(DatabaseHelper.SettingKey.ReceiveLocation, "999");
        CategoryDashboard again = open(menu, R.id.btnCategoryDashboard, CategoryDashboard.class);
        assertEquals("North Tower Site", text(again, R.id.txtLocation));
        TestSupport.waitFor(() -> text(again, R.id.lblTotalPresent).equals("4"));
    }

    // ---- shift attendance ----

    @Test
    public void shiftAttendanceCountsPresentAndAbsentPerShift() throws Exception {
        JsonObject data = sampleWithoutAttendance();
        // Member 5 moves to shift 2, so it is the only member counted once that shift is picked.
        member(data, 5).add("shiftIds", JsonParser.parseString("[2]"));
        clockIn(data, 1, at(0.2), 15);
        clockIn(data, 3, at(0.2), 11);
        clockIn(data, 5, at(0.3), 11);
        read(data, 5, at(0.6), 13);
        start(data);

        MainMenu menu = LoginTest.loginToMainMenu();
        ShiftAttendanceDashboard screen = open(menu, R.id.btnShiftAttendanceDashboard, ShiftAttendanceDashboard.class);
        // North Tower Site has six members; Omar, Ravi and John are in.
        TestSupport.waitFor(() -> text(screen, R.id.lblTotalMembers).equals("6"));
        // Six members minus the three clocked in leaves three absent.
        assertEquals("3", text(screen, R.id.lblTotalPresent));
        assertEquals("3", text(screen, R.id.lblTotalAbsent));
        // One bar per assigned location with someone present: Site Office, Level 1, Level 2.
        assertEquals(3, screen.chart.getData().getDataSetByIndex(0).getEntryCount());

        Spinner shifts = screen.findViewById(R.id.spShifts);
        assertEquals(3, shifts.getAdapter().getCount());
        // As on the who's-in screen, the test waits for the spinner adapter to finish initialising
        // before it selects.
        TestSupport.waitFor(() -> !screen.shiftAdapter.init);
        shifts.setSelection(2);
        // Shift 2 holds only member 5, who clocked in, so the totals become 1 member, 1 present
        // and 0 absent.
        TestSupport.waitFor(() -> text(screen, R.id.lblTotalMembers).equals("1"));
        assertEquals("1", text(screen, R.id.lblTotalPresent));
        assertEquals("0", text(screen, R.id.lblTotalAbsent));

        // Search swaps the chart for the attendance list.
        screen.findViewById(R.id.btnSearch).performClick();
        ListView list = screen.findViewById(R.id.lstAttendance);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, screen.chart.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
    }

    // ---- occupancy ----

    @Test
    public void occupancyComparesPeopleWithCapacityPerLocation() throws Exception {
        JsonObject data = sampleWithoutAttendance();
        // Location 15 gets maxCapacity 1. The two clock-ins there below then exceed it.
        byKey(data, "locations", "id", 15).addProperty("maxCapacity", 1);
        // Members 1 and 2 both clock in at location 15, the office row asserted below.
        clockIn(data, 1, at(0.2), 15);
        clockIn(data, 2, at(0.2), 15);
        clockIn(data, 3, at(0.2), 11);
        read(data, 3, at(0.4), 121);
        clockIn(data, 4, at(0.3), 11);
        read(data, 4, at(0.5), 121);
        start(data);

        MainMenu menu = LoginTest.loginToMainMenu();
        OccupancyDashboard screen = open(menu, R.id.btnOccupancyDashboard, OccupancyDashboard.class);
        // Capacities of Level 1 (40), its zones (20 + 20), Level 2 (40) and the site office (1).
        TestSupport.waitFor(() -> text(screen, R.id.lblTotalPresent).equals("4"));
        assertEquals("121", text(screen, R.id.lblTotalCapacity));
        // The chart holds two data sets, which the test counts without reading their values.
        assertEquals(2, screen.chart.getData().getDataSetCount());

        screen.findViewById(R.id.btnSearch).performClick();
        ListView list = screen.findViewById(R.id.lstOccupancy);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Five locations are listed: the office, the two levels and the two zones.
        assertEquals(5, list.getAdapter().getCount());
        // Two present against a capacity of 1, so the row says Excess and shows 2 − 1 = 1.
        View office = row(list, "Site Office");
        assertEquals("2", text(office, R.id.lblColumn3));
        assertEquals("Excess", text(office, R.id.lblRemaining));
        assertEquals("1", text(office, R.id.lblColumn4));
        // Zone A has capacity 20 and two present, so it shows Remaining with 20 − 2 = 18.
        View zoneA = row(list, "Level 1 - Zone A");
        assertEquals("Remaining", text(zoneA, R.id.lblRemaining));
        assertEquals("18", text(zoneA, R.id.lblColumn4));
    }

    // ---- workforce analytics ----

    @Test
    public void workforceAnalyticsDrillsDownFromShiftToManagerToMembersEightAPage() throws Exception {
        JsonObject data = sampleWithoutAttendance();
        member(data, 5).add("shiftIds", JsonParser.parseString("[2]"));
        // Nine more crew of Ravi's on the day shift: with Ali, ten members under him.
        for (int i = 1; i <= 9; i++) {
            // Each crew member is a deep copy of member 4 and keeps all its other fields, but gets
            // its own rowId (101–109) and code (M101–M109).
            JsonObject crew = member(data, 4).deepCopy();
            crew.addProperty("rowId", 100 + i);
            crew.addProperty("code", "M10" + i);
            crew.addProperty("firstName", "Crew" + i);
            // The card list is emptied, so no copy carries member 4's access cards.
            crew.add("accessCards", new JsonArray());
            data.getAsJsonArray("members").add(crew);
            clockIn(data, 100 + i, at(0.2), 11);
            // Reads fall at 0.35, 0.40 … 0.75 of the day, all after the 0.2 clock-in.
            read(data, 100 + i, at(0.3 + i * 0.05), 121);
        }
        // Members 1, 2, 4 and 5 clock in at location 11 and are read at location 12. With the nine
        // copies that makes 13 workforce; 12 are on the day shift, since member 5 is on shift 2.
        for (long m : new long[]{1, 2, 4, 5}) {
            clockIn(data, m, at(0.25), 11);
            read(data, m, at(0.5), 12);
        }
        start(data);

        MainMenu menu = LoginTest.loginToMainMenu();
        WorkforceAnalyticsDashboard screen = open(menu, R.id.btnWorkforceAnalyticsDashboard, WorkforceAnalyticsDashboard.class);
        // At the top level the total counts shifts, so 2 means both shifts have people.
        TestSupport.waitFor(() -> screen.ShiftData != null && text(screen, R.id.lblTotal).equals("2"));
        assertEquals("Workforce Analytics (Shift) [13 workforce]", chartTitle(screen));
        // The page strip stays hidden at shift level and appears only when a member page is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutPages).getVisibility());

        // Bars are found by their category label, which here includes the HTML break and the
        // workforce count.
        tapBar(screen, "Day Shift<br/>(12 workforce)");
        TestSupport.waitFor(() -> text(screen, R.id.lblTotalTitle).equals("Total Direct Manager(s) : "));
        assertEquals("3", text(screen, R.id.lblTotal));
        assertEquals("Workforce Analytics For Day Shift (Direct Manager)", chartTitle(screen));

        tapBar(screen, "Ravi Kumar");
        TestSupport.waitFor(() -> text(screen, R.id.lblTotalTitle).equals("Total Member(s) : "));
        // Ten members: the nine copies plus member 4.
        assertEquals("10", text(screen, R.id.lblTotal));
        // Ten members at eight a page: the first page shows 8 categories, the second the remaining
        // 2.
        assertEquals(8, categories(screen).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutPages).getVisibility());
        ListView pages = screen.findViewById(R.id.lstPages);
        assertEquals(2, pages.getAdapter().getCount());
        // The page entry's card_view is the tap target that switches to page 2.
        pages.getAdapter().getView(1, null, pages).findViewById(R.id.card_view).performClick();
        assertEquals(2, categories(screen).size());

        // Back goes up a level at a time, then leaves.
        screen.onBackPressed();
        assertEquals("Total Direct Manager(s) : ", text(screen, R.id.lblTotalTitle));
        assertEquals(3, categories(screen).size());
        screen.onBackPressed();
        assertEquals("Total Shift(s) : ", text(screen, R.id.lblTotalTitle));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void workforceAnalyticsWithoutTheServerShowsTheStatus() throws Exception {
        start(sampleWithoutAttendance());
        MainMenu menu = LoginTest.loginToMainMenu();
        // The server stops after login, so the dashboard's own request fails and the
        // invalid-response toast is expected.
        server.stop();
        WorkforceAnalyticsDashboard screen = open(menu, R.id.btnWorkforceAnalyticsDashboard, WorkforceAnalyticsDashboard.class);
        TestSupport.waitFor(() -> screen.getString(R.string.invalid_server_response).equals(lastToast()));
        // settled() from TestSupport runs before the test checks that the screen stays open.
        settled();
        assertFalse(screen.isFinishing());
    }

    static String chartTitle(WorkforceAnalyticsDashboard screen) {
        // The chart title changes with each drill-down level, so the tests read it from the
        // current options.
        return screen.chartView.getOptions().getTitle().getText();
    }

    static List<String> categories(WorkforceAnalyticsDashboard screen) {
        // The categories of the first Y axis are the bar labels; tapBar and the page checks both
        // read them.
        return screen.chartView.getOptions().getYAxis().get(0).getCategories();
    }

    /** Draws the chart and taps a bar of the row with this label. */
    @SuppressWarnings("unchecked")
    static void tapBar(WorkforceAnalyticsDashboard screen, String row) throws Exception {
        HIChartView chart = screen.chartView;
        // Waits for layout, because Bitmap.createBitmap throws on a zero width or height.
        TestSupport.waitFor(() -> chart.getWidth() > 0 && chart.getHeight() > 0);
        // index is the row's position among the categories. The bar is matched below by its
        // point's y value.
        int index = categories(screen).indexOf(row);
        assertTrue(row + " in " + categories(screen), index >= 0);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Drawing fills barRects and barPoints, which are read next.
        chart.draw(new Canvas(bitmap));
        // The stand-in keeps the bars of its last draw, each with its point.
        Field rectsField = chart.getClass().getDeclaredField("barRects");
        Field pointsField = chart.getClass().getDeclaredField("barPoints");
        rectsField.setAccessible(true);
        pointsField.setAccessible(true);
        List<RectF> rects = (List<RectF>) rectsField.get(chart);
        List<Map<?, ?>> points = (List<Map<?, ?>>) pointsField.get(chart);
        for (int i = 0; i < rects.size(); i++) {
            // A point's y is its category index, so the bar whose y is 1 belongs to
            // categories(screen).get(1).
            if (((Number) points.get(i).get("y")).intValue() == index) {
                RectF r = rects.get(i);
                long now = SystemClock.uptimeMillis();
                // A DOWN and an UP at the bar's centre with the same timestamps make one tap. The
                // helper returns after the first matching bar.
                chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
                chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
                return;
            }
        }
        throw new AssertionError("no bar on " + row);
    }

    // ---- floor level ----

    /** Sara on Level 1, Ravi and Ali (on Formwork) in its zone A, Peter on Level 2. */
    JsonObject floorData() throws Exception {
        JsonObject data = sampleWithoutAttendance();
        // Each member clocks in at location 11 and is read later at its floor: member 2 at 12,
        // members 3 and 4 at 121, member 6 at 13.
        clockIn(data, 2, at(0.2), 11);
        read(data, 2, at(0.4), 12);
        clockIn(data, 3, at(0.2), 11);
        read(data, 3, at(0.4), 121);
        clockIn(data, 4, at(0.3), 11);
        read(data, 4, at(0.5), 121);
        clockIn(data, 6, at(0.3), 11);
        read(data, 6, at(0.6), 13);
        return data;
    }

    @Test
    public void floorLevelWatchesPickedLocationsSavedPerUserWithTheirPeople() throws Exception {
        start(floorData());
        MainMenu menu = LoginTest.loginToMainMenu();
        FloorLevelDashboard screen = open(menu, R.id.btnFloorLevelDashboard, FloorLevelDashboard.class);
        ListView grid = screen.findViewById(R.id.gridItems);
        // Sort stays invisible until floors are listed.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnSort).getVisibility());

        // Level 1 brings its zones along; Level 2 is checked too.
        addLocations(screen, "Level 1", "Level 2");
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSort).getVisibility());
        // The first order is by count, highest first: 3, 2, 1, 0.
        assertEquals("Level 1 3, Level 1 - Zone A 2, Level 2 1, Level 1 - Zone B 0", floors(grid));

        // A floor's people, searched, and its summary per location.
        grid.getAdapter().getView(0, null, grid).performClick();
        Dialog details = popup("Details");
        RecyclerView people = details.findViewById(R.id.recycler_view);
        assertEquals(3, people.getAdapter().getItemCount());
        ((SearchView) details.findViewById(R.id.search)).setQuery("Formwork", false);
        // The search keeps one of the three people on the floor.
        TestSupport.waitFor(() -> people.getAdapter().getItemCount() == 1);
        details.findViewById(R.id.lblSummaryView).performClick();
        // Summary view replaces the adapter with a FloorSummaryListAdapter, which shows two rows
        // here.
        TestSupport.waitFor(() -> people.getAdapter() instanceof FloorSummaryListAdapter);
        assertEquals(2, people.getAdapter().getItemCount());
        details.dismiss();

        // Leaving with unsaved changes asks; saving keeps the screen open.
        screen.onBackPressed();
        confirm("Save changes");
        TestSupport.waitFor(() -> "Saved Successfully.".equals(lastToast()));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // The saved floors come back for the same user, with the people now there.
        clock(2, ClockRequest.ClockInOutType.ClockOut);
        // The new activity is built directly, not through the menu, for the same logged-in user.
        FloorLevelDashboard again = Robolectric.buildActivity(FloorLevelDashboard.class).setup().get();
        ListView grid2 = again.findViewById(R.id.gridItems);
        TestSupport.waitFor(() -> grid2.getAdapter() != null && grid2.getAdapter().getCount() == 4);
        // byName sorts the "name count" strings because the reloaded order differs. "-" sorts
        // before "2", so both zones come before "Level 1 2".
        assertEquals("Level 1 - Zone A 2, Level 1 - Zone B 0, Level 1 2, Level 2 1", byName(grid2));
    }

    @Test
    public void floorLevelSortsRemovesClearsAndSaysWhenThereIsNothingToDo() throws Exception {
        start(floorData());
        MainMenu menu = LoginTest.loginToMainMenu();
        FloorLevelDashboard screen = open(menu, R.id.btnFloorLevelDashboard, FloorLevelDashboard.class);
        ListView grid = screen.findViewById(R.id.gridItems);
        // With nothing listed, Save, Clear and, later, Sort each answer with a toast instead of a
        // dialog.
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Nothing to save.", lastToast());
        screen.findViewById(R.id.btnClear).performClick();
        assertEquals("Nothing to clear.", lastToast());

        addLocations(screen, "Level 1", "Level 2");
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // The first Sort gives counts ascending (0, 1, 2, 3); the second turns them back to
        // descending.
        screen.findViewById(R.id.btnSort).performClick();
        assertEquals("Level 1 - Zone B 0, Level 2 1, Level 1 - Zone A 2, Level 1 3", floors(grid));
        screen.findViewById(R.id.btnSort).performClick();
        assertEquals("Level 1 3, Level 1 - Zone A 2, Level 2 1, Level 1 - Zone B 0", floors(grid));

        // Removing a floor asks first.
        removeRow(grid, 3);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals("Level 1 3, Level 1 - Zone A 2, Level 2 1", floors(grid));
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Saved Successfully.", lastToast());

        // Clearing asks and empties the list; the picker starts afresh.
        screen.findViewById(R.id.btnClear).performClick();
        confirm("Confirm");
        // Clear leaves the grid with no adapter at all, not an empty one.
        assertEquals(null, grid.getAdapter());
        screen.findViewById(R.id.btnSort).performClick();
        assertEquals("Nothing to sort.", lastToast());
        addLocations(screen, "Level 2");
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals("Level 2 1", floors(grid));

        // Leaving without saving drops the change; the cleared set stays empty.
        screen.onBackPressed();
        // The negative button declines saving, and the activity finishes anyway.
        cancel("Save changes");
        assertTrue(screen.isFinishing());
        FloorLevelDashboard again = Robolectric.buildActivity(FloorLevelDashboard.class).setup().get();
        // A waitFor whose condition is always true runs before the new screen's grid is read.
        TestSupport.waitFor(() -> true);
        // The reopened grid has no adapter, so the three floors saved earlier do not return after
        // the confirmed Clear.
        assertEquals(null, ((ListView) again.findViewById(R.id.gridItems)).getAdapter());
    }

    /** Opens the location picker with Add and checks the named locations under the site. */
    static void addLocations(FloorLevelDashboard screen, String... names) {
        screen.findViewById(R.id.btnNew).performClick();
        // Waits for a showing AlertDialog that holds the tree, so the picker is taken only once
        // its tree view exists.
        TestSupport.waitFor(() -> AlertDialog.class.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.mainTreeView) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TreeViewList tree = dialog.findViewById(R.id.mainTreeView);
        View site = treeItem(tree, "North Tower Site");
        int position = position(tree, "North Tower Site");
        // Clicking the site row expands it, so its child locations become adapter rows that
        // treeItem can find.
        tree.performItemClick(site, position, tree.getItemIdAtPosition(position));
        for (String name : names) {
            // The picker's own rows are tall: Level 2 lies below the fold once Level 1 opens.
            treeItem(tree, name).findViewById(R.id.tree_view_item_checkbox).performClick();
            TestSupport.waitFor(() -> true);
        }
        // Select confirms the checked locations and closes the picker.
        dialog.findViewById(R.id.btnSelect).performClick();
    }

    /** The floors listed, "name count" in list order. */
    static String floors(ListView grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            KPIWorkforceLcoation.FloorLevelData f =
                    (KPIWorkforceLcoation.FloorLevelData) grid.getAdapter().getItem(i);
            // The separator goes before every item but the first, so one floor gives just "Level 2
            // 1".
            sb.append(i == 0 ? "" : ", ").append(f.LocationName).append(' ').append(f.LocationCount);
        }
        return sb.toString();
    }

    /** The floors listed, "name count" by name. */
    static String byName(ListView grid) {
        // Splits on the same ", " that floors() joins with, and re-joins the parts after sorting.
        List<String> names = new ArrayList<>(Arrays.asList(floors(grid).split(", ")));
        Collections.sort(names);
        return String.join(", ", names);
    }

    /** Taps Remove on a row of the floor list (the name block, the count, then Remove). */
    static void removeRow(ListView grid, int position) {
        ViewGroup row = (ViewGroup) grid.getAdapter().getView(position, null, grid);
        // Remove is taken as the row's last child, and the text check fails the test if it is
        // something else.
        TextView remove = (TextView) row.getChildAt(row.getChildCount() - 1);
        assertEquals("Remove", remove.getText().toString());
        remove.performClick();
    }

    /** Presses the confirm button of the alert with this title. */
    static void confirm(String title) {
        // android.R.id.button1 is the positive button; cancel() presses button2, the negative one.
        alert(title).findViewById(android.R.id.button1).performClick();
    }

    static void cancel(String title) {
        alert(title).findViewById(android.R.id.button2).performClick();
    }

    static CustomAlertDialog alert(String title) {
        // Matches on the dialog type, on its showing, and on its title, so an older dialog is not
        // taken.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), android.R.id.title).equals(title));
        return (CustomAlertDialog) ShadowDialog.getLatestDialog();
    }

    // ---- helpers: screens ----

    /** The list row whose first column reads the name. */
    static View row(ListView list, String name) {
        return row(list, R.id.lblColumn1, name);
    }

    static View row(ListView list, int column, String name) {
        // Each row is built fresh through getView and the chosen column compared; if nothing
        // matches, the test fails naming the row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, column).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The row with this name as the tree's adapter makes it (also for rows scrolled away). */
    static View treeItem(TreeViewList tree, String name) {
        // Rows come from the adapter, so rows scrolled out of view are found too. The wait lasts
        // until the name first appears.
        TestSupport.waitFor(() -> position(tree, name) >= 0);
        return tree.getAdapter().getView(position(tree, name), null, tree);
    }

    static int position(TreeViewList tree, String name) {
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            TextView text = tree.getAdapter().getView(i, null, tree).findViewById(R.id.tree_view_item_description);
            if (text.getText().toString().equals(name)) {
                return i;
            }
        }
        // −1 when the name is absent, which treeItem's wait checks for.
        return -1;
    }

    <T extends Activity> T open(MainMenu menu, int button, Class<T> screen) {
        // Opens the Dashboards popup, then taps the screen's button in it.
        menu.findViewById(R.id.btnDashboards).performClick();
        menu.dashboardMenu.findViewById(button).performClick();
        return TestSupport.next(menu, screen);
    }

    /** Taps the KPI tab bar on the tab's place. */
    static void tapTab(KPIDashboard kpi, int tab) {
        View bar = kpi.findViewById(R.id.ntb);
        TestSupport.waitFor(() -> bar.getWidth() > 0);
        // The bar is split into six equal slots and tab t is tapped at the middle of slot t. For a
        // width of 600, tab 1 gives x = 1.5 × 600 / 6 = 150, at half the bar's height.
        float x = (tab + 0.5f) * bar.getWidth() / 6f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        TestSupport.waitFor(() -> true);
    }

    /** The detail popup with this title, once it shows. */
    static Dialog popup(String title) {
        // Each step is null-checked, since no dialog, or no lblTitle, may exist yet.
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : d.findViewById(R.id.lblTitle);
            return d != null && d.isShowing() && t != null && t.getText().toString().equals(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    // ---- helpers: data ----

    /** A clock action of a member, as the punch screen sends it. */
    void clock(long member, ClockRequest.ClockInOutType type) throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Targets the ClockInOut path on the running server's port, with the API key that login
        // stored in the settings.
        WebService ws = new WebService("http://127.0.0.1:" + server.port + "/api/mobile/ClockInOut/");
        ws.ApiKey = db.getValue(DatabaseHelper.SettingKey.APIKey);
        ClockRequest request = new ClockRequest();
        // ItemRowId carries the member's rowId, the same ids the event helpers use.
        request.ItemRowId = member;
        request.clockInOutType = type;
        String answer = ws.webInvoke("POST", request);
        // The raw reply must contain status 200; on failure the whole reply is the assertion
        // message.
        assertTrue(answer, answer.contains("\"status\":200"));
    }

    /** The sample data with no clock or location events. */
    static JsonObject sampleWithoutAttendance() throws Exception {
        // The path is relative to the working directory the tests run from.
        JsonObject data = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Replacing events with an empty array leaves only the events each test adds.
        data.add("events", new JsonArray());
        return data;
    }

    /** Starts the stand-in on this data and points the app at it. */
    void start(JsonObject data) throws Exception {
        // Gson serialises the data at this call, so changes made to data afterwards do not reach
        // the server.
        server.start(new Gson().toJson(data));
    }

    /**
     * A moment of today (UTC) that has passed: the share f of the time from midnight to now, so
     * the day's order of events holds at any time of day.
     */
    static String at(double f) {
        // For example, at 10:00 UTC f = 0.2 gives 02:00 and f = 0.5 gives 05:00. A larger f never
        // gives an earlier moment, so events keep the order of their fractions.
        Instant now = Instant.now();
        Instant midnight = now.atOffset(ZoneOffset.UTC).toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC);
        return midnight.plus(Duration.ofMillis((long) (Duration.between(midnight, now).toMillis() * f))).toString();
    }

    static void event(JsonObject data, long member, String time, String type, long location) {
        JsonArray events = data.getAsJsonArray("events");
        JsonObject e = new JsonObject();
        // rowId is the list size plus one, numbering events 1, 2, 3 … in the order they are added.
        e.addProperty("rowId", events.size() + 1);
        e.addProperty("memberId", member);
        e.addProperty("time", time);
        e.addProperty("type", type);
        e.addProperty("locationId", location);
        events.add(e);
    }

    static void clockIn(JsonObject data, long member, String time, long location) {
        event(data, member, time, "ClockIn", location);
    }

    static void read(JsonObject data, long member, String time, long location) {
        event(data, member, time, "Read", location);
    }

    static void shift(JsonObject data, long shift, String start, String end) {
        // The start and end are plain "HH:mm" strings set on the shift found by rowId.
        JsonObject s = byKey(data, "shifts", "rowId", shift);
        s.addProperty("startTime", start);
        s.addProperty("endTime", end);
    }

    static JsonObject byName(JsonObject data, String user) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            // Matches userName exactly; an unknown user fails the test with its name.
            if (e.getAsJsonObject().get("userName").getAsString().equals(user)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(user);
    }

    static JsonObject member(JsonObject data, long member) {
        return byKey(data, "members", "rowId", member);
    }

    static JsonObject byKey(JsonObject data, String list, String key, long value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            // Keys are compared as long, and a missing entry fails the test naming the list and
            // the value.
            if (e.getAsJsonObject().get(key).getAsLong() == value) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(list + " " + value);
    }
}
