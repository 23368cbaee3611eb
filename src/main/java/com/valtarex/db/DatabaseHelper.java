/*
 * Keeps the app's local SQLite store: one settings table of key/value text rows, and a set of
 * cached data tables that can be wiped and rebuilt. Callers go through a shared helper;
 * getDBInstance builds it from the Context saved by the last constructor call. initialiseDatabase
 * fills any missing settings with defaults through getValue and setValue. Those two methods key
 * General_Setting rows by the number a SettingKey turns into. A version change drops and rebuilds
 * the data tables, and General_Setting survives. The AccessRoute table holds the permission
 * strings that hasAccess checks.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import com.valtarex.adapters.CODES;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate the first time the "PeopleDB" file is
 * opened. It calls onUpgrade or onDowngrade when the stored schema version differs from
 * DATABASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Static so getDBInstance can build the shared helper without a Context argument. Each
	 * constructor call overwrites it.
	 */
	static Context context;

	// If you change the database schema, you must increment the database version.
	private static final int DATABASE_VERSION = 13;
	/**
	 * Shared instance that getDBInstance creates lazily. initialiseDatabase also assigns it, and
	 * close() consults it.
	 */
	static DatabaseHelper dbHelper;

	/**
	 * Only records the Context and names the file and version. The database itself is opened
	 * later, on the first getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHelper(Context appContext) {
		super(appContext, "PeopleDB", null, DATABASE_VERSION);
		context = appContext;
	}

	/**
	 * Synchronized so concurrent first calls create only one helper. A DatabaseHelper must have
	 * been constructed once before the first call, or the static context is still null when the
	 * shared instance is built.
	 */
	public static synchronized DatabaseHelper getDBInstance() {

		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
		}
		return dbHelper;
	}

	/**
	 * Closing any helper other than the shared one also closes the shared one, then closes this
	 * one.
	 */
	@Override
	public synchronized void close() {

		// the shared instance closes itself through super.close() only, to avoid endless recursion
		if (dbHelper != null && dbHelper != this) {
			dbHelper.close();
		}
		super.close();
	}

	/**
	 * General_Setting is created here and nowhere else, and neither onUpgrade nor onDowngrade
	 * drops it. Settings written by setValue therefore outlive schema version changes, while the
	 * data tables are recreated empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		String CREATE_TABLE_GENERAL_SETTING = "CREATE TABLE General_Setting (SettingId INTEGER PRIMARY KEY AUTOINCREMENT, SettingKey TEXT , SettingValue TEXT , ModifiedDate TEXT , RowDescription TEXT  );";
		db.execSQL(CREATE_TABLE_GENERAL_SETTING);
		CreateTables(db);

	}

	/**
	 * Runs during onUpgrade and onDowngrade, on the General_Setting table those methods leave in
	 * place. A version change therefore blanks the stored server user name and password and sets
	 * the Defaults flag to "false". Other settings keep their values.
	 */
	public void ExecuteScript(SQLiteDatabase db) {
		// SettingKey.toString yields the key's number, so the clause reads, for example,
		// SettingKey = 13 for ServerUserName. SQLite gives that bare number the TEXT affinity of
		// the column before comparing, so it matches the '13' that setValue stored.
		String SETTINKEY_USERNAME = "UPDATE General_Setting SET SettingValue = '' WHERE SettingKey = " + SettingKey.ServerUserName;
		String SETTINGKEY_PASSWORD = "UPDATE General_Setting SET SettingValue = '' WHERE SettingKey = " + SettingKey.ServerPassword;
		String SETTINGKEY_DEFAULTS = "UPDATE General_Setting SET SettingValue = 'false' WHERE SettingKey = " + SettingKey.Defaults;

		db.execSQL(SETTINKEY_USERNAME);
		db.execSQL(SETTINGKEY_PASSWORD);
		db.execSQL(SETTINGKEY_DEFAULTS);
	}

	/**
	 * Builds every data table except General_Setting. onUpgrade, onDowngrade and eraseDatabase
	 * each list these same table names, so a table added here must also be added to the drop lists
	 * and the delete list.
	 */
	public void CreateTables(SQLiteDatabase db) {
		String CREATE_TABLE_IMAGES = "CREATE TABLE inv_Images (RowId INTEGER PRIMARY KEY AUTOINCREMENT, AssetId TEXT , ImageData TEXT  );";
		db.execSQL(CREATE_TABLE_IMAGES);

		String CREATE_TABLE_CATEGORY = "CREATE TABLE Category (RowId TEXT PRIMARY KEY , CategoryName TEXT  );";
		db.execSQL(CREATE_TABLE_CATEGORY);

		String CREATE_TABLE_MEMBERCATEGORY = "CREATE TABLE MemberCategory (RowId INTEGER PRIMARY KEY AUTOINCREMENT, Id TEXT , Name TEXT , ParentId TEXT  );";
		db.execSQL(CREATE_TABLE_MEMBERCATEGORY);

		String CREATE_TABLE_Location = "CREATE TABLE inv_Location (locationRowId INTEGER PRIMARY KEY AUTOINCREMENT, locationId TEXT , locationName TEXT , locationParentId TEXT , locationIsBranch TEXT , locationIsMustering TEXT , locationAssginedToMap TEXT , locationCoordinates TEXT  );";
		db.execSQL(CREATE_TABLE_Location);

		String CREATE_TABLE_ItemStatus = "CREATE TABLE ItemStatus (RowId TEXT PRIMARY KEY , ItemStatusName TEXT  );";
		db.execSQL(CREATE_TABLE_ItemStatus);

		String CREATE_TABLE_TimeSlot = "CREATE TABLE TimeSlot (RowId TEXT PRIMARY KEY , TimeIntervalId TEXT , TimeIntervalName TEXT , IsActive TEXT  );";
		db.execSQL(CREATE_TABLE_TimeSlot);

		String CREATE_TABLE_NoteSubject = "CREATE TABLE NoteSubject (RowId TEXT PRIMARY KEY , subjectName TEXT  );";
		db.execSQL(CREATE_TABLE_NoteSubject);

		String CREATE_TABLE_Employee = "CREATE TABLE Employee (RowId TEXT PRIMARY KEY , employeeId TEXT, firstName TEXT, lastName TEXT  );";
		db.execSQL(CREATE_TABLE_Employee);

		String CREATE_TABLE_Reason = "CREATE TABLE Reason (RowId TEXT PRIMARY KEY , ReasonName TEXT  );";
		db.execSQL(CREATE_TABLE_Reason);

		// MEMBER TABLE
		String CREATE_TABLE_MEMBER = "CREATE TABLE Member (_id TEXT , RowId INTEGER PRIMARY KEY AUTOINCREMENT, ViewId TEXT, Item_RowId TEXT, ItemId TEXT ,"
				+ "ItemTypeRowId TEXT ,ItemCategoryId TEXT, VendorId TEXT, LocationRowId TEXT, StockingTypeId TEXT ,ItemTag TEXT ,ItemABCCode TEXT, "
				+ "ItemWeight TEXT, ItemEPC TEXT, ItemUPC TEXT ,TagWeight TEXT ,UOMTypeId TEXT, ItemDescription TEXT, ItemStatusId TEXT, "
				+ "RowDescription TEXT ,ModifiedDate TEXT ,CompanyStructureId TEXT, PersonEmployeeRowId TEXT, MemberRowId TEXT, "
				+ "AssemblyPointLocationRowId TEXT ,CurrentLocation TEXT ,ActionDate TEXT, FirstName TEXT, LastName TEXT, AccessCardId TEXT, "
				+ "ImageSource TEXT, CurrentLocationRowId TEXT ,IsMustering TEXT ,AlertRowId TEXT, ItemTypeName TEXT, IsFacilityOut TEXT, "
				+ "Location TEXT ,ViewStatus TEXT  );";
		db.execSQL(CREATE_TABLE_MEMBER);

		// AssignedPerson Table
		String CREATE_TABLE_AssignedPerson = "CREATE TABLE AssignedPerson (_id TEXT , RowId INTEGER PRIMARY KEY AUTOINCREMENT, ViewId TEXT, ItemRowId TEXT, "
				+ "MemberRowId TEXT ,MemberId TEXT ,FullName TEXT, CategoryId TEXT, CategoryName TEXT, GradeId TEXT ,GradeName TEXT ,"
				+ "ProductivityStatus TEXT, SubContractorId TEXT, SubContractorName  TEXT, ImageID TEXT, CurrentLocationRowId TEXT, "
				+ "AccessCardId TEXT, AssignedLocationRowId TEXT ,AssignedLocationName TEXT ,CurrentLocationName TEXT, FirstName TEXT, "
				+ "LastName TEXT, HistoryTradeRowId TEXT ,MemberTradeRowId TEXT ,MemberTradeName TEXT, ProjectRowId TEXT, ProjectStatus TEXT, "
				+ "ProjectName TEXT ,ProductionRowId TEXT ,ProductionStatus TEXT, ProductionName TEXT, TaskRowId TEXT, TaskStatus TEXT ,"
				+ "TaskName TEXT ,ForemanRowId TEXT ,ParentRowId TEXT ,ExcludeTracking TEXT ,Status TEXT  );";
		db.execSQL(CREATE_TABLE_AssignedPerson);

		// MEMBERTAGIDS TABLE

		String CREATE_TABLE_MEMBERTAGIDS = "CREATE TABLE MemberTagIds (_id INTEGER PRIMARY KEY AUTOINCREMENT , ItemRowId TEXT, TagId TEXT  );";
		db.execSQL(CREATE_TABLE_MEMBERTAGIDS);

		// SubContractor Table
		String CREATE_TABLE_SUBCONTRACTOR = "CREATE TABLE SubContractor (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, ContractorId TEXT, "
				+ "ContractorName TEXT, ContactName TEXT ,PhoneNo TEXT ,Email TEXT, Website TEXT, Status TEXT, Address1 TEXT ,Address2 TEXT ,"
				+ "City TEXT, State TEXT, ZipCode  TEXT, CountryId TEXT, TradeId TEXT  );";
		db.execSQL(CREATE_TABLE_SUBCONTRACTOR);

		// Project Table
		String CREATE_TABLE_PROJECT = "CREATE TABLE Project (_id TEXT , RowId TEXT PRIMARY KEY, ProjectId TEXT, ProjectName TEXT, ProjectStatus TEXT ,"
				+ "StatusName TEXT ,Editable TEXT, TargetHours TEXT, TargetCosts TEXT, PercentOfCompleted TEXT ,PercentOfParent TEXT ,"
				+ "Images TEXT, StartDate TEXT, EndDate TEXT, Location TEXT, ParentProjectRowId TEXT, Children TEXT, Production TEXT, "
				+ "ProjectCodeRowId TEXT, ManagerRowId TEXT, FinishedDate TEXT  );";
		db.execSQL(CREATE_TABLE_PROJECT);

		// Production Table
		String CREATE_TABLE_PRODUCTION = "CREATE TABLE Production (_id TEXT , RowId TEXT PRIMARY KEY, RefId TEXT, ProductionId TEXT, ProductionName TEXT, "
				+ "ProjectId TEXT ,ProjectName TEXT ,CSIRowId TEXT, UoM TEXT, UomName TEXT, LocationId TEXT ,LocationName TEXT ,"
				+ "SupervisorId TEXT, SupervisorName TEXT, TargetHours TEXT, TargetCosts TEXT, TargetQty TEXT, CapturedQty TEXT, "
				+ "PercentOfproject TEXT, StartDate TEXT, EndDate TEXT, CostCodeRowId TEXT, ContractorId TEXT, ContractorName TEXT, "
				+ "OrderID TEXT, AllowedShifts TEXT, OrderType TEXT, Status TEXT, LaborHours TEXT, LaborCost TEXT, Tasks TEXT, "
				+ "ProductionCosts TEXT, manpower_day TEXT, week_no TEXT, day_no TEXT, hour_day TEXT, PeopleWorkForceLocalCount TEXT, "
				+ "PercentOfCompleted TEXT, FinishedDate TEXT, UseWP TEXT, DaysRemaining TEXT  );";
		db.execSQL(CREATE_TABLE_PRODUCTION);

		// Task Table
		String CREATE_TABLE_TASK = "CREATE TABLE Task (_id TEXT , RowId TEXT PRIMARY KEY, RefId TEXT, TaskId TEXT, TaskName TEXT, ProductionRowId TEXT ,"
				+ "PercentOfProduction TEXT ,TargetQty TEXT, CapturedQty TEXT, UOMId TEXT, Status TEXT ,Operation TEXT ,ManagerRowId TEXT ,"
				+ "PercentOfCompleted TEXT, TargetHours TEXT, TargetCost TEXT, SubcontractorRowId TEXT, OrderType TEXT, CostCodeRowId TEXT, "
				+ "OrderId TEXT, PeopleWorkForceLocalCount TEXT, StartDate TEXT, EndDate TEXT, FinishedDate TEXT, LocationRowId TEXT, "
				+ "CSIRowId TEXT, PreCapturedQty TEXT, ForemanRowId TEXT, ProjectRowId TEXT, ProjectId TEXT, ProjectRefId TEXT, "
				+ "ProjectName TEXT, ProjectLocationRowId TEXT, ProductionId TEXT, ProductionRefId TEXT, ProductionName TEXT, "
				+ "ProductionLocationRowId TEXT, DaysRemaining TEXT  );";
		db.execSQL(CREATE_TABLE_TASK);

		// DefaultTask Table
		String CREATE_TABLE_DEFAULTTASK = "CREATE TABLE DefaultTask (_id TEXT , RowId TEXT PRIMARY KEY, CSIRowId TEXT, TaskId TEXT, TaskName TEXT, TaskStatus TEXT ,RowOrder TEXT  );";
		db.execSQL(CREATE_TABLE_DEFAULTTASK);

		// Status Table
		String CREATE_TABLE_STATUS = "CREATE TABLE Status (_id INTEGER PRIMARY KEY AUTOINCREMENT , Type TEXT, Name TEXT, Value TEXT, Confirmation TEXT ,IsSystem TEXT  );";
		db.execSQL(CREATE_TABLE_STATUS);

		// UoM Table
		String CREATE_TABLE_UOM = "CREATE TABLE UoM (_id INTEGER PRIMARY KEY AUTOINCREMENT , UoMId TEXT, UoMValue TEXT  );";
		db.execSQL(CREATE_TABLE_UOM);

		// Manager Table
		String CREATE_TABLE_MANAGER = "CREATE TABLE Manager (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, FullName TEXT, MemberId TEXT  );";
		db.execSQL(CREATE_TABLE_MANAGER);

		// CostCode Table
		String CREATE_TABLE_COSTCODE = "CREATE TABLE CostCode (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, Name TEXT, Description TEXT  );";
		db.execSQL(CREATE_TABLE_COSTCODE);

		String CREATE_TABLE_PAYSCALE = "CREATE TABLE PayScale (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, ItemRowId TEXT, Name TEXT, "
				+ "CreationDate TEXT ,PerWhat TEXT, OverTime TEXT, Amount TEXT, Weekend TEXT ,Holiday TEXT, TotalBenefit TEXT, "
				+ "WeekendHolidayOverlap TEXT  );";
		db.execSQL(CREATE_TABLE_PAYSCALE);

		// Trade Table
		String CREATE_TABLE_TRADE = "CREATE TABLE Trade (_id INTEGER PRIMARY KEY AUTOINCREMENT , Id TEXT, Value TEXT  );";
		db.execSQL(CREATE_TABLE_TRADE);

		// Grade Table
		String CREATE_TABLE_GRADE = "CREATE TABLE Grade (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, GradeName TEXT  );";
		db.execSQL(CREATE_TABLE_GRADE);

		// EVM Table
		String CREATE_TABLE_EVM = "CREATE TABLE EVM (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, TradeRowId TEXT, ProductionRowId TEXT, "
				+ "TaskRowId TEXT ,PlannedLaborCost TEXT, PlannedLaborHour TEXT, Baseis TEXT, FromDate TEXT ,ToDate TEXT  );";
		db.execSQL(CREATE_TABLE_EVM);

		// Title Table
		String CREATE_TABLE_TITLE = "CREATE TABLE Title (_id INTEGER PRIMARY KEY AUTOINCREMENT , Id TEXT, Value TEXT, IsManager TEXT, IsSystemSetting TEXT  );";
		db.execSQL(CREATE_TABLE_TITLE);

		// Contact Table
		String CREATE_TABLE_PROJECT_CONTACT = "CREATE TABLE ProjectContact (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, ProjectId TEXT, "
				+ "TitleId TEXT, TitleName TEXT ,ContactId TEXT, ContactName TEXT, Mobile TEXT, Email TEXT ,ExcludeFromNotifications TEXT  );";
		db.execSQL(CREATE_TABLE_PROJECT_CONTACT);

		// Attachment Table
		String CREATE_TABLE_ATTACHMENT = "CREATE TABLE Attachment (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, FileName TEXT, Extension TEXT, "
				+ "RowDescription TEXT ,ModifiedDate TEXT, TableName TEXT, TableRowId TEXT, IsLocal TEXT  );";
		db.execSQL(CREATE_TABLE_ATTACHMENT);

		// Gear Table
		String CREATE_TABLE_GEAR = "CREATE TABLE Gear (_id INTEGER PRIMARY KEY AUTOINCREMENT , Id TEXT, Value TEXT, IsManager TEXT, IsSystemSetting TEXT  );";
		db.execSQL(CREATE_TABLE_GEAR);

		// MyTeamMember Table
		String CREATE_TABLE_MYTEAM_MEMBER = "CREATE TABLE MyTeamMember (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, ItemRowId TEXT , "
				+ "ParentItemRowId TEXT , MemberName TEXT, MemberId TEXT , CurrentLocation TEXT, DurationString TEXT , DurationMinutes TEXT, "
				+ "ActionDate TEXT , Status TEXT, DurationHH TEXT , DurationMM TEXT, ProductivityStatus TEXT , TaskRowId TEXT, TaskName TEXT , "
				+ "TaskId TEXT, TaskRefId TEXT, TaskLocation TEXT, CategoryRowId TEXT, CategoryName TEXT, TitleRowId  TEXT, TitleName TEXT  );";
		db.execSQL(CREATE_TABLE_MYTEAM_MEMBER);

		// MyTeamMemberMovement Table
		String CREATE_TABLE_MYTEAM_MEMBER_MOVEMENT = "CREATE TABLE MyTeamMemberMovement (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, "
				+ "ItemRowId TEXT , Location TEXT, DurationString TEXT , DurationMinutes TEXT, ActionDate TEXT , Status TEXT, DurationHH TEXT , "
				+ "DurationMM TEXT  );";
		db.execSQL(CREATE_TABLE_MYTEAM_MEMBER_MOVEMENT);

		// AssignedManager Table
		String CREATE_TABLE_ASSIGNED_MANAGER = "CREATE TABLE AssignedManager (_id INTEGER PRIMARY KEY AUTOINCREMENT , ViewId TEXT, RowId TEXT , "
				+ "ManagerRowId TEXT, FullName TEXT , ItemId TEXT, Inheritance TEXT  );";
		db.execSQL(CREATE_TABLE_ASSIGNED_MANAGER);

		// FloorLevel Table
		String CREATE_TABLE_FLOOR_LEVEL = "CREATE TABLE FloorLevel (_id INTEGER PRIMARY KEY AUTOINCREMENT , ItemRowId TEXT, LocationRowId TEXT  );";
		db.execSQL(CREATE_TABLE_FLOOR_LEVEL);

		// Reader Table
		String CREATE_TABLE_READER = "CREATE TABLE Reader (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, FixedReaderId TEXT, FixedReaderName TEXT, "
				+ "IP TEXT, Password TEXT, MacAddress TEXT, WiFiMacAddress TEXT, ModelRowId TEXT, Brand TEXT, SerialNo TEXT, Port TEXT, "
				+ "AntennaPorts TEXT, Pending TEXT  );";
		db.execSQL(CREATE_TABLE_READER);

		// PortZone Table
		String CREATE_TABLE_PORT_ZONE = "CREATE TABLE PortZone (_id INTEGER PRIMARY KEY AUTOINCREMENT , AntennaRowId TEXT, FixedReaderId TEXT, PortNo TEXT, "
				+ "LocationZone TEXT, LocationZoneId TEXT, LocationZoneRowId TEXT, Location TEXT, LocationRowId TEXT  );";
		db.execSQL(CREATE_TABLE_PORT_ZONE);

		// Site Table
		String CREATE_TABLE_SITE = "CREATE TABLE Site (_id INTEGER PRIMARY KEY AUTOINCREMENT , Id TEXT, Name TEXT  );";
		db.execSQL(CREATE_TABLE_SITE);

		// Access Table
		String CREATE_TABLE_ACCESS = "CREATE TABLE AccessRoute (_id INTEGER PRIMARY KEY AUTOINCREMENT , Value TEXT  );";
		db.execSQL(CREATE_TABLE_ACCESS);

		// Updates Table
		String CREATE_TABLE_UPDATES = "CREATE TABLE Updates (_id INTEGER PRIMARY KEY AUTOINCREMENT , RowId TEXT, UpdateId TEXT, ProjectId TEXT, "
				+ "UpdateType TEXT ,UpdateAction TEXT, UpdateParam TEXT ,UpdateDate TEXT ,OperationStatus TEXT, OperationMessage TEXT  );";
		db.execSQL(CREATE_TABLE_UPDATES);

	}

	/**
	 * Runs once when the stored version is lower than DATABASE_VERSION, for example 12 on disk
	 * against 13 here. Every cached data table is dropped, so all synced rows are lost and must be
	 * downloaded again. The order matters: tables are dropped first, then ExecuteScript resets
	 * credentials in General_Setting, then CreateTables rebuilds the data tables empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS inv_Images");
		db.execSQL("DROP TABLE IF EXISTS Category");
		db.execSQL("DROP TABLE IF EXISTS MemberCategory");
		db.execSQL("DROP TABLE IF EXISTS inv_Location");
		db.execSQL("DROP TABLE IF EXISTS ItemStatus");
		db.execSQL("DROP TABLE IF EXISTS TimeSlot");
		db.execSQL("DROP TABLE IF EXISTS NoteSubject");
		db.execSQL("DROP TABLE IF EXISTS Employee");
		db.execSQL("DROP TABLE IF EXISTS Reason");
		db.execSQL("DROP TABLE IF EXISTS Member");
		db.execSQL("DROP TABLE IF EXISTS AssignedPerson");
		db.execSQL("DROP TABLE IF EXISTS MemberTagIds");
		db.execSQL("DROP TABLE IF EXISTS SubContractor");
		db.execSQL("DROP TABLE IF EXISTS Project");
		db.execSQL("DROP TABLE IF EXISTS Production");
		db.execSQL("DROP TABLE IF EXISTS Task");
		db.execSQL("DROP TABLE IF EXISTS DefaultTask");
		db.execSQL("DROP TABLE IF EXISTS Status");
		db.execSQL("DROP TABLE IF EXISTS UoM");
		db.execSQL("DROP TABLE IF EXISTS Manager");
		db.execSQL("DROP TABLE IF EXISTS CostCode");
		db.execSQL("DROP TABLE IF EXISTS PayScale");
		db.execSQL("DROP TABLE IF EXISTS Trade");
		db.execSQL("DROP TABLE IF EXISTS Grade");
		db.execSQL("DROP TABLE IF EXISTS EVM");
		db.execSQL("DROP TABLE IF EXISTS Title");
		db.execSQL("DROP TABLE IF EXISTS ProjectContact");
		db.execSQL("DROP TABLE IF EXISTS Attachment");
		db.execSQL("DROP TABLE IF EXISTS Gear");
		db.execSQL("DROP TABLE IF EXISTS MyTeamMember");
		db.execSQL("DROP TABLE IF EXISTS MyTeamMemberMovement");
		db.execSQL("DROP TABLE IF EXISTS AssignedManager");
		db.execSQL("DROP TABLE IF EXISTS FloorLevel");
		db.execSQL("DROP TABLE IF EXISTS Reader");
		db.execSQL("DROP TABLE IF EXISTS PortZone");
		db.execSQL("DROP TABLE IF EXISTS Site");
		db.execSQL("DROP TABLE IF EXISTS AccessRoute");
		db.execSQL("DROP TABLE IF EXISTS Updates");

		ExecuteScript(db);
		CreateTables(db);

	}

	/**
	 * Same rebuild as onUpgrade, triggered when the stored version is higher than
	 * DATABASE_VERSION. Without this override the framework would refuse to open a database from a
	 * higher version.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS inv_Images");
		db.execSQL("DROP TABLE IF EXISTS Category");
		db.execSQL("DROP TABLE IF EXISTS MemberCategory");
		db.execSQL("DROP TABLE IF EXISTS inv_Location");
		db.execSQL("DROP TABLE IF EXISTS ItemStatus");
		db.execSQL("DROP TABLE IF EXISTS TimeSlot");
		db.execSQL("DROP TABLE IF EXISTS NoteSubject");
		db.execSQL("DROP TABLE IF EXISTS Employee");
		db.execSQL("DROP TABLE IF EXISTS Reason");
		db.execSQL("DROP TABLE IF EXISTS Member");
		db.execSQL("DROP TABLE IF EXISTS AssignedPerson");
		db.execSQL("DROP TABLE IF EXISTS MemberTagIds");
		db.execSQL("DROP TABLE IF EXISTS SubContractor");
		db.execSQL("DROP TABLE IF EXISTS Project");
		db.execSQL("DROP TABLE IF EXISTS Production");
		db.execSQL("DROP TABLE IF EXISTS Task");
		db.execSQL("DROP TABLE IF EXISTS DefaultTask");
		db.execSQL("DROP TABLE IF EXISTS Status");
		db.execSQL("DROP TABLE IF EXISTS UoM");
		db.execSQL("DROP TABLE IF EXISTS Manager");
		db.execSQL("DROP TABLE IF EXISTS CostCode");
		db.execSQL("DROP TABLE IF EXISTS PayScale");
		db.execSQL("DROP TABLE IF EXISTS Trade");
		db.execSQL("DROP TABLE IF EXISTS Grade");
		db.execSQL("DROP TABLE IF EXISTS EVM");
		db.execSQL("DROP TABLE IF EXISTS Title");
		db.execSQL("DROP TABLE IF EXISTS ProjectContact");
		db.execSQL("DROP TABLE IF EXISTS Attachment");
		db.execSQL("DROP TABLE IF EXISTS Gear");
		db.execSQL("DROP TABLE IF EXISTS MyTeamMember");
		db.execSQL("DROP TABLE IF EXISTS MyTeamMemberMovement");
		db.execSQL("DROP TABLE IF EXISTS AssignedManager");
		db.execSQL("DROP TABLE IF EXISTS FloorLevel");
		db.execSQL("DROP TABLE IF EXISTS Reader");
		db.execSQL("DROP TABLE IF EXISTS PortZone");
		db.execSQL("DROP TABLE IF EXISTS Site");
		db.execSQL("DROP TABLE IF EXISTS AccessRoute");
		db.execSQL("DROP TABLE IF EXISTS Updates");

		ExecuteScript(db);
		CreateTables(db);

	}

	/**
	 * Used for clearing all data from DB
	 */

	public void eraseDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("inv_Images", null, null);
		db.delete("Category", null, null);
		db.delete("MemberCategory", null, null);
		db.delete("inv_Location", null, null);
		db.delete("ItemStatus", null, null);
		db.delete("TimeSlot", null, null);
		db.delete("NoteSubject", null, null);
		db.delete("Employee", null, null);
		db.delete("Reason", null, null);
		db.delete("Member", null, null);
		db.delete("AssignedPerson", null, null);
		db.delete("MemberTagIds", null, null);
		db.delete("SubContractor", null, null);
		db.delete("Project", null, null);
		db.delete("Production", null, null);
		db.delete("Task", null, null);
		db.delete("DefaultTask", null, null);
		db.delete("Status", null, null);
		db.delete("UoM", null, null);
		db.delete("Manager", null, null);
		db.delete("CostCode", null, null);
		db.delete("PayScale", null, null);
		db.delete("Trade", null, null);
		db.delete("Grade", null, null);
		db.delete("EVM", null, null);
		db.delete("Title", null, null);
		db.delete("ProjectContact", null, null);
		db.delete("Attachment", null, null);
		db.delete("Gear", null, null);
		db.delete("MyTeamMember", null, null);
		db.delete("MyTeamMemberMovement", null, null);
		db.delete("AssignedManager", null, null);
		db.delete("FloorLevel", null, null);
		db.delete("Reader", null, null);
		db.delete("PortZone", null, null);
		db.delete("Site", null, null);
		db.delete("AccessRoute", null, null);
		db.delete("Updates", null, null);

		// Closes the connection this helper opened. The next call on this helper reopens it
		// through getWritableDatabase or getReadableDatabase.
		db.close();
	}

	/**
	 * Meant to be called at startup. Each setting is written only when getValue returns null,
	 * meaning no row exists yet, so values the user already saved are kept. A stored empty string
	 * is not null and is left alone. All calls go to the shared instance, which this method also
	 * stores in dbHelper.
	 */
	public void initialiseDatabase() {
		dbHelper = getDBInstance();

		if (dbHelper.getValue(SettingKey.HHID) == null) {
			dbHelper.setValue(SettingKey.HHID, "1");
		}
		if (dbHelper.getValue(SettingKey.ServerURL) == null) {
			dbHelper.setValue(SettingKey.ServerURL, "http://");
		}
		if (dbHelper.getValue(SettingKey.AntiTheft) == null) {
			dbHelper.setValue(SettingKey.AntiTheft, "false");
		}
		if (dbHelper.getValue(SettingKey.SyncMode) == null) {
			dbHelper.setValue(SettingKey.SyncMode, "true");
		}
		if (dbHelper.getValue(SettingKey.PowerLevel) == null) {
			dbHelper.setValue(SettingKey.PowerLevel, "29");
		}
		if (dbHelper.getValue(SettingKey.ServerUserName) == null) {
			dbHelper.setValue(SettingKey.ServerUserName, "");
		}
		if (dbHelper.getValue(SettingKey.ServerPassword) == null) {
			dbHelper.setValue(SettingKey.ServerPassword, "");
		}
		if (dbHelper.getValue(SettingKey.ScanMode) == null) {
			dbHelper.setValue(SettingKey.ScanMode, "true");
		}

		if (dbHelper.getValue(SettingKey.RFIDReader) == null) {
			// Stores the reader choice as the decimal text of CODES.TSLReader. Code that reads
			// RFIDReader has to parse the text back to compare it with CODES values.
			dbHelper.setValue(SettingKey.RFIDReader, String.valueOf(CODES.TSLReader));// default
		}
		// setting for productivity management
		if (dbHelper.getValue(SettingKey.SubContractorId) == null) {
			// "-1" is the stored value when no sub-contractor is selected; CategoryId, GradeId,
			// ForemanId and TradeId use the same default.
			dbHelper.setValue(SettingKey.SubContractorId, "-1");
		}
		if (dbHelper.getValue(SettingKey.SubContractorName) == null) {
			dbHelper.setValue(SettingKey.SubContractorName, "");
		}
		if (dbHelper.getValue(SettingKey.CategoryId) == null) {
			dbHelper.setValue(SettingKey.CategoryId, "-1");
		}
		if (dbHelper.getValue(SettingKey.CategoryName) == null) {
			dbHelper.setValue(SettingKey.CategoryName, "");
		}
		if (dbHelper.getValue(SettingKey.GradeId) == null) {
			dbHelper.setValue(SettingKey.GradeId, "-1");
		}
		if (dbHelper.getValue(SettingKey.GradeName) == null) {
			dbHelper.setValue(SettingKey.GradeName, "");
		}
		if (dbHelper.getValue(SettingKey.ForemanId) == null) {
			dbHelper.setValue(SettingKey.ForemanId, "-1");
		}
		if (dbHelper.getValue(SettingKey.ForemanName) == null) {
			dbHelper.setValue(SettingKey.ForemanName, "");
		}

		if (dbHelper.getValue(SettingKey.DateFormat) == null) {
			dbHelper.setValue(SettingKey.DateFormat, "yyyy-MM-dd");
		}

		if (dbHelper.getValue(SettingKey.TradeId) == null) {
			dbHelper.setValue(SettingKey.TradeId, "-1");
		}
		if (dbHelper.getValue(SettingKey.TradeName) == null) {
			dbHelper.setValue(SettingKey.TradeName, "");
		}
		if (dbHelper.getValue(SettingKey.isAdmin) == null) {
			dbHelper.setValue(SettingKey.isAdmin, "false");
		}
		if (dbHelper.getValue(SettingKey.EnableSSL) == null) {
			dbHelper.setValue(SettingKey.EnableSSL, "true");
		}

		if (dbHelper.getValue(SettingKey.IsProductivity) == null) {
			dbHelper.setValue(SettingKey.IsProductivity, "true");
		}

		// Runs unconditionally, so IsProductivity is "true" after every call to this method,
		// whatever was stored before.
		dbHelper.setValue(SettingKey.IsProductivity, "true");

		if (dbHelper.getValue(SettingKey.Defaults) == null) {
			dbHelper.setValue(SettingKey.Defaults, "false");
		}

		if (dbHelper.getValue(SettingKey.DownloadImages) == null) {
			dbHelper.setValue(SettingKey.DownloadImages, "false");
		}

		if (dbHelper.getValue(SettingKey.EULA) == null) {
			dbHelper.setValue(SettingKey.EULA, "false");
		}

		if (dbHelper.getValue(SettingKey.AutoCloseTask) == null) {
			dbHelper.setValue(SettingKey.AutoCloseTask, "true");
		}

		if (dbHelper.getValue(SettingKey.SelectedSiteId) == null) {
			dbHelper.setValue(SettingKey.SelectedSiteId, "");
		}

		if (dbHelper.getValue(SettingKey.SelectedSiteName) == null) {
			dbHelper.setValue(SettingKey.SelectedSiteName, "");
		}

		if (dbHelper.getValue(SettingKey.RememberMe) == null) {
			dbHelper.setValue(SettingKey.RememberMe, "false");
		}

		if (dbHelper.getValue(SettingKey.LoggedIn) == null) {
			dbHelper.setValue(SettingKey.LoggedIn, "false");
		}

		if (dbHelper.getValue(SettingKey.AutoPercentOfParent) == null) {
			dbHelper.setValue(SettingKey.AutoPercentOfParent, "false");
		}

	}

	/**
	 * All entries are inserted in one transaction. If any insert throws, for example on a null
	 * element, setTransactionSuccessful is skipped and endTransaction rolls back every row from
	 * this call. The exception is swallowed, so the caller gets no signal. Existing AccessRoute
	 * rows are not removed; call DeleteAccess first to replace the list instead of adding to it.
	 */
	public void CreateAccess(List<String> access) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			for (String sss : access) {
				ContentValues values = new ContentValues();

				// Strips carriage returns and line feeds so a value such as "Reports\r\n" is
				// stored as "Reports". hasAccess compares whole values and would otherwise miss
				// the match.
				sss = sss.replace("\r", "");
				sss = sss.replace("\n", "");

				values.put("Value", sss);

				db.insert("AccessRoute", null, values);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// the transaction is ended once, in the finally block
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Returns the Value column of every AccessRoute row in the order SQLite returns them. When the
	 * table is empty the list is empty, not null.
	 */
	public List<String> GetAccess() {

		List<String> _accesses = new ArrayList<String>();

		// Select All Query
		String selectQuery = "SELECT * from AccessRoute";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] {});

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				String value = cursor.getString(cursor.getColumnIndex("Value"));

				_accesses.add(value);
			}
			while (cursor.moveToNext());

		}

		cursor.close();

		return _accesses;
	}

	/**
	 * Admins pass without a lookup. For anyone else, the match ignores case because both sides are
	 * upper-cased: a request for "reports" finds a stored "Reports". Any non-empty result grants
	 * access; duplicate rows give the same answer.
	 */
	public boolean hasAccess(String accesstype) {
		// Relies on initialiseDatabase having stored isAdmin, since getValue returns null when the
		// row is missing.
		if (getValue(SettingKey.isAdmin).equals("true")) { // if user isadmin we just give access
			return true;
		}

		boolean bVal = false;

		String selectQuery = "SELECT * from AccessRoute WHERE UPPER(Value)=?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { accesstype.toUpperCase() });

		// access is granted when at least one matching row exists
		if (cursor.moveToFirst()) {
			do {

			}
			while (cursor.moveToNext());

			bVal = true;
		}

		cursor.close();

		return bVal;

	}

	/**
	 * Empties AccessRoute only, so a later CreateAccess call starts from no permissions. Admin
	 * access through the isAdmin setting is unaffected.
	 */
	public void DeleteAccess() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("AccessRoute", null, null);
		db.close();
	}

	/**
	 * Looks the row up by the key's number as text, for example "39" for EnableSSL. Returns null
	 * when no row exists, which initialiseDatabase relies on to tell an unset key from an empty
	 * value.
	 */
	public String getValue(SettingKey key) {
		String result = null;
		String selectQuery = "SELECT * from General_Setting WHERE SettingKey=?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { key.toString() });

		// column 2 is SettingValue
		cursor.moveToFirst();
		if (cursor.getCount() != 0) {
			result = cursor.getString(2);
		}

		cursor.close();

		return result;
	}

	/**
	 * Works as an upsert: it updates the value in place, and if no row matched, it inserts a new
	 * row with the same ContentValues plus the key and blank ModifiedDate and RowDescription.
	 * Passing a null value stores SQL NULL. getValue then reports that as null, just like a
	 * missing row.
	 */
	public void setValue(SettingKey settingKey, String value) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("SettingValue", value);

		// update returns the number of rows changed. It returns 0 only when no row has this key,
		// which is what selects the insert branch.
		int affectedRows = db.update("General_Setting", values, "SettingKey=?", new String[] { settingKey.toString() });

		if (affectedRows == 0) {
			values.put("SettingKey", settingKey.toString());
			values.put("ModifiedDate", "");
			values.put("RowDescription", "");

			db.insert("General_Setting", null, values);
		}

	}

	/**
	 * The number given to each constant is what is stored in General_Setting.SettingKey, not its
	 * name. Renaming a constant keeps its stored row, but changing a number strands the old row
	 * and makes getValue return null. The numbering skips 36, and new keys need a number no other
	 * constant uses.
	 */
	public enum SettingKey {
		HHID(1), ServerURL(2), DefaultRFIDOrBarcode(3), PageSize(4), PowerLevel(5), BatchID(6), AssetId(7), Field1(8), Field2(9), Field3(10), ServerIP(11), ServerDB(12), ServerUserName(13), ServerPassword(14), ReceiveLocation(15), AntiTheft(16), SyncMode(17), APIKey(18), RFIDReader(19), ScanMode(20), Project(21), SubContractorId(
				22), SubContractorName(23), CategoryId(24), CategoryName(25), GradeId(26), GradeName(27), ForemanId(28), ForemanName(29), ProjectStatus(30), sProduction(31), sTask(32), DateFormat(33), TradeId(34), TradeName(35), isAdmin(37), userFullName(38), EnableSSL(39), ProductionNumberSetting(
						40), TaskNumberSetting(41), IsProductivity(42), Defaults(43), DownloadImages(44), ItemRowId(45), DateTimeFormat(46), EULA(47), AutoCloseTask(48), SelectedSiteId(49), SelectedSiteName(50), RememberMe(51), LoggedIn(52), AutoPercentOfParent(53);

		/**
		 * Fixed per constant and used only by toString.
		 */
		private int intValue;

		private SettingKey(int value) {
			intValue = value;
		}

		/**
		 * Overridden so that string concatenation and key.toString() both produce the stored
		 * number. name() still gives the constant's identifier if the name is needed.
		 */
		@Override
		public String toString() {
			return String.valueOf(intValue);
		}
	}
}
