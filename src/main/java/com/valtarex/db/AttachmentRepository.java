/*
 * Keeps file attachments in the Attachment table, each linked to a parent record through TableName
 * and TableRowId. The four select methods share one row-to-object mapping and differ only in their
 * filter: all rows, by TableRowId, by RowId, or by negative RowId. SelectCreated and
 * getCreatedCount both work on rows with a negative RowId, and getNewRowId reads that same
 * negative range. The list inserts always store IsLocal as false, Update sets it to true, and the
 * single insert keeps the object's own flag. Fields are written as text, so a null becomes the
 * word "null", which the readers skip.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Attachment;
import com.valtarex.sync.ProjectNew;

import java.util.ArrayList;
import java.util.List;

public class AttachmentRepository {

    /**
     * Source of database handles; each method asks it for one rather than holding a connection.
     */
    DatabaseHelper dao;

    public AttachmentRepository(DatabaseHelper dao) {
        this.dao = dao;
    }

    /**
     * Maps each row to an Attachment. A column is copied only when its text is neither empty nor
     * "null", so a field the inserts wrote from a null is left unset on the object instead of
     * holding that word.
     */
    public List<Attachment> SelectAll() {
        List<Attachment> list = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from Attachment", new String[]{});

        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();
                // Columns are looked up by name, so the mapping does not depend on the order of
                // columns in the table.
                String rowIdCol = cursor.getString(cursor.getColumnIndex("RowId"));
                if (!rowIdCol.isEmpty() && !rowIdCol.equals("null"))
                    attachment.rowId = Long.valueOf(rowIdCol);
                String fileNameCol = cursor.getString(cursor.getColumnIndex("FileName"));
                if (!fileNameCol.isEmpty() && !fileNameCol.equals("null"))
                    attachment.fileName = fileNameCol;
                String extensionCol = cursor.getString(cursor.getColumnIndex("Extension"));
                if (!extensionCol.isEmpty() && !extensionCol.equals("null"))
                    attachment.extension = extensionCol;
                String rowDescriptionCol = cursor.getString(cursor.getColumnIndex("RowDescription"));
                if (!rowDescriptionCol.isEmpty() && !rowDescriptionCol.equals("null"))
                    attachment.rowDescription = rowDescriptionCol;
                String modifiedDateCol = cursor.getString(cursor.getColumnIndex("ModifiedDate"));
                if (!modifiedDateCol.isEmpty() && !modifiedDateCol.equals("null"))
                    attachment.modifiedDate = modifiedDateCol;
                String tableNameCol = cursor.getString(cursor.getColumnIndex("TableName"));
                if (!tableNameCol.isEmpty() && !tableNameCol.equals("null"))
                    attachment.tableName = tableNameCol;
                String tableRowIdCol = cursor.getString(cursor.getColumnIndex("TableRowId"));
                if (!tableRowIdCol.isEmpty() && !tableRowIdCol.equals("null"))
                    attachment.tableRowId = Long.valueOf(tableRowIdCol);
                String isLocalCol = cursor.getString(cursor.getColumnIndex("IsLocal"));
                // Boolean.valueOf returns true only for "true", ignoring case; "false" and any
                // other text give false.
                if (!isLocalCol.isEmpty() && !isLocalCol.equals("null"))
                    attachment.isLocal = Boolean.valueOf(isLocalCol);
                list.add(attachment);
            }
            while (cursor.moveToNext());

        }
        cursor.close();
        return list;
    }

    /**
     * Uses the same mapping as SelectAll but keeps only rows whose TableRowId equals the given id.
     * TableName is not checked, so attachments of different parent tables that share this id all
     * match.
     */
    public List<Attachment> SelectByProjectId(String projectId) {
        List<Attachment> list = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from Attachment WHERE TableRowId=?", new String[]{projectId});

        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();
                String rowIdCol = cursor.getString(cursor.getColumnIndex("RowId"));
                if (!rowIdCol.isEmpty() && !rowIdCol.equals("null"))
                    attachment.rowId = Long.valueOf(rowIdCol);
                String fileNameCol = cursor.getString(cursor.getColumnIndex("FileName"));
                if (!fileNameCol.isEmpty() && !fileNameCol.equals("null"))
                    attachment.fileName = fileNameCol;
                String extensionCol = cursor.getString(cursor.getColumnIndex("Extension"));
                if (!extensionCol.isEmpty() && !extensionCol.equals("null"))
                    attachment.extension = extensionCol;
                String rowDescriptionCol = cursor.getString(cursor.getColumnIndex("RowDescription"));
                if (!rowDescriptionCol.isEmpty() && !rowDescriptionCol.equals("null"))
                    attachment.rowDescription = rowDescriptionCol;
                String modifiedDateCol = cursor.getString(cursor.getColumnIndex("ModifiedDate"));
                if (!modifiedDateCol.isEmpty() && !modifiedDateCol.equals("null"))
                    attachment.modifiedDate = modifiedDateCol;
                String tableNameCol = cursor.getString(cursor.getColumnIndex("TableName"));
                if (!tableNameCol.isEmpty() && !tableNameCol.equals("null"))
                    attachment.tableName = tableNameCol;
                String tableRowIdCol = cursor.getString(cursor.getColumnIndex("TableRowId"));
                if (!tableRowIdCol.isEmpty() && !tableRowIdCol.equals("null"))
                    attachment.tableRowId = Long.valueOf(tableRowIdCol);
                String isLocalCol = cursor.getString(cursor.getColumnIndex("IsLocal"));
                if (!isLocalCol.isEmpty() && !isLocalCol.equals("null"))
                    attachment.isLocal = Boolean.valueOf(isLocalCol);
                list.add(attachment);

            }
            while (cursor.moveToNext());

        }
        cursor.close();
        return list;
    }

    /**
     * Uses the same mapping but filters on RowId; the list has one entry per matching row and is
     * empty when none match.
     */
    public List<Attachment> SelectByRowId(String rowId) {
        List<Attachment> list = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from Attachment WHERE RowId=?", new String[]{rowId});

        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();
                String rowIdCol = cursor.getString(cursor.getColumnIndex("RowId"));
                if (!rowIdCol.isEmpty() && !rowIdCol.equals("null"))
                    attachment.rowId = Long.valueOf(rowIdCol);
                String fileNameCol = cursor.getString(cursor.getColumnIndex("FileName"));
                if (!fileNameCol.isEmpty() && !fileNameCol.equals("null"))
                    attachment.fileName = fileNameCol;
                String extensionCol = cursor.getString(cursor.getColumnIndex("Extension"));
                if (!extensionCol.isEmpty() && !extensionCol.equals("null"))
                    attachment.extension = extensionCol;
                String rowDescriptionCol = cursor.getString(cursor.getColumnIndex("RowDescription"));
                if (!rowDescriptionCol.isEmpty() && !rowDescriptionCol.equals("null"))
                    attachment.rowDescription = rowDescriptionCol;
                String modifiedDateCol = cursor.getString(cursor.getColumnIndex("ModifiedDate"));
                if (!modifiedDateCol.isEmpty() && !modifiedDateCol.equals("null"))
                    attachment.modifiedDate = modifiedDateCol;
                String tableNameCol = cursor.getString(cursor.getColumnIndex("TableName"));
                if (!tableNameCol.isEmpty() && !tableNameCol.equals("null"))
                    attachment.tableName = tableNameCol;
                String tableRowIdCol = cursor.getString(cursor.getColumnIndex("TableRowId"));
                if (!tableRowIdCol.isEmpty() && !tableRowIdCol.equals("null"))
                    attachment.tableRowId = Long.valueOf(tableRowIdCol);
                String isLocalCol = cursor.getString(cursor.getColumnIndex("IsLocal"));
                if (!isLocalCol.isEmpty() && !isLocalCol.equals("null"))
                    attachment.isLocal = Boolean.valueOf(isLocalCol);
                list.add(attachment);
            }
            while (cursor.moveToNext());

        }
        cursor.close();
        return list;
    }

    /**
     * Uses the same mapping for rows with a negative RowId, which is the same set that
     * getCreatedCount counts.
     */
    public List<Attachment> SelectCreated() {
        List<Attachment> list = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from Attachment WHERE RowId<?", new String[]{String.valueOf(0)});

        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();
                String rowIdCol = cursor.getString(cursor.getColumnIndex("RowId"));
                if (!rowIdCol.isEmpty() && !rowIdCol.equals("null"))
                    attachment.rowId = Long.valueOf(rowIdCol);
                String fileNameCol = cursor.getString(cursor.getColumnIndex("FileName"));
                if (!fileNameCol.isEmpty() && !fileNameCol.equals("null"))
                    attachment.fileName = fileNameCol;
                String extensionCol = cursor.getString(cursor.getColumnIndex("Extension"));
                if (!extensionCol.isEmpty() && !extensionCol.equals("null"))
                    attachment.extension = extensionCol;
                String rowDescriptionCol = cursor.getString(cursor.getColumnIndex("RowDescription"));
                if (!rowDescriptionCol.isEmpty() && !rowDescriptionCol.equals("null"))
                    attachment.rowDescription = rowDescriptionCol;
                String modifiedDateCol = cursor.getString(cursor.getColumnIndex("ModifiedDate"));
                if (!modifiedDateCol.isEmpty() && !modifiedDateCol.equals("null"))
                    attachment.modifiedDate = modifiedDateCol;
                String tableNameCol = cursor.getString(cursor.getColumnIndex("TableName"));
                if (!tableNameCol.isEmpty() && !tableNameCol.equals("null"))
                    attachment.tableName = tableNameCol;
                String tableRowIdCol = cursor.getString(cursor.getColumnIndex("TableRowId"));
                if (!tableRowIdCol.isEmpty() && !tableRowIdCol.equals("null"))
                    attachment.tableRowId = Long.valueOf(tableRowIdCol);
                String isLocalCol = cursor.getString(cursor.getColumnIndex("IsLocal"));
                if (!isLocalCol.isEmpty() && !isLocalCol.equals("null"))
                    attachment.isLocal = Boolean.valueOf(isLocalCol);
                list.add(attachment);
            }
            while (cursor.moveToNext());

        }
        cursor.close();
        return list;
    }

    public long getNewRowId() {
        // Each row contributes its RowId when that is negative and -1 otherwise, and max keeps the
        // largest. With only rows -3 and -7 the result is -3, but any row with RowId 0 or more
        // contributes -1, which then wins. An empty table makes max return NULL, so the -1 set
        // below is kept.
        String selectQuery = "SELECT max(case when RowId < 0 "
                + "then RowId else -1 end) from Attachment";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{});
        long rowId = -1;
        // The isNull check covers the empty-table case: getString on a NULL returns null, and
        // Long.valueOf would then fail.
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            rowId = Long.valueOf(cursor.getString(0));
        }
        cursor.close();
        return rowId;
    }

    public int getCreatedCount() {
        String selectQuery = "SELECT COUNT(*) from Attachment WHERE RowId<?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(0)});
        int count = 0;
        // COUNT(*) always returns one row, so the 0 default stays only if the query yields no row
        // at all.
        if (cursor.moveToFirst()) {
            count = Integer.valueOf(cursor.getString(0));
        }
        cursor.close();
        return count;
    }

    /**
     * Inserts one row outside any transaction and leaves the database open; IsLocal is copied from
     * the object, unlike the list inserts.
     */
    public void Create(Attachment attachment) {
        SQLiteDatabase db = dao.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Each field goes through String.valueOf, so a null rowId or tableRowId is stored as the
        // text "null", and the select methods later leave it unset.
        values.put("RowId", String.valueOf(attachment.rowId));
        values.put("FileName", String.valueOf(attachment.fileName));
        values.put("Extension", String.valueOf(attachment.extension));
        values.put("RowDescription", String.valueOf(attachment.rowDescription));
        values.put("ModifiedDate", String.valueOf(attachment.modifiedDate));
        values.put("TableName", String.valueOf(attachment.tableName));
        values.put("TableRowId", String.valueOf(attachment.tableRowId));
        values.put("IsLocal", String.valueOf(attachment.isLocal));
        db.insert("Attachment", null, values);
    }

    /**
     * Inserts the whole list in a single transaction and forces IsLocal to false for every row,
     * whatever each object holds.
     */
    public void Create(List<Attachment> list) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (Attachment attachment : list) {

                ContentValues values = new ContentValues();
                values.put("RowId", String.valueOf(attachment.rowId));
                values.put("FileName", String.valueOf(attachment.fileName));
                values.put("Extension", String.valueOf(attachment.extension));
                values.put("RowDescription", String.valueOf(attachment.rowDescription));
                values.put("ModifiedDate", String.valueOf(attachment.modifiedDate));
                values.put("TableName", String.valueOf(attachment.tableName));
                values.put("TableRowId", String.valueOf(attachment.tableRowId));
                values.put("IsLocal", String.valueOf(false));
                db.insert("Attachment", null, values);
            }
            // This is the last step of the try. If any insert throws, it is skipped,
            // endTransaction rolls the whole batch back, and the exception is swallowed, so the
            // caller returns normally with nothing written.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction is ended in finally.
        } finally {
            db.endTransaction();
            // Closing here means the next call gets a new handle from the helper.
            db.close();
        }
    }

    /**
     * Same transactional batch insert for ProjectNew.Attachment objects, again storing IsLocal as
     * false and swallowing failures after rollback.
     */
    public void CreateAll(List<ProjectNew.Attachment> list) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ProjectNew.Attachment attachment : list) {
                ContentValues values = new ContentValues();
                values.put("RowId", String.valueOf(attachment.RowId));
                values.put("FileName", String.valueOf(attachment.FileName));
                // The extension is chosen in order: Extension if set, otherwise FileExtention,
                // otherwise an empty string. An item with only FileExtention "pdf" is stored with
                // Extension "pdf", and a missing extension becomes empty text rather than "null".
                if (attachment.Extension != null)
                    values.put("Extension", String.valueOf(attachment.Extension));
                else if (attachment.FileExtention != null)
                    values.put("Extension", String.valueOf(attachment.FileExtention));
                else
                    values.put("Extension", "");
                values.put("RowDescription", String.valueOf(attachment.RowDescription));
                values.put("ModifiedDate", String.valueOf(attachment.ModifiedDate));
                values.put("TableName", String.valueOf(attachment.TableName));
                values.put("TableRowId", String.valueOf(attachment.TableRowId));
                values.put("IsLocal", String.valueOf(false));
                db.insert("Attachment", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction is ended in finally.
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Changes only RowDescription and marks the row local by setting IsLocal to true. RowId is
     * rewritten with its own value, so it stays the same. A failure is rolled back and swallowed,
     * as in the list inserts.
     */
    public void Update(long rowId, String description) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("RowId", String.valueOf(rowId));
            values.put("RowDescription", String.valueOf(description));
            values.put("IsLocal", String.valueOf(true));
            // When no row has this RowId, nothing is written, because update never inserts a new
            // row.
            db.update("Attachment", values, "RowId=?", new String[]{String.valueOf(rowId)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction is ended in finally.
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes every attachment whose TableRowId matches, whatever its TableName, and returns how
     * many rows were removed.
     */
    public int DeleteByProjectId(String projectId) {
        String whereClause = "TableRowId=?";
        String[] whereArgs = new String[]{String.valueOf(projectId)};
        SQLiteDatabase db = dao.getWritableDatabase();
        return db.delete("Attachment", whereClause, whereArgs);
    }

    /**
     * Deletes by RowId and returns the number of rows removed, which is 0 when none match.
     */
    public int DeleteByRowId(String rowId) {
        String whereClause = "RowId=?";
        String[] whereArgs = new String[]{String.valueOf(rowId)};
        SQLiteDatabase db = dao.getWritableDatabase();
        return db.delete("Attachment", whereClause, whereArgs);
    }

    /**
     * The null where clause means no filter, so every attachment row is removed before the
     * database is closed.
     */
    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("Attachment", null, null);
        db.close(); // Closing database connection
    }

}
