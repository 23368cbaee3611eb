/*
 * Answers feature-level permission questions by combining per-endpoint checks. Each static method
 * asks DatabaseHelper.hasAccess about one or more server API paths and returns true only when
 * every required path is granted. The checks are joined with &&, so evaluation stops at the first
 * denied path and no further lookups are made. Several methods also read the SyncMode setting, and
 * hasDefaultAccess also reads IsProductivity. When sync mode is off, those methods additionally
 * require bulk or list endpoints. The class holds no state, so every call re-queries the helper.
 */
package com.valtarex.apis;

import com.valtarex.db.DatabaseHelper;

/**
 * Static-only permission gate: every method takes the helper as its sole input and returns a plain
 * boolean, so callers can invoke them in any order and as often as needed.
 */
public class AppSecurity {
    /**
     * Baseline permission set: thirteen lookup endpoints are always required, plus six mobile list
     * endpoints when productivity is enabled and sync mode is off.
     */
    public static boolean hasDefaultAccess(DatabaseHelper dbHelper) {
        // The initial false is always overwritten below; the same pattern repeats in every method
        // of this class.
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/GeneralSettings/GetDateTimeFormat") &&
                        dbHelper.hasAccess("api/project/GetStatus") &&
                        dbHelper.hasAccess("api/DefaultOptionSetup/GetSelectedItemValues") &&
                        dbHelper.hasAccess("api/MemberMaster/GetAllManager") &&
                        dbHelper.hasAccess("api/CostCode/GetAll") &&
                        dbHelper.hasAccess("api/SubContractor/GetAll") &&
                        dbHelper.hasAccess("api/PayScale/getList") &&
                        dbHelper.hasAccess("api/TimeSlot/GetAllShifts") &&
                        dbHelper.hasAccess("api/membermaster/pageLoad") &&
                        dbHelper.hasAccess("api/Location/Get") &&
                        dbHelper.hasAccess("api/MemberMaster/GetMemberTypes") &&
                        dbHelper.hasAccess("api/MemberMaster/GetAttributesByMemberType") &&
                        dbHelper.hasAccess("api/MemberMaster/GetAttributeValueByAttributeID");

        // Boolean.valueOf(String) yields true only for the text "true" in any letter case; a null
        // or any other stored value gives false, so an unset SyncMode counts as sync mode off.
        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        // Boxed, but Boolean.valueOf never returns null, so unboxing it in the condition below
        // cannot fail.
        Boolean IsProductivity = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.IsProductivity));

        // Example: IsProductivity "true" and SyncMode "false" make this branch run, so all six
        // mobile list endpoints are also needed; with SyncMode "TRUE" the branch is skipped and
        // only the thirteen base paths decide.
        if (IsProductivity && !IsSyncMode) {
            // hasPermission is tested first, so when a base path was already denied none of the
            // six extra lookups are made.
            hasPermission = hasPermission &&
                            dbHelper.hasAccess("api/mobile/GetProjects") &&
                            dbHelper.hasAccess("api/mobile/GetProjectContact") &&
                            dbHelper.hasAccess("api/mobile/GetMembers") &&
                            dbHelper.hasAccess("api/mobile/GetProductions") &&
                            dbHelper.hasAccess("api/mobile/GetTasks") &&
                            dbHelper.hasAccess("api/mobile/GetAttachments");
        }

        return hasPermission;
    }

    /**
     * The KPI dashboard needs all ten KPIDashboard endpoints; denying any single one hides the
     * whole dashboard.
     */
    public static boolean hasKPIDashboardAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/KPIDashboard/GetKPISiteCompletion") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPILaborHoursLaborCost") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPIAttendance") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPIWorkforceStatus") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPIWorkforceProductivity") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPIArrivalDepartureDelays") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPIProjectStatus") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPIAvailableResources") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPIIdleMembers") &&
                        dbHelper.hasAccess("api/KPIDashboard/GetKPISubcontractors");

        return hasPermission;
    }

    /**
     * Single-path dashboard check; the result is exactly the helper's answer for that one
     * endpoint.
     */
    public static boolean hasWhoIsInDashboardAccess(DatabaseHelper dbHelper){
        Boolean hasPermission = false;

        hasPermission =  dbHelper.hasAccess("api/WhoIsIn/GetDashboardData");

        return hasPermission;
    }


    public static boolean hasCategoryDashboardAccess(DatabaseHelper dbHelper){
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/CategoryDashboard/GetAvailableResourcesAtSiteDashboard");

        return hasPermission;
    }

    public static boolean hasAttendanceDashboardAccess(DatabaseHelper dbHelper){
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/AttendanceDashboard/Status");

        return hasPermission;
    }

    public static boolean hasMusteringDashboardAccess(DatabaseHelper dbHelper){
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Mustering/GetDashboardData");

        return hasPermission;
    }

    public static boolean hasFloorLevelDashboardAccess(DatabaseHelper dbHelper){
        Boolean hasPermission = false;

        // Unlike the other single-path dashboards, which each use their own controller, the
        // floor-level view is gated by a path under the KPIDashboard controller.
        hasPermission = dbHelper.hasAccess("api/KPIDashboard/GetKPIWorkforceLcoation");

        return hasPermission;
    }


    /**
     * Workforce analytics needs all three SiteProductivityDashboard views: shift, direct manager
     * and members.
     */
    public static boolean hasWorkforceAnalyticsDashboardAccess(DatabaseHelper dbHelper){
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/SiteProductivityDashboard/GetSiteProductivityShift") &&
                        dbHelper.hasAccess("api/SiteProductivityDashboard/GetSiteProductivityDirectManager") &&
                        dbHelper.hasAccess("api/SiteProductivityDashboard/GetSiteProductivityMembers");

        return hasPermission;
    }

    public static boolean hasSafetyDashboardAccess(DatabaseHelper dbHelper){
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Safety/GetAll");

        return hasPermission;
    }

    /**
     * Productivity module gate. Its five base paths are exactly the paths checked by
     * hasProjectListAccess, hasProjectAccess, hasWorkPackageAccess and hasTaskAccess together. A
     * true result in sync mode therefore implies all four of those narrower checks are true.
     */
    public static boolean hasProductivityAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Project/List") &&
                        dbHelper.hasAccess("api/mobile/GetProject") &&
                        dbHelper.hasAccess("api/mobile/GetProduction") &&
                        dbHelper.hasAccess("api/Production/GetAll") &&
                        dbHelper.hasAccess("api/mobile/GetTask");

        // Same parsing rule as in hasDefaultAccess. Here the extra list endpoints depend only on
        // sync mode being off, with no IsProductivity condition.
        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        if (!IsSyncMode) {
            // These are the same six mobile list endpoints that hasDefaultAccess adds; keep the
            // two lists aligned if either changes.
            hasPermission = hasPermission &&
                            dbHelper.hasAccess("api/mobile/GetProjects") &&
                            dbHelper.hasAccess("api/mobile/GetProjectContact") &&
                            dbHelper.hasAccess("api/mobile/GetMembers") &&
                            dbHelper.hasAccess("api/mobile/GetProductions") &&
                            dbHelper.hasAccess("api/mobile/GetTasks") &&
                            dbHelper.hasAccess("api/mobile/GetAttachments");
        }

        return hasPermission;
    }

    public static boolean hasContactAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/ProjectContact/GetAllByProjectRowId");

        return hasPermission;
    }

    public static boolean hasAddContactAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/ProjectContact/Create");

        return hasPermission;
    }

    public static boolean hasUpdateContactAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/ProjectContact/Update");

        return hasPermission;
    }

    public static boolean hasDeleteContactAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/ProjectContact/Delete");

        return hasPermission;
    }

    public static boolean hasProjectListAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Project/List");

        return hasPermission;
    }

    public static boolean hasProjectAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/mobile/GetProject");

        return hasPermission;
    }

    /**
     * Work packages need both the single-item mobile read and the full Production list.
     */
    public static boolean hasWorkPackageAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/mobile/GetProduction") &&
                        dbHelper.hasAccess("api/Production/GetAll");

        return hasPermission;
    }

    public static boolean hasCSIsAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Mobile/GetCSI");

        return hasPermission;
    }

    /**
     * Assigning a work package ID needs the ID endpoint and the auto-number flag endpoint;
     * hasAddTaskAccess also requires that auto-number endpoint.
     */
    public static boolean hasWorkPackageIDAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/GetIdMod") &&
                        dbHelper.hasAccess("api/mobile/GetIsAutoNumber");

        return hasPermission;
    }

    public static boolean hasAddWorkPackageAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/Create");

        return hasPermission;
    }

    /**
     * One of seven methods that pair a single-item endpoint with its bulk counterpart. The others
     * are hasUpdateWorkPackageStatusAccess, hasUpdateTaskAccess, hasUpdateTaskStatusAccess,
     * hasUpdateTaskQuantityAccess, hasAddMembersAccess and hasDeleteMembersAccess. The bulk
     * endpoint is required only when sync mode is off.
     */
    public static boolean hasUpdateWorkPackageAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/Update");

        // Example: with SyncMode "true" only Production/Update is checked; with SyncMode "false"
        // or unset, Production/BulkUpdate must be granted as well.
        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        if (!IsSyncMode) {
            hasPermission = hasPermission && dbHelper.hasAccess("api/Production/BulkUpdate");
        }

        return hasPermission;
    }

    public static boolean hasUpdateWorkPackageStatusAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/SetProductionStatus");

        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        if (!IsSyncMode) {
            hasPermission = hasPermission && dbHelper.hasAccess("api/Production/BulkSetProductionStatus");
        }

        return hasPermission;
    }

    public static boolean hasDeleteWorkPackageAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/Delete");

        return hasPermission;
    }

    /**
     * Checks the same single path as hasDashboardTaskAccess, so the two methods always return the
     * same value for the same helper state.
     */
    public static boolean hasDashboardWorkPackageAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/mobile/GetProduction");

        return hasPermission;
    }

    public static boolean hasTaskMembersAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/task/GetPeople");

        return hasPermission;
    }

    public static boolean hasTaskAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/mobile/GetTask");

        return hasPermission;
    }

    public static boolean hasDefaultTaskAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/CSITask/GetList");

        return hasPermission;
    }

    /**
     * Creating a task also needs the auto-number endpoint, so a user granted Task/Create alone is
     * still refused.
     */
    public static boolean hasAddTaskAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Task/Create") &&
                        dbHelper.hasAccess("api/mobile/GetIsAutoNumber");

        return hasPermission;
    }

    public static boolean hasUpdateTaskAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Task/Update");

        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        if (!IsSyncMode) {
            hasPermission = hasPermission && dbHelper.hasAccess("api/Task/BulkUpdate");
        }

        return hasPermission;
    }

    /**
     * The task status check uses a path under the Production controller, as do the task quantity
     * and task delete checks below.
     */
    public static boolean hasUpdateTaskStatusAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/SetTaskStatus");

        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        if (!IsSyncMode) {
            hasPermission = hasPermission && dbHelper.hasAccess("api/Production/BulkSetTaskStatus");
        }

        return hasPermission;
    }

    public static boolean hasUpdateTaskQuantityAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/SetTaskQty");

        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        if (!IsSyncMode) {
            hasPermission = hasPermission && dbHelper.hasAccess("api/Production/BulkSetTaskQty");
        }

        return hasPermission;
    }

    public static boolean hasDeleteTaskAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/DeleteTask");

        return hasPermission;
    }

    public static boolean hasEmailContactAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Project/GetEmailContactList");

        return hasPermission;
    }

    /**
     * Viewing attachments needs both the listing endpoint and the apiv2 download endpoint, since a
     * list the user cannot open is not offered.
     */
    public static boolean hasAttachmentAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Attachment/GetAll") &&
                        dbHelper.hasAccess("apiv2/Uploader/Download");

        return hasPermission;
    }

    /**
     * Adding attachments requires both apiv2 upload endpoints together, not either one.
     */
    public static boolean hasAddAttachmentAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("apiv2/Uploader/ProductivityAttachement") &&
                        dbHelper.hasAccess("apiv2/Uploader/Attachement");

        return hasPermission;
    }

    public static boolean hasDeleteAttachmentAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/attachment/removeattachment");

        return hasPermission;
    }

    public static boolean hasMembersAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/mobile/GetPeopleByFilterPaging");

        return hasPermission;
    }

    public static boolean hasAddMembersAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/task/AssignPeople");

        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        if (!IsSyncMode) {
            hasPermission = hasPermission && dbHelper.hasAccess("api/task/BulkAssignPeople");
        }

        return hasPermission;
    }

    /**
     * The single-item remove path is under the Production controller, while its bulk counterpart,
     * required when sync mode is off, is under task.
     */
    public static boolean hasDeleteMembersAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Production/RemovePeople");

        boolean IsSyncMode = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.SyncMode));
        if (!IsSyncMode) {
            hasPermission = hasPermission && dbHelper.hasAccess("api/task/BulkRemovePeople");
        }

        return hasPermission;
    }

    /**
     * Identical check to hasDashboardWorkPackageAccess.
     */
    public static boolean hasDashboardTaskAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/mobile/GetProduction");

        return hasPermission;
    }

    /**
     * Punch in/out needs the status read, the clock action itself and the apiv2 clock image
     * upload; lacking any one disables the feature.
     */
    public static boolean hasPunchInOutAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/mobile/GetClockInOutStatus") &&
                        dbHelper.hasAccess("api/mobile/ClockInOut") &&
                        dbHelper.hasAccess("apiv2/uploader/UploadClockInOutImage");

        return hasPermission;
    }

    /**
     * The multi-member variant needs the bulk clock endpoint, the valid-members read and member
     * search.
     */
    public static boolean hasPunchInOutMultipleAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/mobile/GetValidMembersClockInOut") &&
                        dbHelper.hasAccess("api/mobile/ClockInOutBulk") &&
                        dbHelper.hasAccess("api/MemberMaster/SearchMember");

        return hasPermission;
    }

    /**
     * Mass update needs seven endpoints. Four of them, pageLoad, PayScale, TimeSlot and
     * GetSelectedItemValues, are also in the hasDefaultAccess base set, so a user passing that
     * check already has those four.
     */
    public static boolean hasMassUpdateAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberMaster/SearchMember") &&
                        dbHelper.hasAccess("api/membermaster/pageLoad") &&
                        dbHelper.hasAccess("api/PayScale/getList") &&
                        dbHelper.hasAccess("api/TimeSlot/GetAllShifts") &&
                        dbHelper.hasAccess("api/DefaultOptionSetup/GetSelectedItemValues") &&
                        dbHelper.hasAccess("api/Mobile/GetMeals") &&
                        dbHelper.hasAccess("api/MassUpdate/Update");

        return hasPermission;
    }

    public static boolean hasAddMemberAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberMaster/Save");

        return hasPermission;
    }

    /**
     * Enquiry needs member search plus both member detail loads (item and info).
     */
    public static boolean hasEnquireAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberMaster/SearchMember") &&
                        dbHelper.hasAccess("api/MemberMaster/LoadItem") &&
                        dbHelper.hasAccess("api/MemberMaster/LoadInfo");

        return hasPermission;
    }

    public static boolean hasEnquireMovementAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberMaster/SearchMovement");

        return hasPermission;
    }

    public static boolean hasAddImageAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("apiv2/Uploader/UploadMemberImage");

        return hasPermission;
    }

    public static boolean hasDeleteImageAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberMaster/RemoveImage");

        return hasPermission;
    }

    public static boolean hasAccessCardAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberAccessCard/List");

        return hasPermission;
    }

    public static boolean hasAddAccessCardAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberAccessCard/Create");

        return hasPermission;
    }

    public static boolean hasDeleteAccessCardAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberAccessCard/Delete");

        return hasPermission;
    }

    /**
     * The attendance register combines member search with the mass-update location endpoint.
     */
    public static boolean hasAttendanceRegisterAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/MemberMaster/SearchMember") &&
                        dbHelper.hasAccess("api/Massupdate/LocationUpdate");

        return hasPermission;
    }

    public static boolean hasMyTaskAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Mobile/GetMyTask");

        return hasPermission;
    }

    public static boolean hasMyTeamAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Mobile/GetMyTeam");

        return hasPermission;
    }

    /**
     * Manager viewing needs six reads: a paged and an unpaged list at each of the project,
     * production and task levels.
     */
    public static boolean hasManagerAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Mobile/GetProjectManagersPaging") &&
                        dbHelper.hasAccess("api/Mobile/GetProductionManagersPaging") &&
                        dbHelper.hasAccess("api/Mobile/GetTaskManagersPaging") &&
                        dbHelper.hasAccess("api/Mobile/GetProjectManagers") &&
                        dbHelper.hasAccess("api/Mobile/GetProductionManagers") &&
                        dbHelper.hasAccess("api/Mobile/GetTaskManagers");

        return hasPermission;
    }

    /**
     * Adding managers must be allowed at all three levels at once; there is no per-level variant.
     */
    public static boolean hasAddManagerAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Mobile/AddProjectManagers") &&
                        dbHelper.hasAccess("api/Mobile/AddProductionManagers") &&
                        dbHelper.hasAccess("api/Mobile/AddTaskManagers");

        return hasPermission;
    }

    /**
     * Removing managers follows the same all-three-levels rule as adding them.
     */
    public static boolean hasDeleteManagerAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/Mobile/RemoveProjectManagers") &&
                        dbHelper.hasAccess("api/Mobile/RemoveProductionManagers") &&
                        dbHelper.hasAccess("api/Mobile/RemoveTaskManagers");

        return hasPermission;
    }

    /**
     * Device setup needs listing fixed readers, reading one by id, and saving a reader.
     */
    public static boolean hasDeviceSetupAccess(DatabaseHelper dbHelper) {
        Boolean hasPermission = false;

        hasPermission = dbHelper.hasAccess("api/DeviceSetup/GetAllFixedReader") &&
                        dbHelper.hasAccess("api/DeviceSetup/GetReaderById") &&
                        dbHelper.hasAccess("api/DeviceSetup/SaveReader");

        return hasPermission;
    }
}
