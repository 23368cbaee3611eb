/*
 * Keeps the Title table of Id, Value and two boolean flags, reading every column by name.
 * SelectAll and SelectById build Title objects, SelectHash maps Id to Value, and Create and Delete
 * load and clear the table. Values are written as text through String.valueOf, so a null field is
 * stored as "null" and treated as missing when read back.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Title;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TitleRepository {

	DatabaseHelper dao;
	public TitleRepository(DatabaseHelper daoParam)
	{
		dao=daoParam;
	}

	public List<Title> SelectAll()
	{
		List<Title> Item=new ArrayList<Title>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from Title" ,	new String[] {});

		if(c.moveToFirst())
		{
			do{

				Title i=new Title();

				String Id=c.getString(c.getColumnIndex("Id"));
				if(!Id.isEmpty() && !Id.equals("null")){
					i.Id=Id;
				}

				String Value=c.getString(c.getColumnIndex("Value"));
				if(!Value.isEmpty() && !Value.equals("null")){
					i.Value=Value;
				}

				// Flags come back as text, and Boolean.valueOf turns "true" in any case into true
				// and anything else into false. An empty or "null" value leaves the field as Title
				// sets it.
				String IsManager=c.getString(c.getColumnIndex("IsManager"));
				if(!IsManager.isEmpty() && !IsManager.equals("null")){
					i.IsManager=Boolean.valueOf(IsManager);
				}

				String IsSystemSetting=c.getString(c.getColumnIndex("IsSystemSetting"));
				if(!IsSystemSetting.isEmpty() && !IsSystemSetting.equals("null")){
					i.IsSystemSetting=Boolean.valueOf(IsSystemSetting);
				}

				Item.add(i);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	/**
	 * Maps Id to Value, turning an empty or "null" Id or Value into "". If an Id repeats, the row
	 * read last wins.
	 */
	public Hashtable<String,String> SelectHash()
	{
		Hashtable<String,String> Item=new Hashtable<String,String>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from Title" ,	new String[] {});

		if(c.moveToFirst())
		{
			do{

				String Id="";
				Id=c.getString(c.getColumnIndex("Id"));
				if(Id.isEmpty() || Id.equals("null")){
					Id="";
				}
				String Value="";
				Value=c.getString(c.getColumnIndex("Value"));
				if(Value.isEmpty() || Value.equals("null")){
					Value="";
				}

				Item.put(Id,Value);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	/**
	 * Returns a new Title even when no row matches, so the caller gets an empty object rather than
	 * null. Only the first matching row is read.
	 */
	public Title SelectById(String id)
	{
		Title i=new Title();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from Title WHERE Id=?" ,	new String[] {id});
		if(c.moveToFirst())
		{
			String Id=c.getString(c.getColumnIndex("Id"));
			if(!Id.isEmpty() && !Id.equals("null")){
				i.Id=Id;
			}

			String Value=c.getString(c.getColumnIndex("Value"));
			if(!Value.isEmpty() && !Value.equals("null")){
				i.Value=Value;
			}

			String IsManager=c.getString(c.getColumnIndex("IsManager"));
			if(!IsManager.isEmpty() && !IsManager.equals("null")){
				i.IsManager=Boolean.valueOf(IsManager);
			}

			String IsSystemSetting=c.getString(c.getColumnIndex("IsSystemSetting"));
			if(!IsSystemSetting.isEmpty() && !IsSystemSetting.equals("null")){
				i.IsSystemSetting=Boolean.valueOf(IsSystemSetting);
			}
		}
		c.close();
		return i;
	}

	/**
	 * Inserts each Title in one transaction. If an exception is thrown, the transaction stays
	 * unmarked and ending it rolls back the whole batch; the error is neither printed nor
	 * rethrown.
	 */
	public void Create(List<Title> Items)
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		try{
			db.beginTransaction();

			for(Title item : Items)
			{
				ContentValues values = new ContentValues();

				values.put("Id", String.valueOf(item.Id));
				values.put("Value", String.valueOf(item.Value));
				values.put("IsManager", String.valueOf(item.IsManager));
				values.put("IsSystemSetting", String.valueOf(item.IsSystemSetting));

				db.insert("Title", null, values);

			}

			db.setTransactionSuccessful();
		}
		catch(Exception e){
		}
		finally{
			db.endTransaction();
			db.close();
		}
	}

	public void Delete()
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		db.delete("Title", null, null);
		db.close();
	}
}
