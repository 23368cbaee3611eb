/*
 * Maps a local SQLite Task table to Task and ProjectNew.Task objects through the DatabaseHelper
 * given at construction. Readers return a filled List, a single Task, or an open Cursor that the
 * caller owns and must close. Select, SelectTask and SelectMyTask turn a cursor's current row into
 * a Task, and each matches the column set of particular queries. Join-based queries reach
 * Production and Project through ProductionRowId. Foreman-based queries instead read project and
 * production copies stored on the Task row and filter on ForemanRowId, which only the paged
 * CreateAll writes. Writers store every value as text through String.valueOf, so null fields
 * arrive as the text "null", which the parsing readers skip.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state besides the helper, so each method takes its own handle from it: readers call
 * getReadableDatabase and writers call getWritableDatabase. Writers that close the database
 * afterwards leave reopening to the helper on its next call.
 */
public class TaskRepository {
	/**
	 * Source of every database handle used here. It is set once by the constructor and shared by
	 * all methods, including the paged CreateAll, which reads through SelectByRowId before it
	 * opens its write transaction.
	 */
	DatabaseHelper dao;

	public TaskRepository(DatabaseHelper dao) {
		this.dao = dao;
	}

	/**
	 * Loads every Task row with SELECT * into one new Task per row, in the order SQLite returns
	 * them. Numeric columns are parsed only when their text is neither empty nor "null", so a
	 * value written from a null field leaves that field at its initial value. An empty table gives
	 * an empty list.
	 */
	public List<Task> SelectAll() {
		List<Task> data = new ArrayList<Task>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT * from Task";
		Cursor cursor = database.rawQuery(sql, new String[] {});
		Task t;
		try {
			// moveToFirst is false on an empty result, which skips the loop. The do-while then
			// visits each row once, because moveToNext turns false after the last row.
			if (cursor.moveToFirst()) {
				do {
					t = new Task();
					String columnText;
					columnText = cursor
							.getString(cursor.getColumnIndex("RowId"));
					// cursor.getString returns null for an SQL NULL, and this test calls isEmpty
					// on that null. The exception goes to the catch below, which ends the whole
					// read, so the result holds only the tasks finished before the failing row.
					// Every unguarded test in this loop behaves the same way.
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.RowId = Long.valueOf(columnText).longValue();
					}
					// RefId, TaskId and TaskName, and further down PercentOfCompleted,
					// SubcontractorRowId and OrderType, are copied as stored. A NULL column gives
					// a null field, and stored "null" text stays as the string "null".
					t.RefId = cursor.getString(cursor.getColumnIndex("RefId"));
					t.TaskId = cursor.getString(cursor
							.getColumnIndex("TaskId"));
					t.TaskName = cursor.getString(cursor
							.getColumnIndex("TaskName"));
					columnText = cursor.getString(cursor
							.getColumnIndex("ProductionRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.ProductionRowId = Long.valueOf(columnText).longValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("PercentOfProduction"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						// Double.valueOf reads both "12" and "12.0". Long.valueOf and
						// Integer.valueOf, used for the id, status and count columns, reject text
						// such as "12.0", and that parse failure also ends the read through the
						// catch.
						t.PercentOfProduction = Double.valueOf(columnText)
								.doubleValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("TargetQty"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.TargetQty = Double.valueOf(columnText).doubleValue();
					}

					columnText = cursor.getString(cursor
							.getColumnIndex("CapturedQty"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.CapturedQty = Double.valueOf(columnText).doubleValue();
					}

					columnText = cursor.getString(cursor
							.getColumnIndex("UOMId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.UOMId = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("Status"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.Status = Integer.valueOf(columnText).intValue();
					}

					columnText = cursor.getString(cursor
							.getColumnIndex("Operation"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.Operation = Integer.valueOf(columnText).intValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("ManagerRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.ManagerRowId = Long.valueOf(columnText).longValue();
					}
					t.PercentOfCompleted = cursor.getString(cursor
							.getColumnIndex("PercentOfCompleted"));
					columnText = cursor.getString(cursor
							.getColumnIndex("TargetHours"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.TargetHours = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("TargetCost"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.TargetCost = columnText;
					}
					t.SubcontractorRowId = cursor.getString(cursor
							.getColumnIndex("SubcontractorRowId"));
					t.OrderType = cursor.getString(cursor
							.getColumnIndex("OrderType"));
					columnText = cursor.getString(cursor
							.getColumnIndex("CostCodeRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.CostCodeRowId = Long.valueOf(columnText).longValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("OrderId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.OrderId = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("PeopleWorkForceLocalCount"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.PeopleWorkForceLocalCount = Long.valueOf(columnText)
								.longValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("StartDate"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.StartDate = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("EndDate"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.EndDate = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("FinishedDate"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.FinishedDate = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("PreCapturedQty"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.PreCapturedQty = Double.valueOf(columnText).doubleValue();
					}

					columnText = cursor.getString(cursor
							.getColumnIndex("LocationRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.LocationRowId = Long.valueOf(columnText).longValue();
					}

					// A task is added only after all its columns have parsed, so a row that fails
					// part way never appears in the result.
					data.add(t);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			// The failure is printed and not rethrown, so the caller receives the list as built up
			// to that point.
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		cursor.close();
		return data;
	}

	/**
	 * Returns an open cursor over tasks joined with their production, project, location, status
	 * and cost code; the caller reads it and closes it. Both arguments must be non-null, and an
	 * empty string turns that filter off. With filter "ab-7" and costcode "conc" the arguments
	 * become ["AB-7", "AB-7", "%CONC%"]. No ORDER BY is added, so the row order is whatever SQLite
	 * produces.
	 */
	public Cursor SelectFilteredCursor(String filter, String costcode) {
		SQLiteDatabase database = dao.getReadableDatabase();
		List<String> args = new ArrayList<String>();

		// LIKE '%%' matches any non-NULL ProductionRowId, which drops tasks whose ProductionRowId
		// is NULL. It also gives the later clauses a WHERE to append AND to. The LEFT JOINs keep a
		// task even when the joined row is missing; the columns from that table are then NULL.
		String sql = "SELECT " + "Task._id,Task.RowId,Task.RefId,Task.TaskId,Task.TaskName,Task.ProductionRowId,Production.ProductionId,Production.ProductionName,Production.LocationId,"
				+ "inv_Location.locationId,inv_Location.locationName,"
				+ "Project.ProjectId,Project.ProjectName,Project.Location,Task.PercentOfProduction,Task.TargetQty,Task.CapturedQty,Task.UOMId,Task.Status,"
				+ "Status.Name,Task.Operation,Task.ManagerRowId,Task.PercentOfCompleted,Task.TargetHours,Task.TargetCost,"
				+ "Task.SubcontractorRowId,Task.OrderType,Task.CostCodeRowId,Task.OrderId,Task.PeopleWorkForceLocalCount,Task.StartDate,"
				+ "Task.EndDate,Task.FinishedDate,Task.CSIRowId,Task.PreCapturedQty " + "from Task "
				+ "LEFT JOIN Production ON Task.ProductionRowId=Production.RowId "
				+ "LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN Project ON Production.ProjectId=Project.RowId "
				+ "LEFT JOIN Status ON Task.Status=Status.Value " 
				+ "LEFT JOIN CostCode ON Task.CostCodeRowId=CostCode.RowId "
				+ " WHERE Task.ProductionRowId LIKE '%%'";

		// TaskId and RefId are each compared after REPLACE removes a fixed literal from the column
		// and UPPER raises it. The comparison is against the uppercased filter, so this is an
		// exact match, not a substring search. The two placeholders need the two identical
		// arguments added next, in the same order.
		if (!filter.equals("")) {
			sql += " AND (" + "UPPER(REPLACE(REPLACE(Task.TaskId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.RefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?)";
			args.add(filter.toUpperCase());
			args.add(filter.toUpperCase());
		}

		//Check if Cost Code Filter Enabled
		if(!costcode.equals("")) {
			// Cost codes use a substring match: the wrapping % signs let "CONC" match any name
			// containing it. A task without a CostCode row has a NULL name, so it is excluded
			// whenever this filter is set.
			sql += " AND UPPER(CostCode.Name) LIKE ?";
			args.add("%" + costcode.toUpperCase() + "%");
		}

		// rawQuery binds arguments by position, and the placeholders were appended in the same
		// order as args. Any new clause must add its arguments at the same point where it adds its
		// placeholders.
		return database.rawQuery(sql, args.toArray(new String[0]));
	}

	/**
	 * Lists one foreman's tasks. Project and production identifiers come from columns stored on
	 * the Task row rather than from joined tables. Arguments bind in this order: the foreman id,
	 * then six copies of the uppercased filter when filter is non-empty, then the cost code
	 * pattern. With both filters set, eight values are passed. The select list carries every
	 * column SelectMyTask reads, and the open cursor is the caller's to close.
	 */
	public Cursor SelectFilteredCursor(String filter, String costCode, String foremanRowId) {
		SQLiteDatabase database = dao.getReadableDatabase();
		List<String> args = new ArrayList<String>();

		String sql = "SELECT " + "Task._id,Task.RowId,Task.RefId,Task.TaskId,Task.TaskName,Task.ProjectRowId,Task.ProjectId,Task.ProjectRefId,Task.ProjectName,"
				+ "Task.ProjectLocationRowId,Task.ProductionRowId,Task.ProductionId,Task.ProductionRefId,Task.ProductionName,Task.ProductionLocationRowId,"
				+ "inv_Location.locationId,inv_Location.locationName,"
				+ "Task.PercentOfProduction,Task.TargetQty,Task.CapturedQty,Task.UOMId,Task.Status,"
				+ "Status.Name,Task.Operation,Task.ManagerRowId,Task.PercentOfCompleted,Task.TargetHours,Task.TargetCost,"
				+ "Task.SubcontractorRowId,Task.OrderType,Task.CostCodeRowId,Task.OrderId,Task.PeopleWorkForceLocalCount,Task.StartDate,"
				+ "Task.EndDate,Task.FinishedDate,Task.CSIRowId,Task.PreCapturedQty " + "from Task "
				+ "LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN Status ON Task.Status=Status.Value "
				+ "LEFT JOIN CostCode ON Task.CostCodeRowId=CostCode.RowId "
				+ " WHERE Task.ForemanRowId = ? AND Task.ProductionRowId LIKE '%%'";
		// String.valueOf turns a null foremanRowId into the text "null", which matches only rows
		// whose ForemanRowId holds that same text.
		args.add(String.valueOf(foremanRowId));

		// The filter is matched exactly, in upper case after the literal is removed, against six
		// identifiers: the task, production and project, each by Id and by RefId. A match on any
		// one of them keeps the row. Six arguments follow because each ? needs its own value.
		if (!filter.equals("")) {
			sql += " AND (" + "UPPER(REPLACE(REPLACE(Task.TaskId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.RefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.ProductionId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.ProductionRefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.ProjectId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.ProjectRefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?)";
			args.add(filter.toUpperCase());
			args.add(filter.toUpperCase());
			args.add(filter.toUpperCase());
			args.add(filter.toUpperCase());
			args.add(filter.toUpperCase());
			args.add(filter.toUpperCase());
		}

		//Check if Cost Code Filter Enabled
		if(!costCode.equals("")) {
			// This depends on the CostCode LEFT JOIN in the FROM list. While the filter is active,
			// tasks with no cost code row fail this test.
			sql += " AND UPPER(CostCode.Name) LIKE ?";
			args.add("%" + costCode.toUpperCase() + "%");
		}

		// include sort by task id
		sql += " ORDER BY Task.TaskId DESC";

		// ORDER BY is appended after every WHERE clause because SQL requires it to come last. Any
		// new filter must be added before that line.
		return database.rawQuery(sql, args.toArray(new String[0]));
	}

	/**
	 * Joined-table search driven by a list of at least four entries: index 0 is a location id or
	 * "All", index 1 a task-name fragment, index 2 a production-name fragment and index 3 a
	 * project-name fragment. An empty fragment turns its test off. For ["All", "pour", "",
	 * "tower"] the arguments are "%POUR%" and "%TOWER%". A shorter list throws
	 * IndexOutOfBoundsException before any query runs.
	 */
	public Cursor SelectFilteredCursor(List<String> filter) {
		SQLiteDatabase database = dao.getReadableDatabase();
		List<String> args = new ArrayList<String>();

		String sql = "SELECT " + "Task._id,Task.RowId,Task.RefId,Task.TaskId,Task.TaskName,Task.ProductionRowId,Production.ProductionId,Production.ProductionName,Production.LocationId,"
				+ "inv_Location.locationId,inv_Location.locationName,"
				+ "Project.ProjectId,Project.ProjectName,Project.Location,Task.PercentOfProduction,Task.TargetQty,Task.CapturedQty,Task.UOMId,Task.Status,"
				+ "Status.Name,Task.Operation,Task.ManagerRowId,Task.PercentOfCompleted,Task.TargetHours,Task.TargetCost,"
				+ "Task.SubcontractorRowId,Task.OrderType,Task.CostCodeRowId,Task.OrderId,Task.PeopleWorkForceLocalCount,Task.StartDate,"
				+ "Task.EndDate,Task.FinishedDate,Task.CSIRowId,Task.PreCapturedQty " + "from Task "
				+ "LEFT JOIN Production ON Task.ProductionRowId=Production.RowId "
				+ "LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN Project ON Production.ProjectId=Project.RowId "
				+ "LEFT JOIN Status ON Task.Status=Status.Value WHERE Task.ProductionRowId LIKE '%%'";

		// Only the exact literal "All" skips the location test. Any other value, including an
		// empty string, adds an equality test on the uppercased location id.
		if (!filter.get(0).equals("All")) {
			sql += " AND UPPER(inv_Location.LocationId) = ?";
			args.add(filter.get(0));
		}

		// Each fragment is uppercased and wrapped in %, so LIKE matches it anywhere in the
		// uppercased name.
		if (!filter.get(1).equals("")) {
			sql += " AND UPPER(Task.TaskName) LIKE ?";
			args.add("%" + filter.get(1).toUpperCase() + "%");
		}

		if (!filter.get(2).equals("")) {
			// A task whose Production row is missing has a NULL production name, so it drops out
			// once this fragment is set. The project-name test below behaves the same way when the
			// Project row is missing.
			sql += " AND UPPER(Production.ProductionName) LIKE ?";
			args.add("%" + filter.get(2).toUpperCase() + "%");
		}

		if (!filter.get(3).equals("")) {
			sql += " AND UPPER(Project.ProjectName) LIKE ?";
			args.add("%" + filter.get(3).toUpperCase() + "%");
		}

		return database.rawQuery(sql, args.toArray(new String[0]));
	}

	/**
	 * Full filter over one foreman's tasks, driven by a list of at least ten entries. Index 0 is
	 * search text, 1 a manager name or "All", 2 a location name or "All", 3 a day limit and 4
	 * "false" or another flag value for overdue tasks. Indexes 5 and 6 bound the start date, 7 and
	 * 8 bound the end date, and 9 is a cost-code fragment. Empty strings turn the text and date
	 * tests off.
	 */
	public Cursor SelectFilteredCursor(List<String> filters, String foremanRowId) {
		SQLiteDatabase database = dao.getReadableDatabase();
		List<String> args = new ArrayList<String>();

		// mDATE reduces StartDate to a YYYY-MM-DD date, or NULL when SQLite cannot parse it.
		// mDaysRemaining casts the stored DaysRemaining text to an integer so that the clauses
		// below compare it as a number. Text that does not begin with a number, such as "null",
		// casts to 0.
		String sql = "SELECT " + "Task._id,Task.RowId,Task.RefId,Task.TaskId,Task.TaskName,Task.ProjectRowId,Task.ProjectId,Task.ProjectRefId,Task.ProjectName,"
				+ "Task.ProjectLocationRowId,Task.ProductionRowId,Task.ProductionId,Task.ProductionRefId,Task.ProductionName,Task.ProductionLocationRowId,"
				+ "inv_Location.locationId,inv_Location.locationName,"
				+ "Task.PercentOfProduction,Task.TargetQty,Task.CapturedQty,Task.UOMId,Task.Status,"
				+ "Status.Name,Task.Operation,Task.ManagerRowId,Task.PercentOfCompleted,Task.TargetHours,Task.TargetCost,"
				+ "Task.SubcontractorRowId,Task.OrderType,Task.CostCodeRowId,Task.OrderId,Task.PeopleWorkForceLocalCount,Task.StartDate,"
				+ "Task.EndDate,Task.FinishedDate,Task.CSIRowId,Task.PreCapturedQty,AssignedManager.FullName,"
				+ "DATE(Task.StartDate) AS mDATE,CAST(Task.DaysRemaining AS integer) AS mDaysRemaining "
				+ ("from Task "
				+ "LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN CostCode ON Task.CostCodeRowId=CostCode.RowId "
				+ "LEFT JOIN Status ON Task.Status=Status.Value "
				+ "LEFT JOIN AssignedManager ON Task.RowId=AssignedManager.ViewId "
				+ " WHERE Task.ForemanRowId = ? AND Task.ProductionRowId LIKE '%%'");
		// The foreman id fills the first ? of the base WHERE, so it must be the first argument
		// before any filter adds its own.
		args.add(String.valueOf(foremanRowId));

		// Non-empty search text is tried against nine columns. Six identifiers are matched exactly
		// after literal removal and uppercasing, and the project, production and task names are
		// matched as substrings. For "ab" the arguments are six copies of "AB" followed by three
		// of "%AB%", in the same order as the placeholders.
		if (!filters.get(0).equals("")) {
			sql += " AND (" + "UPPER(REPLACE(REPLACE(Task.TaskId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.RefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.ProductionId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.ProductionRefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.ProjectId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.ProjectRefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(Task.ProjectName) LIKE ?" + " OR "
					+ "UPPER(Task.ProductionName) LIKE ?" + " OR "
					+ "UPPER(Task.TaskName) LIKE ?" + ")";
			args.add(filters.get(0).toUpperCase());
			args.add(filters.get(0).toUpperCase());
			args.add(filters.get(0).toUpperCase());
			args.add(filters.get(0).toUpperCase());
			args.add(filters.get(0).toUpperCase());
			args.add(filters.get(0).toUpperCase());
			args.add("%" + filters.get(0).toUpperCase() + "%");
			args.add("%" + filters.get(0).toUpperCase() + "%");
			args.add("%" + filters.get(0).toUpperCase() + "%");
		}

		// The AssignedManager LEFT JOIN can pair one task with several manager rows. This filter
		// runs before the grouping at the end, so a task stays in the result when any of its
		// manager rows contains the fragment.
		if (!filters.get(1).equals("All")) {
			sql += " AND UPPER(AssignedManager.FullName) LIKE ?";
			args.add("%" + filters.get(1).toUpperCase() + "%");
		}

		// Location is an exact name match in upper case, and only "All" skips it.
		if (!filters.get(2).equals("All")) {
			sql += " AND UPPER(inv_Location.locationName) = ?";
			args.add(filters.get(2).toUpperCase());
		}

		// Index 3 caps the days remaining and index 4 decides whether overdue tasks are kept. "7"
		// with "false" gives 0 < days <= 7. "7" with any other flag gives days <= 7, which
		// includes zero and negative values. The limit is bound as text but compared with the
		// integer cast, so "7" is compared as the number 7.
		if(!filters.get(3).equals("")) {
			sql += " AND mDaysRemaining <= ?";
			args.add(filters.get(3));
			if(filters.get(4).equals("false")) {
				sql += " AND mDaysRemaining > 0";
			}
		}

		// This overdue-only branch runs only when no day limit is given. For example, "" with
		// "true" keeps only tasks with negative days remaining, and "" with "false" adds no day
		// test at all.
		if(!filters.get(4).equals("false") && filters.get(3).equals("")) {
			sql += " AND mDaysRemaining < 0";
		}

		// Date bounds are inclusive, and both sides pass through DATE, so any time part is dropped
		// before the comparison. An unparsable stored or supplied value gives NULL, which removes
		// the task while that bound is set.
		if(!filters.get(5).equals("")) {
			sql += " AND DATE(Task.StartDate) >= DATE(?)";
			args.add(filters.get(5));
		}

		if(!filters.get(6).equals("")) {
			sql += " AND DATE(Task.StartDate) <= DATE(?)";
			args.add(filters.get(6));
		}

		// End-date bounds work the same way on EndDate. Start and end ranges can be combined
		// freely, since each adds its own AND clause.
		if(!filters.get(7).equals("")) {
			sql += " AND DATE(Task.EndDate) >= DATE(?)";
			args.add(filters.get(7));
		}

		if(!filters.get(8).equals("")) {
			sql += " AND DATE(Task.EndDate) <= DATE(?)";
			args.add(filters.get(8));
		}

		//Check if Cost Code Filter Enabled
		if (!filters.get(9).equals("")) {
			// The cost-code fragment works as in the other variants and needs the CostCode LEFT
			// JOIN in this query's FROM list.
			sql += " AND UPPER(CostCode.Name) LIKE ?";
			args.add("%" + filters.get(9).toUpperCase() + "%");
		}

		// sort by start date, tasks without a start date last
		sql += " GROUP BY Task.RowId ORDER BY CASE WHEN mDATE IS NULL THEN 1 ELSE 0 END, mDATE";

		// The GROUP BY appended above keeps one row per Task.RowId, collapsing the copies produced
		// by the AssignedManager join. FullName is then taken from one of the rows left in each
		// group. Besides FullName, mDATE and mDaysRemaining, the cursor carries every column
		// SelectMyTask reads.
		return database.rawQuery(sql, args.toArray(new String[0]));
	}

	/**
	 * Loads every task of one production into Task objects, using the parsing rules of SelectAll.
	 * Unlike SelectAll, RefId and SubcontractorRowId are also skipped when empty or "null". No
	 * joins run, so the production, project, status-name and location-name fields stay unset. A
	 * null id is bound as the text "null".
	 */
	public List<Task> SelectByProductionRowId(String ProductionRowId) {
		List<Task> data = new ArrayList<Task>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT * from Task WHERE ProductionRowId=?";
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(ProductionRowId) });
		Task t;
		try {
			if (cursor.moveToFirst()) {
				do {
					t = new Task();
					String columnText;
					columnText = cursor.getString(cursor.getColumnIndex("RowId"));
					// As in SelectAll, a NULL column reaches isEmpty as null and throws. The catch
					// then ends the read, and only the tasks completed before that row are
					// returned.
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.RowId = Long.valueOf(columnText).longValue();
					}
					columnText = cursor.getString(cursor.getColumnIndex("RefId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.RefId = columnText;
					}
					t.TaskId = cursor.getString(cursor
							.getColumnIndex("TaskId"));
					t.TaskName = cursor.getString(cursor
							.getColumnIndex("TaskName"));
					columnText = cursor.getString(cursor
							.getColumnIndex("ProductionRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.ProductionRowId = Long.valueOf(columnText).longValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("PercentOfProduction"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.PercentOfProduction = Double.valueOf(columnText)
								.doubleValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("TargetQty"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.TargetQty = Double.valueOf(columnText).doubleValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("CapturedQty"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.CapturedQty = Double.valueOf(columnText).doubleValue();
					}

					columnText = cursor.getString(cursor
							.getColumnIndex("UOMId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.UOMId = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("Status"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.Status = Integer.valueOf(columnText).intValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("Operation"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.Operation = Integer.valueOf(columnText).intValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("ManagerRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.ManagerRowId = Long.valueOf(columnText).longValue();
					}
					t.PercentOfCompleted = cursor.getString(cursor
							.getColumnIndex("PercentOfCompleted"));
					columnText = cursor.getString(cursor
							.getColumnIndex("TargetHours"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.TargetHours = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("TargetCost"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.TargetCost = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("SubcontractorRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.SubcontractorRowId = columnText;
					}
					t.OrderType = cursor.getString(cursor
							.getColumnIndex("OrderType"));
					columnText = cursor.getString(cursor
							.getColumnIndex("CostCodeRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.CostCodeRowId = Long.valueOf(columnText).longValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("OrderId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.OrderId = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("PeopleWorkForceLocalCount"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.PeopleWorkForceLocalCount = Long.valueOf(columnText)
								.longValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("StartDate"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.StartDate = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("EndDate"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.EndDate = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("FinishedDate"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.FinishedDate = columnText;
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("PreCapturedQty"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.PreCapturedQty = Double.valueOf(columnText).doubleValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("LocationRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.LocationRowId = Long.valueOf(columnText).longValue();
					}
					data.add(t);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		cursor.close();
		return data;
	}

	/**
	 * Runs the same production query as SelectByProductionRowId but fills the lighter
	 * ProjectNew.Task type from six columns: RowId, RefId, TaskId, TaskName, ProductionRowId and
	 * LocationRowId. Every other ProjectNew.Task field keeps the value the type gives it on
	 * construction.
	 */
	public List<ProjectNew.Task> SelectByNewProductionRowId(String ProductionRowId) {
		List<ProjectNew.Task> data = new ArrayList<>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT * from Task WHERE ProductionRowId=?";
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(ProductionRowId) });
		ProjectNew.Task t;
		try {
			if (cursor.moveToFirst()) {
				do {
					t = new ProjectNew.Task();
					String columnText;
					columnText = cursor.getString(cursor.getColumnIndex("RowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.RowId = Long.valueOf(columnText).longValue();
					}
					columnText = cursor.getString(cursor.getColumnIndex("RefId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.RefId = columnText;
					}
					t.TaskId = cursor.getString(cursor.getColumnIndex("TaskId"));
					t.TaskName = cursor.getString(cursor
							.getColumnIndex("TaskName"));
					columnText = cursor.getString(cursor
							.getColumnIndex("ProductionRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.ProductionRowId = Long.valueOf(columnText).longValue();
					}
					columnText = cursor.getString(cursor
							.getColumnIndex("LocationRowId"));
					if (!columnText.isEmpty() && !columnText.equals("null")) {
						t.LocationRowId = Long.valueOf(columnText).longValue();
					}

					data.add(t);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		cursor.close();
		return data;
	}

	/**
	 * Returns an open cursor over one production's tasks, with status, location, subcontractor and
	 * manager names; Select reads its rows. lEntries needs at least ten entries laid out like the
	 * foreman filter list, except that index 9 is a subcontractor name or "All" instead of a cost
	 * code. The production id binds first, and each added clause appends its values after it.
	 */
	public Cursor SelectByProductionRowId(String productionRowId, List<String> lEntries) {
		SQLiteDatabase database = dao.getReadableDatabase();
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(productionRowId));
		// The select text stops at " WHERE " and the conditions are gathered separately in where.
		// This lets the ORDER BY be chosen from what the conditions contain before the two strings
		// are joined.
		String sql = "SELECT " + "Task._id,Task.RowId,Task.TaskId,Task.TaskName,Task.ProductionRowId,"
				+ "inv_Location.locationId,inv_Location.locationName,"
				+ "Task.PercentOfProduction,Task.TargetQty,Task.CapturedQty,Task.PeopleWorkForceLocalCount,"
				+ "Task.Status,Status.Name,Task.SubcontractorRowId,SubContractor.ContractorName,"
				+ "Task.StartDate,Task.EndDate,AssignedManager.FullName,"
				+ "DATE(Task.StartDate) AS mDATE,CAST(Task.DaysRemaining AS integer) AS mDaysRemaining " +
				"from Task "
				+ "LEFT JOIN Status ON Task.Status=Status.Value "
				+ "LEFT JOIN CostCode ON Task.CostCodeRowId=CostCode.Name "
				+ "LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN SubContractor ON Task.SubcontractorRowId=SubContractor.RowId "
				+ "LEFT JOIN AssignedManager ON Task.RowId=AssignedManager.ViewId" + " WHERE ";
		String where = "Task.ProductionRowId=?";

		// Search text is matched exactly against TaskId and RefId after literal removal and
		// uppercasing, or as a substring of TaskName. For "ab" the arguments are "AB", "AB" and
		// "%AB%".
		if (!lEntries.get(0).equals("")) {
			where += " AND (" + "UPPER(REPLACE(REPLACE(Task.TaskId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(REPLACE(REPLACE(Task.RefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" + " OR "
					+ "UPPER(Task.TaskName) LIKE ?)";
			args.add(lEntries.get(0).toUpperCase());
			args.add(lEntries.get(0).toUpperCase());
			args.add("%" + lEntries.get(0).toUpperCase() + "%");
		}
		// The manager and location filters are skipped only by the literal "All". A manager
		// fragment keeps a task if any of its assigned manager rows contains it, because grouping
		// happens after filtering.
		if (!lEntries.get(1).equals("All")) {
			where += " AND UPPER(AssignedManager.FullName) LIKE ?";
			args.add("%" + lEntries.get(1).toUpperCase() + "%");
		}
		if (!lEntries.get(2).equals("All")) {
			where += " AND UPPER(inv_Location.locationName) = ?";
			args.add(lEntries.get(2).toUpperCase());
		}
		// The day limit and the overdue flag combine as in the foreman filter. "5" with "false"
		// keeps 0 < days <= 5, and "5" with any other flag keeps days <= 5. With no limit, any
		// flag other than "false" keeps only days < 0.
		if(!lEntries.get(3).equals("")) {
			where += " AND mDaysRemaining <= ?";
			args.add(lEntries.get(3));
			if(lEntries.get(4).equals("false")) {
				where += " AND mDaysRemaining > 0";
			}
		}
		if(!lEntries.get(4).equals("false") && lEntries.get(3).equals("")) {
			where += " AND mDaysRemaining < 0";
		}
		// Start and end bounds are inclusive date comparisons. A NULL or unparsable date on either
		// side removes the task while that bound is set.
		if(!lEntries.get(5).equals("")) {
			where += " AND DATE(Task.StartDate) >= DATE(?)";
			args.add(lEntries.get(5));
		}

		if(!lEntries.get(6).equals("")) {
			where += " AND DATE(Task.StartDate) <= DATE(?)";
			args.add(lEntries.get(6));
		}

		if(!lEntries.get(7).equals("")) {
			where += " AND DATE(Task.EndDate) >= DATE(?)";
			args.add(lEntries.get(7));
		}

		if(!lEntries.get(8).equals("")) {
			where += " AND DATE(Task.EndDate) <= DATE(?)";
			args.add(lEntries.get(8));
		}
		// Subcontractor names come from the SubContractor LEFT JOIN, so tasks without a
		// subcontractor row drop out once a name fragment is set.
		if (!lEntries.get(9).equals("All")) {
			where += " AND UPPER(SubContractor.ContractorName) LIKE ?";
			args.add("%" + lEntries.get(9).toUpperCase() + "%");
		}
		sql += where;
		// When a day limit or the overdue flag has added an mDaysRemaining clause, rows sort by
		// days remaining in ascending order, most overdue first; otherwise they sort by TaskId in
		// descending order. For ["", "All", "All", "", "true", "", "", "", "", "All"] the where
		// becomes Task.ProductionRowId=? AND mDaysRemaining < 0, so the days order is used. GROUP
		// BY Task.RowId collapses the rows duplicated by the manager join.
		if(where.contains("mDaysRemaining")) {
			sql += " GROUP BY Task.RowId ORDER BY mDaysRemaining ASC";
		} else {
			// include sort by task id
			sql += " GROUP BY Task.RowId ORDER BY Task.TaskId DESC";
		}

		return database.rawQuery(sql, args.toArray(new String[0]));
	}

	/**
	 * Counts all tasks and how many have the status names Active and Closed, returning the three
	 * values as strings in that order. A status with no Status row has a NULL name and falls into
	 * neither sum. Tasks that are Active, Closed and unmatched give ["3", "1", "1"]. An empty
	 * table gives ["0", null, null], because SUM over no rows is NULL.
	 */
	public List<String> SelectCount() {
		List<String> data = new ArrayList<String>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT " + "COUNT(*),SUM(CASE WHEN Status.Name = 'Active' THEN 1 ELSE 0 END),SUM(CASE WHEN Status.Name = 'Closed' THEN 1 ELSE 0 END)" + " from " + "Task LEFT JOIN Status ON Task.Status=Status.Value";
		Cursor cursor = database.rawQuery(sql, new String[] {});
		// An aggregate query without GROUP BY yields exactly one row, so the result of moveToFirst
		// needs no check here.
		cursor.moveToFirst();
		data.add(cursor.getString(0));
		data.add(cursor.getString(1));
		data.add(cursor.getString(2));
		cursor.close();
		return data;
	}

	/**
	 * Counts one production's tasks as total, not closed and closed. The middle sum counts every
	 * row whose name is not Closed, including tasks with no Status row, so the last two values add
	 * up to the first on any non-empty result. Active, Closed and unmatched give ["3", "2", "1"],
	 * and a production with no tasks gives ["0", null, null].
	 */
	public List<String> SelectCount(String ProductionRowId) {
		List<String> data = new ArrayList<String>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT "
				+ "COUNT(*),SUM(CASE WHEN Status.Name = 'Closed' THEN 0 ELSE 1 END),SUM(CASE WHEN Status.Name = 'Closed' THEN 1 ELSE 0 END)"
				+ " from " + "Task LEFT JOIN Status ON Task.Status=Status.Value" + " WHERE "
				+ "Task.ProductionRowId=?";
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(ProductionRowId) });
		cursor.moveToFirst();
		data.add(cursor.getString(0));
		data.add(cursor.getString(1));
		data.add(cursor.getString(2));
		cursor.close();
		return data;
	}

	/**
	 * Gives the same three counts as SelectCount(ProductionRowId), limited to tasks whose
	 * ForemanRowId equals the given id. Only the paged CreateAll writes that column.
	 */
	public List<String> SelectMyCount(String ForemanRowId) {
		List<String> data = new ArrayList<String>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT "
				+ "COUNT(*),SUM(CASE WHEN Status.Name = 'Closed' THEN 0 ELSE 1 END),SUM(CASE WHEN Status.Name = 'Closed' THEN 1 ELSE 0 END)"
				+ " from " + "Task LEFT JOIN Status ON Task.Status=Status.Value" + " WHERE "
				+ "Task.ForemanRowId=?";
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(ForemanRowId) });
		cursor.moveToFirst();
		data.add(cursor.getString(0));
		data.add(cursor.getString(1));
		data.add(cursor.getString(2));
		cursor.close();
		return data;
	}

	/**
	 * Fetches one task by RowId, joined with its production, project, location and status, or
	 * returns null when no row matches. The paged CreateAll treats that null as "not stored yet",
	 * so any change here alters whether CreateAll updates a row or replaces it. The finally block
	 * closes the cursor before the method returns.
	 */
	public Task SelectByRowId(String rowId) {
		Task t = null;
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT "
				+ "Task._id,Task.RowId,Task.RefId,Task.TaskId,Task.TaskName,Task.ProductionRowId,Production.ProductionId,Production.ProductionName,Production.LocationId,Project.ProjectId,Project.ProjectName,Project.Location,"
				+ "inv_Location.locationId,inv_Location.locationName,"
				+ "Task.PercentOfProduction,Task.TargetQty,Task.CapturedQty,"
				+ "Task.UOMId,Task.Status,Status.Name,Task.Operation,Task.ManagerRowId,Task.PercentOfCompleted,Task.TargetHours,"
				+ "Task.TargetCost,Task.SubcontractorRowId,Task.OrderType,Task.CostCodeRowId,Task.OrderId,Task.PeopleWorkForceLocalCount,"
				+ "Task.StartDate,Task.EndDate,Task.FinishedDate,Task.CSIRowId,Task.PreCapturedQty " + " from "
				+ "Task LEFT JOIN Production ON Task.ProductionRowId=Production.RowId "
				+ "LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN Project ON Production.ProjectId=Project.RowId "
				+ "LEFT JOIN Status ON Task.Status=Status.Value " + " WHERE "
				+ "Task" + "." + "RowId" + "=?";
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(rowId) });
		String columnText;
		try {
			// Only the first matching row is read; if several rows share the RowId, the rest are
			// ignored.
			if (cursor.moveToFirst()) {
				t = new Task();
				// Column names are looked up with their table prefix. Android's cursor drops the
				// text up to the last dot, so "Task.RowId" finds the RowId result column.
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.RowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor.getColumnIndex("Task.RefId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RefId = columnText;
				}
				t.TaskId = cursor.getString(cursor
						.getColumnIndex("Task.TaskId"));
				t.TaskName = cursor.getString(cursor
						.getColumnIndex("Task.TaskName"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ProductionRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ProductionRowId = Long.valueOf(columnText).longValue();
				}
				// Production and Project values are copied raw and stay null when the LEFT JOIN
				// finds no matching row.
				t.mProductionId = cursor.getString(cursor.getColumnIndex("Production.ProductionId"));
				t.mProductionName = cursor.getString(cursor.getColumnIndex("Production.ProductionName"));
				t.mProductionLocationRowId = cursor.getString(cursor.getColumnIndex("Production.LocationId"));
				t.mProjectId = cursor.getString(cursor.getColumnIndex("Project.ProjectId"));
				t.mProjectName = cursor.getString(cursor.getColumnIndex("Project.ProjectName"));
				t.mProjectLocationRowId = cursor.getString(cursor.getColumnIndex("Project.Location"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfProduction"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PercentOfProduction = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CapturedQty = Double.valueOf(columnText).doubleValue();
				}

				columnText = cursor.getString(cursor
						.getColumnIndex("Task.UOMId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.UOMId = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Status"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Status = Integer.valueOf(columnText).intValue();
				}
				// Columns from LEFT JOINs, here and in the location fields below, are null-checked
				// because a missing joined row yields NULL. The Task columns read without that
				// check throw on NULL, and the catch then returns the Task filled up to that
				// point.
				columnText = cursor.getString(cursor
						.getColumnIndex("Status.Name"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mStatusName = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Operation"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Operation = Integer.valueOf(columnText).intValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ManagerRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ManagerRowId = Long.valueOf(columnText).longValue();
				}
				t.PercentOfCompleted = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfCompleted"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetHours"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetHours = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetCost"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetCost = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.SubcontractorRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.SubcontractorRowId = columnText;
				}
				t.OrderType = cursor.getString(cursor
						.getColumnIndex("Task.OrderType"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CostCodeRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CostCodeRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.OrderId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.OrderId = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PeopleWorkForceLocalCount"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PeopleWorkForceLocalCount = Long.valueOf(columnText)
							.longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.StartDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.StartDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.EndDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.EndDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.FinishedDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.FinishedDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PreCapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PreCapturedQty = Double.valueOf(columnText).doubleValue();
				}
				// LocationRowId is taken from the joined inv_Location row, not from
				// Task.LocationRowId. A task whose location id has no inv_Location row therefore
				// keeps LocationRowId unset.
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationId"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.LocationRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationName"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mLocationName = columnText;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		cursor.close();
		return t;
	}

	/**
	 * Fetches one task by RowId like SelectByRowId, but without the Production and Project joins.
	 * Production and project identifiers, names and location ids come from the copies stored on
	 * the Task row, which the paged CreateAll writes only on its replace path. Returns null when
	 * no row has that RowId.
	 */
	public Task SelectMyTaskByRowId(String rowId) {
		Task t = null;
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT "
				+ "Task._id,Task.RowId,Task.RefId,Task.TaskId,Task.TaskName,Task.ProductionRowId,Task.ProductionId,Task.ProductionRefId,Task.ProductionName,Task.ProductionLocationRowId,Task.ProjectRowId,"
				+ "Task.ProjectId,Task.ProjectRefId,Task.ProjectName,Task.ProjectLocationRowId,"
				+ "inv_Location.locationId,inv_Location.locationName,"
				+ "Task.PercentOfProduction,Task.TargetQty,Task.CapturedQty,"
				+ "Task.UOMId,Task.Status,Status.Name,Task.Operation,Task.ManagerRowId,Task.PercentOfCompleted,Task.TargetHours,"
				+ "Task.TargetCost,Task.SubcontractorRowId,Task.OrderType,Task.CostCodeRowId,Task.OrderId,Task.PeopleWorkForceLocalCount,"
				+ "Task.StartDate,Task.EndDate,Task.FinishedDate,Task.CSIRowId,Task.PreCapturedQty" + " from "
				+ "Task LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN Status ON Task.Status=Status.Value " + " WHERE "
				+ "Task" + "." + "RowId" + "=?";
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(rowId) });
		String columnText;
		try {
			if (cursor.moveToFirst()) {
				t = new Task();
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.RowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor.getColumnIndex("Task.RefId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RefId = columnText;
				}
				t.TaskId = cursor.getString(cursor
						.getColumnIndex("Task.TaskId"));
				t.TaskName = cursor.getString(cursor
						.getColumnIndex("Task.TaskName"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ProductionRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ProductionRowId = Long.valueOf(columnText).longValue();
				}
				t.mProductionId = cursor.getString(cursor.getColumnIndex("Task.ProductionId"));
				t.mProductionRefId = cursor.getString(cursor.getColumnIndex("Task.ProductionRefId"));
				t.mProductionName = cursor.getString(cursor.getColumnIndex("Task.ProductionName"));
				t.mProductionLocationRowId = cursor.getString(cursor.getColumnIndex("Task.ProductionLocationRowId"));
				// ProjectRowId is parsed as a number and skipped when empty or "null". The other
				// copied ids and names are assigned exactly as stored.
				columnText = cursor.getString(cursor.getColumnIndex("Task.ProjectRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.mProjectRowId = Long.valueOf(columnText).longValue();
				}
				t.mProjectId = cursor.getString(cursor.getColumnIndex("Task.ProjectId"));
				t.mProjectRefId = cursor.getString(cursor.getColumnIndex("Task.ProjectRefId"));
				t.mProjectName = cursor.getString(cursor.getColumnIndex("Task.ProjectName"));
				t.mProjectLocationRowId = cursor.getString(cursor.getColumnIndex("Task.ProjectLocationRowId"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfProduction"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PercentOfProduction = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CapturedQty = Double.valueOf(columnText).doubleValue();
				}

				columnText = cursor.getString(cursor
						.getColumnIndex("Task.UOMId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.UOMId = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Status"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Status = Integer.valueOf(columnText).intValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Status.Name"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mStatusName = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Operation"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Operation = Integer.valueOf(columnText).intValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ManagerRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ManagerRowId = Long.valueOf(columnText).longValue();
				}
				t.PercentOfCompleted = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfCompleted"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetHours"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetHours = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetCost"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetCost = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.SubcontractorRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.SubcontractorRowId = columnText;
				}
				t.OrderType = cursor.getString(cursor
						.getColumnIndex("Task.OrderType"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CostCodeRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CostCodeRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.OrderId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.OrderId = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PeopleWorkForceLocalCount"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PeopleWorkForceLocalCount = Long.valueOf(columnText)
							.longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.StartDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.StartDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.EndDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.EndDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.FinishedDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.FinishedDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PreCapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PreCapturedQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationId"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.LocationRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationName"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mLocationName = columnText;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		cursor.close();
		return t;
	}

	/**
	 * Reads the cursor's current row into a Task without moving or closing the cursor. It covers
	 * the columns that SelectByProductionRowId(String, List) selects: ids, name, quantities,
	 * status and its name, workforce count and location. RefId, UOMId, the dates and the remaining
	 * columns are not read. A null cursor gives null, and a failed read returns the Task filled up
	 * to the failing column.
	 */
	public Task Select(Cursor cursor) {
		Task t = null;
		String columnText;
		try {
			// The cursor must already sit on a row, for example after moveToFirst. Before the
			// first row getString throws, and the catch prints the exception.
			if (cursor != null) {
				t = new Task();
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.RowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RowId = Long.valueOf(columnText).longValue();
				}
				t.TaskId = cursor.getString(cursor
						.getColumnIndex("Task.TaskId"));
				t.TaskName = cursor.getString(cursor
						.getColumnIndex("Task.TaskName"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ProductionRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ProductionRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfProduction"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PercentOfProduction = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CapturedQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Status"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Status = Integer.valueOf(columnText).intValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Status.Name"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mStatusName = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PeopleWorkForceLocalCount"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PeopleWorkForceLocalCount = Long.valueOf(columnText)
							.longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationId"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.LocationRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationName"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mLocationName = columnText;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return t;
	}

	/**
	 * Reads the current row of a cursor carrying Production and Project columns, as the SelectFilteredCursor
	 * variants without a foreman select. Does not move or close the cursor. A null cursor gives
	 * null.
	 */
	public Task SelectTask(Cursor cursor) {
		Task t = null;
		String columnText;
		try {
			if (cursor != null) {
				t = new Task();
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.RowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor.getColumnIndex("Task.RefId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RefId = columnText;
				}
				t.TaskId = cursor.getString(cursor
						.getColumnIndex("Task.TaskId"));
				t.TaskName = cursor.getString(cursor
						.getColumnIndex("Task.TaskName"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ProductionRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ProductionRowId = Long.valueOf(columnText).longValue();
				}
				// These Production and Project columns exist only in cursors from the join-based
				// queries. On a cursor without them getColumnIndex gives -1 and getString throws,
				// so the Task comes back filled only up to this point.
				t.mProductionId = cursor.getString(cursor.getColumnIndex("Production.ProductionId"));
				t.mProductionName = cursor.getString(cursor.getColumnIndex("Production.ProductionName"));
				t.mProductionLocationRowId = cursor.getString(cursor.getColumnIndex("Production.LocationId"));
				t.mProjectId = cursor.getString(cursor.getColumnIndex("Project.ProjectId"));
				t.mProjectName = cursor.getString(cursor.getColumnIndex("Project.ProjectName"));
				t.mProjectLocationRowId = cursor.getString(cursor.getColumnIndex("Project.Location"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfProduction"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PercentOfProduction = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CapturedQty = Double.valueOf(columnText).doubleValue();
				}

				columnText = cursor.getString(cursor
						.getColumnIndex("Task.UOMId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.UOMId = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Status"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Status = Integer.valueOf(columnText).intValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Status.Name"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mStatusName = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Operation"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Operation = Integer.valueOf(columnText).intValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ManagerRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ManagerRowId = Long.valueOf(columnText).longValue();
				}
				t.PercentOfCompleted = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfCompleted"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetHours"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetHours = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetCost"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetCost = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.SubcontractorRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.SubcontractorRowId = columnText;
				}
				t.OrderType = cursor.getString(cursor
						.getColumnIndex("Task.OrderType"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CostCodeRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CostCodeRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.OrderId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.OrderId = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PeopleWorkForceLocalCount"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PeopleWorkForceLocalCount = Long.valueOf(columnText)
							.longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.StartDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.StartDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.EndDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.EndDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.FinishedDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.FinishedDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PreCapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PreCapturedQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationId"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.LocationRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationName"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mLocationName = columnText;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return t;
	}

	/**
	 * Reads the current row of a foreman-based cursor, from either foreman variant of
	 * SelectFilteredCursor, into a Task. Project and production values come from the copies stored
	 * on the Task row. The cursor is neither moved nor closed; a null cursor gives null, and a
	 * failed column read returns the Task filled so far.
	 */
	public Task SelectMyTask(Cursor cursor) {
		Task t = null;
		String columnText;
		try {
			if (cursor != null) {
				t = new Task();
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.RowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor.getColumnIndex("Task.RefId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.RefId = columnText;
				}
				t.TaskId = cursor.getString(cursor
						.getColumnIndex("Task.TaskId"));
				t.TaskName = cursor.getString(cursor
						.getColumnIndex("Task.TaskName"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ProductionRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ProductionRowId = Long.valueOf(columnText).longValue();
				}
				// These ids and names are copied as stored, and only ProjectRowId is parsed. A
				// value written from a null field therefore reaches these fields as the text
				// "null".
				t.mProductionId = cursor.getString(cursor.getColumnIndex("Task.ProductionId"));
				t.mProductionRefId = cursor.getString(cursor.getColumnIndex("Task.ProductionRefId"));
				t.mProductionName = cursor.getString(cursor.getColumnIndex("Task.ProductionName"));
				t.mProductionLocationRowId = cursor.getString(cursor.getColumnIndex("Task.ProductionLocationRowId"));
				columnText = cursor.getString(cursor.getColumnIndex("Task.ProjectRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.mProjectRowId = Long.valueOf(columnText).longValue();
				}
				t.mProjectId = cursor.getString(cursor.getColumnIndex("Task.ProjectId"));
				t.mProjectRefId = cursor.getString(cursor.getColumnIndex("Task.ProjectRefId"));
				t.mProjectName = cursor.getString(cursor.getColumnIndex("Task.ProjectName"));
				t.mProjectLocationRowId = cursor.getString(cursor.getColumnIndex("Task.ProjectLocationRowId"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfProduction"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PercentOfProduction = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CapturedQty = Double.valueOf(columnText).doubleValue();
				}

				columnText = cursor.getString(cursor
						.getColumnIndex("Task.UOMId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.UOMId = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Status"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Status = Integer.valueOf(columnText).intValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Status.Name"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mStatusName = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.Operation"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.Operation = Integer.valueOf(columnText).intValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.ManagerRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.ManagerRowId = Long.valueOf(columnText).longValue();
				}
				t.PercentOfCompleted = cursor.getString(cursor
						.getColumnIndex("Task.PercentOfCompleted"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetHours"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetHours = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.TargetCost"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.TargetCost = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.SubcontractorRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.SubcontractorRowId = columnText;
				}
				t.OrderType = cursor.getString(cursor
						.getColumnIndex("Task.OrderType"));
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.CostCodeRowId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.CostCodeRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.OrderId"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.OrderId = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PeopleWorkForceLocalCount"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PeopleWorkForceLocalCount = Long.valueOf(columnText)
							.longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.StartDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.StartDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.EndDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.EndDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.FinishedDate"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.FinishedDate = columnText;
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("Task.PreCapturedQty"));
				if (!columnText.isEmpty() && !columnText.equals("null")) {
					t.PreCapturedQty = Double.valueOf(columnText).doubleValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationId"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.LocationRowId = Long.valueOf(columnText).longValue();
				}
				columnText = cursor.getString(cursor
						.getColumnIndex("inv_Location.locationName"));
				if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
					t.mLocationName = columnText;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return t;
	}

	/**
	 * Lists the distinct non-empty values of one column expression across a production's tasks.
	 * field is inserted into the SQL as text, not bound as an argument, so it must be a valid
	 * column expression for Task joined with SubContractor, inv_Location and AssignedManager, such
	 * as SubContractor.ContractorName.
	 */
	public List<String> SelectByField(String productionRowId, String field) {
		List<String> data = new ArrayList<String>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT DISTINCT " + field + " from Task LEFT JOIN SubContractor ON Task.SubcontractorRowId=SubContractor.RowId "
				+ "LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN AssignedManager ON Task.RowId=AssignedManager.ViewId"
				+ " WHERE ProductionRowId=?";
		Cursor cursor = database.rawQuery(sql, new String[] { productionRowId });
		try {
			if (cursor.moveToFirst()) {
				do {
					String columnText;
					columnText = cursor.getString(0);
					// DISTINCT runs in SQL, so NULL and the text "null" arrive as separate rows.
					// Both are dropped here, along with empty text.
					if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
						data.add(columnText);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		cursor.close();
		return data;
	}

	/**
	 * Lists distinct values of a Task column across several productions, without any joins, so
	 * field must name a Task column. The IN list gets one ? per id: ["5", "9"] builds "?,?," and
	 * the trailing comma is cut to give "?,?".
	 */
	public List<String> SelectByField(List<String> productionRowId, String field) {
		List<String> data = new ArrayList<String>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String pRowIds = "";
		List<String> args = new ArrayList<String>();
		for(String t : productionRowId) {
			pRowIds += "?,";
			args.add(t);
		}
		// An empty id list becomes a single ? bound to "-1", which matches only tasks whose
		// ProductionRowId equals -1.
		if(pRowIds.equals("")) {
			pRowIds = "?";
			args.add("-1");
		} else {
			pRowIds = pRowIds.substring(0, pRowIds.length() - 1);
		}
		String sql = "SELECT DISTINCT " + field + " from Task WHERE ProductionRowId IN (" + pRowIds + ")";
		Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
		try {
			if (cursor.moveToFirst()) {
				do {
					String columnText;
					columnText = cursor.getString(0);
					if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
						data.add(columnText);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		cursor.close();
		return data;
	}

	/**
	 * Lists distinct values like SelectByField(String, String), limited to one foreman's tasks
	 * through ForemanRowId, with the same three joins available to field.
	 */
	public List<String> SelectMyByField(String foremanRowId, String field) {
		List<String> data = new ArrayList<String>();
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT DISTINCT " + field + " from Task LEFT JOIN SubContractor ON Task.SubcontractorRowId=SubContractor.RowId "
				+ "LEFT JOIN inv_Location ON Task.LocationRowId=inv_Location.locationId "
				+ "LEFT JOIN AssignedManager ON Task.RowId=AssignedManager.ViewId"
				+ " WHERE ForemanRowId=?";
		Cursor cursor = database.rawQuery(sql, new String[] { foremanRowId });
		try {
			if (cursor.moveToFirst()) {
				do {
					String columnText;
					columnText = cursor.getString(0);
					if (columnText != null && !columnText.isEmpty() && !columnText.equals("null")) {
						data.add(columnText);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		cursor.close();
		return data;
	}

	/**
	 * Returns an open cursor over every Task row and column, ordered by TaskId; the caller reads
	 * it and closes it. Rows that share a TaskId come back in no defined order among themselves.
	 */
	public Cursor Select() {
		SQLiteDatabase database = dao.getReadableDatabase();
		String sql = "SELECT * from Task ORDER BY TaskId";
		return database.rawQuery(sql, new String[] {});
	}

	/**
	 * Writes one task with replace inside a transaction. Without a conflict this is a plain
	 * insert; on a uniqueness conflict the old row is deleted and the new one inserted. Columns
	 * not put here, such as ForemanRowId, DaysRemaining and the stored project and production
	 * copies, take their column defaults in the inserted row. The database is closed afterwards.
	 */
	public void Create(Task t) {
		SQLiteDatabase db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// Every value, numbers included, is stored as String.valueOf text. A null object field
			// becomes "null", which the readers skip. A double 12 becomes "12.0", which
			// Double.valueOf reads back as 12.
			values.put("RowId", String.valueOf(t.RowId));
			values.put("RefId", String.valueOf(t.RefId));
			values.put("TaskId", String.valueOf(t.TaskId));
			values.put("TaskName", String.valueOf(t.TaskName));
			values.put("ProductionRowId",
					String.valueOf(t.ProductionRowId));
			values.put("PercentOfProduction",
					String.valueOf(t.PercentOfProduction));
			values.put("TargetQty", String.valueOf(t.TargetQty));
			values.put("CapturedQty", String.valueOf(t.CapturedQty));
			values.put("UOMId", String.valueOf(t.UOMId));
			values.put("Status", String.valueOf(t.Status));
			values.put("Operation", String.valueOf(t.Operation));
			values.put("ManagerRowId", String.valueOf(t.ManagerRowId));
			values.put("PercentOfCompleted",
					String.valueOf(t.PercentOfCompleted));
			values.put("TargetHours", String.valueOf(t.TargetHours));
			values.put("TargetCost", String.valueOf(t.TargetCost));
			values.put("SubcontractorRowId",
					String.valueOf(t.SubcontractorRowId));
			values.put("OrderType", String.valueOf(t.OrderType));
			values.put("CostCodeRowId", String.valueOf(t.CostCodeRowId));
			values.put("OrderId", String.valueOf(t.OrderId));
			values.put("PeopleWorkForceLocalCount",
					String.valueOf(t.PeopleWorkForceLocalCount));
			values.put("StartDate", String.valueOf(t.StartDate));
			values.put("EndDate", String.valueOf(t.EndDate));
			values.put("FinishedDate", String.valueOf(t.FinishedDate));
			values.put("PreCapturedQty", String.valueOf(t.CapturedQty));
			values.put("LocationRowId", String.valueOf(t.LocationRowId));
			// replace reports an SQL error by returning -1 instead of throwing. The result is not
			// checked, so the transaction is still marked successful.
			db.replace("Task", null, values);
			db.setTransactionSuccessful();
		} catch (Exception excp) {
			excp.printStackTrace();
		} finally {
			db.endTransaction();
			// endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
			// back. close follows, so each call leaves the helper's database closed.
			db.close();
		}
	}

	/**
	 * Batch form of Create(Task). All tasks are replaced inside one transaction, so an exception
	 * on any of them rolls back the whole list. The database is closed at the end, and an empty
	 * list commits an empty transaction.
	 */
	public void Create(List<Task> list) {
		SQLiteDatabase db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			for (Task t : list) {
				ContentValues values = new ContentValues();
				values.put("RowId", String.valueOf(t.RowId));
				values.put("RefId", String.valueOf(t.RefId));
				values.put("TaskId", String.valueOf(t.TaskId));
				values.put("TaskName", String.valueOf(t.TaskName));
				values.put("ProductionRowId",
						String.valueOf(t.ProductionRowId));
				values.put("PercentOfProduction",
						String.valueOf(t.PercentOfProduction));
				values.put("TargetQty", String.valueOf(t.TargetQty));
				values.put("CapturedQty", String.valueOf(t.CapturedQty));
				values.put("UOMId", String.valueOf(t.UOMId));
				values.put("Status", String.valueOf(t.Status));
				values.put("Operation", String.valueOf(t.Operation));
				values.put("ManagerRowId", String.valueOf(t.ManagerRowId));
				values.put("PercentOfCompleted",
						String.valueOf(t.PercentOfCompleted));
				values.put("TargetHours", String.valueOf(t.TargetHours));
				values.put("TargetCost", String.valueOf(t.TargetCost));
				values.put("SubcontractorRowId",
						String.valueOf(t.SubcontractorRowId));
				values.put("OrderType", String.valueOf(t.OrderType));
				values.put("CostCodeRowId", String.valueOf(t.CostCodeRowId));
				values.put("OrderId", String.valueOf(t.OrderId));
				values.put("PeopleWorkForceLocalCount",
						String.valueOf(t.PeopleWorkForceLocalCount));
				values.put("StartDate", String.valueOf(t.StartDate));
				values.put("EndDate", String.valueOf(t.EndDate));
				values.put("FinishedDate", String.valueOf(t.FinishedDate));
				values.put("PreCapturedQty", String.valueOf(t.CapturedQty));
				values.put("LocationRowId", String.valueOf(t.LocationRowId));
				db.replace("Task", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception excp) {
			excp.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Stores ProjectNew.Task objects with replace in one transaction. It maps TaskStatus to Status
	 * and PercentOfCompletion to PercentOfCompleted, sets Operation to 0 and adds DaysRemaining.
	 * ForemanRowId and the project and production copies are not written, so rows stored only by
	 * this method do not appear in the foreman queries.
	 */
	public void CreateAll(List<ProjectNew.Task> list) {
		SQLiteDatabase db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			for (ProjectNew.Task t : list) {
				ContentValues values = new ContentValues();
				values.put("RowId", String.valueOf(t.RowId));
				values.put("RefId", String.valueOf(t.RefId));
				values.put("TaskId", String.valueOf(t.TaskId));
				values.put("TaskName", String.valueOf(t.TaskName));
				values.put("ProductionRowId",
						String.valueOf(t.ProductionRowId));
				values.put("PercentOfProduction",
						String.valueOf(t.PercentOfProduction));
				values.put("TargetQty", String.valueOf(t.TargetQty));
				values.put("CapturedQty", String.valueOf(t.CapturedQty));
				values.put("UOMId", String.valueOf(t.UOMId));
				values.put("Status", String.valueOf(t.TaskStatus));
				values.put("Operation", String.valueOf(0));
				values.put("ManagerRowId", String.valueOf(t.ManagerRowId));
				values.put("PercentOfCompleted",
						String.valueOf(t.PercentOfCompletion));
				values.put("TargetHours", String.valueOf(t.TargetHours));
				values.put("TargetCost", String.valueOf(t.TargetCost));
				values.put("SubcontractorRowId",
						String.valueOf(t.SubcontractorRowId));
				values.put("OrderType", String.valueOf(t.OrderType));
				values.put("CostCodeRowId", String.valueOf(t.CostCodeRowId));
				values.put("OrderId", String.valueOf(t.OrderId));
				// The workforce count comes from PeopleWorkForceLocalCount, otherwise from the
				// PeopleWorkforceLocalCount spelling, otherwise it is "0". A task with only the
				// second field set to 4 stores "4".
				if(t.PeopleWorkForceLocalCount != null) {
					values.put("PeopleWorkForceLocalCount",
							String.valueOf(t.PeopleWorkForceLocalCount));
				} else if(t.PeopleWorkforceLocalCount != null) {
					values.put("PeopleWorkForceLocalCount",
							String.valueOf(t.PeopleWorkforceLocalCount));
				} else {
					values.put("PeopleWorkForceLocalCount", "0");
				}
				values.put("StartDate", String.valueOf(t.StartDate));
				values.put("EndDate", String.valueOf(t.EndDate));
				values.put("FinishedDate", String.valueOf(t.FinishedDate));
				values.put("PreCapturedQty", String.valueOf(t.CapturedQty));
				values.put("LocationRowId", String.valueOf(t.LocationRowId));
				values.put("DaysRemaining", String.valueOf(t.DaysRemaining));
				db.replace("Task", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception excp) {
		} finally {
			// The catch above prints nothing, so after any exception setTransactionSuccessful is
			// skipped and endTransaction rolls back every task of the list. The method is void and
			// gives the caller no result either way.
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Stores one page of a foreman's tasks and tags each with ForemanRowId pRowId. Unless lastpage
	 * is true, it first asks SelectByRowId which RowIds already exist; those rows are updated and
	 * the others are replaced together with their project and production copies. With lastpage
	 * true the existence list stays empty, so every task takes the replace path.
	 */
	public void CreateAll(List<ProjectNew.Task> list, String pRowId, boolean lastpage) {
		List<String> exist = new ArrayList<String>();

		if(!lastpage) {
			for(ProjectNew.Task t : list) {
				// RowId is a boxed Long and must be non-null here, since longValue is called on
				// it. Its decimal text is the key for both the lookup and the contains test below,
				// so both must build it the same way.
				String taskrow = String.valueOf(t.RowId.longValue());
				// Each lookup runs its own read query and closes its cursor, one per task in the
				// page, before the write transaction begins.
				Task exists = SelectByRowId(taskrow);
				if(exists != null) {
					exist.add(taskrow);
				}
			}
		}

		SQLiteDatabase db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			for (ProjectNew.Task t : list) {
				ContentValues values = new ContentValues();
				values.put("RowId", String.valueOf(t.RowId));
				values.put("RefId", String.valueOf(t.RefId));
				values.put("TaskId", String.valueOf(t.TaskId));
				values.put("TaskName", String.valueOf(t.TaskName));
				values.put("ProductionRowId",
						String.valueOf(t.ProductionRowId));
				values.put("PercentOfProduction",
						String.valueOf(t.PercentOfProduction));
				values.put("TargetQty", String.valueOf(t.TargetQty));
				values.put("CapturedQty", String.valueOf(t.CapturedQty));
				values.put("UOMId", String.valueOf(t.UOMId));
				values.put("Status", String.valueOf(t.TaskStatus));
				values.put("Operation", String.valueOf(0));
				values.put("ManagerRowId", String.valueOf(t.ManagerRowId));
				values.put("PercentOfCompleted",
						String.valueOf(t.PercentOfCompletion));
				values.put("TargetHours", String.valueOf(t.TargetHours));
				values.put("TargetCost", String.valueOf(t.TargetCost));
				values.put("SubcontractorRowId",
						String.valueOf(t.SubcontractorRowId));
				values.put("OrderType", String.valueOf(t.OrderType));
				values.put("CostCodeRowId", String.valueOf(t.CostCodeRowId));
				values.put("OrderId", String.valueOf(t.OrderId));
				if(t.PeopleWorkForceLocalCount != null) {
					values.put("PeopleWorkForceLocalCount",
							String.valueOf(t.PeopleWorkForceLocalCount));
				} else if(t.PeopleWorkforceLocalCount != null) {
					values.put("PeopleWorkForceLocalCount",
							String.valueOf(t.PeopleWorkforceLocalCount));
				} else {
					values.put("PeopleWorkForceLocalCount", "0");
				}
				values.put("StartDate", String.valueOf(t.StartDate));
				values.put("EndDate", String.valueOf(t.EndDate));
				values.put("FinishedDate", String.valueOf(t.FinishedDate));
				values.put("PreCapturedQty", String.valueOf(t.CapturedQty));
				// String.valueOf(pRowId) stores a null foreman id as "null". The foreman queries
				// bind their id the same way, so they find these rows only with matching text.
				values.put("ForemanRowId", String.valueOf(pRowId));
				values.put("DaysRemaining", String.valueOf(t.DaysRemaining));

				// existing rows are updated in place so their project and production columns stay untouched
				if (exist.contains(String.valueOf(t.RowId.longValue()))) {
					values.put("LocationRowId", String.valueOf(t.LocationRowId));
					db.update("Task", values, "RowId=?", new String[]{String.valueOf(t.RowId)});
				} else {
					// New rows receive the project and production copies that the foreman queries
					// and SelectMyTaskByRowId read, plus LocationRowId, all written through
					// replace.
					values.put("ProjectRowId",	String.valueOf(t.ProjectRowId));
					values.put("ProjectId",	String.valueOf(t.ProjectId));
					values.put("ProjectRefId",	String.valueOf(t.ProjectRefId));
					values.put("ProjectName",	String.valueOf(t.ProjectName));
					values.put("ProjectLocationRowId",	String.valueOf(t.ProjectLocationRowId));
					values.put("ProductionId",	String.valueOf(t.ProductionId));
					values.put("ProductionRefId",	String.valueOf(t.ProductionRefId));
					values.put("ProductionName",	String.valueOf(t.ProductionName));
					values.put("ProductionLocationRowId",	String.valueOf(t.ProductionLocationRowId));
					values.put("LocationRowId",	String.valueOf(t.LocationRowId));
					db.replace("Task", null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception excp) {
		} finally {
			db.endTransaction();
			// As in the other CreateAll, an exception prints nothing and rolls back the whole
			// page; the database is closed in every case.
			db.close();
		}
	}

	/**
	 * Rewrites the stored columns of the row whose RowId matches t.RowId, with no transaction and
	 * without closing the database. PreCapturedQty, ForemanRowId, DaysRemaining and the project
	 * and production copies are not in values, so update leaves them as stored. If no row has that
	 * RowId, nothing changes and no error is raised.
	 */
	public void Update(Task t) {
		SQLiteDatabase db = dao.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("RefId", String.valueOf(t.RefId));
		values.put("TaskId", String.valueOf(t.TaskId));
		values.put("TaskName", String.valueOf(t.TaskName));
		values.put("ProductionRowId",
				String.valueOf(t.ProductionRowId));
		values.put("PercentOfProduction",
				String.valueOf(t.PercentOfProduction));
		values.put("TargetQty", String.valueOf(t.TargetQty));
		values.put("CapturedQty", String.valueOf(t.CapturedQty));
		values.put("UOMId", String.valueOf(t.UOMId));
		values.put("Status", String.valueOf(t.Status));
		values.put("Operation", String.valueOf(t.Operation));
		values.put("ManagerRowId", String.valueOf(t.ManagerRowId));
		values.put("PercentOfCompleted",
				String.valueOf(t.PercentOfCompleted));
		values.put("TargetHours", String.valueOf(t.TargetHours));
		values.put("TargetCost", String.valueOf(t.TargetCost));
		values.put("SubcontractorRowId",
				String.valueOf(t.SubcontractorRowId));
		values.put("OrderType", String.valueOf(t.OrderType));
		values.put("CostCodeRowId", String.valueOf(t.CostCodeRowId));
		values.put("OrderId", String.valueOf(t.OrderId));
		values.put("PeopleWorkForceLocalCount",
				String.valueOf(t.PeopleWorkForceLocalCount));
		values.put("StartDate", String.valueOf(t.StartDate));
		values.put("EndDate", String.valueOf(t.EndDate));
		values.put("FinishedDate", String.valueOf(t.FinishedDate));
		values.put("LocationRowId", String.valueOf(t.LocationRowId));
		db.update("Task", values, "RowId=?", new String[] { String.valueOf(t.RowId) });
	}

	/**
	 * Sets Status on the tasks of production pRowId whose Status differs from eStat. For pRowId
	 * "12", status "2" and eStat "3", tasks of production 12 with Status 1 or 2 become 2, while
	 * those at 3 stay. A row whose Status is SQL NULL fails the <> test and is left unchanged.
	 */
	public void Update(String pRowId, String status, String eStat) {
		SQLiteDatabase db = dao.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Status", status);
		db.update("Task", values, "ProductionRowId=? AND Status <> ?",
				new String[] { pRowId, eStat });
	}


	/**
	 * Changes only the workforce count of the task with this RowId, stored as text; count 7 stores
	 * "7". Other columns and other rows are untouched.
	 */
	public void Update(String rowId, long count) {
		SQLiteDatabase db = dao.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("PeopleWorkForceLocalCount", String.valueOf(count));
		db.update("Task", values, "RowId=?",
				new String[] { rowId });
	}

	/**
	 * Deletes every task of one production and returns the number of rows removed, which is 0 when
	 * none match.
	 */
	public int DeleteByProductionRowId(String ProductionRowId) {
		SQLiteDatabase database = dao.getWritableDatabase();
		int result = database.delete("Task",
                "ProductionRowId=?",
                new String[] { String.valueOf(ProductionRowId) });
		return result;
	}

	/**
	 * Removes the tasks tagged with this foreman id by the paged CreateAll and returns how many
	 * rows were deleted.
	 */
	public int DeleteByForemanRowId(String foremanRowId) {
		SQLiteDatabase database = dao.getWritableDatabase();
		int result = database.delete("Task",
				"ForemanRowId=?",
				new String[] { String.valueOf(foremanRowId) });
		return result;
	}

    /**
     * Deletes the task whose RowId text equals tRowId. The count is 0 when none matches, or the
     * number of rows that share that RowId.
     */
    public int DeleteByRowId(String tRowId) {
        SQLiteDatabase database = dao.getWritableDatabase();
        int result = database.delete("Task",
                "RowId=?",
                new String[] { tRowId });
        return result;
    }

	/**
	 * Empties the Task table: a null where clause makes delete affect every row. The database is
	 * then closed, and the next helper call reopens it.
	 */
	public void Delete() {
		SQLiteDatabase database = dao.getWritableDatabase();
		database.delete("Task", null, null);
		database.close();
	}

}
