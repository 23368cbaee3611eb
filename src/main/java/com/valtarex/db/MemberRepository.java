/*
 * Reads and writes a local Member table through a DatabaseHelper, and formats dates with patterns
 * stored in a General_Setting table. Create and CreateSearch insert a batch of Member objects
 * under one view id and status inside a transaction, storing every value as text, so null
 * references become the text "null" and null dates become an empty string. SelectAll and
 * SelectByTagId turn that text back into objects, skipping "null" and empty values. Other readers
 * filter by view id, status, location, facility-out flag, row ids or a LIKE clue and either return
 * open cursors or small lists, and two methods count members per location by status. Dates are
 * written and parsed with the same settings-driven pattern, so stored dates read back correctly
 * only while those settings stay unchanged.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.LocationDetail;
import com.valtarex.sync.Member;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import com.valtarex.adapters.CODES;

public class MemberRepository {
	/**
	 * Helper that supplies database handles; each method opens its own handle through it rather
	 * than keeping one between calls.
	 */
	DatabaseHelper dao;
	/**
	 * Only keeps the helper; no database is opened until a method runs.
	 */
	public MemberRepository(DatabaseHelper Dao){
		dao = Dao;
	}
	/**
	 * Runs a parameterised lookup by the key's toString() text and returns the third column (index
	 * 2) of the first matching row as the setting value; with no matching row it returns null. The
	 * cursor is closed in finally, so it is released on both return paths.
	 */
	public String getValue(SQLiteDatabase db, DatabaseHelper.SettingKey key) {
        Cursor dbCursor = db.rawQuery("SELECT * from General_Setting WHERE SettingKey=?", new String[] { key.toString() });
        try {
            dbCursor.moveToFirst();
            if (dbCursor.getCount() != 0) {
                return dbCursor.getString(2);
            }
            return null;
        } finally {
            dbCursor.close();
        }
    }
    /**
     * Builds the pattern by joining the stored date format and time format with one space, e.g.
     * "dd/MM/yyyy" and "HH:mm:ss" give "dd/MM/yyyy HH:mm:ss". The English locale keeps month and
     * day names the same whatever the device language, so text formatted on one device parses on
     * another.
     */
    public SimpleDateFormat getDateTimeFormat(SQLiteDatabase db, Boolean isGMT) {
        String dateFormat = getValue(db, DatabaseHelper.SettingKey.DateFormat);
        String timeFormat = getValue(db, DatabaseHelper.SettingKey.DateTimeFormat);
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat + " " + timeFormat, Locale.ENGLISH);
        // Create formats and the readers parse in this zone, so a stored time read back in the
        // same zone gives the same instant; reading it in another zone shifts it by the zone
        // difference.
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter;
    }
	/**
	 * Maps every row of Member into a Member by fixed column position: index 0 is not read and
	 * indices 1 to 37 assume the table's column order. Numeric, flag and date columns are parsed
	 * only when their text is neither empty nor "null", the two forms Create writes for missing
	 * values; plain text columns are copied as stored, so a missing string field comes back as the
	 * text "null".
	 */
	public List<Member> SelectAll(){
		List<Member> objectList = new ArrayList<Member>();
		SQLiteDatabase db = dao.getReadableDatabase();
		// One formatter serves all rows, built once before the query instead of per row.
		SimpleDateFormat formatter = getDateTimeFormat(db, false);
		Cursor dbCursor = db.rawQuery("SELECT * from Member", new String[] {});
		try {
			if (dbCursor.moveToFirst()) {
				do {
					Member objectObj = new Member();
					String tmpValue = "";
					tmpValue = dbCursor.getString(1);
					// Example: a null RowId saved by Create is the text "null" and leaves
					// objectObj.RowId untouched, while "42" becomes 42L.
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.RowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(2);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ViewId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(3);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.Item_RowId = Long.valueOf(tmpValue);
					}
					objectObj.ItemId = dbCursor.getString(4);
					tmpValue = dbCursor.getString(5);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ItemTypeRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(6);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ItemCategoryId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(7);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.VendorId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(8);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.LocationRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(9);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.StockingTypeId = Long.valueOf(tmpValue);
					}
					objectObj.ItemTag = dbCursor.getString(10);
					objectObj.ItemABCCode = dbCursor.getString(11);
					objectObj.ItemWeight = dbCursor.getString(12);
					objectObj.ItemEPC = dbCursor.getString(13);
					objectObj.ItemUPC = dbCursor.getString(14);
					objectObj.TagWeight = dbCursor.getString(15);
					tmpValue = dbCursor.getString(16);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.UOMTypeId = Long.valueOf(tmpValue);
					}
					objectObj.ItemDescription = dbCursor.getString(17);
					tmpValue = dbCursor.getString(18);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ItemStatusId = Integer.valueOf(tmpValue);
					}
					objectObj.RowDescription = dbCursor.getString(19);
					tmpValue = dbCursor.getString(20);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						// Parses with the settings pattern; text written under a different pattern
						// throws ParseException, which the catch below turns into an early end of
						// the list.
						objectObj.ModifiedDate = formatter.parse(tmpValue);
					}
					tmpValue = dbCursor.getString(21);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.CompanyStructureId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(22);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.PersonEmployeeRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(23);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.MemberRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(24);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.AssemblyPointLocationRowId = Long.valueOf(tmpValue);
					}
					objectObj.CurrentLocation = dbCursor.getString(25);
					tmpValue = dbCursor.getString(26);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ActionDate = formatter.parse(tmpValue);
					}
					objectObj.FirstName = dbCursor.getString(27);
					objectObj.LastName = dbCursor.getString(28);
					objectObj.AccessCardId = dbCursor.getString(29);
					objectObj.ImageSource = dbCursor.getString(30);
					tmpValue = dbCursor.getString(31);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.CurrentLocationRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(32);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						// Boolean.valueOf gives true only for "true", ignoring case; Create stores
						// the Boolean through String.valueOf, so the text is "true" or "false".
						objectObj.IsMustering = Boolean.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(33);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.AlertRowId = Long.valueOf(tmpValue);
					}
					objectObj.ItemTypeName = dbCursor.getString(34);
					tmpValue = dbCursor.getString(35);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.IsFacilityOut = Boolean.valueOf(tmpValue);
					}
					objectObj.Location = dbCursor.getString(36);
					tmpValue = dbCursor.getString(37);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						// ViewStatus holds the text String.valueOf(memberStatus) produced in
						// Create; Integer.valueOf succeeds only if that text is numeric.
						objectObj.ViewStatus = Integer.valueOf(tmpValue);
					}
					objectList.add(objectObj);
				} while (dbCursor.moveToNext());
			}
		} catch (Exception e) {
			// Any exception while reading, such as a number or date that will not parse, stops the
			// loop; the rows already added are still returned, and the caller gets no sign of the
			// failure.
			e.printStackTrace();
		} finally {
			dbCursor.close();
		}
		dbCursor.close();
		return objectList;
	}
	/**
	 * Looks up one member of the given view and status whose AccessCardId equals tagId ignoring
	 * case, since both sides are upper-cased; only the first matching row is read, and null is
	 * returned when none matches. tagId must not be null, as toUpperCase runs before the try
	 * block.
	 */
	public Member SelectByTagId(int ViewId, Member.MemberStatus memberStatus, String tagId){
		Member objectObj = null;
		SQLiteDatabase db = dao.getReadableDatabase();
		// memberStatus is bound as its String.valueOf text, the same form Create writes into
		// ViewStatus, so the filter matches rows stored with that status.
		String idParam[] = { String.valueOf(ViewId), String.valueOf(memberStatus),String.valueOf(tagId.toUpperCase()) };
		SimpleDateFormat formatter = getDateTimeFormat(db, false);
		Cursor dbCursor = db.rawQuery("SELECT * from Member WHERE ViewId=? AND ViewStatus=? AND UPPER(AccessCardId)=?", idParam);
		try {
			// If a later field fails to parse, the catch below logs it and the partly filled
			// Member created here is still returned.
			if (dbCursor.moveToFirst()) {
					objectObj = new Member();
					String tmpValue = "";
					tmpValue = dbCursor.getString(1);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.RowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(2);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ViewId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(3);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.Item_RowId = Long.valueOf(tmpValue);
					}
					objectObj.ItemId = dbCursor.getString(4);
					tmpValue = dbCursor.getString(5);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ItemTypeRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(6);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ItemCategoryId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(7);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.VendorId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(8);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.LocationRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(9);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.StockingTypeId = Long.valueOf(tmpValue);
					}
					objectObj.ItemTag = dbCursor.getString(10);
					objectObj.ItemABCCode = dbCursor.getString(11);
					objectObj.ItemWeight = dbCursor.getString(12);
					objectObj.ItemEPC = dbCursor.getString(13);
					objectObj.ItemUPC = dbCursor.getString(14);
					objectObj.TagWeight = dbCursor.getString(15);
					tmpValue = dbCursor.getString(16);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.UOMTypeId = Long.valueOf(tmpValue);
					}
					objectObj.ItemDescription = dbCursor.getString(17);
					tmpValue = dbCursor.getString(18);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ItemStatusId = Integer.valueOf(tmpValue);
					}
					objectObj.RowDescription = dbCursor.getString(19);
					tmpValue = dbCursor.getString(20);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ModifiedDate = formatter.parse(tmpValue);
					}
					tmpValue = dbCursor.getString(21);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.CompanyStructureId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(22);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.PersonEmployeeRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(23);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.MemberRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(24);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.AssemblyPointLocationRowId = Long.valueOf(tmpValue);
					}
					objectObj.CurrentLocation = dbCursor.getString(25);
					tmpValue = dbCursor.getString(26);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ActionDate = formatter.parse(tmpValue);
					}
					objectObj.FirstName = dbCursor.getString(27);
					objectObj.LastName = dbCursor.getString(28);
					objectObj.AccessCardId = dbCursor.getString(29);
					objectObj.ImageSource = dbCursor.getString(30);
					tmpValue = dbCursor.getString(31);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.CurrentLocationRowId = Long.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(32);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.IsMustering = Boolean.valueOf(tmpValue);
					}
					tmpValue = dbCursor.getString(33);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.AlertRowId = Long.valueOf(tmpValue);
					}
					objectObj.ItemTypeName = dbCursor.getString(34);
					tmpValue = dbCursor.getString(35);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.IsFacilityOut = Boolean.valueOf(tmpValue);
					}
					objectObj.Location = dbCursor.getString(36);
					tmpValue = dbCursor.getString(37);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectObj.ViewStatus = Integer.valueOf(tmpValue);
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbCursor.close();
		}
		dbCursor.close();
		return objectObj;
	}
	/**
	 * Returns the RowId text (column 1 of the two selected) of each row in the view with the given
	 * status; values are not filtered, so a row without a RowId contributes whatever text that
	 * column holds.
	 */
	public List<String> SelectAllRowIds(int ViewId, Member.MemberStatus memberStatus){
		List<String> objectList = new ArrayList<String>();
		SQLiteDatabase db = dao.getReadableDatabase();
		String idParam[] = { String.valueOf(ViewId),String.valueOf(memberStatus) };
		Cursor dbCursor = db.rawQuery("SELECT _id,RowId from Member WHERE ViewId=? AND ViewStatus=?", idParam);
		try {
			if (dbCursor.moveToFirst()) {
				do {
					objectList.add(dbCursor.getString(1));
				} while (dbCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbCursor.close();
		}
		dbCursor.close();
		return objectList;
	}
	/**
	 * Returns Item_RowId as Long for rows of the view and status whose RowId is in rowIds. The IN
	 * list gets one ? per id, and the ids follow view id and status in params, so placeholders and
	 * values line up: rowIds ["5","9"] give IN (?,?) with params [viewId, status, "5", "9"]. Each
	 * id is a separate bound parameter, so list length is limited by SQLite's host parameter
	 * limit.
	 */
	public List<Long> SelectAllItemRowIds(int ViewId, Member.MemberStatus memberStatus,List<String> rowIds){
		List<Long> objectList = new ArrayList<Long>();
		SQLiteDatabase db = dao.getReadableDatabase();
		
		List<String> params = new ArrayList<String>();
		params.add(String.valueOf(ViewId));
		params.add(String.valueOf(memberStatus));
		String idValues = "";
        for (String rowId : rowIds) {
        	idValues += "?,";
        	params.add(String.valueOf(rowId));
        }
        // An empty rowIds list yields IN ('-1'), keeping the SQL well formed and matching only a
        // row whose RowId is '-1'; otherwise the trailing comma is cut, "?,?," becoming "?,?".
        if (idValues.equals("")) {
            idValues = "'-1'";
        } else {
        	idValues = idValues.substring(0, idValues.length()-1);
        }
        
		String idParam[] = params.toArray(new String[0]);
		Cursor dbCursor = db.rawQuery("SELECT _id,Item_RowId from Member WHERE ViewId=? AND ViewStatus=? AND RowId IN ("+idValues+")", idParam);
		try {
			if (dbCursor.moveToFirst()) {
				do {
					String tmpValue = "";
					tmpValue = dbCursor.getString(1);
					// Rows whose Item_RowId was stored as empty or as "null" are left out, so the
					// result can be shorter than the number of matching rows.
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectList.add(Long.valueOf(tmpValue));
					}
				} while (dbCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbCursor.close();
		}
		dbCursor.close();
		return objectList;
	}
	/**
	 * Builds the IN list the same way as SelectAllItemRowIds, but returns the AccessCardId text of
	 * each matching row, leaving out empty and "null" values.
	 */
	public List<String> SelectAllTagIds(int ViewId, Member.MemberStatus memberStatus,List<String> rowIds){
		List<String> objectList = new ArrayList<String>();
		SQLiteDatabase db = dao.getReadableDatabase();
		
		List<String> params = new ArrayList<String>();
		params.add(String.valueOf(ViewId));
		params.add(String.valueOf(memberStatus));
		String idValues = "";
        for (String rowId : rowIds) {
        	idValues += "?,";
        	params.add(String.valueOf(rowId));
        }
        if (idValues.equals("")) {
            idValues = "'-1'";
        } else {
        	idValues = idValues.substring(0, idValues.length()-1);
        }
        
		String idParam[] = params.toArray(new String[0]);
		Cursor dbCursor = db.rawQuery("SELECT _id,AccessCardId from Member WHERE ViewId=? AND ViewStatus=? AND RowId IN ("+idValues+")", idParam);
		try {
			if (dbCursor.moveToFirst()) {
				do {
					String tmpValue = "";
					tmpValue = dbCursor.getString(1);
					if (!tmpValue.isEmpty() && !tmpValue.equals("null")){
						objectList.add(tmpValue);
					}
				} while (dbCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbCursor.close();
		}
		dbCursor.close();
		return objectList;
	}
	/**
	 * Returns an open cursor over all columns for the view and status, ordered by Location; the
	 * caller owns the cursor and must close it, and the database handle is left open because the
	 * cursor reads through it.
	 */
	public Cursor SelectByViewID_MemberStatus(int ViewId, Member.MemberStatus memberStatus){
		SQLiteDatabase db = dao.getReadableDatabase();
		String idParam[] = { String.valueOf(ViewId),String.valueOf(memberStatus) };
		return db.rawQuery("SELECT * from Member WHERE ViewId=? AND ViewStatus=? ORDER BY Location", idParam);
	}
	
	/**
	 * With isAllMember true the facility-out flag is ignored; with false only rows whose
	 * IsFacilityOut text equals "true", the form Create writes for Boolean.TRUE, are returned.
	 * isAllMember must not be null, as it is unboxed in the if. The caller closes the returned
	 * cursor.
	 */
	public Cursor SelectByViewID_Flag(int ViewId,Boolean isAllMember){
		SQLiteDatabase db = dao.getReadableDatabase();
		Cursor dbCursor;
		if(isAllMember){
			String idParam[] = { String.valueOf(ViewId)};
			dbCursor = db.rawQuery("SELECT * from Member WHERE ViewId=? ORDER BY Location", idParam);	
		}
		else{
			String idParam[] = { String.valueOf(ViewId),String.valueOf(true) };
			dbCursor = db.rawQuery("SELECT * from Member WHERE ViewId=? AND IsFacilityOut=? ORDER BY Location", idParam);
		}
		return dbCursor;
	}
	
	/**
	 * Matches the clue anywhere in FirstName, ItemId or Location: clue "an" becomes "%an%" and
	 * matches a FirstName of "Dana". SQLite's LIKE ignores case for ASCII letters by default, and
	 * any % or _ inside the clue also act as wildcards. The parentheses around the OR group keep
	 * the view and status filters applied to all three alternatives.
	 */
	public Cursor SelectByViewID_MemberStatus_Constraint(int ViewId, Member.MemberStatus memberStatus,String clue){
		SQLiteDatabase db = dao.getReadableDatabase();
		String pattern = "%" + clue + "%";
		String idParam[] = { String.valueOf(ViewId),String.valueOf(memberStatus),pattern,pattern,pattern };
		String sWhere = "FirstName LIKE ? OR ItemId LIKE ? OR Location LIKE ?";
		return db.rawQuery("SELECT * from Member WHERE ViewId=? AND ViewStatus=? AND ("+sWhere+") ORDER BY Location DESC,FirstName ASC", idParam);
	}
	
	/**
	 * Combines the isAllMember rule of SelectByViewID_Flag with the clue search above; each branch
	 * builds its own parameter array because the false branch binds one extra value, "true",
	 * before the three patterns.
	 */
	public Cursor SelectByViewID_Flag_Constraint(int ViewId,Boolean isAllMember,String clue){
		SQLiteDatabase db = dao.getReadableDatabase();
		Cursor dbCursor;
		String pattern = "%" + clue + "%";
		String sWhere = "FirstName LIKE ? OR ItemId LIKE ? OR Location LIKE ?";
		if(isAllMember){
			String idParam[] = { String.valueOf(ViewId),pattern,pattern,pattern };
			dbCursor = db.rawQuery("SELECT * from Member WHERE ViewId=? AND ("+sWhere+") ORDER BY Location DESC,FirstName ASC", idParam);	
		}
		else{
			String idParam[] = { String.valueOf(ViewId),String.valueOf(true),pattern,pattern,pattern };
			dbCursor = db.rawQuery("SELECT * from Member WHERE ViewId=? AND IsFacilityOut=? AND ("+sWhere+") ORDER BY Location DESC,FirstName ASC", idParam);
		}
		return dbCursor;
	}
	
	/**
	 * Exact match on Location within the view and status, ordered by first name; the caller closes
	 * the cursor.
	 */
	public Cursor SelectByViewID_MemberStatus_Location(int ViewId, Member.MemberStatus memberStatus,String location){
		SQLiteDatabase db = dao.getReadableDatabase();
		String idParam[] = { String.valueOf(ViewId),String.valueOf(memberStatus),location };
		return db.rawQuery("SELECT * from Member WHERE ViewId=? AND ViewStatus=? AND Location=? ORDER BY FirstName ASC", idParam);
	}
	/**
	 * Same isAllMember rule as SelectByViewID_Flag with an exact Location filter; in the false
	 * branch the bound values follow the placeholder order ViewId, Location, IsFacilityOut.
	 */
	public Cursor SelectByViewID_Location_Flag(int ViewId,String location,Boolean isAllMember){
		SQLiteDatabase db = dao.getReadableDatabase();
		Cursor dbCursor;
		if(isAllMember){
			String idParam[] = { String.valueOf(ViewId),location };
			dbCursor = db.rawQuery("SELECT * from Member WHERE ViewId=? AND Location=? ORDER BY FirstName ASC", idParam);
		}
		else{
			String idParam[] = { String.valueOf(ViewId),location,String.valueOf(true) };
			dbCursor = db.rawQuery("SELECT * from Member WHERE ViewId=? AND Location=? AND IsFacilityOut=? ORDER BY FirstName ASC", idParam);
		}
		return dbCursor;
	}
	
	/**
	 * Overload that filters on an exact ItemDescription and orders by Location descending, then
	 * first name ascending.
	 */
	public Cursor SelectByViewID_MemberStatus(int ViewId, Member.MemberStatus memberStatus,String itemDescription){
		SQLiteDatabase db = dao.getReadableDatabase();
		String idParam[] = { String.valueOf(ViewId),String.valueOf(memberStatus),itemDescription};
		return db.rawQuery("SELECT * from Member WHERE ViewId=? AND ViewStatus=? AND ItemDescription=? ORDER BY Location DESC,FirstName ASC", idParam);
	}
	/**
	 * Overload that returns full rows whose RowId is in rowIds, with the same placeholder and
	 * empty-list handling as SelectAllItemRowIds; the caller closes the cursor.
	 */
	public Cursor SelectByViewID_MemberStatus(int ViewId, Member.MemberStatus memberStatus,List<String> rowIds){
		SQLiteDatabase db = dao.getReadableDatabase();
		
		List<String> params = new ArrayList<String>();
		params.add(String.valueOf(ViewId));
		params.add(String.valueOf(memberStatus));
		String idValues = "";
        for (String rowId : rowIds) {
        	idValues += "?,";
        	params.add(String.valueOf(rowId));
        }
        if (idValues.equals("")) {
            idValues = "'-1'";
        } else {
        	idValues = idValues.substring(0, idValues.length()-1);
        }
        
		String idParam[] = params.toArray(new String[0]);
		return db.rawQuery("SELECT * from Member WHERE ViewId=? AND ViewStatus=? AND RowId IN ("+idValues+")", idParam);
	}
	
	// The two column names are inserted into the query as given, for selection and ordering
	public Cursor SelectByViewID_MemberStatus(int ViewId, String currentLocation, String assemblyPointLocation,Member.MemberStatus memberStatus){
		SQLiteDatabase db = dao.getReadableDatabase();
		String idParam[] = { String.valueOf(ViewId),String.valueOf(memberStatus) };
		// The result columns are, in order, _id, RowId, the two named columns and Item_RowId, so
		// callers read them at indices 0 to 4; the caller closes the cursor.
		Cursor dbCursor = db.rawQuery("SELECT _id,RowId,"+currentLocation+","+assemblyPointLocation
                + ",Item_RowId from Member WHERE ViewId=? AND ViewStatus=? ORDER BY " + currentLocation + "," + assemblyPointLocation, idParam);
		return dbCursor;
	}
	
	/**
	 * Counts members of the VIEW_WHOS_IN view per Location: rows with ViewStatus '1' add to
	 * Present and '0' to Absent, and other statuses add to neither. Example: a location with
	 * statuses 1, 1, 0 gives Present 2 and Absent 1. Rows come back in ascending Location order.
	 */
	public List<LocationDetail> GetWhosInData()
    {
		List<LocationDetail> arrayList = new ArrayList<LocationDetail>();
		SQLiteDatabase db = dao.getReadableDatabase();
		String selectedViewId = String.valueOf(CODES.VIEW_WHOS_IN);
		String queryString = "SELECT Location,"
				+ "SUM(CASE ViewStatus WHEN '1' THEN 1 ELSE 0 END)  AS Present"
				+ "," + "SUM(CASE ViewStatus WHEN '0' THEN 1 ELSE 0 END)  AS Absent" + " from "
				+ "Member" + " WHERE "
				+ "ViewId" + "=?" + " GROUP BY " + "Location" +" ORDER BY " + "Location" + " ASC";
		Cursor dbCursor = db.rawQuery(queryString, new String[] { selectedViewId});
        if (dbCursor.moveToFirst()) {
            do {
                LocationDetail obj = new LocationDetail();
                obj.LocationName = dbCursor.getString(0);
                // Present is stored in MaxCapacity and Absent in TotalCount, so callers must read
                // those fields with these meanings.
                obj.MaxCapacity = Integer.valueOf(dbCursor.getString(1));
                obj.TotalCount = Integer.valueOf(dbCursor.getString(2));
                arrayList.add(obj);
            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
		return arrayList;
    }
	
	/**
	 * Same grouping as GetWhosInData for the VIEW_MUSTERING view, but Absent counts ViewStatus '2'
	 * rather than '0', so rows with status '0' count toward neither sum, and locations sort
	 * descending.
	 */
	public List<LocationDetail> GetMusteringData()
    {
		List<LocationDetail> arrayList = new ArrayList<LocationDetail>();
		SQLiteDatabase db = dao.getReadableDatabase();
		String selectedViewId = String.valueOf(CODES.VIEW_MUSTERING);
		String queryString = "SELECT Location,"
				+ "SUM(CASE ViewStatus WHEN '1' THEN 1 ELSE 0 END)  AS Present"
				+ "," + "SUM(CASE ViewStatus WHEN '2' THEN 1 ELSE 0 END)  AS Absent" + " from "
				+ "Member" + " WHERE "
				+ "ViewId" + "=?" + " GROUP BY " + "Location" +" ORDER BY " + "Location" + " DESC";
		
		Cursor dbCursor = db.rawQuery(queryString, new String[] { selectedViewId});
        if (dbCursor.moveToFirst()) {
            do {
                LocationDetail obj = new LocationDetail();
                obj.LocationName = dbCursor.getString(0);
                // As above, MaxCapacity receives the Present count and TotalCount the Absent
                // count.
                obj.MaxCapacity = Integer.valueOf(dbCursor.getString(1));
                obj.TotalCount = Integer.valueOf(dbCursor.getString(2));
                arrayList.add(obj);
            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
		return arrayList;
    }
	/**
	 * Inserts every item as a new Member row under viewId and memberStatus, which take the place
	 * of any ViewId and ViewStatus the objects carry; RowId is not written. The formatter is read
	 * first with a readable handle, which is closed before the writable one is opened for the
	 * inserts.
	 */
	public void Create(List<Member> items,int viewId,Member.MemberStatus memberStatus) {
		SQLiteDatabase db = dao.getReadableDatabase();
		SimpleDateFormat sdf = getDateTimeFormat(db,false);
		db.close();
		db = dao.getWritableDatabase();
		try {
			// All inserts share one transaction: an exception skips setTransactionSuccessful, so
			// endTransaction discards every row of the batch. SQLiteDatabase.insert reports a
			// failed row by returning -1 rather than throwing, so such a row is dropped without
			// undoing the rest.
			db.beginTransaction();
			for (Member obj : items) {
				ContentValues values = new ContentValues();
				values.put("ViewId", String.valueOf(viewId));
				// String.valueOf turns a null field into the text "null", which the readers treat
				// as missing.
				values.put("Item_RowId", String.valueOf(obj.Item_RowId));
				values.put("ItemId", String.valueOf(obj.ItemId));
				values.put("ItemTypeRowId", String.valueOf(obj.ItemTypeRowId));
				values.put("ItemCategoryId", String.valueOf(obj.ItemCategoryId));
				values.put("VendorId", String.valueOf(obj.VendorId));
				values.put("LocationRowId", String.valueOf(obj.LocationRowId));
				values.put("StockingTypeId", String.valueOf(obj.StockingTypeId));
				values.put("ItemTag", String.valueOf(obj.ItemTag));
				values.put("ItemABCCode", String.valueOf(obj.ItemABCCode));
				values.put("ItemWeight", String.valueOf(obj.ItemWeight));
				values.put("ItemEPC", String.valueOf(obj.ItemEPC));
				values.put("ItemUPC", String.valueOf(obj.ItemUPC));
				values.put("TagWeight", String.valueOf(obj.TagWeight));
				values.put("UOMTypeId", String.valueOf(obj.UOMTypeId));
				values.put("ItemDescription", String.valueOf(obj.ItemDescription));
				values.put("ItemStatusId", String.valueOf(obj.ItemStatusId));
				values.put("RowDescription", String.valueOf(obj.RowDescription));
				// Null dates are stored as an empty string, the other missing-value form the
				// readers skip.
				values.put("ModifiedDate",(obj.ModifiedDate == null) ? "" : sdf.format(obj.ModifiedDate));
				values.put("CompanyStructureId", String.valueOf(obj.CompanyStructureId));
				values.put("PersonEmployeeRowId", String.valueOf(obj.PersonEmployeeRowId));
				values.put("MemberRowId", String.valueOf(obj.MemberRowId));
				values.put("AssemblyPointLocationRowId", String.valueOf(obj.AssemblyPointLocationRowId));
				values.put("CurrentLocation",String.valueOf(obj.CurrentLocation));
				values.put("ActionDate",(obj.ActionDate == null) ? "" : sdf.format(obj.ActionDate));
				values.put("FirstName", String.valueOf(obj.FirstName));
				values.put("LastName", String.valueOf(obj.LastName));
				values.put("AccessCardId", String.valueOf(obj.AccessCardId));
				values.put("ImageSource", String.valueOf(obj.ImageSource));
				values.put("CurrentLocationRowId", String.valueOf(obj.CurrentLocationRowId));
				values.put("IsMustering", String.valueOf(obj.IsMustering));
				values.put("AlertRowId", String.valueOf(obj.AlertRowId));
				values.put("ItemTypeName", String.valueOf(obj.ItemTypeName));
				values.put("IsFacilityOut", String.valueOf(obj.IsFacilityOut));
				values.put("Location", String.valueOf(obj.Location));
				values.put("ViewStatus",String.valueOf(memberStatus));
				db.insert("Member", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction runs before close, so the batch is committed or rolled back before
			// the handle is released.
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * Same as Create except for two columns, so search results land in the same columns the
	 * readers use.
	 */
	public void CreateSearch(List<Member> items,int viewId,Member.MemberStatus memberStatus) {
		SQLiteDatabase db = dao.getReadableDatabase();
		SimpleDateFormat sdf = getDateTimeFormat(db,false);
		db.close();
		db = dao.getWritableDatabase();
		try {
			db.beginTransaction();
			for (Member obj : items) {
				ContentValues values = new ContentValues();
				values.put("ViewId", String.valueOf(viewId));
				// Item_RowId takes obj.RowId here, where Create copies obj.Item_RowId.
				values.put("Item_RowId", String.valueOf(obj.RowId));
				values.put("ItemId", String.valueOf(obj.ItemId));
				values.put("ItemTypeRowId", String.valueOf(obj.ItemTypeRowId));
				values.put("ItemCategoryId", String.valueOf(obj.ItemCategoryId));
				values.put("VendorId", String.valueOf(obj.VendorId));
				values.put("LocationRowId", String.valueOf(obj.LocationRowId));
				values.put("StockingTypeId", String.valueOf(obj.StockingTypeId));
				values.put("ItemTag", String.valueOf(obj.ItemTag));
				values.put("ItemABCCode", String.valueOf(obj.ItemABCCode));
				values.put("ItemWeight", String.valueOf(obj.ItemWeight));
				values.put("ItemEPC", String.valueOf(obj.ItemEPC));
				values.put("ItemUPC", String.valueOf(obj.ItemUPC));
				values.put("TagWeight", String.valueOf(obj.TagWeight));
				values.put("UOMTypeId", String.valueOf(obj.UOMTypeId));
				values.put("ItemDescription", String.valueOf(obj.ItemDescription));
				values.put("ItemStatusId", String.valueOf(obj.ItemStatusId));
				values.put("RowDescription", String.valueOf(obj.RowDescription));
				values.put("ModifiedDate",(obj.ModifiedDate == null) ? "" : sdf.format(obj.ModifiedDate));
				values.put("CompanyStructureId", String.valueOf(obj.CompanyStructureId));
				values.put("PersonEmployeeRowId", String.valueOf(obj.PersonEmployeeRowId));
				values.put("MemberRowId", String.valueOf(obj.MemberRowId));
				values.put("AssemblyPointLocationRowId", String.valueOf(obj.AssemblyPointLocationRowId));
				// CurrentLocation takes obj.LocationName here, where Create copies
				// obj.CurrentLocation.
				values.put("CurrentLocation",String.valueOf(obj.LocationName));
				values.put("ActionDate",(obj.ActionDate == null) ? "" : sdf.format(obj.ActionDate));
				values.put("FirstName", String.valueOf(obj.FirstName));
				values.put("LastName", String.valueOf(obj.LastName));
				values.put("AccessCardId", String.valueOf(obj.AccessCardId));
				values.put("ImageSource", String.valueOf(obj.ImageSource));
				values.put("CurrentLocationRowId", String.valueOf(obj.CurrentLocationRowId));
				values.put("IsMustering", String.valueOf(obj.IsMustering));
				values.put("AlertRowId", String.valueOf(obj.AlertRowId));
				values.put("ItemTypeName", String.valueOf(obj.ItemTypeName));
				values.put("IsFacilityOut", String.valueOf(obj.IsFacilityOut));
				values.put("Location", String.valueOf(obj.Location));
				values.put("ViewStatus",String.valueOf(memberStatus));
				db.insert("Member", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * Removes every row of one view and returns how many were deleted; the handle stays open.
	 */
	public int DeleteByViewId(int viewId){
		SQLiteDatabase db = dao.getWritableDatabase();
		return db.delete("Member","ViewId=?",new String[] { String.valueOf(viewId) });
	}
	/**
	 * Empties the whole Member table across all views and statuses by passing a null where clause,
	 * then closes the handle.
	 */
	public void Delete(){
		SQLiteDatabase db = dao.getWritableDatabase();
		db.delete("Member",null,null);
		db.close();
	}
}
