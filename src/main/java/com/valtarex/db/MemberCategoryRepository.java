/*
 * Stores and looks up member categories, which link into a tree through ParentId. The readers
 * return lists, a single category, a name, an id-to-name Hashtable or a raw cursor. Rows are read
 * by column position, assuming RowId, Id, Name and ParentId sit in columns 0 to 3, while Create
 * writes those columns by name. Lookups by parent return children, and lookups by Id return one
 * category.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.MemberCategory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MemberCategoryRepository {
	DatabaseHelper dao;

	public MemberCategoryRepository(DatabaseHelper dao) {
		this.dao = dao;
	}

    /**
     * Returns the open cursor over all categories; the caller must close it.
     */
    public  Cursor getAllMemberCategories(){
        SQLiteDatabase db = this.dao.getReadableDatabase();
        return db.rawQuery("SELECT * from MemberCategory", new String[] {});
    }

	public List<MemberCategory> SelectAll() {
		List<MemberCategory> managers = new ArrayList<MemberCategory>();
		SQLiteDatabase db = this.dao.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * from MemberCategory",
				new String[] {});

		if (cursor.moveToFirst()) {
			do {
				MemberCategory type = new MemberCategory();

				// Empty or "null" text leaves the field at its default; otherwise RowId, Id and
				// ParentId must parse as longs.
				String rowId = cursor.getString(0);

				if (!rowId.isEmpty() && !rowId.equals("null"))
					type.RowId = Long.valueOf(rowId);

                String Id =cursor.getString(1);
                if (!Id.isEmpty() && !Id.equals("null"))
                    type.id = Long.valueOf(Id);
				type.name = cursor.getString(2);
                String ParentId =cursor.getString(3);
                if (!ParentId.isEmpty() && !ParentId.equals("null"))
                    type.parentid = Long.valueOf(ParentId);
				managers.add(type);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return managers;
	}

	public Hashtable<String, String> SelectHash() {
		Hashtable<String, String> managers = new Hashtable<String, String>();
		SQLiteDatabase db = this.dao.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * from MemberCategory",
				new String[] {});

		if (cursor.moveToFirst()) {
			do {
				// The category Id, not the table RowId, is the key. A repeated Id keeps only the
				// last row's name, and blank ids all share the "" key.
				String id = cursor.getString(1);

				if (id.isEmpty() || id.equals("null")) {
					id = "";
				}
				String name = cursor.getString(2);

				if (name.isEmpty() || name.equals("null")) {
					name = "";
				}
				managers.put(id, name);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return managers;
	}

    public List<MemberCategory> getMemberCategoryByParentID(String parentId)
    {
        List<MemberCategory> managers = new ArrayList<MemberCategory>();
        SQLiteDatabase db = this.dao.getReadableDatabase();

        // String.valueOf turns a null parentId into the text "null" instead of binding SQL NULL.
        // The result lists every direct child of the given parent and is empty if there are none.
        Cursor cursor = db.rawQuery("SELECT * from MemberCategory WHERE ParentId=?", new String[]{String.valueOf(parentId)});


        if (cursor.moveToFirst()) {
            do {
                MemberCategory type = new MemberCategory();

                String rowId = cursor.getString(0);

                if (!rowId.isEmpty() && !rowId.equals("null"))
                    type.RowId = Long.valueOf(rowId);


                String Id =cursor.getString(1);
                if (!Id.isEmpty() && !Id.equals("null"))
                    type.id = Long.valueOf(Id);
                type.name = cursor.getString(2);
                String ParentId =cursor.getString(3);
                if (!ParentId.isEmpty() && !ParentId.equals("null"))
                    type.parentid = Long.valueOf(ParentId);

                managers.add(type);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return managers;
    }

    public  MemberCategory SelectByItemTypeId(String parentId)
    {
        MemberCategory type = new MemberCategory();
        SQLiteDatabase db = this.dao.getReadableDatabase();

        // Runs the same query as getMemberCategoryByParentID but copies only the first matching
        // row. With no match it returns a new, unfilled MemberCategory rather than null, so a null
        // check cannot detect "not found".
        Cursor cursor = db.rawQuery("SELECT * from MemberCategory WHERE ParentId=?", new String[]{String.valueOf(parentId)});


        if (cursor.moveToFirst()) {
                String rowId = cursor.getString(0);

                if (!rowId.isEmpty() && !rowId.equals("null"))
                    type.RowId = Long.valueOf(rowId);


                String Id = cursor.getString(1);
                if (!Id.isEmpty() && !Id.equals("null"))
                    type.id = Long.valueOf(Id);

                type.name = cursor.getString(2);

            String ParentId =cursor.getString(3);
            if (!ParentId.isEmpty() && !ParentId.equals("null"))
                type.parentid = Long.valueOf(ParentId);

        }

        cursor.close();

        return type;
    }

    public MemberCategory getMemberCategoryByID(String ids) {
        MemberCategory type = new MemberCategory();
        SQLiteDatabase db = this.dao.getReadableDatabase();

        // With no matching Id, the returned object keeps its default field values instead of being
        // null.
        Cursor cursor = db.rawQuery("SELECT * from MemberCategory WHERE Id=?", new String[] { ids });

        if (cursor.moveToFirst()) {
            String rowId = cursor.getString(0);
            if (!rowId.isEmpty() && !rowId.equals("null"))
                type.RowId = Long.valueOf(rowId);
            String Id = cursor.getString(1);
            if (!Id.isEmpty() && !Id.equals("null"))
                type.id = Long.valueOf(Id);
            type.name = cursor.getString(2);

            String ParentId = cursor.getString(3);
            if (!ParentId.isEmpty() && !ParentId.equals("null"))
                type.parentid = Long.valueOf(ParentId);
        }

        cursor.close();

        return type;
    }

    public String getMemberCategoryNameByID(long id)
    {
        String Name =null;
        SQLiteDatabase db = this.dao.getReadableDatabase();
        // The id is bound as its decimal text, so 42 becomes "42". Name stays null when no row has
        // that Id.
        Cursor cursor = db.rawQuery("SELECT * from MemberCategory WHERE Id=?" ,new String[]{(id+"")});
        // Positions the cursor on the first row so that column 2 can be read when the count shows
        // a row exists.
        cursor.moveToFirst();
        if(cursor.getCount()!=0)
        {
            Name = cursor.getString(2);
        }
        cursor.close();
        return Name;
    }

	public void Create(List<MemberCategory> items) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try {
			db.beginTransaction();

			for (MemberCategory type : items) {
				ContentValues values = new ContentValues();
				values.put("Id", type.id);
				values.put("Name", type.name);
                values.put("ParentId", type.parentid);
				db.insert("MemberCategory", null, values);
			}
			// Reached only when no insert threw. Otherwise the exception is discarded, this line
			// is skipped, and endTransaction rolls back the whole batch without the caller being
			// told.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			// The transaction is ended in the finally block.
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public void Delete() {
		SQLiteDatabase db = this.dao.getWritableDatabase();


		// A null where clause empties the table.
		db.delete("MemberCategory", null, null);

        db.close();
    }


}
