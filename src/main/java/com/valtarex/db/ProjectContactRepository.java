/*
 * Records which contacts belong to which project, with a title and a notification flag, in the
 * ProjectContact table. The three select methods share one column-by-name mapping and differ only
 * in their WHERE filter. The three insert methods each add a whole list in one transaction: Create
 * takes ProjectContact objects, and both CreateAll methods take ProjectNew.Contact, the second
 * also taking title names from a lookup table. Rows can be deleted by project id, by contact id,
 * or all at once. Writes turn nulls into the text "null", which the reads skip.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.ProjectContact;
import com.valtarex.sync.ProjectNew;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ProjectContactRepository {
    DatabaseHelper dao;

    public ProjectContactRepository(DatabaseHelper dao) {
        this.dao = dao;
    }

    public List<ProjectContact> SelectAll() {
        List<ProjectContact> list = new ArrayList<ProjectContact>();
        Cursor cursor;
        String sql;

        sql = "SELECT * from ProjectContact";
        cursor = dao.getReadableDatabase().rawQuery(sql, new String[]{});

        // An empty table gives an empty list, since moveToFirst returns false.
        if (cursor.moveToFirst()) {
            do {
                ProjectContact obj = new ProjectContact();
                String value;
                // Columns are looked up by name, so column order does not matter here; a column
                // missing from the table gives index -1, and getString then fails.
                value = cursor.getString(cursor.getColumnIndex("RowId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.RowId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("ProjectId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ProjectId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("TitleId"));
                if(!value.isEmpty()&&!value.equals("null")){
                    obj.TitleId=Long.valueOf(value);
                }
                value=cursor.getString(cursor.getColumnIndex("TitleName"));
                // Text fields are also skipped when empty or "null", so a Title saved from a null
                // value stays at its default instead of becoming the word "null".
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.TitleName=value;
                }
                value = cursor.getString(cursor.getColumnIndex("ContactId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ContactId =Long.valueOf(value);
                }
                value=cursor.getString(cursor.getColumnIndex("ContactName"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ContactName=value;
                }
                value=cursor.getString(cursor.getColumnIndex("Mobile"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.Mobile=value;
                }
                value=cursor.getString(cursor.getColumnIndex("Email"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.Email=value;
                }

                value=cursor.getString(cursor.getColumnIndex("ExcludeFromNotifications"));
                if (!value.isEmpty() && !value.equals("null")) {
                    // Only "true" in any letter case parses as true; any other text, such as "1",
                    // gives false.
                    obj.ExcludeFromNotifications=Boolean.valueOf(value);
                }
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public List<ProjectContact> SelectByProjectId(String rowid) {
        List<ProjectContact> list = new ArrayList<ProjectContact>();
        Cursor cursor;
        String sql;

        sql = "SELECT * from ProjectContact WHERE ProjectId=?";
        // ProjectId is matched as a text parameter; rows written for project 15 hold "15", so the
        // caller passes "15".
        cursor = dao.getReadableDatabase().rawQuery(sql, new String[]{rowid});

        if (cursor.moveToFirst()) {
            do {
                ProjectContact obj = new ProjectContact();
                String value;
                value = cursor.getString(cursor.getColumnIndex("RowId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.RowId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("ProjectId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ProjectId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("TitleId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.TitleId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("TitleName"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.TitleName = value;
                }
                value = cursor.getString(cursor.getColumnIndex("ContactId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ContactId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("ContactName"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ContactName = value;
                }
                value = cursor.getString(cursor.getColumnIndex("Mobile"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.Mobile = value;
                }
                value = cursor.getString(cursor.getColumnIndex("Email"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.Email = value;
                }

                value = cursor.getString(cursor.getColumnIndex("ExcludeFromNotifications"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ExcludeFromNotifications = Boolean.valueOf(value);
                }
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public List<ProjectContact> SelectByContactId(String rowid) {
        List<ProjectContact> list = new ArrayList<ProjectContact>();
        Cursor cursor;
        String sql;

        sql = "SELECT * from ProjectContact WHERE ContactId=?";
        // Returns one entry for each project row that lists this contact id, so one contact can
        // yield several entries.
        cursor = dao.getReadableDatabase().rawQuery(sql, new String[]{rowid});

        if (cursor.moveToFirst()) {
            do {
                ProjectContact obj = new ProjectContact();
                String value;
                value = cursor.getString(cursor.getColumnIndex("RowId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.RowId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("ProjectId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ProjectId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("TitleId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.TitleId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("TitleName"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.TitleName = value;
                }
                value = cursor.getString(cursor.getColumnIndex("ContactId"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ContactId = Long.valueOf(value);
                }
                value = cursor.getString(cursor.getColumnIndex("ContactName"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ContactName = value;
                }
                value = cursor.getString(cursor.getColumnIndex("Mobile"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.Mobile = value;
                }
                value = cursor.getString(cursor.getColumnIndex("Email"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.Email = value;
                }

                value = cursor.getString(cursor.getColumnIndex("ExcludeFromNotifications"));
                if (!value.isEmpty() && !value.equals("null")) {
                    obj.ExcludeFromNotifications = Boolean.valueOf(value);
                }
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Rows are only added; nothing already stored for these projects is removed first.
     */
    public void Create(List<ProjectContact> list) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ProjectContact obj : list) {
                ContentValues values = new ContentValues();
                values.put("RowId", String.valueOf(obj.RowId));
                values.put("ProjectId", String.valueOf(obj.ProjectId));
                values.put("TitleId", String.valueOf(obj.TitleId));
                values.put("TitleName", String.valueOf(obj.TitleName));
                values.put("ContactId", String.valueOf(obj.ContactId));
                values.put("ContactName", String.valueOf(obj.ContactName));
                values.put("Mobile", String.valueOf(obj.Mobile));
                values.put("Email", String.valueOf(obj.Email));
                values.put("ExcludeFromNotifications", String.valueOf(obj.ExcludeFromNotifications));
                db.insert("ProjectContact", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            db.endTransaction();
        } finally {
            // After the catch has ended the transaction, inTransaction is false and it is not
            // ended twice; on the success path it is still true, and this call commits.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
    }
    /**
     * Same columns and transaction handling as Create, but reading from ProjectNew.Contact objects
     * and taking TitleName from each object.
     */
    public void CreateAll(List<ProjectNew.Contact> projectcontacts) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ProjectNew.Contact obj : projectcontacts) {
                ContentValues values = new ContentValues();
                values.put("RowId", String.valueOf(obj.RowId));
                values.put("ProjectId", String.valueOf(obj.ProjectId));
                values.put("TitleId", String.valueOf(obj.TitleId));
                values.put("TitleName", String.valueOf(obj.TitleName));
                values.put("ContactId", String.valueOf(obj.ContactId));
                values.put("ContactName", String.valueOf(obj.ContactName));
                values.put("Mobile", String.valueOf(obj.Mobile));
                values.put("Email", String.valueOf(obj.Email));
                values.put("ExcludeFromNotifications", String.valueOf(obj.ExcludeFromNotifications));
                db.insert("ProjectContact", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            db.endTransaction();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Unlike the other CreateAll, TitleName comes from contactTitles, and ContactId, a string
     * here, has the listed characters removed before saving; a null ContactId is still written as
     * the text "null".
     */
    public void CreateAll(List<ProjectNew.Contact> projectcontacts,
                          Hashtable<String, String> contactTitles) {
        SQLiteDatabase db = dao.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ProjectNew.Contact obj : projectcontacts) {
                ContentValues values = new ContentValues();
                values.put("RowId", String.valueOf(obj.RowId));
                values.put("ProjectId", String.valueOf(obj.ProjectId));
                values.put("TitleId", String.valueOf(obj.TitleId));

                // Keys are the decimal text of TitleId: TitleId 7 looks up "7". A null TitleId or
                // a missing key stores an empty TitleName, which the select methods also leave
                // unset.
                if(obj.TitleId!=null && contactTitles.containsKey(String.valueOf(obj.TitleId.longValue()))){
                    values.put("TitleName",contactTitles.get(String.valueOf(obj.TitleId.longValue())));
                }else{
                    values.put("TitleName", "");
                }
                // strip mis-decoded replacement characters from the contact id
                values.put("ContactId", String.valueOf(
                        obj.ContactId != null ?
                                obj.ContactId.replace("\u00ef\u00bf\u00bd", "")
                                        .replace("\u00ef\u00bf\u00bd", "") :
                                obj.ContactId));
                values.put("ContactName", String.valueOf(obj.ContactName));
                values.put("Mobile", String.valueOf(obj.Mobile));
                values.put("Email", String.valueOf(obj.Email));
                values.put("ExcludeFromNotifications", String.valueOf(obj.ExcludeFromNotifications));
                db.insert("ProjectContact", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            db.endTransaction();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * String.valueOf leaves the id unchanged except that null becomes "null", which matches rows
     * saved from a null ProjectId; returns the number of rows removed and leaves the handle open.
     */
    public int DeleteByProjectId(String projectId){
        SQLiteDatabase db = dao.getWritableDatabase();

        return db.delete("ProjectContact",
                "ProjectId=?",
                new String[] { String.valueOf(projectId) });
    }

    /**
     * Same as DeleteByProjectId but filters on ContactId, removing the contact from every project
     * it was listed in.
     */
    public int DeleteByContactId(String contactid){
        SQLiteDatabase db = dao.getWritableDatabase();

        return db.delete("ProjectContact",
                "ContactId=?",
                new String[] { String.valueOf(contactid) });
    }

    public void Delete() {
        SQLiteDatabase db = dao.getWritableDatabase();
        // A null where clause removes every row.
        db.delete("ProjectContact", null, null);

        db.close();
    }
}
