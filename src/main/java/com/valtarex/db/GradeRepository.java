/*
 * Stores Grade rows, each a RowId and a GradeName, in a local table. It reads them back as Grade
 * objects, singly by RowId or all together, or as a map built from column positions. Create writes
 * both fields as text through String.valueOf in one transaction and rethrows failures. Delete
 * clears the table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Grade;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GradeRepository {

	DatabaseHelper dao;

	public GradeRepository(DatabaseHelper dao) {
		this.dao = dao;
	}
	
	public List<Grade> SelectAll() {
		List<Grade> grades = new ArrayList<Grade>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from Grade";

		Cursor cursor = db.rawQuery(selectQuery, new String[] {});

		if (cursor.moveToFirst()) {
			do {
				Grade grade = new Grade();
				
				String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
				if(RowId.isEmpty() == false && RowId.equals("null") == false)
					grade.RowId = RowId;
				
				String GradeName = cursor.getString(cursor.getColumnIndex("GradeName"));
				if(GradeName.isEmpty() == false && GradeName.equals("null") == false)
					grade.GradeName = GradeName;

				grades.add(grade);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return grades;
	}
	
	/**
	 * Unlike the other readers, this one reads by position: the key comes from the second column
	 * and the value from the third, so the result depends on the table's column order, not on
	 * column names; empty or "null" entries become "" and a repeated key keeps the later row.
	 */
	public Hashtable<String, String> SelectHash() {
		Hashtable<String, String> grades = new Hashtable<String, String>();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from Grade";

		Cursor cursor = db.rawQuery(selectQuery, new String[] {});

		if (cursor.moveToFirst()) {
			do {
				String RowId = cursor.getString(1);
				if(RowId.isEmpty() == true || RowId.equals("null") == true)
					RowId = "";
				
				String Wage = cursor.getString(2);
				if(Wage.isEmpty() == true || Wage.equals("null") == true)
					Wage = "";

				grades.put(RowId, Wage);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return grades;
	}
	
	/**
	 * Returns a blank Grade rather than null when no row has this RowId.
	 */
	public Grade SelectByRowId(String rowId) {
		Grade grade = new Grade();

		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from Grade WHERE RowId=?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { rowId });

		if (cursor.moveToFirst()) {
			
			String RowId = cursor.getString(cursor.getColumnIndex("RowId"));
			if(RowId.isEmpty() == false && RowId.equals("null") == false)
				grade.RowId = RowId;
			
			String GradeName = cursor.getString(cursor.getColumnIndex("GradeName"));
			if(GradeName.isEmpty() == false && GradeName.equals("null") == false)
				grade.GradeName = GradeName;
		}
		cursor.close();

		return grade;
	}
	
	public void Create(List<Grade> grades) {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		
		try {
			db.beginTransaction();
			for(Grade grade : grades) {
				ContentValues values = new ContentValues();
				// A null field is stored as the text "null", which SelectAll and SelectByRowId
				// then leave unset.
				values.put("RowId", String.valueOf(grade.RowId));
				values.put("GradeName", String.valueOf(grade.GradeName));
				db.insert("Grade", null, values);
			}
			
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw ex;
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public void Delete() {
		SQLiteDatabase db = this.dao.getWritableDatabase();
		db.delete("Grade", null, null);
		db.close();
	}
}
