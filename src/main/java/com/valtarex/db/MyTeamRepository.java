/*
 * Stores team members and their movement records in the SQLite tables MyTeamMember and
 * MyTeamMemberMovement, and reads them back either as ResponseMember and MemberMovement lists or
 * as raw cursors. Create writes each member row and then, through CreateMovement on the same
 * handle and transaction, that member's movements keyed by the member's ItemRowId; SelectMovement
 * and DeleteByItemRowId rely on that shared key. Create and CreateMovement write every value as
 * text via String.valueOf, so a null field is stored as the string "null". The list readers skip
 * both "null" and empty text when mapping rows back. Every method gets its database from the
 * DatabaseHelper passed to the constructor.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.MyTeamResponse;
import com.valtarex.sync.MyTeamResponse.MemberMovement;
import com.valtarex.sync.MyTeamResponse.ResponseMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyTeamRepository {

    /**
     * Source of database handles; each method asks it for a readable or writable handle per call
     * instead of keeping one.
     */
    DatabaseHelper dao;

    public MyTeamRepository(DatabaseHelper _dao) {
        this.dao = _dao;
    }

    /**
     * Returns every member ordered by MemberName, building one ResponseMember per row; an empty
     * table yields an empty list. The same column-to-field mapping is repeated in
     * SelectAllByStatus and SelectByParentItemRowId, so a column added in Create must be mapped in
     * all three.
     */
    public List<ResponseMember> SelectAll() {
        List<ResponseMember> list = new ArrayList<ResponseMember>();
        ResponseMember MyTeam;
        MyTeamResponse pojo;

        SQLiteDatabase db = this.dao.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * from " + "MyTeamMember ORDER BY MemberName", new String[]{});

        if (c.moveToFirst()) {
            do {
                // ResponseMember is an inner class, so each row needs an enclosing MyTeamResponse
                // instance to construct it.
                pojo = new MyTeamResponse();
                MyTeam = pojo.new ResponseMember();
                String ItemRowId = c.getString(c.getColumnIndex("ItemRowId"));
                // "null" is the text Create stores for a null field, so it is treated like empty
                // and the field keeps whatever the new ResponseMember starts with; otherwise the
                // text is parsed back, e.g. "42" becomes 42L.
                if (!ItemRowId.isEmpty() && !ItemRowId.equals("null"))
                    MyTeam.ItemRowId = Long.valueOf(ItemRowId);

                String ParentItemRowId = c.getString(c.getColumnIndex("ParentItemRowId"));
                if (!ParentItemRowId.isEmpty() && !ParentItemRowId.equals("null"))
                    MyTeam.ParentItemRowId = Long.valueOf(ParentItemRowId);

                String MemberName = c.getString(c.getColumnIndex("MemberName"));
                if (!MemberName.isEmpty() && !MemberName.equals("null"))
                    MyTeam.MemberName = MemberName;

                String MemberId = c.getString(c.getColumnIndex("MemberId"));
                if (!MemberId.isEmpty() && !MemberId.equals("null"))
                    MyTeam.MemberId = MemberId;

                String CurrentLocation = c.getString(c.getColumnIndex("CurrentLocation"));
                if (!CurrentLocation.isEmpty() && !CurrentLocation.equals("null"))
                    MyTeam.CurrentLocation = CurrentLocation;

                String DurationString = c.getString(c.getColumnIndex("DurationString"));
                if (!DurationString.isEmpty() && !DurationString.equals("null"))
                    MyTeam.DurationString = DurationString;

                String DurationMinutes = c.getString(c.getColumnIndex("DurationMinutes"));
                // Stored as the text form of a Double, e.g. "90.0", which Double.valueOf turns
                // back into 90.0.
                if (!DurationMinutes.isEmpty() && !DurationMinutes.equals("null"))
                    MyTeam.DurationMinutes = Double.valueOf(DurationMinutes);

                String ActionDate = c.getString(c.getColumnIndex("ActionDate"));
                if (!ActionDate.isEmpty() && !ActionDate.equals("null"))
                    MyTeam.ActionDate = ActionDate;

                String Status = c.getString(c.getColumnIndex("Status"));
                if (!Status.isEmpty() && !Status.equals("null"))
                    MyTeam.Status = Status;

                String DurationHH = c.getString(c.getColumnIndex("DurationHH"));
                if (!DurationHH.isEmpty() && !DurationHH.equals("null"))
                    MyTeam.DurationHH = DurationHH;

                String DurationMM = c.getString(c.getColumnIndex("DurationMM"));
                if (!DurationMM.isEmpty() && !DurationMM.equals("null"))
                    MyTeam.DurationMM = DurationMM;

                String ProductivityStatus = c.getString(c.getColumnIndex("ProductivityStatus"));
                if (!ProductivityStatus.isEmpty() && !ProductivityStatus.equals("null"))
                    MyTeam.ProductivityStatus = ProductivityStatus;

                String TaskRowId = c.getString(c.getColumnIndex("TaskRowId"));
                if (!TaskRowId.isEmpty() && !TaskRowId.equals("null"))
                    MyTeam.TaskRowId = TaskRowId;


                String TaskName = c.getString(c.getColumnIndex("TaskName"));
                if (!TaskName.isEmpty() && !TaskName.equals("null"))
                    MyTeam.TaskName = TaskName;

                String TaskId = c.getString(c.getColumnIndex("TaskId"));
                // Column TaskId fills field TaskID and TaskRefId fills TaskRefID; the
                // capitalisation differs between table and object.
                if (!TaskId.isEmpty() && !TaskId.equals("null"))
                    MyTeam.TaskID = TaskId;

                String TaskRefId = c.getString(c.getColumnIndex("TaskRefId"));
                if (!TaskRefId.isEmpty() && !TaskRefId.equals("null"))
                    MyTeam.TaskRefID = TaskRefId;


                String TaskLocation = c.getString(c.getColumnIndex("TaskLocation"));
                if (!TaskLocation.isEmpty() && !TaskLocation.equals("null"))
                    MyTeam.TaskLocation = TaskLocation;


                String CategoryRowId = c.getString(c.getColumnIndex("CategoryRowId"));
                if (!CategoryRowId.isEmpty() && !CategoryRowId.equals("null"))
                    MyTeam.CategoryRowId = Long.valueOf(CategoryRowId);

                String CategoryName = c.getString(c.getColumnIndex("CategoryName"));
                if (!CategoryName.isEmpty() && !CategoryName.equals("null"))
                    MyTeam.CategoryName = CategoryName;

                String TitleName = c.getString(c.getColumnIndex("TitleName"));
                if (!TitleName.isEmpty() && !TitleName.equals("null"))
                    MyTeam.TitleName = TitleName;


                // Each row becomes its own object, and the list keeps the MemberName order from
                // the query.
                list.add(MyTeam);
            } while (c.moveToNext());
        }
        // The cursor can be closed here because every row has already been copied into the list.
        c.close();
        return list;
    }

    /**
     * Same mapping as SelectAll, limited to rows whose Status equals the argument; a null argument
     * is bound as the text "null" by String.valueOf and so matches rows stored with a null status.
     */
    public List<ResponseMember> SelectAllByStatus(String Status) {
        List<ResponseMember> list = new ArrayList<ResponseMember>();
        ResponseMember MyTeam;
        MyTeamResponse pojo;

        SQLiteDatabase db = this.dao.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * from " + "MyTeamMember WHERE Status=? ORDER BY MemberName", new String[]{String.valueOf(Status)});

        if (c.moveToFirst()) {
            do {
                pojo = new MyTeamResponse();
                MyTeam = pojo.new ResponseMember();

                String ItemRowId = c.getString(c.getColumnIndex("ItemRowId"));
                if (!ItemRowId.isEmpty() && !ItemRowId.equals("null"))
                    MyTeam.ItemRowId = Long.valueOf(ItemRowId);

                String ParentItemRowId = c.getString(c.getColumnIndex("ParentItemRowId"));
                if (!ParentItemRowId.isEmpty() && !ParentItemRowId.equals("null"))
                    MyTeam.ParentItemRowId = Long.valueOf(ParentItemRowId);

                String MemberName = c.getString(c.getColumnIndex("MemberName"));
                if (!MemberName.isEmpty() && !MemberName.equals("null"))
                    MyTeam.MemberName = MemberName;

                String MemberId = c.getString(c.getColumnIndex("MemberId"));
                if (!MemberId.isEmpty() && !MemberId.equals("null"))
                    MyTeam.MemberId = MemberId;

                String CurrentLocation = c.getString(c.getColumnIndex("CurrentLocation"));
                if (!CurrentLocation.isEmpty() && !CurrentLocation.equals("null"))
                    MyTeam.CurrentLocation = CurrentLocation;

                String DurationString = c.getString(c.getColumnIndex("DurationString"));
                if (!DurationString.isEmpty() && !DurationString.equals("null"))
                    MyTeam.DurationString = DurationString;

                String DurationMinutes = c.getString(c.getColumnIndex("DurationMinutes"));
                if (!DurationMinutes.isEmpty() && !DurationMinutes.equals("null"))
                    MyTeam.DurationMinutes = Double.valueOf(DurationMinutes);

                String ActionDate = c.getString(c.getColumnIndex("ActionDate"));
                if (!ActionDate.isEmpty() && !ActionDate.equals("null"))
                    MyTeam.ActionDate = ActionDate;

                // Named StatusType because Java does not allow a local that redeclares the Status
                // parameter.
                String StatusType = c.getString(c.getColumnIndex("Status"));
                if (!StatusType.isEmpty() && !StatusType.equals("null"))
                    MyTeam.Status = StatusType;

                String DurationHH = c.getString(c.getColumnIndex("DurationHH"));
                if (!DurationHH.isEmpty() && !DurationHH.equals("null"))
                    MyTeam.DurationHH = DurationHH;

                String DurationMM = c.getString(c.getColumnIndex("DurationMM"));
                if (!DurationMM.isEmpty() && !DurationMM.equals("null"))
                    MyTeam.DurationMM = DurationMM;

                String ProductivityStatus = c.getString(c.getColumnIndex("ProductivityStatus"));
                if (!ProductivityStatus.isEmpty() && !ProductivityStatus.equals("null"))
                    MyTeam.ProductivityStatus = ProductivityStatus;

                String TaskRowId = c.getString(c.getColumnIndex("TaskRowId"));
                if (!TaskRowId.isEmpty() && !TaskRowId.equals("null"))
                    MyTeam.TaskRowId = TaskRowId;


                String TaskName = c.getString(c.getColumnIndex("TaskName"));
                if (!TaskName.isEmpty() && !TaskName.equals("null"))
                    MyTeam.TaskName = TaskName;

                String TaskId = c.getString(c.getColumnIndex("TaskId"));
                if (!TaskId.isEmpty() && !TaskId.equals("null"))
                    MyTeam.TaskID = TaskId;

                String TaskRefId = c.getString(c.getColumnIndex("TaskRefId"));
                if (!TaskRefId.isEmpty() && !TaskRefId.equals("null"))
                    MyTeam.TaskRefID = TaskRefId;


                String TaskLocation = c.getString(c.getColumnIndex("TaskLocation"));
                if (!TaskLocation.isEmpty() && !TaskLocation.equals("null"))
                    MyTeam.TaskLocation = TaskLocation;


                String CategoryRowId = c.getString(c.getColumnIndex("CategoryRowId"));
                if (!CategoryRowId.isEmpty() && !CategoryRowId.equals("null"))
                    MyTeam.CategoryRowId = Long.valueOf(CategoryRowId);

                String CategoryName = c.getString(c.getColumnIndex("CategoryName"));
                if (!CategoryName.isEmpty() && !CategoryName.equals("null"))
                    MyTeam.CategoryName = CategoryName;

                String TitleName = c.getString(c.getColumnIndex("TitleName"));
                if (!TitleName.isEmpty() && !TitleName.equals("null"))
                    MyTeam.TitleName = TitleName;

                list.add(MyTeam);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Returns the members whose ParentItemRowId column equals the bound argument, sorted by
     * MemberName, using the same row mapping as SelectAll.
     */
    public List<ResponseMember> SelectByParentItemRowId(String ParentItemRowId) {
        List<ResponseMember> list = new ArrayList<ResponseMember>();
        ResponseMember MyTeam;
        MyTeamResponse pojo;

        SQLiteDatabase db = this.dao.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * from " + "MyTeamMember WHERE ParentItemRowId=? ORDER BY MemberName", new String[]{String.valueOf(ParentItemRowId)});

        if (c.moveToFirst()) {
            do {
                pojo = new MyTeamResponse();
                MyTeam = pojo.new ResponseMember();

                String ItemRowId = c.getString(c.getColumnIndex("ItemRowId"));
                if (!ItemRowId.isEmpty() && !ItemRowId.equals("null"))
                    MyTeam.ItemRowId = Long.valueOf(ItemRowId);


                // Named ParentRowId so it does not clash with the ParentItemRowId parameter.
                String ParentRowId = c.getString(c.getColumnIndex("ParentItemRowId"));
                if (!ParentRowId.isEmpty() && !ParentRowId.equals("null"))
                    MyTeam.ParentItemRowId = Long.valueOf(ParentRowId);

                String MemberName = c.getString(c.getColumnIndex("MemberName"));
                if (!MemberName.isEmpty() && !MemberName.equals("null"))
                    MyTeam.MemberName = MemberName;

                String MemberId = c.getString(c.getColumnIndex("MemberId"));
                if (!MemberId.isEmpty() && !MemberId.equals("null"))
                    MyTeam.MemberId = MemberId;

                String CurrentLocation = c.getString(c.getColumnIndex("CurrentLocation"));
                if (!CurrentLocation.isEmpty() && !CurrentLocation.equals("null"))
                    MyTeam.CurrentLocation = CurrentLocation;

                String DurationString = c.getString(c.getColumnIndex("DurationString"));
                if (!DurationString.isEmpty() && !DurationString.equals("null"))
                    MyTeam.DurationString = DurationString;

                String DurationMinutes = c.getString(c.getColumnIndex("DurationMinutes"));
                if (!DurationMinutes.isEmpty() && !DurationMinutes.equals("null"))
                    MyTeam.DurationMinutes = Double.valueOf(DurationMinutes);

                String ActionDate = c.getString(c.getColumnIndex("ActionDate"));
                if (!ActionDate.isEmpty() && !ActionDate.equals("null"))
                    MyTeam.ActionDate = ActionDate;

                String Status = c.getString(c.getColumnIndex("Status"));
                if (!Status.isEmpty() && !Status.equals("null"))
                    MyTeam.Status = Status;

                String DurationHH = c.getString(c.getColumnIndex("DurationHH"));
                if (!DurationHH.isEmpty() && !DurationHH.equals("null"))
                    MyTeam.DurationHH = DurationHH;

                String DurationMM = c.getString(c.getColumnIndex("DurationMM"));
                if (!DurationMM.isEmpty() && !DurationMM.equals("null"))
                    MyTeam.DurationMM = DurationMM;

                String ProductivityStatus = c.getString(c.getColumnIndex("ProductivityStatus"));
                if (!ProductivityStatus.isEmpty() && !ProductivityStatus.equals("null"))
                    MyTeam.ProductivityStatus = ProductivityStatus;

                String TaskRowId = c.getString(c.getColumnIndex("TaskRowId"));
                if (!TaskRowId.isEmpty() && !TaskRowId.equals("null"))
                    MyTeam.TaskRowId = TaskRowId;


                String TaskName = c.getString(c.getColumnIndex("TaskName"));
                if (!TaskName.isEmpty() && !TaskName.equals("null"))
                    MyTeam.TaskName = TaskName;

                String TaskId = c.getString(c.getColumnIndex("TaskId"));
                if (!TaskId.isEmpty() && !TaskId.equals("null"))
                    MyTeam.TaskID = TaskId;

                String TaskRefId = c.getString(c.getColumnIndex("TaskRefId"));
                if (!TaskRefId.isEmpty() && !TaskRefId.equals("null"))
                    MyTeam.TaskRefID = TaskRefId;


                String TaskLocation = c.getString(c.getColumnIndex("TaskLocation"));
                if (!TaskLocation.isEmpty() && !TaskLocation.equals("null"))
                    MyTeam.TaskLocation = TaskLocation;


                String CategoryRowId = c.getString(c.getColumnIndex("CategoryRowId"));
                if (!CategoryRowId.isEmpty() && !CategoryRowId.equals("null"))
                    MyTeam.CategoryRowId = Long.valueOf(CategoryRowId);

                String CategoryName = c.getString(c.getColumnIndex("CategoryName"));
                if (!CategoryName.isEmpty() && !CategoryName.equals("null"))
                    MyTeam.CategoryName = CategoryName;

                String TitleName = c.getString(c.getColumnIndex("TitleName"));
                if (!TitleName.isEmpty() && !TitleName.equals("null"))
                    MyTeam.TitleName = TitleName;

                list.add(MyTeam);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Returns the movement rows stored under one member's ItemRowId, the key CreateMovement writes
     * for every movement of that member. There is no ORDER BY, so row order is left to SQLite; an
     * id with no rows gives an empty list.
     */
    public List<MemberMovement> SelectMovement(String Param_Id) {

        MyTeamResponse pojo;
        MemberMovement Movement;
        List<MemberMovement> list = new ArrayList<MemberMovement>();

        SQLiteDatabase db = this.dao.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * from " + "MyTeamMemberMovement WHERE ItemRowId=?", new String[]{String.valueOf(Param_Id)});

        if (c.moveToFirst()) {
            do {
                pojo = new MyTeamResponse();
                Movement = pojo.new MemberMovement();

                String ItemRowId = c.getString(c.getColumnIndex("ItemRowId"));
                if (!ItemRowId.isEmpty() && !ItemRowId.equals("null"))
                    Movement.ItemRowId = Long.valueOf(ItemRowId);

                String Location = c.getString(c.getColumnIndex("Location"));
                if (!Location.isEmpty() && !Location.equals("null"))
                    Movement.Location = Location;

                String DurationString = c.getString(c.getColumnIndex("DurationString"));
                if (!DurationString.isEmpty() && !DurationString.equals("null"))
                    Movement.DurationString = DurationString;


                String DurationMinutes = c.getString(c.getColumnIndex("DurationMinutes"));
                if (!DurationMinutes.isEmpty() && !DurationMinutes.equals("null"))
                    Movement.DurationMinutes = Double.valueOf(DurationMinutes);

                String ActionDate = c.getString(c.getColumnIndex("ActionDate"));
                if (!ActionDate.isEmpty() && !ActionDate.equals("null"))
                    Movement.ActionDate = ActionDate;

                String DurationHH = c.getString(c.getColumnIndex("DurationHH"));
                if (!DurationHH.isEmpty() && !DurationHH.equals("null"))
                    Movement.DurationHH = DurationHH;

                String DurationMM = c.getString(c.getColumnIndex("DurationMM"));
                if (!DurationMM.isEmpty() && !DurationMM.equals("null"))
                    Movement.DurationMM = DurationMM;

                list.add(Movement);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Returns an open cursor over all members sorted by MemberName, the same query as SelectAll
     * without mapping; the caller owns the cursor and must close it.
     */
    public Cursor Select() {
        SQLiteDatabase db = this.dao.getReadableDatabase();
        return db.rawQuery("SELECT * from " + "MyTeamMember ORDER BY MemberName", new String[]{});
    }

    /**
     * Open cursor over members with the given Status, sorted by name; the caller must close it.
     */
    public Cursor SelectByStatus(String Status) {
        SQLiteDatabase db = this.dao.getReadableDatabase();
        return db.rawQuery("SELECT * from " + "MyTeamMember WHERE Status=? ORDER BY MemberName", new String[]{String.valueOf(Status)});
    }

    /**
     * Matches members whose MemberName or MemberId contains Filter anywhere, e.g. Filter "an"
     * gives pattern "%an%", which matches "Dana". A percent sign or underscore typed into Filter
     * still acts as a LIKE wildcard. The caller must close the returned cursor.
     */
    public Cursor SelectByFilter(String Filter) {
        SQLiteDatabase db = this.dao.getReadableDatabase();
        // The filter text is bound as a LIKE pattern argument
        String Pattern = "%" + Filter + "%";
        String Query = "MemberName LIKE ? OR " +
                "MemberId LIKE ?";
        return db.rawQuery("SELECT * from " + "MyTeamMember WHERE (" + Query + ") ORDER BY MemberName", new String[]{Pattern, Pattern});
    }

    public Cursor SelectByFilter_Status(String Filter, String Status) {
        SQLiteDatabase db = this.dao.getReadableDatabase();
        String Pattern = "%" + Filter + "%";
        String Query = "MemberName LIKE ? OR " +
                "MemberId LIKE ?";
        // The OR is wrapped in parentheses so the Status test applies to both alternatives;
        // without them AND binds first and MemberId matches of any status would be returned.
        // Arguments are bound in placeholder order: Status, then the pattern twice.
        return db.rawQuery("SELECT * from " + "MyTeamMember WHERE Status=? AND (" + Query + ") ORDER BY MemberName", new String[]{String.valueOf(Status), Pattern, Pattern});
    }


    /**
     * COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty table and
     * getInt(0) returns 0.
     */
    public int Count() {
        int count = 0;
        SQLiteDatabase db = this.dao.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) from " + "MyTeamMember", new String[]{});
        c.moveToFirst();
        count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Counts rows whose Status equals the argument; a null argument is bound as the text "null".
     */
    public int Count(String Status) {
        int count = 0;
        SQLiteDatabase db = this.dao.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) from " + "MyTeamMember WHERE Status=?", new String[]{String.valueOf(Status)});
        c.moveToFirst();
        count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Inserts members and their movements in one transaction. An exception rolls the whole batch
     * back and is passed to the caller.
     */
    public void Create(List<ResponseMember> resource, String Status) {
        // The finally block closes this handle, so any later work has to obtain the database again
        // through dao.
        SQLiteDatabase db = this.dao.getWritableDatabase();
        try {
            db.beginTransaction();

            // Every member row gets the Status argument, not mt.Status; e.g. Create(list,
            // "Active") stores "Active" for each member.
            for (ResponseMember mt : resource) {
                ContentValues values = new ContentValues();

                // A non-null DurationString without a colon is replaced by "00:00" so the split
                // below yields two parts; e.g. "45" becomes "00:00", giving DurationHH "00" and
                // DurationMM "00". The replacement is written back into the caller's object.
                if (mt.DurationString != null) {
                    if (!mt.DurationString.contains(":")) {
                        mt.DurationString = "00:00";
                    }
                }

                // String.valueOf turns a null field into the text "null", which the Select methods
                // treat as absent.
                values.put("ItemRowId", String.valueOf(mt.ItemRowId));
                values.put("ParentItemRowId", String.valueOf(mt.ParentItemRowId));
                values.put("MemberName", String.valueOf(mt.MemberName));
                values.put("MemberId", String.valueOf(mt.MemberId));
                values.put("CurrentLocation", String.valueOf(mt.CurrentLocation));
                values.put("DurationString", String.valueOf(mt.DurationString));
                values.put("DurationMinutes", String.valueOf(mt.DurationMinutes));
                values.put("ActionDate", String.valueOf(mt.ActionDate));
                values.put("Status", String.valueOf(Status));
                // For "01:45", split gives ["01", "45"], so DurationHH is "01" and DurationMM is
                // "45"; a null DurationString stores "null" in both.
                values.put("DurationHH", String.valueOf(mt.DurationString == null ? mt.DurationString : mt.DurationString.split(":")[0]));
                values.put("DurationMM", String.valueOf(mt.DurationString == null ? mt.DurationString : mt.DurationString.split(":")[1]));
                values.put("ProductivityStatus", String.valueOf(mt.ProductivityStatus));
                values.put("TaskRowId", String.valueOf(mt.TaskRowId));
                values.put("TaskName", String.valueOf(mt.TaskName));
                values.put("TaskId", String.valueOf(mt.TaskID));
                values.put("TaskRefId", String.valueOf(mt.TaskRefID));
                values.put("TaskLocation", String.valueOf(mt.TaskLocation));
                values.put("CategoryRowId", String.valueOf(mt.CategoryRowId));
                values.put("CategoryName", String.valueOf(mt.CategoryName));
                values.put("TitleRowId ", String.valueOf(mt.TitleRowId));
                values.put("TitleName", String.valueOf(mt.TitleName));

                // SQLiteDatabase.insert reports a rejected row by returning -1 rather than
                // throwing, so such a row does not reach the catch block or roll back the batch.
                db.insert("MyTeamMember", null, values);

                // Reverses the member's movement list in place, so the caller's list order changes
                // and movements are inserted last-to-first relative to how they arrived. A null
                // Movements list throws here and rolls the whole batch back.
                Collections.reverse(mt.Movements);
                // Passing the same handle makes the movement inserts part of this transaction, and
                // they are keyed by the member's ItemRowId.
                CreateMovement(db, mt.Movements, mt.ItemRowId);
            }
            // Marks the transaction for commit; an exception before this point makes
            // endTransaction roll back every row of the batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // the transaction is ended in the finally block
            throw e;
        } finally {
            db.endTransaction();
            // The database is closed after every Create, whether it committed or not.
            db.close();
        }
    }

    /**
     * Inserts one member's movements into MyTeamMemberMovement on the caller's handle, so they
     * commit or roll back with the caller's transaction. Each row is keyed by the ItemRowId
     * argument, not by the movement's own ItemRowId. An exception stops the remaining inserts and
     * is not passed on, so the caller still commits what was written.
     */
    public void CreateMovement(SQLiteDatabase db, List<MemberMovement> resources, Long ItemRowId) {
        try {
            for (MemberMovement mt : resources) {
                ContentValues values = new ContentValues();

                // Same "00:00" substitution as in Create, so the split below always has two parts.
                if (mt.DurationString != null) {
                    if (!mt.DurationString.contains(":")) {
                        mt.DurationString = "00:00";
                    }
                }

                values.put("ItemRowId", String.valueOf(ItemRowId));
                values.put("Location", String.valueOf(mt.Location));
                values.put("DurationString", String.valueOf(mt.DurationString));
                values.put("DurationMinutes", String.valueOf(mt.DurationMinutes));
                values.put("ActionDate", String.valueOf(mt.ActionDate));
                values.put("DurationHH", String.valueOf(mt.DurationString == null ? mt.DurationString : mt.DurationString.split(":")[0]));
                values.put("DurationMM", String.valueOf(mt.DurationString == null ? mt.DurationString : mt.DurationString.split(":")[1]));

                db.insert("MyTeamMemberMovement", null, values);
            }
        } catch (Exception e) {
        } finally {
        }
    }

    /**
     * Removes a member and its movements through the shared ItemRowId key; the two deletes run
     * outside a transaction and the handle is left open.
     */
    public void DeleteByItemRowId(String ItemRowId) {
        SQLiteDatabase db = this.dao.getWritableDatabase();
        String[] whereArgs = new String[]{String.valueOf(ItemRowId)};
        db.delete("MyTeamMember", "ItemRowId=?", whereArgs);
        db.delete("MyTeamMemberMovement", "ItemRowId=?", whereArgs);
    }

    /**
     * Empties both the member and movement tables, then closes the database.
     */
    public void Delete() {
        SQLiteDatabase db = this.dao.getWritableDatabase();
        db.delete("MyTeamMember", null, null);
        db.delete("MyTeamMemberMovement", null, null);
        db.close();
    }

}
