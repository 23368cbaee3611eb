/*
 * Reads the Manager table in several shapes: Supervisor, ManagerResponse.ManagerItem and Foreman
 * lists, an id-to-name Hashtable, and raw cursors for all rows or a name search. Every reader
 * queries all columns of Manager and differs only in which fields it copies and under which names.
 * Create only inserts and never clears existing rows; Delete is the separate step that empties the
 * table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Foreman;
import com.valtarex.sync.ManagerResponse;
import com.valtarex.sync.Supervisor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ManagerRepository 
{
	DatabaseHelper dao;
	public ManagerRepository(DatabaseHelper dao)  
	{ this.dao = dao; }	
	
	public List<Supervisor> SelectAll()
	{
		List<Supervisor> managers = new ArrayList<Supervisor>();
		SQLiteDatabase db = this.dao.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * from Manager", new String[]{});
		
		
		 if (cursor.moveToFirst()) {
	            do {
	                Supervisor type = new Supervisor();
	                
	                String rowId = cursor.getString(cursor
							.getColumnIndex("RowId"));

					// Empty or "null" text leaves RowId unset; other text must parse as a long.
					if (!rowId.isEmpty() && !rowId.equals("null"))
						type.RowId = Long.valueOf(rowId);
	                type.FullName = cursor.getString(cursor.getColumnIndex("FullName"));
	                type.MemberId = cursor.getString(cursor.getColumnIndex("MemberId"));
	                
	                
	 
	                managers.add(type);
	            } while (cursor.moveToNext());
	        }

	        cursor.close();
		
		return managers;
	}
	
	public List<ManagerResponse.ManagerItem> SelectAllDefault()
	{
		List<ManagerResponse.ManagerItem> managers = new ArrayList<ManagerResponse.ManagerItem>();
		SQLiteDatabase db = this.dao.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * from Manager", new String[]{});
		
		
		 if (cursor.moveToFirst()) {
	            do {
	            	ManagerResponse.ManagerItem type = new ManagerResponse.ManagerItem();
	                
	                String rowId = cursor.getString(cursor
							.getColumnIndex("RowId"));

					// The table's RowId becomes the item's id and MemberId becomes ItemId, so this
					// list carries the same data under the response type's field names.
					if (!rowId.isEmpty() && !rowId.equals("null"))
						type.id = Long.valueOf(rowId);
	                type.FullName = cursor.getString(cursor.getColumnIndex("FullName"));
	                type.ItemId = cursor.getString(cursor.getColumnIndex("MemberId"));
	                
	                
	 
	                managers.add(type);
	            } while (cursor.moveToNext());
	        }

	        cursor.close();
		
		return managers;
	}

    /**
     * Returns the open cursor; the caller owns it and must close it, since this method never does.
     */
    public Cursor Select(){
        Cursor cursor;
        SQLiteDatabase db = this.dao.getReadableDatabase();
        cursor=db.rawQuery("SELECT * from Manager",new String[]{});
        return cursor;
    }
    public Cursor Select(String Keyword){
        Cursor cursor;

        SQLiteDatabase db = this.dao.getReadableDatabase();
        // The keyword is bound as a parameter and wrapped in % signs, so "an" matches any FullName
        // containing it, such as "Dana". An empty keyword gives "%%", which matches every non-null
        // name.
        String Select = "FullName LIKE ?";

        cursor = db.rawQuery("SELECT * from Manager WHERE "+Select  ,new String[]{"%" + Keyword + "%"});

        return cursor;
    }

    public Hashtable<String, String> SelectHash()
	{
		Hashtable<String, String> managers = new Hashtable<String, String>();
		SQLiteDatabase db = this.dao.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * from Manager", new String[]{});
		
		
		 if (cursor.moveToFirst()) {
	            do {
	            	    
	            	
	            	String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
					// Blank or "null" ids and names collapse to the empty string, so several such
					// rows share the "" key and each put replaces the previous one. Likewise, a
					// repeated RowId keeps only the last row's name.
					if (RowId.isEmpty() || RowId.equals("null")) {
						RowId ="";
					}
					String Name = cursor.getString(cursor
							.getColumnIndex("FullName"));
					if (Name.isEmpty() || Name.equals("null")) {
						Name = "";
					}
					
					managers.put(RowId,Name);
				
	                
	                
	            } while (cursor.moveToNext());
	        }

	        cursor.close();
		
		return managers;
	}
	
	public List<Foreman> SelectAllForeman()
	{
		List<Foreman> managers = new ArrayList<Foreman>();
		SQLiteDatabase db = this.dao.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * from Manager", new String[]{});
		
		
		 if (cursor.moveToFirst()) {
	            do {
	            	// Foreman receives only RowId and FullName; MemberId is not read here.
	            	Foreman type = new Foreman();
	                
	            	 String rowId = cursor.getString(cursor
								.getColumnIndex("RowId"));

						if (!rowId.isEmpty() && !rowId.equals("null"))
							type.RowId = Long.valueOf(rowId);
	                type.FullName = cursor.getString(cursor.getColumnIndex("FullName"));	                
	                
	                managers.add(type);
	            } while (cursor.moveToNext());
	        }

	        cursor.close();
		
		return managers;
	}
	
	
	
	public void Create(List<Supervisor> items)
	{
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try
		{
			db.beginTransaction();
			
			for (Supervisor type : items) 
	    	{
				ContentValues values = new ContentValues();		
				// String.valueOf stores the id as text, which the readers later parse back with
				// Long.valueOf.
				values.put("RowId", 			String.valueOf( type.RowId));
				values.put("FullName", 			type.FullName);
				values.put("MemberId", 			type.MemberId);
								
				db.insert("Manager", null, values);
			}
			// An exception is rethrown as RuntimeException after the finally block ends the
			// transaction, which rolls back every insert in the batch.
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {  throw new RuntimeException(ex);}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
	
	public void Delete()
	{
		SQLiteDatabase db = this.dao.getWritableDatabase();
       
        // A null where clause removes every manager row.
        db.delete("Manager", null, null);

        db.close();
	}
}
