/*
 * Maps rows of the SQLite table Project to and from Project objects, and also stores two other
 * project shapes taken from the API and sync layers. Each reader runs a raw query on the helper's
 * readable database, walks the cursor, and fills one Project per row. Numeric and boolean columns
 * are parsed from their text, and any value that is empty or the text "null" is skipped. Each
 * writer turns every field into text with String.valueOf, puts it under the same column names, and
 * calls replace inside a transaction, so a null field is stored as "null" and read back as unset.
 * Readers and writers share one column list, so a new column has to be added on both sides.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.apis.GetProjects;
import com.valtarex.sync.Project;
import com.valtarex.sync.ProjectNew;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository over the Project table; it keeps no state besides the helper, and each method fetches
 * a database from the helper when it is called.
 */
public class ProjectRepository {

    /**
     * Supplies the readable and writable databases used by every method; set once in the
     * constructor.
     */
    DatabaseHelper dao;

    /**
     * The helper is kept as given; nothing is opened until a method runs.
     */
    public ProjectRepository(DatabaseHelper dao) {
        this.dao = dao;
    }

    /**
     * Returns every project ordered by RowId, or an empty list when the table has no rows; it
     * never returns null.
     */
    public List<Project> SelectAll() {

        List<Project> list = new ArrayList<>();

        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * from Project ORDER BY RowId", new String[]{});

        try {

            // moveToFirst is false on an empty result, so the do-while body runs only when at
            // least one row exists and never reads from an invalid position.
            if (c.moveToFirst()) {
                do {

                    Project item = new Project();
                    // val is reused for each column that needs parsing; getString yields the
                    // column as text, which is why every typed field goes through valueOf.
                    String val = null;
                    val = c.getString(c.getColumnIndex("RowId"));
                    // The "null" test matches what the writers store for a null field. For
                    // example, stored "42" sets RowId to 42, while stored "null" leaves RowId at
                    // its default.
                    if (!val.isEmpty() && !val.equals("null"))
                        item.RowId = Long.valueOf(val);

                    // ProjectId and ProjectName are copied without the "null" test, so a name
                    // written from a null field comes back as the text "null", not as a Java null.
                    item.ProjectId = c.getString(c.getColumnIndex("ProjectId"));
                    item.ProjectName = c.getString(c.getColumnIndex("ProjectName"));
                    val = c.getString(c.getColumnIndex("ProjectStatus"));
                    // ProjectStatus is parsed as an integer; text that is not a whole number
                    // throws NumberFormatException, which ends the loop through the catch below,
                    // keeping the rows mapped before it and losing the rest.
                    if (!val.isEmpty() && !val.equals("null"))
                        item.Status = Integer.valueOf(val);

                    // StatusName is read here but never written by this class, so its value comes
                    // from whatever else fills the column, or from the table default.
                    item.StatusName = c.getString(c.getColumnIndex("StatusName"));

                    val = c.getString(c.getColumnIndex("Editable"));
                    // Boolean.valueOf gives true only for "true" in any letter case; every other
                    // text, such as "1", gives false. The writers store String.valueOf of a
                    // boolean, so true round-trips as "true".
                    if (!val.isEmpty() && !val.equals("null"))
                        item.Editable = Boolean.valueOf(val);

                    val = c.getString(c.getColumnIndex("TargetHours"));
                    // The four measures are parsed as doubles, so stored "12.5" becomes 12.5; a
                    // comma decimal such as "12,5" throws and ends the read.
                    if (!val.isEmpty() && !val.equals("null"))
                        item.TargetHours = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("TargetCosts"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.TargetCosts = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("PercentOfCompleted"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.PercentOfCompleted = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("PercentOfParent"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.PercentOfParent = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("StartDate"));
                    // Dates stay as the stored text with no parsing, in whatever format the writer
                    // supplied.
                    if (!val.isEmpty() && !val.equals("null"))
                        item.StartDate = val;

                    val = c.getString(c.getColumnIndex("EndDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.EndDate = val;

                    // Location lands in LocationId without the "null" test; rows from
                    // CreateProjectTree always hold the text "null" here.
                    item.LocationId = c.getString(c.getColumnIndex("Location"));

                    val = c.getString(c.getColumnIndex("ParentProjectRowId"));
                    // A parent of 0 marks a top-level project for rows written by CreateAll, which
                    // stores "0" when the parent is null.
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ParentProjectRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("ProjectCodeRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ProjectCodeRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("ManagerRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ManagerRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("FinishedDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.FinishedDate = val;

                    // The item is added only after all columns are mapped, so a row that throws
                    // midway is not in the list.
                    list.add(item);

                } while (c.moveToNext());
            }

        } catch (Exception ex) {
            // Any exception is printed and not rethrown; the caller gets the rows mapped so far
            // and cannot tell the list is short.
            ex.printStackTrace();
        } finally {
            // The finally block closes the cursor on both the normal and the exception path.
            c.close();
        }

        c.close();
        return list;
    }

    /**
     * Same mapping as SelectAll, filtered on ProjectStatus and with no ORDER BY, so row order is
     * whatever SQLite returns. For example, status "2" returns projects whose stored status is
     * "2", and "-1" returns all projects. A null status throws NullPointerException before any
     * query runs.
     */
    public List<Project> SelectByStatus(String status) {

        List<Project> list = new ArrayList<>();

        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor c;

        // "-1" is the all-statuses sentinel and is compared as text, so "-01" is not treated as
        // the sentinel and is used as a real filter.
        if (status.equals("-1")) {
            c = db.rawQuery("SELECT * from Project", new String[]{});
        } else {
            // The status is bound as a parameter rather than joined into the SQL text.
            c = db.rawQuery("SELECT * from Project WHERE ProjectStatus=?", new String[]{status});
        }

        try {

            if (c.moveToFirst()) {
                do {

                    // The column-by-column mapping is the same in all five readers; a change to
                    // one column must be made in each of them.
                    Project item = new Project();
                    String val = null;
                    val = c.getString(c.getColumnIndex("RowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.RowId = Long.valueOf(val);

                    item.ProjectId = c.getString(c.getColumnIndex("ProjectId"));
                    item.ProjectName = c.getString(c.getColumnIndex("ProjectName"));
                    val = c.getString(c.getColumnIndex("ProjectStatus"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.Status = Integer.valueOf(val);

                    item.StatusName = c.getString(c.getColumnIndex("StatusName"));

                    val = c.getString(c.getColumnIndex("Editable"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.Editable = Boolean.valueOf(val);

                    val = c.getString(c.getColumnIndex("TargetHours"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.TargetHours = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("TargetCosts"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.TargetCosts = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("PercentOfCompleted"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.PercentOfCompleted = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("PercentOfParent"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.PercentOfParent = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("StartDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.StartDate = val;

                    val = c.getString(c.getColumnIndex("EndDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.EndDate = val;

                    item.LocationId = c.getString(c.getColumnIndex("Location"));

                    val = c.getString(c.getColumnIndex("ParentProjectRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ParentProjectRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("ProjectCodeRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ProjectCodeRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("ManagerRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ManagerRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("FinishedDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.FinishedDate = val;

                    list.add(item);

                } while (c.moveToNext());
            }

        } catch (Exception ex) {
            // As in SelectAll, a failure is printed and the rows read so far are returned.
            ex.printStackTrace();
        } finally {
            c.close();
        }

        c.close();
        return list;
    }

    /**
     * Returns the project whose RowId matches, or null when no row matches. Only the first row of
     * the result is read.
     */
    public Project SelectByRowId(String rowId) {

        SQLiteDatabase db = dao.getReadableDatabase();
        // rowId is already a String; String.valueOf only changes a null argument, which becomes
        // the text "null" and is bound as that.
        Cursor c = db.rawQuery("SELECT * from Project WHERE RowId=?", new String[]{String.valueOf(rowId)});

        Project item = null;
        try {
            if (c.moveToFirst()) {

                // The item is created only after moveToFirst succeeds, so null means no match. If
                // a column throws after this point, the partly filled item is still returned.
                item = new Project();
                String val = null;
                val = c.getString(c.getColumnIndex("RowId"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.RowId = Long.valueOf(val);

                item.ProjectId = c.getString(c.getColumnIndex("ProjectId"));
                item.ProjectName = c.getString(c.getColumnIndex("ProjectName"));
                val = c.getString(c.getColumnIndex("ProjectStatus"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.Status = Integer.valueOf(val);

                item.StatusName = c.getString(c.getColumnIndex("StatusName"));

                val = c.getString(c.getColumnIndex("Editable"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.Editable = Boolean.valueOf(val);

                val = c.getString(c.getColumnIndex("TargetHours"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.TargetHours = Double.valueOf(val);

                val = c.getString(c.getColumnIndex("TargetCosts"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.TargetCosts = Double.valueOf(val);

                val = c.getString(c.getColumnIndex("PercentOfCompleted"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.PercentOfCompleted = Double.valueOf(val);

                val = c.getString(c.getColumnIndex("PercentOfParent"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.PercentOfParent = Double.valueOf(val);

                val = c.getString(c.getColumnIndex("StartDate"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.StartDate = val;

                val = c.getString(c.getColumnIndex("EndDate"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.EndDate = val;

                item.LocationId = c.getString(c.getColumnIndex("Location"));

                val = c.getString(c.getColumnIndex("ParentProjectRowId"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.ParentProjectRowId = Long.valueOf(val);

                val = c.getString(c.getColumnIndex("ProjectCodeRowId"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.ProjectCodeRowId = Long.valueOf(val);

                val = c.getString(c.getColumnIndex("ManagerRowId"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.ManagerRowId = Long.valueOf(val);

                val = c.getString(c.getColumnIndex("FinishedDate"));
                if (!val.isEmpty() && !val.equals("null"))
                    item.FinishedDate = val;

            }
        } catch (Exception ex) {
            // The exception is printed and swallowed, so a parse failure shows up as missing
            // fields rather than as an error.
            ex.printStackTrace();
        } finally {
            c.close();
        }

        c.close();
        return item;
    }

    /**
     * Returns the direct children of one parent, ordered by RowId. For example, "0" returns the
     * top-level rows written by CreateAll.
     */
    public List<Project> SelectByParentProjectRowId(String parentProjectRowId) {

        List<Project> list = new ArrayList<>();

        SQLiteDatabase db = dao.getReadableDatabase();
        // Only one level is returned; grandchildren need another call with each child's RowId.
        Cursor c = db.rawQuery("SELECT * from Project WHERE ParentProjectRowId=? ORDER BY RowId", new String[]{String.valueOf(parentProjectRowId)});

        try {

            if (c.moveToFirst()) {
                do {

                    Project item = new Project();
                    String val = null;
                    val = c.getString(c.getColumnIndex("RowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.RowId = Long.valueOf(val);

                    item.ProjectId = c.getString(c.getColumnIndex("ProjectId"));
                    item.ProjectName = c.getString(c.getColumnIndex("ProjectName"));
                    val = c.getString(c.getColumnIndex("ProjectStatus"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.Status = Integer.valueOf(val);

                    item.StatusName = c.getString(c.getColumnIndex("StatusName"));

                    val = c.getString(c.getColumnIndex("Editable"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.Editable = Boolean.valueOf(val);

                    val = c.getString(c.getColumnIndex("TargetHours"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.TargetHours = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("TargetCosts"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.TargetCosts = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("PercentOfCompleted"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.PercentOfCompleted = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("PercentOfParent"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.PercentOfParent = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("StartDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.StartDate = val;

                    val = c.getString(c.getColumnIndex("EndDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.EndDate = val;

                    item.LocationId = c.getString(c.getColumnIndex("Location"));

                    val = c.getString(c.getColumnIndex("ParentProjectRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ParentProjectRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("ProjectCodeRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ProjectCodeRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("ManagerRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ManagerRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("FinishedDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.FinishedDate = val;

                    list.add(item);

                } while (c.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            c.close();
        }

        c.close();
        return list;
    }

    /**
     * Overload that adds a status filter; status "-1" drops the status condition, giving the same
     * result as the one-argument version.
     */
    public List<Project> SelectByParentProjectRowId(String parentProjectRowId, String status) {

        List<Project> list = new ArrayList<>();

        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor c;

        if (status.equals("-1")) {
            c = db.rawQuery("SELECT * from Project WHERE ParentProjectRowId=? ORDER BY RowId", new String[]{String.valueOf(parentProjectRowId)});
        } else {
            // Parameters are bound in the order of the placeholders: the parent first, then the
            // status.
            c = db.rawQuery("SELECT * from Project WHERE ParentProjectRowId=? AND ProjectStatus=? ORDER BY RowId", new String[]{String.valueOf(parentProjectRowId), status});
        }

        try {

            if (c.moveToFirst()) {
                do {

                    Project item = new Project();
                    String val = null;
                    val = c.getString(c.getColumnIndex("RowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.RowId = Long.valueOf(val);

                    item.ProjectId = c.getString(c.getColumnIndex("ProjectId"));
                    item.ProjectName = c.getString(c.getColumnIndex("ProjectName"));
                    val = c.getString(c.getColumnIndex("ProjectStatus"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.Status = Integer.valueOf(val);

                    item.StatusName = c.getString(c.getColumnIndex("StatusName"));

                    val = c.getString(c.getColumnIndex("Editable"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.Editable = Boolean.valueOf(val);

                    val = c.getString(c.getColumnIndex("TargetHours"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.TargetHours = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("TargetCosts"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.TargetCosts = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("PercentOfCompleted"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.PercentOfCompleted = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("PercentOfParent"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.PercentOfParent = Double.valueOf(val);

                    val = c.getString(c.getColumnIndex("StartDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.StartDate = val;

                    val = c.getString(c.getColumnIndex("EndDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.EndDate = val;

                    item.LocationId = c.getString(c.getColumnIndex("Location"));

                    val = c.getString(c.getColumnIndex("ParentProjectRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ParentProjectRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("ProjectCodeRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ProjectCodeRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("ManagerRowId"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.ManagerRowId = Long.valueOf(val);

                    val = c.getString(c.getColumnIndex("FinishedDate"));
                    if (!val.isEmpty() && !val.equals("null"))
                        item.FinishedDate = val;

                    // Rows are collected in RowId order because of the ORDER BY in both query
                    // forms.
                    list.add(item);

                } while (c.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            c.close();
        }

        c.close();
        return list;
    }

    /**
     * Returns the live cursor ordered by ProjectId as text; the caller owns it and must close it,
     * since nothing here does.
     */
    public Cursor Select() {
        SQLiteDatabase db = dao.getReadableDatabase();
        return db.rawQuery("SELECT * from Project ORDER BY ProjectId", new String[]{});
    }

    /**
     * Inserts or overwrites one project from all its fields. String.valueOf turns a null field
     * into "null", which the readers treat as unset for parsed columns, but ProjectId, ProjectName
     * and Location come back as the text "null".
     */
    public void Create(Project item) {

        SQLiteDatabase db = dao.getWritableDatabase();

        try {
            // A replace is kept only if setTransactionSuccessful is reached; an exception skips it
            // and endTransaction rolls the write back.
            db.beginTransaction();
            ContentValues session_values = new ContentValues();
            session_values.put("RowId", String.valueOf(item.RowId));
            session_values.put("ProjectId", String.valueOf(item.ProjectId));
            session_values.put("ProjectName", String.valueOf(item.ProjectName));
            session_values.put("ProjectStatus", String.valueOf(item.Status));
            session_values.put("Editable", String.valueOf(item.Editable));
            session_values.put("TargetHours", String.valueOf(item.TargetHours));
            session_values.put("TargetCosts", String.valueOf(item.TargetCosts));
            session_values.put("PercentOfCompleted", String.valueOf(item.PercentOfCompleted));
            session_values.put("PercentOfParent", String.valueOf(item.PercentOfParent));
            session_values.put("StartDate", String.valueOf(item.StartDate));
            session_values.put("EndDate", String.valueOf(item.EndDate));
            session_values.put("Location", String.valueOf(item.LocationId));
            session_values.put("ParentProjectRowId", String.valueOf(item.ParentProjectRowId));
            session_values.put("ProjectCodeRowId", String.valueOf(item.ProjectCodeRowId));
            session_values.put("ManagerRowId", String.valueOf(item.ManagerRowId));
            session_values.put("FinishedDate", String.valueOf(item.FinishedDate));
            // replace is SQLite's INSERT OR REPLACE: a row that conflicts with an existing one on
            // a unique key is deleted and the new one is inserted. Columns not listed, such as
            // StatusName, then take their defaults instead of keeping old values.
            db.replace("Project", null, session_values);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Failures are printed and not rethrown, so the caller cannot tell whether the row was
            // stored.
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Same mapping for a list, written in one transaction, so the batch is all or nothing. A
     * failed row rolls back every earlier row, and the error is only printed. An empty list
     * commits an empty transaction.
     */
    public void Create(List<Project> items) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (Project item : items) {

                ContentValues session_values = new ContentValues();
                session_values.put("RowId", String.valueOf(item.RowId));
                session_values.put("ProjectId", String.valueOf(item.ProjectId));
                session_values.put("ProjectName", String.valueOf(item.ProjectName));
                session_values.put("ProjectStatus", String.valueOf(item.Status));
                session_values.put("Editable", String.valueOf(item.Editable));
                session_values.put("TargetHours", String.valueOf(item.TargetHours));
                session_values.put("TargetCosts", String.valueOf(item.TargetCosts));
                session_values.put("PercentOfCompleted", String.valueOf(item.PercentOfCompleted));
                session_values.put("PercentOfParent", String.valueOf(item.PercentOfParent));
                session_values.put("StartDate", String.valueOf(item.StartDate));
                session_values.put("EndDate", String.valueOf(item.EndDate));
                session_values.put("Location", String.valueOf(item.LocationId));
                session_values.put("ParentProjectRowId", String.valueOf(item.ParentProjectRowId));
                session_values.put("ProjectCodeRowId", String.valueOf(item.ProjectCodeRowId));
                session_values.put("ManagerRowId", String.valueOf(item.ManagerRowId));
                session_values.put("FinishedDate", String.valueOf(item.FinishedDate));
                // Within one list, a later item that conflicts with an earlier one on a unique key
                // replaces it, so the last one wins.
                db.replace("Project", null, session_values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Stores API tree nodes, taking only id, projectId, text, type, statusId and parent. Every
     * other column gets the literal text "null", which the readers treat as unset, and Editable is
     * always "true".
     */
    public void CreateProjectTree(List<GetProjects.mProject> items) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (GetProjects.mProject item : items) {

                ContentValues session_values = new ContentValues();
                session_values.put("RowId", String.valueOf(item.id));
                session_values.put("ProjectId", String.valueOf(item.projectId));
                session_values.put("ProjectName", String.valueOf(item.text));
                // A node of type "Company" gets status "1" whatever its statusId, and other nodes
                // keep their statusId. For example, type "Company" with statusId 3 stores "1". A
                // null type throws NullPointerException and rolls back the batch.
                session_values.put("ProjectStatus", String.valueOf(item.type.equals("Company") ? "1" : item.statusId));
                session_values.put("Editable", String.valueOf(true));
                // These are literal texts, not SQL NULL, and the readers rely on that: a SQL NULL
                // would reach isEmpty as a null reference.
                session_values.put("TargetHours", "null");
                session_values.put("TargetCosts", "null");
                session_values.put("PercentOfCompleted", "null");
                session_values.put("PercentOfParent", "null");
                session_values.put("StartDate", "null");
                session_values.put("EndDate", "null");
                session_values.put("Location", "null");
                // The parent is stored as given; a null parent becomes the text "null", which the
                // readers leave unset.
                session_values.put("ParentProjectRowId", String.valueOf(item.parent));
                session_values.put("ProjectCodeRowId", "null");
                session_values.put("ManagerRowId", "null");
                session_values.put("FinishedDate", "null");
                db.replace("Project", null, session_values);
            }

            // An exception skips this line, so endTransaction rolls back every row of the batch.
            // The exception is passed on to the caller.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Stores sync projects whose field names differ from the columns: PercentOfCompletion maps to
     * PercentOfCompleted, LocationRowId to Location, and BaseProjectCodeRowId to ProjectCodeRowId.
     * Editable is always "true".
     */
    public void CreateAll(List<ProjectNew.Project> items) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ProjectNew.Project item : items) {

                ContentValues session_values = new ContentValues();
                session_values.put("RowId", String.valueOf(item.RowId));
                session_values.put("ProjectId", String.valueOf(item.ProjectId));
                session_values.put("ProjectName", String.valueOf(item.ProjectName));
                session_values.put("ProjectStatus", String.valueOf(item.ProjectStatus));
                session_values.put("Editable", String.valueOf(true));
                session_values.put("TargetHours", String.valueOf(item.TargetHours));
                session_values.put("TargetCosts", String.valueOf(item.TargetCosts));
                session_values.put("PercentOfCompleted", String.valueOf(item.PercentOfCompletion));
                session_values.put("PercentOfParent", String.valueOf(item.PercentOfParent));
                session_values.put("StartDate", String.valueOf(item.StartDate));
                session_values.put("EndDate", String.valueOf(item.EndDate));
                session_values.put("Location", String.valueOf(item.LocationRowId));
                // A null parent is stored as "0", so top-level projects can be found with
                // SelectByParentProjectRowId("0"). For example, a null parent stores "0" and a
                // parent of 17 stores "17".
                session_values.put("ParentProjectRowId", String.valueOf(item.ParentProjectRowId == null ? "0" : item.ParentProjectRowId));
                session_values.put("ProjectCodeRowId", String.valueOf(item.BaseProjectCodeRowId));
                session_values.put("ManagerRowId", String.valueOf(item.ManagerRowId));
                session_values.put("FinishedDate", String.valueOf(item.FinishedDate));
                db.replace("Project", null, session_values);
            }

            // Any exception rolls back the whole batch and is not rethrown.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the row with that RowId and returns how many rows were removed, 0 when none match.
     * Unlike the other writers, it uses no explicit transaction and leaves the database open.
     */
    public int DeleteByRowId(String rowId) {
        SQLiteDatabase db = dao.getWritableDatabase();
        return db.delete("Project", "RowId=?", new String[]{String.valueOf(rowId)});
    }

    /**
     * Removes every row of Project, because a null where clause matches all rows; the number
     * removed is not returned.
     */
    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("Project", null, null);
        db.close();
    }

}
