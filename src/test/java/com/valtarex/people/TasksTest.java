/*
 * Robolectric tests of the task screens: the task list of a work package (CaptureWorkPackage) with
 * its filter dialog, the task form (NewTask), the quantity capture screen (CaptureTask), and the
 * logged-in user's own tasks (MyTasks) with their capture and edit screens. Each test logs in,
 * reaches its screen through the button path in the helpers above each section, and changes data
 * on the server with server.call to stand for the work of another device. The reference data has
 * two work packages of the North Tower project: Level 1 Slab (row 101, with Formwork T-001 as row
 * 1001 and Concrete Pour T-002 as row 1002, each with a 400 m2 target) and Level 2 Blockwork (row
 * 102). Screens that were started for a result are closed with finish(), and their list is then
 * refreshed through onActivityResult with request code 2.
 */
package com.valtarex.people;

import static com.valtarex.people.ProductivityTest.*;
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
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.ProductionRepository;
import com.valtarex.db.TaskRepository;
import com.valtarex.sync.Contractor;
import com.valtarex.sync.CostCode;
import com.valtarex.sync.Supervisor;
import com.valtarex.sync.UoM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * A fresh server per test, so the task closings and creations sent through server.call never
     * carry over to the next test.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    // ---- steps ----

    /** CaptureWorkPackage of the North Tower work package, its tasks listed. */
    static CaptureWorkPackage openTasks(MainMenu menu, String workPackage, int tasks) {
        // Works on the data as the server now has it, so a caller that created a task first passes
        // the larger count, for example 3 for Level 2 Blockwork once Sealing exists.
        ProductivityNew screen = openNorthTower(menu);
        tapRow(screen.findViewById(R.id.lstWorkPackages), workPackage);
        screen.findViewById(R.id.btnTasks).performClick();
        CaptureWorkPackage list = TestSupport.next(screen, CaptureWorkPackage.class);
        // The wait ends only once the list holds exactly the expected number of rows, which also
        // proves that the background load has finished.
        TestSupport.waitFor(() -> rows(list.findViewById(R.id.lstTasks)) == tasks);
        return list;
    }

    /** True when a row of the list shows the text. */
    static boolean listed(ListView list, String text) {
        // Builds every row through the adapter with getView(i, null, list) instead of reading the
        // laid-out children, so rows off screen are checked as well; on an empty list the loop
        // does not run and the result is false.
        for (int i = 0; i < rows(list); i++)
            if (contains(list.getAdapter().getView(i, null, list), text)) return true;
        return false;
    }

    /** Taps the task in the screen's task list (CaptureWorkPackage, MyTasks). */
    static void pickTask(Activity screen, String task) {
        tapRow(screen.findViewById(R.id.lstTasks), task);
    }

    /** The screen the button starts, not created. */
    static Intent started(Activity from, int button) {
        // Returns the intent without creating the activity; getNextStartedActivity also removes
        // the intent from the queue, so several calls in a row each see only their own button's
        // intent, or null if the button started nothing.
        from.findViewById(button).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    // ---- 1. CaptureWorkPackage ----

    @Test
    public void workPackageTasksAreListedCountedAndOpened() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        ListView list = screen.findViewById(R.id.lstTasks);
        // The header labels end in a space after the closing bracket, so the expected strings must
        // keep it.
        assertEquals("North Tower Structure ( # PRJ-001 ) ", text(screen, R.id.lblProject));
        assertEquals("Level 1 Slab ( # WP-001 ) ", text(screen, R.id.lblWorkPackage));
        // Both tasks start open, so pending equals total and nothing is closed.
        assertEquals("2", text(screen, R.id.lblTotal));
        assertEquals("2", text(screen, R.id.lblPending));
        assertEquals("0", text(screen, R.id.lblClosed));
        View formwork = row(list, "Formwork ( T-001 )");
        // In a row, column 2 holds the location, column 3 a count, column 4 the percent done (240
        // of the 400 m2 target is 60 %) and lblStatus the status in brackets.
        assertEquals("Level 1 - Zone A", text(formwork, R.id.lblColumn2));
        assertEquals("1", text(formwork, R.id.lblColumn3));
        assertEquals("60 %", text(formwork, R.id.lblColumn4));
        assertEquals("( Active )", text(formwork, R.id.lblStatus));

        // The actions need a selected task.
        screen.findViewById(R.id.btnCapture).performClick();
        // Capture with no task selected gives only a toast, and the next line confirms that no
        // screen was started.
        assertEquals("Please select a task!", lastToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        pickTask(screen, "Formwork");
        // The capture intent carries work package row 101 as PO_ID and task row 1001 as TK_ID.
        Intent capture = started(screen, R.id.btnCapture);
        assertEquals(CaptureTask.class.getName(), capture.getComponent().getClassName());
        assertEquals("101", capture.getStringExtra("PO_ID"));
        assertEquals("1001", capture.getStringExtra("TK_ID"));
        Intent workforce = started(screen, R.id.btnWorkforce);
        assertEquals(AssignedPeople.class.getName(), workforce.getComponent().getClassName());
        assertEquals("1001", workforce.getStringExtra("TK_ID"));
        Intent attach = started(screen, R.id.btnAttach);
        assertEquals(AttachmentView.class.getName(), attach.getComponent().getClassName());
        // The attachment screen is told which table to use through the TABLE_NAME extra.
        assertEquals("Pr_Task_Attachement", attach.getStringExtra("TABLE_NAME"));
        Intent edit = started(screen, R.id.btnEdit);
        assertEquals(NewTask.class.getName(), edit.getComponent().getClassName());
        // The same NewTask form serves both actions: CODE_TYPE 14 opens it on task 1001 for
        // editing, and 13 opens it empty for the work package given by PO_ID.
        assertEquals(14, edit.getIntExtra("CODE_TYPE", 0));
        assertEquals("1001", edit.getStringExtra("TK_ID"));
        Intent add = started(screen, R.id.btnNew);
        assertEquals(NewTask.class.getName(), add.getComponent().getClassName());
        assertEquals(13, add.getIntExtra("CODE_TYPE", 0));
        assertEquals("101", add.getStringExtra("PO_ID"));

        // The row's dashboard and managers.
        row(list, "Formwork").findViewById(R.id.lblDashboard).performClick();
        ProductivityStatus status = TestSupport.next(screen, ProductivityStatus.class);
        assertEquals("Formwork ( # T-001 )", text(status, R.id.lblTask));
        assertEquals("Level 1 Slab ( # WP-001 )", text(status, R.id.lblWorkPackage));
        assertEquals("60 %", text(status, R.id.lblPercent));
        assertEquals("400 m2", text(status, R.id.lblPlannedQty));
        assertEquals("240 m2", text(status, R.id.lblActualQty));
        // The deviation is planned minus actual: 400 - 240 = 160 m2.
        assertEquals("160 m2", text(status, R.id.lblDeviationQty));
        assertEquals("600", text(status, R.id.lblTargetHours));
        row(list, "Formwork").findViewById(R.id.lblManager).performClick();
        AssignedManagers managers = TestSupport.next(screen, AssignedManagers.class);
        ListView names = managers.findViewById(R.id.lstManagers);
        // The managers are loaded in the background, so the test waits for both rows before it
        // checks them.
        TestSupport.waitFor(() -> rows(names) == 2);
        assertEquals("Formwork ( # T-001 ) ", text(managers, R.id.lblTask));
        row(names, "Ravi Kumar");
        row(names, "Omar Haddad");
    }

    @Test
    public void refreshShowsOtherDevicesChangesAndClosedOrUnmeasuredTasksAreGuarded() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        ListView list = screen.findViewById(R.id.lstTasks);

        // Another device closes Concrete Pour and adds a task without a unit of measure.
        server.call("/api/Production/SetTaskStatus/", "{\"productionRowId\":101,\"taskRowId\":1002,\"status\":\"3\"}");
        server.call("/api/Task/Create/", "{\"ProductionRowId\":101,\"TaskName\":\"Curing\",\"Status\":1}");
        screen.findViewById(R.id.btnRefresh).performClick();
        // Refresh loads the server's state: 3 tasks, of which Formwork and Curing are pending and
        // Concrete Pour is closed.
        TestSupport.waitFor(() -> rows(list) == 3);
        assertEquals("3", text(screen, R.id.lblTotal));
        assertEquals("2", text(screen, R.id.lblPending));
        assertEquals("1", text(screen, R.id.lblClosed));
        View pour = row(list, "Concrete Pour");
        assertEquals("( Closed )", text(pour, R.id.lblStatus));
        // A closed task shows 100 % whatever quantity has been captured on it.
        assertEquals("100 %", text(pour, R.id.lblColumn4));

        pickTask(screen, "Concrete Pour");
        screen.findViewById(R.id.btnCapture).performClick();
        // Each of the three actions on a closed task gives its own alert instead of a screen; the
        // check after them confirms that none of them started anything.
        assertEquals("Cannot Capture: Task is closed!", alertText());
        screen.findViewById(R.id.btnWorkforce).performClick();
        assertEquals("Cannot Allocate: Task is closed!", alertText());
        screen.findViewById(R.id.btnAttach).performClick();
        assertEquals("Cannot Attach: Task is closed!", alertText());
        assertNull(shadowOf(screen).getNextStartedActivity());

        pickTask(screen, "Curing ( T-011 )");
        screen.findViewById(R.id.btnCapture).performClick();
        // A task without a unit of measure cannot be captured, even though it is open.
        assertEquals("Cannot Capture: No Uom is defined!", alertText());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void taskActionsNeedTheirAccessRights() throws Exception {
        // The planner account lacks the task rights: its four action buttons are hidden, and so is
        // the row's manager link.
        MainMenu menu = LoginTest.loginAs("planner");
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        for (int button : new int[]{R.id.btnCapture, R.id.btnWorkforce, R.id.btnAttach, R.id.btnNew})
            assertEquals(View.GONE, screen.findViewById(button).getVisibility());
        View formwork = row(screen.findViewById(R.id.lstTasks), "Formwork");
        // The dashboard link stays visible for this account; only the manager link is hidden.
        assertEquals(View.VISIBLE, formwork.findViewById(R.id.lblDashboard).getVisibility());
        assertEquals(View.GONE, formwork.findViewById(R.id.lblManager).getVisibility());

        menu.findViewById(R.id.btnMyTasks).performClick();
        // The same missing right blocks My Tasks on the main menu with a toast instead of opening
        // the screen.
        assertEquals(menu.getString(R.string.InvalidAccess), lastToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    // ---- 2. TaskFilterDialog ----

    @Test
    public void taskFilterNarrowsTheListByEveryField() throws Exception {
        // Adds manager row 5 to task 1001, which makes Formwork the only match for the manager
        // filter below.
        server.call("/api/mobile/AddTaskManagers/", "{\"TaskRowId\":\"1001\",\"ManagerRowIds\":[\"5\"]}");
        // Edge Protection gets subcontractor 1 and start and end dates that both lie in the past,
        // which makes it the only overdue task and the only subcontractor match below.
        server.call("/api/Task/Create/", "{\"ProductionRowId\":101,\"TaskName\":\"Edge Protection\",\"Status\":1,"
                + "\"SubcontractorRowId\":\"1\",\"StartDate\":\"" + appDate(-3) + "\",\"EndDate\":\"" + appDate(-1) + "\"}");
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 3);
        ListView list = screen.findViewById(R.id.lstTasks);

        // Id or reference, typed in any case; the filter shows on the screen until cleared.
        filter(screen, f -> ((TextView) f.findViewById(R.id.txtId)).setText("l1-cp"));
        assertEquals(1, rows(list));
        row(list, "Concrete Pour");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSearchTitle).getVisibility());
        // Clearing the search brings back all 3 rows and hides the title that showed the active
        // filter.
        screen.findViewById(R.id.btnClearSearch).performClick();
        assertEquals(3, rows(list));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutSearchTitle).getVisibility());

        // Only Formwork has the manager that was added at the start of this test.
        filter(screen, f -> select(f.findViewById(R.id.spManager), "John Mensah"));
        assertEquals(1, rows(list));
        row(list, "Formwork");

        // Formwork, at "Level 1 - Zone A", is not listed, so the location filter needs an exact
        // match rather than a prefix.
        filter(screen, f -> select(f.findViewById(R.id.spLocation), "Level 1"));
        assertEquals(1, rows(list));
        row(list, "Concrete Pour");

        // Due within ten days, and overdue.
        filter(screen, f -> ((TextView) f.findViewById(R.id.txtDaysRemaining)).setText("10"));
        assertEquals(1, rows(list));
        row(list, "Formwork");
        // The overdue switch keeps only tasks whose end date has passed, here Edge Protection,
        // which ended a day ago.
        filter(screen, f -> ((CompoundButton) f.findViewById(R.id.sbCheck)).setChecked(true));
        assertEquals(1, rows(list));
        row(list, "Edge Protection");

        // Started from ten days ago on; a From date after the To date is refused.
        filter(screen, f -> {
            // The To date is set to today, then a From date one day later is picked, which the
            // dialog refuses with an alert and by clearing the From field.
            pickDate(f.findViewById(R.id.txtStartDateTo), false, today());
            pickDate(f.findViewById(R.id.txtStartDateFrom), true, 1);
            assertEquals("Incorrect Date: From Date cannot be greater than To Date", alertText());
            assertEquals("", text(f, R.id.txtStartDateFrom));
        });
        // Only the To date of today is left, and all 3 tasks start on or before it.
        assertEquals(3, rows(list));
        filter(screen, f -> select(f.findViewById(R.id.spSubContractor), "Bright Electric LLC"));
        assertEquals(1, rows(list));
        row(list, "Edge Protection");

        // The camera scan: no scanner app runs here, so its answer comes back as the scanner's
        // activity result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.btnClearSearch).performClick();
        screen.findViewById(R.id.btnSearch).performClick();
        dialogWith(R.id.btnScanId).findViewById(R.id.btnScanId).performClick();
        // The scan answer is handed straight to the list screen with 49374 as the request code and
        // the scanned id in SCAN_RESULT, which the screen applies as an id filter.
        screen.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T-001"));
        assertEquals(1, rows(list));
        row(list, "Formwork");
        // The filter dialog has closed once the scanned value was applied.
        assertNull(dialogWith(R.id.btnScanId));
    }

    // ---- 3. NewTask ----

    static NewTask openNewTask(CaptureWorkPackage screen) {
        screen.findViewById(R.id.btnNew).performClick();
        NewTask form = TestSupport.next(screen, NewTask.class);
        // The form is ready only once the UoM spinner has an adapter, so the test does not select
        // from lists that are still loading.
        TestSupport.waitFor(() -> ((Spinner) form.findViewById(R.id.spTaskUoM)).getAdapter() != null);
        return form;
    }

    static Object selected(Activity form, int spinner) {
        // Returns the item object itself, which callers cast to its type, such as Supervisor or
        // UoM, to read its field.
        return ((Spinner) form.findViewById(spinner)).getSelectedItem();
    }

    @Test
    public void newTaskIsCreatedWithItsPlanAndListed() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        screen.findViewById(R.id.btnNew).performClick();
        // A peek leaves the for-result request in place; its intent is kept so that the form's
        // result can be delivered against it at the end of the test.
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        NewTask form = openNewTask(screen);
        // A new task opens with the Add title and the Active status by default.
        assertEquals("Add Task", text(form, R.id.lblTitle));
        assertEquals("Active", text(form, R.id.txtStatus));
        // The server numbers the tasks and works out their share of the work package.
        assertEquals(View.GONE, form.findViewById(R.id.layoutTaskId).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.layoutPercentOfWorkPackage).getVisibility());

        form.findViewById(R.id.btnSave).performClick();
        // The name is checked first: an empty form stops at this toast.
        assertEquals("Please enter a Task Name", lastToast());
        ((TextView) form.findViewById(R.id.txtTaskName)).setText("Rebar Fixing");
        ((TextView) form.findViewById(R.id.txtRefTaskId)).setText("L1-RB");
        // The location is picked in two steps, first the level and then the zone inside it.
        pickLocation(form, R.id.txtTaskLocation, "Level 1", "Level 1 - Zone B");
        select(form.findViewById(R.id.spSupervisor), "Ravi Kumar");
        // A start after the end is refused.
        pickDate(form.findViewById(R.id.txtEndDateTask), false, today());
        pickDate(form.findViewById(R.id.txtStartDateTask), true, 1);
        assertEquals("Incorrect Date: Start Date cannot be greater than End Date", alertText());
        assertEquals("", text(form, R.id.txtStartDateTask));
        pickDate(form.findViewById(R.id.txtStartDateTask), false, today());
        String today = text(form, R.id.txtStartDateTask);
        // Picking today as the start leaves the end, which is also today, unchanged.
        assertEquals(today, text(form, R.id.txtEndDateTask));

        // A target quantity needs its unit.
        ((TextView) form.findViewById(R.id.txtTargetQty)).setText("12");
        form.findViewById(R.id.btnSave).performClick();
        // A target quantity of 12 without a unit blocks the save with this toast.
        assertEquals("Please select an appropriate UoM", lastToast());
        select(form.findViewById(R.id.spTaskUoM), "t");
        select(form.findViewById(R.id.spCostCodeTask), "CC-100");
        select(form.findViewById(R.id.spSubContractorTask), "SteelWorks Co.");
        select(form.findViewById(R.id.spOrderType), "Contract");
        ((TextView) form.findViewById(R.id.txtOrderId)).setText("5003");

        // Planned hours per trade; each trade once. They make the task's hours and cost.
        form.findViewById(R.id.btnHourDetail).performClick();
        // The planned-hours dialog is found by its list of hours.
        Dialog hours = dialogWith(R.id.lstHours);
        select(hours.findViewById(R.id.spTrade), "Steel Fixing");
        ((TextView) hours.findViewById(R.id.txtTargetHours)).setText("120");
        ((TextView) hours.findViewById(R.id.txtTargetMinutes)).setText("30");
        ((TextView) hours.findViewById(R.id.txtTargetCosts)).setText("5000");
        hours.findViewById(R.id.btnAdd).performClick();
        // The first trade is added as one row: 120 h 30 min at a cost of 5000.
        assertEquals(1, rows(hours.findViewById(R.id.lstHours)));
        select(hours.findViewById(R.id.spTrade), "Steel Fixing");
        ((TextView) hours.findViewById(R.id.txtTargetHours)).setText("8");
        hours.findViewById(R.id.btnAdd).performClick();
        // A trade that is already in the list is refused, so the row count stays at 1.
        assertEquals("This Trade is already added!", lastToast());
        select(hours.findViewById(R.id.spTrade), "Carpentry");
        ((TextView) hours.findViewById(R.id.txtTargetHours)).setText("8");
        ((TextView) hours.findViewById(R.id.txtTargetCosts)).setText("400");
        hours.findViewById(R.id.btnAdd).performClick();
        assertEquals(2, rows(hours.findViewById(R.id.lstHours)));
        hours.findViewById(R.id.btnSave).performClick();
        // The dialog sums its rows into the form: 120 + 8 = 128 hours, 30 + 0 = 30 minutes and
        // 5000 + 400 = 5400.0 cost.
        assertEquals("128", text(form, R.id.txtTargetHoursTask));
        assertEquals("30", text(form, R.id.txtTargetMinutesTask));
        assertEquals("5400.0", text(form, R.id.txtTargetCostsTask));
        // Once the hours come from the dialog, the form's hour field is locked.
        assertFalse(form.findViewById(R.id.txtTargetHoursTask).isEnabled());

        // Saved, the form reloads the task from the server and goes on as its editor.
        form.findViewById(R.id.btnSave).performClick();
        // The subtitle changes only after the server has stored the task and given it the id
        // T-011, so the wait covers the save and the reload.
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).equals("Task # T-011"));
        assertEquals("Edit Task", text(form, R.id.lblTitle));
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnDelete).getVisibility());
        assertEquals("Rebar Fixing", text(form, R.id.txtTaskName));
        assertEquals("L1-RB", text(form, R.id.txtRefTaskId));
        assertEquals("Level 1 - Zone B", text(form, R.id.txtTaskLocation));
        assertEquals("Ravi Kumar", ((Supervisor) selected(form, R.id.spSupervisor)).FullName);
        assertEquals(today, text(form, R.id.txtStartDateTask));
        assertEquals(today, text(form, R.id.txtEndDateTask));
        // The values read back come in the server's format: the quantity as "12.0" and the cost as
        // "5400", where the form showed "5400.0" before saving.
        assertEquals("12.0", text(form, R.id.txtTargetQty));
        assertEquals("t", ((UoM) selected(form, R.id.spTaskUoM)).Value);
        assertEquals("CC-100", ((CostCode) selected(form, R.id.spCostCodeTask)).Name);
        assertEquals("SteelWorks Co.", ((Contractor) selected(form, R.id.spSubContractorTask)).ContractorName);
        assertEquals("Contract", selected(form, R.id.spOrderType));
        assertEquals("5003", text(form, R.id.txtOrderId));
        assertEquals("128", text(form, R.id.txtTargetHoursTask));
        assertEquals("5400", text(form, R.id.txtTargetCostsTask));
        form.findViewById(R.id.btnHourDetail).performClick();
        // Both trade rows were stored with the task and reappear in the dialog.
        assertEquals(2, rows(dialogWith(R.id.lstHours).findViewById(R.id.lstHours)));

        // Back on the list, the new task is there.
        form.finish();
        // The form's own result code is delivered to the list against the kept intent, which makes
        // the list reload and show the third task.
        shadowOf(screen).receiveResult(started, shadowOf(form).getResultCode(), null);
        ListView list = screen.findViewById(R.id.lstTasks);
        assertEquals(3, rows(list));
        assertEquals("Level 1 - Zone B", text(row(list, "Rebar Fixing ( T-011 )"), R.id.lblColumn2));
    }

    static NewTask openEditTask(CaptureWorkPackage screen, String task) {
        // Selects the row, then opens it with Edit; the wait on a subtitle that starts with "Task
        // # T" shows that the stored task has loaded into the form.
        pickTask(screen, task);
        screen.findViewById(R.id.btnEdit).performClick();
        NewTask form = TestSupport.next(screen, NewTask.class);
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).startsWith("Task # T"));
        return form;
    }

    @Test
    public void editedTaskIsSavedAndClosingTheLastOpenTaskClosesTheWorkPackage() throws Exception {
        // Closing Concrete Pour beforehand leaves Formwork as the last open task of Level 1 Slab.
        server.call("/api/Production/SetTaskStatus/", "{\"productionRowId\":101,\"taskRowId\":1002,\"status\":\"3\"}");
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        NewTask form = openEditTask(screen, "Formwork");
        assertEquals("Edit Task", text(form, R.id.lblTitle));
        assertEquals("Task # T-001", text(form, R.id.lblSubTitle));
        assertEquals("Formwork", text(form, R.id.txtTaskName));
        assertEquals("Level 1 - Zone A", text(form, R.id.txtTaskLocation));
        // The target comes back from the server in decimal form.
        assertEquals("400.0", text(form, R.id.txtTargetQty));
        // Quantities are captured against it: its target and unit stay.
        assertFalse(form.findViewById(R.id.txtTargetQty).isEnabled());
        assertFalse(form.findViewById(R.id.spTaskUoM).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.btnSearch).getVisibility());

        ((TextView) form.findViewById(R.id.txtTaskName)).setText("Formwork and Shoring");
        form.findViewById(R.id.btnSave).performClick();
        // After the save toast, settled() runs before the fields are read, so they show the state
        // after any reload.
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        settled();
        assertEquals("Formwork and Shoring", text(form, R.id.txtTaskName));
        assertEquals("Level 1 - Zone A", text(form, R.id.txtTaskLocation));

        // Closing it, the last open task, offers to close the work package.
        pickStatus(form, "Closed");
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Close Work Package?: Have you achieved all Work Package targets?".equals(alertText()));
        assertFalse(form.findViewById(R.id.txtTaskLocation).isEnabled());
        confirm(true);
        TestSupport.waitFor(form::isFinishing);
        // Yes on the question closes the form and marks work package 101 Closed in the local
        // database.
        assertEquals("Closed", new ProductionRepository(new DatabaseHelper(form)).SelectByRowId("101").mStatusName);
    }


    @Test
    public void newTaskChecksItsIdShareAndStatusAndTakesADefaultTask() throws Exception {
        // Sets the server's auto-numbering and auto-percent options to false, so the form shows
        // the task id and percent fields that were hidden in the previous test.
        server.useData("\"autoNumberTask\": true", "\"autoNumberTask\": false",
                "\"autoPercentOfParent\": true", "\"autoPercentOfParent\": false");
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 2 Blockwork", 2);
        NewTask form = openNewTask(screen);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutTaskId).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutPercentOfWorkPackage).getVisibility());

        ((TextView) form.findViewById(R.id.txtTaskName)).setText("Skim Coat");
        form.findViewById(R.id.btnSave).performClick();
        // Without auto-numbering a Task ID is required, so a name alone is not enough to save.
        assertEquals("Please enter a Task ID", lastToast());

        // A default task from the templates brings its id and name.
        form.findViewById(R.id.btnSearch).performClick();
        // The template list is loaded in the background, so the test waits until its dialog
        // exists.
        TestSupport.waitFor(() -> dialogWith(R.id.btnContinue) != null);
        Dialog defaults = dialogWith(R.id.btnContinue);
        ListView list = defaults.findViewById(R.id.lstTasks);
        assertEquals(5, rows(list));
        defaults.findViewById(R.id.btnContinue).performClick();
        // Continue with no template chosen is refused with this toast.
        assertEquals("Select a Task", lastToast());
        ((android.widget.SearchView) defaults.findViewById(R.id.search)).setQuery("plast", false);
        // The query "plast" narrows the 5 templates down to a single one.
        TestSupport.waitFor(() -> rows(list) == 1);
        row(list, "Plastering ( CT-05 )").performClick();
        defaults.findViewById(R.id.btnContinue).performClick();
        // The chosen template fills in both the id and the name, and the id is then locked.
        assertEquals("CT-05", text(form, R.id.txtTaskId));
        assertEquals("Plastering", text(form, R.id.txtTaskName));
        assertFalse(form.findViewById(R.id.txtTaskId).isEnabled());

        // The work package's tasks take 70 % and 30 % already.
        ((TextView) form.findViewById(R.id.txtPercentOfProduction)).setText("10");
        form.findViewById(R.id.btnSave).performClick();
        // The percents already given total 100 (70 + 30), so 10 more would make 110, above the
        // limit; 0 keeps the total at 100.
        assertEquals("Total percent of production should not be greater than 100", lastToast());
        ((TextView) form.findViewById(R.id.txtPercentOfProduction)).setText("0");

        // A new task is not saved closed.
        pickStatus(form, "Closed");
        form.findViewById(R.id.btnSave).performClick();
        // A new task cannot be saved with the status Closed.
        assertEquals("Cannot Save: Task is closed!", alertText());
        pickStatus(form, "OnHold");
        form.findViewById(R.id.btnSave).performClick();
        // The task is saved under the id the template gave it, CT-05, with the status OnHold.
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).equals("Task # CT-05"));
        assertEquals("OnHold", text(form, R.id.txtStatus));
        assertEquals("Plastering", text(form, R.id.txtTaskName));
    }

    @Test
    public void taskIsDeletedAndAClosedOneIsOnlySavedReopened() throws Exception {
        // Concrete Pour is closed before the test begins, so its form opens read-only.
        server.call("/api/Production/SetTaskStatus/", "{\"productionRowId\":101,\"taskRowId\":1002,\"status\":\"3\"}");
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        ListView list = screen.findViewById(R.id.lstTasks);

        NewTask closed = openEditTask(screen, "Concrete Pour");
        assertFalse(closed.findViewById(R.id.txtTaskLocation).isEnabled());
        closed.findViewById(R.id.btnDelete).performClick();
        // On a closed task both Delete and Save are refused.
        assertEquals("Cannot Delete: Task is closed!", alertText());
        closed.findViewById(R.id.btnSave).performClick();
        assertEquals("Cannot Save: Task is closed!", alertText());
        // Setting the status back to Active makes the save acceptable, and after it the fields are
        // unlocked again.
        pickStatus(closed, "Active");
        closed.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        TestSupport.waitFor(() -> closed.findViewById(R.id.txtTaskLocation).isEnabled());
        closed.finish();

        // Request code 2 with RESULT_CANCELED makes the list reload its rows, which now show
        // Concrete Pour as Active.
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals("( Active )", text(row(list, "Concrete Pour"), R.id.lblStatus));
        // Still selected.
        screen.findViewById(R.id.btnEdit).performClick();
        NewTask form = TestSupport.next(screen, NewTask.class);
        TestSupport.waitFor(() -> text(form, R.id.lblSubTitle).equals("Task # T-002"));
        form.findViewById(R.id.btnDelete).performClick();
        confirm(true);
        TestSupport.waitFor(form::isFinishing);
        // After the delete the list reloads with 1 row; the refresh then confirms that the server
        // holds 1 task too.
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals(1, rows(list));
        screen.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> "1".equals(text(screen, R.id.lblTotal)));
        row(list, "Formwork");
    }

    // ---- 4. CaptureTask ----

    static CaptureTask openCapture(CaptureWorkPackage screen, String task) {
        // Selects the task, starts capture and waits until the task label begins with the task's
        // name, so the loaded task is the one that was asked for.
        pickTask(screen, task);
        screen.findViewById(R.id.btnCapture).performClick();
        CaptureTask form = TestSupport.next(screen, CaptureTask.class);
        TestSupport.waitFor(() -> text(form, R.id.lblTask).startsWith(task));
        return form;
    }

    /** Types the quantity and lets the screen take it (it reads the field half a second later). */
    static void type(Activity form, String quantity) {
        ((TextView) form.findViewById(R.id.txtCapture)).setText(quantity);
        // 700 ms of wall-clock time leaves 200 ms beyond the half-second after which the screen
        // reads the field.
        long until = System.currentTimeMillis() + 700;
        TestSupport.waitFor(() -> System.currentTimeMillis() > until);
    }

    static void save(Activity form) {
        // Clearing the toasts first means that a "Saved Successfully" seen after this is from this
        // save, not an earlier one.
        ShadowToast.reset();
        form.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void capturedQuantityIsSavedTypedOrStepped() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        CaptureTask form = openCapture(screen, "Formwork");
        assertEquals("Level 1 Slab ( # WP-001 ) ", text(form, R.id.lblWorkPackage));
        // The task's share of its work package, shown to one decimal place.
        assertEquals("50.0 %", text(form, R.id.lblPercentWP));
        assertEquals("Active", text(form, R.id.lblTaskStatus));
        assertEquals("400.00 m2", text(form, R.id.lblTarget));
        assertEquals("240.00 m2", text(form, R.id.lblCompleted));
        assertEquals("(60 %)", text(form, R.id.lblCompletedPercent));
        assertEquals("160.00 m2", text(form, R.id.lblRemaining));
        // The bar starts at the completed percent: 240 of 400 m2 is 60.
        assertEquals(60, ((SeekBar) form.findViewById(R.id.sbPercentage)).getProgress());

        save(form);
        // Saving with an empty quantity is refused with this toast.
        assertEquals("Please enter the quantity", lastToast());

        type(form, "40");
        save(form);
        // 240 + 40 = 280 m2, which is 70 % of 400, and the field is cleared after the save.
        TestSupport.waitFor(() -> "280.00 m2".equals(text(form, R.id.lblCompleted)));
        assertEquals("Saved Successfully", lastToast());
        assertEquals("(70 %)", text(form, R.id.lblCompletedPercent));
        assertEquals("", text(form, R.id.txtCapture));

        // + and - move the bar a percent at a time and work out the quantity.
        form.findViewById(R.id.lblPlus).performClick();
        form.findViewById(R.id.lblPlus).performClick();
        form.findViewById(R.id.lblMinus).performClick();
        // Plus, plus, minus leaves one step: 70 + 1 = 71 %, and 1 % of 400 m2 is 4.0, which is put
        // into the quantity field.
        assertEquals("71 %", text(form, R.id.lblCPercent));
        assertEquals("4.0", text(form, R.id.txtCapture));
        // The value the buttons computed is typed again, so that the screen takes it after its
        // delay before the save.
        type(form, text(form, R.id.txtCapture));
        save(form);
        TestSupport.waitFor(() -> "284.00 m2".equals(text(form, R.id.lblCompleted)));

        // A correction is a negative quantity; one below a total of zero is dropped.
        type(form, "-300");
        // -300 would take 284 m2 to -16, below zero, so the capture is dropped: the toast still
        // appears and the field is cleared, but the total stays 284.
        save(form);
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()) && text(form, R.id.txtCapture).isEmpty());
        assertEquals("284.00 m2", text(form, R.id.lblCompleted));
        type(form, "-84");
        save(form);
        // 284 - 84 = 200 m2 is accepted, since it does not go below zero.
        TestSupport.waitFor(() -> "200.00 m2".equals(text(form, R.id.lblCompleted)));
        form.finish();
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);
        // The list, reloaded through request code 2, shows 200 of 400 m2 as 50 %.
        assertEquals("50 %", text(row(screen.findViewById(R.id.lstTasks), "Formwork"), R.id.lblColumn4));
    }

    /** Closes the task on its capture screen with the remaining quantity. */
    static void closeWithTheRest(CaptureTask form) {
        // Opens the status choice, picks Closed, chooses the remaining-quantity option in the
        // dialog that follows and saves, then waits for the status label.
        form.findViewById(R.id.btnEditStatus).performClick();
        tapStatus("Closed");
        Dialog remaining = dialogWith(R.id.txtFinalCapture);
        remaining.findViewById(R.id.lblOption1).performClick();
        remaining.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Closed".equals(text(form, R.id.lblTaskStatus)));
    }

    @Test
    public void targetIsSetAndReachingItClosesTheTask() throws Exception {
        // Sealing is created on work package 102 with a unit but no target.
        server.call("/api/Task/Create/", "{\"ProductionRowId\":102,\"TaskName\":\"Sealing\",\"Status\":1,\"UOMId\":\"3\"}");
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 2 Blockwork", 3);
        CaptureTask form = openCapture(screen, "Sealing");
        // A task with no target shows the set-target link instead of the target value.
        assertEquals(View.VISIBLE, form.findViewById(R.id.lblSetTarget).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.lblTarget).getVisibility());

        form.findViewById(R.id.lblSetTarget).performClick();
        Dialog target = dialogWith(R.id.txtTarget);
        ((TextView) target.findViewById(R.id.txtTarget)).setText("50");
        select(target.findViewById(R.id.spUoM), "pcs");
        target.findViewById(R.id.btnSave).performClick();
        // The dialog sets 50 pcs as the target; nothing has been captured, so all 50 remain.
        assertEquals("50.00 pcs", text(form, R.id.lblTarget));
        assertEquals("50.00 pcs", text(form, R.id.lblRemaining));

        // Leaving with the change asks to save it.
        form.onBackPressed();
        assertEquals("Save?: Do you want to save?", alertText());
        confirm(true);
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        settled();
        assertEquals("50.00 pcs", text(form, R.id.lblTarget));
        // Once the target is stored, the set-target link is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.lblSetTarget).getVisibility());

        // Reaching the target closes the task (the default setting).
        type(form, "50");
        save(form);
        // With auto-close left at its default, capturing the full 50 closes the task by itself.
        TestSupport.waitFor(() -> "Closed".equals(text(form, R.id.lblTaskStatus)));
        assertEquals("50.00 pcs", text(form, R.id.lblCompleted));
        // A closed task hides the capture area and shows the status area.
        assertEquals(View.GONE, form.findViewById(R.id.layoutCapture).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutStatus).getVisibility());
        // Other tasks of the work package are open: no question about closing it.
        assertFalse(alert().isShowing());
    }

    @Test
    public void closingATaskTakesTheRemainingOrAFinalQuantityAndTheLastClosesTheWorkPackage() throws Exception {
        // Closing Concrete Pour first makes Formwork the last open task, so closing it asks about
        // the work package.
        server.call("/api/Production/SetTaskStatus/", "{\"productionRowId\":101,\"taskRowId\":1002,\"status\":\"3\"}");
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        CaptureTask form = openCapture(screen, "Formwork");

        form.findViewById(R.id.btnEditStatus).performClick();
        tapStatus("Closed");
        Dialog close = dialogWith(R.id.txtFinalCapture);
        // The dialog offers 400 - 240 = 160 m2 as the remaining quantity.
        assertEquals("160.00 m2", text(close, R.id.lblRemainingQty));
        close.findViewById(R.id.btnSave).performClick();
        // Saving without choosing one of the options is refused with this toast.
        assertEquals("Please select one of the options", lastToast());
        close.findViewById(R.id.lblOption2).performClick();
        ((TextView) close.findViewById(R.id.txtFinalCapture)).setText("100");
        close.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Closed".equals(text(form, R.id.lblTaskStatus)));
        // The second option adds a final quantity of its own: 240 + 100 = 340 m2.
        assertEquals("340.00 m2", text(form, R.id.lblCompleted));
        // It was the last open task of the work package.
        assertEquals("Close Work Package?: Have you achieved all Work Package targets?", alertText());
        // No leaves the work package open and the form on screen.
        confirm(false);

        // Reopened, and closed again with the remaining quantity.
        form.findViewById(R.id.btnEditStatus).performClick();
        tapStatus("Active");
        // Reopening a closed task asks for confirmation first.
        assertEquals("Are you sure?: Reopen this task!", alertText());
        confirm(true);
        TestSupport.waitFor(() -> "Active".equals(text(form, R.id.lblTaskStatus)));
        // After reopening, 400 - 340 = 60 m2 remain.
        assertEquals("60.00 m2", text(form, R.id.lblRemaining));
        closeWithTheRest(form);
        // Closing with the remaining quantity fills the task up to its full 400 m2.
        assertEquals("400.00 m2", text(form, R.id.lblCompleted));
        // The work package question comes again; Yes closes the form and marks row 101 Closed in
        // the local database.
        confirm(true);
        TestSupport.waitFor(form::isFinishing);
        assertEquals("Closed", new ProductionRepository(new DatabaseHelper(form)).SelectByRowId("101").mStatusName);
    }

    @Test
    public void reachingTheTargetAsksWhenNotClosedByItselfAndTheTaskIsDeleted() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        // Auto-close is turned off before the screen opens, so reaching the target asks instead of
        // closing the task.
        new DatabaseHelper(menu).setValue(DatabaseHelper.SettingKey.AutoCloseTask, "false");
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        CaptureTask form = openCapture(screen, "Concrete Pour");
        // Concrete Pour had 50 m2 captured, so 350 more reaches exactly 400 and triggers the
        // question.
        type(form, "350");
        save(form);
        assertEquals("Close Task?: 100% Target Achieved?", alertText());
        confirm(false);
        TestSupport.waitFor(() -> "400.00 m2".equals(text(form, R.id.lblCompleted)));
        // No keeps the task Active, although its captured quantity now equals the target.
        assertEquals("Active", text(form, R.id.lblTaskStatus));

        // A typed quantity left unsaved asks on the way out.
        type(form, "5");
        // Leaving with a typed quantity that was not saved asks first; No closes the screen
        // without saving it.
        form.onBackPressed();
        assertEquals("Save?: Do you want to save?", alertText());
        confirm(false);
        assertTrue(form.isFinishing());

        CaptureTask formwork = openCapture(screen, "Formwork");
        Intent attach = started(formwork, R.id.btnAttach);
        assertEquals(AttachmentView.class.getName(), attach.getComponent().getClassName());
        // The capture screen's attachment intent names the task through ROW_ID 1001.
        assertEquals("1001", attach.getStringExtra("ROW_ID"));
        formwork.findViewById(R.id.btnDelete).performClick();
        assertEquals("Are you sure?: Delete this task?", alertText());
        confirm(true);
        TestSupport.waitFor(formwork::isFinishing);
        // After the delete, the reloaded list has 1 row left.
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals(1, rows(screen.findViewById(R.id.lstTasks)));
    }

    @Test
    public void aCaptureScreenWhoseReloadFailsKeepsTheStoredTask() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        CaptureWorkPackage screen = openTasks(menu, "Level 1 Slab", 2);
        // The server stops after the list has loaded, so the capture screen's own reload is the
        // call that fails.
        server.stop();
        pickTask(screen, "Formwork");
        screen.findViewById(R.id.btnCapture).performClick();
        CaptureTask form = TestSupport.next(screen, CaptureTask.class);
        TestSupport.waitFor(() -> form.getString(R.string.invalid_server_response).equals(lastToast()));
        // The attach button still starts its screen, working from the task row kept in the local
        // database.
        Intent attach = started(form, R.id.btnAttach);
        assertEquals(AttachmentView.class.getName(), attach.getComponent().getClassName());
    }

    /** Sets the target through the capture screen's target dialog. */
    static void setTarget(Activity form, String target) {
        // No unit is selected here, unlike in the target dialog of the earlier test.
        form.findViewById(R.id.lblSetTarget).performClick();
        Dialog dialog = dialogWith(R.id.txtTarget);
        ((TextView) dialog.findViewById(R.id.txtTarget)).setText(target);
        dialog.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void quantityAndTargetAreTakenAsTypedWhenSaved() throws Exception {
        // Sealing gets manager row 3 on top of its unit, which adds it to My Tasks: 4 tasks there
        // become 5.
        server.call("/api/Task/Create/", "{\"ProductionRowId\":102,\"TaskName\":\"Sealing\",\"Status\":1,\"UOMId\":\"3\",\"ManagerRowId\":3}");
        MainMenu menu = LoginTest.loginToMainMenu();
        MyTasks screen = openMyTasks(menu, 5);
        pickTask(screen, "Formwork");
        screen.findViewById(R.id.btnCapture).performClick();
        CaptureMyTask capture = TestSupport.next(screen, CaptureMyTask.class);
        // CaptureMyTask loads the task in the background; the completed label shows when it has
        // finished.
        TestSupport.waitFor(() -> "240.00 m2".equals(text(capture, R.id.lblCompleted)));
        // Saved at once, before the field's half-second pause has passed.
        ((TextView) capture.findViewById(R.id.txtCapture)).setText("10");
        // This save follows the text at once, without the wait that type adds, and still takes the
        // 10: 240 + 10 = 250 m2.
        save(capture);
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()) && text(capture, R.id.txtCapture).isEmpty());
        assertEquals("250.00 m2", text(capture, R.id.lblCompleted));
        capture.finish();
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);

        // A target of a lone decimal point leaves the task without one.
        pickTask(screen, "Sealing");
        screen.findViewById(R.id.btnCapture).performClick();
        CaptureMyTask mySealing = TestSupport.next(screen, CaptureMyTask.class);
        TestSupport.waitFor(() -> text(mySealing, R.id.lblTask).startsWith("Sealing"));
        // A target of only "." is not stored, so the set-target link stays visible.
        setTarget(mySealing, ".");
        assertEquals(View.VISIBLE, mySealing.findViewById(R.id.lblSetTarget).getVisibility());
        mySealing.finish();

        // The capture on the work package screen builds on the one made on My Tasks for the same
        // task: 250 + 40 = 290 m2.
        CaptureTask form = openCapture(openTasks(menu, "Level 1 Slab", 2), "Formwork");
        ((TextView) form.findViewById(R.id.txtCapture)).setText("40");
        save(form);
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()) && text(form, R.id.txtCapture).isEmpty());
        assertEquals("290.00 m2", text(form, R.id.lblCompleted));
        form.finish();
        // Level 2 Blockwork now has 3 tasks, Sealing among them.
        CaptureTask sealing = openCapture(openTasks(menu, "Level 2 Blockwork", 3), "Sealing");
        setTarget(sealing, ".");
        assertEquals(View.VISIBLE, sealing.findViewById(R.id.lblSetTarget).getVisibility());
    }

    // ---- 5. MyTasks ----

    static MyTasks openMyTasks(MainMenu menu, int tasks) {
        // Opens My Tasks from the menu and waits for exactly the expected number of rows.
        menu.findViewById(R.id.btnMyTasks).performClick();
        MyTasks screen = TestSupport.next(menu, MyTasks.class);
        TestSupport.waitFor(() -> rows(screen.findViewById(R.id.lstTasks)) == tasks);
        return screen;
    }

    @Test
    public void myTasksAreListedCapturedEditedAndOpened() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        // Four tasks are listed for this user, all of them open.
        MyTasks screen = openMyTasks(menu, 4);
        ListView list = screen.findViewById(R.id.lstTasks);
        assertEquals("4", text(screen, R.id.lblTotal));
        assertEquals("4", text(screen, R.id.lblPending));
        assertEquals("0", text(screen, R.id.lblClosed));
        View formwork = row(list, "Formwork ( T-001 )");
        // My Tasks rows show the project and the work package in columns 1 and 2, the location in
        // column 4, and the percent in column 6.
        assertEquals("North Tower Structure ( PRJ-001 )", text(formwork, R.id.lblColumn1));
        assertEquals("Level 1 Slab ( WP-001 )", text(formwork, R.id.lblColumn2));
        assertEquals("Level 1 - Zone A", text(formwork, R.id.lblColumn4));
        assertEquals("1", text(formwork, R.id.lblColumn5));
        assertEquals("60 %", text(formwork, R.id.lblColumn6));

        screen.findViewById(R.id.btnCapture).performClick();
        // As on the work package list, capture needs a selected task.
        assertEquals("Please select a task!", lastToast());

        // Capture.
        pickTask(screen, "Formwork");
        screen.findViewById(R.id.btnCapture).performClick();
        CaptureMyTask capture = TestSupport.next(screen, CaptureMyTask.class);
        TestSupport.waitFor(() -> text(capture, R.id.lblTask).equals("Formwork ( # T-001 ) "));
        assertEquals("North Tower Structure ( # PRJ-001 ) ", text(capture, R.id.lblProject));
        assertEquals("160.00 m2", text(capture, R.id.lblRemaining));
        save(capture);
        assertEquals("Please enter the quantity", lastToast());
        type(capture, "10");
        save(capture);
        // 240 + 10 = 250 m2.
        TestSupport.waitFor(() -> "250.00 m2".equals(text(capture, R.id.lblCompleted)));
        capture.finish();
        screen.onActivityResult(2, Activity.RESULT_CANCELED, null);

        // Edit.
        screen.findViewById(R.id.btnEdit).performClick();
        NewMyTask edit = TestSupport.next(screen, NewMyTask.class);
        TestSupport.waitFor(() -> text(edit, R.id.lblSubTitle).equals("Task # T-001"));
        assertEquals("Formwork", text(edit, R.id.txtTaskName));
        assertEquals("Level 1 - Zone A", text(edit, R.id.txtTaskLocation));
        ((TextView) edit.findViewById(R.id.txtTaskName)).setText("Formwork and Shoring");
        edit.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> "Saved Successfully".equals(lastToast()));
        settled();
        edit.finish();
        screen.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> listed(list, "Formwork and Shoring"));
        // After the rename and a refresh, the row shows 250 of 400 m2, which is 62.5 %, as 62 %.
        assertEquals("62 %", text(row(list, "Formwork and Shoring"), R.id.lblColumn6));

        pickTask(screen, "Formwork and Shoring");
        Intent workforce = started(screen, R.id.btnWorkforce);
        assertEquals(AssignedPeople.class.getName(), workforce.getComponent().getClassName());
        // The workforce intent from My Tasks carries work package row 101 and the MY_TASK flag set
        // to true.
        assertEquals("101", workforce.getStringExtra("PO_ID"));
        assertTrue(workforce.getBooleanExtra("MY_TASK", false));
        Intent attach = started(screen, R.id.btnAttach);
        assertEquals(AttachmentView.class.getName(), attach.getComponent().getClassName());
        assertEquals("1001", attach.getStringExtra("ROW_ID"));

        // The row's dashboard and managers.
        row(list, "Formwork and Shoring").findViewById(R.id.lblDashboard).performClick();
        ProductivityStatus status = TestSupport.next(screen, ProductivityStatus.class);
        assertEquals("North Tower Structure ( # PRJ-001 )", text(status, R.id.lblProject));
        assertEquals("Formwork and Shoring ( # T-001 )", text(status, R.id.lblTask));
        assertEquals("62 %", text(status, R.id.lblPercent));
        // The dashboard shows the 250 m2 captured above.
        assertEquals("250 m2", text(status, R.id.lblActualQty));
        row(list, "Formwork and Shoring").findViewById(R.id.lblManager).performClick();
        AssignedManagers managers = TestSupport.next(screen, AssignedManagers.class);
        ListView names = managers.findViewById(R.id.lstManagers);
        TestSupport.waitFor(() -> rows(names) == 2);
        assertEquals("Level 1 Slab ( # WP-001 ) ", text(managers, R.id.lblWorkPackage));
        managers.findViewById(R.id.btnAdd).performClick();
        Dialog picker = dialogWith(R.id.txtSearch);
        ListView found = picker.findViewById(R.id.lstManagers);
        ((TextView) picker.findViewById(R.id.txtSearch)).setText("john");
        TestSupport.waitFor(() -> rows(found) == 1);
        row(found, "John Mensah").performClick();
        picker.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> rows(names) == 3);
        managers.finish();

        // Closed by another device: counted, and not captured.
        server.call("/api/Production/SetTaskStatus/", "{\"productionRowId\":102,\"taskRowId\":1004,\"status\":\"3\"}");
        screen.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> "1".equals(text(screen, R.id.lblClosed)));
        // After the refresh 1 of the 4 tasks is counted as closed and 3 as pending.
        assertEquals("3", text(screen, R.id.lblPending));
        pickTask(screen, "Plastering");
        screen.findViewById(R.id.btnCapture).performClick();
        // A closed task cannot be captured from My Tasks either, and nothing is started.
        assertEquals("Cannot Capture: Task is closed!", alertText());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void failedMyTasksRefreshListsOnlyTheTasksLeftStored() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        MyTasks screen = openMyTasks(menu, 4);
        // The refresh deletes the stored tasks, then the load fails.
        server.stop();
        screen.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> screen.getString(R.string.invalid_server_response).equals(lastToast()));
        // The stored count for id 3 is read as the text "0", so none of the user's tasks are left
        // in the local database.
        assertEquals("0", new TaskRepository(new DatabaseHelper(screen)).SelectMyCount("3").get(0));
        assertEquals(0, rows(screen.findViewById(R.id.lstTasks)));
        assertEquals("0", text(screen, R.id.lblTotal));
    }

    @Test
    public void myTaskFilterNarrowsTheListByEveryField() throws Exception {
        // Adds manager row 5 to task 1003, Blockwork, for the manager filter below.
        server.call("/api/mobile/AddTaskManagers/", "{\"TaskRowId\":\"1003\",\"ManagerRowIds\":[\"5\"]}");
        MainMenu menu = LoginTest.loginToMainMenu();
        MyTasks screen = openMyTasks(menu, 4);
        ListView list = screen.findViewById(R.id.lstTasks);

        // Ids exactly, names in part.
        filter(screen, f -> ((TextView) f.findViewById(R.id.txtId)).setText("wp-002"));
        // An id filter matches the whole id in any case: "wp-002" finds the 2 tasks of that work
        // package.
        assertEquals(2, rows(list));
        // A name filter matches part of the name: "pour" finds Concrete Pour.
        filter(screen, f -> ((TextView) f.findViewById(R.id.txtId)).setText("pour"));
        assertEquals(1, rows(list));
        row(list, "Concrete Pour");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSearchTitle).getVisibility());
        screen.findViewById(R.id.btnClearSearch).performClick();
        assertEquals(4, rows(list));

        filter(screen, f -> select(f.findViewById(R.id.spManager), "John Mensah"));
        assertEquals(1, rows(list));
        row(list, "Blockwork");
        filter(screen, f -> select(f.findViewById(R.id.spLocation), "Level 2"));
        // The location Level 2 matches the 2 tasks of the second work package.
        assertEquals(2, rows(list));
        filter(screen, f -> ((TextView) f.findViewById(R.id.txtDaysRemaining)).setText("10"));
        assertEquals(1, rows(list));
        row(list, "Formwork");
        // The typed cost code also matches in any case, giving 2 rows with Plastering among them.
        filter(screen, f -> ((TextView) f.findViewById(R.id.txtCostCode)).setText("cc-200"));
        assertEquals(2, rows(list));
        row(list, "Plastering");
        // Starting after today: Plastering.
        filter(screen, f -> pickDate(f.findViewById(R.id.txtStartDateFrom), true, 1));
        assertEquals(1, rows(list));
        row(list, "Plastering");

        // A scanned cost code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.btnClearSearch).performClick();
        screen.findViewById(R.id.btnSearch).performClick();
        dialogWith(R.id.btnScanCostCode).findViewById(R.id.btnScanCostCode).performClick();
        // The scanned value comes back under request code 49374 and is applied as the cost code
        // filter, giving 2 rows with Concrete Pour among them; the filter dialog closes
        // afterwards.
        screen.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CC-100"));
        assertEquals(2, rows(list));
        row(list, "Concrete Pour");
        assertNull(dialogWith(R.id.btnScanCostCode));
    }
}
