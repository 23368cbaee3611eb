/*
 * Stores and lists Reason rows, each a RowId and ReasonName, through the DatabaseHelper: SelectAll
 * reads them back, Create inserts a list in one transaction, and Delete clears the table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Reason;

import java.util.ArrayList;
import java.util.List;

public class ReasonRepository {

    DatabaseHelper dao;

    public ReasonRepository(DatabaseHelper myDao)
    {
        this.dao = myDao;
    }

    /**
     * Reads RowId from column 0 and ReasonName from column 1 by position, unlike
     * ReaderDataRepository and SiteRepository, which start at column 1; an empty table yields an
     * empty list.
     */
    public List<Reason> SelectAll() {

        List<Reason> list = new ArrayList<Reason>();
        String selectQuery = "SELECT * from Reason";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {});

        if (cursor.moveToFirst()) {
            do {

                Reason entity = new Reason();

                entity.RowId = cursor.getString(0);

                entity.ReasonName = cursor.getString(1);

                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void Create(List<Reason> list)
    {
        SQLiteDatabase db = dao.getWritableDatabase();
        try{
            db.beginTransaction();
            for (Reason entity: list)
            {
                ContentValues contentValues = new ContentValues();

                // RowId and ReasonName are put as they are, without String.valueOf, so a null
                // field is stored as SQL NULL rather than the text "null".
                contentValues.put("RowId",entity.RowId);
                contentValues.put("ReasonName",entity.ReasonName);

                db.insert("Reason", null, contentValues);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            db.endTransaction();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
    }

    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("Reason", null, null);
        db.close();
    }
}
