/*
 * Maps rows of the Reader table to ReaderData objects and back through the DatabaseHelper passed
 * in. The four select methods copy columns 1 to 12 by position, parse the numeric ones only when
 * their text is neither empty nor "null", and attach a fresh ReaderDetail holding the antenna port
 * count to every row. Create bulk-inserts a list in one transaction, Update sets the Pending flag
 * of one row, and hasPending and getPendingCount count rows whose Pending text is "true". Delete
 * empties the table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.ReaderData;
import com.valtarex.sync.ReaderDetail;

import java.util.ArrayList;
import java.util.List;

public class ReaderDataRepository {

    /**
     * Source of readable and writable database handles; each method asks it for a handle instead
     * of keeping one in a field.
     */
    DatabaseHelper dao;

    public ReaderDataRepository(DatabaseHelper myDao) {
        this.dao = myDao;
    }

    /**
     * Returns every Reader row, or an empty list when the table is empty, because moveToFirst is
     * then false and the loop never runs. Rows come back in whatever order SQLite yields, as the
     * query has no ORDER BY.
     */
    public List<ReaderData> SelectAll() {
        List<ReaderData> list = new ArrayList<ReaderData>();
        String selectQuery = "SELECT * from Reader";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {});

        if (cursor.moveToFirst()) {
            do {

                ReaderData entity = new ReaderData();

                // Columns are read by index starting at 1, so this mapping depends on the table's
                // column order: RowId at 1 through AntennaPorts at 12. Create stores values
                // through String.valueOf, which turns a null reference into the text "null", so
                // that text is skipped here like an empty string and the field keeps its default.
                String RowId = cursor.getString(1);
                if(!RowId.isEmpty() && !RowId.equals("null"))
                    entity.RowId = Long.valueOf(RowId);

                String FixedReaderId = cursor.getString(2);
                if(!FixedReaderId.isEmpty() && !FixedReaderId.equals("null"))
                    entity.FixedReaderId = Long.valueOf(FixedReaderId);


                entity.FixedReaderName = cursor.getString(3);

                entity.IP = cursor.getString(4);

                entity.Password = cursor.getString(5);

                entity.MacAddress = cursor.getString(6);

                entity.WiFiMacAddress = cursor.getString(7);

                String ModelRowId = cursor.getString(8);

                if(!ModelRowId.isEmpty() && !ModelRowId.equals("null"))
                    entity.ModelRowId = Long.valueOf(ModelRowId);

                entity.Brand = cursor.getString(9);

                entity.SerialNo = cursor.getString(10);

                // Port is parsed as an int, so text such as "8080" becomes 8080, while text that
                // is not a number makes Integer.valueOf throw NumberFormatException.
                String Port = cursor.getString(11);
                if(!Port.isEmpty() && !Port.equals("null"))
                    entity.Port = Integer.valueOf(Port);

                // ModelDTO is created for every row, even when AntennaPorts is blank, so objects
                // loaded here can be passed to Create, which reads entity.ModelDTO.AntennaPorts.
                entity.ModelDTO = new ReaderDetail();

                String AntennaPorts = cursor.getString(12);
                if(!AntennaPorts.isEmpty() && !AntennaPorts.equals("null"))
                    entity.ModelDTO.AntennaPorts = Integer.valueOf(AntennaPorts);

                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Pending is bound as its text form, so true matches rows whose Pending column holds "true",
     * the same text Update writes, and a null argument binds "null". Each row is mapped exactly as
     * in SelectAll.
     */
    public List<ReaderData> SelectPending(Boolean Pending) {
        List<ReaderData> list = new ArrayList<ReaderData>();
        String selectQuery = "SELECT * from Reader WHERE Pending=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(Pending)});

        if (cursor.moveToFirst()) {
            do {

                ReaderData entity = new ReaderData();

                String RowId = cursor.getString(1);
                if(!RowId.isEmpty() && !RowId.equals("null"))
                    entity.RowId = Long.valueOf(RowId);

                String FixedReaderId = cursor.getString(2);
                if(!FixedReaderId.isEmpty() && !FixedReaderId.equals("null"))
                    entity.FixedReaderId = Long.valueOf(FixedReaderId);


                entity.FixedReaderName = cursor.getString(3);

                entity.IP = cursor.getString(4);

                entity.Password = cursor.getString(5);

                entity.MacAddress = cursor.getString(6);

                entity.WiFiMacAddress = cursor.getString(7);

                String ModelRowId = cursor.getString(8);

                if(!ModelRowId.isEmpty() && !ModelRowId.equals("null"))
                    entity.ModelRowId = Long.valueOf(ModelRowId);

                entity.Brand = cursor.getString(9);

                entity.SerialNo = cursor.getString(10);

                String Port = cursor.getString(11);
                if(!Port.isEmpty() && !Port.equals("null"))
                    entity.Port = Integer.valueOf(Port);

                entity.ModelDTO = new ReaderDetail();

                String AntennaPorts = cursor.getString(12);
                if(!AntennaPorts.isEmpty() && !AntennaPorts.equals("null"))
                    entity.ModelDTO.AntennaPorts = Integer.valueOf(AntennaPorts);

                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the first row whose RowId matches the given text, or null when none does; if Create
     * inserted the same RowId twice, only the first row found is mapped.
     */
    public ReaderData SelectByRowId(String RowId) {
        String selectQuery = "SELECT * from Reader WHERE RowId=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{RowId});

        ReaderData entity = null;
        if (cursor.moveToFirst()) {

            entity = new ReaderData();

            String row = cursor.getString(1);
            if(!row.isEmpty() && !row.equals("null"))
                entity.RowId = Long.valueOf(row);

            String FixedReaderId = cursor.getString(2);
            if(!FixedReaderId.isEmpty() && !FixedReaderId.equals("null"))
                entity.FixedReaderId = Long.valueOf(FixedReaderId);


            entity.FixedReaderName = cursor.getString(3);

            entity.IP = cursor.getString(4);

            entity.Password = cursor.getString(5);

            entity.MacAddress = cursor.getString(6);

            entity.WiFiMacAddress = cursor.getString(7);

            String ModelRowId = cursor.getString(8);

            if(!ModelRowId.isEmpty() && !ModelRowId.equals("null"))
                entity.ModelRowId = Long.valueOf(ModelRowId);

            entity.Brand = cursor.getString(9);

            entity.SerialNo = cursor.getString(10);

            String Port = cursor.getString(11);
            if(!Port.isEmpty() && !Port.equals("null"))
                entity.Port = Integer.valueOf(Port);

            entity.ModelDTO = new ReaderDetail();

            String AntennaPorts = cursor.getString(12);
            if(!AntennaPorts.isEmpty() && !AntennaPorts.equals("null"))
                entity.ModelDTO.AntennaPorts = Integer.valueOf(AntennaPorts);
        }
        cursor.close();
        return entity;
    }

    /**
     * Same lookup keyed on the FixedReaderId column, e.g. "7", returning null when no row matches
     * and the first row found when several do.
     */
    public ReaderData SelectByFixedReaderId(String FixedReaderId) {
        String selectQuery = "SELECT * from Reader WHERE FixedReaderId=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{FixedReaderId});

        ReaderData entity = null;
        if (cursor.moveToFirst()) {

            entity = new ReaderData();

            String RowId = cursor.getString(1);
            if(!RowId.isEmpty() && !RowId.equals("null"))
                entity.RowId = Long.valueOf(RowId);

            String row = cursor.getString(2);
            if(!row.isEmpty() && !row.equals("null"))
                entity.FixedReaderId = Long.valueOf(row);


            entity.FixedReaderName = cursor.getString(3);

            entity.IP = cursor.getString(4);

            entity.Password = cursor.getString(5);

            entity.MacAddress = cursor.getString(6);

            entity.WiFiMacAddress = cursor.getString(7);

            String ModelRowId = cursor.getString(8);

            if(!ModelRowId.isEmpty() && !ModelRowId.equals("null"))
                entity.ModelRowId = Long.valueOf(ModelRowId);

            entity.Brand = cursor.getString(9);

            entity.SerialNo = cursor.getString(10);

            String Port = cursor.getString(11);
            if(!Port.isEmpty() && !Port.equals("null"))
                entity.Port = Integer.valueOf(Port);

            entity.ModelDTO = new ReaderDetail();

            String AntennaPorts = cursor.getString(12);
            if(!AntennaPorts.isEmpty() && !AntennaPorts.equals("null"))
                entity.ModelDTO.AntennaPorts = Integer.valueOf(AntennaPorts);
        }
        cursor.close();
        return entity;
    }

    /**
     * Counts rows with this RowId whose Pending is "true", so the result is 0 or 1 for a unique
     * RowId and can exceed 1 if the same RowId was inserted more than once. For example, after
     * Update(42, true) on one existing row, hasPending("42") returns 1.
     */
    public int hasPending(String RowId) {
        int count = 0;
        String selectQuery = "SELECT COUNT(*) from Reader WHERE RowId=? AND Pending=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{RowId,String.valueOf(true)});

        if (cursor.moveToFirst()) {
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds
            // the count, read as text and parsed.
            count = Integer.valueOf(cursor.getString(0));
        }
        cursor.close();
        return count;
    }

    /**
     * Total number of rows in the table whose Pending text is "true".
     */
    public int getPendingCount() {
        int count = 0;
        String selectQuery = "SELECT COUNT(*) from Reader WHERE Pending=?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(true)});

        if (cursor.moveToFirst()) {
            count = Integer.valueOf(cursor.getString(0));
        }
        cursor.close();
        return count;
    }

    /**
     * Inserts every entity in one transaction: setTransactionSuccessful is reached only after the
     * loop, so an exception from any entity rolls back the earlier inserts of this call.
     * SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing, so such a
     * row is skipped without undoing the others. Each entity needs a non-null ModelDTO. No Pending
     * value is written here; in this class only Update sets it.
     */
    public void Create(List<ReaderData> list) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ReaderData entity : list) {
                ContentValues contentValues = new ContentValues();

                // Every field goes through String.valueOf, so a null field is stored as the text
                // "null", which the select methods treat as absent.
                contentValues.put("RowId", String.valueOf(entity.RowId));
                contentValues.put("FixedReaderId", String.valueOf(entity.FixedReaderId));
                contentValues.put("FixedReaderName", String.valueOf(entity.FixedReaderName));
                contentValues.put("IP", String.valueOf(entity.IP));
                contentValues.put("Password", String.valueOf(entity.Password));
                contentValues.put("MacAddress", String.valueOf(entity.MacAddress));
                contentValues.put("WiFiMacAddress", String.valueOf(entity.WiFiMacAddress));
                contentValues.put("ModelRowId", String.valueOf(entity.ModelRowId));
                contentValues.put("Brand", String.valueOf(entity.Brand));
                contentValues.put("SerialNo", String.valueOf(entity.SerialNo));
                contentValues.put("Port", String.valueOf(entity.Port));
                contentValues.put("AntennaPorts", String.valueOf(entity.ModelDTO.AntennaPorts));

                db.insert("Reader", null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Rethrowing passes the failure to the caller while finally still ends the
            // transaction, which rolls back because it was never marked successful.
            throw e;
        } finally {
            db.endTransaction();
            // The handle is closed after every write, so later calls need a new one from the
            // helper, as each method here fetches.
            db.close();
        }
    }

    /**
     * Writes Pending as the text "true" or "false" on rows matching RowId; RowId is rewritten with
     * its own value and so stays the same. update only changes existing rows, so an unknown RowId
     * creates nothing.
     */
    public void Update(long RowId, Boolean Pending){
        SQLiteDatabase db = dao.getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();

            contentValues.put("RowId", String.valueOf(RowId));
            contentValues.put("Pending", String.valueOf(Pending));

            db.update("Reader", contentValues, "RowId=?", new String[]{ String.valueOf(RowId)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Removes all Reader rows (null where clause) without a transaction, then closes the handle.
     */
    public void Delete() {

        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("Reader", null, null);
        db.close();

    }
}
