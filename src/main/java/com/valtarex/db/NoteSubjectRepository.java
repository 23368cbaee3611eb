/*
 * Keeps note subjects in the NoteSubject table: Create inserts a batch in one transaction,
 * SelectAll reads every row back, and Delete empties the table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.NoteSubject;

import java.util.ArrayList;
import java.util.List;

public class NoteSubjectRepository {

    DatabaseHelper dao;

    public NoteSubjectRepository(DatabaseHelper _dao) {
        this.dao = _dao;
    }

    public List<NoteSubject> SelectAll() {
        List<NoteSubject> list = new ArrayList<NoteSubject>();
        NoteSubject NoteSub;


        SQLiteDatabase db = this.dao.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * from " + "NoteSubject", new String[]{});

        if (c.moveToFirst()) {
            do {
                NoteSub = new NoteSubject();
                // Columns are read by position, so this depends on SELECT * returning RowId first
                // and subjectName second.
                NoteSub.rowId = c.getString(0);
                NoteSub.subjectName = c.getString(1);
                list.add(NoteSub);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * If an insert throws, setTransactionSuccessful is skipped and endTransaction rolls back the
     * whole batch; the exception is not passed to the caller.
     */
    public void Create(List<NoteSubject> resource) {
        SQLiteDatabase db = this.dao.getWritableDatabase();
        try {
            db.beginTransaction();

            for (NoteSubject mt : resource) {
                ContentValues values = new ContentValues();
                values.put("RowId", mt.rowId);
                values.put("subjectName", mt.subjectName);
                db.insert("NoteSubject", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // the transaction is ended in the finally block
        } finally {
            db.endTransaction();
            // The database is closed after each batch, so later calls must obtain it again through
            // dao.
            db.close();
        }
    }

    public void Delete() {
        SQLiteDatabase db = this.dao.getWritableDatabase();
        db.delete("NoteSubject", null, null);
        db.close();
    }

}
