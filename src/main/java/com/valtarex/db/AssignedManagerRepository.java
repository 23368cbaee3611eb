/*
 * Stores and reads manager assignments in the AssignedManager table, where each row is tied to a
 * view through its ViewId column. CreateAll writes a whole list in one transaction and takes
 * ViewId from the project, production or task row id, depending on the view name. SelectByView,
 * Count and both DeleteByViewId overloads then find or remove rows by that same ViewId. Fields are
 * written as text through String.valueOf, so a null field is stored as the word "null", and
 * SelectAll skips that word when it parses numbers and the flag. Methods that return a Cursor
 * leave closing it to the caller.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Manager;

import java.util.ArrayList;
import java.util.List;

public class AssignedManagerRepository {
    /**
     * Helper that hands out readable and writable database handles; every method asks it for a
     * fresh handle instead of keeping one.
     */
    DatabaseHelper dao;

    public AssignedManagerRepository(DatabaseHelper dao) {
        this.dao = dao;
    }


    /**
     * Copies every row into a Manager object. RowId, ManagerRowId and Inheritance are set only
     * when the stored text is neither empty nor "null"; otherwise those fields are left as the new
     * object has them.
     */
    public List<Manager> SelectAll() {
        List<Manager> list = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from AssignedManager", new String[]{});

        if (cursor.moveToFirst()) {
            do {
                Manager manager = new Manager();

                String rowId = cursor.getString(cursor.getColumnIndex("RowId"));
                if (!rowId.isEmpty() && !rowId.equals("null"))
                    manager.RowId = Long.valueOf(rowId);
                String managerRowId = cursor.getString(cursor.getColumnIndex("ManagerRowId"));
                if (!managerRowId.isEmpty() && !managerRowId.equals("null"))
                    manager.ManagerRowId = Long.valueOf(managerRowId);
                manager.FullName = cursor.getString(cursor.getColumnIndex("FullName"));
                manager.ItemId = cursor.getString(cursor.getColumnIndex("ItemId"));
                String inheritanceString = cursor.getString(cursor.getColumnIndex("Inheritance"));
                // Boolean.valueOf gives true only for "true" in any letter case, so any other
                // stored text yields false.
                if (!inheritanceString.isEmpty() && !inheritanceString.equals("null"))
                    manager.Inheritance = Boolean.valueOf(inheritanceString);
                list.add(manager);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public Cursor Select() {
        SQLiteDatabase db = dao.getReadableDatabase();
        return db.rawQuery("SELECT * from AssignedManager", new String[]{});
    }

    public Cursor SelectByView(String viewId) {
        String whereClause = "ViewId=?";
        String[] whereArgs = new String[]{String.valueOf(viewId)};
        SQLiteDatabase db = dao.getReadableDatabase();
        // Rows come back sorted by the Inheritance column, and the caller must close the returned
        // cursor.
        return db.rawQuery("SELECT * from AssignedManager WHERE " + whereClause + " ORDER BY Inheritance", whereArgs);
    }

    public Cursor Select(String mgrName) {
        SQLiteDatabase db = dao.getReadableDatabase();
        // The search text is bound as an argument instead of being spliced into the SQL
        String whereClause = "FullName LIKE ?";
        // The text is wrapped in % signs, so it matches anywhere in FullName; a % or _ inside
        // mgrName also acts as a wildcard.
        return db.rawQuery("SELECT * from AssignedManager WHERE " + whereClause, new String[]{"%" + mgrName + "%"});
    }

    public int Count(String viewId) {
        String query = "SELECT COUNT(*) from AssignedManager WHERE ViewId=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(viewId)});
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when no row has
        // this ViewId and the count is 0.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public void CreateAll(List<Manager> list, String viewName) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (Manager manager : list) {

                ContentValues values = new ContentValues();
                // The view name picks which parent id becomes ViewId: "Project" uses ProjectRowId,
                // "Production" uses ProductionRowId, and any other name falls back to TaskRowId.
                // For example, a list saved under "Production" stores each manager's
                // ProductionRowId as ViewId.
                if (viewName.equals("Project"))
                    values.put("ViewId", String.valueOf(manager.ProjectRowId));
                else if (viewName.equals("Production"))
                    values.put("ViewId", String.valueOf(manager.ProductionRowId));
                else
                    values.put("ViewId", String.valueOf(manager.TaskRowId));
                values.put("RowId", String.valueOf(manager.RowId));
                values.put("ManagerRowId", String.valueOf(manager.ManagerRowId));
                values.put("FullName", String.valueOf(manager.FullName));
                values.put("ItemId", String.valueOf(manager.ItemId));
                values.put("Inheritance", String.valueOf(manager.Inheritance));
                db.insert("AssignedManager", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is rethrown after finally ends the transaction; because
            // setTransactionSuccessful was not reached, every insert from this call is rolled
            // back.
            throw e;
        } finally {
            db.endTransaction();
            // This closes the helper's database; later calls get a handle again through
            // getReadableDatabase or getWritableDatabase.
            db.close();
        }
    }

    public int DeleteByViewId(List<String> viewIds) {
        String DeleteWhereIn = "";
        List<String> whereArgs = new ArrayList<>();
        for (String ids : viewIds) {
            DeleteWhereIn += "?,";
            whereArgs.add(String.valueOf(ids));
        }
        // One placeholder is built per id and the ids are bound separately; for ids "7" and "9"
        // the clause becomes ViewId IN (?,?) with those two arguments. An empty list becomes IN
        // ('-1') with no arguments, so only rows whose ViewId is -1 would match. The returned
        // value is the number of rows deleted.
        if (DeleteWhereIn.equals(""))
            DeleteWhereIn = "'-1'";
        else
            DeleteWhereIn = DeleteWhereIn.substring(0, DeleteWhereIn.length() - 1);
        String whereClause = "ViewId IN (" + DeleteWhereIn + ")";
        SQLiteDatabase db = dao.getWritableDatabase();
        return db.delete("AssignedManager", whereClause, whereArgs.toArray(new String[0]));
    }

    public int DeleteByViewId(String viewId) {
        String whereClause = "ViewId=?";
        String[] whereArgs = new String[]{String.valueOf(viewId)};
        SQLiteDatabase db = dao.getWritableDatabase();
        return db.delete("AssignedManager", whereClause, whereArgs);
    }

    /**
     * A null where clause removes every row in the table, and then the database is closed.
     */
    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("AssignedManager", null, null);
        db.close(); // Closing database connection
    }


}
