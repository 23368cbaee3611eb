/*
 * Caches categories in the Category table. Create inserts a list in one transaction, SelectAll
 * reads the rows back as Category objects, and Delete empties the table; Create does not remove
 * existing rows first.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryRepository {

    DatabaseHelper dao;

    public CategoryRepository(DatabaseHelper dao) {
        this.dao = dao;
    }

    public List<Category> SelectAll() {
        List<Category> list = new ArrayList<>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from Category", new String[]{});
        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                // Columns are read by position, so this depends on RowId being the first column
                // and CategoryName the second in the table definition.
                category.RowId = cursor.getString(0);
                category.CategoryName = cursor.getString(1);
                list.add(category);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void Create(List<Category> list) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (Category category : list) {
                ContentValues values = new ContentValues();
                // Values are put as given rather than through String.valueOf, so a null field
                // becomes an SQL NULL instead of the text "null".
                values.put("RowId", category.RowId);
                values.put("CategoryName", category.CategoryName);
                db.insert("Category", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The rethrow comes after finally ends a transaction that was never marked successful,
            // so no category from this call is kept.
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.delete("Category", null, null);
        db.close(); // Closing database connection
    }

}
