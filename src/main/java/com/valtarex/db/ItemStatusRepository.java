/*
 * Mirrors the ItemStatus table as ItemStatus objects: SelectAll reads every row, Create inserts a
 * batch in one transaction, and Delete empties the table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.ItemStatus;

import java.util.ArrayList;
import java.util.List;

public class ItemStatusRepository 
{
	DatabaseHelper dao;
	
	public ItemStatusRepository(DatabaseHelper dao) 
	{	    
		this.dao = dao;
	}
	
	public List<ItemStatus> SelectAll()
	{
		List<ItemStatus> itemStatus = new ArrayList<ItemStatus>();
		SQLiteDatabase db = this.dao.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * from ItemStatus", new String[]{});
		
		
		 if (cursor.moveToFirst()) {
	            do {
	                ItemStatus type = new ItemStatus();	                                         
	                // Columns are read by position, so column 0 must hold the numeric row id and
	                // column 1 the status name; a non-numeric id makes Long.valueOf throw.
	                type.RowId = Long.valueOf(cursor.getString(0));
	                type.ItemStatusName = cursor.getString(1);                 
	 
	                itemStatus.add(type);
	            } while (cursor.moveToNext());
	        }

	        cursor.close();
		
		return itemStatus;
	}
	
	public void Create(List<ItemStatus> items)
	{
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try
		{
			db.beginTransaction();
			
			for (ItemStatus type : items) 
	    	{
				ContentValues values = new ContentValues();		
				// RowId is written explicitly, so the ids of the supplied items are stored as
				// given.
				values.put("RowId", 			type.RowId);
				values.put("ItemStatusName", 		type.ItemStatusName);
				
				db.insert("ItemStatus", null, values);
			}
			// Any failure is rethrown as RuntimeException. The finally block still ends the
			// transaction, which rolls back the inserts, before the exception reaches the caller.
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
       
        db.delete("ItemStatus", null, null);

        db.close();
	}

}
