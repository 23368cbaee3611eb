/*
 * Stores EVM records in a local SQLite table of that name and reads them back as EVM objects: all
 * rows, or only those matching one production or task row id. Every column is read as text. The
 * three select methods share the same row mapping, which copies a column into the object only when
 * it is neither empty nor the text "null". String.valueOf writes that text for a null field in
 * Create. Create inserts a batch in one transaction and closes the connection, and the delete
 * methods work by production id, by task id or over the whole table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.EVM;

import java.util.ArrayList;
import java.util.List;

public class EVMRepository {

	/**
	 * Helper that hands out readable and writable connections; every method gets its own
	 * connection through it.
	 */
	DatabaseHelper dao;

	public EVMRepository(DatabaseHelper dao) {
		this.dao = dao;
	}
	
	/**
	 * Returns one EVM per row, in no set order since the query has no ORDER BY, or an empty list
	 * for an empty table; no row is skipped, so a row whose columns all hold "null" still yields
	 * an object with default fields.
	 */
	public List<EVM> SelectAll() {
		List<EVM> evms = new ArrayList<EVM>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from EVM";

		Cursor cursor = db.rawQuery(selectQuery, new String[] {});

		if (cursor.moveToFirst()) {
			do {
				EVM evm = new EVM();
				
				String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
				// The id columns are parsed with Long.valueOf, so stored text "42" becomes 42L,
				// while any other non-numeric text throws NumberFormatException and ends the whole
				// select.
				if(RowId.isEmpty() == false && RowId.equals("null") == false)
					evm.RowId = Long.valueOf(RowId);
				
				String TradeRowId = cursor.getString(cursor.getColumnIndex("TradeRowId"));
				if(TradeRowId.isEmpty() == false && TradeRowId.equals("null") == false)
					evm.TradeRowId = Long.valueOf(TradeRowId);
				
				String ProductionRowId = cursor.getString(cursor.getColumnIndex("ProductionRowId"));
				if(ProductionRowId.isEmpty() == false && ProductionRowId.equals("null") == false)
					evm.ProductionRowId = Long.valueOf(ProductionRowId);
				
				String TaskRowId = cursor.getString(cursor.getColumnIndex("TaskRowId"));
				if(TaskRowId.isEmpty() == false && TaskRowId.equals("null") == false)
					evm.TaskRowId = Long.valueOf(TaskRowId);
				
				// Cost, hour, Baseis and date columns stay as text; PlannedLaborHour comes back as
				// SQLite's text form of the double Create stored, so 7.5 reads as "7.5".
				String PlannedLaborCost = cursor.getString(cursor.getColumnIndex("PlannedLaborCost"));
				if(PlannedLaborCost.isEmpty() == false && PlannedLaborCost.equals("null") == false)
					evm.PlannedLaborCost = PlannedLaborCost;
				
				String PlannedLaborHour = cursor.getString(cursor.getColumnIndex("PlannedLaborHour"));
				if(PlannedLaborHour.isEmpty() == false && PlannedLaborHour.equals("null") == false)
					evm.PlannedLaborHour = PlannedLaborHour;
				
				String Baseis = cursor.getString(cursor.getColumnIndex("Baseis"));
				if(Baseis.isEmpty() == false && Baseis.equals("null") == false)
					evm.Baseis = Baseis;
				
				String FromDate = cursor.getString(cursor.getColumnIndex("FromDate"));
				if(FromDate.isEmpty() == false && FromDate.equals("null") == false)
					evm.FromDate = FromDate;
				
				String ToDate = cursor.getString(cursor.getColumnIndex("ToDate"));
				if(ToDate.isEmpty() == false && ToDate.equals("null") == false)
					evm.ToDate = ToDate;

				evms.add(evm);
			} while (cursor.moveToNext());
		}
		// Only the cursor is closed here; the database is left open, unlike in Create and Delete.
		cursor.close();

		return evms;
	}
	
	/**
	 * Same row mapping as SelectAll, limited by a bound parameter to rows whose ProductionRowId
	 * equals the given text; because Create stores ids through String.valueOf, passing "42"
	 * matches a row written from a ProductionRowId of 42.
	 */
	public List<EVM> SelectByProductionRowId(String rowId) {
		List<EVM> evms = new ArrayList<EVM>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from EVM WHERE ProductionRowId=?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { rowId });

		if (cursor.moveToFirst()) {
			do {
				EVM evm = new EVM();
				
				String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
				if(RowId.isEmpty() == false && RowId.equals("null") == false)
					evm.RowId = Long.valueOf(RowId);
				
				String TradeRowId = cursor.getString(cursor.getColumnIndex("TradeRowId"));
				if(TradeRowId.isEmpty() == false && TradeRowId.equals("null") == false)
					evm.TradeRowId = Long.valueOf(TradeRowId);
				
				String ProductionRowId = cursor.getString(cursor.getColumnIndex("ProductionRowId"));
				if(ProductionRowId.isEmpty() == false && ProductionRowId.equals("null") == false)
					evm.ProductionRowId = Long.valueOf(ProductionRowId);
				
				String TaskRowId = cursor.getString(cursor.getColumnIndex("TaskRowId"));
				if(TaskRowId.isEmpty() == false && TaskRowId.equals("null") == false)
					evm.TaskRowId = Long.valueOf(TaskRowId);
				
				String PlannedLaborCost = cursor.getString(cursor.getColumnIndex("PlannedLaborCost"));
				if(PlannedLaborCost.isEmpty() == false && PlannedLaborCost.equals("null") == false)
					evm.PlannedLaborCost = PlannedLaborCost;
				
				String PlannedLaborHour = cursor.getString(cursor.getColumnIndex("PlannedLaborHour"));
				if(PlannedLaborHour.isEmpty() == false && PlannedLaborHour.equals("null") == false)
					evm.PlannedLaborHour = PlannedLaborHour;
				
				String Baseis = cursor.getString(cursor.getColumnIndex("Baseis"));
				if(Baseis.isEmpty() == false && Baseis.equals("null") == false)
					evm.Baseis = Baseis;
				
				String FromDate = cursor.getString(cursor.getColumnIndex("FromDate"));
				if(FromDate.isEmpty() == false && FromDate.equals("null") == false)
					evm.FromDate = FromDate;
				
				String ToDate = cursor.getString(cursor.getColumnIndex("ToDate"));
				if(ToDate.isEmpty() == false && ToDate.equals("null") == false)
					evm.ToDate = ToDate;

				evms.add(evm);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return evms;
	}
	
	/**
	 * Same as SelectByProductionRowId but filters on TaskRowId; an id with no rows gives an empty
	 * list.
	 */
	public List<EVM> SelectByTaskRowId(String rowId) {
		List<EVM> evms = new ArrayList<EVM>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from EVM WHERE TaskRowId=?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { rowId });

		if (cursor.moveToFirst()) {
			do {
				EVM evm = new EVM();
				
				String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
				if(RowId.isEmpty() == false && RowId.equals("null") == false)
					evm.RowId = Long.valueOf(RowId);
				
				String TradeRowId = cursor.getString(cursor.getColumnIndex("TradeRowId"));
				if(TradeRowId.isEmpty() == false && TradeRowId.equals("null") == false)
					evm.TradeRowId = Long.valueOf(TradeRowId);
				
				String ProductionRowId = cursor.getString(cursor.getColumnIndex("ProductionRowId"));
				if(ProductionRowId.isEmpty() == false && ProductionRowId.equals("null") == false)
					evm.ProductionRowId = Long.valueOf(ProductionRowId);
				
				String TaskRowId = cursor.getString(cursor.getColumnIndex("TaskRowId"));
				if(TaskRowId.isEmpty() == false && TaskRowId.equals("null") == false)
					evm.TaskRowId = Long.valueOf(TaskRowId);
				
				String PlannedLaborCost = cursor.getString(cursor.getColumnIndex("PlannedLaborCost"));
				if(PlannedLaborCost.isEmpty() == false && PlannedLaborCost.equals("null") == false)
					evm.PlannedLaborCost = PlannedLaborCost;
				
				String PlannedLaborHour = cursor.getString(cursor.getColumnIndex("PlannedLaborHour"));
				if(PlannedLaborHour.isEmpty() == false && PlannedLaborHour.equals("null") == false)
					evm.PlannedLaborHour = PlannedLaborHour;
				
				String Baseis = cursor.getString(cursor.getColumnIndex("Baseis"));
				if(Baseis.isEmpty() == false && Baseis.equals("null") == false)
					evm.Baseis = Baseis;
				
				String FromDate = cursor.getString(cursor.getColumnIndex("FromDate"));
				if(FromDate.isEmpty() == false && FromDate.equals("null") == false)
					evm.FromDate = FromDate;
				
				String ToDate = cursor.getString(cursor.getColumnIndex("ToDate"));
				if(ToDate.isEmpty() == false && ToDate.equals("null") == false)
					evm.ToDate = ToDate;

				evms.add(evm);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return evms;
	}
	
	/**
	 * Inserts every EVM in one transaction and closes the database afterwards, so later calls get
	 * a fresh connection from the helper.
	 */
	public void Create(List<EVM> evms) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		
		try {
			db.beginTransaction();

			for(EVM evm : evms) {
				ContentValues values = new ContentValues();
				// String.valueOf turns a null field into the text "null", which the select methods
				// read back as absent; a Long id of 42 is stored as "42".
				values.put("RowId", String.valueOf(evm.RowId));
				values.put("TradeRowId", String.valueOf(evm.TradeRowId));
				values.put("ProductionRowId", String.valueOf(evm.ProductionRowId));
				values.put("TaskRowId", String.valueOf(evm.TaskRowId));
				values.put("PlannedLaborCost", String.valueOf(evm.PlannedLaborCost));
				// A missing hour is stored as the text "0.0"; otherwise the text is parsed, so
				// "7.5" is stored as the double 7.5, and non-numeric text throws, which the catch
				// absorbs, leaving no row of the batch committed.
				if(evm.PlannedLaborHour == null)
					values.put("PlannedLaborHour", "0.0");
				else
					values.put("PlannedLaborHour", Double.parseDouble(evm.PlannedLaborHour));
				values.put("Baseis", String.valueOf(evm.Baseis));
				values.put("FromDate", String.valueOf(evm.FromDate));
				values.put("ToDate", String.valueOf(evm.ToDate));

				// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so
				// such a row is skipped while the rest of the batch still commits.
				db.insert("EVM", null, values);
			}
			// Reached only when no exception occurred; without this flag, endTransaction discards
			// every insert of the batch.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			// the transaction is ended (rolled back) in finally
		} finally {
			// Runs on every path; after a caught exception the method still returns normally, so a
			// caller cannot tell from Create whether the batch was kept.
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Removes the rows for one production id and returns how many were deleted, 0 when none match;
	 * the connection stays open.
	 */
	public int DeleteByProductionRowId(String rowId) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		return db.delete("EVM", "ProductionRowId=?", new String[] { String.valueOf(rowId) });
	}
	
	public int DeleteByTaskRowId(String rowId) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		return db.delete("EVM", "TaskRowId=?", new String[] { String.valueOf(rowId) });
	}
	
	/**
	 * Clears the whole EVM table and then closes the connection.
	 */
	public void Delete() {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		db.delete("EVM", null, null);
		db.close();
	}
}
