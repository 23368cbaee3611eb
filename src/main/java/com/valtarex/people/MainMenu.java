/*
 * Serves as the launcher screen: onCreate records the logged-in flag, fills the user and site
 * labels from stored settings, and wires every id in MENU_BUTTONS to this activity's own onClick.
 * onClick is the single dispatcher for the menu buttons and for the buttons of the dashboards
 * dialog, which it builds on demand and closes before acting on any other button. Most screens
 * start through open, which receives an AppSecurity flag read from the local database at click
 * time and shows an access toast instead of starting the screen when the flag is false. Settings
 * is started for a result so that a logout or erase also closes this menu.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarex.adapters.ContractorsAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.SubcontractorRepository;
import com.valtarex.dialogs.MainMenuDialog;
import com.valtarex.dialogs.PunchInOutDialog;

import java.util.List;

/**
 * The hub opened after login. It marks the session logged in, shows who is logged in at which
 * site, and opens each screen behind its access gate.
 */
public class MainMenu extends BaseActivity implements View.OnClickListener {

    /**
     * Every id here must exist in activity_main_menu, because onCreate calls setOnClickListener on
     * findViewById(id) with no null check. btnDashboards is among them and only opens the
     * dashboards dialog.
     */
    static final int[] MENU_BUTTONS = {R.id.btnProductivity, R.id.btnProjectDashboard, R.id.btnMyTasks,
            R.id.btnMyTeam, R.id.btnAddPerson, R.id.btnPersonEnquiry, R.id.btnMassUpdate,
            R.id.btnAttendanceRegister, R.id.btnPunchInOut, R.id.btnPeopleViolation, R.id.btnNewInspection,
            R.id.btnScheduledInspection, R.id.btnInspectionHistory, R.id.btnSubContractors,
            R.id.btnDashboards, R.id.btnDeviceSetup, R.id.btnSettings};

    /**
     * These ids live in dialog_dashboards, not in the activity layout, so they are wired on the
     * dialog each time it is built. Their clicks reach the same onClick as the menu buttons.
     */
    static final int[] DASHBOARD_BUTTONS = {R.id.btnKPIDashboard, R.id.btnWhosInDashboard,
            R.id.btnCategoryDashboard, R.id.btnShiftAttendanceDashboard, R.id.btnOccupancyDashboard,
            R.id.btnFloorLevelDashboard, R.id.btnWorkforceAnalyticsDashboard, R.id.btnMusteringDashboard,
            R.id.btnSafetyDashboard};

    /**
     * Created as a field with the activity as context. It is the one helper through which both the
     * settings and the access checks are read.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    /**
     * Kept so that a later click can close the dashboards dialog. It stays null until the
     * Dashboards button is first pressed.
     */
    MainMenuDialog dashboardMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come before setContentView, because Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_menu);

        ExceptionHandler.Set(this);

        // A logged-in session skips the network login at the next start.
        dbHelper.setValue(DatabaseHelper.SettingKey.LoggedIn, "true");

        TextView lblUserName = (TextView) findViewById(R.id.lblUserName);
        lblUserName.setText(dbHelper.getValue(DatabaseHelper.SettingKey.userFullName));
        TextView lblSiteName = (TextView) findViewById(R.id.lblSiteName);
        lblSiteName.setText(dbHelper.getValue(DatabaseHelper.SettingKey.SelectedSiteName));

        // onCreate installs no separate listeners; each menu button routes to onClick by its id.
        for (int id : MENU_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The Dashboards button builds a new dialog on each press and returns early, so it never
        // reaches the dismiss step below.
        if (id == R.id.btnDashboards) {
            dashboardMenu = new MainMenuDialog(this, R.layout.dialog_dashboards);
            for (int dashboard : DASHBOARD_BUTTONS) {
                ((Button) dashboardMenu.findViewById(dashboard)).setOnClickListener(this);
            }
            return;
        }
        // A dashboard button arrives here while its dialog is still up, and closing it first means
        // returning from that screen finds the plain menu. The dialog is closed even when access
        // is then refused.
        if (dashboardMenu != null && dashboardMenu.isShowing()) {
            dashboardMenu.dismiss();
        }

        if (id == R.id.btnPunchInOut) {
            new PunchInOutDialog().create(this, v);
        } else if (id == R.id.btnSettings) {
            // Request code 1 is matched in onActivityResult, so changing it here means changing it
            // there as well.
            startActivityForResult(new Intent(this, Settings.class), 1);
        } else if (id == R.id.btnProductivity) {
            open(ProductivityNew.class, AppSecurity.hasProductivityAccess(dbHelper));
        } else if (id == R.id.btnProjectDashboard) {
            // Project Dashboard shares the productivity access flag with Productivity but opens a
            // different screen.
            open(Productivity.class, AppSecurity.hasProductivityAccess(dbHelper));
        } else if (id == R.id.btnMyTasks) {
            open(MyTasks.class, AppSecurity.hasMyTaskAccess(dbHelper));
        } else if (id == R.id.btnMyTeam) {
            open(MyTeam.class, AppSecurity.hasMyTeamAccess(dbHelper));
        } else if (id == R.id.btnAddPerson) {
            open(AddPerson.class, AppSecurity.hasAddMemberAccess(dbHelper));
        } else if (id == R.id.btnPersonEnquiry) {
            // Online the enquiry starts with the reader setup, whose Save opens it
            // (RFIDSetup.SwitchMenu); offline it looks the codes up in the local tables.
            open(Utils.GetSyncMode(dbHelper)
                    ? new Intent(this, RFIDSetup.class).putExtra("isPeopleEnquiry", true)
                    : new Intent(this, PersonEnquiryOffline.class), AppSecurity.hasEnquireAccess(dbHelper));
        } else if (id == R.id.btnMassUpdate) {
            // Mass update always goes through the reader setup with the isMassUpdate flag,
            // whatever the sync mode.
            open(new Intent(this, RFIDSetup.class).putExtra("isMassUpdate", true),
                    AppSecurity.hasMassUpdateAccess(dbHelper));
        } else if (id == R.id.btnAttendanceRegister) {
            // The register starts with the reader setup, whose Save opens it (RFIDSetup.SwitchMenu).
            open(new Intent(this, RFIDSetup.class).putExtra("isAttendanceRegister", true),
                    AppSecurity.hasAttendanceRegisterAccess(dbHelper));
        } else if (id == R.id.btnPeopleViolation) {
            // Violations are gated by the enquiry access flag rather than by a flag of their own.
            open(PeopleViolation.class, AppSecurity.hasEnquireAccess(dbHelper));
        } else if (id == R.id.btnNewInspection) {
            // The three inspection screens pass allowed as true, so no access toast can appear for
            // them.
            open(NewInspection.class, true);
        } else if (id == R.id.btnScheduledInspection) {
            open(ScheduledInspection.class, true);
        } else if (id == R.id.btnInspectionHistory) {
            open(InspectionHistory.class, true);
        } else if (id == R.id.btnSubContractors) {
            // Subcontractors has no access check and is shown in a dialog rather than as a screen.
            showSubContractors();
        } else if (id == R.id.btnDeviceSetup) {
            open(DeviceSetup.class, AppSecurity.hasDeviceSetupAccess(dbHelper));
        } else if (id == R.id.btnKPIDashboard) {
            open(KPIDashboard.class, AppSecurity.hasKPIDashboardAccess(dbHelper));
        } else if (id == R.id.btnWhosInDashboard) {
            open(WhosInDashboard.class, AppSecurity.hasWhoIsInDashboardAccess(dbHelper));
        } else if (id == R.id.btnCategoryDashboard) {
            open(CategoryDashboard.class, AppSecurity.hasCategoryDashboardAccess(dbHelper));
        } else if (id == R.id.btnShiftAttendanceDashboard) {
            open(ShiftAttendanceDashboard.class, AppSecurity.hasAttendanceDashboardAccess(dbHelper));
        } else if (id == R.id.btnOccupancyDashboard) {
            // Occupancy uses the same attendance access flag as the shift attendance dashboard.
            open(OccupancyDashboard.class, AppSecurity.hasAttendanceDashboardAccess(dbHelper));
        } else if (id == R.id.btnFloorLevelDashboard) {
            open(FloorLevelDashboard.class, AppSecurity.hasFloorLevelDashboardAccess(dbHelper));
        } else if (id == R.id.btnWorkforceAnalyticsDashboard) {
            open(WorkforceAnalyticsDashboard.class, AppSecurity.hasWorkforceAnalyticsDashboardAccess(dbHelper));
        } else if (id == R.id.btnMusteringDashboard) {
            open(MusteringDashboard.class, AppSecurity.hasMusteringDashboardAccess(dbHelper));
        } else if (id == R.id.btnSafetyDashboard) {
            open(SafetyDashboard.class, AppSecurity.hasSafetyDashboardAccess(dbHelper));
        }
    }

    /**
     * Lists the subcontractors kept locally (ContractorsAdapter); a tap on one (1052: position,
     * RowId) opens its view with that ROW_ID.
     */
    void showSubContractors() {
        final Dialog list = new Dialog(this, android.R.style.Theme_DeviceDefault);
        list.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_list, null);
        ((TextView) view.findViewById(R.id.lblTitle)).setText("Subcontractors");
        ((ListView) view.findViewById(R.id.lstItems)).setAdapter(new ContractorsAdapter(this,
                new SubcontractorRepository(dbHelper).SelectAll_(), 0, new OnHandleClickListener() {
            @Override
            public void handleItem(int flag, List<String> data) {
                // Any other flag coming from the adapter is ignored.
                if (flag == 1052) {
                    // The list is closed before the view starts, so going back lands on the menu
                    // and not on the list.
                    list.dismiss();
                    startActivity(new Intent(MainMenu.this, SubContractorsView.class).putExtra("ROW_ID", data.get(1)));
                }
            }
        }));
        list.setContentView(view);
        list.show();
    }

    /**
     * This overload wraps the class in a plain explicit Intent with no extras.
     */
    void open(Class<?> screen, boolean allowed) {
        open(new Intent(this, screen), allowed);
    }

    /**
     * The caller evaluates allowed before this method runs, so a denied screen is never created.
     * The refusal text comes from the InvalidAccess string.
     */
    void open(Intent screen, boolean allowed) {
        if (!allowed) {
            Utils.ShowToast(this, getString(R.string.InvalidAccess));
            return;
        }
        startActivity(screen);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings finishes with 1 after a logout or an erase: the session has ended.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        }
    }
}
