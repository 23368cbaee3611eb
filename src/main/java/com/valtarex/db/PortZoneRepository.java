/*
 * Stores which location zone each antenna port of a fixed reader maps to, in the PortZone table.
 * Create writes one row per ZoneDetail tagged with the owning reader's id. The three select
 * methods rebuild ZoneDetail objects by reading columns by position, so they depend on the table's
 * column order rather than on column names. Rows can be removed for one reader or all at once.
 * Null fields are saved as the text "null" and skipped when numbers are parsed back.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.ZoneDetail;

import java.util.ArrayList;
import java.util.List;

public class PortZoneRepository {
    DatabaseHelper dao;

    public PortZoneRepository(DatabaseHelper dao) {
        this.dao = dao;
    }

    public List<ZoneDetail> SelectAll() {
        List<ZoneDetail> list = new ArrayList<ZoneDetail>();
        Cursor cursor;
        String sql;

        // SELECT * is read by column position: positions 0 and 2 are never read, and adding,
        // removing or reordering table columns would shift values into the wrong fields here and
        // in the two other selects.
        sql = "SELECT * from PortZone";
        cursor = dao.getReadableDatabase().rawQuery(sql, new String[]{});

        if (cursor.moveToFirst()) {
            do {
                ZoneDetail obj = new ZoneDetail();
                String value;
                value = cursor.getString(1);
                // Create stores a null id as the word "null"; skipping it leaves the field unset
                // instead of making Long.valueOf throw.
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.AntennaRowId = Long.valueOf(value);
                }
                value = cursor.getString(3);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.PortNo = Integer.valueOf(value);
                }
                obj.LocationZone = cursor.getString(4);
                value = cursor.getString(5);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.LocationZoneId = Long.valueOf(value);
                }
                value = cursor.getString(6);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.LocationZoneRowId = Long.valueOf(value);
                }
                obj.Location = cursor.getString(7);
                value = cursor.getString(8);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.LocationRowId = Long.valueOf(value);
                }
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public List<ZoneDetail> SelectReaderRowId(String rowid) {
        List<ZoneDetail> list = new ArrayList<ZoneDetail>();
        Cursor cursor;
        String sql;

        sql = "SELECT * from PortZone WHERE FixedReaderId=?";
        // FixedReaderId holds String.valueOf of the reader id Create was given, so a reader saved
        // with id 42 is found with "42", and rows saved with a null id match "null".
        cursor = dao.getReadableDatabase().rawQuery(sql, new String[]{rowid});

        if (cursor.moveToFirst()) {
            do {
                ZoneDetail obj = new ZoneDetail();
                String value;
                value = cursor.getString(1);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.AntennaRowId = Long.valueOf(value);
                }
                value = cursor.getString(3);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.PortNo = Integer.valueOf(value);
                }
                obj.LocationZone = cursor.getString(4);
                value = cursor.getString(5);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.LocationZoneId = Long.valueOf(value);
                }
                value = cursor.getString(6);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.LocationZoneRowId = Long.valueOf(value);
                }
                obj.Location = cursor.getString(7);
                value = cursor.getString(8);
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.LocationRowId = Long.valueOf(value);
                }
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public ZoneDetail SelectByAntennaRowId(String rowid) {
        ZoneDetail obj = new ZoneDetail();
        Cursor cursor;
        String sql;

        sql = "SELECT * from PortZone WHERE AntennaRowId=?";
        cursor = dao.getReadableDatabase().rawQuery(sql, new String[]{rowid});

        // Only the first matching row is used; with no match the method returns a new ZoneDetail
        // with every field at its default, never null.
        if (cursor.moveToFirst()) {
            String value;
            value = cursor.getString(1);
            if (!value.isEmpty() && !value.equals("null")) {
                obj.AntennaRowId = Long.valueOf(value);
            }
            value = cursor.getString(3);
            if (!value.isEmpty() && !value.equals("null")) {
                obj.PortNo = Integer.valueOf(value);
            }
            obj.LocationZone = cursor.getString(4);
            value = cursor.getString(5);
            if (!value.isEmpty() && !value.equals("null")) {
                obj.LocationZoneId = Long.valueOf(value);
            }
            value = cursor.getString(6);
            if (!value.isEmpty() && !value.equals("null")) {
                obj.LocationZoneRowId = Long.valueOf(value);
            }
            obj.Location = cursor.getString(7);
            value = cursor.getString(8);
            if (!value.isEmpty() && !value.equals("null")) {
                obj.LocationRowId = Long.valueOf(value);
            }
        }
        cursor.close();
        return obj;
    }

    /**
     * Every row gets the same readerRowId. Existing rows for that reader are kept, so calling
     * Create twice for one reader doubles its zones unless DeleteByReaderRowId runs first.
     */
    public void Create(List<ZoneDetail> list, Long readerRowId) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            // If any insert throws, setTransactionSuccessful is skipped, so all rows of this call
            // are rolled back, and the method still returns normally.
            db.beginTransaction();
            for (ZoneDetail obj : list) {
                ContentValues values = new ContentValues();
                values.put("AntennaRowId", String.valueOf(obj.AntennaRowId));
                values.put("FixedReaderId", String.valueOf(readerRowId));
                values.put("PortNo", String.valueOf(obj.PortNo));
                values.put("LocationZone", String.valueOf(obj.LocationZone));
                values.put("LocationZoneId", String.valueOf(obj.LocationZoneId));
                values.put("LocationZoneRowId", String.valueOf(obj.LocationZoneRowId));
                values.put("Location", String.valueOf(obj.Location));
                values.put("LocationRowId", String.valueOf(obj.LocationRowId));
                db.insert("PortZone", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // The transaction is ended once, in finally.
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public int DeleteByReaderRowId(String readerId) {
        SQLiteDatabase db = dao.getWritableDatabase();
        // Returns how many rows were removed; unlike Delete, this leaves the handle open.
        return db.delete("PortZone", "FixedReaderId=?",
                new String[]{String.valueOf(readerId)});
    }

    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        // A null where clause removes every row.
        db.delete("PortZone", null, null);
        db.close();
    }
}
