/*
 * Drives the task Workforce screens under Robolectric against the test server rule. The screens
 * cover the people on a task, adding people through a filter, moving them to another task, and the
 * server's refusals. Each test logs in, walks the menus with the static step helpers to a loaded
 * AssignedPeople screen, then clicks views and checks labels, list rows, toasts and alerts.
 * openWorkforce stores the work package screen and the Workforce intent in fields that peopleOf
 * and the result hand-back read later, so it has to run first. Set-up steps and checks that go
 * around the app call the server directly through server.call.
 */
package com.valtarex.people;

import static com.valtarex.people.ProductivityTest.row;
import static com.valtarex.people.ProductivityTest.rows;
import static com.valtarex.people.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkforceTest {

    /**
     * Every direct server call in these tests goes through this rule: a JSON body posted to an API
     * path, with the answer returned as text.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    // ---- steps ----

    CaptureWorkPackage workPackage;
    /**
     * Kept so the result of AssignedPeople can be handed back to the work package screen under the
     * intent that started it.
     */
    Intent workforce;

    /** ProductivityNew → North Tower → work package → Tasks → task → Workforce, loaded. */
    AssignedPeople openWorkforce(MainMenu menu, String wp, String task) {
        workPackage = TasksTest.openTasks(menu, wp, 2);
        AssignedPeople people = openTaskWorkforce(workPackage, task);
        // The started intent is read here, while the screen is at hand, for the receiveResult call
        // made after going back.
        workforce = people.getIntent();
        return people;
    }

    /** MyTasks → task → Workforce, loaded. */
    static AssignedPeople openMyTaskWorkforce(MainMenu menu, String task) {
        menu.findViewById(R.id.btnMyTasks).performClick();
        MyTasks mine = TestSupport.next(menu, MyTasks.class);
        ListView tasks = mine.findViewById(R.id.lstTasks);
        // Waits for the list to fill and the progress dialog to close, so that pickTask finds the
        // row.
        TestSupport.waitFor(() -> rows(tasks) > 0 && !busy());
        return openTaskWorkforce(mine, task);
    }

    /** The task picked on the screen's task list (CaptureWorkPackage, MyTasks), then Workforce, loaded. */
    static AssignedPeople openTaskWorkforce(Activity tasks, String task) {
        TasksTest.pickTask(tasks, task);
        tasks.findViewById(R.id.btnWorkforce).performClick();
        // next takes the activity that the click started, so the click has to come first.
        AssignedPeople people = TestSupport.next(tasks, AssignedPeople.class);
        waitLoaded(people);
        return people;
    }

    /** The people column of the task's row in the work package's task list. */
    String peopleOf(String task) {
        // The third column holds the people count, which test 1 checks before and after the
        // deallocation.
        return text(row(workPackage.findViewById(R.id.lstTasks), task), R.id.lblColumn3);
    }

    /** Waits until the lists are bound and no progress dialog shows. */
    static void waitLoaded(AssignedPeople people) {
        ListView team = people.findViewById(R.id.lstMyTeam);
        // A bound adapter and no progress dialog together mean the reload is done. A check of rows
        // alone could pass on the previous data.
        TestSupport.waitFor(() -> team.getAdapter() != null && !busy());
    }

    /** The task's people as the server lists them now: the member of that name. */
    JsonObject onTask(long task, String name) throws Exception {
        // The task id goes into the filter as a JSON string. The whole answer text is kept for the
        // failure message.
        String answer = server.call("/api/mobile/GetPeopleByFilterPaging/", "{\"TaskRowId\":\"" + task + "\"}");
        // Walks Data.Members of the answer and returns the first member whose FullName matches
        // exactly.
        for (JsonElement m : JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("Data").getAsJsonArray("Members"))
            if (name.equals(m.getAsJsonObject().get("FullName").getAsString()))
                return m.getAsJsonObject();
        // Reaching this point means no member had that name, so the test fails with the server's
        // answer in the message.
        throw new AssertionError("no " + name + " in " + answer);
    }

    // ---- 1. AssignedPeople ----

    @Test
    public void assignedPeopleListsTheTeamAndOthersSearchesSelectsAndDeallocates() throws Exception {
        // Omar Haddad, who is not in the foreman's team, is also put on Formwork.
        server.call("/api/task/AssignPeople/", "{\"ProductionRowId\":101,\"TaskRowId\":1001,\"ShiftRowId\":1,\"memberRowIds\":[1]}");
        MainMenu menu = LoginTest.loginToMainMenu();
        AssignedPeople people = openWorkforce(menu, "Level 1 Slab", "Formwork");
        ListView team = people.findViewById(R.id.lstMyTeam);
        ListView others = people.findViewById(R.id.lstOthers);
        // Two are on Formwork: Ali Hassan from the foreman's team, and Omar Haddad from the set-up
        // call above.
        assertEquals("2", peopleOf("Formwork"));
        assertEquals("Formwork ( # T-001 ) ", text(people, R.id.lblTask));
        assertEquals("Level 1 Slab ( # WP-001 ) ", text(people, R.id.lblWorkPackage));
        assertEquals("2", text(people, R.id.lblTotalAssigned));
        // Each tab title carries its list's count on a second line, here one in the team and one
        // among the others.
        assertEquals("My Team\n 1 ", tabTitle(people, 0));
        assertEquals("View Others\n 1 ", tabTitle(people, 1));
        assertEquals(1, rows(team));
        row(team, "Ali Hassan ( M004 )");
        assertEquals(1, rows(others));
        row(others, "Omar Haddad ( M001 )");

        SearchView search = people.findViewById(R.id.search);
        // The search filters the team list by name. "hassan" keeps Ali Hassan, "omar" leaves it
        // empty because Omar is only among the others, and an empty query restores it.
        search.setQuery("hassan", false);
        TestSupport.waitFor(() -> rows(team) == 1);
        search.setQuery("omar", false);
        TestSupport.waitFor(() -> rows(team) == 0);
        search.setQuery("", false);
        TestSupport.waitFor(() -> rows(team) == 1);

        // With nothing selected, Delete is refused with a toast.
        people.findViewById(R.id.btnDelete).performClick();
        assertEquals("Please select some members first", lastToast());

        // Check-all takes the team only; Delete deallocates them.
        people.findViewById(R.id.lblCheckAll).performClick();
        assertEquals("1", text(people, R.id.lblTotalSelected));
        people.findViewById(R.id.lblCheckAll).performClick();
        assertEquals("0", text(people, R.id.lblTotalSelected));
        row(team, "Ali Hassan").performClick();
        assertEquals("1", text(people, R.id.lblTotalSelected));
        people.findViewById(R.id.btnDelete).performClick();
        TestSupport.waitFor(() -> "Deallocated Successfully".equals(lastToast()));
        // The deallocation reloads the lists, so the test waits for the reload before it counts
        // rows.
        waitLoaded(people);
        TestSupport.waitFor(() -> rows(team) == 0);
        // Total assigned drops from 2 to 1, and Omar stays on the other tab.
        assertEquals("1", text(people, R.id.lblTotalAssigned));
        assertEquals("0", text(people, R.id.lblTotalSelected));
        assertEquals(1, rows(others));

        // The work package's task list counts one on the task, also after a refresh from the
        // server.
        people.onBackPressed();
        // The result code goes back to the work package screen with null data, so the count of 1
        // there has to come from the result alone. The refresh after it checks that the server
        // agrees.
        shadowOf(workPackage).receiveResult(workforce, shadowOf(people).getResultCode(), null);
        assertEquals("1", peopleOf("Formwork"));
        workPackage.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> !busy());
        assertEquals("1", peopleOf("Formwork"));
    }

    // ---- 2. AssignPeople ----

    /** The shift picker: Save without a shift is refused, then the shift is picked and saved. */
    static void pickShift(String shift) {
        Dialog d = dialogWith(R.id.lstShifts);
        ListView shifts = d.findViewById(R.id.lstShifts);
        // Save with no shift picked is refused first. The row is then picked and Save pressed
        // again.
        d.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select a shift!", lastToast());
        row(shifts, shift).performClick();
        d.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void allocatePicksPeopleByTheFilterAndSavesThemWithShiftAndTrade() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        // This test reaches the screen through MyTasks, so the fields that openWorkforce sets stay
        // unset here.
        AssignedPeople people = openMyTaskWorkforce(menu, "Formwork");
        assertEquals("Formwork ( # T-001 ) ", text(people, R.id.lblTask));
        people.findViewById(R.id.btnAllocate).performClick();
        // The intent is peeked before next, so that the result can later be handed back to people
        // under it.
        Intent started = shadowOf(people).peekNextStartedActivityForResult().intent;
        AssignPeople assign = TestSupport.next(people, AssignPeople.class);
        ListView pool = assign.findViewById(R.id.lstPeople);
        TestSupport.waitFor(() -> pool.getAdapter() != null && !busy());
        assertEquals("Formwork ( # T-001 ) ", text(assign, R.id.lblTask));

        // The foreman's own people are all on tasks already.
        assertEquals(0, rows(pool));
        assertEquals(View.VISIBLE, assign.findViewById(R.id.lblMessage).getVisibility());
        assign.findViewById(R.id.btnAllocate).performClick();
        assertEquals("Please select some members first", lastToast());

        // The filter: a sub-contractor must be chosen in that mode; any foreman's people instead.
        assign.findViewById(R.id.btnFilter).performClick();
        TestSupport.waitFor(() -> dialogWith(R.id.spForeman) != null && !busy());
        Dialog filter = dialogWith(R.id.spForeman);
        ((CompoundButton) filter.findViewById(R.id.tgBtnSelect)).setChecked(true);
        // With the toggle on, Set is refused until a sub-contractor is chosen. The toggle is then
        // turned off and the foreman spinner set to All.
        filter.findViewById(R.id.btnSet).performClick();
        assertEquals("Please select a sub-contractor!", lastToast());
        ((CompoundButton) filter.findViewById(R.id.tgBtnSelect)).setChecked(false);
        select(filter.findViewById(R.id.spForeman), "All");
        filter.findViewById(R.id.btnSet).performClick();
        // Three free people come back for All, and the test waits for them together with the end
        // of the progress dialog.
        TestSupport.waitFor(() -> rows(pool) == 3 && !busy());
        row(pool, "Omar Haddad ( M001 )");
        row(pool, "Ravi Kumar ( M003 )");
        // Unlike on AssignedPeople, check-all here takes every row of the pool: 3, then 0 on the
        // second click.
        assign.findViewById(R.id.lblCheckAll).performClick();
        assertEquals("3", text(assign, R.id.lblTotalSelected));
        assign.findViewById(R.id.lblCheckAll).performClick();
        assertEquals("0", text(assign, R.id.lblTotalSelected));
        row(pool, "Sara Nasser").performClick();
        row(pool, "Omar Haddad").performClick();
        assertEquals("2", text(assign, R.id.lblTotalSelected));

        // The trade is picked before Allocate. The server then records it on each member saved,
        // which onTask reads back as HistoryTradeRowId.
        select(assign.findViewById(R.id.spTrade), "Carpentry");
        assign.findViewById(R.id.btnAllocate).performClick();
        pickShift("Day");
        TestSupport.waitFor(() -> "Allocated Successfully".equals(lastToast()));
        // A successful allocation finishes the screen.
        assertTrue(assign.isFinishing());
        assertEquals(1, onTask(1001, "Sara Nasser").get("HistoryTradeRowId").getAsInt());
        assertEquals(1, onTask(1001, "Omar Haddad").get("HistoryTradeRowId").getAsInt());

        // Back on the task all three are listed, the two new ones outside the foreman's team.
        shadowOf(people).receiveResult(started, shadowOf(assign).getResultCode(), shadowOf(assign).getResultIntent());
        waitLoaded(people);
        // Three people now: Ali Hassan in the team, plus Sara Nasser and Omar Haddad on the other
        // tab. Ravi Kumar was not picked.
        TestSupport.waitFor(() -> "3".equals(text(people, R.id.lblTotalAssigned)));
        assertEquals("My Team\n 1 ", tabTitle(people, 0));
        assertEquals("View Others\n 2 ", tabTitle(people, 1));
        row(people.findViewById(R.id.lstOthers), "Sara Nasser");
    }

    // ---- 3. ReassignPeople ----

    @Test
    public void reassignOffersAbsentMembersForRemovalThenMovesTheOthers() throws Exception {
        // John Mensah, who is not clocked in, is also put on Formwork.
        server.call("/api/task/AssignPeople/", "{\"ProductionRowId\":101,\"TaskRowId\":1001,\"ShiftRowId\":1,\"memberRowIds\":[5]}");
        MainMenu menu = LoginTest.loginToMainMenu();
        AssignedPeople people = openWorkforce(menu, "Level 1 Slab", "Formwork");
        ListView team = people.findViewById(R.id.lstMyTeam);
        // The team shows both Ali Hassan and John Mensah, the second added by the set-up call.
        assertEquals(2, rows(team));
        people.findViewById(R.id.btnReassign).performClick();
        assertEquals("Please select some members first", lastToast());

        // Both selected: the absent one is offered for removal first; asking twice counts him once.
        people.findViewById(R.id.lblCheckAll).performClick();
        people.findViewById(R.id.btnReassign).performClick();
        // Only John Mensah counts as absent. After a refusal, asking again shows the same count of
        // 1, not 2.
        assertEquals("Remove?: 1 member(s) absent!\nDeallocate them?", alertText());
        confirm(false);
        people.findViewById(R.id.btnReassign).performClick();
        assertEquals("Remove?: 1 member(s) absent!\nDeallocate them?", alertText());
        // Accepting deallocates the absent member, and the present one goes on to the reassign
        // screen.
        confirm(true);
        TestSupport.waitFor(() -> "Deallocated Successfully".equals(lastToast()));

        // The present one goes on to the reassign screen, on the task's project.
        Intent started = shadowOf(people).peekNextStartedActivityForResult().intent;
        ReassignPeople reassign = TestSupport.next(people, ReassignPeople.class);
        Spinner wp = reassign.findViewById(R.id.spWorkPackage);
        Spinner task = reassign.findViewById(R.id.spTask);
        TestSupport.waitFor(() -> wp.getAdapter() != null && !busy());
        // One member is moving, and the project starts as the task's own.
        assertEquals("1", text(reassign, R.id.lblTotal));
        assertEquals("North Tower Structure", text(reassign, R.id.txtProject));
        // Reassign checks in turn: a work package, then a task, then that the task differs from
        // the current one. Choosing another work package clears the task again.
        reassign.findViewById(R.id.btnReassign).performClick();
        assertEquals("Please select a Work Package", lastToast());
        select(wp, "Level 1 Slab");
        reassign.findViewById(R.id.btnReassign).performClick();
        assertEquals("Please select a Task", lastToast());
        select(task, "Formwork");
        reassign.findViewById(R.id.btnReassign).performClick();
        assertEquals("Members are already allocated to this task", lastToast());
        select(wp, "Level 2 Blockwork");
        reassign.findViewById(R.id.btnReassign).performClick();
        assertEquals("Please select a Task", lastToast());

        // Another project's task, with a trade and a shift; picks made before do not carry over.
        reassign.findViewById(R.id.btnChangeProject).performClick();
        TestSupport.waitFor(() -> dialogWith(R.id.mainTreeView) != null && !busy());
        ListView tree = dialogWith(R.id.mainTreeView).findViewById(R.id.mainTreeView);
        // Picks North Tower MEP under North Tower Structure in the tree. The work package chosen
        // before is then cleared, as the next refusal shows.
        ProductivityTest.pickUnder(tree, "North Tower Structure", "North Tower MEP");
        TestSupport.waitFor(() -> "North Tower MEP".equals(text(reassign, R.id.txtProject)) && !busy());
        reassign.findViewById(R.id.btnReassign).performClick();
        assertEquals("Please select a Work Package", lastToast());
        select(wp, "Electrical First Fix");
        select(task, "Conduit Installation");
        select(reassign.findViewById(R.id.spTrade), "Electrical");
        reassign.findViewById(R.id.btnReassign).performClick();
        pickShift("Night");
        // The toast is read only after the screen finishes, once the reassignment has gone
        // through.
        TestSupport.waitFor(() -> reassign.isFinishing());
        assertEquals("Reallocated Successfully", lastToast());
        // Ali Hassan is now on task 1005, with the trade picked on the reassign screen recorded by
        // the server.
        assertEquals(3, onTask(1005, "Ali Hassan").get("HistoryTradeRowId").getAsInt());

        // Back on Formwork nobody is left.
        shadowOf(people).receiveResult(started, shadowOf(reassign).getResultCode(), shadowOf(reassign).getResultIntent());
        waitLoaded(people);
        TestSupport.waitFor(() -> rows(team) == 0);
        // Both members have left Formwork, one deallocated and one moved.
        assertEquals("0", text(people, R.id.lblTotalAssigned));
    }

    // ---- refusals ----

    @Test
    public void serverRefusalsAreShownAndNothingChanges() throws Exception {
        MainMenu menu = LoginTest.loginToMainMenu();
        AssignedPeople people = openWorkforce(menu, "Level 1 Slab", "Formwork");
        ListView team = people.findViewById(R.id.lstMyTeam);

        // Another device took Ali Hassan off the task: deleting him again is refused; Refresh
        // shows the task empty.
        server.call("/api/Production/RemovePeople/", "{\"ProductionRowId\":101,\"TaskRowId\":1001,\"memberRowIds\":[4]}");
        // The list still shows Ali Hassan, because the server removal bypassed the app.
        row(team, "Ali Hassan").performClick();
        people.findViewById(R.id.btnDelete).performClick();
        TestSupport.waitFor(() -> !busy());
        assertEquals("The members are not allocated to this task.", lastToast());
        // After the refusal the list is not reloaded, so the stale row stays until Refresh.
        assertEquals(1, rows(team));
        people.findViewById(R.id.btnRefresh).performClick();
        waitLoaded(people);
        TestSupport.waitFor(() -> rows(team) == 0);
        assertEquals(View.VISIBLE, people.findViewById(R.id.lblMessage).getVisibility());

        // He is free now, so the foreman's filter offers him; the work package is closed meanwhile.
        people.findViewById(R.id.btnAllocate).performClick();
        AssignPeople assign = TestSupport.next(people, AssignPeople.class);
        ListView pool = assign.findViewById(R.id.lstPeople);
        // Ali Hassan is free again, so the default pool holds just him.
        TestSupport.waitFor(() -> rows(pool) == 1 && !busy());
        row(pool, "Ali Hassan").performClick();
        // The production status is changed on the server after the pool has loaded and before
        // Allocate, so the refusal arrives only on save.
        server.call("/api/Production/SetProductionStatus/", "{\"productionRowId\":101,\"status\":\"3\"}");
        assign.findViewById(R.id.btnAllocate).performClick();
        pickShift("Day");
        TestSupport.waitFor(() -> !busy());
        assertEquals("*Task is closed.", lastToast());
        // A refused allocation leaves the screen open.
        assertFalse(assign.isFinishing());
    }
}
