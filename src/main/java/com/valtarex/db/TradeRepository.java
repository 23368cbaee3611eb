/*
 * Keeps the Trade table of a numeric Id and a text Value. SelectAll and SelectById read by column
 * name and parse Id as a Long, while SelectHash reads positions 1 and 2 and keeps the key as text.
 * Create takes UoM items and copies each one's Id and Value into a Trade row, all inside one
 * transaction.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Trade;
import com.valtarex.sync.UoM;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TradeRepository {

	DatabaseHelper dao;
	public TradeRepository(DatabaseHelper daoParam)
	{
		dao=daoParam;
	}

	public List<Trade> SelectAll()
	{
		List<Trade> Item=new ArrayList<Trade>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from Trade" ,	new String[] {});

		if(c.moveToFirst())
		{
			do{

				Trade i=new Trade();

				String Id=c.getString(c.getColumnIndex("Id"));
				if(!Id.isEmpty() && !Id.equals("null")){
					i.Id=Long.valueOf(Id);
				}

				String Value=c.getString(c.getColumnIndex("Value"));
				if(!Value.isEmpty() && !Value.equals("null")){
					i.Value=Value;
				}

				Item.add(i);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	public Hashtable<String,String> SelectHash()
	{
		Hashtable<String,String> Item=new Hashtable<String,String>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from Trade" ,	new String[] {});

		if(c.moveToFirst())
		{
			do{

				String Id="";
				// The key and value come from positions 1 and 2 rather than the named lookups
				// SelectAll uses. An empty or "null" entry becomes "", and a repeated key keeps
				// the row read last.
				Id=c.getString(1);
				if(Id.isEmpty() || Id.equals("null")){
					Id="";
				}
				String Value="";
				Value=c.getString(2);
				if(Value.isEmpty() || Value.equals("null")){
					Value="";
				}

				Item.put(Id,Value);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	public Trade SelectById(String id)
	{
		Trade i=new Trade();
		SQLiteDatabase db = dao.getReadableDatabase();

		// When no row matches, the Trade is returned with no fields set.
		Cursor c = db.rawQuery("SELECT * from Trade WHERE Id=?" ,	new String[] {id});
		if(c.moveToFirst())
		{
			String Id=c.getString(c.getColumnIndex("Id"));
			if(!Id.isEmpty() && !Id.equals("null")){
				i.Id=Long.valueOf(Id);
			}

			String Value=c.getString(c.getColumnIndex("Value"));
			if(!Value.isEmpty() && !Value.equals("null")){
				i.Value=Value;
			}
		}
		c.close();
		return i;
	}

	public void Create(List<UoM> Items)
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		try{
			db.beginTransaction();

			for(UoM item : Items)
			{
				ContentValues values = new ContentValues();

				values.put("Id", String.valueOf(item.Id));
				values.put("Value", String.valueOf(item.Value));

				db.insert("Trade", null, values);

			}

			db.setTransactionSuccessful();
		}
		catch(Exception e){
			// the transaction is ended in finally
		}
		finally{
			// The inTransaction check skips endTransaction when beginTransaction itself threw. A
			// failure inside the loop leaves the transaction unmarked, so ending it rolls back the
			// batch.
			if(db.inTransaction()){
				db.endTransaction();
			}
			db.close();
		}
	}

	public void Delete()
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		db.delete("Trade", null, null);
		db.close();
	}
}
