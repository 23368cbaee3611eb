/*
 * Holds the integer and string constants shared across screens: audit and default types, defaults
 * screens, request and result codes for activity round trips, production actions, view and scan
 * options, page and event codes, sort suffixes, dialog kinds and reader types. Regions only group
 * the names for reading. Because these are plain int values, two names that carry the same number
 * cannot be told apart by any code that compares them.
 */
package com.valtarex.adapters;

public class CODES
{
    //region Audit Type

    public static final int LOCATION_AUDIT_TYPE = 0;
    /**
     * The location audit type above is 0 and the item type is 4.
     */
    public static final int ITEM_AUDIT_TYPE = 4;

    //endregion

    //region Default Type

    public static final int BASIC = 200;
    /**
     * The three default types run from 200 to 202; TASK is declared before WORK_PACKAGE but holds
     * the higher value.
     */
    public static final int TASK = 202;
    public static final int WORK_PACKAGE = 201;

    //endregion

    //region Set Defaults

    public static final int DEFAULTS_BASIC = 3000;
    /**
     * The defaults and member-assignment codes share one block from 3000 to 3008, and
     * DEFAULTS_TASK_PEOPLE below fills 3004 between tasks and scanning.
     */
    public static final int DEFAULTS_PROJECT = 3001;
    public static final int DEFAULTS_PRODUCTIONS = 3002;
    public static final int DEFAULTS_TASKS = 3003;

    public static final int ASSIGN_MEMBER_SCANNING = 3005;
    public static final int ASSIGN_MEMBER_SELECTION = 3006;
    public static final int ASSIGN_MEMBER_DUAL = 3007;
    public static final int DEFAULTS_MY_TASKS = 3008;

    public static final int DEFAULTS_TASK_PEOPLE = 3004;


    //endregion

    //region Request Codes

    public static final int REQUEST_UPDATE_DEFAULTS = 1030;
    /**
     * Request codes mostly sit in the 1000s block; a new one needs a number not already used in
     * this region.
     */
    public static final int REQUEST_SETTINGS = 1031;

    public static final int REQUEST_ADD_MEMBER = 1056;

    public static final int REQUEST_OPTIONS = 1004;

    public static final int REQUEST_PRODUCTION_STATUS = 1042;
    public static final int REQUEST_LIST_PEOPLE = 1043;
    public static final int REQUEST_VIEW_GROUP_PEOPLE = 1044;
    public static final int REQUEST_DELETE_GROUP_PEOPLE = 1045;
    public static final int REQUEST_DELETE_PEOPLE = 1046;
    public static final int REQUEST_CLOSE_TASK = 1047;
    public static final int REQUEST_REOPEN_TASK = 1048;
    public static final int REQUEST_PRODUCTION_REOPEN = 1049;
    public static final int REQUEST_FILTER_PRODUCTION = 1050;
    public static final int REQUEST_DELETE_ATTACHMENT = 1051;
    public static final int REQUEST_CONTRACTOR_VIEW = 1052;
    public static final int REQUEST_CONTRACTOR_EDIT = 1053;
    public static final int REQUEST_CONTRACTOR_DELETE = 1054;
    public static final int REQUEST_CAPTURE_ATTACHMENT = 1055;
    public static final int REQUEST_VIEW_INSPECTION = 1056;
    public static final int REQUEST_VIEW_SAFETY_GROUP = 1057;
    public static final int REQUEST_VIEW_CHECKLIST = 1058;
    public static final int REQUEST_TASK_STATUS = 1059;
    public static final int REQUEST_FILTER_TASK = 1060;
    public static final int REQUEST_DELETE_ACCESS_CARD = 1061;
    public static final int REQUEST_MUSTERING_UPDATE = 1062;

    /**
     * The production request codes run from 1035 to 1040, then continue at 1063 to 1069 below.
     */
    public static final int REQUEST_PRODUCTION_CREATE = 1035;
    public static final int REQUEST_PRODUCTION_EDIT = 1036;
    public static final int REQUEST_PRODUCTION_CAPTURE = 1037;
    public static final int REQUEST_PRODUCTION_PEOPLE = 1038;
    public static final int REQUEST_PRODUCTION_VIEW = 1039;
    public static final int REQUEST_VIEW_PEOPLE = 1040;
    public static final int REQUEST_PRODUCTION_DELETE = 1063;
    public static final int REQUEST_PRODUCTION_CHANGE_STATUS = 1064;
    public static final int REQUEST_SET_STATUS = 1065;
    public static final int REQUEST_ASSIGNED_MANAGER = 1066;
    public static final int REQUEST_ASSIGNED_MANAGER_ADD = 1067;
    public static final int REQUEST_ASSIGNED_MANAGER_DELETE = 1068;
    public static final int REQUEST_DEVICE_SETUP = 1069;

    /**
     * The two scan request codes are adjacent, 49374 and 49375, well above the 1000s block.
     */
    public static final int REQUEST_SCAN_BARCODE = 49374;
    public static final int REQUEST_SCAN_BLE = 49375;

    /**
     * These task request codes reuse 8 to 11, the same numbers as the view options further down.
     */
    public static final int REQUEST_TASK_PEOPLE = 8;
    public static final int REQUEST_TASK_CLOSE = 9;
    public static final int REQUEST_TASK_REOPEN = 10;
    public static final int REQUEST_TASK_VIEW_PEOLE = 11;

    //endregion

    //region Result Codes

    public static final int RESULT_BACK_PRESSED = 2000;
    /**
     * RESULT_CANCEL_BATCH is declared before RESULT_CLEAR_BATCH but holds the higher value; result
     * numbers continue in later regions at 2007 to 2011, 2013 to 2015 and 2016.
     */
    public static final int RESULT_CANCEL_BATCH = 2002;
    public static final int RESULT_CLEAR_BATCH = 2001;

    public static final int RESULT_SUBMITTED = 2003;
    public static final int RESULT_HOME_PRESSED = 2005;

    //endregion

    //region Result View Codes

    public static final int RESULT_TEXT_VIEW = 2014;
    /**
     * RESULT_TEXT_VIEW above is 2014, so the three view results cover 2013 to 2015 out of
     * declaration order.
     */
    public static final int RESULT_VIEW = 2013;
    public static final int RESULT_GRAPHICAL_VIEW = 2015;

    //endregion

    //region Production Actions

    public static final int ACTION_ADD = 301;
    /**
     * Production actions run from 301 to 308 in declaration order.
     */
    public static final int ACTION_UPDATE = 302;
    public static final int ACTION_DELETE = 303;
    public static final int ACTION_CAPTURE = 304;
    public static final int ACTION_CHANGE_STATUS = 305;
    public static final int ACTION_ADD_MEMBER = 306;
    public static final int ACTION_REMOVE_MEMBER = 307;
    public static final int ACTION_REMOVE_ATTACHMENT = 308;

    //endregion

    //region Audit Scan Options

    public static final int VIEW_WHOS_IN = 8;
    /**
     * VIEW_WHOS_IN, VIEW_MUSTERING and VIEW_MASS_UPDATE all equal 8, so a check against any of
     * them matches all three.
     */
    public static final int VIEW_MUSTERING = 8;
    public static final int VIEW_MASS_UPDATE = 8;
    public static final int VIEW_SHIFT_ATTENDANCE = 9;
    /**
     * VIEW_SHIFT_ATTENDANCE and VIEW_ASSIGNED_PERSON share 9 in the same way.
     */
    public static final int VIEW_ASSIGNED_PERSON = 9;
    /**
     * The only negative value in this class.
     */
    public static final int VIEW_LIST_PERSON = -1;
    public static final int VIEW_OCCUPANCY = 10;
    public static final int VIEW_ATTENDANCE_REGISTER = 11;

    //endregion

    //region Scan Options

    public static final int SCAN_NONE = 101;
    /**
     * Scan options run from 101 to 104 in the same order as the scan result codes 2007 to 2010
     * below.
     */
    public static final int SCAN_BARCODE = 102;
    public static final int SCAN_RFID = 103;
    public static final int SCAN_BARCODE_RFID = 104;

    //endregion

    //region Result Codes

    public static final int RESULT_SCAN_NONE = 2007;
    public static final int RESULT_SCAN_BARCODE = 2008;
    public static final int RESULT_SCAN_RFID = 2009;
    public static final int RESULT_SCAN_BARCODE_RFID = 2010;

    /**
     * Kept in the result range after the scan results; 2016 below follows the view results.
     */
    public static final int RESULT_FRIST_UPDATE = 2011;
    public static final int RESULT_DELETE = 2016;
    //endregion

    //region Page Codes

    public static final int EDIT_PRODUCTION = 2;
    /**
     * EDIT_PRODUCTION is 2 and NEW_PRODUCTION is 1, declared out of order; the page codes leave
     * gaps at 4, 6 and 8 to 10.
     */
    public static final int NEW_PRODUCTION = 1;

    public static final int EDIT_PRODUCTION_PEOPLE = 3;

    public static final int EDIT_ASSIGNED_TASK = 5;
    public static final int DELETE_ASSIGNED_TASK = 7;

    public static final int NEW_SUBCONTRACTOR = 11;
    public static final int EDIT_SUBCONTRACTOR = 12;

    public static final int NEW_TASK = 13;
    public static final int EDIT_TASK = 14;

    /**
     * Event codes occupy 4000 to 4002, clear of the other blocks.
     */
    public static final int EVENT_UPDATE = 4000;
    public static final int EVENT_BARCODE = 4001;
    public static final int EVENT_RFID = 4002;

    //endregion

    //region Sort

    public static final String SORT_ASCENDING = " ASC ";
    /**
     * The leading and trailing spaces let a sort suffix be appended directly, so "Name" +
     * SORT_ASCENDING gives "Name ASC ".
     */
    public static final String SORT_DESCENDING = " DESC ";

    //endregion

    //region Dialog Options

    public static final int DIALOG_MENU = 7000;
    /**
     * Dialog kinds run from 7000 to 7005.
     */
    public static final int DIALOG_SCAN = 7001;
    public static final int DIALOG_SETTINGS = 7002;
    public static final int DIALOG_FILTER = 7003;
    public static final int DIALOG_ASSET_ENQUIRY = 7004;
    public static final int DIALOG_PENDING_TRANSFER = 7005;

    //endregion

    //region Scan Readers

    public static final int RFBlaster = 5000;
    /**
     * Reader types run from 5000 to 5002.
     */
    public static final int TSLReader = 5001;
    public static final int ZebraReader = 5002;

    //endregion

    //region Dialog Type

    public static final int SELECT_PROJECT = 6;

    //endregion
}
