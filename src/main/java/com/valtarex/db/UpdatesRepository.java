/*
 * Stores pending sync operations in the Updates table of the database reached through the
 * DatabaseHelper, and reads them back as EnqueueData objects or as member-id lists. An operation
 * is keyed by UpdateId together with UpdateType and UpdateAction: the Create overloads insert it,
 * Update records its outcome, and the Delete methods remove it. SelectGrouped and
 * SelectGroupMembers work as a pair: the first yields one entry per group, and the second lists
 * the UpdateIds behind one such group. Every reader treats an empty column or the text "null" as
 * absent, which is how null values written through String.valueOf come back.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.apis.UpdateAllAssignPeople;
import com.valtarex.sync.EnqueueData;

import java.util.ArrayList;
import java.util.List;

public class UpdatesRepository {

	/**
	 * Supplies the readable and writable database handles; each method asks for one per call
	 * instead of holding a database open.
	 */
	DatabaseHelper dao;

	public UpdatesRepository(DatabaseHelper dao) {
		this.dao = dao;
	}
	
	/**
	 * Returns every row as EnqueueData, and an empty table gives an empty list; a column that is
	 * empty or holds "null" leaves that field at its default.
	 */
	public List<EnqueueData> SelectAll() {
		List<EnqueueData> entityList = new ArrayList<EnqueueData>();
	    String selectQuery = "SELECT * from Updates";
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {} );
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	EnqueueData entity = new EnqueueData();
			
				String rowId = cursor.getString(cursor.getColumnIndex("_id"));
				if (!rowId.isEmpty() && !rowId.equals("null"))
					entity.RowId = Long.valueOf(rowId);
				
				String updateId = cursor.getString(cursor.getColumnIndex("UpdateId"));
				if (!updateId.isEmpty() && !updateId.equals("null"))
					entity.UpdateId = updateId;
				
				String projectId = cursor.getString(cursor.getColumnIndex("ProjectId"));
				if (!projectId.isEmpty() && !projectId.equals("null"))
					entity.ProjectId = projectId;
				
				// OperationStatus and OperationMessage need the SQL NULL check because no Create
				// overload writes them, so they stay NULL until Update runs for the row.
				String status = cursor.getString(cursor.getColumnIndex("OperationStatus"));
				if (status != null && !status.isEmpty() && !status.equals("null"))
					entity.Status = status;
				
				String message= cursor.getString(cursor.getColumnIndex("OperationMessage"));
				if (message != null && !message.isEmpty() && !message.equals("null"))
					entity.Message = message;

				entityList.add(entity);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entityList;
	}
	
	/**
	 * Returns an open cursor, which the caller must close, over rows whose status is set and is
	 * not "200". Rows never passed to Update have a NULL status and are left out. Update stores a
	 * status of 200 as "200", which excludes the row, while a null status is stored as "null",
	 * which is included.
	 */
	public Cursor Select() {
		String selectQuery = "SELECT * from Updates WHERE OperationStatus<> ? AND OperationStatus IS NOT NULL";
		SQLiteDatabase db = this.dao.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"200"});
		
		return cursor;
	}

	/**
	 * Same mapping as SelectAll, limited to one type and action; the ints are bound as their
	 * decimal text, the form the Create overloads store.
	 */
	public List<EnqueueData> SelectData(int updateType, int updateAction) {
		List<EnqueueData> entityList = new ArrayList<EnqueueData>();
	    String selectQuery = "SELECT * from Updates WHERE UpdateType=? AND UpdateAction=?";
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(updateType), String.valueOf(updateAction)});
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	EnqueueData entity = new EnqueueData();
			
				String rowId = cursor.getString(cursor.getColumnIndex("_id"));
				if (!rowId.isEmpty() && !rowId.equals("null"))
					entity.RowId = Long.valueOf(rowId);
				
				String updateId = cursor.getString(cursor.getColumnIndex("UpdateId"));
				if (!updateId.isEmpty() && !updateId.equals("null"))
					entity.UpdateId = updateId;
				
				String projectId = cursor.getString(cursor.getColumnIndex("ProjectId"));
				if (!projectId.isEmpty() && !projectId.equals("null"))
					entity.ProjectId = projectId;
				
				String status = cursor.getString(cursor.getColumnIndex("OperationStatus"));
				if (status != null && !status.isEmpty() && !status.equals("null"))
					entity.Status = status;
				
				String message= cursor.getString(cursor.getColumnIndex("OperationMessage"));
				if (message != null && !message.isEmpty() && !message.equals("null"))
					entity.Message = message;

				entityList.add(entity);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entityList;
	}

	/**
	 * Gives one EnqueueData per distinct ProjectId, production row, UpdateParam and UpdateDate, so
	 * three rows for the same project, param and date come back as one entry. The fields are
	 * repurposed: UpdateId carries Updates.ProjectId and ProjectId carries Task.ProductionRowId.
	 */
	public List<EnqueueData> SelectGrouped(int updateType, int updateAction) {
		List<EnqueueData> entityList = new ArrayList<EnqueueData>();
	    String selectQuery = "SELECT " + "Updates.ProjectId,"
			    + "Task.ProductionRowId,"
			    + "Updates.UpdateParam,"
			    + "Updates.UpdateDate"
			    
			    + " from " + "Updates LEFT JOIN Task ON Updates.ProjectId=Task.RowId"
			    
			    + " WHERE " + "Updates.UpdateType=? AND Updates.UpdateAction=?"
			    
			    + " GROUP BY "
			    + "Updates.ProjectId,"
			    + "Task.ProductionRowId,"
			    + "Updates.UpdateParam,"
			    + "Updates.UpdateDate";
	    
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(updateType), String.valueOf(updateAction)});
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	
	        	EnqueueData entity = new EnqueueData();
			
				// Android's getColumnIndex drops everything up to the last dot, so this qualified
				// name resolves to the result column ProjectId.
				String projectId = cursor.getString(cursor.getColumnIndex("Updates.ProjectId"));
				if (!projectId.isEmpty() && !projectId.equals("null"))
					entity.UpdateId = projectId;
				
				// The LEFT JOIN leaves this NULL when no Task row has RowId equal to the update's
				// ProjectId, which is why it needs the null check; such an entry keeps ProjectId
				// unset.
				String productionRowId = cursor.getString(cursor.getColumnIndex("Task.ProductionRowId"));
				if (productionRowId != null && !productionRowId.isEmpty() && !productionRowId.equals("null"))
					entity.ProjectId = productionRowId;
				
				String param= cursor.getString(cursor.getColumnIndex("Updates.UpdateParam"));
				if (param != null && !param.isEmpty() && !param.equals("null"))
					entity.Param = param;

				String date= cursor.getString(cursor.getColumnIndex("Updates.UpdateDate"));
				if (!date.isEmpty() && !date.equals("null"))
					entity.Date = date;

				entityList.add(entity);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entityList;
	}

	/**
	 * Lists the UpdateIds belonging to one group returned by SelectGrouped, each as a
	 * MemberRequest. Because Task.ProductionRowId must equal the argument, updates with no
	 * matching Task row are never returned here.
	 */
	public List<UpdateAllAssignPeople.MemberRequest> SelectGroupMembers(int updateType, int updateAction, String projectId, String productionRowId, String updateDate) {
		// Each argument is bound through String.valueOf, so a null argument is sent as the text
		// "null" and matches only stored "null" text.
		List<UpdateAllAssignPeople.MemberRequest> entityList = new ArrayList<UpdateAllAssignPeople.MemberRequest>();
	    String selectQuery = "SELECT " + "Updates.UpdateId"

			+ " from " + "Updates LEFT JOIN Task ON Updates.ProjectId=Task.RowId"

			+ " WHERE " + "Updates.UpdateType=? AND "
			+ "Updates.UpdateAction=? AND "
			+ "Updates.ProjectId=? AND "
			+ "Task.ProductionRowId=? AND "
			+ "Updates.UpdateDate=?";

	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(updateType), String.valueOf(updateAction), String.valueOf(projectId), String.valueOf(productionRowId), String.valueOf(updateDate)});
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	
	        	UpdateAllAssignPeople.MemberRequest entity = new UpdateAllAssignPeople.MemberRequest();
			
				// UpdateId must parse as a long, or Long.valueOf throws NumberFormatException; an
				// empty or "null" id still adds a MemberRequest whose MemberRowId keeps its
				// default.
				String updateId = cursor.getString(cursor.getColumnIndex("Updates.UpdateId"));
				if (!updateId.isEmpty() && !updateId.equals("null"))
					entity.MemberRowId = Long.valueOf(updateId);

				entityList.add(entity);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entityList;
	}

	/**
	 * Same selection as SelectGroupMembers, but returns the UpdateIds as plain longs.
	 */
	public List<Long> SelectGroupMemberIds(int updateType, int updateAction, String projectId, String productionRowId, String updateDate) {
		// Unlike SelectGroupMembers, rows whose UpdateId is empty or "null" are skipped, so this
		// list can be shorter than the number of matching rows.
		List<Long> entityList = new ArrayList<Long>();
	    String selectQuery = "SELECT " + "Updates.UpdateId"

			+ " from " + "Updates LEFT JOIN Task ON Updates.ProjectId=Task.RowId"

			+ " WHERE " + "Updates.UpdateType=? AND "
			+ "Updates.UpdateAction=? AND "
			+ "Updates.ProjectId=? AND "
			+ "Task.ProductionRowId=? AND "
			+ "Updates.UpdateDate=?";

	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(updateType), String.valueOf(updateAction), String.valueOf(projectId), String.valueOf(productionRowId), String.valueOf(updateDate)});
	    
	    if (cursor.moveToFirst()) {
	        do {
			
				String updateId = cursor.getString(cursor.getColumnIndex("Updates.UpdateId"));
				if (!updateId.isEmpty() && !updateId.equals("null"))
					entityList.add(Long.valueOf(updateId));

	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
        return entityList;
	}
	
	/**
	 * Reads only the first matching row and returns null when there is none; the 4-argument Create
	 * relies on that null.
	 */
	public EnqueueData SelectData(String updateId, int updateType, int updateAction) {
		EnqueueData entity = null;
	    String selectQuery = "SELECT * from Updates WHERE UpdateId=? AND UpdateType=? AND UpdateAction=?";
	    SQLiteDatabase db = this.dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] {updateId, String.valueOf(updateType), String.valueOf(updateAction)});
	    
	    if (cursor.moveToFirst()) {
	      entity = new EnqueueData();
		
			String rowId = cursor.getString(cursor.getColumnIndex("_id"));
			if (!rowId.isEmpty() && !rowId.equals("null"))
				entity.RowId = Long.valueOf(rowId);
			
			String updateIdSelected = cursor.getString(cursor.getColumnIndex("UpdateId"));
			if (!updateIdSelected.isEmpty() && !updateIdSelected.equals("null"))
				entity.UpdateId = updateIdSelected;
			
			String projectId = cursor.getString(cursor.getColumnIndex("ProjectId"));
			if (!projectId.isEmpty() && !projectId.equals("null"))
				entity.ProjectId = projectId;
			
			String status = cursor.getString(cursor.getColumnIndex("OperationStatus"));
			if (status != null && !status.isEmpty() && !status.equals("null"))
				entity.Status = status;
			
			String message= cursor.getString(cursor.getColumnIndex("OperationMessage"));
			if (message != null && !message.isEmpty() && !message.equals("null"))
				entity.Message = message;
	    }
	    
	    cursor.close();
	    
        return entity;
	}
	
	/**
	 * Inserts only when SelectData finds no row with the same UpdateId, type and action, so two
	 * calls leave one row. Insert failures are ignored, and the database is closed in every case.
	 */
	public void Create(String updateId, String projectId, int updateType, int updateAction) {
		if (SelectData(updateId, updateType, updateAction) != null) return;
		
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try {
		    // Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put("UpdateId", updateId);
			values.put("ProjectId", projectId);
			values.put("UpdateType", String.valueOf(updateType));
			values.put("UpdateAction", String.valueOf(updateAction));

			// Insert the new row
			db.insert("Updates", null, values);
		} catch (Exception e) {
			
		} finally {
			db.close();
		}
	}
	
	/**
	 * Inserts without the duplicate check and also records UpdateDate. SelectGrouped merges
	 * repeated rows when their grouped columns agree.
	 */
	public void Create(String updateId, String projectId, int updateType, int updateAction, String date) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try {
		    // Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put("UpdateId", updateId);
			values.put("ProjectId", projectId);
			values.put("UpdateType", String.valueOf(updateType));
			values.put("UpdateAction", String.valueOf(updateAction));
			values.put("UpdateDate", date);

			// Insert the new row
			db.insert("Updates", null, values);
		} catch (Exception e) {
			
		} finally {
			db.close();
		}
	}

	/**
	 * Same as the 5-argument overload with UpdateParam added; no duplicate check is made.
	 */
	public void Create(String updateId, String projectId, int updateType, int updateAction, String param, String date) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try {
		    // Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put("UpdateId", updateId);
			values.put("ProjectId", projectId);
			values.put("UpdateType", String.valueOf(updateType));
			values.put("UpdateAction", String.valueOf(updateAction));
			// A null param is stored as the text "null", which SelectGrouped reads back as no
			// Param.
			values.put("UpdateParam", String.valueOf(param));
			values.put("UpdateDate", date);

			// Insert the new row
			db.insert("Updates", null, values);
		} catch (Exception e) {
			
		} finally {
			db.close();
		}
	}
	
	/**
	 * Writes the outcome to every row with this UpdateId, type and action; when none match,
	 * nothing changes and nothing is reported. A null message is stored as "null", which readers
	 * treat as absent, and a status of 200 removes the row from Select's results.
	 */
	public void Update(String updateId, int updateType, int updateAction, Integer status, String message) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
	    
	    String whereClause = "UpdateId=? AND UpdateType=? AND UpdateAction=?";
	    String[] whereArgs = {String.valueOf(updateId), String.valueOf(updateType), String.valueOf(updateAction)};
	    
	    // New values for the operation result
	    ContentValues values = new ContentValues();
	    values.put("UpdateId", String.valueOf(updateId));
	    values.put("OperationStatus", String.valueOf(status));
	    values.put("OperationMessage", String.valueOf(message));
	    
	    // Which row to update, based on the update id, type and action
	    db.update("Updates", values, whereClause, whereArgs);
	}
	
	/**
	 * Deletes by _id and returns the number of rows removed, or 0 when none matched.
	 */
	public int DeleteById(String id) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		
		int nbRows =  db.delete("Updates", "_id=?", new String[] {String.valueOf(id)}) ;
		
		return nbRows;
	}
	
	/**
	 * Matches on RowId rather than _id and returns the number of rows deleted.
	 */
	public int DeleteByRowId(String rowId) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		
		int nbRows =  db.delete("Updates", "RowId=?", new String[] {String.valueOf(rowId)}) ;
		
		return nbRows;
	}

	/**
	 * Removes every operation queued for this project, whatever its type or action, and returns
	 * the count.
	 */
	public int DeleteByProjectId(String projectId) {
		SQLiteDatabase db = this.dao.getWritableDatabase();

		int nbRows =  db.delete("Updates", "ProjectId=?", new String[] {String.valueOf(projectId)}) ;

		return nbRows;
	}

	/**
	 * Uses the same key as Update and returns how many rows were removed.
	 */
	public int Delete(String updateId,  int updateType, int updateAction) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		
		int nbRows =  db. delete("Updates", "UpdateId=? AND UpdateType=? AND UpdateAction=?",
	    		  new String[] {String.valueOf(updateId), String.valueOf(updateType), String.valueOf(updateAction)});
		
		return nbRows;
	}

	/**
	 * Empties the Updates table and then closes the database handle.
	 */
	public void Delete() {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		// Issue SQL statement.
		db.delete("Updates", null, null);
		db.close();
	}
}
