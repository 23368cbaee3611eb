/*
 * Copies Employee records into a local Employee table and reads them back. SelectAll maps the
 * first four result columns by position to row id, employee id, first name and last name, so it
 * depends on the table's column order, not on column names. Create writes those four fields in one
 * transaction and rethrows any exception once finally has ended the transaction without success.
 * Delete empties the table.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Employee;

import java.util.ArrayList;
import java.util.List;

public class EmployeeRepository {

	DatabaseHelper dao;

	public EmployeeRepository(DatabaseHelper dao) {
		this.dao = dao;
	}
	
	public List<Employee> SelectAll() {
		List<Employee> employees = new ArrayList<Employee>();
		SQLiteDatabase db = this.dao.getReadableDatabase();
		String selectQuery = "SELECT * from Employee";
		Cursor cursor = db.rawQuery(selectQuery, new String[] {});
		if (cursor.moveToFirst()) {
			do {

				Employee employee = new Employee();
				// Positions 0 to 3 must match the table layout; adding or reordering columns
				// shifts these fields.
				employee.rowId = cursor.getString(0);
				employee.employeeId = cursor.getString(1);
				employee.firstName = cursor.getString(2);
				employee.lastName = cursor.getString(3);
				employees.add(employee);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return employees;
	}

	public void Create(List<Employee> mobileEmployees) {
		
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try {
			db.beginTransaction();
			
			for(Employee mobileEmployee : mobileEmployees) {

				ContentValues values = new ContentValues();
				values.put("RowId", mobileEmployee.rowId);
				values.put("employeeId", mobileEmployee.employeeId);
				values.put("firstName", mobileEmployee.firstName);
				values.put("lastName", mobileEmployee.lastName);
				db.insert("Employee", null, values);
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
		db.delete("Employee", null, null);
		db.close();
	}
}
