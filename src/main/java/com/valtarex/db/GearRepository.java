/*
 * Stores Gear settings as text rows keyed by Id and reads them back either as Gear objects or as
 * an Id-to-Value map. Create writes each field through String.valueOf, so booleans become "true"
 * or "false" and null fields become "null". The readers treat empty text and "null" as missing.
 * Create runs in one transaction and wraps any failure in a RuntimeException.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Gear;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GearRepository {

	DatabaseHelper dao;

	public GearRepository(DatabaseHelper dao) {
		this.dao = dao;
	}

	public List<Gear> SelectAll() {
		List<Gear> gears = new ArrayList<Gear>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from Gear";

		Cursor cursor = db.rawQuery(selectQuery, new String[] {});

		if (cursor.moveToFirst()) {
			do {
				Gear gear = new Gear();
				
				String Id = cursor.getString(cursor.getColumnIndex("Id"));
				if(Id.isEmpty() == false && Id.equals("null") == false)
					gear.Id = Id;
				
				String Value = cursor.getString(cursor.getColumnIndex("Value"));
				if(Value.isEmpty() == false && Value.equals("null") == false)
					gear.Value = Value;
				
				// Boolean.valueOf yields true only for "true" in any letter case, so the stored
				// "false" or any other text reads as false.
				String IsManager = cursor.getString(cursor.getColumnIndex("IsManager"));
				if(IsManager.isEmpty() == false && IsManager.equals("null") == false)
					gear.IsManager = Boolean.valueOf(IsManager);
				
				String IsSystemSetting = cursor.getString(cursor.getColumnIndex("IsSystemSetting"));
				if(IsSystemSetting.isEmpty() == false && IsSystemSetting.equals("null") == false)
					gear.IsSystemSetting = Boolean.valueOf(IsSystemSetting);

				gears.add(gear);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return gears;
	}
	
	/**
	 * Builds a lookup from Id to Value; a missing id or value becomes an empty string, since
	 * Hashtable rejects null keys and values, and a repeated Id keeps the value from the later
	 * row.
	 */
	public Hashtable<String, String> SelectHash() {
		Hashtable<String, String> gears = new Hashtable<String, String>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from Gear";

		Cursor cursor = db.rawQuery(selectQuery, new String[] {});

		if (cursor.moveToFirst()) {
			do {
				String Id = cursor.getString(cursor.getColumnIndex("Id"));
				if(Id.isEmpty() == true || Id.equals("null") == true)
					Id = "";
				
				String Value = cursor.getString(cursor.getColumnIndex("Value"));
				if(Value.isEmpty() == true || Value.equals("null") == true)
					Value = "";

				gears.put(Id, Value);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return gears;
	}
	
	/**
	 * Returns a new Gear even when no row matches, with its fields left at their defaults, so
	 * callers never receive null; when several rows share the Id, only the first is read.
	 */
	public Gear SelectById(String rowId) {
		Gear gear = new Gear();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from Gear WHERE Id=?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { rowId });

		if (cursor.moveToFirst()) {
			
			String Id = cursor.getString(cursor.getColumnIndex("Id"));
			if(Id.isEmpty() == false && Id.equals("null") == false)
				gear.Id = Id;
			
			String Value = cursor.getString(cursor.getColumnIndex("Value"));
			if(Value.isEmpty() == false && Value.equals("null") == false)
				gear.Value = Value;
			
			String IsManager = cursor.getString(cursor.getColumnIndex("IsManager"));
			if(IsManager.isEmpty() == false && IsManager.equals("null") == false)
				gear.IsManager = Boolean.valueOf(IsManager);
			
			String IsSystemSetting = cursor.getString(cursor.getColumnIndex("IsSystemSetting"));
			if(IsSystemSetting.isEmpty() == false && IsSystemSetting.equals("null") == false)
				gear.IsSystemSetting = Boolean.valueOf(IsSystemSetting);
		}
		cursor.close();

		return gear;
	}
	
	public void Create(List<Gear> gears) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		
		try {
			db.beginTransaction();
			for(Gear gear : gears) {
				ContentValues values = new ContentValues();
				values.put("Id", String.valueOf(gear.Id));
				values.put("Value", String.valueOf(gear.Value));
				values.put("IsManager", String.valueOf(gear.IsManager));
				values.put("IsSystemSetting", String.valueOf(gear.IsSystemSetting));
				db.insert("Gear", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			// Checked and unchecked exceptions alike are wrapped, so callers see a
			// RuntimeException after the finally block has rolled back the batch.
			throw new RuntimeException(ex);
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Empties the Gear table and then closes the connection.
	 */
	public void Delete() {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		db.delete("Gear", null, null);
		db.close();
	}
}
