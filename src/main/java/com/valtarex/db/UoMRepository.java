/*
 * Keeps the UoM table, pairing a numeric UoMId with a text UoMValue, and maps each row onto a UoM
 * object's Id and Value fields. Reads look columns up by name, and SelectHash keys on the UoMId
 * text. Create inserts a batch in one transaction and Delete clears the table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.UoM;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UoMRepository {

	DatabaseHelper dao;
	public UoMRepository(DatabaseHelper daoParam)
	{
		dao=daoParam;
	}

	public List<UoM> SelectAll()
	{
		List<UoM> Item=new ArrayList<UoM>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from UoM" ,	new String[] {});

		if(c.moveToFirst())
		{
			do{

				UoM i=new UoM();

				// An empty or "null" UoMId leaves Id unset; any other value must parse as a Long
				// or the read throws.
				String UoMId=c.getString(c.getColumnIndex("UoMId"));
				if(!UoMId.isEmpty() && !UoMId.equals("null")){
					i.Id=Long.valueOf(UoMId);
				}

				String UoMValue=c.getString(c.getColumnIndex("UoMValue"));
				if(!UoMValue.isEmpty() && !UoMValue.equals("null")){
					i.Value=UoMValue;
				}

				Item.add(i);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	/**
	 * Maps the UoMId text to UoMValue, turning empty or "null" values into "". If a UoMId repeats,
	 * the row read last wins.
	 */
	public Hashtable<String,String> SelectHash()
	{
		Hashtable<String,String> Item=new Hashtable<String,String>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from UoM" ,	new String[] {});

		if(c.moveToFirst())
		{
			do{

				String UoMId="";
				UoMId=c.getString(c.getColumnIndex("UoMId"));
				if(UoMId.isEmpty() || UoMId.equals("null")){
					UoMId="";
				}
				String UoMValue="";
				UoMValue=c.getString(c.getColumnIndex("UoMValue"));
				if(UoMValue.isEmpty() || UoMValue.equals("null")){
					UoMValue="";
				}

				Item.put(UoMId,UoMValue);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	/**
	 * Ids and values are stored through String.valueOf, so a null becomes "null", which the
	 * readers treat as missing. A failure partway through leaves the transaction unmarked, which
	 * rolls back every insert of the call.
	 */
	public void Create(List<UoM> Items)
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		try{
			db.beginTransaction();

			for(UoM item : Items)
			{
				ContentValues values = new ContentValues();

				values.put("UoMId", String.valueOf(item.Id));
				values.put("UoMValue", String.valueOf(item.Value));

				db.insert("UoM", null, values);

			}

			db.setTransactionSuccessful();
		}
		catch(Exception e){
			// the transaction is ended below without being marked successful
		}
		finally{
			if(db.inTransaction()) db.endTransaction();
			db.close();
		}
	}

	public void Delete()
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		db.delete("UoM", null, null);
		db.close();
	}
}
