/*
 * Keeps a list of locations in the inv_Location table, each with an id, a name, a parent id and
 * three true/false flags, and reads them back as inv_Location objects or as an id-to-name
 * Hashtable. Create writes a batch inside one transaction, and Delete empties the table. The
 * select methods read the first seven columns by position, so they depend on the table listing its
 * row id, locationId, locationName, locationParentId and the three flags in that order. A column
 * that is empty or holds "null" leaves the matching field at its default.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.inv_Location;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class inv_LocationRepository {
	
	DatabaseHelper dao;

	public inv_LocationRepository(DatabaseHelper dao) {
		this.dao = dao;
	}
	
	/**
	 * Flags go through Boolean.valueOf, so only "true", in any case, gives true, and every other
	 * text gives false.
	 */
	public List<inv_Location> SelectAll() {
		List<inv_Location> entityList = new ArrayList<inv_Location>();
	    String selectQuery = "SELECT * from inv_Location";
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {} );
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	inv_Location entity = new inv_Location();
			
				String rowId= cursor.getString(0);
				if (!rowId.isEmpty() && !rowId.equals("null"))
					entity.rowId = Long.valueOf(rowId);
				
				String Id= cursor.getString(1);
				if (!Id.isEmpty() && !Id.equals("null"))
					entity.Id = Long.valueOf(Id);
				
				// Name is copied with no empty or "null" check, so a null Name that Create wrote
				// as "null" arrives here as that text.
				entity.Name = cursor.getString(2);
				
				String Parentid= cursor.getString(3);
				if (!Parentid.isEmpty() && !Parentid.equals("null"))
					entity.Parentid = Long.valueOf(Parentid);
	
				String isBranch= cursor.getString(4);
				if (!isBranch.isEmpty() && !isBranch.equals("null"))
					entity.isBranch = Boolean.valueOf(isBranch);

				String IsMustering= cursor.getString(5);
				if (!IsMustering.isEmpty() && !IsMustering.equals("null"))
					entity.IsMustering = Boolean.valueOf(IsMustering);

				String assignedToMap= cursor.getString(6);
				if (!assignedToMap.isEmpty() && !assignedToMap.equals("null"))
					entity.assignedToMap = Boolean.valueOf(assignedToMap);
				
				entityList.add(entity);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entityList;
	}
	
	/**
	 * Maps each location id's text to its name, with empty or "null" values replaced by an empty
	 * string; if two rows share an id, the later row's name overwrites the earlier one.
	 */
	public Hashtable<String, String> SelectHash() {
		Hashtable<String, String> entityList = new Hashtable<String, String>();
	    String selectQuery = "SELECT * from inv_Location";
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {} );
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	String Id= cursor.getString(1);
				if (Id.isEmpty() || Id.equals("null"))
					Id= "";
				
				String Name = cursor.getString(2);
				if (Name.isEmpty() || Name.equals("null"))
					Name= "";
				entityList.put(Id, Name);
				
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entityList;
	}
	
	/**
	 * COUNT(*) always returns exactly one row, so the loop runs once and the result is 0 only for
	 * an empty table.
	 */
	public int getCount() {
		String selectQuery = "SELECT COUNT(*) from inv_Location";
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {} );

	    int count = 0;
	    if (cursor.moveToFirst()) {
	        do {
				String temp = cursor.getString(0);
				count = Integer.valueOf(temp);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
		return count;
	}
	
	/**
	 * Any exception is rethrown before setTransactionSuccessful, so endTransaction rolls back
	 * every row of the call. Ids repeated within the list are skipped, so a list holding Id 5
	 * twice inserts one row, but rows already in the table are not checked.
	 */
	public void Create(List<inv_Location> locations) {
		List<String> distinctId = new ArrayList<String>();
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try {
			db.beginTransaction();
			for (inv_Location current : locations) {
				if (distinctId.contains(String.valueOf(current.Id)))
					continue;

				distinctId.add(String.valueOf(current.Id));
				ContentValues values = new ContentValues();
				values.put("locationId", String.valueOf(current.Id));			
				values.put("locationName", String.valueOf(current.Name));
				// If Parentid is null, it is stored as "null" and read back as unset.
				values.put("locationParentId", String.valueOf(current.Parentid));
				// A null flag is written as "false", so readers get a parsable value rather than
				// "null".
				values.put("locationIsBranch", String.valueOf(current.isBranch == null ? false: current.isBranch));
				values.put("locationIsMustering", String.valueOf(current.IsMustering == null ? false: current.IsMustering));
				values.put("locationAssginedToMap", String.valueOf(current.assignedToMap == null ? false: current.assignedToMap));
				values.put("locationCoordinates", "");

				db.insert("inv_Location", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw e;
		}
		finally {
			db.endTransaction();;
			db.close();
		}
	}

	/**
	 * Returns a location's direct children by comparing the stored locationParentId text with the
	 * given id.
	 */
	public List<inv_Location> SelectByLocationParentId(String locationId) {
		List<inv_Location> entityList = new ArrayList<inv_Location>();
	    String selectQuery = "SELECT * from inv_Location WHERE locationParentId=?";
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery,  new String[] {String.valueOf(locationId)});
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	inv_Location entity = new inv_Location();
			
				String rowId= cursor.getString(0);
				if (!rowId.isEmpty() && !rowId.equals("null"))
					entity.rowId = Long.valueOf(rowId);
				
				String Id= cursor.getString(1);
				if (!Id.isEmpty() && !Id.equals("null"))
					entity.Id = Long.valueOf(Id);
				
				entity.Name = cursor.getString(2);
				
				String Parentid= cursor.getString(3);
				if (!Parentid.isEmpty() && !Parentid.equals("null"))
					entity.Parentid = Long.valueOf(Parentid);
	
				String isBranch= cursor.getString(4);
				if (!isBranch.isEmpty() && !isBranch.equals("null"))
					entity.isBranch = Boolean.valueOf(isBranch);

				String IsMustering= cursor.getString(5);
				if (!IsMustering.isEmpty() && !IsMustering.equals("null"))
					entity.IsMustering = Boolean.valueOf(IsMustering);

				String assignedToMap= cursor.getString(6);
				if (!assignedToMap.isEmpty() && !assignedToMap.equals("null"))
					entity.assignedToMap = Boolean.valueOf(assignedToMap);
				
				entityList.add(entity);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entityList;
	}
	
	/**
	 * Never returns null. With no match, the fresh inv_Location comes back with default fields,
	 * and with several matches the loop overwrites it so the last row's values win.
	 */
	public inv_Location SelectByLocationId(String locationId) {
		inv_Location entity = new inv_Location();
	    String selectQuery = "SELECT * from inv_Location WHERE locationId=?";
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {locationId});
	    
	    if (cursor.moveToFirst()) {
	        do {
			
				String rowId= cursor.getString(0);
				if (!rowId.isEmpty() && !rowId.equals("null"))
					entity.rowId = Long.valueOf(rowId);
				
				String Id= cursor.getString(1);
				if (!Id.isEmpty() && !Id.equals("null"))
					entity.Id = Long.valueOf(Id);
				
				entity.Name = cursor.getString(2);
				
				String Parentid= cursor.getString(3);
				if (!Parentid.isEmpty() && !Parentid.equals("null"))
					entity.Parentid = Long.valueOf(Parentid);
	
				String isBranch= cursor.getString(4);
				if (!isBranch.isEmpty() && !isBranch.equals("null"))
					entity.isBranch = Boolean.valueOf(isBranch);

				String IsMustering= cursor.getString(5);
				if (!IsMustering.isEmpty() && !IsMustering.equals("null"))
					entity.IsMustering = Boolean.valueOf(IsMustering);

				String assignedToMap= cursor.getString(6);
				if (!assignedToMap.isEmpty() && !assignedToMap.equals("null"))
					entity.assignedToMap = Boolean.valueOf(assignedToMap);
				
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entity;
	}
	
	/**
	 * Removes every location row and then closes the database handle.
	 */
	public void Delete() {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		// Issue SQL statement.
		db.delete("inv_Location", null, null);
		
		db.close();
	}
}
