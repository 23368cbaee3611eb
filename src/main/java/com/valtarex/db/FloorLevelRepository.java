/*
 * Keeps a link table that pairs an item row id with location row ids, with no model class: values
 * go in and out as plain strings. Reads return only the LocationRowId column, for every row or for
 * one item, and Count gives how many locations an item has. Writes add one pair, or a list of
 * pairs under one item, each in its own transaction. Deletes remove an item's pairs, one pair, or
 * everything.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FloorLevelRepository {
	
	DatabaseHelper dao;

	public FloorLevelRepository(DatabaseHelper dao) {
		this.dao = dao;
	}
	
	public List<String> SelectAll() {
		List<String> floorLevels = new ArrayList<String>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from FloorLevel";

		Cursor cursor = db.rawQuery(selectQuery, new String[] {});

		if (cursor.moveToFirst()) {
			do {
				// Only LocationRowId is kept, so the list can hold the same location more than
				// once when several items use it.
				String floorLevel = cursor.getString(cursor.getColumnIndex("LocationRowId"));
				floorLevels.add(floorLevel);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return floorLevels;
	}
	
	public List<String> SelectByItemRowId(String rowId) {
		List<String> floorLevels = new ArrayList<String>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from FloorLevel WHERE ItemRowId=?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(rowId) });

		if (cursor.moveToFirst()) {
			do {
				String floorLevel = cursor.getString(cursor.getColumnIndex("LocationRowId"));
				floorLevels.add(floorLevel);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return floorLevels;
	}
	
	/**
	 * COUNT(*) always returns exactly one row, so moveToFirst needs no check; an item with no
	 * pairs gives 0.
	 */
	public int Count(String rowId) {
		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT COUNT(*) from FloorLevel WHERE ItemRowId=?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(rowId) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * A single insert wrapped in a transaction, after which the database is closed; String.valueOf
	 * turns a null argument into the text "null".
	 */
	public void Create(String rowId, String floorLevel) {
		
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try {
			db.beginTransaction();
			
			ContentValues values = new ContentValues();
			values.put("ItemRowId", String.valueOf(rowId));
			values.put("LocationRowId", String.valueOf(floorLevel));
			db.insert("FloorLevel", null, values);
			
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw ex;
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Every entry in floorLevels is paired with the same item id; an empty list commits nothing
	 * but still closes the connection.
	 */
	public void CreateAll(List<String> floorLevels, String rowId) {
		
		SQLiteDatabase db = this.dao.getWritableDatabase();
		
		try {
			db.beginTransaction();
			
			for(String lv : floorLevels) {
				ContentValues values = new ContentValues();
				values.put("ItemRowId", String.valueOf(rowId));
				values.put("LocationRowId", String.valueOf(lv));
				db.insert("FloorLevel", null, values);
			}
			
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw ex;
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public int DeleteByItemRowId(String rowId) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		return db.delete("FloorLevel", "ItemRowId=?", new String[] { String.valueOf(rowId) });
	}
	
	/**
	 * Removes only the pair that matches both ids and returns the number removed, 0 when that pair
	 * is absent.
	 */
	public int DeleteByLocationRowId(String itemRowId, String locationRowId) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		return db.delete("FloorLevel", "ItemRowId=? AND LocationRowId=?", new String[] { String.valueOf(itemRowId), String.valueOf(locationRowId) });
	}
	
	public void Delete() {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		db.delete("FloorLevel", null, null);
		db.close();
	}
}
