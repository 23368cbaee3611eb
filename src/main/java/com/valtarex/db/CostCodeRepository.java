/*
 * Holds cost codes in the CostCode table: a list is inserted in one transaction, all rows are read
 * back, and the table can be cleared. RowId goes through String.valueOf on write, so a null
 * becomes the text "null", which SelectAll skips. Name and Description are stored and read as they
 * are.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.CostCode;

import java.util.ArrayList;
import java.util.List;

public class CostCodeRepository {

//region Properties

    DatabaseHelper dao;

//endregion

//region Constructor

    public CostCodeRepository(DatabaseHelper dao) {
        // The helper is kept and asked for a database handle on each call.
        this.dao = dao;
    }

//endregion

//region Public Methods

    public List<CostCode> SelectAll() {
        List<CostCode> list = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from CostCode", new String[]{});

        if (cursor.moveToFirst()) {
            do {
                CostCode costCode = new CostCode();
                String rowId = cursor.getString(cursor.getColumnIndex("RowId"));
                // RowId is parsed only when the text is neither empty nor "null", so a code saved
                // without a RowId comes back with that field unset.
                if (!rowId.isEmpty() && !rowId.equals("null"))
                    costCode.RowId = Long.valueOf(rowId);
                costCode.Name = cursor.getString(cursor.getColumnIndex("Name"));
                costCode.Description = cursor.getString(cursor.getColumnIndex("Description"));
                list.add(costCode);
            }
            while (cursor.moveToNext());

        }
        cursor.close();
        return list;
    }

    public void Create(List<CostCode> list) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (CostCode costCode : list) {

                ContentValues values = new ContentValues();
                values.put("RowId", String.valueOf(costCode.RowId));
                values.put("Name", costCode.Name);
                values.put("Description", costCode.Description);
                db.insert("CostCode", null, values);

            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The rethrow happens after finally ends the unsuccessful transaction, so a failing
            // insert leaves none of the list stored.
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Empties the table and then closes the database; the next call gets a handle again through
     * the helper.
     */
    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("CostCode", null, null);
        db.close(); // Closing database connection
    }

//endregion

}
