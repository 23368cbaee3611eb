/*
 * Stores TimeSlot rows and serves them as cursors or as TimeSlot objects, filtered to active slots
 * except in SelectAllIncludingInactive. IsActive is stored as the text String.valueOf gives for a
 * boolean, so the queries compare it with String.valueOf(true), which is "true". Create inserts a
 * batch in one transaction and Delete empties the table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.TimeSlot;

import java.util.ArrayList;
import java.util.List;

public class TimeSlotRepository {

	DatabaseHelper dao;
	public TimeSlotRepository(DatabaseHelper daoParam)
	{
		dao=daoParam;
	}
	public Cursor Select()
	{
		List<TimeSlot> Item=new ArrayList<TimeSlot>();
		SQLiteDatabase db = dao.getReadableDatabase();

		// Aliasing RowId as _id gives the cursor an _id column. The caller must close the returned
		// cursor.
		return db.rawQuery("SELECT *,RowId AS _id from TimeSlot WHERE IsActive=?" ,	new String[] {String.valueOf(true)});
	}

	public Cursor Select(String filter)
	{
		SQLiteDatabase db = dao.getReadableDatabase();
		String condition="";

		condition="TimeIntervalName LIKE ?";
		// filter is matched as a substring of TimeIntervalName; for example, "am" is bound as
		// "%am%".
		Cursor c = db.rawQuery("SELECT *,RowId AS _id from TimeSlot WHERE IsActive=? AND "+condition ,	
					new String[] {String.valueOf(true), "%"+filter+"%"});
		return c;
	}

	public List<TimeSlot> SelectAll()
	{
		List<TimeSlot> Item=new ArrayList<TimeSlot>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from TimeSlot WHERE IsActive=?" ,	new String[] {String.valueOf(true)});

		if(c.moveToFirst())
		{
			do{

				TimeSlot i=new TimeSlot();

				// Columns are read by position: 0 is RowId, 1 is TimeIntervalId, 2 is
				// TimeIntervalName and 3 is IsActive. Boolean.valueOf returns true only for
				// "true", ignoring case.
				i.RowId=Long.valueOf(c.getString(0));
				i.TimeIntervalId=Long.valueOf(c.getString(1));
				i.TimeIntervalName= c.getString(2);
				i.IsActive= Boolean.valueOf(c.getString(3));

				Item.add(i);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	/**
	 * Uses the same column mapping as SelectAll but applies no IsActive filter.
	 */
	public List<TimeSlot> SelectAllIncludingInactive()
	{
		List<TimeSlot> Item=new ArrayList<TimeSlot>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from TimeSlot" ,	new String[] {});

		if(c.moveToFirst())
		{
			do{

				TimeSlot i=new TimeSlot();
				i.RowId=Long.valueOf(c.getString(0));
				i.TimeIntervalId=Long.valueOf(c.getString(1));
				i.TimeIntervalName= c.getString(2);
				i.IsActive= Boolean.valueOf(c.getString(3));

				Item.add(i);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	public void Create(List<TimeSlot> Items)
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		try{
			db.beginTransaction();

			for(TimeSlot item : Items)
			{
				ContentValues values = new ContentValues();
				values.put("RowId", item.RowId);
				values.put("TimeIntervalId", item.TimeIntervalId);
				values.put("TimeIntervalName", item.TimeIntervalName);
				values.put("IsActive", String.valueOf(item.IsActive));

				db.insert("TimeSlot", null, values);
			}

			db.setTransactionSuccessful();
		}
		catch(Exception e){
			// The error is rethrown to the caller. The finally block still ends the unmarked
			// transaction, so the whole batch rolls back.
			throw e;
		}
		finally{
			db.endTransaction();
			db.close();
		}
	}

	public void Delete()
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		db.delete("TimeSlot", null, null);
		db.close();
	}
}
