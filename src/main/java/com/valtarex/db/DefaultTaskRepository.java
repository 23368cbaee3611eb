/*
 * Moves rows of the DefaultTask table between SQLite and DefaultTasks.Task objects through the
 * DatabaseHelper passed in. SelectAll and SelectByRowId copy rows into objects, the Select
 * overloads hand back open cursors, CreateAll writes a whole list inside one transaction, and
 * Delete empties the table. Every value is stored and read as text; the readers skip the literal
 * text null, which String.valueOf produces on the write side for a null field.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.DefaultTasks;

import java.util.ArrayList;
import java.util.List;

public class DefaultTaskRepository
{
    /**
     * Supplies the database handles; CreateAll and Delete close the handle they get, so later
     * calls rely on the helper opening a fresh one.
     */
    DatabaseHelper dao;

    public DefaultTaskRepository(DatabaseHelper context)
    {
        this.dao = context;
    }

    /**
     * Returns every row as a Task, or an empty list when the table is empty; if a row fails to
     * parse, the exception is printed and the rows read before it are returned.
     */
    public List<DefaultTasks.Task> SelectAll()
    {
        List<DefaultTasks.Task> list = new ArrayList<DefaultTasks.Task>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from " + DAO.DefaultTaskTable, new String[]{});
        try {
            if (cursor.moveToFirst()) {
                do {
                    DefaultTasks.Task obj = new DefaultTasks.Task();
                    // getString yields null for an SQL NULL, in which case isEmpty throws and the
                    // catch below ends the loop; the text null, written by CreateAll for a null
                    // field, is skipped instead.
                    String strRowId = cursor.getString(cursor.getColumnIndex(DAO.colRowId));
                    if (!strRowId.isEmpty() && !strRowId.equals("null"))
                        obj.RowId = Long.valueOf(strRowId);

                    obj.CSIRowId = cursor.getString(cursor.getColumnIndex(DAO.colCSIRowId));
                    obj.TaskId = cursor.getString(cursor.getColumnIndex(DAO.colTaskId));
                    obj.TaskName = cursor.getString(cursor.getColumnIndex(DAO.colTaskName));
                    String strTaskStatus = cursor.getString(cursor.getColumnIndex(DAO.colTaskStatus));
                    // Parsed as a decimal integer: text 3 gives 3, while text such as 3.0 throws
                    // NumberFormatException and stops the loop at this row.
                    if (!strTaskStatus.isEmpty() && !strTaskStatus.equals("null"))
                        obj.TaskStatus = Integer.valueOf(strTaskStatus);
                    obj.RowOrder = cursor.getString(cursor.getColumnIndex(DAO.colRowOrder));
                    list.add(obj);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the cursor still open and ordered by RowId; the caller must close it.
     */
    public Cursor Select() {

        SQLiteDatabase db = dao.getReadableDatabase();
        String[] selectionArgs = {};
        return db.rawQuery("SELECT * from " + DAO.DefaultTaskTable + " ORDER BY " + DAO.colRowId, selectionArgs);
    }

    /**
     * searchStr is wrapped as %searchStr% and bound twice, once per LIKE, so ab matches any TaskId
     * or TaskName containing ab; a % or _ inside searchStr acts as a wildcard, and SQLite's LIKE
     * ignores ASCII case by default.
     */
    public Cursor Select(String searchStr) {
        SQLiteDatabase db = dao.getReadableDatabase();
        String condition = DAO.colTaskId + " LIKE ? OR " + DAO.colTaskName + " LIKE ?";
        String pattern = "%" + searchStr + "%";
        return db.rawQuery("SELECT * from " + DAO.DefaultTaskTable + " WHERE " + condition + " ORDER BY " + DAO.colRowId, new String[]{pattern, pattern});
    }

    /**
     * Returns null when no row has this RowId; if several match, each pass builds a new item, so
     * the last row read is the one returned.
     */
    public DefaultTasks.Task SelectByRowId(String rowId)
    {
        DefaultTasks.Task item = null;
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from " + DAO.DefaultTaskTable + " WHERE " + DAO.colRowId + "=?", new String[]{String.valueOf(rowId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    item = new DefaultTasks.Task();
                    String strRowId = cursor.getString(cursor.getColumnIndex(DAO.colRowId));
                    if (!strRowId.isEmpty() && !strRowId.equals("null"))
                        item.RowId = Long.valueOf(strRowId);

                    item.CSIRowId = cursor.getString(cursor.getColumnIndex(DAO.colCSIRowId));
                    item.TaskId = cursor.getString(cursor.getColumnIndex(DAO.colTaskId));
                    item.TaskName = cursor.getString(cursor.getColumnIndex(DAO.colTaskName));
                    String strTaskStatus = cursor.getString(cursor.getColumnIndex(DAO.colTaskStatus));
                    if (!strTaskStatus.isEmpty() && !strTaskStatus.equals("null"))
                        item.TaskStatus = Integer.valueOf(strTaskStatus);
                    item.RowOrder = cursor.getString(cursor.getColumnIndex(DAO.colRowOrder));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        cursor.close();
        return item;
    }

    /**
     * All rows go in one transaction: on any exception the catch swallows it,
     * setTransactionSuccessful is skipped, and endTransaction rolls back every row already written
     * from the list.
     */
    public void CreateAll(List<DefaultTasks.Task> list) {
        SQLiteDatabase database = dao.getWritableDatabase();
        try {
            database.beginTransaction();
            for (DefaultTasks.Task item : list) {
                ContentValues values = new ContentValues();
                // String.valueOf turns a null field into the text null, which the readers above
                // treat as absent for RowId and TaskStatus.
                values.put(DAO.colRowId, String.valueOf(item.RowId));
                values.put(DAO.colCSIRowId, String.valueOf(item.CSIRowId));
                values.put(DAO.colTaskId, String.valueOf(item.TaskId));
                values.put(DAO.colTaskName, String.valueOf(item.TaskName));
                values.put(DAO.colTaskStatus, String.valueOf(item.TaskStatus));
                values.put(DAO.colRowOrder, String.valueOf(item.RowOrder));
                // replace runs INSERT OR REPLACE, so a row clashing on a unique or primary key is
                // deleted and the new one inserted; the literal table name equals
                // DAO.DefaultTaskTable, so renaming that constant does not change this line.
                database.replace("DefaultTask", null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Removes every row, since both the where clause and its arguments are null, then closes the
     * handle.
     */
    public void Delete()
    {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete(DAO.DefaultTaskTable, null, null);
        db.close();
    }
}
