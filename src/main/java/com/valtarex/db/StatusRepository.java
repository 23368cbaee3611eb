/*
 * Keeps status entries, each a Name, Value and two boolean flags, in the Status table, grouped by
 * a Type column. Reads look columns up by name, so column order does not matter here, and the
 * flags are stored as "true"/"false" text and parsed back with Boolean.valueOf. Create with a Type
 * stamps each row with that Type, which getStatusByType, getStatusByName, getStatusByValue and
 * DeleteByType filter on, while the Create overload without a Type writes no Type column. Delete
 * clears the whole table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.TypeStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusRepository {

    DatabaseHelper dao;

    public StatusRepository(DatabaseHelper myDao) {
        this.dao = myDao;
    }

    /**
     * Returns all rows of every Type; the Type column itself is not copied into TypeStatus.
     */
    public List<TypeStatus> SelectAll() {
        List<TypeStatus> list = new ArrayList<TypeStatus>();
        String selectQuery = "SELECT * from Status";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{});
        if (cursor.moveToFirst()) {
            do {

                TypeStatus entity = new TypeStatus();

                // getColumnIndex returns -1 for a missing column name, so the table must have
                // Name, Value, Confirmation and IsSystem columns for these reads to work.
                int Name = cursor.getColumnIndex("Name");
                entity.Name = cursor.getString(Name);

                int Value = cursor.getColumnIndex("Value");
                entity.Value = cursor.getString(Value);

                int Confirmation = cursor.getColumnIndex("Confirmation");
                String sConfirmation = cursor.getString(Confirmation);
                // Boolean.valueOf gives true only for the text "true" in any letter case, so
                // "false" or any other text sets false; empty or "null" text, as String.valueOf
                // writes for a null flag, leaves the field at its default.
                if(!sConfirmation.isEmpty() && !sConfirmation.equals("null"))
                    entity.Confirmation = Boolean.valueOf(sConfirmation);

                int IsSystem = cursor.getColumnIndex("IsSystem");
                String sIsSystem = cursor.getString(IsSystem);
                if(!sIsSystem.isEmpty() && !sIsSystem.equals("null"))
                    entity.IsSystem = Boolean.valueOf(sIsSystem);

                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Returns every entry stored under the given Type, e.g. all rows written by Create(list,
     * "Order") when Type is "Order"; a Type with no rows gives an empty list.
     */
    public List<TypeStatus> getStatusByType(String Type) {
        List<TypeStatus> list = new ArrayList<TypeStatus>();
        String selectQuery = "SELECT * from Status WHERE Type=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{Type});
        if (cursor.moveToFirst()) {
            do {

                TypeStatus entity = new TypeStatus();

                int Name = cursor.getColumnIndex("Name");
                entity.Name = cursor.getString(Name);

                int Value = cursor.getColumnIndex("Value");
                entity.Value = cursor.getString(Value);

                int Confirmation = cursor.getColumnIndex("Confirmation");
                String sConfirmation = cursor.getString(Confirmation);
                if(!sConfirmation.isEmpty() && !sConfirmation.equals("null"))
                    entity.Confirmation = Boolean.valueOf(sConfirmation);

                int IsSystem = cursor.getColumnIndex("IsSystem");
                String sIsSystem = cursor.getString(IsSystem);
                if(!sIsSystem.isEmpty() && !sIsSystem.equals("null"))
                    entity.IsSystem = Boolean.valueOf(sIsSystem);

                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Looks up one entry by Type and Name and returns null when none matches; with duplicates,
     * only the first row found is returned.
     */
    public TypeStatus getStatusByName(String Type, String Name) {
        String selectQuery = "SELECT * from Status WHERE Type=? AND Name=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{Type,Name});
        TypeStatus entity = null;
        if (cursor.moveToFirst()) {

            entity = new TypeStatus();

            int cName = cursor.getColumnIndex("Name");
            entity.Name = cursor.getString(cName);

            int Value = cursor.getColumnIndex("Value");
            entity.Value = cursor.getString(Value);

            int Confirmation = cursor.getColumnIndex("Confirmation");
            String sConfirmation = cursor.getString(Confirmation);
            if(!sConfirmation.isEmpty() && !sConfirmation.equals("null"))
                entity.Confirmation = Boolean.valueOf(sConfirmation);

            int IsSystem = cursor.getColumnIndex("IsSystem");
            String sIsSystem = cursor.getString(IsSystem);
            if(!sIsSystem.isEmpty() && !sIsSystem.equals("null"))
                entity.IsSystem = Boolean.valueOf(sIsSystem);

        }
        cursor.close();
        return entity;
    }

    /**
     * Reverse lookup by Type and stored Value, with the same null result when nothing matches and
     * the first row found when several do.
     */
    public TypeStatus getStatusByValue(String Type, String Value) {
        String selectQuery = "SELECT * from Status WHERE Type=? AND Value=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{Type,Value});
        TypeStatus entity = null;
        if (cursor.moveToFirst()) {
            entity = new TypeStatus();

            int Name = cursor.getColumnIndex("Name");
            entity.Name = cursor.getString(Name);

            int cValue = cursor.getColumnIndex("Value");
            entity.Value = cursor.getString(cValue);

            int Confirmation = cursor.getColumnIndex("Confirmation");
            String sConfirmation = cursor.getString(Confirmation);
            if(!sConfirmation.isEmpty() && !sConfirmation.equals("null"))
                entity.Confirmation = Boolean.valueOf(sConfirmation);

            int IsSystem = cursor.getColumnIndex("IsSystem");
            String sIsSystem = cursor.getString(IsSystem);
            if(!sIsSystem.isEmpty() && !sIsSystem.equals("null"))
                entity.IsSystem = Boolean.valueOf(sIsSystem);

        }
        cursor.close();
        return entity;
    }

    /**
     * Inserts the entries without setting a Type column, unlike the overload below, which is the
     * one that stamps rows for the type-filtered reads and DeleteByType.
     */
    public void Create(List<TypeStatus> list) {
        SQLiteDatabase db = dao.getWritableDatabase();

        try {
            db.beginTransaction();
            for (TypeStatus entity : list) {
                ContentValues contentValues = new ContentValues();

                // Each value passes through String.valueOf, so a null Name or flag is stored as
                // the text "null", and a Confirmation of true is stored as "true".
                contentValues.put("Name", String.valueOf(entity.Name));
                contentValues.put("Value", String.valueOf(entity.Value));
                contentValues.put("Confirmation", String.valueOf(entity.Confirmation));
                contentValues.put("IsSystem", String.valueOf(entity.IsSystem));

                db.insert("Status", null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            db.endTransaction();
        } finally {
            if (db.inTransaction())
                db.endTransaction();
            db.close();
        }
    }


    /**
     * Inserts all entries under one Type in a single transaction, marked successful only after the
     * last insert. A null Type is stored as the text "null", which getStatusByType("null") would
     * then match.
     */
    public void Create(List<TypeStatus> list, String Type) {
        SQLiteDatabase db = dao.getWritableDatabase();

        try {
            db.beginTransaction();
            for (TypeStatus entity : list) {
                ContentValues contentValues = new ContentValues();

                contentValues.put("Type", String.valueOf(Type));
                contentValues.put("Name", String.valueOf(entity.Name));
                contentValues.put("Value", String.valueOf(entity.Value));
                contentValues.put("Confirmation", String.valueOf(entity.Confirmation));
                contentValues.put("IsSystem", String.valueOf(entity.IsSystem));

                db.insert("Status", null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            db.endTransaction();
        } finally {
            if (db.inTransaction())
                db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the rows of one Type and returns how many were removed, 0 when none matched; unlike
     * Delete it leaves the database handle open.
     */
    public int DeleteByType(String Type) {
        SQLiteDatabase db = dao.getWritableDatabase();
        return db.delete("Status", "Type=?",new String[]{String.valueOf(Type)});
    }

    /**
     * Removes every row of every Type, then closes the handle.
     */
    public void Delete() {

        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("Status", null, null);
        db.close();

    }
}
