/*
 * Keeps a local SQLite table named Production in step with Production and ProjectNew.Production
 * objects, converting between table rows and object fields. Every write stores each field as text
 * through String.valueOf, so a null field becomes the text "null". The row-to-object readers treat
 * both an empty string and that "null" text as "no value" and leave the field at its default. Two
 * read paths exist: list-returning methods that map whole rows, and cursor-returning queries that
 * the caller walks and reads one row at a time with Select(Cursor). Write methods run inside a
 * transaction and close the database afterwards, while read methods leave it open.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Production;
import com.valtarex.sync.ProjectNew;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ProductionRepository{

	/**
	 * Source of the readable and writable SQLiteDatabase handles that every method opens on each
	 * call.
	 */
	DatabaseHelper dao;

	public ProductionRepository(DatabaseHelper db) {
		this.dao = db;
	}

	/**
	 * Maps every Production row into a new Production, in the order SQLite returns them, with no
	 * filter and no ORDER BY.
	 */
	public List<Production> SelectAll() {
		List<Production> list = new ArrayList<Production>();
	        SQLiteDatabase db = dao.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * from Production", new String[] {});
		try {
			if (c.moveToFirst()) {
				do {
					Production o = new Production();
					String mRowId = c.getString(c.getColumnIndex("RowId"));
					// Shared guard for the optional fields: a column holding "" or the text "null"
					// (what String.valueOf writes for a null field) is skipped, so the field keeps
					// the default that new Production() gave it.
					if (!mRowId.isEmpty() && !mRowId.equals("null")) {
						o.RowId = Long.valueOf(mRowId);
					}

					String mRefId = c.getString(c.getColumnIndex("RefId"));
					if (!mRefId.isEmpty() && !mRefId.equals("null")) {
						o.RefId = mRefId;
					}

					// Copied as stored, without the empty or "null" check, so a null written by
					// Create reaches this field as the four-letter text "null".
					o.ProductionId = c.getString(c.getColumnIndex("ProductionId"));
					o.ProductionName = c.getString(c.getColumnIndex("ProductionName"));

					String mProjectId = c.getString(c.getColumnIndex("ProjectId"));
					if (!mProjectId.isEmpty() && !mProjectId.equals("null")) {
						o.ProjectId = Long.valueOf(mProjectId);
					}

					String mUoM = c.getString(c.getColumnIndex("UoM"));
					if (!mUoM.isEmpty() && !mUoM.equals("null")) {
						o.UoM = Long.valueOf(mUoM);
					}

					o.UomName = c.getString(c.getColumnIndex("UomName"));
					o.ProjectName = c.getString(c.getColumnIndex("ProjectName"));

					String mLocationId = c.getString(c.getColumnIndex("LocationId"));
					if (!mLocationId.isEmpty() && !mLocationId.equals("null")) {
						o.LocationId = Long.valueOf(mLocationId);
					}
                    o.LocationName = c.getString(c.getColumnIndex("LocationName"));

					String mSupervisorId = c.getString(c.getColumnIndex("SupervisorId"));
					if (!mSupervisorId.isEmpty() && !mSupervisorId.equals("null")) {
						o.SupervisorId = Long.valueOf(mSupervisorId);
					}

					o.SupervisorName = c.getString(c.getColumnIndex("SupervisorName"));

					String mTargetHours = c.getString(c.getColumnIndex("TargetHours"));
					if (!mTargetHours.isEmpty() && !mTargetHours.equals("null")) {
						o.TargetHours = mTargetHours;
					}

					String mTargetCosts = c.getString(c.getColumnIndex("TargetCosts"));
					if (!mTargetCosts.isEmpty() && !mTargetCosts.equals("null")) {
						o.TargetCosts = mTargetCosts;
					}

					String mTargetQty = c.getString(c.getColumnIndex("TargetQty"));
					if (!mTargetQty.isEmpty() && !mTargetQty.equals("null")) {
						// Parsed with Double.valueOf, so stored text such as "12.5" becomes 12.5;
						// text that is not a number throws and ends the scan in the catch below.
						o.TargetQty = Double.valueOf(mTargetQty);
					}

					String mCapturedQty = c.getString(c.getColumnIndex("CapturedQty"));
					if (!mCapturedQty.isEmpty() && !mCapturedQty.equals("null")) {
						o.CapturedQty = Double.valueOf(mCapturedQty);
					}

					// Copied without the guard in this method, unlike SelectByProjectId and
					// SelectByRowId, which skip "" and "null" for this column.
					o.PercentOfproject = c.getString(c.getColumnIndex("PercentOfproject"));

					String mStartDate = c.getString(c.getColumnIndex("StartDate"));
					if (!mStartDate.isEmpty() && !mStartDate.equals("null")) {
						o.StartDate = mStartDate;
					}

					String mEndDate = c.getString(c.getColumnIndex("EndDate"));
					if (!mEndDate.isEmpty() && !mEndDate.equals("null")) {
						o.EndDate = mEndDate;
					}

					String mCostCodeRowId = c.getString(c.getColumnIndex("CostCodeRowId"));
					if (!mCostCodeRowId.isEmpty() && !mCostCodeRowId.equals("null")) {
						o.CostCodeRowId = Long.valueOf(mCostCodeRowId);
					}

					o.ContractorId = c.getString(c.getColumnIndex("ContractorId"));
					o.ContractorName = c.getString(c.getColumnIndex("ContractorName"));
					o.OrderID = c.getString(c.getColumnIndex("OrderID"));
					o.AllowedShifts = c.getString(c.getColumnIndex("AllowedShifts"));

					String mOrderType = c.getString(c.getColumnIndex("OrderType"));
					if (!mOrderType.isEmpty() && !mOrderType.equals("null")) {
						o.OrderType = Long.valueOf(mOrderType);
					}

					o.Status = c.getString(c.getColumnIndex("Status"));

					o.LaborHours = c.getString(c.getColumnIndex("LaborHours"));
					o.LaborCost = c.getString(c.getColumnIndex("LaborCost"));
					o.ProductionCosts = c.getString(c.getColumnIndex("ProductionCosts"));

					o.manpower_day = c.getString(c.getColumnIndex("manpower_day"));
					o.week_no = c.getString(c.getColumnIndex("week_no"));
					o.day_no = c.getString(c.getColumnIndex("day_no"));
					o.hour_day = c.getString(c.getColumnIndex("hour_day"));
					o.PercentOfCompleted = c.getString(c.getColumnIndex("PercentOfCompleted"));

					String mFinishedDate = c.getString(c.getColumnIndex("FinishedDate"));
					if (!mFinishedDate.isEmpty() && !mFinishedDate.equals("null")) {
						o.FinishedDate = mFinishedDate;
					}

					String mUseWP = c.getString(c.getColumnIndex("UseWP"));
					if (!mUseWP.isEmpty() && !mUseWP.equals("null")) {
						// Boolean.valueOf yields true only for "true" in any letter case, so
						// stored text such as "1" or "yes" maps to false.
						o.UseWP = Boolean.valueOf(mUseWP);
					}

					String mDaysRemaining = c.getString(c.getColumnIndex("DaysRemaining"));
					if (!mDaysRemaining.isEmpty() && !mDaysRemaining.equals("null")) {
						o.DaysRemaining = Long.valueOf(mDaysRemaining);
					}

					list.add(o);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// Any exception while mapping a row is printed and stops the loop, so the returned
			// list holds only the rows mapped before the failing one.
			e.printStackTrace();
		} finally {
			c.close();
		}
		c.close();
		return list;
	}

	/**
	 * Same row mapping as SelectAll, limited to rows whose ProjectId text equals projectId.
	 */
	public List<Production> SelectByProjectId(String projectId) {
		List<Production> list = new ArrayList<Production>();
		SQLiteDatabase db = dao.getReadableDatabase();
		// A null projectId becomes the text "null" and so matches rows whose ProjectId was written
		// from a null field.
		Cursor c = db.rawQuery("SELECT * from Production WHERE ProjectId=?", new String[] { String.valueOf(projectId)});
		try {
			if (c.moveToFirst()) {
				do {
					Production o = new Production();
					String mRowId = c.getString(c.getColumnIndex("RowId"));
					if (!mRowId.isEmpty() && !mRowId.equals("null")) {
						o.RowId = Long.valueOf(mRowId);
					}

					String mRefId = c.getString(c.getColumnIndex("RefId"));
					if (!mRefId.isEmpty() && !mRefId.equals("null")) {
						o.RefId = mRefId;
					}

					o.ProductionId = c.getString(c.getColumnIndex("ProductionId"));
					o.ProductionName = c.getString(c.getColumnIndex("ProductionName"));

					String mProjectId = c.getString(c.getColumnIndex("ProjectId"));
					if (!mProjectId.isEmpty() && !mProjectId.equals("null")) {
						o.ProjectId = Long.valueOf(mProjectId);
					}

					String mUoM = c.getString(c.getColumnIndex("UoM"));
					if (!mUoM.isEmpty() && !mUoM.equals("null")) {
						o.UoM = Long.valueOf(mUoM);
					}

					o.UomName = c.getString(c.getColumnIndex("UomName"));
					o.ProjectName = c.getString(c.getColumnIndex("ProjectName"));

					String mLocationId = c.getString(c.getColumnIndex("LocationId"));
					if (!mLocationId.isEmpty() && !mLocationId.equals("null")) {
						o.LocationId = Long.valueOf(mLocationId);
					}
					o.LocationName = c.getString(c.getColumnIndex("LocationName"));

					String mSupervisorId = c.getString(c.getColumnIndex("SupervisorId"));
					if (!mSupervisorId.isEmpty() && !mSupervisorId.equals("null")) {
						o.SupervisorId = Long.valueOf(mSupervisorId);
					}

					o.SupervisorName = c.getString(c.getColumnIndex("SupervisorName"));

					String mTargetHours = c.getString(c.getColumnIndex("TargetHours"));
					if (!mTargetHours.isEmpty() && !mTargetHours.equals("null")) {
						o.TargetHours = mTargetHours;
					}

					String mTargetCosts = c.getString(c.getColumnIndex("TargetCosts"));
					if (!mTargetCosts.isEmpty() && !mTargetCosts.equals("null")) {
						o.TargetCosts = mTargetCosts;
					}

					String mTargetQty = c.getString(c.getColumnIndex("TargetQty"));
					if (!mTargetQty.isEmpty() && !mTargetQty.equals("null")) {
						o.TargetQty = Double.valueOf(mTargetQty);
					}

					String mCapturedQty = c.getString(c.getColumnIndex("CapturedQty"));
					if (!mCapturedQty.isEmpty() && !mCapturedQty.equals("null")) {
						o.CapturedQty = Double.valueOf(mCapturedQty);
					}

					// Guarded here, so "" and "null" leave PercentOfproject at its default instead
					// of copying the text.
					String mPercentOfproject = c.getString(c.getColumnIndex("PercentOfproject"));
					if (!mPercentOfproject.isEmpty() && !mPercentOfproject.equals("null")) {
						o.PercentOfproject = mPercentOfproject;
					}

					String mStartDate = c.getString(c.getColumnIndex("StartDate"));
					if (!mStartDate.isEmpty() && !mStartDate.equals("null")) {
						o.StartDate = mStartDate;
					}

					String mEndDate = c.getString(c.getColumnIndex("EndDate"));
					if (!mEndDate.isEmpty() && !mEndDate.equals("null")) {
						o.EndDate = mEndDate;
					}

					String mCostCodeRowId = c.getString(c.getColumnIndex("CostCodeRowId"));
					if (!mCostCodeRowId.isEmpty() && !mCostCodeRowId.equals("null")) {
						o.CostCodeRowId = Long.valueOf(mCostCodeRowId);
					}

					o.ContractorId = c.getString(c.getColumnIndex("ContractorId"));
					o.ContractorName = c.getString(c.getColumnIndex("ContractorName"));
					o.OrderID = c.getString(c.getColumnIndex("OrderID"));
					o.AllowedShifts = c.getString(c.getColumnIndex("AllowedShifts"));

					String mOrderType = c.getString(c.getColumnIndex("OrderType"));
					if (!mOrderType.isEmpty() && !mOrderType.equals("null")) {
						o.OrderType = Long.valueOf(mOrderType);
					}

					o.Status = c.getString(c.getColumnIndex("Status"));

					o.LaborHours = c.getString(c.getColumnIndex("LaborHours"));
					o.LaborCost = c.getString(c.getColumnIndex("LaborCost"));
					o.ProductionCosts = c.getString(c.getColumnIndex("ProductionCosts"));

					o.manpower_day = c.getString(c.getColumnIndex("manpower_day"));
					o.week_no = c.getString(c.getColumnIndex("week_no"));
					o.day_no = c.getString(c.getColumnIndex("day_no"));
					o.hour_day = c.getString(c.getColumnIndex("hour_day"));
					o.PercentOfCompleted = c.getString(c.getColumnIndex("PercentOfCompleted"));

					String mFinishedDate = c.getString(c.getColumnIndex("FinishedDate"));
					if (!mFinishedDate.isEmpty() && !mFinishedDate.equals("null")) {
						o.FinishedDate = mFinishedDate;
					}

					String mUseWP = c.getString(c.getColumnIndex("UseWP"));
					if (!mUseWP.isEmpty() && !mUseWP.equals("null")) {
						o.UseWP = Boolean.valueOf(mUseWP);
					}

					String mDaysRemaining = c.getString(c.getColumnIndex("DaysRemaining"));
					if (!mDaysRemaining.isEmpty() && !mDaysRemaining.equals("null")) {
						o.DaysRemaining = Long.valueOf(mDaysRemaining);
					}

					list.add(o);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		c.close();
		return list;
	}

	/**
	 * Lighter read for the ProjectNew model: only RowId, RefId, ProductionId, ProductionName and
	 * ProjectId are mapped; every other column is ignored.
	 */
	public List<ProjectNew.Production> SelectByNewProjectId(String projectId) {
		List<ProjectNew.Production> list = new ArrayList<ProjectNew.Production>();
		SQLiteDatabase db = dao.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * from Production WHERE ProjectId=?", new String[] { String.valueOf(projectId)});
		try {
			if (c.moveToFirst()) {
				do {
					ProjectNew.Production o = new ProjectNew.Production();
					String mRowId = c.getString(c.getColumnIndex("RowId"));
					if (!mRowId.isEmpty() && !mRowId.equals("null")) {
						o.RowId = Long.valueOf(mRowId);
					}

					String mRefId = c.getString(c.getColumnIndex("RefId"));
					if (!mRefId.isEmpty() && !mRefId.equals("null")) {
						o.RefId = mRefId;
					}

					o.ProductionId = c.getString(c.getColumnIndex("ProductionId"));
					o.ProductionName = c.getString(c.getColumnIndex("ProductionName"));

					String mProjectId = c.getString(c.getColumnIndex("ProjectId"));
					if (!mProjectId.isEmpty() && !mProjectId.equals("null")) {
						o.ProjectId = Long.valueOf(mProjectId);
					}

					list.add(o);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		c.close();
		return list;
	}

	/**
	 * Builds a filtered list query for one project and returns the open cursor, which the caller
	 * must close; rows are read with Select(Cursor). filters needs at least ten entries, indexed 0
	 * to 9, where "" means no filter for 0, 3 and 5 to 8, "All" means no filter for 1, 2 and 9,
	 * and entry 4 is "false" or another value.
	 */
	public Cursor SelectByProjectId(String projectId, List<String>filters) {
		SQLiteDatabase db = dao.getReadableDatabase();
		Cursor c = null;
		// Filter values are bound as query arguments, in the order of their placeholders
		List<String> args = new ArrayList<String>();
		// The project id is always the first argument because "Production.ProjectId=?" always
		// leads the condition.
		args.add(String.valueOf(projectId));

		String condition = "Production.ProjectId=?";
		// Entry 0 is a search text matched against the production id, the reference id and the
		// name.
		if (!filters.get(0).equals("")) {
			// ProductionId and RefId have two fixed character sequences removed and are
			// upper-cased before an exact comparison; the name is matched as an upper-cased
			// substring through LIKE '%' || ? || '%'.
			condition += " AND (UPPER(REPLACE(REPLACE(Production.ProductionId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" +
					" OR UPPER(REPLACE(REPLACE(Production.RefId, '\u00ef\u00bf\u00bd', ''), '\u00ef\u00bf\u00bd', '')) = ?" +
					" OR UPPER(Production.ProductionName) LIKE '%' || ? || '%')";
			// Added three times because the clause above has three placeholders; for input "ab"
			// each gets "AB", which matches a ProductionId of "ab" or a name containing "Lab".
			args.add(filters.get(0).toUpperCase());
			args.add(filters.get(0).toUpperCase());
			args.add(filters.get(0).toUpperCase());
		}
		// Entry 1 filters by the assigned manager's full name as an upper-cased substring.
		if(!filters.get(1).equals("All")){
			// AssignedManager.FullName comes from the LEFT JOIN in the query below, so rows with
			// no manager have a NULL name and never pass this filter.
			condition += " AND UPPER(AssignedManager.FullName) LIKE '%' || ? || '%'";
			args.add(filters.get(1).toUpperCase());
		}
		if(!filters.get(2).equals("All")){
			// Entry 2 filters by location name, also as an upper-cased substring.
			condition += " AND UPPER(Production.LocationName) LIKE '%' || ? || '%'";
			args.add(filters.get(2).toUpperCase());
		}
		// Entry 3 is an upper bound on remaining days; entry 4 decides whether values at or below
		// zero stay in.
		if(!filters.get(3).equals("")){
			// mDaysRemaining is the alias defined in the SELECT list, which SQLite lets the WHERE
			// clause use; the bound text is cast to REAL before comparing.
			condition += " AND mDaysRemaining <= CAST(? AS REAL)";
			args.add(filters.get(3));
			// Example: entry 3 "7" with entry 4 "false" adds "<= 7" and "> 0", keeping rows with 1
			// to 7 days; with entry 4 "true" only "<= 7" applies, so negative values stay in.
			if(filters.get(4).equals("false")){
				condition += " AND mDaysRemaining > 0";
			}
		}
		// With no day bound, an entry 4 other than "false" keeps only rows whose remaining days
		// are negative.
		if(!filters.get(4).equals("false")&&filters.get(3).equals("")){
			condition += " AND mDaysRemaining < 0";
		}
		if(!filters.get(5).equals("")){
			// Entries 5 to 8 bound StartDate and EndDate from below and above; DATE() on both
			// sides compares the calendar day, so a stored value with a time part still matches a
			// plain date such as "2020-01-31".
			condition += " AND DATE(Production.StartDate) >= DATE(?)";
			args.add(filters.get(5));
		}
		if(!filters.get(6).equals("")){
			condition += " AND DATE(Production.StartDate) <= DATE(?)";
			args.add(filters.get(6));
		}
		if(!filters.get(7).equals("")){
			condition += " AND DATE(Production.EndDate) >= DATE(?)";
			args.add(filters.get(7));
		}
		if(!filters.get(8).equals("")){
			condition += " AND DATE(Production.EndDate) <= DATE(?)";
			args.add(filters.get(8));
		}
		// Entry 9 filters by contractor name as an upper-cased substring.
		if(!filters.get(9).equals("All")){
			condition += " AND UPPER(Production.ContractorName) LIKE '%' || ? || '%'";
			args.add(filters.get(9).toUpperCase());
		}

		// Once any remaining-days filter is in the condition, rows are ordered by fewest days
		// first; otherwise by ProductionId descending, which compares text since the column holds
		// text.
		String orderBy = condition.contains("mDaysRemaining") ?"mDaysRemaining ASC":"Production.ProductionId DESC";

		// _id is selected because Android's CursorAdapter requires that column. GROUP BY
		// Production.RowId collapses the extra rows the AssignedManager join makes when one
		// production has several managers, so FullName comes from one of them. The argument order
		// matches the placeholder order built above.
		c = db.rawQuery("SELECT " +
				"Production._id," +
				"Production.RowId," +
				"Production.ProductionId," +
				"Production.ProductionName," +
				"Production.LocationName," +
				"Production.PercentOfCompleted," +
				"Production.SupervisorName," +
				"Production.Status," +
				"Status.Name," +
				"Production.StartDate," +
				"Production.EndDate," +
				"AssignedManager.FullName," +
				"CAST(Production.DaysRemaining AS integer) AS mDaysRemaining" +
				" from Production" +
				" LEFT JOIN Status ON Production.Status=Status.Value" +
				" LEFT JOIN AssignedManager ON Production.RowId=AssignedManager.ViewId" +
				" WHERE " + condition +
				" GROUP BY Production.RowId" +
				" ORDER BY " + orderBy, args.toArray(new String[0]));
		// The cursor is not closed here; its owner is the caller.
		return c;
	}

	/**
	 * Returns three strings for one project: total rows, rows whose status name is not "Closed",
	 * and rows whose status name is "Closed".
	 */
	public List<String> SelectCount(String projectId) {
		List<String> list = new ArrayList<>();

		SQLiteDatabase db = dao.getReadableDatabase();
		Cursor c = null;

		String condition = "Production.ProjectId=?";

		// The LEFT JOIN keeps rows with no matching Status entry; their Name is NULL, so the CASE
		// falls to ELSE and counts them as not closed. Example: five rows, two of them "Closed",
		// give "5", "3", "2".
		c = db.rawQuery("SELECT " +
				"COUNT(*)," +
				"SUM(CASE WHEN Status.Name = 'Closed' THEN 0 ELSE 1 END)," +
				"SUM(CASE WHEN Status.Name = 'Closed' THEN 1 ELSE 0 END)" +
				" from Production" +
				" LEFT JOIN Status ON Production.Status=Status.Value" +
				" WHERE " + condition ,new String[]{String.valueOf(projectId)});

		// An aggregate query always returns one row, so moveToFirst succeeds even for a project
		// with no rows; then COUNT gives "0" and both SUMs are SQL NULL, which getString returns
		// as null.
		c.moveToFirst();
		list.add(c.getString(0));
		list.add(c.getString(1));
		list.add(c.getString(2));
		c.close();
		return list;
	}

	/**
	 * Reads one production by RowId with the same column mapping as SelectAll, plus the joined
	 * status name; returns null when no row matches.
	 */
	public Production SelectByRowId(String rowId) {
		Production o = null;
		SQLiteDatabase db = dao.getReadableDatabase();
		// SELECT * with the Status join adds that table's columns to the row, which is how the
		// "Name" column read further down becomes available.
		Cursor c = db.rawQuery("SELECT * from Production" +
				" LEFT JOIN Status ON Production.Status=Status.Value" +
				" WHERE RowId=?", new String[] { String.valueOf(rowId)});
		try {
			// Only the first matching row is mapped; o stays null when the cursor is empty.
			if (c.moveToFirst()) {
				o = new Production();
				String mRowId = c.getString(c.getColumnIndex("RowId"));
				if (!mRowId.isEmpty() && !mRowId.equals("null")) {
					o.RowId = Long.valueOf(mRowId);
				}

				String mRefId = c.getString(c.getColumnIndex("RefId"));
				if (!mRefId.isEmpty() && !mRefId.equals("null")) {
					o.RefId = mRefId;
				}

				o.ProductionId = c.getString(c.getColumnIndex("ProductionId"));
				o.ProductionName = c.getString(c.getColumnIndex("ProductionName"));

				String mProjectId = c.getString(c.getColumnIndex("ProjectId"));
				if (!mProjectId.isEmpty() && !mProjectId.equals("null")) {
					o.ProjectId = Long.valueOf(mProjectId);
				}

				String mUoM = c.getString(c.getColumnIndex("UoM"));
				if (!mUoM.isEmpty() && !mUoM.equals("null")) {
					o.UoM = Long.valueOf(mUoM);
				}

				o.UomName = c.getString(c.getColumnIndex("UomName"));
				o.ProjectName = c.getString(c.getColumnIndex("ProjectName"));

				String mLocationId = c.getString(c.getColumnIndex("LocationId"));
				if (!mLocationId.isEmpty() && !mLocationId.equals("null")) {
					o.LocationId = Long.valueOf(mLocationId);
				}
				o.LocationName = c.getString(c.getColumnIndex("LocationName"));

				String mSupervisorId = c.getString(c.getColumnIndex("SupervisorId"));
				if (!mSupervisorId.isEmpty() && !mSupervisorId.equals("null")) {
					o.SupervisorId = Long.valueOf(mSupervisorId);
				}

				o.SupervisorName = c.getString(c.getColumnIndex("SupervisorName"));

				String mTargetHours = c.getString(c.getColumnIndex("TargetHours"));
				if (!mTargetHours.isEmpty() && !mTargetHours.equals("null")) {
					o.TargetHours = mTargetHours;
				}

				String mTargetCosts = c.getString(c.getColumnIndex("TargetCosts"));
				if (!mTargetCosts.isEmpty() && !mTargetCosts.equals("null")) {
					o.TargetCosts = mTargetCosts;
				}

				String mTargetQty = c.getString(c.getColumnIndex("TargetQty"));
				if (!mTargetQty.isEmpty() && !mTargetQty.equals("null")) {
					o.TargetQty = Double.valueOf(mTargetQty);
				}

				String mCapturedQty = c.getString(c.getColumnIndex("CapturedQty"));
				if (!mCapturedQty.isEmpty() && !mCapturedQty.equals("null")) {
					o.CapturedQty = Double.valueOf(mCapturedQty);
				}

				String mPercentOfproject = c.getString(c.getColumnIndex("PercentOfproject"));
				if (!mPercentOfproject.isEmpty() && !mPercentOfproject.equals("null")) {
					o.PercentOfproject = mPercentOfproject;
				}

				String mStartDate = c.getString(c.getColumnIndex("StartDate"));
				if (!mStartDate.isEmpty() && !mStartDate.equals("null")) {
					o.StartDate = mStartDate;
				}

				String mEndDate = c.getString(c.getColumnIndex("EndDate"));
				if (!mEndDate.isEmpty() && !mEndDate.equals("null")) {
					o.EndDate = mEndDate;
				}

				String mCostCodeRowId = c.getString(c.getColumnIndex("CostCodeRowId"));
				if (!mCostCodeRowId.isEmpty() && !mCostCodeRowId.equals("null")) {
					o.CostCodeRowId = Long.valueOf(mCostCodeRowId);
				}

				o.ContractorId = c.getString(c.getColumnIndex("ContractorId"));
				o.ContractorName = c.getString(c.getColumnIndex("ContractorName"));
				o.OrderID = c.getString(c.getColumnIndex("OrderID"));
				o.AllowedShifts = c.getString(c.getColumnIndex("AllowedShifts"));

				String mOrderType = c.getString(c.getColumnIndex("OrderType"));
				if (!mOrderType.isEmpty() && !mOrderType.equals("null")) {
					o.OrderType = Long.valueOf(mOrderType);
				}

				o.Status = c.getString(c.getColumnIndex("Status"));
				// Name is the Status table's column from the join, holding the display name for
				// the Status value.
				o.mStatusName = c.getString(c.getColumnIndex("Name"));

				o.LaborHours = c.getString(c.getColumnIndex("LaborHours"));
				o.LaborCost = c.getString(c.getColumnIndex("LaborCost"));
				o.ProductionCosts = c.getString(c.getColumnIndex("ProductionCosts"));

				o.manpower_day = c.getString(c.getColumnIndex("manpower_day"));
				o.week_no = c.getString(c.getColumnIndex("week_no"));
				o.day_no = c.getString(c.getColumnIndex("day_no"));
				o.hour_day = c.getString(c.getColumnIndex("hour_day"));

				String mPercentOfCompleted = c.getString(c.getColumnIndex("PercentOfCompleted"));
				if (!mPercentOfCompleted.isEmpty() && !mPercentOfCompleted.equals("null")) {
					o.PercentOfCompleted = mPercentOfCompleted;
				}

				String mFinishedDate = c.getString(c.getColumnIndex("FinishedDate"));
				if (!mFinishedDate.isEmpty() && !mFinishedDate.equals("null")) {
					o.FinishedDate = mFinishedDate;
				}

				String mUseWP = c.getString(c.getColumnIndex("UseWP"));
				if (!mUseWP.isEmpty() && !mUseWP.equals("null")) {
					o.UseWP = Boolean.valueOf(mUseWP);
				}

				String mDaysRemaining = c.getString(c.getColumnIndex("DaysRemaining"));
				if (!mDaysRemaining.isEmpty() && !mDaysRemaining.equals("null")) {
					o.DaysRemaining = Long.valueOf(mDaysRemaining);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		c.close();
		return o;
	}

	/**
	 * Maps the cursor's current row, as produced by SelectByProjectId(String, List), into a partly
	 * filled Production without moving the cursor. Returns null only for a null cursor; on a
	 * mapping exception it returns the object with the fields set before the failure.
	 */
	public Production Select(Cursor c) {
		Production o = null;
		if(c!=null) {
			try {
				o = new Production();
				// Android's cursor getColumnIndex drops the part up to the last dot, so
				// "Production.RowId" finds the result column RowId and "Status.Name" finds Name.
				String mRowId = c.getString(c.getColumnIndex("Production.RowId"));
				if (!mRowId.isEmpty() && !mRowId.equals("null")) {
					o.RowId = Long.valueOf(mRowId);
				}

				o.ProductionId = c.getString(c.getColumnIndex("Production.ProductionId"));
				o.ProductionName = c.getString(c.getColumnIndex("Production.ProductionName"));
				o.LocationName = c.getString(c.getColumnIndex("Production.LocationName"));
				String mPercentOfCompleted = c.getString(c.getColumnIndex("Production.PercentOfCompleted"));
				if (!mPercentOfCompleted.isEmpty() && !mPercentOfCompleted.equals("null")) {
					o.PercentOfCompleted = mPercentOfCompleted;
				}
				o.SupervisorName = c.getString(c.getColumnIndex("Production.SupervisorName"));
				o.Status = c.getString(c.getColumnIndex("Production.Status"));
				o.mStatusName = c.getString(c.getColumnIndex("Status.Name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return o;
	}

	/**
	 * Returns the distinct values of one column for a project, such as a list of options for the
	 * "All"-or-value filters above.
	 */
	public List<String> SelectByField(String projectId, String column) {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = dao.getReadableDatabase();
		// column is inserted into the SQL text because a column name cannot be bound as a ?
		// argument; it must name a column of Production or AssignedManager, and only the first
		// result column is read.
		Cursor c = db.rawQuery("SELECT DISTINCT " + column + " from Production LEFT JOIN AssignedManager"
				+ " ON Production.RowId=AssignedManager.ViewId" +
				" WHERE ProjectId=?", new String[] { projectId });
		try {
			if (c.moveToFirst()) {
				do {
					String filter = c.getString(0);
					// Empty strings and the "null" text are dropped, so the list holds only real
					// values.
					if(!filter.isEmpty() && !filter.equals("null")) {
					   list.add(filter);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		c.close();
		return list;
	}

	/**
	 * Cursor over every row, sorted by ProductionId as text; the caller must close it.
	 */
	public Cursor Select() {
	   SQLiteDatabase db = dao.getReadableDatabase();
		return db.rawQuery("SELECT * from Production" +
				" ORDER BY ProductionId", new String[] { });
	}

	/**
	 * Writes one production as a row with every value stored as text, adding it or replacing an
	 * existing row.
	 */
	public void Create(Production production) {
	   SQLiteDatabase db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// String.valueOf turns a null field into the text "null", which the readers recognise
			// and skip for guarded fields.
			values.put("RowId", String.valueOf(production.RowId));
			values.put("RefId", String.valueOf(production.RefId));
			values.put("ProductionId", String.valueOf(production.ProductionId));
			values.put("ProductionName", String.valueOf(production.ProductionName));
			values.put("ProjectId", String.valueOf(production.ProjectId));
			values.put("UoM", String.valueOf(production.UoM));
			values.put("UomName", String.valueOf(production.UomName));
			values.put("ProjectName", String.valueOf(production.ProjectName));
			values.put("LocationId", String.valueOf(production.LocationId));
			values.put("LocationName", String.valueOf(production.LocationName));
			values.put("SupervisorId", String.valueOf(production.SupervisorId));
			values.put("SupervisorName", String.valueOf(production.SupervisorName));
			values.put("TargetHours", String.valueOf(production.TargetHours));
			values.put("TargetCosts", String.valueOf(production.TargetCosts));
			values.put("TargetQty", String.valueOf(production.TargetQty));
			values.put("CapturedQty", String.valueOf(production.CapturedQty));
			values.put("PercentOfproject", String.valueOf(production.PercentOfproject));
			values.put("StartDate", String.valueOf(production.StartDate));
			values.put("EndDate", String.valueOf(production.EndDate));
			values.put("CostCodeRowId", String.valueOf(production.CostCodeRowId));
			values.put("ContractorId", String.valueOf(production.ContractorId));
			values.put("ContractorName", String.valueOf(production.ContractorName));
			values.put("OrderID", String.valueOf(production.OrderID));
			values.put("AllowedShifts", String.valueOf(production.AllowedShifts));
			values.put("OrderType", String.valueOf(production.OrderType));
			values.put("Status", String.valueOf(production.Status));
			values.put("LaborHours", String.valueOf(production.LaborHours));
			values.put("LaborCost", String.valueOf(production.LaborCost));
			values.put("ProductionCosts", String.valueOf(production.ProductionCosts));
			values.put("manpower_day", String.valueOf(production.manpower_day));
			values.put("week_no", String.valueOf(production.week_no));
			values.put("day_no", String.valueOf(production.day_no));
			values.put("hour_day", String.valueOf(production.hour_day));
			// PeopleWorkForceLocalCount is written here but none of the readers in this class map
			// it back.
			values.put("PeopleWorkForceLocalCount", String.valueOf(production.PeopleWorkForceLocalCount));
			values.put("PercentOfCompleted", String.valueOf(production.PercentOfCompleted));
			values.put("FinishedDate", String.valueOf(production.FinishedDate));
			// Stored as "true" or "false", which Boolean.valueOf in the readers turns back into
			// the same value.
			values.put("UseWP", String.valueOf(production.UseWP));
            // replace() deletes any existing row that clashes on a unique key and inserts this
            // one, so calling Create again for the same row overwrites it rather than adding a
            // duplicate.
            db.replace("Production", null, values);
			// Reached only when replace() did not throw; if it is skipped, endTransaction below
			// rolls the write back, and the empty catch means the caller is not told.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
			// The database is closed after each write, so the next call opens it again through
			// dao.
			db.close();
		}
	}

	/**
	 * Writes a whole list in one transaction, so an exception on any item rolls back every item in
	 * the list.
	 */
	public void Create(List<Production> list) {
		SQLiteDatabase db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			for (Production production : list) {
				ContentValues values = new ContentValues();
				values.put("RowId", String.valueOf(production.RowId));
				values.put("RefId", String.valueOf(production.RefId));
				values.put("ProductionId", String.valueOf(production.ProductionId));
				values.put("ProductionName", String.valueOf(production.ProductionName));
				values.put("ProjectId", String.valueOf(production.ProjectId));
				values.put("UoM", String.valueOf(production.UoM));
				values.put("UomName", String.valueOf(production.UomName));
				values.put("ProjectName", String.valueOf(production.ProjectName));
				values.put("LocationId", String.valueOf(production.LocationId));
				values.put("LocationName", String.valueOf(production.LocationName));
				values.put("SupervisorId", String.valueOf(production.SupervisorId));
				values.put("SupervisorName", String.valueOf(production.SupervisorName));
				values.put("TargetHours", String.valueOf(production.TargetHours));
				values.put("TargetCosts", String.valueOf(production.TargetCosts));
				values.put("TargetQty", String.valueOf(production.TargetQty));
				values.put("CapturedQty", String.valueOf(production.CapturedQty));
				values.put("PercentOfproject", String.valueOf(production.PercentOfproject));
				values.put("StartDate", String.valueOf(production.StartDate));
				values.put("EndDate", String.valueOf(production.EndDate));
				values.put("CostCodeRowId", String.valueOf(production.CostCodeRowId));
				values.put("ContractorId", String.valueOf(production.ContractorId));
				values.put("ContractorName", String.valueOf(production.ContractorName));
				values.put("OrderID", String.valueOf(production.OrderID));
				values.put("AllowedShifts", String.valueOf(production.AllowedShifts));
				values.put("OrderType", String.valueOf(production.OrderType));
				values.put("Status", String.valueOf(production.Status));
				values.put("LaborHours", String.valueOf(production.LaborHours));
				values.put("LaborCost", String.valueOf(production.LaborCost));
				values.put("ProductionCosts", String.valueOf(production.ProductionCosts));
				values.put("manpower_day", String.valueOf(production.manpower_day));
				values.put("week_no", String.valueOf(production.week_no));
				values.put("day_no", String.valueOf(production.day_no));
				values.put("hour_day", String.valueOf(production.hour_day));
				values.put("PeopleWorkForceLocalCount", String.valueOf(production.PeopleWorkForceLocalCount));
				values.put("PercentOfCompleted", String.valueOf(production.PercentOfCompleted));
				values.put("FinishedDate", String.valueOf(production.FinishedDate));
				values.put("UseWP", String.valueOf(production.UseWP));
				// This overload writes DaysRemaining, which the single-object Create does not put,
				// so a row written by that one gets whatever value SQLite assigns to an absent
				// column.
				values.put("DaysRemaining", String.valueOf(production.DaysRemaining));
				db.replace("Production", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Stores ProjectNew.Production items as Production rows, mapping the differently named fields
	 * to the table columns and resolving display names through the four tables, each keyed by an
	 * id's long value as text. All four tables must be non-null.
	 */
	public void CreateAll(List<ProjectNew.Production> list,
                          Hashtable<String, String> uoms,
                          Hashtable<String, String> locations,
                          Hashtable<String, String> supervisors,
                          Hashtable<String, String> contractors) {
		SQLiteDatabase db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			for (ProjectNew.Production production : list) {
				ContentValues values = new ContentValues();
				values.put("RowId", String.valueOf(production.RowId));
				values.put("RefId", String.valueOf(production.RefId));
				values.put("ProductionId", String.valueOf(production.ProductionId));
				values.put("ProductionName", String.valueOf(production.ProductionName));
				values.put("ProjectId", String.valueOf(production.ProjectId));
				values.put("UoM", String.valueOf(production.UoMId));
                // Example: a UoMId of 12 with uoms holding "12" to "m" stores UomName "m"; a null
                // id or a missing key stores "".
                if(production.UoMId!=null&&uoms.containsKey(String.valueOf(production.UoMId.longValue()))) {
					values.put("UomName", uoms.get(String.valueOf(production.UoMId.longValue())));
                }else{
					values.put("UomName", "");
				}
				// No project name is available on this model, so the ProjectId text is stored in
				// the ProjectName column.
				values.put("ProjectName", String.valueOf(production.ProjectId));
				values.put("LocationId", String.valueOf(production.LocationId));
				if(production.LocationId!=null&&locations.containsKey(String.valueOf(production.LocationId.longValue()))) {
					values.put("LocationName", locations.get(String.valueOf(production.LocationId.longValue())));
				}else{
					values.put("LocationName", "");
				}
				values.put("SupervisorId", String.valueOf(production.SupervisorId));
				if(production.SupervisorId!=null&&supervisors.containsKey(String.valueOf(production.SupervisorId.longValue()))) {
					values.put("SupervisorName", supervisors.get(String.valueOf(production.SupervisorId.longValue())));
				}else{
					values.put("SupervisorName", "");
				}
				values.put("TargetHours", String.valueOf(production.Hours));
				values.put("TargetCosts", String.valueOf(production.TargetCost));
				values.put("TargetQty", String.valueOf(production.TargetQty));
				values.put("CapturedQty", String.valueOf(production.CapturedQty));
				values.put("PercentOfproject", String.valueOf(production.PercentOfProject));
				values.put("StartDate", String.valueOf(production.StartDate));
				values.put("EndDate", String.valueOf(production.EndDate));
				values.put("CostCodeRowId", String.valueOf(production.CostCodeRowId));
				values.put("ContractorId", String.valueOf(production.ContractorId));
				if(production.ContractorId!=null&&contractors.containsKey(String.valueOf(production.ContractorId.longValue()))) {
					values.put("ContractorName", contractors.get(String.valueOf(production.ContractorId.longValue())));
				}else{
					values.put("ContractorName", "");
				}
				values.put("OrderID", String.valueOf(production.OrderId));
				values.put("AllowedShifts", String.valueOf(production.AllowedShifts));
				values.put("OrderType", String.valueOf(production.OrderType));
				values.put("Status", String.valueOf(production.ProductionStatus));
				values.put("LaborHours", String.valueOf(production.ActualHours));
				// Both LaborCost and ProductionCosts are filled from the same ActualCost value.
				values.put("LaborCost", String.valueOf(production.ActualCost));
				values.put("ProductionCosts", String.valueOf(production.ActualCost));
				values.put("manpower_day", String.valueOf(production.manpower_day));
				values.put("week_no", String.valueOf(production.week_no));
				values.put("day_no", String.valueOf(production.day_no));
				values.put("hour_day", String.valueOf(production.hour_day));
				values.put("PercentOfCompleted", String.valueOf(production.PercentOfCompletion));
				values.put("FinishedDate", String.valueOf(production.FinishedDate));
				values.put("UseWP", String.valueOf(production.UseWP));
				values.put("DaysRemaining", String.valueOf(production.DaysRemaining));
				db.replace("Production", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Rewrites every stored column of the row whose RowId matches; the RowId column itself is left
	 * unchanged.
	 */
	public void Update(Production production) {
	   SQLiteDatabase db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("RefId", String.valueOf(production.RefId));
			values.put("ProductionId", String.valueOf(production.ProductionId));
			values.put("ProductionName", String.valueOf(production.ProductionName));
			values.put("ProjectId", String.valueOf(production.ProjectId));
			values.put("UoM", String.valueOf(production.UoM));
			values.put("UomName", String.valueOf(production.UomName));
			values.put("ProjectName", String.valueOf(production.ProjectName));
			values.put("LocationId", String.valueOf(production.LocationId));
			values.put("LocationName", String.valueOf(production.LocationName));
			values.put("SupervisorId", String.valueOf(production.SupervisorId));
			values.put("SupervisorName", String.valueOf(production.SupervisorName));
			values.put("TargetHours", String.valueOf(production.TargetHours));
			values.put("TargetCosts", String.valueOf(production.TargetCosts));
			values.put("TargetQty", String.valueOf(production.TargetQty));
			values.put("CapturedQty", String.valueOf(production.CapturedQty));
			values.put("PercentOfproject", String.valueOf(production.PercentOfproject));
			values.put("StartDate", String.valueOf(production.StartDate));
			values.put("EndDate", String.valueOf(production.EndDate));
			values.put("CostCodeRowId", String.valueOf(production.CostCodeRowId));
			values.put("ContractorId", String.valueOf(production.ContractorId));
			values.put("ContractorName", String.valueOf(production.ContractorName));
			values.put("OrderID", String.valueOf(production.OrderID));
			values.put("AllowedShifts", String.valueOf(production.AllowedShifts));
			values.put("OrderType", String.valueOf(production.OrderType));
			values.put("Status", String.valueOf(production.Status));
			values.put("LaborHours", String.valueOf(production.LaborHours));
			values.put("LaborCost", String.valueOf(production.LaborCost));
			values.put("ProductionCosts", String.valueOf(production.ProductionCosts));
			values.put("manpower_day", String.valueOf(production.manpower_day));
			values.put("week_no", String.valueOf(production.week_no));
			values.put("day_no", String.valueOf(production.day_no));
			values.put("hour_day", String.valueOf(production.hour_day));
			values.put("PeopleWorkForceLocalCount", String.valueOf(production.PeopleWorkForceLocalCount));
			values.put("PercentOfCompleted", String.valueOf(production.PercentOfCompleted));
			values.put("FinishedDate", String.valueOf(production.FinishedDate));
			values.put("UseWP", String.valueOf(production.UseWP));
			values.put("DaysRemaining", String.valueOf(production.DaysRemaining));
			// update() changes nothing and adds no row when no RowId matches; unlike Create, there
			// is no insert for a missing row.
			db.update("Production", values, "RowId=?",
					new String[] { String.valueOf(production.RowId) });
			db.setTransactionSuccessful();
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Deletes every row of the project and returns how many were removed; the int id is compared
	 * as text, for example 7 as "7".
	 */
	public int DeleteByProjectId(int projectId) {
	   SQLiteDatabase db = dao.getWritableDatabase();
		return db.delete("Production", "ProjectId=?", new String[] { String.valueOf(projectId) });
	}

	/**
	 * Deletes the row with this RowId and returns 1 when it existed, 0 otherwise.
	 */
	public int DeleteByRowId(String rowId) {
	   SQLiteDatabase db = dao.getWritableDatabase();
		return db.delete("Production", "RowId=?", new String[] { rowId });
	}

	/**
	 * Empties the whole table, then closes the database.
	 */
	public void Delete() {
	   SQLiteDatabase db = dao.getWritableDatabase();
		db.delete("Production", null, null);
		db.close();
	}
}
