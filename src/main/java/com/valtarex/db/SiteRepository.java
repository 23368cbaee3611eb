/*
 * Keeps the Site table in step with a list of Site objects: Create inserts Id and Name pairs
 * inside one transaction, SelectAll maps them back, and Delete removes all rows.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Site;

import java.util.ArrayList;
import java.util.List;

public class SiteRepository {

    DatabaseHelper dao;

    public SiteRepository(DatabaseHelper myDao)
    {
        this.dao = myDao;
    }

    public List<Site> SelectAll() {
        List<Site> list = new ArrayList<Site>();
        String selectQuery = "SELECT * from Site";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {});
        if (cursor.moveToFirst()) {
            do {

                Site entity = new Site();

                // Id is read from column 1 and name from column 2, so the table must keep that
                // column order; an Id of empty text or "null", which Create writes for a null id,
                // leaves entity.id at its default.
                String Id = cursor.getString(1);
                if(!Id.isEmpty() && !Id.equals("null"))
                    entity.id = Long.valueOf(Id);

                entity.name = cursor.getString(2);

                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void Create(List<Site> list)
    {
        SQLiteDatabase db = dao.getWritableDatabase();
        try
        {
            db.beginTransaction();
            for (Site entity: list)
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("Id", String.valueOf(entity.id));
                contentValues.put("Name", String.valueOf(entity.name));

                db.insert("Site", null, contentValues);
            }
            // Marked successful only after every insert, so an exception partway through rolls
            // back the whole batch when finally ends the transaction, and the exception then
            // reaches the caller.
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void Delete() {

		SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("Site", null, null);
        db.close();
    }
}
