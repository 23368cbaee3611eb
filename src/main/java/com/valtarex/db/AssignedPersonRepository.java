/*
 * Reads and writes rows of the AssignedPerson SQLite table through the DatabaseHelper held in dao,
 * plus one lookup in General_Setting for the stored foreman id. Read methods build SQL with ?
 * placeholders and bind string arguments in the order those placeholders appear. Each result is
 * either mapped into AssignedPerson objects or returned as an open Cursor that the caller must
 * close. Filter arguments equal to "-1" mean no filter. Insert methods write ContentValues inside
 * one transaction and store absent values as "" or as the text "null", which is why every mapper
 * skips both.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.adapters.Utils;
import com.valtarex.sync.AssignedPerson;
import com.valtarex.sync.ProjectNew;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds no state besides dao. Each method fetches a database handle from it per call, so the query
 * methods do not depend on being called in any order. The insert methods and Delete close the
 * handle they fetched when they finish.
 */
public class AssignedPersonRepository {

    /**
     * Supplies the readable and writable database handles for every query and write in this class;
     * set once by the constructor.
     */
    DatabaseHelper dao;

    public AssignedPersonRepository(DatabaseHelper dao) {
        this.dao = dao;
    }

    /**
     * Returns every AssignedPerson row in table order, mapping only the core columns. ParentRowId
     * and ExcludeTracking are not read here, so those fields keep whatever AssignedPerson gives
     * them by default.
     */
    public List<AssignedPerson> SelectAll() {
        List<AssignedPerson> returnValue = new ArrayList<AssignedPerson>();
        String query = "SELECT * from AssignedPerson";
        SQLiteDatabase db = dao.getReadableDatabase();
        // The query has no placeholders, so an empty argument array is bound.
        Cursor fromCursor = db.rawQuery(query, new String[]{});
        try {
            // moveToFirst is false on an empty result, so the do-while never runs and an empty
            // list is returned.
            if (fromCursor.moveToFirst()) {
                do {
                    AssignedPerson values = new AssignedPerson();

                    // Ids are read as text and parsed with Long.valueOf. The insert methods store
                    // a null id either as "" or as the text "null", so both are skipped and the
                    // field keeps its default. A SQL NULL here makes isEmpty throw, and
                    // non-numeric text makes Long.valueOf throw; either way control reaches the
                    // catch below, which ends the loop with the rows mapped so far.
                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));
                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        values.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));
                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        values.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        values.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        values.MemberRowId = Long.valueOf(memberRowId);
                    }

                    // Text columns are copied as they are, so a value stored as the text "null"
                    // arrives as that four-letter string, not as Java null.
                    values.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    values.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    // CategoryId is written as "" when the source id is null, which this isEmpty
                    // check catches before parsing.
                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));
                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        values.CategoryId = Long.valueOf(categoryId);
                    }

                    values.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));
                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        values.GradeId = Long.valueOf(gradeId);
                    }

                    values.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    values.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    // SubContractorId follows the same "" or "null" convention as CategoryId,
                    // because the insert methods write it the same way.
                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));
                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        values.SubContractorId = Long.valueOf(subContractor);
                    }

                    values.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));

                    // Only reached when every column of the row was read and parsed without
                    // throwing, so a failing row is never added.
                    returnValue.add(values);

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            // The exception is only printed; the caller still receives the list built up to the
            // failing row and cannot tell that rows were dropped.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor whether mapping finished or threw part way.
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns the rows in any view whose ItemRowId is one of TradeRowIds, mapped like SelectAll,
     * without ParentRowId or ExcludeTracking.
     */
    public List<AssignedPerson> Select(List<String> TradeRowIds) {
        List<AssignedPerson> returnValue = new ArrayList<AssignedPerson>();
        SQLiteDatabase db = dao.getReadableDatabase();
        List<String> args = new ArrayList<String>();
        // inPlaceholders appends the ids to args in list order and returns one ? per id. For ids 4
        // and 9 it returns "?,?" and args becomes [4, 9].
        String where = inPlaceholders(TradeRowIds, args);
        // An empty id list produces "" and the method returns the empty list without running a
        // query.
        if (where.equals("")) return returnValue;
        where = "ItemRowId IN (" + where + ")";
        String query = "SELECT * from AssignedPerson WHERE " + where;

        // args is converted only after all placeholders are generated, so its length equals the
        // number of ? marks in the query.
        Cursor fromCursor = db.rawQuery(query, args.toArray(new String[0]));
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    AssignedPerson values = new AssignedPerson();

                    // Same parse-or-skip rule as SelectAll: empty or "null" text leaves the id
                    // unset, and a SQL NULL or bad number ends the loop through the catch.
                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));
                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        values.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));
                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        values.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        values.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        values.MemberRowId = Long.valueOf(memberRowId);
                    }

                    values.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    values.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));
                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        values.CategoryId = Long.valueOf(categoryId);
                    }

                    values.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));
                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        values.GradeId = Long.valueOf(gradeId);
                    }

                    values.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    values.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));
                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        values.SubContractorId = Long.valueOf(subContractor);
                    }

                    values.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));
                    returnValue.add(values);

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;

    }

    /**
     * Returns all rows of one view, ranked idle, inactive, active, then offsite or any other
     * status, and by FullName within a rank. This overload also maps ParentRowId and
     * ExcludeTracking.
     */
    public List<AssignedPerson> SelectByViewId(String Id) {
        List<AssignedPerson> returnValue = new ArrayList<AssignedPerson>();
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=?";
        // A null Id becomes the text "null" through String.valueOf, so it matches only rows whose
        // ViewId was stored as that text.
        String[] values = new String[]{String.valueOf(Id)};
        // StatusText is a computed sort key. A row with status 'active' gets 3 and sorts after an
        // 'idle' row with 1. The match is exact and case-sensitive, so it depends on the insert
        // methods lowercasing ProductivityStatus; an unlisted or differently cased status falls to
        // ELSE 4 and sorts with offsite.
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        // SELECT * plus the alias adds one StatusText column after the table columns. Mapping
        // reads columns by name, so the extra column is simply ignored.
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";

        Cursor fromCursor = db.rawQuery(query, values);
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    AssignedPerson value = new AssignedPerson();

                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));
                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        value.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));
                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        value.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        value.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        value.MemberRowId = Long.valueOf(memberRowId);
                    }

                    value.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    value.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));
                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        value.CategoryId = Long.valueOf(categoryId);
                    }

                    value.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));
                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        value.GradeId = Long.valueOf(gradeId);
                    }

                    value.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    value.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));
                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        value.SubContractorId = Long.valueOf(subContractor);
                    }

                    value.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));

                    // ParentRowId is written by the member CreateAll through String.valueOf, so an
                    // unset parent arrives as "null" and is skipped here.
                    String sParentRowID = fromCursor.getString(fromCursor.getColumnIndex("ParentRowId"));

                    if (!sParentRowID.isEmpty() && !sParentRowID.equals("null")) {
                        value.ParentRowID = Long.valueOf(sParentRowID);
                    }

                    // ExcludeTracking is stored as text such as "true" or "false". Boolean.valueOf
                    // gives true only for "true" in any letter case, and false for any other
                    // non-empty text.
                    String sExcludeTracking = fromCursor.getString(fromCursor.getColumnIndex("ExcludeTracking"));

                    if (!sExcludeTracking.isEmpty() && !sExcludeTracking.equals("null")) {
                        value.ExcludeTracking = Boolean.valueOf(sExcludeTracking);
                    }

                    returnValue.add(value);

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Same as the single-view overload but also restricted to one ParentRowId. Both arguments are
     * bound as text in the order of the two ? marks.
     */
    public List<AssignedPerson> SelectByViewId(String Id, String ParentId) {
        List<AssignedPerson> returnValue = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=? AND ParentRowId=?";
        // A null ParentId becomes the text "null" through String.valueOf, which matches the rows
        // whose parent was stored as "null".
        String[] values = new String[]{String.valueOf(Id), String.valueOf(ParentId)};
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        // Ranking is identical to the single-view overload, so results from both can be shown in
        // the same order.
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";

        Cursor fromCursor = db.rawQuery(query, values);
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    AssignedPerson value = new AssignedPerson();

                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));
                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        value.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));
                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        value.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        value.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        value.MemberRowId = Long.valueOf(memberRowId);
                    }

                    value.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    value.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));
                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        value.CategoryId = Long.valueOf(categoryId);
                    }

                    value.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));
                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        value.GradeId = Long.valueOf(gradeId);
                    }

                    value.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    value.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));
                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        value.SubContractorId = Long.valueOf(subContractor);
                    }

                    value.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));

                    String sParentRowID = fromCursor.getString(fromCursor.getColumnIndex("ParentRowId"));

                    if (!sParentRowID.isEmpty() && !sParentRowID.equals("null")) {
                        value.ParentRowID = Long.valueOf(sParentRowID);
                    }

                    String sExcludeTracking = fromCursor.getString(fromCursor.getColumnIndex("ExcludeTracking"));

                    if (!sExcludeTracking.isEmpty() && !sExcludeTracking.equals("null")) {
                        value.ExcludeTracking = Boolean.valueOf(sExcludeTracking);
                    }

                    returnValue.add(value);

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns one mapped row by RowId, or null when none matches. The loop still walks every
     * match, so if several rows share the RowId the last one wins. ExcludeTracking is not mapped
     * in this method.
     */
    public AssignedPerson SelectByRowId(String RowId) {
        AssignedPerson value = null;
        String query = "SELECT * from AssignedPerson WHERE RowId=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(RowId)});
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    // A new object is created on each pass and replaces the previous one, which is
                    // why the last matching row is the one returned.
                    value = new AssignedPerson();

                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));
                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        value.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));
                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        value.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        value.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        value.MemberRowId = Long.valueOf(memberRowId);
                    }

                    value.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    value.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));
                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        value.CategoryId = Long.valueOf(categoryId);
                    }

                    value.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));
                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        value.GradeId = Long.valueOf(gradeId);
                    }

                    value.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    value.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));
                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        value.SubContractorId = Long.valueOf(subContractor);
                    }

                    value.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));

                    String sParentRowID = fromCursor.getString(fromCursor.getColumnIndex("ParentRowId"));

                    if (!sParentRowID.isEmpty() && !sParentRowID.equals("null")) {
                        value.ParentRowID = Long.valueOf(sParentRowID);
                    }

                } while (fromCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        // Null when the cursor was empty. If mapping threw part way, the partly filled object from
        // the last pass is returned.
        return value;
    }

    /**
     * Looks up by ItemRowId instead of RowId, across all views. It has the same behaviour as
     * SelectByRowId: the last match wins and null is returned when nothing matches. A person
     * stored under several views therefore yields whichever of those rows the cursor returns last.
     */
    public AssignedPerson SelectByItemRowId(String RowId) {
        String query = "SELECT * from AssignedPerson WHERE ItemRowId=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(RowId)});
        AssignedPerson value = null;
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    value = new AssignedPerson();

                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));
                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        value.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));
                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        value.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        value.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        value.MemberRowId = Long.valueOf(memberRowId);
                    }

                    value.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    value.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));
                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        value.CategoryId = Long.valueOf(categoryId);
                    }

                    value.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));
                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        value.GradeId = Long.valueOf(gradeId);
                    }

                    value.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    value.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));
                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        value.SubContractorId = Long.valueOf(subContractor);
                    }

                    value.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));

                    String sParentRowID = fromCursor.getString(fromCursor.getColumnIndex("ParentRowId"));

                    if (!sParentRowID.isEmpty() && !sParentRowID.equals("null")) {
                        value.ParentRowID = Long.valueOf(sParentRowID);
                    }

                } while (fromCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return value;
    }

    public List<AssignedPerson> SelectByViewId(String ForemanId, String SearchSubContractor, String SearchTrade, String SearchMemberTrade, String SearchProgress) {
        List<AssignedPerson> returnValue = new ArrayList<AssignedPerson>();
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "";
        // The base condition ViewId LIKE '%%' matches every row whose ViewId is not SQL NULL. This
        // gives every later filter a clause to join with AND, whatever arguments are passed.
        List<String> args = new ArrayList<String>();

        //Search by Foreman //
        if (ForemanId.equals("-1"))
            where = "ViewId LIKE '%%'";
        else {
            where = "ViewId LIKE '%%' AND ForemanRowId = ?";
            // Searches across all views. For example, ForemanId 12 with every other filter "-1"
            // gives WHERE ViewId LIKE '%%' AND ForemanRowId = ? with args [12].
            args.add(ForemanId);
        }

        //Search by SubContractor //
        if (!SearchSubContractor.equals("-1")) {
            where += " AND SubContractorId = ?";
            // SubContractorId was stored as "" when missing, so rows without a subcontractor never
            // match a numeric filter value here.
            args.add(SearchSubContractor);
        }

        //Search by Trade //
        if (!SearchTrade.equals("-1")) {
            where += " AND CategoryId = ?";
            // Each active filter appends exactly one ? and one argument, which keeps the marks and
            // args in step.
            args.add(SearchTrade);
        }

        //Search by MemberTrade //
        if (!SearchMemberTrade.equals("-1")) {
            where += " AND MemberTradeRowId = ?";
            // The filter value is compared as text against the stored column, so it must be passed
            // in the form String.valueOf produced at insert time, such as "8".
            args.add(SearchMemberTrade);
        }

        //Search by Progress //
        if (!SearchProgress.equals("-1")) {
            where += " AND GradeId = ?";
            // With all five filters active there are five ? marks and five args, in the order
            // foreman, subcontractor, category, member trade, grade.
            args.add(SearchProgress);
        }

        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        // Converted only after every filter has been appended, so the array length equals the ?
        // count.
        String[] values = args.toArray(new String[0]);

        Cursor fromCursor = db.rawQuery(query, values);
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    AssignedPerson value = new AssignedPerson();

                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));
                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        value.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));
                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        value.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        value.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        value.MemberRowId = Long.valueOf(memberRowId);
                    }

                    value.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    value.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));
                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        value.CategoryId = Long.valueOf(categoryId);
                    }

                    value.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));
                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        value.GradeId = Long.valueOf(gradeId);
                    }

                    value.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    value.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));
                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        value.SubContractorId = Long.valueOf(subContractor);
                    }

                    value.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));

                    String sParentRowID = fromCursor.getString(fromCursor.getColumnIndex("ParentRowId"));

                    if (!sParentRowID.isEmpty() && !sParentRowID.equals("null")) {
                        value.ParentRowID = Long.valueOf(sParentRowID);
                    }

                    String sExcludeTracking = fromCursor.getString(fromCursor.getColumnIndex("ExcludeTracking"));

                    if (!sExcludeTracking.isEmpty() && !sExcludeTracking.equals("null")) {
                        value.ExcludeTracking = Boolean.valueOf(sExcludeTracking);
                    }

                    returnValue.add(value);

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * The same "-1" filters as the previous overload, but scoped to one ViewId, which is always
     * the first bound argument. SearchTitle is matched against ForemanRowId. ExcludeTracking is
     * not mapped in this overload.
     */
    public List<AssignedPerson> SelectByViewId(String Id, String SearchTitle, String SearchSubContractor, String SearchTrade, String SearchMemberTrade, String SearchProgress) {
        List<AssignedPerson> returnValue = new ArrayList<AssignedPerson>();
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "";
        List<String> args = new ArrayList<String>();

        //Search by ViewId //
        where = "ViewId=?";
        // The view id is added before any filter so that it binds to the first ?, the one in
        // ViewId=?.
        args.add(String.valueOf(Id));

        //Search by Foreman //
        if (!SearchTitle.equals("-1")) {
            where += " AND ForemanRowId = ?";
            args.add(SearchTitle);
        }

        //Search by SubContractor //
        if (!SearchSubContractor.equals("-1")) {
            where += " AND SubContractorId = ?";
            args.add(SearchSubContractor);
        }

        //Search by Trade //
        if (!SearchTrade.equals("-1")) {
            where += " AND CategoryId = ?";
            args.add(SearchTrade);
        }

        //Search by SearchMemberTrade //
        if (!SearchMemberTrade.equals("-1")) {
            where += " AND MemberTradeRowId = ?";
            args.add(SearchMemberTrade);
        }

        //Search by Progress //
        if (!SearchProgress.equals("-1")) {
            where += " AND GradeId = ?";
            args.add(SearchProgress);
        }

        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        // The ranking is the same as in the other list queries, so filtered and unfiltered results
        // sort alike.
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        String[] values = args.toArray(new String[0]);

        Cursor fromCursor = db.rawQuery(query, values);
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    AssignedPerson value = new AssignedPerson();

                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));
                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        value.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));
                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        value.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        value.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        value.MemberRowId = Long.valueOf(memberRowId);
                    }

                    value.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    value.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));
                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        value.CategoryId = Long.valueOf(categoryId);
                    }

                    value.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));
                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        value.GradeId = Long.valueOf(gradeId);
                    }

                    value.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    value.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));
                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        value.SubContractorId = Long.valueOf(subContractor);
                    }

                    value.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));

                    String sParentRowID = fromCursor.getString(fromCursor.getColumnIndex("ParentRowId"));

                    if (!sParentRowID.isEmpty() && !sParentRowID.equals("null")) {
                        value.ParentRowID = Long.valueOf(sParentRowID);
                    }

                    returnValue.add(value);

                } while (fromCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns the rows under one ParentRowId from every view, ranked by status and then name. All
     * mapped fields are filled, including ExcludeTracking.
     */
    public List<AssignedPerson> SelectByParentRowId(String parentRowID) {
        List<AssignedPerson> returnValue = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ParentRowId=?";
        // A parent stored as "15" only matches the argument "15". A null parentRowID becomes
        // "null" and matches rows stored without a parent.
        String[] values = new String[]{String.valueOf(parentRowID)};
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        Cursor fromCursor = db.rawQuery(query, values);
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    AssignedPerson value = new AssignedPerson();

                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));

                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        value.RowId = Long.valueOf(rowId);
                    }

                    String viewId = fromCursor.getString(fromCursor.getColumnIndex("ViewId"));

                    if (!viewId.isEmpty() && !viewId.equals("null")) {
                        value.ViewId = Long.valueOf(viewId);
                    }

                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));

                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        value.ItemRowId = Long.valueOf(itemRowId);
                    }

                    String memberRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));

                    if (!memberRowId.isEmpty() && !memberRowId.equals("null")) {
                        value.MemberRowId = Long.valueOf(memberRowId);
                    }

                    value.MemberId = fromCursor.getString(fromCursor.getColumnIndex("MemberId"));

                    value.FullName = fromCursor.getString(fromCursor.getColumnIndex("FullName"));

                    String categoryId = fromCursor.getString(fromCursor.getColumnIndex("CategoryId"));

                    if (!categoryId.isEmpty() && !categoryId.equals("null")) {
                        value.CategoryId = Long.valueOf(categoryId);
                    }

                    value.CategoryName = fromCursor.getString(fromCursor.getColumnIndex("CategoryName"));

                    String gradeId = fromCursor.getString(fromCursor.getColumnIndex("GradeId"));

                    if (!gradeId.isEmpty() && !gradeId.equals("null")) {
                        value.GradeId = Long.valueOf(gradeId);
                    }

                    value.GradeName = fromCursor.getString(fromCursor.getColumnIndex("GradeName"));

                    value.ProductivityStatus = fromCursor.getString(fromCursor.getColumnIndex("ProductivityStatus"));

                    String subContractor = fromCursor.getString(fromCursor.getColumnIndex("SubContractorId"));

                    if (!subContractor.isEmpty() && !subContractor.equals("null")) {
                        value.SubContractorId = Long.valueOf(subContractor);
                    }

                    value.ImageID = fromCursor.getString(fromCursor.getColumnIndex("ImageID"));

                    String sParentRowID = fromCursor.getString(fromCursor.getColumnIndex("ParentRowId"));

                    if (!sParentRowID.isEmpty() && !sParentRowID.equals("null")) {
                        value.ParentRowID = Long.valueOf(sParentRowID);
                    }

                    String sExcludeTracking = fromCursor.getString(fromCursor.getColumnIndex("ExcludeTracking"));

                    if (!sExcludeTracking.isEmpty() && !sExcludeTracking.equals("null")) {
                        value.ExcludeTracking = Boolean.valueOf(sExcludeTracking);
                    }

                    returnValue.add(value);

                } while (fromCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns the RowId text of each row in the view, except the row whose ItemRowId equals the
     * stored foreman id.
     */
    public List<String> SelectAllRowIds(String ViewId) {
        // Read before the main query. When no foreman setting exists this is null, equals(null) is
        // false for every row, and no row is excluded.
        String forman = getValue(DatabaseHelper.SettingKey.ForemanId);
        List<String> returnValue = new ArrayList<String>();
        String query = "SELECT _id,RowId,ItemRowId from AssignedPerson WHERE ViewId=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(ViewId)});
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    // Compared as exact text, so the stored setting must have the same form as
                    // ItemRowId. A SQL NULL ItemRowId makes this call throw, which ends the loop
                    // through the catch.
                    if (!fromCursor.getString(fromCursor.getColumnIndex("ItemRowId")).equals(forman)) {
                        returnValue.add(fromCursor.getString(fromCursor.getColumnIndex("RowId")));
                    }

                } while (fromCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns the RowIds in a view whose TaskRowId equals that same view id and whose ForemanRowId
     * is one of foremenIDs.
     */
    public List<String> SelectAllTotalRowIds(String viewID, List<String> foremenIDs){
        List<String> returnValue = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=? AND TaskRowId=? AND ForemanRowId IN ";
        List<String> args = new ArrayList<>();
        // viewID is added twice because the WHERE uses it for both ViewId and TaskRowId. The
        // foreman ids follow, matching the left-to-right order of the ? marks.
        args.add(String.valueOf(viewID));
        args.add(String.valueOf(viewID));
        String whereForeman = inPlaceholders(foremenIDs, args);
        // With no foreman ids the IN list becomes the single literal '-1' instead of an empty
        // list, so only a ForemanRowId stored as '-1' could match.
        if(whereForeman.equals(""))whereForeman = "'-1'";
        where += "("+whereForeman+")";
        String[] values = args.toArray(new String[0]);
        String query = "SELECT _id,RowId from AssignedPerson WHERE " + where;
        Cursor fromCursor = db.rawQuery(query, values);
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    returnValue.add(fromCursor.getString(fromCursor.getColumnIndex("RowId")));
                } while (fromCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns RowIds across all views and always excludes offsite rows. The arguments follow the
     * same "-1"-means-no-filter rule as the search overloads. The base condition has no
     * placeholder, so args starts empty.
     */
    public List<String> SelectAllRowIds(String ForemanId, String SearchSubContractor, String SearchTrade, String SearchMemberTrade, String Progress) {
        List<String> returnValue = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        // The offsite exclusion is a fixed literal compared against the lowercase status stored at
        // insert time. A row with a NULL status is also left out, because <> against NULL is never
        // true.
        String where = "ProductivityStatus <> 'offsite'";
        List<String> args = new ArrayList<>();

        //Search by Foreman //
        if (!ForemanId.equals("-1")) {
            where += " AND ForemanRowId = ?";
            args.add(ForemanId);
        }

        //Search by SubContractor //
        if (!SearchSubContractor.equals("-1")) {
            where += " AND SubContractorId = ?";
            args.add(SearchSubContractor);
        }

        //Search by Trade //
        if (!SearchTrade.equals("-1")) {
            where += " AND CategoryId = ?";
            args.add(SearchTrade);
        }

        //Search by MemberTrade //
        if (!SearchMemberTrade.equals("-1")) {
            where += " AND MemberTradeRowId = ?";
            args.add(SearchMemberTrade);
        }

        //Search by Progress //
        if (!Progress.equals("-1")) {
            where += " AND GradeId = ?";
            args.add(Progress);
        }

        // Only RowId is read back; _id is selected alongside it but not used by the loop.
        String query = "SELECT _id,RowId from AssignedPerson WHERE " + where;
        Cursor fromCursor = db.rawQuery(query, args.toArray(new String[0]));
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    returnValue.add(fromCursor.getString(fromCursor.getColumnIndex("RowId")));
                } while (fromCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns the RowIds of rows in any view whose ItemRowId is in the list, skipping empty or
     * "null" RowIds.
     */
    public List<String> SelectAllRowIds(List<String> ItemRowIDs) {
        List<String> returnValue = new ArrayList<String>();
        SQLiteDatabase db = dao.getReadableDatabase();
        List<String> args = new ArrayList<String>();
        String where = inPlaceholders(ItemRowIDs, args);
        // An empty list becomes IN ('-1'), so the query still runs and matches only an ItemRowId
        // stored as '-1'.
        if(where.equals(""))where = "'-1'";
        String query = "SELECT _id,RowId from AssignedPerson WHERE ItemRowId IN (" + where + ")";

        Cursor fromCursor = db.rawQuery(query, args.toArray(new String[0]));
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));

                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        returnValue.add(rowId);
                    }

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Same as the list overload, but limited to one view.
     */
    public List<String> SelectAllRowIds(String ViewID, List<String> ItemRowIDs) {
        List<String> returnValue = new ArrayList<String>();
        SQLiteDatabase db = dao.getReadableDatabase();
        List<String> args = new ArrayList<String>();
        // The view id is added to args first because ViewId=? comes before the IN list in the
        // final WHERE text.
        args.add(String.valueOf(ViewID));

        String where = inPlaceholders(ItemRowIDs, args);

        // The '-1' fallback adds no argument, so args holds only the view id, matching the single
        // remaining ?.
        if(where.equals(""))where = "'-1'";

        where = "ViewId=? AND ItemRowId IN (" + where + ")";
        String query = "SELECT _id,RowId from AssignedPerson WHERE " + where;

        Cursor fromCursor = db.rawQuery(query, args.toArray(new String[0]));

        try {
            if (fromCursor.moveToFirst()) {
                do {
                    String rowId = fromCursor.getString(fromCursor.getColumnIndex("RowId"));

                    if (!rowId.isEmpty() && !rowId.equals("null")) {
                        returnValue.add(rowId);
                    }

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }

        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns the ItemRowId text of each row in the view, skipping empty or "null" values. The
     * member CreateAll calls this first, to skip members already stored for the view.
     */
    public List<String> SelectAllItemRowIds(String viewId) {
        List<String> returnValue = new ArrayList<String>();
        String query = "SELECT _id,ItemRowId from AssignedPerson WHERE ViewId=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(viewId)});
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("ItemRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        returnValue.add(itemRowId);
                    }

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Matches the given ids against RowId within the view and returns each matching row's
     * MemberRowId as a Long, skipping empty or "null" values.
     */
    public List<Long> SelectAllItemRowIds(String viewId, List<String> itemRowIds) {
        List<Long> returnValue = new ArrayList<Long>();
        SQLiteDatabase db = dao.getReadableDatabase();

        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(viewId));

        // The ids are appended after the view id, matching the ViewId=? mark that comes before the
        // IN list.
        String where = inPlaceholders(itemRowIds, args);

        if(where.equals(""))where = "'-1'";

        where = "ViewId=? AND RowId IN (" + where + ")";
        String query = "SELECT _id,MemberRowId from AssignedPerson WHERE " + where;

        Cursor fromCursor = db.rawQuery(query, args.toArray(new String[0]));

        try {
            if (fromCursor.moveToFirst()) {
                do {
                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));

                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        // A non-numeric MemberRowId throws here and ends the loop through the
                        // catch, returning the ids gathered so far.
                        returnValue.add(Long.valueOf(Long.valueOf(itemRowId)));
                    }

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns the MemberRowIds in a view for one category and grade pair. CategoryId and GradeId
     * are compared as text, so pass them the way the insert methods stored them, for example "3"
     * for the Long 3.
     */
    public List<Long> SelectAllItemRowIds(String viewId, String CategoryId, String GradeId) {
        List<Long> returnValue = new ArrayList<Long>();
        String where = "ViewId=? AND CategoryId=? AND GradeId=?";
        String query = "SELECT _id,MemberRowId from AssignedPerson WHERE " + where;
        SQLiteDatabase db = dao.getReadableDatabase();
        // viewId is passed through String.valueOf, while CategoryId and GradeId are bound as
        // given.
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(viewId), CategoryId, GradeId});
        try {
            if (fromCursor.moveToFirst()) {
                do {
                    String itemRowId = fromCursor.getString(fromCursor.getColumnIndex("MemberRowId"));
                    if (!itemRowId.isEmpty() && !itemRowId.equals("null")) {
                        returnValue.add(Long.valueOf(Long.valueOf(itemRowId)));
                    }

                } while (fromCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Returns an open Cursor with one row per distinct CategoryId and GradeId pair in the view.
     * The seventh column, index 6, is COUNT(*), the number of persons in that pair. RowId and the
     * name columns are not grouped, so SQLite takes them from one row of each group.
     */
    public Cursor SelectByViewID_g_Category(String viewId) {
        String columns = "AssignedPerson._id," +
                "AssignedPerson.RowId," +
                "AssignedPerson.CategoryId," +
                "AssignedPerson.CategoryName," +
                "AssignedPerson.GradeId," +
                "AssignedPerson.GradeName," +
                "COUNT(*)";
        String query = "SELECT " + columns + " from AssignedPerson WHERE AssignedPerson.ViewId=? GROUP BY AssignedPerson.CategoryId,AssignedPerson.GradeId";
        SQLiteDatabase db = dao.getReadableDatabase();
        // The Cursor is returned open and unread; the caller must close it.
        return db.rawQuery(query, new String[]{String.valueOf(viewId)});
    }

    /**
     * Cursor form of the single-view SelectByViewId, with the same filter and ranking. The result
     * includes the extra StatusText column, and the caller must close it.
     */
    public Cursor SelectByViewID(String Id) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=?";
        String[] values = new String[]{String.valueOf(Id)};
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Returns a Cursor over the view's rows whose TaskRowId equals the view id and whose
     * ForemanRowId is in ForemenIDS, or not in it when Forman is false. The stored foreman's own
     * ItemRowId row sorts first, then rows follow by status rank and name.
     */
    public Cursor SelectByViewID(String ViewId, List<String> ForemenIDS, Boolean Forman) {
        String forManId = getValue(DatabaseHelper.SettingKey.ForemanId);
        SQLiteDatabase db = dao.getReadableDatabase();
        // The string ends at ForemanRowId so that IN or NOT IN and the id list can be appended
        // after it.
        String where = "ViewId=? AND TaskRowId=? AND ForemanRowId";
        List<String> args = new ArrayList<String>();
        // The foreman id goes first because the ? inside the FormanText CASE in the SELECT list
        // comes before every WHERE mark. Then come the view id twice and the foreman list. For
        // example, ForemenIDS [7] gives args [foreman, view, view, 7].
        args.add(String.valueOf(forManId));
        args.add(String.valueOf(ViewId));
        args.add(String.valueOf(ViewId));
        String whereForeman = inPlaceholders(ForemenIDS, args);
        String[] values = args.toArray(new String[0]);
        String inNot = "";
        // Forman true keeps only rows led by the listed foremen; false keeps the rows whose
        // foreman is not listed.
        if (Forman) inNot = " IN ";
        else inNot = " NOT IN ";
        // An empty list becomes ('-1'). With NOT IN this keeps every row whose ForemanRowId is
        // neither '-1' nor NULL; with IN it keeps only a '-1' foreman.
        if(whereForeman.equals(""))whereForeman = "'-1'";
        where += inNot + "(" + whereForeman + ")";
        // FormanText is 1 for the row whose ItemRowId equals the stored foreman id and 2 for all
        // others, so that row leads the ORDER BY.
        String sortColumns = "CASE ItemRowId WHEN ? THEN 1 ELSE 2 END AS FormanText";
        String sortColumnsStus = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + "," + sortColumnsStus + " from AssignedPerson WHERE " + where + " ORDER BY FormanText, StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Cursor over the rows in any view whose ItemRowId is in the list, ranked by status and name.
     * An empty list becomes ('-1'), so the query still runs.
     */
    public Cursor SelectAll(List<String> ItemRowIDs) {
        SQLiteDatabase db = dao.getReadableDatabase();
        List<String> args = new ArrayList<String>();
        String where = inPlaceholders(ItemRowIDs, args);
        if(where.equals(""))where = "'-1'";
        where = "ItemRowId IN (" + where + ")";
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, args.toArray(new String[0]));
    }

    /**
     * Cursor over the rows whose ItemRowId is in the list and whose FullName or MemberId contains
     * SearhText. The parentheses added around the OR keep it from escaping the IN condition.
     */
    public Cursor SelectAll(String SearhText, List<String> ItemRowIDs) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "FullName LIKE ? OR MemberId LIKE ?";
        List<String> args = new ArrayList<String>();
        // The id placeholders are added to args before the two LIKE patterns because the IN list
        // comes first in the final WHERE. For example, ids [4] and text "ab" give args [4, %ab%,
        // %ab%].
        String ids = inPlaceholders(ItemRowIDs, args);
        // The text is wrapped in % on both sides to make a contains match. Any % or _ the user
        // typed also acts as a LIKE wildcard.
        args.add("%" + SearhText + "%");
        args.add("%" + SearhText + "%");
        String[] values = args.toArray(new String[0]);
        if(ids.equals(""))ids = "'-1'";
        where = "ItemRowId IN (" + ids + ") AND (" + where + ")";
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Cursor version of the six-argument SelectByViewId, with the same view scope, the same "-1"
     * filters in the same order, and the same ranking.
     */
    public Cursor SelectByViewID(String Id, String SearchTitle, String SearchSubContractor, String SearchTrade, String SearchMemberTrade, String SearchProgress) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "";

        //Search by ViewID //
        where = "ViewId=?";
        List<String> args = new ArrayList<String>();
        // The view id is always the first argument, and each active filter then appends its own,
        // in the order of the where text below.
        args.add(String.valueOf(Id));
        //Search by Foreman //
        if (!SearchTitle.equals("-1")) {
            where += " AND ForemanRowId = ?";
            args.add(SearchTitle);
        }

        //Search by SubContractor //
        if (!SearchSubContractor.equals("-1")) {
            where += " AND SubContractorId = ?";
            args.add(SearchSubContractor);
        }

        //Search by Trade //
        if (!SearchTrade.equals("-1")) {
            where += " AND CategoryId = ?";
            args.add(SearchTrade);
        }

        //Search by SearchMemberTrade //
        if (!SearchMemberTrade.equals("-1")) {
            where += " AND MemberTradeRowId = ?";
            args.add(SearchMemberTrade);
        }

        //Search by Progress //
        if (!SearchProgress.equals("-1")) {
            where += " AND GradeId = ?";
            args.add(SearchProgress);
        }

        String[] values = args.toArray(new String[0]);
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Cursor over one view, optionally narrowed to the given ItemRowIds. Here an empty list drops
     * the IN condition entirely and returns the whole view, whereas the overloads that substitute
     * '-1' return almost nothing.
     */
    public Cursor SelectByViewID(String ViewId, List<String> TradeRowIds) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=?";
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(ViewId));
        String ids = inPlaceholders(TradeRowIds, args);
        // Converting before the IN text is appended is fine here, because inPlaceholders has
        // already added every id to args.
        String[] values = args.toArray(new String[0]);
        if (!ids.equals("")) {
            where += " AND ItemRowId IN (" + ids + ")";
        }
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Cursor over one view whose FullName or MemberId contains SearchText. values lists the view
     * id and then the two patterns, the order of their ? marks.
     */
    public Cursor SelectByViewID(String Id, String SearchText) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=?";
        String[] values = new String[]{String.valueOf(Id), "%" + SearchText + "%", "%" + SearchText + "%"};

        String searchQuery = "FullName LIKE ? OR MemberId LIKE ?";
        where += " AND (" + searchQuery + ")";
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Same foreman IN or NOT IN selection as the three-argument Cursor overload, plus a
     * case-insensitive contains search, but without the foreman-first sort.
     */
    public Cursor SelectByViewID(String ViewId, List<String> ForemenIDS, Boolean Forman, String SearchText) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=? AND TaskRowId=? AND ForemanRowId";
        List<String> args = new ArrayList<String>();
        // The view id goes in twice, for ViewId and TaskRowId, then the foreman ids, then the two
        // patterns, the order of the marks in the final WHERE.
        args.add(String.valueOf(ViewId));
        args.add(String.valueOf(ViewId));

        String whereForeman = inPlaceholders(ForemenIDS, args);
        // The pattern is uppercased to match UPPER(FullName) and UPPER(MemberId), so "ab" finds
        // both "AB" and "Ab".
        args.add("%" + SearchText.toUpperCase() + "%");
        args.add("%" + SearchText.toUpperCase() + "%");
        String[] values = args.toArray(new String[0]);
        String inNot = "";
        if (Forman) inNot = " IN ";
        else inNot = " NOT IN ";
        // Same '-1' fallback as the other foreman overloads; it adds no argument, so the LIKE
        // patterns stay right after the view ids.
        if(whereForeman.equals(""))whereForeman = "'-1'";
        where += inNot + "(" + whereForeman + ")";

        String searchQuery = "UPPER(FullName) LIKE ? OR UPPER(MemberId) LIKE ?";
        where += " AND (" + searchQuery + ")";
        String sortColumnsStus = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumnsStus + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Combines the contains search with the "-1" filters inside one view. The search args follow
     * the view id because the search clause is appended right after ViewId=?, before any filter.
     */
    public Cursor SelectByViewID(String Id, String SearchText, String SearchTitle, String SearchSubContractor, String SearchTrade, String SearchMemberTrade, String ProgressID) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=?";
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(Id));
        args.add("%" + SearchText + "%");
        args.add("%" + SearchText + "%");
        String searchQuery = "FullName LIKE ? OR MemberId LIKE ?";
        where += " AND (" + searchQuery + ")";

        //Search by Foreman //
        if (!SearchTitle.equals("-1")) {
            where += " AND ForemanRowId = ?";
            args.add(SearchTitle);
        }

        //Search by SubContractor //
        if (!SearchSubContractor.equals("-1")) {
            where += " AND SubContractorId = ?";
            args.add(SearchSubContractor);
        }

        //Search by Trade //
        if (!SearchTrade.equals("-1")) {
            where += " AND CategoryId = ?";
            args.add(SearchTrade);
        }

        //Search by MemberTrade //
        if (!SearchMemberTrade.equals("-1")) {
            where += " AND MemberTradeRowId = ?";
            args.add(SearchMemberTrade);
        }

        //Search by Progress //
        if (!ProgressID.equals("-1")) {
            where += " AND GradeId = ?";
            args.add(ProgressID);
        }
        // Example: view 3, text "ab" and only the trade filter 5 give args [3, %ab%, %ab%, 5].
        String[] values = args.toArray(new String[0]);


        String sortColumnsStatus = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumnsStatus + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Cursor over a view's rows for one category and grade, ranked by status and name. The
     * CategoryId and GradeId values in a row from SelectByViewID_g_Category fit this filter's
     * columns.
     */
    public Cursor SelectByViewID(String ViewId, String CategoryId, String GradeId) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=? AND CategoryId=? AND GradeId=?";
        String[] values = new String[]{String.valueOf(ViewId), CategoryId, GradeId};
        String sortColumns = "CASE ProductivityStatus WHEN 'idle' THEN 1 WHEN 'inactive' THEN 2 WHEN 'active' THEN 3 WHEN 'offsite' THEN 4 ELSE 4 END AS StatusText";
        String query = "SELECT *," + sortColumns + " from AssignedPerson WHERE " + where + " ORDER BY StatusText,FullName";
        return db.rawQuery(query, values);
    }

    /**
     * Returns a Cursor with _id and one text column named by Flag, holding FullName followed by (
     * #MemberId ). It covers rows in any view where either field contains SearchText, ignoring
     * letter case.
     */
    public Cursor SelectMembers(String currentViewId, String Flag, String SearchText) {
        SQLiteDatabase db = dao.getReadableDatabase();
        // Flag becomes a quoted column alias. Each double quote inside it is doubled so the whole
        // value stays one identifier; for example, a"b becomes "a""b".
        String alias = "\"" + Flag.replace("\"", "\"\"") + "\"";
        // For FullName X and MemberId 12 the column reads X ( #12 ). Both sides of each LIKE are
        // uppercased, so matching ignores letter case.
        String query = "SELECT _id, substr(FullName || ' ( #' || MemberId || ' )',0) AS "+alias+" from AssignedPerson WHERE UPPER(FullName) LIKE UPPER(?) OR UPPER(MemberId) LIKE UPPER(?)";
        return db.rawQuery(query, new String[]{"%" + SearchText + "%", "%" + SearchText + "%"});
    }

    /**
     * Builds a comma-separated run of ? marks, one per id, and appends each id to args as text in
     * the same order. The caller must append args for any earlier ? marks first. An empty list
     * returns "" and leaves args unchanged, so each caller decides how to handle an empty list.
     */
    private static String inPlaceholders(List<String> ids, List<String> args) {
        StringBuilder placeholders = new StringBuilder();
        for (String id : ids) {
            if (placeholders.length() > 0) placeholders.append(",");
            placeholders.append("?");
            // String.valueOf turns a null id into the text "null".
            args.add(String.valueOf(id));
        }
        return placeholders.toString();
    }


    /**
     * Returns the setting value for key, read from the third column, index 2, of the matching
     * General_Setting row. Returns null when no row has that key. With several matching rows, the
     * first one returned is used.
     */
    public String getValue(DatabaseHelper.SettingKey key) {
        String query = "SELECT * from General_Setting WHERE SettingKey=?";

        SQLiteDatabase db = dao.getReadableDatabase();

        Cursor options = db.rawQuery(query, new String[]{ String.valueOf(key.toString())});
        // Calling moveToFirst on an empty result does no harm, because the getCount check guards
        // the read below.
        options.moveToFirst();
        String value = null;
        if (options.getCount() != 0) {
            value = options.getString(2);
        }
        options.close();
        return value;
    }

    /**
     * True when the view holds a row whose ItemRowId equals the stored foreman id.
     */
    public Boolean isForemanAllocated(String viewid) {
        String forManId = getValue(DatabaseHelper.SettingKey.ForemanId);
        String where = "ViewId=? AND ItemRowId=?";
        String query = "SELECT * from AssignedPerson WHERE " + where ;
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query,new String[]{String.valueOf(viewid),String.valueOf(forManId)});
        Boolean returnValue = false;
        try {
            // moveToFirst returns true exactly when at least one row matched, which serves
            // directly as the answer.
            returnValue = fromCursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fromCursor.close();
        }
        fromCursor.close();
        return returnValue;
    }

    /**
     * Counts every row in one view; TaskID is bound to ViewId.
     */
    public int Count(String TaskID) {
        String where = "ViewId=?";
        String query = "SELECT COUNT(*) from AssignedPerson WHERE " + where;
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(TaskID)});
        // COUNT(*) without GROUP BY returns exactly one row, holding 0 when nothing matches, so
        // moveToFirst and getInt(0) need no guard.
        fromCursor.moveToFirst();
        int count = fromCursor.getInt(0);
        fromCursor.close();
        return count;
    }

    /**
     * Counts the view's rows except the stored foreman's ItemRowId. Rows with a NULL ItemRowId are
     * also left out, because <> against NULL is never true.
     */
    public int CountWithoutForeman(String TaskID) {
        String forMan = getValue(DatabaseHelper.SettingKey.ForemanId);
        String where = "ViewId=? AND ItemRowId<>?";
        String query = "SELECT COUNT(*) from AssignedPerson WHERE " + where;
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(TaskID),forMan});
        fromCursor.moveToFirst();
        int count = fromCursor.getInt(0);
        fromCursor.close();
        return count;
    }

    /**
     * Counts the rows in the view whose TaskRowId also equals the same id; taskID is bound to both
     * marks.
     */
    public int CountAllocated(String taskID) {
        String where = "ViewId=? AND TaskRowId=?";
        String query = "SELECT COUNT(*) from AssignedPerson WHERE " + where;
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(taskID),String.valueOf(taskID)});
        fromCursor.moveToFirst();
        int count = fromCursor.getInt(0);
        fromCursor.close();
        return count;
    }

    /**
     * Counts the rows that the three-argument SelectByViewID cursor would return: same view and
     * task rule, same foreman IN or NOT IN choice, and same '-1' fallback.
     */
    public int Count(String ViewId, List<String> ForemenIDS, Boolean Forman) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "ViewId=? AND TaskRowId=? AND ForemanRowId";
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(ViewId));
        args.add(String.valueOf(ViewId));
        // The foreman ids follow the two view ids, matching the order of the marks in ViewId=? AND
        // TaskRowId=? and the IN list.
        String whereForeman = inPlaceholders(ForemenIDS, args);
        String[] values = args.toArray(new String[0]);
        String inNot = "";
        if (Forman) inNot = " IN ";
        else inNot = " NOT IN ";
        if(whereForeman.equals(""))whereForeman = "'-1'";
        where += inNot + "(" + whereForeman + ")";

        String query = "SELECT COUNT(*) from AssignedPerson WHERE " + where;
        Cursor fromCursor = db.rawQuery(query,values);
        fromCursor.moveToFirst();
        int count = fromCursor.getInt(0);
        fromCursor.close();
        return count;
    }

    /**
     * Counts across all views with the same filters, in the same order, as the five-argument
     * SelectByViewId. For identical arguments the count equals the length of that list.
     */
    public int Count(String ForemanId,String searchSubContractor, String searchTrade, String searchMemberTrade, String searchProgress) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String where = "";
        List<String> args = new ArrayList<String>();

        //Search by Foreman //
        if (ForemanId.equals("-1"))
            where = "ViewId LIKE '%%'";
        else {
            where = "ViewId LIKE '%%' AND ForemanRowId = ?";
            args.add(ForemanId);
        }

        //Search by SubContractor //
        if (!searchSubContractor.equals("-1")) {
            where += " AND SubContractorId = ?";
            args.add(searchSubContractor);
        }

        //Search by Trade //
        if (!searchTrade.equals("-1")) {
            where += " AND CategoryId = ?";
            args.add(searchTrade);
        }

        //Search by MemberTrade //
        if (!searchMemberTrade.equals("-1")) {
            where += " AND MemberTradeRowId = ?";
            args.add(searchMemberTrade);
        }

        //Search by Progress //
        if (!searchProgress.equals("-1")) {
            where += " AND GradeId = ?";
            args.add(searchProgress);
        }

        // The same LIKE '%%' base condition means rows with a NULL ViewId are never counted.
        String query = "SELECT COUNT(*) from AssignedPerson WHERE " + where;
        Cursor fromCursor = db.rawQuery(query, args.toArray(new String[0]));
        fromCursor.moveToFirst();
        int count = fromCursor.getInt(0);
        fromCursor.close();
        return count;
    }

    /**
     * Counts the view's rows with one exact ProductivityStatus. statusId must be lowercase to
     * match what the insert methods store.
     */
    public int Count(String ViewId, String statusId) {
        String where = "ViewId=? AND ProductivityStatus=?";
        String query = "SELECT COUNT(*) from AssignedPerson WHERE " + where;
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(ViewId), statusId});
        fromCursor.moveToFirst();
        int count = fromCursor.getInt(0);
        fromCursor.close();
        return count;
    }

    /**
     * Counts the rows of one status in the view, excluding the stored foreman and any row whose
     * ExcludeTracking text is "true". A SQL NULL in ItemRowId or ExcludeTracking also keeps a row
     * out, because <> against NULL is never true.
     */
    public int CountWithoutForman(String ViewId, String statusId) {
        String forman = getValue(DatabaseHelper.SettingKey.ForemanId);
        String where = "ViewId=? AND ProductivityStatus=? AND ItemRowId<>? AND ExcludeTracking<>?";
        String query = "SELECT COUNT(*) from AssignedPerson WHERE " + where;
        SQLiteDatabase db = dao.getReadableDatabase();
        // The four values are bound in the order of the four marks: view, status, foreman id, then
        // "true".
        Cursor fromCursor = db.rawQuery(query, new String[]{String.valueOf(ViewId), statusId, forman, "true"});
        fromCursor.moveToFirst();
        int count = fromCursor.getInt(0);
        fromCursor.close();
        return count;
    }

    /**
     * Status-specific version of the five-argument Count.
     */
    public int Count(String ForemanId, String searchSubContractor, String searchTrade, String searchMemberTrade, String searchProgress, String statusId) {
        SQLiteDatabase db = dao.getReadableDatabase();

        String where;
        List<String> args = new ArrayList<String>();
        // statusId is added to args first because ProductivityStatus=? comes before ForemanRowId =
        // ? in both forms of the base condition.
        args.add(statusId);
        if (ForemanId.equals("-1"))
            where = "ViewId LIKE '%%' AND ProductivityStatus=?";
        else {
            where = "ViewId LIKE '%%' AND ProductivityStatus=? AND ForemanRowId = ?";
            args.add(ForemanId);
        }

        //Search by SubContractor //
        if (!searchSubContractor.equals("-1")) {
            where += " AND SubContractorId = ?";
            args.add(searchSubContractor);
        }

        //Search by Trade //
        if (!searchTrade.equals("-1")) {
            where += " AND CategoryId = ?";
            args.add(searchTrade);
        }

        //Search by MemberTrade //
        if (!searchMemberTrade.equals("-1")) {
            where += " AND MemberTradeRowId = ?";
            args.add(searchMemberTrade);
        }

        //Search by Progress //
        if (!searchProgress.equals("-1")) {
            where += " AND GradeId = ?";
            args.add(searchProgress);
        }

        String[] values = args.toArray(new String[0]);
        String query = "SELECT COUNT(*) from AssignedPerson WHERE " + where;
        Cursor fromCursor = db.rawQuery(query, values);
        fromCursor.moveToFirst();
        int count = fromCursor.getInt(0);
        fromCursor.close();
        return count;
    }

    /**
     * Inserts each person under the given ViewID in one transaction. If anything in the loop
     * throws, setTransactionSuccessful is skipped and endTransaction rolls back every insert from
     * this call. The database is closed either way.
     */
    public void Create(List<AssignedPerson> _items, String ViewID,String imageServer) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (AssignedPerson object : _items) {
                ContentValues newValues = new ContentValues();
                // Ids are stored as text through String.valueOf, so a null ItemRowId or
                // MemberRowId becomes "null", the value the read mappers skip.
                newValues.put("ViewId", String.valueOf(ViewID));
                newValues.put("ItemRowId", String.valueOf(object.ItemRowId));
                newValues.put("MemberRowId", String.valueOf(object.MemberRowId));
                newValues.put("MemberId", String.valueOf(object.MemberId));
                newValues.put("FullName", String.valueOf(object.FullName));
                // Nullable ids and names are written as "" instead of "null"; the mappers skip ""
                // too.
                newValues.put("CategoryId", String.valueOf(object.CategoryId == null ? "" : object.CategoryId));
                newValues.put("CategoryName", String.valueOf(object.CategoryName == null ? "" : object.CategoryName));
                newValues.put("GradeId", String.valueOf(object.GradeId == null ? "" : object.GradeId));
                newValues.put("GradeName", String.valueOf(object.GradeName == null ? "" : object.GradeName));
                // Lowercased so that the status CASE ranking and the offsite and status filters,
                // which all compare lowercase literals, match. A null status becomes "null" and
                // ranks 4.
                newValues.put("ProductivityStatus", String.valueOf(object.ProductivityStatus).toLowerCase());
                newValues.put("SubContractorId", String.valueOf(object.SubContractorId == null ? "" : object.SubContractorId));
                newValues.put("SubContractorName ", String.valueOf(object.SubContractorName == null ? "" : object.SubContractorName));

                if (object.Images != null && object.Images.size() > 0) {
                    // Only the first image is kept. The escaped ampersand sequence is turned into
                    // &, every "../.." is removed, and imageServer is added in front. For example,
                    // base/ and ../../p/a.jpg give base//p/a.jpg.
                    newValues.put("ImageID", String.valueOf(imageServer + object.Images.get(0).replace("\\u0026", "&").replace("../..", "")));
                }

                // db.insert is given no nullColumnHack, and every row carries values, so each call
                // inserts one row.
                db.insert("AssignedPerson", null, newValues);
            }
            // Reached only when the whole loop ran without throwing; endTransaction commits only
            // if this line ran.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits or rolls back, and close releases the handle; both run even
            // after an exception.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Inserts full person records, including location, trade, project, production and task fields,
     * in one transaction. Each row's ViewId is its TaskRowId when that is set and viewId
     * otherwise, so one batch can spread over several views.
     */
    public void CreateAll(List<AssignedPerson> items, int viewId, String imageServer) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (AssignedPerson object : items) {
                ContentValues newValues = new ContentValues();
                if(object.TaskRowId == null)
                    newValues.put("ViewId", String.valueOf(viewId));
                else
                    newValues.put("ViewId", String.valueOf(object.TaskRowId));

                newValues.put("ItemRowId", String.valueOf(object.ItemRowId));
                newValues.put("MemberRowId", String.valueOf(object.MemberRowId));
                newValues.put("MemberId", String.valueOf(object.MemberId));
                newValues.put("FullName", String.valueOf(object.FullName));
                newValues.put("CategoryId", String.valueOf(object.CategoryId == null ? "" : object.CategoryId));
                newValues.put("CategoryName", String.valueOf(object.CategoryName == null ? "" : object.CategoryName));
                newValues.put("GradeId", String.valueOf(object.GradeId == null ? "" : object.GradeId));
                newValues.put("GradeName", String.valueOf(object.GradeName == null ? "" : object.GradeName));
                newValues.put("ProductivityStatus", String.valueOf(object.ProductivityStatus).toLowerCase());
                newValues.put("SubContractorId", String.valueOf(object.SubContractorId == null ? "" : object.SubContractorId));
                newValues.put("SubContractorName ", String.valueOf(object.SubContractorName == null ? "" : object.SubContractorName));

                if (object.Images != null && object.Images.size() > 0) {
                    newValues.put("ImageID", String.valueOf(imageServer + object.Images.get(0).replace("\\u0026", "&").replace("../..", "")));
                }
                // These fields are written through String.valueOf with no null checks, so any
                // missing value is stored as "null".
                newValues.put("CurrentLocationRowId", String.valueOf(object.CurrentLocationRowId));
                newValues.put("AccessCardId", String.valueOf(object.AccessCardId));
                newValues.put("AssignedLocationRowId", String.valueOf(object.AssignedLocationRowId));
                newValues.put("AssignedLocationName", String.valueOf(object.AssignedLocationName));
                newValues.put("CurrentLocationName", String.valueOf(object.CurrentLocationName));
                newValues.put("FirstName", String.valueOf(object.FirstName));
                newValues.put("LastName", String.valueOf(object.LastName));
                newValues.put("HistoryTradeRowId", String.valueOf(object.HistoryTradeRowId));
                newValues.put("MemberTradeRowId", String.valueOf(object.MemberTradeRowId));
                newValues.put("MemberTradeName", String.valueOf(object.MemberTradeName));
                newValues.put("ProjectRowId", String.valueOf(object.ProjectRowId));
                newValues.put("ProjectStatus", String.valueOf(object.ProjectStatus));
                newValues.put("ProjectName", String.valueOf(object.ProjectName));
                newValues.put("ProductionRowId", String.valueOf(object.ProductionRowId));
                newValues.put("ProductionStatus", String.valueOf(object.ProductionStatus));
                newValues.put("ProductionName", String.valueOf(object.ProductionName));
                // TaskRowId is stored as well as used for ViewId, so rows placed by task satisfy
                // the TaskRowId equals ViewId conditions in the foreman queries.
                newValues.put("TaskRowId", String.valueOf(object.TaskRowId));
                newValues.put("TaskStatus", String.valueOf(object.TaskStatus));
                newValues.put("TaskName", String.valueOf(object.TaskName));
                newValues.put("ForemanRowId", String.valueOf(object.ForemanRowId));
                db.insert("AssignedPerson", null, newValues);
            }
            // Same commit rule as Create: an exception anywhere in the loop rolls back the whole
            // batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Inserts server members into ViewID, resolving names through the lookup tables, and skips any
     * member whose ItemRowId is already stored for that view. Tags for each inserted member are
     * written to MemberTagIds inside the same transaction.
     */
    public void CreateAll(List<ProjectNew.Member> _items, String ViewID, String imageServer, Hashtable<String, String> lu_tblCategory,
                          Hashtable<String, String> lu_tblGrade, Hashtable<String, String> lu_tblSubContractor,
                          Hashtable<String, String> lu_tblLocation, Hashtable<String, String> lu_tblMemberTrade) {
        // Read before the write transaction opens. The list is not updated inside the loop, so two
        // entries with the same ItemRowId in _items are both inserted.
        List<String> ItemRowIds = SelectAllItemRowIds(ViewID);
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ProjectNew.Member object : _items) {
                String categoryName = null,gradeName=null,subcontractorName=null;
                // skip members already stored for this view
                if (ItemRowIds.contains(String.valueOf(object.ItemRowId))) continue;
                ContentValues newValues = new ContentValues();
                newValues.put("ViewId", String.valueOf(ViewID));
                newValues.put("ItemRowId", String.valueOf(object.ItemRowId));
                newValues.put("MemberRowId", String.valueOf(object.MemberRowId));
                newValues.put("MemberId", String.valueOf(object.MemberId));
                newValues.put("FullName", String.valueOf(object.FullName));

                //Category
                newValues.put("CategoryId", String.valueOf(object.CategoryId == null ? "" : object.CategoryId));
                // Lookup keys are the id's long value as decimal text; for example, CategoryId 3
                // is looked up as "3". A missing id or a missing key yields an empty name.
                if (object.CategoryId != null && lu_tblCategory.containsKey(String.valueOf(object.CategoryId.longValue())))
                    categoryName = lu_tblCategory.get(String.valueOf(object.CategoryId.longValue()));
                else categoryName = "";
                newValues.put("CategoryName", categoryName);

                //Grade
                newValues.put("GradeId", String.valueOf(object.GradeId == null ? "" : object.GradeId));
                // The grade name is resolved the same way from lu_tblGrade, with "" when it cannot
                // be found.
                if (object.GradeId != null && lu_tblGrade.containsKey(String.valueOf(object.GradeId.longValue())))
                    gradeName = lu_tblGrade.get(String.valueOf(object.GradeId.longValue()));
                else gradeName = "";
                newValues.put("GradeName", gradeName);

                newValues.put("ProductivityStatus", String.valueOf(object.ProductivityStatus).toLowerCase());
                newValues.put("SubContractorId", String.valueOf(object.SubContractorId == null ? "" : object.SubContractorId));

                //SubContractor
                if (object.SubContractorId != null && lu_tblSubContractor.containsKey(String.valueOf(object.SubContractorId.longValue())))
                    subcontractorName = lu_tblSubContractor.get(String.valueOf(object.SubContractorId.longValue()));
                else subcontractorName = "";
                newValues.put("SubContractorName ", subcontractorName);

                if (object.Images != null && object.Images.size() > 0) {
                    newValues.put("ImageID", String.valueOf(imageServer + object.Images.get(0).replace("\\u0026", "&").replace("../..", "")));
                }

                newValues.put("CurrentLocationRowId", String.valueOf(object.CurrentLocationRowId));

                String currentLocationName = null;
                // The current and assigned locations share the one lu_tblLocation table, each
                // resolved from its own row id.
                if (object.CurrentLocationRowId != null && lu_tblLocation.containsKey(String.valueOf(object.CurrentLocationRowId.longValue())))
                    currentLocationName = lu_tblLocation.get(String.valueOf(object.CurrentLocationRowId.longValue()));
                else currentLocationName = "";
                newValues.put("CurrentLocationName", currentLocationName);

                // AccessCardId holds all tag ids joined by Utils.JoinValues, or "" when TagIds is
                // null.
                newValues.put("AccessCardId", String.valueOf(object.TagIds == null ? "" : Utils.JoinValues(object.TagIds)));
                if (object.TagIds != null && object.TagIds.size() > 0) {
                    // AddTags gets the same db handle, so its inserts share this transaction and
                    // are rolled back with it if a later member throws.
                    AddTags(db, object.ItemRowId, object.TagIds);
                }

                newValues.put("AssignedLocationRowId", String.valueOf(object.AssignedLocationRowId));

                String assignedLocationName = null;
                if (object.AssignedLocationRowId != null && lu_tblLocation.containsKey(String.valueOf(object.AssignedLocationRowId.longValue())))
                    assignedLocationName = lu_tblLocation.get(String.valueOf(object.AssignedLocationRowId.longValue()));
                else assignedLocationName = "";

                newValues.put("AssignedLocationName", assignedLocationName);
                newValues.put("FirstName", String.valueOf(object.FirstName));
                newValues.put("LastName", String.valueOf(object.LastName));
                newValues.put("HistoryTradeRowId", String.valueOf(object.HistoryTradeRowId));
                newValues.put("MemberTradeRowId", String.valueOf(object.MemberTradeRowId));

                String memberTradeName = null;
                if (object.MemberTradeRowId != null && lu_tblMemberTrade.containsKey(String.valueOf(object.MemberTradeRowId.longValue())))
                    memberTradeName = lu_tblMemberTrade.get(String.valueOf(object.MemberTradeRowId.longValue()));
                else memberTradeName = "";
                newValues.put("MemberTradeName", memberTradeName);

                // These project, production and task columns are filled with the text "null" for
                // every member, which the mappers treat as absent.
                newValues.put("ProjectRowId", "null");
                newValues.put("ProjectStatus", "null");
                newValues.put("ProjectName", "null");
                newValues.put("ProductionRowId", "null");
                newValues.put("ProductionStatus", "null");
                newValues.put("ProductionName", "null");
                newValues.put("TaskRowId", String.valueOf(object.TaskRowId));
                newValues.put("TaskStatus", "null");
                newValues.put("TaskName", "null");

                // FormanRowId takes precedence over ForemanRowId; when neither is set, the text
                // "null" is stored.
                if(object.FormanRowId != null){
                    newValues.put("ForemanRowId", String.valueOf(object.FormanRowId));
                } else if (object.ForemanRowId !=null){
                    newValues.put("ForemanRowId", String.valueOf(object.ForemanRowId));
                } else {
                    newValues.put("ForemanRowId", "null");
                }

                // ParentRowId and ExcludeTracking are stored as text such as "15" and "true",
                // which the mappers parse back with Long.valueOf and Boolean.valueOf.
                newValues.put("ParentRowId", String.valueOf(object.ParentRowID));
                newValues.put("ExcludeTracking", String.valueOf(object.ExcludeTracking));

                db.insert("AssignedPerson", null, newValues);
            }
            // Commits the inserted members and their tags together; any earlier exception leaves
            // this line unreached and the whole batch is discarded.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Inserts one MemberTagIds row per tag, each pairing ItemRowId with a tag id as text. It
     * neither begins nor ends a transaction, so whether its inserts are atomic depends on the
     * caller.
     */
    public void AddTags(SQLiteDatabase db,Long ItemRowId,List<String> TagIds){
        for (String tag:TagIds
                ) {
            ContentValues values = new ContentValues();
            values.put("ItemRowId", String.valueOf(ItemRowId));
            values.put("TagId", String.valueOf(tag));
            db.insert("MemberTagIds", null, values);
        }
    }

    /**
     * Moves the rows whose MemberRowId is in items into view taskID, setting both ViewId and
     * TaskRowId to it. For example, items [5, 7] produce MemberRowId IN ('5','7'); an empty list
     * becomes IN ('-1').
     */
    public void Update(String taskID, List<Long> items) {
        SQLiteDatabase db = dao.getWritableDatabase();
        String strids = "";
        for(Long id : items){
            strids += "'"+String.valueOf(id)+"',";
        }
        if (strids.equals("")) strids = "'-1'";
        else strids = strids.substring(0, strids.length()-1);
        ContentValues values = new ContentValues();
        values.put("ViewId", String.valueOf(taskID));
        values.put("TaskRowId", String.valueOf(taskID));
        // The ids are placed into the condition as quoted literals rather than bound, so the
        // argument array is empty.
        db.update("AssignedPerson", values, "MemberRowId IN ("+strids+")", new String[]{});
    }

    /**
     * Sets Status on the row with that RowId, or on every row in the table when rowID is null.
     */
    public void Update(String rowID, int status) {
        SQLiteDatabase db = dao.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Status", String.valueOf(status));
        if (rowID == null) {
            db.update("AssignedPerson", values, null, new String[]{});
        } else {
            db.update("AssignedPerson", values, "RowId=?", new String[]{String.valueOf(rowID)});
        }
    }

    /**
     * Sets both ForemanRowId and ParentRowId to ForemenID on one row by RowId, or on all rows when
     * memberID is null. A null ForemenID is stored as "null".
     */
    public void Update(Long memberID, Long ForemenID) {
        SQLiteDatabase db = dao.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ForemanRowId", String.valueOf(ForemenID));
        values.put("ParentRowId", String.valueOf(ForemenID));
        if (memberID == null) {
            db.update("AssignedPerson", values, null, new String[]{});
        } else {
            db.update("AssignedPerson", values, "RowId=?", new String[]{String.valueOf(memberID)});
        }
    }

    /**
     * Deletes every row of one view and returns how many were removed; a view with no rows returns
     * 0.
     */
    public int DeleteByViewId(String viewId) {
        SQLiteDatabase db = dao.getWritableDatabase();
        return db.delete("AssignedPerson", "ViewId=?", new String[]{String.valueOf(viewId)});
    }

    /**
     * Empties the AssignedPerson table and closes the database handle it used.
     */
    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("AssignedPerson", null, null);
        db.close();
    }

}
