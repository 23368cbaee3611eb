/*
 * Keeps a local copy of pay-scale records in the PayScale SQLite table, using the DatabaseHelper
 * given to the constructor. SelectAll rebuilds PayScale objects from every row, Create inserts a
 * list in one transaction, and Delete empties the table. Create writes null fields as the text
 * "null", and SelectAll skips that text again when parsing numbers and flags.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.PayScale;

import java.util.ArrayList;
import java.util.List;

public class PayScaleRepository {
    DatabaseHelper dao;;

    public PayScaleRepository(DatabaseHelper dao) {
        this.dao = dao;
    }

    public List<PayScale> SelectAll() {
        List<PayScale> list = new ArrayList<PayScale>();
        Cursor cursor;
        String sql;

        sql = "SELECT * from PayScale";
        cursor = dao.getReadableDatabase().rawQuery(sql, new String[]{});

        // moveToFirst is false for an empty table, so an empty list is returned without entering
        // the loop.
        if (cursor.moveToFirst()) {
            do {
                PayScale obj = new PayScale();
                String value;
                value = cursor.getString(cursor.getColumnIndex("RowId"));
                // A null RowId was saved by Create as the word "null", so this check leaves the
                // field unset instead of letting Long.valueOf throw on it.
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.RowId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("ItemRowId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ItemRowId = Long.valueOf(value);
                }
                // Text columns are copied exactly as stored, so a field Create wrote from null
                // comes back as "null", except Name, which Create stores without String.valueOf.
                obj.Name = cursor.getString(cursor.getColumnIndex("Name"));
                obj.PerWhat = cursor.getString(cursor.getColumnIndex("PerWhat"));
                obj.OverTime = cursor.getString(cursor.getColumnIndex("OverTime"));
                obj.Amount = cursor.getString(cursor.getColumnIndex("Amount"));
                obj.Weekend = cursor.getString(cursor.getColumnIndex("Weekend"));
                obj.Holiday = cursor.getString(cursor.getColumnIndex("Holiday"));
                obj.TotalBenefit = cursor.getString(cursor.getColumnIndex("TotalBenefit"));
                value = cursor.getString(cursor.getColumnIndex("WeekendHolidayOverlap"));
                if (!value.isEmpty() && !value.equals("null")) {
                    // Boolean.valueOf is true only for "true" in any letter case, so a stored "1"
                    // or "yes" reads back as false.
                    obj.WeekendHolidayOverlap = Boolean.valueOf(value);
                }
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void Create(List<PayScale> list) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            // All rows of one call commit together: if any put or insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the inserts back.
            db.beginTransaction();
            for (PayScale obj : list) {
                ContentValues values = new ContentValues();
                values.put("RowId", String.valueOf(obj.RowId));
                values.put("ItemRowId", String.valueOf(obj.ItemRowId));
                values.put("Name", obj.Name);
                values.put("PerWhat", String.valueOf(obj.PerWhat));
                values.put("OverTime", String.valueOf(obj.OverTime));
                values.put("Amount", String.valueOf(obj.Amount));
                values.put("Weekend", String.valueOf(obj.Weekend));
                values.put("Holiday", String.valueOf(obj.Holiday));
                values.put("TotalBenefit", String.valueOf(obj.TotalBenefit));
                values.put("WeekendHolidayOverlap", String.valueOf(obj.WeekendHolidayOverlap));
                db.insert("PayScale", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // The exception reaches the caller only after finally has ended the transaction and
            // closed the handle.
            throw ex;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("PayScale", null, null);
        db.close();
    }
}
